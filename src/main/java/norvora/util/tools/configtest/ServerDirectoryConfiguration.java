package norvora.util.tools.configtest;

import norvora.util.exception.LocalisableString;
import norvora.util.resources.Trace;
import norvora.util.tools.TOOLS;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checks the folders of the server's components, under
 * <code>&lt;server.dir&gt;/components</code>: two folders beside each other
 * whose names differ only in case are one folder where case does not count,
 * and two where it does.
 */
final class ServerDirectoryConfiguration {

  /** Accepts folders only. */
  private static final FileFilter kFolders = new FileFilter() {
    @Override
    public boolean accept(final File file) {
      return file.isDirectory();
    }
  };

  /**
   * Private constructor.
   */
  private ServerDirectoryConfiguration() {
  }

  /**
   * Warns of each pair of folders, under the components folder, whose names
   * differ only in case.
   *
   * @param serverDir
   *          the server folder, or null when not set (nothing is checked)
   */
  static void checkCaseOfDirectoryNames(final String serverDir) {

    ConfigTestUtilities.logConfigInformation(ConfigTestConstants.kServerDir, serverDir);

    if (serverDir != null) {
      checkFolder(new File(serverDir, "components"));
    }
  }

  /**
   * Checks the names of a folder's subfolders, and theirs in turn.
   *
   * @param folder
   *          the folder
   */
  private static void checkFolder(final File folder) {

    final File[] subfolders = folder.listFiles(kFolders);
    if (subfolders == null) {
      return;
    }

    final Map<String, File> names = new HashMap<String, File>();
    for (final File subfolder : subfolders) {
      final File other = names.put(subfolder.getName().toLowerCase(Locale.ENGLISH), subfolder);
      if (other != null) {
        final LocalisableString localisedMessage =
          new LocalisableString(TOOLS.LOG_ID_WARN_DIRECTORY_NAME_CASE);
        localisedMessage.arg(other.getPath());
        localisedMessage.arg(subfolder.getPath());
        Trace.kToolsLogger.warn(localisedMessage.getMessage());
        ConfigTest.setStWarningsFound(true);
      }
      checkFolder(subfolder);
    }
  }
}
