package norvora.util.tools.sqlcheck;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;
import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.DatabaseShortname;
import norvora.util.resources.StringUtil;
import norvora.util.resources.XMLParserCache;
import norvora.util.tools.util.Exec;
import norvora.util.tools.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to check handcrafted SQL in our app.
 */
public final class ProcessSQL {

  /**
   * warning line selector
   */
  private final static String kWarningLine = "Warning:";

  /**
   * error line selector
   */
  private final static String kErrorLine = "Error:";

  /**
   * .sqlj file name extension
   */
  private static final String kSqljFileNameExtension = ".sqlj";

  /**
   * SQLJ file name
   */
  private static final String kSqljFileName = "SQLJTemp" + kSqljFileNameExtension;

  /**
   * Default dummy type names
   */
  private static final String kDummyTypeName = "dummyType";

  /**
   * Default dummy type name for date
   */
  private static final String kDummyTypeDate = "dummyDate";

  /**
   * Default dummy type name for date time
   */
  private static final String kDummyTypeDateTime = "dummyDateTime";

  /**
   * Default dummy blob name
   */
  private static final String kDummyBlobName = "dummyBlob";

  /**
   * Default dummy UniqueID name
   */
  private static final String kDummyUniqueID = "dummyUniqueID";

  /**
   * Default dummy clob name
   */
  private static final String kDummyClobName = "dummyClob";

  /*
   * Map SQLJ file line numbers to original SQL statements.
   */
  private static HashMap<String, String> stSQLMap;

  /*
   * Map SQLJ entry point to error location (operation & SQL)
   */
  private static HashMap<String, String> stSQLJEntryMap;

  /*
   * Current working line-number
   */
  private static int stLineNumber;

  // ___________________________________________________________________________
  /**
   * Parsing the SQLJ model file and check handcrafted sql.
   *
   * @param outDir where the generated data files should be placed
   * @param ddlLocation where the files should be retrieved from
   */
  public void semanticCheck(File outDir, File ddlLocation) {

    /*
     * SQLJ File
     */
    File outputSQLJFileName = new File(outDir,
      kSqljFileName);
    FileOutputStream outputSQLJFStream = null;
    PrintStream outputSQLJStream = null;

    /*
     * sqlj file to save "#sql" parsed out
     */
    try {
      outputSQLJFStream = new FileOutputStream(outputSQLJFileName);
      outputSQLJStream = new PrintStream(outputSQLJFStream, false, "UTF-8");
    } catch (FileNotFoundException e) {
      throw new RuntimeException(
        SQLCheckMessage.get("ERR_OUTDIR_NOT_FOUND"));
    } catch (UnsupportedEncodingException e) {
      // The file stream is open here, because the PrintStream constructor failed only after the
      // file stream was created.
      try {
        outputSQLJFStream.close();
      } catch (IOException e1) {
        throw new RuntimeException(e1.getMessage());
      }
      throw new RuntimeException(e.getMessage());
    }
    writeSQLJHeader(outputSQLJStream);

    /*
     * Prepare for xml parsing
     */
    SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();
    Element root;

    SQLCheck.printInfoError(SQLCheckMessage.get("INF_LOADING_MODEL"));
    try {
      Document doc = builder.build(ddlLocation + File.separator
        + SQLCheck.getStModelName() + "_SQLJ.xml");
      root = doc.getRootElement();
    } catch (JDOMException | IOException e) {
      SQLCheck.printInfoError(e.getMessage());
      throw new RuntimeException(
        SQLCheckMessage.get("ERR_MODELXML_NOT_FOUND"));
    }

    /*
     * loop through handcrafted sql
     */
    List<Element> sqljEntries = root.getChild("sqljentries").getChildren(
      "sqlj");
    Iterator<Element> sqljEntriesIterator = sqljEntries.iterator();
    stSQLMap = new HashMap<String, String>();
    stSQLJEntryMap = new HashMap<String, String>();
    Element sqljEntry;

    SQLCheck.printInfoError(SQLCheckMessage.get("INF_CHECK_SQL_PORTABILITY"));
    while (sqljEntriesIterator.hasNext()) {
      sqljEntry = sqljEntriesIterator.next();

      stLineNumber = processHandcraftedSQLStatement(outputSQLJStream,
        stLineNumber, sqljEntry);

    }

    if (SQLCheck.isDmxPortability()) {
      ProcessDataManagerConfig processDMConfig = new ProcessDataManagerConfig();

      /*
       * check the data manager configuration files
       */
      processDMConfig.checkDataManagerFiles(SQLCheck.getDatamanagerConfig(),
        SQLCheck.getNorvoraSDEJ(), SQLCheck.getBasedir(),
        SQLCheck.getDDLLocation());
    }

    // Table checks are written after all statements, so their lines fall at or after stLineNumber
    // in handleErrors.
    addAllTableCheck(outputSQLJStream);
    writeSQLJFooter(outputSQLJStream);
    try {
      outputSQLJFStream.flush();
      outputSQLJFStream.close();
    } catch (IOException e) {
      SQLCheck.handleError(SQLCheckMessage.get("ERR_ACCESSING_OUTPUT_FILE"));
    }

    /*
     * Run sqlj i.e. check sql of template files
     */
    if (Configuration.getDBType().equalsIgnoreCase("ORA")) {
      checkOracle(outputSQLJFileName);
    } else {
      checkDB2(outputSQLJFileName);
    }

  }

