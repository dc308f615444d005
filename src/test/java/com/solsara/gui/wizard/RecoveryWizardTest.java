/*
 * Covers the project side of the GUI. The recovery wizard turns two sakila tablespaces into a
 * stored project, which is then browsed in the tree and shown and exported through the content
 * panel. The schema DDL is built from the stored table DDL. Other tests cover the progress dialog
 * closing after an error, and the Project Manager loading and deleting projects and Clean Projects
 * removing the rest. Project files go to a temp directory set through useProjectsDir, and the
 * wizard's page files are deleted by project id afterwards.
 */
package com.solsara.gui.wizard;

import static com.solsara.gui.GuiTestSupport.SAKILA;
import static com.solsara.gui.GuiTestSupport.all;
import static com.solsara.gui.GuiTestSupport.answer;
import static com.solsara.gui.GuiTestSupport.await;
import static com.solsara.gui.GuiTestSupport.awaitDialog;
import static com.solsara.gui.GuiTestSupport.call;
import static com.solsara.gui.GuiTestSupport.click;
import static com.solsara.gui.GuiTestSupport.field;
import static com.solsara.gui.GuiTestSupport.frame;
import static com.solsara.gui.GuiTestSupport.later;
import static com.solsara.gui.GuiTestSupport.onEdt;
import static com.solsara.gui.GuiTestSupport.projectsNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import app.metadata.ProjectDatabase;
import app.metadata.ProjectTable;

import com.solsara.gui.GuiMessages;
import com.solsara.gui.GuiTestSupport;
import com.solsara.gui.MainFrame;
import com.solsara.gui.components.ContentPanel;
import com.solsara.gui.model.IbdTreeNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Recovery Wizard → project → schema and table views; Project Manager load/delete; Clean Projects. */
class RecoveryWizardTest {

    @AfterEach
    void close() throws Exception {
        GuiTestSupport.closeDialogs();
    }

    @Test
    void wizardBuildsAProjectWithSchemaTablesDdlAndData(@TempDir Path projects, @TempDir Path dir) throws Exception {
        // Points project storage at the temp directory before any project is created.
        GuiTestSupport.useProjectsDir(projects);
        // The test is skipped if ./pages/1 already exists, so files of another project 1 are not
        // touched or deleted.
        assumeFalse(Files.exists(Path.of("pages", "1")), "./pages/1 belongs to another project");
        // Runs the whole wizard on two tablespaces and returns the new project's id.
        long id = GuiTestSupport.runWizard(SAKILA.resolve("actor.ibd"), SAKILA.resolve("store.ibd"));
        try {
            // Opened in try-with-resources so the project database is closed before the GUI reads
            // it.
            try (ProjectDatabase db = ProjectDatabase.open(id)) {
                assertEquals("completed", db.findProject().status());
                // Sorted because the stored table order is not asserted.
                assertEquals(List.of("actor", "store"), db.listTables().stream().map(ProjectTable::name).sorted().toList());
            }
            MainFrame mf = frame();
            JTree tree = field(mf.getNavigatorPanel(), "tree");
            IbdTreeNode project = (IbdTreeNode) onEdt(() -> projectsNode(mf).getChildAt(0));
            // The project node loads in the background and should hold one schema node.
            await(() -> project.isLoaded() && project.getChildCount() == 1);
            IbdTreeNode schema = (IbdTreeNode) project.getChildAt(0);
            assertEquals("sakila", schema.getDisplayName());
            // Expanding the schema's path on the EDT makes it load its two table nodes.
            SwingUtilities.invokeAndWait(() -> tree.expandPath(new TreePath(schema.getPath())));
            await(() -> schema.isLoaded() && schema.getChildCount() == 2);
            IbdTreeNode actor = (IbdTreeNode) schema.getChildAt(0);
            assertEquals("actor", actor.getDisplayName());

            // the table's Columns print each type once, its Data shows the rows
            ContentPanel cp = mf.getContentPanel();
            // Private content-panel models are read through the field helper to check what is
            // shown.
            TableModel columns = field(cp, "columnsModel");
            TableModel data = field(field(cp, "dataView"), "tableModel");
            JTextField rows = field(field(cp, "dataView"), "rowLimitField");
            SwingUtilities.invokeAndWait(() -> {
                // The row-limit field is emptied before showing the table; the await below then
                // expects all 200 rows in the data view.
                rows.setText("");
                cp.showNode(actor);
            });
            // Waits until both the Columns view (4 columns, first actor_id) and the Data view (200
            // rows) are filled for actor.
            await(() -> columns.getRowCount() == 4 && "actor_id".equals(columns.getValueAt(0, 1)) && data.getRowCount() == 200);
            assertEquals("smallint unsigned", columns.getValueAt(0, 2));
            assertEquals("varchar(45)", columns.getValueAt(1, 2));
            assertEquals("PENELOPE", data.getValueAt(0, 1));

            cp.exportDataToFile(actor, dir.resolve("actor.sql"));
            assertEquals(200, Files.readAllLines(dir.resolve("actor.sql")).stream().filter(l -> l.startsWith("INSERT")).count());
            // countRows reports its result in a message dialog, which answer(0) closes and
            // returns.
            SwingUtilities.invokeAndWait(() -> cp.countRows(actor));
            assertTrue(answer(0).contains("Rows: 200"));

            // Export Schema DDL on the project schema
            String sql = (String) call(call(mf.getNavigatorPanel(), "buildSchemaDdl", schema), "sql");
            assertTrue(sql.contains("CREATE TABLE `sakila`.`actor` (") && sql.contains("CREATE TABLE `sakila`.`store` ("), sql);
            // a stored DDL whose default calls a function with no arguments is kept as it is
            String uuidDdl = "CREATE TABLE `sakila`.`store` (\n  `k` char(36) NOT NULL DEFAULT (uuid())\n) ENGINE=InnoDB;";
            try (ProjectDatabase db = ProjectDatabase.open(id)) {
                // Stores the DDL with uuid() as store's DDL, passing null for the other metadata
                // arguments, and commits before the database closes.
                db.updateTableMetadata(db.findTableByName(schema.getSchemaId(), "store").id(), null, null, null, uuidDdl, null);
                db.commit();
            }
            sql = (String) call(call(mf.getNavigatorPanel(), "buildSchemaDdl", schema), "sql");
            // The rebuilt schema DDL must contain the stored text unchanged, including DEFAULT
            // (uuid()).
            assertTrue(sql.contains(uuidDdl), sql);
        } finally {
            // Removes the wizard's page files even if an assertion above fails.
            GuiTestSupport.deletePages(id);
        }
    }

