package norvora.util.tools.dataextractor;

import org.jdom2.Document;
import norvora.util.resources.XMLUtil;
import norvora.util.tools.util.FileUtils;
import norvora.util.transaction.DatabaseConnection;

import java.io.File;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;

/**
 * Process to extract single rule set from the database and store it into its file
 */
public final class RuleSetExtractor{

  /**
   * The rule set id
   */
  private static String stRuleSetID;

  /**
   * the output file directory
   */
  private static String stOutputDir;

  /**
   * Whether the rule set is written without reformatting the XML
   */
  private static boolean stNoFormatting;

  /**
   * Constructor
   */
  private RuleSetExtractor() {
    super();
  }

  // _________________________________________________________________________
  /**
   * Extract single rule set from the database and store it into its file
   *
   * @param arguments
   *          Command line arguments required to extract rules from the database
   */
  public static void main(String[] arguments) {
    // Parse arguments
    parseArguments(arguments);
    // Get XML from database
    databaseQuery();
  }
  
  /**
   * Parse command line arguments
   * 
   * @param arguments
   *          Command line arguments required to extract rules from the database
   */
  private static void parseArguments(String[] arguments){
    // Each flag consumes the next argument, and a flag at the very end throws
    // ArrayIndexOutOfBoundsException. Only a value of "True", in any case, turns on -noformatting;
    // any other value leaves it false.
    for (int i = 0; i < arguments.length; i++) {
      if (arguments[i].equalsIgnoreCase("-rulesetid")) {
        i++;
        stRuleSetID = arguments[i];
      } else if (arguments[i].equalsIgnoreCase("-outputdir")) {
        i++;
        stOutputDir = arguments[i];
      } else if (arguments[i].equalsIgnoreCase("-noformatting")) {
        i++;
        stNoFormatting = "True".equalsIgnoreCase(arguments[i]);
      }
    }
  }

  /**
   * Store the rules in the database for the rule set id specified to a file
   */
  private static void databaseQuery() {
    Connection connection = null;
    PreparedStatement statement = null;

    ResultSet rs = null;
    // Establish a connection
    try {
      connection = DatabaseConnection.getDatabaseConnection();
      connection.setReadOnly(true);
      connection.setAutoCommit(true);

      final String sql = "Select DEFINITION " + "From   RULESETINFORMATION "
          + "Where  RULESETID = ?";
      statement = connection.prepareStatement(sql);
      // The ID is trimmed for the query, but the output file name is built from the untrimmed
      // value. If -rulesetid is absent this throws NullPointerException, which the catch blocks do
      // not handle.
      statement.setString(1, stRuleSetID.trim());
      rs = statement.executeQuery();

      Clob clob = null;
      // No row means the rule set was not found
      if (!rs.next()) {
        rs.close();
        statement.close();
        connection.close();
        throw new RuntimeException("Rule Set " + stRuleSetID
            + " cannot be found in database.");
      }
      
      // Only the first matching row is used.
      clob = rs.getClob("DEFINITION");
      
      try {
        // Write the rule set definition to its file
        clobOutput(clob, stOutputDir);
        // close clob stream
        if(clob != null){
          clob.getCharacterStream().close();
        }
      } finally {
        // Close connection
        rs.close();
        statement.close();
        connection.close();
      }
    } catch (SQLException se) {
    	// A failure while closing is ignored so that the original SQLException is what gets
    	// wrapped.
    	if(connection != null){
              try{
            	  connection.close();
              } catch(SQLException ex){
            	  // Ignore
              }
          }
      throw new BuildException(se);
    } catch(IOException e){
    	throw new BuildException(e);
    }
  }

  /**
   * Store CLOB object to a specified output directory (file)
   *
   * @param result
   *          The CLOB object to store
   * @param output
   *          The output directory
   */
  private static void clobOutput(Clob result, String output) throws SQLException {
   
    String fullQualifiedFileName = output + File.separator + stRuleSetID + ".xml";    
    if (result == null) {
      throw new RuntimeException("Rule Set " + stRuleSetID + " has no definition in database.");
    }
    // Clob positions start at 1. The length is cast to int, so the whole definition has to fit in
    // one String.
    String s = result.getSubString(1, (int) result.length());

    // Without formatting, the stored text is written unchanged. Otherwise it is parsed into a DOM
    // first, so malformed XML fails here, and the file is written pretty-printed.
    if (stNoFormatting) {
      FileUtils.writeFile(s, new File(fullQualifiedFileName));
    } else {
      final Document document = XMLUtil.convertStringToDOMDocument(s);
      final String formattedXMLString = XMLUtil.getAsString(document);
      FileUtils.writeFile(formattedXMLString, new File(fullQualifiedFileName));
    }
  }
}
