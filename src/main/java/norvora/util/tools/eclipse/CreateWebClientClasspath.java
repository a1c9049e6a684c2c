package norvora.util.tools.eclipse;

import org.jdom2.Comment;
import org.jdom2.Document;
import org.jdom2.Element;
import norvora.util.resources.XMLUtil;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Reference;

/**
 * Generates a .classpath file for one of the client projects.
 */
public class CreateWebClientClasspath extends Task {

  private final FileSet libraries;

  private String componentOrder;

  private File outputFile;

  private File jeeJar;

  private File clientDir;

  /**
   * Public construction of an instance of the 
   * CreateWebClientClasspath class.
   */
  public CreateWebClientClasspath() {
    libraries = new FileSet();
  }

  /**
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() throws BuildException {

    // nothing to do when the client dir has no components directory
    if (!new File(clientDir, "components").exists()) { //$NON-NLS-1$
      return;
    }

    Document doc = new Document();
    Element root = new Element("classpath"); //$NON-NLS-1$

    root.addContent(new Comment("Javasource directories")); //$NON-NLS-1$

    // Appending ",core" makes core always come last. If core is also listed in the order, it is
    // skipped there. Empty tokens are dropped by StringTokenizer. If no order was set, the string
    // starts with "null", which is checked like any other component name.
    StringTokenizer st = new StringTokenizer(componentOrder + ",core", ","); //$NON-NLS-1$//$NON-NLS-2$

    while (st.hasMoreTokens()) {

      // Trimming lets the order be written as "a, b".
      String component = st.nextToken().trim();

      // Components without a javasource folder are skipped, so unknown names add nothing.
      if (!("core".equals(component) && st.hasMoreTokens())
          && new File(clientDir, "components/" + component + "/javasource") //$NON-NLS-1$ //$NON-NLS-2$
          .exists()) {
        addEntry(root, "src", "components/" + component + "/javasource"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }

    // The project's own JavaSource comes after all component sources.
    if (new File(clientDir, "JavaSource").exists()) {
      addEntry(root, "src", "JavaSource"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    root.addContent(new Comment("Libraries")); //$NON-NLS-1$

    String[] librariesList = libraries.getDirectoryScanner(getProject())
        .getIncludedFiles();

    for (String file : librariesList) {
      // The "components/" prefix assumes the fileset's base directory is clientDir/components.
      addEntry(root, "lib", "components/" + file.replace(File.separator, //$NON-NLS-1$
          "/")); //$NON-NLS-1$
    }

    root.addContent(new Comment("Common contents")); //$NON-NLS-1$
    addEntry(root, "lib", "WebContent/WEB-INF/lib/message_properties.jar"); //$NON-NLS-1$ //$NON-NLS-2$
    addEntry(root, "lib", "WebContent/WEB-INF/lib/struts-actions.jar"); //$NON-NLS-1$ //$NON-NLS-2$
    addEntry(root, "lib", "WebContent/WEB-INF/lib/text-helpers.jar"); //$NON-NLS-1$ //$NON-NLS-2$
    addEntry(root, "lib", "WebContent/WEB-INF/lib/client-config-files.jar"); //$NON-NLS-1$ //$NON-NLS-2$
    // jeeJar must be set; it is written as an absolute path.
    addEntry(root, "lib", jeeJar.getAbsolutePath().replace(File.separator, //$NON-NLS-1$
        "/")); //$NON-NLS-1$

    // The work folder compiles into itself through its own output attribute, not the default
    // output folder.
    addEntry(root, "src", "work", "work"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
    // The leading slash refers to another workspace project.
    addEntry(root, "src", "/NorvoraCDEJ"); //$NON-NLS-1$ //$NON-NLS-2$
    addEntry(root, "output", "WebContent/WEB-INF/classes"); //$NON-NLS-1$ //$NON-NLS-2$

    doc.addContent(root);

    String originalFile = null;

    // A missing file leaves originalFile null, so the comparison below always writes.
    if (outputFile.exists()) {
      originalFile = XMLUtil.getAsString(outputFile);
    }

    // only write the file when the xml data differs from its current content
    if (!XMLUtil.getAsString(doc).equals(originalFile)) {
      XMLUtil.saveXMLDocumentToFile(outputFile, doc);
    }
  }

  private void addEntry(Element root, String kind, String path) {
    addEntry(root, kind, path, null);
  }

  private void addEntry(Element root, String kind, String path, String output) {

    Element entry = new Element("classpathentry"); //$NON-NLS-1$
    entry.setAttribute("kind", kind); //$NON-NLS-1$
    entry.setAttribute("path", path); //$NON-NLS-1$
    if (output != null) {
      entry.setAttribute("output", output); //$NON-NLS-1$
    }
    root.addContent(entry);
  }

  /**
   * Sets the "<code>refid</code>" reference to other libraries.
   * 
   * @param r    The <code>Reference</code> (i.e. set) of jar files
   */
  public void setLibrariesRef(Reference r) {
    libraries.setRefid(r);
  }

  /**
   * Set the order in which the components will appear in the classpath.
   * 
   * @param order    A comma-delimited list of component names
   */
  public void setComponentOrder(String order) {
    componentOrder = order;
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
   *  Sets the client directory.
   *  
   *  @param f The client directory to set.
   */
  public void setClientDir(File f) {
    clientDir = f;
  }
}
