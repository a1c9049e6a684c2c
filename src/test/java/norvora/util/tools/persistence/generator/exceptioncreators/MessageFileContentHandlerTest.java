package norvora.util.tools.persistence.generator.exceptioncreators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import norvora.util.exception.AppException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

/**
 * Runs the exception-creator generator on message catalogue files.
 */
public class MessageFileContentHandlerTest {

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
   * @return the file
   * @throws Exception
   *           on a write error
   */
  private File write(final String name, final String text) throws Exception {
    final File file = new File(folder.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * Runs the generator on a catalogue of class <code>sample.SAMPLE</code>.
   *
   * @param messages
   *          the catalogue's message elements
   * @throws Exception
   *           on a failure
   */
  private void run(final String messages) throws Exception {
    MessageFileContentHandler.main(new String[] {
      write("messages.xml", "<catalogue class=\"sample.SAMPLE\">" + messages + "</catalogue>").getPath(),
      new File(folder.getRoot(), "out").getPath()});
  }

  /**
   * A message of two placeholders in two locales gets an overload per pair of argument classes,
   * a removed message gets none, and the class compiles against the catalogue.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void writesOverloadsThatCompile() throws Exception {
    run("<message name=\"ERR_TWO\"><locale name=\"en\">Order {0} not found in {1}.</locale>"
      + "<locale name=\"fr\">Dans {1} : commande {0} introuvable.</locale></message>"
      + "<message name=\"ERR_OLD\" removed=\"true\"><locale name=\"en\">Old {0}.</locale></message>");
    final File creator = new File(folder.getRoot(), "out/sample/SAMPLEExceptionCreator.java");
    final String code = new String(Files.readAllBytes(creator.toPath()), StandardCharsets.UTF_8);
    for (final String first : new String[] {"java.lang.String", "long"}) {
      for (final String second : new String[] {"java.lang.String", "long"}) {
        assertTrue(code.contains("ERR_TWO(final " + first + " arg0, final " + second + " arg1){\n"
          + "    return new norvora.util.exception.AppException(sample.SAMPLE.ERR_TWO).arg(arg0).arg(arg1);"));
      }
    }
    assertEquals(4, code.split("public static").length - 1);
    assertFalse(code.contains("ERR_OLD"));

    final File catalogue = write("src/sample/SAMPLE.java", "package sample;\n"
      + "public enum SAMPLE implements norvora.util.message.CatalogueEntry { ERR_TWO, ERR_OLD }\n");
    final String classes = new File(AppException.class.getProtectionDomain().getCodeSource()
      .getLocation().toURI()).getPath();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d",
      folder.newFolder("classes").getPath(), catalogue.getPath(), creator.getPath()));
  }

  /**
   * A locale whose placeholders differ from the first locale's, and a placeholder with a format
   * type, are reported and fail the run.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void reportsPlaceholderErrors() throws Exception {
    try {
      run("<message name=\"ERR_TWO\"><locale name=\"en\">Order {0} not found in {1}.</locale>"
        + "<locale name=\"fr\">Commande {0} introuvable.</locale></message>"
        + "<message name=\"ERR_COUNT\"><locale name=\"en\">{0,number} orders</locale></message>");
      fail();
    } catch (final SAXException e) {
      assertTrue(e.getMessage().contains("'ERR_TWO':\nArgument placeholders for locale fr do not agree"));
      assertTrue(e.getMessage().contains("'ERR_COUNT':\nPlaceholder 0 for locale en has a format type"));
    }
  }
}
