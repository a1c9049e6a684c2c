package norvora.util.tools.persistence.generator.adapters;

/**
 * A modelled parameter of an entity operation.
 */
final class ModelOperationParameter {

  /**
   * The entity whose operation takes the parameter.
   */
  private final Entity owner;

  /**
   * The type name, the name of a struct in the entity's package.
   */
  private final String type;

  /**
   * Constructor.
   *
   * @param owner
   *          the entity whose operation takes the parameter.
   * @param type
   *          the type name.
   */
  ModelOperationParameter(final Entity owner, final String type) {
    this.owner = owner;
    this.type = type;
  }

  /**
   * Returns the struct that the type names, recording it as missing when the
   * model has no such struct.
   *
   * @return the struct, or null.
   */
  Struct getStruct() {
    final String qualifiedType = ModelPackage.qualify(owner.getModelCodePackage(), type);
    final Struct struct = Struct.find(qualifiedType);
    if (struct == null) {
      Struct.addMissingStruct(qualifiedType);
    }
    return struct;
  }
}
