package norvora.util.tools.datamanager;

import java.util.ResourceBundle;

/**
 * Writes values as SQL literals of the database type, and gives the SQL
 * templates of its mappings bundle <code>DDLMappings&lt;type&gt;</code>.
 */
abstract class SQLProcessor {

  /** The processor of the current run. */
  private static SQLProcessor stInstance;

  /** The date that stands for SYSDATE. */
  private String sysDate;

  /** The timestamp that stands for SYSDATE in timestamp columns. */
  private String sysTimeStamp;

  /**
   * Returns the processor of the database type of the run, made on the first
   * call with the current date and time.
   *
   * @return the processor
   */
  static SQLProcessor getInstance() {
    if (stInstance == null) {
      final String dbType = DataManager.getDbtype().toUpperCase();
      final DefaultSQLProcessor processor = DataManagerConstants.kDatabaseTypeZOS.equals(dbType)
        ? new ZOSProcessor() : new DefaultSQLProcessor("DDLMappings" + dbType);
      processor.formatDates();
      stInstance = processor;
    }
    return stInstance;
  }

  /**
   * Drops the processor, so that the next run makes its own.
   */
  static void clearInstance() {
    stInstance = null;
  }

  /**
   * Sets the date that stands for SYSDATE.
   *
   * @param sysDate
   *          the date, yyyy-mm-dd
   */
  protected void setSysDate(final String sysDate) {
    this.sysDate = sysDate;
  }

  /**
   * Sets the timestamp that stands for SYSDATE in timestamp columns.
   *
   * @param sysTimeStamp
   *          the timestamp, yyyy-mm-dd-hh.mm.ss
   */
  protected void setSysTimeStamp(final String sysTimeStamp) {
    this.sysTimeStamp = sysTimeStamp;
  }

  /**
   * Returns the date that stands for SYSDATE.
   *
   * @return the date
   */
  protected String getSysDate() {
    return sysDate;
  }

  /**
   * Returns the timestamp that stands for SYSDATE in timestamp columns.
   *
   * @return the timestamp
   */
  protected String getSysTimeStamp() {
    return sysTimeStamp;
  }

  /**
   * Returns the SQL that joins the literals of the lines of a text, keeping
   * the line break between them.
   *
   * @return the mappings entry newLineSeparator
   */
  String getNewLineSeparator() {
    return getMappingsEntry("newLineSeparator");
  }

  /**
   * Returns the SQL null.
   *
   * @return the null literal
   */
  public abstract String handleNull();

  /**
   * Returns a text literal.
   *
   * @param text
   *          the text
   * @return the literal
   */
  public abstract String handleText(String text);

  /**
   * Returns a date literal.
   *
   * @param date
   *          the date, or SYSDATE or SYSTIME
   * @return the literal
   */
  public abstract String handleDate(String date);

  /**
   * Returns a timestamp literal.
   *
   * @param timestamp
   *          the timestamp, or SYSDATE or SYSTIME
   * @return the literal
   */
  public abstract String handleTimeStamp(String timestamp);

  /**
   * Returns an ID literal.
   *
   * @param id
   *          the ID
   * @return the literal
   */
  public abstract String handleID(String id);

  /**
   * Returns a boolean literal.
   *
   * @param booleanValue
   *          the boolean
   * @return the literal
   */
  public abstract String handleBool(String booleanValue);

  /**
   * Returns the mappings bundle of the database type.
   *
   * @return the bundle
   */
  public abstract ResourceBundle getMappingsFile();

  /**
   * Returns an entry of the mappings bundle, such as an SQL template.
   *
   * @param entry
   *          the entry's key
   * @return its text
   */
  public abstract String getMappingsEntry(String entry);
}
