package norvora.util.tools.sqlcheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import norvora.util.resources.DatabaseShortname;

/**
 * Runs the SQLCheck task through Ant on a small model and an H2 database
 * holding its tables.
 */
public class SQLCheckTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** What the task logged. */
  private final ByteArrayOutputStream log = new ByteArrayOutputStream();

  /**
   * Writes a file into the test's folder.
   *
   * @param name
   *          the file's path in the folder
   * @param text
   *          its text
   * @throws Exception
   *           on a write error
   */
  private void write(final String name, final String text) throws Exception {
    final File file = new File(folder.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Writes the model M, its data manager configuration and DMX file, and
   * creates the database with its tables.
   *
   * @param indexName
   *          the name of the index of table PERSON
   * @param foreignKey
   *          the name of the foreign key
   * @param where
   *          the where clause of the operation listByPerson
   * @param bornType
   *          the DMX type of the column BORN
   * @throws Exception
   *           on a failure
   */
  private void model(final String indexName, final String foreignKey, final String where,
    final String bornType) throws Exception {
    write("ddl/M_Tables.xml", "<root><entities><entity tablename='PERSON'>"
      + "<attribute fieldname='ID' ddltype='SVR_INT64'/>"
      + "<attribute fieldname='BORN' ddltype='SVR_DATE'/></entity>"
      + "<entity tablename='ADDRESS'><attribute fieldname='ID' ddltype='SVR_INT64'/>"
      + "<attribute fieldname='PERSONID' ddltype='SVR_INT64'/></entity></entities></root>");
    write("ddl/M_Indices.xml", "<root><indices>"
      + "<index><indexdetails tablename='ADDRESS' indexname='IDX_ADDRESS_PERSONS'/></index>"
      + "<index><indexdetails tablename='PERSON' indexname='" + indexName + "'/></index>"
      + "</indices></root>");
    write("ddl/M_ForeignKeys.xml", "<root><foreignkeys><key><association constraintname='"
      + foreignKey + "' tablename='ADDRESS' othertablename='PERSON'>"
      + "<foreignkeypair localfield='PERSONID' remotefield='ID'/></association></key>"
      + "</foreignkeys></root>");
    write("ddl/M_SQLJ.xml", "<root><sqljentries>"
      + "<sqlj name='PERSON' operation='readBorn'"
      + " plainsql='SELECT BORN INTO :born FROM PERSON WHERE ID = :id'>"
      + "<returntype name='p.Born'><attribute name='born' ddltype='SVR_DATE'/></returntype>"
      + "<parameter name='p.Key'><attribute name='id' ddltype='SVR_INT64'/></parameter></sqlj>"
      + "<sqlj name='ADDRESS' operation='listByPerson' wheresql='" + where + "' orderbysql='ID'>"
      + "<parameter name='p.Key'><attribute name='id' ddltype='SVR_INT64'/></parameter></sqlj>"
      + "</sqljentries></root>");
    write("dm.xml", "<datamanager><compositetarget name='all'><subtarget name='data'/>"
      + "</compositetarget><target name='data'><entry type='dmx' name='dmx' base='basedir'/>"
      + "</target></datamanager>");
    write("dmx/PERSON.dmx", "<table name='PERSON'><column name='ID' type='id'/>"
      + "<column name='BORN' type='" + bornType + "'/><row><attribute name='ID'><value>1"
      + "</value></attribute><attribute name='BORN'><value>2000-01-02</value></attribute>"
      + "</row></table>");
    try (Connection connection = DriverManager.getConnection(url(), "sa", "")) {
      connection.createStatement().execute("CREATE TABLE PERSON(ID BIGINT, BORN DATE);"
        + "CREATE TABLE ADDRESS(ID BIGINT, PERSONID BIGINT)");
    }
  }

  /**
   * Returns the database's URL.
   *
   * @return the URL of the H2 database in the test's folder
   */
  private String url() {
    return "jdbc:h2:" + new File(folder.getRoot(), "db").getAbsolutePath();
  }

  /**
   * Runs the task on the model with build and DMX portability on.
   *
   * @param dbType
   *          the database type setting
   * @return true if the task passed
   */
  private boolean run(final String dbType) {
    final DefaultLogger logger = new DefaultLogger();
    final PrintStream out = new PrintStream(log, true);
    logger.setOutputPrintStream(out);
    logger.setErrorPrintStream(out);
    logger.setMessageOutputLevel(Project.MSG_INFO);
    final Project project = new Project();
    project.init();
    project.addBuildListener(logger);
    final SQLCheck task = new SQLCheck();
    task.setProject(project);
    task.setModelName("M");
    task.setDDLLocation(new File(folder.getRoot(), "ddl"));
    task.setOutDir(folder.getRoot());
    task.setClasspath(System.getProperty("java.class.path"));
    task.setUrl(url());
    task.setUserid("sa");
    task.setPassword("");
    task.setDriver("org.h2.Driver");
    task.setBuildPortability(true);
    task.setDmxPortability(true);
    task.setBasedir(folder.getRoot().getPath());
    task.setDatamanagerConfig(new File(folder.getRoot(), "dm.xml"));
    task.setNorvoraSDEJ(folder.getRoot().getPath());
    System.setProperty("norvora.db.type", dbType);
    try {
      task.execute();
      return true;
    } catch (final BuildException e) {
      return false;
    } finally {
      System.clearProperty("norvora.db.type");
    }
  }

  /**
   * Asserts that the log holds a text.
   *
   * @param text
   *          the text
   */
  private void assertLogged(final String text) {
    final String logged = log.toString();
    assertTrue(text + " not in:\n" + logged, logged.contains(text));
  }

  /**
   * A clean model passes, with its statements checked against the database.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void cleanModelPasses() throws Exception {
    model("IDX_PERSON_BORN", "FK_ADDRESS_PERSON", "PERSONID = :id", "date");
    assertTrue(log.toString(), run("H2"));
    assertLogged(SQLCheckMessage.get("INF_RUNNING_CUSTOMISER"));
  }

  /**
   * Index names that clash once shortened and a foreign key name over 30
   * characters fail the task.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void namesReported() throws Exception {
    model("IDX_ADDRESS_PERSONSA", "FK_ADDRESS_PERSONID_REFERS_TO_PERSON", "PERSONID = :id",
      "date");
    System.setProperty("norvora.database.shortnames", "true");
    try {
      assertFalse(run("H2"));
    } finally {
      System.clearProperty("norvora.database.shortnames");
      DatabaseShortname.setUseShortNames(false);
    }
    assertLogged("The index name IDX_ADDRESS_PERSNS of table PERSON is already used by table"
      + " ADDRESS.");
    assertLogged("The foreign key name FK_ADDRESS_PERSONID_REFERS_TO_PERSON is longer than 30");
  }

  /**
   * A statement naming a column that does not exist is reported with its
   * operation, by the customizer (DB2 path) and by the translator (ORA path,
   * where the file's line numbers lead back to the operation).
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void missingColumnReported() throws Exception {
    model("IDX_PERSON_BORN", "FK_ADDRESS_PERSON", "PERSONNO = :id", "date");
    for (final String dbType : new String[] {"H2", "ORA"}) {
      log.reset();
      assertFalse(dbType, run(dbType));
      assertLogged("Error in Entity - ADDRESS, Operation Name - listByPerson");
      assertLogged("Column \"PERSONNO\" not found");
    }
  }

  /**
   * A DMX column whose type does not match the table fails the task.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void dmxTypeReported() throws Exception {
    model("IDX_PERSON_BORN", "FK_ADDRESS_PERSON", "PERSONID = :id", "timestamp");
    assertFalse(run("H2"));
    assertLogged("the column BORN has the type timestamp, which does not match its DDL type.");
  }
}
