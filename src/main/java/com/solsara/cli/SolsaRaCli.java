package com.solsara.cli;

import com.solsara.core.count.ClusterIndexCounter;
import com.solsara.core.frm.FrmViewParser;
import com.solsara.core.frm.TrgParser;
import com.solsara.core.ibdata.IbdataParser;
import com.solsara.core.myisam.MyIsamDataParser;
import com.solsara.core.page.Page;
import com.solsara.core.page.PageConstants;
import com.solsara.core.page.PageMapSource;
import com.solsara.core.page.PageReader;
import com.solsara.core.parser.CsvExporter;
import com.solsara.core.parser.ParserOptions;
import com.solsara.core.parser.SqlExporter;
import com.solsara.core.recovery.DropRecoveryExporter;
import com.solsara.core.recovery.MariaDbDatadirRecovery;
import com.solsara.core.recovery.MariaDbDropRecoveryExporter;
import com.solsara.core.recovery.Mysql5SystemDdlExporter;
import com.solsara.core.recovery.Mysql8DdDdlExporter;
import com.solsara.core.sdi.Sdi;
import com.solsara.core.sdi.SdiParser;
import com.solsara.core.sdi.SdiTable;
import com.solsara.core.sql.DdlBuilder;
import com.solsara.core.table.Table;
import com.solsara.core.table.TableFromDdl;
import com.solsara.core.table.TableFromFrm;
import com.solsara.core.table.TableFromSdi;
import com.solsara.core.util.Binary;
import com.solsara.log.AppLogger;
import com.solsara.log.GuiLogAppender;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.slf4j.Logger;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * solsara-java CLI.
 */
@Command(name = "dbrecoverj", mixinStandardHelpOptions = true, version = "dbrecoverj 2605"
        , description = "Offline MySQL recovery for InnoDB .ibd/.page sets and MyISAM .MYD + .frm files.")
public final class SolsaRaCli implements Callable<Integer> {

    private static final Logger log = AppLogger.get(SolsaRaCli.class);

    @Option(names = "--ddl", description = "Print DDL")
    boolean ddl;

    @Option(names = "--sql", description = "Print data (INSERT statements)")
    boolean sql;

    @Option(names = "--csv", description = "Print data as CSV rows with a header")
    boolean csv;

    @Option(names = "--delete", description = "Include deleted records (MODE: only, with)",
            arity = "0..1", fallbackValue = "with")
    String deleteMode;

    @Option(names = "--complete-insert", description = "SQL with column names")
    boolean completeInsert;

    @Option(names = "--replace", description = "REPLACE INTO instead of INSERT INTO")
    boolean replace;

    @Option(names = {"--sdi", "--sdi-table", "--sdi-file"}, description = "Read SDI from this file (json or raw page bytes)")
    Path sdiFile;

    @Option(names = "--print-sdi", description = "Only print SDI info (json)")
    boolean printSdi;

    @Option(names = "--bootstrap-dd", description = "Load and print full SDI dictionary from tablespace (e.g. mysql.ibd)")
    boolean bootstrapDd;

    @Option(names = "--dd-extra-ddl", description = "Export MySQL 8 DD non-table DDL (views/triggers/functions/procedures/events) from mysql.ibd")
    boolean ddExtraDdl;

    @Option(names = "--select-table", description = "Select table name from SDI when tablespace contains multiple dd_object (e.g. mysql.ibd)")
    String selectTable;

    @Option(names = "--select-schema", description = "Select schema/db name from SDI when using --select-table (optional)")
    String selectSchema;

    @Option(names = "--table", description = "Replace table name")
    String tableName;

    @Option(names = "--schema", description = "Replace schema name")
    String schemaName;

    @Option(names = "--table-ddl", description = "Use this CREATE TABLE SQL (bypass SDI; useful for MySQL 5.x)")
    String tableDdl;

    @Option(names = "--table-ddl-file", description = "Read CREATE TABLE SQL from file (bypass SDI; useful for MySQL 5.x)")
    Path tableDdlFile;

    @Option(names = "--frm", description = "Read table structure from MySQL 5.x .frm file (bypass SDI)")
    Path frmFile;

    @Option(names = "--print-frm", description = "Only print FRM file info as DDL")
    boolean printFrm;

    @Option(names = "--limit", description = "Limit rows")
    long limit = Long.MAX_VALUE;

    @Option(names = "--count", description = "Print total rows of cluster index")
    boolean count;

    @Option(names = "--page-size", description = "InnoDB page size in bytes (4096/8192/16384/32768/65536). Default: 16384")
    int pageSize = 16384;

    @Option(names = "--out", description = "Write output to file instead of stdout")
    Path out;

    private boolean outFileTouched;

    @Option(names = "--dict", description = "Automatic dictionary mode: scan input paths for .ibd files with SDI, build an index, and optionally export all DDL/data")
    boolean dictMode;

    @Option(names = "--dict-index-out", description = "Write dictionary index JSON to this file")
    Path dictIndexOut;

    @Option(names = "--dict-export-ddl-dir", description = "Export all CREATE TABLE statements into this directory (one file per table)")
    Path dictExportDdlDir;

    @Option(names = "--dict-export-sql-dir", description = "Export all INSERT statements into this directory (one file per table)")
    Path dictExportSqlDir;

    @Option(names = "--dict-export-csv-dir", description = "Export all recovered rows as CSV into this directory (one file per table)")
    Path dictExportCsvDir;

    @Option(names = "--dict-export-dump-dir", description = "Export full importable schema dumps into this directory (one file per schema)")
    Path dictExportDumpDir;

    @Option(names = "--drop-list", description = "Drop recovery (MySQL 8.0+): list dropped schemas/tables by reading deleted records in mysql.ibd DD tables")
    boolean dropList;

    @Option(names = "--mysql-ibd", description = "Path to mysql.ibd or a carved .page directory for MySQL 8 DD drop recovery")
    Path mysqlIbd;

    @Option(names = "--datadir", description = "MySQL datadir root (used to locate <schema>/<table>.ibd for exporting dropped tables)")
    Path datadir;

    @Option(names = "--search-root", description = "Search this directory recursively for .ibd files or scanned spaces/space_* page sets when locating dropped tables (slow)")
    Path searchRoot;

    @Option(names = "--drop-export-ddl-dir", description = "Export DDL for located dropped tables into this directory")
    Path dropExportDdlDir;

    @Option(names = "--drop-export-sql-dir", description = "Export data (INSERT) for located dropped tables into this directory")
    Path dropExportSqlDir;

    @Option(names = "--drop-export-csv-dir", description = "Export data (CSV) for located dropped tables into this directory")
    Path dropExportCsvDir;

    @Option(names = "--drop-export-dump-dir", description = "Export importable schema dumps for located dropped tables into this directory")
    Path dropExportDumpDir;

    @Option(names = "--disk-scan", description = "Scan a full-disk image file and carve recoverable InnoDB pages into .page buckets (space_id/index_id).")
    boolean diskScan;

    @Option(names = "--disk-image", description = "Disk image file path (.img/.dd/.raw). Required for --disk-scan.")
    Path diskImage;

    @Option(names = "--disk-out-dir", description = "Output directory for --disk-scan")
    Path diskOutDir;

    @Option(names = "--disk-step", description = "Scan step in bytes (default: 512). Smaller finds more but slower.")
    int diskStep = 512;

    @Option(names = "--disk-leaf-only", description = "Only carve leaf index pages (default: true)",
            arity = "0..1", fallbackValue = "true")
    boolean diskLeafOnly = true;

    @Option(names = "--ibdata1", description = "Path to MariaDB/MySQL 5.x ibdata1 file (read table structure from system tables)")
    Path ibdata1;

    @Option(names = "--mariadb-datadir", description = "MariaDB datadir for one-click recovery (auto-detect ibdata1 + scan .ibd files)")
    Path mariadbDatadir;

    @Option(names = "--list-tables", description = "List all user tables found in ibdata1 (use with --ibdata1 or --mariadb-datadir)")
    boolean listTables;

    @Option(names = "--scan", description = "Scan tablespace and dump raw pages (index/sdi) into --scan-out-dir. No DDL/SQL is printed unless you also set --ddl/--sql.")
    boolean scan;

    @Option(names = "--scan-out-dir", description = "Output directory for --scan (default: ./pages-<uuid>)")
    Path scanOutDir;

    @Option(names = "--pk", description = "Only output rows where (single) primary key equals this value (debug)")
    long pk = Long.MIN_VALUE;

    @Option(names = "--index-id", description = "When input is .page file/dir, only parse pages whose index_id equals this (unsigned). Accepts decimal or 0x hex.")
    String indexIdFilter;

    @Parameters(arity = "0..*", paramLabel = "<ibd_or_myd_or_page_or_dir> [more...]", description = "IBD file(s), .MYD file(s), .page file(s), or a directory containing .page files")
    List<Path> files;

    public static void main(String[] args) {
        GuiLogAppender.setEnabled(false);
        boolean helpOrVersion = isHelpOrVersionRequest(args);
        if (!helpOrVersion) {
            log.info("=== dbrecoverj {} started ===", "2605 (CLI)");
            log.debug("Command line arguments: {}", (Object) args);
        }

        int code = new CommandLine(new SolsaRaCli()).execute(args);
        if (!helpOrVersion) {
            log.info("CLI completed with exit code: {}", code);
        }
        System.exit(code);
    }

