package norvora.util.tools.dataextractor;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.UniqueIDUtil;
import norvora.util.tools.util.MergeUtilities;
import norvora.util.transaction.DatabaseConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.tools.ant.BuildException;

/**
 *
 * <p>This class is the entry point for the Properties Prx Generation Tool.
 * The program is designed to generate PRX files containing Properties definitions.
 *
 */
public final class PropertiesExtractor {
  // ___________________________________________________________________________
  /**
   * Property ID in Properties table
   */
  private static final String kPropertyID = "propertyID";

  /**
   * Category in Properties table
   */
  private static final String kCategory = "category";

  /**
   * Name in Properties table
   */
  private static final String kName = "name";

  /**
   * Type in Properties table
   */
  private static final String kType = "type";

  /**
   * Value in Properties table
   */
  private static final String kValue = "value";

  /**
   * Default value in Properties table
   */
  private static final String kDefaultValue = "defaultvalue";

  /**
   * Dynamic in Properties table
   */
  private static final String kDynamic = "dynamic";

  /**
   * Display name in PropDescription table
   */
  private static final String kDisplayName = "displayName";

  /**
   *  Description in PropDescription table
   */
  private static final String kDescription = "description";

  /**
   * LocaleIdentifier in PropDescription table
   */
  private static final String kLocale = "localeIdentifier";

  /**
   * Column separator character
   */
  private static final String kColumnSeparator = ", ";

  /**
   * File to validate the PRX against
   */
  private static File stSchema;

  /**
   * Directory to which the output file will be written
   */
  private static File stOutdir;

  /**
   * Database type
   */
  private static String stDBType;

  /**
   * Constructor for the PropertiesExtractor class
   *
   * This is the private constructor so that the class cannot be instantiated.
   * All invocations are made via static method calls.
   */
  private PropertiesExtractor() {
    super();
  }

  /**
   * This method iterates through all records in the Properties table, creating
   * an element containing the properties information for each row.
   *
   * @param arguments    command line arguments
   * @throws BuildException
   *           if a database error occurs
   */
  public static void main(String[] arguments) throws BuildException {

    // Validate command line arguments
    parseArguments(arguments);
    validateArguments();

    // The database type is read once here, before any query, because setUniqueID uses stDBType
    // without reading it again.
    stDBType = Configuration.getProperty("norvora.db.type");

    Connection con = null;
    try {
      con = DatabaseConnection.getDatabaseConnection();
      // The connection only reads, so it is read-only, and auto-commit avoids leaving a
      // transaction open.
      con.setReadOnly(true);
      con.setAutoCommit(true);

      // Get all Properties
      PreparedStatement prep = con
          .prepareStatement("SELECT " + kPropertyID + kColumnSeparator + kCategory + kColumnSeparator + kName
              + kColumnSeparator + kValue + kColumnSeparator + kType + kColumnSeparator + kDefaultValue
              + kColumnSeparator + kDynamic + " FROM Properties ORDER by Properties." + kPropertyID);

      ResultSet rs = prep.executeQuery();

      // If there are no Properties, then close resources and return.
      if (!rs.next()) {
        rs.close();
        prep.close();
        con.close();
        return;
      }

      try {
        writeProperties(con, rs);

      } finally {
        rs.close();
        prep.close();
        con.close();
      }
    } catch (SQLException e) {
      // A failure while closing is ignored so that the original SQLException is the one reported.
      try {
        if (con != null) {
          con.close();
        }
      } catch (SQLException e1) {
      }
      throw new BuildException(e);
    }
  }

