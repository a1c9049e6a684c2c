package norvora.util.tools.datamanager;

import org.jdom2.Element;
import norvora.util.resources.DatabaseShortname;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Processes a tag from an XML file to produce an SQL file.
 *
 * See {@link TagForeignKeys} for the Data Manager index naming
 * recommendation.
 */
class TagIndex extends ProcessXMLFile {

  // //////////////////////////////////////////////////////////////////////////
  // Class variables
  // //////////////////////////////////////////////////////////////////////////

  /**
   * The initial capacity of each index string buffer.
   */
  private static final int kIndexSBCapacity = 18;

  /**
   * SQL Token.
   */
  private static final String kTemplateCreateIndex =
    getSqlProcessor().getMappingsEntry("templateCreateIndex");

  // //////////////////////////////////////////////////////////////////////////
  // Methods
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Processes the index tag.
   *
   * @param tag
   *          The index tag.
   */
  public void execute(Element tag) throws IOException {

    Element indices = tag;

    List<Element> indexes = indices.getChildren("index");

    Iterator<Element> indexIterator = indexes.iterator();

    while (indexIterator.hasNext()) {

      Element index = indexIterator.next();

      List<Element> indexAssociation = index.getChildren("indexdetails");

      Iterator<Element> associationIterator = indexAssociation.iterator();

      while (associationIterator.hasNext()) {

        // One CREATE INDEX is written per indexdetails element, and the name and table tokens are
        // overwritten each time.
        Element association = associationIterator.next();

        // Set up information now as the same for each table in the family.

        putToken(DataManagerToken.kIndexName,
          DatabaseShortname.shorten(association
            .getAttributeValue("indexname")));

        putToken(DataManagerToken.kTokenTableName,
          DatabaseShortname.shorten(association
            .getAttributeValue("tablename")));

        List<Element> indexAttribute =
          association.getChildren("indexattribute");

        Iterator<Element> attributeIterator = indexAttribute.iterator();

        // 18 characters per column is only a starting size; the buffer grows as needed.
        StringBuffer columns =
          new StringBuffer(indexAttribute.size() * kIndexSBCapacity);

        boolean notFirstAttempt = false;

        Element attribute;

        // Index columns follow the order of the indexattribute elements, separated by ", ". An
        // element with no attributes gives an empty field list.
        while (attributeIterator.hasNext()) {
          attribute = attributeIterator.next();

          if (notFirstAttempt) {
            columns.append(", ");
          }
          columns.append(DatabaseShortname.shorten(attribute
            .getAttributeValue("attribute")));

          notFirstAttempt = true;
        }

        // Index creation (one per table).
        //
        // Substitute column list into SQL command.

        putToken(DataManagerToken.kFieldList, columns.toString());

        // The template uses the index name, table name and field list tokens set above.
        getOutputSQLStream()
          .write(getTokenTable().replaceToken(kTemplateCreateIndex));

        // New line.

        getOutputSQLStream().newLine();
      }
    }
  }
}
