/*
 * Keeps unique indices and unique constraints together in one merged document. The first call
 * copies the root and keeps only those two kinds of section. Each later call appends the content
 * of each section to the matching merged section. The childName argument is ignored after the
 * first call.
 */
package norvora.util.tools.ddl;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.xpath.XPath;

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
  void merge(Document newDocument, String childName) throws JDOMException {

    if (document == null) {
      document = new Document();
      document.setRootElement(newDocument.getRootElement().clone());
      document.getRootElement().getChildren()
        .removeIf(child -> !"uniqueindices".equals(child.getName()) //$NON-NLS-1$
          && !"uniqueconstraints".equals(child.getName())); //$NON-NLS-1$
      return;
    }

    // Both sections must exist in the new file and in the merged document, because the selected
    // elements are used without a null check.
    XPath xpath = XPath.newInstance("//uniqueindices"); //$NON-NLS-1$
    Element locationToAddFrom = (Element) xpath.selectSingleNode(newDocument
      .getRootElement());
    Element locationToAddTo = (Element) xpath.selectSingleNode(document
      .getRootElement());

    // cloneContent copies every child, including whitespace text, and nothing is checked for
    // duplicates, unlike the primary key merge.
    locationToAddTo.addContent(locationToAddFrom.cloneContent());

    xpath = XPath.newInstance("//uniqueconstraints"); //$NON-NLS-1$
    locationToAddFrom = (Element) xpath.selectSingleNode(newDocument
      .getRootElement());
    locationToAddTo = (Element) xpath.selectSingleNode(document
      .getRootElement());

    locationToAddTo.addContent(locationToAddFrom.cloneContent());
  }

}
