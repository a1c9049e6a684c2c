package norvora.util.tools.ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs MergeDDL over components, generated DDL and SDEJ scripts.
 */
public class MergeDDLTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes a DDL file.
   *
   * @param path
   *          the path under the test's folder
   * @param sections
   *          the sections inside the root
   * @throws Exception
   *           on a write error
   */
  private void ddl(final String path, final String sections) throws Exception {
    final File file = new File(folder.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("<root>" + sections + "</root>").getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads a merged file.
   *
   * @param name
   *          the file name
   * @return its text
   * @throws Exception
   *           on a read error
   */
  private String merged(final String name) throws Exception {
    return new String(Files.readAllBytes(new File(folder.getRoot(), "out/" + name).toPath()),
      StandardCharsets.UTF_8);
  }

  /**
   * Every section of a file is merged into its own type's file only, earlier
   * components win, and locale folders come before their component.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void mergesAllSectionsInPrecedenceOrder() throws Exception {
    ddl("srv/components/c1/data/ddl/a.xml",
      "<entities><entity tablename=\"A\" owner=\"c1\"/></entities>"
        + "<primarykeys><name constraintname=\"PK_A\" tablename=\"A\"/></primarykeys>"
        + "<uniqueindices><index name=\"UI_A\"/></uniqueindices>"
        + "<uniqueconstraints><constraint name=\"UC_A\"/></uniqueconstraints>"
        + "<foreignkeys><key name=\"FK_A\"/></foreignkeys>");
    ddl("srv/components/c2_en/data/ddl/b.xml",
      "<entities><entity tablename=\"A\" owner=\"c2_en\"/><entity tablename=\"B\" owner=\"c2_en\"/></entities>"
        + "<primarykeys><name constraintname=\"PK_A\" tablename=\"X\"/></primarykeys>");
    ddl("srv/components/c2/data/ddl/c.xml",
      "<entities><entity tablename=\"B\" owner=\"c2\"/></entities>"
        + "<uniqueindices><index name=\"UI_B\"/></uniqueindices>"
        + "<uniqueconstraints><constraint name=\"UC_B\"/></uniqueconstraints>");
    ddl("gen/g.xml", "<batches><batch name=\"b1\"/></batches><fids><fid name=\"f1\"/></fids>"
      + "<fieldsreturned><field name=\"r1\"/></fieldsreturned>"
      + "<sqljentries><sqlj name=\"s1\"/></sqljentries><indices><index name=\"I1\"/></indices>");
    ddl("sdej/s.xml", "<entities><entity tablename=\"S\" owner=\"sdej\"/></entities>"
      + "<foreignkeys><key name=\"FK_S\"/></foreignkeys>");

    final String root = folder.getRoot().getPath();
    MergeDDL.main(new String[] {root + "/srv", root + "/sdej", root + "/gen", root + "/out",
      "c1,c2", "en" });

    final String tables = merged("Merged_Tables.xml");
    assertTrue(tables, tables.contains("owner=\"c1\""));
    assertTrue(tables, tables.contains("tablename=\"B\" owner=\"c2_en\""));
    assertTrue(tables, tables.contains("owner=\"sdej\""));
    assertEquals(tables, 3, tables.split("<entity ").length - 1);
    assertFalse(tables, tables.contains("<primarykeys>"));

    final String keys = merged("Merged_PrimaryKeys.xml");
    assertEquals(keys, 1, keys.split("<name ").length - 1);

    final String foreignKeys = merged("Merged_ForeignKeys.xml");
    assertTrue(foreignKeys, foreignKeys.contains("FK_A") && foreignKeys.contains("FK_S"));

    final String unique = merged("Merged_UniqueConstraints.xml");
    assertTrue(unique, unique.contains("UI_B") && unique.contains("UC_B") && unique.contains("UC_A"));

    assertTrue(merged("Merged_Batches.xml").contains("b1"));
    assertTrue(merged("Merged_Fids.xml").contains("f1"));
    assertTrue(merged("Merged_FieldsReturned.xml").contains("r1"));
    assertTrue(merged("Merged_SQLJ.xml").contains("s1"));
    assertTrue(merged("Merged_Indices.xml").contains("I1"));
  }

  /**
   * A type that no file contained writes no file and no error.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void typeWithoutInputWritesNoFile() throws Exception {
    new SqljType().writeFile(folder.getRoot());
    assertFalse(new File(folder.getRoot(), "Merged_SQLJ.xml").exists());
  }
}
