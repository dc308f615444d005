/*
 * Drives the MySQL 8 dictionary-mode dialog end to end on real table files. The scan test symlinks
 * an 8.0 tablespace and 5.7 .frm/.ibd files into a temp directory, clicks Scan and compares the
 * listed tables. It then runs the four export buttons in turn, answering each file chooser and
 * prompt, and checks the messages and the files written. A second test points the dialog at a
 * missing directory and checks that the error reaches the status label and that the busy state and
 * export buttons are reset.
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tools › MySQL8 Dictionary Mode: scan a directory, then Export All DDL / Data / CSV / Schema Dump. */
class DictModeDialogTest {
    /**
     * Relative to the test's working directory, so the shared test data must sit beside this
     * module.
     */
    private static final Path DATA = Path.of("../shared/testdata");

    @AfterEach
    void close() throws Exception {
        // Closes any dialogs a test left open so the next test starts with no stray windows.
        DialogDriver.closeDialogs();
    }

    /**
     * Symlinks a sample file into the test directory rather than copying it. The target is made
     * absolute because a relative symlink target resolves against the link's own folder, not the
     * working directory.
     */
    private static void link(Path link, Path target) throws Exception {
        Files.createDirectories(link.getParent());
        Files.createSymbolicLink(link, target.toAbsolutePath());
    }

    private static long inserts(Path file) throws Exception {
        // Counts lines that begin with the INSERT prefix, one per row, provided each statement
        // starts on its own line.
        return Files.readAllLines(file).stream().filter(l -> l.startsWith("INSERT INTO ")).count();
    }

    @Test
    void scanListsEachTableOnceAndExportsItsRows(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in");
        // One MySQL 8 tablespace with SDI, one 5.7 table with both .frm and .ibd, and one
        // .frm-only view give three objects of different kinds.
        link(in.resolve("sakila/actor.ibd"), DATA.resolve("innodb_ruby/sakila/8.0/sakila/actor.ibd"));
        link(in.resolve("classicmodels/offices.frm"), DATA.resolve("mysqltest-mysql57-datadir/classicmodels/offices.frm"));
        link(in.resolve("classicmodels/offices.ibd"), DATA.resolve("mysqltest-mysql57-datadir/classicmodels/offices.ibd"));
        link(in.resolve("sys/version.frm"), DATA.resolve("mysqltest-mysql57-datadir/sys/version.frm"));

        MainFrame frame = DialogDriver.frame();
        DictModeDialog dialog = DialogDriver.onEdt(() -> new DictModeDialog(frame, in));
        DialogDriver.open(dialog);
        DialogDriver.click(dialog, "Scan");
        // The export button turning on is the signal that the background scan has finished.
        DialogDriver.await(() -> DialogDriver.enabled(dialog, "Export All DDL..."));
        // actor.ibd's tablespace SDI record is not a table of its own
        List<String> rows = DialogDriver.onEdt(() -> {
            List<String> list = new ArrayList<>();
            // Builds "schema.table type" from columns 0, 1 and 3 on the EDT. It is sorted before
            // comparing because the scan order is not asserted.
            for (int r = 0; r < dialog.tableModel.getRowCount(); r++) {
                list.add(dialog.tableModel.getValueAt(r, 0) + "." + dialog.tableModel.getValueAt(r, 1)
                        + " " + dialog.tableModel.getValueAt(r, 3));
            }
            return list;
        });
        assertEquals(List.of("classicmodels.offices FRM + IBD", "sakila.actor 80040", "sys.version FRM VIEW"),
                rows.stream().sorted().toList());
        assertEquals("Found 3 object(s)", DialogDriver.onEdt(dialog.statusLabel::getText));

        Path out = dir.resolve("out");
        // Each job is the button label, the output subfolder, and the answer to the extra prompt
        // that follows the chooser, or null for DDL, which asks none.
        String[][] jobs = {{"Export All DDL...", "ddl", null}, {"Export All Data...", "sql", "0"},
                {"Export All CSV...", "csv", "0"}, {"Export Schema Dump...", "dump", "0"}};
        List<String> messages = new ArrayList<>();
        for (String[] job : jobs) {
            DialogDriver.click(dialog, job[0]);
            DialogDriver.choose(out.resolve(job[1]));
            if (job[2] != null) {
                DialogDriver.answer(job[2]);
            }
            // Answering null returns the text of the final message dialog, which is kept for the
            // assertions below.
            messages.add(DialogDriver.answer(null));
        }
        assertEquals("Exported 3 DDL file(s) to:\n" + out.resolve("ddl"), messages.get(0));
        // The view has no rows, so of three objects only the two tables get data and one is
        // skipped.
        assertTrue(messages.get(1).startsWith("Exported data for 2 table(s); skipped 1"), messages.get(1));
        assertTrue(Files.readString(out.resolve("ddl/sakila.actor.sql")).contains("CREATE TABLE `sakila`.`actor` ("));

        Path actor = out.resolve("sql/sakila.actor.sql");
        assertEquals(200, inserts(actor));
        assertTrue(Files.readString(actor).contains("VALUES (1, 'PENELOPE', 'GUINESS', FROM_UNIXTIME(1139978073));"));
        assertEquals(7, inserts(out.resolve("sql/classicmodels.offices.sql")));
        assertTrue(Files.readString(out.resolve("sql/classicmodels.offices.sql")).contains(
                "VALUES ('4', 'Paris', '+33 14 723 4404', '43 Rue Jouffroy D\\'abbans', NULL, NULL, 'France', '75017', 'EMEA');"));
        assertEquals("1,\"PENELOPE\",\"GUINESS\",FROM_UNIXTIME(1139978073)",
                Files.readAllLines(out.resolve("csv/sakila.actor.csv")).get(1));
        // One header line plus the 200 actor rows.
        assertEquals(201, Files.readAllLines(out.resolve("csv/sakila.actor.csv")).size());
        assertFalse(Files.exists(out.resolve("csv/sys.version.csv")));
        // The schema dump counts 2 tables and 1 view across three per-schema files.
        assertTrue(messages.get(3).startsWith("Exported 3 schema dump files (2 tables, 1 views)"), messages.get(3));
        assertTrue(Files.readString(out.resolve("dump/sys.sql")).contains(
                "SQL SECURITY INVOKER VIEW `sys`.`version` AS select '1.5.1' AS `sys_version`"));
        assertEquals(200, inserts(out.resolve("dump/sakila.sql")));
    }

    @Test
    void missingDirectoryIsReportedInTheDialog(@TempDir Path dir) throws Exception {
        MainFrame frame = DialogDriver.frame();
        DictModeDialog dialog = DialogDriver.onEdt(() -> new DictModeDialog(frame, dir.resolve("gone")));
        DialogDriver.open(dialog);
        DialogDriver.click(dialog, "Scan");
        DialogDriver.await(() -> dialog.statusLabel.getText().startsWith("Error: "));
        assertTrue(DialogDriver.onEdt(dialog.statusLabel::getText).endsWith(dir.resolve("gone").toString()));
        // After the error, the progress bar is no longer indeterminate and Export Data stays
        // disabled, so a failed scan leaves nothing to export.
        assertFalse(DialogDriver.onEdt(() -> dialog.progressBar.isIndeterminate() || dialog.exportDataButton.isEnabled()));
    }
}
