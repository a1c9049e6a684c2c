package norvora.util.tools.configtest;

import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;
import norvora.util.exception.AppException;
import norvora.util.exception.LocalisableString;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.resources.XMLParserCache;
import norvora.util.tools.TOOLS;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Verifies JDK and other versions.
 */
final class VersionCheck {

  private static String stProduct;

  /**
   * Private constructor.
   */
  private VersionCheck() {

  }

  /**
   * Parses the kActualVersion and kSupportedVersion values into tokens for
   * their respective major, minor, and sub-minor values. A list of comma
   * separated version values is passed in the kSupportedVersion value. The
   * kActualVersion value will have matching major and minor digits in all
   * supported versions. The supported versions are then parsed to match the
   * actual version sub-minor, and optionally, sub-sub-minor values if the
   * sub-minor version is the same.
   *
   * @param kActualVersion the actual version value found
   * @param kSupportedVersion the version(s) currently supported
   * @param numberOfTokens indicates how many levels of version values to parse
   * @return true if the version is supported, false otherwise.
   */
  static private boolean versionSupported(final String kActualVersion,
    final String kSupportedVersion, final int numberOfTokens) {

    // Slots 0 and 1 are major and minor. A slot holds a number in versionTokens or, for
    // major/minor text only, a string in versionToks. For "1.8.0_281" and 4 levels the result is
    // [1, 8, 0, 281].
    int[] versionTokens = new int[numberOfTokens];
    String[] versionToks = new String[numberOfTokens];
    StringTokenizer stUnderScore = null;
    String stTok = null;
    StringTokenizer st = new StringTokenizer(kActualVersion, ".");
    String tok = null;
    int tokenCount = 0;
    boolean incrementTokenCount = true;

    // Tokens past numberOfTokens are ignored, so "1.8.0_281" checked at 2 levels compares only 1
    // and 8.
    while (st.hasMoreTokens() && tokenCount <= numberOfTokens - 1) {
      incrementTokenCount = true;
      tok = st.nextToken();

      try {
        versionTokens[tokenCount] = Integer.parseInt(tok);

      } catch (NumberFormatException e) {

        // drop any "-" suffix
        if (tok.indexOf("-") >= 0) {
          // The remainder is not re-parsed as a whole. It is either split on underscores below or
          // kept as text, so "2-ea" in the sub-minor slot is still rejected.
          tok = tok.substring(0, tok.indexOf("-"));
        }

        if (tok.indexOf("_") >= 0) {
          stUnderScore = new StringTokenizer(tok, "_");

          // don't parse further if no more tokens/version values
          while (tokenCount <= numberOfTokens - 1
            && stUnderScore.hasMoreTokens()) {

            stTok = stUnderScore.nextToken();

            try {

              versionTokens[tokenCount] = Integer.parseInt(stTok);
              // The inner loop advances tokenCount itself, so the outer increment must be skipped
              // to avoid leaving an empty slot.
              incrementTokenCount = false;

            } catch (NumberFormatException ex) {

              // don't evaluate sub-sub-minor portion of version
              if (tokenCount >= 2) {
                logTokenWarning();

                return false;
              }

              // Text is allowed only in the major or minor slot. It is matched by equality in
              // isVersionSupported.
              versionToks[tokenCount] = stTok;
            }
            tokenCount++;
          }
        } else {

          // don't evaluate sub-sub-minor portion of version
          if (tokenCount >= 2) {
            logTokenWarning();

            return false;
          }

          versionToks[tokenCount] = tok;
        }
      }
      if (incrementTokenCount) {

        tokenCount++;
      }
    }
    return isVersionSupported(kSupportedVersion, versionTokens, versionToks,
      numberOfTokens);
  }

