package norvora.util.tools.persistence.generator.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the text of a generated file, in UTF-8.
 */
public class OutputFileWriter extends OutputStreamWriter {

  /**
   * Opens the file for writing, replacing what it held.
   *
   * @param file
   *          the file
   * @throws IOException
   *           if the file cannot be opened
   */
  public OutputFileWriter(final File file) throws IOException {
    super(new FileOutputStream(file), StandardCharsets.UTF_8);
  }
}
