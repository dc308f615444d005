/*
 * Maps MySQL character set names and numeric collation IDs to charset facts: whether a set is
 * multi-byte, its worst-case bytes per character, and the charset or collation name for an ID.
 * Name checks are case-insensitive. Collation lookups ask FrmCharset.lookup first and use a fixed
 * ID table only when that gives nothing usable, with utf8mb4 as the final default.
 */
package com.solsara.core.table;

import com.solsara.core.frm.FrmCharset;

import java.util.Locale;

/**
 * 字符集工具类，用于判断字符集属性和计算最大字节数
 */
public final class CharsetUtil {
    private CharsetUtil() {
    }

    /**
     * 判断字符集是否为多字节字符集
     */
    public static boolean isMultiByteCharset(String charsetName) {
        if (charsetName == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps matching independent of the default locale, which
        // matters for letters such as the Turkish dotted I.
        return switch (charsetName.toLowerCase(Locale.ROOT)) {
            case "utf8", "utf8mb3", "utf8mb4", "utf16", "utf16le", "utf32", "ucs2",
                 "big5", "gbk", "gb2312", "gb18030", "sjis", "ujis", "eucjpms", "euckr" -> true;
            default -> false;
        };
    }

    /**
     * 根据字符集获取最大字节数
     */
    public static int getCharsetMaxBytes(String charsetName) {
        if (charsetName == null) {
            // A null or unknown charset counts as 4 bytes, the widest value here, so derived byte
            // lengths err on the large side.
            return 4;
        }
        return switch (charsetName.toLowerCase(Locale.ROOT)) {
            case "utf8mb4", "utf32", "utf16", "utf16le", "gb18030" -> 4;
            case "utf8", "utf8mb3" -> 3;
            case "big5", "gbk", "sjis", "ujis", "eucjpms", "euckr", "gb2312", "ucs2" -> 2;
            case "latin1", "ascii", "binary" -> 1;
            default -> 4;
        };
    }

    /**
     * 从collation字符ID推断字符集名称
     */
    public static String getCharsetFromCollation(int collationId) {
        // A non-positive ID skips the registry and goes straight to the fixed table, where it
        // lands in the default.
        if (collationId > 0) {
            FrmCharset charset = FrmCharset.lookup(collationId);
            // A registry entry whose name starts with "unknown_" is treated as a miss, and the
            // fixed table is used instead.
            if (charset != null && charset.name != null && !charset.name.startsWith("unknown_")) {
                return charset.name;
            }
        }

        return switch (collationId) {
            case 28, 87 -> "gbk";
            case 1, 84 -> "big5";
            case 13, 88 -> "sjis";
            case 45, 46 -> "utf8mb4";
            case 33, 83, 192, 193, 194, 195, 196, 197, 198, 199 -> "utf8";
            case 11, 65 -> "ascii";
            case 5, 8, 15, 31, 47, 48, 49, 94 -> "latin1";
            case 9 -> "latin2";
            case 63 -> "binary";
            case 35, 90, 128, 129 -> "ucs2";
            case 248, 249, 250 -> "gb18030";
            // Every path in this branch yields "utf8mb4", so any ID not listed above, such as 300
            // or 2, maps to utf8mb4.
            default -> {
                if (collationId >= 224 && collationId <= 247) {
                    yield "utf8mb4";
                }
                if (collationId >= 255 && collationId <= 309) {
                    yield "utf8mb4";
                }
                yield "utf8mb4";
            }
        };
    }

    /**
     * 根据collation ID获取完整的collation名称
     */
    public static String getCollationName(int collationId) {
        // There is no fixed fallback table here, unlike getCharsetFromCollation, so callers get
        // null for non-positive or unrecognised IDs.
        if (collationId <= 0) {
            return null;
        }

        FrmCharset charset = FrmCharset.lookup(collationId);
        // An entry counts only if it has a non-blank collation other than "unknown" and a charset
        // name not starting with "unknown_".
        if (charset != null && charset.collation != null
                && !charset.collation.isBlank()
                && !"unknown".equals(charset.collation)
                && charset.name != null
                && !charset.name.startsWith("unknown_")) {
            return charset.collation;
        }

        return null;
    }
}
