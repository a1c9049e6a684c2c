package norvora.util.tools.persistence.generator.exceptioncreators;

import java.text.Format;
import java.text.MessageFormat;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The text of a message in one locale.
 */
final class Locale {

  // _______________________________________________________________________
  // Instance Data

  /**
   * The name of the message.
   */
  private final String messageName;

  /**
   * The locale name, such as <code>en_US</code>.
   */
  private final String name;

  /**
   * The message text.
   */
  private final String messageText;

  // _______________________________________________________________________
  // Methods

  /**
   * Constructor.
   *
   * @param messageName
   *          the name of the message.
   * @param name
   *          the locale name.
   * @param messageText
   *          the message text.
   */
  Locale(final String messageName, final String name, final String messageText) {
    this.messageName = messageName;
    this.name = name;
    this.messageText = messageText;
  }

  /**
   * Returns the message text.
   *
   * @return the message text.
   */
  String getMessageText() {
    return messageText;
  }

  /**
   * Parses the placeholders of the text as {@link MessageFormat} reads them.
   * Every index up to the highest one used gets a placeholder, since the
   * arguments are passed in index order. A text that is no valid message
   * format, or a placeholder with a format type (arguments are formatted as
   * their text), is reported to the handler.
   *
   * @param messageFileContentHandler
   *          the handler to which errors are reported
   * @return the placeholders by index.
   */
  SortedMap<Integer, Placeholder> getPlaceholders(
    final MessageFileContentHandler messageFileContentHandler) {

    final SortedMap<Integer, Placeholder> placeholders = new TreeMap<>();
    try {
      final Format[] formats = new MessageFormat(messageText).getFormatsByArgumentIndex();
      for (int index = 0; index < formats.length; index++) {
        if (formats[index] != null) {
          messageFileContentHandler.addError("Error processing catalog entry '" + messageName
            + "':\nPlaceholder " + index + " for locale " + name + " has a format type; arguments are formatted as text");
        }
        placeholders.put(index, new Placeholder(index));
      }
    } catch (final IllegalArgumentException e) {
      messageFileContentHandler.addError("Error processing catalog entry '" + messageName
        + "':\nText for locale " + name + " is not a valid message format: " + e.getMessage());
    }
    return placeholders;
  }

  /**
   * Returns the locale name.
   *
   * @return the locale name.
   */
  @Override
  public String toString() {
    return name;
  }
}
