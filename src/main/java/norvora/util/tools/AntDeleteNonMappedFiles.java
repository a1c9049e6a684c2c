package norvora.util.tools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.Path;

/**
 * Delete built <b>.class</b> files which do not correspond to a given
 * <b>.java</b> found in the file set.
 * 
 */
public class AntDeleteNonMappedFiles extends MatchingTask {

  /**
   * Map whose keys are the reversed relative source file names and whose
   * values are the corresponding relative file names. The reversed key allows
   * suffix lookups in the sorted Tree Map.
   */
  private final TreeMap<String, String> sourceFileNamesTreeMap = new TreeMap<String, String>();

  /** The number of redundant files deleted */
  private int deletionCount;

  /** the output directory */
  private File outDir;

  /** the source */
  private Path src;

  /** the source file extension */
  private String srcFileExtension;

  /** the built file extension (compiled class file extension) */
  private String bldFileExtension;

  /**
   * Setter for the file path;
   * 
   * @param outDirectory
   *          output directory where .class files are located
   */
  public void setOutdir(final File outDirectory) {
    this.outDir = outDirectory;
  }

  /**
   * Creates a nested element for the java source path
   * 
   * @return the path
   */
  public Path createSrc() {
    // Repeated nested src elements all add to the same Path.
    if (src == null) {
      src = new Path(getProject());
    }
    return src.createPath();
  }

  /**
   * Setter for the src file extension
   * 
   * @param srcFileExt
   *          "." prefixed source file extension
   */
  public void setSrcFileExtension(final String srcFileExt) {
    this.srcFileExtension = srcFileExt;
  }

  /**
   * Setter for the built file extension
   * 
   * @param bldFileExt
   *          "." prefixed built file extension
   */
  public void setBldFileExtension(final String bldFileExt) {
    this.bldFileExtension = bldFileExt;
  }

  /**
   * Getter for built file extension.
   * 
   * @return The value in the attribute {@link #bldFileExtension}
   */
  String getBldFileExtension() {
    return this.bldFileExtension;
  }

  /**
   * Utility method to perform a substitution of a string within a string.
   * 
   * @param input
   *          input string
   * @param orig
   *          substring to substitute
   * @param sub
   *          new substitution string
   * @return the input string with the first appearance of the original
   *         substring replaced with the substitution.
   */
  private static String substitute(final String input, final String orig,
      final String sub) {
    // orig must occur in input. Only its first occurrence is replaced.
    final int index = input.indexOf(orig);
    return input.substring(0, index) + sub
        + input.substring(index + orig.length());
  }

  /** {@inheritDoc} */
  public void execute() throws BuildException {
    if (outDir == null) {
      throw (new BuildException("output directory required"));
    }
    if (src == null) {
      throw (new BuildException("Nopatht specified. Nothing to process."));
    }
    // The extensions default to ".java" and ".class" when the attributes are omitted.
    if (srcFileExtension == null) {
      srcFileExtension = ".java";
    }
    if (bldFileExtension == null) {
      bldFileExtension = ".class";
    }

    // Relative names from every source root are pooled, so the same relative name under two roots
    // maps to a single key.
    final Vector<String> fileNames = new Vector<String>(200, 20);

    final String[] list = src.list();
    for (int i = 0; i < list.length; i++) {
      final File srcDir = getProject().resolveFile(list[i]);
      fileNames.addAll(Arrays.asList(getDirectoryScanner(srcDir)
          .getIncludedFiles()));
    }
    addToKnownSourceFiles(fileNames);
    // The source map must be filled before the walk, because every lookup during the walk reads
    // it.
    if (outDir.isDirectory()) {
      removeFilesFromDirectory(outDir, fileNames);
    }

    log("Deleted " + deletionCount + " redundant '" + bldFileExtension
        + "' files.", Project.MSG_INFO);
  }

  class OutFilter implements FilenameFilter {

    public boolean accept(final File ffDir, final String ffPath) {

      // The filter reads the extension through the enclosing task, so it sees the default set in
      // execute.
      return ffPath.endsWith(getBldFileExtension());
    }
  }

  static class DirFilter implements FilenameFilter {

    public boolean accept(final File ffDir, final String ffPath) {
      final File f = new File(ffDir + File.separator + ffPath);
      return f.isDirectory();
    }
  }

