package norvora.util.tools.persistence.generator.adapters;

import java.util.HashMap;
import java.util.Map;

/**
 * A package of the model, with the code package of the classes in it.
 */
final class ModelPackage {

  /**
   * The packages parsed, by model qualified name.
   */
  private static Map<String, ModelPackage> stPackages = new HashMap<String, ModelPackage>();

  /**
   * The code package, empty unless the model gives one.
   */
  private String codePackage = "";

  /**
   * Creates the package and registers it under its qualified name.
   *
   * @param qualifiedName
   *          the model qualified name, such as <tt>Model::Core</tt>.
   */
  ModelPackage(final String qualifiedName) {
    stPackages.put(qualifiedName, this);
  }

  /**
   * Returns the package holding a class.
   *
   * @param qualifiedName
   *          the model qualified name of the class, such as
   *          <tt>Model::Core::Person</tt>.
   * @return the package, or null if the model has none of that name.
   */
  static ModelPackage getPackageForQualifiedName(final String qualifiedName) {
    return stPackages.get(qualifiedName.substring(0, qualifiedName.lastIndexOf("::")));
  }

  /**
   * Qualifies a class name with a code package, as structs are registered.
   *
   * @param codePackage
   *          the code package, possibly blank.
   * @param name
   *          the class name.
   * @return the code package qualified name, such as <tt>core.PersonKey</tt>.
   */
  static String qualify(final String codePackage, final String name) {
    final String trimmed = codePackage.trim();
    return trimmed.length() > 0 ? trimmed + "." + name : name;
  }

  /**
   * Returns the code package.
   *
   * @return the code package.
   */
  String getCodePackage() {
    return codePackage;
  }

  /**
   * Sets the code package.
   *
   * @param codePackage
   *          the code package.
   */
  void setCodePackage(final String codePackage) {
    this.codePackage = codePackage;
  }
}
