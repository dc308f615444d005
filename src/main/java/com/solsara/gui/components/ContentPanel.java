/*
 * Shows whichever navigator node is selected in a tabbed Swing panel, and exports or counts the
 * rows of recovered tables. Each show method switches the tab set through setTabMode, then starts
 * SwingWorkers that rebuild a Table off the event thread and write text or rows into the shared
 * areas in done(). resolveTable is the common entry point for table structure. It tries, in order,
 * a structure cached on the node, a .frm file, user DDL, a .page set, the project database, the
 * data dictionary and then SDI pages, and the export and count paths use the same lookup.
 * currentNode records the latest selection, so workers that finish late for an older node can drop
 * their result. DataTableView keeps at most one live row-loading worker in loadWorker and ignores
 * output from any worker it has replaced.
 */
package com.solsara.gui.components;

import app.metadata.ColumnRecord;
import app.metadata.DdlObject;
import app.metadata.ProjectDatabase;
import app.metadata.ProjectInfo;
import app.metadata.ProjectTable;
import app.metadata.ScanSource;

import com.solsara.core.count.ClusterIndexCounter;
import com.solsara.core.frm.FrmParser;
import com.solsara.core.frm.FrmTable;
import com.solsara.core.myisam.MyIsamDataParser;
import com.solsara.core.page.Fsp;
import com.solsara.core.page.Page;
import com.solsara.core.page.PageConstants;
import com.solsara.core.page.PageMapSource;
import com.solsara.core.page.PageReader;
import com.solsara.core.parser.CsvExporter;
import com.solsara.core.parser.ParserOptions;
import com.solsara.core.parser.SqlExporter;
import com.solsara.core.record.RecordParser;
import com.solsara.core.sdi.Sdi;
import com.solsara.core.sdi.SdiParser;
import com.solsara.core.sdi.SdiTable;
import com.solsara.core.sql.DdlBuilder;
import com.solsara.core.table.Index;
import com.solsara.core.table.Table;
import com.solsara.core.table.TableFromDdl;
import com.solsara.core.table.TableFromFrm;
import com.solsara.core.table.TableFromSdi;
import com.solsara.core.util.Binary;
import com.solsara.gui.GuiConfig;
import com.solsara.gui.GuiPrefs;
import com.solsara.gui.Icons;
import com.solsara.gui.MainFrame;
import com.solsara.gui.Theme;
import com.solsara.gui.model.IbdTreeNode;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreeNode;

/**
 * The five panes are built once and kept as fields; setTabMode only detaches and re-attaches them,
 * so text, rows and scroll state survive a switch between IBD and table modes.
 */
public class ContentPanel extends JPanel {
    /**
     * Used both as the owner of dialogs and choosers and as the sink for every log, success and
     * error message written by the workers.
     */
    final MainFrame mainFrame;
    final JTabbedPane tabs;
    /**
     * Raised by setTabMode while it empties and refills the tab pane, so the selection events
     * fired by removeAll and addTab do not look like a user clicking the Data tab and start an
     * unwanted load.
     */
    boolean suppressTabEvents = false;

    // DDL Preview
    final JTextArea ddlArea;
    // Data View
    final DataTableView dataView;
    /**
     * Shows the pretty-printed SDI JSON of the selected tablespace; only loadSdiJson writes it.
     */
    final JTextArea sdiArea;
    /**
     * Written by loadInfo and buildInfoText; holds plain text built from "== Section ==" headers
     * and padded "key: value" lines.
     */
    final JTextArea infoArea;

    // Columns Table
    private final JTable columnsTable;
    /**
     * One model shared by loadColumns and loadProjectTableColumns; each clears it with
     * setRowCount(0) in done() before adding its rows, so the worker that finishes last decides
     * what is shown.
     */
    final DefaultTableModel columnsModel;

    /**
     * deletedRows and skippedRows are null for the InnoDB and page-set paths, which report only a
     * row count; only the MyISAM path fills all three values.
     */
    public record ExportStats(long rows, Long deletedRows, Long skippedRows) {
        public static ExportStats rows(long rows) {
            return new ExportStats(rows, null, null);
        }

        /**
         * A null result from the MyISAM parser is reported as zero rows with both optional counts
         * still null, so callers never need a null check on ExportStats.
         */
        public static ExportStats myisam(MyIsamDataParser.ExportStats stats) {
            if (stats == null) return new ExportStats(0L, null, null);
            return new ExportStats(stats.rows(), stats.deletedRows(), stats.skippedRows());
        }
    }

    /**
     * Set by showNode, showDdl and showData before any worker starts; loadSdiJson and loadInfo
     * compare against it in done() to drop results for a node that is no longer selected, and the
     * Data tab listener and Reload button read it.
     */
    IbdTreeNode currentNode;

    /**
     * Relative to the process working directory; exportData and exportCsv always write here under
     * a name taken from the table, overwriting a previous export of the same table.
     */
    private static final Path exportDir = Path.of("./export");

    private final JComponent ddlPane;
    private final JComponent dataPane;
    private final JComponent columnsPane;
    private final JComponent sdiPane;
    private final JComponent infoPane;

    /**
     * IBD mode shows only SDI and Info, TABLE mode shows Data, Columns, DDL and Info; OTHER is
     * never passed to setTabMode and serves only as the starting value.
     */
    enum TabMode {TABLE, IBD, OTHER}

    /**
     * Starts as OTHER so that the first setTabMode(TABLE) call in the constructor is not skipped
     * by the early return for an unchanged mode.
     */
    private TabMode tabMode = TabMode.OTHER;