  /**
   * Determines if the parsed version match one of the supported versions.
   *
   * @param kSupportedVersion list of supported version values
   * @param intToks parsed numerical values of the version to test
   * @param stringToks parsed non-numerical values of the version to test
   * @param numberOfTokens indicates how many levels of version values to parse
   * @return true if the version is found in the supported list, false otherwise
   */
  private static boolean isVersionSupported(final String kSupportedVersion,
    final int[] intToks, final String[] stringToks, final int numberOfTokens) {

    StringTokenizer stUnderScore = null;
    String stTok = null;
    StringTokenizer st = null;
    String tok = null;
    int tokenCount = 0;
    boolean incrementTokenCount = true;
    // Entries are tried in order until one matches. A comparison result of 1 returns true at once,
    // without looking at later entries.
    StringTokenizer stVersions = new StringTokenizer(kSupportedVersion, ",");

    incrementTokenCount = true;

    boolean match = false;
    boolean checkMainTokenVal = true;
    int comparison = 0;
    String version = "";

    while (stVersions.hasMoreTokens() && !match) {

      version = stVersions.nextToken();
      st = new StringTokenizer(version, ".");
      tokenCount = 0;
      // Each entry starts as a match. An entry with fewer levels than numberOfTokens matches on
      // its prefix alone, so "8.0" accepts an actual "8.0.5".
      match = true;

      int tokenVal = 0;

      while (st.hasMoreTokens() && tokenCount <= numberOfTokens - 1 && match) {

        comparison = 0;
        checkMainTokenVal = true;
        incrementTokenCount = true;
        tok = st.nextToken();

        boolean textToken = false;

        try {
          tokenVal = Integer.parseInt(tok);

          // A numeric supported token never matches a text token in the actual version at the same
          // slot.
          if ((stringToks[tokenCount] != null)) {

            match = false;

            break;
          }

        } catch (NumberFormatException e) {

          textToken = true;

          if (tok.indexOf("_") >= 0) {

            stUnderScore = new StringTokenizer(tok, "_");

            // don't parse further if no more tokens/version values
            while (match && stUnderScore.hasMoreTokens()
              && tokenCount <= numberOfTokens - 1) {

              stTok = stUnderScore.nextToken();
              textToken = false;

              try {

                tokenVal = Integer.parseInt(stTok);

                if (stringToks[tokenCount] != null) {

                  match = false;

                  break;
                }

                incrementTokenCount = false;

              } catch (NumberFormatException ex) {

                textToken = true;

                // Text in the sub-minor slot or beyond, inside an underscore group, rejects the
                // entry and logs a warning.
                if (tokenCount >= 2) {
                  logTokenWarning();
                  match = false;

                  break;
                }

                // check if text tokens are equal
                if (stringToks[tokenCount] != null
                  && stringToks[tokenCount].equals(stTok)) {

                } else {

                  match = false;

                  break;
                }
              }
              // Underscore parts have already been compared here, so the check after the loop is
              // skipped for this token.
              checkMainTokenVal = false;

              if (!textToken) {

                comparison = compareVersionTokens(intToks, tokenCount, tokenVal);

                // version supported
                if (comparison == 1) {

                  return true;

                  // version NOT supported
                } else if (comparison == -1) {

                  match = false;

                  break;
                }
              }

              tokenCount++;
            }
          } else if (tokenCount < 2) {

            // text tokens in the sub-minor portion of version are not compared;
            // check if text tokens are equal
            if (stringToks[tokenCount] != null
              && stringToks[tokenCount].equals(tok)) {

            } else {

              match = false;

              break;
            }
          }
        }

        // account for text tokens from loop above
        if (!match) {

          break;
        }

        if (checkMainTokenVal && !textToken) {

          comparison = compareVersionTokens(intToks, tokenCount, tokenVal);

          // version supported
          if (comparison == 1) {

            return true;

            // version NOT supported
          } else if (comparison == -1) {

            match = false;

            break;
          }
        }

        if (incrementTokenCount) {

          tokenCount++;
        }
      }
    }
    // False only when every entry failed. An empty list leaves match false.
    return match;
  }

