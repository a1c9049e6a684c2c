package norvora.util.tools.emx2xml;

import norvora.util.resources.XMLParserCache;

import java.io.File;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility class for handling XML files in CROTS XMI diagram (from Enterprise
 * Architect) and CROTS cuml (from Tempest or other Norvora tools) format.
 * Encapsulates logic used to read/write DOM trees
 */
public final class XMLUtil {

  // Encoding used when writing model files.
  private final static String kStandardModelEncoding = "ISO-8859-1";

  // use Unix line endings in all output
  static {
    // This sets a JVM-wide property once, when the class is first loaded, so it also applies to
    // code outside this class that reads the property later.
    System.setProperty("line.separator", "\n");
  }

  /**
   * a shared transformer factory
   */
  private final static TransformerFactory kTransFactory = TransformerFactory
      .newInstance();

  private static long stTimer;

  private static boolean stTiming = true;

  private XMLUtil() {
  }

  /**
   * Serializes the argument DOM to the output file using a Transform.
   *
   * @param doc
   * @param outputName
   */
  static void serializeDoc(Document doc, String outputName) {

    try {
      // A new Transformer is made for each call, so output properties set here never carry over
      // between documents.
      Transformer t = kTransFactory.newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, kStandardModelEncoding);
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      // Without this, the JDK's default serializer indents nested elements by zero spaces even
      // with INDENT on. This sets two spaces per level.
      t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      stTimer = System.currentTimeMillis();
      t.transform(new DOMSource(doc), new StreamResult(outputName));
      // Timing is on by default, so every serialization prints a line to standard output.
      if (stTiming) {
        stTimer = System.currentTimeMillis() - stTimer;
        System.out.printf("%s ms serialize of %s%n", stTimer, outputName);
      }
    } catch (TransformerException e) {
      // Transform failures reach callers unchecked, wrapped in a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates and returns a new empty (w/ no child nodes) DOM tree rooted by a
   * Document node.
   *
   * @return the document
   */
  static Document newDocument() {
    DocumentBuilder docBuilder = XMLParserCache.getDocumentBuilder();
    return docBuilder.newDocument();
  }

  /**
   * Parses a file and returns the root DOM node. (The root DOM node is a
   * document node which has a document element which is the root element). Uses
   * default parsing features (e.g. non-validating parsing)
   *
   * @param xmlFile
   *            is the xml file
   * @return a Document
   */
  static Document simpleParse(File xmlFile) {
    try {
      DocumentBuilder docBuilder = XMLParserCache.getDocumentBuilder();
      // Parse the file and get the DOM
      return docBuilder.parse(xmlFile);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Parses an InputStream to create a DOM document object
   *
   * @param is An InputStream containing a document or XML string
   *
   * @return The DOM document object
   */
  static Document simpleParse(InputStream is) {
    try {
      DocumentBuilder docBuilder = XMLParserCache.getDocumentBuilder();
      // Parse the stream and get the DOM
      return docBuilder.parse(is);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Parses a file and returns the root DOM node. (The root DOM node is a
   * document node which has a document element which is the root element).
   * Converted to intern strings to save memory.
   * <p>
   * The SAX parser is used (a lightweight parser suitable for parsing large
   * input files)
   *
   * @param xmlFile
   * @return an {@link XMLElement} rooted tree, w/ all strings interned
   */
  static Document internParse(File xmlFile) {
    DocumentBuilder docBuilder = null;

    // The builder only supplies the empty Document, and the tree itself is built by the SAX
    // handler below.
    docBuilder = XMLParserCache.getDocumentBuilder();
    final Document doc = docBuilder.newDocument();

    // Callback handler which builds the DOM tree from the SAX events
    DefaultHandler dh = new DefaultHandler() {
      private final Stack<XMLElement> elemStack = new Stack<XMLElement>();

      private boolean isDocumentationElement;

      private StringBuilder documentation;

      /*
       * (non-Javadoc)
       *
       * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
       * java.lang.String, java.lang.String, org.xml.sax.Attributes)
       */
      @Override
      public void startElement(String uri, String localName, String name,
          Attributes attributes) throws SAXException {
        XMLElement elem = null;
        // The first start tag becomes the document element. Later ones are appended under the
        // innermost open element, which is on top of the stack.
        if (elemStack.isEmpty()) {
          elem = XMLElement.appendDocumentElement(doc, name);
        } else {
          elem = elemStack.peek().appendNewChild(name);
        }
        elemStack.push(elem);
        // The flag is set by a documentation tag and stays set through its child elements.
        if (name.endsWith(".DOCUMENTATION") || name.endsWith(".ANNOTATION")) {
          isDocumentationElement = true;
          // EMX Documentation attribute must be gathered from the .EMX
          // .DOCUMENTATION child element and their children
          documentation = new StringBuilder();
        }
        // Attributes are copied by qualified name, so prefixed names such as "xmi:id" keep the
        // form that XMINodeImpl looks up.
        for (int i = 0; i < attributes.getLength(); i++) {
          String attrName = attributes.getQName(i);
          String attrValue = attributes.getValue(i);
          elem.setAttribute(attrName, attrValue);
        }
      }

      /*
       * (non-Javadoc)
       *
       * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
       * java.lang.String, java.lang.String)
       */
      @Override
      public void endElement(String uri, String localName, String name)
          throws SAXException {
        // Every push in startElement is matched by this pop, which keeps the stack in step with
        // nesting.
        XMLElement elem = elemStack.pop();
        if (isDocumentationElement
            && (name.endsWith(".DOCUMENTATION") || name.endsWith(".ANNOTATION"))) {
          // A documentation element with no text still gets a text child, made from an empty
          // string.
          elem.createTextChildOf(documentation.toString());
          isDocumentationElement = false;
        }
      }

      /*
       * (non-Javadoc)
       *
       * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
       */
      @Override
      public void characters(char[] ch, int start, int length)
          throws SAXException {
        // only text of documentation elements is kept
        if (isDocumentationElement) {
          // Text outside documentation elements, including whitespace, is never added to the tree.
          documentation.append(ch, start, length);
        }
      }
    };

    try {
      // Parse the file and create the data structure
      long t0 = System.currentTimeMillis();
      XMLParserCache.getSAXParser().parse(xmlFile, dh);
      if (stTiming) {
        t0 = System.currentTimeMillis() - t0;
        System.out.printf("%s ms intern parse of %s%n", t0, xmlFile);
      }
    } catch (Exception e) {
      // Parse and I/O failures are rethrown unchecked. Any partly built document is not returned.
      throw new RuntimeException(e);
    }
    return doc;
  }
}
