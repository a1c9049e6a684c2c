package norvora.util.tools.eclipse;

import org.jdom2.Comment;
import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import norvora.util.resources.XMLParserCache;
import norvora.util.resources.XMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * Generates a .classpath file for the 
 * EJBServer project.
 */
public class CreateEJBServerClasspath extends Task {

  /**
   * Eclipse exclusion patterns, separated by '|', applied to generated source folders so that
   * struct and intf packages are left out of them.
   */
  private final static String kStandardExcludes = "**/struct/**|**/intf/**"; //$NON-NLS-1$

  private final DirSet sourceDirectories;

  private final DirSet testDirectories;

  private final DirSet componentBuildDirectories;

  private final FileSet classPathEntries;

  private final FileSet additionalLibraries;

  private final List<String> visibleSourceComponents;

  private final List<String> visibleTestComponents;

  private Object libraries;

  private File outputFile;

  private File jeeJar;

  private File visibleSourceFile;

  private File visibleTestFile;

  /**
   * Public construction of an instance of the CreateEJBServerClasspath
   * class.
   */
  public CreateEJBServerClasspath() {

    sourceDirectories = new DirSet();

    testDirectories = new DirSet();

    componentBuildDirectories = new DirSet();

    classPathEntries = new FileSet();

    additionalLibraries = new FileSet();

    visibleSourceComponents = new ArrayList<>();

    visibleTestComponents = new ArrayList<>();
  }

