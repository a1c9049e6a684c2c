package norvora.util.tools.persistence.generator.adapters;

/**
 * An attribute of a model class.
 */
final class ModelAttribute {

  /**
   * The attribute name.
   */
  private final String name;

  /**
   * The attribute type.
   */
  private final ModelType type;

  /**
   * Constructor.
   *
   * @param name
   *          the attribute name.
   * @param type
   *          the type as written in the model.
   */
  ModelAttribute(final String name, final String type) {
    this.name = name;
    this.type = new ModelType(type);
  }

  /**
   * Returns the name.
   *
   * @return the name.
   */
  String getName() {
    return name;
  }

  /**
   * Returns the type.
   *
   * @return the type.
   */
  ModelType getType() {
    return type;
  }
}
