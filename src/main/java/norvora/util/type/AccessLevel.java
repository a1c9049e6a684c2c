package norvora.util.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the access level of a package (in its <code>package-info</code>), a
 * class or a method. Kept in the class file, where the access level tools read
 * it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PACKAGE, ElementType.TYPE, ElementType.METHOD})
public @interface AccessLevel {

  /**
   * The access level.
   *
   * @return the access level
   */
  AccessLevelType value();
}
