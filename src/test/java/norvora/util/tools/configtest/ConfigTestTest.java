package norvora.util.tools.configtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ConfigTest in a JVM of its own, since it ends with System.exit, on H2
 * settings.
 */
public class ConfigTestTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The exit status of the last run. */
  private int status;

  /**
   * Runs ConfigTest as a Java of a vendor its check accepts, since this one's
   * is not on its list.
   *
   * @param args
   *          ConfigTest's arguments
   */
  public static void main(final String[] args) {
    System.setProperty("java.vendor", "Oracle Corporation");
    ConfigTest.main(args);
  }

  /**
   * Writes the settings, the supported versions and a server folder.
   *
   * @throws Exception
   *           on a write error
   */
  @Before
  public void writeSettings() throws Exception {
    write("settings.properties", "norvora.db.type=H2\nnorvora.db.url=jdbc:h2:"
      + new File(folder.getRoot(), "db").getPath().replace('\\', '/')
      + "\nnorvora.db.user=sa\nnorvora.db.password=\nnorvora.db.bindings.autogenerate=true\n");
    write("third_party_tools_version.properties", "version-H2=2.3\nversion-ant=1.10\n");
    folder.newFolder("srv", "components", "core");
  }

  /**
   * Writes a file into the test's folder.
   *
   * @param name
   *          the file name
   * @param text
   *          its text
   * @throws Exception
   *           on a write error
   */
  private void write(final String name, final String text) throws Exception {
    Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Runs ConfigTest with the settings.
   *
   * @param args
   *          its arguments
   * @return what it printed
   * @throws Exception
   *           on a failure to run it
   */
  private String run(final String... args) throws Exception {
    final List<String> command = new ArrayList<String>(Arrays.asList(
      System.getProperty("java.home") + "/bin/java",
      "-Dnorvora.properties=" + new File(folder.getRoot(), "settings.properties"),
      "-Dserver.dir=" + new File(folder.getRoot(), "srv"),
      "-cp", System.getProperty("java.class.path"), ConfigTestTest.class.getName()));
    command.addAll(Arrays.asList(args));
    final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    status = process.waitFor();
    return output;
  }

  /**
   * With supported versions every check runs, logs its lines and finds
   * nothing wrong.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void checksRunAndLogTheirLines() throws Exception {
    final String output = run("coreinf", "Apache Ant(TM) version 1.10.12", "version.xml");

    assertEquals(output, 0, status);
    for (final String line : new String[] {"norvora.db.type = H2",
      "norvora.db.bindings.autogenerate = true", "-- DATABASE CONNECTIVITY --",
      "version-H2 = 2.3", "java.vendor = Oracle Corporation",
      "ant = Apache Ant(TM) version 1.10.12", "-- Directory Structure of Component Folders --"}) {
      assertTrue(line + " in " + output, output.contains(line));
    }
    assertFalse(output, output.contains("WARN"));
  }

  /**
   * An application server vendor that no rule knows is taken as none: its
   * checks are skipped and the run goes on.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void unknownAppServerVendorIsSkipped() throws Exception {
    write("AppServer.properties", "as.vendor=JBoss\n");

    final String output = run("coreinf", "Apache Ant(TM) version 1.10.12", "version.xml");

    assertEquals(output, 0, status);
    assertTrue(output, output.contains("-- Java version --"));
  }

  /**
   * Two arguments give the usage error.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void wrongArgumentCountGivesTheUsage() throws Exception {
    final String output = run("coreinf", "Apache Ant(TM) version 1.10.12");

    assertEquals(1, status);
    assertTrue(output, output.contains(
      "Usage: ConfigTest <coreinf-location> <ant-version> <appserver-version>"));
    assertFalse(output, output.contains("-- DATABASE CONFIGURATION --"));
  }

  /**
   * An Ant version that is not supported, and two component folders that
   * differ only in case, are warnings: the run ends with status 1.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void unsupportedAntVersionIsAWarning() throws Exception {
    folder.newFolder("srv", "components", "Core");

    final String output = run("coreinf", "Apache Ant(TM) version 1.9.4", "version.xml");

    assertEquals(1, status);
    assertTrue(output, output.contains("WARN  WARNING: the version is not supported.\n"
      + "INFO  The supported versions are: 1.10"));
    assertTrue(output, output.contains("differ only in case"));
    assertTrue(output, output.contains("-- Warnings found"));
  }
}
