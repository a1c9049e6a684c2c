package norvora.util.tools.configtest;

/**
 * Holds private constants for the class ConfigTest.java
 *
 */
interface ConfigTestConstants {

  // _______________________________________________________________________
  // Constants
  /** Java vendor string **/
  public static final String kJavaVendorIBM = "IBM Corporation";

  /** Java vendor string **/
  public static final String kJavaVendorSUN = "Sun Microsystems Inc.";

  /** Java vendor string **/
  public static final String kJavaVendorHP = "Hewlett-Packard Co.";

  /** Java vendor string **/
  public static final String kJavaVendorBEA = "BEA Systems, Inc.";

  /** Java vendor string **/
  public static final String kJavaVendorOracle = "Oracle Corporation";

  /** Dimension of java version **/
  public static final int kNumberOfVersionTokens = 4;

  /**
   * Version token from which a higher version is allowed
   */
  public static final int kAllowHigherVersionFromToken = 2;

  /** Java version property **/
  public static final String kJavaRuntimeVersion =
    "java.runtime.version";

  /** Java version property **/
  public static final String kJavaVersion = "java.version";

  /** Java vendor property **/
  public static final String kJavaVendor = "java.vendor";

  /** Java classpath property **/
  public static final String kJavaClassPath = "java.class.path";

  /** Java home property */
  public static final String kJavaHome = "java.home";

  /** OS Name property */
  public static final String kOsName = "os.name";

  /** AIX OS name */
  public static final String kAIX = "AIX";

  /** HPUX OS name */
  public static final String kHPUX = "HP-UX";

  /** Server directory property */
  public static final String kServerDir = "server.dir";

  /** File containing the App Server vendor **/
  public static final String kAppServerFile = "AppServer";

  /** File containing version data for jars **/
  public static final String kJarVersionFile = "third_party_version";

  /** File containing version data for tools **/
  public static final String kToolVersionFile = "third_party_tools_version";

  /** Vendor entry **/
  public static final String kVendorEntry = "as.vendor";

  /** Was constant denoting options from version file **/
  public static final String kWas = "WebSphere";

  /** Liberty **/
  public static final String kLiberty = "Liberty";
  
  /** Weblogic constant denoting options from version file **/
  public static final String kWeblogic = "Weblogic";

  /** Dev constant denoting options from version file **/
  public static final String kDev = "DEV";

  /** Version string **/
  public static final String kVersion = "version";

  /** Level string **/
  public static final String kLevel = "level";

  /** Entry to locate the Ant Version **/
  public static final String kAntEntry = "ant";

  /** Used to locate oracle version **/
  public static final String kTokenForLocatingOraVersion = "Release";

  /** Page size for DB2 BuffPool **/
  public static final int kDb2BufferpoolPageSize = 32768;

  /** Size for DB2 Buffer Pool */
  public static final int kDb2BufferpoolSize = 50;

  /** Name for this BuffPool */
  public static final String kDb2NorvoraBufferpoolName = "HIGHMEM";

  /** Table Space */
  public static final String kDb2NorvoraTableSpaceName = "NORVORA_L";

  /** Table Space */
  public static final String kDb2NorvoraTempTableSpaceName = "NORVORA_T";

  /** for query that returns the BP pagesize */
  public static final String kPageSizeName = "pagesize";

  /** for query that returns the BP size */
  public static final String kSizeName = "size";

  /** for query that returns the tablespace */
  public static final String kTblSpName = "tablespace";

  /** The string length of an Oracle version */
  public static final int kLengthOfOraVersion = 10;

  /** The z/OS name */
  public static final String kZosName = "z/OS";

}
