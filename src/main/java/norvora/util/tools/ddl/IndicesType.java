package norvora.util.tools.ddl;

/**
 * The type indices.
 */
public class IndicesType extends DDLType {

  /**
   * {@inheritDoc}
   */
  @Override
  String getFileName() {

    return "Merged_Indices.xml";

  }

}
