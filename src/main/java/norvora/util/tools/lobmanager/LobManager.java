package norvora.util.tools.lobmanager;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import norvora.util.internal.BizTransaction;
import norvora.util.resources.Configuration;
import norvora.util.resources.XMLParserCache;
import norvora.util.tools.util.ParseDataManagerDDL;
import norvora.util.transaction.TransactionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * The entry point of the System Generated Task to perform lob updates.
 * <br><br>
 * Usage:<br>
 * <br>
 * LobManager {<br>
 * input-dir<br>
 * configuration-file<br>
 * norvoraSdejPath<br>
 * baseDir<br>
 * disable.database.callback } <br>
 *<br>
 *
 * <b>input-dir</b> Location of the LobInsert.xml file.
 * <br>
 * <b>configuration-file</b> The absolute database configuration file to use.
 * <br>
 * <b>norvoraSdejPath</b> Location of generated database client side code.
 * <br>
 * <b>baseDir</b> The location of the schema and optional cluster files directory.
 * <br>
 * <b>disable.database.callback</b> A flag used to dictate if a database callback function should not be used.
 * <br>
 **/
public class LobManager {
  
  /** The input directory. */
  private static File inputDir;
  
  /** The configuration file. */
  private static File configFile;
  
  /** The primary keys. */
  private static List<String> primaryKeys = new ArrayList<>();
  
  /** The norvora sdej path. */
  private static String norvoraSdejPath;
  
  /** The Constant kDisableDatabaseCallback. */
  private static final String kDisableDatabaseCallback = "-disable.database.callback";
  
  /** The base dir. */
  private static String baseDir;
  
  /**
   * Constructor for LobManager.
   */
  LobManager() {
  }
  
  /**
   * Exactly five arguments are required, in the order input-dir, configuration-file,
   * norvoraSdejPath, baseDir, flag. The fifth must be present even when the callback stays enabled.
   * The values go into static fields that execute reads.
   */
  public static void main(String []arguments) {
    
    if (arguments.length != 5) {
      throw new BuildException("Invalid parameters");
    }
    
    inputDir = new File(arguments[0]);
    configFile = new File(arguments[1]);
    norvoraSdejPath = arguments[2]; 
    baseDir = arguments[3];
    
    // Only the exact flag text, ignoring case, sets the property; any other fifth value leaves the
    // configuration untouched. The property is set before any transaction begins.
    if (kDisableDatabaseCallback.equalsIgnoreCase(arguments[4])) {
      Configuration.setProperty("norvora.custom.disable.database.callback", "true");
    }
    
    final LobManager launcher = new LobManager();
    launcher.execute();
  }
  
  /**
   * Runs the lob updates described in LobInsert.xml.
   *
   * @throws BuildException
   *           if an error occurred when running the Lobmanager
   *
   */
  public void execute() throws BuildException {
    // These are declared outside the try so the failure message can name the table and lob file
    // being processed when the error occurred.
    String tableName = null;
    File lobFile = null;
    BuildException buildException = null;
    
    validateArguments();
    // Every update uses the connection of this one batch transaction, so all rows are committed
    // together or rolled back together.
    beginTx();
    try {
      
      // This builder rejects any DTD in LobInsert.xml.
      final SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();
      final ProcessLob processLob = new ProcessLob();
      Document doc = builder.build(new File(inputDir + File.separator+ "LobInsert.xml"));
      Element root = doc.getRootElement();
      ParseDataManagerDDL parseDataManagerDDL = new ParseDataManagerDDL();
      
      // XML parsing and CLOB/BLOB Lob update call
      
      parseForPrimaryKeys(
          parseDataManagerDDL.parseDatabaseDDLFiles(configFile, norvoraSdejPath, baseDir, "primarykeys"));
      // The primary keys are loaded before the table loop because checkParameters filters each
      // table's parameters against them.
      Element lob = root.getChild("lob");
      List<Element> tableTags = lob.getChildren("table");
      Iterator<Element> tableTagsIterator = tableTags.iterator();
      
      // The count variable is used to provide a unique value for the parameter tags.
      int count = 0;
      
      while (tableTagsIterator.hasNext()) {
        String lobFieldName;
        String encodingType;
        Element table = tableTagsIterator.next();
        tableName = table.getAttributeValue("tablename");
        String lobField = table.getAttributeValue("field");
        lobFile = new File(table.getAttributeValue("locator"));
        String lobType = table.getAttributeValue("lobtype");
        List<Element> whereClause = table.getChildren("parameter");
        
        lobFieldName = table.getAttribute("field").getValue();
        List<Element> primaryKeysElements = checkParameters(tableName, whereClause);
        
        // When no supplied parameter is a primary key of the table, a clob's row is located by the
        // lob column itself, and a blob fails. A generated parameter with a value such as
        // "norvora-lob-insert-internal:0" is added, and count advances only in that case.
        if (primaryKeysElements.size() == 0) {
          primaryKeysElements.add(formLobParameter(lobFieldName, lobType, count));
          count++;
        }
        encodingType = table.getAttributeValue("encoding");
        processLob.updateTable(tableName, lobType, lobField, lobFile, primaryKeysElements,
            TransactionInfo.getInfo().getInfoConnection(), encodingType);
      }
    
    } catch (final JDOMException e) {
      
      // The catch blocks record the failure instead of throwing it. The finally block then rolls
      // back and throws it, which overrides this return.
      buildException = new BuildException("LobInsert.xml is not well-formed", e);
      return;
      
    } catch (final Throwable e) {
      
      buildException = new BuildException(" tableName: " + tableName + " lobFile: " + lobFile + "\n" + "LobInsert.xml"
          + " file processing failed due to " + "\n" + e.getMessage(), e);
      return;
    
    } finally {
      
      // Commit runs only when no exception was recorded. An exception thrown by commitTx itself
      // propagates without a rollback.
      if (buildException == null) {
        commitTx();
      } else {
        rollbackTx();
        throw buildException;
      }
      
    }
  }
  
