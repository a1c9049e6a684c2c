package norvora.util.test;

import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.security.Authentication;
import norvora.util.security.EncryptionAdmin;

import java.security.Principal;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * This modest little class, with help from other bits of this package, allows
 * client code to logn when using RMI.
 *
 */
public class RMILoginUtil {
  /**
   * Set only after a lookup succeeds. A failed lookup leaves it null, so the next login tries
   * again.
   */
  private Authentication authentication;

  public RMILoginUtil() {
  }

  public Principal login(String userName, String password, String extraUIDFlag) throws Exception {
    // The password is encrypted on the client, so only the encrypted form is passed to the server.
    String encryptedPassword = EncryptionAdmin.encryptPassword(password);
    return getAuthentication().login(userName, encryptedPassword, extraUIDFlag);
  }

  public Principal login(String userName, String password) throws Exception {
    String encryptedPassword = EncryptionAdmin.encryptPassword(password);
    return getAuthentication().login(userName, encryptedPassword);
  }

  private Authentication getAuthentication() throws Exception {
    if (authentication == null) {
      String tnameservPort = Configuration.getProperty("norvora.environment.tnameserv.port");

      if(StringUtil.isNullOrEmpty(tnameservPort)) {
        // default port of the name service
        tnameservPort = "1221";
      }

      // Specify the naming service host and port
      String provider = ("iiop://localhost:" + tnameservPort);

      // Set config for naming server provider.
      Properties properties = new Properties();
      properties.put(Context.PROVIDER_URL, provider);
      properties.put(Context.INITIAL_CONTEXT_FACTORY,
        "org.glassfish.jndi.cosnaming.CNCtxFactory");
      // The host is always localhost and the port defaults to 1221, matching RMIServer. The name
      // looked up below must equal RMIServer.kAuthenticationName.
      Context context = new InitialContext(properties);

      // Lookup the one remote authentication object we need.
      Object authenticationObj = context.lookup("NorvoraRMIAuthentication");

      // Cast to the Authentication interface.
      // Also allows for the fact that the authentication object is on a
      // remote server.
      authentication = (Authentication) PortableRemoteObject.
      narrow(authenticationObj, Authentication.class);
    }
    return authentication;
  }
}
