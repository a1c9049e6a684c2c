package norvora.util.tools.persistence.generator.adapters;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation of a model entity.
 */
final class ModelOperation {

  /**
   * The operation name.
   */
  private final String name;

  /**
   * The return type name.
   */
  private final String type;

  /**
   * The stereotype, such as <tt>read</tt> or <tt>nsreadmulti</tt>.
   */
  private final String stereotype;

  /**
   * The visibility, such as <tt>Public</tt>.
   */
  private final String visibility;

  /**
   * The modelled parameters.
   */
  private final List<ModelOperationParameter> parameters = new ArrayList<ModelOperationParameter>();

  /**
   * The parameter carrying the key, or null if there is none.
   */
  private ModelOperationParameter keyParameter;

  /**
   * Whether the operation is deprecated.
   */
  private boolean deprecated;

  /**
   * Whether optimistic locking is enabled for the operation.
   */
  private boolean optimisticLocking;

  /**
   * Constructor.
   *
   * @param name
   *          the operation name.
   * @param type
   *          the return type name.
   * @param stereotype
   *          the stereotype.
   * @param visibility
   *          the visibility.
   */
  ModelOperation(final String name, final String type, final String stereotype,
      final String visibility) {
    this.name = name;
    this.type = type;
    this.stereotype = stereotype;
    this.visibility = visibility;
  }

  /**
   * Adds a modelled parameter.
   *
   * @param parameter
   *          the parameter.
   */
  void addOperationParameter(final ModelOperationParameter parameter) {
    parameters.add(parameter);
  }

  /**
   * Works out the struct parameter that carries the key: the first modelled
   * parameter. Its struct is looked up when asked for, since the model's
   * structs are only known after the second parse.
   */
  void analyseStructParameters() {
    keyParameter = parameters.isEmpty() ? null : parameters.get(0);
  }

  /**
   * Returns the struct of the key parameter.
   *
   * @return the struct, or null if the operation takes no key.
   */
  Struct getKeyStruct() {
    return keyParameter == null ? null : keyParameter.getStruct();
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
   * Returns whether optimistic locking is enabled.
   *
   * @return whether optimistic locking is enabled.
   */
  boolean getOptimisticLocking() {
    return optimisticLocking;
  }

  /**
   * Returns the stereotype.
   *
   * @return the stereotype.
   */
  String getStereotype() {
    return stereotype;
  }

  /**
   * Returns the return type name.
   *
   * @return the return type name.
   */
  String getType() {
    return type;
  }

  /**
   * Returns whether the operation is deprecated.
   *
   * @return whether the operation is deprecated.
   */
  boolean isDeprecated() {
    return deprecated;
  }

  /**
   * Returns whether the operation is public and of the given stereotype.
   *
   * @param aStereotype
   *          the stereotype.
   * @return whether it is.
   */
  boolean isPublic(final String aStereotype) {
    return "Public".equals(visibility) && aStereotype.equals(stereotype);
  }

  /**
   * Returns whether the operation is public, of the given stereotype and has
   * no modelled parameters.
   *
   * @param aStereotype
   *          the stereotype.
   * @return whether it is.
   */
  boolean isPublicNoModelledArgs(final String aStereotype) {
    return isPublic(aStereotype) && parameters.isEmpty();
  }

  /**
   * Marks the operation deprecated.
   */
  void setDeprecated() {
    deprecated = true;
  }

  /**
   * Sets whether optimistic locking is enabled.
   *
   * @param optimisticLocking
   *          whether optimistic locking is enabled.
   */
  void setOptimisticLocking(final boolean optimisticLocking) {
    this.optimisticLocking = optimisticLocking;
  }
}
