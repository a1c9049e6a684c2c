package norvora.util.tools.dataextractor;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import norvora.util.resources.Configuration;
import norvora.util.resources.DatabaseShortname;
import norvora.util.resources.StringUtil;
import norvora.util.resources.UniqueIDUtil;
import norvora.util.resources.XMLParserCache;
import norvora.util.tools.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * Writes one .dmx XML file per table. All state is static, so only one table can be written at a
 * time. The two lookup maps are never cleared and are shared by every instance.
 */
final class DMXWriter {

  private static final String kNotWellFormedError = " is not well-formed";

  private static final String kRidTempColumn = "RID_TEMP";

  private static Element stRoot;

  private static String stTableName;

  private static int stColumnCount;

  private static String[] stColumnNameMap;

  private static String[] stColumnTypeMap;

  /**
   * Keyed by upper-cased "TABLE.FIELD", for example "ADDRESS.ADDRESSID", and holds the field's DDL
   * type.
   */
  private static Map<String, String> stNewColumnTypeMap = new HashMap<String, String>();

  /**
   * Keyed by upper-cased table plus the shortened field name, and holds the full field name,
   * because the database reports shortened column names.
   */
  private static Map<String, String> stShortNameMap = new HashMap<String, String>();

  /**
   * Constructs a DMXWriter object and loads the column types from the merge
   * DDL file.
   *
   * @param ddlFile File which contains the DDL metadata.
   */
  public DMXWriter(File ddlFile) {

    // The maps are static, so each construction parses the whole merge file again and re-puts the
    // same keys.
    setupColumnTypeMaps(ddlFile);
  }

  /**
   * Write out the DMX file for a specific table name.
   *
   * @param rs The result-set containing the information need within the DMX.
   * @param tableName The table name for which we are writing a DMX file.
   */
  void writeDMX(ResultSet rs, String tableName) {

    // Both must be set before the column and row writers run: rows are appended to stRoot and
    // stTableName names the LOB files.
    stTableName = tableName;
    stRoot = new Element("table");
    // Write out the column meta-data.
    try {

      ResultSetMetaData rsmd = rs.getMetaData();

      writeOutColumnElement(tableName, rsmd);

      // The result set must already be on its first row, because writeOutColumnData reads the
      // current row before calling next().
      writeOutColumnData(rs);
    } catch (SQLException e1) {

      throw new BuildException(e1);
    }

    stRoot.setAttribute("name", tableName.toUpperCase());

    Document doc = new Document();
    doc.setRootElement(stRoot);

    Format formatter = Format.getPrettyFormat();

    formatter.setTextMode(Format.TextMode.TRIM);
    try {

      XMLOutputter serializer = new XMLOutputter(formatter);

      // The file is named after the upper-cased table, for example "address" gives
      // "<outdir>/ADDRESS.dmx".
      File xmlFile = new File(DataExtractor.getOutputDirectory()
          .getAbsolutePath()
          + File.separator
          + tableName.toUpperCase()
          + "."
          + "dmx");

      try (FileOutputStream out = new FileOutputStream(xmlFile)) {
        serializer.output(doc, out);
      }

    } catch (IOException e) {

      throw new BuildException(e);
    }
  }

  /**
   * Setup the Map to contains the column types.
   *
   * @param scriptFile File which contains the DDL metadata.
   */
  private void setupColumnTypeMaps(File scriptFile) {

    // Load the merge DDL meta-data into a DOM. Only the entities and their
    // attributes are inspected.

    try {

      SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

      Document doc = builder.build(scriptFile);

      // <ddlconfigurationsource>
      Element root = doc.getRootElement();

      // <entities>
      Element entities = root.getChild("entities");

      List<Element> entityGroups = entities.getChildren("entity");

      Element entity;

      Iterator<Element> entityIterator = entityGroups.iterator();

      while (entityIterator.hasNext()) {

        // <entity>
        entity = entityIterator.next();

        // 'tablename' attribute
        String tableName = entity.getAttributeValue("tablename");

        // <attribute> elements
        List<Element> attributes = entity.getChildren("attribute");

        Element attribute;

        Iterator<Element> attributesIterator = attributes.iterator();

        while (attributesIterator.hasNext()) {

          attribute = attributesIterator.next();

          // 'fieldname' attribute
          String fieldName = attribute.getAttributeValue("fieldname");
          // 'ddltype' attribute
          String ddlType = attribute.getAttributeValue("ddltype");

          // The field name is upper-cased here and at lookup, so the key does not depend on the
          // case of the DDL name.
          stNewColumnTypeMap.put(tableName.toUpperCase() + "."
              + fieldName.toUpperCase(), ddlType);
          // The lookup in writeOutColumnElement upper-cases the metadata column name before
          // matching this key.
          stShortNameMap.put(tableName.toUpperCase() + "."
              + DatabaseShortname.shorten(fieldName).toUpperCase(), fieldName);
        }
      }
    } catch (JDOMException | IOException e) {

      throw new BuildException(scriptFile.getName() + kNotWellFormedError
          + e.getMessage());
    }
  }

