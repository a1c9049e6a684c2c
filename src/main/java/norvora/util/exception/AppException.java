package norvora.util.exception;

import norvora.util.message.CatalogueEntry;

/**
 * A checked exception whose message is a catalogue entry with its arguments.
 */
public class AppException extends Exception {

  /** Serial version. */
  private static final long serialVersionUID = 1L;

  /** The message. */
  private final LocalisableString message;

  /**
   * Creates the exception of a catalogue entry.
   *
   * @param entry
   *          the catalogue entry
   */
  public AppException(final CatalogueEntry entry) {
    this(entry, null);
  }

  /**
   * Creates the exception of a catalogue entry with its cause.
   *
   * @param entry
   *          the catalogue entry
   * @param cause
   *          the cause
   */
  public AppException(final CatalogueEntry entry, final Throwable cause) {
    super(cause);
    message = new LocalisableString(entry);
  }

  /**
   * Adds the next argument of the message.
   *
   * @param argument
   *          the argument, used as its text
   * @return this exception
   */
  public AppException arg(final Object argument) {
    message.arg(argument);
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMessage() {
    return message.getMessage();
  }

  /**
   * Returns the exception this one wraps.
   *
   * @return the cause, or null
   */
  public Throwable getNestedThrowable() {
    return getCause();
  }
}
