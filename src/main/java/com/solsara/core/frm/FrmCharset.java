/*
 * Maps numeric charset ids, as stored in a table definition, to entries holding the charset name,
 * collation, maximum bytes per character and whether that collation is the charset's default. The
 * static block fills one shared map once at class load through register, and lookup reads it
 * afterwards. Column and table rendering use these entries for CHARACTER SET and COLLATE text and
 * to turn byte lengths into character lengths. An id absent from the map never fails: lookup
 * builds a placeholder entry instead.
 */
package com.solsara.core.frm;

import java.util.HashMap;
import java.util.Map;

/**
 * 常见字符集ID映射
 */
public final class FrmCharset {

    /** 字符集ID */
    public final int code;
    /** 字符集名称 */
    public final String name;
    /** 默认排序规则 */
    public final String collation;
    /** 每个字符最大字节数 */
    public final int maxBytesPerChar;
    /** 是否默认排序规则 */
    public final boolean isDefaultCollation;

    /**
     * Only stores the five values; all fields are final, so an entry cannot change after
     * construction.
     */
    public FrmCharset(int code, String name, String collation, int maxBytesPerChar, boolean isDefault) {
        this.code = code;
        this.name = name;
        this.collation = collation;
        this.maxBytesPerChar = maxBytesPerChar;
        this.isDefaultCollation = isDefault;
    }

    /**
     * Written only by register during static initialization and read by lookup; registering the
     * same id twice would replace the earlier entry, since put overwrites.
     */
    private static final Map<Integer, FrmCharset> BY_CODE = new HashMap<>();

