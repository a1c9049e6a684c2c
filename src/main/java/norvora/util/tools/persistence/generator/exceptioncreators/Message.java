package norvora.util.tools.persistence.generator.exceptioncreators;

import norvora.util.exception.AppException;
import norvora.util.tools.persistence.generator.common.OutputFileWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * A message with a single catalog ID.
 *
 */
class Message {

  // _______________________________________________________________________
  // Instance Data

  /**
   * The full java name of the message class.
   */
  private final String messageClassFullName;

  /**
   * The local name of the message.
   */
  private final String messageName;

  /**
   * Flag indicating if the message has been removed.
   */
  private final boolean removed;

  /**
   * The deprecation message or null if no deprecation is required.
   */
  private final String deprecationMessage;

  /**
   * The list of locales for this message.
   */
  private final List<Locale> locales = new ArrayList<>();

  // _______________________________________________________________________
  // Methods

  /**
   * Constructor.
   *
   * @param messageClassFullName
   *          the package qualified message class name.
   * @param messageName
   *          the name of the message.
   * @param removed
   *          removed flag.
   * @param deprecationMessage
   *          the deprecation message.
   */
  public Message(final String messageClassFullName, final String messageName,
    final boolean removed, final String deprecationMessage) {
    this.messageClassFullName = messageClassFullName;
    this.messageName = messageName;
    this.removed = removed;
    this.deprecationMessage = deprecationMessage;
  }

  /**
   * Add a locale to the message.
   *
   * @param locale
   *          the locale.
   */
  public void addLocale(final Locale locale) {
    locales.add(locale);
  }

  /**
   * Recursively generate all combinations of typed arguments.
   *
   * @param writer
   *          the output writer
   * @param placeholders
   *          the list of parameter place holders.
   * @param currentClasses
   *          the current class descriptors array.
   * @throws IOException
   *           an IO error occurred while writing the code.
   */
  private void generateOverloads(final OutputFileWriter writer, final List<Placeholder> placeholders,
    final List<Class<?>> currentClasses) throws IOException {

    // Each level fixes the class of one more placeholder. Once every placeholder has a class, one
    // overload is emitted.
    final int numClasses = currentClasses.size();

    // Overloads = product of class counts per placeholder. Example: counts 3 and 2 give 6
    // overloads. No placeholders give exactly one no-argument overload, and a placeholder with no
    // classes gives none.
    if (numClasses >= placeholders.size()) {

      // Generate an overload

      // Javadoc
      writer.write("  /**\n");
      writer.write(
        "   * Constructs an {@link " + AppException.class.getName() + "} for the message catalog entry {@link "
          + messageClassFullName + "#" + messageName + "}.\n");
      writer.write("   *\n");

      for (Locale locale : locales) {
        writer.write("   * " + locale.toString() + " = " + locale.getMessageText() + " \n");
      }
      writer.write("   *\n");

      for (Placeholder placeholder : placeholders) {
        writer.write("   * @param " + placeholder.getArgumentName() + " " + placeholder.getPlaceholderName() + "\n");
      }
      writer.write("   *\n");
      writer.write("   * @return an exception containing the specified argument value(s)\n");
      if (deprecationMessage != null) {
        writer.write("   *\n");
        writer.write("   * @deprecated " + deprecationMessage + "\n");
      }
      writer.write("   */\n");

      // Start of method
      if (deprecationMessage != null) {
        // The annotation is emitted only when a deprecation message exists, matching the
        // @deprecated Javadoc tag above.
        writer.write("   @Deprecated\n");
      }
      writer.write("  public static " + AppException.class.getName() + " " + messageName + "(");
      boolean first = true;

      int index = 0;
      for (Placeholder placeholder : placeholders) {
        if (first) {
          first = false;
        } else {
          writer.write(", ");
        }
        // Classes pair with placeholders by position, so both lists must stay in the same order.
        writer.write("final " + currentClasses.get(index).getName() + " " + placeholder.getArgumentName());
        index++;
      }

      writer.write("){\n");

      writer.write(
        "    return new " + AppException.class.getName() + "(" + messageClassFullName + "." + messageName + ")");

      for (Placeholder placeholder : placeholders) {
        // Arguments are passed in placeholder order, which is ascending placeholder key.
        writer.write(".arg(" + placeholder.getArgumentName() + ")");
      }
      writer.write(";\n");
      writer.write("  }\n\n");

    } else {

      // We need additional classes
      Placeholder placeholder = placeholders.get(numClasses);

      Class<?>[] argClasses = placeholder.getMessageArgClasses();

      for (Class<?> clazz : argClasses) {
        // Each branch gets its own copy so sibling branches do not see each other's additions.
        List<Class<?>> nextClasses = new ArrayList<>(currentClasses);
        nextClasses.add(clazz);
        generateOverloads(writer, placeholders, nextClasses);
      }
    }
  }

  /**
   * Generate code for the message.
   *
   * @param writer
   *          the output writer
   * @param messageFileContentHandler
   *          the handler to which placeholder errors are reported
   * @throws IOException
   *           an IO error has occurred writing the generated code.
   */
  public void write(final OutputFileWriter writer, final MessageFileContentHandler messageFileContentHandler)
    throws IOException {

    // A message with no locales, or one marked removed, generates no code.
    if (locales.size() == 0) {
      return;
    }

    if (removed) {
      return;
    }

    // The first locale is the reference for placeholders.
    final Locale initialLocale = locales.get(0);
    final SortedMap<Integer, Placeholder> initialLocalePlaceholders = initialLocale.getPlaceholders(messageFileContentHandler);

    // Check all other locales provide the same placeholders
    for (Locale locale : locales) {
      if (locale != initialLocale) {
        if (!locale.getPlaceholders(messageFileContentHandler).equals(initialLocalePlaceholders)) {
          final String message = "Error processing catalog entry '" + messageName
            + "':\nArgument placeholders for locale " + locale.toString()
            + " do not agree with argument placeholders for locale " + initialLocale.toString();

          // A mismatch is only recorded. Generation still proceeds using the first locale's
          // placeholders.
          messageFileContentHandler.addError(message);
        }
      }
    }

    final List<Class<?>> classList = new ArrayList<>();
    generateOverloads(writer, new ArrayList<>(initialLocalePlaceholders.values()), classList);

  }

}
