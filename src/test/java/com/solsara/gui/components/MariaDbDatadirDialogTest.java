/*
 * Tests the MariaDB/MySQL 5 datadir dialog, which reads ibdata1 plus table files to list tables
 * and export them. After Analyze, the four export buttons are run in turn, each answered through a
 * file chooser and, for data exports, one more prompt. The written DDL, SQL, CSV and schema dump
 * are then checked for foreign keys, escaping, multibyte text, a view and triggers. The export
 * path is also called directly with a table that has no structure source, to check the warning. A
 * second test collects Analyze's message for three bad datadir inputs.
 */
package com.solsara.gui.components;

import com.solsara.core.ibdata.IbdataParser;
import com.solsara.core.recovery.MariaDbDatadirRecovery;
import com.solsara.gui.MainFrame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tools › MariaDB/MySQL5 Datadir Recovery: Analyze, then Export DDL / Data / CSV / Schema Dump. */
class MariaDbDatadirDialogTest {
    /**
     * Holds the datadir used for analysis and the dropped folder used as the page-set root.
     */
    private static final Path MARIADB = Path.of("../shared/testdata/mariadb");

    @AfterEach
    void close() throws Exception {
        DialogDriver.closeDialogs();
    }

    /**
     * Passes the datadir to the constructor; null is allowed and is the "no datadir" case.
     */
    private static MariaDbDatadirDialog open(Path datadir) throws Exception {
        MainFrame frame = DialogDriver.frame();
        MariaDbDatadirDialog dialog = DialogDriver.onEdt(() -> new MariaDbDatadirDialog(frame, datadir));
        DialogDriver.open(dialog);
        return dialog;
    }

    @Test
    void analyzeListsTablesAndExportsRowsViewAndTriggers(@TempDir Path out) throws Exception {
        MariaDbDatadirDialog dialog = open(MARIADB.resolve("datadir"));
        JTextField pageSetRoot = DialogDriver.field(dialog, "pageSetRootField");
        DialogDriver.onEdt(() -> {
            // The page-set root is set before Analyze, so the analysis uses the pages in the
            // dropped folder.
            pageSetRoot.setText(MARIADB.resolve("dropped").toString());
            return null;
        });
        DialogDriver.click(dialog, "Analyze");
        DialogDriver.await(() -> DialogDriver.enabled(dialog, "Export DDL..."));
        assertEquals("Found 3 table(s)", DialogDriver.onEdt(dialog.statusLabel::getText));
        // Reads columns 0, 1, 2 and 4 per row; column 3 is left out of the comparison.
        assertEquals(List.of("shop customers OK 7/7", "shop notes OK 4/4", "shop orders OK 5/5"), DialogDriver.onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < dialog.tableModel.getRowCount(); r++) {
                rows.add(dialog.tableModel.getValueAt(r, 0) + " " + dialog.tableModel.getValueAt(r, 1) + " "
                        + dialog.tableModel.getValueAt(r, 2) + " " + dialog.tableModel.getValueAt(r, 4));
            }
            return rows;
        }));

        // Each job is the button label, the output subfolder, and the answer to the prompt after
        // the chooser, or null where there is none.
        String[][] jobs = {{"Export DDL...", "ddl", null}, {"Export Data...", "sql", "0"},
                {"Export CSV...", "csv", "0"}, {"Export Schema Dump...", "dump", "0"}};
        for (String[] job : jobs) {
            DialogDriver.click(dialog, job[0]);
            DialogDriver.choose(out.resolve(job[1]));
            if (job[2] != null) {
                DialogDriver.answer(job[2]);
            }
            // Every export ends in a message dialog whose text starts with "Exported ".
            assertTrue(DialogDriver.answer(null).startsWith("Exported "));
        }
        assertTrue(Files.readString(out.resolve("ddl/shop/orders.sql")).contains("CONSTRAINT `fk_orders_customer` "
                + "FOREIGN KEY (`customer_id`) REFERENCES `shop`.`customers` (`id`) ON DELETE CASCADE"));
        String customers = Files.readString(out.resolve("sql/shop/customers.sql"));
        assertEquals(8, customers.lines().filter(l -> l.startsWith("INSERT INTO `shop`.`customers`")).count());
        // In the SQL file the quote is written as \' and the backslash as \\, as MySQL string
        // literals expect.
        assertTrue(customers.contains("VALUES (6, 'Charlie O\\'Brien', 250.00, '2018-05-20', '2020-05-20 08:30:00', "
                + "'quote \\' and backslash \\\\ test', 'silver');"), customers);
        assertTrue(Files.readAllLines(out.resolve("csv/shop/orders.csv")).contains("9,7,\"2024-03-04\",1234.56,\"shipped\""));
        String dump = Files.readString(out.resolve("dump/shop.sql"));
        // Chinese text in a row must survive decoding and writing intact.
        assertTrue(dump.contains("VALUES (4, '张伟', 12345.67, '2022-02-02', '2024-01-01 00:00:00', '中文备注', 'gold');"));
        assertTrue(dump.contains("SQL SECURITY DEFINER VIEW `shop`.`big_customers` AS select `shop`.`customers`.`id`"));
        assertTrue(dump.contains("TRIGGER orders_bi BEFORE INSERT ON orders FOR EACH ROW"));
        assertTrue(dump.contains("TRIGGER orders_bu BEFORE UPDATE ON orders FOR EACH ROW"));

        // a table with neither a .frm file nor a SYS_* definition is skipped with the reason
        dialog.tableEntries = List.of(new MariaDbDatadirRecovery.TableEntry(
                new IbdataParser.SysTable("shop", "ghost", "shop/ghost", 99, 2, 99), null, null, 0));
        // exportDdl is called directly and returns a result whose warnings list holds the skip
        // reason for the table that has no structure.
        assertEquals(List.of("Skipped DDL export for shop/ghost: could not build table structure for shop/ghost:"
                + " no .frm file and no definition in the system tablespace"), dialog.exportDdl(out.resolve("ghost")).warnings());
    }

    @Test
    void wrongDatadirGetsTheDialogsMessage() throws Exception {
        // Three inputs fail: no datadir, a path that does not exist, and a directory without
        // ibdata1.
        assertEquals("Please select a datadir.", analyzeMessage(null));
        assertEquals("Datadir is not a directory:\n" + MARIADB.resolve("nope"), analyzeMessage(MARIADB.resolve("nope")));
        assertEquals("ibdata1 not found in:\n" + MARIADB.resolve("dropped"), analyzeMessage(MARIADB.resolve("dropped")));
    }

    /**
     * Opens a dialog, clicks Analyze, takes the message shown and closes everything so the next
     * call starts clean.
     */
    private static String analyzeMessage(Path datadir) throws Exception {
        MariaDbDatadirDialog dialog = open(datadir);
        DialogDriver.click(dialog, "Analyze");
        String message = DialogDriver.answer(null);
        DialogDriver.closeDialogs();
        return message;
    }
}
