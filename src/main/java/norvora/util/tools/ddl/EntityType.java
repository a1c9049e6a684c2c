package norvora.util.tools.ddl;

import norvora.common.util.xml.dom.DOMException;
import norvora.common.util.xml.dom.Document;
import norvora.common.util.xml.dom.Element;
import norvora.common.util.xml.dom.xpath.XPath;

/**
 * The type entity.
 */
public class EntityType extends DDLType {

  /**
   * {@inheritDoc}
   */
  @Override
  String getFileName() {

    return "Merged_Tables.xml";

  }

  /**
   * {@inheritDoc}
   */
  @Override
  void merge(Document newDocument, String childName) throws DOMException {

    // The first document is taken whole, so duplicate tables within it are not removed.
    if (document == null) {
      document = new Document();
      document.setRootElement(newDocument.detachRootElement());
      return;
    }

    XPath xpath = new XPath("//" + childName); //$NON-NLS-1$
    Element locationToAddFrom = (Element) xpath.selectSingleDOMNode(newDocument
      .getRootElement());
    Element locationToAddTo = (Element) xpath.selectSingleDOMNode(document
      .getRootElement());

    // Only add entities whose table name is not already present; entities
    // merged earlier take precedence.
    for (Object child : locationToAddFrom.getChildren()) {
      Element childElement = (Element) child;

      // The search covers the accumulated document, including clones added earlier in this loop.
      // Duplicates within one later file therefore also keep only their first entry.
      xpath = new XPath("//entity[@tablename='" //$NON-NLS-1$
        + childElement.getAttributeValue("tablename") + "']"); //$NON-NLS-1$ //$NON-NLS-2$

      if (xpath.selectSingleDOMNode(locationToAddTo) == null) {
        locationToAddTo.addContent(childElement.clone());
      }
    }

  }

}
