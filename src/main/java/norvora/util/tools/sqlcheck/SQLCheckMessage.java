package norvora.util.tools.sqlcheck;

import java.util.ResourceBundle;

/**
 * The texts of the SQL check, read from
 * <code>SQLCheckMessage.properties</code> beside this class.
 */
public final class SQLCheckMessage {

  /**
   * Hidden constructor.
   */
  private SQLCheckMessage() {
  }

  /**
   * Returns a text.
   *
   * @param key
   *          the text's key
   * @return the text
   */
  public static String get(final String key) {
    return ResourceBundle.getBundle(SQLCheckMessage.class.getName()).getString(key);
  }
}
