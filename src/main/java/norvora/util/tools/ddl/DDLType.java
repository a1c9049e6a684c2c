package norvora.util.tools.ddl;

import norvora.common.util.xml.dom.DOMException;
import norvora.common.util.xml.dom.Document;
import norvora.common.util.xml.dom.Element;
import norvora.common.util.xml.dom.output.Format;
import norvora.common.util.xml.dom.output.XMLOutputter;
import norvora.common.util.xml.dom.xpath.XPath;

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
   * @throws DOMException
   * Thrown if the merge process has failed.
   */
  void merge(Document newDocument, String childName) throws DOMException {

    // The first document merged becomes the base. Its whole root is detached, so every child it
    // has is kept, not only childName, and the source document is left without a root.
    if (document == null) {
      document = new Document();
      document.setRootElement(newDocument.detachRootElement());
      return;
    }

    // This matches the first childName element at any depth. Both the new and the accumulated
    // document must contain one.
    XPath xpath = new XPath("//" + childName); //$NON-NLS-1$
    Element locationToAddFrom = (Element) xpath.selectSingleDOMNode(newDocument
      .getRootElement());
    Element locationToAddTo = (Element) xpath.selectSingleDOMNode(document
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

    // Creates any missing parent directories. An existing directory is left as it is.
    outputDirectory.mkdirs();

    XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat());

    File xmlFile = new File(outputDirectory, getFileName());

    // The encoding is fixed to UTF-8 so the output does not depend on the platform default.
    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(
      xmlFile), "UTF-8"); //$NON-NLS-1$

    serializer.output(document, osw);

    osw.close();

  }

  /**
   * Returns the file name of the XML file.
   * 
   * @return Returns the file name of the XML file.
   */
  abstract String getFileName();

}
