package norvora.util.resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * JDOM document helpers. Documents are written pretty-printed in UTF-8, so
 * that equal documents give equal text.
 */
public final class XMLUtil {

  /**
   * Hidden constructor.
   */
  private XMLUtil() {
  }

  /**
   * Returns a document's text.
   *
   * @param document
   *          the document
   * @return its pretty-printed text
   */
  public static String getAsString(final Document document) {
    return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
  }

  /**
   * Returns an XML file's text, in the form {@link #getAsString(Document)}
   * gives.
   *
   * @param file
   *          the XML file
   * @return its pretty-printed text
   */
  public static String getAsString(final File file) {
    try {
      return getAsString(XMLParserCache.getSAXBuilder().build(file));
    } catch (final JDOMException | IOException e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
  }

  /**
   * Writes a document to a file.
   *
   * @param file
   *          the file
   * @param document
   *          the document
   */
  public static void saveXMLDocumentToFile(final File file, final Document document) {
    try (OutputStream out = new FileOutputStream(file)) {
      new XMLOutputter(Format.getPrettyFormat()).output(document, out);
    } catch (final IOException e) {
      throw new IllegalStateException("Cannot write " + file, e);
    }
  }

  /**
   * Parses XML text.
   *
   * @param text
   *          the XML text
   * @return the document
   */
  public static Document convertStringToDOMDocument(final String text) {
    try {
      return XMLParserCache.getSAXBuilder().build(new StringReader(text));
    } catch (final JDOMException | IOException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}
