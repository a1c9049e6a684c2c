package norvora.util.tools.sqlcheck;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;
import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.XMLParserCache;

import java.io.File;
import java.io.IOException;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.List;

/**
 * Contains the data manager config file checks.
 */
final public class ProcessDataManagerConfig {

  /**
   * typeof file to be processed, i.e the type xml or defn or sql.
   */
  private static String stFileType = "";

  /**
   * File filter which accepts files ending with the current file type.
   */
  static class Filter implements FilenameFilter {

    /**
     * Method of FileFilter which is used for filtering the types of file in a
     * directory.
     */
    public boolean accept(final File directory, final String name) {
      // Reads the shared stFileType at the moment listFiles calls it, so processTarget must assign
      // the type before listing. The match is a case-sensitive suffix with no dot: type "dmx"
      // accepts "a.dmx" and also "admx".
      return name.endsWith(stFileType);
    }
  }

  /**
   * Inner class to define file filter of <TableName>_Tables.xml.
   */
  static class TablesFilter implements FilenameFilter {

    /**
     * Method of FileFilter which is used to check the type of file in a
     * directory.
     */
    public boolean accept(final File directory, final String name) {
      // The suffix match is case-sensitive, so "X_tables.xml" is not listed.
      return name.endsWith("_Tables.xml");
    }
  }

  /**
   * Checks the file path (CLOB, BLOB) entry in the file and the structure of
   * DMX file.
   *
   * @param datamanagerConfigFile
   *          the datamanager config file
   * @param norvoraSDEJLocation
   *          the base SDEJ location
   * @param baseDirectory
   *          the base directory
   * @param ddlDirectory
   *          the location of the tables
   */
  void checkDataManagerFiles(final File datamanagerConfigFile,
    final String norvoraSDEJLocation, final String baseDirectory,
    final File ddlDirectory) {

    // Only the composite target named "all" (any case) is followed. Each of its subtarget names
    // selects the targets that processTarget checks.
    SQLCheck.printInfoError(SQLCheckMessage.get("INF_CHECK_DMX_PORTABLITY"));

    // A missing config file is printed as information only and is not recorded as an error.
    if (!datamanagerConfigFile.exists()) {
      SQLCheck.printInfoError(datamanagerConfigFile
        + SQLCheckMessage.get("WARNING_NOT_FOUND"));

      return;
    }

    try {

      final SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();
      // Build the DataManager configuration XML file
      final Document doc = builder.build(datamanagerConfigFile);
      final Element root = doc.getRootElement();

      final java.util.List<Element> compositeTargets = root
        .getChildren("compositetarget");
      Iterator<Element> iterator = compositeTargets.iterator();

      while (iterator.hasNext()) {
        final Element compositetarget = iterator.next();

        if (compositetarget.getAttribute("name").getValue()
          .equalsIgnoreCase("all")) {

          final List<Element> subtargets = compositetarget
            .getChildren("subtarget");
          Iterator<Element> biterator = subtargets.iterator();

          while (biterator.hasNext()) {
            Element subtarget = biterator.next();
            // A target listed by several subtargets is processed once per listing.
            processTarget(norvoraSDEJLocation, baseDirectory,
              ddlDirectory, root, subtarget.getAttribute("name").getValue());
          }
        }
      }
    } catch (JDOMException | IOException e) {
      SQLCheck.printInfoError(e.getMessage());
      SQLCheck.handleError(SQLCheckMessage.get("ERR_TAG")
        + datamanagerConfigFile + SQLCheckMessage.get("ERR_NOT_WELL_FORMED"));
    }
  }

