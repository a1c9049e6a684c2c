package norvora.util.resources;

/**
 * String helpers.
 */
public final class StringUtil {

  /**
   * Hidden constructor.
   */
  private StringUtil() {
  }

  /**
   * Tells whether a string is null or empty.
   *
   * @param text
   *          the string
   * @return true if the string is null or has no characters
   */
  public static boolean isNullOrEmpty(final String text) {
    return text == null || text.length() == 0;
  }

  /**
   * Replaces every occurrence of a text.
   *
   * @param text
   *          the text to search, may be null
   * @param from
   *          the text to replace
   * @param to
   *          its replacement
   * @return the text with every occurrence replaced, or null
   */
  public static String replace(final String text, final String from, final String to) {
    return text == null ? null : text.replace(from, to);
  }

  /**
   * Removes trailing whitespace.
   *
   * @param text
   *          the text
   * @return the text without trailing whitespace
   */
  public static String rtrim(final String text) {
    return text.stripTrailing();
  }

  /**
   * Escapes backslashes and line breaks, so that the text stays on one line
   * of a properties file or an SQL script: a backslash is doubled, a line
   * feed becomes <code>\n</code> and a carriage return <code>\r</code>.
   *
   * @param text
   *          the text
   * @return the escaped text
   */
  public static String escapeString(final String text) {
    return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * Removes trailing spaces only, keeping tabs and line ends.
   *
   * @param text
   *          the text, may be null
   * @return the text without trailing spaces, or null
   */
  public static String rtrimSpacesOnly(final String text) {
    if (text == null) {
      return null;
    }
    int end = text.length();
    while (end > 0 && text.charAt(end - 1) == ' ') {
      end--;
    }
    return text.substring(0, end);
  }
}