  /**
   * Compares the parsed values of the version tokens.
   *
   * @param versionTokens numerical tokens
   * @param tokenCount parsed version value
   * @param tokenVal integer value of the tokenCount index for versionTokens
   * values.
   * @return int value of the version comparison
   */
  private static int compareVersionTokens(final int[] versionTokens,
    final int tokenCount, final int tokenVal) {

    // Returns 0 when this level is equal and comparison should continue, -1 to reject the entry,
    // and 1 to accept the version outright. Major and minor can only give 0 or -1. For example,
    // supported 1.8.0_191 against actual 1.8.0_281 gives 1 at slot 3, and against 1.8.0_151 gives
    // -1.
    int comparison = 0;

    // major or minor version
    if (tokenCount + 1 <= ConfigTestConstants.kAllowHigherVersionFromToken) {

      // versions are NOT equal
      if (tokenVal != versionTokens[tokenCount]) {

        comparison = -1;
      }

      // deficient version
    } else if (versionTokens[tokenCount] < tokenVal) {

      // version is NOT supported
      comparison = -1;

      // higher version of version
    } else if (versionTokens[tokenCount] > tokenVal) {

      // version IS supported
      comparison = 1;
    }
    return comparison;
  }

  /**
   * Retrieves information regarding the application server version.
   *
   * @param file
   *          filename for the given application server
   */
  static void checkAppServerVersion(final String file) {

    String actualVersion = null;
    String product = getJavaProduct();
    String versionProp;
    String supportedVersion;

    // If this is DEV, skip the version checking
    if (product == "DEV") {
      return;
    }

    // For example, product "WebSphere" reads "version-websphere".
    versionProp = "version-" + product.toLowerCase();

    // Get the supported application server version
    supportedVersion = Configuration.getProperty(versionProp,
      "third_party_tools_version");

    try {

      if (product.equalsIgnoreCase("Liberty")) {

        Properties inputProperties = new Properties();

        InputStream inputVersionStream = null;

        try {

          inputVersionStream = new FileInputStream(file);

          inputProperties.load(inputVersionStream);

        } catch (final IOException e) {

          // Any IOException here, including a missing file, is wrapped. The Liberty path therefore
          // never reaches the FileNotFoundException handler below.
          throw new RuntimeException(e);

        } finally {
          if (inputVersionStream != null) {
            // An IOException from close is caught by the outer handler and wrapped.
            inputVersionStream.close();
          }
        }

        actualVersion = inputProperties
          .getProperty("com.ibm.websphere.productVersion");

      } else {

        SAXBuilder builder = XMLParserCache.getSAXBuilder();

        Document doc = builder.build(file);

        Element root = doc.getRootElement();

        if (product.equalsIgnoreCase("WebSphere")) {

          if (root == null) {

            logVersionNotFound(supportedVersion);

            return;

          }
          actualVersion = root.getChildText("version");

        } else {
          // Products other than WebSphere and Liberty, such as Weblogic, are parsed but not
          // version-checked.
          return;
        }
      }

    } catch (JDOMException e) {

      throw new RuntimeException(e);

    } catch (FileNotFoundException e) {

      logUnsupportedVersionWarning(supportedVersion);

      return;

    } catch (IOException e) {

      throw new RuntimeException(e);
    }

    ConfigTestUtilities.logConfigInformation(versionProp, actualVersion);

    // Three levels are compared: major, minor and sub-minor.
    if (!versionSupported(actualVersion, supportedVersion, 3)) {

      logUnsupportedVersionWarning(supportedVersion);
    }
  }

  /**
   * Retrieves information regarding the ant version.
   *
   * @param version The ant version as formatted by ant.
   */
  static void checkAntVersion(final String version) {

    String supportedVersion = null;

    supportedVersion = Configuration.getProperty("version-ant",
      "third_party_tools_version");

    ConfigTestUtilities.logConfigInformation("ant", version);

    // Plain substring test against the whole configured value, so only a single version string is
    // meaningful. For example, "1.10" is found in "Apache Ant(TM) version 1.10.12".
    if (!version.contains(supportedVersion)) {

      logUnsupportedVersionWarning(supportedVersion);
    }
  }