  /**
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() throws BuildException {

    try {
      Document doc = new Document();
      Element root = new Element("classpath");

      root.addContent(new Comment("Source directories"));
      String[] sourceDirectoryList = sourceDirectories.getDirectoryScanner(
          getProject()).getIncludedDirectories();

      // setVisibleSource must have been called before execute; otherwise visibleSourceFile is null
      // and the check below throws NullPointerException.
      for (String directory : sourceDirectoryList) {

        // The component name is the first path segment, e.g. "core/source" gives "core". A
        // directory with no separator makes indexOf return -1 and substring throw.
        String componentName = directory.substring(0, directory
            .indexOf(File.separator));
        // Check for the loose source file for the component;
        // if there is one, the directory is not added.
        if (new File(sourceDirectories.getDir(getProject()), directory
            + File.separator + componentName + "_src.zip").exists()) { //$NON-NLS-1$
          continue;
        }

        // Only use this component if there is no visible source file,
        // or if the file lists this component.
        if (visibleSourceFile.exists()
            && !visibleSourceComponents.contains(componentName)) {
          continue;
        }

        addEntry(root, "src", //$NON-NLS-1$
            "components/" + directory.replace(File.separator, "/")); //$NON-NLS-1$ //$NON-NLS-2$
      }

      root.addContent(new Comment("Test directories"));
      String[] testDirectoryList = testDirectories.getDirectoryScanner(
          getProject()).getIncludedDirectories();
      // setVisibleTest must have been called before execute, for the same reason as the source
      // loop.
      for (String directory : testDirectoryList) {

        String componentName = directory.substring(0, directory
            .indexOf(File.separator));
        // Check for the loose source file for the component;
        // if there is one, the directory is not added.
        if (new File(testDirectories.getDir(getProject()), directory
            + File.separator + componentName + "_src.zip").exists()) { //$NON-NLS-1$
          continue;
        }

        // Only use this component if there is no visible test file,
        // or if the file lists this component.
        if (visibleTestFile.exists()
            && !visibleTestComponents.contains(componentName)) {
          continue;
        }

        addEntry(root, "src", "components/" //$NON-NLS-1$ //$NON-NLS-2$
            + directory.replace(File.separator, "/")); //$NON-NLS-1$
      }

      root.addContent(new Comment("Common contents"));
      addEntry(root, "output", "eclipsebuild"); //$NON-NLS-1$ //$NON-NLS-2$
      addEntry(root, "src", "project/properties"); //$NON-NLS-1$ //$NON-NLS-2$
      // The leading slash makes this a reference to another workspace project rather than a folder
      // in this one.
      addEntry(root, "src", "/NorvoraSDEJ"); //$NON-NLS-1$ //$NON-NLS-2$
      // Build entries also carry ignore_optional_problems, so Eclipse suppresses optional warnings
      // for generated code.
      addBuildEntry(root, "src", "build/svr/gen", null, //$NON-NLS-1$ //$NON-NLS-2$
          kStandardExcludes);

      String[] componentBuildDirectoryList = componentBuildDirectories
          .getDirectoryScanner(getProject()).getIncludedDirectories();

      for (String directory : componentBuildDirectoryList) {

        addBuildEntry(root, "src", directory.replace("\\", "/"), //$NON-NLS-1$//$NON-NLS-2$
            null, kStandardExcludes);
      }
      
      // Compiled classes are attached to the generated source they came from, so the debugger can
      // show it.
      addBuildEntry(root, "lib", "build/svr/cls", "build/svr/gen", null); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$

      addBuildEntry(root, "lib", "build/svr/message/cls",
          "build/svr/message/gen", null); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

      addBuildEntry(root, "lib", "build/svr/events/cls",
          "build/svr/events/gen", null); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

      addBuildEntry(root, "lib", "build/svr/codetable/cls",
          "build/svr/codetable/gen", null); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

      // Paths are resolved against the directory of the output file, so the classpath file is
      // expected at the project root.
      if (new File(outputFile.getParentFile(), "build/svr/wsc/jav").exists()) {
        addBuildEntry(root, "lib", "build/svr/wsc/jav", null, null); //$NON-NLS-1$ //$NON-NLS-2$ 
      }

      if (new File(outputFile.getParentFile(), "build/svr/wsc2/jav").exists()) {
        addBuildEntry(root, "lib", "build/svr/wsc2/jav", null, null); //$NON-NLS-1$ //$NON-NLS-2$ 
      }

      root.addContent(new Comment("Norvora libraries"));

      String[] classPathEntriesList = classPathEntries.getDirectoryScanner(
          getProject()).getIncludedFiles();

      for (String file : classPathEntriesList) {

        // Entry files are parsed with all DTDs disallowed.
        SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();
        Document entryXml = builder.build(new File(classPathEntries.getDir(
            getProject()), file));
        Element entryRoot = entryXml.getRootElement();

        // The jar is expected at components/<name>/lib/<jar>, so its grandparent is the component
        // directory. For example, "components/core/lib/core.jar" gives the source directory
        // "components/core/source" and the component name "core".
        File jarFile = new File(outputFile.getParentFile(), entryRoot
            .getAttributeValue("path")); //$NON-NLS-1$
        File sourceDirectory = new File(jarFile.getParentFile().getParentFile(),
            "source"); //$NON-NLS-1$

        String componentName = sourceDirectory.getParentFile().getName();

        File sourceFile = new File(sourceDirectory, componentName
            + "_src.zip"); //$NON-NLS-1$

        boolean sourceExists = false;

        if (sourceFile.exists()) {
          entryRoot.setAttribute("sourcepath", "components/" + componentName //$NON-NLS-1$ //$NON-NLS-2$
              + "/source/" + componentName + "_src.zip"); //$NON-NLS-1$ //$NON-NLS-2$
          sourceExists = true;
        }

        if (!sourceExists) {
          // Fall back to the sample source, if the component has one.

          File sampleDirectory = new File(jarFile.getParentFile()
              .getParentFile(), "sample"); //$NON-NLS-1$
          File sampleFile = new File(sampleDirectory, "src.zip"); //$NON-NLS-1$

          if (sampleFile.exists()) {
            entryRoot.setAttribute("sourcepath", "components/" + componentName //$NON-NLS-1$ //$NON-NLS-2$
                + "/sample/src.zip"); //$NON-NLS-1$
          }
        }

        // The root element is detached from its parsed document so it can be moved under the new
        // classpath element.
        root.addContent(entryRoot.detach());
      }

      root.addContent(new Comment("Third-party libraries"));

      // The reference must point to an Ant Path, otherwise this cast fails. If setLibrariesRef was
      // never called, the call to list() throws NullPointerException.
      String[] librariesList = ((Path) libraries).list();

      for (String file : librariesList) {

        int ejbServerInt = file.indexOf("EJBServer" + File.separator); //$NON-NLS-1$

        if (!new File(file).exists()) {
          continue;
        }

        // A result of -1 means the path is not under EJBServer. A match at index 0 is also treated
        // this way, so such paths are written as given, with forward slashes.
        if (ejbServerInt < 1) {
          addEntry(root, "lib", file.replace(File.separator, "/")); //$NON-NLS-1$ //$NON-NLS-2$
        } else {

          // Adding 10 skips "EJBServer" (9 chars) plus a one-char separator. For example,
          // ".../EJBServer/components/core/lib/core.jar" becomes "components/core/lib/core.jar".
          String relativePath = file.substring(ejbServerInt + 10);

          if (relativePath.startsWith("components")) { //$NON-NLS-1$

            // Adding 11 skips "components" plus the separator. The next segment is the component
            // name.
            String componentsPath = relativePath.substring(11);
            String componentName = componentsPath.substring(0, componentsPath
                .indexOf(File.separator));

            File libDirectory = new File(file).getParentFile();

            // This skip avoids a duplicate entry only when the .classpathentry file sits next to
            // the jar.
            if (relativePath.endsWith(componentName + ".jar")) { //$NON-NLS-1$

              // A component jar that has a *.classpathentry file is
              // already added from that file above.

              File entryFile = new File(libDirectory, componentName
                  + ".classpathentry"); //$NON-NLS-1$

              if (entryFile.exists()) {
                continue;
              }
            }

            // "core_tests_SCM.jar" does not end with "core_SCM.jar", so the test jar never falls
            // into this branch.
            if (relativePath.endsWith(componentName + "_SCM.jar")) { //$NON-NLS-1$

              addEntry(root, "lib", //$NON-NLS-1$
                  relativePath.replace(File.separator, "/"), //$NON-NLS-1$
                  "components/" + componentName + "/source"); //$NON-NLS-1$//$NON-NLS-2$
              continue;
            }

            if (relativePath.endsWith(componentName + "_tests_SCM.jar")) { //$NON-NLS-1$

              addEntry(root, "lib", //$NON-NLS-1$
                  relativePath.replace(File.separator, "/"), //$NON-NLS-1$
                  "components/" + componentName + "/tests"); //$NON-NLS-1$//$NON-NLS-2$
              continue;
            }

            if (relativePath.endsWith(componentName + "_tests.jar")) { //$NON-NLS-1$

              addEntry(root, "lib", relativePath.replace( //$NON-NLS-1$
                  File.separator, "/"), //$NON-NLS-1$
                  "components/" + componentName + "/tests/" + componentName //$NON-NLS-1$//$NON-NLS-2$
                      + "_src.zip"); //$NON-NLS-1$
              continue;
            }

          }

          // Any other jar under EJBServer is added relative to it, without a source attachment.
          addEntry(root, "lib", relativePath.replace(File.separator, "/")); //$NON-NLS-1$ //$NON-NLS-2$

        }
      }

      String[] additionalLibrariesList = additionalLibraries
          .getDirectoryScanner(getProject()).getIncludedFiles();

      for (String file : additionalLibrariesList) {
        // Names are relative to the fileset's base directory and are written unchanged.
        addEntry(root, "lib", file.replace(File.separator, "/")); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // jeeJar must be set; it is always written as an absolute path.
      addEntry(root, "lib", jeeJar.getAbsolutePath().replace(File.separator, //$NON-NLS-1$
          "/")); //$NON-NLS-1$

      doc.addContent(root);

      String originalFile = null;

      // A missing file leaves originalFile null. equals then returns false, so the file is
      // written.
      if (outputFile.exists()) {
        originalFile = XMLUtil.getAsString(outputFile);
      }

      // only write the file when the xml data differs from its current content

      if (!XMLUtil.getAsString(doc).equals(originalFile)) {

        XMLUtil.saveXMLDocumentToFile(outputFile, doc);

      }

    } catch (JDOMException | IOException e) {
      // Parse and DOM failures stop the build.
      throw new BuildException(e);
    }

  }

  private void addEntry(Element root, String kind, String path) {
    addEntry(root, kind, path, null, null);
  }

  private void addEntry(Element root, String kind, String path,
      String sourcePath) {
    addEntry(root, kind, path, sourcePath, null);
  }

  /**
   * This adds a plain entry. addBuildEntry differs only in adding the ignore_optional_problems
   * attribute.
   */
  private void addEntry(Element root, String kind, String path,
      String sourcePath, String excluding) {

    Element entry = new Element("classpathentry"); //$NON-NLS-1$
    entry.setAttribute("kind", kind); //$NON-NLS-1$
    entry.setAttribute("path", path); //$NON-NLS-1$
    if (sourcePath != null) {
      entry.setAttribute("sourcepath", sourcePath); //$NON-NLS-1$
    }
    if (excluding != null) {
      entry.setAttribute("excluding", excluding); //$NON-NLS-1$
    }
    root.addContent(entry);
  }

