package norvora.util.exception;

/**
 * The unchecked wrapper of an exception, usually an {@link AppException}.
 */
public class AppRuntimeException extends RuntimeException {

  /** Serial version. */
  private static final long serialVersionUID = 1L;

  /**
   * Wraps an exception.
   *
   * @param cause
   *          the exception wrapped
   */
  public AppRuntimeException(final Throwable cause) {
    super(cause.getMessage(), cause);
  }

  /**
   * Returns the wrapped {@link AppException}.
   *
   * @return the wrapped exception, or null when it is not an AppException
   */
  public AppException getAppException() {
    return getCause() instanceof AppException ? (AppException) getCause() : null;
  }
}
