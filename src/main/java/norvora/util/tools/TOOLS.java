package norvora.util.tools;

import norvora.util.message.CatalogueEntry;

/**
 * The tools' message catalogue; the texts are in
 * <code>TOOLS.properties</code>.
 */
public enum TOOLS implements CatalogueEntry {
  LOG_ID_ERR_UNSUPPORTED_VENDOR,
  LOG_ID_INFORMATIONAL,
  LOG_ID_INF_DMX_NOT_CREATED,
  LOG_ID_INF_SUPPORTED_VENDOR,
  LOG_ID_INF_SUPPORTED_VERSION,
  LOG_ID_WARN_JAVAHOME_ERROR,
  LOG_ID_WARN_MISSING_VERSION,
  LOG_ID_WARN_NON_DIGITS_IN_VERSION,
  LOG_ID_WARN_UNSUPPORTED_VERSION,
  RUN_ID_DATABASE_ACCESS_ERROR,
  RUN_ID_ERR_READING_FILE,
  RUN_ID_USAGE_ERROR
}
