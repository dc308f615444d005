/*
 * Tests the content panel of the shared main window. Table nodes come from the navigator's
 * loadChildren on file nodes built from the sakila .ibd files, the shop datadir and a page cut out
 * of a file. Tabs are filled by showNode and polled until their background loads finish. The info,
 * export and count methods are called directly, with output written to temporary directories.
 * Expected shop rows are read from expected-rows.txt and compared with exported CSV after csvRows
 * puts it in the same tab-separated form. Export preferences are restored in finally blocks.
 */
package com.solsara.gui.components;

import static com.solsara.gui.GuiTestSupport.DATA;
import static com.solsara.gui.GuiTestSupport.SAKILA;
import static com.solsara.gui.GuiTestSupport.answer;
import static com.solsara.gui.GuiTestSupport.await;
import static com.solsara.gui.GuiTestSupport.call;
import static com.solsara.gui.GuiTestSupport.choose;
import static com.solsara.gui.GuiTestSupport.frame;
import static com.solsara.gui.GuiTestSupport.field;
import static com.solsara.gui.GuiTestSupport.later;
import static com.solsara.gui.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsara.core.table.TableFromDdl;
import com.solsara.gui.GuiPrefs;
import com.solsara.gui.GuiTestSupport;
import com.solsara.gui.model.IbdTreeNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A table's Data, Columns, DDL, Info and SDI tabs; Export DDL / Data / CSV; Count Rows. */
class ContentPanelTest {
    private static final Path SHOP = DATA.resolve("mariadb/datadir/shop");

    @AfterEach
    void close() throws Exception {
        GuiTestSupport.closeDialogs();
    }

    /** The first table node under a file the navigator opened. */
    private static IbdTreeNode table(Path file) throws Exception {
        // loadChildren on a new file node returns its table nodes. The first is taken, so a file
        // yielding none fails with an index error.
        return (IbdTreeNode) frame().getNavigatorPanel().loadChildren(IbdTreeNode.createIbdFile(file)).get(0);
    }

    private static List<Object> row(ContentPanel cp, int r) {
        List<Object> row = new ArrayList<>();
        // Columns 1 to 4 of the columns model hold name, type, nullability and default. For
        // example, row 1 of film gives title, varchar(128), NO and null.
        for (int c = 1; c <= 4; c++) row.add(cp.columnsModel.getValueAt(r, c));
        return row;
    }

    /** A section of mariadb/expected-rows.txt, as tab-separated rows without the header. */
    private static List<String> expectedRows(String section) throws Exception {
        List<String> lines = Files.readAllLines(DATA.resolve("mariadb/expected-rows.txt"));
        // The trailing space after the section name keeps a section whose name only starts the
        // same way from matching. A missing section throws from orElseThrow.
        int start = lines.indexOf(lines.stream().filter(l -> l.startsWith("## " + section + " ")).findFirst().orElseThrow());
        List<String> rows = new ArrayList<>();
        // Rows begin three lines below the heading, skipping the lines in between, and end at the
        // first blank line or the end of the file. For example, a heading at index 10 gives rows
        // from index 13.
        for (int i = start + 3; i < lines.size() && !lines.get(i).isBlank(); i++) rows.add(lines.get(i));
        return rows;
    }

    /** CSV rows (without the header) in the expected-rows form: tab-separated, NULL for \N, quotes dropped. */
    private static List<String> csvRows(Path csv) throws Exception {
        // The limit of -1 keeps trailing empty fields, so "1,," still gives three values. \N
        // becomes NULL, and one leading and one trailing quote are stripped from each value.
        return Files.readAllLines(csv).stream().skip(1)
                .map(l -> String.join("\t", Arrays.stream(l.split(",", -1))
                        .map(v -> v.equals("\\N") ? "NULL" : v.replaceAll("^\"|\"$", "")).toList()))
                .toList();
    }

    @Test
    void sdiTableTabsShowItsDataColumnsDdlAndSdi() throws Exception {
        ContentPanel cp = frame().getContentPanel();
        IbdTreeNode fileNode = IbdTreeNode.createIbdFile(SAKILA.resolve("film.ibd"));
        IbdTreeNode film = (IbdTreeNode) frame().getNavigatorPanel().loadChildren(fileNode).get(0);
        SwingUtilities.invokeAndWait(() -> {
            // An empty row-limit field, set before showNode, lets the data view load all 1000 film
            // rows checked below.
            cp.dataView.rowLimitField.setText("");
            cp.showNode(film);
        });
        // Data, columns and DDL are filled in the background, so the test waits for all three
        // before reading any of them.
        await(() -> cp.dataView.tableModel.getRowCount() == 1000 && cp.columnsModel.getRowCount() == 13
                && cp.ddlArea.getText().startsWith("CREATE TABLE `sakila`.`film`"));
        assertEquals("ACADEMY DINOSAUR", cp.dataView.tableModel.getValueAt(0, 1));
        // A NOT NULL column without a default shows a null cell, while a nullable one shows the
        // text NULL. Arrays.asList is used because List.of rejects null.
        assertEquals(Arrays.asList("title", "varchar(128)", "NO", null), row(cp, 1));
        assertEquals(List.of("description", "text", "YES", "NULL"), row(cp, 2));
        assertEquals(List.of("rental_rate", "decimal(4,2)", "NO", "4.99"), row(cp, 7));
        assertEquals(List.of("rating", "enum('G','PG','PG-13','R','NC-17')", "YES", "G"), row(cp, 10));
        assertTrue(cp.ddlArea.getText().contains("  `rental_rate` decimal(4,2) NOT NULL DEFAULT 4.99,\n"));

        // Selecting the file node rather than its table fills the SDI tab with the JSON that names
        // the table.
        SwingUtilities.invokeAndWait(() -> cp.showNode(fileNode));
        await(() -> cp.sdiArea.getText().contains("\"name\" : \"film\""));
    }

