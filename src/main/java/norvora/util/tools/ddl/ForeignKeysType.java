package norvora.util.tools.ddl;

/**
 * The type foreign keys.
 */
public class ForeignKeysType extends DDLType {

  /**
   * {@inheritDoc}
   */
  @Override
  String getFileName() {

    return "Merged_ForeignKeys.xml";

  }

}
