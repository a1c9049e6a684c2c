package norvora.util.test;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.spi.NamingManager;

import norvora.util.invoke.RMIMethodHome;
import norvora.util.invoke.RMIMethodHomeImpl;
import norvora.util.transaction.DatabaseConnection;

import org.glassfish.jndi.cosnaming.CNCtxFactory;

/**
 * Tests through the harness, run by {@link ServerStartupTest} in a process
 * namespace of their own: signing in, again after the name service restarts,
 * calling the method invoker between an input and an expected data set, that
 * of a vendor's method home, and an input data set that fails to load.
 */
public class HarnessCase extends EJBUnitTest {

  /**
   * Creates the test.
   *
   * @param name
   *          the test method
   */
  public HarnessCase(final String name) {
    super(name);
  }

  /**
   * Starts the name service, the RMI server and JMSLite, once.
   *
   * @throws Exception
   *           on a failure
   */
  @Override
  protected void setUp() throws Exception {
    ServerStartup.startAll();
    super.setUp();
  }

  /**
   * Signing in gives the user's principal.
   *
   * @throws Exception
   *           on a failure
   */
  public void testLogin() throws Exception {
    assertEquals("admin", new RMILoginUtil().login("admin", "secret").getName());
  }

  /**
   * A stopped name service starts again, with the RMI server's bindings.
   *
   * @throws Exception
   *           on a failure
   */
  public void testRestart() throws Exception {
    ServerStartup.stopNameService();
    ServerStartup.startAll();
    assertEquals("admin", new RMILoginUtil().login("admin", "secret").getName());
  }

  /**
   * The invoker reports the call, which the test adds to the input row.
   *
   * @throws Exception
   *           on a failure
   */
  public void testInvoke() throws Exception {
    final Object call = getMethodRemote().invoke("norvora.sample.intf.Items.count",
      new Object[] {"ITEM", 1});
    assertEquals("norvora.sample.intf.Items.count(ITEM, 1)", call);

    try (Connection connection = DatabaseConnection.getDatabaseConnection();
      PreparedStatement statement = connection.prepareStatement(
        "INSERT INTO ITEM (ID, NAME) VALUES (2, ?)")) {
      statement.setString(1, (String) call);
      statement.executeUpdate();
    }
  }

  /**
   * With the vendor IBM, the method home found in the vendor's naming, here a
   * context that finds it under any name, creates the invoker.
   *
   * @throws Exception
   *           on a failure
   */
  public void testVendorMethodHome() throws Exception {
    final RMIMethodHome home = new RMIMethodHomeImpl();
    NamingManager.setInitialContextFactoryBuilder(env -> env.get(Context.INITIAL_CONTEXT_FACTORY)
      .equals(CNCtxFactory.class.getName()) ? new CNCtxFactory() : e -> new InitialContext(true) {
        @Override
        public Object lookup(final String name) {
          return home;
        }
      });
    System.setProperty("norvora.sdejtest.vendor", "IBM");
    final HarnessCase test = new HarnessCase("testVendorMethodHome");
    System.clearProperty("norvora.sdejtest.vendor");
    test.setUp();
    assertEquals("a.B.c()", test.getMethodRemote().invoke("a.B.c", new Object[0]));
  }

  /**
   * Its input data set names a table that the database lacks, which is this
   * test's error.
   */
  public void testMissingTable() {
  }
}
