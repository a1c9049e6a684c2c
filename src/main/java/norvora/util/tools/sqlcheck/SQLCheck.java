package norvora.util.tools.sqlcheck;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.jdom2.Element;

import norvora.util.resources.Configuration;
import norvora.util.resources.DatabaseShortname;

/**
 * Ant task that checks a model's SQL, names and data for portability: index
 * names that clash once shortened, foreign key names and sizes, the
 * hand-written SQL of <code>&lt;model&gt;_SQLJ.xml</code> (run through the
 * SQLJ tools against the database) and, if asked, the DMX files of a data
 * manager configuration. The build fails if an error was found.
 */
public class SQLCheck extends Task {

  /** The running task, whose settings the checks read. */
  private static SQLCheck stTask;

  /** Whether an error was found. */
  private static boolean stErrorFound;

  /** The root of <code>&lt;model&gt;_Tables.xml</code>. */
  private static Element stMainRoot;

  /** The model's name, prefix of its XML files. */
  private String modelName;

  /** The class path of the SQLJ tools and the JDBC driver. */
  private String classpath;

  /** The database user. */
  private String userid;

  /** The database password. */
  private String password;

  /** The JDBC driver class. */
  private String driver;

  /** The database URL. */
  private String url;

  /** The folder for the SQLJ file, the tools' output and their logs. */
  private File outDir;

  /** The base folder of the data manager configuration's entries. */
  private String basedir;

  /** The folder of the model's XML files. */
  private File ddlLocation;

  /** The data manager configuration. */
  private File datamanagerConfig;

  /** The SDEJ folder. */
  private String norvoraSDEJ;

  /** Whether non-portable SQL and long foreign key names are errors. */
  private boolean buildPortability;

  /** Whether the DMX files are checked. */
  private boolean dmxPortability;

  /**
   * Sets the model's name.
   *
   * @param name
   *          the name
   */
  public void setModelName(final String name) {
    modelName = name;
  }

  /**
   * Sets the class path of the SQLJ tools and the JDBC driver.
   *
   * @param path
   *          the class path
   */
  public void setClasspath(final String path) {
    classpath = path;
  }

  /**
   * Sets the database user.
   *
   * @param user
   *          the user
   */
  public void setUserid(final String user) {
    userid = user;
  }

  /**
   * Sets the database password.
   *
   * @param pass
   *          the password
   */
  public void setPassword(final String pass) {
    password = pass;
  }

  /**
   * Sets the JDBC driver class.
   *
   * @param driverClass
   *          the class name
   */
  public void setDriver(final String driverClass) {
    driver = driverClass;
  }

  /**
   * Sets the database URL.
   *
   * @param databaseUrl
   *          the URL
   */
  public void setUrl(final String databaseUrl) {
    url = databaseUrl;
  }

  /**
   * Sets the output folder.
   *
   * @param dir
   *          the folder, which must exist
   */
  public void setOutDir(final File dir) {
    outDir = dir;
  }

  /**
   * Sets the base folder of the data manager configuration's entries.
   *
   * @param dir
   *          the folder
   */
  public void setBasedir(final String dir) {
    basedir = dir;
  }

  /**
   * Sets the folder of the model's XML files.
   *
   * @param dir
   *          the folder
   */
  public void setDDLLocation(final File dir) {
    ddlLocation = dir;
  }

  /**
   * Sets the data manager configuration.
   *
   * @param file
   *          the configuration file
   */
  public void setDatamanagerConfig(final File file) {
    datamanagerConfig = file;
  }

  /**
   * Sets the SDEJ folder.
   *
   * @param dir
   *          the folder
   */
  public void setNorvoraSDEJ(final String dir) {
    norvoraSDEJ = dir;
  }

  /**
   * Sets whether non-portable SQL and long foreign key names are errors.
   *
   * @param on
   *          true to report them
   */
  public void setBuildPortability(final boolean on) {
    buildPortability = on;
  }

  /**
   * Sets whether the DMX files are checked.
   *
   * @param on
   *          true to check them
   */
  public void setDmxPortability(final boolean on) {
    dmxPortability = on;
  }

