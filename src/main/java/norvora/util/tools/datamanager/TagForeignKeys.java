package norvora.util.tools.datamanager;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;
import norvora.util.resources.Configuration;
import norvora.util.resources.DatabaseShortname;
import norvora.util.resources.StringUtil;
import norvora.util.resources.XMLParserCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Processes a tag from an XML file to produce an SQL file.
 *
 * <a name="Data_Manager_Index_Guidance">
 * <h3>Data Manager index naming recommendation</h3></a>
 * <ul>
 *   <li>Single-column indexes are indexes that contain a single field of a
 *       table. You names your indexes by taking the name of the table to
 *       be indexed and then adding the count of single-field indexes to
 *       that name, use the following syntax:
 *       <pre>&lt;TABLE_NAME&gt;&lt;INDEX_COUNT&gt;</pre>
 *
 *       For example, if the fourth single-column index of the CDECASECATEGORY
 *       table had two fields named
 *       CASECATEGORY and RELATEDID, you would generate the index name from the
 *       table name CDECASECATEGORY, followed by the number 4 to give
 *       CDECASECATEGORY4.
 *   </li>
 *   <li>
 * Multiple-field or composite indexes are indexes that contain two or more
 *       fields of a table and are not either a primary key or a unique index.
 *       To name your indexes, use the following syntax:
 *       <pre>IDX_&lt;FIELD_NAME_1&gt;_&lt;ETC..._FIELD_NAME_N&gt;</pre>
 *       In the syntax string, the field names are
 *       organized by sorting the field names alphabetically. For example, you
 *       would name the index that is composed of the fields CONTACTID and
 *       ADDRESSID by using the following syntax: IDX_ADDRESSID_CONTACTID.
 *
 *       NORVORA is not responsible for the resulting index lengths and
 * whether you decide to truncate the index name and generate a new name. The
 *       administrator can modify the name if it does not comply with the rules
 *       of the relational database or other conditions.
 *
 *   </li>
 *   <li>
 * Unique indexes are indexes that are not used as primary keys. Do
 *       not prefix the word IDX_ before the field names. Unique indexes that
 *       have the same name are not allowed in the same table family of the
 *       schema. You also cannot use the same names of the system-provided
 *       indexes that are described in <a href="#System_Generated_Index_Guidance">Data Manager system-generated index naming rules</a>. Unique
 *       indexes are named by using the syntax:
 *       <pre>&lt;FIELD_NAME_1&gt;_&lt;ETC.._FIELD_NAME_N&gt;_UK</pre>
 *       <br>
 *
 * In the previous syntax string, the field names are sorted
 *       lexicographically. For example, you would name the unique index that is
 *       composed of the fields CONTACTID, ADDRESSID and ZIPCODE lexicographically using the
 *       syntax: ADDRESSID_CONTACTID_ZIPCODE_UK. For convenience, the uppercase
 *       letters UK are appended after the standard portion of the index name.
 *   </li>
 *   <li>
 * If the foreign key fields in the table are the same as a
 * system-provided index, do not create a separate index on that field.
 *   </li>
 * </ul>
 *
 * <a name="System_Generated_Index_Guidance">
 * <h3>Data Manager system-generated index naming rules</h3></a>
 * To generate the index name, use the following syntax:
 * <pre>
 * &lt;TABLE_NAME&gt;_&lt;FIELD_NAME_1&gt;_IDX
 * </pre>
 * <br>
 * The
 * <a href="#Data_Manager_Index_Guidance"><i>Data manager index naming recommendation</i></a> states
 * that if you add
 * additional single or multiple-field indexes to a table by using a
 * Data Manager script, you must use a specific naming convention so
 * that the additional indexes do not conflict with the indexes that
 * are provided by the product and can be modified by the administrator.
 *
 * For example, you would define an index on a single field named LHOBJID
 * in a table named CDELEGALHOLD using the following syntax:
 * <pre>CDELEGALHOLD_LHOBJID_IDX</pre>
 *
 * Add a multiple-field or composite index that contains two or more fields
 * by using the following syntax:
 * <pre>
 * IDX_&lt;FIELD_NAME_1&gt;_&lt;ETC..._FIELD_NAME_N&gt;
 * </pre>
 * <br>
 *
 * Multiple-field indexes must be named by ordering the field names
 * alphabetically.
 */
