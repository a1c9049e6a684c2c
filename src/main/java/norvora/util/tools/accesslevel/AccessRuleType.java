package norvora.util.tools.accesslevel;

/**
 * The kinds of access rule that the first line of a jar's
 * <code>DefaultAccessRule.txt</code> may name, in any case.
 */
public enum AccessRuleType {
  /** Use is discouraged: the jar's classes are internal. */
  DISCOURAGED,
  /** No access: the jar's classes are restricted. */
  NONACCESSIBLE
}
