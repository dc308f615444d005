/*
 * Produces MySQL DDL text that can be replayed as an import script. The CREATE TABLE text comes
 * from the table itself, and it is wrapped between a preamble and a footer. The preamble saves the
 * session's SQL mode, unique checks and foreign key checks into @SOLSARA_OLD_* user variables,
 * then relaxes them. The footer restores those values from the same variables, so it only makes
 * sense after the preamble in the same session.
 */
package com.solsara.core.sql;

import com.solsara.core.table.Table;

public final class DdlBuilder {
    private DdlBuilder() {
    }

    public static String buildCreateTable(Table table) {
        return table.getDDL();
    }

    public static String buildImportableCreateTable(Table table) {
        // The order matters: the preamble, then the table's DDL, then the footer that restores
        // what the preamble saved.
        return buildImportPreamble(table) + buildCreateTable(table) + buildImportFooter();
    }

    public static String buildImportPreamble(Table table) {
        // A null table becomes a null database name, which yields a preamble without CREATE
        // DATABASE or USE.
        return buildImportPreamble(table == null ? null : table.schemaName);
    }

    public static String buildImportPreamble(String databaseName) {
        StringBuilder builder = new StringBuilder();
        builder.append("SET NAMES utf8mb4;\n");
        // The current session values are saved before any change so buildImportFooter can put them
        // back.
        builder.append("SET @SOLSARA_OLD_SQL_MODE=@@SESSION.SQL_MODE;\n");
        builder.append("SET @SOLSARA_OLD_UNIQUE_CHECKS=@@SESSION.UNIQUE_CHECKS;\n");
        builder.append("SET @SOLSARA_OLD_FOREIGN_KEY_CHECKS=@@SESSION.FOREIGN_KEY_CHECKS;\n");
        // Strict and zero-date modes are removed so looser values are accepted while the import
        // runs.
        builder.append("SET SESSION SQL_MODE=REPLACE(REPLACE(REPLACE(REPLACE(@@SESSION.SQL_MODE, ")
                .append("'STRICT_TRANS_TABLES', ''), 'STRICT_ALL_TABLES', ''), ")
                .append("'NO_ZERO_DATE', ''), 'NO_ZERO_IN_DATE', '');\n");
        // Removing a mode can leave doubled or edge commas; for example, "A,STRICT_TRANS_TABLES,B"
        // becomes "A,,B", and collapsing ",," and trimming commas gives "A,B".
        builder.append("SET SESSION SQL_MODE=TRIM(BOTH ',' FROM REPLACE(REPLACE(REPLACE(@@SESSION.SQL_MODE, ")
                .append("',,', ','), ',,', ','), ',,', ','));\n");
        // Adds NO_AUTO_VALUE_ON_ZERO exactly once. It is kept if already present, set alone when
        // the mode is empty, and otherwise appended after a comma.
        builder.append("SET SESSION SQL_MODE=IF(FIND_IN_SET('NO_AUTO_VALUE_ON_ZERO', @@SESSION.SQL_MODE), ")
                .append("@@SESSION.SQL_MODE, IF(@@SESSION.SQL_MODE='', 'NO_AUTO_VALUE_ON_ZERO', ")
                .append("CONCAT(@@SESSION.SQL_MODE, ',NO_AUTO_VALUE_ON_ZERO')));\n");
        builder.append("SET UNIQUE_CHECKS=0;\n");
        builder.append("SET FOREIGN_KEY_CHECKS=0;\n");
        // A null or blank name skips database creation, so the DDL runs in whatever database is
        // current.
        if (databaseName != null && !databaseName.isBlank()) {
            builder.append("CREATE DATABASE IF NOT EXISTS `").append(escapeIdentifier(databaseName)).append("`;\n");
            builder.append("USE `").append(escapeIdentifier(databaseName)).append("`;\n");
        }
        return builder.toString();
    }

    public static String buildImportFooter() {
        return "SET FOREIGN_KEY_CHECKS=@SOLSARA_OLD_FOREIGN_KEY_CHECKS;\n"
                + "SET UNIQUE_CHECKS=@SOLSARA_OLD_UNIQUE_CHECKS;\n"
                + "SET SESSION SQL_MODE=@SOLSARA_OLD_SQL_MODE;\n";
    }

    /**
     * Doubles each backtick so the name can sit inside backtick quotes; for example, a`b is
     * emitted as `a``b`.
     */
    private static String escapeIdentifier(String value) {
        return value == null ? "" : value.replace("`", "``");
    }
}