  // __________________________________________________________________________
  /**
   * Run the sqlj tool on the oracle database.
   *
   * @param outputSQLJFileName path of the generated sql file
   */
  private void checkOracle(File outputSQLJFileName) {

    /*
     * Create the command that will check the sqlj file
     */
    String[] args = new String[13];

    args[0] = "java";
    args[1] = "-Xmx512m";
    args[2] = "-classpath";
    args[3] = SQLCheck.getClasspath();
    args[4] = "sqlj.tools.Sqlj";
    args[5] = outputSQLJFileName.getAbsolutePath();
    args[6] = "-user=" + SQLCheck.getUserid();
    args[7] = "-password=" + SQLCheck.getPassword();
    args[8] = "-driver=" + SQLCheck.getDriver();
    args[9] = "-url=" + SQLCheck.getUrl();
    args[10] = "-compile=false";
    args[11] = "-warn=all,nonulls,noprecision";
    args[12] = "-C-classpath " + SQLCheck.getClasspath();

    runSQLJ(args);

  }

  /**
   * Runs the SQLJ pre compiler with the given arguments
   *
   * @param args is the arguments to run the precompiler with
   */
  private void runSQLJ(String[] args) {
    SQLCheck.printInfoError(SQLCheckMessage.get("INF_RUNNING_SQLJ"));

    Exec execProcess = new Exec();

    try {
      execProcess.exec(args, SQLCheck.getOutDir());
    } catch (Exception e) {
      SQLCheck.handleError(SQLCheckMessage.get("ERR_RUNNING_SQLJ"));
    }

    // if error string length > 0, an error occurred running SQLJ
    if (execProcess.getStdErrString().length() != 0) {
      SQLCheck.setErrorFound(execProcess.getStdErrString());
    } else {
      // If standard error is empty, check output of SQLJ for errors/warnings
      String standardOut = execProcess.getStdOutString();

      // write output to file
      FileUtils.writeFile(standardOut, new File(SQLCheck.getOutDir(),
        "SQLJToolOutput.log"));

      // Output that starts with "Error:" is recorded whole rather than parsed line by line.
      if (standardOut.startsWith(kErrorLine)) {
        SQLCheck.setErrorFound(standardOut);
      } else {
        handleErrors(standardOut);
      }
    }
  }

