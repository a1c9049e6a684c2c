package norvora.util.test;

import norvora.util.invoke.Method;
import norvora.util.invoke.MethodLocal;
import norvora.util.invoke.RMIMethodHome;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.security.Authentication;

import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.ServiceUnavailableException;
import javax.rmi.PortableRemoteObject;

import junit.framework.TestResult;

/**
 * Abstract class that provides JUnit TestCases with various useful methods for
 * dealing with EJBs.
 *
 */
public abstract class EJBUnitTest extends UnitTest {

  /**
   * Not final because the constructor replaces a null or empty configured host with "localhost".
   */
  private String serverName;

  private final String serverPort = Configuration.getProperty(
    "norvora.server.port", "AppServer");

  /**
   * A null or empty vendor selects the CORBA naming context in setUp and the RMI path in
   * getMethodRemote. "BEA", "IBM" and "WLP" are matched case-insensitively.
   */
  private final String vendor = Configuration.getProperty("norvora.sdejtest.vendor");

  private InitialContext initialContext;

  /**
   * Standard JUnit constructor.
   *
   * @param name The name of the test.
   * @throws RuntimeException Thrown if this method fails for any reason.
   */
  public EJBUnitTest(String name) throws RuntimeException {

    super(name);

    serverName = Configuration.getProperty("norvora.server.host", "AppServer");

    // localhost will be used if the server host is not set.
    if (StringUtil.isNullOrEmpty(serverName)) {

      serverName = "localhost";

    }

  }

  /**
   * Map the input and expected data file names from name of the current test.
   * The input and expected data files are assumed to be found in the
   * "EJBUnitTest" subdirectory of the configured DBUnit data sets directory.
   * You can override this if so desired.
   */
  @Override
  protected void mapFiles() {
    // If nothing defined, assume it all uses the default
    if (StringUtil.isNullOrEmpty(vendor)) {
      super.mapFiles();
    } else {

      // With a vendor set, every test shares one setup file, "run_setup.xml", but each test has
      // its own expected file. A test named testLogin compares against
      // EJBUnitTest/testLogin_expected.xml. The data sets directory is joined with no separator,
      // so it has to end with one.
      setInputFileName(getDBUnitDataSetsDirectory() + "EJBUnitTest"
        + File.separator + "run" + "_setup.xml");
      setExpectedFileName(getDBUnitDataSetsDirectory() + "EJBUnitTest"
        + File.separator + getName() + "_expected.xml");
    }
  }

  /**
   * Hook that allows subclasses to perform any test runs setup. Any and all
   * test methods run would call this. Sets up remote InitialContext.
   *
   * @see norvora.util.test.UnitTest#setUp()
   */
  @Override
  protected void setUp() throws Exception {

    // Any vendor other than these three, or none, falls through to the CORBA naming service.
    if ("BEA".equalsIgnoreCase(vendor)) {
      setUpWLSInitialContext();
    } else if ("IBM".equalsIgnoreCase(vendor)) {

      setUpWASInitialContext();
    } else if ("WLP".equalsIgnoreCase(vendor)) {

      // WLP takes the default environment context. Stub lookups then go through corbaname URLs
      // rather than plain JNDI names.
      initialContext = new InitialContext();
    } else {
      setUpInitialContext();
    }
    // Loads the input data set.
    super.setUp();

  }

  /**
   * @see junit.framework.TestCase#run(junit.framework.TestResult)
   */
  @Override
  public void run(TestResult result) throws RuntimeException {
    // initialise the test time here
    startTest();
    // The start time is recorded before super.run, so it comes before setUp and the test body.
    super.run(result);

  }

  /**
   * @see norvora.util.test.UnitTest#tearDown()
   */
  @Override
  protected void tearDown() throws Exception {
    // Expected data is checked after every test method, whatever the vendor.
    checkExpectedData();
  }

  /**
   * Creates the InitialContext for WebSphere.
   *
   */
  private void setUpWASInitialContext() {

    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY,
      "com.ibm.websphere.naming.WsnInitialContextFactory");
    // The host comes from serverName and the port from norvora.server.port.
    env.put(Context.PROVIDER_URL, "iiop://" + serverName + ":" + serverPort);

