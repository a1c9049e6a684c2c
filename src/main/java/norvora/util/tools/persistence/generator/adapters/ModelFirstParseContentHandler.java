package norvora.util.tools.persistence.generator.adapters;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The content handler of the first parse of the model. It registers the
 * model's packages with their code packages, and hands the events of each
 * entity class, from its start, to a new {@link Entity} until the entity
 * clears the handler.
 */
final class ModelFirstParseContentHandler extends DefaultHandler {

  /**
   * The handler of the entity being parsed, or null outside an entity.
   */
  private static DefaultHandler stClassHandler;

  /**
   * The packages being parsed, the innermost first.
   */
  private final Deque<ModelPackage> packages = new ArrayDeque<ModelPackage>();

  /**
   * Ends the hand-over of events to the current entity.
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

    if (stClassHandler == null) {
      if ("PACKAGE".equals(localName)) {
        packages.push(new ModelPackage(attributes.getValue("QUALIFIEDNAME")));
      } else if ("PACKAGE.OPTION".equals(localName)
          && "CODE_PACKAGE".equals(attributes.getValue("NAME"))) {
        packages.peek().setCodePackage(attributes.getValue("VALUE"));
      } else if ("CLASS".equals(localName)
          && "entity".equals(attributes.getValue("STEREOTYPE"))) {
        stClassHandler = new Entity();
      }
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
    } else if ("PACKAGE".equals(localName)) {
      packages.pop();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void characters(final char[] ch, final int start, final int length)
      throws SAXException {

    if (stClassHandler != null) {
      stClassHandler.characters(ch, start, length);
    }
  }
}