  // ___________________________________________________________________________
  /**
   * Run the db2 customizer specified by the command to get the exceptions out.
   *
   * @param outputSQLJFileName file containing the SQL to apply
   */
  private void checkDB2(File outputSQLJFileName) {

    String[] args = new String[8];

    args[0] = "java";
    args[1] = "-Xmx512m";
    args[2] = "-classpath";
    args[3] = SQLCheck.getClasspath();
    args[4] = "sqlj.tools.Sqlj";
    args[5] = outputSQLJFileName.getAbsolutePath();
    args[6] = "-compile=false";
    args[7] = "-C-classpath " + SQLCheck.getClasspath();

    runSQLJ(args);

    // No point in doing anything else if a problem was found running SQLJ
    if (SQLCheck.isStErrorFound()) {
      return;
    }

    args = new String[14];

    args[0] = "java";
    args[1] = "-Xmx512m";
    args[2] = "-classpath";
    // outDir is added so the generated profile can be loaded from the classpath.
    args[3] = SQLCheck.getClasspath() + File.pathSeparator
      + SQLCheck.getOutDir().getAbsolutePath();
    args[4] = "com.ibm.db2.jcc.sqlj.Customizer";
    args[5] = "-user";
    args[6] = SQLCheck.getUserid();
    args[7] = "-password";
    args[8] = SQLCheck.getPassword();
    args[9] = "-url";
    args[10] = SQLCheck.getUrl();
    args[11] = "-automaticbind";
    args[12] = "NO";
    // This profile name follows from the SQLJTemp file name. It is the profile written to outDir
    // by the sqlj run above, which is why outDir is on the classpath at this point.
    args[13] = "SQLJTemp_SJProfile0.ser";

    SQLCheck.printInfoError(SQLCheckMessage.get("INF_RUNNING_CUSTOMISER"));

    Exec execProcess = new Exec();

    try {
      execProcess.exec(args, SQLCheck.getOutDir());
    } catch (Exception e) {
      SQLCheck.handleError(SQLCheckMessage.get("ERR_RUNNING_SQLJ"));
    }

    String standardOut = execProcess.getStdOutString();

    // write output to file
    FileUtils.writeFile(standardOut, new File(SQLCheck.getOutDir(),
      "CustomizerToolOutput.log"));

    // get errors real errors out not  false positive like:
    //  Error:
    //  Failed to online-check the following statement: "SELECT * FROM ADINTERNATIONALCONTENT" .
    //  Error:        The SQL statement did not complete due to the following error(s):
    //  Error:          Error creating source package. Compilation of package file "NT/WINNT
    //  Error: :  (UDB-DMB-003) A problem has been encountered that does not have a corresponding message in this cata
    StringTokenizer st = new StringTokenizer(standardOut, "\n\r");
    String line;
    String sql;
    String errorMessage;
    String locationInfo;
    while (st.hasMoreTokens()) {
      line = st.nextToken();
      if (line.endsWith(
        "Failed to online-check the following statement:")) {
        // Error: Failed to online-check the following statement: "SELECT * FROM ADINTERNATIONALCONTENT" .
        sql = st.nextToken().substring(32).trim();
        errorMessage = st.nextToken().substring(22) + "\n"
          + st.nextToken().substring(22);

        locationInfo = stSQLJEntryMap.get(sql);
        if (locationInfo != null) {
          SQLCheck.setErrorFound("Error in " + stSQLJEntryMap.get(sql) + "\n"
            + "       " + errorMessage);
        } else {
          SQLCheck.setErrorFound("Error with " + sql + "\n" + "       "
            + errorMessage);
        }
      }
    }
  }

