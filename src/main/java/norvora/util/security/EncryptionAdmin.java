package norvora.util.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Encrypts passwords for signing in, so that the clear password is not sent.
 */
public final class EncryptionAdmin {

  /**
   * Hidden constructor.
   */
  private EncryptionAdmin() {
  }

  /**
   * Encrypts a password one way: the Base64 text of its SHA-256 digest.
   *
   * @param password
   *          the password
   * @return the encrypted password
   */
  public static String encryptPassword(final String password) {
    try {
      return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
        .digest(password.getBytes(StandardCharsets.UTF_8)));
    } catch (final NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
