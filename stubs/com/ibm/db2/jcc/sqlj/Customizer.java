/*
 * Stand-in for DB2's SQLJ customizer com.ibm.db2.jcc.sqlj.Customizer, which
 * cannot be had here.
 */
package com.ibm.db2.jcc.sqlj;

import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * Loads a profile written by the SQLJ translator from the class path and
 * prepares each of its statements against the database at <code>-url</code>
 * (online check). Each statement that fails, or that cannot be checked
 * because the database cannot be reached, is printed as:
 *
 * <pre>
 * Error: Failed to online-check the following statement:
 * Error:                          &lt;statement, from column 33&gt;
 * Error:                &lt;message, from column 23&gt;
 * Error:                SQLSTATE &lt;state&gt;, error code &lt;code&gt;
 * </pre>
 *
 * Nothing is bound; <code>-automaticbind</code> and other options are
 * ignored.
 *
 * <pre>
 * java com.ibm.db2.jcc.sqlj.Customizer -user &lt;user&gt; -password &lt;password&gt; -url &lt;url&gt; [-automaticbind NO] &lt;profile&gt;
 * </pre>
 */
public final class Customizer {

  /**
   * Hidden constructor.
   */
  private Customizer() {
  }

  /**
   * Checks the statements of a profile.
   *
   * @param args
   *          the options and the profile's name
   * @throws Exception
   *           if the profile cannot be read
   */
  @SuppressWarnings("unchecked")
  public static void main(final String[] args) throws Exception {
    String user = "";
    String password = "";
    String url = null;
    String profile = null;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-user")) {
        user = args[++i];
      } else if (args[i].equals("-password")) {
        password = args[++i];
      } else if (args[i].equals("-url")) {
        url = args[++i];
      } else if (args[i].startsWith("-")) {
        i++;
      } else {
        profile = args[i];
      }
    }
    final List<String> statements;
    try (ObjectInputStream in = new ObjectInputStream(
      ClassLoader.getSystemResourceAsStream(profile))) {
      statements = (List<String>) in.readObject();
    }
    Connection connection = null;
    SQLException connectionError = null;
    try {
      connection = DriverManager.getConnection(url, user, password);
    } catch (final SQLException e) {
      connectionError = e;
    }
    int failed = 0;
    for (final String sql : statements) {
      SQLException error = connectionError;
      if (connection != null) {
        try {
          connection.prepareStatement(sql).close();
        } catch (final SQLException e) {
          error = e;
        }
      }
      if (error != null) {
        failed++;
        System.out.println("Error: Failed to online-check the following statement:");
        System.out.println(String.format("%-32s%s", "Error:", sql));
        System.out.println(String.format("%-22s%s", "Error:",
          error.getMessage().replaceAll("\\s*[\r\n]+\\s*", " ")));
        System.out.println(String.format("%-22sSQLSTATE %s, error code %d", "Error:",
          error.getSQLState(), error.getErrorCode()));
      }
    }
    if (connection != null) {
      connection.close();
    }
    System.out.println(profile + ": " + statements.size() + " statements checked online, "
      + failed + " failed.");
  }
}