  // ______________________________________________________________________
  /**
   * This method processes a handcrafted sql file
   *
   * @param outputFile the file to write to
   * @param lineNumber the current line number in the file
   * @param sqljEntry the sqlj entry data
   *
   * @return the new line number
   */
  private int processHandcraftedSQLStatement(PrintStream outputFile,
    int lineNumber, Element sqljEntry) {

    String sql = "";

    int currentLineNumber = lineNumber;

    /*
     * get attributes information for the sql to be processed.
     */
    String className = sqljEntry.getAttributeValue("name");
    String operationName = sqljEntry.getAttributeValue("operation");
    String originalSQL = sqljEntry.getAttributeValue("plainsql");
    String whereSQL = sqljEntry.getAttributeValue("wheresql");
    String orderBySQL = sqljEntry.getAttributeValue("orderbysql");

    /*
     * handle the find by primary or alternate key type
     */
    if (StringUtil.isNullOrEmpty(whereSQL)) {
      if (StringUtil.isNullOrEmpty(orderBySQL)) {
        // Semicolons are replaced so that only the trailing ';' ends the #sql clause. Plain SQL is
        // used as is only when neither a where clause nor an order-by clause is given.
        sql = "{" + originalSQL.replace(';', ' ') + "}" + ";";
      } else {
        sql = "RS = { select * from " + className + " ORDER BY " + orderBySQL
          + " };";
      }
    } else {
      if (StringUtil.isNullOrEmpty(orderBySQL)) {
        sql = "RS = { select * from " + className + " where "
          + whereSQL.replace(';', ' ') + " };";
      } else {
        sql = "RS = { select * from " + className + " where "
          + whereSQL.replace(';', ' ') + " ORDER BY " + orderBySQL + " };";
      }
    }

    /* Unique identifier to denote an operation. */
    String operationSignature = "Entity - " + className
      + ", Operation Name - " + operationName;

    /* Check boolean type usage. */
    DatabasePortability.checkBooleanPortability(operationSignature, sqljEntry,
      sql);

    /* Check SQL portability. */
    sql = DatabasePortability.checkSQLPortability(operationSignature, sqljEntry,
      sql);

    /* Further processing of SQL. */
    try {
      /* Process SQL. */
      String sqljSQLEntry = processHandcraftedSql(sqljEntry, sql);

      // Exactly one line is written per statement. The tokenizer treats line breaks as whitespace,
      // so the generated text has no newlines, and the counter increment below stays in step with
      // the file.
      outputFile.println("\t\t#sql " + processHandcraftedSql(sqljEntry, sql));

      /* Add SQL to a map that will be used to generate more meaningful error messages. */
      stSQLJEntryMap.put(parseDB2(sqljSQLEntry),
        operationSignature + "\n" + originalSQL);

    } catch (RuntimeException e) {
      e.printStackTrace();
      throw new RuntimeException("Error processing SQL for operation "
        + operationSignature + "  - error was " + e.getMessage());
    }

    /*
     * Map the line number to the operation and its original SQL so that
     * errors reported against this line can be related back to it.
     */
    stSQLMap.put(String.valueOf(currentLineNumber), operationSignature + "\n"
      + "       " + originalSQL);

    // Statements occupy the lines from 14 up to, but not including, the returned value.
    // handleErrors relies on this range.
    currentLineNumber++;

    return currentLineNumber;
  }

  private String parseDB2(String sqljSQLEntry) {

    // For Oracle, every entry is stored under the null key and overwrites the previous one. The
    // map is only read on the DB2 path.
    if (Configuration.getDBType().equalsIgnoreCase("ORA")) {
      return null;
    }

    String temp;

    /* Strip the leading brace or assignment prefix and the trailing brace. */
    if (sqljSQLEntry.startsWith(" { ")) {
      // The generated text begins with the space added before the first token. " { SELECT ..."
      // drops 3 characters, and " RS = { select ..." drops 8. The last 3 characters removed are
      // the closing "} ;" left by the " }" and " ;" tokens. This key must equal the statement the
      // DB2 customizer echoes back in checkDB2.
      temp = sqljSQLEntry.substring(3, sqljSQLEntry.length() - 3);
    } else {
      temp = sqljSQLEntry.substring(8, sqljSQLEntry.length() - 3);
    }

    /* Remove the INTO clause of a SELECT statement. */
    if (temp.startsWith("SELECT")) {
      // For "SELECT A INTO :(x) FROM T", this keeps "SELECT A " and appends " FROM T". The
      // statement must contain " FROM " after INTO, or substring receives -1 and throws.
      int intoLocation = temp.indexOf(" INTO ");
      if (intoLocation > 0) {
        String first = temp.substring(0, intoLocation + 1);
        temp = first + " " + temp.substring(temp.indexOf(" FROM "));
      }
    }

    /*
     * Replace variable with ?. Pattern is a : then a pair of () contents
     * followed by a space, comma or equals. The match is replaced by
     * a space, ? and the following character.
     */
    Pattern pattern = Pattern.compile(":\\(.+?\\)([ ,=])");
    Matcher matcher = pattern.matcher(temp);

    temp = matcher.replaceAll(" ?$1 ");

    return temp.trim();
  }

