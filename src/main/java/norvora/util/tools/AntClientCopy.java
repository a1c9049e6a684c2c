package norvora.util.tools;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import norvora.util.common.ClientDefaultProperties;
import norvora.util.resources.StringUtil;
import norvora.util.resources.XMLParserCache;
import norvora.util.tools.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;

/**
 *
 * Task for determining component list and copying files to appropriate locations on client
 * in order to pack into EAR files
 */
public class AntClientCopy extends Task {

  /** the output directory */
  private File outdir;

  /** the ear packaging metadata */
  private File deploymentconfig;

  /** the location of the client in the build dir for this product */
  private File clientdir;
  
  /** the supported locales for this build */
  private String locales;
  
  /** Temporary buffer used for unit testing */
  private StringBuffer testOutputBuffer;

  private static final String kComponents = "components";

  /**
   * Constructor
   */
  public AntClientCopy() {
    super();
  }
  
 
  /**
   * Constructor used for unit testing
   */
  public AntClientCopy(StringBuffer outputBuffer) {
    super();
    this.testOutputBuffer = outputBuffer;
  }
  

  /**
   * {@inheritDoc}
   */
  public void execute() throws BuildException {
    // All four attributes are mandatory. Checking them up front means no copy starts with a
    // partial configuration.
    if (outdir == null) {
      throw new BuildException("outdir attribute required");
    }
    if (deploymentconfig == null) {
      throw new BuildException("deploymentconfig attribute required");
    }
    if (clientdir == null) {
      throw new BuildException("clientdir attribute required");
    }
    if (locales == null) {
      throw new BuildException("locales attribute required");
    }
  
    try {
      // The deployment configuration is parsed with a builder that disallows all DTDs.
      final SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();
      final Document earConfigXml = builder.build(deploymentconfig);
      final Element root = earConfigXml.getRootElement();
      final List<Element> earList = root.getChildren();
      
      final File componentsDir = new File(clientdir, kComponents);
      
      // count requireServer=true in the deployment configuration
      int requireServerCount = 0;
      for (final Element ear : earList) {
        final String requireServer = ear.getAttributeValue("requireServer");
        // Boolean.valueOf treats only "true", in any case, as true. The whole list is counted
        // before any ear is processed because every ear's properties file needs to know whether
        // more than one ear requires a server.
        if (requireServer != null && Boolean.valueOf(requireServer)) {
          requireServerCount++;
        }
      }
      final boolean isMultipleServerEntries = (requireServerCount > 1);
      
      // get the list of components for each ear
      for (final Element ear : earList) {       

        final StringBuffer componentOrder = new StringBuffer();
        // The components text is a comma-separated list. Each token is trimmed below.
        final String componentsList = ear.getChild(kComponents).getText();       

        // get ear name
        final String moduleName = ear.getAttributeValue("name");

        // if not found in list, add core 
        if (!Arrays.asList(componentsList.trim().split("\\s*,\\s*")).contains("core")) {
          callCopyCDEJProps(
              new File(outdir, moduleName + File.separator + kComponents),
              componentsDir, "core");
          callCopyJavaScriptProps( 
              new File(outdir, moduleName + File.separator + kComponents),
              componentsDir, "core");
        }
        
        // need to copy all properties within each component listed
        final StringBuffer pattern = new StringBuffer();
        StringTokenizer st = new StringTokenizer(componentsList, ",");
        while (st.hasMoreTokens()) {
          String token = st.nextToken().trim();          
          pattern.append(token);
          pattern.append("/**");
          pattern.append(",");
          
          // copy pure localised dirs
          final StringTokenizer stLocales = new StringTokenizer(locales, ",");
          while (stLocales.hasMoreTokens()) {
            String locale = stLocales.nextToken().trim();
            String directoryName = token + "_" + locale;
            if (new File(componentsDir, directoryName).exists()) {
              pattern.append(directoryName);
              pattern.append("/**");
              pattern.append(",");
            }
            // copy global locale files if they exist
            // looking for variants against en_GB etc
            final int countrySepIndex = locale.indexOf("_");
            // Only locales with a country part, such as en_GB, also try the language-only folder
            // (foo_en). A plain "en" is already covered by the check above.
            if (countrySepIndex > 0) {
              directoryName = token + "_"
                  + locale.substring(0, countrySepIndex);
              if (new File(componentsDir, directoryName).exists()) {
                pattern.append(directoryName);
                pattern.append("/**");
                pattern.append(",");
              }
            }
          }
          
          // don't include core in the component order
          if (!"core".equals(token)) {
            componentOrder.append(token);
            componentOrder.append(",");
          } 
        }

        // copy components into the ear staging area
        if (!pattern.toString().isEmpty()) {
          callCopyDir(new File(outdir, moduleName + File.separator
              + kComponents), componentsDir, pattern.toString());
        }
        
        // copy the javasource in
        callCopyDir(new File(outdir, moduleName), clientdir,
            "JavaSource/**");

        // produce the deployment.properties file
        final StringBuffer outputFileContents = new StringBuffer();
        outputFileContents.append("ear.name=" + moduleName + "\n");
        outputFileContents.append("ear.context.root="
            + ear.getChild("context-root").getText() + "\n");

          // if custom web.xml specified
        final Element customWebXMLElement = ear
            .getChild("custom-web-xml");
        if (customWebXMLElement != null) {
          outputFileContents.append("ear.custom.web.xml="
              + StringUtil.replace(customWebXMLElement.getText(), "\\", "/")
              + "\n");
        }

        final String requireServer = ear.getAttributeValue("requireServer");
        if (requireServer != null && Boolean.valueOf(requireServer)) {
          outputFileContents.append("ear.requireServer=true" + "\n");
        }

        // This line is written for every ear, including ears that do not require a server
        // themselves.
        if (isMultipleServerEntries) {
          outputFileContents.append("ear.multi.requireServer=true" + "\n");
        }        
        
        if (!StringUtil.isNullOrEmpty(componentOrder.toString())) {
          // Drops the trailing comma, so "a,b," becomes "a,b".
          outputFileContents.append("ear.component.order="
              + componentOrder.substring(0, componentOrder.length() - 1)
              + "\n");
        }
        
        // Save for unit testing
        if (testOutputBuffer != null) {
          testOutputBuffer.append(outputFileContents);
          testOutputBuffer.append("\n");
        }
        else {
        
          // write out the file to the ear build area as deployment.properties
          FileUtils.writeFile(outputFileContents.toString(), new File(
            outdir, moduleName + File.separator + "deployment.properties"));
        }
      }
    } catch (final JDOMException | IOException e) {
      // Parse errors surface as a BuildException that carries only the message.
      throw (new BuildException(e.getMessage()));
    }
  }

