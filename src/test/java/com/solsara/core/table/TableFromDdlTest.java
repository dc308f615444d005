/*
 * Parses one CREATE TABLE covering unsigned, charset, collation, generated, enum, bit, binary and
 * fractional-second columns, plus keys and a foreign key. It checks the Table model TableFromDdl
 * fills, then requires getDDL to print the same text back. A second part prints a SHOW CREATE file
 * with a SET default.
 */
package com.solsara.core.table;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TableFromDdlTest {
    /**
     * In the text block each \\\\ is two backslashes in the string, so the b default reaches the
     * parser as '''x''y\\z'.
     */
    private static final String DDL = """
            CREATE TABLE `db1`.`t1` (
              `a` int(10) unsigned NOT NULL,
              `b` varchar(20) CHARACTER SET latin1 COLLATE latin1_bin NOT NULL DEFAULT '''x''y\\\\z',
              `c` char(3) NOT NULL DEFAULT '',
              `d` int(11) GENERATED ALWAYS AS ((`a` + 1)) VIRTUAL,
              `e` enum('it''s','b') DEFAULT NULL,
              `g` bit(3) DEFAULT b'101',
              `h` binary(2) DEFAULT X'4142',
              `t` datetime(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
              PRIMARY KEY (`a`, `c`),
              UNIQUE KEY `uk_b` (`b`(10)),
              KEY `idx_d` (`d`),
              CONSTRAINT `fk1` FOREIGN KEY (`a`) REFERENCES `other`.`p` (`id`) ON DELETE CASCADE
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci ROW_FORMAT=Dynamic;
            """;

    @Test
    void createTableFillsTheTableAsTheRecordParserAndGetDdlReadIt() throws Exception {
        Table t = TableFromDdl.fromCreateTableSql(DDL);
        assertEquals("db1", t.schemaName);
        // 224 is MySQL's id for utf8mb4_unicode_ci, the table default.
        assertEquals(224, t.collationId);
        Column a = t.columns.get(0);
        Column b = t.columns.get(1);
        Column c = t.columns.get(2);
        Column d = t.columns.get(3);
        assertTrue(a.primaryKey && a.unsigned && !a.nullable && a.typeCode == 4);
        // Primary-key columns follow the key order (a, c), not column order.
        assertEquals(List.of(a, c), t.primaryKeyColumns);
        assertEquals("latin1", b.charset);
        assertEquals(47, b.collationId);                                              // latin1_bin
        // Length is in bytes: VARCHAR(20) in latin1 at one byte per character is 20.
        assertEquals(20, b.length);
        assertEquals("'''x''y\\\\z'", b.defaultValue);                                // DEFAULT literal
        // utf8mb4 allows 4 bytes per character, so CHAR(3) takes 3 × 4 = 12.
        assertTrue(c.variableLength && c.length == 12);                              // CHAR(3) utf8mb4
        assertTrue(d.virtual && d.isGenerated());
        // The doubled quote in 'it''s' is unescaped in the element list.
        assertEquals(List.of("it's", "b"), t.columns.get(4).elements);
        // Bit and hex defaults keep their literal form rather than being turned into values.
        assertEquals("b'101'", t.columns.get(5).defaultValue);
        assertEquals("X'4142'", t.columns.get(6).defaultValue);
        assertEquals(3, t.columns.get(7).precision);
        assertEquals(List.of("PRIMARY", "uk_b", "idx_d"), t.indexes.stream().map(i -> i.name).toList());
        assertTrue(t.indexes.get(0).primary && !t.indexes.get(1).primary && t.indexes.get(1).unique);
        assertEquals("other", t.foreignKeys.getFirst().referencedSchema);
        assertEquals("p", t.foreignKeys.getFirst().referencedTable);
        // The round trip must match the input exactly, including the text block's trailing
        // newline.
        assertEquals(DDL, t.getDDL());

        // SHOW CREATE output of a MySQL 5.5 table: SET default with members differing only in case
        Path setTest = Path.of("../shared/testdata/dbsake/frmdump/set_test.expected.sql");
        String printed = TableFromDdl.fromCreateTableSqlFile(setTest).getDDL();
        // Members that differ only in case, such as m and M, must all survive in the printed SET
        // default.
        assertTrue(printed.contains("'@','+') COLLATE latin1_general_cs DEFAULT '0,f,h,n,t,w,M,@'\n"), printed);
    }
}
