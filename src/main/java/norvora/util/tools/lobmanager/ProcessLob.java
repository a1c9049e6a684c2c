package norvora.util.tools.lobmanager;

import org.jdom2.Element;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.resources.Configuration;
import norvora.util.resources.DatabaseShortname;
import norvora.util.tools.TOOLS;
import norvora.util.tools.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * This class is responsible for processing the data supplied and making the
 * update calls for the requested data changes.
 *
 */
class ProcessLob extends LobManager {

  /**
   * Constant integer used to remove the last AND from a where clause.
   */
  private static final int kLastAndLength = 5;

  
  /**
   * Performs a CLOB or BLOB table update.
   *
   * @param tableName the table to be updated.
   * @param lobtype the type of lob field.
   * @param lobField the field to be updated.
   * @param lobFile the lob data to be inserted.
   * @param whereClause list of parameters for the where clause.
   * @param connection the db connection.
   */
  void updateTable(String tableName, String lobtype, String lobField,
      File lobFile, List<Element> whereClause, Connection connection) {
    updateTable(tableName, lobtype, lobField, lobFile, whereClause, connection, null);
  }

  /**
   * Performs a CLOB or BLOB table update.
   *
   * @param tableName the table to be updated.
   * @param lobtype the type of lob field.
   * @param lobField the field to be updated.
   * @param lobFile the lob data to be inserted.
   * @param whereClause list of parameters for the where clause.
   * @param connection the db connection.
   * @param encodingType the encoding of the lob file
   */
  void updateTable(String tableName, String lobtype, String lobField,
      File lobFile, List<Element> whereClause, Connection connection, String encodingType) {

    try {

      // On Oracle the session date format is fixed, so date values bound as strings in the where
      // clause are read as 'YYYY-MM-DD-HH24.MI.SS'.
      if (Configuration.getDBType()
          .equalsIgnoreCase("ORA")) {
        final Statement stmt = connection.createStatement();
        stmt.execute("ALTER SESSION SET NLS_DATE_FORMAT = 'YYYY-MM-DD-HH24.MI.SS'");
        stmt.close();
      }
      String sql = "UPDATE " + DatabaseShortname.shorten(tableName) + " SET "
          + DatabaseShortname.shorten(lobField) + " = ? WHERE ";

      sql = handleWhereClause(whereClause, sql);
      final PreparedStatement statement = connection
          .prepareStatement(sql);

      // An empty file name skips this check; any other name must be an existing regular file.
      if (lobFile.getName().length() != 0
          && (lobFile.isFile() == false)) {

        throw new AppRuntimeException(
            new AppException(TOOLS.RUN_ID_ERR_READING_FILE,
                new FileNotFoundException()).arg(lobFile.getPath()));
      }

      int result = 0;

      if (lobtype.equalsIgnoreCase("clob")) {

        // A zero-length or missing clob file sets the column to an empty string instead of loading
        // the file.
        if (lobFile.length() != 0) {

          final String text = FileUtils.loadFile(lobFile, encodingType);
          statement.setCharacterStream(1, new StringReader(text),
              text.length());

        } else {
          statement.setString(1, "");
        }

        result = executeStatement(whereClause, statement);

      } else if (lobtype.equalsIgnoreCase("blob")) {

        // A zero-length blob file updates nothing and returns early, skipping the row-count check
        // and the success message.
        if (lobFile.length() != 0) {

          FileInputStream stream;

          try {
            stream = new FileInputStream(lobFile);

          } catch (final FileNotFoundException e) {
            throw new BuildException(e);
          }

          try {
            statement.setBinaryStream(1, stream, (int) lobFile.length());

            result = executeStatement(whereClause, statement);

          } finally {
            try {
              stream.close();

            } catch (final IOException e) {
              throw new BuildException(e);
            }
          }
        } else {
          statement.close();
          return;
        }
      } else {
        // Types other than clob and blob load the file without the encoding argument and bind its
        // text as a plain string.
        final String text = FileUtils.loadFile(lobFile);
        statement.setString(1, text);

        result = executeStatement(whereClause, statement);

      }

      statement.close();

      // Exactly one row must change; zero rows and several rows both fail.
      if (result != 1) {
        throw new BuildException(
            "Lob update failed - Record not found to update or lob update affected more than one row for table:"
                + tableName + " with lob:" + lobFile.getPath());
      }

      System.out.println("Insert of " + lobtype + " onto Table " + tableName
          + " succeeded");

    } catch (SQLException e) {

      throw new BuildException("Lob update failed - " + e.getMessage());
    }

  }

