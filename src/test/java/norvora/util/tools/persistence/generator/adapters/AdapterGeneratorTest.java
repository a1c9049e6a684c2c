/*
 * Writes an XML model and an entity list into a temporary folder and runs AdapterGenerator's main
 * on them. It then checks the generated adapter source, the properties file that maps entities to
 * code packages, and the error-stream report of a listed entity missing from the model. The run
 * helper captures System.err only for the call and restores it in finally. The generator runs
 * twice over the same output folder, and the adapter is overwritten in between, to show that an
 * existing adapter is left alone.
 */
package norvora.util.tools.persistence.generator.adapters;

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
 * Runs AdapterGenerator on a model of one entity and one struct.
 */
public class AdapterGeneratorTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A model package holding an entity and the struct that its read-multi takes. */
  private static final String kModel = "<MODEL><PACKAGE NAME=\"Core\" QUALIFIEDNAME=\"App::Core\">"
    + "<PACKAGE.OPTION NAME=\"CODE_PACKAGE\" VALUE=\"core\"/>"
    + "<CLASS NAME=\"Person\" STEREOTYPE=\"entity\" QUALIFIEDNAME=\"App::Core::Person\" COMPONENT=\"core\">"
    + "<CLASS.OPTION NAME=\"ALLOW_OPTIMISTIC_LOCKING\" VALUE=\"yes\"/>"
    + "<CLASS.ATTRIBUTE NAME=\"personID\" TYPE=\"SVR_INT64\" STEREOTYPE=\"key\"/>"
    + "<CLASS.ATTRIBUTE NAME=\"lastName\" TYPE=\"SVR_STRING(50)\"/>"
    + "<CLASS.OPERATION NAME=\"read\" STEREOTYPE=\"read\" VISIBILITY=\"Public\" TYPE=\"PersonDtls\"/>"
    + "<CLASS.OPERATION NAME=\"modify\" STEREOTYPE=\"modify\" VISIBILITY=\"Public\" TYPE=\"\">"
    + "<CLASS.OPERATION.OPTION NAME=\"OPTIMISTIC_LOCKING\" VALUE=\"yes\"/></CLASS.OPERATION>"
    + "<CLASS.OPERATION NAME=\"readByID\" STEREOTYPE=\"nsread\" VISIBILITY=\"Public\" TYPE=\"PersonDtls\">"
    + "<CLASS.OPERATION.PARAMETER TYPE=\"PersonKey\"/></CLASS.OPERATION>"
    + "<CLASS.OPERATION NAME=\"searchByName\" STEREOTYPE=\"readmulti\" VISIBILITY=\"Public\" TYPE=\"PersonDtls\">"
    + "<CLASS.OPERATION.PARAMETER TYPE=\"PersonNameKey\"/></CLASS.OPERATION></CLASS>"
    + "<CLASS NAME=\"PersonNameKey\" STEREOTYPE=\"struct\" QUALIFIEDNAME=\"App::Core::PersonNameKey\">"
    + "<CLASS.ATTRIBUTE NAME=\"lastName\" TYPE=\"SVR_STRING(50)\"/></CLASS></PACKAGE></MODEL>";

  /**
   * Runs the program on the model, with the entity and an unknown one listed.
   *
   * @param out
   *          the output folder
   * @return what it printed on the error stream
   * @throws Exception
   *           on a failure
   */
  private String run(final File out) throws Exception {
    final File model = new File(folder.getRoot(), "model.xml");
    final File list = new File(folder.getRoot(), "adapters.txt");
    Files.write(model.toPath(), kModel.getBytes(StandardCharsets.UTF_8));
    // The list holds a comment line, person in lower case and Nobody; the assertions expect the
    // adapter for Person and a report naming NOBODY in upper case.
    Files.write(list.toPath(), "# entities\nperson\nNobody\n".getBytes(StandardCharsets.UTF_8));
    final PrintStream err = System.err;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer, and UTF-8 matches the decoding in the return.
    System.setErr(new PrintStream(printed, true, "UTF-8"));
    try {
      // Arguments in order: output folder, a cout folder, the package path norvora/proj, the
      // entity list, the model and false.
      AdapterGenerator.main(new String[] {out.getPath(), new File(folder.getRoot(), "cout").getPath(),
        "norvora/proj", list.getPath(), model.getPath(), "false"});
    } finally {
      // Restoring in finally keeps System.err redirected only for this call, even when main
      // throws.
      System.setErr(err);
    }
    return printed.toString("UTF-8");
  }

  /**
   * The adapter and the properties file are written, a second run rewrites no adapter, and a
   * listed entity missing from the model is reported.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void writesAdapterOnceAndReportsMissingEntity() throws Exception {
    final File out = new File(folder.getRoot(), "out");
    assertTrue(run(out).contains("Entity 'NOBODY'"));
    // The path joins the package path norvora/proj, the model's CODE_PACKAGE core and impl.
    final File adapter = new File(out, "norvora/proj/core/impl/PersonAdapter.java");
    final String code = new String(Files.readAllBytes(adapter.toPath()), StandardCharsets.UTF_8);
    final String dtls = "norvora.proj.core.struct.PersonDtls";
    assertTrue(code.contains("package norvora.proj.core.impl;"));
    // The key type is Long because personID, the key attribute, is SVR_INT64; SVR_STRING(50)
    // yields the length constant 50.
    assertTrue(code.contains("EntityAdapter<java.lang.Long, " + dtls + "> {"));
    assertTrue(code.contains("kMaxLength_lastName = 50;"));
    assertTrue(code.contains("return getWrappedEntity().read(key, forUpdate);"));
    // ALLOW_OPTIMISTIC_LOCKING on the class plus OPTIMISTIC_LOCKING on modify make the generated
    // modify set versionNo before calling modifyNoLock.
    assertTrue(code.contains("dtls.versionNo = versionNo;\n    modifyNoLock(dtls);"));
    // The nsread operation takes PersonKey, yet the generated method takes its field personID; the
    // readmulti expands PersonNameKey's lastName the same way and returns an array.
    assertTrue(code.contains(dtls + " readByID(final java.lang.Long personID)"));
    assertTrue(code.contains("dtls = getWrappedEntity().readByID(notFoundIndicator, key);"));
    assertTrue(code.contains(dtls + "[] searchByName(final java.lang.String lastName) {\n"
      + "    final norvora.proj.core.struct.PersonNameKey key"));
    // Only Person is listed; the struct and the missing Nobody get no entry.
    assertEquals("# Mapping from each modeled entity to the code package prefix for its generated classes\n"
      + "Person=norvora.proj.core\n", new String(Files.readAllBytes(
        new File(out, "norvora/EntityPackages.properties").toPath()), StandardCharsets.UTF_8));

    // The marker text shows whether the second run rewrites the adapter.
    Files.write(adapter.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
    run(out);
    assertEquals("edited", new String(Files.readAllBytes(adapter.toPath()), StandardCharsets.UTF_8));
  }
}