  private void addBuildEntry(Element root, String kind, String path,
      String sourcePath, String excluding) {

    Element entry = new Element("classpathentry"); //$NON-NLS-1$
    entry.setAttribute("kind", kind); //$NON-NLS-1$
    entry.setAttribute("path", path); //$NON-NLS-1$
    if (sourcePath != null) {
      entry.setAttribute("sourcepath", sourcePath); //$NON-NLS-1$
    }
    if (excluding != null) {
      entry.setAttribute("excluding", excluding); //$NON-NLS-1$
    }
    
    Element attributes = new Element("attributes"); //$NON-NLS-1$
    Element attribute = new Element("attribute"); //$NON-NLS-1$
    attribute.setAttribute("name", "ignore_optional_problems"); //$NON-NLS-1$ //$NON-NLS-2$
    attribute.setAttribute("value", "true"); //$NON-NLS-1$ //$NON-NLS-2$
    attributes.addContent(attribute);
    
    entry.addContent(attributes);

    root.addContent(entry);
  }

  /**
   * Set the "<code>refid</code>" reference to the base source directory.
   * 
   * @param r    The <code>Reference</code> (i.e. set) of source directories
   */
  public void setSourceDirRef(Reference r) {
    sourceDirectories.setRefid(r);
  }

  /**
   * Set the "<code>refid</code>" reference to the base test directory.
   * 
   * @param r    The <code>Reference</code> (i.e. set) of test directories
   */
  public void setTestDirRef(Reference r) {
    testDirectories.setRefid(r);
  }

