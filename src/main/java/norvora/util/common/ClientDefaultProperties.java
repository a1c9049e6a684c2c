package norvora.util.common;

/**
 * The client's default property files. Each is named
 * <code>&lt;base name&gt;Default.properties</code>, with localised variants
 * <code>&lt;base name&gt;Default_&lt;locale&gt;.properties</code>.
 */
public final class ClientDefaultProperties {

  /** The base names of the default property files. */
  private static final String[] kFileList = {"Client"};

  /**
   * Hidden constructor.
   */
  private ClientDefaultProperties() {
  }

  /**
   * Returns the base names of the client's default property files.
   *
   * @return the base names
   */
  public static String[] getFileList() {
    return kFileList;
  }
}