    public ContentPanel(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
        setLayout(new BorderLayout());

        // SCROLL_TAB_LAYOUT keeps every tab on one row with scroll arrows instead of wrapping into
        // several rows when the panel is narrow.
        tabs = new JTabbedPane(JTabbedPane.TOP);
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        // DDL Tab
        ddlArea = createCodeArea();
        ddlPane = new JScrollPane(ddlArea);

        // Data Tab
        dataView = new DataTableView();
        dataPane = dataView;

        // Columns Tab
        columnsModel = new DefaultTableModel(
                new String[]{"#", "Name", "Type", "Nullable", "Default", "Comment"}, 0
        ) {
            // All column-definition cells are read-only; the table only displays metadata and
            // never writes it back.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        columnsTable = new JTable(columnsModel);
        columnsTable.setFillsViewportHeight(true);
        // Width indices follow the header order: #, Name, Type, Nullable, Default, Comment.
        columnsTable.getColumnModel().getColumn(0).setPreferredWidth(40);
        columnsTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        columnsTable.getColumnModel().getColumn(2).setPreferredWidth(150);
        columnsTable.getColumnModel().getColumn(3).setPreferredWidth(70);
        columnsTable.getColumnModel().getColumn(4).setPreferredWidth(100);
        columnsTable.getColumnModel().getColumn(5).setPreferredWidth(200);
        columnsPane = new JScrollPane(columnsTable);

        // SDI Tab
        sdiArea = createCodeArea();
        sdiPane = new JScrollPane(sdiArea);

        // Info Tab
        infoArea = createCodeArea();
        infoPane = new JScrollPane(infoArea);

        add(tabs, BorderLayout.CENTER);
        // The tabs must be added before setSelectedComponent, which rejects a component that is
        // not in the tab pane.
        setTabMode(TabMode.TABLE);
        tabs.setSelectedComponent(dataPane);

        // Only a switch to the Data tab reacts here; it reloads rows for the current node each
        // time, so moving back to Data after Columns or DDL reruns the load rather than reusing
        // old rows.
        tabs.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Skips the change events fired while setTabMode rebuilds the tabs, which would
                // otherwise start a data load in the middle of a mode change.
                if (suppressTabEvents) return;
                int idx = tabs.getSelectedIndex();
                // The index is -1 while the pane has no tabs, which happens briefly inside
                // removeAll.
                if (idx < 0) return;
                // The match is made on the tab title because the Data pane's index differs between
                // modes and it is absent in IBD mode.
                String title = tabs.getTitleAt(idx);
                if ("Data".equalsIgnoreCase(title) && currentNode != null) {
                    if (currentNode.getType() == IbdTreeNode.NodeType.TABLE ||
                            currentNode.getType() == IbdTreeNode.NodeType.DELETED_TABLE ||
                            currentNode.getType() == IbdTreeNode.NodeType.PROJECT_TABLE ||
                            isPageNode(currentNode)) {
                        // Page nodes are accepted here as well as table nodes because
                        // loadTableData can read rows straight from a .page file or directory.
                        showData(currentNode);
                    } else {
                        dataView.showStatus("Please select a table node to view data.");
                    }
                }
            }
        });

        // Welcome message
        showWelcome();
    }

    /**
     * Every text tab uses this factory: theme styling, read-only, and no line wrap, so long DDL
     * and JSON lines scroll horizontally instead of folding.
     */
    private JTextArea createCodeArea() {
        JTextArea area = new JTextArea();
        Theme.styleCodeArea(area);
        area.setEditable(false);
        area.setLineWrap(false);
        return area;
    }

    /**
     * Resets the DDL, Data and Info areas to their starting text; used by the constructor and for
     * any node type showNode does not handle.
     */
    private void showWelcome() {
        ddlArea.setText("""
                Welcome to dbrecoverj!

                Getting started:
                1. Use File > Open File to add .ibd/.MYD/.frm/.page files
                2. Select a table from the navigator to view its DDL
                3. Use the Data tab to preview INSERT statements
                4. Export DDL/Data using the toolbar buttons or context menu

                Features:
                - MySQL 8.0+ SDI parsing (automatic table structure detection)
                - MySQL 5.x support (provide CREATE TABLE SQL)
                - Deleted records recovery
                - Disk image scanning
                - Drop table recovery from mysql.ibd

                For more information, see the README or run:
                java -jar dbrecoverj-all.jar --help
                """);
        // showStatus also cancels any running row load and clears the data table's columns, so the
        // welcome state never mixes with rows from an earlier table.
        dataView.showStatus("Open an .ibd file, then select a table to view data.");
        infoArea.setText("Select an .ibd, .page, .frm, .MYD, project, schema, or table node to view file and recovery metadata.\n");
    }

    /**
     * 显示节点内容（根据节点类型选择页签）
     */
    public void showNode(IbdTreeNode node) {
        // Recorded first so that workers started below, and the info worker started by loadInfo,
        // match this node in their stale-result checks.
        this.currentNode = node;
        // The switch fills tab content only; which tab ends up selected is decided after loadInfo,
        // once the node kind is known.
        switch (node.getType()) {
            case IBD_FILE:
                showIbdFile(node);
                break;
            case TABLE:
            case DELETED_TABLE:
                showTable(node);
                break;
            case PAGE_FILE:
                showPageFile(node);
                break;
            case PAGE_DIRECTORY:
                showPageDirectory(node);
                break;
            case SDI:
                showSdi(node);
                break;
            case PROJECT:
                showProject(node);
                break;
            case PROJECT_SCHEMA:
                showSchema(node);
                break;
            case PROJECT_TABLE:
                showProjectTable(node);
                break;
            default:
                showWelcome();
                break;
        }
        // Info is refreshed for every node kind, asynchronously, after the type-specific content
        // has been started.
        loadInfo(node);
        // IBD节点：显示SDI页签
        if (node.getType() == IbdTreeNode.NodeType.IBD_FILE) {
            // IBD_FILE nodes show only the SDI and Info tabs, with the SDI tab brought to the
            // front.
            setTabMode(TabMode.IBD);
            tabs.setSelectedComponent(sdiPane);
            return;
        }
        // 表节点：显示数据页签
        if (node.getType() == IbdTreeNode.NodeType.TABLE ||
                node.getType() == IbdTreeNode.NodeType.DELETED_TABLE ||
                node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE) {
            // For table nodes, selecting the Data pane can fire the change listener, which already
            // calls showData; the explicit load on the next lines then runs loadTableData or
            // loadProjectTableData again, and that call first cancels any worker the listener
            // started.
            setTabMode(TabMode.TABLE);
            tabs.setSelectedComponent(dataPane);
            if (node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE) {
                dataView.loadProjectTableData(node);
            } else {
                dataView.loadTableData(node);
            }
            return;
        }
        // 其他节点（如 PAGE_FILE/PAGE_DIRECTORY）：保持当前标签页
        setTabMode(TabMode.TABLE);
    }

    /**
     * Rebuilds the tab set only when the mode actually changes, so a repeat call keeps the user's
     * current tab. The finally block clears the suppression flag even if adding a tab throws.
     */
    private void setTabMode(TabMode mode) {
        if (mode == tabMode) return;
        tabMode = mode;
        suppressTabEvents = true;
        try {
            // Removing every tab and re-adding the kept panes leaves the first added tab selected:
            // SDI in IBD mode, Data in table mode.
            tabs.removeAll();
            if (mode == TabMode.IBD) {
                tabs.addTab("SDI", Icons.info(), sdiPane, "Raw SDI JSON");
                tabs.addTab("Info", Icons.info(), infoPane, "File and recovery metadata");
            } else {
                tabs.addTab("Data", Icons.data(), dataPane, "Table data (rows)");
                tabs.addTab("Columns", Icons.table(), columnsPane, "Column definitions");
                tabs.addTab("DDL", Icons.ddl(), ddlPane, "Table DDL (CREATE TABLE)");
                tabs.addTab("Info", Icons.info(), infoPane, "File and recovery metadata");
            }
        } finally {
            suppressTabEvents = false;
        }
    }

    /**
     * Same entry flow as showNode, but ends on the DDL tab and reloads only the DDL; columns and
     * data are left as they were.
     */
    public void showDdl(IbdTreeNode node) {
        this.currentNode = node;
        loadInfo(node);
        // An IBD_FILE has no single table to build DDL for, so it shows SDI instead.
        if (node.getType() == IbdTreeNode.NodeType.IBD_FILE) {
            setTabMode(TabMode.IBD);
            tabs.setSelectedComponent(sdiPane);
            return;
        }

        setTabMode(TabMode.TABLE);
        tabs.setSelectedComponent(ddlPane);
        // 项目表格节点使用专门的加载方法
        if (node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE) {
            // Project tables take their DDL from the project database through a fallback chain
            // instead of resolveTable.
            loadProjectTableDdl(node);
        } else {
            loadDdl(node);
        }
    }

    /**
     * Builds the preview DDL in the background; a missing table or a table without columns is
     * returned as a comment line rather than thrown, so the text area always ends up with some
     * text.
     */
    void loadDdl(IbdTreeNode node) {
        // 后台解析表结构并生成 DDL
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws IOException, SQLException {
                Table table = resolveTable(node);
                if (table == null) {
                    mainFrame.logError("No table structure found for " + node.getDisplayName());
                    return "// No table structure found";
                }
                if (table.columns.isEmpty()) {
                    mainFrame.logError("Table has no columns: " + table.schemaName + "." + table.tableName);
                    return "// Table has no columns";
                }
                // The preview uses buildCreateTable, while exportDdlToFile writes
                // buildImportableCreateTable, so the file on disk can differ from what this tab
                // shows.
                String ddl = DdlBuilder.buildCreateTable(table);
                mainFrame.log("Generated DDL for " + table.schemaName + "." + table.tableName + " (" + table.columns.size() + " columns)");
                return ddl;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure from doInBackground wrapped in an
                    // ExecutionException, so the message shown below comes from that wrapper.
                    ddlArea.setText(get());
                    ddlArea.setCaretPosition(0);
                } catch (Exception e) {
                    ddlArea.setText("-- Error: " + e.getMessage());
                    mainFrame.logError("Error loading DDL: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Used by the Data tab listener and by callers that want rows directly; it always ends in
     * table mode with the Data tab selected.
     */
    public void showData(IbdTreeNode node) {
        this.currentNode = node;
        loadInfo(node);
        setTabMode(TabMode.TABLE);
        tabs.setSelectedComponent(dataPane);
        if (node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE) {
            dataView.loadProjectTableData(node);
        } else {
            dataView.loadTableData(node);
        }
    }

    /**
     * Picks a counting source in order: a .page set (clustered-index count over the page map), a
     * .MYD file (a full SQL export into a discarding writer, read for its statistics), otherwise
     * an InnoDB tablespace counted by ClusterIndexCounter. The "Deleted rows" line appears only
     * when that count is above zero.
     */
    public void countRows(IbdTreeNode node) {
        mainFrame.log("Counting rows for " + node.getDisplayName() + "...");
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws IOException, SQLException {
                Table table = resolveTable(node);
                if (table == null) return "No table structure found";
                // A node inside a .page set is checked first because such nodes may have no
                // tablespace path at all.
                IbdTreeNode pageNode = findPageNode(node);
                if (pageNode != null) {
                    PageMapSource source = buildPageMapSource(pageNode);
                    PageSetCount count = countPageSetRows(source, table);
                    return "Table: " + table.schemaName + "." + table.tableName + "\nRows: " + count.rows() + "\n"
                            + (count.deletedRows() > 0 ? "Deleted rows: " + count.deletedRows() : "");
                }
                // Falls back to resolvePath, which can find a project table's .ibd through the
                // project's scan sources.
                Path ibd = node.getIbdPath() != null ? node.getIbdPath() : resolvePath(node);
                if (ibd == null) return "No .ibd file path";
                if (isMyIsamFile(ibd)) {
                    // Writer.nullWriter() drops every generated statement, so this pass only
                    // counts rows, at the cost of parsing the whole file.
                    MyIsamDataParser.ExportStats stats = MyIsamDataParser.exportSql(
                            ibd,
                            readFrm(node),
                            new ParserOptions(),
                            Writer.nullWriter()
                    );
                    return "Table: " + table.schemaName + "." + table.tableName
                            + "\nRows: " + stats.rows() + "\n"
                            + (stats.deletedRows() > 0 ? "Deleted rows: " + stats.deletedRows() : "");
                }
                try (PageReader reader = PageReader.open(ibd, GuiConfig.pageSize())) {
                    ClusterIndexCounter.CountResult count = ClusterIndexCounter.countClusterRecords(reader, table);
                    return "Table: " + table.schemaName + "." + table.tableName + "\nRows: " + count.rows() + "\n"
                            + (count.deletedRows() > 0 ? "Deleted rows: " + count.deletedRows() : "");
                }
            }

            @Override
            protected void done() {
                try {
                    String result = get();
                    // The multi-line result is flattened with " | " separators so it fits on one
                    // log line; the dialog keeps the original line breaks.
                    mainFrame.logSuccess(result.replace("\n", " | "));
                    JOptionPane.showMessageDialog(mainFrame, result, "Row Count",
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    mainFrame.logError("Error counting rows: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Asks the user for a target file, starting in the last export folder; the folder is saved to
     * preferences as soon as a file is approved, before the write starts, so it is kept even if
     * the export fails.
     */
    public void exportDdl(IbdTreeNode node) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export DDL");
        // The suggested name comes from the display name with each run of characters outside
        // letters, digits, dot, underscore and dash turned into one underscore; "db.t 1" becomes
        // "db.t_1_ddl.sql".
        chooser.setSelectedFile(new File(safeFileName(node) + "_ddl.sql"));
        GuiPrefs.lastExportDir().ifPresent(dir -> chooser.setCurrentDirectory(dir.toFile()));
        int ret = chooser.showSaveDialog(mainFrame);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File selected = chooser.getSelectedFile();
            // getParentFile() is null when the chooser returns a bare name, and then no folder is
            // saved.
            if (selected.getParentFile() != null) {
                GuiPrefs.setLastExportDir(selected.getParentFile().toPath());
            }
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    exportDdlToFile(node, selected.toPath());
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        mainFrame.logSuccess("DDL exported to: " + selected.getAbsolutePath());
                    } catch (Exception e) {
                        mainFrame.logError("Error exporting DDL: " + e.getMessage());
                    }
                }
            }.execute();
        }
    }

    /**
     * Synchronous and public, so it can also be called outside the GUI; CREATE with
     * TRUNCATE_EXISTING overwrites an existing file rather than failing.
     */
    public void exportDdlToFile(IbdTreeNode node, Path output) throws Exception {
        Table table = resolveTable(node);
        if (table == null) throw new Exception("No table structure found");
        ensureParentDirectory(output);
        Files.writeString(output, DdlBuilder.buildImportableCreateTable(table), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Skips the file chooser and writes to ./export/<name>.sql. For example, a table named "order
     * items" becomes order_items.sql, and a name made only of non-ASCII letters collapses to
     * "_.sql".
     */
    public void exportData(IbdTreeNode node) {
        // 自动导出到 ./export/表名.sql
        String tableName = node.getTableName();
        if (tableName == null || tableName.isBlank()) {
            tableName = node.getDisplayName();
        }
        // 清理文件名中的非法字符
        String safeName = tableName.replaceAll("[^a-zA-Z0-9._-]+", "_");
        
        // 创建导出目录
        try {
            // createDirectories does nothing if the folder already exists and fails only on a real
            // I/O problem, which stops the export before any dialog is shown.
            Files.createDirectories(exportDir);
        } catch (java.io.IOException e) {
            mainFrame.logError("Failed to create export directory: " + e.getMessage());
            return;
        }
        
        Path output = exportDir.resolve(safeName + ".sql");
        mainFrame.log("Exporting to: " + output.toAbsolutePath());
        
        // 显示进度窗口
        final JDialog progressDialog = new JDialog(mainFrame, "Exporting...", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Exporting " + tableName + "...");
        progressLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        progressDialog.setLayout(new BorderLayout());
        progressDialog.add(progressLabel, BorderLayout.NORTH);
        progressDialog.add(progressBar, BorderLayout.CENTER);
        progressDialog.setSize(320, 80);
        progressDialog.setLocationRelativeTo(mainFrame);
        progressDialog.setVisible(true);

        // 后台导出
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                exportDataToFile(node, output);
                return null;
            }

            @Override
            protected void done() {
                // The dialog is disposed before get() so it also closes when the export threw.
                progressDialog.dispose();
                try {
                    get();
                    mainFrame.logSuccess("Exported to: " + output.toAbsolutePath());
                    showExportDoneDialog(output);
                } catch (Exception e) {
                    mainFrame.logError("Export failed: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * All three branches write the same layout: import preamble, CREATE TABLE, a blank line, the
     * row statements, then the import footer. Only the row source differs: a .page set, a .MYD
     * file or an InnoDB tablespace.
     */
    public ExportStats exportDataToFile(IbdTreeNode node, Path output) throws Exception {
        Table table = resolveTable(node);
        if (table == null) throw new Exception("No table structure found");
        ensureParentDirectory(output);

        // Page sets come first; their rows are read from the page map's clustered index, chosen in
        // exportSqlRows.
        IbdTreeNode pageNode = findPageNode(node);
        if (pageNode != null) {
            PageMapSource source = buildPageMapSource(pageNode);
            try (Writer writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ParserOptions opts = buildExportOptions();
                writer.write(DdlBuilder.buildImportPreamble(table));
                writer.write(DdlBuilder.buildCreateTable(table));
                writer.write("\n");
                long rowsWritten = exportSqlRows(source, table, opts, writer);
                writer.write(DdlBuilder.buildImportFooter());
                return ExportStats.rows(rowsWritten);
            }
        }

        Path ibd = node.getIbdPath();
        // Starts with the configured page size; a project table below may replace it with the page
        // size stored for its project.
        int pageSize = GuiConfig.pageSize();
        
        // 如果 ibdPath 为空且为项目表节点，从项目数据库获取 .ibd 文件路径
        if (ibd == null && node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE) {
            // Project tables often have no .ibd path on the node, so it is looked up among the
            // project's scan sources, with schema "mysql" assumed when no schema node is found
            // above the table.
            Long tableId = node.getTableId();
            Long projectId = findProjectId(node);
            if (tableId != null && projectId != null) {
                try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
                    ProjectTable projectTable = db.findTable(tableId);
                    if (projectTable != null) {
                        String schemaName = findProjectSchemaName(node);
                        if (schemaName == null || schemaName.isBlank()) {
                            schemaName = "mysql";
                        }
                        // Resolved by name and location among the scan sources; see findIbdPath
                        // for the matching order.
                        ibd = findIbdPath(db, schemaName, projectTable.name(), projectTable.sourceType());
                        if (db.findProject() != null) {
                            pageSize = db.findProject().pageSize();
                        }
                    }
                }
            }
        }
        
        // Reached when neither the node nor the project lookup produced a file; thrown as a plain
        // Exception so the caller's done() logs it.
        if (ibd == null) throw new Exception("No .ibd file path");

        // MyISAM is detected only by the .myd extension; readFrm runs before the writer is opened,
        // so a missing .frm throws before the output file is created or truncated.
        if (isMyIsamFile(ibd)) {
            FrmTable frm = readFrm(node);
            try (Writer writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ParserOptions opts = buildExportOptions();
                writer.write(DdlBuilder.buildImportPreamble(table));
                writer.write(DdlBuilder.buildCreateTable(table));
                writer.write("\n");
                MyIsamDataParser.ExportStats stats = MyIsamDataParser.exportSql(ibd, frm, opts, writer);
                writer.write(DdlBuilder.buildImportFooter());
                return ExportStats.myisam(stats);
            }
        }

        // Both resources close in reverse order: the writer is flushed and closed first, then the
        // page reader.
        try (PageReader reader = PageReader.open(ibd, pageSize);
             Writer writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            ParserOptions opts = buildExportOptions();
            writer.write(DdlBuilder.buildImportPreamble(table));
            writer.write(DdlBuilder.buildCreateTable(table));
            writer.write("\n");
            // The tablespace overload of exportSql is given no index id; the page-set overload
            // used by exportSqlRows needs one.
            long rowsWritten = SqlExporter.exportSql(reader, table, opts, writer);
            writer.write(DdlBuilder.buildImportFooter());
            return ExportStats.rows(rowsWritten);
        }
    }

    /**
     * Same fixed-folder flow as exportData, but writes <name>.csv and shows its own progress
     * dialog.
     */
    public void exportCsv(IbdTreeNode node) {
        // 自动导出到 ./export/表名.csv
        String tableName = node.getTableName();
        if (tableName == null || tableName.isBlank()) {
            tableName = node.getDisplayName();
        }
        String safeName = tableName.replaceAll("[^a-zA-Z0-9._-]+", "_");

        try {
            Files.createDirectories(exportDir);
        } catch (java.io.IOException e) {
            mainFrame.logError("Failed to create export directory: " + e.getMessage());
            return;
        }

        Path output = exportDir.resolve(safeName + ".csv");
        mainFrame.log("Exporting CSV to: " + output.toAbsolutePath());

        // 显示进度窗口
        JDialog progressDialog = new JDialog(mainFrame, "Exporting CSV...", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Exporting " + tableName + " as CSV...");
        progressLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        progressDialog.setLayout(new BorderLayout());
        progressDialog.add(progressLabel, BorderLayout.NORTH);
        progressDialog.add(progressBar, BorderLayout.CENTER);
        progressDialog.setSize(340, 80);
        progressDialog.setLocationRelativeTo(mainFrame);
        progressDialog.setVisible(true);

        // 后台导出
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                exportCsvToFile(node, output);
                return null;
            }

            @Override
            protected void done() {
                progressDialog.dispose();
                try {
                    get();
                    mainFrame.logSuccess("CSV exported to: " + output.toAbsolutePath());
                    showExportDoneDialog(output);
                } catch (Exception e) {
                    mainFrame.logError("CSV export failed: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Unlike the SQL export, CSV output carries no preamble, DDL or footer, only what CsvExporter
     * or the MyISAM parser writes. Options are built once and shared by every branch.
     */
    public ExportStats exportCsvToFile(IbdTreeNode node, Path output) throws Exception {
        Table table = resolveTable(node);
        if (table == null) throw new Exception("No table structure found");
        ensureParentDirectory(output);
        ParserOptions opts = buildExportOptions();

        IbdTreeNode pageNode = findPageNode(node);
        if (pageNode != null) {
            PageMapSource source = buildPageMapSource(pageNode);
            // findClusterIndexId throws when the pages hold no index page; it runs before the
            // writer opens, so no empty CSV is left behind in that case.
            long clusterIndexId = findClusterIndexId(source.pages());
            try (Writer writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                long rowsWritten = CsvExporter.exportCsv(source, table, opts, writer, clusterIndexId);
                return ExportStats.rows(rowsWritten);
            }
        }

        Path ibd = node.getIbdPath();
        int pageSize = GuiConfig.pageSize();
        
        // 如果 ibdPath 为空且为项目表节点，从项目数据库获取 .ibd 文件路径
        if (ibd == null && node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE) {
            Long tableId = node.getTableId();
            Long projectId = findProjectId(node);
            if (tableId != null && projectId != null) {
                try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
                    ProjectTable projectTable = db.findTable(tableId);
                    if (projectTable != null) {
                        String schemaName = findProjectSchemaName(node);
                        if (schemaName == null || schemaName.isBlank()) {
                            schemaName = "mysql";
                        }
                        ibd = findIbdPath(db, schemaName, projectTable.name(), projectTable.sourceType());
                        if (db.findProject() != null) {
                            pageSize = db.findProject().pageSize();
                        }
                    }
                }
            }
        }
        
        if (ibd == null) throw new Exception("No .ibd file path");

        // Here the writer is opened before the MyISAM check, so for a .MYD input readFrm runs
        // after the output file has been created.
        try (Writer writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            if (isMyIsamFile(ibd)) {
                return ExportStats.myisam(MyIsamDataParser.exportCsv(ibd, readFrm(node), opts, writer));
            }
            try (PageReader reader = PageReader.open(ibd, pageSize)) {
                long rowsWritten = CsvExporter.exportCsv(reader, table, opts, writer);
                return ExportStats.rows(rowsWritten);
            }
        }
    }

    /**
     * A null path, or a bare file name with no parent, needs no folder and is passed over;
     * otherwise the whole parent chain is created.
     */
    private static void ensureParentDirectory(Path output) throws java.io.IOException {
        Path parent = output == null ? null : output.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    /**
     * Runs on the event thread from a worker's done(). The "Open file" and "Open folder" buttons
     * appear only when the platform supports Desktop OPEN.
     */
    void showExportDoneDialog(Path output) {
        // 创建消息面板
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        panel.add(new JLabel("Data exported to:"), BorderLayout.NORTH);
        
        // 使用文本区域显示完整路径，支持换行
        JTextArea pathArea = new JTextArea(2, 50);
        pathArea.setEditable(false);
        pathArea.setText(output.toAbsolutePath().toString());
        pathArea.setLineWrap(true);
        pathArea.setWrapStyleWord(false);
        pathArea.setCaretPosition(0);
        pathArea.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        // Matching the panel background makes the selectable path look like a label while still
        // allowing copy.
        pathArea.setBackground(UIManager.getColor("Panel.background"));
        panel.add(new JScrollPane(pathArea), BorderLayout.CENTER);

        // 添加按钮
        String[] options;
        boolean canOpen = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN);
        if (canOpen) {
            options = new String[]{"Open file", "Open folder", "OK"};
        } else {
            options = new String[]{"OK"};
        }

        int choice = JOptionPane.showOptionDialog(mainFrame, panel, "Export completed",
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, options, "OK");

        // With only "OK" offered, index 0 would mean OK, so the choice must not be read as "Open
        // file"; closing the dialog returns -1 and also does nothing.
        if (!canOpen) return;

        if (choice == 0) {
            // Open file
            try {
                Desktop.getDesktop().open(output.toFile());
            } catch (Exception e) {
                mainFrame.logError("Failed to open file: " + e.getMessage());
                JOptionPane.showMessageDialog(mainFrame, "Could not open file: " + e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else if (choice == 1) {
            // Open folder
            try {
                // Opens the folder containing the export, which for exportData and exportCsv is
                // the ./export directory.
                Desktop.getDesktop().open(output.getParent().toFile());
            } catch (Exception e) {
                mainFrame.logError("Failed to open folder: " + e.getMessage());
                JOptionPane.showMessageDialog(mainFrame, "Could not open folder: " + e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Clears the table-mode panes so that, after a later switch back to table mode, the previous
     * table's rows, DDL and columns are not shown for this file.
     */
    private void showIbdFile(IbdTreeNode node) {
        setTabMode(TabMode.IBD);
        dataView.showStatus("Select a table node to view data.");
        ddlArea.setText("// Select a table node to view DDL.");
        columnsModel.setRowCount(0);

        // The SDI text is filled in asynchronously; meanwhile the SDI area keeps its old text.
        loadSdiJson(node);
    }

    /**
     * When the node has no cached structure, it is resolved once in the background and stored on
     * the node; loadDdl and loadColumns then get the cached Table from resolveTable instead of
     * parsing again.
     */
    private void showTable(IbdTreeNode node) {
        setTabMode(TabMode.TABLE);
        if (node.getTable() == null) {
            new SwingWorker<Table, Void>() {
                @Override
                protected Table doInBackground() throws IOException, SQLException {
                    return resolveTable(node);
                }

                @Override
                protected void done() {
                    try {
                        Table table = get();
                        // Only a non-null result is cached; when nothing is found, loadDdl and
                        // loadColumns still run and show their own "no structure" messages.
                        if (table != null) node.setTable(table);
                        loadDdl(node);
                        loadColumns(node);
                    } catch (Exception e) {
                        ddlArea.setText("-- Error loading table: " + e.getMessage());
                        columnsModel.setRowCount(0);
                    }
                }
            }.execute();
        } else {
            loadDdl(node);
            loadColumns(node);
        }
    }

    /**
     * A single .page file shows a hint until a .frm, DDL or SDI can describe its rows.
     */
    private void showPageFile(IbdTreeNode node) {
        showPlaceholder(node, "-- Page file: " + node.getFilePath()
                + "\n-- Associate .frm or DDL to parse this page.");
    }

    /**
     * The hint for a directory also mentions SDI .page files, which resolvePageSetTable can read
     * from the same directory.
     */
    private void showPageDirectory(IbdTreeNode node) {
        showPlaceholder(node, "-- Page directory: " + node.getFilePath()
                + "\n-- Associate .frm/DDL, or include SDI .page files, to parse these pages.");
    }

    /**
     * Shows the placeholder at once, then replaces it with real DDL and columns only if a
     * structure with at least one column is resolved; any failure leaves the hint text in place.
     */
    private void showPlaceholder(IbdTreeNode node, String placeholder) {
        setTabMode(TabMode.TABLE);
        // Data is not loaded automatically for page nodes; the user starts it from the Data tab or
        // a Show Data action.
        dataView.showStatus("Use Show Data after DDL or SDI table metadata is available.");
        columnsModel.setRowCount(0);
        ddlArea.setText(placeholder);

        new SwingWorker<Table, Void>() {
            @Override
            protected Table doInBackground() throws IOException, SQLException {
                return resolveTable(node);
            }

            @Override
            protected void done() {
                try {
                    Table table = get();
                    if (table == null || table.columns.isEmpty()) return;
                    ddlArea.setText(DdlBuilder.buildCreateTable(table));
                    ddlArea.setCaretPosition(0);
                    loadColumns(node);
                } catch (Exception ignored) {
                    // Keep the useful placeholder in the text area.
                }
            }
        }.execute();
    }

    /**
     * Only switches mode and brings the SDI tab forward; the SDI text already present is left
     * unchanged.
     */
    private void showSdi(IbdTreeNode node) {
        setTabMode(TabMode.IBD);
        tabs.setSelectedComponent(sdiPane);
    }

    /**
     * Writes a project summary as SQL comments into the DDL area; missing statistics keys are
     * shown as 0.
     */
    private void showProject(IbdTreeNode node) {
        Long projectId = node.getProjectId();
        if (projectId == null) {
            ddlArea.setText("-- Invalid project node");
            return;
        }
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws SQLException {
                // Each worker opens its own project database connection, and try-with-resources
                // closes it when the text is built.
                try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
                    ProjectInfo info = db.findProject();
                    Map<String, Long> stats = db.getStatistics();
                    StringBuilder sb = new StringBuilder();
                    sb.append("-- Project: ").append(info.name()).append("\n");
                    sb.append("-- MySQL Version: ").append(info.mysqlVersion()).append("\n");
                    sb.append("-- Page Size: ").append(info.pageSize()).append("\n");
                    sb.append("-- Status: ").append(info.status()).append("\n");
                    sb.append("-- Created: ").append(info.createdAt()).append("\n\n");
                    sb.append("-- Statistics:\n");
                    sb.append("--   Schemas: ").append(stats.getOrDefault("schemas", 0L)).append("\n");
                    sb.append("--   Tables: ").append(stats.getOrDefault("tables", 0L)).append("\n");
                    sb.append("--   Pages: ").append(stats.getOrDefault("pages", 0L)).append("\n");
                    return sb.toString();
                }
            }

            @Override
            protected void done() {
                try {
                    ddlArea.setText(get());
                    ddlArea.setCaretPosition(0);
                } catch (Exception e) {
                    ddlArea.setText("-- Error loading project: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Needs the schema id from the node and a project id from the node or an ancestor; otherwise a
     * one-line error is shown and nothing runs.
     */
    private void showSchema(IbdTreeNode node) {
        Long schemaId = node.getSchemaId();
        Long projectId = findProjectId(node);
        if (schemaId == null || projectId == null) {
            ddlArea.setText("-- Invalid schema node");
            return;
        }
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws SQLException {
                try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
                    var tables = db.listTablesBySchema(schemaId);
                    var ddls = db.listExtraDdls(schemaId);
                    StringBuilder sb = new StringBuilder();
                    sb.append("-- Schema: ").append(node.getSchemaName()).append("\n");
                    sb.append("-- Tables: ").append(tables.size()).append("\n\n");
                    for (var t : tables) {
                        sb.append("-- ").append(t.name());
                        // Deleted tables get a marker after the name; the Info tab's schema view
                        // uses the English "[deleted]" instead.
                        if (t.isDeleted()) sb.append(" [已删除]");
                        sb.append("\n");
                    }
                    // The "Other DDL objects" block is added only when the schema has extra
                    // objects, each listed as its type followed by its name.
                    if (!ddls.isEmpty()) {
                        sb.append("\n-- Other DDL objects: ").append(ddls.size()).append("\n");
                        for (var d : ddls) {
                            sb.append("-- ").append(d.objectType()).append(" ").append(d.name()).append("\n");
                        }
                    }
                    return sb.toString();
                }
            }

            @Override
            protected void done() {
                try {
                    ddlArea.setText(get());
                    ddlArea.setCaretPosition(0);
                } catch (Exception e) {
                    ddlArea.setText("-- Error loading schema: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * DDL and columns load in two independent workers, so either tab can fill first.
     */
    private void showProjectTable(IbdTreeNode node) {
        Long tableId = node.getTableId();
        Long projectId = findProjectId(node);
        mainFrame.log("[showProjectTable] Starting for: " + node.getDisplayName() + ", tableId=" + tableId + ", projectId=" + projectId);
        setTabMode(TabMode.TABLE);
        
        // 从数据库加载表信息
        loadProjectTableDdl(node);
        loadProjectTableColumns(node);
    }

    /**
     * Falls through sources in order: cached DDL in the project database (unless it is an
     * empty-bracket statement), a CREATE TABLE rebuilt from the project's column rows, the data
     * dictionary (whose result is written back to the project), and finally the SDI of the located
     * .ibd file. Progress goes to the log through publish and process.
     */
    private void loadProjectTableDdl(IbdTreeNode node) {
        Long tableId = node.getTableId();
        Long projectId = findProjectId(node);
        // Logged through invokeLater, so the line is queued on the event thread after the current
        // event instead of being written right away.
        SwingUtilities.invokeLater(() -> mainFrame.log("[DDL] loadProjectTableDdl: tableId=" + tableId + ", projectId=" + projectId));
        if (tableId == null || projectId == null) {
            ddlArea.setText("-- Invalid table node (tableId or projectId is null)");
            return;
        }
        
        new SwingWorker<String, String>() {
            // Thin wrapper over the protected publish; each message reaches process() on the event
            // thread in order.
            private void publishLine(String msg) {
                publish(msg);
            }

            // Chunks may batch several published lines; they are logged in publish order.
            @Override
            protected void process(java.util.List<String> chunks) {
                for (String msg : chunks) {
                    mainFrame.log(msg);
                }
            }

            @Override
            protected String doInBackground() throws SQLException {
                try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
                    ProjectTable table = db.findTable(tableId);
                    String tableName = table != null ? table.name() : "unknown";
                    publishLine("[DDL] Processing: " + tableName);
                    
                    // 优先使用缓存的 DDL
                    if (table != null && table.ddl() != null 
                            && !table.ddl().isEmpty()) {
                        // A cached DDL such as "CREATE TABLE `t` () ENGINE=InnoDB;" counts as
                        // empty here and does not end the search.
                        boolean isEmpty = isEmptyDdl(table.ddl());
                        publishLine("[DDL] " + tableName + ": cached DDL isEmpty=" + isEmpty);
                        if (!isEmpty) {
                            return table.ddl();
                        }
                        // 空 DDL（如 CREATE TABLE `t` ()）继续往下走，先用项目 DB 的列信息重建
                        publishLine("[DDL] " + tableName + ": empty brackets detected, rebuilding from DD...");
                    }
                    // 从列信息重建 DDL
                    java.util.List<ColumnRecord> cols = db.listColumns(tableId);
                    if (cols != null && !cols.isEmpty()) {
                        publishLine("[DDL] " + tableName + ": building from project DB columns (" + cols.size() + ")");
                        // The column rows are turned into a CREATE TABLE by buildProjectTableDdl
                        // without reading any data file.
                        return buildProjectTableDdl(table, cols);
                    }
                    publishLine("[DDL] " + tableName + ": no columns in project DB");
                    // 尝试从数据字典重建
                    String schemaName = findProjectSchemaName(node);
                    if (schemaName == null || schemaName.isBlank()) {
                        schemaName = "mysql";
                    }
                    // The schema name is settled before this check, but without a table row there
                    // is no name to search the dictionary or SDI for.
                    if (table == null) {
                        return "-- No table info";
                    }
                    
                    // 尝试从数据字典获取
                    publishLine("[DDL] " + tableName + ": trying DD rebuild (schema=" + schemaName + ")");
                    DataDictionaryManager ddm = DataDictionaryManager.getInstance();
                    // Loads the dictionary from this project's scan sources only if it is not
                    // loaded yet.
                    bootstrapDataDictionary(db, ddm);
                    publishLine("[DDL] " + tableName + ": DD loaded=" + ddm.isDataDictionaryLoaded());
                    if (ddm.isDataDictionaryLoaded()) {
                        try {
                            Table ddTable = ddm.getTableFromDataDictionary(schemaName, tableName);
                            if (ddTable != null && !ddTable.columns.isEmpty()) {
                                publishLine("[DDL] " + tableName + ": DD found " + ddTable.columns.size() + " columns");
                                String ddl = DdlBuilder.buildCreateTable(ddTable);
                                publishLine("[DDL] " + tableName + ": generated DDL length=" + ddl.length());
                                // 回写到项目DB
                                try {
                                    // Caches the rebuilt DDL and its column count on the table row
                                    // and commits, so the next view takes the cached-DDL path; a
                                    // failure here is only logged and the DDL is still returned.
                                    db.updateTableMetadata(tableId, null, ddTable.columns.size(), null, ddl, table.sourceType());
                                    db.commit();
                                    publishLine("[DDL] " + tableName + ": cached DDL to project DB");
                                } catch (Exception ce) {
                                    publishLine("[DDL] " + tableName + ": cache failed: " + ce.getMessage());
                                }
                                return ddl;
                            } else {
                                publishLine("[DDL] " + tableName + ": DD returned null=" + (ddTable == null) + " or empty columns");
                            }
                        } catch (Exception dde) {
                            publishLine("[DDL] " + tableName + ": DD error: " + dde.getMessage());
                            dde.printStackTrace();
                        }
                    } else {
                        publishLine("[DDL] " + tableName + ": DD not loaded");
                    }

                    try {
                        Path ibd = findIbdPath(db, schemaName, tableName, table.sourceType());
                        if (ibd != null) {
                            publishLine("[DDL] " + tableName + ": trying SDI from " + ibd.getFileName());
                            // 16384 is used as the page size when the project row cannot be read.
                            Table sdiTable = readSdiTable(ibd, db.findProject() != null
                                    ? db.findProject().pageSize() : 16384, schemaName, tableName);
                            if (sdiTable != null) {
                                return DdlBuilder.buildCreateTable(sdiTable);
                            }
                        }
                    } catch (Exception sdie) {
                        publishLine("[DDL] " + tableName + ": SDI error: " + sdie.getMessage());
                    }

                    // Reached when every source failed; shown as a comment line, not as an error.
                    return "-- No columns found for table (project DB empty; DD/SDI not available)";
                }
            }

            @Override
            protected void done() {
                try {
                    String ddl = get();
                    ddlArea.setText(ddl);
                    ddlArea.setCaretPosition(0);
                } catch (Exception e) {
                    // Some exceptions carry no message, so their toString() (class name) is shown
                    // instead of an empty error line.
                    String msg = e.getMessage();
                    if (msg == null || msg.isBlank()) {
                        msg = e.toString();
                    }
                    ddlArea.setText("-- Error loading DDL: " + msg);
                }
            }
        }.execute();
    }

    /**
     * Fills the Columns tab from the project's column rows, or from the data dictionary when the
     * project holds none; if neither answers, the table is simply left empty. The Comment column
     * is always blank here.
     */
    private void loadProjectTableColumns(IbdTreeNode node) {
        Long tableId = node.getTableId();
        Long projectId = findProjectId(node);
        if (tableId == null || projectId == null) return;
        
        new SwingWorker<java.util.List<Object[]>, Void>() {
            @Override
            protected java.util.List<Object[]> doInBackground() throws IOException, SQLException {
                try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
                    java.util.List<ColumnRecord> cols = db.listColumns(tableId);
                    java.util.List<Object[]> rows = new java.util.ArrayList<>();
                    if (cols != null && !cols.isEmpty()) {
                        for (ColumnRecord c : cols) {
                            // dataType 已是完整的类型定义（含长度、精度与 unsigned）
                            rows.add(new Object[]{
                                    c.ordinalPosition(),
                                    c.name(),
                                    c.dataType(),
                                    c.isNullable() ? "YES" : "NO",
                                    c.defaultValue(),
                                    ""
                            });
                        }
                        return rows;
                    }
                    // 列为空时尝试从数据字典重建
                    ProjectTable table = db.findTable(tableId);
                    // With no table row there is no name to look up, so the empty list clears the
                    // Columns tab.
                    if (table == null) return rows;
                    String schemaName = findProjectSchemaName(node);
                    if (schemaName == null || schemaName.isBlank()) {
                        schemaName = "mysql";
                    }
                    DataDictionaryManager ddm = DataDictionaryManager.getInstance();
                    bootstrapDataDictionary(db, ddm);
                    if (ddm.isDataDictionaryLoaded()) {
                        Table ddTable = ddm.getTableFromDataDictionary(schemaName, table.name());
                        if (ddTable != null) {
                            // Dictionary columns are numbered from 1 in their stored order because
                            // no ordinal position is read from them.
                            int pos = 1;
                            for (com.solsara.core.table.Column column : ddTable.columns) {
                                rows.add(new Object[]{
                                    pos++,
                                    column.name,
                                    column.getTypeDefForDDL(),
                                    column.nullable ? "YES" : "NO",
                                    column.defaultOption,
                                    ""
                                });
                            }
                        }
                    }
                    return rows;
                }
            }

            @Override
            protected void done() {
                try {
                    // The rows are cleared before get(); if the worker failed, the exception is
                    // swallowed and the Columns tab stays empty.
                    columnsModel.setRowCount(0);
                    for (Object[] row : get()) {
                        columnsModel.addRow(row);
                    }
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    /**
     * Builds a minimal CREATE TABLE from project column rows. For (id INT not null auto increment)
     * and (name VARCHAR(20) nullable, default 'x') with row format DYNAMIC it gives lines "`id`
     * INT NOT NULL AUTO_INCREMENT," and "`name` VARCHAR(20) DEFAULT 'x'", then ") ENGINE=InnoDB
     * ROW_FORMAT=DYNAMIC;". The default is appended exactly as stored, without quoting.
     */
    String buildProjectTableDdl(ProjectTable table, java.util.List<ColumnRecord> cols) {
        if (table == null) return "-- No table info";
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE `").append(table.name()).append("` (\n");
        for (int i = 0; i < cols.size(); i++) {
            ColumnRecord c = cols.get(i);
            sb.append("  `").append(c.name()).append("` ").append(c.dataType());
            if (!c.isNullable()) sb.append(" NOT NULL");
            if (c.isAutoIncrement()) sb.append(" AUTO_INCREMENT");
            if (c.defaultValue() != null) {
                sb.append(" DEFAULT ").append(c.defaultValue());
            }
            // Every column except the last gets a trailing comma.
            if (i < cols.size() - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append(") ENGINE=InnoDB");
        if (table.rowFormat() != null) sb.append(" ROW_FORMAT=").append(table.rowFormat());
        sb.append(";\n");
        return sb.toString();
    }

    /**
     * 判断 DDL 是否为空：null、空白，或去掉空白后同时含 CREATETABLE、空括号 "()" 与 ENGINE= 的语句。
     */
    static boolean isEmptyDdl(String ddl) {
        // Example: "CREATE TABLE `t` ( )\nENGINE=InnoDB" compacts to
        // "CREATETABLE`t`()ENGINE=InnoDB" and is treated as empty; any DDL with at least one
        // column lacks "()" right after the name and is kept.
        if (ddl == null) return true;
        String s = ddl.trim();
        if (s.isEmpty()) return true;
        // 去掉所有空白后再匹配
        String compact = s.replaceAll("\\s+", "");
        return compact.toUpperCase().contains("CREATETABLE") && compact.contains("()")
                && compact.toUpperCase().contains("ENGINE=");
    }

    /** 从节点自身或其祖先节点中找到所属 projectId */
    Long findProjectId(IbdTreeNode node) {
        // Walks from the node up through its ancestors and returns the first non-null project id,
        // so a project table node can carry the id itself or inherit it from the project node.
        TreeNode p = node;
        while (p != null) {
            if (p instanceof IbdTreeNode n && n.getProjectId() != null) {
                return n.getProjectId();
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * 查找项目表的所在 schema 名称
     */
    String findProjectSchemaName(IbdTreeNode node) {
        // Returns the name of the nearest PROJECT_SCHEMA ancestor; callers treat null as schema
        // "mysql".
        TreeNode p = node;
        while (p != null) {
            if (p instanceof IbdTreeNode n && n.getType() == IbdTreeNode.NodeType.PROJECT_SCHEMA) {
                return n.getSchemaName();
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * Points the data dictionary at a mysql.ibd file taken from the project's scan sources. Once
     * getInstance() reports it loaded, every later call returns at once, even for another project.
     * Failures are logged and never thrown.
     */
    void bootstrapDataDictionary(ProjectDatabase db, DataDictionaryManager ddm) {
        if (ddm == null || db == null || ddm.isDataDictionaryLoaded()) {
            return;
        }
        try {
            java.util.List<ScanSource> sources = db.listScanSources();
            if (sources == null || sources.isEmpty()) {
                return;
            }

            // First pass: a scan source that is itself named mysql.ibd (any case) wins.
            for (ScanSource source : sources) {
                if (source.path() == null) continue;
                String path = source.path();
                // Path.of can throw for malformed stored paths; that exception is caught below and
                // ends the bootstrap.
                String fileName = Path.of(path).getFileName() == null
                        ? "" : Path.of(path).getFileName().toString().toLowerCase(Locale.ROOT);
                if ("mysql.ibd".equals(fileName)) {
                    ddm.setMysqlIbd(Path.of(path));
                    mainFrame.log("DD loaded from project scan source: " + path);
                    return;
                }
            }

            // Second pass: from any .ibd path, take two parents up as the data directory; for
            // /data/shop/orders.ibd it checks /data/mysql.ibd, then /data/mysql/mysql.ibd. The
            // first that exists is used.
            for (ScanSource source : sources) {
                if (source.path() == null) continue;
                Path sourcePath = Path.of(source.path());
                String fileName = sourcePath.getFileName() == null
                        ? "" : sourcePath.getFileName().toString().toLowerCase(Locale.ROOT);
                // Only .ibd sources take part in the inference; other scanned files are skipped.
                if (!fileName.endsWith(".ibd")) continue;

                Path schemaDir = sourcePath.getParent();
                if (schemaDir == null) continue;
                Path dataDir = schemaDir.getParent();
                if (dataDir == null) continue;

                Path mysqlIbd = dataDir.resolve("mysql.ibd");
                Path mysqlIbdInMysqlDir = dataDir.resolve("mysql").resolve("mysql.ibd");
                if (Files.exists(mysqlIbd)) {
                    ddm.setMysqlIbd(mysqlIbd);
                    mainFrame.log("DD loaded from inferred datadir: " + mysqlIbd);
                    return;
                }
                if (Files.exists(mysqlIbdInMysqlDir)) {
                    ddm.setMysqlIbd(mysqlIbdInMysqlDir);
                    mainFrame.log("DD loaded from inferred datadir: " + mysqlIbdInMysqlDir);
                    return;
                }
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null || msg.isBlank()) msg = e.toString();
            mainFrame.log("DD bootstrap skipped: " + msg);
        }
    }

    /**
     * Finds a table's data file in three steps: a source path ending in <sep>schema<sep>table.ibd
     * (case-insensitive), then any source whose file name is table.ibd, then, for schema mysql or
     * source type "dd", the mysql.ibd source. In each step the first match in listScanSources
     * order wins.
     */
    Path findIbdPath(ProjectDatabase db, String schemaName, String tableName, String sourceType)
            throws SQLException {
        java.util.List<ScanSource> sources = db.listScanSources();
        // A null or empty table name leaves just ".ibd", which skips the two name-based steps.
        String lowerExpected = (tableName == null ? "" : tableName.toLowerCase(Locale.ROOT)) + ".ibd";
        if (!lowerExpected.equals(".ibd")) {
            if (schemaName != null && !schemaName.isBlank()) {
                // Built with the platform separator, so on Unix schema "shop" and table "Orders"
                // match "/data/shop/orders.ibd"; a stored path using the other separator can still
                // match in the file-name step.
                String expectedDirToken = java.io.File.separator
                        + schemaName.toLowerCase(Locale.ROOT)
                        + java.io.File.separator;
                for (ScanSource src : sources) {
                    if (src.path() == null) continue;
                    String path = src.path().toLowerCase(Locale.ROOT);
                    if (path.endsWith(expectedDirToken + lowerExpected)) {
                        return Path.of(src.path());
                    }
                }
            }
            for (ScanSource src : sources) {
                if (src.path() == null) continue;
                Path p = Path.of(src.path());
                String fileName = p.getFileName() == null
                        ? "" : p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (fileName.equals(lowerExpected)) {
                    return p;
                }
            }
        }

        if ("mysql".equalsIgnoreCase(schemaName) || "dd".equalsIgnoreCase(sourceType)) {
            for (ScanSource src : sources) {
                if (src.path() == null) continue;
                Path p = Path.of(src.path());
                String fileName = p.getFileName() == null
                        ? "" : p.getFileName().toString().toLowerCase(Locale.ROOT);
                if ("mysql.ibd".equals(fileName)) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * Opens the file just for this lookup and returns a Table only when its SDI holds an entry for
     * the given schema and table; a file without SDI, or with no matching entry, gives null.
     */
    Table readSdiTable(Path ibd, int pageSize, String schemaName, String tableName) throws IOException {
        try (PageReader reader = PageReader.open(ibd, pageSize)) {
            Sdi sdi = parseSdi(reader);
            if (sdi == null || sdi.tables().isEmpty()) {
                return null;
            }
            Sdi filtered = sdi.filterBySchemaAndTable(schemaName, tableName);
            if (filtered.tables().isEmpty()) {
                return null;
            }
            return TableFromSdi.fromSdi(filtered);
        }
    }

    /**
     * Fills the Columns tab from resolveTable. The Type column uses the full type definition when
     * present, else adds a length, else a precision and scale; for example, decimal with precision
     * 10 and scale 2 shows "decimal(10,2)", and with scale 0 it shows "decimal(10)".
     */
    void loadColumns(IbdTreeNode node) {
        new SwingWorker<java.util.List<Object[]>, Void>() {
            @Override
            protected java.util.List<Object[]> doInBackground() throws IOException, SQLException {
                Table table = resolveTable(node);
                if (table == null) {
                    mainFrame.logError("No table structure found for columns: " + node.getDisplayName());
                    return java.util.List.of();
                }
                // A structure with no columns is logged and shown as an empty table rather than an
                // error.
                if (table.columns.isEmpty()) {
                    mainFrame.logError("Table has no columns: " + table.schemaName + "." + table.tableName);
                    return java.util.List.of();
                }
                mainFrame.log("Loading " + table.columns.size() + " columns for " + table.schemaName + "." + table.tableName);
                java.util.List<Object[]> rows = new java.util.ArrayList<>();
                int idx = 1;
                for (com.solsara.core.table.Column col : table.columns) {
                    String fullType = col.typeName;
                    if (col.typeDefinition != null && !col.typeDefinition.isBlank()) fullType = col.typeDefinition;
                    else if (col.length > 0) fullType += "(" + col.length + ")";
                    else if (col.precision > 0) fullType += "(" + col.precision + (col.scale > 0 ? "," + col.scale : "") + ")";

                    // Default column order: a non-blank default option wins; otherwise no-default
                    // shows blank; otherwise a NULL default shows "NULL" only for nullable
                    // columns; otherwise the stored default value.
                    rows.add(new Object[]{
                            idx++,
                            col.name,
                            fullType,
                            col.nullable ? "YES" : "NO",
                            col.defaultOption != null && !col.defaultOption.isBlank() ? col.defaultOption
                                    : col.hasNoDefault ? null : col.defaultNull ? (col.nullable ? "NULL" : null) : col.defaultValue,
                            ""
                    });
                }
                return rows;
            }

            @Override
            protected void done() {
                try {
                    columnsModel.setRowCount(0);
                    for (Object[] row : get()) {
                        columnsModel.addRow(row);
                    }
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    /**
     * Uses the SDI already attached to the node, or parses it from the node's file with the
     * configured page size; the JSON is rendered off the event thread.
     */
    private void loadSdiJson(IbdTreeNode node) {
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws IOException {
                Sdi sdi = node.getSdi();
                if (sdi == null && node.getFilePath() != null) {
                    try (PageReader reader = PageReader.open(node.getFilePath(), GuiConfig.pageSize())) {
                        sdi = parseSdi(reader);
                    }
                }
                if (sdi != null) {
                    return sdi.toPrettyJson();
                }
                return "// No SDI available";
            }

            @Override
            protected void done() {
                // The selection may have moved on while parsing; in that case the result is
                // dropped so another node's SDI does not overwrite the current one.
                if (node != currentNode) return;
                try {
                    sdiArea.setText(get());
                    sdiArea.setCaretPosition(0);
                } catch (Exception e) {
                    sdiArea.setText("// Error: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Shows "Loading info..." immediately, then builds the text off the event thread; a result for
     * a node that is no longer selected is dropped.
     */
    private void loadInfo(IbdTreeNode node) {
        if (node == null) {
            infoArea.setText("// No selection");
            return;
        }
        infoArea.setText("Loading info...");
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws IOException, SQLException {
                return buildInfoText(node);
            }

            @Override
            protected void done() {
                if (node != currentNode) return;
                try {
                    infoArea.setText(get());
                    infoArea.setCaretPosition(0);
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (msg == null || msg.isBlank()) {
                        msg = e.toString();
                    }
                    infoArea.setText("// Error loading info: " + msg);
                }
            }
        }.execute();
    }

    /**
     * Project and schema nodes get their own reports. Every other node gets Selection and Source
     * File sections, a Project Table section when applicable, one format section chosen by the
     * first matching test (.ibd, .page file, page set, .frm, .MYD/.MYI), and finally the table
     * metadata.
     */
    String buildInfoText(IbdTreeNode node) throws IOException, SQLException {
        if (node.getType() == IbdTreeNode.NodeType.PROJECT) {
            return buildProjectInfo(node);
        }
        if (node.getType() == IbdTreeNode.NodeType.PROJECT_SCHEMA) {
            return buildSchemaInfo(node);
        }

        StringBuilder sb = new StringBuilder();
        appendSection(sb, "Selection");
        appendField(sb, "Name", node.getDisplayName());
        appendField(sb, "Node type", node.getType());
        if (node.getSchemaName() != null && !node.getSchemaName().isBlank()) {
            appendField(sb, "Schema", node.getSchemaName());
        }
        if (node.getTableName() != null && !node.getTableName().isBlank()) {
            appendField(sb, "Table", node.getTableName());
        }
        // Also reports an id inherited from an ancestor, so a table under a project shows its
        // project's id.
        if (node.getProjectId() != null || findProjectId(node) != null) {
            appendField(sb, "Project ID", findProjectId(node));
        }
        if (node.getTableId() != null) {
            appendField(sb, "Project table ID", node.getTableId());
        }

        // For project tables, resolvePath opens the project database to locate the .ibd.
        Path path = resolvePath(node);
        appendFileInfo(sb, path);

        // An empty name when there is no path, so none of the extension tests below match.
        String lower = path == null || path.getFileName() == null
                ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        Table table = null;

        if (node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE) {
            appendProjectTableInfo(sb, node);
        }

        if (path != null && Files.isRegularFile(path) && lower.endsWith(".ibd")) {
            // appendTablespaceInfo returns the SDI it parsed with the same reader, so the file is
            // opened once for both sections.
            appendSdiInfo(sb, appendTablespaceInfo(sb, path, GuiConfig.pageSize()));
        } else if (path != null && Files.isRegularFile(path) && lower.endsWith(".page")) {
            appendPageInfo(sb, path);
        } else if (isPageNode(node) && path != null) {
            appendPageSetInfo(sb, node);
        } else if (path != null && Files.isRegularFile(path) && lower.endsWith(".frm")) {
            // The .frm branch already produces a Table, so the resolveTable call below is skipped
            // for it.
            table = appendFrmInfo(sb, path);
        } else if (path != null && Files.isRegularFile(path) && (lower.endsWith(".myd") || lower.endsWith(".myi"))) {
            appendMyIsamInfo(sb, node, path);
        }

        // A failure to resolve becomes an Info field, so the rest of the report is still shown; an
        // IOException from the format sections above instead fails the whole text.
        if (table == null && isTableLike(node)) {
            try {
                table = resolveTable(node);
            } catch (Exception e) {
                appendField(sb, "Table metadata", "not available: " + e.getMessage());
            }
        }
        if (table != null) {
            appendTableInfo(sb, table);
        }
        return sb.toString();
    }

    /**
     * Lists project fields, every statistic the database returns, and each scan source as "type |
     * size | path".
     */
    private String buildProjectInfo(IbdTreeNode node) throws SQLException {
        Long projectId = node.getProjectId();
        if (projectId == null) return "// Invalid project node";
        StringBuilder sb = new StringBuilder();
        try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
            ProjectInfo info = db.findProject();
            Map<String, Long> stats = db.getStatistics();
            java.util.List<ScanSource> sources = db.listScanSources();
            appendSection(sb, "Project");
            appendField(sb, "Name", info.name());
            appendField(sb, "Project ID", info.id());
            appendField(sb, "MySQL version", orDash(info.mysqlVersion()));
            appendField(sb, "Page size", info.pageSize() + " bytes");
            appendField(sb, "Source type", orDash(info.sourceType()));
            appendField(sb, "Status", orDash(info.status()));
            appendField(sb, "Created", info.createdAt());
            appendField(sb, "Updated", info.updatedAt());
            appendSection(sb, "Statistics");
            for (Map.Entry<String, Long> entry : stats.entrySet()) {
                appendField(sb, String.valueOf(entry.getKey()), entry.getValue());
            }
            appendSection(sb, "Scan Sources");
            appendField(sb, "Files", sources.size());
            long total = 0L;
            // Negative sizes are counted as zero in the total, while each source line below still
            // shows its own stored size.
            for (ScanSource source : sources) total += Math.max(0L, source.size());
            appendField(sb, "Total source size", formatSize(total));
            int i = 1;
            for (ScanSource source : sources) {
                sb.append("  ").append(i++).append(". ")
                        .append(orDash(source.sourceType())).append(" | ")
                        .append(formatSize(source.size())).append(" | ")
                        .append(source.path()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Counts deleted tables from the same list it prints, so the "Deleted tables" figure always
     * matches the [deleted] markers.
     */
    private String buildSchemaInfo(IbdTreeNode node) throws SQLException {
        Long schemaId = node.getSchemaId();
        Long projectId = findProjectId(node);
        if (schemaId == null || projectId == null) return "// Invalid schema node";
        StringBuilder sb = new StringBuilder();
        try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
            java.util.List<ProjectTable> tables = db.listTablesBySchema(schemaId);
            java.util.List<DdlObject> ddls = db.listExtraDdls(schemaId);
            long deleted = tables.stream().filter(ProjectTable::isDeleted).count();
            appendSection(sb, "Schema");
            appendField(sb, "Name", node.getSchemaName());
            appendField(sb, "Project ID", projectId);
            appendField(sb, "Schema ID", schemaId);
            appendField(sb, "Tables", tables.size());
            appendField(sb, "Deleted tables", deleted);
            appendField(sb, "Other DDL objects", ddls.size());
            appendSection(sb, "Tables");
            for (ProjectTable table : tables) {
                sb.append("  - ").append(table.name());
                if (table.isDeleted()) sb.append(" [deleted]");
                if (table.sourceType() != null && !table.sourceType().isBlank()) {
                    sb.append(" (").append(table.sourceType()).append(")");
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Adds nothing when the ids are missing or the table row no longer exists, rather than writing
     * an empty section.
     */
    private void appendProjectTableInfo(StringBuilder sb, IbdTreeNode node) throws SQLException {
        Long tableId = node.getTableId();
        Long projectId = findProjectId(node);
        if (tableId == null || projectId == null) return;
        try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
            ProjectTable table = db.findTable(tableId);
            if (table == null) return;
            appendSection(sb, "Project Table");
            appendField(sb, "Name", table.name());
            appendField(sb, "Internal table ID", table.internalTableId());
            appendField(sb, "Space ID", table.spaceId());
            appendField(sb, "Columns in project DB", table.columnCount());
            appendField(sb, "Row format", orDash(table.rowFormat()));
            appendField(sb, "Source type", orDash(table.sourceType()));
            appendField(sb, "Deleted", table.isDeleted());
            appendField(sb, "Recoverable rows", table.recoverableRows());
            appendField(sb, "Deleted rows", table.deletedRows());
        }
    }

    /**
     * Prefers the node's own file path, then its .ibd path, and only for project tables searches
     * the project's scan sources.
     */
    private Path resolvePath(IbdTreeNode node) throws SQLException {
        if (node == null) return null;
        if (node.getFilePath() != null) return node.getFilePath();
        if (node.getIbdPath() != null) return node.getIbdPath();
        if (node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE) {
            Long tableId = node.getTableId();
            Long projectId = findProjectId(node);
            if (tableId == null || projectId == null) return null;
            try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
                ProjectTable table = db.findTable(tableId);
                if (table == null) return null;
                String schemaName = findProjectSchemaName(node);
                if (schemaName == null || schemaName.isBlank()) {
                    schemaName = "mysql";
                }
                return findIbdPath(db, schemaName, table.name(), table.sourceType());
            }
        }
        return null;
    }

    /**
     * For a directory, .page files are counted recursively through all subfolders; the walk stream
     * is closed by try-with-resources.
     */
    private void appendFileInfo(StringBuilder sb, Path path) throws IOException {
        appendSection(sb, "Source File");
        if (path == null) {
            appendField(sb, "Path", "not resolved");
            return;
        }
        appendField(sb, "Path", path.toAbsolutePath().normalize());
        appendField(sb, "Exists", Files.exists(path));
        if (Files.isRegularFile(path)) {
            appendField(sb, "Size", formatSize(Files.size(path)));
            appendField(sb, "Extension", fileExtension(path));
        } else if (Files.isDirectory(path)) {
            appendField(sb, "Type", "directory");
            try (var walk = Files.walk(path)) {
                long pageFiles = walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName() != null
                                && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".page"))
                        .count();
                appendField(sb, ".page files", pageFiles);
            }
        }
    }

    /**
     * Page statistics come from at most the first 4096 pages; the same open reader is then used to
     * parse the SDI.
     */
    private Sdi appendTablespaceInfo(StringBuilder sb, Path path, int pageSize) throws IOException {
        appendSection(sb, "InnoDB Tablespace");
        try (PageReader reader = PageReader.open(path, pageSize)) {
            InfoPageSummary summary = summarizePages(reader);
            appendField(sb, "Format", "InnoDB tablespace (.ibd)");
            appendField(sb, "Page size", reader.pageSize() + " bytes");
            appendField(sb, "Pages", reader.pageCount());
            // -1 from summarizePages means page 0 could not be read, shown here as "unknown".
            appendField(sb, "Space ID", summary.firstSpaceId() >= 0 ? summary.firstSpaceId() : "unknown");
            appendField(sb, "Tablespace flags", summary.fspFlags() >= 0
                    ? "0x" + Long.toHexString(summary.fspFlags()) : "unknown");
            appendField(sb, "FSP SDI flag", summary.sdiFlag());
            appendPageSummary(sb, summary);
            return parseSdi(reader);
        }
    }

    /**
     * Reads the whole file into memory; anything shorter than the configured page size is reported
     * and left unparsed.
     */
    private void appendPageInfo(StringBuilder sb, Path path) throws IOException {
        appendSection(sb, "InnoDB Page");
        byte[] data = Files.readAllBytes(path);
        appendField(sb, "Size", formatSize(data.length));
        if (data.length < GuiConfig.pageSize()) {
            appendField(sb, "Status", "file is smaller than configured page size " + GuiConfig.pageSize());
            return;
        }
        // The page number comes from the header itself, read as an unsigned big-endian 32-bit
        // value at FIL_PAGE_OFFSET, not from the file name.
        Page page = new Page(data, (int) Binary.u32be(data, FIL_PAGE_OFFSET));
        appendField(sb, "Page no", page.pageNo());
        appendField(sb, "Space ID", page.spaceId());
        appendField(sb, "Page type", pageTypeName(page.type()) + " (" + page.type() + ")");
        appendField(sb, "Prev page", formatPageNo(page.prevPage()));
        appendField(sb, "Next page", formatPageNo(page.nextPage()));
        // Index-only header fields are shown only for index pages.
        if (page.isIndex()) {
            appendField(sb, "Index ID", formatIndexId(page.indexId()));
            appendField(sb, "Level", page.level());
            appendField(sb, "Leaf page", page.isLeaf());
            appendField(sb, "Records in page header", page.nRecs());
        }
    }

    /**
     * buildPageMapSource throws an IOException when the set holds no .page files, and that fails
     * the whole Info text.
     */
    private void appendPageSetInfo(StringBuilder sb, IbdTreeNode node) throws IOException {
        appendSection(sb, "Page Set");
        PageMapSource source = buildPageMapSource(node);
        InfoPageSummary summary = summarizePageList(source.pages(), source.pageCount());
        appendField(sb, "Valid .page files", source.pages().size());
        appendField(sb, "Logical page count", source.pageCount());
        appendField(sb, "Page size", source.pageSize() + " bytes");
        appendPageSummary(sb, summary);
    }

    /**
     * Returns the converted table so buildInfoText can append its metadata without parsing the
     * .frm a second time.
     */
    private Table appendFrmInfo(StringBuilder sb, Path path) throws IOException {
        appendSection(sb, "FRM Metadata");
        FrmTable frm = FrmParser.parseFile(path);
        appendField(sb, "Format", "MySQL .frm table definition");
        appendField(sb, "FRM version", frm.frmVersion);
        appendField(sb, "Created by MySQL", frm.getMySQLVersionString());
        appendField(sb, "Engine", orDash(frm.engine));
        appendField(sb, "Row format", orDash(frm.rowFormat));
        appendField(sb, "Record length", frm.recordLength);
        appendField(sb, "Default charset ID", frm.tableCharsetId);
        appendField(sb, "Collation", orDash(com.solsara.core.table.CharsetUtil.getCollationName(frm.tableCharsetId)));
        appendField(sb, "Columns", frm.columns.size());
        appendField(sb, "Indexes", frm.indexes.size());
        return TableFromFrm.fromFrm(frm);
    }

    /**
     * The label comes from the extension alone; the data file is not opened. The .frm path stored
     * on the node is used when it exists, otherwise one is searched for next to the file.
     */
    private void appendMyIsamInfo(StringBuilder sb, IbdTreeNode node, Path path) {
        appendSection(sb, "MyISAM File");
        appendField(sb, "Format", (path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".myd"))
                ? "MyISAM data (.MYD)" : "MyISAM index (.MYI)");
        Path frm = node.getFrmPath();
        if ((frm == null || !Files.exists(frm)) && path != null) {
            frm = findFrmFile(path);
        }
        appendField(sb, "Sidecar FRM", frm == null ? "not found" : frm.toAbsolutePath().normalize());
    }

    /**
     * Lists at most 20 SDI entries; with 25 entries it prints 20 lines and then "... 5 more".
     */
    private void appendSdiInfo(StringBuilder sb, Sdi sdi) {
        appendSection(sb, "SDI");
        if (sdi == null || sdi.tables().isEmpty()) {
            appendField(sb, "Status", "not found");
            return;
        }
        appendField(sb, "Tables", sdi.tables().size());
        int i = 1;
        for (SdiTable table : sdi.tables()) {
            if (i > 20) {
                sb.append("  ... ").append(sdi.tables().size() - 20).append(" more\n");
                break;
            }
            String schema = orDash(table.ddObject().schemaRef());
            String name = orDash(table.ddObject().name());
            sb.append("  ").append(i++).append(". ").append(schema).append(".").append(name);
            if (table.ddObject().mysqlVersionId() > 0) {
                sb.append(" | MySQL ").append(formatMysqlVersion(table.ddObject().mysqlVersionId()));
            }
            sb.append("\n");
        }
    }

    /**
     * Adds table-level fields, then counts for column and index features; "Partitioned" is true
     * whenever the table has a non-blank trailing clause.
     */
    private void appendTableInfo(StringBuilder sb, Table table) {
        appendSection(sb, "Table Metadata");
        appendField(sb, "Name", tableName(table));
        appendField(sb, "Engine", orDash(table.engine));
        appendField(sb, "Row format", orDash(table.rowFormat));
        appendField(sb, "MySQL version", formatMysqlVersion(table.mysqlVersionId));
        appendField(sb, "Default charset", orDash(table.defaultCharset));
        appendField(sb, "Default collation", orDash(table.defaultCollation));
        appendField(sb, "Collation ID", table.collationId > 0 ? table.collationId : "unknown");
        appendField(sb, "Auto increment", table.autoIncrement);
        appendField(sb, "Comment", orDash(table.comment));
        appendField(sb, "Partitioned", table.trailingClause != null && !table.trailingClause.isBlank());

        int stored = 0, virtual = 0, generated = 0, invisible = 0, nullable = 0;
        int variable = 0, lob = 0, json = 0, blob = 0, enumSet = 0, spatial = 0, autoInc = 0;
        Set<String> charsets = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (com.solsara.core.table.Column col : table.columns) {
            if (!col.virtual) stored++;
            if (col.virtual) virtual++;
            if (col.isGenerated()) generated++;
            if (col.invisible) invisible++;
            if (col.nullable) nullable++;
            if (col.variableLength) variable++;
            if (col.longData) lob++;
            if (col.autoIncrement) autoInc++;
            if (col.charset != null && !col.charset.isBlank()) charsets.add(col.charset);
            // JSON, BLOB/TEXT and ENUM/SET are counted by substring in the lower-cased type
            // definition, so "mediumtext" counts under BLOB/TEXT.
            String def = col.getTypeDefForDDL().toLowerCase(Locale.ROOT);
            if (def.contains("json")) json++;
            if (def.contains("blob") || def.contains("text")) blob++;
            if (def.contains("enum") || def.contains("set")) enumSet++;
            // A column counts as spatial only when its SRS id is set and positive.
            if (!col.srsIdNull && col.srsId > 0) spatial++;
        }
        appendSection(sb, "Columns");
        appendField(sb, "Total", table.columns.size());
        appendField(sb, "Stored", stored);
        appendField(sb, "Virtual", virtual);
        appendField(sb, "Generated", generated);
        appendField(sb, "Invisible", invisible);
        appendField(sb, "Nullable", nullable);
        appendField(sb, "Variable length", variable);
        appendField(sb, "Large/blob-capable", lob);
        appendField(sb, "JSON", json);
        appendField(sb, "BLOB/TEXT", blob);
        appendField(sb, "ENUM/SET", enumSet);
        appendField(sb, "Spatial/SRID", spatial);
        appendField(sb, "Auto increment", autoInc);
        appendField(sb, "Charsets seen", charsets.isEmpty() ? "-" : String.join(", ", charsets));

        int primary = 0, unique = 0, fulltext = 0, spatialIdx = 0, invisibleIdx = 0, functional = 0;
        for (Index idx : table.indexes) {
            // Primary and unique counts are exclusive: a primary index is never also counted as
            // unique.
            if (idx.primary) primary++;
            else if (idx.unique) unique++;
            // Index type codes 4 and 5 are counted as fulltext and spatial respectively.
            if (idx.type == 4) fulltext++;
            if (idx.type == 5) spatialIdx++;
            if (!idx.visible) invisibleIdx++;
            // An index counts once as functional if any of its parts has an expression, however
            // many such parts it has.
            for (Index.Part part : idx.parts) {
                if (part.expression != null && !part.expression.isBlank()) {
                    functional++;
                    break;
                }
            }
        }
        appendSection(sb, "Indexes and Constraints");
        appendField(sb, "Indexes", table.indexes.size());
        appendField(sb, "Primary indexes", primary);
        appendField(sb, "Unique indexes", unique);
        appendField(sb, "Fulltext indexes", fulltext);
        appendField(sb, "Spatial indexes", spatialIdx);
        appendField(sb, "Invisible indexes", invisibleIdx);
        appendField(sb, "Functional indexes", functional);
        appendField(sb, "Foreign keys", table.foreignKeys.size());
        appendField(sb, "Check constraints", table.checkConstraints.size());
        for (Index idx : table.indexes) {
            sb.append("  - ").append(orDash(idx.name));
            if (idx.primary) sb.append(" [PK]");
            else if (idx.unique) sb.append(" [UNIQUE]");
            // The root page is printed only when it is positive.
            if (idx.rootPage > 0) sb.append(" root=").append(idx.rootPage);
            if (!idx.visible) sb.append(" [INVISIBLE]");
            sb.append("\n");
        }

        appendFeatures(sb, table, generated, invisible, json, blob, enumSet, spatial, fulltext, functional);
    }

    /**
     * Insertion order fixes the display order of detected features; when none apply, a single
     * fallback entry is shown so the section is never empty.
     */
    private void appendFeatures(StringBuilder sb, Table table, int generated, int invisible,
                                int json, int blob, int enumSet, int spatial, int fulltext, int functional) {
        Set<String> features = new LinkedHashSet<>();
        // 80000 is version 8.0.0 in the encoding formatMysqlVersion decodes.
        if (table.mysqlVersionId >= 80000) features.add("MySQL 8 data dictionary / SDI metadata");
        if (generated > 0) features.add("generated columns");
        if (invisible > 0) features.add("invisible columns");
        if (functional > 0) features.add("functional indexes");
        if (json > 0) features.add("JSON columns");
        if (blob > 0) features.add("BLOB/TEXT or external LOB-capable columns");
        if (enumSet > 0) features.add("ENUM/SET columns");
        if (spatial > 0) features.add("spatial SRID columns");
        if (fulltext > 0) features.add("FULLTEXT indexes");
        if (!table.foreignKeys.isEmpty()) features.add("foreign keys");
        if (!table.checkConstraints.isEmpty()) features.add("check constraints");
        if (table.trailingClause != null && !table.trailingClause.isBlank()) features.add("partitioning");
        if (features.isEmpty()) features.add("basic row recovery path");
        appendSection(sb, "Detected Features");
        for (String feature : features) {
            sb.append("  - ").append(feature).append("\n");
        }
    }

    /**
     * Byte offset of the page number in the page header, used by appendPageInfo.
     */
    private static final int FIL_PAGE_OFFSET = 4;

    /**
     * Reads up to 4096 pages in order, counting unreadable ones and putting each readable page
     * into the first matching class: index, SDI, legacy BLOB or LOB. For example, with 10000 pages
     * it scans 4096 and marks the summary as sampled.
     */
    private InfoPageSummary summarizePages(PageReader reader) {
        int pageCount = reader.pageCount();
        int analyzePages = Math.min(pageCount, 4096);
        Map<Integer, Integer> typeCounts = new TreeMap<>();
        Set<Long> indexIds = new TreeSet<>(Long::compareUnsigned);
        long firstSpaceId = -1;
        long fspFlags = -1;
        boolean fspSdiFlag = false;
        int unreadable = 0, indexPages = 0, leafPages = 0;
        int sdiPages = 0, blobPages = 0, lobPages = 0;
        for (int pageNo = 0; pageNo < analyzePages; pageNo++) {
            byte[] data;
            try {
                data = reader.readPage(pageNo);
            } catch (IOException ignored) {
                unreadable++;
                continue;
            }
            Page page = new Page(data, pageNo);
            // Only page 0 supplies the space id and the tablespace flags; if page 0 cannot be
            // read, both stay -1.
            if (pageNo == 0) {
                firstSpaceId = page.spaceId();
                // The flags word is the unsigned big-endian value at byte 54 of page 0, and the
                // SDI flag is a single bit of it.
                fspFlags = Binary.u32be(data, 54);
                fspSdiFlag = (fspFlags & PageConstants.FSP_SPACE_FLAG_SDI) != 0;
            }
            int type = page.type();
            typeCounts.merge(type, 1, Integer::sum);
            if (page.isIndex()) {
                indexPages++;
                if (page.isLeaf()) leafPages++;
                indexIds.add(page.indexId());
            } else if (page.isSdi()) {
                sdiPages++;
            } else if (isBlobPageType(type)) {
                blobPages++;
            } else if (isLobPageType(type)) {
                lobPages++;
            }
        }
        return new InfoPageSummary(pageCount, analyzePages, pageCount > analyzePages,
                firstSpaceId, fspFlags, fspSdiFlag, unreadable, indexPages, leafPages,
                sdiPages, blobPages, lobPages, typeCounts, indexIds);
    }

    /**
     * Same classification over pages already in memory, so nothing is unreadable. The space id
     * comes from the first page in the list, and flags are read only if the list holds page number
     * 0; otherwise they stay -1 (unknown).
     */
    private InfoPageSummary summarizePageList(java.util.List<Page> pages, int logicalPageCount) {
        Map<Integer, Integer> typeCounts = new TreeMap<>();
        Set<Long> indexIds = new TreeSet<>(Long::compareUnsigned);
        long firstSpaceId = -1;
        long fspFlags = -1;
        boolean fspSdiFlag = false;
        int indexPages = 0, leafPages = 0, sdiPages = 0, blobPages = 0, lobPages = 0;
        int analyzed = 0;
        for (Page page : pages) {
            if (analyzed >= 4096) break;
            if (firstSpaceId < 0) firstSpaceId = page.spaceId();
            if (page.pageNo() == 0) {
                fspFlags = Binary.u32be(page.data(), 54);
                fspSdiFlag = (fspFlags & PageConstants.FSP_SPACE_FLAG_SDI) != 0;
            }
            int type = page.type();
            typeCounts.merge(type, 1, Integer::sum);
            if (page.isIndex()) {
                indexPages++;
                if (page.isLeaf()) leafPages++;
                indexIds.add(page.indexId());
            } else if (page.isSdi()) {
                sdiPages++;
            } else if (isBlobPageType(type)) {
                blobPages++;
            } else if (isLobPageType(type)) {
                lobPages++;
            }
            analyzed++;
        }
        // Sampled is true only when the list itself holds more than 4096 pages.
        return new InfoPageSummary(logicalPageCount, analyzed, pages.size() > analyzed,
                firstSpaceId, fspFlags, fspSdiFlag, 0, indexPages, leafPages, sdiPages,
                blobPages, lobPages, typeCounts, indexIds);
    }

    /**
     * Writes the counters, up to 10 distinct index ids followed by ", ..." when there are more,
     * and the count of each page type in ascending type order.
     */
    private void appendPageSummary(StringBuilder sb, InfoPageSummary summary) {
        appendSection(sb, "Page Summary");
        // Example of a sampled scan: "4096 (first 4096 of 10000)".
        appendField(sb, "Pages scanned", summary.scannedPageCount()
                + (summary.sampled() ? " (first " + summary.scannedPageCount() + " of " + summary.logicalPageCount() + ")" : ""));
        appendField(sb, "Unreadable pages", summary.unreadablePages());
        appendField(sb, "Index pages", summary.indexPages());
        appendField(sb, "Leaf index pages", summary.leafIndexPages());
        appendField(sb, "SDI pages", summary.sdiPages());
        appendField(sb, "Legacy BLOB pages", summary.blobPages());
        appendField(sb, "MySQL 8 LOB pages", summary.lobPages());
        appendField(sb, "Distinct index IDs", summary.indexIds().size());
        if (!summary.indexIds().isEmpty()) {
            int shown = 0;
            StringBuilder ids = new StringBuilder();
            for (Long id : summary.indexIds()) {
                // With 12 ids, ids 1 to 10 are appended and the 11th pass adds ", ..." and stops.
                if (shown++ >= 10) {
                    ids.append(", ...");
                    break;
                }
                if (!ids.isEmpty()) ids.append(", ");
                ids.append(formatIndexId(id));
            }
            appendField(sb, "Index IDs", ids);
        }
        sb.append("Page types:\n");
        for (Map.Entry<Integer, Integer> entry : summary.typeCounts().entrySet()) {
            sb.append("  - ").append(pageTypeName(entry.getKey())).append(" (").append(entry.getKey())
                    .append("): ").append(entry.getValue()).append("\n");
        }
    }

    /**
     * Wider than the Data tab's test: IBD files and page nodes also count, so Info tries to show
     * table metadata for them.
     */
    private static boolean isTableLike(IbdTreeNode node) {
        return node != null && (node.getType() == IbdTreeNode.NodeType.TABLE
                || node.getType() == IbdTreeNode.NodeType.DELETED_TABLE
                || node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE
                || node.getType() == IbdTreeNode.NodeType.IBD_FILE
                || node.getType() == IbdTreeNode.NodeType.PAGE_FILE
                || node.getType() == IbdTreeNode.NodeType.PAGE_DIRECTORY);
    }

    /**
     * Separates sections with one blank line but adds none before the first.
     */
    private static void appendSection(StringBuilder sb, String title) {
        if (!sb.isEmpty()) sb.append("\n");
        sb.append("== ").append(title).append(" ==\n");
    }

    /**
     * Left-aligns "key:" in a 22-character column; null values print as "-". %n ends the line with
     * the platform separator.
     */
    private static void appendField(StringBuilder sb, String key, Object value) {
        sb.append(String.format(Locale.ROOT, "%-22s %s%n", key + ":", value == null ? "-" : value));
    }

    /**
     * Shows "schema.table" when a schema name is known, otherwise just the table name or "-".
     */
    private static String tableName(Table table) {
        if (table == null) return "-";
        if (table.schemaName != null && !table.schemaName.isBlank()) return table.schemaName + "." + table.tableName;
        return orDash(table.tableName);
    }

    /**
     * Splits a packed version: 80032 gives "80032 (8.0.32)" and 50744 gives "50744 (5.7.44)"; zero
     * or negative gives "unknown".
     */
    private static String formatMysqlVersion(int version) {
        if (version <= 0) return "unknown";
        return version + " (" + (version / 10000) + "." + ((version % 10000) / 100) + "." + (version % 100) + ")";
    }

    /**
     * Null, empty and blank values all become "-", so empty metadata is shown the same way in
     * every field.
     */
    private static String orDash(Object value) {
        if (value == null) return "-";
        String s = String.valueOf(value);
        return s.isBlank() ? "-" : s;
    }

    /**
     * Returns the part from the last dot, lower-cased and including the dot: "t1.MYD" gives ".myd"
     * and a name without a dot gives "-".
     */
    private static String fileExtension(Path path) {
        if (path == null || path.getFileName() == null) return "-";
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : "-";
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit is TB; 1536 gives "1.50 KB (1,536
     * bytes)", while anything below 1024, including negative sizes, prints as "<n> B".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        return String.format(Locale.ROOT, "%.2f %s (%,d bytes)", value, units[unit], bytes);
    }

    /**
     * Index ids are shown as unsigned decimal plus hex, so 255 gives "255 (0xff)" and a negative
     * long prints as its unsigned value.
     */
    private static String formatIndexId(long indexId) {
        return Long.toUnsignedString(indexId) + " (0x" + Long.toUnsignedString(indexId, 16) + ")";
    }

    /**
     * The all-ones 32-bit value is shown as FIL_NULL instead of as a page number.
     */
    private static String formatPageNo(long pageNo) {
        if (pageNo == 0xFFFFFFFFL) return "FIL_NULL";
        return Long.toUnsignedString(pageNo);
    }

    /**
     * These codes are the ones pageTypeName labels BLOB, ZBLOB and ZBLOB2.
     */
    private static boolean isBlobPageType(int type) {
        return type == 10 || type == 11 || type == 12;
    }

    /**
     * These codes are the ones pageTypeName labels as LOB and ZLOB page kinds.
     */
    private static boolean isLobPageType(int type) {
        return type == 22 || type == 23 || type == 24 || type == 25
                || type == 26 || type == 27 || type == 28 || type == 29;
    }

    /**
     * Unlisted types print as "TYPE_<n>" so every counted type still gets a label.
     */
    private static String pageTypeName(int type) {
        return switch (type) {
            case PageConstants.PAGE_TYPE_INDEX -> "INDEX";
            case PageConstants.PAGE_TYPE_SDI -> "SDI";
            case 10 -> "BLOB";
            case 11 -> "ZBLOB";
            case 12 -> "ZBLOB2";
            case 22 -> "LOB_INDEX";
            case 23 -> "LOB_DATA";
            case 24 -> "LOB_FIRST";
            case 25 -> "ZLOB_FIRST";
            case 26 -> "ZLOB_DATA";
            case 27 -> "ZLOB_INDEX";
            case 28 -> "ZLOB_FRAG";
            case 29 -> "ZLOB_FRAG_ENTRY";
            default -> "TYPE_" + type;
        };
    }

    /**
     * firstSpaceId and fspFlags are -1 when unknown; logicalPageCount is the file or page-set
     * size, and scannedPageCount is how many pages were actually looked at.
     */
    record InfoPageSummary(
            int logicalPageCount,
            int scannedPageCount,
            boolean sampled,
            long firstSpaceId,
            long fspFlags,
            boolean sdiFlag,
            int unreadablePages,
            int indexPages,
            int leafIndexPages,
            int sdiPages,
            int blobPages,
            int lobPages,
            Map<Integer, Integer> typeCounts,
            Set<Long> indexIds
    ) {
    }

    /**
     * Tries sources in fixed order and returns the first hit. Only the .frm and user-DDL paths
     * (and page sets, through applyTable) store the result on the node; SDI and data-dictionary
     * results are returned without caching here, so callers such as showTable cache them. Parse
     * failures of .frm or DDL are logged and fall through to the next source.
     */
    Table resolveTable(IbdTreeNode node) throws IOException, SQLException {
        // 如果节点已有表结构，直接返回
        if (node.getTable() != null) return node.getTable();

        // 尝试从.frm文件加载（MySQL 5.x支持）
        Path frmPath = node.getFrmPath();
        // A .frm that exists but does not parse is only logged, and the search moves on to user
        // DDL.
        if (frmPath != null && Files.exists(frmPath)) {
            try {
                FrmTable frmTable = FrmParser.parseFile(frmPath);
                Table table = TableFromFrm.fromFrm(frmTable);
                node.setTable(table);
                mainFrame.log("MySQL 5.x: 从 .frm 文件加载表结构: " + frmPath.getFileName());
                return table;
            } catch (Exception e) {
                mainFrame.logError("解析 .frm 文件失败: " + e.getMessage());
            }
        }

        // 尝试从用户提供的DDL加载（MySQL 5.x支持）
        String userDdl = node.getUserDdl();
        if (userDdl != null && !userDdl.isBlank()) {
            try {
                Table table = TableFromDdl.fromCreateTableSql(userDdl);
                node.setTable(table);
                mainFrame.log("MySQL 5.x: 从用户 DDL 加载表结构: " + table.tableName);
                return table;
            } catch (Exception e) {
                mainFrame.logError("解析用户 DDL 失败: " + e.getMessage());
            }
        }

        // Any node at or under a .page file or directory is resolved from the page set, before
        // project or tablespace lookups.
        if (findPageNode(node) != null) {
            return resolvePageSetTable(node);
        }

        if (node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE) {
            return resolveProjectTable(node);
        }

        if (node.getType() == IbdTreeNode.NodeType.TABLE
                || node.getType() == IbdTreeNode.NodeType.DELETED_TABLE) {
            Path ibd = node.getIbdPath();
            String schemaName = node.getSchemaName();
            String tableName = node.getTableName();
            // Tables stored in mysql.ibd are read from that file's own SDI; other tables try the
            // data dictionary first.
            boolean isMysqlIbd = "mysql.ibd".equals(
                    ibd == null || ibd.getFileName() == null
                            ? "" : ibd.getFileName().toString().toLowerCase(Locale.ROOT));

            // mysql.ibd 优先从自身 SDI 读取
            if (isMysqlIbd && ibd != null) {
                // Only an SDI entry matching both schema and table is accepted here; otherwise the
                // general SDI step below runs.
                try (PageReader reader = PageReader.open(ibd, GuiConfig.pageSize())) {
                    Sdi sdi = parseSdi(reader);
                    if (sdi != null && !sdi.tables().isEmpty() && schemaName != null && tableName != null) {
                        Sdi filtered = sdi.filterBySchemaAndTable(schemaName, tableName);
                        if (!filtered.tables().isEmpty()) {
                            return TableFromSdi.fromSdi(filtered);
                        }
                    }
                }
            }

            // 业务表优先走数据字典
            if (!isMysqlIbd && schemaName != null && tableName != null) {
                // Dictionary errors are logged and the code falls back to the table's own SDI.
                DataDictionaryManager ddm = DataDictionaryManager.getInstance();
                if (ddm.isDataDictionaryLoaded()) {
                    try {
                        Table ddTable = ddm.getTableFromDataDictionary(schemaName, tableName);
                        if (ddTable != null && !ddTable.columns.isEmpty()) {
                            mainFrame.log("Loaded table structure from data dictionary: " + schemaName + "." + tableName);
                            return ddTable;
                        }
                    } catch (Exception e) {
                        mainFrame.logError("Error loading from data dictionary: " + e.getMessage());
                    }
                } else {
                    mainFrame.log("Data dictionary not loaded, trying SDI...");
                }
            }

            // A matching schema and table entry is preferred; failing that, the whole SDI is used
            // only if it describes a single schema and table.
            if (ibd != null) {
                try (PageReader reader = PageReader.open(ibd, GuiConfig.pageSize())) {
                    Sdi sdi = parseSdi(reader);
                    if (sdi != null && !sdi.tables().isEmpty()) {
                        if (schemaName != null && tableName != null) {
                            Sdi filtered = sdi.filterBySchemaAndTable(schemaName, tableName);
                            if (!filtered.tables().isEmpty()) {
                                return TableFromSdi.fromSdi(filtered);
                            }
                        }
                        // 按 schema/table 组合判断 SDI 是否只含一张表
                        Set<String> schemaTableKeys = new HashSet<>();
                        // Builds one key per SDI entry; a name like "shop/orders" with a blank
                        // schema becomes the key "shop\0orders". The NUL separator keeps pairs
                        // such as ("a.b", "c") and ("a", "b.c") apart.
                        for (SdiTable t : sdi.tables()) {
                            String s = t.ddObject().schemaRef() == null ? "" : t.ddObject().schemaRef();
                            String tbl = t.ddObject().name() == null ? "" : t.ddObject().name();
                            // 兼容 name 中含 schema/table 这种带 slash 的形式
                            if (tbl.contains("/")) {
                                String[] parts = tbl.split("/");
                                if (parts.length >= 2) {
                                    if (s.isBlank()) s = parts[0];
                                    tbl = parts[parts.length - 1];
                                }
                            }
                            schemaTableKeys.add(s + "\0" + tbl);
                        }
                        // Several distinct keys mean a shared tablespace, and picking one table
                        // would be a guess, so the code falls through.
                        if (schemaTableKeys.size() == 1 && !sdi.tables().isEmpty()) {
                            return TableFromSdi.fromSdi(sdi);
                        }
                    }
                }
            }
        }

        // A tablespace node takes the cached structure of its only table child, or else its
        // already-parsed SDI when that holds a single table; no file is read, and null means no
        // single table could be chosen.
        if (node.getType() == IbdTreeNode.NodeType.IBD_FILE) {
            if (node.getChildCount() == 1) {
                try {
                    if (node.getChildAt(0) instanceof IbdTreeNode child
                            && child.getType() == IbdTreeNode.NodeType.TABLE && child.getTable() != null) {
                        return child.getTable();
                    }
                } catch (Exception ignored) {
                }
            }
            // Fallback: try to parse SDI for single-table datadir files
            Sdi sdi = node.getSdi();
            if (sdi != null) {
                Set<String> schemaTableKeys = new HashSet<>();
                for (SdiTable t : sdi.tables()) {
                    String s = t.ddObject().schemaRef() == null ? "" : t.ddObject().schemaRef();
                    String tbl = t.ddObject().name() == null ? "" : t.ddObject().name();
                    if (tbl.contains("/")) {
                        String[] parts = tbl.split("/");
                        if (parts.length >= 2) {
                            if (s.isBlank()) s = parts[0];
                            tbl = parts[parts.length - 1];
                        }
                    }
                    schemaTableKeys.add(s + "\0" + tbl);
                }
                if (schemaTableKeys.size() == 1 && !sdi.tables().isEmpty()) {
                    return TableFromSdi.fromSdi(sdi);
                }
            }
            return null;
        }

        // Any other node with a tablespace path uses its whole SDI without filtering by name.
        Path ibd = node.getIbdPath();
        if (ibd != null) {
            try (PageReader reader = PageReader.open(ibd, GuiConfig.pageSize())) {
                Sdi sdi = parseSdi(reader);
                if (sdi != null && !sdi.tables().isEmpty()) {
                    return TableFromSdi.fromSdi(sdi);
                }
            }
        }
        return null;
    }

    /**
     * Locates the project table's .ibd, makes sure the dictionary is bootstrapped, then tries the
     * file's SDI and the data dictionary in turn. Without a located file it returns null even if
     * the dictionary could describe the table.
     */
    private Table resolveProjectTable(IbdTreeNode node) throws SQLException {
        Long tableId = node.getTableId();
        Long projectId = findProjectId(node);
        if (tableId == null || projectId == null) return null;

        try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
            ProjectTable table = db.findTable(tableId);
            if (table == null) return null;

            String schemaName = findProjectSchemaName(node);
            if (schemaName == null || schemaName.isBlank()) {
                schemaName = "mysql";
            }
            String tableName = table.name();
            // 16384 is used as the page size when the project row is missing.
            int pageSize = db.findProject() != null ? db.findProject().pageSize() : 16384;
            Path ibd = findIbdPath(db, schemaName, tableName, table.sourceType());
            if (ibd == null) {
                mainFrame.log("[getProjectTable] Cannot locate .ibd file for: " + schemaName + "." + tableName);
                return null;
            }

            boolean isMysqlIbd = "mysql.ibd".equals(
                    ibd.getFileName() == null ? "" : ibd.getFileName().toString().toLowerCase(Locale.ROOT));
            DataDictionaryManager ddm = DataDictionaryManager.getInstance();
            bootstrapDataDictionary(db, ddm);

            if (isMysqlIbd) {
                // mysql.ibd：先从自身 SDI 读取
                try {
                    Table sdiTable = readSdiTable(ibd, pageSize, schemaName, tableName);
                    if (sdiTable != null && !sdiTable.columns.isEmpty()) {
                        mainFrame.log("[getProjectTable] " + tableName + ": loaded from mysql.ibd SDI");
                        return sdiTable;
                    }
                } catch (Exception e) {
                    mainFrame.log("[getProjectTable] " + tableName
                            + ": mysql.ibd SDI failed: " + e.getMessage());
                }
                // 回退：从已加载的数据字典读取
                if (ddm.isDataDictionaryLoaded()) {
                    try {
                        Table ddTable = ddm.getTableFromDataDictionary(schemaName, tableName);
                        if (ddTable != null && !ddTable.columns.isEmpty()) {
                            mainFrame.log("[getProjectTable] " + tableName
                                    + ": loaded from data dictionary");
                            return ddTable;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // 非 mysql.ibd：先尝试从该 .ibd 自身读取 SDI
                try {
                    Table sdiTable = readSdiTable(ibd, pageSize, schemaName, tableName);
                    if (sdiTable != null && !sdiTable.columns.isEmpty()) {
                        mainFrame.log("[getProjectTable] " + tableName + ": loaded from file SDI");
                        return sdiTable;
                    }
                } catch (Exception e) {
                    mainFrame.log("[getProjectTable] " + tableName
                            + ": SDI failed: " + e.getMessage());
                }
                // 回退：从已加载的数据字典读取
                if (ddm.isDataDictionaryLoaded()) {
                    try {
                        Table ddTable = ddm.getTableFromDataDictionary(schemaName, tableName);
                        if (ddTable != null && !ddTable.columns.isEmpty()) {
                            mainFrame.log("[getProjectTable] " + tableName
                                    + ": loaded from data dictionary");
                            return ddTable;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            return null;
        }
    }

    /**
     * Reads page 0 to find the SDI root, then tries the SDI chain, then a scan of all SDI pages,
     * then just the root page. Any failure, including reading page 0, gives null instead of an
     * exception.
     */
    Sdi parseSdi(PageReader reader) {
        try {
            // Parse FSP page to get actual SDI page number
            byte[] fspData = reader.readPage(0);
            Fsp fsp = Fsp.parse(fspData);
            int sdiPageNo = fsp.getSdiPageNoOrDefault();

            // Try chain parsing first
            try {
                return SdiParser.parseSdiChain(reader, sdiPageNo);
            } catch (Exception e) {
                // Chain failed, try scanning all SDI pages as fallback
                try {
                    return SdiParser.parseAllSdiPages(reader);
                } catch (Exception e2) {
                    // As last resort, try single page at calculated page number
                    return SdiParser.parseSingleSdiPage(reader, sdiPageNo);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only PAGE_FILE and PAGE_DIRECTORY nodes hold raw pages; tables found inside them are reached
     * through findPageNode.
     */
    boolean isPageNode(IbdTreeNode node) {
        return node != null && (node.getType() == IbdTreeNode.NodeType.PAGE_FILE
                || node.getType() == IbdTreeNode.NodeType.PAGE_DIRECTORY);
    }

    /**
     * Returns the nearest page node at or above the given node, stopping at the first parent that
     * is not an IbdTreeNode.
     */
    IbdTreeNode findPageNode(IbdTreeNode node) {
        TreeNode current = node;
        while (current instanceof IbdTreeNode n) {
            if (isPageNode(n)) return n;
            current = n.getParent();
        }
        return null;
    }

    /**
     * A directory is walked recursively and its .page files are sorted by path before loading; a
     * file node gives a one-file list. The configured page size is always used.
     */
    PageMapSource buildPageMapSource(IbdTreeNode node) throws IOException {
        IbdTreeNode pageNode = findPageNode(node);
        if (pageNode == null || pageNode.getFilePath() == null) {
            throw new IOException("No .page file or directory selected");
        }
        java.util.List<Path> inputs;
        if (pageNode.getType() == IbdTreeNode.NodeType.PAGE_DIRECTORY) {
            try (var walk = Files.walk(pageNode.getFilePath())) {
                inputs = walk
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName() != null
                                && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".page"))
                        .sorted()
                        .toList();
            }
        } else {
            inputs = java.util.List.of(pageNode.getFilePath());
        }
        if (inputs.isEmpty()) {
            throw new IOException("No .page files in " + pageNode.getFilePath());
        }
        return PageMapSource.fromPageFiles(inputs, GuiConfig.pageSize());
    }

    /**
     * Order: structure cached on the page node, its user DDL, an associated or nearby .frm (whose
     * found path is remembered), then SDI read from the pages themselves. Throws
     * IllegalArgumentException when none is available.
     */
    private Table resolvePageSetTable(IbdTreeNode node) throws IOException {
        IbdTreeNode pageNode = findPageNode(node);
        if (pageNode == null) return null;
        if (pageNode.getTable() != null) return pageNode.getTable();

        String userDdl = pageNode.getUserDdl();
        if (userDdl != null && !userDdl.isBlank()) {
            Table table = TableFromDdl.fromCreateTableSql(userDdl);
            applyTable(node, pageNode, table);
            mainFrame.log("Loaded page-set table structure from user DDL: " + table.tableName);
            return table;
        }

        Path frmPath = pageNode.getFrmPath();
        if ((frmPath == null || !Files.exists(frmPath)) && pageNode.getFilePath() != null) {
            frmPath = findFrmFile(pageNode.getFilePath());
            if (frmPath != null) pageNode.setFrmPath(frmPath);
        }
        if (frmPath != null && Files.exists(frmPath)) {
            FrmTable frmTable = FrmParser.parseFile(frmPath);
            Table table = TableFromFrm.fromFrm(frmTable);
            applyTable(node, pageNode, table);
            mainFrame.log("Loaded page-set table structure from FRM: " + frmPath.getFileName());
            return table;
        }

        // All SDI pages in the set are parsed, not only a chain from a known root page.
        Sdi sdi = SdiParser.parseAllSdiPages(buildPageMapSource(pageNode));
        if (sdi != null && !sdi.tables().isEmpty()) {
            String schemaName = node.getSchemaName();
            String tableName = node.getTableName();
            // Names are inherited from the page node only when the selection is a child of it.
            if ((schemaName == null || schemaName.isBlank()) && pageNode != node) {
                schemaName = pageNode.getSchemaName();
            }
            if ((tableName == null || tableName.isBlank()) && pageNode != node) {
                tableName = pageNode.getTableName();
            }
            // The filter runs when at least one name is known; if it matches nothing, the full SDI
            // is kept rather than failing.
            if (schemaName != null || tableName != null) {
                Sdi filtered = sdi.filterBySchemaAndTable(schemaName, tableName);
                if (!filtered.tables().isEmpty()) {
                    sdi = filtered;
                }
            }
            Table table = TableFromSdi.fromSdi(sdi);
            applyTable(node, pageNode, table);
            mainFrame.log("Loaded page-set table structure from SDI pages: " + table.schemaName + "." + table.tableName);
            return table;
        }

        throw new IllegalArgumentException(".page input requires SDI .page files, associated .frm, or associated DDL");
    }

    /**
     * Stores the structure and its names on the page node and, if different, on the selected
     * child, so later lookups, exports and file names use the resolved names.
     */
    private void applyTable(IbdTreeNode node, IbdTreeNode pageNode, Table table) {
        pageNode.setTable(table);
        pageNode.setSchemaName(table.schemaName);
        pageNode.setTableName(table.tableName);
        if (node != pageNode) {
            node.setTable(table);
            node.setSchemaName(table.schemaName);
            node.setTableName(table.tableName);
        }
    }

    /**
     * The clustered index is taken to be the index page with the smallest id, compared as
     * unsigned; pages with ids 144 and 145 give 144. A set with no index pages throws.
     */
    long findClusterIndexId(java.util.List<Page> pages) {
        long clusterId = Long.MAX_VALUE;
        for (Page p : pages) {
            if (!p.isIndex()) continue;
            long id = p.indexId();
            if (Long.compareUnsigned(id, clusterId) < 0) clusterId = id;
        }
        if (clusterId == Long.MAX_VALUE) {
            throw new IllegalArgumentException("No index pages found in provided .page input");
        }
        return clusterId;
    }

    /**
     * Narrows the counter's result to the two totals countRows prints.
     */
    PageSetCount countPageSetRows(PageMapSource source, Table table) {
        ClusterIndexCounter.CountResult result = ClusterIndexCounter.countClusterRecords(source, table);
        return new PageSetCount(result.rows(), result.deletedRows());
    }

    /**
     * Reads the export preferences on each call, so the latest settings apply; deleteMode is
     * "with" when deleted rows are included and empty otherwise.
     */
    private ParserOptions buildExportOptions() {
        ParserOptions opts = new ParserOptions();
        opts.sqlExport = true;
        opts.limit = GuiPrefs.exportRowLimit();
        opts.completeInsert = GuiPrefs.exportCompleteInsert();
        opts.replace = GuiPrefs.exportUseReplace();
        opts.includeDeleted = GuiPrefs.exportIncludeDeleted();
        opts.deleteMode = opts.includeDeleted ? "with" : "";
        return opts;
    }

    /**
     * Case-insensitive, so "t1.MYD" and "t1.myd" are both treated as MyISAM data files.
     */
    static boolean isMyIsamFile(Path path) {
        return path != null
                && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".myd");
    }

    /**
     * Uses the node's .frm if it exists, otherwise searches next to the data file and stores what
     * it finds on the node; throws IOException when nothing is found.
     */
    FrmTable readFrm(IbdTreeNode node) throws IOException {
        Path frmPath = node.getFrmPath();
        if ((frmPath == null || !Files.exists(frmPath)) && node.getIbdPath() != null) {
            frmPath = findFrmFile(node.getIbdPath());
            if (frmPath != null) node.setFrmPath(frmPath);
        }
        if (frmPath != null && Files.exists(frmPath)) {
            return FrmParser.parseFile(frmPath);
        }
        throw new IOException(".MYD input requires an associated .frm file");
    }

    /**
     * For a directory it tries <dir>/<name>.frm, then <parent>/<name>.frm, then the only .frm
     * inside it. For a file it strips a 4-character .ibd or .myd suffix and looks for <stem>.frm
     * beside it, first by exact name and then case-insensitively: /d/shop/orders.MYD can match
     * orders.frm or ORDERS.FRM. I/O errors give null.
     */
    private static Path findFrmFile(Path input) {
        if (input == null || input.getParent() == null || input.getFileName() == null) {
            return null;
        }
        String name = input.getFileName().toString();
        if (Files.isDirectory(input)) {
            Path inside = input.resolve(name + ".frm");
            if (Files.exists(inside)) {
                return inside;
            }
            Path sibling = input.getParent().resolve(name + ".frm");
            if (Files.exists(sibling)) {
                return sibling;
            }
            try (var stream = Files.list(input)) {
                java.util.List<Path> frms = stream
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName() != null
                                && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".frm"))
                        .limit(2)
                        .toList();
                // limit(2) is enough to tell one .frm from several; zero or two or more gives null
                // rather than a guess.
                return frms.size() == 1 ? frms.getFirst() : null;
            } catch (IOException ignored) {
                return null;
            }
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String stem = lower.endsWith(".ibd") || lower.endsWith(".myd")
                ? name.substring(0, name.length() - 4) : name;
        Path sameStem = input.getParent().resolve(stem + ".frm");
        if (Files.exists(sameStem)) {
            return sameStem;
        }
        String expectedLower = stem.toLowerCase(Locale.ROOT) + ".frm";
        try (var stream = Files.list(input.getParent())) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName() != null
                            && p.getFileName().toString().toLowerCase(Locale.ROOT).equals(expectedLower))
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Chooses the clustered index from the page set and exports only rows of that index.
     */
    private long exportSqlRows(PageMapSource source, Table table, ParserOptions opts, Writer writer) throws IOException {
        return SqlExporter.exportSql(source, table, opts, writer, findClusterIndexId(source.pages()));
    }

    /**
     * Unlike ExportStats, both counts are always present.
     */
    record PageSetCount(long rows, long deletedRows) {
    }

    /**
     * Same character rule as exportData: each run of characters outside letters, digits, dot,
     * underscore and dash becomes one underscore.
     */
    private String safeFileName(IbdTreeNode node) {
        return node.getDisplayName().replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    // ========== Data Table View ==========

    final class DataTableView extends JPanel {
        /**
         * Shares the outer panel's currentNode and table resolution. loadWorker is the only worker
         * allowed to change the view; rows and completions from any replaced worker are ignored.
         */
        final DefaultTableModel tableModel;
        private final JTable dataTable;
        final JLabel statusLabel;
        final JCheckBox includeDeletedBox;
        final JTextField rowLimitField;
        private final JButton reloadButton;
        final JButton stopButton;
        private SwingWorker<Void, Object[]> loadWorker;

        DataTableView() {
            super(new BorderLayout(8, 8));
            setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

            tableModel = new DefaultTableModel();
            dataTable = new JTable(tableModel);
            // Auto-resize is off, so wide tables keep readable column widths and scroll
            // horizontally.
            dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            dataTable.setFillsViewportHeight(true);
            dataTable.setRowHeight(22);
            JScrollPane scroll = new JScrollPane(dataTable);

            JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            includeDeletedBox = new JCheckBox("Include deleted");
            // Both controls start from saved preferences, but nothing here writes them back when
            // the user changes them.
            includeDeletedBox.setSelected(GuiPrefs.dataViewIncludeDeleted());
            rowLimitField = new JTextField(8);
            rowLimitField.setToolTipText("Max rows to load. Empty or 0 = no limit (load all).");
            int savedLimit = GuiPrefs.dataViewRowLimit();
            // A saved limit of 0 is shown as an empty field, which means no limit.
            rowLimitField.setText(savedLimit > 0 ? String.valueOf(savedLimit) : "");
            reloadButton = Theme.createSecondaryButton("Reload");
            stopButton = Theme.createSecondaryButton("Stop");
            stopButton.setEnabled(false);

            // Reload reruns whichever loader fits the current node, with the current field and
            // checkbox values.
            reloadButton.addActionListener(e -> {
                if (currentNode == null) return;
                if (currentNode.getType() == IbdTreeNode.NodeType.PROJECT_TABLE) {
                    loadProjectTableData(currentNode);
                } else {
                    loadTableData(currentNode);
                }
            });

            stopButton.addActionListener(e -> cancelLoading());

            top.add(new JLabel("Rows:"));
            top.add(rowLimitField);
            top.add(includeDeletedBox);
            top.add(reloadButton);
            top.add(stopButton);

            statusLabel = new JLabel("Ready");
            statusLabel.setForeground(Theme.mutedColor);

            add(top, BorderLayout.NORTH);
            add(scroll, BorderLayout.CENTER);
            add(statusLabel, BorderLayout.SOUTH);
        }

        /**
         * Cancels any load and clears both rows and columns before showing the message, leaving an
         * empty grid.
         */
        void showStatus(String status) {
            cancelLoading();
            tableModel.setRowCount(0);
            tableModel.setColumnCount(0);
            statusLabel.setText(status == null ? "Ready" : status);
            stopButton.setEnabled(false);
        }

        /**
         * cancel(true) may interrupt the worker thread; the row loops also check isCancelled()
         * between records and pages.
         */
        void cancelLoading() {
            if (loadWorker != null && !loadWorker.isDone()) {
                loadWorker.cancel(true);
            }
        }

        /**
         * Control values are read here on the event thread before the worker starts; a limit of 0
         * loads every row.
         */
        void loadTableData(IbdTreeNode node) {
            cancelLoading();
            tableModel.setRowCount(0);
            tableModel.setColumnCount(0);
            statusLabel.setText("Loading...");
            stopButton.setEnabled(true);

            long limit = parseRowLimit(rowLimitField.getText());
            boolean includeDeleted = includeDeletedBox.isSelected();

            loadWorker = new SwingWorker<Void, Object[]>() {
                // Counted per worker, so a new load never continues an old count.
                long rows = 0L;

                @Override
                protected Void doInBackground() throws IOException, SQLException {
                    Table table = resolveTable(node);
                    if (table == null) {
                        // Thrown so done() shows the message in the status line instead of an
                        // empty grid.
                        throw new IllegalArgumentException(
                                "No table detected. If the .ibd contains multiple tables, please select a table node.");
                    }

                    IbdTreeNode pageNode = findPageNode(node);
                    if (pageNode != null) {
                        PageMapSource source = buildPageMapSource(pageNode);
                        long clusterId = findClusterIndexId(source.pages());
                        RecordParser parser = new RecordParser(table, source);
                        String[] cols = table.getStoredColumns().stream()
                                .map(c -> c.name)
                                .toArray(String[]::new);
                        publish(cols); // 列名与行一样经 process() 按序到达

                        // Walks the page set in its stored order and stops once the limit is
                        // reached or the load is cancelled.
                        for (Page page : source.pages()) {
                            if (isCancelled() || (limit > 0 && rows >= limit)) break;
                            // Only leaf pages of the clustered index hold full rows; secondary
                            // indexes and non-leaf pages are skipped.
                            if (!page.isIndex() || !page.isLeaf() || page.indexId() != clusterId) continue;

                            java.util.List<com.solsara.core.record.Record> records = parser.parsePage(page, includeDeleted);
                            for (com.solsara.core.record.Record record : records) {
                                if (isCancelled() || (limit > 0 && rows >= limit)) break;
                                Object[] row = toRowValues(record.values);
                                publish(row);
                                rows++;
                            }
                            // Progress is checked after each page, so it updates only when the
                            // running total is a multiple of 200 at a page boundary; the snapshot
                            // copy is needed because the lambda runs later on the event thread.
                            if (rows > 0 && rows % 200 == 0) {
                                long snapshot = rows;
                                SwingUtilities.invokeLater(() ->
                                        statusLabel.setText("Loaded " + snapshot + " rows..."));
                            }
                        }
                    } else {
                        // Non-page nodes need a data-file path; project tables go through
                        // loadProjectTableData instead.
                        Path ibd = node.getIbdPath();
                        if (ibd == null) throw new IllegalArgumentException("No .ibd path");

                        String[] cols = table.getStoredColumns().stream()
                                .map(c -> c.name)
                                .toArray(String[]::new);
                        publish(cols); // 列名与行一样经 process() 按序到达

                        // The MyISAM parser applies the limit itself through its options and
                        // returns all rows at once; the loop here only checks for cancellation.
                        if (isMyIsamFile(ibd)) {
                            FrmTable frm = readFrm(node);
                            ParserOptions opts = new ParserOptions();
                            opts.limit = limit;
                            opts.includeDeleted = includeDeleted;
                            opts.deleteMode = includeDeleted ? "with" : "";
                            for (java.util.List<String> rec : MyIsamDataParser.readRows(ibd, frm, opts).rows()) {
                                if (isCancelled()) break;
                                Object[] row = toRowValues(rec);
                                publish(row);
                                rows++;
                            }
                        } else {
                            try (PageReader reader = PageReader.open(ibd, GuiConfig.pageSize())) {
                                // Leaf pages are matched against the primary-key index id found
                                // from the structure, instead of the smallest id used for page
                                // sets.
                                long pkIndexId = ClusterIndexCounter.findPkIndexId(reader, table);
                                RecordParser parser = new RecordParser(table, reader);
                                int pageCount = reader.pageCount();
                                // Pages that fail to read are skipped so a damaged region does not
                                // stop the load.
                                for (int pageNo = 0; pageNo < pageCount; pageNo++) {
                                    if (isCancelled() || (limit > 0 && rows >= limit)) break;
                                    byte[] data;
                                    try {
                                        data = reader.readPage(pageNo);
                                    } catch (IOException e) {
                                        continue;
                                    }
                                    Page page = new Page(data, pageNo);
                                    if (!page.isIndex() || !page.isLeaf() || page.indexId() != pkIndexId) continue;

                                    java.util.List<com.solsara.core.record.Record> records = parser.parsePage(page, includeDeleted);
                                    for (com.solsara.core.record.Record record : records) {
                                        if (isCancelled() || (limit > 0 && rows >= limit)) break;
                                        Object[] row = toRowValues(record.values);
                                        publish(row);
                                        rows++;
                                    }
                                    // Here progress is tied to page number (pages 0, 200, 400,
                                    // ...), not to the row count.
                                    if (pageNo % 200 == 0) {
                                        long snapshot = rows;
                                        SwingUtilities.invokeLater(() ->
                                                statusLabel.setText("Loaded " + snapshot + " rows..."));
                                    }
                                }
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void process(java.util.List<Object[]> chunks) {
                    // Header and rows go through the same ordered channel; addChunks tells them
                    // apart by type.
                    addChunks(this, chunks);
                }

                @Override
                protected void done() {
                    // A worker replaced by a newer load leaves the button and status line to the
                    // newer one.
                    if (loadWorker != this) return;
                    stopButton.setEnabled(false);
                    try {
                        get();
                        // The reported count is the model's row count, which equals the rows
                        // accepted from this worker.
                        statusLabel.setText("Loaded " + tableModel.getRowCount() + " rows.");
                        mainFrame.logSuccess("Loaded " + tableModel.getRowCount()
                                + " row(s) for " + node.getDisplayName());
                    } catch (CancellationException e) {
                        statusLabel.setText("Cancelled. Loaded " + tableModel.getRowCount() + " rows.");
                    } catch (Exception e) {
                        statusLabel.setText("Error: " + e.getMessage());
                        mainFrame.logError("Error loading table data: " + e.getMessage());
                    }
                }
            };
            loadWorker.execute();
        }

        /**
         * 加载项目表格的数据 - 从项目DB和源.ibd文件读取
         */
        void loadProjectTableData(IbdTreeNode node) {
            // Reads rows straight from the project's located .ibd, resolving structure from its
            // SDI and then the data dictionary, and stops after 1000 rows when the limit field is
            // empty or zero.
            cancelLoading();
            tableModel.setRowCount(0);
            tableModel.setColumnCount(0);

            Long tableId = node.getTableId();
            Long projectId = findProjectId(node);
            if (tableId == null || projectId == null) {
                statusLabel.setText("Invalid project table node");
                return;
            }

            statusLabel.setText("Loading from project...");
            stopButton.setEnabled(true);
            // 控件只在事件线程读取
            boolean includeDeleted = includeDeletedBox.isSelected();
            String limitText = rowLimitField.getText();

            loadWorker = new SwingWorker<Void, Object[]>() {
                long rows = 0L;

                @Override
                protected Void doInBackground() throws IOException, SQLException {
                    try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
                        ProjectTable table = db.findTable(tableId);
                        if (table == null) {
                            throw new IllegalArgumentException("Table not found in project database");
                        }

                        // 查找.ibd文件路径
                        String schemaName = findSchemaName(node);
                        if (schemaName == null || schemaName.isBlank()) {
                            schemaName = "mysql";
                        }
                        // Uses this view's own copy of the three-step .ibd search, which
                        // lower-cases with the default locale.
                        Path ibdPath = findIbdPath(db, schemaName, table.name(), table.sourceType());
                        if (ibdPath == null) {
                            throw new IllegalArgumentException("Cannot locate .ibd file for project table: " 
                                + schemaName + "." + table.name());
                        }

                        // Falls back to 16384 when the project row cannot be read.
                        int pageSize = db.findProject() != null ? db.findProject().pageSize() : 16384;
                        
                        // 获取表结构：先读 SDI，再回退到数据字典
                        Table schemaTable = null;
                        boolean isMysqlIbd = "mysql.ibd".equals(
                                ibdPath.getFileName() == null ? "" : ibdPath.getFileName().toString().toLowerCase());
                        DataDictionaryManager ddm = DataDictionaryManager.getInstance();
                        // Only fills in the dictionary if it is still empty; an already loaded one
                        // is used as it is.
                        bootstrapDataDictionary(db, ddm);
                        if (isMysqlIbd) {
                            try {
                                schemaTable = readSdiTable(ibdPath, pageSize, schemaName, table.name());
                                if (schemaTable != null && !schemaTable.columns.isEmpty()) {
                                    mainFrame.log("[Data] " + table.name() + ": loaded structure from mysql.ibd SDI");
                                }
                            } catch (Exception e) {
                                mainFrame.log("[Data] " + table.name() + ": mysql.ibd SDI read failed, trying data dictionary...");
                            }
                            if ((schemaTable == null || schemaTable.columns.isEmpty()) && ddm.isDataDictionaryLoaded()) {
                                try {
                                    schemaTable = ddm.getTableFromDataDictionary(schemaName, table.name());
                                    if (schemaTable != null && !schemaTable.columns.isEmpty()) {
                                        mainFrame.log("[Data] " + table.name()
                                                + ": loaded structure from data dictionary");
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            // 优先从 .ibd 文件自身的 SDI 读取表结构
                            mainFrame.log("[Data] " + table.name() + ": trying SDI from " + ibdPath.getFileName());
                            try {
                                schemaTable = readSdiTable(ibdPath, pageSize, schemaName, table.name());
                                if (schemaTable != null && !schemaTable.columns.isEmpty()) {
                                    mainFrame.log("[Data] " + table.name()
                                            + ": loaded structure from file's own SDI");
                                }
                            } catch (Exception e) {
                                mainFrame.log("[Data] " + table.name()
                                        + ": SDI read failed, trying data dictionary...");
                            }
                            // 回退：从已加载的数据字典获取表结构
                            if ((schemaTable == null || schemaTable.columns.isEmpty())
                                    && ddm.isDataDictionaryLoaded()) {
                                try {
                                    schemaTable = ddm.getTableFromDataDictionary(
                                            schemaName, table.name());
                                    if (schemaTable != null && !schemaTable.columns.isEmpty()) {
                                        mainFrame.log("[Data] " + table.name()
                                                + ": loaded structure from data dictionary");
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        // Both structure sources failed or gave no columns; thrown so the status
                        // line shows the reason.
                        if (schemaTable == null || schemaTable.columns.isEmpty()) {
                            throw new IllegalArgumentException("No table structure found for "
                                + schemaName + "." + table.name());
                        }

                        String[] cols = schemaTable.getStoredColumns().stream()
                                .map(c -> c.name)
                                .toArray(String[]::new);
                        publish(cols); // 列名与行一样经 process() 按序到达

                        // Unlike loadTableData, where 0 means all rows, this path turns an empty
                        // or zero limit into 1000.
                        long limit = parseRowLimit(limitText);
                        if (limit <= 0) limit = 1000; // 默认限制

                        // 读取并显示数据
                        try (PageReader reader = PageReader.open(ibdPath, pageSize)) {
                            long pkIndexId = ClusterIndexCounter.findPkIndexId(reader, schemaTable);
                            RecordParser parser = new RecordParser(schemaTable, reader);
                            int pageCount = reader.pageCount();
                            for (int pageNo = 0; pageNo < pageCount; pageNo++) {
                                // rows >= limit is tested before each page and each record, so at
                                // most limit rows are published.
                                if (isCancelled() || rows >= limit) break;
                                byte[] data;
                                try {
                                    data = reader.readPage(pageNo);
                                } catch (IOException e) {
                                    continue;
                                }
                                Page page = new Page(data, pageNo);
                                // Only clustered-index leaf pages carry the full rows this grid
                                // shows.
                                if (!page.isIndex() || !page.isLeaf() || page.indexId() != pkIndexId) continue;

                                java.util.List<com.solsara.core.record.Record> records = parser.parsePage(page, includeDeleted);
                                for (com.solsara.core.record.Record record : records) {
                                    if (isCancelled() || rows >= limit) break;
                                    Object[] row = toRowValues(record.values);
                                    publish(row);
                                    rows++;
                                }
                                // Progress goes out on every 200th page number, through
                                // invokeLater because this code runs on the worker thread.
                                if (pageNo % 200 == 0) {
                                    long snapshot = rows;
                                    SwingUtilities.invokeLater(() ->
                                            statusLabel.setText("Loaded " + snapshot + " rows..."));
                                }
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void process(java.util.List<Object[]> chunks) {
                    addChunks(this, chunks);
                }

                @Override
                protected void done() {
                    if (loadWorker != this) return;
                    stopButton.setEnabled(false);
                    try {
                        get();
                        statusLabel.setText("Loaded " + tableModel.getRowCount() + " rows.");
                        mainFrame.logSuccess("Loaded " + tableModel.getRowCount()
                                + " row(s) for " + node.getDisplayName());
                    } catch (CancellationException e) {
                        statusLabel.setText("Cancelled. Loaded " + tableModel.getRowCount() + " rows.");
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        if (msg == null || msg.isBlank()) {
                            msg = e.toString();
                        }
                        statusLabel.setText("Error: " + msg);
                        mainFrame.logError("Error loading project table: " + msg);
                    }
                }
            };
            loadWorker.execute();
        }

        /**
         * 从项目节点向上查找 schema 名称
         */
        String findSchemaName(IbdTreeNode node) {
            TreeNode p = node;
            while (p != null) {
                if (p instanceof IbdTreeNode n && n.getType() == IbdTreeNode.NodeType.PROJECT_SCHEMA) {
                    return n.getSchemaName();
                }
                p = p.getParent();
            }
            return null;
        }

        Path findIbdPath(ProjectDatabase db, String schemaName,
                          String tableName, String sourceType) throws SQLException {
            java.util.List<ScanSource> sources = db.listScanSources();
            String targetName = (tableName == null ? "" : tableName.toLowerCase()) + ".ibd";
            if (!targetName.equals(".ibd")) {
                if (schemaName != null && !schemaName.isBlank()) {
                    String targetDir = java.io.File.separator + schemaName.toLowerCase() + java.io.File.separator;
                    for (ScanSource src : sources) {
                        if (src.path() == null) continue;
                        String path = src.path().toLowerCase();
                        if (path.endsWith(targetDir + targetName)) {
                            return Path.of(src.path());
                        }
                    }
                }
                for (ScanSource src : sources) {
                    if (src.path() == null) continue;
                    Path p = Path.of(src.path());
                    String fileName = p.getFileName() == null
                            ? "" : p.getFileName().toString().toLowerCase();
                    if (fileName.equals(targetName)) {
                        return p;
                    }
                }
            }
            if ("mysql".equalsIgnoreCase(schemaName) || "dd".equalsIgnoreCase(sourceType)) {
                for (ScanSource src : sources) {
                    if (src.path() == null) continue;
                    Path p = Path.of(src.path());
                    String fileName = p.getFileName() == null
                            ? "" : p.getFileName().toString().toLowerCase();
                    if ("mysql.ibd".equals(fileName)) {
                        return p;
                    }
                }
            }
            return null;
        }

        Table readSdiTable(Path ibd, int pageSize, String schemaName, String tableName) throws IOException {
            try (PageReader reader = PageReader.open(ibd, pageSize)) {
                Sdi sdi = ContentPanel.this.parseSdi(reader);
                if (sdi == null || sdi.tables().isEmpty()) {
                    return null;
                }
                Sdi filtered = sdi.filterBySchemaAndTable(schemaName, tableName);
                if (filtered.tables().isEmpty()) {
                    return null;
                }
                return TableFromSdi.fromSdi(filtered);
            }
        }

        /**
         * Empty, non-numeric and negative input all give 0 (no limit): "" and "abc" give 0, " 500
         * " gives 500, "-5" gives 0.
         */
        long parseRowLimit(String text) {
            if (text == null) return 0;
            String t = text.trim();
            if (t.isEmpty()) return 0;  // empty means no limit
            try {
                long v = Long.parseLong(t);
                return Math.max(0, v);
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * 把 worker 发布的列名（String[]）与行加入表格；已取消或已被新加载取代的 worker 不再写入
         */
        void addChunks(SwingWorker<?, ?> worker, java.util.List<Object[]> chunks) {
            // Chunks from a cancelled or replaced worker are dropped. A String[] entry sets the
            // column headers; the header is always published before the first row, so rows arrive
            // after the columns exist.
            if (worker.isCancelled() || loadWorker != worker) return;
            for (Object[] row : chunks) {
                if (row instanceof String[] cols) tableModel.setColumnIdentifiers(cols);
                else tableModel.addRow(row);
            }
        }

        /**
         * Converts each SQL literal to a display value in column order; the array length follows
         * the record, not the header.
         */
        Object[] toRowValues(java.util.List<String> values) {
            Object[] row = new Object[values.size()];
            for (int i = 0; i < values.size(); i++) {
                row[i] = parseValue(values.get(i));
            }
            return row;
        }

        /**
         * NULL in any case becomes a real null; a single-quoted literal is unquoted and unescaped,
         * so 'it\'s' becomes it's; anything else, such as numbers, stays as the original string.
         */
        private Object parseValue(String value) {
            if (value == null) return null;
            if ("NULL".equalsIgnoreCase(value)) return null;
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                return unescapeSql(value.substring(1, value.length() - 1));
            }
            return value;
        }

        /**
         * Decodes backslash escapes two characters at a time. An unknown escape such as \x keeps
         * the backslash and the next character, and a trailing lone backslash is kept as is.
         */
        private String unescapeSql(String s) {
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    char n = s.charAt(i + 1);
                    switch (n) {
                        case 'n' -> {
                            sb.append('\n');
                            i++;
                        }
                        case 'r' -> {
                            sb.append('\r');
                            i++;
                        }
                        case 't' -> {
                            sb.append('\t');
                            i++;
                        }
                        case '0' -> {
                            sb.append('\0');
                            i++;
                        }
                        case '\\' -> {
                            sb.append('\\');
                            i++;
                        }
                        case '\'' -> {
                            sb.append('\'');
                            i++;
                        }
                        case '"' -> {
                            sb.append('"');
                            i++;
                        }
                        default -> sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