  /**
   * Generate the column elements for a given CDML DDL table.
   *
   * @param tableName the table name
   * @param metaData the table meta-data.
   * @throws SQLException if an error occurs.
   */
  private void writeOutColumnElement(String tableName, ResultSetMetaData metaData)
      throws SQLException {

    // The arrays are sized count + 1 so JDBC's 1-based column index can be used directly; slot 0
    // stays unused.
    stColumnCount = metaData.getColumnCount();

    stColumnNameMap = new String[stColumnCount + 1];

    stColumnTypeMap = new String[stColumnCount + 1];

    // Extract the column names and column types.
    for (int i = 1; i <= stColumnCount; ++i) {

      Element columnTag = new Element("column");

      String columnName = metaData.getColumnName(i);

      // Every column except RID_TEMP must appear in the DDL for this table, since originalName is
      // used without a null check.
      String originalName = stShortNameMap.get(tableName.toUpperCase() + "."
          + columnName.toUpperCase());

      // RID_TEMP gets no column element and no type entry; writeOutColumnData skips it before any
      // type lookup.
      if (columnName.equalsIgnoreCase(kRidTempColumn)) {

        stColumnNameMap[i] = columnName;

      } else {

        columnTag.setAttribute("name", originalName);

        stColumnNameMap[i] = originalName;

        String columnType = stNewColumnTypeMap.get(tableName.toUpperCase()
            + "."
            + originalName.toUpperCase());


        // DDL types that getColumnType does not recognise come back as "", and their values take
        // the plain string path.
        String dmxType = getColumnType(columnType, metaData.getColumnTypeName(i));
        columnTag.setAttribute("type", dmxType);
        stColumnTypeMap[i] = dmxType;

        stRoot.addContent(columnTag);
      }
    }
  }

  /**
   * Generate the row data for a given table. BLOB and CLOB values are
   * written to external files and referenced from the xml.
   *
   * @param rs a result set, positioned on its first row, from which the data
   * is generated.
   * @throws SQLException if an error occurs.
   */
  private void writeOutColumnData(ResultSet rs) throws SQLException {

    // The 1-based row number becomes part of each LOB file name.
    int rowCounter = 1;
    String databaseType = Configuration.getDBType();


    // A do/while loop is used because the caller already advanced to the first row; a while
    // (rs.next()) loop would drop that row.
    do { // rows

      Element rowTag = new Element("row");

      for (int i = 1; i <= stColumnCount; i++) { // columns

        Element attributeTag = new Element("attribute");

        // The RID_TEMP column is discarded.
        if (!stColumnNameMap[i].equalsIgnoreCase(kRidTempColumn)) {

          attributeTag.setAttribute("name", stColumnNameMap[i]);

          Element valueTag = new Element("value");

          valueTag.addContent(getActualValue(rs, rowCounter, i, databaseType));

          attributeTag.addContent(valueTag);

          rowTag.addContent(attributeTag);
        }
      }

      stRoot.addContent(rowTag);
      rowCounter++;

    } while (rs.next());
  }

