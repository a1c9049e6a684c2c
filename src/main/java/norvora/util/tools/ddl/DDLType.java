package norvora.util.tools.ddl;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Generic DDL type.
 */
abstract class DDLType {

  /**
   * The generated document.
   */
  protected Document document;

  /**
   * Merges the given <code>dom</code> into the internal data structure.
   * 
   * @param newDocument
   * The new document to merge into the internal data structure.
   * 
   * @param childName
   * Add the child elements of this node only.
   * 
   * @throws JDOMException
   * Thrown if the merge process has failed.
   */
  void merge(Document newDocument, String childName) throws JDOMException {

    // The first document merged becomes the base. Its root is copied with only its childName
    // sections, and the source document keeps its root for its other sections.
    if (document == null) {
      document = new Document();
      document.setRootElement(newDocument.getRootElement().clone());
      document.getRootElement().getChildren()
        .removeIf(child -> !childName.equals(child.getName()));
      return;
    }

    // This matches the first childName element at any depth. Both the new and the accumulated
    // document must contain one.
    XPath xpath = XPath.newInstance("//" + childName); //$NON-NLS-1$
    Element locationToAddFrom = (Element) xpath.selectSingleNode(newDocument
      .getRootElement());
    Element locationToAddTo = (Element) xpath.selectSingleNode(document
      .getRootElement());

    // This appends clones of every child without checking for duplicates, so repeated entries from
    // several files are all kept.
    locationToAddTo.addContent(locationToAddFrom.cloneContent());

  }

  /**
   * Stores the merged document to its own XML file in the given output
   * directory.
   * 
   * @param outputDirectory
   * The output directory.
   * 
   * @throws IOException
   * The file couldn't be stored.
   */
  public void writeFile(File outputDirectory) throws IOException {

    // A type that no input file contained has no document and gets no file.
    if (document == null) {
      return;
    }

    // Creates any missing parent directories. An existing directory is left as it is.
    outputDirectory.mkdirs();

    XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat());

    File xmlFile = new File(outputDirectory, getFileName());

    // The encoding is fixed to UTF-8 so the output does not depend on the platform default.
    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(
      xmlFile), "UTF-8"); //$NON-NLS-1$

    try {
      serializer.output(document, osw);
    } finally {
      osw.close();
    }

  }

  /**
   * Returns the file name of the XML file.
   * 
   * @return Returns the file name of the XML file.
   */
  abstract String getFileName();

}
