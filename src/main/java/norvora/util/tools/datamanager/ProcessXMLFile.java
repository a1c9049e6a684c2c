package norvora.util.tools.datamanager;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import norvora.util.resources.XMLParserCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * Turns an XML DDL file into SQL: each section of the file goes to its tag
 * class, which fills tokens and expands a template of the mappings bundle
 * into the output script.
 */
class ProcessXMLFile extends DataManager {

  /** The XML DDL file being processed. */
  private File xmlFile;

  /** The tokens of the templates. */
  private final TokenTable tokenTable = new TokenTable();

  /**
   * Reads an XML DDL file and processes its sections.
   *
   * @param file
   *          the XML DDL file
   * @param baseLocation
   *          the base of its configuration entry
   */
  public void handleXMLFile(final File file, final String baseLocation) {
    xmlFile = file;
    try {
      execute(XMLParserCache.getSAXBuilderDisallowAllDTD().build(file).getRootElement());
    } catch (final JDOMException | IOException e) {
      throw new BuildException(file.getPath() + " cannot be processed: " + e.getMessage(), e);
    }
  }

  /**
   * Hands each section of an XML DDL file to its tag class; the tag classes
   * override this method to process their section.
   *
   * @param root
   *          the file's root
   * @throws IOException
   *           if the output script cannot be written
   */
  public void execute(final Element root) throws IOException {
    for (final Element tag : root.getChildren()) {
      final String name = tag.getName();
      if (name.equals("primarykeys")) {
        new TagPrimaryKeys().execute(tag);
      } else if (name.equals("foreignkeys")) {
        new TagForeignKeys().execute(tag, xmlFile.getPath());
      } else if (name.equals("indices")) {
        new TagIndex().execute(tag);
      } else if (name.equals("uniqueconstraints")) {
        new TagUniqueConstraints().execute(tag);
      } else if (name.equals("uniqueindices")) {
        new TagUniqueIndicesXML().execute(tag);
      }
    }
  }

  /**
   * Sets the value of a token.
   *
   * @param token
   *          the token, one of {@link DataManagerToken}
   * @param value
   *          its value
   */
  void putToken(final String token, final String value) {
    tokenTable.values.put(token, value);
  }

  /**
   * Returns the tokens set so far.
   *
   * @return the token table
   */
  TokenTable getTokenTable() {
    return tokenTable;
  }

  /**
   * Token values, put into templates.
   */
  static class TokenTable {

    /** The values by token. */
    private final Map<String, String> values = new HashMap<String, String>();

    /**
     * Replaces the tokens of a template by their values.
     *
     * @param template
     *          the template
     * @return the template with the tokens set replaced
     */
    String replaceToken(final String template) {
      String text = template;
      for (final Map.Entry<String, String> token : values.entrySet()) {
        text = text.replace(token.getKey(), token.getValue());
      }
      return text;
    }
  }
}
