/*
 * Gathers primary key sections into one document. The first call copies the file through the base
 * merge. Each later call clones only those entries whose constraint name does not yet appear on a
 * name element anywhere in the merged document, so earlier files take precedence.
 */
package norvora.util.tools.ddl;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.xpath.XPath;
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
  void merge(Document newDocument, String childName) throws JDOMException {

    // The first file is copied whole, so any duplicate constraints inside it are kept.
    if (document == null) {
      super.merge(newDocument, childName);
      return;
    }

    XPath xpath = XPath.newInstance("//" + childName); //$NON-NLS-1$
    Element locationToAddFrom = (Element) xpath.selectSingleNode(newDocument
      .getRootElement());
    Element locationToAddTo = (Element) xpath.selectSingleNode(document
      .getRootElement());

    for (Element childElement : locationToAddFrom.getChildren()) {

      String constraintName = childElement.getAttributeValue("constraintname"); //$NON-NLS-1$

      xpath = XPath.newInstance("//name[@constraintname='" //$NON-NLS-1$
        + constraintName + "']"); //$NON-NLS-1$

      // An entry with a missing or empty constraint name is always added, so duplicates among such
      // entries are kept.
      if (xpath.selectSingleNode(locationToAddTo) == null
        || StringUtil.isNullOrEmpty(constraintName)) {
        locationToAddTo.addContent(childElement.clone());
      }

    }

  }

}
