package norvora.util.tools.checksum;

import norvora.util.resources.StringUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;

/**
 * A class that helps to jump through the hoops necessary to get file contents
 * written to the build folder only when they have changed.
 */
public class ChecksumWriter {

  /**
   * Maps file name to hex CRC, merged from classpath jars, component directories and the standard
   * directory, in that order. A later source wins on the same name. It is static, so every
   * instance in the JVM shares and adds to it.
   */
  private static Properties stAllChecksums = new Properties();

  /**
   * The key here is the component name which may be null, the Properties object
   * is of file to checksum values.
   */
  private static Map<String, Properties> stChecksumByComponentMap = new HashMap<String, Properties>();

  /**
   * Maps file name to component for entries read from disk. Entries are removed as files are
   * generated again, so what is left names files no longer generated.
   */
  private static Map<Object, String> stChecksumReadFromDisk = new HashMap<Object, String>();

  /**
   * Set by testDiskChecksum and read by writeNewDiskFile within one writeFile call, so an instance
   * must not serve overlapping calls.
   */
  private long fileContentsChecksum;

  private final boolean componentCodeGeneration;

  /**
   * The name of the file that contains all the checksum data which is used to
   * determine if a file has changed or not.
   */
  private final String checksumFileName;

  private final File standardOutputDirectory;

  private final File componentOutputDirectory;

  /**
   * Creates the writer and reads in the existing checksum data.
   * @param checksumFileName
   *          name of file used to store checksum data
   * @param componentCodeGeneration
   *          true if the code is being generated for components
   * @param standardOutputDirectory
   *          location for non-component related code to be output
   * @param componentOutputDirectory
   *          location for component related code to be output
   */
  public ChecksumWriter(final String checksumFileName,
    final boolean componentCodeGeneration,
    final File standardOutputDirectory, final File componentOutputDirectory) {

    this.standardOutputDirectory = standardOutputDirectory;
    this.componentOutputDirectory = componentOutputDirectory;
    this.checksumFileName = checksumFileName;
    this.componentCodeGeneration = componentCodeGeneration;

    readCheckSumFile();
  }

