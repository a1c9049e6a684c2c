package norvora.util.tools.util;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Helpers of the tools that read and merge XML files.
 */
public final class MergeUtilities {

  /**
   * Hidden constructor.
   */
  private MergeUtilities() {
  }

  /**
   * Validates an XML file against an XML schema.
   *
   * @param xmlFile
   *          the XML file
   * @param xsdFile
   *          the schema
   * @throws SAXException
   *           if the file is not valid, naming the file and the fault
   * @throws IOException
   *           if either file cannot be read
   */
  public static void validateFile(final File xmlFile, final File xsdFile)
    throws SAXException, IOException {
    try {
      SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
        .newSchema(xsdFile).newValidator().validate(new StreamSource(xmlFile));
    } catch (final SAXException e) {
      throw new SAXException(xmlFile + " is not valid: " + e.getMessage(), e);
    }
  }

  /**
   * Reads a server's locale list: locales separated by commas, each a
   * language with an optional country, for example <code>en,fr_CA</code>.
   *
   * @param localeList
   *          the list
   * @param supportedLocales
   *          the set that receives every locale of the list
   * @return the default locale: the first of the list, or the Java default
   *         locale when the list names none
   */
  public static Locale parseServerLocaleList(final String localeList,
    final Set<Locale> supportedLocales) {
    Locale defaultLocale = null;
    for (final String entry : localeList.split(",")) {
      final String[] parts = entry.trim().split("_", 2);
      if (parts[0].length() > 0) {
        final Locale locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        supportedLocales.add(locale);
        if (defaultLocale == null) {
          defaultLocale = locale;
        }
      }
    }
    return defaultLocale == null ? Locale.getDefault() : defaultLocale;
  }
}
