/*
 * Compares two DMX XML data files and returns a text report of their differences. compareFiles
 * parses a primary keys file and both DMX files, reads the table name from the first file's root,
 * collects that table's key column names, then runs the table, column and row comparisons in that
 * order. Every comparison method appends its findings to one static buffer, which compareFiles
 * clears before comparing and returns afterwards. Columns are paired by name through an XPath
 * lookup, rows by their primary key values rather than by position, and nested attribute and value
 * elements by recursion.
 */
package norvora.util.tools.resources;

import org.jdom2.Attribute;
import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;
import norvora.util.resources.XMLParserCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Compares the contents of DMX data files
 */
public final class DMXCompare {

  // ___________________________________________________________________________
  // Constants

  /** The usage string. */
  private static final String kUsageString = "Usage: ModelCompare PrimaryKeysFile.xml File1.dmx File2.dmx";

  // ___________________________________________________________________________
  // Static data

  private static StringBuffer stDifferences = new StringBuffer();

  // ___________________________________________________________________________
  // Constructor

  /**
   * Default constructor
   */
  private DMXCompare() {
  }

  // ___________________________________________________________________________
  // Methods

  public static String compareFiles(final String primaryKeysFile, final String fileName1, final String fileName2)
    throws IOException, JDOMException {

    // Read the primary keys file
    SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();
    Document doc = builder.build(new File(primaryKeysFile));

    // Get the standard DMX document and find out the table name
    Document one = builder.build(new File(fileName1));

    Element oneRoot = one.getRootElement();

    // Only the first file's table name selects the primary keys; the second file's name is checked
    // later by compareTables.
    String onetable = oneRoot.getAttributeValue("name");
    if (null == onetable) {
      throw new RuntimeException("The file " + fileName1 + " does not have a table name attribute.");
    }

    // Now go and search the primary keys file for that table primary keys
    List<String> nodevalue = getPrimaryKeyNode(doc, onetable);

    // get the expected DMX documents
    Document two = builder.build(new File(fileName2));
    Element twoRoot = two.getRootElement();

    // The differences buffer is static, so it is cleared for each comparison.
    stDifferences.setLength(0);
    // The buffer must be cleared before this call, or findings from an earlier comparison would
    // appear in this report.
    compareElements(oneRoot, twoRoot, nodevalue);

    // An empty string means no difference was found.
    return stDifferences.toString();
  }

  /**
   * Walks the root's primarykeys child and, for each name element whose tablename matches
   * case-insensitively, collects the keyname of each attribute child; for example a matching
   * ORDERS entry with keynames ID and LINE yields [ID, LINE]. With no matching table the list is
   * empty.
   */
  private static List<String> getPrimaryKeyNode(Document primaryKeyDoc, String onetable) {

    List<String> result = new ArrayList<>();

    Element e = primaryKeyDoc.getRootElement();
    Element primarykeysnode = e.getChild("primarykeys");

    List<Element> lit = primarykeysnode.getChildren("name");

    for (Element nameElement : lit) {

      if (nameElement.getAttributeValue("tablename").equalsIgnoreCase(onetable)) {

        List<Element> attributeList = nameElement.getChildren("attribute");

        for (Element attribute : attributeList) {

          result.add(attribute.getAttributeValue("keyname"));

        }
      }
    }
    return result;
  }

  /**
   * Main entry point.
   *
   * @param arguments
   *
   * @throws Exception
   *           An error occurred while comparing the files.
   */
  public static void main(final String[] arguments) throws Exception {

    // Exactly three arguments are required; any other count prints the usage and compares nothing.
    if (arguments.length != 3) {
      System.out.println(kUsageString);
      return;
    }

    String result = compareFiles(arguments[0], arguments[1], arguments[2]);

    System.out.println(result);

  }

  private static void compareElements(Element oneRoot, Element twoRoot, List<String> nodevalue) throws JDOMException {

    compareTables(oneRoot, twoRoot);
    compareColumns(oneRoot, twoRoot);
    compareRows(oneRoot, twoRoot, nodevalue);
  }

