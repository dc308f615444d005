/*
 * Parses a MariaDB system tablespace with IbdataParser and checks the SYS_TABLES, SYS_COLUMNS,
 * SYS_INDEXES, SYS_FIELDS and foreign-key records it decodes. Lookups chain by id: table id to
 * columns and indexes, index id to fields, and table to foreign keys and their columns. A second
 * test rewrites schema names in a byte copy to test system-schema filtering. A third compares
 * parsing with and without delete-marked records.
 */
package com.solsara.core.ibdata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SYS_* records of a MariaDB 10.11 ibdata1 (REDUNDANT pages, doublewrite copies at pages 64-100). */
class IbdataParserTest {
    private static final Path IBDATA1 = Path.of("../shared/testdata/mariadb/datadir/ibdata1");

    @Test
    void decodesSysRecordsOnceDespiteDoublewriteCopies() throws IOException {
        IbdataParser parser = new IbdataParser();
        parser.parse(IBDATA1);

        IbdataParser.SysTable customers = parser.getTable("shop", "customers");
        assertEquals(18, customers.id());
        assertEquals(5, customers.spaceId());
        assertEquals(7, customers.nCols());
        // Columns are looked up by the table id just read, 18, and come back in declaration order.
        List<IbdataParser.SysColumn> cols = parser.getColumns(18);
        assertEquals(List.of("id", "name", "balance", "signup_date", "last_login", "notes", "tier"),
                cols.stream().map(IbdataParser.SysColumn::name).toList());
        // mtype and len are compared as the raw dictionary values stored for the name column.
        assertEquals(12, cols.get(1).mtype());
        assertEquals(400, cols.get(1).len());

        List<IbdataParser.SysIndex> orderIndexes = parser.getIndexes(19);
        // Three indexes, not a repeat of each, show the copies in the doublewrite pages are not
        // decoded a second time.
        assertEquals(List.of(24, 25, 26), orderIndexes.stream().map(IbdataParser.SysIndex::id).toList());
        assertEquals(List.of(3, 4, 5), orderIndexes.stream().map(IbdataParser.SysIndex::pageNo).toList());
        assertEquals(List.of("customer_id"), parser.getFields(26).stream().map(IbdataParser.SysField::colName).toList());

        // SYS_FOREIGN / SYS_FOREIGN_COLS index ids (11, 14) come from SYS_INDEXES; N_COLS packs the type in bits 24+
        List<IbdataParser.SysForeign> fks = parser.getForeignKeys(parser.getTable("shop", "orders"));
        assertEquals(1, fks.size());
        assertEquals("shop/fk_orders_customer", fks.getFirst().id());
        assertEquals("shop/customers", fks.getFirst().refName());
        assertEquals(1, fks.getFirst().nCols());
        // With the type in bits 24 and up, a stored N_COLS of (1 << 24) | 1 = 16777217 splits into
        // nCols 1 and type 1.
        assertEquals(1, fks.getFirst().type());
        IbdataParser.SysForeignCol fkCol = parser.getForeignCols(fks.getFirst()).getFirst();
        assertEquals("customer_id", fkCol.forColName());
        assertEquals("id", fkCol.refColName());
    }

    @Test
    void schemaNameEndingInASystemSchemaNameIsKept(@TempDir Path dir) throws IOException {
        // every "shop/" in the dictionary renamed to "asys/", which ends with the system schema name "sys"
        byte[] data = Files.readAllBytes(IBDATA1);
        // The bound i + 5 <= data.length keeps data[i + 4] inside the array.
        for (int i = 0; i + 5 <= data.length; i++) {
            if (data[i] == 's' && data[i + 1] == 'h' && data[i + 2] == 'o' && data[i + 3] == 'p' && data[i + 4] == '/') {
                // "asys" overwrites "shop" byte for byte and keeps the '/', so every record keeps
                // its length and offsets.
                System.arraycopy("asys".getBytes(StandardCharsets.US_ASCII), 0, data, i, 4);
            }
        }
        IbdataParser parser = new IbdataParser();
        parser.parse(Files.write(dir.resolve("ibdata1"), data));
        // The renamed schema is still listed as a user schema even though its name ends in "sys".
        assertEquals(List.of("asys/customers", "asys/notes", "asys/orders"), parser.listUserTableNames());
        // The referenced name stored in SYS_FOREIGN is renamed too and still resolves.
        assertEquals("asys/customers", parser.getForeignKeys(parser.getTable("asys", "orders")).getFirst().refName());
    }

    @Test
    void deleteMarkedRecordsOnlyWhenAsked() throws IOException {
        IbdataParser live = new IbdataParser();
        // The third argument controls whether delete-marked records are read. With false, the
        // dropped table ids 21 and 22 have no columns or indexes.
        live.parse(IBDATA1, 16384, false);
        assertTrue(live.getDroppedUserTables().isEmpty());
        assertTrue(live.getColumns(21).isEmpty());
        assertTrue(live.getIndexes(22).isEmpty());

        IbdataParser all = new IbdataParser();
        all.parse(IBDATA1, 16384, true);
        // Reading delete-marked records leaves the live list unchanged and puts dropped tables in
        // a separate list, sorted by name.
        assertEquals(List.of("shop/customers", "shop/notes", "shop/orders"), all.listUserTableNames());
        assertEquals(List.of("hr/employees", "shop/old_stuff"), all.listDroppedUserTableNames());
        IbdataParser.SysTable employees = all.getDroppedUserTables().getFirst();
        assertTrue(employees.deleted());
        assertEquals(9, employees.spaceId());
        // Table id 22 carries the dropped employees table's columns, and index id 30 its full_name
        // index field.
        assertEquals(List.of("emp_id", "full_name", "salary", "hired"),
                all.getColumns(22).stream().map(IbdataParser.SysColumn::name).toList());
        assertEquals(List.of(3, 4), all.getIndexes(22).stream().map(IbdataParser.SysIndex::pageNo).toList());
        assertEquals(List.of("full_name"), all.getFields(30).stream().map(IbdataParser.SysField::colName).toList());
    }
}
