package norvora.util.resources;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jdom2.input.SAXBuilder;
import org.xml.sax.SAXException;

/**
 * The XML parsers of the tools. The factories are shared; each call gives a
 * new parser, since parsers are not thread-safe.
 */
public final class XMLParserCache {

  /** The feature that makes a parser refuse any DTD. */
  private static final String kDisallowDoctype =
    "http://apache.org/xml/features/disallow-doctype-decl";

  /** The shared DOM factory. */
  private static final DocumentBuilderFactory kDocumentBuilderFactory =
    DocumentBuilderFactory.newInstance();

  /** The shared SAX factory. */
  private static final SAXParserFactory kSAXParserFactory = SAXParserFactory.newInstance();

  /**
   * Hidden constructor.
   */
  private XMLParserCache() {
  }

  /**
   * Returns a JDOM builder that refuses any document with a DTD.
   *
   * @return the builder
   */
  public static SAXBuilder getSAXBuilderDisallowAllDTD() {
    final SAXBuilder builder = new SAXBuilder();
    builder.setFeature(kDisallowDoctype, true);
    return builder;
  }

  /**
   * Returns a JDOM builder.
   *
   * @return the builder
   */
  public static SAXBuilder getSAXBuilder() {
    return new SAXBuilder();
  }

  /**
   * Returns a DOM document builder.
   *
   * @return the builder
   */
  public static DocumentBuilder getDocumentBuilder() {
    try {
      return kDocumentBuilderFactory.newDocumentBuilder();
    } catch (final ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns the shared SAX parser factory.
   *
   * @return the factory
   */
  public static SAXParserFactory getSAXParserFactory() {
    return kSAXParserFactory;
  }

  /**
   * Returns a SAX parser.
   *
   * @return the parser
   */
  public static SAXParser getSAXParser() {
    try {
      return kSAXParserFactory.newSAXParser();
    } catch (final ParserConfigurationException | SAXException e) {
      throw new IllegalStateException(e);
    }
  }
}
