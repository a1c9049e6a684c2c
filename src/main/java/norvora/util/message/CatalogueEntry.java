package norvora.util.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * An entry of a message catalogue. A catalogue is an enum of entries whose
 * texts live in a resource bundle of the catalogue's own name, one key per
 * entry, with <code>{0}</code>, <code>{1}</code> ... placeholders.
 */
public interface CatalogueEntry {

  /**
   * Returns the entry's name, its key in the catalogue's bundle.
   *
   * @return the entry's name
   */
  String name();

  /**
   * Formats the entry's text with the given arguments.
   *
   * @param arguments
   *          the arguments, in placeholder order
   * @return the formatted text
   */
  default String format(final Object... arguments) {
    final ResourceBundle bundle = ResourceBundle.getBundle(getClass().getName());
    return MessageFormat.format(bundle.getString(name()), arguments);
  }
}