  /**
   * Verifies if the WebLogic JAVA_HOME value matches that in the WebLogic
   * registry file.
   *
   * @param file
   *          filename for the WebLogic registry file.
   * @param checkJavaHomeVariable
   *          JAVA_HOME value to check.
   */
  static void checkWLSJavaHomeAgainstRegistryFile(final String file,
    final String checkJavaHomeVariable) {

    String versionProp = null;
    String product = getJavaProduct();

    // Only WebLogic is checked; HP-UX is skipped
    if (product.equalsIgnoreCase("WebSphere")
      || product.equalsIgnoreCase("DEV")
      || product.equalsIgnoreCase("Liberty")
      || System.getProperty("os.name").trim().contains("HP-UX")) {
      return;
    }

    try {
      String javaHome = checkJavaHomeVariable;

      // Paths are compared with forward slashes only. The JAVA_HOME value must contain at least
      // one separator for the substring below.
      if (javaHome.indexOf("\\") != -1) {
        javaHome = StringUtil.replace(javaHome, "\\", "/");
      }

      // Strip the trailing /bin off the end
      javaHome = javaHome.substring(0, javaHome.lastIndexOf("/"));

      versionProp = "version-" + product.toLowerCase();
      // to replace differences in Operating systems paths
      versionProp = StringUtil.replace(versionProp, "\\", "/");

      SAXBuilder builder = XMLParserCache.getSAXBuilder();

      Document doc = builder.build(file);

      Element root = doc.getRootElement();

      Element element = root.getChild("host");

      // For example, "C:/jdk8/bin" was trimmed to "C:/jdk8", giving the installation name "jdk8".
      String jdkVersion = javaHome.substring(javaHome.lastIndexOf("/") + 1);

      String xpathExpression = "//java-installation[@Name='" + jdkVersion + "']";

      if (element.getChildren("java-installation").size() == 0) {
        // No java installations listed; look up the release level instead
        String supportedVersion = Configuration.getProperty(versionProp,
          "third_party_tools_version");
        String beaLevel = supportedVersion.substring(0,
          supportedVersion.lastIndexOf('.'));

        xpathExpression = "//release[@level='" + beaLevel + "']";

      }

      XPath xpath = XPath.newInstance(xpathExpression);

      Element resultElement = (Element) xpath.selectSingleNode(root);

      if (resultElement == null) {
        logJavaHomeError(javaHome);

        return;
      }

      String weblogicJavaHome = resultElement.getAttributeValue("JavaHome");

      weblogicJavaHome = StringUtil.replace(weblogicJavaHome, "\\", "/");

      ConfigTestUtilities.logConfigInformation(versionProp, weblogicJavaHome);

      // A drive letter that differs only in case is aligned to the registry's letter before
      // comparing. For example, "c:/jdk8" becomes "C:/jdk8".
      String webLogicDrive = weblogicJavaHome.substring(0, 1);
      String javaHomeDrive = javaHome.substring(0, 1);

      if (!webLogicDrive.equals(javaHomeDrive)
        && webLogicDrive.equalsIgnoreCase(javaHomeDrive)) {

        javaHome = webLogicDrive + javaHome.substring(1);
      }

      if (!javaHome.equals(weblogicJavaHome)) {

        logUnsupportedVersionWarning(weblogicJavaHome);
      }

    } catch (JDOMException | IOException e) {

      throw new RuntimeException(e);
    }
  }

  /**
   * Checks the Java version against the versions supported for the
   * application server.
   */
  static void checkJavaVersion() {

    String javaRuntimeVersion = System.getProperty("java.runtime.version");

    ConfigTestUtilities.logConfigInformation("java.runtime.version",
      javaRuntimeVersion);

    String product = getJavaProduct();

    // If this is DEV, skip the version checking
    if (product == "DEV") {
      return;
    }

    String javaVersion = System.getProperty("java.version");

    ConfigTestUtilities.logConfigInformation("java.version", javaVersion);

    // For example, "version-websphere-java.version".
    String prop = "version-" + product.toLowerCase() + "-" + "java.version";

    // Get the supported Java Version
    String supportedVersion = Configuration.getProperty(prop,
      "third_party_tools_version");

    String osName = System.getProperty("os.name").trim();

    if (osName.contains("HP-UX") || osName.contains("AIX")) {

      // On HP-UX and AIX only major and minor are compared.
      if (!versionSupported(javaVersion, supportedVersion, 2)) {

        logUnsupportedVersionWarning(supportedVersion);
      }
    } else

    // compare only minor/sub-minor versions of Java
    if (!versionSupported(javaVersion, supportedVersion,
      ConfigTestConstants.kNumberOfVersionTokens)) {

      logUnsupportedVersionWarning(supportedVersion);
    }
  }