    // If creation fails, the error is only logged and initialContext stays unset, so the failure
    // shows up at the first lookup.
    try {

      initialContext = new InitialContext(env);

    } catch (Exception e) {
      Trace.kTopLevelLogger.error(e.getMessage());
      e.printStackTrace(System.out); // debug only

    }
  }

  /**
   * Creates the InitialContext for the CORBA naming service.
   */
  private void setUpInitialContext() {

    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY,
      "org.glassfish.jndi.cosnaming.CNCtxFactory");

    String tnameservPort = Configuration.getProperty("norvora.environment.tnameserv.port");

    if (StringUtil.isNullOrEmpty(tnameservPort)) {
      // Same default port as RMIServer and ServerStartup use. The ports must agree so lookups
      // reach the name service that was started.
      tnameservPort = "1221";
    }

    String provider = "iiop://" + serverName + ":" + tnameservPort;

    env.put(Context.PROVIDER_URL, provider);

    try {

      initialContext = new InitialContext(env);

    } catch (Exception e) {
      Trace.kTopLevelLogger.error(e.getMessage());
      e.printStackTrace(System.out);

    }
  }

  /**
   * Create the context from WebLogic. The initial context for WebLogic is more
   * involved than the others.
   */
  private void setUpWLSInitialContext() {

    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY,
      "weblogic.jndi.WLInitialContextFactory");

    // Unlike the other vendors, the host here is always localhost, not serverName.
    env.put(Context.PROVIDER_URL, "t3://localhost:" + serverPort);

    env.put(Context.SECURITY_PRINCIPAL, "beantester");
    env.put(Context.SECURITY_CREDENTIALS, "password");

    try {

      initialContext = new InitialContext(env);

    } catch (Exception e) {
      Trace.kTopLevelLogger.error(e.getMessage());
      e.printStackTrace(System.out); // debug only

    }
  }

  /**
   * Obtain an EJB stub on a TestModel bean.
   *
   * @param ejbName
   *          The name of the TestModel Bean we want. For example
   *          "COA_LoginEJBTest"
   *
   * @return A remote object looked up from the CORBA naming service.
   */
  protected Object getWLPStubObject(String ejbName) {

    // For ejbName "COA_LoginEJBTest", the path is TestModel/implementation/COA_LoginEJBTest and
    // the interface is norvora.util.testmodel.remote.COA_LoginEJBTest.
    return lookupWLPStub("implementation", ejbName,
      "norvora.util.testmodel.remote." + ejbName);

  }

  /**
   * Obtain a stub from the CORBA Object Registry with all the
   * localhost/127.0.0.1 lookup escalation.
   *
   * @param ejbModuleName
   *          The name of the module of the bean. For example "authentication".
   * @param beanName
   *          The unique name of the requested bean.
   * @param beanInterfaceName
   *          The interface the returned stub(RemoteObject) will claim to
   *          support.
   *
   * @return The requested CORBA object, or null if the lookup failed.
   */
  private Object lookupWLPStub(String ejbModuleName, String beanName,
    String beanInterfaceName) {

    // The corbaname string syntax treats '.' as the id/kind separator, so each dot is escaped.
    // "norvora.util.invoke.Method" becomes "norvora\.util\.invoke\.Method".
    final String escapedInterfaceName = beanInterfaceName.replaceAll("\\.", "\\\\.");

    String path = "TestModel/" + ejbModuleName + "/" + beanName;

    // First try use "localhost"
    String lookupName = "corbaname::localhost:" + serverPort + "#ejb/global"
      + "/" + path + "!" + escapedInterfaceName;

    // Only ServiceUnavailableException moves on to the next host. Any other exception is logged
    // and null is returned at once.
    Object obj = null;

    try {
      obj = this.initialContext.lookup(lookupName);

    } catch (ServiceUnavailableException e) {
      // The first retry is reported only at verbose trace level.
      if (Trace.atLeast(Trace.kTraceVerbose)) {
        Trace.kTopLevelLogger.error("localhost connection failed - retrying "
          + "with 127.0.0.1 ...");
      }
    } catch (Exception e) {

      Trace.kTopLevelLogger.error(e.getMessage());

      return obj;
    }

    // 2nd attempt. User 127.0.0.1 lookup as an escalation
    if (obj == null) {

      try {

        lookupName = "corbaname::127.0.0.1:" + serverPort + "#ejb/global" + "/"
          + path + "!" + escapedInterfaceName;

        obj = this.initialContext.lookup(lookupName);
      } catch (ServiceUnavailableException e) {
        Trace.kTopLevelLogger
          .error("127.0.0.1 connection failed - retrying "
            + "with InetAddress.getLocalHost()");
      } catch (Exception e) {

        Trace.kTopLevelLogger.error(e.getMessage());

        return obj;
      }

    }

    // 3rd attempt. Use the InetAddress.getLocalHost().getHostAddress()
    // as an escalation
    if (obj == null) {

      // A failure of getLocalHost itself lands in the generic branch and returns null.
      try {
        lookupName = "corbaname::"
          + InetAddress.getLocalHost().getHostAddress() + ":" + serverPort
          + "#ejb/global" + "/" + path + "!" + escapedInterfaceName;

        obj = this.initialContext.lookup(lookupName);
      } catch (ServiceUnavailableException e) {

        Trace.kTopLevelLogger.error("ERROR - InetAddress.getLocalHost()" + " "
          + "connection failed.");

        Trace.kTopLevelLogger.error(e.getMessage());

      } catch (Exception e) {

        Trace.kTopLevelLogger.error(e.getMessage());

        return obj;
      }
    }

    // Still null if the third host was also unavailable. Callers receive null rather than an
    // exception.
    return obj;
  }

  /**
   * Helper method. Obtains EJBMethod stub from correctly located server for
   * the norvora.util.invoke.Method interface.
   *
   * norvora.util.invoke.Method.invoke can be used to invoke infrastructure
   * methods. For example:
   * getEJBMethodRemote().invoke("norvora.util.administration
   * .intf.CacheAdmin.reloadCache", new Object[] {});
   *
   * @return Plumbing method object capable of interpreting signature form:
   *         "interface.package.path.InterfaceName.methodName"
   *
   * @throws Exception
   *           .
   */
  protected final Method getEJBMethodRemote() throws Exception {

    // under WLP, get this using corbaname:: lookup
    if ("WLP".equalsIgnoreCase(vendor)) {

      // The result may be null, and the cast lets it through, so WLP callers can get a null
      // Method.
      return (Method) lookupWLPStub("coreinf-ejb", "EJBMethod",
        "norvora.util.invoke.Method");

    }

    // For BEA and IBM, the home found under this name is narrowed and creates the Method.
    return ((RMIMethodHome) PortableRemoteObject.narrow(initialContext.lookup(
      "curamejb/EJBMethodHome"), RMIMethodHome.class)).create();

  }

  /**
   * Helper method. Obtains MethodLocal stub from correctly located server.
   *
   * @return Plumbing method object.
   *
   * @throws Exception
   *           .
   *
   */
  protected final MethodLocal getMethodLocal() throws Exception {

    // This uses the corbaname lookup whatever the vendor, through whatever context setUp created.
    return (MethodLocal) lookupWLPStub("coreinf-ejb", "EJBMethod",
      "norvora.util.invoke.MethodLocal");

  }

  /**
   * Helper method. Obtains MethodRemote stub from correctly located server
   * under supported vendors, or via RMI otherwise.
   *
   * @return Plumbing method object.
   *
   * @throws Exception
   *           .
   *
   */
  protected final Method getMethodRemote() throws Exception {

    // The RMI branch needs RMIServer to have bound NorvoraServerRMIHome in the name service first.
    if ("BEA".equalsIgnoreCase(vendor) || "IBM".equalsIgnoreCase(vendor) ||
      "WLP".equalsIgnoreCase(vendor)) {

      return getEJBMethodRemote();

    } else {
      // Use the RMI server to get the remote interfaces

      RMIMethodHome rmiHome = (RMIMethodHome) PortableRemoteObject.narrow(
        this.initialContext.lookup("NorvoraServerRMIHome"),
        RMIMethodHome.class);

      // Each call creates a new remote Method.
      return rmiHome.create();

    }
  }

  /**
   * Helper method. Obtains LoginRemote stub from correctly located server under
   * supported vendors. Note: EJB only.
   *
   * @return Plumbing method object.
   *
   * @throws Exception
   *           .
   */
  protected final Authentication getLoginRemote() throws Exception {

    if ("WLP".equalsIgnoreCase(vendor)) {

      return getWLPLoginRemote();
    }

    return (Authentication) this.initialContext.lookup("curamejb/LoginHome");

  }

  /**
   * Helper method. Obtains WLPLoginRemote stub from correctly located server.
   *
   * @return Plumbing method object.
   *
   * @throws Exception
   *           .
   */
  protected final Authentication getWLPLoginRemote() throws Exception {

    Object obj = lookupWLPStub("coreinf-ejb", "Login",
      "norvora.util.security.Authentication");

    // Unlike getEJBMethodRemote under WLP, the stub is narrowed before it is returned.
    return (Authentication) PortableRemoteObject.narrow(obj,
      norvora.util.security.Authentication.class);
  }

  /**
   * Convenience method used to reload the security cache without doing
   * any other operations on the server.
   *
   * @throws Exception
   *           norvora.util.invoke.Method.invoke method threw an Exception.
   */
  protected final void reloadSecurityCache() throws Exception {

    Method ejbMethod = getMethodRemote();

    // The operation is named as the interface path followed by the method name, with no arguments.
    ejbMethod.invoke("norvora.util.administration.intf.CacheAdmin.reloadSecurityCache",
      new Object[0]);

    // Wait for the reloaded cache to take effect.
    Thread.sleep(10000);

  }

  /**
   * Getter for property vendor.
   *
   * @return Value of property vendor.
   */
  public String getVendor() {

    return vendor;

  }

  /**
   * Getter for property initialContext.
   *
   * @return Value of property initialContext.
   */
  public InitialContext getInitialContext() {

    // Null if setUp has not run or context creation failed.
    return this.initialContext;

  }

}
