package norvora.util.type;

/**
 * A date and time, held as milliseconds since the epoch.
 */
public class DateTime {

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
   * @return now
   */
  public static DateTime getCurrentDateTime() {
    return new DateTime(System.currentTimeMillis());
  }

  /**
   * Returns the date and time as milliseconds since the epoch.
   *
   * @return the milliseconds
   */
  public long asLong() {
    return millis;
  }
}
