package norvora.util.tools;

import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.security.EncryptionUtil;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class EncryptPassword extends Task {

  private String password;
  private String propLocation;
  private String propertyName;

  /**
   *
   * Encrypt the password.  If a propLocation or propertyName attribute is
   * set, then the password in the specified property file will be updated.
   * Otherwise, the encrypted password will be printed to the log.
   *
   */
  public void execute() throws BuildException {
    try {
      final String encryptedPwd = EncryptionUtil.encryptDBPassword(password);
      // The property file is updated when either attribute is set. Both values are then passed as
      // given, even if one of them is empty.
      if (StringUtil.isNullOrEmpty(propLocation)
          && StringUtil.isNullOrEmpty(propertyName)) {
        log("Encrypted Password is: " + encryptedPwd);
      } else {
        Configuration.updateProperty(propLocation, propertyName, null,
            encryptedPwd);
      }
    } catch (final Exception e) {
      // Any failure, including one from encryption, becomes a BuildException holding only the
      // exception's toString text, without the cause.
      throw new BuildException(e.toString());
    }
  }

  public void setPassword(final String password) {
    this.password = password;
  }

  public void setPropLocation(final String propLocation) {
    this.propLocation = propLocation;
  }

  public void setPropertyName(final String propertyName) {
    this.propertyName = propertyName;
  }
}
