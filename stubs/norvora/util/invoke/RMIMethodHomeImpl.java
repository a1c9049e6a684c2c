/*
 * Stand-in for the application server's method home served over RMI-IIOP (the
 * server is not part of these tools): it creates method invokers that report
 * each call they receive, so that the test harness runs without the server.
 */
package norvora.util.invoke;

import norvora.util.resources.Trace;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.rmi.PortableRemoteObject;

/**
 * The home of the method invokers, exported over RMI-IIOP when created.
 */
public class RMIMethodHomeImpl extends PortableRemoteObject implements RMIMethodHome {

  /**
   * Creates and exports the home.
   *
   * @throws RemoteException
   *           if it cannot be exported
   */
  public RMIMethodHomeImpl() throws RemoteException {
    super();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Method create() throws RemoteException {
    return new ReportingMethod();
  }

  /**
   * A method invoker that logs each call it receives and returns it as text.
   */
  static final class ReportingMethod extends PortableRemoteObject implements Method {

    /**
     * Creates and exports the invoker.
     *
     * @throws RemoteException
     *           if it cannot be exported
     */
    ReportingMethod() throws RemoteException {
      super();
    }

    /**
     * Reports the call.
     *
     * @param method
     *          the method called
     * @param arguments
     *          its arguments
     * @return the call as text, for example <code>a.b.Intf.method(1, x)</code>
     */
    @Override
    public Object invoke(final String method, final Object[] arguments) {
      final String call = method + "(" + Arrays.stream(arguments).map(String::valueOf)
        .collect(Collectors.joining(", ")) + ")";
      Trace.kTopLevelLogger.info("Method called: " + call);
      return call;
    }
  }
}