  /**
   * Check the database major and minor version values.
   *
   * @param connection
   *          the non public connection to the database.
   * @throws AppException
   *           if the database version cannot be read.
   */
  static void checkDatabaseVersion(final Connection connection)
    throws AppException {

    final String dbType = Configuration.getDBType();

    int majorVersion;
    int minorVersion;

    try {
      majorVersion = connection.getMetaData().getDatabaseMajorVersion();
      minorVersion = connection.getMetaData().getDatabaseMinorVersion();
    } catch (SQLException e) {
      throw new AppException(
        TOOLS.RUN_ID_DATABASE_ACCESS_ERROR, e);
    }

    String prop = "";
    String supportedVersion = "";

    if (dbType.equalsIgnoreCase("DB2")) {
      prop = "version-DB2";
    } else if (dbType.equalsIgnoreCase("ORA")) {
      // Oracle and z/OS keep a separate supported list for each major version, for example
      // "version-ORA-19".
      prop = "version-ORA-" + majorVersion;
    } else if (dbType.equalsIgnoreCase("ZOS")) {
      prop = "version-ZOS-" + majorVersion;
    } else if (dbType.equalsIgnoreCase("H2")) {
      prop = "version-H2";
    }

    supportedVersion = Configuration.getProperty(prop,
      "third_party_tools_version");

    // For example, "11.5". Supported entries with a third level compare it against 0, so a
    // sub-minor above 0 rejects that entry.
    final String dbVersion = String.valueOf(majorVersion) + "."
      + String.valueOf(minorVersion);

    ConfigTestUtilities.logConfigInformation(prop, dbVersion);

    if (supportedVersion == null) {

      // Don't check
      logUnsupportedVersion(dbVersion);
    } else {

      // compare the database version against the supported versions
      if (!versionSupported(dbVersion, supportedVersion, 4)) {

        logUnsupportedVersionWarning(supportedVersion);
      }
    }
  }

  /**
   * Check for supported java vendor.
   *
   * @throws AppException
   *           if the java vendor is not supported.
   */
  static void checkJavaVendor() throws AppException {

    final String javaVendor = System.getProperty("java.vendor");
    ConfigTestUtilities.logConfigInformation("java.vendor", javaVendor);

    // Exact, case-sensitive match against the accepted vendor names.
    if (!(javaVendor.equals("IBM Corporation")
      || javaVendor.equals("Sun Microsystems Inc.")
      || javaVendor.equals("BEA Systems, Inc.")
      || javaVendor.equals("Hewlett-Packard Co.")
      || javaVendor.equals("Oracle Corporation"))) {
      LocalisableString localisedMessage = new LocalisableString(
        TOOLS.LOG_ID_INF_SUPPORTED_VENDOR);

      // The accepted vendors are logged before the exception so the log shows what would pass.
      localisedMessage.arg("IBM Corporation");
      localisedMessage.arg("Sun Microsystems Inc.");
      localisedMessage.arg("BEA Systems, Inc.");
      localisedMessage.arg("Hewlett-Packard Co.");
      localisedMessage.arg("Oracle Corporation");
      Trace.kToolsLogger.info(localisedMessage.getMessage());

      throw new AppException(
        TOOLS.LOG_ID_ERR_UNSUPPORTED_VENDOR);
    }
  }

