package com.solsara.core.frm;

import com.solsara.core.recovery.Mysql8DdDdlExporter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parser for MySQL 5.x / MariaDB trigger files ({@code <table>.TRG}, text starting with {@code TYPE=TRIGGERS}).
 */
public final class TrgParser {
    private static final String TRG_MAGIC = "TYPE=TRIGGERS";

    /** sql_mode flag names by bit position (MySQL 5.x, MariaDB additions from bit 32). */
    private static final String[] SQL_MODE_NAMES = {
        "REAL_AS_FLOAT", "PIPES_AS_CONCAT", "ANSI_QUOTES", "IGNORE_SPACE", "IGNORE_BAD_TABLE_OPTIONS",
        "ONLY_FULL_GROUP_BY", "NO_UNSIGNED_SUBTRACTION", "NO_DIR_IN_CREATE", "POSTGRESQL", "ORACLE", "MSSQL",
        "DB2", "MAXDB", "NO_KEY_OPTIONS", "NO_TABLE_OPTIONS", "NO_FIELD_OPTIONS", "MYSQL323", "MYSQL40", "ANSI",
        "NO_AUTO_VALUE_ON_ZERO", "NO_BACKSLASH_ESCAPES", "STRICT_TRANS_TABLES", "STRICT_ALL_TABLES",
        "NO_ZERO_IN_DATE", "NO_ZERO_DATE", "ALLOW_INVALID_DATES", "ERROR_FOR_DIVISION_BY_ZERO", "TRADITIONAL",
        "NO_AUTO_CREATE_USER", "HIGH_NOT_PRECEDENCE", "NO_ENGINE_SUBSTITUTION", "PAD_CHAR_TO_FULL_LENGTH",
        "EMPTY_STRING_IS_NULL", "SIMULTANEOUS_ASSIGNMENT", "TIME_ROUND_FRACTIONAL"
    };

    private TrgParser() {}

    /**
     * The triggers of one table.
     *
     * @param tableName  the table the triggers belong to (file base name)
     * @param statements the CREATE TRIGGER statements, in firing order
     * @param sqlModes   the sql_mode of each statement, as flag names
     */
    public record TriggerFile(String tableName, List<String> statements, List<String> sqlModes) {

        /**
         * Builds the DDL of all triggers, each in a DELIMITER block under its own sql_mode.
         *
         * @return the DDL, ending with a newline
         */
        public String toDdl() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < statements.size(); i++) {
                // When there are fewer modes than statements, the remaining statements get a null
                // mode.
                String mode = i < sqlModes.size() ? sqlModes.get(i) : null;
                sb.append(Mysql8DdDdlExporter.wrapSqlMode(Mysql8DdDdlExporter.wrapInDelimiter(statements.get(i)), mode))
                        .append('\n');
            }
            return sb.toString();
        }
    }

    /**
     * Tells whether a file is a trigger file (text starting with {@code TYPE=TRIGGERS}).
     */
    public static boolean isTrgFile(Path p) throws IOException {
        return FrmViewParser.startsWith(p, TRG_MAGIC);
    }

    /**
     * Parses a trigger file.
     */
    public static TriggerFile parseFile(Path p) throws IOException {
        Map<String, String> values = FrmViewParser.readKeyValues(p, TRG_MAGIC);
        String fileName = p.getFileName().toString();
        // The suffix check ignores case: "t1.TRG" and "t1.trg" both give "t1".
        String tableName = fileName.toUpperCase().endsWith(".TRG") ? fileName.substring(0, fileName.length() - 4)
                : fileName;
        List<String> sqlModes = new ArrayList<>();
        // sql_modes holds space-separated decimal masks, one per trigger; an empty value yields no
        // modes, and a non-numeric token throws NumberFormatException.
        for (String mode : values.getOrDefault("sql_modes", "").trim().split("\\s+")) {
            if (!mode.isEmpty()) {
                sqlModes.add(sqlModeNames(Long.parseLong(mode)));
            }
        }
        return new TriggerFile(tableName, quotedList(values.getOrDefault("triggers", "")), sqlModes);
    }

    /**
     * Converts a numeric sql_mode bit mask into its comma-separated flag names.
     */
    static String sqlModeNames(long mask) {
        List<String> names = new ArrayList<>();
        for (int bit = 0; bit < SQL_MODE_NAMES.length; bit++) {
            // Bits above the 35 named flags are ignored; mask 5 (bits 0 and 2) gives
            // "REAL_AS_FLOAT,ANSI_QUOTES", and mask 0 gives "".
            if ((mask & (1L << bit)) != 0) {
                names.add(SQL_MODE_NAMES[bit]);
            }
        }
        return String.join(",", names);
    }

    /** Splits {@code 'a' 'b'} into its unescaped items. */
    private static List<String> quotedList(String value) {
        List<String> items = new ArrayList<>();
        int i = 0;
        while (i < value.length()) {
            if (value.charAt(i) != '\'') {
                i++;
                continue;
            }
            int end = i + 1;
            while (end < value.length() && value.charAt(end) != '\'') {
                // A backslash skips the next character, so an escaped quote does not end the item.
                end += value.charAt(end) == '\\' ? 2 : 1;
            }
            // For an unterminated item, end runs past the text and is clamped, so the rest of the
            // value becomes the last item.
            items.add(FrmViewParser.unescape(value.substring(i + 1, Math.min(end, value.length()))));
            // Resumes after the closing quote; text between quoted items is skipped.
            i = end + 1;
        }
        return items;
    }
}