  /**
   * Private method to encapsulate logic used in Target processing.
   *
   * @param norvoraSDEJLocation
   *          the the location of the NorvoraSDEJ
   * @param baseDirectory
   *          the base directory
   * @param ddlDirectory
   *          the ddl directory location
   * @param root
   *          the data manager config file root element
   * @param target
   *          the name of the target to process
   */
  private void processTarget(final String norvoraSDEJLocation,
    final String baseDirectory, final File ddlDirectory, final Element root,
    final String target) {

    // Every target whose name matches, ignoring case, is processed, not only the first.
    final java.util.List<Element> targets = root.getChildren("target");
    Iterator<Element> biterator = targets.iterator();

    while (biterator.hasNext()) {
      final Element target2 = biterator.next();

      if (target2.getAttribute("name").getValue().equalsIgnoreCase(target)) {
        final List<Element> subtargets = target2.getChildren("entry");
        Iterator<Element> subtargetsIterator = subtargets.iterator();

        final File componentsDir = new File(baseDirectory
          + File.separator + "components");

        while (subtargetsIterator.hasNext()) {
          final Element subtarget = subtargetsIterator.next();
          // Assigned before any Filter is created below, because Filter reads this static field.
          stFileType = subtarget.getAttribute("type").getValue();

          final String name = subtarget.getAttribute("name").getValue();
          final String fileLocation = subtarget.getAttribute("base").getValue();

          final String file;

          // The base "sdejscripts" (any case) resolves against <SDEJ>/scripts. Any other base
          // value resolves against baseDirectory.
          if ("sdejscripts".equalsIgnoreCase(fileLocation)) {
            file = (norvoraSDEJLocation + File.separator + "scripts" + File.separator + name);
          } else {
            // default to the base directory
            file = (baseDirectory + File.separator + name);
          }

          final File dir = new File(file);
          // input can be either file or directory
          boolean isDir = dir.isDirectory();
          boolean isFile = dir.isFile();

          if (isDir || isFile) {
            // Entries of type xml or sql are only checked for existence. Their contents are not
            // parsed here.
            if (stFileType.equalsIgnoreCase("xml")
              || stFileType.equalsIgnoreCase("sql")) {

              // Do nothing
            } else {

              if (isDir) {
                // the file is present in the directory

                final Filter filter = new Filter();
                // For a directory, every file whose name ends with the entry's type is checked as
                // a DMX file. Subdirectories are not descended into.
                final File[] fileList = dir.listFiles(filter);
                final int fileListSize = fileList.length;

                // Process the list of files in a directory
                for (int i = 0; i < fileListSize; i++) {
                  final File fileName = fileList[i];

                  handleDMXFile(fileName, norvoraSDEJLocation, ddlDirectory,
                    componentsDir, dir);
                }
              } else {
                // else the file is directly specified in the directory
                handleDMXFile(dir, norvoraSDEJLocation, ddlDirectory,
                  componentsDir, dir);
              }
            }
          } else {
            // A path that is neither a file nor a directory is recorded as an error naming the
            // entry.
            SQLCheck.setErrorFound(SQLCheckMessage.get(
              "ERR_FILE_PATH_IN_DATAMANAGER_CONFIG") + ":" + name);
          }
        }
      }
    }
  }