  /**
   * Call the copy dir to copy the CDEJProperties that follow a 
   * well-defined convention into the parent space
   * 
   * @param outputFile output directory
   * @param inputFile  input directory
   * @param component  the component to copy
   */
  private void callCopyCDEJProps(final File outputFile, final File inputFile,
      final String component) throws BuildException {
    
    final StringBuffer pattern = new StringBuffer();

    for (int i = 0; i < ClientDefaultProperties.getFileList().length; i++) {

      String fileName = ClientDefaultProperties.getFileList()[i];
      
      pattern.append(component);
      pattern.append("/**/");
      pattern.append(fileName);
      pattern.append("Default*.properties");
      pattern.append(",");
      
      StringTokenizer stLocales = new StringTokenizer(locales, ",");
      while (stLocales.hasMoreTokens()) {
        String locale = stLocales.nextToken().trim();
        String directoryName = component + "_" + locale;
        if (new File(inputFile, directoryName).exists()) {
          pattern.append(directoryName);
          pattern.append("/**/");
          pattern.append(fileName);
          pattern.append("Default*.properties");
          pattern.append(",");
        }
        // copy global locale files if they exist
        // looking for variants against en_GB etc
        int countrySepIndex = locale.indexOf("_");
        if (countrySepIndex > 0) {
          directoryName = component + "_" + locale.substring(0, countrySepIndex);
          if (new File(inputFile, directoryName).exists()) {
            pattern.append(directoryName);
            pattern.append("/**/");
            pattern.append(fileName);
            pattern.append("Default*.properties");
            pattern.append(",");
          }
        }
      }
    }
    
    if (!pattern.toString().isEmpty()) {
      callCopyDir(outputFile, inputFile, pattern.toString());
    } 
  }  
  
  /**
   * Call the copy dir to copy the JavaScript Properties that follow a 
   * well-defined convention into the parent space
   * 
   * @param outputFile output directory
   * @param inputFile  input directory
   * @param component  the component to copy
   */
  private void callCopyJavaScriptProps(final File outputFile, 
      final File inputFile, final String component) throws BuildException {
    
    final StringBuffer pattern = new StringBuffer();
   
    final StringTokenizer stLocales = new StringTokenizer(locales, ",");
    while (stLocales.hasMoreTokens()) {
      final String locale = stLocales.nextToken().trim();
      final String directoryName = component + "_" + locale;
      if (new File(inputFile, directoryName).exists()) {
        pattern.append(directoryName);
        pattern.append("/**/");
        pattern.append("*.js_*.properties");
        pattern.append(",");
      }
    }

    if (!pattern.toString().isEmpty())  {
      callCopyDir(outputFile, inputFile, pattern.toString());
    } 
  }
  
  /**
   * Call the copy dir to copy the file in
   * 
   * @param outputFile output directory
   * @param inputFile  input directory
   * @param pattern    the file pattern to copy
   */
  private void callCopyDir(final File outputFile, final File inputFile,
      final String pattern) throws BuildException {

    // Save for unit testing
    if (testOutputBuffer != null) {
      // Test mode records only the last name of the target directory and the pattern, one line per
      // copy.
      testOutputBuffer.append(outputFile.getName());
      testOutputBuffer.append(",");
      testOutputBuffer.append(pattern);
      testOutputBuffer.append("\n");
    } else {
      Copy copy = new Copy();
      copy.setProject(getProject());
      copy.setTaskName("copy");
      copy.setTodir(outputFile);

      FileSet fsFrom = new FileSet();
      // The includes value is comma-separated, so one FileSet carries every pattern built by the
      // caller.
      fsFrom.setIncludes(pattern);
      fsFrom.setDir(inputFile);
      copy.addFileset(fsFrom);
      copy.execute();
    }
  }  

  /**
   * Setter for the output directory
   * 
   * @param outDirectory output directory
   */
  public void setOutdir(final File outDirectory) {
    this.outdir = outDirectory;
  }

  /**
   * Setter for the deployment configuration file
   * 
   * @param deploymentConfig the file
   */
  public void setDeploymentconfig(final File deploymentConfig) {
    this.deploymentconfig = deploymentConfig;
  }

  /**
   * Setter for the client area
   * 
   * @param clientDir the client area as a file object
   */
  public void setClientdir(final File clientDir) {
    this.clientdir = clientDir;
  }
  
  /**
   * Setter for the locales
   * 
   * @param locales the locales for this product
   */
  public void setLocales(final String locales) {
    this.locales = locales;
  }
}
