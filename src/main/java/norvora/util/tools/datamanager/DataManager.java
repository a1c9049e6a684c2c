package norvora.util.tools.datamanager;

import org.jdom2.Comment;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathFactory;
import norvora.util.resources.Configuration;
import norvora.util.resources.XMLParserCache;
import norvora.util.resources.XMLUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * The Data Manager Ant task. It reads a data manager configuration file and
 * runs each subtarget of the chosen composite target, in order, through
 * {@link ProcessTarget}: the SQL, XML DDL and DMX files of its entries become
 * the script <code>SetupDatabase.sql</code> in the output folder, and the LOB
 * columns of the DMX files are declared in <code>LobInsert.xml</code> there.
 * DMX files of one name within a subtarget are merged before they are loaded,
 * the first one listed taking precedence.
 *
 * The classes that process the files extend this one and share its state,
 * which is static and lives for one run of the task.
 */
public class DataManager extends Task implements DataManagerConstants {

  /** The running task. */
  private static Task stTask;

  /** The configuration file. */
  private static String stConfigfile;

  /** The base directory of the entries. */
  private static String stBasedir;

  /** The SDEJ directory; its scripts folder holds the sdejscripts entries. */
  private static String stNorvoraSDEJ;

  /** The database type, or null for the setting norvora.db.type. */
  private static String stDbtype;

  /** "true" to warn of attributes out of column order in DMX files. */
  private static String stValidateDMXFile;

  /** The composite target to run, or null for the default. */
  private static String stTarget;

  /** The output folder. */
  private static File stOutputdir;

  /** The root of the configuration file being run. */
  private static Element stConfigRoot;

  /** The SQL script being written. */
  private static BufferedWriter stOutputSQLStream;

  /** The element collecting the LOB declarations. */
  private static Element stLobTag;

  /** The DMX files of the current subtarget by file name; a merged copy for names seen twice. */
  private static final Map<String, File> kDMXFiles = new LinkedHashMap<String, File>();

  /** The DMX file being loaded. */
  private static File stDMXFile;

  /** Primary key columns by table, per DDL file. */
  private static final Map<String, Map<String, List<List<String>>>> kPrimaryKeyCache =
    new HashMap<String, Map<String, List<List<String>>>>();

  /** Unique constraint and unique index columns by table, per DDL file. */
  private static final Map<String, Map<String, List<List<String>>>> kUniqueIndexCache =
    new HashMap<String, Map<String, List<List<String>>>>();

  /** Index columns by table, per DDL file. */
  private static final Map<String, Map<String, List<List<String>>>> kIndexCache =
    new HashMap<String, Map<String, List<List<String>>>>();

  /**
   * Sets the data manager configuration file.
   *
   * @param configfile
   *          the configuration file
   */
  public void setConfigfile(final File configfile) {
    stConfigfile = configfile.getPath();
  }

  /**
   * Sets the base directory of the entries.
   *
   * @param basedir
   *          the base directory
   */
  public void setBasedir(final File basedir) {
    stBasedir = basedir.getPath();
  }

  /**
   * Sets the SDEJ directory.
   *
   * @param norvoraSDEJ
   *          the SDEJ directory
   */
  public void setNorvoraSDEJ(final File norvoraSDEJ) {
    stNorvoraSDEJ = norvoraSDEJ.getPath();
  }

  /**
   * Sets the database type.
   *
   * @param dbtype
   *          the database type: DB2, ZOS, ORA, SQS or H2
   */
  public void setDbtype(final String dbtype) {
    stDbtype = dbtype;
  }

  /**
   * Turns the order check of DMX attributes on or off.
   *
   * @param validateDMXFile
   *          "true" to warn of attributes out of column order
   */
  public void setValidateDMXFile(final String validateDMXFile) {
    stValidateDMXFile = validateDMXFile;
  }

  /**
   * Sets the composite target to run.
   *
   * @param target
   *          the composite target's name
   */
  public void setTarget(final String target) {
    stTarget = target;
  }

