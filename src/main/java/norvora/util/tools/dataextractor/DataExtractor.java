package norvora.util.tools.dataextractor;

import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.transaction.DatabaseConnection;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;

/**
 * Command-line entry point: -mergeddlfile and -outdir are required, and -tablename is an optional
 * comma-separated list.
 */
public final class DataExtractor {

  // Holds the merge DDL file.
  private static File stDDLFile;

  // Holds the output directory File object.
  private static File stOutdir;

  private static String stTableName;

  private static final String kDataExtractTracing = "norvora.dataextract.tracing";

  /**
   * "" means the tracing property has not been read yet; isTraceEnabled caches "true" or "false"
   * here.
   */
  private static String stTracing = "";

  /**
   * Default private constructor.
   */
  private DataExtractor() {

  }

  /**
   * DMXWriter uses this method to access the output directory.
   *
   * @return the output directory specified when running DataExtractor tool.
   */
  static File getOutputDirectory() {
    return stOutdir;
  }

  /**
   * Main method of the DataExtractor application.
   *
   * @param arguments information required by DataExtractor.
   */
  public static void main(String[] arguments) {

    // Option names are case-insensitive and each takes the following argument as its value.
    // Unknown arguments are ignored.
    parseArguments(arguments);

    validateArguments();

    Connection con = null;

    ArrayList<StringBuffer> errorList = new ArrayList<StringBuffer>();

    try {

      con = DatabaseConnection.getDatabaseConnection();

      // Extraction only runs SELECTs, so the connection is read-only and no transaction is left
      // open.
      con.setReadOnly(true);
      con.setAutoCommit(true);

      Extractor extractor = new Extractor();

      if (StringUtil.isNullOrEmpty(stTableName)) {

        // Without -tablename every DDL entity is extracted, and the first failure stops the run.
        extractor.extractAllTables(con, stDDLFile);

      } else {

        StringTokenizer st = new StringTokenizer(stTableName, ",");

        String tblName = null;

        while (st.hasMoreTokens()) {

          // Names are trimmed, so "a, b" extracts "a" and "b".
          tblName = st.nextToken().trim();

          // Failures are collected per table so the remaining tables are still extracted.
          try {
            extractor.extractOneTable(con, tblName, stDDLFile);

          } catch (BuildException e) {

            if (isTraceEnabled()) {

              e.printStackTrace();

            }
            // A failure with no message is collected without its reason.
            if (e.getMessage() != null) {

              errorList.add(new StringBuffer("['" + tblName
                  + "' table extract failed due to " + e.getMessage() + "]\n"));

            } else {
              errorList.add(new StringBuffer("['" + tblName + "' table extract failed]\n"));
            }

          }

        }

      }
      if (errorList.size() > 0) {

        // With tracing on, the stack traces were already printed, so the list is not repeated.
        if (!isTraceEnabled()) {

          System.err.append(errorList.toString());

        }
        throw new BuildException(errorList.size()
            + " Some of the table extract failed due"
            + " to above exceptions");

      }
      con.close();

    } catch (SQLException e) {

      // Only connection setup, configuration and close raise SQLException here; extraction errors
      // arrive as BuildException.
      if (errorList.size() > 0) {

        System.err.append(errorList.toString());

      }
      try {

        if (con != null) {
          con.close();
        }

      } catch (SQLException e1) {

      }
      throw new BuildException(e);

    } finally {

      try {
        if (con != null) {
          con.close();
        }

      } catch (SQLException e) {

      }
    }

  }

  /**
   * Parse the arguments passed into the application.
   *
   * @param arguments the command line arguments.
   */
  private static void parseArguments(String[] arguments) {

    for (int i = 0; i < arguments.length; i++) {

      if ("-outdir".equalsIgnoreCase(arguments[i])) {

        DataExtractor.stOutdir = new File(arguments[++i]);

      } else if ("-tablename".equalsIgnoreCase(arguments[i])) {

        stTableName = arguments[++i];

      } else if ("-mergeddlfile".equalsIgnoreCase(arguments[i])) {

        DataExtractor.stDDLFile = new File(arguments[++i]);
      }
    }
  }

  /**
   * Validation of command line arguments.
   */
  private static void validateArguments() {

    // Both files must exist before any database work starts.
    if (DataExtractor.stDDLFile == null
        || !DataExtractor.stDDLFile.exists()) {

      throw new RuntimeException("The merge DDL file cannot be found.");

    }
    if (DataExtractor.stOutdir == null
        || !DataExtractor.stOutdir.exists()) {

      throw new RuntimeException("The output directory cannot be found.");

    }
  }

  /**
   * Method to check whether tracing has been enabled.
   *  
   * @return boolean value indicating whether tracing has been enabled or not
   */
  private static boolean isTraceEnabled() {

    // After the first call the cached value is used and the property is not read again.
    if (DataExtractor.stTracing != null
        && DataExtractor.stTracing.equalsIgnoreCase("true")) {
      
      return true;

    } else {
      
      if (DataExtractor.stTracing == null
          || DataExtractor.stTracing.equalsIgnoreCase("")) {
        String tracingSet = Configuration.getProperty(kDataExtractTracing);
        
        if (tracingSet != null && tracingSet.equalsIgnoreCase("true")) {
          
          DataExtractor.stTracing = "true";
          return true;
          
        } else {
          
          DataExtractor.stTracing = "false";
        }
      }
    }
    
    return false;
  }

}