  // ______________________________________________________________________
  /**
   * Takes a string and splits it at the linebreaks parsing each line looking
   * for an error or warning and printing it out to the next line.
   *
   * @param errors A string
   */
  private static void handleErrors(String errors) {

    StringTokenizer st;
    String currentToken;
    String withoutPathName;
    String errorMessage;
    String currentLineNumber;
    String lineNumber;

    try {

      /*
       * Error list is separated by \n
       */
      st = new StringTokenizer(errors, "\n");
      lineNumber = "";

      while (st.hasMoreTokens()) {
        currentToken = st.nextToken();

        /*
         * ignore everything except lines with error or warning
         */
        if (StringUtil.isNullOrEmpty(currentToken)
          || (currentToken.indexOf(kErrorLine) <= 0
            && currentToken.indexOf(kWarningLine) <= 0)) {
          continue;
        }

        /*
         * ignore: Error:  (UDB-SQL0-000407) A NULL value cannot be assigned to 
         * a column defined as NOT NULL. (22001)
         */
        if (currentToken.indexOf("-407") > 0
          && currentToken.indexOf("23502") > 0) {
          continue;
        }

        /*
         * remove the full path and file name including the following separator
         */
        withoutPathName = currentToken.substring(
          currentToken.indexOf(kSqljFileNameExtension)
            + kSqljFileNameExtension.length() + 1);
        /*
         * separate the line number which is the first part before full stop:
         */
        currentLineNumber = withoutPathName.substring(0,
          withoutPathName.indexOf('.'));
        /*
         * separate actual error message which is the stuff after the colon:
         */
        errorMessage = withoutPathName.substring(
          withoutPathName.indexOf(':') + 2);

        /*
         * ignore: 
         *  Warning: You are using an Oracle 8.1 JDBC driver. You cannot call
         *  Connection.commit unless you are using static SQL functionality .
         */
        if (errorMessage.startsWith(
          "Warning: You are using an Oracle 8.1 JDBC driver")) {
          continue;
        }

        // Only the first report for each line is shown. lineNumber is updated after this block, so
        // later reports on the same line are dropped.
        if (!lineNumber.equals(currentLineNumber)) {
          // bypass this block if the line number has not changed. If a line
          // has many errors we only want to display the first error on that line.

          /*
           * Lines at or after the current working line number are not
           * handcrafted SQL statements.
           */
          int line = Integer.parseInt(currentLineNumber);
          // Lines at or after stLineNumber hold the table checks from addAllTableCheck or the
          // footer. These have no operation to name, so the text from the last colon of the raw
          // line is shown instead.
          if (line >= stLineNumber) {
            // Cannot relate error message to line nor operation.
            SQLCheck.setErrorFound("Error in " + currentToken.substring(
              currentToken.lastIndexOf(':')) + "\n" + "       " + errorMessage);
          } else {
            SQLCheck.setErrorFound("Error in " + stSQLMap.get(
              currentLineNumber) + "\n" + "       " + errorMessage);
          }
        }
        lineNumber = currentLineNumber;
      }

    } catch (Exception e) {

      SQLCheck.setErrorFound(errors);

    }
  }

