package norvora.util.resources;

import java.util.Arrays;

/**
 * Checks of locale names such as <code>en</code>, <code>fr_CA</code> or
 * <code>en_US_POSIX</code>.
 */
public final class Locale {

  /**
   * Hidden constructor.
   */
  private Locale() {
  }

  /**
   * Tells whether a locale is supported: known to the Java runtime. No
   * locale (null) stands for the default, which is supported.
   *
   * @param locale
   *          the locale name, or null
   * @return true if supported
   */
  public static boolean isSupportedLocale(final String locale) {
    return locale == null || isValidLocale(locale)
      && Arrays.asList(java.util.Locale.getAvailableLocales()).contains(toLocale(locale));
  }

  /**
   * Tells whether a locale name is well formed: a language of two or three
   * lower-case letters, then optionally a country of two upper-case letters
   * or three digits, then optionally a variant.
   *
   * @param locale
   *          the locale name, or null
   * @return true if well formed
   */
  public static boolean isValidLocale(final String locale) {
    return locale != null && locale.matches("[a-z]{2,3}(_[A-Z]{2}|_[0-9]{3})?(_\\w+)?");
  }

  /**
   * Returns the Java locale of a locale name.
   *
   * @param locale
   *          the locale name
   * @return the Java locale
   */
  private static java.util.Locale toLocale(final String locale) {
    final String[] parts = (locale + "__").split("_", -1);
    return new java.util.Locale(parts[0], parts[1], parts[2]);
  }
}