  /**
   * Sets the output folder.
   *
   * @param outputdir
   *          the folder of SetupDatabase.sql and LobInsert.xml
   */
  public void setOutputdir(final File outputdir) {
    stOutputdir = outputdir;
  }

  /**
   * Returns the configuration file.
   *
   * @return its path
   */
  public static String getConfigfile() {
    return stConfigfile;
  }

  /**
   * Returns the base directory of the entries.
   *
   * @return its path
   */
  public static String getBasedir() {
    return stBasedir;
  }

  /**
   * Returns the SDEJ directory.
   *
   * @return its path
   */
  public static String getNorvoraSDEJ() {
    return stNorvoraSDEJ;
  }

  /**
   * Returns the database type: the task's, else the setting norvora.db.type.
   *
   * @return the database type
   */
  public static String getDbtype() {
    return stDbtype != null ? stDbtype : Configuration.getDBType();
  }

  /**
   * Returns whether DMX attributes are checked against the column order.
   *
   * @return "true" to check, else "false" or another value
   */
  public static String getValidateDMXFile() {
    return stValidateDMXFile != null ? stValidateDMXFile : "false";
  }

  /**
   * Returns the composite target to run.
   *
   * @return its name
   */
  public static String getTarget() {
    return stTarget != null ? stTarget : kDefaultTarget;
  }

  /**
   * Returns the SQL script being written.
   *
   * @return the writer of SetupDatabase.sql
   */
  public static BufferedWriter getOutputSQLStream() {
    return stOutputSQLStream;
  }

  /**
   * Returns the element collecting the LOB declarations.
   *
   * @return the lob element of LobInsert.xml
   */
  public static Element getLobTag() {
    return stLobTag;
  }

  /**
   * Returns the SQL processor of the database type.
   *
   * @return the processor
   */
  static SQLProcessor getSqlProcessor() {
    return SQLProcessor.getInstance();
  }

  /**
   * Logs a warning or an error; the run goes on.
   *
   * @param message
   *          the message
   * @param error
   *          true for an error, false for a warning
   */
  static void logWarningOrError(final String message, final boolean error) {
    stTask.log(message, error ? Project.MSG_ERR : Project.MSG_WARN);
  }

  /**
   * Runs the composite target.
   *
   * @throws BuildException
   *           if a file cannot be read or written, or holds wrong data
   */
  @Override
  public void execute() throws BuildException {
    try {
      if (stConfigfile == null || stOutputdir == null || getDbtype() == null) {
        throw new BuildException("The configfile and outputdir attributes are required, and"
          + " dbtype unless the setting norvora.db.type gives it.");
      }
      if (stBasedir == null) {
        stBasedir = getProject().getBaseDir().getPath();
      }
      stTask = this;
      stConfigRoot = XMLParserCache.getSAXBuilderDisallowAllDTD().build(new File(stConfigfile))
        .getRootElement();
      new File(stOutputdir, kOutputTempDir).mkdirs();
      stOutputSQLStream = Files.newBufferedWriter(new File(stOutputdir, kOutputSQLFilename)
        .toPath(), StandardCharsets.UTF_8);
      stOutputSQLStream.write(kGeneratedSQLCopyright);

      final Element lobRoot = new Element("datamanager");
      final Document lobDocument = new Document();
      lobDocument.addContent(new Comment(kGeneratedDMComment));
      lobDocument.setRootElement(lobRoot);
      stLobTag = new Element(kLobTagName);
      lobRoot.addContent(kLobComment.clone()).addContent(stLobTag);

      for (final Element compositeTarget : stConfigRoot.getChildren(kCompositeTargetTag)) {
        if (compositeTarget.getAttributeValue(kCompositeTargetAttributeName)
          .equalsIgnoreCase(getTarget())) {
          for (final Element subtarget : compositeTarget.getChildren(kSubTargetTag)) {
            final String name = subtarget.getAttributeValue(kSubTargetAttributeName);
            new ProcessTarget(true).execute(stConfigRoot, name);
            new ProcessTarget(false).execute(stConfigRoot, name);
          }
        }
      }
      stOutputSQLStream.close();
      XMLUtil.saveXMLDocumentToFile(new File(stOutputdir, kOutputXMLFile), lobDocument);
    } catch (final JDOMException | IOException e) {
      throw new BuildException(e.getMessage(), e);
    } finally {
      try {
        if (stOutputSQLStream != null) {
          stOutputSQLStream.close();
        }
      } catch (final IOException e) {
        log(e.getMessage(), Project.MSG_ERR);
      }
      // Attributes that the next run does not set must not keep this run's values.
      stConfigfile = stBasedir = stNorvoraSDEJ = stDbtype = stValidateDMXFile = stTarget = null;
      stOutputdir = null;
      stOutputSQLStream = null;
      kDMXFiles.clear();
      SQLProcessor.clearInstance();
      clearCache();
      clearIndexCache();
      clearUniqueIndexCache();
    }
  }

