package norvora.util.tools.configtest;

import norvora.util.exception.AppException;
import norvora.util.tools.TOOLS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks what the database set-up scripts create after the database itself:
 * on DB2 the buffer pool and the tablespaces of the application, on Oracle
 * the release, on DB2 for z/OS the platform.
 */
final class DatabasePostConfiguration {

  /** The buffer pool's page size and size on DB2. */
  private static final String kDb2BufferpoolQuery = "SELECT PAGESIZE AS "
    + ConfigTestConstants.kPageSizeName + ", NPAGES AS " + ConfigTestConstants.kSizeName
    + " FROM SYSCAT.BUFFERPOOLS WHERE BPNAME = ?";

  /** The tablespaces of a buffer pool on DB2. */
  private static final String kDb2TableSpaceQuery = "SELECT TBSPACE AS "
    + ConfigTestConstants.kTblSpName + " FROM SYSCAT.TABLESPACES WHERE BPNAME = ?";

  /** The Oracle version banners. */
  private static final String kOraVersionQuery = "SELECT BANNER FROM V$VERSION";

  /** The start of the product version of DB2 for z/OS, for example DSN12015. */
  private static final String kZosVersionPrefix = "DSN";

  /**
   * Private constructor.
   */
  private DatabasePostConfiguration() {
  }

  /**
   * Checks that the DB2 buffer pool HIGHMEM has a page size of 32768 and at
   * least 50 pages, and that the tablespaces NORVORA_L and NORVORA_T use it.
   *
   * @param connection
   *          the database connection
   * @throws AppException
   *           if the buffer pool or a tablespace is not as expected
   */
  static void checkDB2PostConfiguration(final Connection connection) throws AppException {

    final String bufferPool = ConfigTestConstants.kDb2NorvoraBufferpoolName;

    try (PreparedStatement statement = connection.prepareStatement(kDb2BufferpoolQuery)) {
      statement.setString(1, bufferPool);
      try (ResultSet result = statement.executeQuery()) {
        final boolean found = result.next();
        final int pageSize = found ? result.getInt(ConfigTestConstants.kPageSizeName) : 0;
        final int size = found ? result.getInt(ConfigTestConstants.kSizeName) : 0;

        ConfigTestUtilities.logConfigInformation(bufferPool + " "
          + ConfigTestConstants.kPageSizeName, String.valueOf(pageSize));
        ConfigTestUtilities.logConfigInformation(bufferPool + " "
          + ConfigTestConstants.kSizeName, String.valueOf(size));

        if (pageSize != ConfigTestConstants.kDb2BufferpoolPageSize
          || size < ConfigTestConstants.kDb2BufferpoolSize) {
          throw new AppException(TOOLS.RUN_ID_ERR_BUFFERPOOL).arg(bufferPool)
            .arg(ConfigTestConstants.kDb2BufferpoolPageSize)
            .arg(ConfigTestConstants.kDb2BufferpoolSize);
        }
      }

      final Set<String> tableSpaces = new HashSet<String>();
      try (PreparedStatement statement2 = connection.prepareStatement(kDb2TableSpaceQuery)) {
        statement2.setString(1, bufferPool);
        try (ResultSet result = statement2.executeQuery()) {
          while (result.next()) {
            tableSpaces.add(result.getString(ConfigTestConstants.kTblSpName).trim());
          }
        }
      }
      ConfigTestUtilities.logConfigInformation(bufferPool + " "
        + ConfigTestConstants.kTblSpName, tableSpaces.toString());

      for (final String tableSpace : new String[] {
        ConfigTestConstants.kDb2NorvoraTableSpaceName,
        ConfigTestConstants.kDb2NorvoraTempTableSpaceName}) {
        if (!tableSpaces.contains(tableSpace)) {
          throw new AppException(TOOLS.RUN_ID_ERR_TABLESPACE).arg(tableSpace).arg(bufferPool);
        }
      }
    } catch (final SQLException e) {
      throw new AppException(TOOLS.RUN_ID_DATABASE_ACCESS_ERROR, e);
    }
  }

  /**
   * Logs the Oracle release, the 10 characters after "Release" in the
   * version banner.
   *
   * @param connection
   *          the database connection
   * @throws AppException
   *           if no banner holds a release
   */
  static void checkORAPostConfiguration(final Connection connection) throws AppException {

    final String token = ConfigTestConstants.kTokenForLocatingOraVersion;
    String release = null;

    try (PreparedStatement statement = connection.prepareStatement(kOraVersionQuery);
      ResultSet result = statement.executeQuery()) {
      while (release == null && result.next()) {
        // For example, "Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production".
        final String banner = result.getString(1);
        final int index = banner.indexOf(token);
        if (index >= 0) {
          final int start = index + token.length() + 1;
          release = banner.substring(Math.min(start, banner.length()),
            Math.min(start + ConfigTestConstants.kLengthOfOraVersion, banner.length()));
        }
      }
    } catch (final SQLException e) {
      throw new AppException(TOOLS.RUN_ID_DATABASE_ACCESS_ERROR, e);
    }

    ConfigTestUtilities.logConfigInformation(token, release);

    if (release == null) {
      throw new AppException(TOOLS.LOG_ID_WARN_MISSING_VERSION);
    }
  }

  /**
   * Checks that the database is DB2 for z/OS: its product version starts
   * with DSN.
   *
   * @param connection
   *          the database connection
   * @throws AppException
   *           if the database is another one
   */
  static void checkZOSPostConfiguration(final Connection connection) throws AppException {

    final String productVersion;

    try {
      productVersion = connection.getMetaData().getDatabaseProductVersion();
    } catch (final SQLException e) {
      throw new AppException(TOOLS.RUN_ID_DATABASE_ACCESS_ERROR, e);
    }

    ConfigTestUtilities.logConfigInformation(ConfigTestConstants.kZosName, productVersion);

    if (productVersion == null || !productVersion.startsWith(kZosVersionPrefix)) {
      throw new AppException(TOOLS.RUN_ID_ERR_NOT_ZOS).arg(ConfigTestConstants.kZosName);
    }
  }
}
