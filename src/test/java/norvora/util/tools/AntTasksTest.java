package norvora.util.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ClassGen;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Ant tasks from the targets of the example build file.
 */
public class AntTasksTest {

  /** The test's folder, the build's base folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Runs a target of the example build file.
   *
   * @param target
   *          the target
   * @param properties
   *          names and values of the build's properties
   */
  private void run(final String target, final String... properties) {
    new File(folder.getRoot(), "target/dependency").mkdirs();
    final Project project = new Project();
    project.setUserProperty("basedir", folder.getRoot().getPath());
    for (int i = 0; i < properties.length; i += 2) {
      project.setUserProperty(properties[i], properties[i + 1]);
    }
    project.init();
    ProjectHelper.configureProject(project, new File("example-build.xml"));
    project.executeTarget(target);
  }

  /**
   * Writes a file under the test's folder.
   *
   * @param path
   *          the path
   * @param text
   *          the text
   * @return the file
   * @throws Exception
   *           on a write error
   */
  private File write(final String path, final String text) throws Exception {
    final File file = new File(folder.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * Writes a class file.
   *
   * @param path
   *          the path under the test's folder
   * @param className
   *          the class name
   * @param sourceFile
   *          the source file the class names
   * @throws Exception
   *           on a write error
   */
  private void classFile(final String path, final String className, final String sourceFile)
    throws Exception {
    new ClassGen(className, "java.lang.Object", sourceFile, Const.ACC_PUBLIC, null)
      .getJavaClass().dump(new File(folder.getRoot(), path));
  }

  /**
   * A class without a source file is deleted; classes mapped by name or by
   * their source file attribute stay, in a package and in the default package.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void deleteNonMappedFiles() throws Exception {
    write("src/a/b/Foo.java", "");
    write("src/Main.java", "");
    write("out/a/b/Foo.class", "");
    write("out/a/b/Foo$1.class", "");
    classFile("out/a/b/Helper.class", "a.b.Helper", "Foo.java");
    classFile("out/a/b/Stale.class", "a.b.Stale", "Stale.java");
    classFile("out/MainHelper.class", "MainHelper", "Main.java");

    run("delete-non-mapped", "deletenonmapped.srcdir", "src", "deletenonmapped.outdir", "out");
    assertFalse(new File(folder.getRoot(), "out/a/b/Stale.class").exists());
    for (final String kept : new String[] {"a/b/Foo.class", "a/b/Foo$1.class", "a/b/Helper.class",
      "MainHelper.class"}) {
      assertTrue(kept, new File(folder.getRoot(), "out/" + kept).exists());
    }
  }

  /**
   * The encrypted password replaces the property's value; the other lines stay.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void encryptPasswordIntoFile() throws Exception {
    final File file = write("db.properties", "# database\nnorvora.db.user=sa\n"
      + "norvora.db.password=old\nnorvora.db.url=jdbc:h2:mem:x\n");
    run("encrypt-password", "encrypt.password", "secret", "encrypt.propLocation", file.getPath(),
      "encrypt.propertyName", "norvora.db.password");

    final List<String> lines = Files.readAllLines(file.toPath());
    assertEquals(4, lines.size());
    assertEquals("# database", lines.get(0));
    assertEquals("norvora.db.user=sa", lines.get(1));
    assertEquals("norvora.db.url=jdbc:h2:mem:x", lines.get(3));
    final String value = lines.get(2).substring("norvora.db.password=".length());
    assertTrue(lines.get(2).startsWith("norvora.db.password="));
    assertNotEquals("old", value);
    assertNotEquals("secret", value);
    assertFalse(value.isEmpty());
  }

  /**
   * A deprecated page is reported with its file and line, a page that is not
   * deprecated is not; without the deprecation file, a single warning.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void tabConfigurationDeprecation() throws Exception {
    final File data = write("UIMDeprecation.properties", "OldPage=Use NewPage.\n");
    final File tab = write("tabs/a.tab", "<tab-config>\n  <tab page-id=\"OldPage\"/>\n"
      + "  <nav default-search-page=\"NewPage\"/>\n</tab-config>\n");
    final PrintStream out = System.out;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      System.setProperty("norvora.deprecation.uim.file", data.getPath());
      run("tab-deprecation", "tabdeprecation.dir", "tabs");
      System.clearProperty("norvora.deprecation.uim.file");
      run("tab-deprecation", "tabdeprecation.dir", "tabs");
    } finally {
      System.setOut(out);
      System.clearProperty("norvora.deprecation.uim.file");
    }
    assertEquals(tab + ":2 warning: [deprecation] UIM OldPage has been deprecated. "
      + "[deprecation comment] Use NewPage.\nWarning: The client has not been built and "
      + "therefore it cannot be determined if UIM pages referenced are deprecated.\n",
      printed.toString("UTF-8"));
  }
}