  private static void compareTables(Element oneRoot, Element twoRoot) {

    String onetable = oneRoot.getAttributeValue("name");
    String twotable = twoRoot.getAttributeValue("name");

    // Only the attribute counts are compared here, while the name comparison below catches a
    // renamed table.
    if (oneRoot.getAttributes().size() != twoRoot.getAttributes().size()) {
      stDifferences.append("The two <table> elements contain a different number of attributes.\n");
    }

    if (!onetable.equals(twotable)) {
      stDifferences.append(
        "The two <table> elements are named differently " + onetable + " versus " + twotable + ".\n");
    }

  }

  private static void compareColumns(Element oneRoot, Element twoRoot) throws JDOMException {

    List<Element> onelist = oneRoot.getChildren("column");
    List<Element> twolist = twoRoot.getChildren("column");

    // On a count mismatch the columns are not compared one by one, so only this single line is
    // reported for them.
    if (onelist.size() != twolist.size()) {
      stDifferences.append("The number of <column> elements differ between the two DMX files.\n");
      return;
    }

    for (Element column1 : onelist) {

      String oneColName = column1.getAttributeValue("name");
      // The absolute path is resolved from the document that holds twoRoot, so it finds a column
      // only when that document's root element is table.
      XPath x = XPath.newInstance("/table/column[@name=" + xpathLiteral(oneColName) + "]");

      Element column2 = (Element) x.selectSingleNode(twoRoot);

      if (null == column2) {
        stDifferences.append("Matching element cannot be found for <column> name " + oneColName + ".\n");
        continue;
      }

      compareTwoElements(column1, column2);
    }

  }

  /**
   * Quotes a value as an XPath string literal, so that quote characters in
   * the value cannot alter the expression.
   *
   * @param value
   *          the value to quote
   * @return the XPath literal
   */
  private static String xpathLiteral(final String value) {

    // String.valueOf turns a missing name into the text "null", so quoting still yields a valid
    // literal.
    String text = String.valueOf(value);

    // A value without single quotes is wrapped in them, and one without double quotes in those;
    // for example O'Brien becomes "O'Brien".
    if (text.indexOf('\'') < 0) {
      return "'" + text + "'";
    }
    if (text.indexOf('"') < 0) {
      return "\"" + text + "\"";
    }

    // A value with both quote kinds is split at each single quote; for example a'b"c becomes
    // concat('a', "'", 'b"c').
    StringBuilder literal = new StringBuilder("concat('");
    for (char c : text.toCharArray()) {
      if (c == '\'') {
        literal.append("', \"'\", '");
      } else {
        literal.append(c);
      }
    }
    literal.append("')");
    return literal.toString();
  }

  /**
   * Rows may not be in the right order if we just read them in sequence - need
   * to match by primary key.
   *
   * @param oneRoot
   * @param twoRoot
   * @param nodevalue
   */
  private static void compareRows(Element oneRoot, Element twoRoot, List<String> nodevalue) {

    List<Element> onelist = oneRoot.getChildren("row");
    List<Element> twolist = twoRoot.getChildren("row");

    // As with columns, a row count mismatch ends the row comparison with a single line.
    if (onelist.size() != twolist.size()) {
      stDifferences.append("The number of <row> elements differ between the two DMX files.\n");
      return;
    }

    // Each row is keyed by its primary key values, so rows pair up whatever their order in the
    // files; the TreeMap makes missing keys appear in sorted order.
    Map<String, Element> row1map = buildMap(onelist, nodevalue);
    Map<String, Element> row2map = buildMap(twolist, nodevalue);

    for (Map.Entry<String, Element> rowEntry : row1map.entrySet()) {

      // A first-file key absent from the second map is reported, and the loop moves on to the next
      // row.
      if (null == row2map.get(rowEntry.getKey())) {
        stDifferences.append("Matching element cannot be found for <row> key " + rowEntry.getKey() + ".\n");
        continue;
      }

      compareTwoElements(row1map.get(rowEntry.getKey()), row2map.get(rowEntry.getKey()));

    }

  }

