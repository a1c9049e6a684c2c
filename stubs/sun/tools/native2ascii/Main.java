/*
 * Stands in for the JDK's native2ascii tool (lib/tools.jar of JDK 8 and
 * earlier, gone since Java 9).
 */
package sun.tools.native2ascii;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.util.Native2AsciiUtils;

/**
 * Converts a text file to ASCII, writing every other character as a
 * <code>&#92;uXXXX</code> escape. The work is
 * handed on to Ant's <code>Native2AsciiUtils</code>.
 */
public class Main {

  /**
   * Converts a file, as the command line
   * <code>-encoding &lt;encoding&gt; &lt;input&gt; &lt;output&gt;</code>
   * names it.
   *
   * @param args
   *          the command line
   * @return true if the file was converted, false on a wrong command line or
   *         a read or write error
   */
  public boolean convert(final String[] args) {
    Charset encoding = Charset.defaultCharset();
    final List<String> files = new ArrayList<String>();
    try {
      for (int i = 0; i < args.length; i++) {
        if ("-encoding".equals(args[i]) && i + 1 < args.length) {
          encoding = Charset.forName(args[++i]);
        } else {
          files.add(args[i]);
        }
      }
      if (files.size() != 2) {
        return false;
      }
      final List<String> lines = new ArrayList<String>();
      for (final String line : Files.readAllLines(new File(files.get(0)).toPath(), encoding)) {
        lines.add(Native2AsciiUtils.native2ascii(line));
      }
      Files.write(new File(files.get(1)).toPath(), lines, StandardCharsets.US_ASCII);
      return true;
    } catch (final IOException | IllegalArgumentException e) {
      return false;
    }
  }
}
