package norvora.util.tools.codetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs GenerateCodeTables on a code-table file.
 */
public class GenerateCodeTablesTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A table of two codes in two locales, display names and a view. */
  private static final String kCtx = "<codetables package=\"com.example\">"
    + "<codetable name=\"MyCodes\" java_identifier=\"CT_MYCODES\">"
    + "<displaynames><name language=\"en\">My codes</name>"
    + "<name language=\"fr\" country=\"CA\">Mes codes \u00e9</name>"
    + "<locale language=\"en\">My codes (db)</locale></displaynames>"
    + "<code value=\"VAL1\" java_identifier=\"MC_VAL1\" status=\"ENABLED\" default=\"true\">"
    + "<locale language=\"en\" sort_order=\"2\"><description>Value 1</description>"
    + "<comments>It's\nnoted</comments></locale>"
    + "<locale language=\"fr\" country=\"CA\"><description>Valeur 1</description></locale></code>"
    + "<code value=\"VAL2\" java_identifier=\"MC_VAL2\" status=\"ENABLED\">"
    + "<locale language=\"en\"><description>Value 2</description></locale></code>"
    + "<views><view context=\"c1\" default_code=\"VAL2\"><code value=\"VAL2\"/></view></views>"
    + "</codetable></codetables>";

  /**
   * Runs the program on a file.
   *
   * @param maxCodeLength
   *          the maximum code length
   * @return the root of the output
   * @throws Exception
   *           on a failure
   */
  private File run(final int maxCodeLength) throws Exception {
    final File ctx = new File(folder.getRoot(), "MyCodes.ctx");
    Files.write(ctx.toPath(), kCtx.getBytes(StandardCharsets.UTF_8));
    GenerateCodeTables.main(new String[] {ctx.getPath(), folder.getRoot() + "/out",
      String.valueOf(maxCodeLength), "30", "100", "false", "src/main/resources/norvora/util/tools/codetable",
      "en,fr_CA", "false", folder.getRoot() + "/sql", "true"});
    return folder.getRoot();
  }

  /**
   * Reads an output file.
   *
   * @param root
   *          the output root
   * @param name
   *          the file's path under it
   * @return its text
   * @throws Exception
   *           on a read error
   */
  private static String read(final File root, final String name) throws Exception {
    return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
  }

  /**
   * The Java class, the properties files and the SQL rows are written.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void generatesClassPropertiesAndSql() throws Exception {
    final File root = run(10);
    final String java = read(root, "out/com/example/CT_MYCODES.java");
    assertTrue(java, java.contains("public final class CT_MYCODES {"));
    assertTrue(java, java.contains("public static final String DEFAULTCODE = \"VAL1\";"));
    assertTrue(java, java.contains("   * VAL1=Value 1.\n   */\n  public static final String MC_VAL1 = \"VAL1\";"));
    assertTrue(java, java.contains("public static final String MC_VAL2 = \"VAL2\";"));
    assertEquals("MyCodes=My codes\n", read(root, "out/MyCodes_en.properties"));
    assertEquals("MyCodes=Mes codes \\u00e9\n", read(root, "out/MyCodes_fr_CA.properties"));
    final String sql = read(root, "sql/MyCodes.sql");
    final String[] rows = {
      "CodeTableHeader (TableName, TimeEntered, DefaultCode, LASTWRITTEN, VERSIONNO) VALUES ('MyCodes', "
        + "CURRENT_TIMESTAMP(''), 'VAL1',",
      "CTDISPLAYNAME (TableName, LOCALEIdentifier,TEXT,LASTWRITTEN ) VALUES ( 'MyCodes','en','My codes (db)',",
      "VALUES ('MyCodes', 'VAL1', 'Value 1', '', 'It''s\\nnoted', '1', 2, 'en',",
      "VALUES ('MyCodes', 'VAL1', 'Valeur 1', '', '', '1', 0, 'fr_CA',",
      "VALUES ('MyCodes', 'VAL2', 'Value 2', '', '', '1', 0, 'en',",
      "CodeTableView (TABLENAME, CONTEXT, DEFAULTCODE, LASTWRITTEN) VALUES ('MyCodes', 'c1', 'VAL2',",
      "CodeTableViewCode (TABLENAME, CONTEXT, CODE, LASTWRITTEN) VALUES ('MyCodes', 'c1', 'VAL2',"};
    for (final String row : rows) {
      assertTrue(row, sql.contains(row));
    }
    assertEquals(7, sql.split("INSERT INTO").length - 1);
  }

  /**
   * One generator writes two hierarchy files, each with only its own tables and
   * the description's apostrophe doubled.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void generatesTwoHierarchiesOnOneInstance() throws Exception {
    final GenerateCodeTables generator = new GenerateCodeTables();
    for (final String name : new String[] {"Top", "Other"}) {
      final File ctx = new File(folder.getRoot(), name + ".ctx");
      Files.write(ctx.toPath(), ("<codetables package=\"p\" hierarchy_name=\"H\"><description>It's " + name
        + "</description><codetable name=\"" + name + "\" java_identifier=\"CT_" + name + "\"/>"
        + "<codetable name=\"" + name + "Sub\" java_identifier=\"CT_" + name + "Sub\" parent_codetable=\""
        + name + "\"/></codetables>").getBytes(StandardCharsets.UTF_8));
      generator.generateOneCodetable(ctx, new File(folder.getRoot(), "out"), 10, 30, 100, false,
        new File("src/main/resources/norvora/util/tools/codetable"), "en", false,
        new File(folder.getRoot(), "sql"), true);
    }
    final String sql = read(folder.getRoot(), "sql/Other.sql");
    assertTrue(sql, sql.contains("VALUES ('H', 'Other', 'It''s Other', "));
    assertEquals(sql, 2, sql.split("INSERT INTO CodeTableHeader").length - 1);
  }

  /**
   * A code value over the maximum length fails with the generator's message.
   *
   * @throws Exception
   *           on another failure
   */
  @Test
  public void tooLongCodeFails() throws Exception {
    try {
      run(3);
      fail();
    } catch (final Exception e) {
      assertEquals("Code value must be between 1 and 3 characters long in file MyCodes.ctx", e.getMessage());
    }
  }
}
