package norvora.util.tools.sqlcheck;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import norvora.util.exception.LocalisableString;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.DatabaseShortname;
import norvora.util.resources.XMLParserCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Contains the database portability checks.
 */
public final class DatabasePortability {

  /**
   * The maximum allowed length of a foreign key name.
   */
  private static final int kMaxFKNameLength = 30;

  /**
   * Holds only static checks, so no instances are created.
   */
  private DatabasePortability() {
  }

  /**
   * Checks for duplicated index names that stem from the shortening algorithm.
   *
   * @param ddlLocation
   *          the location of the model xml files
   */
  static void checkIndexNames(final File ddlLocation) {

    // Two index names clash when they shorten to the same string, even if their full names differ.
    // The check reads <model>_Indices.xml in ddlLocation and records one error per clash.
    SQLCheck.printInfoError(SQLCheckMessage.get("INF_CHECK_INDEX_NAMES"));

    final SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

    // Key: shortened IndexName, value: table name
    final HashMap<String, String> indexAndTableNamesMap
    = new HashMap<String, String>();

    try {
      final Document doc = 
        builder.build(ddlLocation + File.separator + SQLCheck.getStModelName() + "_Indices.xml");

      final Element root = doc.getRootElement();
      final Element indices = root.getChild("indices");
      final List<Element> indexList = indices.getChildren("index");
      final Iterator<Element> indexIterator = indexList.iterator();

      while (indexIterator.hasNext()) {
        final Element index = indexIterator.next();
        final List<Element> indexnames = index.getChildren("indexdetails");
        final Iterator<Element> iterator = indexnames.iterator();

        while (iterator.hasNext()) {
          final Element realIndexName = iterator.next();
          final String currentTableName = 
            realIndexName.getAttributeValue("tablename");
          final String shortIndexName = 
            DatabaseShortname.shorten(realIndexName.getAttributeValue("indexname"));

          // The first table seen for a short name stays in the map. Every later clash, including a
          // repeat within the same table, is reported against that first table.
          final String conflictingTableName
          = indexAndTableNamesMap.get(shortIndexName);

          if (null != conflictingTableName) {
            final LocalisableString duplicateIndexError
            = new LocalisableString(
              INFRASTRUCTURE.LOG_ID_ERR_DUPLICATE_INDEX);

            duplicateIndexError.arg(shortIndexName);
            duplicateIndexError.arg(currentTableName);
            duplicateIndexError.arg(conflictingTableName);
            SQLCheck.setErrorFound(duplicateIndexError.getMessage());
          } else {
            indexAndTableNamesMap.put(shortIndexName, currentTableName);
          }
        }
      }
    } catch (JDOMException | IOException e) {
      // Only a parse failure is caught here. Its message is printed, then handed to handleError
      // together with the file path.
      SQLCheck.printInfoError(e.getMessage());
      SQLCheck.handleError(SQLCheckMessage.get("ERR_TAG") + ddlLocation
        + File.separator + SQLCheck.getStModelName() + "_Indices.xml" + SQLCheckMessage.get("ERR_NOT_WELL_FORMED"));
    }
  }

