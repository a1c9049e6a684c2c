package norvora.util.resources;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The settings. A setting comes from the Java system properties first, then
 * from the properties file named by the system property
 * <code>norvora.properties</code>; with no such file, from the system
 * properties only. A named source is the file <code>&lt;source&gt;.properties</code>
 * in the folder of that file.
 */
public final class Configuration {

  /** The system property naming the settings file. */
  private static final String kSettingsFileProperty = "norvora.properties";

  /** The setting of the database type. */
  private static final String kDBTypeProperty = "norvora.db.type";

  /**
   * Hidden constructor.
   */
  private Configuration() {
  }

  /**
   * Returns a setting.
   *
   * @param key
   *          the setting's name
   * @return its value, or null if unset
   */
  public static String getProperty(final String key) {
    final String value = System.getProperty(key);
    if (value != null) {
      return value;
    }
    final String settingsFile = System.getProperty(kSettingsFileProperty);
    return settingsFile == null ? null : load(new File(settingsFile)).getProperty(key);
  }

  /**
   * Returns a setting of a named source.
   *
   * @param key
   *          the setting's name
   * @param source
   *          the source, read from <code>&lt;source&gt;.properties</code>
   *          beside the settings file
   * @return its value, or null if unset
   */
  public static String getProperty(final String key, final String source) {
    final String settingsFile = System.getProperty(kSettingsFileProperty);
    if (settingsFile == null) {
      return null;
    }
    final File folder = new File(settingsFile).getAbsoluteFile().getParentFile();
    return load(new File(folder, source + ".properties")).getProperty(key);
  }

  /**
   * Returns a setting that does not change while the program runs.
   *
   * @param key
   *          the setting's name
   * @return its value, or null if unset
   */
  public static String getStaticProperty(final String key) {
    return getProperty(key);
  }

  /**
   * Returns the database type, the setting <code>norvora.db.type</code>.
   *
   * @return the database type, for example H2, DB2, ORA or ZOS
   */
  public static String getDBType() {
    return getProperty(kDBTypeProperty);
  }

  /**
   * Returns a boolean setting, false when unset.
   *
   * @param key
   *          the setting's name
   * @return true if the setting is "true", ignoring case
   */
  public static boolean getBooleanProperty(final String key) {
    return getBooleanProperty(key, false);
  }

  /**
   * Returns a boolean setting.
   *
   * @param key
   *          the setting's name
   * @param defaultValue
   *          the value when unset
   * @return true if the setting is "true", ignoring case
   */
  public static boolean getBooleanProperty(final String key, final boolean defaultValue) {
    final String value = getProperty(key);
    return value == null ? defaultValue : "true".equalsIgnoreCase(value.trim());
  }

  /**
   * Sets a setting for the rest of the run.
   *
   * @param key
   *          the setting's name
   * @param value
   *          its value
   */
  public static void setProperty(final String key, final String value) {
    System.setProperty(key, value);
  }

  /**
   * Sets one property of a properties file, keeping its other lines.
   *
   * @param fileName
   *          the properties file; created if missing
   * @param name
   *          the property's name
   * @param comment
   *          a comment written above the property when it is added, or null
   * @param value
   *          the property's new value
   * @throws IOException
   *           if the file cannot be read or written
   */
  public static void updateProperty(final String fileName, final String name,
    final String comment, final String value) throws IOException {

    final File file = new File(fileName);
    final List<String> lines = file.exists()
      ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
      : new ArrayList<String>();
    final String line = name + "=" + value.replace("\\", "\\\\");

    boolean found = false;
    for (int i = 0; i < lines.size(); i++) {
      final String text = lines.get(i).trim();
      if (text.startsWith(name)
        && text.substring(name.length()).trim().matches("[=:].*")) {
        lines.set(i, line);
        found = true;
      }
    }
    if (!found) {
      if (comment != null) {
        lines.add("# " + comment);
      }
      lines.add(line);
    }
    Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
  }

  /**
   * Reads a properties file.
   *
   * @param file
   *          the file
   * @return its properties; none if the file is missing
   */
  private static Properties load(final File file) {
    final Properties properties = new Properties();
    if (file.isFile()) {
      try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
        properties.load(reader);
      } catch (final IOException e) {
        throw new IllegalStateException("Cannot read " + file, e);
      }
    }
    return properties;
  }
}