  /**
   * Check a DMX file.
   *
   * @param fileName
   *          the file name
   * @param norvoraSDEJLocation
   *          the SDEJ location
   * @param ddlDirectory
   *          the ddl directory location
   * @param componentsDir
   *          the components directory location
   * @param currentDir
   *          the current directory location
   */
  public void handleDMXFile(final File fileName,
    final String norvoraSDEJLocation, final File ddlDirectory,
    final File componentsDir, final File currentDir) {
    // Checks each column's file paths and its type against the first _Tables.xml file defining the
    // table. Parse errors are recorded rather than thrown.
    try {
      final SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();
      final Document doc = builder.build(fileName);
      final Element root = doc.getRootElement();
      final List<Element> columns = root.getChildren("column");
      Iterator<Element> columnsIterator = columns.iterator();

      // A DMX file without column definitions is skipped before its table name attribute is read.
      if (!columnsIterator.hasNext()) {
        return;
      }

      final String tableName = root.getAttribute("name").getValue();
      boolean entryFound = false;
      java.io.File lastProcessedFile = null;
      // flag to indicate that a large string was found in the table.
      boolean largeTextFound = false;

      // go through each column in the table.
      while (columnsIterator.hasNext()) {

        // XPath expression used to find text values longer than 4000
        // characters
        final StringBuffer findLargeText = new StringBuffer(
          "/table/row/attribute[@name='");

        // The large-text search runs only for the exact lower-case type "text", while checkDMXType
        // compares types ignoring case.
        final Element column = columnsIterator.next();
        final String columnName = column.getAttribute("name").getValue();
        final String columnType = column.getAttribute("type").getValue();

        // look for large text items...
        if (columnType.equals("text")) {

          // XPath search for:
          // /table/row/attribute[@name='cacheKey']/value[text()][string-length()
          // > 4000]
          findLargeText.append(columnName);
          // For column "cacheKey" this gives
          // /table/row/attribute[@name='cacheKey']/value[text()][string-length() >4000], which
          // finds any row value longer than 4000 characters.
          findLargeText.append("']/value[text()][string-length() >4000]");

          Element element;

          try {
            element = (Element) getElementsByXPath(root, findLargeText);

          } catch (JDOMException e) {
            // An XPath failure is printed and treated as no large text, so the column is then
            // checked as ordinary text.
            element = null;
            SQLCheck.printInfoError(e.getMessage());

          }

          // Reassigned only for text columns, and checkDMXType reads it only for text columns too.
          largeTextFound = (element != null);
        }

        // File paths are checked for every column, independently of whether the table is found.
        checkFilePath(componentsDir, currentDir, root, tableName, columnName,
          columnType);

        // Once the table is identified, other checks are to be bypassed in the
        // loop
        // for that table name
        if (entryFound) {
          checkDMXType(fileName, lastProcessedFile, tableName, columnName,
            columnType, largeTextFound);
        } else {
          // derive the <TableName>_Tables.xml
          final TablesFilter tablesFilter = new TablesFilter();
          // Project _Tables.xml files are searched before the SDEJ ones, so a project definition
          // of the table takes precedence.
          final File[] fileList = ddlDirectory.listFiles(tablesFilter);

          final int fileListSize = fileList.length;

          // Process the list of <TableName>_Tables.xml files
          for (int i = 0; i < fileListSize; i++) {
            final File processFile = fileList[i];

            entryFound = checkDMXType(fileName, processFile, tableName,
              columnName, columnType, largeTextFound);
            if (entryFound) {
              lastProcessedFile = processFile;
              // break here as once the entry is found no need to check for
              // other files
              break;
            }
          }

          // if entry not found search SDEJ list of <TableName>_Tables.xml
          // files.
          if (!entryFound) {
            final File[] sdejFileList = new File(norvoraSDEJLocation
              + File.separator + "scripts").listFiles(tablesFilter);

            final int sdejFileListSize = sdejFileList.length;

            // Process the list of <TableName>_Tables.xml files
            for (int i = 0; i < sdejFileListSize; i++) {
              final File processFile = sdejFileList[i];

              entryFound = checkDMXType(fileName, processFile, tableName,
                columnName, columnType, largeTextFound);
              if (entryFound) {
                lastProcessedFile = processFile;
                // break here as once the entry is found no need to check for
                // other files
                break;
              }
            }
          }
        }
      }
    } catch (JDOMException | IOException e) {
      SQLCheck.printInfoError(e.getMessage());
      SQLCheck.handleError(SQLCheckMessage.get("ERR_TAG")
        + fileName.getName() + SQLCheckMessage.get("ERR_NOT_WELL_FORMED"));
    }
  }

  /**
   * Check the File Path entries.
   *
   * @param componentsDir
   *          the components location
   * @param currentDir
   *          the current directory location
   * @param root
   *          the DMX file root element
   * @param tableName
   *          the table name
   * @param columnName
   *          the column name to be examined
   * @param columnType
   *          the column type
   */
  private void checkFilePath(final File componentsDir, final File currentDir,
    final Element root, final String tableName, final String columnName,
    final String columnType) {
    // Only clob and blob columns hold file paths.
    if (columnType.equalsIgnoreCase("clob")
      || columnType.equalsIgnoreCase("blob")) {

      final List row = root.getChildren("row");

      for (final java.util.Iterator iter1 = row.iterator(); iter1.hasNext();) {
        final Element eachRow = (Element) iter1.next();
        final List attrsList = eachRow.getChildren("attribute");

        for (final java.util.Iterator iter2 = attrsList.iterator(); iter2
          .hasNext();) {
          final Element attr = (Element) iter2.next();

          if (attr.getAttributeValue("name").equals(columnName)) {
            final Element valueElem = attr.getChild("value");

            // Rows without a value, or with a blank one, are treated as null and skipped.
            if (valueElem == null) {
              continue;
            }

            final String path = valueElem.getText();

            // is it a null value?
            if (path.trim().length() == 0) {
              continue;
            }

            // Attempt to construct a file using the componentsDir as a
            // pathname
            // or attempt to construct a file using the currentDir as a
            // pathname
            // or attempt to construct a file using the componentsDir as a
            // partial
            // pathname
            final boolean isFile = (new File(componentsDir, path)).isFile()
              || new File(currentDir, path).isFile()
              || new File(componentsDir.getAbsolutePath() + path).isFile();

            // A path passes if any of the three forms names a file. The third form joins without a
            // separator, so it only helps when the path starts with one: "/data/a.bin" gives
            // "<components>/data/a.bin".
            if (!isFile) {
              SQLCheck.setErrorFound(SQLCheckMessage.get("ERR_DMX_FILE")
                + tableName + ".DMX" + SQLCheckMessage.get("ERR_FILE_PATH")
                + path);
            }

            // Only the first attribute with this name in each row is examined.
            break;
          } // end if column name matches
        }
      }
    }
  }

