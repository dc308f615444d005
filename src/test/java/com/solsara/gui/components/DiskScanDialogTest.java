/*
 * Exercises the disk-image scan dialog, which carves InnoDB pages out of a raw image into a
 * scan-output folder. A shared helper prefills the image, output directory and page size, then
 * waits until the scan finishes. One test checks the scan summary and the carved page files, then
 * follows the Drop Recovery and Recover Tables hand-offs, which must receive the same output
 * directory. Another test hides a MySQL 8 tablespace off the page grid inside random bytes and
 * checks that its table is still found. The last test covers a missing image path and an unknown
 * one.
 */
package com.solsara.gui.components;

import com.solsara.gui.MainFrame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tools › Disk Image Scan: Start Scan, then the Recover Tables… and Drop Recovery… hand-offs, Cancel. */
class DiskScanDialogTest {
    private static final Path DATA = Path.of("../shared/testdata");

    @AfterEach
    void close() throws Exception {
        DialogDriver.closeDialogs();
    }

    /**
     * Builds and prefills the dialog on the EDT, starts the scan and returns once Recover Tables
     * is enabled. That button is used here as the sign that scanning is done.
     */
    private static DiskScanDialog scan(Path image, Path out) throws Exception {
        MainFrame frame = DialogDriver.frame();
        DiskScanDialog dialog = DialogDriver.onEdt(() -> {
            DiskScanDialog d = new DiskScanDialog(frame);
            // 16384 matches the size of each carved page file asserted in the first test.
            d.prefill(image.toString(), out.toString(), 16384);
            return d;
        });
        DialogDriver.open(dialog);
        DialogDriver.click(dialog, "Start Scan");
        DialogDriver.await(() -> DialogDriver.enabled(dialog, "Recover Tables..."));
        return dialog;
    }

    @Test
    void scanCarvesTheLeafPagesAndHandsTheOutputOn(@TempDir Path out) throws Exception {
        DiskScanDialog dialog = scan(DATA.resolve("disk.img"), out);
        JTextArea log = DialogDriver.field(dialog, "logArea");
        // The summary ends with an "Errors: " line, so waiting for it ensures the counts above it
        // have been logged.
        DialogDriver.await(() -> log.getText().contains("Errors: "));
        assertTrue(DialogDriver.onEdt(log::getText).contains("Bytes scanned: 317952\nCandidates: 4\nPages written: 4\n"
                + "Leaf index pages: 4\n"));
        // customers (space 5, index 23) and orders (space 6, indexes 24..26) at their offsets in the image
        for (String page : new String[]{"space_5/index_17/p_24800", "space_6/index_18/p_3ca00",
                "space_6/index_19/p_40a00", "space_6/index_1a/p_44a00"}) {
            // Each carved page is written as its own file under spaces/space_N/index_X/p_OFFSET,
            // where the index and offset are hex. For example, index_17 is index 23 and p_24800 is
            // offset 0x24800 = 149504.
            assertEquals(16384, Files.size(out.resolve("spaces/" + page + ".page")), page);
        }

        DialogDriver.click(dialog, "Drop Recovery...");
        DropRecoveryDialog drop = DialogDriver.awaitWindow(DropRecoveryDialog.class);
        JTextField scanOutput = DialogDriver.field(drop, "scanOutputField");
        // The scan's output directory is passed on as Drop Recovery's scan-output field.
        assertEquals(out.toString(), DialogDriver.onEdt(scanOutput::getText));
        DialogDriver.onEdt(() -> {
            drop.dispose();
            return null;
        });

        DialogDriver.click(dialog, "Recover Tables...");
        DictModeDialog dict = DialogDriver.awaitWindow(DictModeDialog.class);
        // Recover Tables opens dictionary mode on the scan output directory, which is then scanned
        // on its own.
        assertEquals(out, dict.scanDirectory);
        DialogDriver.await(() -> dict.statusLabel.getText().startsWith("Found "));
        DialogDriver.onEdt(() -> {
            dict.dispose();
            return null;
        });

        DialogDriver.click(dialog, "Cancel");
        // Cancel closes the dialog; the await fails the test if it stays showing.
        DialogDriver.await(() -> !dialog.isShowing());
    }

    @Test
    void recoverTablesListsTheTableOfCarvedMysql8Pages(@TempDir Path dir) throws Exception {
        // an image holding sakila's country.ibd between random bytes, off the page grid
        Random random = new Random(7);
        // 7168 bytes is not a multiple of 16384, so every page of country.ibd lands off the page
        // grid and must be found by content.
        byte[] head = new byte[7168];
        byte[] tail = new byte[3000];
        random.nextBytes(head);
        random.nextBytes(tail);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(head);
        image.write(Files.readAllBytes(DATA.resolve("innodb_ruby/sakila/8.0/sakila/country.ibd")));
        image.write(tail);
        Files.write(dir.resolve("disk.img"), image.toByteArray());

        DiskScanDialog dialog = scan(dir.resolve("disk.img"), dir.resolve("out"));
        DialogDriver.click(dialog, "Recover Tables...");
        DictModeDialog dict = DialogDriver.awaitWindow(DictModeDialog.class);
        DialogDriver.await(() -> dict.statusLabel.getText().startsWith("Found "));
        // Only one object is expected from the carved pages of a single table.
        assertEquals("Found 1 object(s)", DialogDriver.onEdt(dict.statusLabel::getText));
        assertEquals("sakila.country", DialogDriver.onEdt(() -> dict.tableModel.getValueAt(0, 0) + "."
                + dict.tableModel.getValueAt(0, 1)));
    }

    @Test
    void startScanWithoutImageOrWithAMissingOne(@TempDir Path dir) throws Exception {
        MainFrame frame = DialogDriver.frame();
        DiskScanDialog empty = DialogDriver.onEdt(() -> new DiskScanDialog(frame));
        DialogDriver.open(empty);
        DialogDriver.click(empty, "Start Scan");
        // With no image chosen, the dialog stops before scanning and shows this prompt.
        assertEquals("Please select a disk image file.", DialogDriver.answer(null));
        // Closes the prompt and the first dialog before the second case is opened.
        DialogDriver.closeDialogs();

        DiskScanDialog missing = DialogDriver.onEdt(() -> {
            DiskScanDialog d = new DiskScanDialog(frame);
            // A null page size is passed to prefill here.
            d.prefill(dir.resolve("none.img").toString(), dir.resolve("out").toString(), null);
            return d;
        });
        DialogDriver.open(missing);
        DialogDriver.click(missing, "Start Scan");
        JTextArea log = DialogDriver.field(missing, "logArea");
        DialogDriver.await(() -> log.getText().contains("Error: "));
        // The log carries the path followed by the "No such file or directory" reason from opening
        // the image.
        assertTrue(DialogDriver.onEdt(log::getText).contains(dir.resolve("none.img") + " (No such file or directory)"));
        // A failed scan must leave Recover Tables disabled.
        assertFalse(DialogDriver.onEdt(() -> DialogDriver.enabled(missing, "Recover Tables...")));
    }
}
