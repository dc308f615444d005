package com.solsara.gui.components;

import com.solsara.core.frm.FrmParser;
import com.solsara.core.frm.FrmTable;
import com.solsara.core.frm.FrmViewParser;
import com.solsara.core.myisam.MyIsamDataParser;
import com.solsara.core.page.Fsp;
import com.solsara.core.page.PageMapSource;
import com.solsara.core.page.PageReader;
import com.solsara.core.page.PageSource;
import com.solsara.core.parser.CsvExporter;
import com.solsara.core.parser.ParserOptions;
import com.solsara.core.parser.SqlExporter;
import com.solsara.core.sdi.Sdi;
import com.solsara.core.sdi.SdiParser;
import com.solsara.core.sdi.SdiTable;
import com.solsara.core.sql.DdlBuilder;
import com.solsara.core.table.Table;
import com.solsara.core.table.TableFromFrm;
import com.solsara.core.table.TableFromSdi;
import com.solsara.gui.GuiConfig;
import com.solsara.gui.GuiPrefs;
import com.solsara.gui.Icons;
import com.solsara.gui.MainFrame;
import com.solsara.gui.Theme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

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
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Dictionary Mode dialog - scan directories for SDI objects and FRM-backed
 * objects, then export them as DDL, SQL data, CSV or per-schema dumps.
 */
public class DictModeDialog extends JDialog {

    final MainFrame mainFrame;
    final Path scanDirectory;
    private final JTable resultTable;
    final DefaultTableModel tableModel;
    final JLabel statusLabel;
    final JProgressBar progressBar;
    final JButton scanButton;
    final JButton exportDdlButton;
    final JButton exportDataButton;
    final JButton exportCsvButton;
    final JButton exportDumpButton;

    List<ScanResult> scanResults = new ArrayList<>();

    enum SourceKind {
        SDI_IBD("SDI"),
        PAGE_SET("Page Set"),
        FRM_IBD("FRM + IBD"),
        FRM_MYD("FRM + MYD"),
        FRM_ONLY("FRM only"),
        FRM_VIEW("FRM VIEW");

        private final String label;

        SourceKind(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }

        boolean isFrmBased() {
            return this == FRM_IBD || this == FRM_MYD || this == FRM_ONLY;
        }
    }

    record ScanResult(String schema, String table, Path path, Path frmPath,
                      SourceKind kind, long mysqlVersionId, String rowFormat, String engine) {
    }

    public DictModeDialog(MainFrame parent, Path scanDirectory) {
        this(parent, scanDirectory, false);
    }

