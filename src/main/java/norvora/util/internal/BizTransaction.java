package norvora.util.internal;

/**
 * A unit of business work that runs under a
 * {@link norvora.util.transaction.TransactionInfo}.
 */
public interface BizTransaction {

  /**
   * Returns the transaction's name.
   *
   * @return the name
   */
  String getName();

  /**
   * Tells whether the work runs in one database transaction.
   *
   * @return true to commit or roll back the work as a whole; false to commit
   *         each statement
   */
  boolean transactional();
}
