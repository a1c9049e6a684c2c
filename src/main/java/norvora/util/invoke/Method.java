package norvora.util.invoke;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote method invoker of the server: calls a server method named by
 * its interface and method, for example
 * <code>invoke("norvora.util.administration.intf.CacheAdmin.reloadCache", new Object[0])</code>.
 */
public interface Method extends Remote {

  /**
   * Calls a server method.
   *
   * @param method
   *          the method, as <code>&lt;package&gt;.&lt;Interface&gt;.&lt;method&gt;</code>
   * @param arguments
   *          its arguments
   * @return its result
   * @throws RemoteException
   *           if the call fails
   */
  Object invoke(String method, Object[] arguments) throws RemoteException;
}
