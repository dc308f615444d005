/*
 * Tests the drop-recovery dialog, which reads a data dictionary to list dropped tables and exports
 * them from copies of their files. The open helper prefills the dictionary file and datadir fields
 * on the EDT and shows the dialog. One test analyzes a MariaDB ibdata1 against a folder of
 * dropped-table copies, compares the table rows, then runs Export Selected on one row and Export
 * All. Another test checks the prompts for missing input and for a tablespace that lacks the
 * dictionary tables.
 */
package com.solsara.gui.components;

import com.solsara.gui.MainFrame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tools › Drop Recovery: Analyze a dictionary, then Export Selected / Export All. */
class DropRecoveryDialogTest {
    /**
     * The mariadb test-data folder holds a datadir and a dropped folder of table copies.
     */
    private static final Path MARIADB = Path.of("../shared/testdata/mariadb");

    @AfterEach
    void close() throws Exception {
        DialogDriver.closeDialogs();
    }

    /**
     * A null path becomes an empty field, which is how the no-input case is set up.
     */
    private static DropRecoveryDialog open(Path ibd, Path datadir) throws Exception {
        MainFrame frame = DialogDriver.frame();
        DropRecoveryDialog dialog = DialogDriver.onEdt(() -> {
            DropRecoveryDialog d = new DropRecoveryDialog(frame);
            d.prefill(ibd == null ? "" : ibd.toString(), datadir == null ? "" : datadir.toString());
            return d;
        });
        DialogDriver.open(dialog);
        return dialog;
    }

    @Test
    void ibdata1ListsDroppedTablesAndExportsThemFromTheirCopies(@TempDir Path out) throws Exception {
        DropRecoveryDialog dialog = open(MARIADB.resolve("datadir/ibdata1"), MARIADB.resolve("dropped"));
        DialogDriver.click(dialog, "Analyze");
        // Analysis runs in the background; rows appearing in the table model mark its end.
        DialogDriver.await(() -> dialog.tableModel.getRowCount() > 0);
        // Each row joins every model column with single spaces. The order is compared as is, so
        // the dialog's row order is part of what is asserted.
        assertEquals(List.of("MariaDB 22 hr employees 9 4/4", "MariaDB 21 shop old_stuff 8 4/4"), DialogDriver.onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < dialog.tableModel.getRowCount(); r++) {
                StringBuilder row = new StringBuilder();
                for (int c = 0; c < dialog.tableModel.getColumnCount(); c++) {
                    row.append(c == 0 ? "" : " ").append(dialog.tableModel.getValueAt(r, c));
                }
                rows.add(row.toString());
            }
            return rows;
        }));

        JTable view = DialogDriver.field(dialog, "droppedTableView");
        DialogDriver.onEdt(() -> {
            // Selects the second row, shop.old_stuff, so Export Selected writes only that table.
            view.setRowSelectionInterval(1, 1);
            return null;
        });
        DialogDriver.click(dialog, "Export Selected...");
        DialogDriver.choose(out.resolve("selected"));
        assertTrue(DialogDriver.answer(null).startsWith("Export complete:"));
        // The CSV quotes the header and string values, and writes \N for NULL. Selected tables
        // land under csv/deleted/<schema>/<table>.csv.
        assertEquals(List.of("\"id\",\"label\",\"qty\",\"created\"", "1,\"widget\",100,\"2015-03-01\"",
                        "2,\"gadget\",\\N,\"2016-07-15\"", "3,\"gizmo ü\",7,\\N"),
                Files.readAllLines(out.resolve("selected/csv/deleted/shop/old_stuff.csv")));

        DialogDriver.click(dialog, "Export All...");
        DialogDriver.choose(out.resolve("all"));
        // Export All writes DDL, SQL, CSV and schema dumps for both listed tables.
        assertTrue(DialogDriver.answer(null).startsWith("Exported DDL: 2 file(s), SQL: 2 file(s), CSV: 2 file(s), "
                + "schema dumps: 2 file(s) / 2 table(s)"));
        // Schema dumps are one file per schema under dump/deleted.
        String hr = Files.readString(out.resolve("all/dump/deleted/hr.sql"));
        assertTrue(hr.contains("`salary` decimal(10,2) DEFAULT NULL"), hr);
        assertTrue(hr.contains("VALUES (1, 'Grace Hopper', 9000.00, '2010-01-04');"), hr);
        assertTrue(hr.contains("VALUES (3, 'Ada Lovelace', 12000.50, '2012-12-10');"), hr);
        assertTrue(Files.readString(out.resolve("all/sql/deleted/hr/employees.sql")).contains(
                "VALUES (2, 'Alan Turing', NULL, '2011-06-23');"));
    }

    @Test
    void analyzeTellsWhatIsMissing() throws Exception {
        DropRecoveryDialog noInput = open(null, null);
        DialogDriver.click(noInput, "Analyze");
        // With neither field filled in, Analyze only shows this prompt.
        assertEquals("Please select mysql.ibd or a datadir containing mysql.ibd/ibdata1.", DialogDriver.answer(null));
        DialogDriver.closeDialogs();

        // a tablespace without the dictionary tables given as mysql.ibd
        DropRecoveryDialog actor = open(Path.of("../shared/testdata/innodb_ruby/sakila/8.0/sakila/actor.ibd"), null);
        DialogDriver.click(actor, "Analyze");
        String message = DialogDriver.answer(null);
        // A user tablespace passed as mysql.ibd fails analysis because its SDI has no
        // mysql/schemata entry, and the error is shown in the message.
        assertTrue(message.startsWith("Analysis failed: ") && message.endsWith("mysql.ibd SDI does not contain mysql/schemata"),
                message);
        // A failed analysis leaves the table model empty.
        assertEquals(0, DialogDriver.onEdt(actor.tableModel::getRowCount));
    }
}