  /**
   * Runs the checks and fails the build if one found an error.
   *
   * @throws BuildException
   *           if an error was found
   */
  @Override
  public void execute() throws BuildException {
    stTask = this;
    stErrorFound = false;
    stMainRoot = null;
    // Names are shortened as the generated DDL shortens them.
    if (Configuration.getBooleanProperty("norvora.database.shortnames")) {
      DatabaseShortname.setUseShortNames(true);
    }
    DatabasePortability.checkIndexNames(ddlLocation);
    final List<Element> associations =
      DatabasePortability.checkForeignKeyNames(ddlLocation, buildPortability);
    final ProcessSQL processSQL = new ProcessSQL();
    processSQL.policeForeignKeySize(ddlLocation, associations);
    processSQL.semanticCheck(outDir, ddlLocation);
    if (stErrorFound) {
      throw new BuildException(SQLCheckMessage.get("ERR_CHECK_FAILED"));
    }
  }

  /**
   * Prints a progress message.
   *
   * @param message
   *          the message
   */
  public static void printInfoError(final String message) {
    stTask.log(message);
  }

  /**
   * Prints an error found by a check and records that the build must fail.
   *
   * @param error
   *          the error
   */
  public static void setErrorFound(final String error) {
    stErrorFound = true;
    stTask.log(error, Project.MSG_ERR);
  }

  /**
   * Prints a problem that stopped a check and records that the build must
   * fail.
   *
   * @param error
   *          the problem
   */
  public static void handleError(final String error) {
    setErrorFound(error);
  }

  /**
   * Returns whether an error was found.
   *
   * @return true if an error was found
   */
  public static boolean isStErrorFound() {
    return stErrorFound;
  }

  /**
   * Returns the root of the model's tables.
   *
   * @return the root, or null before it is loaded
   */
  public static Element getMainRoot() {
    return stMainRoot;
  }

  /**
   * Keeps the root of the model's tables.
   *
   * @param root
   *          the root
   */
  public static void setMainRoot(final Element root) {
    stMainRoot = root;
  }

  /**
   * Returns the model's name.
   *
   * @return the name
   */
  public static String getStModelName() {
    return stTask.modelName;
  }

  /**
   * Returns the class path of the SQLJ tools.
   *
   * @return the class path
   */
  public static String getClasspath() {
    return stTask.classpath;
  }

  /**
   * Returns the database user.
   *
   * @return the user
   */
  public static String getUserid() {
    return stTask.userid;
  }

  /**
   * Returns the database password.
   *
   * @return the password
   */
  public static String getPassword() {
    return stTask.password;
  }

  /**
   * Returns the JDBC driver class.
   *
   * @return the class name
   */
  public static String getDriver() {
    return stTask.driver;
  }

  /**
   * Returns the database URL.
   *
   * @return the URL
   */
  public static String getUrl() {
    return stTask.url;
  }

  /**
   * Returns the output folder.
   *
   * @return the folder
   */
  public static File getOutDir() {
    return stTask.outDir;
  }

  /**
   * Returns the base folder of the data manager configuration's entries.
   *
   * @return the folder
   */
  public static String getBasedir() {
    return stTask.basedir;
  }

  /**
   * Returns the folder of the model's XML files.
   *
   * @return the folder
   */
  public static File getDDLLocation() {
    return stTask.ddlLocation;
  }

  /**
   * Returns the data manager configuration.
   *
   * @return the configuration file
   */
  public static File getDatamanagerConfig() {
    return stTask.datamanagerConfig;
  }

  /**
   * Returns the SDEJ folder.
   *
   * @return the folder
   */
  public static String getNorvoraSDEJ() {
    return stTask.norvoraSDEJ;
  }

  /**
   * Returns whether non-portable SQL is an error.
   *
   * @return true if it is reported
   */
  public static boolean isBuildPortability() {
    return stTask.buildPortability;
  }

  /**
   * Returns whether the DMX files are checked.
   *
   * @return true if they are checked
   */
  public static boolean isDmxPortability() {
    return stTask.dmxPortability;
  }
}
