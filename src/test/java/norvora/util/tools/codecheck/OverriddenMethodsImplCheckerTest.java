package norvora.util.tools.codecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the checker on the classes below: Impl inherits doIt(String, int)
 * without declaring it, and declares other(String[]).
 */
public class OverriddenMethodsImplCheckerTest {

  /** The generation folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A generated base class. */
  public static class Base {
    protected void doIt(final String s, final int n) {
    }

    protected void other(final String[] a) {
    }
  }

  /** The user's subclass. */
  public static class Impl extends Base {
    protected void doIt(final String s) {
    }

    @Override
    protected void other(final String[] a) {
    }
  }

  /** The line logged for doIt. */
  private static final String kDoItMissing = "The class " + Impl.class.getName()
    + " does not implement the protected method doIt(java.lang.String, int).";

  /**
   * Writes overriddenmethods.xml for a class.
   *
   * @param className
   *          the class
   * @throws Exception
   *           on a write error
   */
  private void write(final String className) throws Exception {
    final String xml = "<overriddenmethods><class classname=\"" + className + "\">"
      + "<method methodname=\"doIt\" methodtype=\"protected\">"
      + "<param paramtype=\"java.lang.String\"/><param paramtype=\"int\"/></method>"
      + "<method methodname=\"other\" methodtype=\"protected\">"
      + "<param paramtype=\"[Ljava.lang.String;\"/></method></class></overriddenmethods>";
    Files.write(new File(folder.getRoot(), "overriddenmethods.xml").toPath(),
      xml.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Runs main and returns the message of the build failure.
   *
   * @param args
   *          the arguments
   * @return the message
   */
  private static String failure(final String... args) {
    try {
      OverriddenMethodsImplChecker.main(args);
    } catch (final BuildException e) {
      return e.getMessage();
    }
    throw new AssertionError("no build failure");
  }

  /**
   * An inherited method is missing: the build fails; with Feature, the file
   * gets the line instead.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void missingMethod() throws Exception {
    write(Impl.class.getName());
    final String dir = folder.getRoot().getPath();
    assertEquals("Overridden methods are not implemented; see the errors above.", failure(dir));

    OverriddenMethodsImplChecker.main(new String[] {dir, "Feature"});
    final File err = new File(dir, "unimplementedmethods.err");
    assertEquals(kDoItMissing + System.getProperty("line.separator"),
      new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
  }

  /**
   * A class that cannot be loaded and a malformed file fail the build.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void errors() throws Exception {
    write("demo.Missing");
    final String dir = folder.getRoot().getPath();
    assertEquals("demo.Missing", failure(dir, "Feature"));

    Files.write(new File(dir, "overriddenmethods.xml").toPath(), "<a><b></a>".getBytes());
    assertTrue(failure(dir).startsWith(dir + File.separator + "overriddenmethods.xml is not well-formed: "));
  }
}
