package norvora.util.tools.datamanager;

import norvora.util.tools.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Copies the statements of an SQL file into the output script.
 */
class ProcessSQLFile extends DataManager {

  /**
   * Writes the SQL file's text, UTF-8, to the output script, ending it with
   * a line break.
   *
   * @param sqlFile
   *          the SQL file
   */
  public void handleSQLFile(final File sqlFile) {
    try {
      getOutputSQLStream().write(FileUtils.loadFile(sqlFile));
      getOutputSQLStream().newLine();
    } catch (final IOException e) {
      throw new BuildException(sqlFile.getPath() + ": " + e.getMessage(), e);
    }
  }
}
