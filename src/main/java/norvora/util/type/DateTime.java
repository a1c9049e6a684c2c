package norvora.util.type;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import norvora.util.resources.Configuration;

/**
 * A date and time, held as milliseconds since the epoch. The setting
 * <code>norvora.datetime.override</code> (for example
 * <code>2024-01-31T12:00:00</code>, local time) fixes the current date and
 * time, for tests that need a known one.
 */
public class DateTime {

  /** The fixed current date and time, or null. */
  private static final String kOverride = Configuration.getProperty("norvora.datetime.override");

  /** Milliseconds since the epoch. */
  private final long millis;

  /**
   * Creates a date and time.
   *
   * @param millis
   *          milliseconds since the epoch
   */
  public DateTime(final long millis) {
    this.millis = millis;
  }

  /**
   * Returns the current date and time.
   *
   * @return now, or the fixed date and time when the setting holds one
   */
  public static DateTime getCurrentDateTime() {
    return new DateTime(kOverride == null ? System.currentTimeMillis()
      : LocalDateTime.parse(kOverride).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  /**
   * Tells whether the current date and time is fixed by the setting
   * <code>norvora.datetime.override</code>.
   *
   * @return true if it is
   */
  public static boolean hasBeenOverridden() {
    return kOverride != null;
  }

  /**
   * Returns the date and time as milliseconds since the epoch.
   *
   * @return the milliseconds
   */
  public long asLong() {
    return millis;
  }

  /**
   * Returns the date and time as local ISO text, for example
   * <code>2024-01-31T12:00</code>.
   *
   * @return the text
   */
  @Override
  public String toString() {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toString();
  }
}