  /**
   * Obtains a column value (can be a LOB) based on DML column type.
   *
   * @param rs the set of rows and columns.
   * @param rowCounter counting row numbers to assist in external lob naming.
   * @param columnNumber counting columns numbers to assist in external lob naming.
   * @param dbType the database type.
   * @return a column value as a String.
   * @throws SQLException if an error occurs.
   */
  private String getActualValue(ResultSet rs, int rowCounter, int columnNumber,
      String dbType) throws SQLException {

    // LOB values are written to separate files, and the value holds a relative path to the file,
    // or null.
    if (stColumnTypeMap[columnNumber].equalsIgnoreCase("blob")
        || stColumnTypeMap[columnNumber].equalsIgnoreCase("clob")) {

      return handleLob(rs, columnNumber, rowCounter, stColumnTypeMap[columnNumber]);

    }

    else {

      // A null timestamp falls through to the generic getString path at the end.
      if (stColumnTypeMap[columnNumber].equalsIgnoreCase("timestamp")) {

        // convert the timestamp displayed in java to the proper DMX format.
        Timestamp jTimestamp = rs.getTimestamp(columnNumber);

        if (jTimestamp != null) {

          // The date and time are joined by a hyphen and the time fields by dots; fractional
          // seconds are dropped.
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");

          return formatter.format(jTimestamp);

        }
      }

      // On Oracle a date datatype is actually a timestamp and not a date.
      if (dbType.equalsIgnoreCase("ORA")
          && stColumnTypeMap[columnNumber].equalsIgnoreCase("date")) {

        // convert the timestamp displayed in java to the proper DMX format.
        Timestamp jTimestamp = rs.getTimestamp(columnNumber);

        if (jTimestamp != null) {
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

          return formatter.format(jTimestamp);
        }
      }

      // This defaults to true and is read again for every value.
      boolean bZosBigint = Configuration.getBooleanProperty(
          "norvora.db.zos.usebigint", true);

      // Only on ZOS with bigint disabled are id columns read as raw bytes and converted to a long.
      // A null id gives an empty string.
      if (dbType.equalsIgnoreCase("ZOS") && !bZosBigint
          && stColumnTypeMap[columnNumber].equalsIgnoreCase("id")) {

        byte[] idBytes = rs.getBytes(columnNumber);

        if (idBytes == null) {

          return "";

        }

        return UniqueIDUtil.bytesToLong(idBytes).toString();

      }

      if (stColumnTypeMap[columnNumber].equalsIgnoreCase("number")) {

        // convert the number (decimal/float) displayed in java to the proper DMX format.
        return String.valueOf(rs.getBigDecimal(columnNumber));

      }

      if (stColumnTypeMap[columnNumber].equalsIgnoreCase("text")) {

        String value = rs.getString(columnNumber);

        // Normalise the line breaks of multi-lined strings to a single
        // newline character.
        value = StringUtil.replace(value, "||chr(10)||", "\n");
        // Both are literal concatenation markers in the stored text and are replaced verbatim.
        value = StringUtil.replace(value, "||x'25'||", "\n");
        // "\r\n" must be replaced before a lone "\r", otherwise each Windows line break would
        // become two newlines.
        value = StringUtil.replace(value, "\r\n", "\n");
        value = StringUtil.replace(value, "\r", "\n");

        // Only trailing spaces are removed; leading spaces and the newlines are kept.
        return StringUtil.rtrimSpacesOnly(value);

      }

    }

    // This is the fallback for bool, id, date (non-Oracle), unrecognised types, and null
    // timestamps.
    return StringUtil.rtrimSpacesOnly(rs.getString(columnNumber));
  }

  /**
   * Writes a CDML clob or blob to an external file and returns the relative
   * path of that file.
   *
   * @param rs the result set holding the clob/blob.
   * @param columnNumber the column number of the clob/blob.
   * @param rowNumber the row number of the clob/blob.
   * @param type clob or blob.
   * @return the relative path of the external file, or null if the lob is
   * empty.
   * @throws SQLException if an error occurs.
   */
  private String handleLob(ResultSet rs, int columnNumber, int rowNumber,
      String type) throws SQLException {

    // The file goes to <outdir>/<clob|blob>/<table>_<row>_<column>. For example table "Address",
    // row 3, column 5 as a clob gives "Address_3_5". The table name keeps the case it was passed
    // with.
    long length;

    if (type.equalsIgnoreCase("clob")) {

      Clob clob = rs.getClob(columnNumber);

      if (clob == null) {
        // A null clob writes no file and yields a null reference.
        length = 0;
      }

      else {
        length = clob.length();
        // The whole clob is read into memory, so its length must fit in an int.
        String clobText = clob.getSubString(1, (int) clob.length());

        // A non-null but empty clob still writes an empty file, although null is returned below.
        FileUtils.writeFile(clobText, new File(
            DataExtractor.getOutputDirectory() + File.separator
                + type.toLowerCase() + File.separator + stTableName + "_"
                + rowNumber + "_" + columnNumber));

        try {
          (clob.getCharacterStream()).close();
        } catch (IOException ioException) {
          throw new SQLException(ioException.getMessage());
        }

      }

    }

    else {

      Blob blob = rs.getBlob(columnNumber);

      if (blob == null) {

        // A null blob writes no file and yields a null reference.
        length = 0;

      } else {

        length = blob.length();

        InputStream inputStream = blob.getBinaryStream();

        FileOutputStream outLobFile;

        // The blob folder is created like the clob folder that FileUtils.writeFile creates.
        new File(DataExtractor.getOutputDirectory(), type.toLowerCase()).mkdirs();
        try {

          outLobFile = new FileOutputStream(new File(
                DataExtractor.getOutputDirectory() + File.separator
                + type.toLowerCase() + File.separator + stTableName + "_"
                + rowNumber + "_" + columnNumber));

        } catch (FileNotFoundException e) {
          throw new BuildException(e);
        }

        // create a byte array that is the same size as the blob
        byte[] bytes = new byte[(int) length];

        int offset = 0;
        int numRead = 0;
        try {

          // The loop stops once the buffer is full or the stream reports end of data (-1). Each
          // chunk is written as soon as it is read.
          while (offset < bytes.length
              && (numRead = inputStream.read(bytes, offset, bytes.length
                  - offset)) >= 0) {

            outLobFile.write(bytes, offset, numRead);

            offset += numRead;

          }

          inputStream.close();
          outLobFile.close();

        } catch (IOException e) {

          // Close failures are ignored so that the original read or write error is the one
          // rethrown.
          try {
            inputStream.close();
          } catch (IOException exc) {
          }

          try {
            outLobFile.close();
          } catch (IOException exc) {
          }

          throw new BuildException(e);
        }
      }
    }

    // Null and empty LOBs both produce a null reference instead of a path.
    if (length == 0) {
      return null;
    }

    // The path is relative to the .dmx file, for example "./clob/Address_3_5".
    return "./" + type.toLowerCase() + "/" + stTableName + "_" + rowNumber
        + "_" + columnNumber;
  }