  /**
   * Pull up the Data Type for the DMX File from the <TableName>_Tables so as
   * to compare it with the type of column in DMX file.
   *
   * @param fileName
   *          the file name
   * @param ddlFile
   *          the ddl file name
   * @param tableName
   *          the table name
   * @param columnName
   *          the column name
   * @param columnType
   *          the column type
   * @param largeTextFound
   *          indicates if any large strings were found
   *
   * @return <code>true</code> if the table is found; <code>false</code>
   *         otherwise.
   */
  private boolean checkDMXType(final File fileName, final File ddlFile,
    final String tableName, final String columnName, final String columnType,
    final boolean largeTextFound) {

    // assume false...
    boolean returnValue = false;

    // The result becomes true once a field with matching table and field names (both ignoring
    // case) is found, even if its type is wrong. Type errors are recorded, not thrown. A parse
    // error in ddlFile is recorded and leaves false, so the caller moves on to the next file.
    try {
      final SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();
      final Document doc = builder.build(ddlFile);
      final Element root = doc.getRootElement();
      final List<Element> entities = root.getChild("entities")
        .getChildren("entity");
      final Iterator<Element> entityIterator = entities.iterator();

      while (entityIterator.hasNext()) {
        final Element entity = entityIterator.next();

        // Every entity with this table name is checked, not only the first.
        if (tableName.equalsIgnoreCase(entity.getAttributeValue("tablename"))) {

          final List<Element> attributes = entity.getChildren("attribute");
          final Iterator<Element> attributesIterator = attributes.iterator();

          while (attributesIterator.hasNext()) {
            final Element attribute = attributesIterator.next();

            if (!columnName.equalsIgnoreCase(attribute
              .getAttributeValue("fieldname"))) {
              continue;
            }
            final String ddlType = attribute.getAttributeValue("ddltype");

            // compare the column types
            if (columnType.equalsIgnoreCase("text")) {
              if (largeTextFound) {
                // Text with a value over 4000 characters must be held as SVR_CLOB.
                if (!ddlType.equalsIgnoreCase("SVR_CLOB")) {
                  // test failed assign appropriate error code for large text
                  final AppException dmxTypeError = new AppException(
                    INFRASTRUCTURE.LOG_ID_ERR_DMX_COLUMN_TYPE_MISMATCH);

                  dmxTypeError.arg(fileName.getAbsolutePath());
                  dmxTypeError.arg(columnName);
                  dmxTypeError.arg(columnType);
                  dmxTypeError.arg(ddlType);

                  SQLCheck.setErrorFound(dmxTypeError.getMessage());
                }
              } else {
                // ok - type text remapped to a SVR type that starts with
                // SVR_STRING
                if (!ddlType.startsWith("SVR_STRING")
                  && !ddlType.equalsIgnoreCase("SVR_UNBOUNDED_STRING")
                  && !ddlType.equalsIgnoreCase("SVR_CHAR")
                  && !ddlType.equalsIgnoreCase("SVR_FREQUENCY")) {
                  // Shorter text accepts any type beginning "SVR_STRING" (a case-sensitive prefix)
                  // plus the three types listed.
                  reportDMXError(fileName, columnName, columnType);
                }
              }
            }

            // if columnType = x then ensure the SVR type is y. Error if not!
            if (columnType.equalsIgnoreCase("date")
              && !ddlType.equalsIgnoreCase("SVR_DATE")) {
              reportDMXError(fileName, columnName, columnType);
            }
            if (columnType.equalsIgnoreCase("timestamp")
              && !ddlType.equalsIgnoreCase("SVR_DATETIME")) {
              reportDMXError(fileName, columnName, columnType);
            }
            if (columnType.equalsIgnoreCase("clob")
              && !ddlType.startsWith("SVR_STRING")) {
              reportDMXError(fileName, columnName, columnType);
            }
            if (columnType.equalsIgnoreCase("blob")
              && !ddlType.equalsIgnoreCase("SVR_BLOB")) {
              reportDMXError(fileName, columnName, columnType);

            }
            if (columnType.equalsIgnoreCase("id")
              && !ddlType.equalsIgnoreCase("SVR_INT64")
              && !ddlType.equalsIgnoreCase("SVR_UNIQUE_ID")) {
              reportDMXError(fileName, columnName, columnType);
            }
            if (columnType.equalsIgnoreCase("bool")
              && !ddlType.equalsIgnoreCase("SVR_BOOLEAN")) {
              reportDMXError(fileName, columnName, columnType);
            }
            // A column type matched by none of these rules is never reported, but the column still
            // counts as found.
            if (columnType.equalsIgnoreCase("number")
              && !ddlType.equalsIgnoreCase("SVR_OCTET")
              && !ddlType.equalsIgnoreCase("SVR_SHORT")
              && !ddlType.equalsIgnoreCase("SVR_LONG")
              && !ddlType.equalsIgnoreCase("SVR_ULONG")
              && !ddlType.equalsIgnoreCase("SVR_FLOAT")
              && !ddlType.equalsIgnoreCase("SVR_DOUBLE")
              && !ddlType.equalsIgnoreCase("SVR_MONEY")
              && !ddlType.equalsIgnoreCase("SVR_INT8")
              && !ddlType.equalsIgnoreCase("SVR_INT16")
              && !ddlType.equalsIgnoreCase("SVR_INT32")
              && !ddlType.equalsIgnoreCase("SVR_USHORT")) {
              reportDMXError(fileName, columnName, columnType);
            }

            // if got to here - a test was done - set flag to true
            returnValue = true;
          }
        }
      }
    } catch (JDOMException | IOException e) {
      SQLCheck.printInfoError(e.getMessage());
      SQLCheck.handleError(SQLCheckMessage.get("ERR_TAG")
        + ddlFile.getName() + SQLCheckMessage.get("ERR_NOT_WELL_FORMED"));
    }

    return returnValue;

  }

