package norvora.util.tools.emx2xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A DOM element as the model files are read and built. Names and values set
 * here are interned, since model files repeat them very often.
 */
final class XMLElement {

  /** The element. */
  private final Element element;

  /**
   * Wraps an element.
   *
   * @param element
   *          the element
   */
  XMLElement(final Element element) {
    this.element = element;
  }

  /**
   * Creates the document element.
   *
   * @param doc
   *          an empty document
   * @param name
   *          the element's name
   * @return the document element
   */
  static XMLElement appendDocumentElement(final Document doc, final String name) {
    final Element root = doc.createElement(name.intern());
    doc.appendChild(root);
    return new XMLElement(root);
  }

  /**
   * Appends a child element.
   *
   * @param name
   *          the child's name
   * @return the child
   */
  XMLElement appendNewChild(final String name) {
    final Element child = element.getOwnerDocument().createElement(name.intern());
    element.appendChild(child);
    return new XMLElement(child);
  }

  /**
   * Sets an attribute.
   *
   * @param name
   *          its name
   * @param value
   *          its value
   */
  void setAttribute(final String name, final String value) {
    element.setAttribute(name.intern(), value.intern());
  }

  /**
   * Appends a text child.
   *
   * @param text
   *          the text
   */
  void createTextChildOf(final String text) {
    element.appendChild(element.getOwnerDocument().createTextNode(text));
  }

  /**
   * @return the element's name
   */
  String getTagName() {
    return element.getTagName();
  }

  /**
   * Returns the child elements of a name; the iterator's <code>remove</code>
   * removes the last one given from the tree.
   *
   * @param name
   *          the name; null for all child elements
   * @return the child elements, in document order
   */
  Iterable<XMLElement> children(final String name) {
    final List<XMLElement> children = new ArrayList<XMLElement>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
        children.add(new XMLElement((Element) n));
      }
    }
    return () -> new Iterator<XMLElement>() {
      private final Iterator<XMLElement> iter = children.iterator();

      private XMLElement last;

      @Override
      public boolean hasNext() {
        return iter.hasNext();
      }

      @Override
      public XMLElement next() {
        last = iter.next();
        return last;
      }

      @Override
      public void remove() {
        iter.remove();
        element.removeChild(last.element);
      }
    };
  }

  /**
   * @return the names of the element's attributes
   */
  Iterable<String> getAttributeNames() {
    final NamedNodeMap attributes = element.getAttributes();
    final List<String> names = new ArrayList<String>();
    for (int i = 0; i < attributes.getLength(); i++) {
      names.add(attributes.item(i).getNodeName());
    }
    return names;
  }

  /**
   * @param name
   *          an attribute name
   * @return its value; null if the element has no such attribute
   */
  String getAttribute(final String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  /**
   * @return the text of the element and its descendants
   */
  String getTextContent() {
    return element.getTextContent();
  }

  /**
   * @return the element's name and attributes
   */
  @Override
  public String toString() {
    final StringBuilder s = new StringBuilder("<").append(getTagName());
    for (final String name : getAttributeNames()) {
      s.append(' ').append(name).append("=\"").append(getAttribute(name)).append('"');
    }
    return s.append('>').toString();
  }
}
