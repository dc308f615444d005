/*
 * Modal Swing dialog that finds a dictionary source, analyzes it on a background thread for
 * dropped schemas and tables, and exports what it finds as DDL, SQL, CSV and schema dump files. A
 * path whose file name is ibdata1 is read by IbdataParser into the ibdataParser field. Any other
 * path is opened as a page source, and its SDI goes through DropRecovery into the report field.
 * Only one of the two is ever set per analysis. The rows list is filled alongside the "Dropped
 * Tables" model, so the export actions can map a table row back to its recovered object. Exports
 * need a finished analysis. While a worker that reads the shared state is running, its buttons
 * stay disabled.
 */
package com.solsara.gui.components;

import com.solsara.core.ibdata.IbdataParser;
import com.solsara.core.page.PageSource;
import com.solsara.core.parser.ParserOptions;
import com.solsara.core.recovery.DropRecovery;
import com.solsara.core.recovery.DropRecoveryExporter;
import com.solsara.core.recovery.MariaDbDropRecoveryExporter;
import com.solsara.core.recovery.Mysql8DdDdlExporter;
import com.solsara.core.sdi.Sdi;
import com.solsara.gui.GuiConfig;
import com.solsara.gui.GuiPrefs;
import com.solsara.gui.Icons;
import com.solsara.gui.MainFrame;
import com.solsara.gui.Theme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Holds the results of the last analysis between button clicks, so every export reads whatever the
 * most recent successful Analyze left behind.
 */
public class DropRecoveryDialog extends JDialog {
    /**
     * Receives every success, warning and error log line produced by analysis and export.
     */
    final MainFrame frame;
    private JTextField ibdPathField;
    private JTextField datadirField;
    private JTextField scanOutputField;
    private JTable schemaTable;
    private JTable droppedTableView;
    /**
     * Models are package-visible and rebuilt in place by analyze rather than replaced, so the
     * JTables keep their model references.
     */
    DefaultTableModel schemaModel;
    DefaultTableModel tableModel;
    JButton analyzeButton;
    JButton exportSelectedButton;
    JButton exportAllButton;

    /**
     * Set only by a MySQL 8 analysis; analyze nulls it together with ibdataParser before each run,
     * so at most one of the two is non-null afterwards.
     */
    DropRecovery.DropReport report;
    IbdataParser ibdataParser;
    /**
     * Index i here always describes the same table as row i of tableModel, because analyze appends
     * to both in the same loop iteration.
     */
    final List<DroppedTableRow> rows = new ArrayList<>();

    /**
     * Decides which of the two table fields in DroppedTableRow is populated.
     */
    enum SourceKind { MYSQL8, MARIADB }

    /**
     * As built in analyze, a MYSQL8 row carries only mysql8Table and a MARIADB row carries only
     * mariaDbTable; the other component is null.
     */
    record DroppedTableRow(SourceKind source, DropRecovery.DroppedTable mysql8Table, IbdataParser.SysTable mariaDbTable) {}

    /**
     * Used by the single MariaDB export; sqlFile and csvFile stay null when no datadir or scan
     * output was given.
     */
    record GuiExportResult(Path ddlFile, Path sqlFile, Path csvFile) {}

    /**
     * The first three counts tally per-table exports, the dump counts come from the schema dump
     * step, and warnings holds one message per skipped item.
     */
    record BatchExportStats(
            int ddlFiles,
            int sqlFiles,
            int csvFiles,
            int dumpFiles,
            int dumpTables,
            int dumpSkipped,
            int tableSkipped,
            List<String> warnings) {}

    /**
     * Builds the three-part layout: path fields on top, a split of dropped schemas over dropped
     * tables in the centre, and action buttons at the bottom.
     */
    public DropRecoveryDialog(MainFrame owner) {
        super(owner, "Drop Recovery", true);
        this.frame = owner;
        setLayout(new BorderLayout(10, 10));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // 配置面板
        JPanel configPanel = new JPanel(new GridBagLayout());
        configPanel.setBorder(BorderFactory.createTitledBorder("Configuration"));
        // One constraints object is reused for every cell; GridBagLayout stores a copy on each
        // add, so changing gridx/gridy/weightx afterwards does not affect components already
        // added.
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5, 5, 5, 5);
        gc.fill = GridBagConstraints.HORIZONTAL;

