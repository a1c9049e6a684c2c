package norvora.util.test;

import norvora.util.jms.jmslite.JMSLiteEngine;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Utility class offering static methods to start relevant servers for test
 * configuration.
 *
 *
 * Under normal circumstances the only method that will ever be required is
 * ServerStartup.startAll.
 *
 */
public final class ServerStartup {

  private static final String kTnameServLocation = "/bin/tnameserv";

  private static final String kTnameServArguments = "-ORBInitialPort";

  private static final String kTnameServKillCommand = "taskkill /IM tnameserv.exe /F";

  private ServerStartup() {
  }

  /**
   * Set once a server is started. stopNameService clears it and the RMI server's, so that the
   * next start runs them again.
   */
  private static Thread stNamingServiceThread;

  private static Thread stRMIServerThread;

  private static Thread stJMSLiteEngineThread;

  private static Process stTnameProcess;

  /**
   * Method to start all necessary servers. This will start the naming server,
   * the rmi server and the JMSLite Engine.
   */
  public static void startAll() {

    // The name service starts first because the RMI server binds its objects into it. Each start
    // waits 10 seconds.
    startNameService();

    startRMIServer();

    startJMSLite();

  }

  /**
   * Method to start the rmi server. If it happens to be started then it will
   * not be re-started. You can use this method if your test case only requires
   * this server
   *
   */
  public static void startRMIServer() {
    stRMIServerThread = startThread(new RMIServerThread(), stRMIServerThread);
  }

  /**
   * Method to start the naming service. If it happens to be started then it
   * will not be re-started. You can use this method if your test case only
   * requires this server.
   */
  public static void startNameService() {

    stNamingServiceThread = startThread(new NamingServiceThread(),
      stNamingServiceThread);
  }

  /**
   * Method to stop the naming service. If it happens to be started then it will
   * be stopped. If it is not started then nothing will happen. This method will
   * return immediately. This method should be called when a test completes to
   * kill the process forked when the startNameService method is called.
   */
  public static void stopNameService() {
    if (stTnameProcess != null) {
      stTnameProcess.destroy();
      // The RMI server's bindings go with the name service, so both start again.
      stNamingServiceThread = null;
      stRMIServerThread = null;
    }
  }

  /**
   * Method to start the JMSLite Engine. If it happens to be started then it will
   * not be re-started. You can use this method if your test case only
   * requires this server.
   */
  public static void startJMSLite() {

    stJMSLiteEngineThread = startThread(new JMSLiteEngineThread(),
      stJMSLiteEngineThread);
  }

  /**
   * Thread class used to wrap the naming service server. This contains the arguments
   * that are used by the OS to start the naming service. When the thread executes
   * the naming service is started
   *
   */
  static final class NamingServiceThread implements Runnable {

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {

      Runtime rt = Runtime.getRuntime();

      BufferedReader bufferedreader = null;

      try {
        String port = Configuration.getProperty("norvora.environment.tnameserv.port");

        if (StringUtil.isNullOrEmpty(port)) {
          port = "1221";
        }
        // With java.home "/opt/jdk/jre" and no port set, this gives "/opt/jdk/jre/bin/tnameserv",
        // "-ORBInitialPort", "1221". java.home is read through Configuration.
        String[] execCommand = {Configuration.getProperty("java.home")
            + kTnameServLocation, kTnameServArguments, port};
        //For Unix
        String command = "killall tnameserv";
        // For Windows
        if (System.getProperty("os.name").startsWith("Windows")) {
          command = kTnameServKillCommand;
        }
        // Every tnameserv on the machine is killed first so the new one can take the port.
        Process killCommand = rt.exec(command);
        try {
          killCommand.waitFor();

          // Give the os a little time to free itself up.
          Thread.sleep(1000);

        } catch (InterruptedException e2) {
          // An interrupt ends only this thread, as a RuntimeException.
          throw new RuntimeException(e2);
        }

        setTnameProcess(rt.exec(execCommand));

        InputStream inputstream = getTnameProcess()
            .getInputStream();

        InputStreamReader inputstreamreader = new InputStreamReader(inputstream, "UTF-8");

        bufferedreader = new BufferedReader(inputstreamreader);

        String outputLine;

        // Echo the naming service output to the console.
        while ((outputLine = bufferedreader.readLine()) != null) {
          System.out.println(outputLine);
        }

      } catch (IOException ie) {

        throw new RuntimeException(ie);

      } finally {

        try {

          if (bufferedreader != null) {

            bufferedreader.close();
          }

        } catch (IOException ie) {

          throw new RuntimeException(ie);
        }
      }
    }
  }

  /**
   * Thread class used to wrap the RMI server. This will just call the normal
   * static method that starts the RMI server.
   *
   */
  static final class RMIServerThread implements Runnable {
    @Override
    public void run() {

      try {

        // A null argument array is passed, and RMIServer.main does not read its arguments.
        RMIServer.main(null);

      } catch (NamingException ne) {

        throw new RuntimeException(ne);

      } catch (RemoteException re) {

        throw new RuntimeException(re);

      }
    }
  }

  /**
   * Thread class used to wrap the JMSLite Engine server. This will just call the normal
   * static method that starts the JMSLite Engine.
   *
   */
  static final class JMSLiteEngineThread implements Runnable {
    @Override
    public void run() {

      try {

        JMSLiteEngine.main(null);

      } catch (JMSException jmse) {

        throw new RuntimeException(jmse);
      }
    }
  }

  /**
   * Starts the given runnable in a new thread unless a thread is already cached.
   *
   * @param threadClass the runnable to start
   * @param cachedThread the previously started thread, or null
   * @return the cached thread, or the newly started one
   */
  private static synchronized Thread startThread(Runnable threadClass,
      Thread cachedThread) {

    // Only null is checked, so a thread that has finished or died still counts as started.
    if (cachedThread != null) {
      // Already fired up
      return cachedThread;

    } else {

      Thread newCachedThread = new Thread(threadClass);

      newCachedThread.start();

      // we should really wait until the server is up by looking
      // back in its error stream to see if it is published. for now
      // just go to sleep for a few seconds.
      try {

        // A fixed 10-second wait. An interrupt cuts it short and is dropped.
        Thread.sleep(10000);

      } catch (InterruptedException e) {

        // Ignored.
      }

      return newCachedThread;
    }
  }

  /**
   * A method to return the Tname Process.
   * @return the TnameProcess
   */
  static Process getTnameProcess() {
    return stTnameProcess;
  }

  /**
   * A method to set the Tname Process.
   * @param nameProcess the nameProcess to set
   */
  static void setTnameProcess(Process nameProcess) {
    ServerStartup.stTnameProcess = nameProcess;
  }

}
