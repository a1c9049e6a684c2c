package norvora.util.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import junit.framework.TestResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a {@link UnitTest} on an H2 database between its data sets.
 */
public class UnitTestTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A test that leaves the database as its input data set made it. */
  public static class Sample extends UnitTest {

    /**
     * Creates the test.
     *
     * @param name
     *          the test method
     */
    public Sample(final String name) {
      super(name);
    }

    /** Changes nothing. */
    public void testNothing() {
    }
  }

  /**
   * Clears the settings.
   */
  @After
  public void clearSettings() {
    for (final String key : new String[] {"norvora.db.url", "norvora.db.user",
      "norvora.db.password", "norvora.dbunit.datasets.dir"}) {
      System.clearProperty(key);
    }
  }

  /**
   * Writes a data set of one row.
   *
   * @param name
   *          the file's name
   * @param itemName
   *          the row's name
   * @throws Exception
   *           on a write error
   */
  private void writeDataSet(final String name, final String itemName) throws Exception {
    final File file = new File(folder.getRoot(), "Sample/" + name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("<dataset><ITEM ID=\"1\" NAME=\"" + itemName + "\"/></dataset>")
      .getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The input data set replaces the rows; an expected data set that differs
   * from them fails the test.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void expectedDataThatDiffersFails() throws Exception {
    System.setProperty("norvora.db.url", "jdbc:h2:mem:unit;DB_CLOSE_DELAY=-1;"
      + "INIT=CREATE TABLE IF NOT EXISTS ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20))");
    System.setProperty("norvora.db.user", "sa");
    System.setProperty("norvora.db.password", "");
    System.setProperty("norvora.dbunit.datasets.dir", folder.getRoot().getPath());
    writeDataSet("testNothing_setup.xml", "first");
    writeDataSet("testNothing_expected.xml", "first");

    TestResult result = new TestResult();
    new Sample("testNothing").run(result);
    assertTrue(result.wasSuccessful());

    writeDataSet("testNothing_expected.xml", "second");
    result = new TestResult();
    new Sample("testNothing").run(result);
    assertEquals(1, result.failureCount());
    assertTrue(result.failures().nextElement().exceptionMessage().contains("second"));
  }
}
