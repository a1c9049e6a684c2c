package norvora.util.tools.ddl;

/**
 * The type batch.
 */
public class BatchType extends DDLType {

  /**
   * {@inheritDoc}
   */
  @Override
  String getFileName() {

    return "Merged_Batches.xml";

  }

}
