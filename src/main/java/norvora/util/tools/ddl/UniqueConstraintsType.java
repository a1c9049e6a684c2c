package norvora.util.tools.ddl;

import norvora.common.util.xml.dom.DOMException;
import norvora.common.util.xml.dom.Document;
import norvora.common.util.xml.dom.Element;
import norvora.common.util.xml.dom.xpath.XPath;

/**
 * The type unique constraints.
 */
public class UniqueConstraintsType extends DDLType {

  /**
   * {@inheritDoc}
   */
  @Override
  String getFileName() {

    return "Merged_UniqueConstraints.xml";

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

    // childName is not used. Each later document and the accumulated one must both contain a
    // uniqueindices and a uniqueconstraints element.
    XPath xpath = new XPath("//uniqueindices"); //$NON-NLS-1$
    Element locationToAddFrom = (Element) xpath.selectSingleDOMNode(newDocument
      .getRootElement());
    Element locationToAddTo = (Element) xpath.selectSingleDOMNode(document
      .getRootElement());

    // Entries are appended without a duplicate check, unlike entities and primary keys.
    locationToAddTo.addContent(locationToAddFrom.cloneContent());

    xpath = new XPath("//uniqueconstraints"); //$NON-NLS-1$
    locationToAddFrom = (Element) xpath.selectSingleDOMNode(newDocument
      .getRootElement());
    locationToAddTo = (Element) xpath.selectSingleDOMNode(document
      .getRootElement());

    locationToAddTo.addContent(locationToAddFrom.cloneContent());
  }

}
