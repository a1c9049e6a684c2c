package norvora.util.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import norvora.util.exception.AppRuntimeException;
import norvora.util.internal.BizTransaction;

/**
 * The current transaction of a program: its type, its business transaction
 * and the one database connection that its work uses, from
 * {@link DatabaseConnection}. Database errors arrive as
 * {@link AppRuntimeException}.
 */
public final class TransactionInfo {

  /**
   * The kinds of transaction.
   */
  public enum TransactionType {
    /** The transaction of a batch program. */
    kBatch
  }

  /** The current transaction. */
  private static TransactionInfo stInfo;

  /** The business transaction. */
  private final BizTransaction transaction;

  /** The connection, between {@link #begin()} and {@link #closeConnection()}. */
  private Connection connection;

  /**
   * Creates a transaction.
   *
   * @param transaction
   *          the business transaction
   */
  private TransactionInfo(final BizTransaction transaction) {
    this.transaction = transaction;
  }

  /**
   * Makes a new transaction the current one.
   *
   * @param type
   *          the kind of transaction; batch is the only one
   * @param transaction
   *          the business transaction
   * @param userName
   *          the user the transaction runs for; null for a batch program, and
   *          not used by it
   * @param locale
   *          the locale of its messages, for example "en"; not used, since
   *          messages follow the default locale
   */
  public static void setTransactionInfo(final TransactionType type,
    final BizTransaction transaction, final String userName, final String locale) {
    stInfo = new TransactionInfo(transaction);
  }

  /**
   * Returns the current transaction.
   *
   * @return the transaction set last, or null
   */
  public static TransactionInfo getInfo() {
    return stInfo;
  }

  /**
   * Opens the transaction's connection; a transactional business transaction
   * turns auto-commit off until {@link #commit()}.
   */
  public void begin() {
    try {
      connection = DatabaseConnection.getDatabaseConnection();
      connection.setAutoCommit(!transaction.transactional());
    } catch (final SQLException e) {
      throw new AppRuntimeException(e);
    }
  }

  /**
   * Returns the transaction's connection.
   *
   * @return the connection opened by {@link #begin()}
   */
  public Connection getInfoConnection() {
    return connection;
  }

  /**
   * Commits the transaction's work and turns auto-commit back on.
   */
  public void commit() {
    try {
      if (!connection.getAutoCommit()) {
        connection.commit();
        connection.setAutoCommit(true);
      }
    } catch (final SQLException e) {
      throw new AppRuntimeException(e);
    }
  }

  /**
   * Rolls the transaction's work back.
   */
  public void rollback() {
    try {
      if (!connection.getAutoCommit()) {
        connection.rollback();
      }
    } catch (final SQLException e) {
      throw new AppRuntimeException(e);
    }
  }

  /**
   * Closes the transaction's connection.
   */
  public void closeConnection() {
    try {
      connection.close();
      connection = null;
    } catch (final SQLException e) {
      throw new AppRuntimeException(e);
    }
  }
}
