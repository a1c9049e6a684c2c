package norvora.util.tools.datamanager;

import norvora.util.resources.Configuration;
import norvora.util.resources.UniqueIDUtil;

/** The z/OS specific SQL processing.
 */
class ZOSProcessor extends DefaultSQLProcessor {
  ZOSProcessor() {
    super("DDLMappingsZOS");
  }

  /**
   * Returns the ID value to be used as a token of a template process.
   */
  @Override
  public String handleID(String id) {

    {
      // Unless BIGINT is configured for z/OS, the ID is converted to its
      // string representation.
      boolean bZosBigint = Configuration.getBooleanProperty(
          "norvora.db.zos.usebigint", true);

      // The property defaults to true, so the ID is converted only when it is explicitly set to
      // false. In that case id must parse as a long.
      if (!bZosBigint) {
        // Get the ID value
        long nextId = (new Long(id)).longValue();

        // Convert the ID to its string representation
        return UniqueIDUtil.longToString(nextId);
      }
    }

    // Returned unchanged. A null argument gives the text "null".
    return id + "";
  }

}