    @Test
    void aReplacedLoadAddsNoRowsAndWritesNoSdi() throws Exception {
        ContentPanel cp = frame().getContentPanel();
        IbdTreeNode actor = table(SAKILA.resolve("actor.ibd"));
        // the first load ends while the EDT is busy: its rows are still to be added when the table loads again
        onEdt(() -> {
            cp.dataView.rowLimitField.setText("");
            cp.showNode(actor);
            SwingWorker<?, ?> first = field(cp.dataView, "loadWorker");
            while (!first.isDone()) Thread.sleep(20);
            cp.showNode(actor);
            return null;
        });
        SwingWorker<?, ?> second = field(cp.dataView, "loadWorker");
        await(() -> second.isDone() && cp.dataView.tableModel.getRowCount() >= 200);
        // The pause gives any late rows from the first load time to arrive. The count of exactly
        // 200 then shows none were added on top of the second load's rows.
        Thread.sleep(300);
        assertEquals(200, onEdt(cp.dataView.tableModel::getRowCount));
        assertEquals("PENELOPE", onEdt(() -> cp.dataView.tableModel.getValueAt(0, 1)));

        // film.ibd's SDI is read while the EDT is busy, and actor.ibd is selected before it is shown
        IbdTreeNode filmFile = IbdTreeNode.createIbdFile(SAKILA.resolve("film.ibd"));
        IbdTreeNode actorFile = IbdTreeNode.createIbdFile(SAKILA.resolve("actor.ibd"));
        List<String> shown = new ArrayList<>();
        onEdt(() -> {
            // Clearing the area first keeps a stale SDI from an earlier test from passing the
            // checks.
            cp.sdiArea.setText("");
            cp.showNode(filmFile);
            // During the one-second sleep the film SDI read can finish, while its result waits for
            // the busy EDT.
            Thread.sleep(1000);
            cp.showNode(actorFile);
            // This task is queued after anything the film read queued during the sleep, so it
            // captures the text once that result has been handled. That text must not be film's
            // SDI.
            SwingUtilities.invokeLater(() -> shown.add(cp.sdiArea.getText()));
            return null;
        });
        await(() -> cp.sdiArea.getText().contains("\"name\" : \"actor\""));
        assertFalse(shown.getFirst().contains("\"name\" : \"film\""));
    }

    @Test
    void infoCountsKeysAndSpatialColumns() throws Exception {
        ContentPanel cp = frame().getContentPanel();
        // store.ibd has a primary key with root page 4 and a unique index with root page 5, and
        // the text must list both in that order.
        String store = cp.buildInfoText(table(SAKILA.resolve("store.ibd")));
        assertTrue(store.contains("Primary indexes:       1\nUnique indexes:        1\n"), store);
        assertTrue(store.contains("  - PRIMARY [PK] root=4\n  - idx_unique_manager [UNIQUE] root=5\n"), store);

        // A table built from DDL alone, with no file, shows that the spatial count comes from the
        // column definition's SRID.
        IbdTreeNode geo = IbdTreeNode.createTableWithDisplay("geo", TableFromDdl.fromCreateTableSql(
                "CREATE TABLE `geo` (`id` int NOT NULL, `pt` point NOT NULL SRID 4326, PRIMARY KEY (`id`))"), null);
        String info = cp.buildInfoText(geo);
        assertTrue(info.contains("Spatial/SRID:          1\n"), info);
    }

