package norvora.util.tools.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.h2.tools.RunScript;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the DataManager task from a build file and its script on H2.
 */
public class DataManagerTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes a file under the test's folder.
   *
   * @param path
   *          the path
   * @param text
   *          its text
   * @throws Exception
   *           on a write error
   */
  private void write(final String path, final String text) throws Exception {
    final File file = new File(folder.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Writes a DMX file of a table with a text column.
   *
   * @param path
   *          the path
   * @param table
   *          the table
   * @param rows
   *          the rows
   * @throws Exception
   *           on a write error
   */
  private void dmx(final String path, final String table, final String rows) throws Exception {
    write(path, "<table name=\"" + table + "\"><column name=\"CODE\" type=\"text\"/>"
      + "<column name=\"DESCR\" type=\"text\"/>" + rows + "</table>");
  }

  /**
   * A DMX row of the table that dmx writes.
   *
   * @param code
   *          the code
   * @param values
   *          the value elements of the description
   * @return the row
   */
  private static String row(final String code, final String values) {
    return "<row><attribute name=\"CODE\"><value>" + code + "</value></attribute>"
      + "<attribute name=\"DESCR\">" + values + "</attribute></row>";
  }

  /**
   * Runs the task from a build file on the configuration dm.xml.
   *
   * @param targets
   *          the targets of the configuration; the composite target runs
   *          "tables" then "data"
   * @return the warnings logged
   * @throws Exception
   *           on a failure
   */
  private String run(final String targets) throws Exception {
    write("dm.xml", "<datamanager><compositetarget name=\"all\"><subtarget name=\"tables\"/>"
      + "<subtarget name=\"data\"/></compositetarget>" + targets + "</datamanager>");
    write("build.xml", "<project default=\"dm\"><taskdef name=\"datamanager\" classname=\""
      + DataManager.class.getName() + "\"/><target name=\"dm\"><datamanager configfile=\"dm.xml\""
      + " basedir=\".\" outputdir=\"out\" dbtype=\"H2\"/></target></project>");
    final Project project = new Project();
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    final DefaultLogger logger = new DefaultLogger();
    final PrintStream out = new PrintStream(log, true, "UTF-8");
    logger.setOutputPrintStream(out);
    logger.setErrorPrintStream(out);
    logger.setMessageOutputLevel(Project.MSG_WARN);
    project.addBuildListener(logger);
    project.init();
    ProjectHelper.configureProject(project, new File(folder.getRoot(), "build.xml"));
    // Maven's system property basedir would otherwise be the project's.
    project.setBasedir(folder.getRoot().getPath());
    project.executeTarget("dm");
    return log.toString("UTF-8");
  }

  /**
   * Runs the generated script on an empty H2 database.
   *
   * @return the connection to the database
   * @throws Exception
   *           on an SQL error
   */
  private Connection h2() throws Exception {
    final Connection connection = DriverManager.getConnection("jdbc:h2:"
      + new File(folder.getRoot(), "db").getAbsolutePath());
    try (Reader script = Files.newBufferedReader(new File(folder.getRoot(),
      "out/SetupDatabase.sql").toPath(), StandardCharsets.UTF_8)) {
      RunScript.execute(connection, script);
    }
    return connection;
  }

  /**
   * Returns the rows of a query, one line each, columns joined by "|".
   *
   * @param connection
   *          the connection
   * @param sql
   *          the query
   * @return the rows
   * @throws Exception
   *           on an SQL error
   */
  private static String query(final Connection connection, final String sql) throws Exception {
    final StringBuilder rows = new StringBuilder();
    try (ResultSet result = connection.createStatement().executeQuery(sql)) {
      while (result.next()) {
        for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
          rows.append(i > 1 ? "|" : "").append(result.getString(i));
        }
        rows.append('\n');
      }
    }
    return rows.toString();
  }

  /**
   * The SQL file and the DMX files of the two subtargets give a script that
   * loads the kept rows, in their locale, with quotes intact; the CLOB is
   * declared in LobInsert.xml.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void scriptLoadsDMXFilesAndDeclaresLobs() throws Exception {
    write("Tables.sql", "CREATE TABLE PERSON (PERSONID BIGINT PRIMARY KEY, NAME VARCHAR(40),"
      + " BORN DATE, NOTES CLOB);\nCREATE TABLE CODES (CODE VARCHAR(10), DESCR VARCHAR(40));");
    write("initial/lob/notes.txt", "Notes");
    write("initial/PERSON.dmx", "<table name=\"PERSON\"><column name=\"PERSONID\" type=\"id\"/>"
      + "<column name=\"NAME\" type=\"text\"/><column name=\"BORN\" type=\"date\"/>"
      + "<column name=\"NOTES\" type=\"clob\" encoding=\"UTF-8\"/>"
      + "<row><attribute name=\"PERSONID\"><value>101</value></attribute><attribute name=\"NAME\">"
      + "<value language=\"fr\">Obrien</value><value language=\"en\">'O''Brien'</value></attribute>"
      + "<attribute name=\"BORN\"><value>1990-05-17 10:00</value></attribute>"
      + "<attribute name=\"NOTES\"><value>./lob/notes.txt</value></attribute></row>"
      + "<row remove=\"true\"><attribute name=\"PERSONID\"><value>102</value></attribute>"
      + "<attribute name=\"NAME\"><value>Gone</value></attribute><attribute name=\"BORN\"/>"
      + "<attribute name=\"NOTES\"/></row></table>");
    dmx("initial/CODES.dmx", "CODES", row("A1", "<value>Apple</value>"));
    run("<target name=\"tables\"><entry type=\"sql\" base=\"basedir\" name=\"Tables.sql\"/>"
      + "</target><target name=\"data\"><entry type=\"dmx\" base=\"basedir\" name=\"initial\"/>"
      + "</target>");

    try (Connection connection = h2()) {
      assertEquals("101|'O''Brien'|1990-05-17|norvora-lob-insert-internal:0\n",
        query(connection, "SELECT * FROM PERSON"));
      assertEquals("A1|Apple\n", query(connection, "SELECT * FROM CODES"));
    }
    final String lobs = new String(Files.readAllBytes(new File(folder.getRoot(),
      "out/LobInsert.xml").toPath()), StandardCharsets.UTF_8);
    assertTrue(lobs, lobs.matches("(?s).*<lob>\\s*<table tablename=\"PERSON\" lobtype=\"clob\""
      + " field=\"NOTES\" encoding=\"UTF-8\" locator=\"[^\"]*initial.lob.notes.txt\">\\s*"
      + "<parameter name=\"PERSONID\" value=\"101\" type=\"id\" />.*"));
  }

  /**
   * A missing entry is logged and skipped; DMX files of one name are merged,
   * the first listed taking precedence, with the key from the primary keys
   * file that the configuration lists.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void missingEntrySkippedAndDMXFilesMerged() throws Exception {
    write("Tables.sql", "CREATE TABLE CODES (CODE VARCHAR(10) PRIMARY KEY, DESCR VARCHAR(40));");
    write("Keys.xml", "<ddl><primarykeys><name tablename=\"codes\"><attribute keyname=\"code\"/>"
      + "</name></primarykeys></ddl>");
    dmx("a/CODES.dmx", "CODES", row("A1", "<value language=\"fr\">Pomme</value>")
      + row("C3", "<value>Cherry</value>"));
    dmx("b/CODES.dmx", "CODES", row("A1", "<value language=\"en\">Apple</value>")
      + row("C3", "<value>Other</value>") + row("B2", "<value>Banana</value>"));
    final String log = run("<target name=\"tables\"><entry type=\"sql\" base=\"basedir\""
      + " name=\"Tables.sql\"/></target><target name=\"data\">"
      + "<entry type=\"dmx\" base=\"basedir\" name=\"a\"/>"
      + "<entry type=\"dmx\" base=\"basedir\" name=\"missing\"/>"
      + "<entry type=\"dmx\" base=\"basedir\" name=\"b\"/></target>"
      + "<target name=\"keys\"><entry type=\"xml\" base=\"basedir\" name=\"Keys.xml\"/></target>");

    assertTrue(log, log.contains("missing cannot be found"));
    try (Connection connection = h2()) {
      assertEquals("A1|Apple\nB2|Banana\nC3|Cherry\n",
        query(connection, "SELECT * FROM CODES ORDER BY CODE"));
    }
  }

  /**
   * The entries' SQL comes in the order listed: DMX files of one name load,
   * merged, at the entry of the first, before an SQL file listed after it.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void entriesRunInTheOrderListed() throws Exception {
    write("Tables.sql", "CREATE TABLE CODES (CODE VARCHAR(10), DESCR VARCHAR(40));");
    write("Upper.sql", "UPDATE CODES SET DESCR = UPPER(DESCR);");
    dmx("a/CODES.dmx", "CODES", row("A1", "<value>Apple</value>"));
    dmx("b/CODES.dmx", "CODES", row("B2", "<value>Banana</value>"));
    run("<target name=\"tables\"><entry type=\"sql\" base=\"basedir\" name=\"Tables.sql\"/>"
      + "</target><target name=\"data\"><entry type=\"dmx\" base=\"basedir\" name=\"a\"/>"
      + "<entry type=\"sql\" base=\"basedir\" name=\"Upper.sql\"/>"
      + "<entry type=\"dmx\" base=\"basedir\" name=\"b\"/></target>");

    try (Connection connection = h2()) {
      assertEquals("A1|APPLE\nB2|BANANA\n", query(connection, "SELECT * FROM CODES ORDER BY 1"));
    }
  }

  /**
   * A folder entry of XML DDL files gives the primary key that matches the
   * rows of DMX files of one name.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void keysFromFolderEntryMatchMergedRows() throws Exception {
    write("Tables.sql", "CREATE TABLE CODES (CODE VARCHAR(10) PRIMARY KEY, DESCR VARCHAR(40));");
    write("keys/App_PrimaryKeys.xml", "<ddl><primarykeys><name tablename=\"CODES\">"
      + "<attribute keyname=\"CODE\"/></name></primarykeys></ddl>");
    dmx("a/CODES.dmx", "CODES", row("A1", "<value>Apple</value>"));
    dmx("b/CODES.dmx", "CODES", row("A1", "<value>Other</value>"));
    run("<target name=\"tables\"><entry type=\"sql\" base=\"basedir\" name=\"Tables.sql\"/>"
      + "</target><target name=\"data\"><entry type=\"dmx\" base=\"basedir\" name=\"a\"/>"
      + "<entry type=\"dmx\" base=\"basedir\" name=\"b\"/></target>"
      + "<target name=\"keys\"><entry type=\"xml\" base=\"basedir\" name=\"keys\"/></target>");

    try (Connection connection = h2()) {
      assertEquals("A1|Apple\n", query(connection, "SELECT * FROM CODES"));
    }
  }

  /**
   * XML DDL files give primary keys, foreign keys, unique constraints and
   * indices on H2; a named foreign key gets an index unless its columns have
   * one, an unnamed one is reported.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void xmlFilesGiveKeysConstraintsAndIndices() throws Exception {
    write("Tables.sql", "CREATE TABLE PERSON (PERSONID BIGINT NOT NULL, EMAIL VARCHAR(60));\n"
      + "CREATE TABLE ADDRESS (ADDRESSID BIGINT NOT NULL, PERSONID BIGINT, CITY VARCHAR(40));\n"
      + "CREATE TABLE NOTE (NOTEID BIGINT NOT NULL, PERSONID BIGINT, ADDRESSID BIGINT);");
    write("App_PrimaryKeys.xml", "<ddl><primarykeys><name tablename=\"PERSON\""
      + " constraintname=\"PK_PERSON\"><attribute keyname=\"PERSONID\"/></name>"
      + "<name tablename=\"ADDRESS\"><attribute keyname=\"ADDRESSID\"/></name></primarykeys></ddl>");
    write("App_Indices.xml", "<ddl><indices><index><indexdetails indexname=\"IDX_NOTE\""
      + " tablename=\"NOTE\"><indexattribute attribute=\"PERSONID\"/></indexdetails></index>"
      + "</indices></ddl>");
    write("Unique.xml", "<ddl><uniqueconstraints><constraint><association tablename=\"PERSON\""
      + " constraintname=\"UQ_EMAIL\"><attribute field=\"EMAIL\"/></association></constraint>"
      + "</uniqueconstraints><uniqueindices><uniqueindex tablename=\"ADDRESS\" indexname=\"UK_CITY\">"
      + "<attribute field=\"CITY\"/></uniqueindex></uniqueindices></ddl>");
    write("App_ForeignKeys.xml", "<ddl><foreignkeys><key>"
      + "<association tablename=\"ADDRESS\" othertablename=\"PERSON\" constraintname=\"FK_ADDR\">"
      + "<foreignkeypair localfield=\"PERSONID\" remotefield=\"PERSONID\"/></association>"
      + "<association tablename=\"NOTE\" othertablename=\"PERSON\" constraintname=\"FK_NOTE\">"
      + "<foreignkeypair localfield=\"PERSONID\" remotefield=\"PERSONID\"/></association>"
      + "<association tablename=\"NOTE\" othertablename=\"ADDRESS\">"
      + "<foreignkeypair localfield=\"ADDRESSID\" remotefield=\"ADDRESSID\"/></association>"
      + "</key></foreignkeys></ddl>");
    final StringBuilder entries = new StringBuilder("<target name=\"tables\">");
    for (final String name : new String[] {"Tables.sql", "App_PrimaryKeys.xml", "App_Indices.xml",
      "Unique.xml", "App_ForeignKeys.xml"}) {
      entries.append("<entry type=\"").append(name.substring(name.length() - 3))
        .append("\" base=\"basedir\" name=\"").append(name).append("\"/>");
    }
    final String log = run(entries + "</target>");

    assertTrue(log, log.contains("NOTE (ADDRESSID )"));
    try (Connection connection = h2()) {
      assertEquals("ADDRESS|FOREIGN KEY|FK_ADDR\nADDRESS|PRIMARY KEY|-\nNOTE|FOREIGN KEY|-\n"
        + "NOTE|FOREIGN KEY|FK_NOTE\nPERSON|PRIMARY KEY|PK_PERSON\nPERSON|UNIQUE|UQ_EMAIL\n",
        query(connection, "SELECT TABLE_NAME, CONSTRAINT_TYPE, CASE WHEN CONSTRAINT_NAME LIKE"
          + " 'CONSTRAINT%' THEN '-' ELSE CONSTRAINT_NAME END FROM INFORMATION_SCHEMA."
          + "TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY 1, 2, 3"));
      assertEquals("ADDRESS|UK_CITY|UNIQUE INDEX\nADDRESS|FK_ADDR|INDEX\nNOTE|IDX_NOTE|INDEX\n",
        query(connection, "SELECT TABLE_NAME, INDEX_NAME, INDEX_TYPE_NAME FROM"
          + " INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME IN ('UK_CITY', 'FK_ADDR', 'IDX_NOTE',"
          + " 'FK_NOTE') ORDER BY 1, 3 DESC"));
    }
  }
}