  /**
   * Takes a DMX file of the current subtarget for loading. A file whose name
   * was taken before is merged into a copy of the first, in the temp folder.
   *
   * @param dmxFile
   *          the DMX file
   * @throws BuildException
   *           if a file to merge cannot be read, parsed or written
   */
  static void addDMXFile(final File dmxFile) {
    final String name = dmxFile.getName();
    final File taken = kDMXFiles.get(name);
    if (taken == null) {
      kDMXFiles.put(name, dmxFile);
      return;
    }
    final File merged = new File(new File(stOutputdir, kOutputTempDir), name);
    try {
      if (!taken.equals(merged)) {
        Files.copy(taken.toPath(), merged.toPath(), StandardCopyOption.REPLACE_EXISTING);
        kDMXFiles.put(name, merged);
      }
      MergeDMX.mergeDMXFile(dmxFile, merged);
    } catch (final JDOMException | IOException e) {
      throw new BuildException(dmxFile.getPath() + " cannot be merged: " + e.getMessage(), e);
    }
  }

  /**
   * Loads the DMX file taken under a file's name, merged with the others of
   * that name, at the entry of the first of them; a later one loads nothing.
   *
   * @param dmxFile
   *          the DMX file of the entry
   */
  static void loadDMXFile(final File dmxFile) {
    final File taken = kDMXFiles.remove(dmxFile.getName());
    if (taken != null) {
      stDMXFile = taken;
      new ProcessDMXFile().handleDMXFile(taken);
    }
  }

  /**
   * Tells whether a text column of the DMX file being loaded holds a value
   * longer than the DMX text limit, so that it is a LONG VARCHAR on z/OS.
   *
   * @param table
   *          the table of the DMX file
   * @param column
   *          the column
   * @return true if a value of the column is longer than the limit
   */
  boolean isLongString(final String table, final String column) {
    try {
      final Document dmx = XMLParserCache.getSAXBuilderDisallowAllDTD().build(stDMXFile);
      return XPathFactory.instance().compile(kRootToColumn + column + kColumnToValue)
        .evaluateFirst(dmx) != null;
    } catch (final JDOMException | IOException e) {
      throw new BuildException(e.getMessage(), e);
    }
  }