class TagForeignKeys extends ProcessXMLFile {

  // //////////////////////////////////////////////////////////////////////////
  // Class variables
  // //////////////////////////////////////////////////////////////////////////

  /**
   * The initial capacity of the local field string buffer.
   */
  private static final int kLocalFieldSBCapacity = 100;

  /**
   * The initial capacity of the remote field string buffer
   */
  private static final int kRemoteFieldSBCapacity = 100;

  /**
   * SQL Token.
   */
  private static final String kTemplateAddForeignKey =
    getSqlProcessor().getMappingsEntry("templateAddForeignKey");

  /**
   * SQL Token.
   */
  private static final String kTemplateAddNamedForeignKey =
    getSqlProcessor().getMappingsEntry("templateAddNamedForeignKey");

  /**
   * SQL Token.
   */
  private static final String kTemplateCreateIndex =
    getSqlProcessor().getMappingsEntry("templateCreateIndex");

  /**
   * Counter of the foreign key associations processed.
   */
  private static int stIndexSuffixCounter = 0;

  /**
   * List which stores all generated foreign keys.
   */
  private static final ArrayList<String> kLocalForeignKeyList =
    new ArrayList<String>();

  /**
   * List which stores all pathname String objects for _Primarykeys.xml
   * files.
   */
  private static final List<String> kPrimaryKeyFileList =
    new ArrayList<String>();

  /**
   * List which stores all pathname String objects for _UniqueConstraints.xml
   * files.
   */
  private static final List<String> kUniqueConstraintFileList =
    new ArrayList<String>();

  /**
   * List which stores all pathname String objects for _Indices.xml files.
   */
  private static final List<String> kIndicesFileList =
    new ArrayList<String>();

  /**
   * Size of the generated foreign key list above which it is flushed.
   */
  private static final int kCacheMaxLimit = 1000;

  /**
   * List which stores all pathname String objects for _Foreignkeys.xml files.
   */
  private static final List<String> kForeignKeyFileList =
    new ArrayList<String>();

  /**
   * Error message variable
   */
  private static final String kErrorMessageTxt =
    "Exception occured when generating index for foreign keys.";

  /**
   * Whether the file lists have been read from the Data Manager
   * configuration.
   */
  private static boolean stInitialized = false;

  /**
   * Whether the generated foreign key list has exceeded its limit.
   */
  private static boolean stCacheLimitExceed = false;

