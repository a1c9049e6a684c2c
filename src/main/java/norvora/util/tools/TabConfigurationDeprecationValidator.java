package norvora.util.tools;

import norvora.util.common.util.deprecation.DeprecationException;
import norvora.util.common.util.deprecation.DeprecationUtils;
import norvora.util.resources.Configuration;
import norvora.util.resources.XMLParserCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reports UIM pages referenced in tab configuration files that are deprecated.
 */
public class TabConfigurationDeprecationValidator extends Task {

  /**
   * This task's parser, replaced with a new parser at the start of every execute.
   */
  private SAXParser parser;

  private FileSet fileset;

  /**
   *  Tab configuration files to process.
   */
  public void addFileset(final FileSet f) {
    this.fileset = f;
  }

  @Override
  public void execute() {
    if (!isDeprecationReportingEnabled()) {
      return;
    }
    // Missing deprecation data only prints a warning and skips validation. It does not fail the
    // build.
    if (!isClientBuilt()) {
      System.out
          .println("Warning: The client has not been built and therefore it cannot be determined "
              + "if UIM pages referenced are deprecated.");      
      return;
    }

    // addFileset must have been called before execute.
    final String[] fileNames = fileset.getDirectoryScanner(getProject())
        .getIncludedFiles();
    final File inDir = fileset.getDir(getProject());
    final SAXParserFactory factory = XMLParserCache.getSAXParserFactory();    
    try {
      parser = factory.newSAXParser();
    } catch (final Exception e) {
      throw new BuildException(e);
    }
    for (final String fileName : fileNames) {
      final File currentFile = new File(inDir, fileName);
      
      try {
        processTabConfigurationFile(currentFile);
      } catch (Exception e) {
        throw new BuildException("Error validating tab configuration file '"
            + currentFile.toString() + "' for deprecation.", e);
      }
    }
  }
  
  private void processTabConfigurationFile(final File currentFile)
      throws SAXException, IOException, ParserConfigurationException, DeprecationException {
    
    final SaxHandler saxHandler = new SaxHandler();
    
    parser.parse(currentFile, saxHandler);
    
    for (final PageIDReference pageIDReference : saxHandler.getPageIDReferences()) {
      // Deprecation details are fetched twice for a deprecated page: once for the flag and once
      // for the message. A failure in the second fetch is wrapped per file in execute.
      if (uimPageIsDeprecated(pageIDReference.getPageId())) {
        displayUimPageDeprecationComment(currentFile, pageIDReference.getPageId(),
            pageIDReference.getLineNumber(), DeprecationUtils.getUIMDeprecationDetails(
                pageIDReference.getPageId()).getDeprecationMessage());
      }
    }   
  }
  
  private void displayUimPageDeprecationComment(final File currentFile, final String pageID,
      final int lineNumber, final String deprecationComment) {
    System.out.println(currentFile.toString() + ":" + lineNumber
        + " warning: [deprecation] UIM " + pageID + " has been deprecated. [deprecation comment] "
        + deprecationComment);
  }
  
  private boolean uimPageIsDeprecated(final String pageID) {
    boolean result = false;
  
    try {
      result = DeprecationUtils.getUIMDeprecationDetails(pageID).isDeprecated(); 
    } catch(final DeprecationException e) {
      throw new BuildException("Error accessing deprecation information about UIM page with page-id='"
          + pageID + "'.", e);
    }
    
    return result;
  }

  /**
   * Checks whether the client has been built.
   * If the client has not been built then the deprecation information
   * cannot be obtained. Deprecation reporting can be enabled or
   * disabled through the property called norvora.deprecation.reporting.
   * If it does not exist then deprecation reporting is enabled by default.
   * 
   * @return False if deprecation reporting is enabled and the deprecation
   *         information cannot be obtained because the client has not been
   *         built. Otherwise, return true.
   */
  public boolean isClientBuilt() {
    boolean answer = true;

    // When reporting is disabled, no probe is made and the client counts as built.
    if (isDeprecationReportingEnabled()) {
      try {

        // an empty page id only probes whether deprecation information is
        // available; the result itself is not needed
        DeprecationUtils.getUIMDeprecationDetails("");
      } catch (final DeprecationException e) {
        answer = false;
      }
    }
    return answer;
  }

  /** @return - true if deprecation reporting is enabled else return false.
   * If deprecation property is not found then it is assumed that deprecation
   * reporting is enabled. */
  private boolean isDeprecationReportingEnabled() {
    final String propertyValue = Configuration
        .getStaticProperty("norvora.deprecation.reporting");
    if (propertyValue == null) {
      return true;
    } else {
      // Only "true", in any case, enables reporting. Any other value disables it.
      return Boolean.valueOf(propertyValue);
    }
  }

  private static final class PageIDReference {
    
    private final String pageID;
    
    private final int lineNumber;
    
    public PageIDReference(final String pageID, final int lineNumber) {
      this.pageID = pageID;
      this.lineNumber = lineNumber;
    }
    
    public String getPageId() {
      return this.pageID;
    }
    
    public int getLineNumber() {
      return this.lineNumber;
    }
  }

  /** Collects page id references and their line numbers. */
  static class SaxHandler extends DefaultHandler {

    private final static String kPageID = "page-id";
    
    private final static String kDefaultPageID = "default-page-id";
    
    private final static String kDefaultSearchPage = "default-search-page";
    
    private final List<PageIDReference> pageIDReferences = new ArrayList<PageIDReference>();
    
    private Locator locator;
    
    public void setDocumentLocator(final Locator locator) {
      // The SAX parser supplies the locator before element events, which startElement relies on.
      super.setDocumentLocator(locator);
      this.locator = locator;
    }
    
    public void startElement(final String uri, final String localName, final String qName,
        final Attributes attrs) throws SAXException {
      String attributeName;
      
      for (int i = 0; i < attrs.getLength(); i++) {
        // Any element is checked. Attribute names are trimmed and compared ignoring case.
        attributeName = attrs.getQName(i).trim();
        
        if (attributeName.equalsIgnoreCase(kPageID) || attributeName.equalsIgnoreCase(kDefaultPageID)
            || attributeName.equalsIgnoreCase(kDefaultSearchPage)) {
          
          // The line number is the one the locator reports for the start tag, which may differ
          // from the attribute's own line.
          pageIDReferences.add(new PageIDReference(attrs.getValue(i), locator.getLineNumber()));
        }
      }
    }
    
    public List<PageIDReference> getPageIDReferences() {
      return pageIDReferences;
    }
  }  
}
