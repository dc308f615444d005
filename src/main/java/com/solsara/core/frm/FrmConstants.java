/*
 * Holds the numeric codes used to read a table definition: engine ids with display names, column
 * type codes, column flag bits, and index algorithm ids with names. FrmColumn switches on
 * FieldType and tests FieldFlag bits, FrmIndex resolves its algorithm through getKeyAlgorithmName,
 * and getEngineName turns an engine id into display text. Both name maps are filled once at class
 * load and only read afterwards.
 */
package com.solsara.core.frm;

/**
 * MySQL .frm 文件格式常量定义
 */
public final class FrmConstants {

    /**
     * Private constructor: the class carries only static members and is never instantiated.
     */
    private FrmConstants() {}

    // ==================== 存储引擎标识 ====================

    public static final int ENGINE_UNKNOWN = 0;
    public static final int ENGINE_MYISAM = 9;
    public static final int ENGINE_MRG_MYISAM = 10;
    public static final int ENGINE_MEMORY = 6;
    public static final int ENGINE_ARCHIVE = 16;
    public static final int ENGINE_CSV = 17;
    public static final int ENGINE_FEDERATED = 18;
    public static final int ENGINE_BLACKHOLE = 19;
    public static final int ENGINE_PARTITION = 20;
    public static final int ENGINE_INNODB = 12;
    public static final int ENGINE_NDB = 14;
    public static final int ENGINE_ARIA = 27;
    public static final int ENGINE_PERFORMANCE_SCHEMA = 28;

    /**
     * Keyed by the ENGINE_ constants above; ids not put here fall back to "UNKNOWN" in
     * getEngineName.
     */
    private static final java.util.Map<Integer, String> ENGINE_NAMES = new java.util.HashMap<>();

    static {
        ENGINE_NAMES.put(ENGINE_UNKNOWN, "UNKNOWN");
        ENGINE_NAMES.put(ENGINE_MYISAM, "MyISAM");
        ENGINE_NAMES.put(ENGINE_MRG_MYISAM, "MRG_MYISAM");
        ENGINE_NAMES.put(ENGINE_MEMORY, "MEMORY");
        ENGINE_NAMES.put(ENGINE_ARCHIVE, "ARCHIVE");
        ENGINE_NAMES.put(ENGINE_CSV, "CSV");
        ENGINE_NAMES.put(ENGINE_FEDERATED, "FEDERATED");
        ENGINE_NAMES.put(ENGINE_BLACKHOLE, "BLACKHOLE");
        ENGINE_NAMES.put(ENGINE_PARTITION, "PARTITION");
        ENGINE_NAMES.put(ENGINE_INNODB, "InnoDB");
        ENGINE_NAMES.put(ENGINE_NDB, "NDB");
        ENGINE_NAMES.put(ENGINE_ARIA, "Aria");
        ENGINE_NAMES.put(ENGINE_PERFORMANCE_SCHEMA, "PERFORMANCE_SCHEMA");
    }

    // ==================== 支持的字段类型 ====================

    public static final class FieldType {
        public static final int DECIMAL = 0;
        public static final int TINY = 1;
        public static final int SHORT = 2;
        public static final int LONG = 3;
        public static final int FLOAT = 4;
        public static final int DOUBLE = 5;
        public static final int NULL = 6;
        public static final int TIMESTAMP = 7;
        public static final int LONGLONG = 8;
        public static final int INT24 = 9;
        public static final int DATE = 10;
        public static final int TIME = 11;
        public static final int DATETIME = 12;
        public static final int YEAR = 13;
        public static final int NEW_DATE = 14;
        public static final int VARCHAR = 15;
        public static final int BIT = 16;
        public static final int TIMESTAMP2 = 17;
        public static final int DATETIME2 = 18;
        public static final int TIME2 = 19;
        /**
         * The codes are not contiguous: 0 to 19, then 245 to 255, and the blob codes run 249, 250,
         * 251, 252 for tiny, medium, long and plain blob.
         */
        public static final int NEW_DECIMAL = 246;
        public static final int ENUM = 247;
        public static final int SET = 248;
        public static final int TINY_BLOB = 249;
        public static final int BLOB = 252;
        public static final int MEDIUM_BLOB = 250;
        public static final int LONG_BLOB = 251;
        public static final int VAR_STRING = 253;
        public static final int STRING = 254;
        public static final int GEOMETRY = 255;
        public static final int JSON = 245;
    }

    // ==================== 字段标志 ====================

    public static final class FieldFlag {
        /**
         * A set SIGNED bit means signed; FrmColumn treats its absence as unsigned.
         */
        public static final int SIGNED = 1;
        public static final int ZEROFILL = 4;
        public static final int BINARY = 8;
        /**
         * ENUM and SET are tested on STRING columns to render them as enum or set with their value
         * lists.
         */
        public static final int ENUM = 256;
        public static final int AUTO_INCREMENT = 512;
        public static final int SET = 2048;
        /**
         * Equals 16384, bit 14 of the flags word.
         */
        public static final int NO_DEFAULT = 64 << 8;
    }

    // ==================== Key 算法 ====================

    public static final class KeyAlg {
        public static final int UNDEF = 0;
        public static final int BTREE = 1;
        public static final int RTREE = 2;
        public static final int HASH = 3;
        public static final int FULLTEXT = 4;

        private static final java.util.Map<Integer, String> NAMES = new java.util.HashMap<>();

        static {
            // UNDEF maps to an empty name, which FrmTable, like BTREE, prints with no USING
            // clause.
            NAMES.put(UNDEF, "");
            NAMES.put(BTREE, "BTREE");
            NAMES.put(RTREE, "RTREE");
            NAMES.put(HASH, "HASH");
            NAMES.put(FULLTEXT, "FULLTEXT");
        }
    }

    public static String getEngineName(int engineId) {
        // Unlisted ids return "UNKNOWN", the same text as ENGINE_UNKNOWN.
        return ENGINE_NAMES.getOrDefault(engineId, "UNKNOWN");
    }

    public static String getKeyAlgorithmName(int alg) {
        // Unlisted algorithm ids return an empty string, the same as UNDEF.
        return KeyAlg.NAMES.getOrDefault(alg, "");
    }
}
