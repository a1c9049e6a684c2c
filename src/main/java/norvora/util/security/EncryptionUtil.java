package norvora.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the database password. The password is encrypted with AES in
 * GCM mode under the key of this class, with a new random IV each time; the
 * result is the Base64 text of the IV followed by the encrypted bytes, which
 * the same key decrypts.
 */
public final class EncryptionUtil {

  /** The cipher. */
  private static final String kCipher = "AES/GCM/NoPadding";

  /** The AES key (128 bits). */
  private static final byte[] kKey = "norvora-db-key-1".getBytes(StandardCharsets.US_ASCII);

  /** The IV length in bytes. */
  private static final int kIVLength = 12;

  /** The GCM tag length in bits. */
  private static final int kTagLength = 128;

  /** The source of the IVs. */
  private static final SecureRandom kRandom = new SecureRandom();

  /**
   * Hidden constructor.
   */
  private EncryptionUtil() {
  }

  /**
   * Encrypts a database password.
   *
   * @param password
   *          the password
   * @return the Base64 text of the IV and the encrypted password
   * @throws GeneralSecurityException
   *           if the cipher is not available
   */
  public static String encryptDBPassword(final String password)
    throws GeneralSecurityException {

    final byte[] iv = new byte[kIVLength];
    kRandom.nextBytes(iv);
    final Cipher cipher = Cipher.getInstance(kCipher);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kKey, "AES"),
      new GCMParameterSpec(kTagLength, iv));
    final byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
    final byte[] result = Arrays.copyOf(iv, kIVLength + encrypted.length);
    System.arraycopy(encrypted, 0, result, kIVLength, encrypted.length);
    return Base64.getEncoder().encodeToString(result);
  }
}
