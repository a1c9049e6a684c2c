package norvora.util.tools.util;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Helpers of the tools that read and merge XML files.
 */
public final class MergeUtilities {

  /**
   * Hidden constructor.
   */
  private MergeUtilities() {
  }

  /**
   * Validates an XML file against an XML schema.
   *
   * @param xmlFile
   *          the XML file
   * @param xsdFile
   *          the schema
   * @throws SAXException
   *           if the file is not valid, naming the file and the fault
   * @throws IOException
   *           if either file cannot be read
   */
  public static void validateFile(final File xmlFile, final File xsdFile)
    throws SAXException, IOException {
    try {
      SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
        .newSchema(xsdFile).newValidator().validate(new StreamSource(xmlFile));
    } catch (final SAXException e) {
      throw new SAXException(xmlFile + " is not valid: " + e.getMessage(), e);
    }
  }
}
