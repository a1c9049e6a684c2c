/*
 * Stand-in for the SQLJ translator sqlj.tools.Sqlj, which cannot be had here.
 */
package sqlj.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads the <code>#sql { ... } ;</code> clauses of a <code>.sqlj</code> file
 * and writes their SQL, each host expression
 * <code>:(...)</code> turned into <code>?</code> and the INTO list of a
 * SELECT left out, to the profile <code>&lt;name&gt;_SJProfile0.ser</code>
 * beside the file. With <code>-url=</code> it also prepares each statement
 * against that database and prints each failure as
 * <code>&lt;file&gt;:&lt;line&gt;.&lt;column&gt;: Error: &lt;message&gt;</code>.
 * Other options are accepted and ignored; Java code is neither translated nor
 * compiled.
 *
 * <pre>
 * java sqlj.tools.Sqlj &lt;file&gt;.sqlj [-user=..] [-password=..] [-driver=..] [-url=..] [options]
 * </pre>
 */
public final class Sqlj {

  /** A host expression and the character after it. */
  private static final Pattern kHostExpression = Pattern.compile(":\\(.+?\\)([ ,=])");

  /**
   * Hidden constructor.
   */
  private Sqlj() {
  }

  /**
   * Translates a file.
   *
   * @param args
   *          the file and the options
   * @throws Exception
   *           if the file cannot be read or the profile written
   */
  public static void main(final String[] args) throws Exception {
    File source = null;
    String user = "";
    String password = "";
    String url = null;
    for (final String arg : args) {
      if (arg.startsWith("-user=")) {
        user = arg.substring(6);
      } else if (arg.startsWith("-password=")) {
        password = arg.substring(10);
      } else if (arg.startsWith("-driver=")) {
        Class.forName(arg.substring(8));
      } else if (arg.startsWith("-url=")) {
        url = arg.substring(5);
      } else if (!arg.startsWith("-")) {
        source = new File(arg);
      }
    }
    final String text = Files.readString(source.toPath());
    final ArrayList<String> statements = new ArrayList<String>();
    final ArrayList<String> positions = new ArrayList<String>();
    int line = 1;
    int counted = 0;
    for (int at = text.indexOf("#sql"); at >= 0; at = text.indexOf("#sql", at + 1)) {
      final int open = text.indexOf('{', at);
      statements.add(sql(text.substring(open + 1, text.indexOf('}', open))));
      line += text.substring(counted, at).chars().filter(c -> c == '\n').count();
      counted = at;
      positions.add(line + "." + (at - text.lastIndexOf('\n', at)));
    }
    if (url != null) {
      final Connection connection;
      try {
        connection = DriverManager.getConnection(url, user, password);
      } catch (final SQLException e) {
        System.out.println("Error: cannot connect to " + url + ": " + oneLine(e));
        return;
      }
      for (int i = 0; i < statements.size(); i++) {
        try {
          connection.prepareStatement(statements.get(i)).close();
        } catch (final SQLException e) {
          System.out.println(source + ":" + positions.get(i) + ": Error: " + oneLine(e));
        }
      }
      connection.close();
    }
    final String name = source.getName().replaceFirst("\\.sqlj$", "");
    try (ObjectOutputStream profile = new ObjectOutputStream(new FileOutputStream(
      new File(source.getAbsoluteFile().getParentFile(), name + "_SJProfile0.ser")))) {
      profile.writeObject(statements);
    }
  }

  /**
   * Returns the SQL of a clause as the database gets it.
   *
   * @param clause
   *          the text between the braces
   * @return the SQL with ? for each host expression and without an INTO list
   */
  private static String sql(final String clause) {
    String sql = clause.stripLeading();
    final String upper = sql.toUpperCase(Locale.ROOT);
    final int into = upper.indexOf(" INTO ");
    final int from = upper.indexOf(" FROM ", into);
    if (upper.startsWith("SELECT") && into > 0 && from > 0) {
      sql = sql.substring(0, into + 1) + " " + sql.substring(from);
    }
    return kHostExpression.matcher(sql).replaceAll(" ?$1 ").trim();
  }

  /**
   * Returns an exception's message on one line.
   *
   * @param e
   *          the exception
   * @return its message without line breaks
   */
  private static String oneLine(final SQLException e) {
    return e.getMessage().replaceAll("\\s*[\r\n]+\\s*", " ");
  }
}