    @Test
    void mysql5FilesGiveTheirTablesRows(@TempDir Path dir) throws Exception {
        ContentPanel cp = frame().getContentPanel();
        // The file is read right after the call, so exportCsvToFile must have finished writing
        // when it returns.
        cp.exportCsvToFile(table(SHOP.resolve("customers.ibd")), dir.resolve("customers.csv"));
        assertEquals(expectedRows("shop.customers"), csvRows(dir.resolve("customers.csv")));
        cp.exportCsvToFile(table(SHOP.resolve("legacy.MYD")), dir.resolve("legacy.csv"));
        assertEquals(expectedRows("shop.legacy"), csvRows(dir.resolve("legacy.csv")));

        // page 3 of customers.ibd cut into a .page file, its table from Associate .frm File
        Path page = dir.resolve("customers_3.page");
        byte[] ibd = Files.readAllBytes(SHOP.resolve("customers.ibd"));
        // With 16 KB pages, page 3 spans bytes 49152 to 65536 of the file.
        Files.write(page, Arrays.copyOfRange(ibd, 3 * 16384, 4 * 16384));
        NavigatorPanel np = frame().getNavigatorPanel();
        // addPageFile runs on the EDT and selects the new node, which getSelectedNode then
        // returns.
        SwingUtilities.invokeAndWait(() -> np.addPageFile(page));
        IbdTreeNode pageNode = np.getSelectedNode();
        // The private associateFrm opens a file chooser, so it is queued and the chooser is
        // answered with the .frm.
        later(() -> call(np, "associateFrm"));
        choose(SHOP.resolve("customers.frm"));
        // Waits until the page node has a table from the .frm and the panel shows its 7 columns
        // and DDL.
        await(() -> pageNode.getTable() != null && cp.columnsModel.getRowCount() == 7
                && cp.ddlArea.getText().startsWith("CREATE TABLE `shop`.`customers`"));
        cp.exportCsvToFile(pageNode, dir.resolve("page.csv"));
        // This page holds all the rows of the shop.customers section, so its CSV matches the whole
        // file's export.
        assertEquals(expectedRows("shop.customers"), csvRows(dir.resolve("page.csv")));
    }

    @Test
    void exportsWriteTheDdlAndTheRowsAsThePreferencesSay(@TempDir Path dir) throws Exception {
        ContentPanel cp = frame().getContentPanel();
        IbdTreeNode actor = table(SAKILA.resolve("actor.ibd"));
        // The DDL export puts a USE statement for the schema before the CREATE TABLE.
        cp.exportDdlToFile(actor, dir.resolve("ddl.sql"));
        String ddl = Files.readString(dir.resolve("ddl.sql"));
        assertTrue(ddl.contains("USE `sakila`;\nCREATE TABLE `sakila`.`actor` (\n"
                + "  `actor_id` smallint unsigned NOT NULL AUTO_INCREMENT,\n"), ddl);

        int limit = GuiPrefs.exportRowLimit();
        boolean complete = GuiPrefs.exportCompleteInsert();
        boolean replace = GuiPrefs.exportUseReplace();
        try {
            // A limit of 2 without complete inserts and with REPLACE gives two REPLACE statements
            // with no column list.
            GuiPrefs.setExportRowLimit(2);
            GuiPrefs.setExportCompleteInsert(false);
            GuiPrefs.setExportUseReplace(true);
            cp.exportDataToFile(actor, dir.resolve("two.sql"));
            assertEquals(List.of(
                    "REPLACE INTO `sakila`.`actor` VALUES (1, 'PENELOPE', 'GUINESS', FROM_UNIXTIME(1139978073));",
                    "REPLACE INTO `sakila`.`actor` VALUES (2, 'NICK', 'WAHLBERG', FROM_UNIXTIME(1139978073));"),
                    Files.readAllLines(dir.resolve("two.sql")).stream().filter(l -> l.startsWith("REPLACE")).toList());

            // A limit of 0 exports all 200 rows, and complete inserts add the column list. Row 200
            // is the last.
            GuiPrefs.setExportRowLimit(0);
            GuiPrefs.setExportCompleteInsert(true);
            GuiPrefs.setExportUseReplace(false);
            cp.exportDataToFile(actor, dir.resolve("all.sql"));
            List<String> inserts = Files.readAllLines(dir.resolve("all.sql")).stream().filter(l -> l.startsWith("INSERT")).toList();
            assertEquals(200, inserts.size());
            assertEquals("INSERT INTO `sakila`.`actor` (`actor_id`, `first_name`, `last_name`, `last_update`) "
                    + "VALUES (200, 'THORA', 'TEMPLE', FROM_UNIXTIME(1139978073));", inserts.get(199));

            cp.exportCsvToFile(actor, dir.resolve("actor.csv"));
            List<String> csv = Files.readAllLines(dir.resolve("actor.csv"));
            // 201 lines are one header plus 200 rows, with the limit still 0. Strings are quoted
            // and numbers are not.
            assertEquals(201, csv.size());
            assertTrue(csv.get(1).startsWith("1,\"PENELOPE\",\"GUINESS\","), csv.get(1));
        } finally {
            GuiPrefs.setExportRowLimit(limit);
            GuiPrefs.setExportCompleteInsert(complete);
            GuiPrefs.setExportUseReplace(replace);
        }
    }

    @Test
    void countRowsShowsTheRowsOfTheTable() throws Exception {
        ContentPanel cp = frame().getContentPanel();
        IbdTreeNode actor = table(SAKILA.resolve("actor.ibd"));
        // countRows runs inside invokeAndWait and the pane is answered afterwards. This only works
        // if countRows shows its result later, since a modal pane shown during the call would
        // block here.
        SwingUtilities.invokeAndWait(() -> cp.countRows(actor));
        assertTrue(answer(0).contains("Rows: 200"));
        IbdTreeNode legacy = table(SHOP.resolve("legacy.MYD"));
        // The legacy .MYD table is counted the same way and holds 5 rows.
        SwingUtilities.invokeAndWait(() -> cp.countRows(legacy));
        assertTrue(answer(0).contains("Rows: 5"));
    }
}
