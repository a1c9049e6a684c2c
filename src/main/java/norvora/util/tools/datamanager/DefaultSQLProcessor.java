package norvora.util.tools.datamanager;

import norvora.util.resources.Configuration;
import norvora.util.resources.DatabaseShortname;
import norvora.util.resources.StringUtil;
import norvora.util.type.DateTime;

import java.sql.Date;
import java.sql.Time;
import java.util.ResourceBundle;

/**
 * Default class for the generation of the SQL commands
 * requires the filename for the mappings (SQL command mappings)
 * e.g. mappings.getMappingsEntry("SVR_STRING");
 */
public class DefaultSQLProcessor extends SQLProcessor {

  /**
   * Keywords in the data that stand for the current date and time
   */
  final static protected String kSysDate = "SYSDATE";
  /**
   * Data may also contain SYSTIME; both keywords are replaced, as handleDate and handleTimeStamp
   * show.
   */
  final static protected String kSysDateTime = "SYSTIME";

  /**
   * This is spare capacity beyond the input length, to hold the surrounding quotes and any doubled
   * quotes. The buffer grows if more is needed.
   */
  final static protected int kHandleTextSBCapacity = 50;
  final static protected int kHandleDateSBCapacity = 10;

  /**
   * The mappings file that maps out the commands
   */
  private ResourceBundle mappingsFile;

  /**
   * Default constructor
   */
  DefaultSQLProcessor() {
    super();
  }

  /**
   * This constructor takes in the filename of the SQL command mappings
   * Sets up the mappingsfile; on ZOS the BIGINT mappings are used when
   * enabled.
   */
  DefaultSQLProcessor(String fileName) {
    super();
    String bundleName = fileName;
    // Only the ZOS bundle has a BIGINT variant. The flag defaults to true, so
    // DDLMappingsZOS-BIGINT is used unless it is set to false.
    if (fileName.equals("DDLMappingsZOS")) {
      boolean bZosBigint = Configuration.getBooleanProperty("norvora.db.zos.usebigint", true);
      if (bZosBigint) {
        bundleName = "DDLMappingsZOS-BIGINT";
      }
    }

    // Retrieve the resource bundle (the mapping of the script)
    mappingsFile = ResourceBundle
        .getBundle("norvora.util.tools.datamanager." + bundleName);
    // Short names are only ever switched on here and never reset to false.
    if (Configuration.getBooleanProperty("norvora.database.shortnames"))
      DatabaseShortname.setUseShortNames(true);
  }

  /**
   * Sets the system date and timestamp, with colons replaced by dots
   */
  protected void formatDates() {
    Date d = new Date(DateTime.getCurrentDateTime().asLong());
    Time t = new Time(DateTime.getCurrentDateTime().asLong());
    String sysDate = String.valueOf(d);
    String sysTimeStamp = d + "-" + t;
    setSysDate(sysDate.replace(':', '.'));
    // java.sql.Date prints yyyy-mm-dd and Time prints hh:mm:ss, so the timestamp takes the form
    // yyyy-mm-dd-hh.mm.ss.
    setSysTimeStamp(sysTimeStamp.replace(':', '.'));
  }

  /**
   * {@inheritDoc}
   */
  public String handleNull() {
    return "null";
  }

  /**
   * {@inheritDoc}
   */
  public String handleText(String text) {
    // Each quote is doubled and the text quoted, so O'Brien becomes 'O''Brien' and a lone quote
    // becomes ''''.
    StringBuffer result = new StringBuffer(text.length() + kHandleTextSBCapacity);
    result.append("'").append(StringUtil.replace(text, "'", "''")).append("'");

    return result.toString();
  }

  /**
   * {@inheritDoc}
   */
  public String handleDate(String date) {
    StringBuffer result = new StringBuffer(date.length() + kHandleDateSBCapacity);

    // Replace the SYSDATE and SYSTIME keywords with the system date
    if (date.equalsIgnoreCase(kSysDate)) {
      // For a date column, both SYSDATE and SYSTIME give the date alone.
      result.append("'").append(getSysDate()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
    } else if (date.equalsIgnoreCase(kSysDateTime)) {
      result.append("'").append(getSysDate()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      // Only the first 10 characters are kept, so "yyyy-mm-dd hh:mm:ss" gives 'yyyy-mm-dd'. Input
      // shorter than 10 characters throws StringIndexOutOfBoundsException.
      result.append("'").append(date.substring(0, 10)).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return result.toString();
  }

  /**
   * {@inheritDoc}
   */
  public String handleTimeStamp(String timestamp) {
    StringBuffer result = new StringBuffer(timestamp.length() + kHandleDateSBCapacity);

    // Replace the SYSDATE and SYSTIME keywords with the system timestamp
    if (timestamp.equalsIgnoreCase(kSysDate)) {
      result.append("'").append(getSysTimeStamp()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
    } else if (timestamp.equalsIgnoreCase(kSysDateTime)) {
      result.append("'").append(getSysTimeStamp()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      // Timestamps are quoted as given, with no escaping of quotes.
      result.append("'").append(timestamp).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return result.toString();
  }

  /**
   * {@inheritDoc}
   */
  public String handleID(String id) {
    // IDs are emitted unquoted, as numeric literals.
    return id + ""; //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */

  public String handleBool(String booleanValue) {
    // Booleans are written as quoted text, with the same quote escaping as handleText.
    return handleText(booleanValue);
  }

  /**
   * {@inheritDoc}
   */

  public ResourceBundle getMappingsFile() {
    return mappingsFile;
  }

  /**
   * {@inheritDoc}
   */

  public String getMappingsEntry(String entry) {
    // The lookup goes through getInstance() rather than this object's own mappingsFile.
    return getInstance().getMappingsFile().getString(entry);
  }

}
