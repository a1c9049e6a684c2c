package norvora.util.tools.ddl;

/**
 * The type fids.
 */
public class FidsType extends DDLType {

  /**
   * {@inheritDoc}
   */
  @Override
  String getFileName() {

    return "Merged_Fids.xml";

  }

}
