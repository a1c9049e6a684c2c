package norvora.util.test;

import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.transaction.DatabaseConnection;

import java.io.File;

import junit.framework.TestCase;

import org.dbunit.Assertion;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.SortedTable;
import org.dbunit.dataset.filter.DefaultColumnFilter;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.dbunit.operation.DatabaseOperation;

/**
 * Base class of the tests that work on the application database, the one of
 * {@link DatabaseConnection}. Before a test, its input data set is loaded into
 * the database, replacing the rows of the tables it names; after the test,
 * those tables of its expected data set must hold just its rows (columns the
 * data set leaves out are not compared). Data sets are DBUnit flat XML files;
 * a test without such a file skips that step.
 */
public abstract class UnitTest extends TestCase {

  /** The setting naming the folder of the data sets. */
  private static final String kDataSetsDirectory = "norvora.dbunit.datasets.dir";

  /** The input data set. */
  private String inputFileName;

  /** The expected data set. */
  private String expectedFileName;

  /**
   * Creates the test.
   *
   * @param name
   *          the test's name, its method
   */
  public UnitTest(final String name) {
    super(name);
  }

  /**
   * Maps the test to its data sets in the folder named after the test class,
   * in the data sets folder: <code>&lt;test&gt;_setup.xml</code> and
   * <code>&lt;test&gt;_expected.xml</code>.
   */
  protected void mapFiles() {
    final String folder = getDBUnitDataSetsDirectory() + getClass().getSimpleName()
      + File.separator;
    setInputFileName(folder + getName() + "_setup.xml");
    setExpectedFileName(folder + getName() + "_expected.xml");
  }

  /**
   * Sets the input data set.
   *
   * @param fileName
   *          the file
   */
  public void setInputFileName(final String fileName) {
    inputFileName = fileName;
  }

  /**
   * Sets the expected data set.
   *
   * @param fileName
   *          the file
   */
  public void setExpectedFileName(final String fileName) {
    expectedFileName = fileName;
  }

  /**
   * Returns the folder of the data sets, the setting
   * <code>norvora.dbunit.datasets.dir</code>.
   *
   * @return the folder, ending with a separator; empty (the current folder)
   *         when unset
   */
  public String getDBUnitDataSetsDirectory() {
    final String directory = Configuration.getProperty(kDataSetsDirectory);
    if (StringUtil.isNullOrEmpty(directory)) {
      return "";
    }
    return directory.endsWith(File.separator) ? directory : directory + File.separator;
  }

  /**
   * Starts the test: maps its data sets.
   */
  public void startTest() {
    mapFiles();
  }

  /**
   * Loads the input data set, so that a failure is the test's error.
   *
   * @throws Exception
   *           a database or file error
   */
  @Override
  protected void setUp() throws Exception {
    startTest();
    final File input = new File(inputFileName);
    if (input.isFile()) {
      final IDatabaseConnection connection = connect();
      try {
        DatabaseOperation.CLEAN_INSERT.execute(connection,
          new FlatXmlDataSetBuilder().setColumnSensing(true).build(input));
      } finally {
        connection.close();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void tearDown() throws Exception {
    checkExpectedData();
  }

  /**
   * Compares the database with the expected data set.
   *
   * @throws Exception
   *           an assertion failure if they differ, or a database or file error
   */
  public void checkExpectedData() throws Exception {
    final File expected = new File(expectedFileName);
    if (!expected.isFile()) {
      return;
    }
    final IDataSet expectedData = new FlatXmlDataSetBuilder().setColumnSensing(true)
      .build(expected);
    final IDatabaseConnection connection = connect();
    try {
      for (final String tableName : expectedData.getTableNames()) {
        final ITable expectedTable = expectedData.getTable(tableName);
        final ITable actualTable = DefaultColumnFilter.includedColumnsTable(
          connection.createTable(tableName), expectedTable.getTableMetaData().getColumns());
        Assertion.assertEquals(new SortedTable(expectedTable),
          new SortedTable(actualTable, expectedTable.getTableMetaData()));
      }
    } finally {
      connection.close();
    }
  }

  /**
   * Opens a DBUnit connection to the application database.
   *
   * @return the connection
   * @throws Exception
   *           if the database cannot be reached
   */
  private static IDatabaseConnection connect() throws Exception {
    final java.sql.Connection connection = DatabaseConnection.getDatabaseConnection();
    return new org.dbunit.database.DatabaseConnection(connection, connection.getSchema());
  }
}
