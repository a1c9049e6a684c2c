package norvora.util.tools.datamanager;

import org.jdom2.Element;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.DatabaseShortname;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Processes a tag from an XML file to produce an SQL file.
 */
class TagPrimaryKeys extends ProcessXMLFile {

  // //////////////////////////////////////////////////////////////////////////
  // Class variables
  // //////////////////////////////////////////////////////////////////////////

  /**
   * The initial capacity of each primary key string buffer.
   */
  private static final int kPrimaryKeySBCapacity = 18;

  /**
   * SQL Token.
   */
  private static final String kTemplatePrimaryKey =
    getSqlProcessor().getMappingsEntry("templatePrimaryKey");

  /**
   * SQL Token.
   */
  private static final String kTemplatePrimaryKeyNamedConstraint =
    getSqlProcessor().getMappingsEntry(
      "templatePrimaryKeyNamedConstraint");

  /**
   * SQL Token.
   */
  private static final String kTemplateCreateIndexForPrimaryKey =
    getSqlProcessor().getMappingsEntry("templateCreateIndexForPrimaryKey");

  // //////////////////////////////////////////////////////////////////////////
  // Methods
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Processes a tag in the XML file.
   *
   * @param tag
   *          The primary keys tag.
   */
  public void execute(Element tag) throws IOException {

    Element primaryKeys = tag;

    // Each name element describes one table's primary key.
    List<Element> primaryKeyGroups = primaryKeys.getChildren("name");

    Iterator<Element> primaryKeyGroupIterator = primaryKeyGroups.iterator();

    while (primaryKeyGroupIterator.hasNext()) {

      Element key = primaryKeyGroupIterator.next();

      // Set up information now as the same for each table in the family.

      putToken(DataManagerToken.kTokenTableName,
        DatabaseShortname.shorten(key.getAttributeValue("tablename")));

      List<Element> attributes = key.getChildren("attribute");

      Iterator<Element> attributesIterator = attributes.iterator();

      StringBuffer columns =
          new StringBuffer(attributes.size() * kPrimaryKeySBCapacity);

      boolean notFirstAttempt = false;

      while (attributesIterator.hasNext()) {

        Element attribute = attributesIterator.next();

        if (notFirstAttempt) {
          columns.append(", ");
        }

        columns.append(DatabaseShortname.shorten(attribute
          .getAttributeValue("keyname")));

        notFirstAttempt = true;
      }

      // The same field list feeds both the primary key index and the constraint.
      putToken(DataManagerToken.kFieldList, columns.toString());

      String primaryKeyConstraintName =
        key.getAttributeValue("constraintname");

      boolean useNamedPrimaryKeyConstraint =
        (primaryKeyConstraintName != null)
          && (primaryKeyConstraintName.length() > 0);

      // Create index for primary key.
      //
      // Shorten primary key name if possible (fall back on unnamed index if
      // not); oracle does not make use of it!

      if (!getDbtype().equalsIgnoreCase("ORA")) {
        // On Oracle this whole block is skipped. No separate index is written, and a named
        // constraint keeps its unshortened name.
        if (useNamedPrimaryKeyConstraint) {

          try {

            // If shortening fails, the constraint falls back to the unnamed template. The message
            // then shows the unshortened name.
            primaryKeyConstraintName =
              DatabaseShortname.shorten(primaryKeyConstraintName);

          } catch (AppRuntimeException e) {

            // Could not generate shortened primary key constraint name. Fall
            // back on unnamed index.

            useNamedPrimaryKeyConstraint = false;

            AppException indexShortNameError =
              new AppException(
                INFRASTRUCTURE.LOG_ID_COULD_NOT_GENERATE_SHORT_PRIMARY_KEY_CONSTRAINT_NAME);

            indexShortNameError.arg(primaryKeyConstraintName);

            System.err.println(indexShortNameError.getMessage());

            AppException ae = e.getAppException();

            if (ae != null) {

              System.err.println(ae.getNestedThrowable() + "\n");
            }
          }
        }

        // Substitute primary key name into the SQL command
        // (CDECASEPROGRAM_PK).

        // Obtain the primary key index name. The name should be no longer
        // than the maximum identifier of some databases.
        String tableName = key.getAttributeValue("tablename");

        String primaryKeyIndexName =
          key.getAttributeValue("indexname");

        // H2 gets no separate index. A name that cannot be shortened skips only the index, with a
        // warning; the constraint below is still written.
        try {
          // H2 does not create indexes on primary key
          if (!DataManager.getDbtype().equalsIgnoreCase("H2")) {
            primaryKeyIndexName = DatabaseShortname
              .shorten(primaryKeyIndexName);

            putToken(DataManagerToken.kPrimaryKeyName,
              primaryKeyIndexName);

            // Create the primary key index.
            getOutputSQLStream().write(
              getTokenTable().replaceToken(
                kTemplateCreateIndexForPrimaryKey));

            // New line.
            getOutputSQLStream().newLine();
          }
        } catch (AppRuntimeException e) {

          // If can't generate an identifier that is short enough, issue a
          // warning to
          // the user but continue on.
          AppException indexShortNameError =
            new AppException(
              INFRASTRUCTURE.LOG_ID_COULD_NOT_GENERATE_SHORT_PRIMARY_KEY_INDEX_NAME);

          indexShortNameError.arg(tableName);

          System.err.println(indexShortNameError.getMessage());

          AppException ae = e.getAppException();

          if (ae != null) {

            System.err.println(ae.getNestedThrowable() + "\n");
          }
        }
      }

      // Primary key constraint.

      String primaryKeyTemplate;

      // The named template is used only for a non-empty name that was shortened, or for any
      // non-empty name on Oracle.
      if (useNamedPrimaryKeyConstraint) {

        putToken(DataManagerToken.kConstraintName, primaryKeyConstraintName);

        primaryKeyTemplate = kTemplatePrimaryKeyNamedConstraint;

      } else {

        primaryKeyTemplate = kTemplatePrimaryKey;
      }

      // For databases other than Oracle and H2, the index SQL is written before this constraint.
      getOutputSQLStream()
        .write(getTokenTable().replaceToken(primaryKeyTemplate));

      // New line.

      getOutputSQLStream().newLine();
    }
  }
}
