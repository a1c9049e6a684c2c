package norvora.util.tools.ddl;

/**
 * The type fields returned.
 */
public class FieldsReturnedType extends DDLType {

  /**
   * {@inheritDoc}
   */
  @Override
  String getFileName() {

    return "Merged_FieldsReturned.xml";

  }

}
