/*
 * Drives the command-line entry point through Cli.run on a MariaDB / MySQL 5 data directory, its
 * ibdata1 and a raw disk image, and checks the printed reports and the files written. Table
 * listings come from the system tablespace, with --delete adding dropped tables; the datadir run
 * exports DDL, rows, CSV and whole-schema dumps into separate folders under a JUnit temporary
 * directory. The disk scan writes page buckets whose folders are then read again with a .frm to
 * give rows, so the second call depends on the layout the first one wrote.
 */
package com.solsara.cli;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** CLI jobs on a MariaDB / MySQL 5 datadir, its ibdata1 and a raw disk image. */
class CliMariaDbTest {
    /**
     * The datadir holds ibdata1 and one folder per schema; a sibling "dropped" folder is used as
     * the search root for dropped tables.
     */
    private static final Path MARIADB = Cli.data("mariadb");
    private static final Path DATADIR = MARIADB.resolve("datadir");

    @Test
    void ibdataListTablesMarksDroppedOnesWithDelete() {
        Path ibdata1 = DATADIR.resolve("ibdata1");
        Cli.Result live = Cli.run("--ibdata1", ibdata1, "--list-tables");
        assertEquals(0, live.exitCode());
        assertTrue(live.out().contains("User tables found: 3"), live.out());
        // (?s) lets .* span lines, so the table line may sit anywhere in the report; \s+ allows
        // any column padding.
        assertTrue(live.out().matches("(?s).*shop/customers\\s+ID=18\\s+parsedCols=7/7.*"), live.out());
        assertTrue(live.out().contains("[ 1] name                      mtype=12 len=400"), live.out());
        assertTrue(live.out().contains("INDEX: idx_orders_customer root=5"), live.out());
        // Without --delete the report has no section for dropped tables.
        assertFalse(live.out().contains("Dropped"), live.out());

        String withDeleted = Cli.run("--ibdata1", ibdata1, "--list-tables", "--delete").out();
        // --delete adds the two dropped tables with their ids and full column counts.
        assertTrue(withDeleted.contains("Dropped user tables found: 2"), withDeleted);
        assertTrue(withDeleted.matches("(?s).*hr/employees\\s+ID=22\\s+parsedCols=4/4.*"), withDeleted);
        assertTrue(withDeleted.matches("(?s).*shop/old_stuff\\s+ID=21\\s+parsedCols=4/4.*"), withDeleted);
    }

    @Test
    void mariadbDatadirReport() {
        Cli.Result result = Cli.run("--mariadb-datadir", DATADIR);
        assertEquals(0, result.exitCode());
        assertTrue(result.out().contains("User tables found: 3"), result.out());
        // Each table line reports [OK] and how many columns were parsed out of the total.
        assertTrue(result.out().matches("(?s).*shop/orders\\s+\\[OK] parsedCols=5/5.*"), result.out());
    }

    @Test
    void mariadbDatadirExportsDdlRowsCsvAndDumpWithViewAndTriggers(@TempDir Path out) throws IOException {
        Cli.Result result = Cli.run("--mariadb-datadir", DATADIR,
                "--dict-export-ddl-dir", out.resolve("ddl"), "--dict-export-sql-dir", out.resolve("sql"),
                "--dict-export-csv-dir", out.resolve("csv"), "--dict-export-dump-dir", out.resolve("dump"));
        // The output is passed as the failure message so a non-zero exit shows what the tool
        // printed.
        assertEquals(0, result.exitCode(), result.out());

        assertTrue(read(out.resolve("ddl/shop/orders.sql")).contains("CONSTRAINT `fk_orders_customer` FOREIGN KEY "
                + "(`customer_id`) REFERENCES `shop`.`customers` (`id`) ON DELETE CASCADE"));
        String customers = read(out.resolve("sql/shop/customers.sql"));
        assertTrue(customers.contains("(2, 'Bob Jones', -20.75, '2021-06-30', '2024-02-28 23:59:59', NULL, 'bronze')"));
        assertTrue(customers.contains("(4, '张伟', 12345.67, '2022-02-02', '2024-01-01 00:00:00', '中文备注', 'gold')"));
        // Quotes and backslashes in values are escaped with a backslash in SQL output.
        assertTrue(customers.contains("'Charlie O\\'Brien', 250.00, '2018-05-20', '2020-05-20 08:30:00', "
                + "'quote \\' and backslash \\\\ test'"));
        String orders = read(out.resolve("csv/shop/orders.csv"));
        assertTrue(orders.contains("6,4,\"2024-03-01\",0.01,\"new\""), orders);
        // The default export leaves out deleted records such as the cancelled order.
        assertFalse(orders.contains("cancelled"), orders);

        String dump = read(out.resolve("dump/shop.sql"));
        String textRow = "INSERT INTO `shop`.`notes` VALUES (2, 'long text', '";
        // The line's length minus the prefix and the "', NULL);" suffix is the text's length,
        // which must be 14000 characters for the off-page value to be whole.
        assertEquals(14000, line(dump, textRow).length() - textRow.length() - "', NULL);".length(), "off-page LONGTEXT");
        String blobRow = "INSERT INTO `shop`.`notes` VALUES (3, 'binary blob', NULL, 0x";
        String blob = line(dump, blobRow);
        // Hex uses two characters per byte, so a 20480-byte BLOB gives 40960 characters between
        // "0x" and ");".
        assertEquals(2 * 20480, blob.length() - blobRow.length() - ");".length(), "BLOB over two BLOB pages");
        // The final bytes of the BLOB must be present, proving the second page is read to its end.
        assertTrue(blob.endsWith("FCFDFEFF);"), blob.substring(blob.length() - 20));
        assertTrue(dump.contains("CREATE ALGORITHM=UNDEFINED DEFINER=`root`@`localhost` SQL SECURITY DEFINER VIEW "
                + "`shop`.`big_customers` AS select `shop`.`customers`.`id` AS `id`"));
        assertTrue(dump.contains("DELIMITER $$\nCREATE DEFINER=`root`@`localhost` TRIGGER orders_bu BEFORE UPDATE ON "
                + "orders FOR EACH ROW\nBEGIN\n  IF NEW.amount < 0 THEN"));
    }

