/*
 * Publishes two remote server objects in a CORBA name service on localhost. main first logs a
 * warning if Date or DateTime has been overridden. It then builds naming properties from the
 * configured name-service port, binds an RMIMethodHomeImpl and an RMIAuthentication under fixed
 * names, and closes the context.
 */
package norvora.util.test;

import norvora.util.invoke.RMIMethodHomeImpl;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.security.RMIAuthentication;
import norvora.util.type.Date;
import norvora.util.type.DateTime;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class implements a very simple RMI server. It is shared by several parts
 * of the test code.
 *
 */
public final class RMIServer {

  /**
   * RMILoginUtil looks up this same literal name to reach the authentication object.
   */
  public static final String kAuthenticationName = "NorvoraRMIAuthentication";

  private RMIServer() {
  }

  public static void main(String[] args) throws NamingException,
      RemoteException {
    // Start the server, quite simple at the moment
    Trace.kTopLevelLogger.info("Server started.");
    if (Date.hasBeenOverridden()) {
      Trace.kTopLevelLogger.debug("WARNING! Date overridden to "
          + Date.getCurrentDate());
    }

    if (DateTime.hasBeenOverridden()) {
      Trace.kTopLevelLogger.debug("WARNING! DateTime overridden to "
          + DateTime.getCurrentDateTime());
    }

    Properties props = new Properties();
    props.put("java.naming.factory.initial", "org.glassfish.jndi.cosnaming.CNCtxFactory");

    String tnameservPort = Configuration.getProperty("norvora.environment.tnameserv.port");

    if (StringUtil.isNullOrEmpty(tnameservPort)) {
      // default port of the name service
      tnameservPort = "1221";
    }

    props.put("java.naming.provider.url", "iiop://localhost:" + tnameservPort);

    // Create an initial context
    Context initialNamingContext = new InitialContext(props);

    RMIMethodHomeImpl home = new RMIMethodHomeImpl();

    // rebind replaces any existing binding, so running main again does not fail on a name that is
    // already bound; EJBUnitTest.getMethodRemote looks up this name.
    initialNamingContext.rebind("NorvoraServerRMIHome", home);

    RMIAuthentication serverAuthentication = new RMIAuthentication();
    initialNamingContext.rebind(kAuthenticationName, serverAuthentication);

    initialNamingContext.close();
  }
}
