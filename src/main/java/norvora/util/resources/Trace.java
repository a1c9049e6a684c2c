package norvora.util.resources;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The loggers of the tools. Unless a log4j configuration says otherwise,
 * messages of level INFO and above go to the console.
 */
public final class Trace {

  static {
    final Logger root = Logger.getRootLogger();
    if (!root.getAllAppenders().hasMoreElements()) {
      root.addAppender(new ConsoleAppender(new PatternLayout("%-5p %m%n")));
      root.setLevel(Level.INFO);
    }
  }

  /** The logger of the tools. */
  public static final Logger kToolsLogger = Logger.getLogger("norvora.tools");

  /** The top-level logger. */
  public static final Logger kTopLevelLogger = Logger.getLogger("norvora");

  /** The logger of rules and checks. */
  public static final Logger kRulesLogger = Logger.getLogger("norvora.rules");

  /**
   * Hidden constructor.
   */
  private Trace() {
  }
}