  // ______________________________________________________________________
  /**
   * Parse the SQL statement and extract the embedded variables and turn them
   * into legitimate Java types calling checkJavaType when needed.
   *
   * @param sqljEntry the sqlj entry holding the return type and parameters
   * @param sqlStatement the SQL statement to process
   * @return A string containing the remains of the transformed SQL statement.
   */
  private static String processHandcraftedSql(Element sqljEntry,
    String sqlStatement) {

    Element outputStructure = sqljEntry.getChild("returntype");
    List<Element> paramStructure = sqljEntry.getChildren("parameter");
    StringBuffer result = new StringBuffer();
    boolean intoClause = false;
    StringReader sr = new StringReader(sqlStatement);
    StreamTokenizer st = new StreamTokenizer(sr);
    // Digits, '.' and '-' lose their numeric meaning, and digits, '.', ':', '_' and '/' become
    // word characters. So ":2.name", "t.col" and numeric literals each come through as a single
    // word, and '-' comes through as a single ordinary character.
    st.ordinaryChars('0', '9');
    st.ordinaryChar('.');
    st.ordinaryChar('-');
    st.wordChars('0', '9');
    st.wordChars('.', '.');
    st.wordChars(':', ':');
    st.wordChars('_', '_');
    st.wordChars('/', '/');

    int ttype = 0;

    try {
      ttype = st.nextToken();
    } catch (IOException e) {
      // no action
    }

    while (ttype != StreamTokenizer.TT_EOF) {
      /*
       * append a space if the current token is not = or >.
       */
      if (ttype != '=' && ttype != '>') {
        result.append(' ');
      }

      switch (ttype) {

        case StreamTokenizer.TT_WORD:

          if (st.sval.charAt(0) != ':') {
            // Any plain word other than INTO ends the INTO list. Commas fall to the default branch
            // and leave it set, so in "INTO :a, :b FROM" both :a and :b resolve against
            // returntype.
            intoClause = st.sval.equalsIgnoreCase("INTO");
            result.append(DatabaseShortname.shorten(st.sval) + ' ');
          } else if (intoClause) {
            result.append(":(" + checkJavaType(outputStructure,
              st.sval.substring(1)) + ")");
          } else {
            int paramArg = 0;
            String value = st.sval.substring(1);

            // ":2.name" selects parameter index 1 and field "name". Only a single-digit prefix is
            // recognised. Without a prefix, the first parameter is used, so a statement with no
            // parameter elements fails here. The host name must be at least two characters long,
            // or charAt(1) throws.
            if (value.charAt(1) == '.') {
              paramArg = Integer.parseInt(value.substring(0, 1)) - 1;
              value = value.substring(2);
            }

            result.append(
              ":(" + checkJavaType(paramStructure.get(paramArg), value)
                + ")");
          }

          break;

        case StreamTokenizer.TT_NUMBER:
          intoClause = false;
          result.append(String.valueOf(st.nval));
          break;

        case '"':
        case '\'':
          intoClause = false;
          result.append((char) ttype);
          result.append(st.sval);
          result.append((char) ttype);
          break;

        default:
          result.append((char) ttype);
          break;
      }

      try {
        ttype = st.nextToken();
      } catch (IOException e) {
        // no action
      }
    }

    /*
     * Close off reader object.
     */
    sr.close();

    return result.toString();
  }