    public DictModeDialog(MainFrame parent, Path scanDirectory, boolean autoScan) {
        super(parent, "Dictionary Mode - Scan Directory", true);
        this.mainFrame = parent;
        this.scanDirectory = scanDirectory;

        setLayout(new BorderLayout(10, 10));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        JPanel topPanel = new JPanel(new BorderLayout());
        JLabel dirLabel = new JLabel("Scan: " + scanDirectory.toString());
        dirLabel.setFont(dirLabel.getFont().deriveFont(Font.BOLD, 14f));
        topPanel.add(dirLabel, BorderLayout.NORTH);

        statusLabel = new JLabel("Click 'Scan' to start");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        topPanel.add(statusLabel, BorderLayout.SOUTH);

        String[] columns = {"Schema", "Table", "Source Path", "MySQL Version", "Row Format"};
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        resultTable = new JTable(tableModel);
        resultTable.setFillsViewportHeight(true);
        resultTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        resultTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        resultTable.getColumnModel().getColumn(2).setPreferredWidth(300);
        resultTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        resultTable.getColumnModel().getColumn(4).setPreferredWidth(80);

        JScrollPane scrollPane = new JScrollPane(resultTable);
        scrollPane.setPreferredSize(new Dimension(800, 400));

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        scanButton = Theme.createPrimaryButton("Scan");
        scanButton.setIcon(Icons.scan());
        scanButton.addActionListener(e -> startScan());
        exportDdlButton = Theme.createSecondaryButton("Export All DDL...");
        exportDdlButton.setIcon(Icons.ddl());
        exportDdlButton.setEnabled(false);
        exportDdlButton.addActionListener(e -> exportDdl());

        exportDataButton = Theme.createSecondaryButton("Export All Data...");
        exportDataButton.setIcon(Icons.export());
        exportDataButton.setEnabled(false);
        exportDataButton.addActionListener(e -> exportData());

        exportCsvButton = Theme.createSecondaryButton("Export All CSV...");
        exportCsvButton.setIcon(Icons.export());
        exportCsvButton.setEnabled(false);
        exportCsvButton.addActionListener(e -> exportCsvFiles());

        exportDumpButton = Theme.createSecondaryButton("Export Schema Dump...");
        exportDumpButton.setIcon(Icons.export());
        exportDumpButton.setEnabled(false);
        exportDumpButton.addActionListener(e -> exportSchemaDumps());

        JButton closeButton = Theme.createSecondaryButton("Close");
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(scanButton);
        buttonPanel.add(exportDdlButton);
        buttonPanel.add(exportDataButton);
        buttonPanel.add(exportCsvButton);
        buttonPanel.add(exportDumpButton);
        buttonPanel.add(closeButton);

        add(topPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(progressBar, BorderLayout.NORTH);
        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
        add(bottomPanel, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(parent);

        if (autoScan) {
            SwingUtilities.invokeLater(this::startScan);
        }
    }

    private void startScan() {
        scanButton.setEnabled(false);
        tableModel.setRowCount(0);
        scanResults = new ArrayList<>(); // 仍在导出的后台任务继续用旧列表
        progressBar.setIndeterminate(true);
        statusLabel.setText("Scanning...");

        SwingWorker<List<ScanResult>, ScanResult> worker = new SwingWorker<>() {
            @Override
            protected List<ScanResult> doInBackground() throws IOException {
                List<Path> ibdFiles = new ArrayList<>();
                List<Path> frmFiles = new ArrayList<>();
                List<Path> pageSetFiles = new ArrayList<>();
                Set<Path> seenPageSetFiles = new HashSet<>();
                try (Stream<Path> paths = Files.walk(scanDirectory)) {
                    boolean[] dirHasPage = {false};
                    paths.filter(Files::isRegularFile)
                            .forEach(path -> {
                                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                                if (name.endsWith(".ibd")) {
                                    ibdFiles.add(path);
                                } else if (name.endsWith(".frm")) {
                                    frmFiles.add(path);
                                } else if (name.endsWith(".page")) {
                                    dirHasPage[0] = true;
                                }
                            });
                    // Loose .page files are read together as one page set rooted at the scan directory
                    if (dirHasPage[0]) {
                        addPageFile(pageSetFiles, seenPageSetFiles, scanDirectory);
                    }
                }

                int total = ibdFiles.size() + pageSetFiles.size() + frmFiles.size();
                SwingUtilities.invokeLater(() -> {
                    progressBar.setIndeterminate(false);
                    progressBar.setMaximum(total);
                    progressBar.setValue(0);
                });

                List<ScanResult> allResults = new ArrayList<>();
                Set<Path> sdiTablePaths = new HashSet<>();
                int processed = 0;

                for (Path ibd : ibdFiles) {
                    try (PageReader reader = PageReader.open(ibd, GuiConfig.pageSize())) {
                        Sdi sdi = readSdi(reader);
                        if (sdi != null && !sdi.tables().isEmpty()) {
                            sdiTablePaths.add(normalizePath(ibd));
                            for (ScanResult result : scanSdiTables(ibd, sdi, SourceKind.SDI_IBD)) {
                                allResults.add(result);
                                publish(result);
                            }
                        }
                    } catch (Exception e) {
                        logScanError(ibd, e);
                    }
                    processed++;
                    final int current = processed;
                    SwingUtilities.invokeLater(() -> progressBar.setValue(current));
                }

                for (Path pageFile : pageSetFiles) {
                    try (SourceHandle source = openSource(pageFile)) {
                        Sdi sdi = readSdi(source.source());
                        if (sdi != null && !sdi.tables().isEmpty()) {
                            for (ScanResult result : scanSdiTables(pageFile, sdi, SourceKind.PAGE_SET)) {
                                allResults.add(result);
                                publish(result);
                            }
                        } else {
                            logSkipped(pageFile, "no SDI tables");
                        }
                    } catch (Exception e) {
                        logScanError(pageFile, e);
                    }
                    processed++;
                    final int current = processed;
                    SwingUtilities.invokeLater(() -> progressBar.setValue(current));
                }

                for (Path frm : frmFiles) {
                    try {
                        ScanResult result = scanFrmFile(frm, sdiTablePaths);
                        if (result != null) {
                            allResults.add(result);
                            publish(result);
                        }
                    } catch (Exception e) {
                        logScanError(frm, e);
                    }
                    processed++;
                    final int current = processed;
                    SwingUtilities.invokeLater(() -> progressBar.setValue(current));
                }

                return allResults;
            }

            @Override
            protected void process(List<ScanResult> chunks) {
                for (ScanResult result : chunks) {
                    tableModel.addRow(new Object[]{
                            result.schema,
                            result.table,
                            result.path.toString(),
                            result.mysqlVersionId > 0 ? result.mysqlVersionId : result.kind().label(),
                            result.rowFormat != null && !result.rowFormat.isBlank()
                                    ? result.rowFormat
                                    : (result.engine != null && !result.engine.isBlank() ? result.engine : "N/A")
                    });
                }
            }

            @Override
            protected void done() {
                try {
                    scanResults = get();
                    statusLabel.setText("Found " + scanResults.size() + " object(s)");
                    exportDdlButton.setEnabled(!scanResults.isEmpty());
                    exportDataButton.setEnabled(!scanResults.isEmpty());
                    exportCsvButton.setEnabled(!scanResults.isEmpty());
                    exportDumpButton.setEnabled(!scanResults.isEmpty());
                    mainFrame.logSuccess("Dict mode scan complete: " + scanResults.size() + " object(s) found");
                } catch (Exception e) {
                    statusLabel.setText("Error: " + e.getMessage());
                    mainFrame.logError("Dict mode scan failed: " + e.getMessage());
                } finally {
                    scanButton.setEnabled(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(progressBar.getMaximum());
                }
            }
        };

        worker.execute();
    }

    private void exportDdl() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Export Directory for DDL");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastExportDir().ifPresent(dir -> chooser.setCurrentDirectory(dir.toFile()));

        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        Path exportDir = chooser.getSelectedFile().toPath();
        GuiPrefs.setLastExportDir(exportDir);
        exportDdlButton.setEnabled(false);

        SwingWorker<ExportStats, Void> worker = new SwingWorker<>() {
            @Override
            protected ExportStats doInBackground() throws IOException {
                Files.createDirectories(exportDir);
                int exported = 0;
                int skipped = 0;
                List<String> warnings = new ArrayList<>();
                for (ScanResult result : scanResults) {
                    try {
                        String ddl = buildDdl(result);
                        String fileName = sanitizeFileName(orUnknown(result.schema()) + "." + result.table()) + ".sql";
                        Path ddlFile = exportDir.resolve(fileName);
                        Files.writeString(ddlFile, ddl, StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                        exported++;
                    } catch (Exception e) {
                        skipped++;
                        warnings.add("Skipped dictionary DDL export for " + describeResult(result)
                                + ": " + errorMessage(e));
                    }
                }
                return new ExportStats(exported, exported, skipped, new ArrayList<>(warnings));
            }

            @Override
            protected void done() {
                exportDdlButton.setEnabled(true);
                try {
                    ExportStats stats = get();
                    logWarnings(stats.warnings());
                    String message = "Exported " + stats.files() + " DDL file(s)";
                    if (stats.skipped() > 0) {
                        message += "; skipped " + stats.skipped();
                    }
                    mainFrame.logSuccess(message + " to: " + exportDir);
                    JOptionPane.showMessageDialog(DictModeDialog.this,
                            message + " to:\n" + exportDir,
                            "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    mainFrame.logError("DDL export failed: " + e.getMessage());
                }
            }
        };

        worker.execute();
    }

    private void exportData() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Export Directory for Data");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastExportDir().ifPresent(dir -> chooser.setCurrentDirectory(dir.toFile()));

        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        Path exportDir = chooser.getSelectedFile().toPath();
        GuiPrefs.setLastExportDir(exportDir);

        String limitStr = JOptionPane.showInputDialog(this,
                "Row limit per table:", "1000");
        if (limitStr == null) {
            return;
        }

        int limit;
        try {
            limit = Integer.parseInt(limitStr.trim());
        } catch (NumberFormatException e) {
            limit = 1000;
        }
        final int rowLimit = limit;

        exportDataButton.setEnabled(false);
        progressBar.setIndeterminate(true);

        SwingWorker<ExportStats, Void> worker = new SwingWorker<>() {
            @Override
            protected ExportStats doInBackground() throws IOException {
                Files.createDirectories(exportDir);
                int exported = 0;
                int skipped = 0;
                List<String> warnings = new ArrayList<>();
                for (ScanResult result : scanResults) {
                    try {
                        Table table = loadTable(result);
                        checkExportable(result);
                        ParserOptions options = new ParserOptions();
                        options.sqlExport = true;
                        options.limit = rowLimit;
                        options.completeInsert = true;
                        String fileName = sanitizeFileName(orUnknown(table.schemaName) + "." + table.tableName) + ".sql";
                        try (Writer writer = Files.newBufferedWriter(exportDir.resolve(fileName),
                                StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                                StandardOpenOption.TRUNCATE_EXISTING)) {
                            writer.write(DdlBuilder.buildImportPreamble(table));
                            writeSql(result, table, options, writer);
                            writer.write(DdlBuilder.buildImportFooter());
                        }
                        exported++;
                    } catch (Exception e) {
                        skipped++;
                        warnings.add("Skipped dictionary SQL export for " + describeResult(result)
                                + ": " + errorMessage(e));
                    }
                }
                return new ExportStats(exported, exported, skipped, new ArrayList<>(warnings));
            }

            @Override
            protected void done() {
                exportDataButton.setEnabled(true);
                progressBar.setIndeterminate(false);
                try {
                    ExportStats stats = get();
                    logWarnings(stats.warnings());
                    String message = "Exported data for " + stats.tables() + " table(s)";
                    if (stats.skipped() > 0) {
                        message += "; skipped " + stats.skipped();
                    }
                    mainFrame.logSuccess(message + " to: " + exportDir);
                    JOptionPane.showMessageDialog(DictModeDialog.this,
                            message + " to:\n" + exportDir,
                            "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    mainFrame.logError("Data export failed: " + e.getMessage());
                }
            }
        };

        worker.execute();
    }

    private void exportCsvFiles() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Export Directory for CSV");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastExportDir().ifPresent(dir -> chooser.setCurrentDirectory(dir.toFile()));

        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        Path exportDir = chooser.getSelectedFile().toPath();
        GuiPrefs.setLastExportDir(exportDir);

        String limitStr = JOptionPane.showInputDialog(this,
                "Row limit per table:", "1000");
        if (limitStr == null) {
            return;
        }

        int limit;
        try {
            limit = Integer.parseInt(limitStr.trim());
        } catch (NumberFormatException e) {
            limit = 1000;
        }
        final int rowLimit = limit;

        exportCsvButton.setEnabled(false);
        progressBar.setIndeterminate(true);

        SwingWorker<ExportStats, Void> worker = new SwingWorker<>() {
            @Override
            protected ExportStats doInBackground() throws IOException {
                Files.createDirectories(exportDir);
                int exported = 0;
                int skipped = 0;
                List<String> warnings = new ArrayList<>();
                for (ScanResult result : scanResults) {
                    try {
                        Table table = loadTable(result);
                        checkExportable(result);
                        ParserOptions options = new ParserOptions();
                        options.limit = rowLimit;
                        options.includeDeleted = GuiPrefs.exportIncludeDeleted();
                        options.deleteMode = options.includeDeleted ? "with" : "";
                        String fileName = sanitizeFileName(orUnknown(table.schemaName) + "." + table.tableName) + ".csv";
                        try (Writer writer = Files.newBufferedWriter(exportDir.resolve(fileName),
                                StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                                StandardOpenOption.TRUNCATE_EXISTING)) {
                            writeCsv(result, table, options, writer);
                        }
                        exported++;
                    } catch (Exception e) {
                        skipped++;
                        warnings.add("Skipped dictionary CSV export for " + describeResult(result)
                                + ": " + errorMessage(e));
                    }
                }
                return new ExportStats(exported, exported, skipped, new ArrayList<>(warnings));
            }

            @Override
            protected void done() {
                exportCsvButton.setEnabled(true);
                progressBar.setIndeterminate(false);
                try {
                    ExportStats stats = get();
                    logWarnings(stats.warnings());
                    String message = "Exported CSV for " + stats.tables() + " table(s)";
                    if (stats.skipped() > 0) {
                        message += "; skipped " + stats.skipped();
                    }
                    mainFrame.logSuccess(message + " to: " + exportDir);
                    JOptionPane.showMessageDialog(DictModeDialog.this,
                            message + " to:\n" + exportDir,
                            "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    mainFrame.logError("CSV export failed: " + e.getMessage());
                }
            }
        };

        worker.execute();
    }

    private void exportSchemaDumps() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Export Directory for Schema Dumps");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastExportDir().ifPresent(dir -> chooser.setCurrentDirectory(dir.toFile()));

        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        Path exportDir = chooser.getSelectedFile().toPath();
        GuiPrefs.setLastExportDir(exportDir);

        String limitStr = JOptionPane.showInputDialog(this,
                "Row limit per table:", "1000");
        if (limitStr == null) {
            return;
        }

        int limit;
        try {
            limit = Integer.parseInt(limitStr.trim());
        } catch (NumberFormatException e) {
            limit = 1000;
        }
        final int rowLimit = limit;

        exportDumpButton.setEnabled(false);
        progressBar.setIndeterminate(true);

        SwingWorker<DumpExportStats, Void> worker = new SwingWorker<>() {
            @Override
            protected DumpExportStats doInBackground() throws IOException {
                Files.createDirectories(exportDir);
                Map<String, List<DumpTable>> tablesBySchema = new LinkedHashMap<>();
                Map<String, List<DumpView>> viewsBySchema = new LinkedHashMap<>();
                int skipped = 0;
                List<String> warnings = new ArrayList<>();

                for (ScanResult result : scanResults) {
                    try {
                        if (result.kind() == SourceKind.FRM_VIEW) {
                            FrmViewParser.FrmView view = readFrmView(result);
                            viewsBySchema.computeIfAbsent(orUnknown(view.schema()), k -> new ArrayList<>())
                                    .add(new DumpView(result, view));
                            continue;
                        }
                        Table table = loadTable(result);
                        tablesBySchema.computeIfAbsent(orUnknown(table.schemaName), k -> new ArrayList<>())
                                .add(new DumpTable(result, table));
                    } catch (Exception e) {
                        skipped++;
                        warnings.add("Skipped dictionary schema dump entry for " + describeResult(result)
                                + ": " + errorMessage(e));
                    }
                }

                ParserOptions options = new ParserOptions();
                options.sqlExport = true;
                options.limit = rowLimit;
                options.completeInsert = true;
                int tables = 0;
                int views = 0;
                Set<String> allSchemas = new LinkedHashSet<>();
                allSchemas.addAll(tablesBySchema.keySet());
                allSchemas.addAll(viewsBySchema.keySet());

                for (String schema : allSchemas) {
                    List<DumpTable> schemaTables = tablesBySchema.getOrDefault(schema, List.of());
                    List<DumpView> schemaViews = viewsBySchema.getOrDefault(schema, List.of());
                    Path dumpPath = exportDir.resolve(sanitizeFileName(schema) + ".sql");
                    try (Writer writer = Files.newBufferedWriter(dumpPath, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                        writer.write(DdlBuilder.buildImportPreamble(schema));

                        for (DumpTable item : schemaTables) {
                            writer.write("\n-- Table structure for `");
                            writer.write(schema);
                            writer.write("`.`");
                            writer.write(item.table().tableName);
                            writer.write("`\n");
                            writer.write(DdlBuilder.buildCreateTable(item.table()));
                            writer.write("\n");
                        }

                        for (DumpView item : schemaViews) {
                            writer.write("\n-- View structure for `");
                            writer.write(schema);
                            writer.write("`.`");
                            writer.write(item.view().name());
                            writer.write("`\n");
                            writer.write(item.view().toDdl(true));
                            writer.write("\n");
                        }

                        for (DumpTable item : schemaTables) {
                            writer.write("\n-- Data for `");
                            writer.write(schema);
                            writer.write("`.`");
                            writer.write(item.table().tableName);
                            writer.write("`\n");
                            try {
                                writeSql(item.result(), item.table(), options, writer);
                            } catch (Exception e) {
                                skipped++;
                                warnings.add("Skipped dictionary schema dump data for "
                                        + describeResult(item.result()) + ": " + errorMessage(e));
                                writer.write("-- Data export failed: ");
                                writer.write(errorMessage(e));
                                writer.write("\n");
                            }
                        }
                        writer.write(DdlBuilder.buildImportFooter());
                    }
                    tables += schemaTables.size();
                    views += schemaViews.size();
                }

                return new DumpExportStats(allSchemas.size(), tables, views, skipped, new ArrayList<>(warnings));
            }

            @Override
            protected void done() {
                exportDumpButton.setEnabled(true);
                progressBar.setIndeterminate(false);
                try {
                    DumpExportStats stats = get();
                    logWarnings(stats.warnings());
                    mainFrame.logSuccess("Exported " + stats.schemas() + " schema dump files to: " + exportDir);
                    JOptionPane.showMessageDialog(DictModeDialog.this,
                            "Exported " + stats.schemas() + " schema dump files ("
                                    + stats.tables() + " tables, " + stats.views() + " views) to:\n"
                                    + exportDir + (stats.skipped() > 0 ? "\nSkipped: " + stats.skipped() : ""),
                            "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    mainFrame.logError("Schema dump export failed: " + e.getMessage());
                }
            }
        };

        worker.execute();
    }

    Sdi readSdi(PageSource source) {
        try {
            if (source instanceof PageMapSource) {
                return SdiParser.parseAllSdiPages(source);
            }
            Fsp fsp = Fsp.parse(source.readPage(0));
            int sdiRootPage = fsp.getSdiPageNoOrDefault();
            // Follow the SDI chain first, then fall back to scanning all SDI pages, then a single page
            try {
                return SdiParser.parseSdiChain(source, sdiRootPage);
            } catch (Exception primaryEx) {
                try {
                    return SdiParser.parseAllSdiPages(source);
                } catch (Exception fallbackEx) {
                    return SdiParser.parseSingleSdiPage(source, sdiRootPage);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    Table loadTable(ScanResult result) throws Exception {
        if (result.kind() == SourceKind.FRM_VIEW) {
            throw new IllegalArgumentException("VIEW FRM has no table row data");
        }
        if (result.kind().isFrmBased()) {
            return loadTableFromFrm(result);
        }
        try (SourceHandle source = openSource(result.path())) {
            return loadTableFromSource(source.source(), result);
        }
    }

    private Table loadTableFromSource(PageSource source, ScanResult result) throws IOException {
        if (result.kind().isFrmBased()) {
            return loadTableFromFrm(result);
        }
        Sdi sdi = readSdi(source);
        if (sdi == null) {
            throw new IllegalArgumentException("No SDI found");
        }
        if ((result.schema() != null && !result.schema().isBlank())
                || (result.table() != null && !result.table().isBlank())) {
            sdi = sdi.filterBySchemaAndTable(result.schema(), result.table());
        }
        Table table = TableFromSdi.fromSdi(sdi);
        if ((table.schemaName == null || table.schemaName.isBlank())
                && result.schema() != null && !result.schema().isBlank()) {
            table.schemaName = result.schema();
        }
        if ((table.tableName == null || table.tableName.isBlank())
                && result.table() != null && !result.table().isBlank()) {
            table.tableName = result.table();
        }
        return table;
    }

    private Table loadTableFromFrm(ScanResult result) throws IOException {
        FrmTable frm = readFrmTable(result);
        Table table = TableFromFrm.fromFrm(frm);
        if ((table.schemaName == null || table.schemaName.isBlank())
                && result.schema() != null && !result.schema().isBlank()) {
            table.schemaName = result.schema();
        }
        if ((table.tableName == null || table.tableName.isBlank())
                && result.table() != null && !result.table().isBlank()) {
            table.tableName = result.table();
        }
        return table;
    }

    private FrmTable readFrmTable(ScanResult result) throws IOException {
        if (result.frmPath() == null) {
            throw new IllegalArgumentException("FRM path is required for " + result.kind().label());
        }
        return FrmParser.parseFile(result.frmPath());
    }

    static FrmViewParser.FrmView readFrmView(ScanResult result) throws IOException {
        if (result.frmPath() == null) {
            throw new IllegalArgumentException("FRM path is required for " + result.kind().label());
        }
        return FrmViewParser.parseFile(result.frmPath());
    }

    String buildDdl(ScanResult result) throws Exception {
        if (result.kind() == SourceKind.FRM_VIEW) {
            FrmViewParser.FrmView view = readFrmView(result);
            return new StringBuilder()
                    .append(DdlBuilder.buildImportPreamble(view.schema()))
                    .append(view.toDdl(true))
                    .append(DdlBuilder.buildImportFooter())
                    .toString();
        }
        if (result.kind().isFrmBased()) {
            FrmTable frm = FrmParser.parseFile(result.frmPath());
            return new StringBuilder()
                    .append(DdlBuilder.buildImportPreamble(result.schema()))
                    .append(frm.toDDL())
                    .append(DdlBuilder.buildImportFooter())
                    .toString();
        }
        return DdlBuilder.buildImportableCreateTable(loadTable(result));
    }

    void writeSql(ScanResult result, Table table, ParserOptions options, Writer writer)
            throws Exception {
        checkExportable(result);
        if (result.kind() == SourceKind.FRM_MYD) {
            MyIsamDataParser.exportSql(result.path(), readFrmTable(result), options, writer);
            return;
        }
        try (SourceHandle source = openSource(result.path())) {
            SqlExporter.exportSql(source.source(), table, options, writer);
        }
    }

    void writeCsv(ScanResult result, Table table, ParserOptions options, Writer writer)
            throws Exception {
        checkExportable(result);
        if (result.kind() == SourceKind.FRM_MYD) {
            MyIsamDataParser.exportCsv(result.path(), readFrmTable(result), options, writer);
            return;
        }
        try (SourceHandle source = openSource(result.path())) {
            CsvExporter.exportCsv(source.source(), table, options, writer);
        }
    }

    void checkExportable(ScanResult result) throws IOException {
        if (result.kind() == SourceKind.FRM_VIEW) {
            throw new IOException("VIEW FRM has no row data");
        }
        if (result.kind() == SourceKind.FRM_ONLY) {
            throw new IOException("sibling data file not found for " + result.frmPath());
        }
    }

    SourceHandle openSource(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            List<Path> pageFiles = listPageFiles(path);
            if (pageFiles.isEmpty()) {
                throw new IOException("No .page files in " + path);
            }
            return new SourceHandle(
                    PageMapSource.fromPageFiles(pageFiles, GuiConfig.pageSize()),
                    null);
        }
        PageReader reader = PageReader.open(path, GuiConfig.pageSize());
        return new SourceHandle(reader, reader);
    }

    private static List<Path> listPageFiles(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".page"))
                    .sorted()
                    .toList();
        }
    }

    static void addPageFile(List<Path> target, Set<Path> seen, Path pageFile) {
        if (pageFile == null) {
            return;
        }
        Path normalized = normalizePath(pageFile);
        if (seen.add(normalized)) {
            target.add(pageFile);
        }
    }

    static Path findSiblingFile(Path path, String extension) throws IOException {
        if (path == null || path.getFileName() == null || extension == null || extension.isBlank()) {
            return null;
        }
        Path parent = path.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            return null;
        }
        String base = stripExtension(path);
        String normalizedExtension = extension.startsWith(".") ? extension : "." + extension;
        Path direct = parent.resolve(base + normalizedExtension);
        if (Files.isRegularFile(direct)) {
            return direct;
        }
        Path upperCase = parent.resolve(base + normalizedExtension.toUpperCase(Locale.ROOT));
        if (Files.isRegularFile(upperCase)) {
            return upperCase;
        }
        String target = (base + normalizedExtension).toLowerCase(Locale.ROOT);
        try (Stream<Path> paths = Files.list(parent)) {
            return paths
                    .filter(Files::isRegularFile)
                    .filter(candidate -> candidate.getFileName() != null
                            && candidate.getFileName().toString().toLowerCase(Locale.ROOT).equals(target))
                    .findFirst()
                    .orElse(null);
        }
    }

    private static String stripExtension(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        String fileName = path.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    static ScanResult scanFrmFile(Path frm, Set<Path> sdiTablePaths) throws IOException {
        if (FrmViewParser.isViewFile(frm)) {
            FrmViewParser.FrmView view = FrmViewParser.parseFile(frm);
            String schema = view.schema();
            if ((schema == null || schema.isBlank())
                    && frm.getParent() != null && frm.getParent().getFileName() != null) {
                schema = frm.getParent().getFileName().toString();
            }
            String table = view.name() != null && !view.name().isBlank()
                    ? view.name()
                    : stripExtension(frm);
            return new ScanResult(schema, table, frm, frm, SourceKind.FRM_VIEW, 0L, "VIEW", "VIEW");
        }
        FrmTable frmTable = FrmParser.parseFile(frm);
        if (frmTable.columns == null || frmTable.columns.isEmpty()) {
            throw new IllegalArgumentException("no table columns in FRM");
        }
        Table table = TableFromFrm.fromFrm(frmTable);
        String schema = table.schemaName;
        if ((schema == null || schema.isBlank())
                && frm.getParent() != null && frm.getParent().getFileName() != null) {
            schema = frm.getParent().getFileName().toString();
        }
        String tableName = table.tableName != null && !table.tableName.isBlank()
                ? table.tableName
                : stripExtension(frm);
        Path sourcePath;
        SourceKind kind;
        if ("MyISAM".equalsIgnoreCase(frmTable.engine)) {
            sourcePath = findSiblingFile(frm, ".myd");
            kind = sourcePath == null ? SourceKind.FRM_ONLY : SourceKind.FRM_MYD;
        } else {
            sourcePath = findSiblingFile(frm, ".ibd");
            // Already listed from the .ibd's own SDI
            if (sourcePath != null && sdiTablePaths.contains(normalizePath(sourcePath))) {
                return null;
            }
            kind = sourcePath == null ? SourceKind.FRM_ONLY : SourceKind.FRM_IBD;
        }
        return new ScanResult(schema, tableName, sourcePath != null ? sourcePath : frm, frm,
                kind, 0L, frmTable.rowFormat, frmTable.engine);
    }

    static Path normalizePath(Path path) {
        return path.toAbsolutePath().normalize();
    }

    List<ScanResult> scanSdiTables(Path dataPath, Sdi sdi, SourceKind kind) {
        List<ScanResult> results = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (SdiTable sdiTable : sdi.tables()) {
            // Skip the tablespace record (no columns) and older SDI versions of a table already listed
            if (sdiTable.ddObject().columns() == null || sdiTable.ddObject().columns().isEmpty()) {
                continue;
            }
            String schema = sdiTable.ddObject().schemaRef();
            String table = sdiTable.ddObject().name();
            if (table != null && table.contains("/")) {
                String[] parts = table.split("/");
                if (parts.length >= 2) {
                    if (schema == null || schema.isEmpty()) {
                        schema = parts[0];
                    }
                    table = parts[parts.length - 1];
                }
            }
            if (!seen.add(schema + "\u0000" + table)) {
                continue;
            }
            results.add(new ScanResult(schema, table, dataPath, null, kind,
                    sdiTable.ddObject().mysqlVersionId(), sdiTable.ddObject().rowFormat(), "InnoDB"));
        }
        return results;
    }

    void logScanError(Path path, Exception e) {
        logSkipped(path, errorMessage(e));
    }

    void logSkipped(Path path, String reason) {
        SwingUtilities.invokeLater(() ->
                mainFrame.logWarning("Skipped dictionary input: " + path + ": " + reason));
    }

    static String orUnknown(String value) {
        return value != null && !value.isBlank() ? value : "unknown";
    }

    static String sanitizeFileName(String name) {
        return name.replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    void logWarnings(List<String> warnings) {
        for (String warning : warnings) {
            mainFrame.logWarning(warning);
        }
    }

    static String describeResult(ScanResult result) {
        String schema = result.schema();
        String table = result.table();
        if (schema != null && !schema.isBlank() && table != null && !table.isBlank()) {
            return schema + "." + table + " (" + result.path().getFileName() + ")";
        }
        return result.path().toString();
    }

    static String errorMessage(Exception e) {
        String message = e.getMessage();
        return message != null && !message.isBlank() ? message : e.getClass().getSimpleName();
    }

    record ExportStats(int files, int tables, int skipped, List<String> warnings) {
    }

    record DumpTable(ScanResult result, Table table) {
    }

    record DumpView(ScanResult result, FrmViewParser.FrmView view) {
    }

    record DumpExportStats(int schemas, int tables, int views, int skipped, List<String> warnings) {
    }

    record SourceHandle(PageSource source, AutoCloseable closeable) implements AutoCloseable {
        @Override
        public void close() throws Exception {
            if (closeable != null) {
                closeable.close();
            }
        }
    }
}