  /**
   * Builds each row's key by walking the key names in order and, for each, every attribute child
   * whose name matches case-insensitively, joining the trimmed values with a bar. For keys [ID,
   * LINE], a row with id " 7 " and LINE "2" gets key "7|2".
   */
  private static Map<String, Element> buildMap(List<Element> rowList, List<String> nodevalue) {

    Map<String, Element> sortedMap = new TreeMap<>();

    for (Element row : rowList) {

      StringBuffer b = new StringBuffer();

      List<Element> attlist = row.getChildren("attribute");

      for (String key : nodevalue) {

        for (Element attribute : attlist) {

          String name = attribute.getAttributeValue("name");

          if (key.equalsIgnoreCase(name)) {

            if (b.length() != 0) {
              b.append("|");
            }

            b.append(attribute.getValue().trim());
          }

        }
      }

      // Rows with the same key replace one another, leaving only the last such row in the map.
      sortedMap.put(b.toString(), row);

    }

    return sortedMap;
  }

  /**
   * Compares child and attribute counts, then each expected attribute by trimmed value, then the
   * trimmed text, then recurses into attribute children paired by name and value children paired
   * by language and country.
   */
  private static void compareTwoElements(Element expectedElement, Element actualElement) {

    if (expectedElement.getChildren().size() != actualElement.getChildren().size()) {
      stDifferences.append("The two elements <" + expectedElement.getName() + "> contain a different number of children.\n");
    }

    if (expectedElement.getAttributes().size() != actualElement.getAttributes().size()) {
      stDifferences.append("The two elements <" + expectedElement.getName() + "> contain a different number of attributes.\n");
    }

    // get the attributes for the 1st Element
    List<Attribute> expectedAtts = expectedElement.getAttributes();
    for (Attribute expectedAtt : expectedAtts) {
      // An attribute missing from the actual element yields null, which never equals the expected
      // value, so it is reported with the text null.
      String value = actualElement.getAttributeValue(expectedAtt.getName().trim());
      if (!expectedAtt.getValue().trim().equals(value)) {
        stDifferences.append("The two attributes <" + expectedAtt.getName() + "> contain different values "
          + expectedAtt.getValue().trim() + " versus " + value + ".\n");
      }
    }

    // if this is a text node, then let's just compare text values
    if (expectedElement.getText() != null && !expectedElement.getText().trim().equals(actualElement.getText().trim())) {
      stDifferences.append("The two values for element <" + expectedElement.getName() + "> differ "
        + expectedElement.getValue().trim() + " versus " + actualElement.getValue().trim() + ".\n");
    }

    // All the issues with locales
    List<Element> expectedChildList = expectedElement.getChildren();

    for (Element expectedValue : expectedChildList) {
      // An attribute child is compared against every actual child carrying the same name attribute
      // value, and each such pair is compared recursively.
      if (expectedValue.getName().equals("attribute")) {

        List<Element> actualList = actualElement.getChildren();
        for (Element actualValue : actualList) {
          if (expectedValue.getAttributeValue("name").equals(actualValue.getAttributeValue("name"))) {
            compareTwoElements(expectedValue, actualValue);
          }
        }
      }

      if (expectedValue.getName().equals("value")) {

        // obtain all the value elements of the other element
        List<Element> actualList = actualElement.getChildren("value");

        // This check compares the count of all expected children, of any name, with the count of
        // actual value children.
        if (expectedChildList.size() != actualList.size()) {
          stDifferences.append("The number of value elements for " + expectedValue.getName()
            + " is not the same as the number of value elements for " + actualElement.getName());
        }

        // find the value with the same language and country
        Element actualValue = null;
        // An actual value qualifies only with the same attribute count; a language or country
        // present on the expected value must also be equal on it, and the first candidate that
        // qualifies is taken.
        for (Element element : actualList) {

          // does this value have the same number of attributes
          if (expectedValue.getAttributes().size() != element.getAttributes().size()) {
            continue;
          }

          // An expected value with no attributes pairs with the first actual value that also has
          // none.
          if (expectedValue.getAttributes().size() == 0) {
            actualValue = element;
            break;
          } else if ((expectedValue.getAttribute("language") == null
            || expectedValue.getAttributeValue("language").equals(element.getAttributeValue("language")))
            && (expectedValue.getAttribute("country") == null
              || expectedValue.getAttributeValue("country").equals(element.getAttributeValue("country")))) {
            actualValue = element;
            break;
          }

        }

        // No qualifying actual value was found, so this expected value is reported and not
        // compared further.
        if (null == actualValue) {
          stDifferences
            .append("There is no value element for <" + expectedValue.getName() + "> in the expected dmx file ");
        } else {
          compareTwoElements(expectedValue, actualValue);
        }

      }
    }
  }

}