  /**
   * Get the column type for DMX
   * Note: This method does not need to access the Configuration Properties.
   * @param colType the DDL type of the column.
   * @param sqlType the SQL type name of the column.
   * @return column type for DMX
   */
  private static String getColumnType(String colType, String sqlType) {

    //Get the column type needed for DMX: text, clob, blob, number, timestamp,
    // date, bool, id
    String returnValue = "";

    //ddltype="SVR_CHAR|SVR_FREQUENCY"
    if (colType.equalsIgnoreCase("SVR_CHAR")
        || colType.equalsIgnoreCase("SVR_FREQUENCY")) {
      // The DDL types are checked one at a time and are mutually exclusive, so at most one branch
      // sets the result; anything else stays "".
      returnValue = "text";
    }

    //ddltype="SVR_STRING"
    if (colType.equalsIgnoreCase("SVR_STRING")) {

      // A string stored in a CLOB column is extracted as a clob.
      if (sqlType.startsWith("clob".toUpperCase())) {
        // The match is case-sensitive against "CLOB", so the driver's type name must be upper
        // case.
        returnValue = "clob";

      }
      else {
        returnValue = "text";
      }
    }

    //ddltype="SVR_UNBOUNDED_STRING"
    if (colType.equalsIgnoreCase("SVR_UNBOUNDED_STRING")) {
      returnValue = "clob";
    }

    //ddltype="SVR_DATE"
    if (colType.equalsIgnoreCase("SVR_DATE")) {
      returnValue = "date";
    }

    //ddltype="SVR_DATETIME"
    if (colType.equalsIgnoreCase("SVR_DATETIME")) {
      returnValue = "timestamp";
    }

    //ddltype="SVR_BLOB"
    if (colType.equalsIgnoreCase("SVR_BLOB")) {
      returnValue = "blob";
    }

    //ddltype="SVR_INT64|SVR_UNIQUE_ID"
    if (colType.equalsIgnoreCase("SVR_INT64")
        || colType.equalsIgnoreCase("SVR_UNIQUE_ID")) {
      returnValue = "id";
    }

    //ddltype="SVR_BOOLEAN"
    if (colType.equalsIgnoreCase("SVR_BOOLEAN")) {
      returnValue = "bool";
    }

    //ddltype="SVR_OCTET|SVR_SHORT|SVR_LONG|SVR_ULONG|SVR_FLOAT|SVR_DOUBLE|SVR_MONEY|
    //SVR_INT8|SVR_INT16|SVR_INT32|SVR_USHORT"
    if (colType.equalsIgnoreCase("SVR_OCTET")
        || colType.equalsIgnoreCase("SVR_SHORT")
        || colType.equalsIgnoreCase("SVR_LONG")
        || colType.equalsIgnoreCase("SVR_ULONG")
        || colType.equalsIgnoreCase("SVR_FLOAT")
        || colType.equalsIgnoreCase("SVR_DOUBLE")
        || colType.equalsIgnoreCase("SVR_MONEY")
        || colType.equalsIgnoreCase("SVR_INT8")
        || colType.equalsIgnoreCase("SVR_INT16")
        || colType.equalsIgnoreCase("SVR_INT32")
        || colType.equalsIgnoreCase("SVR_USHORT")) {
      returnValue = "number";
    }

    return returnValue;
  }

}
