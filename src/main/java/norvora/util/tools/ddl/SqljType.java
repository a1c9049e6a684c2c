package norvora.util.tools.ddl;

/**
 * The type SQLJ entries.
 */
public class SqljType extends DDLType {

  /**
   * {@inheritDoc}
   */
  @Override
  String getFileName() {

    return "Merged_SQLJ.xml";

  }

}
