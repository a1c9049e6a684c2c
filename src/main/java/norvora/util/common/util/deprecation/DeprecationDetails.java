package norvora.util.common.util.deprecation;

/**
 * Whether an artefact is deprecated, and why.
 */
public final class DeprecationDetails {

  /** The deprecation message; null if not deprecated. */
  private final String deprecationMessage;

  /**
   * Creates the details.
   *
   * @param deprecationMessage
   *          the deprecation message; null if not deprecated
   */
  DeprecationDetails(final String deprecationMessage) {
    this.deprecationMessage = deprecationMessage;
  }

  /**
   * @return true if the artefact is deprecated
   */
  public boolean isDeprecated() {
    return deprecationMessage != null;
  }

  /**
   * @return the deprecation message; null if not deprecated
   */
  public String getDeprecationMessage() {
    return deprecationMessage;
  }
}
