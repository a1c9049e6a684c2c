package norvora.util.tools.accesslevel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import javassist.ClassPool;
import javassist.CtClass;
import norvora.util.type.AccessLevel;
import norvora.util.type.AccessLevelType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads the access levels of a jar built from annotated classes.
 */
public class AccessRulesHelperTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The sources of the jar's classes. */
  private static final String[][] kSources = {
    {"a/b/Foo.java", "package a.b; import norvora.util.type.*;"
      + " @AccessLevel(AccessLevelType.INTERNAL) public class Foo { }"},
    {"a/b/package-info.java", "@norvora.util.type.AccessLevel("
      + "norvora.util.type.AccessLevelType.EXTERNAL) package a.b;"},
    {"a/b/Bar.java", "package a.b; import norvora.util.type.*; public class Bar {"
      + " @AccessLevel(AccessLevelType.RESTRICTED) public void r() { } public void p() { } }"},
    {"a/c/Baz.java", "package a.c; public class Baz { }"},
    {"a/c/struct/d/S.java", "package a.c.struct.d; public class S { }"}};

  /**
   * Builds a jar.
   *
   * @param name
   *          the jar's name
   * @param rule
   *          the text of DefaultAccessRule.txt; null for none
   * @param classes
   *          the folder of the class files; null for none
   * @return the jar's path
   * @throws Exception
   *           on a failure
   */
  private String jar(final String name, final String rule, final File classes)
    throws Exception {
    final File jar = new File(folder.getRoot(), name);
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      if (rule != null) {
        out.putNextEntry(new JarEntry("DefaultAccessRule.txt"));
        out.write(rule.getBytes(StandardCharsets.UTF_8));
      }
      for (final String[] source : classes == null ? new String[0][] : kSources) {
        final String entry = source[0].replace(".java", ".class");
        out.putNextEntry(new JarEntry(entry));
        out.write(Files.readAllBytes(new File(classes, entry).toPath()));
      }
    }
    return jar.getPath();
  }

  /**
   * Annotated classes and package-info, then the jar's rule file, give the
   * levels of classes and methods.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void accessLevels() throws Exception {
    final File src = folder.newFolder("src");
    final List<String> args = new ArrayList<String>();
    args.add("-d");
    args.add(src.getPath());
    args.add("-cp");
    args.add(new File(AccessLevel.class.getProtectionDomain().getCodeSource().getLocation()
      .toURI()).getPath());
    for (final String[] source : kSources) {
      final File file = new File(src, source[0]);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), source[1].getBytes(StandardCharsets.UTF_8));
      args.add(file.getPath());
    }
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
      args.toArray(new String[0])));
    final String jar = jar("api.jar", " Discouraged \nnonaccessible\n", src);

    assertEquals(AccessLevelType.INTERNAL, AccessRulesHelper.getJarAccessLevel(jar));
    final StringBuilder rules = new StringBuilder();
    for (final AccessRule rule : AccessRulesHelper.getAccessRules(jar)) {
      rules.append(rule.getAccessLevel()).append(' ').append(rule.getPattern()).append(';');
    }
    assertEquals("INTERNAL a/b/Foo;EXTERNAL a/b/*;", rules.toString());

    final ClassPool pool = new ClassPool();
    pool.appendClassPath(jar);
    assertEquals(AccessLevelType.INTERNAL, AccessRulesHelper.getClassAccessLevel(pool.get("a.b.Foo")));
    final CtClass bar = pool.get("a.b.Bar");
    assertEquals(AccessLevelType.EXTERNAL, AccessRulesHelper.getClassAccessLevel(bar));
    assertEquals(AccessLevelType.RESTRICTED,
      AccessRulesHelper.getMethodAccessLevel(bar.getDeclaredMethod("r")));
    assertEquals(AccessLevelType.EXTERNAL,
      AccessRulesHelper.getMethodAccessLevel(bar.getDeclaredMethod("p")));
    assertEquals(AccessLevelType.INTERNAL, AccessRulesHelper.getClassAccessLevel(pool.get("a.c.Baz")));
    assertEquals(AccessLevelType.EXTERNAL,
      AccessRulesHelper.getClassAccessLevel(pool.get("a.c.struct.d.S")));
  }

  /**
   * The rule file's kinds: nonaccessible is restricted; no file is external.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void jarLevels() throws Exception {
    assertEquals(AccessLevelType.RESTRICTED,
      AccessRulesHelper.getJarAccessLevel(jar("restricted.jar", "NONACCESSIBLE", null)));
    assertEquals(AccessLevelType.EXTERNAL,
      AccessRulesHelper.getJarAccessLevel(jar("plain.jar", null, null)));
  }
}