  /**
   * Reports a DMX column type error.
   *
   * @param fileName
   *          the file name.
   * @param columnName
   *          the column name.
   * @param columnType
   *          the column type.
   */
  private static void reportDMXError(final File fileName,
    final String columnName, final String columnType) {

    // Records the error through SQLCheck and returns. Nothing is thrown, so checking of the
    // remaining columns continues.
    final AppException dmxTypeError = new AppException(
      INFRASTRUCTURE.LOG_ID_ERR_DMX_COLUMN_TYPE);

    dmxTypeError.arg(fileName.getAbsolutePath());
    dmxTypeError.arg(columnName);
    dmxTypeError.arg(columnType);

    SQLCheck.setErrorFound(dmxTypeError.getMessage());
  }

  /**
   * Evaluates the XPath expression against the context and returns the first
   * matching node.
   *
   * @param context
   *          the context object
   * @param xpathExpression
   *          a stringbuffer containing the expression
   *
   * @return the DOM object returned by the selectSingleNode method of the
   *         XPath class
   *
   * @throws JDOMException
   *           if an error occurs
   */
  public static Object getElementsByXPath(final Object context,
    final StringBuffer xpathExpression) throws JDOMException {

    // handleDMXFile treats a null result as no match.
    final XPath xpath = XPath.newInstance(xpathExpression.toString());

    return (xpath.selectSingleNode(context));
  }
}