  /**
   * Processes a tag in the XML file.
   *
   * @param tag
   *          The foreign keys tag.
   * @param fileName
   *          The name of the file being processed.
   */
  public void execute(Element tag, String fileName) throws IOException {

    // When foreign keys are disabled, the tag writes nothing and generates no indexes. The return
    // comes before cleanCache, so the shared caches are left untouched.
    boolean disableForeignKeys =
      Configuration.getBooleanProperty("norvora.db.disableforeignkeys");

    if (disableForeignKeys) {
      return;
    }

    Element foreignKeys = tag;

    List<Element> foreignKeyGroups = foreignKeys.getChildren("key");

    Iterator<Element> foreignKeyGroupIterator = foreignKeyGroups.iterator();

    StringBuilder warningBuffer = new StringBuilder();

    while (foreignKeyGroupIterator.hasNext()) {

      Element key = foreignKeyGroupIterator.next();

      List<Element> foreignKeyAssociations =
        key.getChildren("association");

      Iterator<Element> foreignKeyAssociationsIterator =
        foreignKeyAssociations.iterator();

      while (foreignKeyAssociationsIterator.hasNext()) {
        // The counter is static, so it keeps counting associations across every file processed in
        // the run.
        stIndexSuffixCounter++;

        List<String> keyNameList = new ArrayList<String>();
        // This holds the upper-cased local fields in document order, joined by ", ", for example
        // "CASEID, RELATEDID". Prefixed with the table name, it is the key into
        // kLocalForeignKeyList, so the same columns listed in another order give a different key.
        StringBuffer fkColTableName = new StringBuffer(20);

        Element association = foreignKeyAssociationsIterator.next();

        // A null association ends the whole tag, not just this group, so no warning is logged and
        // cleanCache is not called.
        if (association == null) {
          return;
        }

        fkColTableName.setLength(0);

        // This token gets repeated for each index.
        putToken(DataManagerToken.kTokenTableName,
          DatabaseShortname.shorten(association
            .getAttributeValue("tablename")));

        List<Element> keyPairs = association.getChildren("foreignkeypair");

        Iterator<Element> keyPairsIterator = keyPairs.iterator();

        String temp;

        // The unshortened table name is kept for lookups in the configured key files and for the
        // warning text. Only the SQL tokens use the shortened form.
        String tableName = association.getAttributeValue("tablename");

        boolean notFirstAttempt = false;

        StringBuffer localFieldsList =
          new StringBuffer(keyPairs.size() * kLocalFieldSBCapacity);

        StringBuffer remoteFieldsList =
          new StringBuffer(keyPairs.size() * kRemoteFieldSBCapacity);

        while (keyPairsIterator.hasNext()) {

          Element keyPair = keyPairsIterator.next();

          // Separators go before every pair except the first, so a single pair produces no comma.
          if (notFirstAttempt) {

            localFieldsList.append(", ");

            remoteFieldsList.append(", ");

            fkColTableName.append(", ");
          }

          // Every foreignkeypair must carry localfield. A missing one fails on toUpperCase, which
          // is outside the try below, and aborts the tag.
          temp = keyPair.getAttributeValue("localfield");

          fkColTableName.append(temp.toUpperCase());

          // isIndexPresent sorts these upper-cased names in place and compares them with the
          // column lists from the other key files.
          keyNameList.add(temp.toUpperCase());

          localFieldsList.append(DatabaseShortname.shorten(keyPair
            .getAttributeValue("localfield")));

          // Remote fields are shortened but not upper-cased. They keep the same order as the local
          // fields, so the pairs line up in the generated SQL.
          remoteFieldsList.append(DatabaseShortname.shorten(keyPair
            .getAttributeValue("remotefield")));

          notFirstAttempt = true;
        }

        putToken(DataManagerToken.kOtherTableName,
          DatabaseShortname.shorten(association
            .getAttributeValue("othertablename")));

        putToken(DataManagerToken.kLocalFieldList,
          localFieldsList.toString());

        putToken(DataManagerToken.kRemoteFieldList,
          remoteFieldsList.toString());

        String foreignKeyName =
          association.getAttributeValue("constraintname");

        String appropriateForeignKeyTemplate;

        // Only a non-empty constraint name selects the named template; null and "" both use the
        // unnamed one.
        if (foreignKeyName != null && foreignKeyName.length() > 0) {

          putToken(DataManagerToken.kConstraintName,
            DatabaseShortname.shorten(foreignKeyName));

          appropriateForeignKeyTemplate =
            kTemplateAddNamedForeignKey;

        } else {

          appropriateForeignKeyTemplate = kTemplateAddForeignKey;
        }

        String sql = getTokenTable().replaceToken(
          appropriateForeignKeyTemplate);

        // The foreign key SQL is written before the index check, so it stays in the output even
        // when index generation below fails.
        getOutputSQLStream().write(sql);

        getOutputSQLStream().newLine();

        // generate index file for the foreign key
        try {
          if (StringUtil.isNullOrEmpty(foreignKeyName)) {
            // the index name is taken from the foreign key name, so an
            // unnamed foreign key gets no index and is reported instead
            warningBuffer.append(tableName + " (" +
              fkColTableName + " )\n ");
          } else if (!isIndexPresent(tableName, keyNameList,
            fkColTableName, fileName)) {
            // The index takes the shortened local fields in the same order as the foreign key.
            putToken(DataManagerToken.kFieldList,
              localFieldsList.toString());

            // use the foreign key name for generating the index name.
            putToken(DataManagerToken.kIndexName,
              DatabaseShortname.shorten(foreignKeyName));

            String indexSql =
              getTokenTable().replaceToken(kTemplateCreateIndex);

            getOutputSQLStream().write(indexSql);

            getOutputSQLStream().newLine();

            // The index is recorded unsorted with the table name, so a later association on the
            // same columns in this run is not indexed twice.
            kLocalForeignKeyList
            .add(tableName + fkColTableName.toString());
          }
        } catch (Exception e) {
          // Any failure while checking or writing the index is printed, and the next association
          // is processed. Nothing is rethrown.
          System.out.println(kErrorMessageTxt + e.getMessage());
        }

      }
    }

    // Warnings from all associations in the tag are gathered and logged once, naming the file.
    if (warningBuffer.length() > 0) {
      DataManager.logWarningOrError(
        "We could not auto-generate an index for the following "
        + "foreign keys found in " + fileName
        + " because these foreign keys need a name \n"
        + warningBuffer.toString(), false);
    }

    // This runs after every tag that reaches the end, so DataManager caches are cleared between
    // foreign keys tags.
    cleanCache();
  }

