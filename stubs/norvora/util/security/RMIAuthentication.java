/*
 * Stand-in for the application server's sign-in service served over RMI-IIOP
 * (the server is not part of these tools): it checks no password and gives
 * every user a principal of the user's name, so that the test harness runs
 * without the server.
 */
package norvora.util.security;

import norvora.util.resources.Trace;

import com.sun.security.auth.UserPrincipal;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.rmi.PortableRemoteObject;

/**
 * The sign-in, exported over RMI-IIOP when created.
 */
public class RMIAuthentication extends PortableRemoteObject implements Authentication {

  /**
   * Creates and exports the sign-in.
   *
   * @throws RemoteException
   *           if it cannot be exported
   */
  public RMIAuthentication() throws RemoteException {
    super();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Principal login(final String userName, final String encryptedPassword,
    final String extraUIDFlag) {
    return login(userName, encryptedPassword);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Principal login(final String userName, final String encryptedPassword) {
    Trace.kTopLevelLogger.info("Signed in: " + userName);
    return new UserPrincipal(userName);
  }
}
