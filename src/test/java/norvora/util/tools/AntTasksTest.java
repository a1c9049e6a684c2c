package norvora.util.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ClassGen;
import org.apache.tools.ant.BuildException;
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
   * their source file attribute stay, in a package and in the default package;
   * an output folder not made yet is no error.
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
    run("delete-non-mapped", "deletenonmapped.srcdir", "src", "deletenonmapped.outdir", "none");
  }

  /**
   * The encrypted password, Base64 text of the IV and the encrypted bytes,
   * replaces the property's value; the other lines stay.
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
    assertTrue(lines.get(2).startsWith("norvora.db.password="));
    // Base64 of the 12-byte IV, then the 6 bytes of "secret" encrypted and GCM's 16-byte tag.
    assertEquals(12 + 6 + 16, Base64.getDecoder().decode(lines.get(2).substring(
      "norvora.db.password=".length())).length);
  }

  /**
   * With the validation logger, a failed build prints its task's output and,
   * instead of its result, two blank lines.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void validationLoggerEndsWithBlankLines() throws Exception {
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final PrintStream out = new PrintStream(printed, true, "UTF-8");
    final AntValidationLogger logger = new AntValidationLogger();
    logger.setOutputPrintStream(out);
    logger.setErrorPrintStream(out);
    logger.setMessageOutputLevel(Project.MSG_INFO);
    final Project project = new Project();
    project.addBuildListener(logger);
    project.init();
    ProjectHelper.configureProject(project, write("build.xml", "<project><target name=\"check\">"
      + "<echo message=\"Checking\"/><fail message=\"Invalid\"/></target></project>"));
    project.fireBuildStarted();
    try {
      project.executeTarget("check");
    } catch (final BuildException e) {
      project.fireBuildFinished(e);
    }

    final String nl = System.lineSeparator();
    assertEquals(nl + "check:" + nl + "     [echo] Checking" + nl + nl + nl,
      printed.toString("UTF-8"));
  }

  /**
   * A deprecated page is reported with its file and line, a page that is not
   * deprecated is not; without the deprecation file, a single warning, and
   * nothing with reporting off.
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
      System.setProperty("norvora.deprecation.reporting", "false");
      run("tab-deprecation", "tabdeprecation.dir", "tabs");
    } finally {
      System.setOut(out);
      System.clearProperty("norvora.deprecation.uim.file");
      System.clearProperty("norvora.deprecation.reporting");
    }
    assertEquals(tab + ":2 warning: [deprecation] UIM OldPage has been deprecated. "
      + "[deprecation comment] Use NewPage.\nWarning: The client has not been built and "
      + "therefore it cannot be determined if UIM pages referenced are deprecated.\n",
      printed.toString("UTF-8"));
  }

  /**
   * Reads a file under the test's folder.
   *
   * @param path
   *          the path
   * @return its text
   * @throws Exception
   *           on a read error
   */
  private String read(final String path) throws Exception {
    return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()),
      StandardCharsets.UTF_8);
  }

  /**
   * Each ear gets its components with their locale folders, JavaSource, the
   * core properties unless core is listed, and its deployment properties.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void clientCopy() throws Exception {
    write("client/components/core/ClientDefault.properties", "");
    write("client/components/core/Other.properties", "");
    write("client/components/core_en_GB/x/app.js_en_GB.properties", "");
    write("client/components/sample/page.uim", "");
    write("client/components/sample_en/page_en.properties", "");
    write("client/JavaSource/a/B.java", "");
    write("ears.xml", "<ears>\n<ear name=\"EarA\" requireServer=\"true\">"
      + "<components>sample</components><context-root>/a</context-root>"
      + "<custom-web-xml>conf\\web.xml</custom-web-xml></ear>\n"
      + "<ear name=\"EarB\"><components>core, sample</components>"
      + "<context-root>/b</context-root></ear>\n<ear name=\"EarC\"><components>scorecard"
      + "</components><context-root>/c</context-root></ear>\n</ears>");
    run("client-copy", "clientcopy.outdir", "out", "clientcopy.deploymentconfig", "ears.xml",
      "clientcopy.clientdir", "client", "clientcopy.locales", "en_GB");

    for (final String copied : new String[] {"EarA/components/sample/page.uim",
      "EarA/components/sample_en/page_en.properties", "EarA/components/core/ClientDefault.properties",
      "EarA/components/core_en_GB/x/app.js_en_GB.properties", "EarA/JavaSource/a/B.java",
      "EarB/components/core/Other.properties", "EarB/components/sample_en/page_en.properties",
      "EarC/components/core/ClientDefault.properties"}) {
      assertTrue(copied, new File(folder.getRoot(), "out/" + copied).exists());
    }
    assertFalse(new File(folder.getRoot(), "out/EarA/components/core/Other.properties").exists());
    assertEquals("ear.name=EarA\near.context.root=/a\near.custom.web.xml=conf/web.xml\n"
      + "ear.requireServer=true\near.component.order=sample\n",
      read("out/EarA/deployment.properties"));
    assertEquals("ear.name=EarB\near.context.root=/b\near.component.order=sample\n",
      read("out/EarB/deployment.properties"));
  }

  /**
   * The EJBServer project's classpath holds the component's source and test
   * folders, its library from its classpath entry file and the other jars;
   * a second run leaves the unchanged file alone.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void ejbServerClasspath() throws Exception {
    new File(folder.getRoot(), "EJBServer/components/core/source").mkdirs();
    new File(folder.getRoot(), "EJBServer/components/core/tests").mkdirs();
    write("EJBServer/components/core/lib/core.jar", "");
    write("EJBServer/components/core/lib/core_SCM.jar", "");
    write("EJBServer/components/core/lib/core.classpathentry",
      "<classpathentry kind=\"lib\" path=\"components/core/lib/core.jar\"/>");
    write("EJBServer/components/core/sample/src.zip", "");
    write("EJBServer/lib/other.jar", "");
    run("ejbserver-classpath", "ejbserver.dir", "EJBServer", "j2ee.jar", "/opt/j2ee.jar");

    final File classpath = new File(folder.getRoot(), "EJBServer/.classpath");
    final String text = read("EJBServer/.classpath");
    for (final String entry : new String[] {"kind=\"src\" path=\"components/core/source\"",
      "kind=\"src\" path=\"components/core/tests\"",
      "kind=\"lib\" path=\"components/core/lib/core.jar\" sourcepath=\"components/core/sample/src.zip\"",
      "kind=\"lib\" path=\"components/core/lib/core_SCM.jar\" sourcepath=\"components/core/source\"",
      "kind=\"lib\" path=\"lib/other.jar\"", "kind=\"lib\" path=\"/opt/j2ee.jar\""}) {
      assertTrue(entry, text.contains(entry));
    }
    assertEquals(text.indexOf("core.jar"), text.lastIndexOf("core.jar"));
    classpath.setLastModified(1000000000000L);
    run("ejbserver-classpath", "ejbserver.dir", "EJBServer", "j2ee.jar", "/opt/j2ee.jar");
    assertEquals(1000000000000L, classpath.lastModified());
  }

  /**
   * A web client's classpath holds its components' java sources in the given
   * order with core last, JavaSource and the components' libraries.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void webClientClasspath() throws Exception {
    for (final String dir : new String[] {"core/javasource", "first/javasource",
      "second/javasource", "../JavaSource"}) {
      new File(folder.getRoot(), "web/components/" + dir).mkdirs();
    }
    write("web/components/first/lib/first.jar", "");
    run("webclient-classpath", "webclient.dir", "web", "webclient.componentOrder", "second,first",
      "j2ee.jar", "/opt/j2ee.jar");

    final String text = read("web/.classpath").replaceAll("\\s+", " ");
    assertTrue(text, text.contains("<!--Javasource directories--> "
      + "<classpathentry kind=\"src\" path=\"components/second/javasource\" /> "
      + "<classpathentry kind=\"src\" path=\"components/first/javasource\" /> "
      + "<classpathentry kind=\"src\" path=\"components/core/javasource\" /> "
      + "<classpathentry kind=\"src\" path=\"JavaSource\" /> <!--Libraries--> "
      + "<classpathentry kind=\"lib\" path=\"components/first/lib/first.jar\" />"));
  }
}