  /**
   * find the index is already present in the table family
   *
   * @param tableName
   *          The table holding the foreign key.
   * @param keyNameList
   *          The upper-case foreign key column names.
   * @param fkColTableName
   *          The comma separated foreign key column names.
   * @param fkFileName
   *          The name of the file being processed.
   * @return true if the index is already present for the given column.
   */
  private boolean isIndexPresent(final String tableName,
    final List<String> keyNameList, final StringBuffer fkColTableName,
    final String fkFileName) {

    boolean isIndexFound = false;

    // This sorts the caller's list in place, and the comparisons below rely on it. For example,
    // [RELATEDID, CASEID] becomes [CASEID, RELATEDID].
    Collections.sort(keyNameList);

    // Indexes already generated in this run count as present. cleanCache can flush this list,
    // which is why the foreign key file scan below exists.
    if (kLocalForeignKeyList.contains(tableName
      + fkColTableName.toString())) {
      return true;
    }

    // lazily extract the index information for use later
    if (!stInitialized) {
      // The configuration is read only by the first call that gets this far. Later calls reuse the
      // static file lists.
      System.out
      .println("Initializing Data Manager configuration ...");
      readDataManagerConfig();
      System.out.println("Data Manager configuration initialized.");
    }
    // check if there is a unique index for the column.
    for (String uniqueConstFile : kUniqueConstraintFileList) {
      List<List<String>> tableUniqueConstraints =
        DataManager.findUniqueConstraintKeyForTable(uniqueConstFile,
          tableName);

      // A unique constraint counts only when it has exactly the same columns, in any order. A
      // constraint that merely includes the key columns does not count.
      if (isTableConstraintsPresent(tableUniqueConstraints, keyNameList)) {
        return true;
      }
    }

    // if unique index isn't available then check if any index for the
    // column.
    for (String indexFile : kIndicesFileList) {
      // success if we find one that has the same key name list
      isIndexFound =
        DataManager.findIndicesKeyForTable(indexFile, tableName,
          keyNameList);
      if (isIndexFound) {
        return true;
      }
    }

    // if no indexes available then check the primary key.

    List<String> checkList = null;

    // The primary key follows the same rule: equal column count and every column present. A null
    // result gives no match for that file.
    for (String primaryKeyFile : kPrimaryKeyFileList) {
      checkList = DataManager.findPrimaryKeyForTable(primaryKeyFile,
        tableName);

      if (checkList != null && keyNameList.size() == checkList.size()) {
        if (keyNameList.containsAll(checkList)) {
          // the lists have the same size and the same columns, so we
          // have a match
          return true;
        }
      }
    }

    // if the cache limit is not reached then we have checked everything
    // that we need to check. we rely on the foreign key list processor
    // to generate it's own index and not rely on having an index on a
    // primary key it appears another DBA has added.
    // scan through the foreign keys to determine if an index is sure not
    // to be generated by the foreign key list processor.
    if (stCacheLimitExceed) {

      // Only foreign key files listed before the current one in the configuration are scanned; if
      // the current file is not in the list, every file is scanned. Paths are compared as written,
      // so a relative path and an absolute path to the same file do not match.
      for (String foreignKeyFile : kForeignKeyFileList) {

        // stop once the file currently being processed is reached.
        if (new File(fkFileName).getPath().equals(
          new File(foreignKeyFile).getPath())) {
          break;
        }

        // A foreign key with the same columns in an earlier file is treated as already indexed by
        // an earlier tag.
        boolean isKeyFound =
          findForeignKeyForTable(foreignKeyFile, tableName, keyNameList);

        if (isKeyFound) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * checks the unique constraint for the given column list.
   *
   * @param tableUniqueConstraints
   *          The unique constraint column lists of the table.
   * @param keysToFind
   *          The columns to look for.
   * @return true if unique constraints exist for the give list of columns.
   */
  private boolean isTableConstraintsPresent(
    List<List<String>> tableUniqueConstraints, List<String> keysToFind) {
    boolean isFound = false;

    // A null list means no unique constraints were found for the table in that file, and the
    // result is false.
    if (tableUniqueConstraints != null) {
      for (List<String> constraints : tableUniqueConstraints) {
        // check if all unique constraints are same as foreign keys.
        // if the condition matches, then return true;
        if (constraints != null
          && keysToFind.size() == constraints.size()) {
          if (keysToFind.containsAll(constraints)) {
            isFound = true;
            break;
          }
        }
      }
    }
    return isFound;
  }

  /**
   * Reads the data manager config and stores the member variables
   */
  private void readDataManagerConfig() {
    // local variables used in method
    String datamanagerConfig;
    SAXBuilder builder;

    // the config file for data manager lists all the XML files
    datamanagerConfig = DataManager.getConfigfile();

    try {
      // This builder rejects any DTD. It is reused below to parse the files that the entries name.
      builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

      // convert the data manager xml as a dom document
      Document doc = builder.build(new File(datamanagerConfig));

      // get the root document of the dom structure
      Element root = doc.getRootElement();

      // selection of elements from the configuration file.
      XPath xpath = XPath.newInstance("//entry[@base][@name][@type='xml']");

      // get the entry nodes of type XML
      List entryNodes = xpath.selectNodes(root);

      // Only entries that have both base and name attributes and type 'xml' are selected.
      for (Object entryObj : entryNodes) {

        // raw type casting
        Element entry = (Element) entryObj;

        String nameAttr = entry.getAttributeValue("name");

        // combination variable
        String fullName =
          (getDir((entry.getAttributeValue("base"))) == null) ? ""
            : getDir((entry.getAttributeValue("base"))) + nameAttr;

        // null check for name attribute
        if (nameAttr != null) {
          // Suffix matching is case-sensitive and avoids parsing the file. An entry whose base is
          // neither "basedir" nor "sdejscripts" gets an empty path.
          if (nameAttr.endsWith("_UniqueConstraints.xml")) {
            kUniqueConstraintFileList.add(fullName);
          } else if (nameAttr.endsWith("_PrimaryKeys.xml")) {
            kPrimaryKeyFileList.add(fullName);
          } else if (nameAttr.endsWith("_Indices.xml")) {
            kIndicesFileList.add(fullName);
          } else if (nameAttr.endsWith("_ForeignKeys.xml")) {
            kForeignKeyFileList.add(fullName);
          } else if (nameAttr.endsWith("_Batch.xml")
            || nameAttr.endsWith("_Fids.xml")) {
            // Batch and Fids files are skipped without being parsed.
            continue;
          } else { // generic file or sde extension file.

            // Any other file is parsed and classified by its top-level tags. One file can join
            // several lists, and a file with two tags of the same kind is added twice.
            File file = new File(fullName);
            // Check if the name is not a directory or check if the file
            // is present
            if (!file.isDirectory() && file.exists()) {
              Document docTemp = builder.build(file);

              Element rootElem = docTemp.getRootElement();
              List<Element> tags = rootElem.getChildren();
              Iterator<Element> tagIterator = tags.iterator();
              while (tagIterator.hasNext()) {
                Element tag = tagIterator.next();
                String tagName = tag.getName();
                if (tagName.equals("primarykeys")) {
                  kPrimaryKeyFileList.add(fullName);
                } else if (tagName.equals("indices")) {
                  kIndicesFileList.add(fullName);
                } else if (tagName.equals("uniqueindices")
                  || tagName.equals("uniqueconstraints")) {
                  kUniqueConstraintFileList.add(fullName);
                } else if (tagName.equals("foreignkeys")) {
                  kForeignKeyFileList.add(fullName);
                }
              }
            }
          }
        }
      }
      // The flag is set only after the whole configuration has been read. A JDOMException leaves it
      // false, so the next call reads the configuration again.
      stInitialized = true;
    } catch (JDOMException | IOException e) {
      throw new BuildException(e);
    }
  }

  /**
   * To get the root base directory to which all the xml files are relatively
   * located.
   *
   * @param type
   *          The base type of the configuration entry.
   * @return the directory with a trailing separator, or null for an unknown
   *         type.
   */
  private String getDir(String type) {
    // "basedir" is matched ignoring case, but "sdejscripts" is not. With a base directory of
    // /proj, the result is "/proj/", and the caller appends the entry name.
    if (type.equalsIgnoreCase("basedir")) {
      return DataManager.getBasedir() + File.separator;
    } else if (type.equals("sdejscripts")) {
      return DataManager.getNorvoraSDEJ() + File.separator + "scripts"
      + File.separator;
    }
    return null;
  }

  /**
   * Checks whether a foreign key file defines a foreign key on the given
   * columns of a table.
   *
   * @param fileName
   *          The foreign key file to search.
   * @param tableName
   *          The table holding the foreign key.
   * @param columnList
   *          The sorted upper-case column names.
   * @return true if a matching foreign key is found.
   */
  boolean findForeignKeyForTable(String fileName, String tableName,
    List<String> columnList) {
    // parsing document
    try {
      SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

      // The file is parsed again on every call, once for each association checked after the flush.
      Document doc = builder.build(fileName);

      Element root = doc.getRootElement();

      List<Element> foreignKeysList = root.getChildren("foreignkeys");

      // Only the first foreignkeys element under the root is searched.
      if (foreignKeysList.isEmpty()) {
        return false;
      }

      Element foreignKeys = foreignKeysList.get(0);

      List<Element> foreignKeyGroups = foreignKeys
        .getChildren("key");

      Iterator<Element> foreignKeyGroupIterator = foreignKeyGroups
        .iterator();

      while (foreignKeyGroupIterator.hasNext()) {

        Element key = foreignKeyGroupIterator.next();

        List<Element> foreignKeyAssociations = key
          .getChildren("association");

        Iterator<Element> foreignKeyAssociationsIterator =
          foreignKeyAssociations.iterator();

        while (foreignKeyAssociationsIterator.hasNext()) {
          List<String> keyNameList = new ArrayList<String>();

          Element association = foreignKeyAssociationsIterator.next();

          if (association == null) {
            // Unlike in execute, a null association is skipped and the search continues.
            continue;
          }

          List<Element> keyPairs = association
            .getChildren("foreignkeypair");

          Iterator<Element> keyPairsIterator = keyPairs.iterator();

          String temp;

          // The tablename attribute is required. Table names are compared ignoring case, but
          // column names must match exactly after upper-casing.
          String keyTableName = association.getAttributeValue("tablename");

          // check if the table name matches.
          if (keyTableName.equalsIgnoreCase(tableName)) {
            while (keyPairsIterator.hasNext()) {
              Element keyPair = keyPairsIterator.next();
              temp = keyPair.getAttributeValue("localfield");
              keyNameList.add(temp.toUpperCase());
            }
            Collections.sort(keyNameList);

            // The match rule mirrors isIndexPresent: same column count and every column present,
            // so order does not matter.
            if (columnList.size() == keyNameList.size()) {
              // containsall check for two lists.
              if (columnList.containsAll(keyNameList)) {
                return true;
              }
            }
          }
        }
      }

      return false;
    } catch (JDOMException | IOException e) {
      throw new BuildException(e);
    }
  }

  /**
   * Method to clear all the cache.
   */
  private void cleanCache() {

    DataManager.clearCache();

    DataManager.clearIndexCache();

    DataManager.clearUniqueIndexCache();

    // we assume the dba has made maximum use of the norvora indices,
    // so we flush the current foreign key list which is used if the
    // cache limit is exceeded to prevent index creation.
    if (kLocalForeignKeyList.size() > kCacheMaxLimit) {
      // The list is flushed only once it holds more than 1000 entries, that is, at 1001. The flag
      // then stays true for the rest of the run, so isIndexPresent also scans earlier foreign key
      // files.
      kLocalForeignKeyList.clear();

      stCacheLimitExceed = true;
    }
  }

}