  /**
   * This method is used to handle the setting of parameter data and execution
   * of the update statement.
   *
   * @param whereClause The list of parameter elements.
   * @param statement the prepared statement for the current lob update.
   *
   * @return the number of rows updated.
   * @throws SQLException on error.
   */
  private int executeStatement(List<Element> whereClause,
      PreparedStatement statement) throws SQLException {

    // Where values are bound before executeUpdate; index 1 is left for the lob value set by the
    // caller.
    handleParameters(whereClause, statement);
    return statement.executeUpdate();
  }

  /**
   * This method is used to generate the where clause SQL statement portion.
   *
   * @param whereParameters The List which contains the parameters for the where
   * clause.
   * @param sqlStatement the partial sql statement.
   *
   * @return the where clause for this lob udpate.
   */
  private String handleWhereClause(List<Element> whereParameters,
      String sqlStatement) {

    final StringBuffer finalStatement = new StringBuffer(sqlStatement);
    Iterator<Element> parameterIterator = whereParameters.iterator();

    while (parameterIterator.hasNext()) {

      Element parameter = parameterIterator.next();
      String value = parameter.getAttributeValue("value");
      finalStatement.append(DatabaseShortname
          .shorten(parameter.getAttributeValue("name")));

      // A value of "null", in any case, becomes "is NULL" with no placeholder. handleParameters
      // skips it too, which keeps the placeholder indexes aligned.
      if (value.equalsIgnoreCase("null")) {
        finalStatement.append(" is NULL");

      } else if (parameter.getAttributeValue("type").equalsIgnoreCase("id")
          || parameter.getAttributeValue("type").equalsIgnoreCase("number")) {
        finalStatement.append(" = ?");

        // Check for clob and blob nwhere clauses.
      } else if (parameter.getAttributeValue("type").equalsIgnoreCase("clob")
          || parameter.getAttributeValue("type").equalsIgnoreCase("blob")) {
        // Clob and blob where columns are matched with LIKE, and their values are bound as
        // strings.
        finalStatement.append(" LIKE ?");

      } else {
        finalStatement.append(" = ?");
      }

      finalStatement.append(" AND ");

    }

    // kLastAndLength is the length of " AND ". For example, "... WHERE ID = ? AND " becomes "...
    // WHERE ID = ?".
    finalStatement.delete(finalStatement.length() - kLastAndLength,
        finalStatement.length());
    return finalStatement.toString();
  }

  /**
   * This method is used to bind parameter data to the statement.
   *
   * @param whereParameters The List which contains the parameters for the where
   * clause.
   *
   * @param sqlStatement the SQL Statement to be executed
   * @throws SQLException on error.
   */
  private void handleParameters(List<Element> whereParameters,
      PreparedStatement sqlStatement) throws SQLException {
    // Index 1 is the lob value, so where clause parameters start at 2.
    int parameterIndex = 1;
    Iterator<Element> parameterIterator = whereParameters.iterator();

    while (parameterIterator.hasNext()) {

      Element parameter = parameterIterator.next();
      String value = parameter.getAttributeValue("value");

      // The index advances only for values that have a placeholder. For parameters A=5, B=null,
      // C=x, A binds at 2 and C at 3.
      if (value.equalsIgnoreCase("null") != true) {
        parameterIndex++;
        if (parameter.getAttributeValue("type").equalsIgnoreCase("id")
            || parameter.getAttributeValue("type").equalsIgnoreCase("number")) {
          // The value is trimmed so surrounding whitespace does not break BigDecimal parsing;
          // non-numeric text throws NumberFormatException.
          sqlStatement.setBigDecimal(parameterIndex, new BigDecimal(value.trim()));
        } else {
          sqlStatement.setString(parameterIndex, value);
        }
      }
    }
  }
}
