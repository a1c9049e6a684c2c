package norvora.util.invoke;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The home of the method invoker served over RMI-IIOP.
 */
public interface RMIMethodHome extends Remote {

  /**
   * Creates a method invoker.
   *
   * @return the invoker
   * @throws RemoteException
   *           if the call fails
   */
  Method create() throws RemoteException;
}
