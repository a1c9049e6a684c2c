package norvora.util.tools.accesslevel;

import norvora.util.type.AccessLevel;
import norvora.util.type.AccessLevelType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Helper class to get the access levels of classes and methods from DefaultAccessRule.txt for a jar file.
 *
 */
final class AccessRulesHelper {

  /** Default name of the file with access rules for classes contained in it */
  public static final String kDefaultAccessRuleFileName = "DefaultAccessRule.txt";

  /** Class name of file containing package annotations */
  public static final String kPackageInfoClassName = "package-info";

  /** Path separator used in class name */
  public static final String kPathSeparator = "/";

  /** Map contains default access level for all the classes contained in each jar */
  private static final Map<String, AccessLevelType> kJarAccessLevelMap =
    new HashMap<String, AccessLevelType>();

  /** Classpool cache */
  private static final Map<String, ClassPool> kJarClassPoolMap =
    new HashMap<String, ClassPool>();

  /**
   * Private Constructor
   */
  private AccessRulesHelper() {

  }

  /**
   * Get the default access level from DefaultAccessRule.txt
   * @param jarFileName Jar file to read access level from
   * @return AccessLevelType
   */
  public static AccessLevelType getJarAccessLevel(String jarFileName) {
    // Results are cached by the exact name string, so a jar is opened at most once per name and
    // later changes to its rule file are not seen during this run.
    AccessLevelType jarAccessLevel = kJarAccessLevelMap.get(jarFileName);

    if (jarAccessLevel != null) {
      return jarAccessLevel;
    }

    // default to external access level
    jarAccessLevel = AccessLevelType.EXTERNAL;

    try (JarFile jarFile = new JarFile(jarFileName)) {

      // read file content if access rule file exists
      ZipEntry entry = jarFile.getEntry(kDefaultAccessRuleFileName);
      if (entry != null) {
        InputStream inputStream = jarFile.getInputStream(entry);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        // Only the first line of the rule file counts. Any later lines are ignored.
        String line = reader.readLine();
        reader.close();

        // A missing rule file, an empty file or a blank first line leaves the jar at EXTERNAL.
        if (line != null && !line.trim().isEmpty()) {
          String trimmedLine = line.trim();

          // The match ignores case and surrounding spaces. DISCOURAGED maps to INTERNAL and
          // NONACCESSIBLE to RESTRICTED; any other text stays EXTERNAL.
          if (AccessRuleType.DISCOURAGED.toString().equalsIgnoreCase(trimmedLine)) {
            jarAccessLevel = AccessLevelType.INTERNAL;
          } else if (AccessRuleType.NONACCESSIBLE.toString().equalsIgnoreCase(trimmedLine)) {
            jarAccessLevel = AccessLevelType.RESTRICTED;
          }
        }

      }
    } catch (IOException e) {
      // A failure is not cached, so a later call for the same jar tries again.
      throw new RuntimeException(e);
    }

    // jar access level map with access level
    kJarAccessLevelMap.put(jarFileName, jarAccessLevel);
    return jarAccessLevel;
  }

  /**
   * This method returns access rules for classes and packages annotated with {@link AccessLevel}.
   * @param jarFileName Jar file to read the annotated classes from
   * @return class access rules followed by package access rules
   */
  public static List<AccessRule> getAccessRules(String jarFileName) {
    List<AccessRule> classAccessRules = new ArrayList<AccessRule>();
    List<AccessRule> packageAccessRules = new ArrayList<AccessRule>();

    try (JarFile jarFile = new JarFile(jarFileName)) {
      ClassPool classPool = new ClassPool();
      classPool.appendClassPath(jarFileName);
      Enumeration<JarEntry> entries = jarFile.entries();

      // get all the class file entries
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();

        if (entry.getName().endsWith(".class")) {
          // For example, "norvora/x/Foo.class" becomes "norvora/x/Foo". Rules keep this slash form.
          String className = entry.getName().replace(".class", "");
          // ClassPool lookups need dotted names, e.g. "norvora.x.Foo". A nested class keeps its "$".
          CtClass ctClass = classPool.get(className.replace(kPathSeparator, "."));
          AccessLevel classAccessLevel = (AccessLevel)ctClass.getAnnotation(AccessLevel.class);

          if (classAccessLevel != null) {

            // separate out package access rules
            if (ctClass.getSimpleName().equals(kPackageInfoClassName)) {

              AccessRule packageAccessRule = new AccessRule(classAccessLevel.value(),
                className.replace(kPackageInfoClassName, "*"));
              packageAccessRules.add(packageAccessRule);
            } else {
              AccessRule classAccessRule = new AccessRule(classAccessLevel.value(), className);
              classAccessRules.add(classAccessRule);
            }
          }
        }
      }

    } catch (NotFoundException e) {
      // One entry that cannot be resolved aborts the whole scan, and no partial list is returned.
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }

