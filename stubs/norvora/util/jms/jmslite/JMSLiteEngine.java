/*
 * Stand-in for the JMSLite engine, the application's light JMS server for
 * tests: it starts an embedded, non-persistent ActiveMQ broker named JMSLite,
 * which clients in the same JVM reach at vm://JMSLite.
 */
package norvora.util.jms.jmslite;

import javax.jms.JMSException;

import org.apache.activemq.broker.BrokerService;

/**
 * Starts the JMS broker.
 */
public final class JMSLiteEngine {

  /**
   * Hidden constructor.
   */
  private JMSLiteEngine() {
  }

  /**
   * Starts the broker; it runs until the JVM ends.
   *
   * @param args
   *          not used, may be null
   * @throws JMSException
   *           if the broker cannot start
   */
  public static void main(final String[] args) throws JMSException {
    final BrokerService broker = new BrokerService();
    broker.setBrokerName("JMSLite");
    broker.setPersistent(false);
    broker.setUseJmx(false);
    try {
      broker.start();
    } catch (final Exception e) {
      final JMSException jmsException = new JMSException(e.toString());
      jmsException.setLinkedException(e);
      throw jmsException;
    }
  }
}