        gc.gridx = 0; gc.gridy = 0; gc.weightx = 0;
        configPanel.add(new JLabel("mysql.ibd / ibdata1 / DD pages:"), gc);
        // Only the text-field column gets weightx 1, so extra dialog width goes to the path fields
        // and the labels and Browse buttons keep their natural size.
        gc.gridx = 1; gc.weightx = 1;
        ibdPathField = new JTextField(40);
        configPanel.add(ibdPathField, gc);
        gc.gridx = 2; gc.weightx = 0;
        JButton browseIbdBtn = new JButton("Browse...");
        browseIbdBtn.addActionListener(e -> browseIbdPath());
        configPanel.add(browseIbdBtn, gc);

        gc.gridx = 0; gc.gridy = 1; gc.weightx = 0;
        configPanel.add(new JLabel("Datadir (optional):"), gc);
        gc.gridx = 1; gc.weightx = 1;
        datadirField = new JTextField();
        configPanel.add(datadirField, gc);
        gc.gridx = 2; gc.weightx = 0;
        JButton browseDatadirBtn = new JButton("Browse...");
        browseDatadirBtn.addActionListener(e -> browseDatadir());
        configPanel.add(browseDatadirBtn, gc);

        gc.gridx = 0; gc.gridy = 2; gc.weightx = 0;
        configPanel.add(new JLabel("Scan output (optional):"), gc);
        gc.gridx = 1; gc.weightx = 1;
        scanOutputField = new JTextField();
        configPanel.add(scanOutputField, gc);
        gc.gridx = 2; gc.weightx = 0;
        JButton browseScanBtn = new JButton("Browse...");
        browseScanBtn.addActionListener(e -> browseScanOutput());
        configPanel.add(browseScanBtn, gc);

        // 结果面板
        schemaModel = new DefaultTableModel(new String[]{"ID", "Schema Name"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        schemaTable = new JTable(schemaModel);
        schemaTable.setFillsViewportHeight(true);
        JScrollPane schemaPane = new JScrollPane(schemaTable);
        schemaPane.setBorder(BorderFactory.createTitledBorder("Dropped Schemas"));

        // "Space/Schema" shows the schema id for MySQL 8 rows and the tablespace id for MariaDB
        // rows; "Columns" is filled only for MariaDB rows.
        tableModel = new DefaultTableModel(new String[]{"Source", "ID", "Schema", "Table", "Space/Schema", "Columns"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        droppedTableView = new JTable(tableModel);
        droppedTableView.setFillsViewportHeight(true);
        JScrollPane droppedPane = new JScrollPane(droppedTableView);
        droppedPane.setBorder(BorderFactory.createTitledBorder("Dropped Tables"));

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, schemaPane, droppedPane);
        // Gives 30 % of any extra height to the schema list and 70 % to the tables list.
        splitPane.setResizeWeight(0.3);

        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        analyzeButton = Theme.createPrimaryButton("Analyze");
        analyzeButton.setIcon(Icons.scan());
        analyzeButton.addActionListener(e -> analyze());
        exportSelectedButton = Theme.createSecondaryButton("Export Selected...");
        exportSelectedButton.setIcon(Icons.export());
        exportSelectedButton.addActionListener(e -> exportSelected());
        exportAllButton = Theme.createSecondaryButton("Export All...");
        exportAllButton.setIcon(Icons.export());
        exportAllButton.addActionListener(e -> exportAll());
        JButton closeButton = Theme.createSecondaryButton("Close");
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(analyzeButton);
        buttonPanel.add(exportSelectedButton);
        buttonPanel.add(exportAllButton);
        buttonPanel.add(closeButton);

        add(configPanel, BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        setPreferredSize(new Dimension(700, 500));
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Null arguments leave the matching field unchanged, so callers can fill in only the paths
     * they know.
     */
    public void prefill(String ibdPath, String datadirPath) {
        prefill(ibdPath, datadirPath, null);
    }

    public void prefill(String ibdPath, String datadirPath, String scanOutputPath) {
        if (ibdPath != null) ibdPathField.setText(ibdPath);
        if (datadirPath != null) datadirField.setText(datadirPath);
        if (scanOutputPath != null) scanOutputField.setText(scanOutputPath);
    }

    /**
     * Lets the user pick a file or a directory, because a directory of DD pages is also an
     * accepted source.
     */
    private void browseIbdPath() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Select mysql.ibd, ibdata1, or DD Page Directory");
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setFileFilter(new FileFilter() {
            @Override public boolean accept(File f) {
                // Directories must pass the filter or the chooser could not navigate into them or
                // select a page directory.
                if (f == null || f.isDirectory()) return true;
                String name = f.getName().toLowerCase(Locale.ROOT);
                return name.endsWith(".ibd") || name.equals("ibdata1");
            }
            @Override public String getDescription() { return "Dictionary files/directories (*.ibd, ibdata1, .page directory)"; }
        });
        GuiPrefs.lastMysqlIbdDir().ifPresent(path -> fc.setCurrentDirectory(path.toFile()));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            ibdPathField.setText(f.getAbsolutePath());
            // Remembers the chosen directory itself, or a chosen file's parent, so the next browse
            // opens in the same place.
            if (f.isDirectory()) GuiPrefs.setLastMysqlIbdDir(f.toPath());
            else if (f.getParentFile() != null) GuiPrefs.setLastMysqlIbdDir(f.getParentFile().toPath());
        }
    }

    private void browseDatadir() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Select MySQL Datadir");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastBrowseDir().ifPresent(path -> fc.setCurrentDirectory(path.toFile()));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            datadirField.setText(f.getAbsolutePath());
            GuiPrefs.setLastBrowseDir(f.toPath());
        }
    }

