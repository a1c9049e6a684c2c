package norvora.util.type;

/**
 * The access levels of an API: who may use a jar, package, class or method.
 */
public enum AccessLevelType {
  /** Open to all callers. */
  EXTERNAL,
  /** Discouraged outside the product. */
  INTERNAL,
  /** Not accessible outside the product. */
  RESTRICTED
}
