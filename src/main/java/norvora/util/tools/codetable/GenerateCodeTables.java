package norvora.util.tools.codetable;

import norvora.util.resources.StringUtil;
import norvora.util.tools.util.FileUtils;
import norvora.util.tools.util.MergeUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import sun.tools.native2ascii.Main;

/**
 *
 * Code tables generator
 *
 * The generator loads 'ctx' code table "source" files containing elements such
 * as <code>codetable</code> and <code>code</code>.  The 'ctx' files are written
 * in a custom Norvora flavor of XML.
 *
 * There is one <code>codetable</code> element per code table; all codes and
 * their descriptions listed inside that element belong to that code table.
 *
 * There is one <code>code</code> element for each code belonging to the code
 * table.
 *
 * There is one <code>description</code> element within each <code>locale</code>
 * element of a <code>code</code> element.
 *
 * Example - Truncated 'ctx' file snippet:
 *
 *<pre>
 *  <code>
 * &lt;codetable name="MyCoolCodeTable" java_identifier="CODETABLE_MYCOOLCODES"&gt;
 *  &lt;code value="VAL1" java_identifier="MTPV_VAL1" status="ENABLED"&gt;
 *  &lt;locale language="en"&gt;&lt;description&gt;Value 1&lt;/description&gt;&lt;/locale&gt;
 *  &lt;/code&gt;
 *
 *  &lt;code value="VAL2" java_identifier="MTPV_VAL2" status="ENABLED"&gt;
 *  &lt;locale language="en"&gt;&lt;description&gt;Value 2&lt;/description&gt;&lt;/locale&gt;
 *  &lt;/code&gt;
 * &lt;/codetable&gt;
 *  </code>
 *</pre>
 *
 */
public class GenerateCodeTables {

  /** ctx country attribute. */
  private static final String kCountryAttribute = "country";

  /** Length of valid 2 character language. */
  private static final int kLanguageCodeLength = 2;

  /** Length of valid 2 character country. */
  private static final int kCountryCodeLength = 2;

  /** Codetable element name in ctx File. */
  private static final String kCodetableElement = "codetable";

  /** Description element name in ctx file. */
  private static final String kDescriptionElement = "description";

  /** Annotation element name in ctx file. */
  private static final String kAnnotationElement = "annotation";

  /** Comments element name in ctx file. */
  private static final String kCommentsElement = "comments";

  /** Display names element name in ctx file. */
  private static final String kDisplayNamesElement = "displaynames";

  /** Name element in ctx file. */
  private static final String kNameElement = "name";

  /** Code element name in ctx file. */
  private static final String kCodeElement = "code";

  /** Views element name in ctx file. */
  private static final String kViewsElement = "views";

  /** View element in ctx file. */
  private static final String kViewElement = "view";

  /** Context attribute in ctx file. */
  private static final String kContextAttribute = "context";

  /** Default code attribute in ctx file. */
  private static final String kDefaultCodeAttribute = "default_code";

  /** Code table data element in ctx file. */
  private static final String kCodeTableDataElement = "codetabledata";

  /** Locale element in ctx file. */
  private static final String kLocaleElement = "locale";

  /** Locale element within the display names in ctx file. */
  private static final String kDisplayNamesLocaleElement = "locale";
 
  /** Name attribute in ctx file. */
  private static final String kNameAttribute = "name";

  /** Sort order attribute in ctx file. */
  private static final String kSortOrderAttribute = "sort_order";

  /** Status attribute in ctx file. */
  private static final String kStatusAttribute = "status";

  /** Parent code attribute in ctx file. */
  private static final String kParentCodeAttribute = "parent_code";

  /** Parent codetable attribute in ctx file. */
  private static final String kParentCodetableAttribute = "parent_codetable";

  /** Hierarchy name attribute in CTX File. */
  private static final String kHierarchyNameAttribute = "hierarchy_name";

  /** Package attribute in CTX File. */
  private static final String kPackageAttribute = "package";

  /** Value attribute in CTX File. */
  private static final String kValueAttribute = "value";

  /** Removed attribute in CTX File. */
  private static final String kRemovedAttribute = "removed";

  /** Language attribute in CTX File. */
  private static final String kLanguageAttribute = "language";

  /** Default attribute in ctx file. */
  private static final String kDefaultAttribute = "default";

  /** Java Identifier attribute in CTX File. */
  private static final String kJavaIdentifierAttribute = "java_identifier";

  /** CTX file code table code list error message. */
  private static final String kErrLanguageCodeRequired =
    "Lowercase two-letter ISO-639 language code required";

  /** Code table display name table. */
  private static final String kCTDisplayName = "CTDISPLAYNAME";

  /** CTX file code table code list error message. */
  private static final String kErrIncorrectCountryCodeFormat =
    "Country code must be an uppercase two-letter ISO-3166 code";

  /** CTX file is invalid error message. */
  private static final String kErrorCreatingDomFromFile =
    "Unable to create DOM document from file: ";

  /**
   * <code>&lt;codetable&gt;</code> elements must have a java identifier.
   */
  private static final String kErrExpectingJavaIdentifier =
    "<codetable> element must have a java_identifier attribute in file ";


  /**
   * <codetable&gt; has already been linked in the hierarchy.
   */
  private static final String kErrAlreadyLinkedCodetable =
    " codetable has already been linked in the hierarchy in ";

  /**
   * <codetable&gt; has an invalid 'parent_codetable' value.
   */
  private static final String kErrInvalidCodetableLink =
    " codetable has an invalid parent_codetable value of ";


  /**
   * <code>&lt;codetable&gt;</code> elements must have a name.
   */
  private static final String kErrExpectingCodetableName =
    "<codetable> element must have a name attribute in file ";

  /**
   * Error message to print in case of error on Locale.
   */
  private static final String kErrorOnCode = "Error on code ";

  /**
   * Error message to print in case of error on Locale.
   */
  private static final String kErrorOnCodetable = "Error on codetable ";

  /**
   * Error message to print in case of error with native2ascii conversion.
   */
  private static final String kNativeAsciiConversionFailure =
    "Native2Ascii conversion failed";

  /**
   * Status value of enabled codes.
   */
  private final static String kEnabledText = "ENABLED";

  /** Name of the XSD schema file. */
  private final static String kSchemaName = "codetables.xsd";

  /** Extension for the properties file. */
  private final static String kPropertiesFileExtension = ".properties";

  /** Maximum length of the comments on a code table item element or code table data element. */
  private final static int kMaximumCommentsLength = 4000;
  
  /**
   * The SQL file out.
   *
   * This file contains the SQL insert statements for filling the code table
   * tables with data.
   */
  private static StringBuffer stOutputSql;

  /**
   * The supported locales list populated by the list passed at runtime.
   */
  private final HashSet<Locale> supportedLocales = new HashSet<Locale>();

  /**
   * Map of all the Codetables within the .CTX file.
   */
  private final Map<String, CodeTableInfo> codeTables =
    new LinkedHashMap<String, CodeTableInfo>();

  /** The hierarchy name. */
  private String hierarchyName;

  /** The hierarchy description. */
  private String hierarchyDescription = "";

  /** The root codetable of the hierarchy. */
  private CodeTableInfo rootCodetable;

  /** The name of the .ctx file currently being processed. */
  private String ctxFileName;

  /** Default locale. */
  private Locale defaultLocale;

  /**
   * Should warnings be treated as errors.
   */
  private boolean treatWarningsAsErrors;

  /**
   * Indicates whether or not duplicate description checking should be carried
   * out.
   */
  private boolean detectDuplicateDescription;

  /**
   * The maximum code length.
   */
  private int maximumCodeLength;

  /**
   * The maximum code name length.
   */
  private int maximumNameLength;

  /**
   * The maximum description length.
   */
  private int maximumDescriptionLength;

  /**
   * Used to create the Ascii properties files for non-english languages.
   */
  private final Main nativeToAscii = new Main();

  /**
   * Each generateOneCodetable call clears the tables, the root, the hierarchy description and the
   * locales of the call before, so one instance can process several files.
   */
  public GenerateCodeTables()
  {}