  /**
   * Given an SQL statement, return a simplified version of the same. We do
   * this by replacing an IS NULL expression on a host variable with a dummy
   * expression - 1 = 1. If build portability is enabled, an IS NULL check on
   * an int64 parameter is reported as an error.
   *
   * @param operation
   *          the name of the operation.
   * @param sqljEntry
   *          the root of the sqlj tree.
   * @param sqlStatement
   *          the sql statement.
   * @return the transformed SQL statement.
   */
  static String checkSQLPortability(final String operation, 
    final Element sqljEntry, final String sqlStatement) {

    // Names of the SVR_INT64 fields across every parameter struct. A host variable is matched
    // against them by the text after its first ':'.
    final List<String> problematicParams
    = new ArrayList<String>();

    // Put all the fields from the parameter structure that
    // are of type SVR_INT64 in an array list for the
    // operation.
    final java.util.List<Element> paramStructure =
      sqljEntry.getChildren("parameter");
    final Iterator<Element> paramIterator = paramStructure.iterator();

    while (paramIterator.hasNext()) {
      final Element struct = paramIterator.next();
      final List<Element> attributes = struct.getChildren();
      final Iterator<Element> attributesIterator = attributes.iterator();

      while (attributesIterator.hasNext()) {
        final Element attribute = attributesIterator.next();

        if (attribute.getAttributeValue("ddltype").equalsIgnoreCase(
          "SVR_INT64")) {
          problematicParams.add(attribute.getAttributeValue("name"));
        }
      }
    }

    // Splitting on whitespace collapses all spacing. Each kept token is followed by one space, so
    // the layout of the result differs from the input even when nothing is replaced.
    final StringTokenizer stSpace = new StringTokenizer(sqlStatement);
    final StringBuffer statement = new StringBuffer();

    // Look for the pattern match of IS NULL and replace with 1 = 1
    if (stSpace.hasMoreTokens()) {
      while (stSpace.hasMoreTokens()) {
        final String firstToken = stSpace.nextToken();

        // If the token does not contain a host variable, append it to
        // the output and continue with the next token. 
        if (firstToken.indexOf(':') != -1 && stSpace.hasMoreTokens()) {
          final String preHostVariable = 
            firstToken.substring(0, firstToken.indexOf(':'));
          final String secondToken = stSpace.nextToken();

          if (secondToken.equalsIgnoreCase("IS")) {
            final String thirdToken = stSpace.nextToken();

            // startsWith lets text glued to NULL survive. For example, "(:p IS NULL)" gives the
            // tokens "(:p", "IS" and "NULL)", and becomes "(" + "1 = 1 " + ")" = "(1 = 1 )".
            if (thirdToken.toLowerCase().startsWith("null")) {

              // Split the current token at the : and then
              // build the SQL statement accordingly. 
              statement.append(preHostVariable);
              statement.append("1 = 1 ");
              statement.append(thirdToken.substring("null".length()));

              // The replacement happens whatever the setting. Only the error depends on build
              // portability and on the variable being an SVR_INT64 field.
              if (SQLCheck.isBuildPortability() 
                && problematicParams.contains(
                  firstToken.substring(firstToken.indexOf(':') + 1))) {

                final LocalisableString portabilityError
                = new LocalisableString(
                  INFRASTRUCTURE.LOG_ID_PORTABILITY_OPERATION);

                portabilityError.arg(operation);
                portabilityError.arg(sqlStatement);
                SQLCheck.setErrorFound(portabilityError.getMessage() + "\n"
                  + SQLCheckMessage.get("ERR_DB2_CASTS"));
              }
            } else {
              statement.append(firstToken).append(" ");
              statement.append(secondToken).append(" ");
              statement.append(thirdToken).append(" ");
            }
          } else {
            statement.append(firstToken).append(" ");
            statement.append(secondToken).append(" ");
          }
        } else {
          statement.append(firstToken).append(" ");
        }
      }
    }

    // An empty or all-whitespace statement yields an empty string.
    return statement.toString();
  }

  /**
   * For a given SQL statement, if it contains the expression <expression> <equals or <> > <boolean param>,
   * and if this parameter is unnamed string token <expression like c.value> 1 or
   * 0, then display an error.
   *
   * @param operation
   *          the name of the operation.
   * @param sqljEntry
   *          the root of the sqlj tree.
   * @param sqlStatement
   *          the sql statement.
   */
  static void checkBooleanPortability(final String operation, 
    final Element sqljEntry, final String sqlStatement) {

    // Names of the SVR_BOOLEAN fields. As in checkSQLPortability, a token is matched by its text
    // after the first ':'.
    final List<String> problematicParams = new ArrayList<String>();

    // Put all the fields from the parameter structure that
    // are of type SVR_BOOLEAN in an array list for the
    // operation.
    final java.util.List<Element> paramStructure =
      sqljEntry.getChildren("parameter");
    final Iterator<Element> paramIterator = paramStructure.iterator();

    while (paramIterator.hasNext()) {
      final Element struct = paramIterator.next();
      final List<Element> attributes = struct.getChildren();
      final Iterator<Element> attributesIterator = attributes.iterator();

      while (attributesIterator.hasNext()) {
        final Element attribute = attributesIterator.next();

        if (attribute.getAttributeValue("ddltype").equalsIgnoreCase(
          "SVR_BOOLEAN")) {
          problematicParams.add(attribute.getAttributeValue("name"));
        }
      }
    }

    // Only parentheses and spaces separate tokens, so "(:flag = 1)" splits into ":flag", "=" and
    // "1". Tabs and line breaks stay inside tokens, and "=" must stand alone to be seen.
    final StringTokenizer stSpace = new StringTokenizer(sqlStatement, "() ");

    // Look for comparisons using "=" and "<>"
    if (stSpace.hasMoreTokens()) {
      while (stSpace.hasMoreTokens()) {
        final String firstToken = stSpace.nextToken();

        // Skip tokens that are neither host variables nor 0/1 literals.
        if (!(firstToken.indexOf(':') != -1 || firstToken.equals("0")
          || firstToken.equals("1")) || !stSpace.hasMoreTokens()) {
          continue;
        }

        // This token is consumed even when it is not a comparison, so it is never tested as the
        // start of another comparison.
        final String secondToken = stSpace.nextToken();

        if (secondToken.equalsIgnoreCase("=")
          || secondToken.equalsIgnoreCase("<>")) {

          final String thirdToken = stSpace.nextToken();

          // Report a boolean parameter compared with a host variable or 0/1
          if ((thirdToken.indexOf(':') != -1 || thirdToken.equals("0")
            || thirdToken.equals("1")) && SQLCheck.isBuildPortability()
            && (problematicParams.contains(
              firstToken.substring(firstToken.indexOf(':') + 1))
            || problematicParams.contains(
              thirdToken.substring(thirdToken.indexOf(':') + 1)))) {

            final LocalisableString portabilityError
            = new LocalisableString(
              INFRASTRUCTURE.LOG_ID_PORTABILITY_OPERATION);

            portabilityError.arg(operation);
            portabilityError.arg(sqlStatement);
            SQLCheck.setErrorFound(portabilityError.getMessage() + "\n"
              + SQLCheckMessage.get("ERR_BOOLEAN_EQUALS_INVALID"));
          }
        }
      }
    }
  }

