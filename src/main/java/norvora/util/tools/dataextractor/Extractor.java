package norvora.util.tools.dataextractor;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import norvora.util.exception.LocalisableString;
import norvora.util.resources.DatabaseShortname;
import norvora.util.resources.Trace;
import norvora.util.resources.XMLParserCache;
import norvora.util.tools.TOOLS;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Runs a SELECT per table and passes non-empty results to DMXWriter.
 */
final class Extractor {

  private static final String kNotWellFormedError = " is not well-formed";

  /**
   * This method extracts data of all the tables from DB.
   *
   * @param conn the database connection.
   * @param mergeFile the merge DDL file listing the tables.
   */

  void extractAllTables(Connection conn, File mergeFile) {

    try {

      SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

      Document doc = builder.build(mergeFile);

      // <ddlconfigurationsource>
      Element root = doc.getRootElement();

      // <entities>
      Element entities = root.getChild("entities");

      List<Element> entityGroups = entities.getChildren("entity");

      Element entity;

      Iterator<Element> entityIterator = entityGroups.iterator();

      while (entityIterator.hasNext()) {

        // <entity>
        entity = entityIterator.next();

        // 'tablename' attribute
        String tableName = entity.getAttributeValue("tablename");

        // This call will extract data of a table from DB and write into .DMX file..
        extractOneTable(conn, tableName, mergeFile);

      }

    } catch (JDOMException | IOException e) {

      throw new BuildException(mergeFile.getName() + kNotWellFormedError
          + e.getMessage(), e);

    }

  }

  /**
   * This method extracts table data for the specified table.
   *
   * @param conn the database connection.
   * @param tableName the table to extract.
   * @param mergeFile the merge DDL file.
   */

  void extractOneTable(Connection conn, String tableName, File mergeFile) {

    try {

      // The database holds shortened table names, so the DDL name is shortened before querying.
      PreparedStatement prep1 = conn
          .prepareStatement("SELECT * FROM "
              + DatabaseShortname.shorten(tableName));

      ResultSet rs = prep1.executeQuery();

      // next() also positions the cursor on the first row, which writeDMX requires.
      if (!rs.next()) {

        // An empty table gets no .dmx file; only an info message is logged.
        LocalisableString localisedMessage = new LocalisableString(
            TOOLS.LOG_ID_INF_DMX_NOT_CREATED);

        localisedMessage.arg(tableName);

        Trace.kToolsLogger.info(localisedMessage.getMessage());

        rs.close();

        prep1.close();

        return;

      }

      // A new writer is built per table, so the merge file is parsed again for each extracted
      // table.
      try {
        DMXWriter dmxWriter = new DMXWriter(mergeFile);

        dmxWriter.writeDMX(rs, tableName);

      } finally {
        rs.close();

        prep1.close();
      }

    } catch (SQLException e) {

      throw new BuildException(e);

    }

  }

}
