/*
 * Turns a unique constraints element into SQL statements, writing one statement per association
 * found under each constraint element. For each association it stores the shortened table name, an
 * optional shortened constraint name and a comma-separated list of shortened field names as tokens
 * through putToken. It then fills either the named or the unnamed template from the token table
 * and writes the result to the shared output stream. All tokens must be set before replaceToken is
 * called, because the template reads whatever values the token table holds at that moment.
 */
package norvora.util.tools.datamanager;

import org.jdom2.Element;
import norvora.util.resources.DatabaseShortname;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Processes a tag from an XML file to produce a SQL file.
 */
class TagUniqueConstraints extends ProcessXMLFile {

  // //////////////////////////////////////////////////////////////////////////
  // Class variables
  // //////////////////////////////////////////////////////////////////////////

  /**
   * The initial capacity of each unique constraint string buffer.
   */
  private static final int kUniqueConstraintsSBCapacity = 18;

  /**
   * SQL Token.
   */
  private static final String kTemplateAddUniqueConstraint =
    getSqlProcessor().getMappingsEntry("templateAddUniqueConstraint");

  /**
   * SQL Token.
   */
  private static final String kTemplateAddNamedUniqueConstraint =
    getSqlProcessor()
      .getMappingsEntry("templateAddNamedUniqueConstraint");

  // //////////////////////////////////////////////////////////////////////////
  // Methods
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Processes a tag in the XML file.
   *
   * @param tag
   *          The unique constraints tag.
   */
  public void execute(Element tag) throws IOException {

    Element uniqueConstraints = tag;

    List<Element> constraintsList = uniqueConstraints.getChildren("constraint");

    Iterator<Element> constraintsIterator = constraintsList
      .iterator();

    while (constraintsIterator.hasNext()) {

      Element constraints = constraintsIterator.next();

      // A null constraint element returns from the method, so every constraint after it is skipped
      // as well, not just this one.
      if (constraints == null) {
        return;
      }

      List<Element> associationGroups = constraints
          .getChildren("association");

      Iterator<Element> associationIterator = associationGroups
          .iterator();

      while (associationIterator.hasNext()) {

        Element constraint = associationIterator.next();

        // The table name token is set again for each association because the token table is shared
        // and still holds values from earlier statements.
        putToken(DataManagerToken.kTokenTableName,
          DatabaseShortname.shorten(constraint.getAttributeValue("tablename")));

        String constraintNameUnshortened =
          constraint.getAttributeValue("constraintname");

        String appropriateUniqueConstraintToken;

        // The named template is chosen only when constraintname is present and non-empty; a
        // missing attribute or constraintname="" falls back to the unnamed template.
        if (constraintNameUnshortened != null
          && constraintNameUnshortened.length() > 0) {

          putToken(DataManagerToken.kConstraintName,
            DatabaseShortname.shorten(constraintNameUnshortened));

          appropriateUniqueConstraintToken =
            kTemplateAddNamedUniqueConstraint;

        } else {

          appropriateUniqueConstraintToken =
            kTemplateAddUniqueConstraint;
        }

        List<Element> attributes = constraint.getChildren("attribute");

        Iterator<Element> attributesIterator = attributes.iterator();

        StringBuffer columns =
            new StringBuffer(attributes.size() * kUniqueConstraintsSBCapacity);

        // The flag puts a separator before every field except the first, so fields A and B give
        // "A, B"; an association with no attributes gives an empty list.
        boolean notFirstAttempt = false;

        while (attributesIterator.hasNext()) {
          Element attribute = attributesIterator.next();

          if (notFirstAttempt) {

            columns.append(", ");
          }
          columns.append(DatabaseShortname.shorten(attribute
            .getAttributeValue("field")));

          notFirstAttempt = true;
        }

        // Substitute column list into SQL command.

        putToken(DataManagerToken.kFieldList, columns.toString());

        // replaceToken fills the chosen template from the current tokens, and the newline after it
        // ends this association's statement.
        getOutputSQLStream()
          .write(
            getTokenTable().replaceToken(appropriateUniqueConstraintToken));

        // New line.

        getOutputSQLStream().newLine();
      }
    }
  }

}
