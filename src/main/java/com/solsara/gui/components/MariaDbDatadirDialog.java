/*
 * Runs a modal recovery dialog for a MariaDB/MySQL5 datadir. It parses the datadir's ibdata1 on a
 * background worker, lists the active tables with their data, .frm and column status, and then
 * exports DDL, per-table SQL data, per-table CSV or per-schema dumps on a second worker. The
 * fields datadirPath, pageSetRoot, ibdataParser and tableEntries hold the state of the last
 * analysis, and every export reads them, so an analysis must succeed before any export runs. An
 * optional page set root lets tables with no .ibd file take their rows from scanned page files.
 * Per-table failures become warnings and skip counts instead of stopping the whole export.
 */
package com.solsara.gui.components;

import com.solsara.core.frm.FrmViewParser;
import com.solsara.core.frm.TrgParser;
import com.solsara.core.ibdata.IbdataParser;
import com.solsara.core.parser.ParserOptions;
import com.solsara.core.recovery.MariaDbDatadirRecovery;
import com.solsara.core.recovery.MariaDbDropRecoveryExporter;
import com.solsara.core.recovery.Mysql5SystemDdlExporter;
import com.solsara.core.recovery.Mysql8DdDdlExporter;
import com.solsara.core.sql.DdlBuilder;
import com.solsara.core.table.Table;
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
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class MariaDbDatadirDialog extends JDialog {

    /**
     * Owning window; all log output from analysis and export goes through it.
     */
    final MainFrame frame;
    private final JTextField datadirField;
    private final JTextField pageSetRootField;
    private final JTable table;
    final DefaultTableModel tableModel;
    final JLabel statusLabel;
    final JProgressBar progressBar;
    final JButton analyzeButton;
    private final JButton ddlButton;
    private final JButton dataButton;
    private final JButton csvButton;
    private final JButton dumpButton;

    /**
     * Datadir of the last analysis; it is set before that analysis runs, so it can be non-null
     * even when the analysis failed.
     */
    private Path datadirPath;
    /**
     * Null means no scanned page set is consulted; analyze and export both overwrite it from the
     * text field.
     */
    private Path pageSetRoot;
    /**
     * Null until an analysis succeeds and reset to null when a new one starts, which makes export
     * refuse to run until it finishes.
     */
    IbdataParser ibdataParser;
    /**
     * Replaced with a fresh list rather than cleared; its order matches the model rows added in
     * analyze.
     */
    List<MariaDbDatadirRecovery.TableEntry> tableEntries = new ArrayList<>();

    /**
     * Only DDL skips the row-limit prompt in export.
     */
    enum ExportKind {
        DDL, SQL, CSV, DUMP
    }

    /**
     * For per-table exports files and tables are the same count; for DUMP, files is the number of
     * schema files and tables is the number of tables written into them.
     */
    record ExportStats(int files,
                       int tables,
                       int skipped,
                       List<String> warnings) {}

    /**
     * Carries a table's data source from the first pass of exportSchemaDump into the second, so it
     * is resolved only once per table.
     */
    record DumpTable(MariaDbDatadirRecovery.TableEntry entry,
                     MariaDbDatadirRecovery.ActiveDataSource dataSource,
                     Table table) {}

    /**
     * Opens with an empty datadir field.
     */
    public MariaDbDatadirDialog(MainFrame frame) {
        this(frame, null);
    }

    /**
     * A non-null initialDatadir only pre-fills the field; analysis still waits for the Analyze
     * button.
     */
    public MariaDbDatadirDialog(MainFrame frame, Path initialDatadir) {
        super(frame, "MariaDB/MySQL5 Datadir Recovery", true);
        this.frame = frame;
        setLayout(new BorderLayout(10, 10));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        JPanel inputPanel = new JPanel(new GridBagLayout());
        inputPanel.setBorder(BorderFactory.createTitledBorder("Datadir"));
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5, 5, 5, 5);
        gc.fill = GridBagConstraints.HORIZONTAL;

        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 0;
        inputPanel.add(new JLabel("Datadir:"), gc);
        gc.gridx = 1;
        gc.weightx = 1.0;
        datadirField = new JTextField(48);
        if (initialDatadir != null) {
            datadirField.setText(initialDatadir.toString());
        }
        inputPanel.add(datadirField, gc);
        gc.gridx = 2;
        gc.weightx = 0;
        JButton browseDatadirButton = Theme.createSecondaryButton("Browse...");
        browseDatadirButton.addActionListener(e -> chooseDatadir());
        inputPanel.add(browseDatadirButton, gc);

        gc.gridx = 0;
        gc.gridy = 1;
        gc.weightx = 0;
        inputPanel.add(new JLabel("Page Set Root:"), gc);
        gc.gridx = 1;
        gc.weightx = 1.0;
        pageSetRootField = new JTextField(48);
        inputPanel.add(pageSetRootField, gc);
        gc.gridx = 2;
        gc.weightx = 0;
        JButton browsePageSetButton = Theme.createSecondaryButton("Browse...");
        browsePageSetButton.addActionListener(e -> choosePageSetRoot());
        inputPanel.add(browsePageSetButton, gc);

        // The column order here must match the Object[] built in analyze's done(); the override
        // keeps every cell read-only.
        tableModel = new DefaultTableModel(
                new String[]{"Schema", "Table", "Data", ".frm", "Columns", "Path"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(tableModel);
        table.setFillsViewportHeight(true);
        // Sorting changes only the view order; exports walk tableEntries in full, regardless of
        // selection or sort.
        table.setAutoCreateRowSorter(true);
        // Indexes 0 to 5 assume the six columns declared above.
        table.getColumnModel().getColumn(0).setPreferredWidth(110);
        table.getColumnModel().getColumn(1).setPreferredWidth(180);
        table.getColumnModel().getColumn(2).setPreferredWidth(70);
        table.getColumnModel().getColumn(3).setPreferredWidth(70);
        table.getColumnModel().getColumn(4).setPreferredWidth(90);
        table.getColumnModel().getColumn(5).setPreferredWidth(360);
        JScrollPane tableScrollPane = new JScrollPane(table);
        tableScrollPane.setPreferredSize(new Dimension(900, 420));

        statusLabel = new JLabel("Select a datadir containing ibdata1");
        statusLabel.setForeground(Theme.mutedColor);
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        analyzeButton = Theme.createPrimaryButton("Analyze");
        analyzeButton.setIcon(Icons.scan());
        analyzeButton.addActionListener(e -> analyze());

        ddlButton = Theme.createSecondaryButton("Export DDL...");
        ddlButton.setIcon(Icons.ddl());
        ddlButton.addActionListener(e -> export(ExportKind.DDL));

        dataButton = Theme.createSecondaryButton("Export Data...");
        dataButton.setIcon(Icons.export());
        dataButton.addActionListener(e -> export(ExportKind.SQL));

        csvButton = Theme.createSecondaryButton("Export CSV...");
        csvButton.setIcon(Icons.export());
        csvButton.addActionListener(e -> export(ExportKind.CSV));

        dumpButton = Theme.createSecondaryButton("Export Schema Dump...");
        dumpButton.setIcon(Icons.export());
        dumpButton.addActionListener(e -> export(ExportKind.DUMP));

        JButton closeButton = Theme.createSecondaryButton("Close");
        closeButton.addActionListener(e -> dispose());

        buttonPanel.add(analyzeButton);
        buttonPanel.add(ddlButton);
        buttonPanel.add(dataButton);
        buttonPanel.add(csvButton);
        buttonPanel.add(dumpButton);
        buttonPanel.add(closeButton);
        // Exports stay disabled until an analysis finds at least one table.
        setExportEnabled(false);

        JPanel statusPanel = new JPanel(new BorderLayout(8, 8));
        statusPanel.add(statusLabel, BorderLayout.WEST);
        statusPanel.add(progressBar, BorderLayout.CENTER);
        statusPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(inputPanel, BorderLayout.NORTH);
        add(tableScrollPane, BorderLayout.CENTER);
        add(statusPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(frame);
    }

    /**
     * Starts in the last browse directory and stores the new choice; cancelling leaves the field
     * unchanged.
     */
    private void chooseDatadir() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select MariaDB/MySQL5 Datadir");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastBrowseDir().ifPresent(dir -> chooser.setCurrentDirectory(dir.toFile()));
        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selected = chooser.getSelectedFile();
            datadirField.setText(selected.getAbsolutePath());
            GuiPrefs.setLastBrowseDir(selected.toPath());
        }
    }

    /**
     * Shares the lastDiskOutDir preference with validatePageSetRoot, which also writes it.
     */
    private void choosePageSetRoot() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Scanned Page Root");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastDiskOutDir().ifPresent(dir -> chooser.setCurrentDirectory(dir.toFile()));
        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selected = chooser.getSelectedFile();
            pageSetRootField.setText(selected.getAbsolutePath());
            GuiPrefs.setLastDiskOutDir(selected.toPath());
        }
    }

    /**
     * Validates the inputs, clears the previous results, then parses on a SwingWorker and fills
     * the table in done() on the event thread.
     */
    private void analyze() {
        Path datadir = validateDatadir();
        if (datadir == null) {
            return;
        }
        // A null result with a non-blank field means the path was invalid and a message was
        // already shown; a null result with a blank field just means no page set.
        Path newPageSetRoot = validatePageSetRoot();
        if (newPageSetRoot == null && !pageSetRootField.getText().trim().isBlank()) {
            return;
        }

        // Clearing the buttons, rows, entries and parser before the worker starts means nothing
        // from an earlier run can be exported if this one fails.
        analyzeButton.setEnabled(false);
        setExportEnabled(false);
        tableModel.setRowCount(0);
        tableEntries = new ArrayList<>();
        ibdataParser = null;
        datadirPath = datadir;
        pageSetRoot = newPageSetRoot;
        progressBar.setIndeterminate(true);
        statusLabel.setText("Parsing ibdata1...");

        // The parser is held in the worker, not written to the dialog field, so it is published
        // only after get() succeeds.
        new SwingWorker<List<MariaDbDatadirRecovery.TableEntry>, Void>() {
            private IbdataParser parser;

            @Override
            protected List<MariaDbDatadirRecovery.TableEntry> doInBackground() throws IOException {
                // Runs off the event thread; any IOException surfaces from get() in done().
                parser = MariaDbDatadirRecovery.parseDatadir(datadir, GuiConfig.pageSize(), false);
                return MariaDbDatadirRecovery.activeTableEntries(datadir, parser);
            }

            @Override
            protected void done() {
                // Re-enabled on both success and failure; the export buttons are only re-enabled
                // by setExportEnabled below on success.
                analyzeButton.setEnabled(true);
                progressBar.setIndeterminate(false);
                try {
                    tableEntries = get();
                    ibdataParser = parser;
                    int missingData = 0;
                    int pageSetData = 0;
                    int missingFrm = 0;
                    for (MariaDbDatadirRecovery.TableEntry entry : tableEntries) {
                        // A table with no existing data paths counts as missing .ibd even when a
                        // scanned page set covers it; for example, status "SCAN (3)" adds one to
                        // both missingData and pageSetData.
                        List<Path> dataPaths = MariaDbDatadirRecovery.existingTableDataPaths(datadir, entry.sysTable());
                        String dataStatus = tableStatus(entry, dataPaths);
                        if (dataPaths.isEmpty()) {
                            missingData++;
                            if (dataStatus.startsWith("SCAN")) {
                                pageSetData++;
                            }
                        }
                        if (!MariaDbDatadirRecovery.exists(entry.frmPath())) {
                            missingFrm++;
                        }
                        // Columns shows parsed against declared counts, e.g. "5/7" when two of
                        // seven columns were not parsed.
                        tableModel.addRow(new Object[]{
                                entry.sysTable().schemaName(),
                                MariaDbDatadirRecovery.logicalTableName(entry.sysTable().tableName()),
                                dataStatus,
                                MariaDbDatadirRecovery.status(entry.frmPath()),
                                entry.parsedColumns() + "/" + entry.sysTable().nCols(),
                                entry.ibdPath().toString()
                        });
                    }
                    // An empty result keeps exports disabled, and export also refuses it.
                    setExportEnabled(!tableEntries.isEmpty());
                    String status = "Found " + tableEntries.size() + " table(s)";
                    // Example: 10 tables with 2 missing .ibd files, 1 of them covered by a page
                    // set, and no missing .frm gives "Found 10 table(s) (2 missing .ibd, 1 page
                    // set, 0 missing .frm)".
                    if (missingData > 0 || missingFrm > 0) {
                        status += " (" + missingData + " missing .ibd";
                        if (pageSetData > 0) {
                            status += ", " + pageSetData + " page set";
                        }
                        status += ", " + missingFrm + " missing .frm)";
                    }
                    statusLabel.setText(status);
                    frame.logSuccess("MariaDB/MySQL5 datadir analyzed: " + status);
                } catch (Exception e) {
                    statusLabel.setText("Analysis failed");
                    frame.logError("MariaDB/MySQL5 datadir analysis failed: " + e.getMessage());
                    JOptionPane.showMessageDialog(MariaDbDatadirDialog.this,
                            "Analysis failed:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Needs a finished analysis, then re-reads the page set root so a path typed after analysis
     * applies to this export; the Data column in the table is not recomputed.
     */
    private void export(ExportKind kind) {
        if (ibdataParser == null || datadirPath == null || tableEntries.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Run analysis first.", "No Data", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Path newPageSetRoot = validatePageSetRoot();
        if (newPageSetRoot == null && !pageSetRootField.getText().trim().isBlank()) {
            return;
        }
        pageSetRoot = newPageSetRoot;

        // Cancelling the chooser or the row-limit prompt returns before setBusy, so the UI is
        // never left busy.
        Path outDir = chooseExportDir(kind);
        if (outDir == null) {
            return;
        }

        // DDL writes no rows, so its limit stays 0 and the prompt is skipped.
        long limit = 0;
        if (kind == ExportKind.SQL || kind == ExportKind.CSV || kind == ExportKind.DUMP) {
            Long result = promptRowLimit();
            if (result == null) {
                return;
            }
            limit = result;
        }

        // Copied to a final local so the anonymous worker can capture it.
        long rowLimit = limit;
        setBusy(true, "Exporting...");
        new SwingWorker<ExportStats, Void>() {
            @Override
            protected ExportStats doInBackground() throws IOException {
                // The output directory is created on the worker thread, before any exporter
                // resolves paths inside it.
                Files.createDirectories(outDir);
                return switch (kind) {
                    case DDL -> exportDdl(outDir);
                    case SQL -> exportSqlData(outDir, rowLimit);
                    case CSV -> exportCsv(outDir, rowLimit);
                    case DUMP -> exportSchemaDump(outDir, rowLimit);
                };
            }

            @Override
            protected void done() {
                // setBusy(false) re-enables exports only while a parser and entries are still
                // present.
                setBusy(false, "Ready");
                try {
                    ExportStats stats = get();
                    // Example: 8 files, 8 tables and 2 skipped give "Exported 8 file(s), 8
                    // table(s); skipped 2".
                    String message = "Exported " + stats.files + " file(s), " + stats.tables + " table(s)";
                    if (stats.skipped > 0) {
                        message += "; skipped " + stats.skipped;
                    }
                    statusLabel.setText(message);
                    logWarnings(stats.warnings);
                    frame.logSuccess("MariaDB/MySQL5 export complete: " + message + " to " + outDir);
                    JOptionPane.showMessageDialog(MariaDbDatadirDialog.this,
                            message + "\n" + outDir, "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    statusLabel.setText("Export failed");
                    frame.logError("MariaDB/MySQL5 export failed: " + e.getMessage());
                    JOptionPane.showMessageDialog(MariaDbDatadirDialog.this,
                            "Export failed:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Asks MariaDbDatadirRecovery to write each table's DDL into outDir; one table's exception
     * adds a warning and moves on to the next table.
     */
    ExportStats exportDdl(Path outDir) {
        int files = 0;
        int skipped = 0;
        List<String> warnings = new ArrayList<>();
        for (MariaDbDatadirRecovery.TableEntry entry : tableEntries) {
            try {
                MariaDbDatadirRecovery.exportDdl(datadirPath, ibdataParser, entry.sysTable(), outDir);
                files++;
            } catch (Exception e) {
                skipped++;
                warnings.add("Skipped DDL export for " + entry.sysTable().fullName()
                        + ": " + errorMessage(e));
            }
        }
        return new ExportStats(files, files, skipped, warnings);
    }

    /**
     * Writes one .sql file per table that has data, under a folder named by schemaOrUnknown;
     * tables without a data source are skipped before requireTable is checked.
     */
    ExportStats exportSqlData(Path outDir, long limit) {
        int files = 0;
        int skipped = 0;
        List<String> warnings = new ArrayList<>();
        // The options are built once, so every table shares the same row limit and insert
        // preferences.
        ParserOptions options = buildParserOptions(limit);
        for (MariaDbDatadirRecovery.TableEntry entry : tableEntries) {
            try {
                Table table = MariaDbDatadirRecovery.buildTable(datadirPath, ibdataParser, entry.sysTable());
                MariaDbDatadirRecovery.ActiveDataSource dataSource = resolveDataSource(entry);
                if (!dataSource.hasData()) {
                    skipped++;
                    warnings.add("Skipped SQL export for " + entry.sysTable().fullName()
                            + ": no .ibd file and no matching scanned page set was found.");
                    continue;
                }
                MariaDbDatadirRecovery.requireTable(table, entry.sysTable());
                logPageSetUsage(entry, dataSource);
                Path sqlPath = outDir.resolve(MariaDbDatadirRecovery.schemaOrUnknown(table.schemaName))
                        .resolve(MariaDbDatadirRecovery.safeFileName(table.tableName) + ".sql");
                // Each table may belong to a different schema folder, so the parent is created per
                // file.
                Files.createDirectories(sqlPath.getParent());
                // CREATE with TRUNCATE_EXISTING overwrites a file left by an earlier export of the
                // same table.
                try (Writer writer = Files.newBufferedWriter(sqlPath, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    // The preamble, data and footer go in that order; an exception partway through
                    // leaves the partial file on disk and counts the table as skipped.
                    writer.write(DdlBuilder.buildImportPreamble(table));
                    MariaDbDatadirRecovery.writeSqlData(dataSource, table, options, GuiConfig.pageSize(), writer);
                    writer.write(DdlBuilder.buildImportFooter());
                }
                files++;
            } catch (Exception e) {
                skipped++;
                warnings.add("Skipped SQL export for " + entry.sysTable().fullName()
                        + ": " + errorMessage(e));
            }
        }
        return new ExportStats(files, files, skipped, warnings);
    }

    /**
     * Same flow as exportSqlData, but the output is .csv with no import preamble or footer.
     */
    ExportStats exportCsv(Path outDir, long limit) {
        int files = 0;
        int skipped = 0;
        List<String> warnings = new ArrayList<>();
        ParserOptions options = buildParserOptions(limit);
        for (MariaDbDatadirRecovery.TableEntry entry : tableEntries) {
            try {
                Table table = MariaDbDatadirRecovery.buildTable(datadirPath, ibdataParser, entry.sysTable());
                MariaDbDatadirRecovery.ActiveDataSource dataSource = resolveDataSource(entry);
                if (!dataSource.hasData()) {
                    skipped++;
                    warnings.add("Skipped CSV export for " + entry.sysTable().fullName()
                            + ": no .ibd file and no matching scanned page set was found.");
                    continue;
                }
                MariaDbDatadirRecovery.requireTable(table, entry.sysTable());
                logPageSetUsage(entry, dataSource);
                Path csvPath = outDir.resolve(MariaDbDatadirRecovery.schemaOrUnknown(table.schemaName))
                        .resolve(MariaDbDatadirRecovery.safeFileName(table.tableName) + ".csv");
                Files.createDirectories(csvPath.getParent());
                try (Writer writer = Files.newBufferedWriter(csvPath, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    MariaDbDatadirRecovery.writeCsvData(dataSource, table, options, GuiConfig.pageSize(), writer);
                }
                files++;
            } catch (Exception e) {
                skipped++;
                warnings.add("Skipped CSV export for " + entry.sysTable().fullName()
                        + ": " + errorMessage(e));
            }
        }
        return new ExportStats(files, files, skipped, warnings);
    }

    /**
     * Builds one .sql file per schema in two passes. The first pass builds each table, resolves
     * its data source and groups it by schema; the second writes each schema's file. Write errors
     * in the second pass are not caught per schema, so they end the export, and files already
     * written stay.
     */
    ExportStats exportSchemaDump(Path outDir, long limit) throws IOException {
        // LinkedHashMap keeps schemas in the order their first table appears in tableEntries.
        Map<String, List<DumpTable>> bySchema = new LinkedHashMap<>();
        int skipped = 0;
        List<String> warnings = new ArrayList<>();
        for (MariaDbDatadirRecovery.TableEntry entry : tableEntries) {
            try {
                Table table = MariaDbDatadirRecovery.buildTable(datadirPath, ibdataParser, entry.sysTable());
                // requireTable runs before the data check, so a table without data is still dumped
                // with its structure; it is both kept and counted in skipped.
                MariaDbDatadirRecovery.requireTable(table, entry.sysTable());
                MariaDbDatadirRecovery.ActiveDataSource dataSource = resolveDataSource(entry);
                if (!dataSource.hasData()) {
                    skipped++;
                    warnings.add("Data unavailable in schema dump for " + entry.sysTable().fullName()
                            + ": no .ibd file and no matching scanned page set was found.");
                }
                logPageSetUsage(entry, dataSource);
                bySchema.computeIfAbsent(MariaDbDatadirRecovery.schemaOrUnknown(table.schemaName),
                                ignored -> new ArrayList<>())
                        .add(new DumpTable(entry, dataSource, table));
            } catch (Exception e) {
                skipped++;
                warnings.add("Skipped schema dump entry for " + entry.sysTable().fullName()
                        + ": " + errorMessage(e));
            }
        }

        ParserOptions options = buildParserOptions(limit);
        // System DDL is read once for all schemas; if it throws, the export fails before any
        // schema file is opened.
        Mysql8DdDdlExporter.DdlObjects routineObjects = Mysql5SystemDdlExporter.export(datadirPath);
        int totalTables = 0;
        for (Map.Entry<String, List<DumpTable>> entry : bySchema.entrySet()) {
            String schema = entry.getKey();
            // Schema files go straight into outDir, whose existence export already ensured, so no
            // subfolder creation is needed.
            try (Writer writer = Files.newBufferedWriter(outDir.resolve(
                            MariaDbDatadirRecovery.safeFileName(schema) + ".sql"),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                writer.write(DdlBuilder.buildImportPreamble(schema));
                for (DumpTable table : entry.getValue()) {
                    // Sections are written in a fixed order: table structures, routines, views,
                    // data, triggers, events. Views and data therefore follow the CREATE TABLE
                    // statements, and triggers are defined only after the data rows are inserted.
                    writer.write("\n-- Table structure for `");
                    writer.write(schema);
                    writer.write("`.`");
                    writer.write(table.table().tableName);
                    writer.write("`\n");
                    writer.write(DdlBuilder.buildCreateTable(table.table()));
                    writer.write("\n");
                }
                String routines = Mysql5SystemDdlExporter.routinesSqlForSchema(routineObjects, schema);
                if (!routines.isBlank()) {
                    writer.write("\n-- Routines DDL for `");
                    writer.write(schema);
                    writer.write("`\n");
                    writer.write(routines);
                }
                for (FrmViewParser.FrmView view : MariaDbDatadirRecovery.findViewFrms(datadirPath, schema)) {
                    writer.write("\n-- View structure for `");
                    writer.write(schema);
                    writer.write("`.`");
                    writer.write(view.name());
                    writer.write("`\n");
                    writer.write(view.toDdl(true));
                    writer.write("\n");
                }
                for (DumpTable table : entry.getValue()) {
                    writer.write("\n-- Data for `");
                    writer.write(schema);
                    writer.write("`.`");
                    writer.write(table.table().tableName);
                    writer.write("`\n");
                    // Tables kept without a data source get a comment line in place of rows, so
                    // their structure still imports.
                    if (table.dataSource().hasData()) {
                        MariaDbDatadirRecovery.writeSqlData(table.dataSource(), table.table(), options,
                                GuiConfig.pageSize(), writer);
                    } else {
                        writer.write("-- Data unavailable: .ibd missing and no matching scanned page set was found.\n");
                    }
                }
                for (TrgParser.TriggerFile trigger : MariaDbDatadirRecovery.findTriggerFiles(datadirPath, schema)) {
                    writer.write("\n-- Triggers for `");
                    writer.write(schema);
                    writer.write("`.`");
                    writer.write(trigger.tableName());
                    writer.write("`\n");
                    writer.write(trigger.toDdl());
                }
                String events = Mysql5SystemDdlExporter.eventsSqlForSchema(routineObjects, schema);
                if (!events.isBlank()) {
                    writer.write("\n-- Events DDL for `");
                    writer.write(schema);
                    writer.write("`\n");
                    writer.write(events);
                }
                writer.write(DdlBuilder.buildImportFooter());
            }
            // Counts every grouped table, including those written without data.
            totalTables += entry.getValue().size();
        }
        return new ExportStats(bySchema.size(), totalTables, skipped, warnings);
    }

    /**
     * Called from done() on the event thread, after the worker finishes.
     */
    void logWarnings(List<String> warnings) {
        for (String warning : warnings) {
            frame.logWarning(warning);
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, e.g. a
     * bare NullPointerException gives "NullPointerException".
     */
    private static String errorMessage(Exception e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    /**
     * Reads the export preferences on every call, so changes made between exports apply to the
     * next one; deleteMode is "with" only when deleted rows are included.
     */
    private ParserOptions buildParserOptions(long limit) {
        ParserOptions options = new ParserOptions();
        options.sqlExport = true;
        options.completeInsert = GuiPrefs.exportCompleteInsert();
        options.replace = GuiPrefs.exportUseReplace();
        options.includeDeleted = GuiPrefs.exportIncludeDeleted();
        options.deleteMode = options.includeDeleted ? "with" : "";
        // 0 means no limit, as stated in promptRowLimit's prompt.
        options.limit = limit;
        return options;
    }

    /**
     * Uses the current pageSetRoot, which export may have just replaced.
     */
    private MariaDbDatadirRecovery.ActiveDataSource resolveDataSource(MariaDbDatadirRecovery.TableEntry entry)
            throws IOException {
        return MariaDbDatadirRecovery.resolveActiveDataSource(datadirPath, ibdataParser, entry.sysTable(),
                pageSetRoot, GuiConfig.pageSize());
    }

    private void logPageSetUsage(MariaDbDatadirRecovery.TableEntry entry,
                                 MariaDbDatadirRecovery.ActiveDataSource dataSource) {
        // With no page set in use, nothing is logged.
        if (dataSource != null && dataSource.isPageSet()) {
            frame.log("Using scanned page set for " + entry.sysTable().fullName()
                    + ": " + dataSource.pageSetDir());
        }
    }

    /**
     * One data path gives "OK" and three give "OK (3)"; with none, it gives the scan status, or
     * "MISSING" when scanStatus returns null.
     */
    String tableStatus(MariaDbDatadirRecovery.TableEntry entry, List<Path> existingDataPaths) {
        if (!existingDataPaths.isEmpty()) {
            int count = existingDataPaths.size();
            return count == 1 ? "OK" : "OK (" + count + ")";
        }
        String scanStatus = scanStatus(entry.sysTable());
        return scanStatus != null ? scanStatus : "MISSING";
    }

    // Reports scanned page files under the page set root for a table, or null if none match.
    private String scanStatus(IbdataParser.SysTable table) {
        // Without a parsed ibdata or a page set root there is nothing to match against.
        if (ibdataParser == null || pageSetRoot == null) {
            return null;
        }
        // Any failure while locating or listing pages is reported as no match, so the Data column
        // shows MISSING instead of the analysis failing.
        try {
            // A table without a clustered index id is reported as unmatched before the page set
            // directory is searched.
            if (MariaDbDropRecoveryExporter.clusteredIndexId(ibdataParser, table) == null) {
                return null;
            }
            Path pageSetDir = MariaDbDropRecoveryExporter.locateScannedSpaceDir(pageSetRoot, table.spaceId());
            if (pageSetDir == null) {
                return null;
            }
            int pageFiles = MariaDbDropRecoveryExporter.listPageFiles(pageSetDir).size();
            // An empty page directory counts as no match.
            if (pageFiles <= 0) {
                return null;
            }
            // One page file gives "SCAN" and four give "SCAN (4)"; the "SCAN" prefix is what
            // analyze counts as page set data.
            return pageFiles == 1 ? "SCAN" : "SCAN (" + pageFiles + ")";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null only when the prompt is cancelled; otherwise it returns a non-negative limit
     * and stores it as the new default.
     */
    private Long promptRowLimit() {
        int defaultLimit = GuiPrefs.exportRowLimit();
        String value = JOptionPane.showInputDialog(this, "Row limit per table (0 = no limit):",
                defaultLimit > 0 ? Integer.toString(defaultLimit) : "1000");
        if (value == null) {
            return null;
        }
        try {
            // Example: "-5" becomes 0 (no limit), while 5000000000 is returned as is but stored
            // capped at Integer.MAX_VALUE.
            long limit = Long.parseLong(value.trim());
            if (limit < 0) {
                limit = 0;
            }
            GuiPrefs.setExportRowLimit((int) Math.min(limit, Integer.MAX_VALUE));
            return limit;
        } catch (NumberFormatException e) {
            GuiPrefs.setExportRowLimit(1000);
            return 1000L;
        }
    }

    /**
     * The title depends on the export kind; the choice is stored as the next default export
     * directory.
     */
    private Path chooseExportDir(ExportKind kind) {
        JFileChooser chooser = new JFileChooser();
        String title = switch (kind) {
            case DDL -> "Select Export Directory for DDL";
            case SQL -> "Select Export Directory for Data";
            case CSV -> "Select Export Directory for CSV";
            case DUMP -> "Select Export Directory for Schema Dumps";
        };
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastExportDir().ifPresent(dir -> chooser.setCurrentDirectory(dir.toFile()));
        // A save dialog is used so a directory that does not exist yet can be named; export
        // creates it.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        Path exportDir = chooser.getSelectedFile().toPath();
        GuiPrefs.setLastExportDir(exportDir);
        return exportDir;
    }

    /**
     * Each failure shows its own message and returns null; analyze aborts on null without further
     * notice.
     */
    private Path validateDatadir() {
        String value = datadirField.getText().trim();
        if (value.isBlank()) {
            JOptionPane.showMessageDialog(this, "Please select a datadir.", "No Datadir", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        Path dir = Path.of(value);
        if (!Files.isDirectory(dir)) {
            JOptionPane.showMessageDialog(this, "Datadir is not a directory:\n" + dir, "Invalid Datadir", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // ibdataPath may return null, which is handled the same as a missing file.
        Path ibdata = MariaDbDatadirRecovery.ibdataPath(dir);
        if (ibdata == null || !Files.exists(ibdata)) {
            JOptionPane.showMessageDialog(this, "ibdata1 not found in:\n" + dir, "Invalid Datadir", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return dir;
    }

    /**
     * A blank field returns null silently, and an invalid path returns null after an error dialog;
     * callers tell the two apart by checking the field text. A valid path is also stored as the
     * page set browse default.
     */
    private Path validatePageSetRoot() {
        String value = pageSetRootField.getText().trim();
        if (value.isBlank()) {
            return null;
        }
        Path dir = Path.of(value);
        if (!Files.isDirectory(dir)) {
            JOptionPane.showMessageDialog(this, "Page set root is not a directory:\n" + dir,
                    "Invalid Page Set Root", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        GuiPrefs.setLastDiskOutDir(dir);
        return dir;
    }

    /**
     * Covers only the four export buttons; Analyze is controlled separately.
     */
    void setExportEnabled(boolean enabled) {
        ddlButton.setEnabled(enabled);
        dataButton.setEnabled(enabled);
        csvButton.setEnabled(enabled);
        dumpButton.setEnabled(enabled);
    }

    /**
     * When busy is false, exports come back only if an analysis produced a parser and at least one
     * table.
     */
    void setBusy(boolean busy, String status) {
        analyzeButton.setEnabled(!busy);
        setExportEnabled(!busy && ibdataParser != null && !tableEntries.isEmpty());
        progressBar.setIndeterminate(busy);
        statusLabel.setText(status);
    }
}
