package norvora.util.tools.ddl;

import norvora.common.util.xml.dom.DOMException;
import norvora.common.util.xml.dom.Document;
import norvora.common.util.xml.dom.Element;
import norvora.common.util.xml.dom.xpath.XPath;
import norvora.util.resources.StringUtil;

/**
 * The type primary keys.
 */
public class PrimaryKeysType extends DDLType {

  /**
   * {@inheritDoc}
   */
  @Override
  String getFileName() {

    return "Merged_PrimaryKeys.xml";

  }

  /**
   * {@inheritDoc}
   */
  @Override
  void merge(Document newDocument, String childName) throws DOMException {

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

    // Later files add only primary keys whose constraint name is not yet present, so the earliest
    // definition wins.
    for (Object child : locationToAddFrom.getChildren()) {
      Element childElement = (Element) child;

      String constraintName = childElement.getAttributeValue("constraintname"); //$NON-NLS-1$

      // A missing or empty constraint name cannot identify a duplicate, so such entries are always
      // added.
      xpath = new XPath("//name[@constraintname='" //$NON-NLS-1$
        + constraintName + "']"); //$NON-NLS-1$

      if (xpath.selectSingleDOMNode(locationToAddTo) == null
        || StringUtil.isNullOrEmpty(constraintName)) {
        locationToAddTo.addContent(childElement.clone());
      }

    }

  }

}