  /**
   * Compare the list of build files in this directory with the source files
   * list. If a built file cannot be mapped to a source file it is deleted.
   * 
   * @param currentOutputDir
   *          Current output directory
   * @param sourceFileNames
   *          List of relative source file names
   */
  private void removeFilesFromDirectory(final File currentOutputDir,
      final Vector<String> sourceFileNames) {
    // length of the output directory name
    final int baseOutputDirNameLength = 1 + outDir.getAbsolutePath().length();

    // build list of directories in this folder, and process each of them in
    // the same manner
    DirFilter dirFilter = new DirFilter();
    File[] dirNames = currentOutputDir.listFiles(dirFilter);
    // Subdirectories are processed before this directory's own built files.
    for (int dirCount = 0; dirCount < dirNames.length; dirCount++) {
      removeFilesFromDirectory(dirNames[dirCount], sourceFileNames);
    }

    // obtain a list of built files in this directory
    final OutFilter outFilter = new OutFilter();
    final File[] fileNames = currentOutputDir.listFiles(outFilter);
    for (int fileCount = 0; fileCount < fileNames.length; fileCount++) {
      final File currentBuiltFile = fileNames[fileCount];

      // skip files whose names contain a $ symbol
      final String name = currentBuiltFile.getName();
      // Names containing '$' are never deleted by this task.
      if (name.indexOf('$') < 0) {
        final String bldFileNameAbsolute = currentBuiltFile.getAbsolutePath();
        final String bldFileNameRelative = bldFileNameAbsolute
            .substring(baseOutputDirNameLength);

        // build the relative java name with the built extension replaced
        // with java
        final String srcFileNameRelative = substitute(bldFileNameRelative,
            bldFileExtension, srcFileExtension);

        // delete the built file if it cannot be mapped to a source file
        if (!isKnownSourceFile(srcFileNameRelative, currentBuiltFile)) {
          deletionCount++;

          log("Deleting file " + currentBuiltFile.getAbsolutePath() + " - "
              + srcFileNameRelative, Project.MSG_INFO);

          // A file that cannot be deleted fails the build. Files already deleted stay deleted.
          if (!currentBuiltFile.delete()) {
            throw (new BuildException("Cannot delete "
                + currentBuiltFile.getAbsolutePath()));
          }

        }
      }
    }
  }

  /**
   * Build the map of reversed file names which will be used for lookups
   * against generated (.class) files.
   * 
   * @param fileNames
   *          Vector of relative file names for the source files
   */
  private void addToKnownSourceFiles(final Vector<String> fileNames) {
    for (int i = 0; i < fileNames.size(); i++) {
      final String currentFileName = fileNames.get(i);
      // add an entry for the reversed file name as key
      final StringBuffer fileNameFragmentBuffer = new StringBuffer(
          currentFileName);
      // The name is reversed so that a suffix search becomes a prefix search in the sorted map.
      // For example, "a/b/Foo.java" is stored as "avaj.ooF/b/a".
      fileNameFragmentBuffer.reverse();
      sourceFileNamesTreeMap.put(fileNameFragmentBuffer.toString(),
          currentFileName);
    }
  }

  /**
   * Determine whether a given name (or name fragment) is known. If <b>false</b>
   * is returned it will either be because the name is not known or because the
   * name is a strict fragment of a known name (and can therefore be ignored).
   * 
   * @param searchForFragment
   *          the name fragment to be found
   * @return <b>true</b> if the full file name is known
   */
  private boolean isKnownSourceFile(final String searchForFragment,
      final File currentBuiltFile) {
    // test for the name itself (we don't know whether the name is a fragment,
    // a real name or an inner class name at this point).
    boolean result = lookupSourceFile(searchForFragment);

    // if not found, look up the source file recorded in the class file
    if (!result && currentBuiltFile.getName().endsWith(".class")) {

      try {
        final ClassParser parser = new ClassParser(currentBuiltFile
            .getAbsolutePath());
        final JavaClass clazz = parser.parse();

        final String packageName = clazz.getPackageName();
        final String className = clazz.getSourceFileName();
        final String fragment = packageName.isEmpty() ? className
            : packageName.replace(".", File.separator) + File.separator + className;

        result = lookupSourceFile(fragment);
      } catch (final IOException e) {
        throw (new BuildException(e));
      }
    }

    return result;
  }

  /**
   * Looks up a source file to determine if it exists in the
   * <code>TreeMap<String, String> sourceFileNamesTreeMap</code> map.
   * 
   * @param searchForFragment - the search string(fragment).
   * @return boolean value to indicate whether the file was found
   */
  private boolean lookupSourceFile(final String searchForFragment) {
    // obtain the part of the map whose keys are greater than or equal to
    // the reversed search fragment and a separator
    final String lookupKey = (new StringBuffer(searchForFragment)).reverse()
        .toString();
    // Keys that start with lookupKey and a separator sort contiguously from there onward. So the
    // first key in the tail starts with them exactly when some stored name ends with a separator
    // and the fragment; a stored name equal to the fragment has lookupKey itself as key.
    final SortedMap<String, String> possibleMatches = sourceFileNamesTreeMap
        .tailMap(lookupKey + File.separator);

    if (!possibleMatches.isEmpty()) {

      // as long as we have something look for the full match or a situation
      // where the code fragment key is a sub-fragment of the map key
      final String firstPossibleMatch = possibleMatches.firstKey();
      // This is a suffix match: fragment "b/Foo.java" matches the stored name "a/b/Foo.java".
      if (firstPossibleMatch.startsWith(lookupKey + File.separator)) {
        return true;
      }
    }
    return sourceFileNamesTreeMap.containsKey(lookupKey);
  }
}
