package norvora.util.tools.datamanager;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import norvora.util.resources.XMLParserCache;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Turns an XML DDL file into SQL.
 */
class ProcessXMLFile extends DataManager {

  /**
   * Reads an XML DDL file and processes its sections.
   *
   * @param xmlFile
   *          the XML DDL file
   * @param baseLocation
   *          the base of its configuration entry
   */
  public void handleXMLFile(final File xmlFile, final String baseLocation) {
    try {
      execute(XMLParserCache.getSAXBuilderDisallowAllDTD().build(xmlFile).getRootElement());
    } catch (final JDOMException | IOException e) {
      throw new BuildException(xmlFile.getPath() + " is not well-formed " + e.getMessage(), e);
    }
  }

  /**
   * Processes the sections of an XML DDL file.
   *
   * @param root
   *          the file's root
   * @throws IOException
   *           if the output script cannot be written
   */
  public void execute(final Element root) throws IOException {
  }
}
