/*
 * Builds three columns, one of them generated, and a Record whose values are already SQL literals,
 * then checks the INSERT and REPLACE text toInsertSql produces.
 */
package com.solsara.core.record;

import com.solsara.core.table.Column;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RecordTest {
    @Test
    void generatedColumnsAreLeftOutAndForceTheColumnList() {
        Column id = new Column(0, "id", 4);
        Column name = new Column(1, "na`me", 28);
        Column upper = new Column(2, "upper_name", 28);
        upper.generatedExpression = "upper(`na``me`)";
        Record record = new Record();
        record.values = List.of("7", "'O\\'Brien'", "'O\\'BRIEN'");

        // The generated column is omitted along with its value, which forces an explicit column
        // list; the backtick in na`me is doubled.
        assertEquals("INSERT INTO `t` (`id`, `na``me`) VALUES (7, 'O\\'Brien');",
                record.toInsertSql("", "t", List.of(id, name, upper), false, false));
        record.values = List.of("7", "NULL");
        // With no generated column no list is written; the schema "db" qualifies the table, and
        // the last flag selects REPLACE.
        assertEquals("REPLACE INTO `db`.`t` VALUES (7, NULL);",
                record.toInsertSql("db", "t", List.of(id, name), false, true));
    }
}
