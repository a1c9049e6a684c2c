package norvora.util.resources;

import java.nio.ByteBuffer;

/**
 * Forms of a unique ID: a long, its eight bytes (big-endian), and the SQL
 * literal of those bytes used on z/OS when IDs are not held as BIGINT.
 */
public final class UniqueIDUtil {

  /**
   * Hidden constructor.
   */
  private UniqueIDUtil() {
  }

  /**
   * Returns the eight bytes of an ID.
   *
   * @param id
   *          the ID
   * @return its bytes, big-endian
   */
  public static byte[] longToBytes(final long id) {
    return ByteBuffer.allocate(Long.BYTES).putLong(id).array();
  }

  /**
   * Returns the ID of eight bytes.
   *
   * @param bytes
   *          the bytes, big-endian
   * @return the ID
   */
  public static Long bytesToLong(final byte[] bytes) {
    return ByteBuffer.wrap(bytes).getLong();
  }

  /**
   * Returns the SQL literal of an ID's bytes.
   *
   * @param id
   *          the ID
   * @return the literal, for example <code>X'0000000000000001'</code>
   */
  public static String longToString(final long id) {
    return String.format("X'%016X'", id);
  }
}