  /**
   * This mehtod is used to form the parameter elements used for
   * identifying the correct row to update.
   * @param name the name of the where column.
   * @param lobType the data type of the lob column.
   * @param count an integer used to ensure the value is unique.
   * @return the parameter element.
   * @throws BuildException for a blob, whose column holds no placeholder to locate its row by.
   */
  private Element formLobParameter(String name, String lobType, int count) {
    
    if ("blob".equalsIgnoreCase(lobType)) {
      throw new BuildException("No primary key parameter to locate the blob of field " + name);
    }
    
    Element element = new Element("parameter");
    element.setAttribute("name", name);
    // With count 2 the value is "norvora-lob-insert-internal:2", so each generated parameter in one
    // run is distinct.
    element.setAttribute("value", "norvora-lob-insert-internal:" + count);
    element.setAttribute("type", lobType);
    return element;
  }
  
  /**
   * This method is used to parse the primary key information used in
   * identifying the correct row to update.
   * @param primaryKeysChildNodeSet the HashSet of primary key elements.
   */
  private void parseForPrimaryKeys(HashSet<Element> primaryKeysChildNodeSet) {
    
    // Each key is stored as the upper-cased table and column joined by an underscore. For example,
    // table "Person" with keyname "id" gives "PERSON_ID". Entries are only ever appended.
    String tableName, fieldName;
    Iterator<Element> childNodeListIterator = primaryKeysChildNodeSet.iterator();
    Element child;
    
    while (childNodeListIterator.hasNext()) {
      
      child = childNodeListIterator.next();
      tableName = child.getAttributeValue("tablename");
      List<Element> attributes = child.getChildren("attribute");
      Iterator<Element> attributesIterator = attributes.iterator();
      
      while (attributesIterator.hasNext()) {
        Element attribute = attributesIterator.next();
        fieldName = attribute.getAttributeValue("keyname");
        primaryKeys.add(tableName.toUpperCase() + "_" + fieldName.toUpperCase());
      }
    }
  }
  
  /**
   * This method checks the parameters contained in the input xml and 
   * returns only those which are required for the part of the where clause.
   * @param tableName the name of the table being updated.
   * @param parameterList the list of parameters passed in the input XML.
   * @return A list containing only the parameters which make up the where 
   * clause.
   */
  private List<Element> checkParameters(String tableName,
      List<Element> parameterList) {
    
    // Matching ignores case through the same "TABLE_COLUMN" form. Parameters that are not primary
    // key columns are dropped, and input order is kept. An empty result makes execute add the
    // generated parameter.
    List<Element> refinedParameters = new ArrayList<>();
    Iterator<Element> parameterIterator = parameterList.iterator();
    
    while (parameterIterator.hasNext()) {
      Element parameter = parameterIterator
          .next();
      String name = parameter.getAttributeValue("name");
      if (primaryKeys.contains(tableName.toUpperCase() + "_" + name.toUpperCase())) {
        
        refinedParameters.add(parameter);
      }
    }
    
    return refinedParameters;
  }
  
  /**
   * Makes sure the arguments are present properly.
   */
  private void validateArguments() {
    
    // These checks matter when execute runs without main having set the static fields.
    if (inputDir == null) {
      throw new BuildException("Input directory parameter required");
    }
    
    if (configFile == null) {
      throw new BuildException("DB configuration file parameter required");
    }
    
    if (norvoraSdejPath == null) {
      throw new BuildException("Path to CuranSDEJ parameter required");
    }
    
    if (baseDir == null) {
      throw new BuildException("Path to base drectory parameter required");
    }
  }
  
  /**
   * This method is called before the main part of the transaction is executed by
   * LobManager.
   *
   */
  private void beginTx() {
    
    // The transaction info must be registered before getInfo().begin() is called.
    TransactionInfo.setTransactionInfo(
        TransactionInfo.TransactionType.kBatch, new LobTransaction(), null, "en");
    
    TransactionInfo.getInfo().begin();
  }
  
  /**
   * This method is called on the successful completion of the main body of LobManager.
   *
   */
  private void commitTx() {
    
    TransactionInfo.getInfo().commit();
    TransactionInfo.getInfo().closeConnection();
  }
  
  /**
   * This method is called if an error occurs in the main body of the LobManager.
   *
   */
  private void rollbackTx() {
    
    // If rollback or closing fails, this exception is thrown in place of the one that caused the
    // rollback.
    try {
      
      TransactionInfo.getInfo().rollback();
      TransactionInfo.getInfo().closeConnection();
      
    } catch (Throwable e) {
      
      throw new BuildException(e.getMessage());
    }
  }
  
  /**
   * 
   * This class represents the transaction for LobManager.
   *
   */
  static class LobTransaction implements BizTransaction {
    
    /**
     * @return the name of the transaction.
     */
    @Override
    public String getName() {
      
      return "lobTransaction";
    }
    
    /**
     * @return transactional indicator
     */
    @Override
    public boolean transactional() {
      
      return true;
    }
  }
}