  /**
   * Set the "<code>refid</code>" reference to the classpath entry files.
   * 
   * @param r    The <code>Reference</code> (i.e. set) of classpath entry files
   */
  public void setClassPathEntriesRef(Reference r) {
    classPathEntries.setRefid(r);
  }

  /**
   * Set the "<code>refid</code>" reference to other libraries.
   * 
   * @param r    The <code>Reference</code> (i.e. path) of jar files
   */
  public void setLibrariesRef(Reference r) {
    // The referenced object is fetched here, so the reference must already resolve when the
    // attribute is set.
    libraries = r.getReferencedObject();
  }

  /**
   * Set the "<code>refid</code>" reference to additional libraries.
   * 
   * @param r    The <code>Reference</code> (i.e. set) of jar files
   */
  public void setAdditionalLibrariesRef(Reference r) {
    additionalLibraries.setRefid(r);
  }

  /**
   * Set the "<code>refid</code>" reference to the component build directories.
   * 
   * @param r    The <code>Reference</code> (i.e. set) of build directories
   */
  public void setComponentBuildDirectoriesRef(Reference r) {
    componentBuildDirectories.setRefid(r);
  }

  /**
   * Set the output file of this task.
   * 
   * @param f    The target file
   */
  public void setClasspathFile(File f) {
    outputFile = f;
  }

  /**
   *  Sets the j2ee jar.
   *  
   *  @param f The j2ee jar to set.
   */
  public void setJ2eeJar(File f) {
    jeeJar = f;
  }

  /**
   * Sets the list of components that are available as source
   * for searching and viewing. 
   * This method parses the file received as a parameter and adds each of its
   * component entries to the list of visible components.
   * @param f The file containing the list of components.
   */
  public void setVisibleSource(File f) {
    // Lines are appended, so setting the attribute twice merges both lists.
    parseFile(f, visibleSourceComponents);
    visibleSourceFile = f;
  }

  /**
   * Sets the list of components that are available as tests
   * for searching and viewing. 
   * This method parses the file received as a parameter and adds each of its
   * component entries to the list of visible components.
   * @param f The file containing the list of components.
   */
  public void setVisibleTest(File f) {
    parseFile(f, visibleTestComponents);
    visibleTestFile = f;
  }

  // Parses the file received from the File object and adds each of its
  // non-blank lines as an entry in the List of components.
  private void parseFile(File properties, List<String> container) {

    String line;

    // A missing or zero-length file adds nothing. The caller still records the file, and its
    // existence alone decides filtering.
    if (!properties.exists() || properties.length() <= 0) {
      // the file does not exist or is empty, nothing to read
      return;
    }

    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(
          new FileInputStream(properties), "UTF-8")); //$NON-NLS-1$

      while ((line = br.readLine()) != null) {
        // Entries are trimmed and must match a directory's first segment exactly, including case.
        if (!line.trim().isEmpty()) {
          container.add(line.trim());
        }
      }
      br.close();
    } catch (FileNotFoundException e) {
      throw new BuildException(e);
    } catch (IOException e) {
      throw new BuildException(e);
    }

  }

}
