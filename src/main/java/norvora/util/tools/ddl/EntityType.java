package norvora.util.tools.ddl;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.xpath.XPath;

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
  void merge(Document newDocument, String childName) throws JDOMException {

    // The first file's entities are taken whole, so duplicate tables within it are not removed.
    if (document == null) {
      super.merge(newDocument, childName);
      return;
    }

    XPath xpath = XPath.newInstance("//" + childName); //$NON-NLS-1$
    Element locationToAddFrom = (Element) xpath.selectSingleNode(newDocument
      .getRootElement());
    Element locationToAddTo = (Element) xpath.selectSingleNode(document
      .getRootElement());

    // Only add entities whose table name is not already present; entities
    // merged earlier take precedence.
    for (Element childElement : locationToAddFrom.getChildren()) {

      // The search covers the accumulated document, including clones added earlier in this loop.
      // Duplicates within one later file therefore also keep only their first entry.
      xpath = XPath.newInstance("//entity[@tablename='" //$NON-NLS-1$
        + childElement.getAttributeValue("tablename") + "']"); //$NON-NLS-1$ //$NON-NLS-2$

      if (xpath.selectSingleNode(locationToAddTo) == null) {
        locationToAddTo.addContent(childElement.clone());
      }
    }

  }

}