  // ___________________________________________________________________
  /**
   * Takes a structure and a host variable name and converts the DDL type of
   * the matching attribute to a Java expression.
   *
   * @param struct the structure holding the attributes
   * @param hostVariable the name of the host variable
   * @return the Java expression to use for the host variable
   */
  private static String checkJavaType(Element struct, String hostVariable) {

    String qualifiedStruct = struct.getAttributeValue("name");
    List<Element> attributes = struct.getChildren();
    Iterator<Element> attributesIterator = attributes.iterator();
    Element attribute;

    String domainDefinition = "";

    // The last attribute with a matching name wins. If none matches, the empty definition falls
    // through to the field-access expression.
    while (attributesIterator.hasNext()) {
      attribute = attributesIterator.next();
      if (hostVariable.equals(attribute.getAttributeValue("name"))) {
        domainDefinition = attribute.getAttributeValue("ddltype");
      }
    }

    // Find the right java type substitution for the SVR_ domain
    if (domainDefinition.equals("SVR_DATETIME")) {

      /*
       * used for find/modify
       */
      return kDummyTypeDateTime;
    } else if (domainDefinition.equals("SVR_DATE")) {

      /*
       * used for find/modify
       */
      return kDummyTypeDate;
    } else if (domainDefinition.equals("SVR_MONEY")) {
      return kDummyTypeName;
    } else if (domainDefinition.equals("SVR_CHAR")) {
      return kDummyTypeName;
    } else if (domainDefinition.startsWith("SVR_BLOB")) {
      return kDummyBlobName;
    } else if (Configuration.getDBType().equalsIgnoreCase("ZOS") && domainDefinition.startsWith("SVR_INT64") && 
      !Configuration.getBooleanProperty(
          "norvora.db.zos.usebigint", 
          true)) {
      return kDummyUniqueID;       
    } else if (domainDefinition.startsWith("SVR_STRING")) {

      /*
       * Remove SVR_STRING( and the closing )
       */
      int size = Integer.parseInt(domainDefinition.substring(11,
        domainDefinition.length() - 1));
      // Sizes above 4000 are checked as a CLOB host variable, and smaller sizes use the
      // attribute's own typed field.
      if (size > 4000) {
        return kDummyClobName;
      } else {
        return "new " + qualifiedStruct + "()" + '.' + hostVariable;
      }
    } else {
      return "new " + qualifiedStruct + "()" + '.' + hostVariable;
    }
  }

  /**
   * This method writes the sqlj header info at the top of a new sqlj file
   *
   * @param outputSQLJStream Print stream writing to file.
   */
  private static void writeSQLJHeader(PrintStream outputSQLJStream) {
    // The header is expected to occupy 14 lines, so the first statement lands on line 14. Every
    // error line number is mapped back through stSQLMap using this count, so it must change
    // whenever the number of lines written by SQLJ_HEADER changes. It also resets the static
    // counter, so the header must be written before any statement.
    stLineNumber = 14;
    // number of newlines written in SQLJHeader.vm
    outputSQLJStream.println(SQLCheckMessage.get("SQLJ_HEADER"));

  }

  /**
   * This method writes the sqlj footer info at the bottom of a new sqlj file
   *
   * @param outputSQLJStream Output stream
   */
  private static void writeSQLJFooter(PrintStream outputSQLJStream) {
    outputSQLJStream.println(SQLCheckMessage.get("SQLJ_FOOTER"));
  }

  /**
   *  Generate java code to put into the java file to check all tables are
   *  present in database
   *
   * @param outputSQLJStream print stream writing to sqlj file
   */
  private static void addAllTableCheck(PrintStream outputSQLJStream) {

    /*
     * Prepare for xml parsing
     */
    Element root;

    if (SQLCheck.getMainRoot() != null) {
      root = SQLCheck.getMainRoot();
    } else {
      throw new RuntimeException(
        SQLCheckMessage.get("ERR_MODELXML_NOT_FOUND"));
    }

    Element entities = root.getChild("entities");
    List<Element> tableEntries = entities.getChildren("entity");
    Iterator<Element> tableEntriesIterator = tableEntries.iterator();
    Element entity;

    String tableName;
    while (tableEntriesIterator.hasNext()) {
      entity = tableEntriesIterator.next();
      tableName = entity.getAttributeValue("tablename");
      outputSQLJStream.println("    " + "#sql  RS = { SELECT * FROM "
        + DatabaseShortname.shorten(tableName) + " } ;");
    }
  }

