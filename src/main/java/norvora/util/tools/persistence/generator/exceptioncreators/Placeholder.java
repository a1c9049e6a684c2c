package norvora.util.tools.persistence.generator.exceptioncreators;

/**
 * An argument placeholder of a message text, such as <code>{0}</code>. Its
 * argument is formatted as its text, and may be given as a string or a long.
 */
final class Placeholder {

  // _______________________________________________________________________
  // Constants

  /**
   * The classes an argument may be given as.
   */
  private static final Class<?>[] kMessageArgClasses = {String.class, long.class};

  // _______________________________________________________________________
  // Instance Data

  /**
   * The argument index, the number in the braces.
   */
  private final int index;

  // _______________________________________________________________________
  // Methods

  /**
   * Constructor.
   *
   * @param index
   *          the argument index.
   */
  Placeholder(final int index) {
    this.index = index;
  }

  /**
   * Returns the name of the argument in the generated methods.
   *
   * @return the argument name, such as <code>arg0</code>.
   */
  String getArgumentName() {
    return "arg" + index;
  }

  /**
   * Returns the placeholder as it is written in the text.
   *
   * @return the placeholder name, such as <code>{0}</code>.
   */
  String getPlaceholderName() {
    return "{" + index + "}";
  }

  /**
   * Returns the classes the argument may be given as.
   *
   * @return the classes.
   */
  Class<?>[] getMessageArgClasses() {
    return kMessageArgClasses;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object other) {
    return other instanceof Placeholder && ((Placeholder) other).index == index;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return index;
  }
}