    /**
     * Uses its own remembered location, separate from the datadir and ibd choosers.
     */
    private void browseScanOutput() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Select Disk Scan Output Directory");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastDiskOutDir().ifPresent(path -> fc.setCurrentDirectory(path.toFile()));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            scanOutputField.setText(f.getAbsolutePath());
            GuiPrefs.setLastDiskOutDir(f.toPath());
        }
    }

    /**
     * Resolves the source path first and aborts with an error dialog if nothing usable exists,
     * before any existing results are cleared.
     */
    private void analyze() {
        String ibdText = ibdPathField.getText().trim();
        String datadirText = datadirField.getText().trim();
        Path ibdPath = findIbdFile(ibdText, datadirText.isEmpty() ? null : Path.of(datadirText));
        if (ibdPath == null) {
            JOptionPane.showMessageDialog(this, "Please select mysql.ibd or a datadir containing mysql.ibd/ibdata1.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Disabled until done runs, so a second analysis cannot start while this one is still
        // writing report or ibdataParser.
        analyzeButton.setEnabled(false);
        // All previous results are cleared up front so a failed analysis leaves empty tables
        // rather than stale rows that no longer match the new source.
        report = null;
        ibdataParser = null;
        rows.clear();
        schemaModel.setRowCount(0);
        tableModel.setRowCount(0);

        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                // Only the file name is compared, case-insensitively, so "IBDATA1" in any
                // directory takes the MariaDB/MySQL 5 path and everything else is treated as a
                // MySQL 8 dictionary.
                if (ibdPath.getFileName() != null && ibdPath.getFileName().toString().equalsIgnoreCase("ibdata1")) {
                    IbdataParser parser = new IbdataParser();
                    parser.parse(ibdPath, GuiConfig.pageSize(), true);
                    ibdataParser = parser;
                    return null;
                }
                // The handle is closed when the block exits, whether or not analysis succeeds; the
                // report is computed before the close.
                try (DropRecoveryExporter.PageSourceHandle handle = DropRecoveryExporter.openPageSource(ibdPath, GuiConfig.pageSize())) {
                    Sdi sdi = loadSdi(handle.source());
                    // loadSdi turns every load failure into null, so that case is rethrown here to
                    // reach the error dialog in done.
                    if (sdi == null) throw new IllegalArgumentException("Unable to load SDI from mysql.ibd");
                    report = DropRecovery.analyze(handle.source(), sdi);
                }
                return null;
            }
            // Runs on the event thread after doInBackground finishes; get() rethrows any
            // background exception, which the catch below turns into a log line and an error
            // dialog.
            @Override protected void done() {
                analyzeButton.setEnabled(true);
                try {
                    get();
                    // Checked before ibdataParser; analyze nulls both fields before each run and
                    // the worker sets at most one, so at most one branch applies.
                    if (report != null) {
                        for (DropRecovery.DroppedSchema schema : report.droppedSchemas()) {
                            schemaModel.addRow(new Object[]{schema.id(), schema.name()});
                        }
                        for (DropRecovery.DroppedTable table : report.droppedTables()) {
                            String schemaName = table.schemaName();
                            // A missing schema name is shown by id, e.g. schemaId 42 becomes
                            // "<schemaId=42>".
                            if (schemaName == null || schemaName.isBlank()) schemaName = "<schemaId=" + table.schemaId() + ">";
                            // Appended in the same iteration as tableModel.addRow to keep the two
                            // lists index-aligned.
                            rows.add(new DroppedTableRow(SourceKind.MYSQL8, table, null));
                            tableModel.addRow(new Object[]{
                                    "MySQL8",
                                    table.id(),
                                    schemaName,
                                    table.name(),
                                    table.schemaId(),
                                    ""
                            });
                        }
                        frame.logSuccess("Found " + report.droppedSchemas().size() + " dropped schema(s), "
                                + report.droppedTables().size() + " dropped table(s)");
                    } else if (ibdataParser != null) {
                        for (IbdataParser.SysTable table : ibdataParser.getDroppedUserTables()) {
                            rows.add(new DroppedTableRow(SourceKind.MARIADB, null, table));
                            // Shows recovered column definitions over the declared count, e.g. 5
                            // found of 7 declared displays "5/7".
                            int cols = ibdataParser.getColumns(table.id()).size();
                            tableModel.addRow(new Object[]{
                                    "MariaDB",
                                    table.id(),
                                    table.schemaName(),
                                    table.tableName(),
                                    table.spaceId(),
                                    cols + "/" + table.nCols()
                            });
                        }
                        frame.logSuccess("Found " + ibdataParser.getDroppedUserTables().size() + " dropped MariaDB/MySQL5 table(s)");
                    }
                } catch (Exception e) {
                    frame.logError("Analysis failed: " + e.getMessage());
                    JOptionPane.showMessageDialog(DropRecoveryDialog.this, "Analysis failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Exports one table to ddl, sql and csv subfolders of a user-chosen directory, picking the
     * MariaDB, .ibd or scanned-page-set route for the row.
     */
    private void exportSelected() {
        if (rows.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please run analysis first.", "No Data", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int selected = droppedTableView.getSelectedRow();
        if (selected < 0) {
            JOptionPane.showMessageDialog(this, "Please select a dropped table.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Converts the selected view index to a model index so it stays valid if the table is ever
        // sorted or filtered, then uses it to index rows.
        int modelRow = droppedTableView.convertRowIndexToModel(selected);
        DroppedTableRow row = rows.get(modelRow);

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Select Export Directory");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastExportDir().ifPresent(path -> fc.setCurrentDirectory(path.toFile()));
        // Cancelling returns before the export directory preference is updated.
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Path outRoot = fc.getSelectedFile().toPath();
        GuiPrefs.setLastExportDir(outRoot);
        // Only the sub-paths are computed here; the exporter calls decide which of them are
        // written.
        Path ddl = outRoot.resolve("ddl"), sql = outRoot.resolve("sql"), csv = outRoot.resolve("csv");

        String datadirText = datadirField.getText().trim();
        Path datadirPath = datadirText.isEmpty() ? null : Path.of(datadirText);
        String scanOutText = scanOutputField.getText().trim();
        Path scanOutputPath = scanOutText.isEmpty() ? null : Path.of(scanOutText);
        // MariaDB rows take their own path because they need the loaded ibdata dictionary instead
        // of a .ibd lookup.
        if (row.source() == SourceKind.MARIADB) {
            exportMariaDbTable(row.mariaDbTable(), datadirPath, scanOutputPath, ddl, sql, csv);
            return;
        }
        DropRecovery.DroppedTable table = row.mysql8Table();
        Path ibdFile = null;
        // A failed lookup is treated the same as "not found" and falls through to the alternatives
        // below.
        try {
            ibdFile = DropRecoveryExporter.locateTableIbd(table, datadirPath, scanOutputPath);
        } catch (Exception ignored) {}
        // Fallback order: a scanned page set when a scan output directory was given, otherwise a
        // file the user picks; cancelling the chooser ends the export silently.
        if (ibdFile == null) {
            if (scanOutputPath != null) {
                exportPageSetTable(table, scanOutputPath, ddl, sql, csv);
                return;
            }
            ibdFile = chooseTableIbd(table, datadirPath);
            if (ibdFile == null) return;
        }
        // Copied into an effectively final local so the anonymous worker can capture it.
        Path finalIbdFile = ibdFile;

        // Re-enabled in done whether the export succeeds or fails.
        exportSelectedButton.setEnabled(false);
        new SwingWorker<DropRecoveryExporter.ExportResult, Void>() {
            @Override protected DropRecoveryExporter.ExportResult doInBackground() throws IOException {
                ParserOptions options = buildParserOptions();
                return DropRecoveryExporter.exportTableIbd(finalIbdFile, table, null, ddl, sql, csv, options, GuiConfig.pageSize());
            }
            @Override protected void done() {
                exportSelectedButton.setEnabled(true);
                try {
                    DropRecoveryExporter.ExportResult result = get();
                    frame.logSuccess("Exported dropped table " + qualifiedTableName(table) + " from: " + result.tableIbd());
                    JOptionPane.showMessageDialog(DropRecoveryDialog.this,
                            "Export complete:\nDDL: " + result.ddlFile() + "\nSQL: " + result.sqlFile() + "\nCSV: " + result.csvFile(),
                            "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    frame.logError("Drop export failed: " + e.getMessage());
                    JOptionPane.showMessageDialog(DropRecoveryDialog.this, "Export failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Exports every analyzed table plus schema dumps into ddl, sql, csv and dump subfolders,
     * collecting counts and warnings instead of stopping at the first failure.
     */
    private void exportAll() {
        if (rows.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please run analysis first.", "No Data", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Select Export Directory");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastExportDir().ifPresent(path -> fc.setCurrentDirectory(path.toFile()));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Path outRoot = fc.getSelectedFile().toPath();
        GuiPrefs.setLastExportDir(outRoot);
        Path ddl = outRoot.resolve("ddl");
        Path sql = outRoot.resolve("sql");
        Path csv = outRoot.resolve("csv");
        Path dump = outRoot.resolve("dump");

        String datadirText = datadirField.getText().trim();
        Path datadirPath = datadirText.isEmpty() ? null : Path.of(datadirText);
        String scanOutText = scanOutputField.getText().trim();
        Path scanOutputPath = scanOutText.isEmpty() ? null : Path.of(scanOutText);
        // Used only to pull extra DDL objects for MySQL 8 dumps; it may be null, in which case
        // exportDdlObjects returns null.
        Path ibdPath = findIbdFile(ibdPathField.getText().trim(), datadirPath);

        exportSelectedButton.setEnabled(false);
        exportAllButton.setEnabled(false);
        analyzeButton.setEnabled(false); // 分析会清空 rows、report 与 ibdataParser
        new SwingWorker<BatchExportStats, Void>() {
            @Override protected BatchExportStats doInBackground() throws IOException {
                int ddlCount = 0;
                int sqlCount = 0;
                int csvCount = 0;
                int dumpFiles = 0;
                int dumpTables = 0;
                int dumpSkipped = 0;
                int tableSkipped = 0;
                List<String> warnings = new ArrayList<>();
                ParserOptions options = buildParserOptions();

                // Schema dumps run once before the per-table loop; MySQL 8 dumps go to dump/ and
                // MariaDB dumps to dump/deleted.
                if (report != null) {
                    // May be null, for an ibdata1 source or when no SDI loads; it is passed on
                    // unchanged.
                    Mysql8DdDdlExporter.DdlObjects ddlObjects = exportDdlObjects(ibdPath);
                    DropRecoveryExporter.SchemaDumpResult dumpResult = DropRecoveryExporter.exportSchemaDumps(
                            report, datadirPath, scanOutputPath, dump, options, GuiConfig.pageSize(), ddlObjects);
                    dumpFiles += dumpResult.schemaFiles();
                    dumpTables += dumpResult.tables();
                    dumpSkipped += dumpResult.skipped();
                    warnings.addAll(dumpResult.skippedDetails());
                } else if (ibdataParser != null) {
                    MariaDbDropRecoveryExporter.SchemaDumpResult dumpResult = MariaDbDropRecoveryExporter.exportDroppedSchemaDumps(
                            ibdataParser, ibdataParser.getDroppedUserTables(), datadirPath, scanOutputPath,
                            dump.resolve("deleted"), options, GuiConfig.pageSize());
                    dumpFiles += dumpResult.schemaFiles();
                    dumpTables += dumpResult.tables();
                    dumpSkipped += dumpResult.skipped();
                    warnings.addAll(dumpResult.skippedDetails());
                }

                // Each row has its own try, so an exception counts that table as skipped with a
                // warning and the loop moves on.
                for (DroppedTableRow row : rows) {
                    try {
                        if (row.source() == SourceKind.MARIADB) {
                            // Guards against a MARIADB row with no loaded dictionary; that row is
                            // counted as skipped rather than passed to the exporter.
                            if (ibdataParser == null) {
                                tableSkipped++;
                                warnings.add("Skipped dropped MariaDB/MySQL5 table "
                                        + describeRow(row) + ": dictionary is no longer loaded.");
                                continue;
                            }
                            // DDL is attempted for every MariaDB row; a null return only leaves
                            // the counter unchanged.
                            if (MariaDbDropRecoveryExporter.exportDroppedDdl(ibdataParser, row.mariaDbTable(), datadirPath, ddl) != null) {
                                ddlCount++;
                            }
                            // Data export needs a place to read pages from, so SQL and CSV are
                            // tried only when a datadir or scan output directory is set.
                            if (datadirPath != null || scanOutputPath != null) {
                                if (MariaDbDropRecoveryExporter.exportDroppedSqlBestEffort(
                                        ibdataParser, row.mariaDbTable(), datadirPath, scanOutputPath, sql, options, GuiConfig.pageSize()) != null) {
                                    sqlCount++;
                                }
                                if (MariaDbDropRecoveryExporter.exportDroppedCsvBestEffort(
                                        ibdataParser, row.mariaDbTable(), datadirPath, scanOutputPath, csv, options, GuiConfig.pageSize()) != null) {
                                    csvCount++;
                                }
                            }
                            continue;
                        }

                        DropRecovery.DroppedTable table = row.mysql8Table();
                        Path exportIbdFile = null;
                        String tableIbdMiss = null;
                        // The lookup exception is kept as text, not rethrown, so it can be added
                        // to the skip reason if no page set is found either.
                        try {
                            exportIbdFile = DropRecoveryExporter.locateTableIbd(table, datadirPath, scanOutputPath);
                        } catch (Exception e) {
                            tableIbdMiss = describeException(e);
                        }
                        DropRecoveryExporter.ExportResult result = null;
                        // A located .ibd file is preferred; the scanned page set is tried only
                        // when no file was found and a scan output directory exists.
                        if (exportIbdFile != null) {
                            result = DropRecoveryExporter.exportTableIbd(
                                    exportIbdFile, table, null, ddl, sql, csv, options, GuiConfig.pageSize());
                        } else if (scanOutputPath != null) {
                            result = DropRecoveryExporter.exportTablePageSet(
                                    table, scanOutputPath, ddl, sql, csv, options, GuiConfig.pageSize());
                        }
                        if (result == null) {
                            tableSkipped++;
                            // Example: no scan output and a lookup that threw "no space 12" gives
                            // the reason "no matching .ibd file found (no space 12)".
                            String reason = scanOutputPath == null
                                    ? "no matching .ibd file found"
                                    : "no matching .ibd file or scanned page set found";
                            if (tableIbdMiss != null) reason += " (" + tableIbdMiss + ")";
                            warnings.add("Skipped dropped MySQL8 table " + qualifiedTableName(table) + ": " + reason + ".");
                            continue;
                        }
                        // Each output kind is counted separately because the exporter can return a
                        // result with some files missing.
                        if (result.ddlFile() != null) ddlCount++;
                        if (result.sqlFile() != null) sqlCount++;
                        if (result.csvFile() != null) csvCount++;
                    } catch (Exception e) {
                        tableSkipped++;
                        warnings.add("Skipped dropped table " + describeRow(row) + ": " + describeException(e));
                    }
                }
                // Warnings are handed back as a new list owned by the stats record.
                return new BatchExportStats(ddlCount, sqlCount, csvCount, dumpFiles, dumpTables, dumpSkipped,
                        tableSkipped, new ArrayList<>(warnings));
            }
            // All three buttons come back on the event thread whether the batch succeeded or
            // threw.
            @Override protected void done() {
                exportSelectedButton.setEnabled(true);
                exportAllButton.setEnabled(true);
                analyzeButton.setEnabled(true);
                try {
                    BatchExportStats stats = get();
                    String msg = "Exported DDL: " + stats.ddlFiles() + " file(s), SQL: " + stats.sqlFiles()
                            + " file(s), CSV: " + stats.csvFiles() + " file(s), schema dumps: "
                            + stats.dumpFiles() + " file(s) / " + stats.dumpTables() + " table(s)";
                    // Skip counts are added to the summary only when non-zero, keeping the message
                    // short for a clean run.
                    if (stats.dumpSkipped() > 0) {
                        msg += "; schema dump skipped/data unavailable " + stats.dumpSkipped();
                    }
                    if (stats.tableSkipped() > 0) {
                        msg += "; table exports skipped " + stats.tableSkipped();
                    }
                    // Each warning is logged on its own line before the summary, so the log lists
                    // every skipped item.
                    for (String warning : stats.warnings()) {
                        frame.logWarning(warning);
                    }
                    frame.logSuccess("Dropped table batch export complete: " + msg);
                    // The output root is appended so the user can see where the files went.
                    JOptionPane.showMessageDialog(DropRecoveryDialog.this,
                            msg + "\n" + outRoot, "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    frame.logError("Drop batch export failed: " + e.getMessage());
                    JOptionPane.showMessageDialog(DropRecoveryDialog.this, "Export failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Exports a MySQL 8 table straight from the scan output's page set when no .ibd file could be
     * located.
     */
    private void exportPageSetTable(DropRecovery.DroppedTable table, Path scanOutputPath,
                                    Path ddlDir, Path sqlDir, Path csvDir) {
        exportSelectedButton.setEnabled(false);
        new SwingWorker<DropRecoveryExporter.ExportResult, Void>() {
            @Override protected DropRecoveryExporter.ExportResult doInBackground() throws IOException {
                return DropRecoveryExporter.exportTablePageSet(
                        table, scanOutputPath, ddlDir, sqlDir, csvDir, buildParserOptions(), GuiConfig.pageSize());
            }
            @Override protected void done() {
                exportSelectedButton.setEnabled(true);
                try {
                    DropRecoveryExporter.ExportResult result = get();
                    // A null result is turned into an exception so it takes the same
                    // log-and-dialog error path as a real failure.
                    if (result == null) {
                        throw new IllegalArgumentException("No matching scanned page set with SDI was found under " + scanOutputPath);
                    }
                    frame.logSuccess("Exported dropped table " + qualifiedTableName(table)
                            + " from scanned page set: " + result.tableIbd());
                    JOptionPane.showMessageDialog(DropRecoveryDialog.this,
                            "Export complete:\nDDL: " + result.ddlFile() + "\nSQL: " + result.sqlFile() + "\nCSV: " + result.csvFile(),
                            "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    frame.logError("Drop page-set export failed: " + e.getMessage());
                    JOptionPane.showMessageDialog(DropRecoveryDialog.this, "Export failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Exports one MariaDB/MySQL 5 table; DDL comes from the loaded dictionary alone, while data
     * needs a datadir or scan output.
     */
    private void exportMariaDbTable(IbdataParser.SysTable table, Path datadirPath, Path scanOutputPath,
                                    Path ddlDir, Path sqlDir, Path csvDir) {
        // The dictionary must still be loaded because every exporter call below reads from it.
        if (ibdataParser == null) {
            JOptionPane.showMessageDialog(this, "MariaDB dictionary is not loaded. Please analyze again.",
                    "No Data", JOptionPane.WARNING_MESSAGE);
            return;
        }
        exportSelectedButton.setEnabled(false);
        // Analyze stays disabled until done, so ibdataParser cannot be nulled while the worker is
        // reading it.
        analyzeButton.setEnabled(false); // 分析会清空 ibdataParser
        new SwingWorker<GuiExportResult, Void>() {
            @Override protected GuiExportResult doInBackground() throws IOException {
                ParserOptions options = buildParserOptions();
                Path ddlFile = MariaDbDropRecoveryExporter.exportDroppedDdl(ibdataParser, table, datadirPath, ddlDir);
                Path sqlFile = null;
                Path csvFile = null;
                // Without a datadir or scan output, SQL and CSV are left null and done explains
                // why.
                if (datadirPath != null || scanOutputPath != null) {
                    sqlFile = MariaDbDropRecoveryExporter.exportDroppedSqlBestEffort(
                            ibdataParser, table, datadirPath, scanOutputPath, sqlDir, options, GuiConfig.pageSize());
                    csvFile = MariaDbDropRecoveryExporter.exportDroppedCsvBestEffort(
                            ibdataParser, table, datadirPath, scanOutputPath, csvDir, options, GuiConfig.pageSize());
                }
                return new GuiExportResult(ddlFile, sqlFile, csvFile);
            }
            @Override protected void done() {
                exportSelectedButton.setEnabled(true);
                analyzeButton.setEnabled(true);
                try {
                    GuiExportResult result = get();
                    frame.logSuccess("Exported dropped MariaDB table " + table.fullName());
                    // Null files are reported with a hint about which fields to fill in, rather
                    // than printed as "null".
                    String sql = result.sqlFile == null
                            ? "SQL: not exported (select datadir or disk scan output to export data)"
                            : "SQL: " + result.sqlFile;
                    String csv = result.csvFile == null
                            ? "CSV: not exported (select datadir or disk scan output to export data)"
                            : "CSV: " + result.csvFile;
                    JOptionPane.showMessageDialog(DropRecoveryDialog.this,
                            "Export complete:\nDDL: " + result.ddlFile + "\n" + sql + "\n" + csv,
                            "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    frame.logError("MariaDB drop export failed: " + e.getMessage());
                    JOptionPane.showMessageDialog(DropRecoveryDialog.this, "Export failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Asks the user for a table's .ibd file and returns null if they cancel. With a datadir and a
     * schema name, the chooser opens in datadir/schemaName when that folder exists. Without them
     * it uses the last browse directory; with a datadir but no existing schema folder it keeps the
     * chooser default.
     */
    private Path chooseTableIbd(DropRecovery.DroppedTable table, Path datadirPath) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Select .ibd for " + qualifiedTableName(table));
        fc.setFileFilter(new FileNameExtensionFilter("InnoDB Data Files (*.ibd)", "ibd"));
        if (datadirPath != null && table.schemaName() != null && !table.schemaName().isBlank()) {
            File schemaDir = datadirPath.resolve(table.schemaName()).toFile();
            if (schemaDir.exists() && schemaDir.isDirectory()) fc.setCurrentDirectory(schemaDir);
        } else {
            GuiPrefs.lastBrowseDir().ifPresent(path -> fc.setCurrentDirectory(path.toFile()));
        }
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
        File selected = fc.getSelectedFile();
        // Remembers the chosen file's folder for later browse dialogs.
        if (selected.getParentFile() != null) GuiPrefs.setLastBrowseDir(selected.getParentFile().toPath());
        return selected.toPath();
    }

    /**
     * Builds "schema.table" for logs and messages, e.g. "shop.orders"; a blank schema becomes
     * "<schemaId=7>.orders".
     */
    static String qualifiedTableName(DropRecovery.DroppedTable table) {
        String schema = table.schemaName();
        if (schema == null || schema.isBlank()) schema = "<schemaId=" + table.schemaId() + ">";
        return schema + "." + table.name();
    }

    /**
     * Gives a readable name for a row of either source and tolerates a null table object, used in
     * skip warnings.
     */
    static String describeRow(DroppedTableRow row) {
        if (row.source() == SourceKind.MARIADB) {
            return row.mariaDbTable() == null ? "<unknown MariaDB/MySQL5 table>" : row.mariaDbTable().fullName();
        }
        return row.mysql8Table() == null ? "<unknown MySQL8 table>" : qualifiedTableName(row.mysql8Table());
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, e.g. a
     * bare NullPointerException becomes "NullPointerException".
     */
    static String describeException(Exception e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    /**
     * Turns any SDI load failure into null; callers treat null as "no SDI" and decide whether that
     * is fatal.
     */
    Sdi loadSdi(PageSource source) {
        try {
            return DropRecoveryExporter.loadSdi(source);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Search order: the typed path if it exists, then datadir/mysql.ibd, datadir/mysql/mysql.ibd
     * and datadir/ibdata1. A typed path that does not exist falls through to the datadir search,
     * and with no datadir the result is null.
     */
    private Path findIbdFile(String ibdPath, Path datadirPath) {
        if (ibdPath != null && !ibdPath.isBlank()) {
            Path p = Path.of(ibdPath);
            if (Files.exists(p)) return p;
        }
        if (datadirPath == null) return null;
        Path direct = datadirPath.resolve("mysql.ibd");
        if (Files.exists(direct)) return direct;
        Path legacy = datadirPath.resolve("mysql").resolve("mysql.ibd");
        if (Files.exists(legacy)) return legacy;
        Path ibdata1 = datadirPath.resolve("ibdata1");
        if (Files.exists(ibdata1)) return ibdata1;
        return null;
    }

    /**
     * Builds fresh options from the current preferences on each call, so preference changes apply
     * to the next export without reopening the dialog.
     */
    ParserOptions buildParserOptions() {
        ParserOptions options = new ParserOptions();
        options.sqlExport = true;
        options.completeInsert = GuiPrefs.exportCompleteInsert();
        options.replace = GuiPrefs.exportUseReplace();
        options.includeDeleted = GuiPrefs.exportIncludeDeleted();
        // The delete mode follows the include-deleted preference: "with" when it is on, an empty
        // string when it is off.
        options.deleteMode = options.includeDeleted ? "with" : "";
        options.limit = GuiPrefs.exportRowLimit();
        return options;
    }

    /**
     * Reads extra MySQL 8 DDL objects for schema dumps; returns null for a missing path, an
     * ibdata1 source, a missing SDI or any error.
     */
    Mysql8DdDdlExporter.DdlObjects exportDdlObjects(Path ibdPath) {
        if (ibdPath == null || ibdPath.getFileName() == null
                || ibdPath.getFileName().toString().equalsIgnoreCase("ibdata1")) {
            return null;
        }
        try (DropRecoveryExporter.PageSourceHandle handle = DropRecoveryExporter.openPageSource(ibdPath, GuiConfig.pageSize())) {
            Sdi sdi = loadSdi(handle.source());
            if (sdi == null) return null;
            return Mysql8DdDdlExporter.export(handle.source(), sdi, "only");
        } catch (Exception e) {
            // Called from the batch worker thread, so the warning is posted to the event thread
            // before touching the frame's log.
            SwingUtilities.invokeLater(() -> frame.logWarning("Skipping dropped MySQL 8 extra DDL: " + e.getMessage()));
            return null;
        }
    }
}
