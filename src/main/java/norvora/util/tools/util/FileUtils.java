package norvora.util.tools.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers. Text is written and read as UTF-8 unless an encoding is
 * given.
 */
public final class FileUtils {

  /**
   * Hidden constructor.
   */
  private FileUtils() {
  }

  /**
   * Writes text to a file, creating its folder if needed.
   *
   * @param content
   *          the text
   * @param file
   *          the file
   */
  public static void writeFile(final String content, final File file) {
    try {
      final File folder = file.getAbsoluteFile().getParentFile();
      folder.mkdirs();
      Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Reads a UTF-8 text file.
   *
   * @param file
   *          the file
   * @return its text
   */
  public static String loadFile(final File file) {
    return loadFile(file, null);
  }

  /**
   * Reads a text file.
   *
   * @param file
   *          the file
   * @param encoding
   *          the file's encoding; null for UTF-8
   * @return its text
   */
  public static String loadFile(final File file, final String encoding) {
    try {
      return new String(Files.readAllBytes(file.toPath()),
        encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
