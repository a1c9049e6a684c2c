package norvora.util.resources;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;

/**
 * Database short names. Unless short names are on, names pass unchanged.
 * With short names on, a name longer than {@link #kMaxLength} characters
 * loses its vowels, from the last one back, until it fits; its first
 * character always stays.
 */
public final class DatabaseShortname {

  /** The longest short name. */
  private static final int kMaxLength = 18;

  /** The vowels a name may lose. */
  private static final String kVowels = "AEIOUaeiou";

  /** Whether names are shortened. */
  private static boolean stUseShortNames;

  /**
   * Hidden constructor.
   */
  private DatabaseShortname() {
  }

  /**
   * Switches short names on or off.
   *
   * @param useShortNames
   *          true to shorten names
   */
  public static void setUseShortNames(final boolean useShortNames) {
    stUseShortNames = useShortNames;
  }

  /**
   * Shortens a database name.
   *
   * @param name
   *          the name
   * @return the name, shortened if short names are on
   * @throws AppRuntimeException
   *           if the name is still too long without its vowels
   */
  public static String shorten(final String name) {
    if (!stUseShortNames || name.length() <= kMaxLength) {
      return name;
    }
    final StringBuilder shortName = new StringBuilder(name);
    for (int i = shortName.length() - 1; i > 0 && shortName.length() > kMaxLength; i--) {
      if (kVowels.indexOf(shortName.charAt(i)) >= 0) {
        shortName.deleteCharAt(i);
      }
    }
    if (shortName.length() > kMaxLength) {
      throw new AppRuntimeException(new AppException(
        INFRASTRUCTURE.ERR_NAME_CANNOT_BE_SHORTENED).arg(name).arg(kMaxLength));
    }
    return shortName.toString();
  }
}
