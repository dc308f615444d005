package com.solsara.core.util;

/** Fixed-width big-endian integer readers. */
public final class Binary {
  private Binary() {}

  /**
   * Reads an unsigned 16-bit big-endian integer.
   *
   * @param bytes source bytes
   * @param offset zero-based offset
   * @return unsigned short value
   */
  public static int u16be(byte[] bytes, int offset) {
    // Masking with 0xFF stops sign extension of Java bytes. {0xFF, 0xFE} gives 65534. Needs offset
    // + 1 within the array.
    return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
  }

  /**
   * Reads a signed 16-bit big-endian integer.
   *
   * @param bytes source bytes
   * @param offset zero-based offset
   * @return signed short value
   */
  public static int s16be(byte[] bytes, int offset) {
    int value = u16be(bytes, offset);
    // Values above 32767 wrap: 65534 gives -2.
    return value > Short.MAX_VALUE ? value - 0x10000 : value;
  }

  /**
   * Reads an unsigned 32-bit big-endian integer.
   *
   * @param bytes source bytes
   * @param offset zero-based offset
   * @return unsigned int value in a long
   */
  public static long u32be(byte[] bytes, int offset) {
    // Casting to long before the 24-bit shift keeps a high byte of 0x80 or more from going
    // negative. The range is 0 to 4294967295.
    return ((long) (bytes[offset] & 0xFF) << 24)
        | ((long) (bytes[offset + 1] & 0xFF) << 16)
        | ((long) (bytes[offset + 2] & 0xFF) << 8)
        |  (long) (bytes[offset + 3] & 0xFF);
  }

  /**
   * Reads an unsigned 64-bit big-endian integer.
   *
   * @param bytes source bytes
   * @param offset zero-based offset
   * @return unsigned long value encoded in a Java long
   */
  public static long u64be(byte[] bytes, int offset) {
    // Values of 2^63 or more come back negative, so compare and print them with the unsigned Long
    // methods.
    return ((long) (bytes[offset] & 0xFF) << 56)
        | ((long) (bytes[offset + 1] & 0xFF) << 48)
        | ((long) (bytes[offset + 2] & 0xFF) << 40)
        | ((long) (bytes[offset + 3] & 0xFF) << 32)
        | ((long) (bytes[offset + 4] & 0xFF) << 24)
        | ((long) (bytes[offset + 5] & 0xFF) << 16)
        | ((long) (bytes[offset + 6] & 0xFF) << 8)
        |  (long) (bytes[offset + 7] & 0xFF);
  }
}
