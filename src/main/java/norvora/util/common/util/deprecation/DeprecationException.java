package norvora.util.common.util.deprecation;

/**
 * Thrown when the deprecation information cannot be had, for example because
 * the client was not built.
 */
public class DeprecationException extends Exception {

  /** Serial version. */
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception.
   *
   * @param message
   *          the message
   * @param cause
   *          the cause, or null
   */
  public DeprecationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