    // package rules are placed after the class rules
    classAccessRules.addAll(packageAccessRules);
    // Class rules come first and package rules after; each group keeps the jar's entry order.
    return classAccessRules;
  }

  /**
   * Get the class or package access level from annotation.
   *
   * @param ctClass class to get access level from
   * @return AccessLevelType
   */
  public static AccessLevelType getClassAccessLevel(CtClass ctClass) {

    try {
      // Lookup order is: the class annotation, then the package-info annotation in the class's own
      // jar, then EXTERNAL for ".struct." packages, then the jar's rule file.
      AccessLevel classAccessLevel = (AccessLevel)ctClass.getAnnotation(AccessLevel.class);

      // get access level if annotation overrides it
      if (classAccessLevel != null) {
        return classAccessLevel.value();
      }

      // OK now we have to look into the which jar the given class is loaded from

      // search URL to find Jar name like in example "jar:file:norvoraServerRoot/build/dist/InternalAPI/___.jar!/norvora..."
      String urlString = ctClass.getURL().toString();
      String urlPreFix = "";

      // when running on windows, we are expecting to have triple slashe in url,
      // something like "jar:file:///C:/norvoraServerBzr/build/dist/InternalApi/norvora-v8-core.jar!/norvora...";
      // Otherwise file URI starts with "/norvoraServerBzr/build/dist/InternalApi/norvora-v8-core.jar!/norvora";
      if (System.getProperty("os.name").toLowerCase().contains("windows")) {
        // On Windows the URL reads "jar:file:/C:/x/a.jar!/..." and the extra slash is dropped to
        // give "C:/x/a.jar". Elsewhere "jar:file:/x/a.jar!/..." gives "/x/a.jar".
        urlPreFix = kPathSeparator;
      }

      if (urlString.startsWith("jar:file:" + urlPreFix)) {
        // The jar path ends at the first "!".
        String jarName = urlString.substring(("jar:file:" + urlPreFix).length(), urlString.indexOf("!"));

        // get ClassPool for a given jar from the cache if any
        ClassPool jarClassPool = kJarClassPoolMap.get(jarName);

        // create a new pool if not exist
        if (jarClassPool == null) {
          // A fresh ClassPool searches only this jar, so a package-info for the same package in
          // another jar is never found.
          jarClassPool = new ClassPool();
          jarClassPool.appendClassPath(jarName);
          kJarClassPoolMap.put(jarName, jarClassPool);
        }

        // search package-info.class in the given jar file, e.g.:"norvora.core.facade.impl.package-info"
        String packageInfoClassname = ctClass.getPackageName() + "." + kPackageInfoClassName;
        // Returns null instead of throwing when the jar has no package-info for this package.
        CtClass packageInfoCtClass = jarClassPool.getOrNull(packageInfoClassname);

        // If found return access level in the package-info
        if (packageInfoCtClass != null) {
          AccessLevel packageAccessLevel = (AccessLevel)packageInfoCtClass.getAnnotation(AccessLevel.class);

          if (packageAccessLevel != null) {
            return packageAccessLevel.value();
          }
        }

        // This matches only when "struct" is an inner segment, e.g. "a.struct.b", not "a.struct".
        if (ctClass.getPackageName() != null && ctClass.getPackageName().contains(".struct.")) {
          return AccessLevelType.EXTERNAL;
        }

        // OK now, look in to the jar to find dafault access level from DefaultAccessRule.txt file
        return getJarAccessLevel(jarName);
      }

      // the class was not loaded from a jar file
      System.err.println("Unable to find access level for class with URL: " + urlString);
      // A class not loaded from a jar gets EXTERNAL and only a warning on stderr.
      return AccessLevelType.EXTERNAL;
    } catch (NotFoundException e) {
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get the access level for a given method.
   *
   * @param ctMethod method to get access level from
   * @return AccessLevelType
   */
  public static AccessLevelType getMethodAccessLevel(CtMethod ctMethod) {

    try {
      AccessLevel methodAccessLevel = (AccessLevel)ctMethod.getAnnotation(AccessLevel.class);

      // get access level if annotation overrides it
      if (methodAccessLevel != null) {
        return methodAccessLevel.value();
      }

      CtClass declaringClass = ctMethod.getDeclaringClass();
      // Without its own annotation, an inherited method takes the level of the class that declares
      // it, not of a subclass.
      return getClassAccessLevel(declaringClass);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}
