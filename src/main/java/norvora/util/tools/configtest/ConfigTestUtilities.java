package norvora.util.tools.configtest;

import norvora.util.exception.LocalisableString;
import norvora.util.resources.Trace;
import norvora.util.tools.TOOLS;

/**
 * Helpers shared by the configuration checks.
 */
final class ConfigTestUtilities {

  /**
   * Private constructor.
   */
  private ConfigTestUtilities() {
  }

  /**
   * Logs one item of the configuration as <code>name = value</code>.
   *
   * @param name
   *          the item's name
   * @param value
   *          its value, may be null
   */
  static void logConfigInformation(final String name, final String value) {

    final LocalisableString localisedMessage =
      new LocalisableString(TOOLS.LOG_ID_INFORMATIONAL);

    localisedMessage.arg(name + " = " + value);

    Trace.kToolsLogger.info(localisedMessage.getMessage());
  }
}
