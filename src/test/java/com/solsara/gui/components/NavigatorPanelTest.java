/*
 * Drives the navigator panel through the shared GUI helpers. It covers opening a directory,
 * attaching hand-written DDL to a 5.7 .ibd that has no SDI, and the directory menu's batch data
 * export. Actions that open a modal chooser or dialog are started with later, so the test thread
 * can answer them with choose or answer. The tree is read and changed on the EDT, and the test
 * waits on node load flags because children fill in in the background.
 */
package com.solsara.gui.components;

import static com.solsara.gui.GuiTestSupport.DATA;
import static com.solsara.gui.GuiTestSupport.SAKILA;
import static com.solsara.gui.GuiTestSupport.all;
import static com.solsara.gui.GuiTestSupport.answer;
import static com.solsara.gui.GuiTestSupport.await;
import static com.solsara.gui.GuiTestSupport.awaitDialog;
import static com.solsara.gui.GuiTestSupport.call;
import static com.solsara.gui.GuiTestSupport.choose;
import static com.solsara.gui.GuiTestSupport.frame;
import static com.solsara.gui.GuiTestSupport.later;
import static com.solsara.gui.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsara.gui.GuiMessages;
import com.solsara.gui.GuiTestSupport;
import com.solsara.gui.MainFrame;
import com.solsara.gui.model.IbdTreeNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Open Directory, Associate DDL on an .ibd without SDI, and batch export from the navigator. */
class NavigatorPanelTest {

    @AfterEach
    void close() throws Exception {
        GuiTestSupport.closeDialogs();
    }

    /**
     * Uses each child's string form, which for file nodes is the file name asserted below.
     */
    private static List<String> childNames(IbdTreeNode node) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) names.add(String.valueOf(node.getChildAt(i)));
        return names;
    }

    @Test
    void openDirectoryListsItsDataFiles() throws Exception {
        MainFrame mf = frame();
        // Started through later because openDirectory shows a chooser that would block; choose
        // then answers it.
        later(() -> {
            mf.openDirectory();
            return null;
        });
        choose(SAKILA);
        NavigatorPanel np = mf.getNavigatorPanel();
        // Waits until the opened folder is the selected DIRECTORY node and its children have
        // loaded.
        await(() -> np.getSelectedNode() != null && np.getSelectedNode().getType() == IbdTreeNode.NodeType.DIRECTORY
                && np.getSelectedNode().isLoaded());
        List<String> files = onEdt(() -> childNames(np.getSelectedNode()));
        // The sakila folder holds 25 data files, including full-text index tablespaces.
        assertEquals(25, files.size());
        assertTrue(files.containsAll(List.of("actor.ibd", "film.ibd", "store.ibd", "fts_0000000000000451_config.ibd")));
    }

    @Test
    void associateDdlGivesAnIbdWithoutSdiItsTable(@TempDir Path dir) throws Exception {
        NavigatorPanel np = frame().getNavigatorPanel();
        Path payments = DATA.resolve("mysqltest-mysql57-datadir/classicmodels/payments.ibd");
        // The test relies on the added file then being the selected node, which it keeps as
        // fileNode.
        SwingUtilities.invokeAndWait(() -> np.addIbdFile(payments));
        IbdTreeNode fileNode = np.getSelectedNode();
        // associateDdl is invoked by name through the helper, and later keeps the test thread free
        // to fill in the dialog it opens.
        later(() -> call(np, "associateDdl"));
        // The dialog is found by its title text.
        JDialog ask = awaitDialog("关联 DDL");
        SwingUtilities.invokeAndWait(() -> all(ask, JTextArea.class).get(0).setText("""
                CREATE TABLE `payments` (
                  `customerNumber` int(11) NOT NULL,
                  `checkNumber` varchar(50) NOT NULL,
                  `paymentDate` date NOT NULL,
                  `amount` decimal(10,2) NOT NULL,
                  PRIMARY KEY (`customerNumber`,`checkNumber`)
                ) ENGINE=InnoDB DEFAULT CHARSET=latin1;"""));
        // Picks the first option, which submits the DDL typed into the text area.
        answer(0);
        await(() -> fileNode.isLoaded() && fileNode.getChildCount() == 1);
        IbdTreeNode table = (IbdTreeNode) fileNode.getChildAt(0);
        assertEquals("payments", table.getTableName());
        frame().getContentPanel().exportCsvToFile(table, dir.resolve("payments.csv"));
        List<String> csv = Files.readAllLines(dir.resolve("payments.csv"));
        // One header line plus 273 payment rows.
        assertEquals(274, csv.size());
        assertEquals("103,\"HQ336336\",\"2004-10-19\",6066.78", csv.get(1));
    }

    @Test
    void batchExportWritesOneFilePerTable(@TempDir Path dir) throws Exception {
        // Symlinks three sakila tablespaces so the batch export sees exactly those tables.
        Path in = Files.createDirectories(dir.resolve("in"));
        for (String name : List.of("actor.ibd", "language.ibd", "store.ibd")) {
            Files.createSymbolicLink(in.resolve(name), SAKILA.resolve(name).toAbsolutePath());
        }
        NavigatorPanel np = frame().getNavigatorPanel();
        SwingUtilities.invokeAndWait(() -> np.addDirectory(in));
        // The directory's popup menu is read from a private field so its item can be clicked
        // directly.
        JPopupMenu menu = GuiTestSupport.field(np, "directoryMenu");
        // The item is found by its localized label, so this stays correct whatever language the
        // messages use.
        JMenuItem data = all(menu, JMenuItem.class).stream()
                .filter(i -> GuiMessages.t("batchExport.menu.data").equals(i.getText())).findFirst().orElseThrow();
        later(() -> {
            data.doClick();
            return null;
        });
        Path out = dir.resolve("out");
        choose(out);
        // answer(0) closes the summary dialog and returns its text.
        String summary = answer(0);
        // The done message takes the kind, 3 exported, 0 and 0 for the other two counts, and the
        // absolute output path.
        assertTrue(summary.contains(GuiMessages.t("batchExport.message.done",
                GuiMessages.t("batchExport.kind.data"), 3, 0, 0, out.toAbsolutePath())), summary);
        // Expected INSERT counts per table; files go under out/<schema>/<table>.sql.
        for (var e : java.util.Map.of("actor", 200L, "language", 6L, "store", 2L).entrySet()) {
            Path sql = out.resolve("sakila").resolve(e.getKey() + ".sql");
            assertEquals(e.getValue(), Files.readAllLines(sql).stream().filter(l -> l.startsWith("INSERT")).count());
        }
        // The batch export also writes an HTML log to the output root.
        assertTrue(Files.exists(out.resolve("export_log.html")));
    }
}
