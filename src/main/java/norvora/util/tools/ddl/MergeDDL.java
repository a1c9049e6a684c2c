package norvora.util.tools.ddl;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import norvora.util.resources.XMLParserCache;
import norvora.util.tools.util.ComponentOrderPrecedence;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This command line tool aggregates all generated DDL files into merged XML
 * files, one per DDL type (tables, primary keys, batches, fids, fields
 * returned, indices, SQLJ entries, unique constraints and foreign keys). In
 * addition to generated DDL statements, all DDL files inside a
 * <code>data/ddl</code> folder of a component will also be merged into the
 * output files.
 * 
 * Invocation:
 * 
 * <pre>
 * norvora.util.tools.ddl.MergeDDL &lt;server-folder&gt;
 *                               &lt;sdej-ddl-folder&gt;
 *                               &lt;appserver-generated-ddl-folder&gt;
 *                               &lt;output-folder&gt;
 *                               &lt;component-order&gt;
 *                               &lt;locale-list&gt;
 * </pre>
 */
public final class MergeDDL {

  /**
   * The entity type.
   */
  private final static EntityType kEntityType = new EntityType();

  /**
   * Primary keys.
   */
  private final static PrimaryKeysType kPrimaryKeysType = new PrimaryKeysType();

  /**
   * Batches.
   */
  private final static BatchType kBatchType = new BatchType();

  /**
   * Fids.
   */
  private final static FidsType kFidsType = new FidsType();

  /**
   * Fields returned.
   */
  private final static FieldsReturnedType kFieldsReturnedType = new FieldsReturnedType();

  /**
   * Indices.
   */
  private final static IndicesType kIndicesType = new IndicesType();

  /**
   * SQLJ files.
   */
  private final static SqljType kSqljType = new SqljType();

  /**
   * Unique constraints.
   */
  private final static UniqueConstraintsType kUniqueConstraintsType = new UniqueConstraintsType();

  /**
   * Foreign keys.
   */
  private final static ForeignKeysType kForeignKeysType = new ForeignKeysType();

  /**
   * The stored output directory.
   */
  private static File stOutputDirectory;

  /**
   * Hidden constructor.
   */
  private MergeDDL() {

  }

  /**
   * The entry point.
   * 
   * @param arguments
   * The system arguments of the VM.
   * 
   * @throws IOException
   * An I/O exception occured.
   * 
   * @throws JDOMException
   * An exception occured during the manipulation of the DOM document.
   */
  public static void main(String[] arguments) throws IOException, JDOMException {

    // Six positional arguments are required, in the order shown in the class comment.
    String serverDirectory = arguments[0];

    // Location of scripts to be added
    String scriptsDirectory = arguments[1];

    // The location of ddl generated from the models
    String ddlDirectory = arguments[2];

    // The location of the resulting files
    stOutputDirectory = new File(arguments[3]);

    String componentOrder = arguments[4];

    String localeList = arguments[5];

    // Components are merged in this order, and entity and primary key types keep the first
    // definition they see. Earlier components therefore win over later ones, and all of them win
    // over the generated DDL and the SDEJ scripts merged afterwards.
    List<File> dirList = ComponentOrderPrecedence.getComponentOrder(
      serverDirectory, componentOrder, localeList);

    for (File componentDirectory : dirList) {
      File dataDirectory = new File(componentDirectory, "data");

      // Components without a data/ddl folder are skipped.
      if (dataDirectory.exists()) {
        File directory = new File(dataDirectory, "ddl");

        if (directory.exists()) {
          // File.listFiles gives no particular order, so precedence between files in one folder
          // depends on the file system.
          File[] files = directory.listFiles();

          for (File ddlFile : files) {

            // Only names ending in lower-case ".xml" are merged.
            if (ddlFile.getName().endsWith(".xml")) { //$NON-NLS-1$
              determineFileType(ddlFile);
            }

          }
        }
      }
    }

    // stage .xml files found in generated ddl directory
    File generateDDL = new File(ddlDirectory);

    // The generated DDL folder must exist, since its listing is iterated directly.
    for (File ddlFile : generateDDL.listFiles()) {

      if (ddlFile.getName().endsWith(".xml")) { //$NON-NLS-1$
        determineFileType(ddlFile);
      }

    }

    // Stage the sdejscripts .xml files
    File sdejScripts = new File(scriptsDirectory);

    // The scripts folder must exist as well. Being merged last, its entries lose to any earlier
    // entity or primary key with the same name.
    for (File ddlFile : sdejScripts.listFiles()) {

      if (ddlFile.getName().endsWith(".xml")) { //$NON-NLS-1$
        determineFileType(ddlFile);
      }

    }

    // Write the accumulated output
    kEntityType.writeFile(stOutputDirectory);
    // Each type keeps its merged document in a static field, so one run of main produces one set
    // of files.
    kPrimaryKeysType.writeFile(stOutputDirectory);
    kBatchType.writeFile(stOutputDirectory);
    kFidsType.writeFile(stOutputDirectory);
    kFieldsReturnedType.writeFile(stOutputDirectory);
    kIndicesType.writeFile(stOutputDirectory);
    kSqljType.writeFile(stOutputDirectory);
    kUniqueConstraintsType.writeFile(stOutputDirectory);
    kForeignKeysType.writeFile(stOutputDirectory);
  }

  /**
   * Determines the type of the file.
   * 
   * @param ddlFile
   * The file containing the DDL arguments.
   * 
   * @throws IOException
   * Can't load the file <code>ddlFile</code>.
   * 
   * @throws JDOMException
   * Can't parse the file <code>ddlFile</code>.
   */
  private static void determineFileType(File ddlFile) throws IOException,
    JDOMException {

    // DTDs are disallowed for every parsed file.
    SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();
    Document doc = builder.build(ddlFile);

    Element root = doc.getRootElement();

    // Files whose root element is not "root" are ignored without any message.
    if (!"root".equals(root.getName())) { //$NON-NLS-1$
      return;
    }

    List<Element> children = root.getChildren();
    boolean uniqueMerged = false;
    for (Element child : children) {

      String childName = child.getName();

      // Process the contents of these elements
      if ("entities".equals(childName)) { //$NON-NLS-1$
        kEntityType.merge(doc, childName);
      }

      if ("sqljentries".equals(childName)) { //$NON-NLS-1$
        kSqljType.merge(doc, childName);
      }

      // UniqueConstraintsType merges both the uniqueindices and the uniqueconstraints sections in
      // one call, whichever name triggers it.
      if (("uniqueindices".equals(childName) //$NON-NLS-1$
        || "uniqueconstraints".equals(childName)) && !uniqueMerged) { //$NON-NLS-1$

        // Both unique indices and unique constraints are merged in one go,
        // so the other unique section of the file is skipped.
        kUniqueConstraintsType.merge(doc, childName);
        uniqueMerged = true;
      }

      if ("batches".equals(childName)) { //$NON-NLS-1$
        kBatchType.merge(doc, childName);
      }

      if ("fids".equals(childName)) { //$NON-NLS-1$
        kFidsType.merge(doc, childName);
      }

      if ("fieldsreturned".equals(childName)) { //$NON-NLS-1$
        kFieldsReturnedType.merge(doc, childName);
      }

      if ("foreignkeys".equals(childName)) { //$NON-NLS-1$
        kForeignKeysType.merge(doc, childName);
      }

      if ("indices".equals(childName)) { //$NON-NLS-1$
        kIndicesType.merge(doc, childName);
      }

      if ("primarykeys".equals(childName)) { //$NON-NLS-1$
        kPrimaryKeysType.merge(doc, childName);
      }

    }

  }

}