    private static boolean isHelpOrVersionRequest(String[] args) {
        if (args == null) {
            return false;
        }
        for (String arg : args) {
            if ("-h".equals(arg) || "--help".equals(arg) || "-V".equals(arg) || "--version".equals(arg)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Integer call() throws Exception {
        log.debug("Processing {} file(s)", files != null ? files.size() : 0);
        outFileTouched = false;

        // Handle --list-tables mode
        if (ibdata1 != null && listTables) {
            log.info("Listing tables from ibdata1: {}", ibdata1);
            runListTablesFromIbdata();
            return 0;
        }
        if (csv && (diskScan || dropList || dictMode || mariadbDatadir != null)) {
            throw new IllegalArgumentException("--csv is supported for single-table .ibd/.MYD/.page/page-directory inputs; use --dict-export-csv-dir for batch modes");
        }

        // Handle --disk-scan mode
        if (diskScan) {
            log.info("Running disk scan mode");
            runDiskScan();
            return 0;
        }

        if (dropList) {
            log.info("Running drop recovery mode");
            try {
                runDropRecovery();
            } catch (Exception e) {
                log.error("Drop recovery failed: {}", errorMessage(e));
                System.err.println("Error: " + errorMessage(e));
                return 2;
            }
            return 0;
        }

        if (dictMode) {
            log.info("Running dictionary mode");
            runDictMode();
            return 0;
        }

        if (mariadbDatadir != null) {
            log.info("Running MariaDB datadir recovery mode");
            runMariaDbDatadirMode();
            return 0;
        }

        if (csv && (ddl || sql || count || printSdi || bootstrapDd || ddExtraDdl || printFrm)) {
            throw new IllegalArgumentException("--csv cannot be combined with --ddl/--sql/--count/metadata output modes");
        }

        if (!ddl && !sql && !csv && !printSdi && !bootstrapDd && !ddExtraDdl && !count && !printFrm && !scan) {
            ddl = true;
        }

        // Handle --print-frm mode
        if (printFrm && frmFile != null) {
            log.info("Printing FRM file: {}", frmFile);
            if (com.solsara.core.frm.FrmViewParser.isViewFile(frmFile)) {
                writeString(com.solsara.core.frm.FrmViewParser.parseFile(frmFile).toDdl(false));
                return 0;
            }
            com.solsara.core.frm.FrmTable frmTable = com.solsara.core.frm.FrmParser.parseFile(frmFile);
            writeString(frmTable.toDDL());
            return 0;
        }

        if (files == null || files.isEmpty()) {
            System.err.println("Error: No input files specified.");
            System.err.println("Usage: dbrecoverj [options] <ibd_or_page_or_dir>...");
            System.err.println("Use --help for more information.");
            return 2;
        }

        int exit = 0;
        for (Path file : files) {
            if (!Files.exists(file)) {
                log.error("File not found: {}", file);
                System.err.println("Error: file not found: " + file);
                exit = 2;
                continue;
            }
            try {
                AppLogger.setCurrentFile(file);
                log.info("Opening file: {}", file);
                processOne(file);
                log.info("Successfully processed: {}", file);
            } catch (Exception e) {
                log.error("Error parsing {}: {}", file, e.getMessage());
                AppLogger.logException(log, "Parse error", e);
                System.err.println("Error parsing " + file + ": " + e.getMessage());
                exit = 2;
            } finally {
                AppLogger.clearContext();
            }
        }
        return exit;
    }

    private void runDiskScan() throws IOException {
        validatePageSize(pageSize);
        if (diskImage == null) {
            throw new IllegalArgumentException("--disk-image is required for --disk-scan");
        }
        Path outDir = diskOutDir != null ? diskOutDir : Path.of("disk-pages-out");
        com.solsara.core.disk.DiskImageScanner.ScanConfig cfg = new com.solsara.core.disk.DiskImageScanner.ScanConfig(
                diskImage, outDir, pageSize, diskStep, diskLeafOnly
        );
        try (var scanner = new com.solsara.core.disk.DiskImageScanner(cfg)) {
            var st = scanner.scan();
            StringBuilder sb = new StringBuilder(256);
            sb.append("Disk scan done.\n");
            sb.append("Image: ").append(diskImage).append("\n");
            sb.append("Out:   ").append(outDir).append("\n");
            sb.append("PageSize: ").append(pageSize).append(" Step: ").append(diskStep).append(" LeafOnly: ").append(diskLeafOnly).append("\n");
            sb.append("Bytes scanned: ").append(st.bytesScanned()).append("\n");
            sb.append("Candidates: ").append(st.candidates()).append("\n");
            sb.append("Pages written: ").append(st.pagesWritten()).append("\n");
            sb.append("Leaf index written: ").append(st.indexLeafWritten()).append("\n");
            sb.append("BLOB pages written: ").append(st.blobPagesWritten()).append("\n");
            sb.append("LOB pages written: ").append(st.lobPagesWritten()).append("\n");
            sb.append("Errors: ").append(st.errors()).append("\n");
            writeString(sb.toString());
        }
    }

    private void runDropRecovery() throws Exception {
        validatePageSize(pageSize);
        Path input = mysqlIbd;
        if (input == null && files != null && files.size() == 1 && Files.isDirectory(files.getFirst())) {
            Path direct = files.getFirst().resolve("mysql.ibd");
            if (Files.exists(direct)) {
                input = direct;
            } else if (!MariaDbDropRecoveryExporter.listPageFiles(files.getFirst()).isEmpty()) {
                input = files.getFirst();
            }
        }
        if (input == null) {
            throw new IllegalArgumentException("--mysql-ibd is required for --drop-list (or pass a datadir containing mysql.ibd, or a .page directory, as the only argument)");
        }
        try (var handle = DropRecoveryExporter.openPageSource(input, pageSize)) {
            com.solsara.core.page.PageSource src = handle.source();
            com.solsara.core.sdi.Sdi sdi = loadSdi(src);
            var report = com.solsara.core.recovery.DropRecovery.analyze(src, sdi);

            StringBuilder sb = new StringBuilder(256);
            sb.append("mysql.ibd: ").append(input).append("\n");
            sb.append("Dropped schemas: ").append(report.droppedSchemas().size()).append("\n");
            for (var s : report.droppedSchemas()) {
                sb.append("  - ").append(s.id()).append("  ").append(s.name()).append("\n");
            }
            sb.append("Dropped tables: ").append(report.droppedTables().size()).append("\n");
            for (var t : report.droppedTables()) {
                String scn = t.schemaName();
                String full = (scn != null && !scn.isBlank()) ? (scn + "." + t.name()) : ("<schemaId=" + t.schemaId() + ">." + t.name());
                sb.append("  - ").append(t.id()).append("  ").append(full).append("\n");
            }
            writeString(sb.toString());

            ParserOptions opt = new ParserOptions();
            opt.sqlExport = true;
            opt.replace = replace;
            opt.completeInsert = completeInsert;
            opt.limit = limit;
            opt.deleteMode = deleteMode == null ? "" : deleteMode;
            opt.includeDeleted = deleteMode != null && !deleteMode.isBlank();

            if (dropExportDumpDir != null) {
                Mysql8DdDdlExporter.DdlObjects extraDdl = loadDroppedExtraDdls(src, sdi);
                DropRecoveryExporter.SchemaDumpResult result = DropRecoveryExporter.exportSchemaDumps(
                        report,
                        datadir,
                        searchRoot,
                        dropExportDumpDir,
                        opt,
                        pageSize,
                        extraDdl);
                for (String detail : result.skippedDetails()) {
                    writeString(detail + System.lineSeparator());
                }
                writeString(String.format("Drop schema dumps exported: %d schema(s), %d table(s); skipped %d table(s)%n",
                        result.schemaFiles(), result.tables(), result.skipped()));
            }

            if (dropExportDdlDir == null && dropExportSqlDir == null && dropExportCsvDir == null) {
                return;
            }

            int ddlExported = 0;
            int sqlExported = 0;
            int csvExported = 0;
            int skipped = 0;
            List<String> skipDetails = new ArrayList<>();
            for (var t : report.droppedTables()) {
                try {
                    DropRecoveryExporter.ExportResult r = null;
                    Path ibd = null;
                    String locateError = null;
                    try {
                        ibd = DropRecoveryExporter.locateTableIbd(t, datadir, searchRoot);
                    } catch (Exception locateEx) {
                        locateError = errorMessage(locateEx);
                    }
                    if (ibd != null) {
                        r = DropRecoveryExporter.exportTableIbd(
                                ibd, t, null, dropExportDdlDir, dropExportSqlDir, dropExportCsvDir, opt, pageSize);
                    } else if (searchRoot != null) {
                        r = DropRecoveryExporter.exportTablePageSet(
                                t, searchRoot, dropExportDdlDir, dropExportSqlDir, dropExportCsvDir, opt, pageSize);
                    }
                    if (r == null) {
                        skipped++;
                        String reason = searchRoot == null
                                ? "no matching .ibd file found"
                                : "no matching .ibd file or scanned page set found";
                        if (locateError != null) {
                            reason = reason + " (" + locateError + ")";
                        }
                        skipDetails.add("Skipped drop table export: " + droppedTableName(t) + ": " + reason);
                        continue;
                    }
                    if (r.ddlFile() != null) {
                        ddlExported++;
                    }
                    if (r.sqlFile() != null) {
                        sqlExported++;
                    }
                    if (r.csvFile() != null) {
                        csvExported++;
                    }
                } catch (Exception e) {
                    log.error("Error exporting dropped MySQL 8 table {}.{}: {}", t.schemaName(), t.name(), e.getMessage());
                    skipped++;
                    skipDetails.add("Skipped drop table export: " + droppedTableName(t) + ": " + errorMessage(e));
                }
            }
            for (String detail : skipDetails) {
                writeString(detail + System.lineSeparator());
            }
            writeString(String.format("Drop table exports: DDL: %d file(s), SQL: %d file(s), CSV: %d file(s); skipped %d table(s)%n",
                    ddlExported, sqlExported, csvExported, skipped));
        }
    }

    private Mysql8DdDdlExporter.DdlObjects loadDroppedExtraDdls(com.solsara.core.page.PageSource src, com.solsara.core.sdi.Sdi sdi) {
        try {
            return Mysql8DdDdlExporter.export(src, sdi, "only");
        } catch (Exception e) {
            log.warn("Skipping dropped MySQL 8 extra DD objects: {}", e.getMessage());
            return null;
        }
    }

    private void runDictMode() throws IOException {
        validatePageSize(pageSize);
        com.solsara.core.workspace.WorkspaceIndex idx = buildWorkspaceIndex(files);
        if (dictIndexOut != null) {
            idx.writeTo(dictIndexOut);
        }

        boolean exportDdl = dictExportDdlDir != null;
        boolean exportSql = dictExportSqlDir != null;
        boolean exportCsv = dictExportCsvDir != null;
        boolean exportDump = dictExportDumpDir != null;
        if (!exportDdl && !exportSql && !exportCsv && !exportDump) {
            StringBuilder sb = new StringBuilder(256);
            sb.append("Found ").append(idx.entries().size()).append(" dictionary table entr(y/ies).\n");
            if (!idx.skipped().isEmpty()) {
                sb.append("Skipped ").append(idx.skipped().size()).append(" file(s) (no SDI / parse error).\n");
                appendWorkspaceSkippedDetails(sb, idx);
            }
            for (com.solsara.core.workspace.WorkspaceIndex.Entry e : idx.entries()) {
                sb.append(e.schema()).append(".").append(e.table())
                        .append("  <-  ").append(e.tablespacePath()).append("\n");
            }
            writeString(sb.toString());
            return;
        }

        writeWorkspaceSkippedDetails(idx);

        if (exportDump) {
            SchemaDumpResult dump = exportDictSchemaDumps(idx);
            for (String detail : dump.skippedDetails()) {
                writeString(detail + System.lineSeparator());
            }
            writeString(String.format("Dictionary schema dumps exported: %d schema(s), %d table(s); skipped/data unavailable %d table(s)%n",
                    dump.schemaFiles(), dump.tables(), dump.skipped()));
        }

        if (exportDdl || exportSql || exportCsv) {
            TableExportResult result = exportDictTables(idx);
            for (String detail : result.details()) {
                writeString(detail + System.lineSeparator());
            }
            writeString(String.format("Dictionary per-table exported: DDL %d table(s), SQL %d table(s), CSV %d table(s); skipped/data unavailable %d export(s)%n",
                    result.ddlCount(), result.sqlCount(), result.csvCount(), result.skipped()));
        }
    }

    private TableExportResult exportDictTables(com.solsara.core.workspace.WorkspaceIndex idx) {
        int ddl = 0;
        int sql = 0;
        int csv = 0;
        int skipped = 0;
        List<String> details = new ArrayList<>();
        for (com.solsara.core.workspace.WorkspaceIndex.Entry entry : idx.entries()) {
            Path source = Path.of(entry.tablespacePath());
            TableExportResult entryResult = isFrmPath(source)
                    ? exportDictFrmEntry(entry, source)
                    : exportDictPageSourceEntry(entry, source);
            ddl += entryResult.ddlCount();
            sql += entryResult.sqlCount();
            csv += entryResult.csvCount();
            skipped += entryResult.skipped();
            details.addAll(entryResult.details());
        }
        return new TableExportResult(ddl, sql, csv, skipped, List.copyOf(details));
    }

    private void writeWorkspaceSkippedDetails(com.solsara.core.workspace.WorkspaceIndex idx) throws IOException {
        if (idx.skipped().isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder(256);
        appendWorkspaceSkippedDetails(sb, idx);
        writeString(sb.toString());
    }

    private static void appendWorkspaceSkippedDetails(StringBuilder sb,
                                                      com.solsara.core.workspace.WorkspaceIndex idx) {
        for (com.solsara.core.workspace.WorkspaceIndex.Skipped skipped : idx.skipped()) {
            String reason = skipped.reason();
            sb.append("Skipped dictionary input: ")
                    .append(skipped.path())
                    .append(": ")
                    .append(reason == null || reason.isBlank() ? "unknown parse error" : reason)
                    .append("\n");
        }
    }

    private TableExportResult exportDictFrmEntry(com.solsara.core.workspace.WorkspaceIndex.Entry entry, Path frmPath) {
        int ddl = 0;
        int sql = 0;
        int csv = 0;
        int skipped = 0;
        List<String> details = new ArrayList<>();

        Table t;
        try {
            t = loadWorkspaceEntryTable(entry, null);
        } catch (Exception e) {
            details.add("Skipped dictionary per-table export for " + workspaceEntryName(entry) + ": " + errorMessage(e));
            return new TableExportResult(0, 0, 0, requestedDictTableExports(), List.copyOf(details));
        }

        if (dictExportDdlDir != null) {
            try {
                exportDictDdlFile(t);
                ddl++;
            } catch (Exception e) {
                skipped++;
                details.add("Skipped dictionary DDL export for " + workspaceEntryName(entry) + ": " + errorMessage(e));
            }
        }

        if (dictExportSqlDir != null || dictExportCsvDir != null) {
            Path ibd;
            try {
                ibd = siblingIbdPath(frmPath);
            } catch (Exception e) {
                skipped += requestedDictDataExports();
                details.add("Skipped dictionary data export for " + workspaceEntryName(entry) + ": " + errorMessage(e));
                return new TableExportResult(ddl, sql, csv, skipped, List.copyOf(details));
            }
            if (ibd == null) {
                log.warn("Skipping data export for FRM dictionary entry {}.{}: sibling .ibd not found",
                        t.schemaName, t.tableName);
                skipped += requestedDictDataExports();
                details.add("Skipped dictionary data export for " + workspaceEntryName(entry) + ": sibling .ibd not found");
                return new TableExportResult(ddl, sql, csv, skipped, List.copyOf(details));
            }
            try (com.solsara.core.page.PageReader reader = com.solsara.core.page.PageReader.open(ibd, pageSize)) {
                TableExportResult dataResult = exportDictDataFiles(reader, t, entry);
                sql += dataResult.sqlCount();
                csv += dataResult.csvCount();
                skipped += dataResult.skipped();
                details.addAll(dataResult.details());
            } catch (Exception e) {
                skipped += requestedDictDataExports();
                details.add("Skipped dictionary data export for " + workspaceEntryName(entry) + ": " + errorMessage(e));
            }
        }
        return new TableExportResult(ddl, sql, csv, skipped, List.copyOf(details));
    }

    private TableExportResult exportDictPageSourceEntry(com.solsara.core.workspace.WorkspaceIndex.Entry entry, Path dataPath) {
        int ddl = 0;
        int sql = 0;
        int csv = 0;
        int skipped = 0;
        List<String> details = new ArrayList<>();
        try (var handle = DropRecoveryExporter.openPageSource(dataPath, pageSize)) {
            com.solsara.core.page.PageSource src = handle.source();
            Table t = loadWorkspaceEntryTable(entry, src);

            if (dictExportDdlDir != null) {
                try {
                    exportDictDdlFile(t);
                    ddl++;
                } catch (Exception e) {
                    skipped++;
                    details.add("Skipped dictionary DDL export for " + workspaceEntryName(entry) + ": " + errorMessage(e));
                }
            }

            TableExportResult dataResult = exportDictDataFiles(src, t, entry);
            sql += dataResult.sqlCount();
            csv += dataResult.csvCount();
            skipped += dataResult.skipped();
            details.addAll(dataResult.details());
        } catch (Exception e) {
            skipped += requestedDictTableExports();
            details.add("Skipped dictionary per-table export for " + workspaceEntryName(entry) + ": " + errorMessage(e));
        }
        return new TableExportResult(ddl, sql, csv, skipped, List.copyOf(details));
    }

    private int requestedDictTableExports() {
        int count = 0;
        if (dictExportDdlDir != null) {
            count++;
        }
        return count + requestedDictDataExports();
    }

    private int requestedDictDataExports() {
        int count = 0;
        if (dictExportSqlDir != null) {
            count++;
        }
        if (dictExportCsvDir != null) {
            count++;
        }
        return count;
    }

    private void exportDictDdlFile(Table t) throws IOException {
        Path outFile = dictExportDdlDir.resolve(safeFileName(schemaOrUnknown(t.schemaName) + "." + t.tableName) + ".sql");
        Files.createDirectories(outFile.getParent());
        Files.writeString(outFile, DdlBuilder.buildImportableCreateTable(t),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    private TableExportResult exportDictDataFiles(com.solsara.core.page.PageSource src,
                                                  Table table,
                                                  com.solsara.core.workspace.WorkspaceIndex.Entry entry) {
        int sql = 0;
        int csv = 0;
        int skipped = 0;
        List<String> details = new ArrayList<>();
        if (dictExportSqlDir != null) {
            ParserOptions opt = dictParserOptions();
            opt.sqlExport = true;
            Path outFile = dictExportSqlDir.resolve(safeFileName(schemaOrUnknown(table.schemaName) + "." + table.tableName) + ".sql");
            try {
                Files.createDirectories(outFile.getParent());
                try (Writer w = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING)) {
                    w.write(DdlBuilder.buildImportPreamble(table));
                    SqlExporter.exportSql(src, table, opt, w);
                    w.write(DdlBuilder.buildImportFooter());
                }
                sql++;
            } catch (Exception e) {
                skipped++;
                details.add("Skipped dictionary SQL export for " + workspaceEntryName(entry) + ": " + errorMessage(e));
            }
        }
        if (dictExportCsvDir != null) {
            ParserOptions opt = dictParserOptions();
            Path outFile = dictExportCsvDir.resolve(safeFileName(schemaOrUnknown(table.schemaName) + "." + table.tableName) + ".csv");
            try {
                Files.createDirectories(outFile.getParent());
                try (Writer w = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING)) {
                    CsvExporter.exportCsv(src, table, opt, w);
                }
                csv++;
            } catch (Exception e) {
                skipped++;
                details.add("Skipped dictionary CSV export for " + workspaceEntryName(entry) + ": " + errorMessage(e));
            }
        }
        return new TableExportResult(0, sql, csv, skipped, List.copyOf(details));
    }

    private ParserOptions dictParserOptions() {
        ParserOptions opt = new ParserOptions();
        opt.replace = replace;
        opt.completeInsert = completeInsert;
        opt.limit = limit;
        opt.deleteMode = deleteMode == null ? "" : deleteMode;
        opt.includeDeleted = deleteMode != null && !deleteMode.isBlank();
        opt.filterByKey = false;
        return opt;
    }

    private SchemaDumpResult exportDictSchemaDumps(com.solsara.core.workspace.WorkspaceIndex idx) throws IOException {
        Map<String, List<com.solsara.core.workspace.WorkspaceIndex.Entry>> bySchema = new LinkedHashMap<>();
        for (com.solsara.core.workspace.WorkspaceIndex.Entry entry : idx.entries()) {
            String schema = entry.schema() == null || entry.schema().isBlank() ? "unknown" : entry.schema();
            bySchema.computeIfAbsent(schema, ignored -> new ArrayList<>()).add(entry);
        }

        Files.createDirectories(dictExportDumpDir);
        Mysql8DdDdlExporter.DdlObjects extraDdl = loadDictExtraDdlObjects(idx);
        int schemaFiles = 0;
        int tables = 0;
        int skipped = 0;
        List<String> details = new ArrayList<>();

        for (Map.Entry<String, List<com.solsara.core.workspace.WorkspaceIndex.Entry>> schemaEntry : bySchema.entrySet()) {
            String schema = schemaEntry.getKey();
            Path outFile = dictExportDumpDir.resolve(safeFileName(schema) + ".sql");
            List<SchemaDumpItem> items = new ArrayList<>();
            for (var e : schemaEntry.getValue()) {
                Path source = Path.of(e.tablespacePath());
                try {
                    if (isFrmPath(source)) {
                        items.add(new SchemaDumpItem(e, loadWorkspaceEntryTable(e, null), siblingIbdPath(source)));
                    } else {
                        try (var handle = DropRecoveryExporter.openPageSource(source, pageSize)) {
                            items.add(new SchemaDumpItem(e, loadWorkspaceEntryTable(e, handle.source()), source));
                        }
                    }
                } catch (Exception ex) {
                    skipped++;
                    details.add("Skipped dictionary schema dump table " + workspaceEntryName(e) + ": " + errorMessage(ex));
                }
            }

            ParserOptions opt = dictParserOptions();
            opt.sqlExport = true;
            try (Writer w = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                w.write(DdlBuilder.buildImportPreamble(schema));
                for (SchemaDumpItem item : items) {
                    w.write("\n-- Table structure for `");
                    w.write(item.table().schemaName == null || item.table().schemaName.isBlank()
                            ? schema : item.table().schemaName);
                    w.write("`.`");
                    w.write(item.table().tableName);
                    w.write("`\n");
                    w.write(DdlBuilder.buildCreateTable(item.table()));
                    w.write("\n");
                }
                for (SchemaDumpItem item : items) {
                    w.write("\n-- Data for `");
                    w.write(item.table().schemaName == null || item.table().schemaName.isBlank()
                            ? schema : item.table().schemaName);
                    w.write("`.`");
                    w.write(item.table().tableName);
                    w.write("`\n");
                    if (item.ibdPath() == null) {
                        w.write("-- Data skipped: sibling .ibd not found for dictionary entry ");
                        w.write(item.entry().tablespacePath());
                        w.write("\n");
                        skipped++;
                        details.add("Skipped dictionary schema dump data for " + workspaceEntryName(item.entry()) + ": sibling .ibd not found");
                        continue;
                    }
                    try (var handle = DropRecoveryExporter.openPageSource(item.ibdPath(), pageSize)) {
                        SqlExporter.exportSql(handle.source(), item.table(), opt, w);
                    } catch (Exception e) {
                        skipped++;
                        details.add("Skipped dictionary schema dump data for " + workspaceEntryName(item.entry()) + ": " + errorMessage(e));
                        w.write("-- Data export failed: ");
                        w.write(errorMessage(e));
                        w.write("\n");
                    }
                }
                if (Mysql8DdDdlExporter.hasEntriesForSchema(extraDdl, schema)) {
                    w.write("\n-- Extra DDL objects for `");
                    w.write(schema);
                    w.write("`\n");
                    w.write(Mysql8DdDdlExporter.toSqlForSchema(extraDdl, schema));
                }
                w.write(DdlBuilder.buildImportFooter());
            }
            schemaFiles++;
            tables += items.size();
        }
        return new SchemaDumpResult(schemaFiles, tables, skipped, List.copyOf(details));
    }

    private Mysql8DdDdlExporter.DdlObjects loadDictExtraDdlObjects(com.solsara.core.workspace.WorkspaceIndex idx) {
        Set<String> mysqlIbdPaths = new HashSet<>();
        for (com.solsara.core.workspace.WorkspaceIndex.Entry entry : idx.entries()) {
            Path p = Path.of(entry.tablespacePath());
            boolean mysqlIbd = p.getFileName() != null && "mysql.ibd".equalsIgnoreCase(p.getFileName().toString());
            boolean mysqlFrmRoot = Files.isDirectory(p) && "mysql".equalsIgnoreCase(entry.schema());
            if ((mysqlIbd || mysqlFrmRoot) && mysqlIbdPaths.add(p.toAbsolutePath().normalize().toString())) {
                try (var handle = DropRecoveryExporter.openPageSource(p, pageSize)) {
                    com.solsara.core.sdi.Sdi sdi = DropRecoveryExporter.loadSdi(handle.source());
                    return Mysql8DdDdlExporter.export(handle.source(), sdi, deleteMode);
                } catch (Exception e) {
                    log.warn("Skipping MySQL 8 extra DDL in {}: {}", p, e.getMessage());
                }
            }
        }
        return new Mysql8DdDdlExporter.DdlObjects(List.of(), List.of(), List.of(), List.of());
    }

    private Table loadWorkspaceEntryTable(com.solsara.core.workspace.WorkspaceIndex.Entry entry,
                                          com.solsara.core.page.PageSource src) throws IOException {
        Path source = Path.of(entry.tablespacePath());
        if (isFrmPath(source)) {
            Table t = TableFromFrm.fromFrm(com.solsara.core.frm.FrmParser.parseFile(source));
            if ((t.schemaName == null || t.schemaName.isBlank()) && entry.schema() != null && !entry.schema().isBlank()) {
                t.schemaName = entry.schema();
            }
            if ((t.tableName == null || t.tableName.isBlank()) && entry.table() != null && !entry.table().isBlank()) {
                t.tableName = entry.table();
            }
            return t;
        }
        if (src == null) {
            throw new IllegalArgumentException("Page source is required for dictionary entry: " + entry.tablespacePath());
        }
        com.solsara.core.sdi.Sdi sdi = loadSdi(src);
        if (entry.selectTable() != null && !entry.selectTable().isBlank()) {
            sdi = sdi.filterBySchemaAndTable(entry.selectSchema(), entry.selectTable());
        }
        Table t = TableFromSdi.fromSdi(sdi);
        if ((t.schemaName == null || t.schemaName.isBlank()) && entry.schema() != null && !entry.schema().isBlank()) {
            t.schemaName = entry.schema();
        }
        if ((t.tableName == null || t.tableName.isBlank()) && entry.table() != null && !entry.table().isBlank()) {
            t.tableName = entry.table();
        }
        return t;
    }

    private com.solsara.core.workspace.WorkspaceIndex buildWorkspaceIndex(List<Path> inputs) throws IOException {
        List<Path> seeds = new ArrayList<>();
        List<Path> frmSeeds = new ArrayList<>();
        List<Path> pageSets = new ArrayList<>();
        HashSet<Path> pageSetSeen = new HashSet<>();
        for (Path input : inputs) {
            if (Files.isDirectory(input)) {
                boolean[] hasPage = new boolean[] { false };
                try (Stream<Path> walk = Files.walk(input)) {
                    walk.filter(Files::isRegularFile).forEach(p -> {
                        String fn = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        if (fn.endsWith(".ibd")) {
                            seeds.add(p);
                        } else if (fn.endsWith(".frm")) {
                            frmSeeds.add(p);
                        } else if (fn.endsWith(".page")) {
                            hasPage[0] = true;
                        }
                    });
                }
                if (hasPage[0]) {
                    addPageSetRoot(pageSets, pageSetSeen, input);
                }
                continue;
            }
            if (Files.isRegularFile(input)) {
                String fn = input.getFileName().toString().toLowerCase(Locale.ROOT);
                if (fn.endsWith(".ibd")) {
                    seeds.add(input);
                } else if (fn.endsWith(".frm")) {
                    frmSeeds.add(input);
                } else if (fn.endsWith(".page")) {
                    Path parent = input.toAbsolutePath().getParent();
                    addPageSetRoot(pageSets, pageSetSeen, parent == null ? input.toAbsolutePath() : parent);
                }
            }
        }

        List<com.solsara.core.workspace.WorkspaceIndex.Entry> entries = new ArrayList<>();
        List<com.solsara.core.workspace.WorkspaceIndex.Skipped> skipped = new ArrayList<>();
        for (Path p : seeds) {
            if (siblingFrmPath(p) != null) {
                // FRM-backed table; it is indexed from its .frm file instead.
                continue;
            }
            try (PageReader pr = PageReader.open(p, pageSize)) {
                com.solsara.core.sdi.Sdi sdi = loadSdi(pr);
                if (sdi.tables().isEmpty()) {
                    skipped.add(new com.solsara.core.workspace.WorkspaceIndex.Skipped(p.toString(), "no SDI tables"));
                    continue;
                }

                addSdiEntries(entries, p, sdi);
            } catch (Exception e) {
                skipped.add(new com.solsara.core.workspace.WorkspaceIndex.Skipped(p.toString(), e.getMessage()));
            }
        }

        for (Path root : pageSets) {
            try (DropRecoveryExporter.PageSourceHandle handle = DropRecoveryExporter.openPageSource(root, pageSize)) {
                com.solsara.core.sdi.Sdi sdi = loadSdi(handle.source());
                if (sdi.tables().isEmpty()) {
                    skipped.add(new com.solsara.core.workspace.WorkspaceIndex.Skipped(root.toString(), "no SDI tables"));
                    continue;
                }

                addSdiEntries(entries, root, sdi);
            } catch (Exception e) {
                skipped.add(new com.solsara.core.workspace.WorkspaceIndex.Skipped(root.toString(), e.getMessage()));
            }
        }

        for (Path p : frmSeeds) {
            try {
                com.solsara.core.frm.FrmTable frm = com.solsara.core.frm.FrmParser.parseFile(p);
                String schema = frm.schemaName != null && !frm.schemaName.isBlank() ? frm.schemaName : inferSchemaFromPath(p);
                String table = frm.name != null && !frm.name.isBlank() ? frm.name : stripExtension(p.getFileName().toString());
                entries.add(new com.solsara.core.workspace.WorkspaceIndex.Entry(
                        schema,
                        table,
                        p.toString(),
                        schema,
                        table,
                        frm.mysqlVersion,
                        frm.rowFormat != null ? frm.rowFormat : ""
                ));
            } catch (Exception e) {
                skipped.add(new com.solsara.core.workspace.WorkspaceIndex.Skipped(p.toString(),
                        "FRM parse error: " + e.getMessage()));
            }
        }
        return new com.solsara.core.workspace.WorkspaceIndex(entries, skipped);
    }

    private static void addPageSetRoot(List<Path> pageSets, Set<Path> seen, Path root) {
        if (root == null) {
            return;
        }
        Path norm = root.toAbsolutePath().normalize();
        if (seen.add(norm)) {
            pageSets.add(root);
        }
    }

    record SchemaDumpResult(int schemaFiles, int tables, int skipped, List<String> skippedDetails) {}

    record TableExportResult(int ddlCount, int sqlCount, int csvCount, int skipped, List<String> details) {}

    record SchemaDumpItem(com.solsara.core.workspace.WorkspaceIndex.Entry entry,
                          Table table,
                          Path ibdPath) {}

    private static String safeFileName(String raw) {
        String s = raw == null || raw.isBlank() ? "unknown" : raw;
        return s.replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    private static String schemaOrUnknown(String schema) {
        return schema == null || schema.isBlank() ? "unknown" : schema;
    }

    private static Path resolveUnderDir(Path baseDir, String subDir, String fileName) {
        Path candidate = baseDir.resolve(subDir).resolve(fileName);
        Path base = baseDir.toAbsolutePath().normalize();
        Path target = candidate.toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("export path is outside output directory " + baseDir + ": " + candidate);
        }
        return candidate;
    }

    private static String droppedTableName(com.solsara.core.recovery.DropRecovery.DroppedTable table) {
        String schema = table.schemaName();
        if (schema == null || schema.isBlank()) {
            schema = "<schemaId=" + table.schemaId() + ">";
        }
        return schema + "." + table.name();
    }

    private static String errorMessage(Exception e) {
        String msg = e.getMessage();
        return msg == null || msg.isBlank() ? e.getClass().getSimpleName() : msg;
    }

    private static String workspaceEntryName(com.solsara.core.workspace.WorkspaceIndex.Entry entry) {
        String schema = entry.schema();
        String table = entry.table();
        if (schema != null && !schema.isBlank() && table != null && !table.isBlank()) {
            return schema + "." + table;
        }
        return entry.tablespacePath();
    }

    private static boolean isFrmPath(Path path) {
        return path != null
                && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".frm");
    }

    private static Path siblingIbdPath(Path frmPath) throws IOException {
        if (!isFrmPath(frmPath) || frmPath.getParent() == null || frmPath.getFileName() == null) {
            return null;
        }
        String base = stripExtension(frmPath.getFileName().toString());
        Path candidate = frmPath.getParent().resolve(base + ".ibd");
        if (Files.exists(candidate) && Files.isRegularFile(candidate)) {
            return candidate;
        }
        String expected = base + ".ibd";
        try (Stream<Path> files = Files.list(frmPath.getParent())) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName() != null
                            && p.getFileName().toString().equalsIgnoreCase(expected))
                    .findFirst()
                    .orElse(null);
        }
    }

    static Path siblingFrmPath(Path ibdPath) throws IOException {
        if (ibdPath == null || ibdPath.getParent() == null || ibdPath.getFileName() == null) {
            return null;
        }
        String fileName = ibdPath.getFileName().toString();
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".ibd") && !lower.endsWith(".myd") && !lower.endsWith(".page")) {
            return null;
        }
        String base = stripExtension(fileName);
        Path candidate = ibdPath.getParent().resolve(base + ".frm");
        if (Files.exists(candidate) && Files.isRegularFile(candidate)) {
            return candidate;
        }
        String expected = base + ".frm";
        try (Stream<Path> files = Files.list(ibdPath.getParent())) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName() != null
                            && p.getFileName().toString().equalsIgnoreCase(expected))
                    .findFirst()
                    .orElse(null);
        }
    }

    private static Path sidecarFrmForPageInput(Path input) throws IOException {
        if (input == null || input.getFileName() == null) {
            return null;
        }
        if (Files.isDirectory(input)) {
            String dirName = input.getFileName().toString();
            Path candidate = input.resolve(dirName + ".frm");
            if (Files.exists(candidate) && Files.isRegularFile(candidate)) {
                return candidate;
            }
            if (input.getParent() != null) {
                candidate = input.getParent().resolve(dirName + ".frm");
                if (Files.exists(candidate) && Files.isRegularFile(candidate)) {
                    return candidate;
                }
            }
            try (Stream<Path> files = Files.list(input)) {
                List<Path> frms = files
                        .filter(Files::isRegularFile)
                        .filter(SolsaRaCli::isFrmPath)
                        .limit(2)
                        .toList();
                return frms.size() == 1 ? frms.getFirst() : null;
            }
        }
        if (input.getParent() == null) {
            return null;
        }
        String fileName = input.getFileName().toString();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".page")) {
            return null;
        }
        String base = stripExtension(fileName);
        Path candidate = input.getParent().resolve(base + ".frm");
        if (Files.exists(candidate) && Files.isRegularFile(candidate)) {
            return candidate;
        }
        String expected = base + ".frm";
        try (Stream<Path> files = Files.list(input.getParent())) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName() != null
                            && p.getFileName().toString().equalsIgnoreCase(expected))
                    .findFirst()
                    .orElse(null);
        }
    }

    private static String inferSchemaFromPath(Path ibdPath) {
        if (ibdPath == null || ibdPath.getParent() == null || ibdPath.getParent().getFileName() == null) {
            return "";
        }
        String parent = ibdPath.getParent().getFileName().toString();
        return parent == null || parent.isBlank() ? "" : parent;
    }

    private static String stripExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static long parseUnsignedLong(String s) {
        String t = s.toLowerCase(Locale.ROOT);
        try {
            if (t.startsWith("0x")) {
                return Long.parseUnsignedLong(t.substring(2), 16);
            }
            return Long.parseUnsignedLong(t, 10);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid unsigned number: " + s);
        }
    }

    private void processOne(Path input) throws IOException {
        validatePageSize(pageSize);

        // Directory input: page set (*.page)
        if (Files.isDirectory(input)) {
            processPagesDir(input);
            return;
        }

        if (input.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".myd")) {
            processMyIsamDataFile(input);
            return;
        }

        // Single .page input
        if (input.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".page")) {
            processSinglePageFile(input);
            return;
        }

        try (PageReader pr = PageReader.open(input, pageSize)) {
            com.solsara.core.sdi.Sdi sdi;
            Table table = null;
            
            // Priority 1: FRM file (MySQL 5.x)
            if (frmFile != null) {
                log.info("Loading table structure from FRM: {}", frmFile);
                table = loadTableFromFrm(frmFile, input);
                sdi = null; // No SDI available
            
            // Priority 2: Table DDL (MySQL 5.x or manual override)
            } else if (tableDdlFile != null || (tableDdl != null && !tableDdl.isBlank())) {
                try {
                    table = loadTableFromDdl();
                } catch (Exception e) {
                    throw new IOException("failed to parse --table-ddl/--table-ddl-file: " + e.getMessage(), e);
                }
                sdi = null; // No SDI available
            
            // Priority 3: SDI (MySQL 8.0+)
            } else {
                try {
                    sdi = loadSdi(pr);
                } catch (IOException sdiEx) {
                    if (sdiFile != null || printSdi || bootstrapDd || ddExtraDdl) {
                        throw sdiEx;
                    }
                    table = loadSiblingFrmTable(input, sdiEx);
                    sdi = null;
                }
            }

            if (scan) {
                dumpPages(pr, input);
            }

            if (printSdi) {
                if (sdi == null) {
                    throw new IllegalArgumentException("--print-sdi requires SDI (use --sdi-file or omit --table-ddl)");
                }
                writeString(sdi.toPrettyJson());
                return;
            }
            if (bootstrapDd) {
                if (sdi == null) {
                    throw new IllegalArgumentException("--bootstrap-dd requires SDI (use --sdi-file or omit --table-ddl)");
                }
                writeString(sdi.toPrettyJson());
                return;
            }
            if (ddExtraDdl) {
                if (sdi == null) {
                    throw new IllegalArgumentException("--dd-extra-ddl requires mysql.ibd SDI (omit --table-ddl/--frm)");
                }
                writeString(extraDdlSql(pr, sdi));
                return;
            }

            if (table == null) {
                com.solsara.core.sdi.Sdi effective = maybeFilterMultiTablespace(sdi);
                table = TableFromSdi.fromSdi(effective);
            }
            
            if (tableName != null && !tableName.isBlank()) table.tableName = tableName;
            if (schemaName != null && !schemaName.isBlank()) table.schemaName = schemaName;

            if (count) {
                var r = ClusterIndexCounter.countClusterRecords(pr, table);
                writeString(countReport(table, r.rows(), r.deletedRows(), out != null && (ddl || sql)));
            }

            boolean ddlAndSqlToFile = false;
            if (ddl) {
                String ddlText;
                if (out == null) {
                    ddlText = sdi == null ? table.getDDL() : DdlBuilder.buildCreateTable(table);
                } else if (sql) {
                    ddlText = DdlBuilder.buildImportPreamble(table) + (sdi == null ? table.getDDL() : DdlBuilder.buildCreateTable(table));
                } else {
                    ddlText = DdlBuilder.buildImportableCreateTable(table);
                }
                writeString(ddlText);
                ddlAndSqlToFile = out != null;
            }

            if (sql) {
                ParserOptions opt = new ParserOptions();
                opt.sqlExport = true;
                opt.replace = replace;
                opt.completeInsert = completeInsert;
                opt.limit = limit;
                opt.deleteMode = deleteMode == null ? "" : deleteMode;
                opt.includeDeleted = deleteMode != null && !deleteMode.isBlank();
                opt.filterByKey = pk != Long.MIN_VALUE;
                opt.keyValue = pk;
                try (Writer w = openOutWriter(ddlAndSqlToFile)) {
                    if (out != null && !ddlAndSqlToFile) {
                        w.write(DdlBuilder.buildImportPreamble(table));
                    }
                    SqlExporter.exportSql(pr, table, opt, w);
                    if (out != null) {
                        w.write(DdlBuilder.buildImportFooter());
                    }
                }
            }

            if (csv) {
                ParserOptions opt = new ParserOptions();
                opt.limit = limit;
                opt.deleteMode = deleteMode == null ? "" : deleteMode;
                opt.includeDeleted = deleteMode != null && !deleteMode.isBlank();
                opt.filterByKey = pk != Long.MIN_VALUE;
                opt.keyValue = pk;
                try (Writer w = openOutWriter(false)) {
                    CsvExporter.exportCsv(pr, table, opt, w);
                }
            }
        }
    }

    private Table loadTableFromDdl() throws IOException {
        if (tableDdlFile != null) {
            return TableFromDdl.fromCreateTableSqlFile(tableDdlFile);
        }
        return TableFromDdl.fromCreateTableSql(tableDdl);
    }

    private Table loadSiblingFrmTable(Path ibdPath, IOException sdiEx) throws IOException {
        Path frm = siblingFrmPath(ibdPath);
        if (frm == null) {
            throw sdiEx;
        }
        try {
            log.info("No SDI table metadata found in {}; loading sibling FRM: {}", ibdPath, frm);
            return loadTableFromFrm(frm, ibdPath);
        } catch (Exception frmEx) {
            sdiEx.addSuppressed(frmEx);
            throw new IOException("failed to load SDI from " + ibdPath
                    + " and failed to parse sibling FRM " + frm + ": " + frmEx.getMessage(),
                    sdiEx);
        }
    }

    private Table loadTableFromFrm(Path frmPath, Path contextPath) throws IOException {
        try {
            com.solsara.core.frm.FrmTable frm = com.solsara.core.frm.FrmParser.parseFile(frmPath);
            if (frm.schemaName == null || frm.schemaName.isBlank()) {
                String schema = inferSchemaFromPath(frmPath);
                if ((schema == null || schema.isBlank()) && contextPath != null) {
                    schema = inferSchemaFromPath(contextPath);
                }
                if (schema != null && !schema.isBlank()) {
                    frm.schemaName = schema;
                }
            }
            if ((frm.name == null || frm.name.isBlank()) && contextPath != null && contextPath.getFileName() != null) {
                String fn = contextPath.getFileName().toString();
                String lower = fn.toLowerCase(Locale.ROOT);
                if (lower.endsWith(".ibd") || lower.endsWith(".myd") || lower.endsWith(".page")) {
                    frm.name = stripExtension(fn);
                }
            }
            return TableFromFrm.fromFrm(frm);
        } catch (Exception e) {
            throw new IOException("failed to parse --frm file: " + e.getMessage(), e);
        }
    }

    private void processMyIsamDataFile(Path input) throws IOException {
        com.solsara.core.frm.FrmTable frm = loadMyIsamFrm(input);

        if (tableName != null && !tableName.isBlank()) frm.name = tableName;
        if (schemaName != null && !schemaName.isBlank()) frm.schemaName = schemaName;

        boolean ddlAndSqlToFile = false;
        if (ddl) {
            String ddlText;
            if (out == null) {
                ddlText = frm.toDDL();
            } else if (sql) {
                ddlText = DdlBuilder.buildImportPreamble(frm.schemaName) + frm.toDDL();
            } else {
                ddlText = DdlBuilder.buildImportPreamble(frm.schemaName)
                        + frm.toDDL()
                        + DdlBuilder.buildImportFooter();
            }
            writeString(ddlText);
            ddlAndSqlToFile = out != null;
        }

        if (sql) {
            ParserOptions opt = new ParserOptions();
            opt.sqlExport = true;
            opt.replace = replace;
            opt.completeInsert = completeInsert;
            opt.limit = limit;
            opt.deleteMode = deleteMode == null ? "" : deleteMode;
            opt.includeDeleted = deleteMode != null && !deleteMode.isBlank();
            try (Writer w = openOutWriter(ddlAndSqlToFile)) {
                if (out != null && !ddlAndSqlToFile) {
                    w.write(DdlBuilder.buildImportPreamble(frm.schemaName));
                }
                MyIsamDataParser.exportSql(input, frm, opt, w);
                if (out != null) {
                    w.write(DdlBuilder.buildImportFooter());
                }
            }
        }

        if (csv) {
            ParserOptions opt = new ParserOptions();
            opt.limit = limit;
            opt.deleteMode = deleteMode == null ? "" : deleteMode;
            opt.includeDeleted = deleteMode != null && !deleteMode.isBlank();
            try (Writer w = openOutWriter(false)) {
                MyIsamDataParser.exportCsv(input, frm, opt, w);
            }
        }
    }

    private com.solsara.core.frm.FrmTable loadMyIsamFrm(Path input) throws IOException {
        Path resolvedFrm = frmFile;
        if (resolvedFrm == null) {
            resolvedFrm = siblingFrmPath(input);
        }
        if (resolvedFrm == null) {
            throw new IllegalArgumentException(".MYD input requires --frm <table.frm> or a same-name sidecar .frm file");
        }

        com.solsara.core.frm.FrmTable frm = com.solsara.core.frm.FrmParser.parseFile(resolvedFrm);
        if (frm.schemaName == null || frm.schemaName.isBlank()) {
            String schema = inferSchemaFromPath(resolvedFrm);
            if ((schema == null || schema.isBlank()) && input != null) {
                schema = inferSchemaFromPath(input);
            }
            if (schema != null && !schema.isBlank()) {
                frm.schemaName = schema;
            }
        }
        if ((frm.name == null || frm.name.isBlank()) && input != null && input.getFileName() != null) {
            frm.name = stripExtension(input.getFileName().toString());
        }
        log.info("Loading MyISAM table structure from FRM: {}", resolvedFrm);
        return frm;
    }

    private void processPagesDir(Path dir) throws IOException {
        List<Path> pages;
        try (Stream<Path> walk = Files.walk(dir)) {
            pages = walk.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".page"))
                    .sorted()
                    .toList();
        }
        if (pages.isEmpty()) {
            throw new IllegalArgumentException("no .page files in directory: " + dir);
        }

        PageMapSource pms = PageMapSource.fromPageFiles(pages, pageSize);

        if (ddExtraDdl) {
            Sdi sdi;
            try {
                sdi = SdiParser.parseAllSdiPages(pms);
            } catch (Exception e) {
                throw new IOException("directory input requires mysql.ibd SDI .page files for --dd-extra-ddl: " + e.getMessage(), e);
            }
            writeString(extraDdlSql(pms, sdi));
            return;
        }
        
        Table table;
        if (frmFile != null) {
            log.info("Loading page-set table structure from FRM: {}", frmFile);
            table = loadTableFromFrm(frmFile, dir);
        } else if (tableDdlFile != null || (tableDdl != null && !tableDdl.isBlank())) {
            try {
                table = loadTableFromDdl();
            } catch (Exception e) {
                throw new IOException("failed to parse --table-ddl/--table-ddl-file: " + e.getMessage(), e);
            }
        } else {
            try {
                Sdi sdi = SdiParser.parseAllSdiPages(pms);
                table = TableFromSdi.fromSdi(maybeFilterMultiTablespace(sdi));
            } catch (Exception e) {
                Path sidecarFrm = sidecarFrmForPageInput(dir);
                if (sidecarFrm == null) {
                    throw new IOException("directory input requires SDI .page files, --frm, or --table-ddl/--table-ddl-file: " + e.getMessage(), e);
                }
                log.info("No SDI table metadata found in page directory {}; loading sidecar FRM: {}", dir, sidecarFrm);
                table = loadTableFromFrm(sidecarFrm, dir);
            }
        }
        if (tableName != null && !tableName.isBlank()) table.tableName = tableName;
        if (schemaName != null && !schemaName.isBlank()) table.schemaName = schemaName;

        processPagesInMemory(table, pms.pages(), pms);
    }

    private void processSinglePageFile(Path pageFile) throws IOException {
        Table table;
        if (frmFile != null) {
            log.info("Loading .page table structure from FRM: {}", frmFile);
            table = loadTableFromFrm(frmFile, pageFile);
        } else if (tableDdlFile != null || (tableDdl != null && !tableDdl.isBlank())) {
            try {
                table = loadTableFromDdl();
            } catch (Exception e) {
                throw new IOException("failed to parse --table-ddl/--table-ddl-file: " + e.getMessage(), e);
            }
        } else {
            Path sidecarFrm = sidecarFrmForPageInput(pageFile);
            if (sidecarFrm == null) {
                throw new IllegalArgumentException(".page input requires --frm, --table-ddl, or --table-ddl-file");
            }
            log.info("Loading .page table structure from sidecar FRM: {}", sidecarFrm);
            table = loadTableFromFrm(sidecarFrm, pageFile);
        }
        if (tableName != null && !tableName.isBlank()) table.tableName = tableName;
        if (schemaName != null && !schemaName.isBlank()) table.schemaName = schemaName;

        byte[] raw = Files.readAllBytes(pageFile);
        if (raw.length != pageSize) {
            throw new IllegalArgumentException("page file size mismatch for " + pageFile + ": got " + raw.length + ", expected " + pageSize + " (set --page-size accordingly)");
        }
        // Page number is stored at offset 4 of the FIL header.
        int pageNo = (int) Binary.u32be(raw, PageConstants.OFF_PAGE_NO);
        Page p = new Page(raw, pageNo);
        if (!p.isIndex() || !p.isLeaf()) {
            throw new IllegalArgumentException("page is not a leaf index page: " + pageFile);
        }
        PageMapSource pms = PageMapSource.fromPageFiles(List.of(pageFile), pageSize);
        processPagesInMemory(table, List.of(p), pms);
    }

    private void processPagesInMemory(Table table, List<Page> pages, com.solsara.core.page.PageSource src) throws IOException {
        boolean ddlAndSqlToFile = false;
        if (ddl) {
            String ddlText;
            if (out == null) {
                ddlText = table.getDDL();
            } else if (sql) {
                ddlText = DdlBuilder.buildImportPreamble(table) + table.getDDL();
            } else {
                ddlText = DdlBuilder.buildImportPreamble(table)
                        + table.getDDL()
                        + DdlBuilder.buildImportFooter();
            }
            writeString(ddlText);
            ddlAndSqlToFile = out != null;
        }
        long selectedIndexId = Long.MAX_VALUE;
        if (indexIdFilter != null && !indexIdFilter.isBlank()) {
            selectedIndexId = parseUnsignedLong(indexIdFilter.trim());
        } else {
            for (Page p : pages) {
                if (!p.isIndex()) {
                    continue;
                }
                long id = p.indexId();
                if (Long.compareUnsigned(id, selectedIndexId) < 0) {
                    selectedIndexId = id;
                }
            }
            if (selectedIndexId == Long.MAX_VALUE) {
                throw new IllegalArgumentException("no index pages found in provided .page input");
            }
        }

        if (count) {
            long total = 0;
            long deleted = 0;
            for (Page p : pages) {
                if (!p.isIndex() || !p.isLeaf()) {
                    continue;
                }
                if (p.indexId() != selectedIndexId) {
                    continue;
                }
                total += p.nRecs();
                long heap = p.nHeap() & 0x7fff;
                deleted += Math.max(heap - 2 - p.nRecs(), 0);
            }
            writeString(countReport(table, total, deleted, out != null && (ddl || sql)));
        }

        if (sql) {
            ParserOptions opt = new ParserOptions();
            opt.sqlExport = true;
            opt.replace = replace;
            opt.completeInsert = completeInsert;
            opt.limit = limit;
            opt.deleteMode = deleteMode == null ? "" : deleteMode;
            opt.includeDeleted = deleteMode != null && !deleteMode.isBlank();
            opt.filterByKey = pk != Long.MIN_VALUE;
            opt.keyValue = pk;
            try (Writer w = openOutWriter(ddlAndSqlToFile)) {
                if (out != null && !ddlAndSqlToFile) {
                    w.write(DdlBuilder.buildImportPreamble(table));
                }
                SqlExporter.exportSql(src, table, opt, w, selectedIndexId);
                if (out != null) {
                    w.write(DdlBuilder.buildImportFooter());
                }
            }
        }

        if (csv) {
            ParserOptions opt = new ParserOptions();
            opt.limit = limit;
            opt.deleteMode = deleteMode == null ? "" : deleteMode;
            opt.includeDeleted = deleteMode != null && !deleteMode.isBlank();
            opt.filterByKey = pk != Long.MIN_VALUE;
            opt.keyValue = pk;
            try (Writer w = openOutWriter(false)) {
                CsvExporter.exportCsv(src, table, opt, w, selectedIndexId);
            }
        }
    }

    private void validatePageSize(int v) {
        if (v == 4096 || v == 8192 || v == 16384 || v == 32768 || v == 65536) return;
        throw new IllegalArgumentException("unsupported --page-size: " + v);
    }

    private Writer openOutWriter() throws IOException {
        return openOutWriter(false);
    }

    private Writer openOutWriter(boolean append) throws IOException {
        if (out == null) {
            return new BufferedWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8)) {
                @Override
                public void close() throws IOException {
                    flush(); // stdout stays open for the next input file
                }
            };
        }
        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }
        boolean appendMode = append || outFileTouched;
        outFileTouched = true;
        if (appendMode) {
            return Files.newBufferedWriter(out, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        }
        return Files.newBufferedWriter(out, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static String countReport(Table table, long liveRows, long deletedRows, boolean sqlComment) {
        String schema = table == null || table.schemaName == null ? "" : table.schemaName;
        String name = table == null || table.tableName == null ? "" : table.tableName;
        String target = schema.isBlank() ? name : (schema + "." + name);

        StringBuilder sb = new StringBuilder();
        if (sqlComment) {
            sb.append("-- ").append("Table: ").append(target).append("\n");
            sb.append("-- ").append("Rows: ").append(liveRows).append("\n");
            if (deletedRows > 0) {
                sb.append("-- ").append("Deleted rows: ").append(deletedRows).append("\n");
            }
            return sb.toString();
        }

        sb.append("Table: ").append(target).append("\n");
        sb.append("Rows: ").append(liveRows).append("\n");
        if (deletedRows > 0) {
            sb.append("Deleted rows: ").append(deletedRows).append("\n");
        }
        return sb.toString();
    }

    private String extraDdlSql(com.solsara.core.page.PageSource src, com.solsara.core.sdi.Sdi sdi) {
        Mysql8DdDdlExporter.DdlObjects obj = Mysql8DdDdlExporter.export(src, sdi, deleteMode);
        return out == null ? Mysql8DdDdlExporter.toSql(obj) : Mysql8DdDdlExporter.toImportableSql(obj);
    }

    private void writeString(String s) throws IOException {
        if (out == null) {
            System.out.print(s);
            if (!s.endsWith("\n")) {
                System.out.print("\n");
            }
            return;
        }

        try (Writer w = openOutWriter()) {
            w.write(s);
            if (!s.endsWith("\n")) {
                w.write("\n");
            }
        }
    }

    private void dumpPages(PageReader pr, Path input) throws IOException {
        Path base = scanOutDir;
        if (base == null) {
            String fn = input.getFileName().toString();
            String safe = fn.replaceAll("[^a-zA-Z0-9._-]+", "_");
            base = Path.of("pages-" + safe);
        }
        Path indexDir = base.resolve("index");
        Path sdiDir = base.resolve("sdi");
        Path blobDir = base.resolve("blob");
        Path lobDir = base.resolve("lob");
        Files.createDirectories(indexDir);
        Files.createDirectories(sdiDir);
        Files.createDirectories(blobDir);
        Files.createDirectories(lobDir);

        int pageCount = pr.pageCount();
        for (int pageNo = 0; pageNo < pageCount; pageNo++) {
            byte[] pg;
            try {
                pg = pr.readPage(pageNo);
            } catch (IOException e) {
                continue;
            }
            Page p = new Page(pg, pageNo);
            int t = p.type();

            if (p.isIndex()) {
                Files.write(indexDir.resolve(String.format("%010d.page", pageNo)), pg, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } else if (p.isSdi()) {
                Files.write(sdiDir.resolve(String.format("%010d.page", pageNo)), pg, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } else if (t == 10 || t == 11 || t == 12) {
                // Old-style BLOB page types
                Files.write(blobDir.resolve(String.format("%010d.page", pageNo)), pg, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } else if (t == 22
                    || t == 23
                    || t == 24
                    || t == 25
                    || t == 26
                    || t == 27
                    || t == 28
                    || t == 29) {
                // New-style LOB page types
                Files.write(lobDir.resolve(String.format("%010d.page", pageNo)), pg, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }
        }
    }

    private Sdi loadSdi(com.solsara.core.page.PageSource src) throws IOException {
        if (sdiFile != null) {
            byte[] b = Files.readAllBytes(sdiFile);
            return com.solsara.core.sdi.SdiParser.parseFromFileBytes(b);
        }
        // Try embedded SDI pages
        try {
            return DropRecoveryExporter.loadSdi(src);
        } catch (IOException ioEx) {
            throw ioEx;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private Sdi maybeFilterMultiTablespace(Sdi sdi) {
        Set<String> keys = new HashSet<>();
        for (SdiTable t : sdi.tables()) {
            SchemaTableName st = normalizeSchemaTable(t.ddObject().name(), t.ddObject().schemaRef());
            keys.add(st.schema() + "\u0000" + st.table());
        }
        if (keys.size() <= 1) {
            return sdi;
        }
        if (selectTable == null || selectTable.isBlank()) {
            throw new IllegalArgumentException("multiple dd_object found in SDI (" + keys.size() + "). " +
                    "use --bootstrap-dd to list and --select-table/--select-schema to choose one");
        }
        String tbl = selectTable;
        String sch = selectSchema == null ? "" : selectSchema;
        if (tbl.contains("/") && sch.isBlank()) {
            String[] parts = tbl.split("/");
            if (parts.length >= 2) {
                sch = parts[0];
                tbl = parts[parts.length - 1];
            }
        }
        Sdi filtered = sdi.filterBySchemaAndTable(sch, tbl);
        if (filtered.tables().isEmpty()) {
            throw new IllegalArgumentException("no dd_object matched select-table=" + selectTable + " select-schema=" + selectSchema);
        }
        return filtered;
    }

    /**
     * Adds one dictionary index entry per table in a source's SDI. The tablespace record (no columns) and
     * older SDI versions of a table already listed are skipped.
     */
    private static void addSdiEntries(List<com.solsara.core.workspace.WorkspaceIndex.Entry> entries, Path source,
                                      com.solsara.core.sdi.Sdi sdi) {
        Set<SchemaTableName> seen = new HashSet<>();
        for (com.solsara.core.sdi.SdiTable t : sdi.tables()) {
            SchemaTableName st = normalizeSchemaTable(t.ddObject().name(), t.ddObject().schemaRef());
            if (t.ddObject().columns() == null || t.ddObject().columns().isEmpty() || !seen.add(st)) {
                continue;
            }
            entries.add(new com.solsara.core.workspace.WorkspaceIndex.Entry(
                    st.schema(),
                    st.table(),
                    source.toString(),
                    st.schema(),
                    st.table(),
                    t.ddObject().mysqlVersionId(),
                    t.ddObject().rowFormat()
            ));
        }
    }

    record SchemaTableName(String schema, String table) {}

    private static SchemaTableName normalizeSchemaTable(String rawName, String rawSchemaRef) {
        String schema = rawSchemaRef == null ? "" : rawSchemaRef;
        String table = rawName == null ? "" : rawName;
        if (table.contains("/")) {
            String[] parts = table.split("/");
            if (parts.length >= 2) {
                if (schema.isBlank()) {
                    schema = parts[0];
                }
                table = parts[parts.length - 1];
            }
        }
        return new SchemaTableName(schema, table);
    }

    /**
     * List tables found in ibdata1 (MariaDB/MySQL 5.x).
     */
    private void runListTablesFromIbdata() throws IOException {
        validatePageSize(pageSize);

        if (!Files.exists(ibdata1)) {
            throw new IllegalArgumentException("ibdata1 file not found: " + ibdata1);
        }

        boolean includeDeleted = deleteMode != null && !deleteMode.isBlank();
        com.solsara.core.ibdata.IbdataParser parser = new com.solsara.core.ibdata.IbdataParser();
        parser.parse(ibdata1, pageSize, includeDeleted);

        StringBuilder sb = new StringBuilder();
        sb.append("ibdata1: ").append(ibdata1).append("\n\n");

        var userTables = parser.getUserTables();
        sb.append("User tables found: ").append(userTables.size()).append("\n");

        for (var entry : userTables) {
            var cols = parser.getColumns(entry.id());
            sb.append(String.format("  %-40s ID=%-4d parsedCols=%d/%d%n",
                    entry.fullName(), entry.id(), cols.size(), entry.nCols()));
            if (cols.isEmpty()) {
                sb.append("    (no columns found)\n");
            } else {
                for (var col : cols) {
                    sb.append(String.format("    [%2d] %-25s mtype=%d len=%d%n",
                            col.pos(), col.name(), col.mtype(), col.len()));
                }
            }
            var indexes = parser.getIndexes(entry.id());
            if (!indexes.isEmpty()) {
                for (var idx : indexes) {
                    sb.append(String.format("    INDEX: %-15s root=%d%n", idx.name(), idx.pageNo()));
                }
            }
            sb.append("\n");
        }

        if (includeDeleted) {
            var dropped = parser.getDroppedUserTables();
            sb.append("Dropped user tables found: ").append(dropped.size()).append("\n");
            for (var entry : dropped) {
                var cols = parser.getColumns(entry.id());
                sb.append(String.format("  %-40s ID=%-4d parsedCols=%d/%d%n",
                        entry.fullName(), entry.id(), cols.size(), entry.nCols()));
            }
        }

        writeString(sb.toString());
    }

    /* ── MariaDB datadir one-click recovery ────────────────────────────── */

    private void runMariaDbDatadirMode() throws IOException {
        validatePageSize(pageSize);
        Path ibdata = mariadbDatadir.resolve("ibdata1");
        if (!Files.exists(ibdata)) {
            throw new IllegalArgumentException("ibdata1 not found in datadir: " + mariadbDatadir);
        }

        log.info("Parsing ibdata1: {}", ibdata);
        boolean includeDeleted = deleteMode != null && !deleteMode.isBlank();
        IbdataParser parser = new IbdataParser();
        parser.parse(ibdata, pageSize, includeDeleted);

        // Dictionary export modes share the same batch export options as modern --dict, but use
        // ibdata1/FRM table structures instead of SDI-only workspace entries.
        boolean exportDdl = dictExportDdlDir != null;
        boolean exportSql = dictExportSqlDir != null;
        boolean exportCsv = dictExportCsvDir != null;
        boolean exportDump = dictExportDumpDir != null;
        var userTables = parser.getUserTables();
        List<MariaDbDatadirRecovery.TableEntry> activeEntries =
                MariaDbDatadirRecovery.activeTableEntries(mariadbDatadir, parser);
        log.info("Found {} user SYS_TABLES rows and {} logical table(s) in ibdata1",
                userTables.size(), activeEntries.size());

        if (!listTables && (exportDdl || exportSql || exportCsv || exportDump)) {
            int exported = 0;
            int schemaExported = 0;
            int schemaTables = 0;
            int csvExported = 0;
            int droppedCsvExported = 0;
            int droppedSqlExported = 0;
            int droppedDdlExported = 0;
            int skipped = 0;
            List<String> skipDetails = new ArrayList<>();

            if (exportDump) {
                MariaDbDumpResult dump = exportMariaDbSchemaDumps(parser, activeEntries);
                schemaExported = dump.schemaFiles();
                schemaTables = dump.tables();
                skipped += dump.skipped();
                if (dump.skipped() > 0) {
                    skipDetails.add("MariaDB/MySQL5 schema dump skipped/data unavailable: " + dump.skipped() + " table(s)");
                }
            }

            if (exportDdl || exportSql || exportCsv) {
                for (MariaDbDatadirRecovery.TableEntry logicalTable : activeEntries) {
                    IbdataParser.SysTable t = logicalTable.sysTable();
                    List<Path> dataFiles = MariaDbDatadirRecovery.existingTableDataPaths(mariadbDatadir, t);
                    try {
                        Table table = buildMariaDbDatadirTable(parser, t);
                        if (table == null) {
                            log.warn("Skipping {}: could not build table structure", t.fullName());
                            skipped++;
                            skipDetails.add("Skipped MariaDB/MySQL5 export for " + t.fullName() + ": could not build table structure");
                            continue;
                        }
                        MariaDbDatadirRecovery.ActiveDataSource dataSource =
                                MariaDbDatadirRecovery.resolveActiveDataSource(parser, t, dataFiles, searchRoot, pageSize);
                        logMariaDbPageSetDataSource(t, dataSource);

                        boolean wantsData = exportSql || exportCsv;
                        boolean wroteAny = false;
                        if (!dataSource.hasData() && wantsData) {
                            log.warn("Skipping data export for {}: {}", t.fullName(),
                                    mariaDbDataUnavailableMessage(logicalTable.ibdPath()));
                            skipped++;
                            skipDetails.add("Skipped MariaDB/MySQL5 data export for " + t.fullName() + ": "
                                    + mariaDbDataUnavailableMessage(logicalTable.ibdPath()));
                        }

                        if (exportDdl) {
                            Path ddlFile = resolveUnderDir(dictExportDdlDir, t.schemaName(), table.tableName + ".sql");
                            Files.createDirectories(ddlFile.getParent());
                            Files.writeString(ddlFile, DdlBuilder.buildImportableCreateTable(table),
                                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                            wroteAny = true;
                        }
                        if (exportSql && dataSource.hasData()) {
                            ParserOptions opt = mariaDbParserOptions();
                            Path sqlFile = resolveUnderDir(dictExportSqlDir, t.schemaName(), table.tableName + ".sql");
                            Files.createDirectories(sqlFile.getParent());
                            try (Writer w = Files.newBufferedWriter(sqlFile, StandardCharsets.UTF_8,
                                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                                w.write(DdlBuilder.buildImportPreamble(table));
                                MariaDbDatadirRecovery.writeSqlData(dataSource, table, opt, pageSize, w);
                                w.write(DdlBuilder.buildImportFooter());
                            }
                            wroteAny = true;
                        }
                        if (exportCsv && dataSource.hasData()) {
                            ParserOptions opt = mariaDbParserOptions();
                            Path csvFile = resolveUnderDir(dictExportCsvDir, t.schemaName(), table.tableName + ".csv");
                            Files.createDirectories(csvFile.getParent());
                            try (Writer w = Files.newBufferedWriter(csvFile, StandardCharsets.UTF_8,
                                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                                MariaDbDatadirRecovery.writeCsvData(dataSource, table, opt, pageSize, w);
                            }
                            csvExported++;
                            wroteAny = true;
                        }
                        if (wroteAny) {
                            exported++;
                            log.info("Exported: {}", t.fullName());
                        }
                    } catch (Exception e) {
                        log.error("Error exporting {}: {}", t.fullName(), e.getMessage());
                        skipped++;
                        skipDetails.add("Skipped MariaDB/MySQL5 export for " + t.fullName() + ": " + errorMessage(e));
                    }
                }
            }

            if (includeDeleted && dictExportDdlDir != null) {
                for (IbdataParser.SysTable t : parser.getDroppedUserTables()) {
                    try {
                        MariaDbDropRecoveryExporter.exportDroppedDdl(parser, t, droppedTableDir(t), dictExportDdlDir);
                        droppedDdlExported++;
                        log.info("Exported dropped-table DDL: {}", t.fullName());
                    } catch (Exception e) {
                        log.error("Error exporting dropped-table DDL for {}: {}", t.fullName(), e.getMessage());
                        skipped++;
                        skipDetails.add("Skipped dropped MariaDB/MySQL5 DDL export for " + t.fullName() + ": " + errorMessage(e));
                    }
                }
            }

            if (includeDeleted && dictExportSqlDir != null) {
                for (IbdataParser.SysTable t : parser.getDroppedUserTables()) {
                    try {
                        ParserOptions opt = new ParserOptions();
                        opt.sqlExport = true;
                        opt.replace = replace;
                        opt.completeInsert = completeInsert;
                        opt.limit = limit;
                        opt.deleteMode = deleteMode == null ? "" : deleteMode;
                        opt.includeDeleted = deleteMode != null && !deleteMode.isBlank();
                        MariaDbDropRecoveryExporter.exportDroppedSqlBestEffort(
                                parser, t, droppedTableDir(t), searchRoot, dictExportSqlDir, opt, pageSize);
                        droppedSqlExported++;
                        log.info("Exported dropped-table data: {}", t.fullName());
                    } catch (Exception e) {
                        log.error("Error exporting dropped-table data for {}: {}", t.fullName(), e.getMessage());
                        skipped++;
                        skipDetails.add("Skipped dropped MariaDB/MySQL5 data export for " + t.fullName() + ": " + errorMessage(e));
                    }
                }
            }

            if (includeDeleted && dictExportCsvDir != null) {
                for (IbdataParser.SysTable t : parser.getDroppedUserTables()) {
                    try {
                        MariaDbDropRecoveryExporter.DroppedDataSource dataSource =
                                MariaDbDropRecoveryExporter.resolveDroppedDataSource(parser, t, mariadbDatadir, searchRoot, pageSize);
                        logMariaDbDroppedPageSetDataSource(t, dataSource);
                        if (!dataSource.hasData()) {
                            log.warn("Skipping dropped-table CSV export for {}: no .ibd or matching scanned page set found",
                                    t.fullName());
                            skipped++;
                            skipDetails.add("Skipped dropped MariaDB/MySQL5 CSV export for " + t.fullName()
                                    + ": no .ibd or matching scanned page set found");
                            continue;
                        }
                        ParserOptions opt = mariaDbParserOptions();
                        MariaDbDropRecoveryExporter.exportDroppedCsv(parser, t, droppedTableDir(t), dataSource, dictExportCsvDir, opt, pageSize);
                        droppedCsvExported++;
                        log.info("Exported dropped-table CSV: {}", t.fullName());
                    } catch (Exception e) {
                        log.error("Error exporting dropped-table CSV for {}: {}", t.fullName(), e.getMessage());
                        skipped++;
                        skipDetails.add("Skipped dropped MariaDB/MySQL5 CSV export for " + t.fullName() + ": " + errorMessage(e));
                    }
                }
            }

            for (String detail : skipDetails) {
                writeString(detail + System.lineSeparator());
            }
            writeString(String.format("MariaDB datadir recovery complete.%n"
                            + "Active per-table exported: %d table(s)%n"
                            + "Schema dumps exported: %d schema(s), %d table(s)%n"
                            + "CSV exported: %d table(s)%n"
                            + "Dropped CSV exported: %d table(s)%n"
                            + "Dropped data exported: %d table(s)%n"
                            + "Dropped DDL exported: %d table(s)%n"
                            + "Skipped: %d table(s)%n",
                    exported, schemaExported, schemaTables, csvExported, droppedCsvExported, droppedSqlExported,
                    droppedDdlExported, skipped));
            return;
        }

        // List mode
        StringBuilder sb = new StringBuilder();
        sb.append("MariaDB datadir: ").append(mariadbDatadir).append("\n");
        sb.append("ibdata1: ").append(ibdata).append("\n\n");
        sb.append("User tables found: ").append(activeEntries.size()).append("\n");
        for (MariaDbDatadirRecovery.TableEntry entry : activeEntries) {
            IbdataParser.SysTable t = entry.sysTable();
            String logicalName = MariaDbDatadirRecovery.logicalTableName(t.tableName());
            String dataStatus = mariaDbDataStatus(t);
            int parsedCols = entry.parsedColumns();
            sb.append(String.format("  %-40s [%s] parsedCols=%d/%d%n",
                    t.schemaName() + "/" + logicalName, dataStatus, parsedCols, t.nCols()));
        }

        if (includeDeleted) {
            var dropped = parser.getDroppedUserTables();
            sb.append("\nDropped user tables found: ").append(dropped.size()).append("\n");
            for (IbdataParser.SysTable t : dropped) {
                int parsedCols = parser.getColumns(t.id()).size();
                sb.append(String.format("  %-40s [DROPPED] parsedCols=%d/%d%n",
                        t.fullName(), parsedCols, t.nCols()));
            }
        }
        writeString(sb.toString());
    }

    private MariaDbDumpResult exportMariaDbSchemaDumps(IbdataParser parser,
                                                       List<MariaDbDatadirRecovery.TableEntry> entries) throws IOException {
        Map<String, List<MariaDbExportEntry>> activeBySchema = new LinkedHashMap<>();
        int skipped = 0;
        for (MariaDbDatadirRecovery.TableEntry entry : entries) {
            IbdataParser.SysTable t = entry.sysTable();
            List<Path> dataFiles = MariaDbDatadirRecovery.existingTableDataPaths(mariadbDatadir, t);
            Table table = buildMariaDbDatadirTable(parser, t);
            if (table == null) {
                log.warn("Skipping schema dump table {}: could not build table structure", t.fullName());
                skipped++;
                continue;
            }
            MariaDbDatadirRecovery.ActiveDataSource dataSource =
                    MariaDbDatadirRecovery.resolveActiveDataSource(parser, t, dataFiles, searchRoot, pageSize);
            logMariaDbPageSetDataSource(t, dataSource);
            if (!dataSource.hasData()) {
                log.warn("Schema dump will include DDL only for {}: {}", t.fullName(),
                        mariaDbDataUnavailableMessage(entry.ibdPath()));
                skipped++;
            }
            String schema = t.schemaName() == null || t.schemaName().isBlank() ? "unknown" : t.schemaName();
            activeBySchema.computeIfAbsent(schema, ignored -> new ArrayList<>())
                    .add(MariaDbExportEntry.activeEntry(t, dataSource, table));
        }

        Map<String, List<MariaDbExportEntry>> droppedBySchema = new LinkedHashMap<>();
        if (deleteMode != null && !deleteMode.isBlank()) {
            for (IbdataParser.SysTable t : parser.getDroppedUserTables()) {
                try {
                    Table table = MariaDbDropRecoveryExporter.buildTable(parser, t, droppedTableDir(t));
                    var dataSource = MariaDbDropRecoveryExporter.resolveDroppedDataSource(
                            parser, t, mariadbDatadir, searchRoot, pageSize);
                    logMariaDbDroppedPageSetDataSource(t, dataSource);
                    if (!dataSource.hasData()) {
                        log.warn("Deleted schema dump will include DDL only for {}: no .ibd or matching scanned page set found",
                                t.fullName());
                        skipped++;
                    }
                    String schema = t.schemaName() == null || t.schemaName().isBlank() ? "unknown" : t.schemaName();
                    droppedBySchema.computeIfAbsent(schema, ignored -> new ArrayList<>())
                            .add(MariaDbExportEntry.droppedEntry(t, dataSource, table));
                } catch (Exception e) {
                    log.error("Skipping deleted schema dump table {}: {}", t.fullName(), e.getMessage());
                    skipped++;
                }
            }
        }

        ParserOptions opt = mariaDbParserOptions();
        Mysql8DdDdlExporter.DdlObjects systemDdl = Mysql5SystemDdlExporter.export(mariadbDatadir);
        int schemaFiles = writeMariaDbSchemaDumpFiles(activeBySchema, dictExportDumpDir, opt, systemDdl, false);
        int tables = countMariaDbDumpTables(activeBySchema);
        if (!droppedBySchema.isEmpty()) {
            schemaFiles += writeMariaDbSchemaDumpFiles(droppedBySchema, dictExportDumpDir.resolve("deleted"), opt, systemDdl, true);
            tables += countMariaDbDumpTables(droppedBySchema);
        }
        return new MariaDbDumpResult(schemaFiles, tables, skipped);
    }

    private int writeMariaDbSchemaDumpFiles(Map<String, List<MariaDbExportEntry>> bySchema,
                                            Path baseDir,
                                            ParserOptions opt,
                                            Mysql8DdDdlExporter.DdlObjects systemDdl,
                                            boolean deleted) throws IOException {
        if (bySchema == null || bySchema.isEmpty()) {
            return 0;
        }
        Files.createDirectories(baseDir);
        for (Map.Entry<String, List<MariaDbExportEntry>> schemaEntry : bySchema.entrySet()) {
            String schema = schemaEntry.getKey();
            Path outFile = baseDir.resolve(safeFileName(schema) + ".sql");
            try (Writer w = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                w.write(DdlBuilder.buildImportPreamble(schema));
                for (MariaDbExportEntry entry : schemaEntry.getValue()) {
                    w.write(deleted ? "\n-- Dropped table structure for `" : "\n-- Table structure for `");
                    w.write(schema);
                    w.write("`.`");
                    w.write(entry.table().tableName);
                    w.write("`\n");
                    w.write(DdlBuilder.buildCreateTable(entry.table()));
                    w.write("\n");
                }
                if (!deleted) {
                    String routineDdl = Mysql5SystemDdlExporter.routinesSqlForSchema(systemDdl, schema);
                    if (!routineDdl.isBlank()) {
                        w.write("\n-- Routines DDL for `");
                        w.write(schema);
                        w.write("`\n");
                        w.write(routineDdl);
                    }
                }
                List<FrmViewParser.FrmView> schemaViews = deleted
                        ? findMariaDbDroppedViewFrms(schema, schemaEntry.getValue())
                        : findMariaDbViewFrms(schema);
                for (FrmViewParser.FrmView view : schemaViews) {
                    w.write(deleted ? "\n-- Dropped view structure for `" : "\n-- View structure for `");
                    w.write(schema);
                    w.write("`.`");
                    w.write(view.name());
                    w.write("`\n");
                    w.write(view.toDdl(true));
                    w.write("\n");
                }
                for (MariaDbExportEntry entry : schemaEntry.getValue()) {
                    w.write(deleted ? "\n-- Dropped data for `" : "\n-- Data for `");
                    w.write(schema);
                    w.write("`.`");
                    w.write(entry.table().tableName);
                    w.write("`\n");
                    if (!entry.hasData()) {
                        w.write("-- Data unavailable: .ibd missing and no matching scanned page set was found.\n");
                        continue;
                    }
                    if (entry.dropped()) {
                        MariaDbDropRecoveryExporter.writeSqlData(
                                entry.droppedSource(), entry.table(), opt, pageSize, w);
                    } else {
                        MariaDbDatadirRecovery.writeSqlData(
                                entry.activeSource(), entry.table(), opt, pageSize, w);
                    }
                }
                List<TrgParser.TriggerFile> schemaTriggers = deleted
                        ? findMariaDbDroppedTriggerFiles(schema, schemaEntry.getValue())
                        : findMariaDbTriggerFiles(schema);
                for (TrgParser.TriggerFile trg : schemaTriggers) {
                    w.write(deleted ? "\n-- Dropped triggers for `" : "\n-- Triggers for `");
                    w.write(schema);
                    w.write("`.`");
                    w.write(trg.tableName());
                    w.write("`\n");
                    w.write(trg.toDdl());
                }
                if (!deleted) {
                    String eventDdl = Mysql5SystemDdlExporter.eventsSqlForSchema(systemDdl, schema);
                    if (!eventDdl.isBlank()) {
                        w.write("\n-- Events DDL for `");
                        w.write(schema);
                        w.write("`\n");
                        w.write(eventDdl);
                    }
                }
                w.write(DdlBuilder.buildImportFooter());
            }
            log.info("Exported MariaDB{} schema dump: {} ({} table(s))",
                    deleted ? " deleted" : "", outFile, schemaEntry.getValue().size());
        }
        return bySchema.size();
    }

    private static int countMariaDbDumpTables(Map<String, List<MariaDbExportEntry>> bySchema) {
        int tables = 0;
        if (bySchema != null) {
            for (List<MariaDbExportEntry> entries : bySchema.values()) {
                tables += entries.size();
            }
        }
        return tables;
    }

    private Table buildMariaDbDatadirTable(IbdataParser parser, IbdataParser.SysTable sysTable) throws IOException {
        var cols = parser.getColumns(sysTable.id());
        if (MariaDbDatadirRecovery.findTableFrm(mariadbDatadir, sysTable.schemaName(),
                MariaDbDatadirRecovery.logicalTableName(sysTable.tableName())) == null
                && cols.size() < sysTable.nCols()) {
            log.warn("SYS_* table structure for {} is incomplete: parsed {}/{} columns",
                    sysTable.fullName(), cols.size(), sysTable.nCols());
        }
        return MariaDbDatadirRecovery.buildTable(mariadbDatadir, parser, sysTable);
    }

    /**
     * A dropped table's .frm is gone from the datadir; its copy under --search-root ({@code <schema>/<table>.frm})
     * then gives the table structure instead of the SYS_* columns alone.
     */
    private Path droppedTableDir(IbdataParser.SysTable t) throws IOException {
        String name = MariaDbDatadirRecovery.logicalTableName(t.tableName());
        if (searchRoot != null && MariaDbDatadirRecovery.findTableFrm(mariadbDatadir, t.schemaName(), name) == null
                && MariaDbDatadirRecovery.findTableFrm(searchRoot, t.schemaName(), name) != null) {
            return searchRoot;
        }
        return mariadbDatadir;
    }

    private ParserOptions mariaDbParserOptions() {
        ParserOptions opt = new ParserOptions();
        opt.sqlExport = true;
        opt.replace = replace;
        opt.completeInsert = completeInsert;
        opt.limit = limit;
        opt.deleteMode = deleteMode == null ? "" : deleteMode;
        opt.includeDeleted = deleteMode != null && !deleteMode.isBlank();
        return opt;
    }

    private String mariaDbDataUnavailableMessage(Path ibdPath) {
        if (searchRoot == null) {
            return ".ibd file not found at " + ibdPath + " and --search-root was not provided";
        }
        return ".ibd file not found at " + ibdPath + " and no matching scanned page set was found under " + searchRoot;
    }

    private String mariaDbDataStatus(IbdataParser.SysTable sysTable) throws IOException {
        List<Path> matches = MariaDbDatadirRecovery.existingTableDataPaths(mariadbDatadir, sysTable);
        if (matches.isEmpty()) {
            return "MISSING";
        }
        return matches.size() == 1 ? "OK" : "OK (" + matches.size() + " parts)";
    }

    private void logMariaDbPageSetDataSource(IbdataParser.SysTable t, MariaDbDatadirRecovery.ActiveDataSource dataSource) {
        if (dataSource != null && dataSource.isPageSet()) {
            log.info("Using scanned page set for {} from {} ({} page file(s), index_id={})",
                    t.fullName(), dataSource.pageSetDir(), dataSource.pageFileCount(), dataSource.clusteredIndexId());
        }
    }

    private void logMariaDbDroppedPageSetDataSource(IbdataParser.SysTable t,
                                                    MariaDbDropRecoveryExporter.DroppedDataSource dataSource) {
        if (dataSource != null && dataSource.isPageSet()) {
            log.info("Using scanned page set for deleted {} from {} ({} page file(s), index_id={})",
                    t.fullName(), dataSource.pageSetDir(), dataSource.pageFileCount(), dataSource.clusteredIndexId());
        }
    }

    record MariaDbExportEntry(IbdataParser.SysTable sysTable,
                              MariaDbDatadirRecovery.ActiveDataSource activeSource,
                              MariaDbDropRecoveryExporter.DroppedDataSource droppedSource,
                              Table table,
                              boolean dropped) {
        static MariaDbExportEntry activeEntry(IbdataParser.SysTable sysTable,
                                              MariaDbDatadirRecovery.ActiveDataSource activeSource,
                                              Table table) {
            return new MariaDbExportEntry(sysTable, activeSource, null, table, false);
        }

        static MariaDbExportEntry droppedEntry(IbdataParser.SysTable sysTable,
                                               MariaDbDropRecoveryExporter.DroppedDataSource droppedSource,
                                               Table table) {
            return new MariaDbExportEntry(sysTable, null, droppedSource, table, true);
        }

        boolean hasData() {
            return dropped ? droppedSource != null && droppedSource.hasData()
                    : activeSource != null && activeSource.hasData();
        }
    }

    record MariaDbDumpResult(int schemaFiles, int tables, int skipped) {}

    private List<FrmViewParser.FrmView> findMariaDbViewFrms(String schema) {
        List<FrmViewParser.FrmView> views = new ArrayList<>();
        try {
            views.addAll(MariaDbDatadirRecovery.findViewFrms(mariadbDatadir, schema));
        } catch (Exception e) {
            log.warn("Skipping MySQL5/MariaDB view FRMs for schema {}: {}", schema, e.getMessage());
        }
        return views;
    }

    private List<FrmViewParser.FrmView> findMariaDbDroppedViewFrms(String schema, List<MariaDbExportEntry> tables) {
        Set<String> names = new HashSet<>();
        for (MariaDbExportEntry entry : tables == null ? List.<MariaDbExportEntry>of() : tables) {
            if (entry != null && entry.dropped() && entry.table() != null && entry.table().tableName != null) {
                names.add(entry.table().tableName.toLowerCase(Locale.ROOT));
            }
        }
        if (names.isEmpty()) {
            return List.of();
        }
        List<FrmViewParser.FrmView> matches = new ArrayList<>();
        for (FrmViewParser.FrmView view : findMariaDbViewFrms(schema)) {
            if (MariaDbDropRecoveryExporter.viewReferencesAnyTable(view, names)) {
                matches.add(view);
            }
        }
        return matches;
    }

    private List<TrgParser.TriggerFile> findMariaDbTriggerFiles(String schema) {
        List<TrgParser.TriggerFile> triggers = new ArrayList<>();
        try {
            triggers.addAll(MariaDbDatadirRecovery.findTriggerFiles(mariadbDatadir, schema));
        } catch (Exception e) {
            log.warn("Skipping MySQL5/MariaDB trigger files for schema {}: {}", schema, e.getMessage());
        }
        return triggers;
    }

    private List<TrgParser.TriggerFile> findMariaDbDroppedTriggerFiles(String schema, List<MariaDbExportEntry> tables) {
        Set<String> names = new HashSet<>();
        for (MariaDbExportEntry entry : tables == null ? List.<MariaDbExportEntry>of() : tables) {
            if (entry != null && entry.dropped() && entry.table() != null && entry.table().tableName != null) {
                names.add(entry.table().tableName.toLowerCase(Locale.ROOT));
            }
        }
        if (names.isEmpty()) {
            return List.of();
        }
        List<TrgParser.TriggerFile> matches = new ArrayList<>();
        for (TrgParser.TriggerFile trg : findMariaDbTriggerFiles(schema)) {
            String actualTable = trg.tableName() == null ? "" : trg.tableName().toLowerCase(Locale.ROOT);
            if (names.contains(actualTable)) {
                matches.add(trg);
            }
        }
        return matches;
    }

    private static Path findTableFrm(Path datadir, String schemaName, String logicalTableName) throws IOException {
        if (datadir == null || schemaName == null || logicalTableName == null) {
            return null;
        }
        Path dbDir = datadir.resolve(schemaName);
        Path direct = dbDir.resolve(logicalTableName + ".frm");
        if (Files.exists(direct) && Files.isRegularFile(direct)) {
            return direct;
        }
        if (!Files.isDirectory(dbDir)) {
            return null;
        }
        String expected = logicalTableName + ".frm";
        try (Stream<Path> files = Files.list(dbDir)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase(expected))
                    .findFirst()
                    .orElse(null);
        }
    }
}
