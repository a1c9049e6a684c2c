package norvora.util.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs {@link HarnessCase} through the harness in a JVM of its own, inside a
 * process namespace of its own, where <code>killall tnameserv</code> sees no
 * process but the harness's. Its Java home, a folder whose name holds a space,
 * links this JDK's <code>lib</code> and <code>conf</code> and holds the
 * tnameserv stand-in.
 */
public class ServerStartupTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes a file into the test's folder.
   *
   * @param name
   *          the file's path in the folder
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
   * The harness starts, signs a user in and serves the method invoker; the
   * input data set is loaded and the expected one checked, and one that fails
   * to load is the error of its test alone.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void harnessSignsInAndInvokes() throws Exception {
    final String javaHome = System.getProperty("java.home");
    final File home = folder.newFolder("java home", "bin").getParentFile();
    for (final String name : new String[] {"lib", "conf"}) {
      Files.createSymbolicLink(new File(home, name).toPath(), Paths.get(javaHome, name));
    }
    Files.createSymbolicLink(home.toPath().resolve("bin/tnameserv"),
      Paths.get("stubs/java-home/bin/tnameserv").toAbsolutePath());

    final int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    final File settings = write("settings.properties", "norvora.db.type=H2\n"
      + "norvora.db.url=jdbc:h2:mem:harness;DB_CLOSE_DELAY=-1;"
      + "INIT=CREATE TABLE IF NOT EXISTS ITEM(ID INT PRIMARY KEY, NAME VARCHAR(100))\n"
      + "norvora.db.user=sa\nnorvora.db.password=\n"
      + "norvora.dbunit.datasets.dir=" + folder.getRoot() + "/datasets\n"
      + "norvora.environment.tnameserv.port=" + port + "\n");
    write("datasets/HarnessCase/testInvoke_setup.xml",
      "<dataset><ITEM ID=\"1\" NAME=\"first\"/></dataset>");
    write("datasets/HarnessCase/testInvoke_expected.xml", "<dataset><ITEM ID=\"1\" NAME=\"first\"/>"
      + "<ITEM ID=\"2\" NAME=\"norvora.sample.intf.Items.count(ITEM, 1)\"/></dataset>");
    write("datasets/HarnessCase/testMissingTable_setup.xml", "<dataset><NO_TABLE/></dataset>");

    final ProcessBuilder builder = new ProcessBuilder("unshare", "--pid", "--fork", "--mount-proc",
      javaHome + "/bin/java", "-Djava.home=" + home, "-Dnorvora.properties=" + settings,
      "org.junit.runner.JUnitCore", HarnessCase.class.getName());
    builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
    final Process process = builder.redirectErrorStream(true).start();
    final String output = new String(process.getInputStream().readAllBytes(),
      StandardCharsets.UTF_8);

    assertEquals(output, 1, process.waitFor());
    assertTrue(output, output.matches("(?s).*1\\) testMissingTable\\(norvora.util.test.HarnessCase"
      + "\\)\n[^\n]*NO_TABLE.*Tests run: 5,  Failures: 1\n.*"));
  }
}
