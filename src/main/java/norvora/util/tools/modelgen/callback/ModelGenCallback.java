package norvora.util.tools.modelgen.callback;

import org.jdom2.Document;

import java.io.File;

/**
 * The callback specification to allow additional code to be plugged in to
 * model generated implementations
 */
public interface ModelGenCallback {

  /**
   * Method invoked when a generated file is written
   *
   * @param file handle
   */
  public void fileWrite (File file);

  /**
   * Method invoked when a file to be generated is no longer required and
   * should be deleted
   *
   * @param file file no longer required
   */
  public void fileDelete (File file);

  /**
   * Returns an XML model representing the inputs to the generation process
   *
   * @return input model
   */
  public Document getInputModel ();

}
