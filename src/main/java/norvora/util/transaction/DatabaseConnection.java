package norvora.util.transaction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import norvora.util.resources.Configuration;

/**
 * Connections to the application database, from the settings
 * <code>norvora.db.url</code>, <code>norvora.db.user</code> and
 * <code>norvora.db.password</code>.
 */
public final class DatabaseConnection {

  /**
   * Hidden constructor.
   */
  private DatabaseConnection() {
  }

  /**
   * Opens a connection to the application database.
   *
   * @return the connection
   * @throws SQLException
   *           if the database cannot be reached
   */
  public static Connection getDatabaseConnection() throws SQLException {
    return DriverManager.getConnection(Configuration.getProperty("norvora.db.url"),
      Configuration.getProperty("norvora.db.user"),
      Configuration.getProperty("norvora.db.password"));
  }
}
