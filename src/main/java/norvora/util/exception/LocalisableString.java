package norvora.util.exception;

import java.util.ArrayList;
import java.util.List;

import norvora.util.message.CatalogueEntry;

/**
 * A catalogue message with its arguments, formatted when its text is asked
 * for.
 */
public class LocalisableString {

  /** The catalogue entry. */
  private final CatalogueEntry entry;

  /** The arguments, in placeholder order. */
  private final List<String> arguments = new ArrayList<String>();

  /**
   * Creates the message of a catalogue entry.
   *
   * @param entry
   *          the catalogue entry
   */
  public LocalisableString(final CatalogueEntry entry) {
    this.entry = entry;
  }

  /**
   * Adds the next argument.
   *
   * @param argument
   *          the argument, used as its text
   * @return this message
   */
  public LocalisableString arg(final Object argument) {
    arguments.add(String.valueOf(argument));
    return this;
  }

  /**
   * Returns the formatted text.
   *
   * @return the entry's text with its arguments filled in
   */
  public String getMessage() {
    return entry.format(arguments.toArray());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return getMessage();
  }
}
