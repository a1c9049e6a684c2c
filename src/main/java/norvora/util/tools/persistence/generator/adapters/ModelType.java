package norvora.util.tools.persistence.generator.adapters;

import java.util.HashMap;
import java.util.Map;

/**
 * The type of a model attribute, as the model writes it: a base type such as
 * <tt>SVR_INT64</tt>, with its length in brackets where it has one, such as
 * <tt>SVR_STRING(50)</tt>.
 */
final class ModelType {

  /**
   * The Java class of each base type. A type not listed here is taken to be a
   * Java type name itself.
   */
  private static final Map<String, String> kJavaTypes = new HashMap<String, String>();

  static {
    final Map<String, String> m = kJavaTypes;

    m.put("SVR_BOOLEAN", "java.lang.Boolean");
    m.put("SVR_CHAR", "java.lang.String");
    m.put("SVR_DATE", "norvora.util.type.Date");
    m.put("SVR_DATETIME", "norvora.util.type.DateTime");
    m.put("SVR_DOUBLE", "java.lang.Double");
    m.put("SVR_FLOAT", "java.lang.Float");
    m.put("SVR_INT8", "java.lang.Byte");
    m.put("SVR_INT16", "java.lang.Short");
    m.put("SVR_INT32", "java.lang.Integer");
    m.put("SVR_INT64", "java.lang.Long");
    m.put("SVR_STRING", "java.lang.String");
  }

  /**
   * The type as written in the model.
   */
  private final String name;

  /**
   * Constructor.
   *
   * @param name
   *          the type as written in the model.
   */
  ModelType(final String name) {
    this.name = name;
  }

  /**
   * Returns the length written in brackets after the base type.
   *
   * @return the length, or null if the type has none.
   */
  Integer getLength() {
    final int open = name.indexOf('(');
    return open < 0 ? null : Integer.valueOf(name.substring(open + 1,
        name.indexOf(')', open)).trim());
  }

  /**
   * Returns the name of the type.
   *
   * @return the name.
   */
  String getName() {
    return name;
  }

  /**
   * Returns the Java type that this model type unwinds to.
   *
   * @return the type, named by its Java class.
   */
  ModelType getUnwoundType() {
    final int open = name.indexOf('(');
    final String baseType = (open < 0 ? name : name.substring(0, open)).trim();
    final String javaType = kJavaTypes.get(baseType);
    return new ModelType(javaType == null ? baseType : javaType);
  }
}