  /**
   * Returns a table's primary key from the XML DDL files that the
   * configuration lists.
   *
   * @param table
   *          the table, in upper case
   * @return the key's columns in upper case, or null if no file defines it
   */
  static List<String> findPrimaryKeyForTable(final String table) {
    final String path = "//" + kEntrySubTag + "[@" + kNameAttributeSubTag + "]";
    for (final Element entry : XPathFactory.instance().compile(path, Filters.element())
      .evaluate(stConfigRoot)) {
      final String base = entry.getAttributeValue(kBaseAttributeSubTag);
      final File file = new File(kBaseValueSubTagSDEJScripts.equalsIgnoreCase(base)
        ? stNorvoraSDEJ + File.separator + kSDEJScriptsDir : stBasedir,
        entry.getAttributeValue(kNameAttributeSubTag));
      final String type = entry.getAttributeValue(kTypeAttributeSubTag);
      if (kFileTypeXML.equalsIgnoreCase(type)) {
        // A folder entry gives its files whose names end with the type, as in ProcessTarget.
        for (final File xml : file.isDirectory() ? file.listFiles((dir, name) -> name
          .endsWith(type)) : new File[] {file}) {
          final List<String> key = xml.isFile() ? findPrimaryKeyForTable(xml.getPath(), table)
            : null;
          if (key != null) {
            return key;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns a table's primary key from an XML DDL file.
   *
   * @param file
   *          the DDL file
   * @param table
   *          the table
   * @return the key's columns in upper case, or null if the file does not
   *         define it
   */
  static List<String> findPrimaryKeyForTable(final String file, final String table) {
    final List<List<String>> keys = readKeys(kPrimaryKeyCache, file,
      "/*/primarykeys/name", "attribute", "keyname").get(table.toUpperCase());
    return keys == null ? null : keys.get(0);
  }

  /**
   * Returns the unique constraints and unique indices of a table in an XML
   * DDL file.
   *
   * @param file
   *          the DDL file
   * @param table
   *          the table
   * @return the columns of each, in upper case, or null if the file has none
   */
  static List<List<String>> findUniqueConstraintKeyForTable(final String file,
    final String table) {
    return readKeys(kUniqueIndexCache, file,
      "/*/uniqueconstraints/constraint/association | /*/uniqueindices/uniqueindex", "attribute",
      "field").get(table.toUpperCase());
  }

  /**
   * Tells whether an XML DDL file defines an index of a table on exactly the
   * given columns.
   *
   * @param file
   *          the DDL file
   * @param table
   *          the table
   * @param columns
   *          the columns, in upper case and sorted
   * @return true if such an index is defined
   */
  static boolean findIndicesKeyForTable(final String file, final String table,
    final List<String> columns) {
    final List<List<String>> indices = readKeys(kIndexCache, file,
      "/*/indices/index/indexdetails", "indexattribute", "attribute").get(table.toUpperCase());
    if (indices != null) {
      for (final List<String> index : indices) {
        final List<String> sorted = new ArrayList<String>(index);
        Collections.sort(sorted);
        if (sorted.equals(columns)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Empties the cache of primary keys.
   */
  static void clearCache() {
    kPrimaryKeyCache.clear();
  }

  /**
   * Empties the cache of indices.
   */
  static void clearIndexCache() {
    kIndexCache.clear();
  }

  /**
   * Empties the cache of unique constraints and unique indices.
   */
  static void clearUniqueIndexCache() {
    kUniqueIndexCache.clear();
  }

  /**
   * Reads the keys of an XML DDL file by table, through a cache.
   *
   * @param cache
   *          the cache, by file
   * @param file
   *          the DDL file
   * @param path
   *          the XPath of the elements of one key, each with a tablename
   * @param child
   *          the key's elements of one column each
   * @param attribute
   *          their attribute naming the column
   * @return the column lists, in upper case, by upper-case table name
   */
  private static Map<String, List<List<String>>> readKeys(
    final Map<String, Map<String, List<List<String>>>> cache, final String file,
    final String path, final String child, final String attribute) {
    Map<String, List<List<String>>> keys = cache.get(file);
    if (keys == null) {
      keys = new HashMap<String, List<List<String>>>();
      try {
        final Document ddl = XMLParserCache.getSAXBuilderDisallowAllDTD().build(new File(file));
        for (final Element key : XPathFactory.instance().compile(path, Filters.element())
          .evaluate(ddl)) {
          final List<String> columns = new ArrayList<String>();
          for (final Element column : key.getChildren(child)) {
            columns.add(column.getAttributeValue(attribute).toUpperCase());
          }
          keys.computeIfAbsent(key.getAttributeValue("tablename").toUpperCase(),
            k -> new ArrayList<List<String>>()).add(columns);
        }
      } catch (final JDOMException | IOException e) {
        throw new BuildException(file + " is not well-formed " + e.getMessage(), e);
      }
      cache.put(file, keys);
    }
    return keys;
  }
}
