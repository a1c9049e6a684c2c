/*
 * Turns each uniqueindex child of the given element into one SQL statement written to the output
 * SQL stream. For each index it puts the shortened table name, the shortened index name and a
 * comma-joined list of shortened field names into the shared token table. It then fills the
 * unique-index template from those tokens and writes the result followed by a newline. The tokens
 * are overwritten for every index, so each statement sees only its own values.
 */
package norvora.util.tools.datamanager;

import org.jdom2.Element;
import norvora.util.resources.DatabaseShortname;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Processes unique index definitions.
 */
class TagUniqueIndicesXML extends ProcessXMLFile {

  /**
   * Read once from the SQL processor's mappings when the class loads, then reused for every index.
   */
  private static final String kTemplateAddUniqueIndex =
    getSqlProcessor().getMappingsEntry("templateAddUniqueIndex");

  /**
   * {@inheritDoc}
   */
  public void execute(Element uniqueIndices) throws IOException {

    List<Element> uniqueIndexesList = uniqueIndices.getChildren("uniqueindex");

    Iterator<Element> indexesIterator = uniqueIndexesList.iterator();
    while (indexesIterator.hasNext()) {

      Element oneIndexElement = indexesIterator.next();

      if (oneIndexElement == null) {
        return;
      }

      putToken(DataManagerToken.kTokenTableName, DatabaseShortname
        .shorten(oneIndexElement.getAttributeValue("tablename")));
      putToken(DataManagerToken.kIndexName, DatabaseShortname
        .shorten(oneIndexElement.getAttributeValue("indexname")));

      List<Element> indexAttributes = oneIndexElement
        .getChildren("attribute");

      // Puts a separator before every field except the first, so fields A, B and C give "A, B, C";
      // an index with no attribute children gives an empty list.
      boolean isSecondOrSubsequentField = false;

      StringBuffer columnsBuffer = new StringBuffer();

      Iterator<Element> indexAttributesIterator = indexAttributes.iterator();
      while (indexAttributesIterator.hasNext()) {

        Element attribute = indexAttributesIterator.next();

        if (isSecondOrSubsequentField) {
          columnsBuffer.append(", ");
        }

        columnsBuffer.append(DatabaseShortname.shorten(attribute
          .getAttributeValue("field")));

        isSecondOrSubsequentField = true;
      }

      putToken(DataManagerToken.kFieldList, columnsBuffer.toString());

      // The three putToken calls above must come first, because replaceToken reads the token table
      // as it stands at this point.
      getOutputSQLStream().write(getTokenTable().replaceToken(kTemplateAddUniqueIndex));

      getOutputSQLStream().newLine();

    }

  }

}
