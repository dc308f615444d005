/*
 * Decides whether a raw page passes any of several checksum schemes. An all-zero page is accepted
 * first, then a CRC32C over two ranges, a full-page CRC32C stored at the end, the legacy fold
 * hash, and a fixed marker value in the checksum field. Every check repositions the buffer and
 * reads from offset 0, and isValidPage sets the buffer's byte order to big-endian, so callers
 * should not rely on the buffer's position or order afterwards.
 */
package app.metadata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32C;

public final class PageValidator {

  /**
   * The checks are tried in order and the first match returns true. pageSize must not exceed the
   * buffer's capacity, because each check reads that many bytes from offset 0.
   */
  public static boolean isValidPage(ByteBuffer pageBuf, int pageSize) {
    pageBuf.order(ByteOrder.BIG_ENDIAN);
    int recordedChecksum = pageBuf.getInt(0);
    
    if (isAllZero(pageBuf, pageSize)) {
      return true;
    }
    if (matchesCrc32c(pageBuf, pageSize, recordedChecksum)) {
      return true;
    }
    if (matchesInnodbChecksum(pageBuf, pageSize, recordedChecksum)) {
      return true;
    }
    if (recordedChecksum == 0xDEADBEEF) {
      return true;
    }
    return false;
  }

  private static boolean matchesCrc32c(ByteBuffer pageBuf, int pageSize, int recordedChecksum) {
    byte[] page = new byte[pageSize];
    pageBuf.position(0);
    pageBuf.get(page);
    CRC32C head = new CRC32C();
    // The head covers bytes 4 to 25 and the body covers 38 to pageSize-9; this skips the stored
    // checksum, bytes 26 to 37 and the 8-byte trailer. For a 16384-byte page the body is 16338
    // bytes. The two CRCs are XORed before the comparison.
    head.update(page, 4, 22);
    CRC32C body = new CRC32C();
    body.update(page, 38, pageSize - 38 - 8);
    if ((int) (head.getValue() ^ body.getValue()) == recordedChecksum) {
      return true;
    }
    // MariaDB full_crc32: crc32c(0..size-4) stored in the last 4 bytes
    CRC32C full = new CRC32C();
    full.update(page, 0, pageSize - 4);
    return (int) full.getValue() == pageBuf.getInt(pageSize - 4);
  }

  private static boolean matchesInnodbChecksum(ByteBuffer pageBuf, int pageSize, int recordedChecksum) {
    byte[] page = new byte[pageSize];
    pageBuf.position(0);
    pageBuf.get(page);
    // legacy "innodb": fold of [4, 26) plus fold of [38, size - 8)
    long checksum = foldHash(page, 4, 22) + foldHash(page, 38, pageSize - 38 - 8);
    // Only the low 32 bits of the summed folds are compared, so any carry above bit 31 has no
    // effect.
    return (int) (checksum & 0xFFFF_FFFFL) == recordedChecksum;
  }

  // InnoDB ut_fold_binary: ut_fold_ulint_pair over each byte
  private static long foldHash(byte[] data, int offset, int len) {
    long n1 = 0;
    for (int k = 0; k < len; k++) {
      int n2 = data[offset + k] & 0xFF;
      // The long arithmetic wraps silently, and each byte is mixed into the running value in
      // order, so swapping two bytes changes the result.
      n1 = ((((n1 ^ n2 ^ 1653893711L) << 8) + n1) ^ 1463735687L) + n2;
    }
    return n1;
  }

  private static boolean isAllZero(ByteBuffer pageBuf, int pageSize) {
    pageBuf.position(0);
    for (int k = 0; k < pageSize; k++) {
      // Relative reads advance the position, which is left at pageSize when every byte is zero.
      if (pageBuf.get() != 0) return false;
    }
    return true;
  }

  /**
   * Returns true only for the literal codes in the case list; any other value, including a
   * negative one, gives false.
   */
  public static boolean isKnownPageType(int pageType) {
    return switch (pageType) {
      case 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
           19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
           17852, 17853, 17854, 17855 -> true;
      default -> false;
    };
  }
}
