package norvora.util.tools.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The precedence of a server's component folders.
 */
public final class ComponentOrderPrecedence {

  /** The component that every order ends with. */
  private static final String kCore = "core";

  /**
   * Hidden constructor.
   */
  private ComponentOrderPrecedence() {
  }

  /**
   * Returns the existing component folders under
   * <code>&lt;serverDir&gt;/components</code>, highest precedence first: the
   * components in the given order, then <code>core</code> if the order does
   * not name it. Each component comes after its locale folders: for each
   * locale of the list, <code>&lt;component&gt;_&lt;locale&gt;</code>, then,
   * for a locale with a country, <code>&lt;component&gt;_&lt;language&gt;</code>.
   *
   * @param serverDir
   *          the server folder
   * @param componentOrder
   *          the component names, comma-separated
   * @param localeList
   *          the locales, comma-separated, for example <code>en,fr_CA</code>
   * @return the folders in precedence order
   */
  public static List<File> getComponentOrder(final String serverDir,
    final String componentOrder, final String localeList) {

    final File componentsDir = new File(serverDir, "components");
    final List<String> components = new ArrayList<String>();
    for (final String component : componentOrder.split(",")) {
      if (!component.trim().isEmpty()) {
        components.add(component.trim());
      }
    }
    if (!components.contains(kCore)) {
      components.add(kCore);
    }

    final List<File> folders = new ArrayList<File>();
    for (final String component : components) {
      for (final String locale : localeList.split(",")) {
        final String name = locale.trim();
        if (!name.isEmpty()) {
          addIfPresent(folders, new File(componentsDir, component + "_" + name));
          if (name.indexOf('_') > 0) {
            addIfPresent(folders, new File(componentsDir,
              component + "_" + name.substring(0, name.indexOf('_'))));
          }
        }
      }
      addIfPresent(folders, new File(componentsDir, component));
    }
    return folders;
  }

  /**
   * Adds a folder that exists and is not listed yet.
   *
   * @param folders
   *          the list
   * @param folder
   *          the folder
   */
  private static void addIfPresent(final List<File> folders, final File folder) {
    if (folder.isDirectory() && !folders.contains(folder)) {
      folders.add(folder);
    }
  }
}