    static {
        // Id 63 is the only entry whose name is "binary", which is what isBinary tests; entries
        // such as 65 "ascii_bin" have a binary collation but a non-binary name.
        register(63, "binary", "binary", 1, true);
        register(11, "ascii", "ascii_general_ci", 1, true);
        register(65, "ascii", "ascii_bin", 1, false);
        register(8, "latin1", "latin1_swedish_ci", 1, true);
        register(47, "latin1", "latin1_bin", 1, false);
        register(5, "latin1", "latin1_german1_ci", 1, false);
        register(15, "latin1", "latin1_danish_ci", 1, false);
        register(31, "latin1", "latin1_german2_ci", 1, false);
        register(48, "latin1", "latin1_general_ci", 1, false);
        register(49, "latin1", "latin1_general_cs", 1, false);
        register(94, "latin1", "latin1_spanish_ci", 1, false);
        register(9, "latin2", "latin2_general_ci", 1, true);
        register(2, "latin2", "latin2_czech_cs", 1, false);
        register(21, "latin2", "latin2_hungarian_ci", 1, false);
        register(27, "latin2", "latin2_croatian_ci", 1, false);
        register(77, "latin2", "latin2_bin", 1, false);
        register(30, "latin5", "latin5_turkish_ci", 1, true);
        register(78, "latin5", "latin5_bin", 1, false);
        register(41, "latin7", "latin7_general_ci", 1, true);
        register(20, "latin7", "latin7_estonian_cs", 1, false);
        register(42, "latin7", "latin7_general_cs", 1, false);
        register(79, "latin7", "latin7_bin", 1, false);
        register(1, "big5", "big5_chinese_ci", 2, true);
        register(84, "big5", "big5_bin", 2, false);
        register(19, "euckr", "euckr_korean_ci", 2, true);
        register(85, "euckr", "euckr_bin", 2, false);
        register(24, "gb2312", "gb2312_chinese_ci", 2, true);
        register(86, "gb2312", "gb2312_bin", 2, false);
        register(28, "gbk", "gbk_chinese_ci", 2, true);
        register(87, "gbk", "gbk_bin", 2, false);
        register(13, "sjis", "sjis_japanese_ci", 2, true);
        register(88, "sjis", "sjis_bin", 2, false);
        register(95, "cp932", "cp932_japanese_ci", 2, true);
        register(96, "cp932", "cp932_bin", 2, false);
        register(33, "utf8", "utf8_general_ci", 3, true);
        register(83, "utf8", "utf8_bin", 3, false);
        register(192, "utf8", "utf8_unicode_ci", 3, false);
        register(12, "ujis", "ujis_japanese_ci", 3, true);
        register(91, "ujis", "ujis_bin", 3, false);
        register(97, "eucjpms", "eucjpms_japanese_ci", 3, true);
        register(98, "eucjpms", "eucjpms_bin", 3, false);
        // maxBytesPerChar is the divisor other code uses to turn byte lengths into character
        // lengths, so for these 4-byte entries a stored length of 1020 becomes 255.
        register(45, "utf8mb4", "utf8mb4_general_ci", 4, true);
        register(46, "utf8mb4", "utf8mb4_bin", 4, false);
        register(224, "utf8mb4", "utf8mb4_unicode_ci", 4, false);
        register(246, "utf8mb4", "utf8mb4_unicode_520_ci", 4, false);
        // The default flag belongs to each entry, so both 45 and 255 report a default collation
        // for utf8mb4, and COLLATE is left out for either.
        register(255, "utf8mb4", "utf8mb4_0900_ai_ci", 4, true);
        register(35, "ucs2", "ucs2_general_ci", 2, true);
        register(90, "ucs2", "ucs2_bin", 2, false);
        register(128, "ucs2", "ucs2_unicode_ci", 2, false);
        register(54, "utf16", "utf16_general_ci", 4, true);
        register(55, "utf16", "utf16_bin", 4, false);
        register(56, "utf16le", "utf16le_general_ci", 4, true);
        register(62, "utf16le", "utf16le_bin", 4, false);
        register(60, "utf32", "utf32_general_ci", 4, true);
        register(61, "utf32", "utf32_bin", 4, false);
        register(248, "gb18030", "gb18030_chinese_ci", 4, true);
        register(249, "gb18030", "gb18030_bin", 4, false);
        register(7, "koi8r", "koi8r_general_ci", 1, true);
        register(22, "koi8u", "koi8u_general_ci", 1, true);
        register(26, "cp1250", "cp1250_general_ci", 1, true);
        register(51, "cp1251", "cp1251_general_ci", 1, true);
        register(57, "cp1256", "cp1256_general_ci", 1, true);
        register(59, "cp1257", "cp1257_general_ci", 1, true);
        register(4, "cp850", "cp850_general_ci", 1, true);
        register(36, "cp866", "cp866_general_ci", 1, true);
        register(25, "greek", "greek_general_ci", 1, true);
        register(16, "hebrew", "hebrew_general_ci", 1, true);
        register(18, "tis620", "tis620_thai_ci", 1, true);
        register(32, "armscii8", "armscii8_general_ci", 1, true);
        register(38, "macce", "macce_general_ci", 1, true);
        register(39, "macroman", "macroman_general_ci", 1, true);
    }

    private static void register(int code, String name, String collation, int maxBytes, boolean isDefault) {
        BY_CODE.put(code, new FrmCharset(code, name, collation, maxBytes, isDefault));
    }

    /**
     * An unregistered id, e.g. 300, gets a new entry named "unknown_300" with collation "unknown",
     * one byte per char and a non-default collation; it is not stored in the map, so each call
     * builds a new object.
     */
    public static FrmCharset lookup(int code) {
        FrmCharset result = BY_CODE.get(code);
        if (result == null) {
            return new FrmCharset(code, "unknown_" + code, "unknown", 1, false);
        }
        return result;
    }

    /**
     * Compares the name, not the collation, so only the "binary" charset counts, not *_bin
     * collations.
     */
    public boolean isBinary() {
        return "binary".equals(name);
    }

    @Override
    public String toString() {
        // For example, id 33 prints "utf8 (utf8_general_ci)".
        return name + " (" + collation + ")";
    }
}
