package norvora.util.type;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * A date, the day of a {@link DateTime}.
 */
public class Date {

  /** The day. */
  private final LocalDate day;

  /**
   * Creates a date.
   *
   * @param day
   *          the day
   */
  private Date(final LocalDate day) {
    this.day = day;
  }

  /**
   * Returns the current date, the day of {@link DateTime#getCurrentDateTime()}.
   *
   * @return today
   */
  public static Date getCurrentDate() {
    return new Date(LocalDate.ofInstant(
      Instant.ofEpochMilli(DateTime.getCurrentDateTime().asLong()), ZoneId.systemDefault()));
  }

  /**
   * Tells whether the current date is fixed, as the current date and time is.
   *
   * @return true if it is
   */
  public static boolean hasBeenOverridden() {
    return DateTime.hasBeenOverridden();
  }

  /**
   * Returns the date as ISO text, for example <code>2024-01-31</code>.
   *
   * @return the text
   */
  @Override
  public String toString() {
    return day.toString();
  }
}