    @Test
    void mariadbDatadirDeleteBringsBackDroppedTableAndSchema(@TempDir Path out) throws IOException {
        // With --delete and --search-root the dropped tables' data is looked for under the dropped
        // folder, and their dumps go to a deleted/ subfolder of the output.
        Cli.Result result = Cli.run("--mariadb-datadir", DATADIR, "--delete", "--search-root", MARIADB.resolve("dropped"),
                "--dict-export-dump-dir", out);
        assertEquals(0, result.exitCode(), result.out());

        String hr = read(out.resolve("deleted/hr.sql"));
        assertTrue(hr.contains("`salary` decimal(10,2) DEFAULT NULL"), hr);
        assertTrue(hr.contains("INSERT INTO `hr`.`employees` VALUES (2, 'Alan Turing', NULL, '2011-06-23');"), hr);
        assertTrue(hr.contains("INSERT INTO `hr`.`employees` VALUES (3, 'Ada Lovelace', 12000.50, '2012-12-10');"), hr);
        String shop = read(out.resolve("deleted/shop.sql"));
        assertTrue(shop.contains("INSERT INTO `shop`.`old_stuff` VALUES (3, 'gizmo ü', 7, NULL);"), shop);
        // With --delete, the live schema's dump also carries order 7, which the single-file tests
        // list among the deleted rows.
        assertTrue(read(out.resolve("shop.sql")).contains("(7, 5, '2024-03-02', 77.77, 'refunded')"));
    }

    @Test
    void diskScanCarvesPageBucketsThatGiveRows(@TempDir Path out) {
        Cli.Result scan = Cli.run("--disk-scan", "--disk-image", Cli.data("disk.img"), "--disk-out-dir", out,
                "--disk-leaf-only");
        // --disk-leaf-only is echoed in the scan summary.
        assertTrue(scan.out().contains("LeafOnly: true"), scan.out());
        assertTrue(scan.out().contains("Leaf index written: 4"), scan.out());
        assertTrue(Files.isRegularFile(out.resolve("spaces/space_5/index_17/p_24800.page")));
        assertTrue(Files.isRegularFile(out.resolve("spaces/space_6/index_1a/p_44a00.page")));

        // The bucket folder of space 6 is read as a table with the orders .frm, and options may
        // follow the path.
        String rows = Cli.run(out.resolve("spaces/space_6"), "--frm", DATADIR.resolve("shop/orders.frm"), "--sql").out();
        // All 8 INSERT lines are counted, including row 9, which the datadir's own orders file
        // does not show among its live rows.
        assertEquals(8, rows.lines().filter(l -> l.startsWith("INSERT")).count(), rows);
        assertTrue(rows.contains("VALUES (9, 7, '2024-03-04', 1234.56, 'shipped');"), rows);
    }

    private static String line(String text, String prefix) {
        // Throws if no line starts with the prefix, so a missing row fails the test.
        return text.lines().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow();
    }

    private static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }
}
