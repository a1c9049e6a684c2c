package norvora.util.common.util.deprecation;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import norvora.util.resources.Configuration;

/**
 * The deprecation information that the client build writes. For UIM pages it
 * is a properties file (UTF-8) whose keys are the ids of the deprecated pages
 * and whose values are their deprecation messages; the setting
 * <code>norvora.deprecation.uim.file</code> names it.
 */
public final class DeprecationUtils {

  /** The setting naming the UIM deprecation file. */
  private static final String kUIMDeprecationFileProperty = "norvora.deprecation.uim.file";

  /**
   * Hidden constructor.
   */
  private DeprecationUtils() {
  }

  /**
   * Returns the deprecation details of a UIM page.
   *
   * @param pageId
   *          the page id
   * @return the page's deprecation details
   * @throws DeprecationException
   *           if there is no UIM deprecation file
   */
  public static DeprecationDetails getUIMDeprecationDetails(final String pageId)
    throws DeprecationException {

    final String fileName = Configuration.getProperty(kUIMDeprecationFileProperty);
    final File file = new File(fileName == null ? "" : fileName);
    if (!file.isFile()) {
      throw new DeprecationException("No UIM deprecation file '" + file
        + "' (setting " + kUIMDeprecationFileProperty + ")", null);
    }
    final Properties deprecatedPages = new Properties();
    try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      deprecatedPages.load(reader);
    } catch (final IOException e) {
      throw new DeprecationException("Cannot read " + file, e);
    }
    return new DeprecationDetails(deprecatedPages.getProperty(pageId));
  }
}