  /**
   * Processes one code table file.
   *
   * @param args
   *          the parameters of {@link #generateOneCodetable}, in their order
   * @throws Exception
   *           If there are problems parsing the input code table file.
   */
  public static void main(final String[] args) throws Exception {
    new GenerateCodeTables().generateOneCodetable(new File(args[0]), new File(args[1]),
      Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]),
      Boolean.parseBoolean(args[5]), new File(args[6]), args[7], Boolean.parseBoolean(args[8]),
      new File(args[9]), Boolean.parseBoolean(args[10]));
  }

  /**
   * Process one code table file.
   *
   * @param ctxFile
   *          Input (.ctx) file.
   * @param outDirectory
   *          Parent output dir.
   * @param maxCodeLength
   *          The maximum code length.
   * @param maxNameLength
   *          The maximum code name length.
   * @param maxDescriptionLength
   *          The maximum description length.
   * @param nonInternedStrings
   *          Whether to generate non-interned strings.
   * @param schemaLocation
   *          Location of XSD files directory
   * @param serverLocaleList
   *          The locale param passed at runtime to determine which entries
   *          should be included based on the locales tags.
   * @param warningsAsErrors
   *          Treat warnings as errors
   * @param sqlOutDirectory
   *          The directory to output the SQL file to.
   * @param detectDuplicateDescriptions
   *          Indicates whether or not to check for duplicate
   *          descriptions of code table items
   *
   * @throws Exception
   *           If there are problems parsing the input code table file.
   */
  public void generateOneCodetable(final File ctxFile, final File outDirectory,
    final int maxCodeLength, final int maxNameLength,
    final int maxDescriptionLength, final boolean nonInternedStrings,
    final File schemaLocation, final String serverLocaleList,
    final boolean warningsAsErrors, final File sqlOutDirectory,
    final boolean detectDuplicateDescriptions) throws Exception {

    this.maximumCodeLength = maxCodeLength;
    this.maximumNameLength = maxNameLength;
    this.maximumDescriptionLength = maxDescriptionLength;
    this.treatWarningsAsErrors = warningsAsErrors;
    this.detectDuplicateDescription = detectDuplicateDescriptions;
    this.codeTables.clear();
    this.rootCodetable = null;
    this.hierarchyDescription = "";
    this.supportedLocales.clear();

    // The file name is used in every error message and decides at output time whether a Java class
    // is written.
    this.ctxFileName = ctxFile.getName();

    // The schema file is always codetables.xsd inside schemaLocation, and it is checked before the
    // DOM is built.
    MergeUtilities.validateFile(ctxFile, new File(schemaLocation, kSchemaName));

    final Document document = openXmlFile(ctxFile);
    final Element root = document.getDocumentElement();
    // An absent package attribute reads as "", so files then go straight into outDirectory. "a.b"
    // maps to outDirectory/a/b.
    final String pkgName = root.getAttribute(kPackageAttribute);
    final File outputDirectory =
      new File(outDirectory, pkgName.replace('.', File.separatorChar));
    outputDirectory.mkdirs();

    // The SQL file will have the same name as the input file, but with a
    // different extension.
    String simpleInputName = this.ctxFileName;
    // Only the last extension is removed: "x.y.ctx" gives "x.y.sql". A name with no dot is kept
    // whole.
    final int posDot = simpleInputName.lastIndexOf(".");
    if (posDot > -1) {
      simpleInputName = simpleInputName.substring(0, posDot);
    }
    // mkdir creates only the last level, so the parent of sqlOutDirectory must already exist.
    sqlOutDirectory.mkdir(); // make sure it's there.
    final File outputSqlFile = new File(sqlOutDirectory, simpleInputName + ".sql");
    // The buffer is static, so it is shared by every instance. Each call replaces it, and two
    // generators running at once would write into the same buffer.
    stOutputSql = new StringBuffer();

    { // make SQL buffer if desired.
      if (stOutputSql != null) {
        stOutputSql.append("--\n");
        stOutputSql.append("-- Generated by Acme Norvora Generator.\n");
        stOutputSql.append("--\n");
        stOutputSql.append("-- Generator Copyright Acme Inc. 1999, 2012. ");
        stOutputSql.append("All Rights Reserved.\n");
        stOutputSql.append("--\n");
        stOutputSql.append("-- US Government User Restricted Rights - ");
        stOutputSql.append("Use, duplication restricted by GSA ADP ");
        stOutputSql.append("Schedule Contract with Acme Inc.\n");
        stOutputSql.append("--\n");
      }
    }

    // The locale list must be parsed before processInput, because every parse step filters entries
    // against supportedLocales and the Java output falls back from defaultLocale.
    this.defaultLocale =
      MergeUtilities.parseServerLocaleList(serverLocaleList,
        this.supportedLocales);

    // Properties files go to outDirectory itself, not the package subdirectory used for the Java
    // class.
    processInput(pkgName, document, outputDirectory, nonInternedStrings, outDirectory);

    // The SQL file is written only after every table has been output, so any exception leaves no
    // SQL file for this input.
    if (stOutputSql != null) {
      stOutputSql.append("\n");
      FileUtils
        .writeFile(stOutputSql.toString(), outputSqlFile);
    }
  }

  /**
   * Process the codetable contained in the file.
   *
   * @param packageName
   *          The package name of the generated classes.
   * @param document
   *          XML document structure.
   * @param outputDir
   *          The directory in which to create the java code table class file.
   * @param nonInternedStrings
   *          Whether to generate non-interned strings.
   * @param propOutputDir
   *          The directory where to create the properties files.
   * @throws Exception
   *           If anything goes wrong.
   */
  private void processInput(final String packageName,
    final Document document, final File outputDir,
    final boolean nonInternedStrings, final File propOutputDir) throws Exception {
    // All tables are parsed and validated before any output, so a validation error throws before
    // any Java or properties file is written for this ctx file.
    parseCodetableFile(document);

    // rootCodetable is set here, because validateHierarchy throws when a hierarchy has no root.
    if (!StringUtil.isNullOrEmpty(this.hierarchyName)) {
      // Create the codetable hierarchy
      this.stOutputSql.append("--\n");
      this.stOutputSql.append("-- HIERARCHY " + this.hierarchyName + "\n");
      this.stOutputSql.append("--\n");
      this.stOutputSql.append("INSERT INTO " +
        "CodetableHierarchy (HIERARCHYNAME, CODETABLE, DESCRIPTION, LASTWRITTEN, VERSIONNO)" +
        " VALUES ('"+this.hierarchyName+"', '"+this.rootCodetable.getTableName()+"', '"+handleText(this.hierarchyDescription)+"', CURRENT_TIMESTAMP(''), 1);\n");
    }

    // codeTables is a LinkedHashMap, so tables are output in the order they appear in the file.
    final Iterator<CodeTableInfo> iterator = this.codeTables.values().iterator();
    while(iterator.hasNext()) {
      final CodeTableInfo currentCodeTable = iterator.next();
      outputCodeTable(currentCodeTable, packageName, outputDir, nonInternedStrings);
      outputDisplayNameProperties(currentCodeTable, propOutputDir);
    }
  }

  /**
   * Parses the codetable entries from the XML doc.
   *
   * @param document
   *          XML document structure.
   *
   * @throws Exception
   *           If anything goes wrong.
   */
  private void parseCodetableFile(final Document document) throws Exception {

    // A list of unsupported locales.
    final HashSet<Locale> unsupportedLocales = new HashSet<Locale>();

    // Get a list of all the codetables in the XML doc
    final NodeList nodeList = document.getElementsByTagName(kCodetableElement);

    // Get a list of all codetable descriptions in the XML doc
    final NodeList descriptionList =
      document.getElementsByTagName(kDescriptionElement);

    // Get the top level <codetables> element
    final Element rootElement = document.getDocumentElement();

    // Get the hierarchy name
    this.hierarchyName = rootElement.getAttribute(kHierarchyNameAttribute);

    // A hierarchy is defined when the hierarchy_name attribute has been
    // defined
    final boolean isHierarchy = !StringUtil.isNullOrEmpty(this.hierarchyName);

    // The list of codetables that are linked to a parent. This is used
    // because a codetable may have only one parent in the hierarchy.
    final ArrayList<String> linkedCodetables = new ArrayList<String>();

    // Multiple codetables are only allowed in a hierarchy
    if (nodeList.getLength() > 1 && !isHierarchy) {
      // A file with a single codetable needs no hierarchy_name.
      throw new Exception("The " + kHierarchyNameAttribute +
        " attribute is missing from " + this.ctxFileName + ". A CTX file " +
        "can only define multiple codetables when a hierarchy is being defined.");
    }

    // Determine if a description was defined for the hierarchy
    if (descriptionList.getLength() > 0) {
      // The tag search is deep and in document order, so item(0) is the first description anywhere
      // in the file. If that one belongs to a code, the hierarchy description stays "" even when a
      // root-level description comes later.
      Element descriptionElement = (Element)descriptionList.item(0);

     // Only the parent node should be the root node
     if (descriptionElement.getParentNode() == rootElement) {
       this.hierarchyDescription = getElementDescriptionText(descriptionElement, true);
     }
    }

    // Add the codetable entries.
    for (int i = 0; i < nodeList.getLength(); i++) {

      final CodeTableInfo codeTableInfo = new CodeTableInfo();

      final Element codetableElement = (Element) nodeList.item(i);
      codeTableInfo.setXmlElement(codetableElement);
      
      // Get the codetable name
      String name = codetableElement.getAttribute(kNameAttribute);
      // The name is trimmed, so a name of only spaces is treated as missing.
      name = name.trim();
      if (name.length() == 0) {
        throw new Exception(kErrExpectingCodetableName + this.ctxFileName);
      }
      codeTableInfo.setTableName(name);

      final String javaIdentifier =
        codetableElement.getAttribute(kJavaIdentifierAttribute);

      // java_identifier is not trimmed, so spaces alone pass this check.
      if (javaIdentifier.length() == 0) {
        throw new Exception(kErrExpectingJavaIdentifier + this.ctxFileName);
      }
      codeTableInfo.setJavaIdentifier(javaIdentifier);

      // Check that the code table name is not too short or long
      final int tableNamelength = codeTableInfo.getTableName().length();

      // For example, with maximumNameLength 30 a 31-character name fails. Zero is already excluded
      // above.
      if (tableNamelength == 0 || tableNamelength > this.maximumNameLength) {
        final String errorMessage =
          "Code table name must be between 1 and " +
            Integer.toString(this.maximumNameLength) + " characters long in file " +
            this.ctxFileName;
        throw new Exception(errorMessage);
      }

      // Get the name of the parent codetable
      final String parentCodetableName =
        codetableElement.getAttribute(kParentCodetableAttribute);
      codeTableInfo.setParentCodetable(parentCodetableName);

      // Hierarchical codetables - Determine which codetable forms the
      // root node as well as linking the current codetable to the parent.
      if (isHierarchy) {
        if (!StringUtil.isNullOrEmpty(parentCodetableName)) {

          // Catch a codetable that has a parent_codetable attribute
          // which is set to it's own name.
          if (parentCodetableName.equals(codeTableInfo.getTableName())) {
            // A table may not name itself as its parent.
            throw new Exception(parentCodetableName + "" +
                kErrInvalidCodetableLink +parentCodetableName+" in file " + this.ctxFileName + ".");
          }

          // Check that a codetable does not have more than one parent
          if(linkedCodetables.contains(parentCodetableName)) {
              throw new Exception(parentCodetableName + "" +
                kErrAlreadyLinkedCodetable + this.ctxFileName + ".");
          }

          linkedCodetables.add(parentCodetableName);
        } else {

          // Make sure there is only one root codetable
          if (rootCodetable != null) {
            throw new Exception(this.hierarchyName + " hierarchy contains " +
                "unlinked codetables in " + this.ctxFileName + ". All codetables in a hierarchy, " +
                 "excluding the root codetable, must specify a valid " + kParentCodetableAttribute +
                 " attribute.");
          }

          rootCodetable = codeTableInfo;
        }
      }

      // Get the codetable codes
      unsupportedLocales.addAll(parseCodeTableItems(codeTableInfo));

      parseCodeTableViews(codeTableInfo);

      // Get the codetable display names
      unsupportedLocales.addAll(parseCodeTableDisplayNames(codeTableInfo));

      // Get the codetable data
      // The table is then stored under its trimmed name. A repeated name replaces the earlier
      // entry but keeps the earlier position in the LinkedHashMap.
      unsupportedLocales.addAll(parseCodeTableData(codeTableInfo));
      // Add the codetable to the set of codetables
      this.codeTables.put(codeTableInfo.getTableName(), codeTableInfo);
    }

    // Validate the hierarchy
    if (isHierarchy) {
      // This runs only after every table is in the map, because each parent lookup needs the
      // complete set of tables.
      validateHierarchy();
    }

    // Unsupported locales are gathered across all tables and reported once. With
    // treatWarningsAsErrors this throws after parsing and before any output.
    if (unsupportedLocales.size() > 0) {
      final String errorText = "The following unsupported locales are in use in "
          + this.ctxFileName + ": " + unsupportedLocales;
        final String warningText =
          "Some codetable entries may be ignored due to the following " +
            "unsupported locales in " + this.ctxFileName +
            ": " +  unsupportedLocales;

        handleWarningOrError(errorText, warningText);
    }
  }

  /**
   * Parses the codetable views from the XML doc.
   *
   * @param codeTableInfo
   *          The codetable being parsed.
   *
   * @throws Exception
   *           If anything goes wrong.
   */
  private void parseCodeTableViews(final CodeTableInfo codeTableInfo)
    throws Exception {

    // Only the first views element is used. Its view elements, and the code elements inside each
    // view, are found by deep search.
    final NodeList nodeList =
      codeTableInfo.getXmlElement().getElementsByTagName(kViewsElement);

    if (nodeList.getLength() == 0) {
      return;
      }

    final Element codetableViewsElement = (Element) nodeList.item(0);

    final NodeList viewNodesList =
      codetableViewsElement.getElementsByTagName(kViewElement);

    for (int i = 0; i < viewNodesList.getLength(); i++) {
      final CodeTableViewInfo viewInfo = new CodeTableViewInfo();
      final Element viewElement = (Element) viewNodesList.item(i);

      // An absent context attribute reads as "", so two views without a context count as
      // duplicates.
      final String context = viewElement.getAttribute(kContextAttribute);

      // A CTX file can only have one view per context
      if(codeTableInfo.containsView(context)) {
        final String errorMessage =
          "Duplicate code table views with the context '" + context +
                      "' in the CTX file " + this.ctxFileName +
                      ". A CTX file can only one view per context.";
        throw new Exception (errorMessage);
    }

      viewInfo.setContext(context);

      // Add the view codes to the view info object
      final NodeList codeNodesList =
        viewElement.getElementsByTagName(kCodeElement);
      for (int k = 0; k < codeNodesList.getLength(); k++) {
        final Element codeElement = (Element) codeNodesList.item(k);

        final String codeVal =
          codeElement.getAttribute(kValueAttribute);

        // Only items that survived parsing can be found here. Removed codes and codes with no
        // supported locale fail with the "does not exist" error.
        final CodeTableItemInfo itemInfo =
          codeTableInfo.getCodeTableItemInfo(codeVal);

      if(itemInfo == null) {
        final String errorMessage =
          "View code '" + codeVal + "' for the context '" + context +
                      "' does not exist in the code table codes of the CTX file '" + ctxFileName + "'.";
        throw new Exception (errorMessage);
      }

      // Disabled codes may not appear in a view.
      if(!itemInfo.isEnabledFlag()) {
        final String errorMessage =
          "View code '" + codeVal + "' for the context '" + context +
                    "' has been disabled in the code table codes of the CTX file '" + ctxFileName + "'.";
      throw new Exception (errorMessage);
    }

        if(viewInfo.getCodes().contains(codeVal)) {
          final String errorMessage =
            "Duplicate view code '" + codeVal + "' for the context '" + context +
                        "' in the CTX file '" + ctxFileName + "'.";
        throw new Exception (errorMessage);
      }

        viewInfo.addCode(codeVal);
      }

      // Set the default code with the information about the default code
      final String defaultCode =
        viewElement.getAttribute(kDefaultCodeAttribute);

      // The default code must be one of this view's own codes. It is checked after the loop, so
      // its position among the view codes does not matter.
      if (!StringUtil.isNullOrEmpty(defaultCode)) {
        if (!viewInfo.getCodes().contains(defaultCode)) {
          final String errorMessage =
            "In the CTX file '" + this.ctxFileName +
                 "' the default code '" + defaultCode +
                 "' of the view with the context '" + context +
                 "' does not exist in the view codes. Default code should " +
                 "be one of the view codes defined for that context.";
          throw new Exception(errorMessage);
        }
        viewInfo.setDefaultCode(defaultCode);
    }

      codeTableInfo.getViews().add(viewInfo);
    }
  }

  /**
   * Parses the codetable display names from the XML doc.
   *
   * @param codeTableInfo
   *          The codetable being parsed.
   * @return
   *        Set of unsupported locales.
   *
   * @throws Exception
   *           If anything goes wrong.
   */
  private HashSet<Locale> parseCodeTableDisplayNames(
      final CodeTableInfo codeTableInfo) throws Exception {

    final HashSet<Locale> unsupportedLocales = new HashSet<Locale>();

    // The codetable name used in error messages.
    final Element codetableElement = codeTableInfo.getXmlElement();
    // The untrimmed name attribute is used in error messages, whereas the stored table name was
    // trimmed.
    final String name = codetableElement.getAttribute(kNameAttribute);

    final NodeList displayNamesList =
      codetableElement.getElementsByTagName(kDisplayNamesElement);
    if (displayNamesList.getLength() > 0) {
      final Element displayNamesElement = (Element) displayNamesList.item(0);

      // Only direct children are scanned here, unlike the deep tag searches used elsewhere.
      final NodeList displaynameChildList = displayNamesElement.getChildNodes();
      final int displaynameChildListLength = displaynameChildList.getLength();

      for (int j = 0; j < displaynameChildListLength; j++) {
        final Node node = displaynameChildList.item(j);
        // We only include information from element nodes
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          final Element element = (Element) node;
          // "name" elements feed displayNameLocales, which become properties files, and only
          // supported locales are kept. "locale" elements below feed the CTDISPLAYNAME SQL rows
          // and are not filtered by supportedLocales.
          if (element.getNodeName().equals(kNameElement)) {
            // Element is named "name" so get the name data for a specific
            // locale
            final Locale locale =
              getLocale(element, name, kErrorOnCodetable);
            if (!this.supportedLocales.contains(locale)) {
              unsupportedLocales.add(locale);
            } else {
              final Map<Locale, String> displayNameLocales = codeTableInfo.getDisplayNameLocales();
              // Keys are compared by Locale.toString, so en and en_US are separate entries.
              if(displayNameLocales.containsKey(locale)) {
                // Only one name should be present for each locale
                throw new Exception("More than one display name is specified for the " + codeTableInfo.getTableName() 
                    + " codetable in locale " + locale);
              } else {
              
                codeTableInfo.getDisplayNameLocales().put(locale, getElementText(element));
            }
          }
        } else if (element.getNodeName().equals(kLocaleElement)) {
            // Element is named "locale" so get the name data for a specific
            // locale
            final Locale locale =
              getDisplayNameLocale(element, name, kErrorOnCodetable);
          final Map<Locale, String> displayCodeTableNameLocales = codeTableInfo
                .getDisplayCodeTableNameLocales();
          if (displayCodeTableNameLocales.containsKey(locale)) {
            // Only one name should be present for each locale
            throw new Exception(
                    "More than one display codetable name is specified for the "
                    + codeTableInfo.getTableName()
                    + " codetable in locale " + locale);
          } else {

            codeTableInfo.getDisplayCodeTableNameLocales().put(locale,
                getElementText(element));
          }
        }
      }
    }
  }
    return unsupportedLocales;
  }

  /**
   * Retrieves a Locale form the element and given attributes.
   *
   * @param element
   *          The element to get the locale from.
   * @param elementName
   *          The current element name being processed.
   * @param errorMsg
   *          The error message to display if there is a problem.
   *
   * @return the processed locale from the element and attributes.
   *
   * @throws Exception
   *           If anything goes wrong.
   */
  private Locale getLocale(final Element element, final String elementName,
      final String errorMsg) throws Exception {
    // Only the length is checked, so "EN" or "e1" pass despite the message. The constructor below
    // normalises the case.
    final String language = element.getAttribute(kLanguageAttribute);

    // Validate language
    if (language.length() != kLanguageCodeLength) {
      final String error = errorMsg + elementName + ":" + " "
          + kErrLanguageCodeRequired;
      throw new Exception(error);
    }

    final String country = element.getAttribute(kCountryAttribute);

    // Validate country
    if (country.length() > kCountryCodeLength) {
      final String error = errorMsg + elementName + ":" + " "
          + kErrIncorrectCountryCodeFormat;
      throw new Exception(error);
    }

    // Locale lowercases the language and uppercases the country, so language="EN" country="us"
    // gives en_US. Lookups in supportedLocales therefore do not depend on the case used in the
    // file.
    final Locale locale = new Locale(language, country);

    return locale;
  }
  

  /**
   * Retrieves a Locale form the element and given attributes.
   *
   * @param element
   *          The element to get the locale from.
   * @param elementName
   *          The current element name being processed.
   * @param errorMsg
   *          The error message to display if there is a problem.
   *
   * @return the processed locale from the element and attributes.
   *
   * @throws Exception
   *           If anything goes wrong.
   */
  private Locale getDisplayNameLocale(final Element element, final String elementName,
      final String errorMsg) throws Exception {
    // The language and country rules are the same as in getLocale.
    final String language = element.getAttribute(kLanguageAttribute);

    // Validate language
    if (language.length() != kLanguageCodeLength) {
      final String error = errorMsg + elementName + ":" + " "
          + kErrLanguageCodeRequired;
      throw new Exception(error);
    }

    final String country = element.getAttribute(kCountryAttribute);
    Locale locale;
    if (country != null) {
      // Validate country
      if (country.length() > kCountryCodeLength) {
        final String error = errorMsg + elementName + ":" + " "
            + kErrIncorrectCountryCodeFormat;
        throw new Exception(error);
      }
      locale = new Locale(language, country);
    } else {
      locale = new Locale(language);
    }
    return locale;
  }

  /**
   * Validates the contents of a hierarchical codetable.
   *
   * @throws Exception
   *           If anything goes wrong.
   */
  private void validateHierarchy() throws Exception {

    // We should have identified a root codetable
    if (this.rootCodetable == null) {
      // There is no root when every table sets parent_codetable.
      throw new Exception(this.hierarchyName
          + " hierarchy has not defined a root codetable in "
          + this.ctxFileName + ". The root codetable should not contain the "
          + kParentCodetableAttribute + " attribute.");
    }

    // Check if we only have one codetable in the file
    if(this.codeTables.size() <= 1) {
      // A hierarchy must contain at least two tables, because one table alone has nothing to link
      // to.
      throw new Exception ("A hierarchy must contain more than one codetable : "
          + this.ctxFileName);
    }

    // Ensure codetable codes contain hierarchy details (ie. parent_code)
    final Iterator<CodeTableInfo> codetableIterator =  this.codeTables.values().iterator();
    while(codetableIterator.hasNext()) {
      // A parent_codetable that is empty, as on the root, or that names no table in this file
      // gives null here. That table's codes are then not checked at all.
      final CodeTableInfo codetable = codetableIterator.next();

      // Attempt to get the parent codetable of the codetable
      final CodeTableInfo parentCodetable = this.codeTables.get(codetable.getParentCodetable());

      // When validating, we will only check against those codetables that have been specified as a parent
      if (parentCodetable != null) {

        // Check each code for a parent
        final Iterator<CodeTableItemInfo> codeIterator = codetable.getItems().iterator();
        while(codeIterator.hasNext()) {
          final CodeTableItemInfo item = codeIterator.next();

          // Ensure that the parent is set
          if(StringUtil.isNullOrEmpty(item.getParentCode())) {
            // A missing parent_code is only a warning unless warnings are errors. The loop then
            // continues to the next code rather than checking the parent.
            final String errorText =  "Codetable code " + item.getCodeName()  +
              " is missing hierarchy linking information in " + this.ctxFileName +
              ". Add a valid " + kParentCodeAttribute + " attribute to"
              +" resolve this error.";

            final String warningText = "Codetable code " + item.getCodeName() + " in " +
              this.ctxFileName + " is missing hierarchy linking information and will be ignored at runtime.";
            handleWarningOrError(errorText,warningText);
            continue;
          }

          // Attempt to match the code of the codetable with a code in the
          // parent codetable
          if(!parentCodetable.containsCode(item.getParentCode())) {
            // The parent code must be an item that survived parsing in the parent table. A removed
            // parent code, or one with no supported locale, fails here.
            throw new Exception ("Specified Parent Codetable code " + item.getParentCode() +
                " does not exist in parent codetable " + codetable.getParentCodetable());
          }
        }
      }
    }
  }

  /**
   * Parses the codetable codes from the XML doc.
   *
   * @param codeTableInfo
   *          The codetable being parsed.
   *
   * @return Set of unsupported locales
   *
   * @throws Exception
   *           If anything goes wrong.
   */
  private HashSet<Locale> parseCodeTableItems(
    final CodeTableInfo codeTableInfo) throws Exception {

    final HashSet<Locale> unsupportedLocales = new HashSet<Locale>();

    // Get each java identifier, code and description for the specified
    // codetable
    final NodeList codeNodeList =
      codeTableInfo.getXmlElement().getElementsByTagName(kCodeElement);

    for (int i = 0; i < codeNodeList.getLength(); i++) {
      Element codeElement = (Element)codeNodeList.item(i);

      CodeTableItemInfo itemInfo = new CodeTableItemInfo();

      // Indicator of whether the default code flag is set
      final Boolean defaultCode =
        Boolean.valueOf(codeElement.getAttribute(kDefaultAttribute));
      itemInfo.setDefault(defaultCode);

      // Process Code element - Inside these tags we will find information for
      // the code value and description
      itemInfo.setCodeName(codeElement.getAttribute(kValueAttribute));

      itemInfo.setJavaIdentifier(codeElement.getAttribute(kJavaIdentifierAttribute));

      // Indicator as to whether this code is enabled.
      itemInfo.setEnabledFlag(kEnabledText.equals(codeElement.getAttribute(kStatusAttribute)));

      // Code storing the parent code for the hierarchical codetable structure.
      // This will be an blank string for non-hierarchical codetables.
      itemInfo.setParentCode(codeElement.getAttribute(kParentCodeAttribute));

      // Removed codes skip every check and are never stored, so nothing is generated for them.
      final Boolean removedValue = Boolean.valueOf(codeElement.getAttribute(kRemovedAttribute));
      if (!removedValue){
    	// Java identifier item is optional
        if (itemInfo.getJavaIdentifier().length() == 0) {
          // null marks a code that gets no Java constant but still gets SQL rows. Null identifiers
          // also never count as duplicates.
          itemInfo.setJavaIdentifier(null);
        }

        // Code name length check.
        final int clen = itemInfo.getCodeName().length();

        // The value attribute is not trimmed, so spaces count toward maximumCodeLength. For
        // example, with a maximum of 10, "CODE12345 " with 10 characters passes and an
        // 11-character value fails.
        if (clen == 0 || clen > this.maximumCodeLength) {
          final String errorMessage =
            "Code value must be between 1 and " +
          Integer.toString(this.maximumCodeLength) +
            " characters long in file " + this.ctxFileName;
          throw new Exception(errorMessage);
        }

        // Start looping around - We know there can be many of these
        // for each code.
        final NodeList localeNodeList =
          codeElement.getElementsByTagName(kLocaleElement);
        for (int j = 0; j < localeNodeList.getLength(); j++) {

          final DescriptionAndAnnotation descriptionAndAnnotation =
            new DescriptionAndAnnotation();

          final Element localeElement = (Element) localeNodeList.item(j);

          // Set the sort order explicitly if it exists
          final String tempOrder = localeElement.getAttribute(kSortOrderAttribute);
          if (tempOrder != null && !tempOrder.equals("")) {
            // An absent sort_order leaves the value at 0. Non-numeric text such as "abc" throws
            // NumberFormatException and stops the run.
            final Integer order = new Integer(tempOrder);
            descriptionAndAnnotation.setSortOrder(order);
          }

          // The locale is validated before the supported check, so a malformed language or country
          // fails the build even in a locale that would be filtered out.
          final Locale locale =
            getLocale(localeElement, itemInfo.getCodeName(), kErrorOnCode);

          // Get Descriptions
          final NodeList descriptionElementList =
            localeElement.getElementsByTagName(kDescriptionElement);
          if (descriptionElementList.getLength() > 0) {

            // The description is read unescaped and trimmed on both sides, unlike annotation and
            // comments, which go through getElementText and are right-trimmed and escaped.
            descriptionAndAnnotation
            .setDescription(getElementDescriptionText((Element) descriptionElementList.item(0), false).trim());
          }

          // Get Annotations
          final NodeList annotationElementList =
            localeElement.getElementsByTagName(kAnnotationElement);
          if (annotationElementList.getLength() > 0) {

            descriptionAndAnnotation.setAnnotation(getElementText((Element) annotationElementList
                .item(0)));
          }

          // Get Comments
          final NodeList commentsElementList =
            localeElement.getElementsByTagName(kCommentsElement);
          // The default "" keeps the length check and the later SQL escaping working when there is
          // no comments element.
          descriptionAndAnnotation.setComments("");

          if (commentsElementList.getLength() > 0) {
            descriptionAndAnnotation.setComments(getElementText((Element) commentsElementList.item(0)));
          }

          // Check the length of the comments.
          final int commentsLen =
            descriptionAndAnnotation.getComments().length();
          // The limit applies to the escaped, right-trimmed comments returned by getElementText,
          // not the raw element text.
          if (commentsLen > kMaximumCommentsLength) {
            final String errorMessage =
              "Code table item comments must be " +
                Integer.toString(kMaximumCommentsLength) + " characters or less in file " +
                this.ctxFileName;
            throw new Exception(errorMessage);
          }

          // Check description length
          final int dlen = descriptionAndAnnotation.getDescription().length();
          // The description is measured after trimming, so surrounding whitespace does not count
          // toward maximumDescriptionLength.
          if (dlen > this.maximumDescriptionLength) {
            final String errorMessage =
              "Code table description must be " +
                Integer.toString(this.maximumDescriptionLength) +
                " characters or less in file " + this.ctxFileName;
            throw new Exception(errorMessage);
          }

          // Codetable description is blank
          if (dlen == 0) {
            final String errorText =  "The codetable description for code " +
              itemInfo.getCodeName() + " in " + this.ctxFileName +
              " cannot be blank.";

            final String warningText =  "The codetable description for code " +
              itemInfo.getCodeName() + " in " + this.ctxFileName +
              " is blank.";
            handleWarningOrError(errorText,warningText);
          }

          // Add the item only if it is supported.
          if (!this.supportedLocales.contains(locale)) {
            unsupportedLocales.add(locale);
          } else {
            // The TreeMap keys on Locale.toString, so a second locale element with the same
            // language and country replaces the first one without any message.
            itemInfo.getLocales().put(locale, descriptionAndAnnotation);
          }
        }

        // A code with no description in any supported locale is dropped entirely. It gets no Java
        // constant and no SQL row, and a view or child parent_code that names it fails later as if
        // it did not exist.
        if (itemInfo.getLocales().size() > 0) {
          final int size = codeTableInfo.getItems().size();
          // Each new code is compared only with codes already added, so every pair is checked
          // once, giving n squared comparisons in total.
          for (int k = 0; k < size; k++) {
            // Check the new code against each code already added.

            final CodeTableItemInfo currentInfo = codeTableInfo.getItems().get(k);

            // Code duplication
            if (currentInfo.getCodeName().equals(itemInfo.getCodeName())) {
              throw new Exception("The code " + itemInfo.getCodeName() + " is duplicated in " + this.ctxFileName);
            }

            // java_identifier duplication.
            if ((currentInfo.getJavaIdentifier() != null) && 
                (currentInfo.getJavaIdentifier().equals(itemInfo.getJavaIdentifier()))) {
              throw new Exception(
                  "The java_identifier " + itemInfo.getJavaIdentifier() + " is duplicated in " + this.ctxFileName);
            }

            // Duplicate description checking - Only enabled codes will be checked and based on the
            // the parent code being set to null or having the same value.

            final boolean parentCodesTheSame =
                StringUtil.isNullOrEmpty(currentInfo.getParentCode()) ?
                StringUtil.isNullOrEmpty(itemInfo.getParentCode()):
                currentInfo.getParentCode().equals(itemInfo.getParentCode());

            // A matching description only prints a console message. It does not go through
            // handleWarningOrError, so treatWarningsAsErrors has no effect on it, and execution
            // continues to the add below.
            if (this.detectDuplicateDescription &&
                currentInfo.isEnabledFlag() &&
                itemInfo.isEnabledFlag() &&
                parentCodesTheSame) {
                                 
              final Map<Locale, DescriptionAndAnnotation> existingLocales = currentInfo.getLocales();
              final Map<Locale, DescriptionAndAnnotation> newLocales = itemInfo.getLocales();

              for (Map.Entry<Locale, DescriptionAndAnnotation> localeEntry : existingLocales.entrySet())
              {
                  for (Map.Entry<Locale, DescriptionAndAnnotation> newLocaleEntry : newLocales.entrySet())
                  {
                      // The comparison is exact and case-sensitive on the trimmed, unescaped
                      // description, and only within the same locale key. For example, "Value 1"
                      // in en and "Value 1" in fr do not clash.
                      if (localeEntry.getKey().equals(newLocaleEntry.getKey()) &&
                              localeEntry.getValue().getDescription().equals(newLocaleEntry.getValue().getDescription())) {
                          System.out.println("Warning: The code table item "+itemInfo.getCodeName()+" could not be added because "
                                  + "the description "+localeEntry.getValue().getDescription()
                                   +" is in use by an enabled entry in code table "
                                  +codeTableInfo.getTableName()+" with code "+currentInfo.getCodeName());
                      }
                  }
              }
            }

          }

          // Add each code information to the codetable
          codeTableInfo.getItems().add(itemInfo);
        }
      }
    }
    return unsupportedLocales;
  }

  /**
   * Parse the codetable data from the XML doc.
   *
   * @param codeTableInfo
   *          The codetable being parsed.
   * @return Set of unsupported locales
   *
   * @throws Exception
   *           If anything goes wrong.
   */
  private HashSet<Locale> parseCodeTableData(
    final CodeTableInfo codeTableInfo) throws Exception {
    final HashSet<Locale> unsupportedLocales = new HashSet<Locale>();
    // Get the codetable data element of the specified codetable
    final NodeList codeTableDataNodeList =
      codeTableInfo.getXmlElement().getElementsByTagName(kCodeTableDataElement);
    // Only the first codetabledata element is read.
    if (codeTableDataNodeList.getLength() > 0) {
      Element codeTableDataElement =
        (Element) codeTableDataNodeList.item(0);

      CodeTableDataInfo dataInfo = new CodeTableDataInfo();

      // Start looping around - We know there can be many of these for each codetable data element.

      final NodeList localeNodeList =
        codeTableDataElement.getElementsByTagName(kLocaleElement);
      for (int i = 0; i < localeNodeList.getLength(); i++) {
        LocaleInfoForCodeTableData localeInfoForCodeTableData =
          new LocaleInfoForCodeTableData();
        Element localeElement = (Element) localeNodeList.item(i);

        // Errors here carry the table name after the "Error on code" prefix.
        final Locale locale =
          getLocale(localeElement, codeTableInfo.getTableName(), kErrorOnCode);

        // Get Comments
        final NodeList commentsElementList =
          localeElement.getElementsByTagName(kCommentsElement);
        localeInfoForCodeTableData.setComments("");

        if (commentsElementList.getLength() > 0) {
          localeInfoForCodeTableData.setComments(getElementText((Element) commentsElementList
              .item(0)));
        }

        // check the length of the comments.
        final int commentsLen = localeInfoForCodeTableData.getComments().length();
        // This uses the same 4000-character limit as item comments, measured on the escaped text.
        if (commentsLen > kMaximumCommentsLength) {
          final String errorMessage =
            "Code table item comments must be " +
              Integer.toString(kMaximumCommentsLength) + " characters or less in file " +
              this.ctxFileName;
          throw new Exception(errorMessage);
        }
        
        // Add the locale only if it is supported.
        if (!this.supportedLocales.contains(locale)) {
          unsupportedLocales.add(locale);
        } else {
          dataInfo.getLocales().put(locale, localeInfoForCodeTableData);
        }
      }
      // When no locale is supported, the empty CodeTableDataInfo created with CodeTableInfo stays
      // in place, so the output loop writes no data rows.
      if (dataInfo.getLocales().size() > 0) {
        codeTableInfo.setCodeTableDataInfo(dataInfo);
      }
    }
    return unsupportedLocales;
  }

  /**
   * Output the information in the codetable structure to the file specified.
   *
   *
   * @param codeTableInfo
   *          The information to process and output.
   * @param packageName
   *          The package name of the generated class.
   * @param outputDir
   *          The directory in which to create the java code table class file.
   * @param nonInternedStrings
   *          Whether to generate non-interned strings.
   * @throws Exception
   *           If anything goes wrong.
   */
  private void outputCodeTable(final CodeTableInfo codeTableInfo,
    final String packageName, final File outputDir,
    final boolean nonInternedStrings) throws Exception {
    String defaultCode = null;

    // For each code table item, find the default code table item.
    final int size = codeTableInfo.getItems().size();
    // The first default found wins. On the second one the loop breaks after reporting, so any
    // third default is not mentioned.
    for (int i = 0; i < size; i++) {
      final CodeTableItemInfo codeTableItem = codeTableInfo.getItems().get(i);

      if (codeTableItem.isDefault()) {
        if (defaultCode != null) {
          final String errorText =  "More than one default was specified in "
            + this.ctxFileName;
          final String warningText =  "More than one default was specified in "
              + this.ctxFileName + ": " + defaultCode + " will be used";
          handleWarningOrError(errorText,warningText);
          break;
        }
        defaultCode = codeTableItem.getCodeName();
      }
    }

    if (stOutputSql != null) {
      stOutputSql.append("--\n-- CODETABLE ");
      stOutputSql.append(codeTableInfo.getTableName() + "\n--\n");
    }

    Writer outputClass = null;
    // The Java class is written only for names ending exactly in ".ctx", case-sensitive. Any other
    // input name still gets its SQL and properties output.
    if (this.ctxFileName.endsWith(".ctx")) {
      final File outputClassFile = new File(outputDir, codeTableInfo.getJavaIdentifier() + ".java");
      // The file is named after the codetable java_identifier and overwrites any existing file of
      // that name.
      final FileOutputStream outputClassFileStream = new FileOutputStream(outputClassFile);

      // Open the writer with a charset encoding of UTF-8
      outputClass = new OutputStreamWriter(outputClassFileStream, "UTF-8");
    }

    final String annotationString =
      " Generated " + codeTableInfo.getTableName() + " codetable file.";
    final String copyright =
      "/*\n * Generated by Acme Norvora Generator. \n *\n * Licensed Materials - Property of Acme.\n"
        + " * Generator Copyright Acme Inc. 1999, 2012. All Rights Reserved.\n *\n"
        + " * US Government User Restricted Rights - Use, duplication\n"
        + " * restricted by GSA ADP Schedule Contract with Acme Inc.\n */\n";

    if (outputClass != null) {
      // Write the copyright message.
      outputClass.write("package " + packageName + ";\n\n");

      outputClass.write(copyright + "\n/**\n *");

      outputClass.write(annotationString + "\n");
      outputClass.write(" */\npublic final class ");
      outputClass.write(codeTableInfo.getJavaIdentifier() + " {\n\n  /** ");

      outputClass.write("TABLENAME=" + codeTableInfo.getTableName() + ". */\n");
      outputClass.write("  public static final String TABLENAME = ");
      // With nonInternedStrings the value is written as new String("..."). The field is then not a
      // compile-time constant, so it is not inlined into callers and is a distinct object from the
      // literal. Example: TABLENAME =  new String("MyTable");
      if (nonInternedStrings) {
        outputClass.write(" new String(");
      }
      outputClass.write("\"" + codeTableInfo.getTableName() + "\"");
      if (nonInternedStrings) {
        outputClass.write(")");
      }
      outputClass.write(";\n\n");

      // Default code
      if (defaultCode != null) {
        outputClass.write("  /** DEFAULTCODE=" + defaultCode + ". */\n");
        outputClass.write("  public static final String DEFAULTCODE = ");
        if (nonInternedStrings) {
          outputClass.write(" new String(");
        }
        outputClass.write("\"" + defaultCode + "\"");
        if (nonInternedStrings) {
          outputClass.write(")");
        }
        outputClass.write(";\n\n");
      }
      outputClass.write("  /**\n");
      outputClass.write("   * Retrieves the defaultCode from the cache.\n   *\n");
      outputClass
        .write("   * @return the default code value\n   *\n");
      outputClass.write("   * " + "@throws norvora.util.exception.AppException "
                        + "Generic Exception Signature.\n");
      outputClass
        .write("   * @throws norvora.util.exception.InformationalException " +
               "Generic Exception Signature.\n");
      outputClass.write("   */\n");
      outputClass
        .write("  public static String getDefaultCode()\n"
               + "    throws norvora.util.exception.AppException,\n"
               + "           norvora.util.exception.InformationalException {\n");
      // The generated method looks up the default at runtime by TABLENAME rather than returning
      // the DEFAULTCODE constant.
      outputClass
           .write("    return norvora.util.type.CodeTable.getDefaultItem(TABLENAME);\n");
      outputClass.write("  }\n\n");
    }

    // Output Everything to SQL out
    outputSql(codeTableInfo, defaultCode);

    // Each declaration is documented using the description of the default
    // locale; failing that, of the default language, and otherwise the
    // first description is used.
    final int size2 = codeTableInfo.getItems().size();
    // The CodeTableHeader row is appended just before this loop, so header SQL always precedes
    // item rows for the table.
    for (int i = 0; i < size2; i++) {
      final CodeTableItemInfo codetableItem =
        codeTableInfo.getItems().get(i);

      // Items without a java_identifier get no constant, but their SQL rows are still written
      // below.
      if (codetableItem.getJavaIdentifier() != null) {

        // The fallback order for the Javadoc description is: the full default locale, then its
        // language alone, then the first key in LocaleComparator order. For example, with default
        // en_US and an item holding only fr and de, "de" is used. The third step cannot fail,
        // because items are stored only when they have at least one locale.
        Locale outputLocale = this.defaultLocale;

        if(codetableItem.getLocales().get(outputLocale) == null) {

          outputLocale = new Locale(this.defaultLocale.getLanguage(), "");

          // Still nothing?
          if(codetableItem.getLocales().get(outputLocale) == null) {
            outputLocale = codetableItem.getLocales().keySet().iterator().next();
          }
        }

        if (outputClass != null) {
          // Create the code table item at the appropriate supported locale
          outputCodetableItem(outputClass, nonInternedStrings,
            codetableItem, outputLocale);
        }
      }

      // Write to SQL file
      final Iterator<Locale> iterator = codetableItem.getLocales().keySet().iterator();
      // There is one CodeTableItem row per stored locale, in LocaleComparator order, for example
      // en, en_US, fr.
      while (iterator.hasNext()) {
        final Locale locale = iterator.next();

        final DescriptionAndAnnotation descriptionAndAnnotation =
          codetableItem.getLocales().get(locale);

        if (stOutputSql != null) {
          outputCodetableItemSql(codeTableInfo.getTableName(),codetableItem,
            locale, descriptionAndAnnotation);
        }
      }
    }

    // Write each CodeTableView to SQL file
    final int viewSize = codeTableInfo.getViews().size();
    // View rows are written only when a Java class is being written, so a file not ending in
    // ".ctx" produces no CodeTableView SQL, even though its items and data do get rows.
    if (outputClass != null) {
      for (int i = 0; i < viewSize; i++) {
        final CodeTableViewInfo codetableView =
          codeTableInfo.getViews().get(i);

          outputCodetableViewSql(codeTableInfo.getTableName(),codetableView);
      }
    }

    // Codetable Data
    final CodeTableDataInfo codetableData =
      codeTableInfo.getCodeTableDataInfo();

    // codetableData is never null, because CodeTableInfo starts with an empty instance.
    final Iterator<Locale> codeTableDataiterator = codetableData.getLocales().keySet().iterator();

    while (codeTableDataiterator.hasNext()) {
      final Locale locale = codeTableDataiterator.next();

      final LocaleInfoForCodeTableData localeInfoForCodeTableData =
        codetableData.getLocales().get(locale);

      // Write to SQL file
      if (stOutputSql != null) {
        outputCodetableDataSql(codeTableInfo.getTableName(),locale,
          localeInfoForCodeTableData);
      }
    }

    if (outputClass != null) {
      // The closing brace is written last, after all constants, and the writer is closed only on
      // this path.
      outputClass.write("\n}\n");
      outputClass.close();
    }
  }

  /**
   * Output the display names of the codetable to properties files.
   *
   *
   * @param codeTableInfo
   *          The information to process and output.
   * @param outDir
   *          The directory in which to create the properties files.
   * @throws Exception
   *           If anything goes wrong.
   */
  private void outputDisplayNameProperties(
    final CodeTableInfo codeTableInfo, final File outDir)
    throws Exception {

    // Find the properties file name of all possible locales
    String codeTableName = codeTableInfo.getTableName();

    // Only "name" display names produce properties files. The "locale" display names go to SQL
    // only.
    final Map<Locale, String> displayNameLocales = codeTableInfo.getDisplayNameLocales();
    final Iterator<Map.Entry<Locale, String>> iter = displayNameLocales.entrySet().iterator();

    // For each locale, create the properties file for the locale
    while (iter.hasNext()) {
        Map.Entry<Locale, String> entry = iter.next();
        final Locale displayNameLocale = entry.getKey();
        final String displayName = entry.getValue();

      final String country = displayNameLocale.getCountry();
      final String countryPart =
        country.length() > 0 ? "_" + country : "";
      // Spaces become underscores in both the file name and the key. For example, "My Table" with
      // en_US gives My_Table_en_US.properties holding "My_Table=<name>".
      if(codeTableName.contains(" ")) {
        codeTableName = codeTableName.replace(" ", "_");
      }
      final String propertiesFileName =
        codeTableName + "_" + displayNameLocale.getLanguage()
            + countryPart + kPropertiesFileExtension;

      // Create a temp properties file
      final File tempOutputDir = new File(outDir, "temp");

      // Each properties file is first written as UTF-8 into outDir/temp and then converted into
      // outDir itself.
      if (!tempOutputDir.exists()) {
        tempOutputDir.mkdir();
      }
      final File tempPropertiesFile =
        new File(tempOutputDir, propertiesFileName);

      // Add the properties file contents
      
      final String propertiesFileContents =
        codeTableName + "=" + displayName;
      
      // Write the file
      FileUtils.writeFile(propertiesFileContents, tempPropertiesFile);

      final File propertiesFile =
        new File(outDir, propertiesFileName);

      try {
        this.outputNativeToAscii(tempOutputDir, outDir, propertiesFile);
      } catch (Exception e) {
        throw e;
      }

      // Delete temp properties file
      try {
        // The result of delete is ignored, and the temp directory itself is left in place.
        tempPropertiesFile.delete();
      } catch (Exception e) {
      }
    }
  }

  /**
   * convert the given *.properties and put to destination directory.
   *
   * @param tempDir
   *          The input directory of *.properties file.
   * @param outDir
   *          The output directory of *.properties file after convert.
   * @param propertiesFileName
   *          information about the property file that required convert.
   * @throws Exception
   *           If anything goes wrong.
   */
  private void outputNativeToAscii(final File tempDir, final File outDir,
                                    final File propertiesFileName) throws Exception {

    // Delete any existing output file.
    propertiesFileName.delete();

    // The arguments follow the native2ascii command line: -encoding UTF-8, then the input file,
    // then the output file. The input is the temp file with the same name as the target.
    final String[] argsOut = new String[4];
    argsOut[0] = "-encoding";
    argsOut[1] = "UTF-8";
    argsOut[2] = tempDir + File.separator + propertiesFileName.getName();
    argsOut[3] = outDir + File.separator + propertiesFileName.getName();

    // convert reports failure through its boolean result, so the failure is turned into an
    // exception here.
    if (!this.nativeToAscii.convert(argsOut)) {

      throw new Exception(kNativeAsciiConversionFailure);
    }
  }

  /**
   * Converts codetable data into SQL insert statements for inserting into
   * the code table tables.  The resulting SQL data is stored within an
   * internal {@link StringBuffer}.
   *
   * @param codeTableInfo
   *          The code table data.
   * @param defaultCode
   *          The default code, may be null.
   */
  private void outputSql(final CodeTableInfo codeTableInfo,
    final String defaultCode) {

    if (stOutputSql != null) {

      // The column and its value are added together, so the column list and the VALUES list stay
      // the same length. For example, with parent "T1" this adds ", PARENTCODETABLE" and ", 'T1'".
      String parentCodetableParameter = "";
      String parentCodetableValue = "";

      // Only add the parent codetable value if the current codetable has
      // an value
      if (!StringUtil.isNullOrEmpty(codeTableInfo.getParentCodetable())) {
        parentCodetableParameter = ", PARENTCODETABLE";
        parentCodetableValue = ", '" +
            codeTableInfo.getParentCodetable() + "'";
      }

      stOutputSql.append("INSERT INTO " +
        "CodeTableHeader (TableName, TimeEntered, DefaultCode, LASTWRITTEN, VERSIONNO"
        + parentCodetableParameter + ") VALUES (\'");

      stOutputSql.append(codeTableInfo.getTableName());
      stOutputSql.append("', CURRENT_TIMESTAMP(''), '");
      // A null default code is written as an empty string ''.
      stOutputSql.append(defaultCode == null ? "" : handleText(defaultCode));
      stOutputSql.append("', CURRENT_TIMESTAMP(''), 1"+parentCodetableValue+");\n");
      if (!codeTableInfo.getDisplayCodeTableNameLocales().isEmpty()) {
        // map Iterator
        final Map<Locale,String> displayMap = codeTableInfo.getDisplayCodeTableNameLocales();
        // iterate through the map elements
        for (final Map.Entry<Locale,String> localeEntry : displayMap.entrySet()) {
          stOutputSql.append("INSERT INTO ");
          stOutputSql.append(kCTDisplayName).append(" (TableName, LOCALEIdentifier,TEXT,LASTWRITTEN ) VALUES ( ");
          String tempVal = "";
          // If the display name is present, we double its apostrophes.
          if (localeEntry.getValue() != null) {
              tempVal = handleText(localeEntry.getValue());
          }
          stOutputSql.append("'"+codeTableInfo.getTableName()+"'");
          // LOCALEIdentifier is Locale.toString, for example "en_US", or "fr" when there is no
          // country.
          stOutputSql.append(","+"'"+localeEntry.getKey().toString()+"'");
          stOutputSql.append(","+"'"+tempVal+"'");
          stOutputSql.append(", CURRENT_TIMESTAMP('')");
          stOutputSql.append(")"+";\n");
        }
      }
    }
  }

  /**
   * Converts codetable item data to internal SQL statements.
   *
   * @param tableName
   *          The codetable name.
   * @param codetableItem
   *          The codetable Item.
   * @param locale
   *          The locale.
   * @param descriptionAndAnnotation
   *          The entry.
   */
  private void outputCodetableItemSql(final String tableName,
    final CodeTableItemInfo codetableItem, final Locale locale,
    final DescriptionAndAnnotation descriptionAndAnnotation) {

    // As with PARENTCODETABLE, the column and its value are added together so the column list and
    // the value list stay aligned.
    String parentCodeParameter = "";
    String parentCodeValue = "";

    // Only add the parent code value if the current code has an
    // parent code value set
    if (!StringUtil.isNullOrEmpty(codetableItem.getParentCode())) {
      parentCodeParameter = ", PARENTCODE";
      parentCodeValue = ", '" + codetableItem.getParentCode() + "'";
    }

    stOutputSql.append("INSERT INTO " + "CodeTableItem (TABLENAME, CODE, DESCRIPTION, ANNOTATION"
        + ", COMMENTS, ISENABLED, SORTORDER, LOCALEIDENTIFIER, LASTWRITTEN, VERSIONNO" 
        + parentCodeParameter + ") VALUES ('");

    stOutputSql.append(tableName + "', '");
    stOutputSql.append(handleText(codetableItem.getCodeName()) + "', '");
    stOutputSql.append(handleText(descriptionAndAnnotation.getDescription()));
    stOutputSql.append("', '");
    stOutputSql.append(handleText(descriptionAndAnnotation.getAnnotation()));
    stOutputSql.append("', '");
    stOutputSql.append(handleText(descriptionAndAnnotation.getComments()));
    stOutputSql.append("', '");
    // ISENABLED is written as the quoted text '1' or '0'.
    if (codetableItem.isEnabledFlag()) {
      stOutputSql.append("1");
    } else {
      stOutputSql.append("0");
    }
    stOutputSql.append("', ");
    // SORTORDER is written unquoted and is 0 when sort_order was absent.
    stOutputSql.append(String.valueOf(descriptionAndAnnotation.getSortOrder()));
    stOutputSql
      .append(", '" + handleText(locale.toString()) + "'");
    stOutputSql.append(", CURRENT_TIMESTAMP(''), 1" + parentCodeValue
        + ");\n");
  }

  /**
   * Converts codetable view data into internal SQL statements.
   *
   * @param tableName
   *          The codetable name.
   * @param codetableView
   *          The codetable view to output to SQL.
   */
  private void outputCodetableViewSql(final String tableName,
      final CodeTableViewInfo codetableView) {

    // A view without a default code gets DEFAULTCODE ''.
    String defaultCode = "";

    // If there is a default code, add it in the SQL
    if (!StringUtil.isNullOrEmpty(codetableView.getDefaultCode())) {
      defaultCode = codetableView.getDefaultCode();
    }

    // Each view yields one CodeTableView row, plus one CodeTableViewCode row per code in document
    // order.
    stOutputSql.append("INSERT INTO " + "CodeTableView (TABLENAME, CONTEXT, DEFAULTCODE, LASTWRITTEN)" 
        + " VALUES ('");
    stOutputSql.append(tableName + "', '");
    stOutputSql.append(codetableView.getContext() + "', '");
    stOutputSql.append(defaultCode + "'");

    stOutputSql.append(", CURRENT_TIMESTAMP(''));\n");

    // Add the codetable view codes to the SQL output.
    for (final String codeVal : codetableView.getCodes()) {
      stOutputSql.append("INSERT INTO " + "CodeTableViewCode (TABLENAME, CONTEXT, CODE, LASTWRITTEN)" 
          + " VALUES ('");
      stOutputSql.append(tableName + "', '");
      stOutputSql.append(codetableView.getContext() + "', '");
      stOutputSql.append(codeVal + "'");
      stOutputSql.append(", CURRENT_TIMESTAMP(''));\n");
    }
  }

  /**
   * Converts codetable data into internal SQL statements.
   *
   * @param tableName
   *          The codetable name.
   * @param locale
   *          The locale.
   * @param localeInfoForCodeTableData
   *          The entry.
   */
  private void outputCodetableDataSql(final String tableName, final Locale locale,
    final LocaleInfoForCodeTableData localeInfoForCodeTableData) {

    // There is one CodeTableData row per supported locale, with VERSIONNO fixed at 1.
    stOutputSql.append("INSERT INTO " + "CodeTableData (TABLENAME, LOCALEIDENTIFIER, COMMENTS, LASTWRITTEN, VERSIONNO)"
        + " VALUES ('");
    stOutputSql.append(tableName);
    stOutputSql.append("', '");
    stOutputSql.append(handleText(locale.toString()));
    stOutputSql.append("', '");
    stOutputSql.append(handleText(localeInfoForCodeTableData
        .getComments()));
    stOutputSql.append("', CURRENT_TIMESTAMP('')");
    stOutputSql.append(", ").append("1");
    stOutputSql.append(");\n");
  }

  /**
   * Handles a code table item.
   *
   * @param outputClass
   *          A <code>Writer</code> for the output class data.
   * @param nonInternedStrings
   *          Whether to generate non-interned strings.
   * @param codeTableItem
   *          Data for the code item.
   * @param locale
   *          The locale of the code item.
   *
   * @throws Exception
   *           Exception.
   */
  private void outputCodetableItem(final Writer outputClass,
                            final boolean nonInternedStrings,
    final CodeTableItemInfo codeTableItem, final Locale locale) throws Exception {
    // The caller picks a locale that is present, so this lookup never returns null.
    final DescriptionAndAnnotation descriptionAndAnnotation = codeTableItem.getLocales().get(locale);

    // Example Javadoc line: "VAL1=Value 1." When there is an annotation it adds ".", a new line,
    // and " * <annotation>" before the final ".".
    String annotationString =
      codeTableItem.getCodeName() + "=" + descriptionAndAnnotation.getDescription();
    if (descriptionAndAnnotation.getAnnotation() != null
        && descriptionAndAnnotation.getAnnotation().length() > 0) {
      annotationString +=
        ".\n" +
            "   * " + descriptionAndAnnotation.getAnnotation();
    }

    // Common for all locales.
    outputClass.write("  /**\n   * ");
    outputClass.write(annotationString + ".\n");
    outputClass.write("   */\n");
    outputClass.write("  public static final String ");
    outputClass.write(codeTableItem.getJavaIdentifier());
    outputClass.write(" = ");
    if (nonInternedStrings) {
      outputClass.write(" new String(");
    }
    outputClass.write("\"" + codeTableItem.getCodeName() + "\"");
    if (nonInternedStrings) {
      outputClass.write(")");
    }
    outputClass.write(";\n\n");
  }

  /**
   * Handle text.
   *
   * @param text
   *          Some text.
   *
   * @return The text with double apostrophes instead of single.
   */
  private String handleText(final String text) {
    // replaceAll uses a regex, but a single apostrophe has no special meaning there. "O'Brien"
    // becomes "O''Brien" for a SQL string literal.
    return text.replaceAll("\'", "\'\'");
  }

  /**
   * Returns an xml document object for the given file.
   *
   * @param file
   *          A XML file.
   *
   * @return an xml document object for the file.
   *
   * @throws Exception
   *           If anything goes during the creation of the xml file.
   */
  private Document openXmlFile(final File file) throws Exception {
    Document document = null;

    try {
      // External general and parameter entities are switched off before parsing, so the file
      // cannot pull in outside content through entity references.
      final DocumentBuilderFactory factory =
        DocumentBuilderFactory.newInstance();
      // External entities are not resolved.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      document = factory.newDocumentBuilder().parse(file);
    } catch (Exception e) {
      // The trace goes to standard output, and the rethrown exception carries only the file name
      // and the cause's message.
      e.printStackTrace(System.out);
      throw new Exception(kErrorCreatingDomFromFile + file.getName() + "\n"
          + e.getMessage());
    }
    return document;
  }

  /**
   * Returns the text that forms the body of an element. If the element is
   * empty, an empty string will be returned. The text is returned with certain
   * characters escaped.
   *
   * @param element
   *          An XML element from which we want text.
   *
   *
   * @return the text that forms the body of the given element.
   */
  private String getElementText(final Element element) {
    return getElementDescriptionText(element, true);
  }

  /**
   * Returns the text that forms the body of an element. If the element is
   * empty, an empty string will be returned. If requested, the text is
   * right-trimmed and returned with certain characters escaped.
   *
   * @param element
   *          An XML element from which we want text.
   * @param escapeText
   *          Indicates whether or not to escape the text.
   *
   * @return the text that forms the body of the given element.
   */
  private String getElementDescriptionText(final Element element, final boolean escapeText) {
    final StringBuffer text = new StringBuffer();

    // Obtain the child nodes - Only interested in child text nodes.
    final NodeList childNodes = element.getChildNodes();
    final int numberOfChildNodes = childNodes.getLength();

    // Only direct TEXT_NODE children are read. Nested element text and CDATA sections, which are
    // separate node types under the default parser settings, are skipped:
    // <description>a<b>x</b>c</description> yields "ac".
    for (int i = 0; i < numberOfChildNodes; i++) {
      final Node node = childNodes.item(i);
      if (node.getNodeType() == Node.TEXT_NODE) {
        text.append(((Text) node).getData());
      }
    }
    // The escaped path right-trims before escaping, so any length check on its result measures the
    // escaped text. The raw path keeps leading and trailing whitespace, which is why the
    // description caller trims it itself.
    if (escapeText) {
      String trimmed = StringUtil.rtrim(text.toString());
      return StringUtil.escapeString(trimmed);
    } else {
      return text.toString();
    }
  }

  /**
   * Check whether the tool is configured to treat warnings as errors or not.
   * Takes in two parameters, a string containing the text to use if treating
   * the issue as an error and the other to use if it is to be treated as a
   * warning.
   *
   * @param errorText
   *          The text required for an error thrown
   * @param warningText
   *          The text required for a warning
   *
   * @throws Exception
   *           If the tool is configured to treat this as an error.
   */
  private void handleWarningOrError(final String errorText, final String warningText)
      throws Exception {
    // When warnings are errors, the error text is thrown. Otherwise only the warning text is
    // printed, prefixed with "Warning: ".
    if (this.treatWarningsAsErrors) {
      throw new Exception(errorText);
    } else {
      // Treat as a warning
      System.out
          .println("Warning: " + warningText);
    }
  }

  /**
   * Codetable information.
   */
  protected static class CodeTableInfo {
    /** The xmlElement representing a codetable. */
    private Element xmlElement;

    /** Codetable table name. */
    private String tableName;

    /** Codetable java identifier. */
    private String javaIdentifier;

    /** Code list of codetable as declared in the codetable file. */
    private final ArrayList<CodeTableItemInfo> items =
      new ArrayList<CodeTableItemInfo>();

    /** The parent codetable. */
    private String parentCodetable;

    /** Code details for the available views of code table. */
    private ArrayList<CodeTableViewInfo> views =
      new ArrayList<CodeTableViewInfo>();

    /** Code details for the available CodeTableData of code table. */
    private CodeTableDataInfo codeTableDataInfo =
      new CodeTableDataInfo();

    /** The collection of codetable display names based on Locales. */
    private final TreeMap<Locale, String> displayNameLocales =
      new TreeMap<Locale, String>(
        new LocaleComparator());

    /** The collection of codetable display CodeTable names based on Locales. */
    private final TreeMap<Locale, String> displayCodeTableNameLocales =
      new TreeMap<Locale, String>(new LocaleComparator());

    /**
     * Indicates whether or not this code is contained within the codetable.
     *
     * @param code
     *          The code value being checked for
     *
     * @return Whether or not the code is contained.
     */
    public boolean containsCode(final String code) {
      // This is a linear search by exact, case-sensitive code value over the parsed items.
      final Iterator<CodeTableItemInfo> iterator = this.items.iterator();
      while(iterator.hasNext()) {
        if (code.equals(iterator.next().getCodeName())) {
          return true;
        }
        }
      return false;
  }

    /**
     * Returns the codetable item with the given code.
     *
     * @param code
     *          The code value being checked for.
     *
     * @return The codetable item, or null if there is none.
     */
    public CodeTableItemInfo getCodeTableItemInfo(final String code) {
      // This returns the first item with the code. Duplicate codes are rejected during parsing, so
      // there is at most one.
      final Iterator<CodeTableItemInfo> iterator = this.items.iterator();
      CodeTableItemInfo itemInfo = null;
      while (iterator.hasNext()) {
        itemInfo = iterator.next();
        if (code.equals(itemInfo.getCodeName())) {
          return itemInfo;
        }
      }
      return null;
    }

    /**
     * Indicates whether or not this view is contained within the codetable.
     *
     * @param context
     *          The context value being checked for
     *
     * @return Whether or not the context is contained.
     */
    public boolean containsView(final String context) {
      // This is a linear search by exact context value. Absent contexts are stored as "", so they
      // match each other.
      final Iterator<CodeTableViewInfo> iterator = this.views.iterator();
      while(iterator.hasNext()) {
        if (context.equals(iterator.next().getContext())) {
        return true;
      }
    }
      return false;
    }

    /**
     * Constructor.
     */
    protected CodeTableInfo() {
    }

    /**
     * Returns the items.
     *
     * @return the items.
     */
    public ArrayList<CodeTableItemInfo> getItems() {
      // This returns the live list, and parsing adds items to it directly.
      return this.items;
    }

    /**
     * Returns the views.
     *
     * @return the views.
     */
    public ArrayList<CodeTableViewInfo> getViews() {
      return this.views;
    }

    /**
     * Sets views.
     *
     * @param views
     *          The views to set.
     */
    public void setViews(final ArrayList<CodeTableViewInfo> views) {
      this.views = views;
    }

    /**
     * Returns the Code Table data info.
     *
     * @return the codeTableDataInfo.
     */
    public CodeTableDataInfo getCodeTableDataInfo() {
      return this.codeTableDataInfo;
    }

    /**
     * Sets CodeTableDataInfo.
     *
     * @param codeTableDataInfo
     *          The codeTableDataInfo to set.
     */
    public void setCodeTableDataInfo(final CodeTableDataInfo codeTableDataInfo) {
      this.codeTableDataInfo = codeTableDataInfo;
    }

    /**
     * Returns the java identifier.
     *
     * @return the java identifier.
     */
    public String getJavaIdentifier() {
      return this.javaIdentifier;
    }

    /**
     * Sets the java identifier.
     *
     * @param javaIdentifier
     *          The java identifier to set.
     */
    public void setJavaIdentifier(final String javaIdentifier) {
      this.javaIdentifier = javaIdentifier;
    }

    /**
     * Returns the parentCodetable.
     *
     * @return the parentCodetable.
     */
    public String getParentCodetable() {
      return this.parentCodetable;
    }

    /**
     * Sets the parentCodetable.
     *
     * @param parentCodetable
     *          The parentCodetable to set.
     */
    public void setParentCodetable(final String parentCodetable) {
      this.parentCodetable = parentCodetable;
    }

    /**
     * Returns the tableName.
     *
     * @return the tableName.
     */
    public String getTableName() {
      return this.tableName;
    }

    /**
     * Sets the tableName.
     *
     * @param tableName
     *          The tableName to set.
     */
    public void setTableName(final String tableName) {
      this.tableName = tableName;
    }

    /**
     * Returns the xmlElement.
     *
     * @return the xmlElement.
     */
    public Element getXmlElement() {
      return this.xmlElement;
    }

    /**
     * Sets the xmlElement.
     *
     * @param xmlElement
     *          The xmlElement to set.
     */
    public void setXmlElement(final Element xmlElement) {
      this.xmlElement = xmlElement;
    }

    /**
     * Return displayNameLocales instance.
     *
     * @return the displayNameLocales instance.
     */
    public Map<Locale, String> getDisplayNameLocales()
    {
        // This returns the live TreeMap, so callers put entries into it directly and duplicate
        // checks see them at once.
        return this.displayNameLocales;
  }

    /**
     * Return displayNameLocales instance for CodeTableName.
     *
     * @return the displayCodeTableNameLocales instance.
     */
    public Map<Locale, String> getDisplayCodeTableNameLocales()
    {
        return this.displayCodeTableNameLocales;
    }

  }

  /**
   * Code table item details (Code, description, annotation and comments)
   * group by locale.
   */
  protected static class CodeTableItemInfo {

    /** Default flag. */
    private boolean isDefault;

    /** Code name. */
    private String codeName;

    /** Java identifier. */
    private String javaIdentifier;

    /** Enabled flag. */
    private boolean enabledFlag;

    /** Parent code of the codetable item. */
    private String parentCode;

    /** Collection of codes based on Locales. */
    private final TreeMap<Locale, DescriptionAndAnnotation> locales =
      new TreeMap<Locale, DescriptionAndAnnotation>(
        new LocaleComparator());

    /**
     * Constructor.
     */
    protected CodeTableItemInfo() {
    }

    /**
     * Returns the codeName.
     *
     * @return the codeName.
     */
    public String getCodeName() {
      return this.codeName;
    }

    /**
     * Sets the codeName.
     *
     * @param codeName
     *          The codeName to set.
     */
    public void setCodeName(final String codeName) {
      this.codeName = codeName;
    }

    /**
     * Returns the enabledFlag.
     *
     * @return the enabledFlag.
     */
    public boolean isEnabledFlag() {
      return this.enabledFlag;
    }

    /**
     * Sets the enabledFlag.
     *
     * @param enabledFlag
     *          The enabledFlag to set.
     */
    public void setEnabledFlag(final boolean enabledFlag) {
      this.enabledFlag = enabledFlag;
    }

    /**
     * Returns the isDefault.
     *
     * @return the isDefault.
     */
    public boolean isDefault() {
      return this.isDefault;
    }

    /**
     * Sets the isDefault.
     *
     * @param isDefault
     *          The isDefault to set.
     */
    public void setDefault(final boolean isDefault) {
      this.isDefault = isDefault;
    }

    /**
     * Get Java identifier.
     *
     * @return the java identifier.
     */
    public String getJavaIdentifier() {
      return this.javaIdentifier;
    }

    /**
     * Set Java identifier.
     *
     * @param javaIdentifier
     *          Java identifier.
     */
    public void setJavaIdentifier(final String javaIdentifier) {
      this.javaIdentifier = javaIdentifier;
    }

    /**
     * Returns the locales.
     *
     * @return the locales.
     */
    public Map<Locale, DescriptionAndAnnotation> getLocales() {
      return this.locales;
    }

    /**
     * Returns the parentCode.
     *
     * @return the parentCode.
     */
    public String getParentCode() {
      return this.parentCode;
    }

    /**
     * Sets the parentCode.
     *
     * @param parentCode
     *          The parentCode to set.
     */
    public void setParentCode(final String parentCode) {
      this.parentCode = parentCode;
    }

  }

  /**
   * View information.
   */
  protected static class CodeTableViewInfo {

    /** The context of the view. */
    private String context;

    /** Code list of view. */
    private final ArrayList<String> codes = new ArrayList<String>();

    /** Default code of the view of code table. */
    private String defaultCode;

    /**
     * Constructor for CodeTableViewInfo.
     */
    protected CodeTableViewInfo() {
    }

    /**
     * Get default code.
     *
     * @return the defaultCode.
     */
    public String getDefaultCode() {
      return this.defaultCode;
    }

    /**
     * Sets the default code.
     *
     * @param defaultCode
     *          default code.
     */
    public void setDefaultCode(final String defaultCode) {
      this.defaultCode = defaultCode;
    }

    /**
     * Returns the context.
     *
     * @return the context.
     */
    public String getContext() {
      return this.context;
    }

    /**
     * Sets the context.
     *
     * @param context
     *          The context to set.
     */
    public void setContext(final String context) {
      this.context = context;
    }

    /**
     * Returns the codes.
     *
     * @return the codes.
     */
    public ArrayList<String> getCodes() {
      return this.codes;
    }

    /**
     * Adds a code to the view.
     *
     * @param code
     *          The code to add.
     */
    public void addCode(final String code) {
      this.codes.add(code);
    }
  }

  /**
   * Code Table Data information.
   */
  protected static class CodeTableDataInfo {

    /** The collection of CodeTableData based on Locales. */
    private final TreeMap<Locale, LocaleInfoForCodeTableData> locales =
      new TreeMap<Locale, LocaleInfoForCodeTableData>(
        new LocaleComparator());

    /**
     * Returns the code table data by locale.
     *
     * @return the code table data by locale.
     */
    public Map<Locale, LocaleInfoForCodeTableData> getLocales() {
      return this.locales;
    }
  }

  /**
   * Description and Annotation and comments for a code of a particular
   * locale.
   */
  protected static class DescriptionAndAnnotation {

    /** Description. */
    private String description;

    /** Annotation. */
    private String annotation;

    /** Comments. */
    private String comments;

    /** Sort Order. */
    private int sortOrder;

    /**
     * Constructor for DescriptionAndAnnotation.
     */
    protected DescriptionAndAnnotation() {
      // Starting every field at "" means the length checks and SQL escaping work when description,
      // annotation or comments are absent. sortOrder starts at 0.
      this.description = "";
      this.annotation = "";
      this.comments = "";
    }

    /**
     * Sets the description.
     *
     * @param description
     *          The description to set.
     */
    public void setDescription(final String description) {
      this.description = description;
    }

    /**
     * Returns the description.
     *
     * @return the description.
     */
    public String getDescription() {
      return this.description;
    }

    /**
     * Sets the annotation.
     *
     * @param annotation
     *          The annotation to set.
     */
    public void setAnnotation(final String annotation) {
      this.annotation = annotation;
    }

    /**
     * Returns the annotation.
     *
     * @return the annotation.
     */
    public String getAnnotation() {
      return this.annotation;
  }

    /**
     * Sets the comments.
     *
     * @param comments
     *          The comments to set.
     */
    public void setComments(final String comments) {
      this.comments = comments;
    }

    /**
     * Returns the comments.
     *
     * @return the comments.
     */
    public String getComments() {
      return this.comments;
    }

    /**
     * Set Sort Order.
     *
     * @param sortOrder
     *          Sort Order.
     */
    public void setSortOrder(final int sortOrder) {
      this.sortOrder = sortOrder;
    }

    /**
     * Returns the Sort Order.
     *
     * @return the Sort Order.
     */
    public int getSortOrder() {
      return this.sortOrder;
    }
  }

  /**
   * Code Table Data details for a locale.
   */
  protected static class LocaleInfoForCodeTableData {

    /** Comments. */
    private String comments;

    /**
     * Constructor for LocaleInfoForCodeTableData.
     */
    protected LocaleInfoForCodeTableData() {
      // Starting at "" means the length check and the SQL escaping work when there is no comments
      // element.
      this.comments = "";
    }

    /**
     * Sets the comments.
     *
     * @param commentsParam
     *          The comments to set.
     */
    public void setComments(final String commentsParam) {
      this.comments = commentsParam;
    }

    /**
     * Returns the comments.
     *
     * @return the comments.
     */
    public String getComments() {
      return this.comments;
    }
  }

  /**
   * A comparator that orders locales by their string form.
   */
  protected static class LocaleComparator implements Comparator<Locale> {

    /**
     * Compare two locale instances.
     *
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     *
     * @param locale1
     *          First locale.
     * @param locale2
     *          Second locale.
     *
     * @return The comparison.
     */
    @Override
    public int compare(final Locale locale1, final Locale locale2) {
      // Locales are ordered by their string form, for example "en" < "en_US" < "fr". Two locales
      // with the same string form share one map key.
      if (locale1.equals(locale2)) {
        return 0;
      }

      return locale1.toString().compareTo(locale2.toString());
    }

  }

}