  /**
   * Loads the tables XML and, on z/OS, checks that foreign key fields have
   * the same size as the fields they refer to.
   *
   * @param ddlLocation source for tables XML
   * @param fullForeignKeyDataHolder the associations holding the foreign key pairs
   */
  public void policeForeignKeySize(final File ddlLocation,
    final List<Element> fullForeignKeyDataHolder) {

    SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

    try {
      Document doc = builder.build(ddlLocation + File.separator
        + SQLCheck.getStModelName() + "_Tables.xml");
      // addAllTableCheck reads this root. If nothing has set it by the time semanticCheck runs,
      // semanticCheck fails with ERR_MODELXML_NOT_FOUND.
      SQLCheck.setMainRoot(doc.getRootElement());

      Iterator<Element> fullForeignKeyIterator;
      Element association;
      List<Element> foreignkeypairs;
      Iterator<Element> foreignkeypairsIterator;
      Element foreignkeypair;
      String localSize;
      String remoteSize;
      AppException foreignKeySizeError;

      /*
       * The following checks are applied for z/OS only.
       */

      if (Configuration.getDBType().equalsIgnoreCase("ZOS")) {

        // iterate over all associations and their foreign key pairs
        fullForeignKeyIterator = fullForeignKeyDataHolder.iterator();

        while (fullForeignKeyIterator.hasNext()) {
          association = fullForeignKeyIterator.next();
          foreignkeypairs = association.getChildren("foreignkeypair");
          foreignkeypairsIterator = foreignkeypairs.iterator();

          while (foreignkeypairsIterator.hasNext()) {
            foreignkeypair = foreignkeypairsIterator.next();

            // get local and remote field size
            localSize = getTableElementByXPath(association.getAttributeValue(
              "tablename"), foreignkeypair.getAttributeValue("localfield"));

            remoteSize = getTableElementByXPath(association.getAttributeValue(
              "othertablename"), foreignkeypair.getAttributeValue("remotefield"));

            // Report the fields whose sizes differ.
            if (!localSize.equals(remoteSize)) {
              foreignKeySizeError = new AppException(
                INFRASTRUCTURE.LOG_ID_ERR_FOREIGNKEY_FIELD_SIZE);
              foreignKeySizeError.arg(foreignkeypair.getAttributeValue(
                "localfield"));
              foreignKeySizeError.arg(association.getAttributeValue(
                "tablename"));
              foreignKeySizeError.arg(foreignkeypair.getAttributeValue(
                "remotefield"));
              foreignKeySizeError.arg(association.getAttributeValue(
                "othertablename"));
              SQLCheck.setErrorFound(foreignKeySizeError.getMessage());
            }
          }
        }

      } // end checks for foreign keys

    } catch (JDOMException | IOException e) {
      SQLCheck.printInfoError(e.getMessage());
      throw new RuntimeException(
        SQLCheckMessage.get("ERR_MODELXML_NOT_FOUND"));
    }

  }

  /**
   * Selects the single node matching an XPath expression.
   *
   * @param context currently examined node in tree
   * @param xpathExpression expression as typed in.
   * @return the node onto which the xpath was applied.
   * @throws JDOMException
   */
  public static Object getElementsByXPath(Object context,
    StringBuffer xpathExpression) throws JDOMException {

    XPath xpath;

    xpath = XPath.newInstance(xpathExpression.toString());

    return xpath.selectSingleNode(context);
  }

  /**
   * Helper method: gets the size characteristics of a particular field (Column) in a table.
   * @param tablename name of table from which to report field information, not null.
   * @param keyname the name of the field for which the information is required, not  null.
   * @return the 'size' attribute of the field, or its 'ddltype' if there is no size.
   *         Returns an empty string if the field was not found.
   * @throws JDOMException internal error
   */
  public static String getTableElementByXPath(final String tablename,
    final String keyname) throws JDOMException {

    String sizeAttribute = "";

    StringBuffer xPathTablename = new StringBuffer(
      "/root/entities/entity[@tablename='");
    // Names are placed inside single quotes in the XPath expression and are trimmed first.
    xPathTablename.append(tablename.trim());
    xPathTablename.append("']/attribute[@fieldname='");
    xPathTablename.append(keyname.trim());
    xPathTablename.append("']");

    Element element;
    element = ((Element) getElementsByXPath(SQLCheck.getMainRoot(),
      xPathTablename));
    if (element != null) {
      // The size attribute is used if present. Otherwise ddltype is compared instead, so two
      // fields match only when both are compared on the same kind of value.
      if (element.getAttribute("size") == null) {
        sizeAttribute = element.getAttribute("ddltype").getValue();
      } else {
        sizeAttribute = element.getAttribute("size").getValue();
      }
    }

    return sizeAttribute;
  }
}
