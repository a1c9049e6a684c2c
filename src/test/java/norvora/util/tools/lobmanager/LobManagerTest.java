package norvora.util.tools.lobmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.tools.ant.BuildException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs LobManager on an H2 table of two rows.
 */
public class LobManagerTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The database URL. */
  private String url;

  /**
   * Fills a new in-memory H2 database and writes the configuration, whose
   * primary keys file is under the base folder.
   *
   * @throws Exception
   *           on a failure
   */
  @Before
  public void setUp() throws Exception {
    url = "jdbc:h2:mem:" + folder.getRoot().getName() + ";DB_CLOSE_DELAY=-1";
    System.setProperty("norvora.db.type", "H2");
    System.setProperty("norvora.db.url", url);
    System.setProperty("norvora.db.user", "sa");
    System.setProperty("norvora.db.password", "");
    try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
      connection.createStatement().execute("CREATE TABLE Doc (docID BIGINT, body CLOB, image BLOB);"
        + " INSERT INTO Doc VALUES (1, NULL, NULL), (2, NULL, NULL)");
    }
    write("config.xml", "<datamanager><target name=\"core\">"
      + "<entry type=\"xml\" base=\"basedir\" name=\"ddl/App_PrimaryKeys.xml\"/></target></datamanager>");
    write("base/ddl/App_PrimaryKeys.xml", "<root><primarykeys><name tablename=\"Doc\">"
      + "<attribute keyname=\"docID\"/></name></primarykeys></root>");
    Files.write(new File(folder.getRoot(), "body.txt").toPath(), "Grüße".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(folder.getRoot(), "image.bin").toPath(), new byte[] {0, (byte) 0xFF});
  }

  /**
   * Writes a UTF-8 file under the test's folder.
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
   * Writes LobInsert.xml: the body of row 1 and the image of row 2.
   *
   * @param image
   *          the image file's name
   * @throws Exception
   *           on a write error
   */
  private void lobInsert(final String image) throws Exception {
    final String root = folder.getRoot().getPath() + File.separator;
    write("in/LobInsert.xml", "<root><lob>"
      + "<table tablename=\"Doc\" field=\"body\" lobtype=\"clob\" locator=\"" + root
      + "body.txt\" encoding=\"UTF-8\">"
      + "<parameter name=\"docID\" value=\"1\" type=\"id\"/></table>"
      + "<table tablename=\"Doc\" field=\"image\" lobtype=\"blob\" locator=\"" + root + image
      + "\"><parameter name=\"docID\" value=\"2\" type=\"id\"/></table></lob></root>");
  }

  /**
   * Runs the program.
   */
  private void run() {
    final String root = folder.getRoot().getPath() + File.separator;
    LobManager.main(new String[] {root + "in", root + "config.xml", root + "sdej", root + "base",
      "-disable.database.callback"});
  }

  /**
   * Reads a column of a row.
   *
   * @param column
   *          the column
   * @param id
   *          the row's key
   * @return the value's bytes, or null
   * @throws Exception
   *           on a database error
   */
  private byte[] value(final String column, final int id) throws Exception {
    try (Connection connection = DriverManager.getConnection(url, "sa", "");
      PreparedStatement statement = connection.prepareStatement(
        "SELECT " + column + " FROM Doc WHERE docID = ?")) {
      statement.setInt(1, id);
      try (ResultSet rs = statement.executeQuery()) {
        rs.next();
        return rs.getBytes(1);
      }
    }
  }

  /**
   * Both LOB columns get their files' contents.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void loadsClobAndBlob() throws Exception {
    lobInsert("image.bin");
    run();
    assertEquals("Grüße", new String(value("body", 1), StandardCharsets.UTF_8));
    assertArrayEquals(new byte[] {0, (byte) 0xFF}, value("image", 2));
    assertNull(value("body", 2));
  }

  /**
   * A missing LOB file fails the run and rolls back the updates before it.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void missingFileRollsBack() throws Exception {
    lobInsert("missing.bin");
    try {
      run();
      fail("no error");
    } catch (final BuildException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("missing.bin could not be read"));
    }
    assertNull(value("body", 1));
    assertNull(value("image", 2));
  }

  /**
   * A BLOB whose parameters hold no key column fails the run with the reason.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void blobWithoutKeyFails() throws Exception {
    write("in/LobInsert.xml", "<root><lob><table tablename=\"Doc\" field=\"image\" lobtype=\"blob\""
      + " locator=\"" + folder.getRoot().getPath() + File.separator + "image.bin\"/></lob></root>");
    try {
      run();
      fail("no error");
    } catch (final BuildException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("No primary key parameter to locate the blob"));
    }
  }
}