  /**
   * Write a new file to the disk, depending on whether this is a generation or
   * component generation this will output to different locations.
   * <p />
   * If the file already exists on the disk we check the contents changed and if
   * no changes are found the file is not written.
   *
   * @param currentComponent
   *          the component currently being processed
   * @param fullTargetFileName
   *          the full path to the file to write
   * @param contentToWrite
   *          what is meant to written to this file
   */
  public void writeFile(final String currentComponent,
    final String fullTargetFileName, final String contentToWrite) {

    // Backslashes become slashes so the same file has one checksum key on every platform.
    String cleanedFileName = StringUtil.replace(fullTargetFileName, "\\", "/");

    byte[] fileContents = null;
    // this is needed to cross platform compatible, if character return \r
    // appears it will cause a crc mis-match
    final String cleanedString = StringUtil.replace(contentToWrite, "\r", "");
    try {
      // The same UTF-8 bytes are checksummed and written, so the stored CRC matches the file's
      // content.
      fileContents = cleanedString.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    // The test must run first because it sets fileContentsChecksum, which the write records.
    if (!testDiskChecksum(cleanedFileName, currentComponent, fileContents)) {
      writeNewDiskFile(cleanedFileName, currentComponent, fileContents);
    }
  }

  /**
   * Writes contents out to disk, either in the standard output directory or the
   * component directory.
   *
   * @param fileName
   *          the full path to the file to write
   * @param component
   *          the current component being processed
   * @param fileContents
   *          the contents to write
   */
  private void writeNewDiskFile(final String fileName, final String component,
    final byte[] fileContents) {

    System.out.println(fileName);
    File outputDirectory = null;
    if (componentCodeGeneration) {
      // In component mode the file goes under a folder named after the component, the same layout
      // readCheckSumFile scans. The component must be non-null here.
      outputDirectory = new File(componentOutputDirectory, component);
    } else {
      outputDirectory = standardOutputDirectory;
    }
    final File outputFile = new File(outputDirectory, fileName);
    final File directoryNameObject = outputFile.getParentFile();

    if (!directoryNameObject.exists()) {
      directoryNameObject.mkdirs();
    }

    FileOutputStream standardFileOutputStream = null;
    try {
      standardFileOutputStream = new FileOutputStream(outputFile);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    final BufferedOutputStream bufferedOutput = new BufferedOutputStream(
      standardFileOutputStream);

    try {
      if (componentCodeGeneration) {
        // get the properties object for the component
        Properties checkSums = new Properties();
        // A component seen for the first time gets a new Properties that is registered for
        // writeCheckSumFile.
        if (stChecksumByComponentMap.containsKey(component)) {
          checkSums = stChecksumByComponentMap.get(component);
        } else {
          stChecksumByComponentMap.put(component, checkSums);
        }
        checkSums.setProperty(fileName, Long.toHexString(fileContentsChecksum));
      }
      // Recorded in the shared map too, so a later writeFile for the same name in this run sees it
      // as unchanged.
      stAllChecksums.setProperty(fileName,
        Long.toHexString(fileContentsChecksum));

      bufferedOutput.write(fileContents);
      // Closing flushes the buffer. The contents are not complete on disk before this.
      bufferedOutput.close();
    } catch (IOException e) {
      // attempt to clean up the open stream
      try {
        bufferedOutput.close();
      } catch (IOException e1) {
      }

      throw new RuntimeException(e);
    }
  }

  /**
   * Creates a checksum of the current file contents and compare it with
   * existing, if there is no existing checksum then assume that the contents
   * have changed.
   *
   * @param fileName
   *          the full path to the target file
   * @param component
   *          the current component being processed
   * @param fileContents
   *          the new bytes
   * @return false if the contents of the file have changed
   */
  private boolean testDiskChecksum(final String fileName,
    final String component, final byte[] fileContents) {

    // the application static checksum map is used if we are performing
    // standard or component code generation
    final CRC32 crc = new CRC32();

    crc.update(fileContents);
    fileContentsChecksum = crc.getValue();
    final String newCsHex = Long.toHexString(fileContentsChecksum);

    // used to track which files no longer being generated. Removing entries
    // out of the map that match the current filename.
    stChecksumReadFromDisk.remove(fileName);

    // Only the name is used as the key, so a matching checksum from any jar or component counts as
    // unchanged.
    final String csHex = stAllChecksums.getProperty(fileName);

    if (csHex == null) {
      // A file with no recorded checksum is treated as changed and written.
      return false;
    }
    return csHex.equals(newCsHex);
  }

  /**
   * Read in the contents of all the checksum files found on the system. Multiple
   * checksum files with the same name but in different JARs will be merged.
   * This function also reads the component directories.
   */
  private void readCheckSumFile() {
    FileInputStream checkSumStream;

    try {
      // first check to see if we have a checksum file on the classpath
      final String classpath = System.getProperty("java.class.path");
      // The split uses the platform separator (";" on Windows, ":" elsewhere). Only entries ending
      // in ".jar" are searched; class directories are skipped.
      final StringTokenizer tokenizer = new StringTokenizer(classpath,
        File.pathSeparator);

      while (tokenizer.hasMoreElements()) {
        final String jarFileString = (tokenizer.nextToken()).trim();

        if (jarFileString.endsWith(".jar")) {
          final JarFile jarFile = new JarFile(jarFileString);

          // see if we have a sum file in this JAR
          final JarEntry entry = jarFile.getJarEntry(checksumFileName);

          if (entry != null) {
            stAllChecksums.load(jarFile.getInputStream(entry));
          }
          jarFile.close();
        }
      }

      if (this.componentCodeGeneration
        && componentOutputDirectory.exists()
        && componentOutputDirectory.isDirectory()) {

        for (final File component : componentOutputDirectory.listFiles()) {

          if (component.isDirectory()) {
            final File checkSumFile = new File(component,
              checksumFileName);

            if (checkSumFile.exists()) {
              checkSumStream = new FileInputStream(checkSumFile);
              final Properties componentCheckSum = new Properties();
              componentCheckSum.load(checkSumStream);

              // The directory name becomes the component key, so files written later for that
              // component update this same Properties.
              stChecksumByComponentMap.put(component.getName(),
                componentCheckSum);

              capturePreviousCheckSums(componentCheckSum, component.getName());

              // Component checksums override any the jars gave for the same file.
              stAllChecksums.putAll(componentCheckSum);
              checkSumStream.close();
            }
          }
        }
      }
      // The base checksum properties file is stored under the null component
      // key.
      final File checkSumFile = new File(standardOutputDirectory,
        checksumFileName);
      if (checkSumFile.exists()) {
        checkSumStream = new FileInputStream(checkSumFile);
        final Properties baseCheckSum = new Properties();
        baseCheckSum.load(checkSumStream);

        // The null key is filled only here, because writeNewDiskFile cannot build a folder for a
        // null component.
        stChecksumByComponentMap.put(null, baseCheckSum);

        capturePreviousCheckSums(baseCheckSum, null);

        stAllChecksums.putAll(baseCheckSum);
        checkSumStream.close();
      }

    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Retains information about checksums read from disk.
   * @param checkSums
   *          All of the checksum data that has been read
   * @param component
   *          the current component
   */
  private static void capturePreviousCheckSums(Properties checkSums,
      final String component) {

    for (Object key : checkSums.keySet()) {
      stChecksumReadFromDisk.put(key, component);
    }
  }

  /**
   * Handles writing checksum files to disk, multiple if need be for component
   * code generation, which will be in the component directories.
   */
  public void writeCheckSumFile() {

    if (componentCodeGeneration) {
      for (final String component : stChecksumByComponentMap.keySet()) {
        // The null (base) entry is written to the standard directory after the loop, not into a
        // component folder.
        if (component == null) {
          continue;
        }

        final File componentDir = new File(componentOutputDirectory,
          component);
        final File checkSumFile = new File(componentDir, checksumFileName);

        storeCheckSums(checkSumFile, stChecksumByComponentMap.get(component));
      }

      final File checkSumFile = new File(standardOutputDirectory,
        checksumFileName);

      // In component mode the base file is rewritten only with what was read from the standard
      // directory.
      storeCheckSums(checkSumFile, stChecksumByComponentMap.get(null));

    } else {
      final File checkSumFile = new File(standardOutputDirectory,
        checksumFileName);

      // In non-component mode every merged entry is written, including those loaded from jars.
      storeCheckSums(checkSumFile, stAllChecksums);
    }
  }

  /**
   * Gets the checksum properties object and stores it on disk.
   *
   * @param checksumFile
   *          the name of the file you want to write to.
   * @param checksums
   *          the checksum data
   */
  private void storeCheckSums(final File checksumFile,
    final Properties checksums) {
    if (checksums == null || checksums.isEmpty()) {
      // Nothing is written when there are no entries, so an existing file is left untouched rather
      // than emptied.
      return;
    }

    try {
      final FileOutputStream fos = new FileOutputStream(checksumFile);
      final BufferedWriter bw = new BufferedWriter(
        new OutputStreamWriter(fos, "8859_1"));

      // Sorting by key keeps the output identical between runs with the same data.
      final SortedMap<Object, Object> sortedProperties = new TreeMap<Object, Object>(
        checksums);

      for (final Object key : sortedProperties.keySet()) {
        final Object val = checksums.get(key);

        bw.write(key + "=" + val);
        bw.newLine();
      }

      bw.flush();
      fos.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