  /**
   * Determine if the environment is WebSphere, WebLogic, Liberty, or DEV
   *
   * @return String Java name value or DEV if none.
   */
  static String getJavaProduct() {

    // The result is cached for the life of the class. When no vendor rule matches, the product
    // is DEV, so the version checks are skipped.
    if (stProduct == null) {

      String asVendor = Configuration.getProperty("as.vendor", "AppServer");
      if (asVendor == null) {
        stProduct = "DEV";
      } else if ("IBM Corporation".toLowerCase()
        .indexOf(asVendor.toLowerCase()) >= 0) {
        stProduct = "WebSphere";
      } else if ("BEA Systems, Inc.".toLowerCase()
        .indexOf(asVendor.toLowerCase()) >= 0) {
        // Spelled "Weblogic", so property names derived from it use "weblogic".
        stProduct = "Weblogic";
      } else if ("WLP".equalsIgnoreCase(asVendor)) {
        stProduct = "Liberty";
      } else {
        stProduct = "DEV";
      }
    }

    return stProduct;
  }

  /**
   * Logs an unsupported version warning.
   *
   * @param unSupportedVersion
   *          unsupported version.
   */
  private static void logUnsupportedVersion(final String unSupportedVersion) {

    LocalisableString localisedMessage = new LocalisableString(
      TOOLS.LOG_ID_WARN_UNSUPPORTED_VERSION);

    Trace.kToolsLogger.warn(localisedMessage.getMessage());
  }

  /**
   * Logs warningsFound statement.
   *
   * @param supportedVersion
   *          the version supported. Each supported version is separated by a
   *          comma.
   */
  private static void logUnsupportedVersionWarning(
    final String supportedVersion) {

    LocalisableString localisedMessage = new LocalisableString(
      TOOLS.LOG_ID_WARN_UNSUPPORTED_VERSION);

    Trace.kToolsLogger.warn(localisedMessage.getMessage());

    localisedMessage = new LocalisableString(TOOLS.LOG_ID_INF_SUPPORTED_VERSION);

    localisedMessage.arg(supportedVersion);
    Trace.kToolsLogger.info(localisedMessage.getMessage());

    // Every unsupported-version path except logUnsupportedVersion marks the run as having
    // warnings.
    ConfigTest.setStWarningsFound(true);
  }

  /**
   * Logs a warningsFound statement.
   *
   * @param supportedVersion
   *          the version supported. Each supported version is separated by a
   *          comma.
   */
  private static void logVersionNotFound(final String supportedVersion) {

    LocalisableString localisedMessage = new LocalisableString(
      TOOLS.LOG_ID_WARN_MISSING_VERSION);

    Trace.kToolsLogger.warn(localisedMessage.getMessage());

    localisedMessage = new LocalisableString(TOOLS.LOG_ID_INF_SUPPORTED_VERSION);

    localisedMessage.arg(supportedVersion);
    Trace.kToolsLogger.info(localisedMessage.getMessage());

    ConfigTest.setStWarningsFound(true);
  }

  /**
   * Logs warningsFound statement.
   *
   * @param webLogicJava
   *          the java home directory supported.
   */
  private static void logJavaHomeError(final String webLogicJava) {

    LocalisableString localisedMessage = new LocalisableString(
      TOOLS.LOG_ID_WARN_JAVAHOME_ERROR);

    Trace.kToolsLogger.warn(localisedMessage.getMessage());

    localisedMessage = new LocalisableString(TOOLS.LOG_ID_INF_SUPPORTED_VERSION);

    localisedMessage.arg(webLogicJava);
    Trace.kToolsLogger.info(localisedMessage.getMessage());

    ConfigTest.setStWarningsFound(true);
  }

  /**
   * Logs a token warning. Occurs when tokens, other than the major and minor
   * versions, are not digits.
   */
  private static void logTokenWarning() {

    final LocalisableString localisedMessage = new LocalisableString(
      TOOLS.LOG_ID_WARN_NON_DIGITS_IN_VERSION);

    Trace.kRulesLogger.warn(localisedMessage.getMessage());
    ConfigTest.setStWarningsFound(true);
  }

}
