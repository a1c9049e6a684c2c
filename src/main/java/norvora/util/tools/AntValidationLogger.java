package norvora.util.tools;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.NoBannerLogger;

/**
 * Extend the Ant no-banner logger so that only blank lines are produced when
 * the build finishes.
 */
public class AntValidationLogger extends NoBannerLogger {

  /** {@inheritDoc} */
  public void buildFinished(final BuildEvent event) {
    // super is not called, so the usual build-finished output is replaced by two line separators.
    final StringBuffer message = new StringBuffer();
    message.append(System.lineSeparator());
    message.append(System.lineSeparator());
    out.print(message.toString());
  }
}
