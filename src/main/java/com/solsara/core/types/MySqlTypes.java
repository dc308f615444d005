/*
 * Turns the stored byte image of a single column value into SQL literal text: decimal numbers,
 * quoted and escaped strings, 0x hex literals, ST_GeomFromWKB or FROM_UNIXTIME calls, or NULL.
 * Each public parse method takes one value's bytes plus the column attributes it needs
 * (signedness, precision and scale, fractional-second digits, charset, ENUM/SET member lists) and
 * formats the result directly. Integers, dates and times are read big-endian with the top bit
 * flipped; floats and binary JSON are read little-endian. Geometry bytes are checked by the nested
 * WkbParser before being emitted as WKB. Binary JSON is rendered to JSON text by the nested
 * JsonBinaryParser and then SQL-escaped. No method keeps state between calls; digitBytes is a
 * shared lookup table that is only read.
 */
package com.solsara.core.types;

import com.solsara.core.util.Binary;
import com.solsara.core.util.SqlEscaper;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public final class MySqlTypes {
    /**
     * Location of a value stored off-page, read from the 20-byte trailer of a column image.
     * refOffset is where that trailer starts, which is also the length of the inline prefix before
     * it. The short accessors return the same components under plainer names.
     */
    public record BlobExternalRef(long externalSpaceId, int externalPageNo, int externalOffset, long externalLength, int refOffset) {
        public long spaceId() { return externalSpaceId; }
        public int pageNo() { return externalPageNo; }
        public int offset() { return externalOffset; }
        public long length() { return externalLength; }
        public int refOffset() { return refOffset; }
    }

    private MySqlTypes() {
    }

    public static String formatInt(long value) {
        return Long.toString(value);
    }

    public static String formatUint(long value) {
        return Long.toUnsignedString(value);
    }

    /**
     * Signed values are stored with the sign bit flipped, so subtracting 2^7 restores the
     * two's-complement value: 0x80 gives 0, 0x7F gives -1 and 0xFF gives 127. Unsigned values are
     * returned as stored. A value shorter than one byte gives 0 instead of an error.
     */
    public static long parseTinyInt(byte[] data, boolean unsigned) {
        if (data.length < 1) {
            return 0;
        }
        int value = data[0] & 0xFF;
        return unsigned ? value : value - 128L;
    }

    /**
     * Uses the same sign-bit rule as parseTinyInt, with a 2^15 bias. For example, 0x8001 gives 1
     * when signed and 32769 when unsigned.
     */
    public static long parseSmallInt(byte[] data, boolean unsigned) {
        if (data.length < 2) {
            return 0;
        }
        int value = Binary.u16be(data, 0);
        return unsigned ? value : value - 32768L;
    }

    /**
     * Assembles three big-endian bytes by hand. The signed form subtracts 2^23, so 0x7FFFFF
     * becomes -1.
     */
    public static long parseMediumInt(byte[] data, boolean unsigned) {
        if (data.length < 3) {
            return 0;
        }
        long value = ((long) (data[0] & 0xFF) << 16) | ((long) (data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        return unsigned ? value : value - 8388608L;
    }

    /**
     * Binary.u32be gives the unsigned 32-bit value as a long. Subtracting 2^31 therefore cannot
     * overflow, and 0x00000000 gives -2147483648.
     */
    public static long parseInt(byte[] data, boolean unsigned) {
        if (data.length < 4) {
            return 0;
        }
        long value = Binary.u32be(data, 0);
        return unsigned ? value : value - 2147483648L;
    }

    /**
     * For 64 bits a subtraction would overflow, so the sign bit is flipped with XOR instead.
     * 0x8000000000000000 gives 0, and 0x7FFFFFFFFFFFFFFF gives -1.
     */
    public static long parseBigIntSigned(byte[] data) {
        if (data.length < 8) {
            return 0;
        }
        long raw = Binary.u64be(data, 0);
        return raw ^ 0x8000000000000000L;
    }

    /**
     * The full 64 bits come back in a signed long. Callers print the result with formatUint, so
     * values at or above 2^63 keep their unsigned meaning.
     */
    public static long parseBigIntUnsigned(byte[] data) {
        if (data.length < 8) {
            return 0;
        }
        return Binary.u64be(data, 0);
    }

    /**
     * The value passes through Float.toString before BigDecimal, so 0.1f prints as 0.1 rather than
     * its exact binary expansion. Trailing zeros are stripped and exponent notation is avoided, so
     * 100 prints as 100 and not 1E+2. NaN and infinities have no SQL literal and become NULL.
     */
    public static String formatFloat(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return "NULL";
        }
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    /**
     * BigDecimal.valueOf uses Double.toString, which gives the shortest text that round-trips. It
     * is then normalised in the same way as formatFloat.
     */
    public static String formatDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "NULL";
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Unlike the integer types, floats are stored little-endian with no sign-bit flip. Only the
     * first 4 bytes are read, and a shorter array gives 0.
     */
    public static float parseFloat(byte[] data) {
        if (data.length < 4) {
            return 0;
        }
        return ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static double parseDouble(byte[] data) {
        if (data.length < 8) {
            return 0;
        }
        return ByteBuffer.wrap(data, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /**
     * Splits precision into integer and fraction digits. Each full group of 9 digits takes 4
     * bytes, and a leftover group takes digitBytes[n] bytes. Example with precision 5 and scale 2
     * for 123.45: the integer part takes digitBytes[3] = 2 bytes and the fraction takes
     * digitBytes[2] = 1 byte, so the bytes are 80 7B 2D. The sign bit is set, so the value is
     * positive. After flipping, 007B reads as 123 and 2D reads as 45, which gives "123.45".
     */
    public static String parseDecimal(byte[] data, int precision, int scale) {
        if (data.length == 0) {
            return "NULL";
        }
        // a cleared sign bit marks a negative value, stored with all bytes inverted
        boolean negative = (data[0] & 0x80) == 0;
        // The value is decoded from a copy, so the caller's array is left unchanged by the bit
        // flips below.
        byte[] bytes = data.clone();
        // Flipping the marker bit first, then inverting every byte for negatives, gives the
        // magnitude in plain big-endian groups.
        bytes[0] ^= 0x80;
        if (negative) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] ^= 0xFF;
            }
        }

        int intDigits = precision - scale;
        int fracDigits = scale;
        int intBytes = (intDigits / 9) * 4;
        if (intDigits % 9 > 0) {
            intBytes += digitBytes[intDigits % 9];
        }
        int fracBytes = (fracDigits / 9) * 4;
        if (fracDigits % 9 > 0) {
            fracBytes += digitBytes[fracDigits % 9];
        }

        // If the input is shorter than the computed integer width, only the bytes present are
        // used. When precision equals scale, intDigits is 0 and formatDigits returns an empty
        // string, which becomes "0" below.
        String intPart = formatDigits(copyRange(bytes, 0, Math.min(intBytes, bytes.length)), intDigits);
        String fracPart = "";
        // The fraction is left-padded to exactly scale digits. Without this, a zero or truncated
        // fraction would print as "1." or with too few places.
        if (scale > 0 && intBytes < bytes.length) {
            fracPart = formatFraction(copyRange(bytes, intBytes, bytes.length), fracDigits);
            while (fracPart.length() < scale) {
                fracPart = "0" + fracPart;
            }
        }
        String result = intPart == null || intPart.isEmpty() ? "0" : intPart;
        if (scale > 0) {
            result += "." + fracPart;
        }
        // A negative zero such as "0.00" keeps no minus sign, so every zero value formats the same
        // whatever its stored sign.
        if (negative && !result.equals("0") && !result.equals("0." + "0".repeat(scale))) {
            result = "-" + result;
        }
        return result;
    }

    /**
     * Maps a leftover digit count (0 to 8) to the number of bytes that holds it. For example, 1 to
     * 2 digits take 1 byte and 7 to 8 digits take 4 bytes. Index 9 also gives 4, the size of a
     * full group.
     */
    static final int[] digitBytes = {0, 1, 1, 2, 2, 3, 3, 4, 4, 4};

    /**
     * Reads the integer digits in order: first the leading partial group, then full 4-byte groups.
     * Leading zero groups are dropped. Once any digit has been written, each later group is padded
     * to 9 digits, so 1 followed by a group holding 5 prints as 1000000005. All zeros give "0".
     */
    private static String formatDigits(byte[] data, int digits) {
        if (data.length == 0 || digits == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int offset = 0;
        // The partial group is read only if enough bytes remain, so a short input skips it instead
        // of misreading the groups that follow.
        int wordDigits = digits % 9;
        if (wordDigits > 0) {
            int bytes = digitBytes[wordDigits];
            if (offset + bytes <= data.length) {
                long value = readBigEndian(data, offset, bytes);
                if (out.length() > 0 || value > 0) {
                    out.append(value);
                }
                offset += bytes;
            }
        }
        while (offset + 4 <= data.length) {
            long value = readBigEndian(data, offset, 4);
            if (out.length() > 0) {
                out.append(String.format(Locale.ROOT, "%09d", value));
            } else if (value > 0) {
                out.append(value);
            }
            offset += 4;
        }
        if (out.length() == 0) {
            return "0";
        }
        return out.toString();
    }

    /** The fraction is stored with its full 9-digit groups first and the leftover digits last. */
    private static String formatFraction(byte[] data, int digits) {
        StringBuilder out = new StringBuilder();
        int offset = 0;
        // Each full group is padded to 9 digits, and the trailing partial group to exactly rest
        // digits. A stored 5 in a 2-digit tail therefore reads as ".05", not ".5".
        for (int i = 0; i < digits / 9 && offset + 4 <= data.length; i++, offset += 4) {
            out.append(String.format(Locale.ROOT, "%09d", readBigEndian(data, offset, 4)));
        }
        int rest = digits % 9;
        if (rest > 0 && offset + digitBytes[rest] <= data.length) {
            out.append(String.format(Locale.ROOT, "%0" + rest + "d", readBigEndian(data, offset, digitBytes[rest])));
        }
        return out.toString();
    }

    /**
     * Stops early at the end of the array and returns only the bytes it could read, with no error.
     */
    private static long readBigEndian(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length && offset + i < data.length; i++) {
            value = (value << 8) | (data[offset + i] & 0xFFL);
        }
        return value;
    }

    /**
     * Negative starts are raised to 0 and an end before the start gives an empty array. The end is
     * not clamped to data.length, so a range past it makes System.arraycopy throw.
     */
    static byte[] copyRange(byte[] data, int from, int to) {
        int start = Math.max(0, from);
        int end = Math.max(start, to);
        byte[] result = new byte[end - start];
        System.arraycopy(data, start, result, 0, result.length);
        return result;
    }

    /**
     * CHAR values are padded to the column width. Trailing spaces and NUL characters are removed
     * after decoding, so "ab  " becomes 'ab'. Leading and inner spaces are kept.
     */
    public static String parseChar(byte[] data, String charsetName) {
        if (data.length == 0) {
            return "''";
        }
        String s = new String(data, charsetFor(charsetName));
        int len = s.length();
        while (len > 0) {
            char ch = s.charAt(len - 1);
            if (ch == ' ' || ch == 0) {
                len--;
            } else {
                break;
            }
        }
        return "'" + SqlEscaper.escapeSqlString(s.substring(0, len)) + "'";
    }

    public static String parseVarchar(byte[] data, String charsetName) {
        if (data.length == 0) {
            return "''";
        }
        return "'" + SqlEscaper.escapeSqlString(new String(data, charsetFor(charsetName))) + "'";
    }

    public static String parseBinary(byte[] data) {
        return data.length == 0 ? "0x" : "0x" + toHex(data);
    }

    public static String parseVarbinary(byte[] data) {
        return data.length == 0 ? "0x" : "0x" + toHex(data);
    }

    /**
     * Up to 8 bytes are read big-endian into an unsigned decimal, so 01 00 gives 256. Anything
     * longer cannot fit in a long and is emitted as a hex literal instead.
     */
    public static String parseBit(byte[] data) {
        if (data.length == 0) {
            return "0";
        }
        if (data.length <= 8) {
            long value = 0;
            for (byte b : data) {
                value = (value << 8) | (b & 0xFFL);
            }
            return Long.toUnsignedString(value);
        }
        return parseBinary(data);
    }

    /**
     * The first attempt reads a 4-byte little-endian SRID followed by WKB. Nine bytes is the
     * shortest such input: 4 for the SRID, 1 for the byte order and 4 for the type. If that fails,
     * the whole array is tried as bare WKB with SRID 0. Anything else falls back to a hex literal.
     */
    public static String parseGeometry(byte[] data) {
        if (data.length == 0) {
            return "NULL";
        }
        if (data.length >= 9 && WkbParser.isValidWkb(data, 4, data.length)) {
            long srid = readLittleEndianU32(data, 0);
            return "ST_GeomFromWKB(0x" + toHex(copyRange(data, 4, data.length)) + "," + Long.toUnsignedString(srid) + ")";
        }
        if (WkbParser.isValidWkb(data, 0, data.length)) {
            return "ST_GeomFromWKB(0x" + toHex(data) + ",0)";
        }
        return parseBinary(data);
    }

    /**
     * Reads 4 bytes at offset with no bounds check. Callers must ensure offset + 4 fits within the
     * array.
     */
    static long readLittleEndianU32(byte[] data, int offset) {
        return (data[offset] & 0xFFL)
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }

    /**
     * Walks a WKB structure without building any geometry and returns the offset just past it.
     * Every check failure throws IllegalArgumentException, which isValidWkb turns into false.
     */
    static final class WkbParser {
        private final byte[] bytes;
        /**
         * This is the exclusive end bound for the walk, not the array length. It lets a prefix of
         * the array be validated on its own.
         */
        private final int length;

        private WkbParser(byte[] bytes, int length) {
            this.bytes = bytes;
            this.length = length;
        }

        static boolean isValidWkb(byte[] data, int start, int end) {
            try {
                if (start < 0 || end < start || end > data.length) {
                    return false;
                }
                WkbParser parser = new WkbParser(data, end);
                // The input is valid only if the geometry ends exactly at end. Trailing bytes make
                // it invalid, and so does a geometry that runs past end. Any RuntimeException,
                // including an index error, counts as invalid.
                return parser.parseWkbAt(start, 0) == end;
            } catch (RuntimeException ex) {
                return false;
            }
        }

        /**
         * Each geometry starts with a byte-order byte (0 for big-endian, 1 for little-endian) and
         * a 4-byte type from 1 to 7. Nesting deeper than 100 levels is rejected, which bounds
         * recursion on crafted input.
         */
        private int parseWkbAt(int offset, int depth) {
            if (depth > 100) {
                throw new IllegalArgumentException("WKB depth exceeded");
            }
            requireWkbBytes(offset, 5);
            int order = bytes[offset] & 0xFF;
            if (order != 0 && order != 1) {
                throw new IllegalArgumentException("invalid WKB byte order");
            }
            boolean littleEndian = order == 1;
            int type = readGeometryType(offset + 1, littleEndian);
            int pos = offset + 5;
            return switch (type) {
                // A point is two 8-byte coordinates, so it is skipped as 16 bytes.
                case 1 -> advance(pos, 16L);
                case 2 -> skipLineString(pos, littleEndian);
                case 3 -> skipPolygon(pos, littleEndian);
                // Multi-point, multi-linestring and multi-polygon may only contain point,
                // linestring and polygon members respectively. Passing 0 for a generic collection
                // allows any member type.
                case 4 -> skipCollection(pos, littleEndian, depth, 1);
                case 5 -> skipCollection(pos, littleEndian, depth, 2);
                case 6 -> skipCollection(pos, littleEndian, depth, 3);
                case 7 -> skipCollection(pos, littleEndian, depth, 0);
                default -> throw new IllegalArgumentException("unsupported WKB geometry type");
            };
        }

        /**
         * A linestring is a 4-byte point count followed by 16 bytes per point. advance rejects a
         * count that would run past the end.
         */
        private int skipLineString(int offset, boolean littleEndian) {
            long points = readWkbUint32(offset, littleEndian);
            return advance(offset + 4, points * 16L);
        }

        private int skipPolygon(int offset, boolean littleEndian) {
            long rings = readWkbUint32(offset, littleEndian);
            int pos = offset + 4;
            // The ring count can reach 2^32 - 1, but each iteration needs 4 more bytes. Truncated
            // input therefore throws long before the loop could run that far.
            for (long i = 0; i < rings; i++) {
                long points = readWkbUint32(pos, littleEndian);
                pos = advance(pos + 4, points * 16L);
            }
            return pos;
        }

        private int skipCollection(int offset, boolean littleEndian, int depth, int requiredType) {
            long count = readWkbUint32(offset, littleEndian);
            int pos = offset + 4;
            for (long i = 0; i < count; i++) {
                // The member's header is read ahead here only to check its type. parseWkbAt then
                // reads the same header again as it walks the member.
                if (requiredType != 0) {
                    int nestedOrder = readByteOrder(pos);
                    int nestedType = readGeometryType(pos + 1, nestedOrder == 1);
                    if (nestedType != requiredType) {
                        throw new IllegalArgumentException("unexpected nested WKB type");
                    }
                }
                pos = parseWkbAt(pos, depth + 1);
            }
            return pos;
        }

        private int readByteOrder(int offset) {
            requireWkbBytes(offset, 1);
            int order = bytes[offset] & 0xFF;
            if (order != 0 && order != 1) {
                throw new IllegalArgumentException("invalid WKB byte order");
            }
            return order;
        }

        private int readGeometryType(int offset, boolean littleEndian) {
            long type = readWkbUint32(offset, littleEndian);
            if (type < 1 || type > 7) {
                throw new IllegalArgumentException("invalid WKB geometry type");
            }
            return (int) type;
        }

        /**
         * WKB carries its own byte order per geometry, so every 32-bit read takes the flag from
         * the enclosing header.
         */
        private long readWkbUint32(int offset, boolean littleEndian) {
            requireWkbBytes(offset, 4);
            return littleEndian
                    ? MySqlTypes.readLittleEndianU32(bytes, offset)
                    : ((bytes[offset] & 0xFFL) << 24)
                    | ((bytes[offset + 1] & 0xFFL) << 16)
                    | ((bytes[offset + 2] & 0xFFL) << 8)
                    | (bytes[offset + 3] & 0xFFL);
        }

        private int advance(int offset, long bytesToSkip) {
            // The check is written as offset > length - bytesToSkip in long arithmetic, so a huge
            // count × 16 cannot wrap around and pass. It also keeps the sum within int range
            // before the cast.
            if (bytesToSkip < 0 || bytesToSkip > Integer.MAX_VALUE || offset > length - bytesToSkip) {
                throw new IllegalArgumentException("truncated WKB geometry");
            }
            return (int) (offset + bytesToSkip);
        }

        /**
         * The same overflow-safe form as advance is used: offset + size is never computed
         * directly.
         */
        private void requireWkbBytes(int offset, int size) {
            if (offset < 0 || size < 0 || offset > length - size) {
                throw new IllegalArgumentException("truncated WKB geometry");
            }
        }
    }

    /**
     * A value that ends in a plausible external reference is printed as its inline prefix plus a
     * marker giving space, page and length. The off-page bytes themselves are not fetched. Text
     * output is cut to 50 characters, and binary output shows at most 32 bytes of hex followed by
     * an SQL comment.
     */
    public static String parseBlob(byte[] data, boolean utf8, String charsetName) {
        if (data.length == 0) {
            return utf8 ? "''" : "0x";
        }
        BlobExternalRef ref = externalBlobRef(data);
        if (ref != null) {
            byte[] inline = copyRange(data, 0, ref.refOffset());
            if (utf8) {
                String s = new String(inline, charsetFor(charsetName));
                if (s.length() > 50) {
                    s = s.substring(0, 50) + "...";
                }
                // The marker is added before escaping, so it ends up inside the quoted string
                // literal.
                s += "[OVERFLOW: space=" + ref.spaceId() + " page=" + ref.pageNo() + " len=" + ref.length() + "]";
                return "'" + SqlEscaper.escapeSqlString(s) + "'";
            }
            return "0x" + toHex(copyRange(inline, 0, Math.min(inline.length, 32))) + " /* OVERFLOW: space=" + ref.spaceId() + " page=" + ref.pageNo() + " len=" + ref.length() + " */";
        }
        return formatBlobPayload(data, utf8, charsetName);
    }

    /**
     * Formats a complete value with no check for an external reference. Text is decoded with the
     * given charset and escaped; binary becomes an uppercase hex literal.
     */
    public static String formatBlobPayload(byte[] payload, boolean utf8, String charsetName) {
        if (payload.length == 0) {
            return utf8 ? "''" : "0x";
        }
        if (utf8) {
            return "'" + SqlEscaper.escapeSqlString(new String(payload, charsetFor(charsetName))) + "'";
        }
        return "0x" + toHex(payload);
    }

    /**
     * Treats the last 20 bytes as five big-endian 4-byte fields. Fields 0, 1 and 2 are the space,
     * page and offset, field 4 is the length, and field 3 is not read. Only the range checks
     * decide whether the trailer is a reference. Inline data whose tail happens to fall inside
     * these ranges is therefore read as a reference too.
     */
    public static BlobExternalRef externalBlobRef(byte[] data) {
        if (data == null || data.length < 20) {
            return null;
        }
        int base = data.length - 20;
        long spaceId = Binary.u32be(data, base);
        long pageNo = Binary.u32be(data, base + 4);
        long offset = Binary.u32be(data, base + 8);
        long length = Binary.u32be(data, base + 16);
        // Space and page must be in 1..2^31-1, offset in 1..65535 and length in 1..10^9. Any other
        // value means the bytes are treated as ordinary inline content.
        if (spaceId <= 0 || spaceId > Integer.MAX_VALUE || pageNo <= 0 || pageNo > Integer.MAX_VALUE || offset <= 0 || offset > 65535 || length <= 0 || length > 1_000_000_000L) {
            return null;
        }
        return new BlobExternalRef(spaceId, (int) pageNo, (int) offset, length, base);
    }

    /**
     * The member index is 1-based, read as 1 byte or, for longer input, as 2 big-endian bytes.
     * With values [a,b,c], 02 gives 'b'. Index 0 gives the empty string '', and 7 gives the bare
     * number 7 because it has no member.
     */
    public static String parseEnum(byte[] data, List<String> values) {
        if (data.length == 0) {
            return "NULL";
        }
        int index;
        if (data.length == 1) {
            index = data[0] & 0xFF;
        } else if (data.length >= 2) {
            index = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        } else {
            index = 0;
        }
        if (index == 0) {
            return "''";
        }
        if (index <= 0 || index > values.size()) {
            return Integer.toString(index);
        }
        return "'" + SqlEscaper.escapeSqlString(values.get(index - 1)) + "'";
    }

    /**
     * Up to 8 big-endian bytes form a bitmap, and bit i selects values[i]. With values [a,b,c], 05
     * sets bits 0 and 2, which gives 'a,c'. Bits above the list size are ignored. Bytes beyond the
     * first 8 are ignored.
     */
    public static String parseSet(byte[] data, List<String> values) {
        if (data.length == 0) {
            return "''";
        }
        long bitmap = 0;
        for (int i = 0; i < data.length && i < 8; i++) {
            bitmap = (bitmap << 8) | (data[i] & 0xFF);
        }
        if (bitmap == 0) {
            return "''";
        }
        StringBuilder out = new StringBuilder();
        boolean first = true;
        // Member names are joined first and the whole string is escaped once.
        for (int i = 0; i < values.size() && i < 64; i++) {
            if ((bitmap & (1L << i)) != 0) {
                if (!first) {
                    out.append(",");
                }
                first = false;
                out.append(values.get(i));
            }
        }
        return "'" + SqlEscaper.escapeSqlString(out.toString()) + "'";
    }

    /**
     * If parsing fails with any RuntimeException, the column still gets valid output: a JSON
     * string that records the byte count and up to 32 bytes of hex.
     */
    public static String parseJson(byte[] data) {
        if (data.length == 0) {
            return "NULL";
        }
        try {
            return "'" + SqlEscaper.escapeSqlString(new JsonBinaryParser(data).toJson()) + "'";
        } catch (RuntimeException ignored) {
            return "'" + SqlEscaper.escapeSqlString(quoteString("[INVALID MYSQL BINARY JSON: " + data.length + " bytes, prefix=0x" + toHex(copyRange(data, 0, Math.min(data.length, 32))) + "]")) + "'";
        }
    }

    /**
     * Renders binary JSON as JSON text. The first byte is the type of the root value and its body
     * starts at offset 1. Objects and arrays hold offsets relative to their own start, so the
     * parser recurses into nested values by absolute position. Every read goes through
     * requireBytes, so malformed input throws IllegalArgumentException rather than reading past
     * the array.
     */
    static final class JsonBinaryParser {
        /**
         * entryType is the type byte of the member. valueOffset is either an offset from the
         * container start or, for inline types, the value itself.
         */
        record JsonEntry(int entryType, long valueOffset) {}

        /**
         * The decoded length and the position of the first byte after it.
         */
        record VarLengthResult(int value, int nextPos) {}

        private final byte[] data;

        JsonBinaryParser(byte[] data) {
            this.data = data;
        }

        String toJson() {
            requireBytes(1, 0);
            return parseValue(data[0] & 0xFF, 1, 0);
        }

        /**
         * Nesting beyond 100 levels throws, which bounds recursion. Type 0x0c is a string: a
         * variable-length byte count followed by UTF-8 bytes.
         */
        private String parseValue(int type, int offset, int depth) {
            if (depth > 100) {
                throw new IllegalArgumentException("JSON depth exceeded");
            }
            return switch (type) {
                case 0x00, 0x01 -> parseObject(type, offset, depth);
                case 0x02, 0x03 -> parseArray(type, offset, depth);
                case 0x04 -> literalName(readU8(offset));
                case 0x05 -> Long.toString(readI16(offset));
                case 0x06 -> Long.toString(readU16(offset));
                case 0x07 -> Long.toString(readI32(offset));
                case 0x08 -> Long.toUnsignedString(readU32(offset));
                // Codes 0x09 and 0x0a both read the same 8 little-endian bytes. 0x09 prints them
                // as signed and 0x0a as unsigned, so all-ones gives -1 and 18446744073709551615
                // respectively.
                case 0x09 -> Long.toString(readU64(offset));
                case 0x0a -> Long.toUnsignedString(readI64(offset));
                case 0x0b -> formatJsonDouble(readDouble(offset));
                case 0x0c -> {
                    VarLengthResult len = readVarLength(offset);
                    requireBytes(len.nextPos(), len.value());
                    yield quoteString(new String(data, len.nextPos(), len.value(), StandardCharsets.UTF_8));
                }
                case 0x0f -> parseOpaque(offset);
                default -> throw new IllegalArgumentException("unknown JSON type: " + type);
            };
        }

        /**
         * The header holds element count and total byte size, each 2 bytes when small and 4 when
         * large. Next come count key entries (key offset plus a 2-byte key length), then count
         * value entries. For one key in a small object, key entries start at offset+4 and value
         * entries at offset+8.
         */
        private String parseObject(int type, int offset, int depth) {
            boolean large = type == 0x01;
            int offsetSize = large ? 4 : 2;
            long rawCount = readUint(offset, offsetSize);
            long rawSize = readUint(offset + offsetSize, offsetSize);
            int count = checkedInt(rawCount);
            int size = checkedInt(rawSize);
            // size includes the header, so it must cover at least the two header fields and must
            // fit inside the input.
            if (count < 0 || size < 2 * offsetSize || offset + size > data.length) {
                throw new IllegalArgumentException("invalid JSON object header");
            }
            int entryStart = offset + 2 * offsetSize;
            // count × entry width can exceed int range. A result smaller than entryStart shows
            // that the sum wrapped around.
            int valueStart = entryStart + count * (offsetSize + 2);
            if (valueStart < entryStart) {
                throw new IllegalArgumentException("JSON object header overflow");
            }
            // Checks up front that all value entries fit before reading them. The key entries in
            // between are checked one read at a time.
            requireBytes(valueStart, count * (1 + offsetSize));
            long[] keyOffsets = new long[count];
            int[] keyLengths = new int[count];
            for (int i = 0; i < count; i++) {
                int entry = entryStart + i * (offsetSize + 2);
                keyOffsets[i] = readUint(entry, offsetSize);
                keyLengths[i] = readU16(entry + offsetSize);
            }
            JsonEntry[] entries = readEntries(valueStart, count, offsetSize);
            StringBuilder out = new StringBuilder(Math.max(2, count * 16));
            out.append('{');
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    out.append(',');
                }
                int keyOffset = checkedInt(keyOffsets[i]);
                int keyLen = keyLengths[i];
                // Key offsets are relative to the object start, and each key must lie entirely
                // inside the object's declared size.
                if (keyOffset < 0 || keyLen < 0 || keyOffset + keyLen > size) {
                    throw new IllegalArgumentException("invalid JSON object key entry");
                }
                requireBytes(offset + keyOffset, keyLen);
                out.append(quoteString(new String(data, offset + keyOffset, keyLen, StandardCharsets.UTF_8)));
                out.append(':');
                out.append(parseEntryValue(entries[i], offset, size, large, depth + 1));
            }
            out.append('}');
            return out.toString();
        }

        /**
         * Arrays use the same header as objects but have no key entries, so value entries start
         * right after the count and size fields.
         */
        private String parseArray(int type, int offset, int depth) {
            boolean large = type == 0x03;
            int offsetSize = large ? 4 : 2;
            long rawCount = readUint(offset, offsetSize);
            long rawSize = readUint(offset + offsetSize, offsetSize);
            int count = checkedInt(rawCount);
            int size = checkedInt(rawSize);
            if (count < 0 || size < 2 * offsetSize || offset + size > data.length) {
                throw new IllegalArgumentException("invalid JSON array header");
            }
            JsonEntry[] entries = readEntries(offset + 2 * offsetSize, count, offsetSize);
            StringBuilder out = new StringBuilder(Math.max(2, count * 8));
            out.append('[');
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    out.append(',');
                }
                out.append(parseEntryValue(entries[i], offset, size, large, depth + 1));
            }
            out.append(']');
            return out.toString();
        }

        /**
         * Each value entry is a type byte followed by an offset field as wide as the container's
         * offsets.
         */
        private JsonEntry[] readEntries(int offset, int count, int offsetSize) {
            int entrySize = 1 + offsetSize;
            requireBytes(offset, count * entrySize);
            JsonEntry[] entries = new JsonEntry[count];
            for (int i = 0; i < count; i++) {
                int entry = offset + i * entrySize;
                int type = data[entry] & 0xFF;
                long value = readUint(entry + 1, offsetSize);
                entries[i] = new JsonEntry(type, value);
            }
            return entries;
        }

        /**
         * Inline values are decoded from the entry itself. Any other value is found at valueBase
         * plus its offset, which must fall inside the container.
         */
        private String parseEntryValue(JsonEntry entry, int valueBase, int containerSize, boolean large, int depth) {
            if (isInlineType(entry.entryType, large)) {
                return inlineValue(entry.entryType, entry.valueOffset);
            }
            int off = checkedInt(entry.valueOffset);
            if (off < 0 || off >= containerSize) {
                throw new IllegalArgumentException("invalid JSON value offset");
            }
            return parseValue(entry.entryType, valueBase + off, depth);
        }

        /**
         * Literals and 16-bit integers always fit in the offset field. 32-bit integers fit only
         * when the field is 4 bytes wide, which is the large format.
         */
        private static boolean isInlineType(int type, boolean large) {
            return type == 0x04 || type == 0x05 || type == 0x06 || (large && (type == 0x07 || type == 0x08));
        }

        private static String inlineValue(int type, long value) {
            return switch (type) {
                case 0x04 -> literalName((int) (value & 0xFF));
                // The cast to short restores the sign, so a stored 0xFFFF gives -1. The unsigned
                // 0x06 case gives 65535.
                case 0x05 -> Long.toString((short) (value & 0xFFFF));
                case 0x06 -> Long.toString(value & 0xFFFF);
                case 0x07 -> Long.toString((int) (value & 0xFFFFFFFFL));
                case 0x08 -> Long.toUnsignedString(value & 0xFFFFFFFFL);
                default -> throw new IllegalArgumentException("not an inline JSON value: " + type);
            };
        }

        /**
         * Layout is a 1-byte type code, a variable-length byte count, then the payload. Payloads
         * that convertByType cannot turn into text are kept as a typed base64 string, so nothing
         * is lost.
         */
        private String parseOpaque(int offset) {
            int typeCode = readU8(offset);
            VarLengthResult len = readVarLength(offset + 1);
            requireBytes(len.nextPos(), len.value());
            byte[] payload = copyRange(data, len.nextPos(), len.nextPos() + len.value());
            String converted = convertByType(typeCode, payload);
            return converted != null ? converted : base64Fallback(typeCode, payload);
        }

        /**
         * Null means the type is not handled or the payload fails validation. Either way the
         * caller falls back to base64.
         */
        private static String convertByType(int mysqlType, byte[] payload) {
            return switch (mysqlType) {
                case 0xf6 -> parseDecimalValue(payload);
                case 15, 253, 254 -> parseUtf8(payload);
                case 7, 10, 11, 12 -> parseTemporal(mysqlType, payload);
                default -> null;
            };
        }

        /**
         * The first byte is precision and the second is scale; the rest is the packed decimal. The
         * length must match exactly. For precision 5 and scale 2, the payload is 2 + (2 + 1) = 5
         * bytes.
         */
        private static String parseDecimalValue(byte[] payload) {
            if (payload.length < 3) {
                return null;
            }
            int precision = payload[0] & 0xFF;
            int scale = payload[1] & 0xFF;
            if (precision <= 0 || scale > precision) {
                return null;
            }
            int expectedPayload = decimalStorageSize(precision, scale);
            if (payload.length != expectedPayload + 2) {
                return null;
            }
            String decimal = MySqlTypes.parseDecimal(copyRange(payload, 2, payload.length), precision, scale);
            return "NULL".equals(decimal) ? null : decimal;
        }

        /**
         * Unlike parseDecimal's loose reading, this gives the exact number of bytes for the digit
         * split.
         */
        private static int decimalStorageSize(int precision, int scale) {
            return decimalBytesFor(precision - scale) + decimalBytesFor(scale);
        }

        private static int decimalBytesFor(int digits) {
            return (digits / 9) * 4 + digitBytes[digits % 9];
        }

        /**
         * The value is one little-endian 64-bit number. Its low 24 bits hold microseconds and the
         * rest holds the packed fields. Negative values are allowed only for type 11, which is
         * formatted as a time. Long.MIN_VALUE is rejected because it has no positive counterpart.
         */
        private static String parseTemporal(int mysqlType, byte[] payload) {
            if (payload.length != 8) {
                return null;
            }
            long packed = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getLong();
            int sign = packed < 0 ? -1 : 1;
            long magnitude = packed;
            if (sign < 0) {
                if (magnitude == Long.MIN_VALUE) {
                    return null;
                }
                magnitude = -magnitude;
            }
            int micro = (int) (magnitude & 0xFFFFFF);
            if (micro > 999999) {
                return null;
            }
            // Shifting after negation gives the packed fields of the magnitude. The sign is
            // carried separately into formatTime.
            long intPart = magnitude >> 24;
            return switch (mysqlType) {
                case 11 -> formatTime(sign < 0, intPart, micro);
                case 7, 10, 12 -> sign < 0 ? null : formatDateTime(mysqlType, intPart, micro);
                default -> null;
            };
        }

        /**
         * Seconds use bits 0–5, minutes bits 6–11 and hours bits 12–21. A set bit above 21, or a
         * field out of range, rejects the value. Hours may reach 838, so times longer than a day
         * are allowed.
         */
        private static String formatTime(boolean negative, long intPart, int micro) {
            if ((intPart >>> 22) != 0) {
                return null;
            }
            int hour = (int) ((intPart >> 12) & 0x3ff);
            int minute = (int) ((intPart >> 6) & 0x3f);
            int second = (int) (intPart & 0x3f);
            if (hour > 838 || minute > 59 || second > 59) {
                return null;
            }
            return quoteString(String.format(Locale.ROOT, "%s%02d:%02d:%02d%s",
                    negative ? "-" : "", hour, minute, second, fractionSuffix(micro)));
        }

        private static String formatDateTime(int mysqlType, long intPart, int micro) {
            // The packed date is year × 13 + month, shifted left 5 bits with the day in the low 5
            // bits. Time of day takes the low 17 bits. For 2024-03-15, ym is 2024 × 13 + 3 =
            // 26315, which gives back year 2024 and month 3.
            long ymd = intPart >> 17;
            long hms = intPart & 0x1ffff;
            long ym = ymd >> 5;
            int day = (int) (ymd & 0x1f);
            int month = (int) (ym % 13);
            int year = (int) (ym / 13);
            int hour = (int) (hms >> 12);
            int minute = (int) ((hms >> 6) & 0x3f);
            int second = (int) (hms & 0x3f);
            if (year > 9999 || month > 12 || day > 31 || hour > 23 || minute > 59 || second > 59) {
                return null;
            }
            // Type 10 is printed as a date only, so any nonzero time or microseconds makes the
            // value invalid.
            if (mysqlType == 10) {
                if (hour != 0 || minute != 0 || second != 0 || micro != 0) {
                    return null;
                }
                return quoteString(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day));
            }
            return quoteString(String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d%s",
                    year, month, day, hour, minute, second, fractionSuffix(micro)));
        }

        /**
         * The fraction always shows six digits here, even when the microseconds are 0.
         */
        private static String fractionSuffix(int micro) {
            return String.format(Locale.ROOT, ".%06d", micro);
        }

        /**
         * A strict decoder is used so invalid UTF-8 reports an error instead of being replaced.
         * The payload then goes to the base64 fallback.
         */
        private static String parseUtf8(byte[] payload) {
            try {
                CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT);
                return quoteString(decoder.decode(ByteBuffer.wrap(payload)).toString());
            } catch (CharacterCodingException ignored) {
                return null;
            }
        }

        private static String base64Fallback(int typeCode, byte[] payload) {
            return quoteString("base64:type" + typeCode + ":" + Base64.getEncoder().encodeToString(payload));
        }

        /**
         * Each byte adds 7 bits, least significant first, and a set high bit means another byte
         * follows. 81 01 decodes to 1 + (1 << 7) = 129. At most 5 bytes are read, and checkedInt
         * rejects results above Integer.MAX_VALUE.
         */
        private VarLengthResult readVarLength(int offset) {
            long value = 0;
            int shift = 0;
            int pos = offset;
            while (true) {
                int b = readU8(pos++);
                value |= ((long) (b & 0x7f)) << shift;
                if ((b & 0x80) == 0) {
                    return new VarLengthResult(checkedInt(value), pos);
                }
                shift += 7;
                if (shift > 28) {
                    throw new IllegalArgumentException("JSON length too large");
                }
            }
        }

        private static String literalName(int value) {
            return switch (value) {
                case 0 -> "null";
                case 1 -> "true";
                case 2 -> "false";
                default -> throw new IllegalArgumentException("invalid JSON literal: " + value);
            };
        }

        /**
         * JSON has no NaN or infinity, so those become the null literal.
         */
        private static String formatJsonDouble(double value) {
            return Double.isNaN(value) || Double.isInfinite(value)
                    ? "null"
                    : Double.toString(value);
        }

        private int readU8(int offset) {
            requireBytes(offset, 1);
            return data[offset] & 0xFF;
        }

        private int readU16(int offset) {
            return (int) readUint(offset, 2);
        }

        private int readI16(int offset) {
            return (short) readU16(offset);
        }

        private long readU32(int offset) {
            return readUint(offset, 4);
        }

        private int readI32(int offset) {
            return (int) readU32(offset);
        }

        /**
         * The signed and unsigned 64-bit readers return the same bits. Only the printing in
         * parseValue differs.
         */
        private long readI64(int offset) {
            requireBytes(offset, 8);
            return ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        }

        private long readU64(int offset) {
            return readI64(offset);
        }

        private double readDouble(int offset) {
            requireBytes(offset, 8);
            return ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        }

        /**
         * Binary JSON integers and offsets are little-endian, unlike the big-endian column formats
         * outside this class.
         */
        private long readUint(int offset, int size) {
            requireBytes(offset, size);
            long value = 0;
            for (int i = 0; i < size; i++) {
                value |= ((long) (data[offset + i] & 0xFF)) << (i * 8);
            }
            return value;
        }

        /**
         * Written as offset > length - size so that a large size cannot overflow when added to
         * offset.
         */
        private void requireBytes(int offset, int size) {
            if (offset < 0 || size < 0 || offset > data.length - size) {
                throw new IllegalArgumentException("truncated JSON binary value");
            }
        }

        /**
         * Counts, sizes and offsets are used as array indexes, so anything outside
         * 0..Integer.MAX_VALUE is rejected.
         */
        private static int checkedInt(long value) {
            if (value < 0 || value > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("JSON value too large");
            }
            return (int) value;
        }
    }

    static String quoteString(String s) {
        StringBuilder out = new StringBuilder(s.length() + 2);
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (ch < 0x20) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
                }
            }
        }
        out.append('"');
        return out.toString();
    }

    /**
     * The 3 bytes hold year × 512 + month × 32 + day, with the top bit set. After the flip, year
     * is bits 9–23, month bits 5–8 and day bits 0–4. No range checks are made, so a zero date
     * prints as '0000-00-00'.
     */
    public static String parseDate(byte[] data) {
        if (data.length < 3) {
            return "NULL";
        }
        byte[] bytes = copyRange(data, 0, 3);
        bytes[0] ^= 0x80;
        long value = ((bytes[0] & 0xFFL) << 16) | ((bytes[1] & 0xFFL) << 8) | (bytes[2] & 0xFFL);
        int year = (int) ((value >> 9) & 0x7FFF);
        int month = (int) ((value >> 5) & 0x0F);
        int day = (int) (value & 0x1F);
        return String.format(Locale.ROOT, "'%04d-%02d-%02d'", year, month, day);
    }

    /**
     * The layout is 3 bytes of packed hours, minutes and seconds, then (fsp + 1) / 2 fraction
     * bytes. Input too short for the declared fsp gives NULL. An all-zero value is handled on its
     * own: with the bias applied it would otherwise decode as a large negative time.
     */
    public static String parseTime(byte[] data, int fsp) {
        if (data.length < 3) {
            return "NULL";
        }
        fsp = clampFsp(fsp);
        int fracBytes = fractionBytes(fsp);
        if (data.length < 3 + fracBytes) {
            return "NULL";
        }
        if (isZeroRange(data, 0, 3 + fracBytes)) {
            return formatZeroTime(data, fsp);
        }
        // readPackedTemporal returns the signed value in the same shape as the binary JSON time:
        // fields above bit 24 and microseconds below. Negating it gives the magnitude, and
        // hmsEncoded uses the same bit layout as formatTime.
        long packed = readPackedTemporal(data, fsp);
        boolean negative = packed < 0;
        if (negative) {
            packed = -packed;
        }
        long hmsEncoded = packed >> 24;
        int micros = (int) (packed & 0xFFFFFF);
        int hour = (int) ((hmsEncoded >> 12) & 0x3FF);
        int minute = (int) ((hmsEncoded >> 6) & 0x3F);
        int second = (int) (hmsEncoded & 0x3F);
        String time = String.format(Locale.ROOT, "%02d:%02d:%02d", hour, minute, second);
        if (fsp > 0) {
            // truncateFraction cuts microseconds down to fsp digits. For example, 500000 with fsp
            // 1 becomes 5.
            time += String.format(Locale.ROOT, ".%0" + fsp + "d", truncateFraction(micros, fsp));
        }
        if (negative) {
            time = "-" + time;
        }
        return "'" + time + "'";
    }

    /**
     * The fraction bytes of an all-zero time are also zero, so in practice this prints 00:00:00
     * followed by fsp zeros.
     */
    private static String formatZeroTime(byte[] data, int fsp) {
        String text = "00:00:00";
        if (fsp > 0 && data.length > 3) {
            byte[] fractionData = copyRange(data, 3, data.length);
            int micros = readFraction(fractionData, fsp);
            text += String.format(Locale.ROOT, ".%0" + fsp + "d", micros);
        }
        return "'" + text + "'";
    }

    /**
     * The older time format stores HHMMSS as a decimal number plus a 2^23 bias. For example,
     * 123456 gives 12:34:56. Hours can exceed 99 because they are not taken modulo 100.
     */
    public static String parseOldTime(byte[] data) {
        if (data.length < 3) {
            return "NULL";
        }
        long number = readUnsignedBE(data, 0, 3) - 8388608L;
        boolean negative = number < 0;
        number = Math.abs(number);
        long second = number % 100;
        number /= 100;
        long minute = number % 100;
        long hour = number / 100;
        String time = String.format(Locale.ROOT, "%02d:%02d:%02d", hour, minute, second);
        if (negative) {
            time = "-" + time;
        }
        return "'" + time + "'";
    }

    /**
     * Of the 5 big-endian bytes, the top bit is the sign marker. Next come 17 bits of year × 13 +
     * month, then 5 bits day, 5 bits hour, 6 bits minute and 6 bits second. The masks below pick
     * each field; the first one leaves out the marker bit. Fraction bytes follow when fsp > 0.
     */
    public static String parseDatetime(byte[] data, int fsp) {
        if (data.length < 5) {
            return "NULL";
        }
        fsp = clampFsp(fsp);
        int fracBytes = fractionBytes(fsp);
        if (data.length < 5 + fracBytes) {
            return "NULL";
        }
        // The 32-bit value is widened and shifted left 8 bits to make room for the fifth byte,
        // giving a 40-bit packed value.
        long integer = Binary.u32be(data, 0) & 0xFFFFFFFFL;
        long packed = (integer << 8) | (data[4] & 0xFFL);
        long yearMonth = (packed & 0x7FFFC00000L) >> 22;
        int year = (int) (yearMonth / 13);
        int month = (int) (yearMonth % 13);
        int day = (int) ((packed & 0x3E0000L) >> 17);
        int hour = (int) ((packed & 0x1F000L) >> 12);
        int minute = (int) ((packed & 0xFC0L) >> 6);
        int second = (int) (packed & 0x3FL);
        String datetime = String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
        if (fsp > 0) {
            int micros = readFraction(copyRange(data, 5, data.length), fsp);
            datetime += String.format(Locale.ROOT, ".%0" + fsp + "d", micros);
        }
        return "'" + datetime + "'";
    }

    /**
     * The remaining digits are read as YYYYMMDDhhmmss. Each field is taken off in turn as the last
     * two decimal digits, and whatever is left is the year.
     */
    public static String parseOldDatetime(byte[] data) {
        if (data.length < 8) {
            return "NULL";
        }
        long number = Binary.u64be(data, 0);
        // stored with the sign bit flipped; values without it set are treated as zero
        number = (number & 0x8000000000000000L) != 0 ? number & 0x7FFFFFFFFFFFFFFFL : 0L;
        long second = number % 100;
        number /= 100;
        long minute = number % 100;
        number /= 100;
        long hour = number % 100;
        number /= 100;
        long day = number % 100;
        number /= 100;
        long month = number % 100;
        number /= 100;
        long year = number;
        return String.format(Locale.ROOT, "'%04d-%02d-%02d %02d:%02d:%02d'", year, month, day, hour, minute, second);
    }

    /**
     * The 4 big-endian bytes are Unix seconds. The value is emitted as FROM_UNIXTIME so the target
     * server converts it into its own time zone. A value of 0 is printed as the zero datetime
     * instead.
     */
    public static String parseTimestamp(byte[] data, int fsp) {
        if (data.length < 4) {
            return "NULL";
        }
        fsp = clampFsp(fsp);
        int fracBytes = fractionBytes(fsp);
        if (data.length < 4 + fracBytes) {
            return "NULL";
        }
        long epoch = Binary.u32be(data, 0);
        if (epoch == 0) {
            return formatZeroDatetime(data, fsp);
        }
        if (fsp > 0) {
            int micros = readFraction(copyRange(data, 4, data.length), fsp);
            // With fsp 3, 1700000000 seconds and 123 milliseconds give
            // FROM_UNIXTIME(1700000000.123).
            return String.format(Locale.ROOT, "FROM_UNIXTIME(%d.%0" + fsp + "d)", epoch, micros);
        }
        return "FROM_UNIXTIME(" + epoch + ")";
    }

    /**
     * The byte is the offset from 1900, so 124 gives 2024. A zero byte means the zero year and is
     * printed as 0.
     */
    public static String parseYear(byte[] data) {
        if (data.length < 1) {
            return "NULL";
        }
        int year = data[0] & 0xFF;
        return year == 0 ? "0" : Integer.toString(1900 + year);
    }

    private static String formatZeroDatetime(byte[] data, int fsp) {
        String datetime = "0000-00-00 00:00:00";
        if (fsp > 0 && data.length > 4) {
            int micros = readFraction(copyRange(data, 4, data.length), fsp);
            datetime += String.format(Locale.ROOT, ".%0" + fsp + "d", micros);
        }
        return "'" + datetime + "'";
    }

    /**
     * The fraction is 1 to 3 big-endian bytes. One byte holds hundredths, two bytes
     * ten-thousandths and three bytes microseconds, so it is first scaled to microseconds. For
     * example, fsp 3 with 04 D2 is 1234 × 100 = 123400 µs, which truncates to 123. Short input
     * gives 0.
     */
    private static int readFraction(byte[] data, int fsp) {
        if (data.length == 0 || fsp == 0) {
            return 0;
        }
        int bytes = fractionBytes(fsp);
        if (data.length < bytes) {
            return 0;
        }
        long value = readUnsignedBE(data, 0, bytes);
        switch (fsp) {
            case 1, 2 -> value *= 10000;
            case 3, 4 -> value *= 100;
            default -> {
            }
        }
        return truncateFraction((int) value, fsp);
    }

    /**
     * Takes off the 2^23 bias, or the 2^47 bias for fsp 5–6. The result is the signed integer part
     * shifted left 24 bits, plus microseconds.
     */
    private static long readPackedTemporal(byte[] data, int fsp) {
        return switch (fsp) {
            case 0 -> shiftPacked(readUnsignedBE(data, 0, 3) - 8388608L);
            case 1, 2 -> {
                long intPart = readUnsignedBE(data, 0, 3) - 8388608L;
                int frac = data[3] & 0xFF;
                // Integer part and fraction were stored as one biased number, so a negative
                // value's fraction appears as its complement. Borrowing one unit corrects this.
                // With fsp 1, -0.5 s is stored as intPart -1 and frac 206; this becomes 0 and -50,
                // then -500000 µs, which prints as -00:00:00.5.
                if (intPart < 0 && frac != 0) {
                    intPart++;
                    frac -= 256;
                }
                yield packWithFraction(intPart, frac * 10000L);
            }
            case 3, 4 -> {
                long intPart = readUnsignedBE(data, 0, 3) - 8388608L;
                int frac = (int) readUnsignedBE(data, 3, 2);
                if (intPart < 0 && frac != 0) {
                    intPart++;
                    frac -= 65536;
                }
                yield packWithFraction(intPart, frac * 100L);
            }
            // For fsp 5–6, the integer part and the 3-byte microseconds form one 48-bit number.
            // With the bias removed it already has the packed layout and needs no shift.
            default -> readUnsignedBE(data, 0, 6) - 0x800000000000L;
        };
    }

    private static long shiftPacked(long value) {
        return value << 24;
    }

    private static long packWithFraction(long integerPart, long fraction) {
        return (integerPart << 24) + fraction;
    }

    /**
     * The absolute value is taken so that a negative fraction still gives positive digits; the
     * sign is printed separately.
     */
    private static int truncateFraction(int micros, int fsp) {
        if (fsp <= 0) {
            return 0;
        }
        int divisor = switch (fsp) {
            case 1 -> 100000;
            case 2 -> 10000;
            case 3 -> 1000;
            case 4 -> 100;
            case 5 -> 10;
            default -> 1;
        };
        return Math.abs(micros) / divisor;
    }

    /**
     * Two fractional digits share each byte, so fsp 0 needs 0 bytes, 1–2 need 1, 3–4 need 2 and
     * 5–6 need 3.
     */
    private static int fractionBytes(int fsp) {
        return (fsp + 1) / 2;
    }

    /**
     * Restricts fsp to 0..6. This keeps fractionBytes and the format widths in range for any
     * column metadata.
     */
    private static int clampFsp(int fsp) {
        return Math.max(0, Math.min(fsp, 6));
    }

    /**
     * Reads with no bounds check. Callers first check that offset + size fits within the array.
     */
    private static long readUnsignedBE(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | ((long) (data[offset + i] & 0xFF));
        }
        return value;
    }

    /**
     * An out-of-range request returns false instead of throwing. The time is then decoded
     * normally.
     */
    private static boolean isZeroRange(byte[] data, int offset, int size) {
        if (offset < 0 || size < 0 || offset > data.length - size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (data[offset + i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uppercase hex, two characters per byte. An empty array gives an empty string.
     */
    private static String toHex(byte[] data) {
        char[] chars = "0123456789ABCDEF".toCharArray();
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xFF;
            out[i * 2] = chars[value >>> 4];
            out[i * 2 + 1] = chars[value & 0x0F];
        }
        return new String(out);
    }

    /**
     * A null or unrecognised charset name falls back to UTF-8. The match ignores case.
     */
    private static Charset charsetFor(String charset) {
        if (charset == null) {
            return StandardCharsets.UTF_8;
        }
        return switch (charset.toLowerCase(Locale.ROOT)) {
            case "utf8", "utf8mb4", "utf8mb3" -> StandardCharsets.UTF_8;
            // latin1 maps to windows-1252, so bytes 0x80–0x9F decode as printable characters
            // rather than C1 control codes.
            case "latin1" -> Charset.forName("windows-1252");
            case "ascii" -> StandardCharsets.US_ASCII;
            case "gbk" -> Charset.forName("GBK");
            case "gb2312" -> Charset.forName("GB2312");
            case "gb18030" -> Charset.forName("GB18030");
            case "big5" -> Charset.forName("Big5");
            case "ucs2", "utf16" -> Charset.forName("UTF-16BE");
            case "utf16le" -> Charset.forName("UTF-16LE");
            case "utf32" -> Charset.forName("UTF-32BE");
            case "cp932", "sjis" -> Charset.forName("Shift_JIS");
            case "euckr" -> Charset.forName("EUC-KR");
            case "ujis", "eucjpms" -> Charset.forName("EUC-JP");
            // ISO-8859-1 maps each byte to one character with the same code, so binary strings
            // decode without loss or replacement.
            case "binary" -> StandardCharsets.ISO_8859_1;
            default -> StandardCharsets.UTF_8;
        };
    }
}