  /**
   * This method writes the data from the Properties table to the output file.
   *
   * @param con
   *            database connection
   * @param rs
   *            ResultSet object containing the properties of interest
   * @throws BuildException
   *            if a database, IO or validation error occurs
   */
  private static void writeProperties(Connection con, ResultSet rs) throws BuildException {

    Element root = new Element("root");
    try {
      // This is a do/while because main has already positioned the cursor on the first row.
      do {
        Element propertiesTag = new Element("property");

        // The ID is read before writeLocales runs its second statement on the same connection,
        // while this result set is still open.
        long propertyID = getUniqueID(rs, kPropertyID);

        propertiesTag.setAttribute(kName, StringUtil.rtrimSpacesOnly(rs.getString(kName)));
        // A NULL dynamic column is read as false under JDBC getBoolean.
        propertiesTag.setAttribute(kDynamic, String.valueOf(rs.getBoolean(kDynamic)));
        Element type = new Element("type");
        type.setText(StringUtil.rtrimSpacesOnly(rs.getString(kType)));
        propertiesTag.addContent(type);
        Element value = new Element("value");
        value.setText(StringUtil.rtrimSpacesOnly(rs.getString(kValue)));
        propertiesTag.addContent(value);
        Element defaultValue = new Element("default-value");
        defaultValue.setText(StringUtil.rtrimSpacesOnly(rs.getString(kDefaultValue)));
        propertiesTag.addContent(defaultValue);

        Element category = new Element("category");
        category.setText(StringUtil.rtrimSpacesOnly(rs.getString(kCategory)));
        propertiesTag.addContent(category);

        // The child order is type, value, default-value, category, then locales. The finished file
        // is validated against the schema, so reordering may make validation fail.
        writeLocales(con, propertiesTag, propertyID);

        root.addContent(propertiesTag);

      } while (rs.next());
    } catch (SQLException e) {
      throw new BuildException(e);
    }

    // The document is built only after every row has been read, so an SQLException partway through
    // writes no file.
    Document doc = new Document();
    doc.setRootElement(root);

    try {
      XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat());
      // The file name is fixed as <outdir>/Application.prx, so each run overwrites it.
      File prxFile = new File(stOutdir + File.separator + "Application" //$NON-NLS-1$
          + "." + "prx");

      try (FileOutputStream out = new FileOutputStream(prxFile)) {
        serializer.output(doc, out);
      }

      // Validation runs after the file is written, so a file that fails validation remains on disk
      // while a BuildException is thrown.
      MergeUtilities.validateFile(prxFile, stSchema);

    } catch (IOException e) {
      throw new BuildException(e);
    } catch (Exception e) {
      throw new BuildException(e);
    }
  }

  /**
   * This method writes the data from the PropDescription table to the
   * output file.
   *
   * @param con
   *            database connection
   * @param tag
   *            Element object which the locales tag will be added to
   * @param propertyID
   *            primary key from the Properties table
   * @throws SQLException
   *            if a database error occurs
   */
  private static void writeLocales(Connection con, Element tag, long propertyID) throws SQLException {

    // Get locales for property
    PreparedStatement prep = con
        .prepareStatement(
        "SELECT " + kDisplayName + kColumnSeparator + kDescription + kColumnSeparator + kLocale
            + " FROM PropDescription WHERE PropDescription." + kPropertyID + " = ?");

    // The ID is bound through setUniqueID so that the parameter has the same form as the column
    // (bytes on ZOS without BIGINT, otherwise a long).
    setUniqueID(prep, 1, propertyID);

    ResultSet rs = prep.executeQuery();

    Element locales = new Element("locales");
    // Not all properties have locales
    if (!rs.next()) {
      rs.close();
      prep.close();
      return;
    }

    do {
      Element localeElement = new Element("locale");
      Element displayName = new Element("display-name");
      displayName.setText(StringUtil.rtrimSpacesOnly(rs.getString(kDisplayName)));
      localeElement.addContent(displayName);

      Element description = new Element("description");
      description.setText(StringUtil.rtrimSpacesOnly(rs.getString(kDescription)));
      localeElement.addContent(description);

      String locale = StringUtil.rtrimSpacesOnly(rs.getString(kLocale));

      // Check if the locale has a country attached
      int countryStartLocation = locale.indexOf('_');

      // The test is > 0, so a value starting with '_' becomes the language as a whole. Only the
      // first '_' splits: "en_US" gives language "en" and country "US", while "en_US_X" gives
      // country "US_X".
      if (countryStartLocation > 0) {
        localeElement.setAttribute("language", locale.substring(0, countryStartLocation));
        localeElement.setAttribute("country", locale.substring(countryStartLocation + 1));
      } else {
        localeElement.setAttribute("language", locale);
      }

      locales.addContent(localeElement);

    } while (rs.next());

    tag.addContent(locales);
    rs.close();
    prep.close();
  }

  /**
   * Sets a long value into a prepared statement, handling the case of ZOS with
   * bigint=false.
   *
   * @param statement
   *            to write the ID to.
   * @param columnNumber
   *            column number for the value.
   * @param value
   *            to set.
   * @throws SQLException
   *             if the setting the column failed.
   */
  private static void setUniqueID(final PreparedStatement statement, final int columnNumber, final long value)
      throws SQLException {
    // If the property is unset, this defaults to true, which means the long form.
    final boolean bZosBigint = (Configuration.getBooleanProperty("norvora.db.zos.usebigint", true));
    // stDBType must already be set here; main assigns it before any call.
    if (stDBType.equalsIgnoreCase("ZOS") && !bZosBigint) {

      // On the byte form, an ID of 0 is written as NULL rather than as bytes.
      if (value == 0) {
        statement.setNull(columnNumber, Types.CHAR);
      } else {
        statement.setBytes(columnNumber, UniqueIDUtil.longToBytes(value));
      }

    } else {
      // ZOS with (bigint=true) or any other database.
      statement.setLong(columnNumber, value);
    }
  }

  /**
   * Gets a long value from a Result set, handling the case of ZOS with
   * bigint=false.
   *
   * @param rs
   *            result set.
   * @param columnName
   *            column name for the value.
   * @return value from Result Set.
   * @throws SQLException
   *             if an error occurs reading the column value.
   */
  private static long getUniqueID(final ResultSet rs, final String columnName) throws SQLException {
    // Unlike setUniqueID, this method reads the database type again on every call.
    stDBType = Configuration.getProperty("norvora.db.type");
    final boolean bZosBigint = (Configuration.getBooleanProperty("norvora.db.zos.usebigint", true));

    if (stDBType.equalsIgnoreCase("ZOS") && !bZosBigint) {
      final byte[] bytes = rs.getBytes(columnName);
      return UniqueIDUtil.bytesToLong(bytes);
    } else {
      // ZOS with (bigint=true) or any other database.
      return rs.getLong(columnName);
    }
  }

  /**
   * This method parses the arguments passed in from the command line.
   *
   * @param arguments
   *            arguments from the command line
   */
  private static void parseArguments(String[] arguments) {

    // Each flag takes the following argument as its value, and unknown arguments are skipped. A
    // repeated flag overrides the earlier one. A flag given as the last argument throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < arguments.length; i++) {
      if (arguments[i].equalsIgnoreCase("-outdir")) {
        stOutdir = new File(arguments[++i]);
      } else if (arguments[i].equalsIgnoreCase("-schema")) {
        stSchema = new File(arguments[++i]);
      }
    }
  }

  /**
   * Validates the arguments on the command line
   */
  private static void validateArguments() {

    // The schema is checked first, so when both are missing only the schema message is reported.
    if (stSchema != null && stSchema.exists()) {
      if (stOutdir != null && stOutdir.exists()) {
        return;
      }
      throw new RuntimeException("The output directory cannot be found.");
    }
    throw new RuntimeException("The Properties schema cannot be found.");
  }
}
