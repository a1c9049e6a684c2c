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

  /** The verbose trace level. */
  public static final Level kTraceVerbose = Level.DEBUG;

  /**
   * Hidden constructor.
   */
  private Trace() {
  }

  /**
   * Tells whether tracing is at least as detailed as the given level.
   *
   * @param level
   *          the level, for example {@link #kTraceVerbose}
   * @return true if the top-level logger logs messages of that level
   */
  public static boolean atLeast(final Level level) {
    return kTopLevelLogger.isEnabledFor(level);
  }
}