  /**
   * Check the length of the foreign key names.
   *
   * @param ddlLocation
   *          the location of the DDLPreprocessed Directory.
   * @param shortNamePortability
   *          <code>true</code> if <tt>SHORT_NAMES_PORTABILITY</tt> is set to
   *          true; <code>false</code> otherwise.
   * 
   * @return the foreign key associations if the database type is ZOS; an
   *         empty list otherwise.
   */
  public static List<Element> checkForeignKeyNames(final File ddlLocation, 
    final boolean shortNamePortability) {

    // The length check applies only when shortNamePortability is true. The returned list depends
    // only on the database type.
    SQLCheck.printInfoError(SQLCheckMessage.get("INF_CHECK_FOREIGNKEY_NAMES"));
    final ArrayList<Element> associations = new ArrayList<Element>();

    final SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

    try {
      final Document doc = builder.build(ddlLocation
        + File.separator + SQLCheck.getStModelName() + "_ForeignKeys.xml");
      final Element root = doc.getRootElement();
      final List<Element> foreignKeys = root.getChild("foreignkeys")
        .getChildren("key");
      Iterator<Element> fKeysIterator = foreignKeys.iterator();

      while (fKeysIterator.hasNext()) {
        final Element eachKey = fKeysIterator.next();
        final List<Element> associationList = eachKey
          .getChildren("association");
        final Iterator<Element> associationIterator = associationList
          .iterator();

        while (associationIterator.hasNext()) {
          final Element association = associationIterator.next();
          final String foreignKeyName = association.getAttributeValue("constraintname");

          // Associations without a constraintname attribute are never length-checked.
          if ((foreignKeyName != null) && shortNamePortability
            && (foreignKeyName.length() > kMaxFKNameLength)) {
            final LocalisableString foreignKeyLengthExceededError
            = new LocalisableString(
              INFRASTRUCTURE.LOG_ID_ERR_FOREIGNKEY_LENGTH);

            foreignKeyLengthExceededError.arg(foreignKeyName);
            foreignKeyLengthExceededError.arg((long) kMaxFKNameLength);
            SQLCheck.setErrorFound(foreignKeyLengthExceededError.getMessage());
          }

          // For ZOS, every association is collected, whether or not its name passed the length
          // check. For other database types, and after a parse error, the list stays empty.
          if (Configuration.getDBType().equalsIgnoreCase("ZOS")) {
            associations.add(association);
          }
        }
      }
    } catch (JDOMException | IOException e) {
      SQLCheck.printInfoError(e.getMessage());
      SQLCheck.handleError(SQLCheckMessage.get("ERR_TAG") + ddlLocation
        + File.separator + SQLCheck.getStModelName() + "_ForeignKeys.xml" + SQLCheckMessage.get("ERR_NOT_WELL_FORMED"));
    }

    return associations;
  }
}
