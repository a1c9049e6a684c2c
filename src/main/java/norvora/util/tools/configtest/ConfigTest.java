package norvora.util.tools.configtest;

import norvora.util.exception.AppException;
import norvora.util.exception.LocalisableString;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.tools.TOOLS;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Utility for testing the configuration of an installation. It checks the
 * database configuration and connectivity, and the versions of the database,
 * application server, Java and Ant.
 */

public final class ConfigTest {

  // ___________________________________________________________________________
  // Class fields
  /** Boolean flag that says if any warnings were found */
  private static boolean stWarningsFound;

  // ___________________________________________________________________________
  // Methods

  /**
   * Private constructor
   */
  private ConfigTest() {
  }

  /**
   * Entry-point of utility, checks the configuration.
   *
   * @param args
   * Application arguments
   */
  public static void main(final String args[]) {

    final int versionFilePosition = 0;
    final int antVersionPosition = 1;
    final int vendorVersionFilePosition = 2;
    final int javaHomePosition = 3;

    // Minimum expected arguments for program
    final int minimumArguments = 3;

    // Maximum expected arguments for program
    final int maximumArguments = 4;

    LocalisableString localisedMessage = null;

    localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

    localisedMessage.arg("-- CONFIG TEST. --");

    Trace.kToolsLogger.info(localisedMessage.getMessage());

    // displayUsageMessage always throws, so the code below can rely on three or four arguments.
    if (args.length < minimumArguments || args.length > maximumArguments) {
      displayUsageMessage();
    }

    // trim filenames
    final String versionFile = args[versionFilePosition].trim();
    final String antVersion = args[antVersionPosition].trim();
    final String vendorVersionFile = args[vendorVersionFilePosition].trim();
    // trim Java home, which is optional.
    final String javaHome = args.length > javaHomePosition
      ? args[javaHomePosition].trim() : null;

    Connection connection = null;

    try {
      // Trace the details at the head of the test results
      headerInformationals();

      // Report database configuration
      localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

      localisedMessage.arg("-- DATABASE CONFIGURATION --");

      Trace.kToolsLogger.info(localisedMessage.getMessage());

      // Variable to hold DB type - to be used when checking DB post config
      final String dbType = Configuration.getDBType();

      // Do some of the basic DB config checks.
      DatabaseConfiguration.checkDatabaseType();
      // These checks run in order, and the first that throws an AppException stops the rest.
      DatabaseConfiguration.checkBindingsFile();
      DatabaseConfiguration.checkAutoGenerationOfBindings();
      DatabaseConfiguration.checkDatabaseCompatibilityWithAppServer();

      // Check connectivity to database and run some checks on the connection
      // settings in the DB.
      localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

      localisedMessage.arg("-- DATABASE CONNECTIVITY --");

      Trace.kToolsLogger.info(localisedMessage.getMessage());

      // The post-configuration and database version checks below both use this connection, which
      // the finally block closes.
      connection = DatabaseConfiguration.checkDatabaseConnectivity();

      // Report post creation configuration
      localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

      localisedMessage.arg("-- DATABASE POST CONFIGURATION --");

      Trace.kToolsLogger.info(localisedMessage.getMessage());

      // The type is matched without regard to case. Any other type gets no post-configuration
      // checks.
      if (dbType.equalsIgnoreCase("DB2")) {
        DatabasePostConfiguration.checkDB2PostConfiguration(connection);
      } else if (dbType.equalsIgnoreCase("ORA")) {
        DatabasePostConfiguration.checkORAPostConfiguration(connection);
      } else if (dbType.equalsIgnoreCase("ZOS")) {
        DatabasePostConfiguration.checkZOSPostConfiguration(connection);
      }

      // Versions report now
      localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

      localisedMessage.arg("-- VERSIONS. --");

      Trace.kToolsLogger.info(localisedMessage.getMessage());

      // Database version
      localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

      localisedMessage.arg("-- Database Version. --");

      Trace.kToolsLogger.info(localisedMessage.getMessage());

      VersionCheck.checkDatabaseVersion(connection);

      // Application server version
      localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

      localisedMessage.arg("-- Application server version --");

      Trace.kToolsLogger.info(localisedMessage.getMessage());

      VersionCheck.checkAppServerVersion(vendorVersionFile);

      // Java version
      localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

      localisedMessage.arg("-- Java version --");

      Trace.kToolsLogger.info(localisedMessage.getMessage());

      VersionCheck.checkJavaVendor();

      VersionCheck.checkJavaVersion();

      final String vendor =
        Configuration.getProperty("as.vendor", "AppServer");

      // Ant Version
      localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

      localisedMessage.arg("-- Ant version --");

      Trace.kToolsLogger.info(localisedMessage.getMessage());

      VersionCheck.checkAntVersion(antVersion);

      // Check server directory names
      localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

      localisedMessage.arg("-- Directory Structure of Component Folders --");

      Trace.kToolsLogger.info(localisedMessage.getMessage());

      ServerDirectoryConfiguration.checkCaseOfDirectoryNames(System.getProperty(ConfigTestConstants.kServerDir));

    } catch (final AppException ae) {
      Trace.kToolsLogger.error(ae.getLocalizedMessage());

      // An AppException from any check skips all later checks. The connection is still closed, and
      // the process exits with status 1.
      stWarningsFound = true;

    } finally {
      try {
        if (connection != null) {
          connection.close();
          // A failure while closing is ignored so that it cannot replace the outcome of the
          // checks.
          connection = null;
        }
      } catch (final SQLException e) {
        // Nothing to do.
      }
    }

    // The flag can also be set through setStWarningsFound, so warnings reported elsewhere in the
    // package also end in exit status 1. Without it, main returns normally.
    if (stWarningsFound) {
      localisedMessage = new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

      localisedMessage.arg("-- Warnings found, please examine the output "
              + "above and re-run when resolved --");

      Trace.kToolsLogger.error(localisedMessage.getMessage());

      System.exit(1);
    }
  }

  /**
   * Method to report the Java home and classpath details.
   */
  private static void headerInformationals() {

    // JAVA_HOME
    ConfigTestUtilities.logConfigInformation("JAVA_HOME",
      System.getProperty(ConfigTestConstants.kJavaHome));

    // java.class.path
    String classpath =
      System.getProperty(ConfigTestConstants.kJavaClassPath);

    // Each path separator becomes ";" plus a newline and two spaces, e.g. "a.jar:b.jar" logs as
    // "a.jar;" then "  b.jar" on separate lines.
    classpath =
      StringUtil.replace(classpath, File.pathSeparator, ";" + "\n" + "  ");

    ConfigTestUtilities.logConfigInformation("classpath",
      classpath);
  }

  /**
   * Throws a general exception carrying the localized usage message.
   *
   * @throws RuntimeException
   * Usage exception with localized message denoting the nature of
   * the error
   */
  private static void displayUsageMessage() {

    AppException ae = null;

    ae = new AppException(TOOLS.RUN_ID_USAGE_ERROR);

    ae.arg("<coreinf-location>");
    ae.arg("<ant-version>");
    ae.arg("<appserver-version>");

    // Wrapped in an unchecked exception so that main stops without declaring AppException.
    throw new RuntimeException(ae.getLocalizedMessage());
  }
  
  /**
   * @param stWarningsFound the stWarningsFound to set
   */
  static void setStWarningsFound(boolean stWarningsFound) {
    // Package-private so that the other configuration checks can record a warning without ending
    // the run.
    ConfigTest.stWarningsFound = stWarningsFound;
  }
}
