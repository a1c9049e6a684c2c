package norvora.util.tools.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Runs a program, waits for it to end and keeps what it wrote to standard
 * output and standard error.
 */
public class Exec {

  /** What the program wrote to standard output. */
  private String stdOut = "";

  /** What the program wrote to standard error. */
  private String stdErr = "";

  /**
   * Runs a program and waits for it to end.
   *
   * @param argv
   *          the program and its arguments
   * @param workDir
   *          the folder the program runs in
   * @throws IOException
   *           if the program cannot be started
   * @throws InterruptedException
   *           if the wait is interrupted
   */
  public void exec(final String[] argv, final File workDir)
    throws IOException, InterruptedException {
    final Process process = new ProcessBuilder(argv).directory(workDir).start();
    process.getOutputStream().close();
    // Standard error is read on its own thread, so that neither pipe fills up and blocks the
    // program.
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    final Thread errReader = new Thread(() -> {
      try {
        process.getErrorStream().transferTo(err);
      } catch (final IOException e) {
        // the stream closed with the program
      }
    });
    errReader.start();
    stdOut = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
    errReader.join();
    process.waitFor();
    stdErr = err.toString(Charset.defaultCharset());
  }

  /**
   * Returns what the program wrote to standard output.
   *
   * @return the text, empty before a run
   */
  public String getStdOutString() {
    return stdOut;
  }

  /**
   * Returns what the program wrote to standard error.
   *
   * @return the text, empty before a run
   */
  public String getStdErrString() {
    return stdErr;
  }
}
