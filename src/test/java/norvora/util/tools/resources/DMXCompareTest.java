package norvora.util.tools.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DMXCompare on matching and differing DMX files.
 */
public class DMXCompareTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes a file.
   *
   * @param name
   *          the file name
   * @param text
   *          its text
   * @return its path
   * @throws Exception
   *           on a write error
   */
  private String write(final String name, final String text) throws Exception {
    final File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }

  /**
   * A DMX table of two rows.
   *
   * @param secondName
   *          the name of the second row
   * @return the DMX text
   */
  private static String dmx(final String secondName) {
    return "<table name=\"PERSON\"><column name=\"id\" type=\"id\"/><column name=\"name\" type=\"text\"/>"
      + "<row><attribute name=\"id\"><value>2</value></attribute>"
      + "<attribute name=\"name\"><value>" + secondName + "</value></attribute></row>"
      + "<row><attribute name=\"id\"><value>1</value></attribute>"
      + "<attribute name=\"name\"><value>Ann</value></attribute></row></table>";
  }

  /**
   * Runs the program.
   *
   * @param arguments
   *          its arguments
   * @return what it printed
   * @throws Exception
   *           on a failure
   */
  private static String run(final String... arguments) throws Exception {
    final PrintStream out = System.out;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      DMXCompare.main(arguments);
    } finally {
      System.setOut(out);
    }
    return printed.toString("UTF-8");
  }

  /**
   * Matching files print an empty line; a differing value and a row whose
   * key the second file lacks are printed.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void printsDifferences() throws Exception {
    final String keys = write("keys.xml", "<root><primarykeys><name tablename=\"PERSON\">"
      + "<attribute keyname=\"id\"/></name></primarykeys></root>");
    final String one = write("one.dmx", dmx("Bob"));
    final String same = write("same.dmx", dmx("Bob"));
    final String other = write("other.dmx", dmx("Rob"));

    assertEquals(System.lineSeparator(), run(keys, one, same));

    final String differences = run(keys, one, other);
    assertTrue(differences, differences.contains("differ Bob versus Rob"));
    assertEquals(System.lineSeparator(), run(keys, one, same));

    final String unmatched = run(keys, one, write("two.dmx", dmx("Bob").replace(">2<", ">3<")));
    assertTrue(unmatched, unmatched.contains("Matching element cannot be found for <row> key 2."));
  }
}
