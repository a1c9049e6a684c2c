package norvora.util.tools.persistence.generator.exceptioncreators;

import norvora.util.resources.XMLParserCache;
import norvora.util.tools.persistence.generator.common.OutputFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The content handler of a message catalogue file. It builds a {@link Message}
 * with its {@link Locale}s for each message of the file, and writes the
 * catalogue's exception-creator class, <code>&lt;catalogue class&gt;ExceptionCreator</code>
 * in the catalogue's package, under the output folder. The file reads:
 *
 * <pre>
 * &lt;catalogue class="com.acme.message.ORDERS"&gt;
 *   &lt;message name="ERR_ORDER_NOT_FOUND" deprecated="use ERR_ORDER_MISSING"&gt;
 *     &lt;locale name="en"&gt;Order {0} not found in {1}.&lt;/locale&gt;
 *   &lt;/message&gt;
 *   &lt;message name="ERR_OLD" removed="true"/&gt;
 * &lt;/catalogue&gt;
 * </pre>
 */
public final class MessageFileContentHandler extends DefaultHandler {

  // _______________________________________________________________________
  // Instance Data

  /**
   * The folder the class is written under.
   */
  private final File outputDir;

  /**
   * The package qualified name of the catalogue class.
   */
  private String catalogueClass;

  /**
   * The messages read.
   */
  private final List<Message> messages = new ArrayList<>();

  /**
   * The errors found.
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * The name of the message being read.
   */
  private String messageName;

  /**
   * The name of the locale being read.
   */
  private String localeName;

  /**
   * The text of the locale being read, or null outside a locale.
   */
  private StringBuilder text;

  // _______________________________________________________________________
  // Methods

  /**
   * Writes the exception-creator class of a message catalogue file.
   *
   * @param args
   *          the message catalogue file and the output folder.
   * @throws Exception
   *           if the file cannot be read or written, or holds errors.
   */
  public static void main(final String[] args) throws Exception {
    XMLParserCache.getSAXParser().parse(new File(args[0]),
      new MessageFileContentHandler(new File(args[1])));
  }

  /**
   * Constructor.
   *
   * @param outputDir
   *          the folder the class is written under.
   */
  public MessageFileContentHandler(final File outputDir) {
    this.outputDir = outputDir;
  }

  /**
   * Records an error; the run fails once the class is written.
   *
   * @param error
   *          the error.
   */
  void addError(final String error) {
    errors.add(error);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement(final String uri, final String localName, final String qName,
    final Attributes attributes) throws SAXException {

    if ("catalogue".equals(qName)) {
      catalogueClass = attributes.getValue("class");
    } else if ("message".equals(qName)) {
      messageName = attributes.getValue("name");
      messages.add(new Message(catalogueClass, messageName,
        Boolean.parseBoolean(attributes.getValue("removed")), attributes.getValue("deprecated")));
    } else if ("locale".equals(qName)) {
      localeName = attributes.getValue("name");
      text = new StringBuilder();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void characters(final char[] ch, final int start, final int length) {
    if (text != null) {
      text.append(ch, start, length);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement(final String uri, final String localName, final String qName) {
    if ("locale".equals(qName)) {
      messages.get(messages.size() - 1).addLocale(
        new Locale(messageName, localeName, text.toString().trim()));
      text = null;
    }
  }

  /**
   * Writes the class, then fails if errors were found.
   *
   * @throws SAXException
   *           if the class cannot be written or errors were found.
   */
  @Override
  public void endDocument() throws SAXException {
    final int dot = catalogueClass.lastIndexOf('.');
    final String className = catalogueClass.substring(dot + 1) + "ExceptionCreator";
    final File file = new File(outputDir,
      catalogueClass.substring(0, dot + 1).replace('.', '/') + className + ".java");
    file.getParentFile().mkdirs();
    try (OutputFileWriter writer = new OutputFileWriter(file)) {
      if (dot > 0) {
        writer.write("package " + catalogueClass.substring(0, dot) + ";\n\n");
      }
      writer.write("/**\n * Creates the exceptions of the message catalogue {@link "
        + catalogueClass + "}.\n */\npublic final class " + className + " {\n\n");
      for (final Message message : messages) {
        message.write(writer, this);
      }
      writer.write("}\n");
    } catch (final IOException e) {
      throw new SAXException(e);
    }
    if (!errors.isEmpty()) {
      throw new SAXException(String.join("\n", errors));
    }
  }
}