    @Test
    void progressDialogClosesAfterAnError() throws Exception {
        // after an error the Close button closes the dialog without asking to cancel
        MainFrame mf = frame();
        // Built on the EDT, then shown through later so the test thread is not held while it
        // opens.
        RecoveryProgressDialog progress = onEdt(() -> new RecoveryProgressDialog(mf, "p"));
        later(() -> {
            progress.setVisible(true);
            return null;
        });
        await(progress::isShowing);
        progress.showError("boom");
        click(progress, GuiMessages.t("common.close"));
        // Waits at most 5000 ms for the dialog to close.
        await(() -> !progress.isShowing(), 5_000);
    }

    @Test
    void projectManagerLoadsAndDeletesAndCleanProjectsRemovesAll(@TempDir Path projects) throws Exception {
        GuiTestSupport.useProjectsDir(projects);
        // Two empty projects are created and closed, so the manager lists exactly two rows.
        ProjectDatabase.create("first").close();
        ProjectDatabase.create("second").close();
        MainFrame mf = frame();
        // Clears the tree's projects node so loading one project can be counted from zero.
        SwingUtilities.invokeAndWait(() -> mf.getNavigatorPanel().clearProjects());

        later(() -> {
            mf.openProjectManager();
            return null;
        });
        JDialog pm = awaitDialog("项目管理");
        JTable table = all(pm, JTable.class).get(0);
        await(() -> table.getRowCount() == 2);
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        // Loads the selected first project; the manager closes and one project node appears.
        click(pm, "加载项目");
        await(() -> !pm.isShowing() && projectsNode(mf).getChildCount() == 1);
        assertEquals("first", onEdt(() -> projectsNode(mf).getChildAt(0).toString()));

        later(() -> {
            mf.openProjectManager();
            return null;
        });
        JDialog pm2 = awaitDialog("项目管理");
        JTable table2 = all(pm2, JTable.class).get(0);
        await(() -> table2.getRowCount() == 2);
        SwingUtilities.invokeAndWait(() -> table2.setRowSelectionInterval(0, 0));
        click(pm2, "删除项目");
        // Confirms the delete; the row and the loaded project node both go away.
        answer(0);
        await(() -> table2.getRowCount() == 1 && projectsNode(mf).getChildCount() == 0);
        // Deleting the first project removes its project_1.db file.
        assertFalse(Files.exists(projects.resolve("project_1.db")));
        GuiTestSupport.closeDialogs();

        later(() -> {
            mf.cleanProjects();
            return null;
        });
        // Confirms Clean Projects, which should then remove the remaining project_2.db.
        answer(0);
        await(() -> !Files.exists(projects.resolve("project_2.db")));
    }
}
