package norvora.util.tools.accesslevel;

import norvora.util.type.AccessLevelType;

/**
 * The access level of a class (<code>a/b/Foo</code>) or of a package's
 * classes (<code>a/b/*</code>).
 */
public final class AccessRule {

  /** The access level. */
  private final AccessLevelType accessLevel;

  /** The class or package pattern, in slash form. */
  private final String pattern;

  /**
   * Creates a rule.
   *
   * @param accessLevel
   *          the access level
   * @param pattern
   *          the class or package pattern, in slash form
   */
  public AccessRule(final AccessLevelType accessLevel, final String pattern) {
    this.accessLevel = accessLevel;
    this.pattern = pattern;
  }

  /**
   * Returns the access level.
   *
   * @return the access level
   */
  public AccessLevelType getAccessLevel() {
    return accessLevel;
  }

  /**
   * Returns the class or package pattern.
   *
   * @return the pattern, in slash form
   */
  public String getPattern() {
    return pattern;
  }
}
