package norvora.util.tools.persistence.generator.adapters;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The content handler of the second parse of the model. It creates a
 * {@link Struct} for each struct class of the model and hands it the events
 * of the class until the struct clears the handler.
 */
final class ModelSecondParseContentHandler extends DefaultHandler {

  /**
   * The struct being parsed, or null outside a struct.
   */
  private static DefaultHandler stClassHandler;

  /**
   * Ends the hand-over of events to the current struct.
   */
  static void clearHandler() {
    stClassHandler = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement(final String uri, final String localName,
      final String qName, final Attributes attributes) throws SAXException {

    if (stClassHandler == null && "CLASS".equals(localName)
        && "struct".equals(attributes.getValue("STEREOTYPE"))) {
      final String name = attributes.getValue("NAME");
      final String qualifiedName = attributes.getValue("QUALIFIEDNAME");
      stClassHandler = new Struct(name, ModelPackage.qualify(ModelPackage
          .getPackageForQualifiedName(qualifiedName).getCodePackage(), name),
          qualifiedName);
    }
    if (stClassHandler != null) {
      stClassHandler.startElement(uri, localName, qName, attributes);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement(final String uri, final String localName,
      final String qName) throws SAXException {

    if (stClassHandler != null) {
      stClassHandler.endElement(uri, localName, qName);
    }
  }
}
