package norvora.util.tools.datamanager;

import org.jdom2.Element;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.List;

/**
 * Processes every entry of each target whose name matches, passing each file to the handler for
 * the entry's type.
 */
class ProcessTarget extends DataManager {

  /** Static string to hold file type information */
  private static String stFileType = "";

  /** True to take only the target's DMX files, to merge them before its entries run. */
  private final boolean takeDMXFiles;

  /**
   * Creates a processor of a target's entries.
   *
   * @param takeDMXFiles true to take only the DMX files, false to process every entry
   */
  ProcessTarget(final boolean takeDMXFiles) {
    this.takeDMXFiles = takeDMXFiles;
  }

  /**
   * This filter class is used to accept or not accept particular files for
   * processing. We want only the kind of files sent to us in "type" - eg. sql or
   * xml.
   */

  static class Filter implements FilenameFilter {

    @Override
    public boolean accept(final File directory, final String name) {
      // A case-sensitive suffix match: type "dmx" accepts "a.dmx" and also "adoc_dmx", but not
      // "A.DMX".
      return (name.endsWith(stFileType));
    }

  }

  /**
   * Execute the processing by processing the subtarget tags that are in the
   * dmTag and locating the target that matches the one being processed. Then
   * process the files for that target.
   *
   * @param root Current root of document
   * @param target Target that is currently being used to process the data
   */

  public void execute(final Element root, final String target) {

    // Get top level tags for targets and for data
    final List<Element> targetEntries = root.getChildren("target");
    final Iterator<Element> targetEntriesIterator = targetEntries.iterator();

    // Process each entry looking for the correct target
    while (targetEntriesIterator.hasNext()) {
      final Element targetEntry = targetEntriesIterator.next();

      // Do the files associated with subtarget
      if (targetEntry.getAttribute("name").getValue().equalsIgnoreCase(target)) {
        final List<Element> subtargets = targetEntry.getChildren("entry");
        final Iterator<Element> subtargetsIterator = subtargets.iterator();

        while (subtargetsIterator.hasNext()) { // Find the next entry
          final Element subtarget = subtargetsIterator.next();
          stFileType = subtarget.getAttribute("type").getValue();
          if (takeDMXFiles && !stFileType.equalsIgnoreCase("dmx")) {
            continue;
          }

          final String name = subtarget.getAttribute("name").getValue();
          String file = "";

          final String fileLocation = subtarget.getAttribute("base").getValue();
          // "sdejscripts" resolves under the SDEJ scripts directory; any other base value resolves
          // under basedir.
          if ("sdejscripts".equalsIgnoreCase(fileLocation)) {

            file = getNorvoraSDEJ() + File.separator + "scripts"
                + File.separator + name;
          } else {

            file = getBasedir() + File.separator + name;
          }
          File dir = new File(file);
          final boolean isDir = dir.isDirectory();

          // A missing file or directory is logged and skipped rather than failing the build.
          if (!dir.exists()) { /*
                                * Log a warning and ignore the missing
                                * directory or file.
                                */

            if (!takeDMXFiles) { // logged once, when the entries run
              logWarningOrError("The file or directory " + dir.getPath()
                  + " cannot be found and will be ignored. ", false);
            }
          } else {

            if (isDir) { // If it is a directory, retrieve file list
              final Filter filter = new Filter();
              // File.listFiles guarantees no order, so the order in which files in one directory
              // are processed is not fixed.
              final File[] fileList = dir.listFiles(filter);
              final int fileListSize = fileList.length;

              for (int i = 0; i < fileListSize; i++) {

                processType(fileList[i], fileLocation);
              }
            } else { // Single file - process it
              // A named single file is processed whatever its extension is.
              processType(dir, fileLocation);

            }
          }
        }
      }
    }
  }

  /**
   * Process the file
   *
   * @param fileName File name to process
   * @param fileLocation file location to process
   */
  private void processType(final File fileName, final String fileLocation) {
    // Types other than sql, xml and dmx are ignored without a message; each file gets a new
    // processor.
    if (stFileType.equalsIgnoreCase("sql")) {

      final ProcessSQLFile processSQLFile = new ProcessSQLFile();
      processSQLFile.handleSQLFile(fileName);

    } else if (stFileType.equalsIgnoreCase("xml")) {

      final ProcessXMLFile processXMLFile = new ProcessXMLFile();
      processXMLFile.handleXMLFile(fileName, fileLocation);

    } else if (stFileType.equalsIgnoreCase("dmx")) {

      // Taken first and merged with the target's other DMX files of its name, then loaded at the
      // entry of the first of them.
      if (takeDMXFiles) {
        addDMXFile(fileName);
      } else {
        loadDMXFile(fileName);
      }

    }

  }

}
