/*
 * Tests the data, properties and rule-set extractors against an in-memory H2 database that each
 * test fills itself. Before each test, setUp puts the connection settings into system properties.
 * The sql helper reads the URL back from them, so it must run after setUp and reaches the same
 * database that the extractors' main methods are then run on. Each test creates and fills its
 * tables, calls one main, and compares the files written, with whitespace normalized where
 * formatting may vary.
 */
package norvora.util.tools.dataextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the three extractors on an H2 database that the test fills.
 */
public class DataExtractorTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Points the settings at a new in-memory H2 database.
   */
  @Before
  public void setUp() {
    // The extractors' main methods below get no connection arguments, so these properties are the
    // only connection settings the tests give them.
    System.setProperty("norvora.db.type", "H2");
    // Naming the database after the temporary folder gives each test a fresh database, since the
    // folder is new per test. DB_CLOSE_DELAY=-1 keeps the in-memory data after sql closes its
    // connection. NON_KEYWORDS=VALUE allows the Properties column named value.
    System.setProperty("norvora.db.url", "jdbc:h2:mem:" + folder.getRoot().getName()
      + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
    System.setProperty("norvora.db.user", "sa");
    System.setProperty("norvora.db.password", "");
  }

  /**
   * Runs SQL statements on the test's database.
   *
   * @param statements
   *          the statements
   * @throws Exception
   *           on a database error
   */
  private static void sql(final String... statements) throws Exception {
    // The user and password are fixed here and must match those set in setUp.
    try (Connection connection = DriverManager.getConnection(System.getProperty("norvora.db.url"),
      "sa", ""); Statement statement = connection.createStatement()) {
      for (final String text : statements) {
        // Statements run in order on one connection with JDBC's default auto-commit, so the rows
        // are committed before the extractor reads them.
        statement.execute(text);
      }
    }
  }

  /**
   * Reads a UTF-8 file.
   *
   * @param file
   *          the file
   * @return its text
   * @throws Exception
   *           on a read error
   */
  private static String read(final File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Each non-empty table of the merged DDL becomes a DMX file, with its LOBs
   * in files; DDL field names in mixed case match the database's columns.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void extractsTablesWithLobFiles() throws Exception {
    // The street value has trailing spaces and remark is NULL, to check trimming and empty values.
    // The Empty table has no rows.
    sql("CREATE TABLE Address (addressID BIGINT, street VARCHAR(20), born DATE, changed TIMESTAMP,"
      + " notes CLOB, photo BLOB, remark VARCHAR(20))",
      "INSERT INTO Address VALUES (7, 'Main St  ', DATE '2020-01-31',"
        + " TIMESTAMP '2021-02-03 04:05:06.7', 'Zoë', X'CAFE', NULL)",
      "CREATE TABLE Empty (id BIGINT)");
    final File ddl = folder.newFile("merged.xml");
    // The field names are in mixed case, while H2 stores these unquoted columns in upper case.
    Files.write(ddl.toPath(), ("<ddlconfigurationsource><entities><entity tablename=\"Address\">"
      + "<attribute fieldname=\"addressID\" ddltype=\"SVR_UNIQUE_ID\"/>"
      + "<attribute fieldname=\"street\" ddltype=\"SVR_STRING\"/>"
      + "<attribute fieldname=\"born\" ddltype=\"SVR_DATE\"/>"
      + "<attribute fieldname=\"changed\" ddltype=\"SVR_DATETIME\"/>"
      + "<attribute fieldname=\"notes\" ddltype=\"SVR_UNBOUNDED_STRING\"/>"
      + "<attribute fieldname=\"photo\" ddltype=\"SVR_BLOB\"/>"
      + "<attribute fieldname=\"remark\" ddltype=\"SVR_STRING\"/></entity>"
      + "<entity tablename=\"Empty\"><attribute fieldname=\"id\" ddltype=\"SVR_INT64\"/></entity>"
      + "</entities></ddlconfigurationsource>").getBytes(StandardCharsets.UTF_8));
    final File out = folder.newFolder("out");

    DataExtractor.main(new String[] {"-mergeddlfile", ddl.getPath(), "-outdir", out.getPath()});

    // Removes whitespace around line breaks so the indentation of the output does not matter.
    final String dmx = read(new File(out, "ADDRESS.dmx")).replaceAll("\\s*\n\\s*", "");
    assertTrue(dmx, dmx.contains("<table name=\"ADDRESS\"><column name=\"addressID\" type=\"id\" />"
      + "<column name=\"street\" type=\"text\" /><column name=\"born\" type=\"date\" />"
      + "<column name=\"changed\" type=\"timestamp\" /><column name=\"notes\" type=\"clob\" />"
      + "<column name=\"photo\" type=\"blob\" /><column name=\"remark\" type=\"text\" />"));
    // The timestamp loses its fraction: 04:05:06.7 becomes 04.05.06. A LOB is written as a path
    // made of the table name, row 1 and column number, so notes, the fifth column, becomes
    // Address_1_5.
    assertTrue(dmx, dmx.contains("<value>7</value></attribute><attribute name=\"street\"><value>Main St</value>"
      + "</attribute><attribute name=\"born\"><value>2020-01-31</value></attribute>"
      + "<attribute name=\"changed\"><value>2021-02-03-04.05.06</value></attribute>"
      + "<attribute name=\"notes\"><value>./clob/Address_1_5</value></attribute>"
      + "<attribute name=\"photo\"><value>./blob/Address_1_6</value></attribute>"
      + "<attribute name=\"remark\"><value /></attribute></row></table>"));
    // Reading the file as UTF-8 checks that the non-ASCII character survives.
    assertEquals("Zoë", read(new File(out, "clob/Address_1_5")));
    assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE},
      Files.readAllBytes(new File(out, "blob/Address_1_6").toPath()));
    // A table without rows gets no file.
    assertFalse(new File(out, "EMPTY.dmx").exists());
  }

  /**
   * The properties and their descriptions in two locales make a valid
   * Application.prx.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void extractsPropertiesWithLocales() throws Exception {
    // Property 2 is inserted before property 1, yet the expected output lists p.one first. The
    // value 'v ' is expected trimmed to v.
    sql("CREATE TABLE Properties (propertyID BIGINT, category VARCHAR(9), name VARCHAR(9),"
      + " value VARCHAR(9), type VARCHAR(9), defaultvalue VARCHAR(9), dynamic BOOLEAN)",
      "INSERT INTO Properties VALUES (2, 'c', 'p.two', '5', 'INT32', '3', FALSE),"
        + " (1, 'c', 'p.one', 'v ', 'STRING', 'd', TRUE)",
      "CREATE TABLE PropDescription (propertyID BIGINT, displayName VARCHAR(9),"
        + " description VARCHAR(9), localeIdentifier VARCHAR(9))",
      "INSERT INTO PropDescription VALUES (1, 'One', 'First', 'en_US'), (1, 'Un', 'Premier', 'fr'),"
        + " (2, 'Two', 'Second', 'en')");
    final File out = folder.newFolder("out");

    // The schema path is relative to the working directory.
    PropertiesExtractor.main(new String[] {"-outdir", out.getPath(), "-schema",
      "src/main/resources/norvora/util/tools/dataextractor/Application.xsd"});

    // The locale en_US is split into language en and country US. The XML declaration is removed
    // before the comparison.
    assertEquals("<root><property name=\"p.one\" dynamic=\"true\"><type>STRING</type><value>v</value>"
      + "<default-value>d</default-value><category>c</category><locales>"
      + "<locale language=\"en\" country=\"US\"><display-name>One</display-name>"
      + "<description>First</description></locale><locale language=\"fr\">"
      + "<display-name>Un</display-name><description>Premier</description></locale></locales>"
      + "</property><property name=\"p.two\" dynamic=\"false\"><type>INT32</type><value>5</value>"
      + "<default-value>3</default-value><category>c</category><locales><locale language=\"en\">"
      + "<display-name>Two</display-name><description>Second</description></locale></locales>"
      + "</property></root>",
      read(new File(out, "Application.prx")).replaceAll("\\s*\n\\s*", "").replaceFirst("<\\?.*?\\?>", ""));
  }

  /**
   * A rule set is written formatted or as stored; an unknown ID fails.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void extractsRuleSet() throws Exception {
    sql("CREATE TABLE RULESETINFORMATION (RULESETID VARCHAR(9), DEFINITION CLOB)",
      "INSERT INTO RULESETINFORMATION VALUES ('RS1', '<ruleset><rule/></ruleset>')");
    final File out = folder.newFolder("out");
    final File file = new File(out, "RS1.xml");

    RuleSetExtractor.main(new String[] {"-rulesetid", "RS1", "-outputdir", out.getPath()});
    // Removing carriage returns makes the check pass on either line separator. The formatted form
    // indents by two spaces.
    assertTrue(read(file), read(file).replace("\r", "").endsWith("<ruleset>\n  <rule />\n</ruleset>\n"));

    RuleSetExtractor.main(new String[] {"-rulesetid", "RS1", "-outputdir", out.getPath(),
      "-noformatting", "true"});
    // With -noformatting the same file is overwritten with the definition exactly as stored.
    assertEquals("<ruleset><rule/></ruleset>", read(file));

    try {
      RuleSetExtractor.main(new String[] {"-rulesetid", "RS2", "-outputdir", out.getPath()});
      // fail throws an AssertionError, which the RuntimeException catch below does not catch, so
      // the test fails if no exception is raised.
      fail("no error");
    } catch (final RuntimeException e) {
      assertEquals("Rule Set RS2 cannot be found in database.", e.getMessage());
    }
  }
}
