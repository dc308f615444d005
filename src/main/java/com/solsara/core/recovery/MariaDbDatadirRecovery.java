/*
 * Recovers table definitions and rows from a MariaDB data directory by pairing the dictionary
 * parsed from the shared ibdata1 tablespace with the per-table .ibd, .frm and .trg files in each
 * schema directory. A caller first gets an IbdataParser from parseDatadir and then lists tables
 * through activeTableEntries. Each Table comes from buildTable, which prefers a .frm definition
 * and falls back to the dictionary, and is exported as DDL, SQL inserts or CSV. Partition files
 * named table#p#partition.ibd are grouped under one logical table and read in file-name order,
 * with one row limit shared across them. When no data file exists, resolveActiveDataSource can
 * fall back to a page set already scanned into the output directory, found through
 * MariaDbDropRecoveryExporter.
 */
package com.solsara.core.recovery;

import com.solsara.core.frm.FrmParser;
import com.solsara.core.frm.FrmViewParser;
import com.solsara.core.frm.TrgParser;
import com.solsara.core.ibdata.IbdataParser;
import com.solsara.core.page.PageMapSource;
import com.solsara.core.page.PageReader;
import com.solsara.core.parser.CsvExporter;
import com.solsara.core.parser.ParserOptions;
import com.solsara.core.parser.SqlExporter;
import com.solsara.core.sql.DdlBuilder;
import com.solsara.core.table.Index;
import com.solsara.core.table.Table;
import com.solsara.core.table.TableFromFrm;
import com.solsara.core.table.TableFromIbdata;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public final class MariaDbDatadirRecovery {
    private MariaDbDatadirRecovery() {}

    /**
     * A null datadir gives null so callers can chain the check; whether the file exists is not
     * tested here.
     */
    public static Path ibdataPath(Path datadir) {
        return datadir == null ? null : datadir.resolve("ibdata1");
    }

    /**
     * A missing ibdata1 fails with IllegalArgumentException rather than IOException. pageSize and
     * includeDeleted go straight to IbdataParser.parse, and the returned parser is the dictionary
     * that the other methods here read.
     */
    public static IbdataParser parseDatadir(Path datadir, int pageSize, boolean includeDeleted) throws IOException {
        Path ibdata1 = ibdataPath(datadir);
        if (ibdata1 == null || !Files.exists(ibdata1)) {
            throw new IllegalArgumentException("ibdata1 not found in datadir: " + datadir);
        }
        IbdataParser parser = new IbdataParser();
        parser.parse(ibdata1, pageSize, includeDeleted);
        return parser;
    }

    public static List<TableEntry> activeTableEntries(Path datadir, IbdataParser parser) throws IOException {
        // Keys are schema, NUL, logical name, lower-cased, so partitions of one table and names
        // differing only in case share one entry. The NUL keeps schema "ab" with table "c" apart
        // from schema "a" with table "bc". LinkedHashMap keeps dictionary order.
        Map<String, TableEntry> byLogicalTable = new LinkedHashMap<>();
        for (IbdataParser.SysTable table : parser.getUserTables()) {
            String logicalName = logicalTableName(table.tableName());
            String key = (table.schemaName() + "\0" + logicalName).toLowerCase(Locale.ROOT);
            TableEntry entry = new TableEntry(
                    table,
                    tableIbdPath(datadir, table),
                    findTableFrm(datadir, table.schemaName(), logicalName),
                    parser.getColumns(table.id()).size()
            );
            TableEntry existing = byLogicalTable.get(key);
            // A stored entry is replaced only when it came from a partition name and the new one
            // did not. If t1#p#p0 is seen before t1, the t1 entry replaces it, but a later t1#p#p1
            // never displaces t1. Of two entries of the same kind, the first seen is kept.
            if (existing == null || (isPartitionTableName(existing.sysTable().tableName()) && !isPartitionTableName(table.tableName()))) {
                byLogicalTable.put(key, entry);
            }
        }
        return new ArrayList<>(byLogicalTable.values());
    }

    /**
     * Returns the first resolved path, which is ibdata1 for a space-0 table with no own file. A
     * listing failure falls back to schema/table.ibd, so callers get a path to show even when no
     * file exists.
     */
    public static Path tableIbdPath(Path datadir, IbdataParser.SysTable table) {
        if (datadir == null || table == null) return null;
        try {
            List<Path> paths = tableDataPaths(datadir, table);
            if (!paths.isEmpty()) return paths.getFirst();
        } catch (IOException ignored) {
            // Fall back to the default path if the schema directory cannot be listed.
        }
        return datadir.resolve(table.schemaName()).resolve(table.tableName() + ".ibd");
    }

    /**
     * The three-argument lookup returns at least one guessed path. Only when none of those is a
     * real file and the table's space id is 0 does it switch to the shared ibdata1. Otherwise the
     * guessed, possibly missing, paths are returned so callers can report them.
     */
    public static List<Path> tableDataPaths(Path datadir, IbdataParser.SysTable table) throws IOException {
        if (table == null) return List.of();
        List<Path> paths = tableDataPaths(datadir, table.schemaName(), table.tableName());
        if (paths.stream().anyMatch(Files::isRegularFile)) return paths;

        Path shared = ibdataPath(datadir);
        if (table.spaceId() == 0 && shared != null && Files.isRegularFile(shared)) {
            return List.of(shared);
        }
        return paths;
    }

    /**
     * Collects <logical>.ibd by exact name, then every partition file whose logical name matches
     * ignoring case, sorted by lower-cased file name. For "orders#P#p1" the logical name is
     * "orders", giving orders.ibd, orders#p#p0.ibd, orders#p#p1.ibd when those exist.
     */
    public static List<Path> tableDataPaths(Path datadir, String schema, String tableName) throws IOException {
        if (datadir == null || schema == null || tableName == null) return List.of();
        Path schemaDir = datadir.resolve(schema);
        String logicalName = logicalTableName(tableName);
        List<Path> paths = new ArrayList<>();

        Path main = schemaDir.resolve(logicalName + ".ibd");
        if (Files.isRegularFile(main)) paths.add(main);

        if (Files.isDirectory(schemaDir)) {
            // Partitioned tables store physical files as table#p#partition.ibd.
            try (Stream<Path> files = Files.list(schemaDir)) {
                files.filter(Files::isRegularFile)
                        .filter(path -> isPartitionIbdOf(path, logicalName))
                        .sorted(java.util.Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(path -> {
                            // Compares absolute, normalized paths, so one file reached through two
                            // path strings is listed once.
                            if (!containsPath(paths, path)) paths.add(path);
                        });
            }
        }

        // With nothing found, the raw name, partition suffix included, is returned as a guess
        // whether or not it exists, so this branch never returns an empty list.
        if (paths.isEmpty()) {
            Path rawName = schemaDir.resolve(tableName + ".ibd");
            if (Files.isRegularFile(rawName)) return List.of(rawName);
            return List.of(rawName);
        }
        return List.copyOf(paths);
    }

    /**
     * Drops guessed paths that are not regular files. An empty result therefore means no data file
     * is on disk, which exportSql and exportCsv report as an error.
     */
    public static List<Path> existingTableDataPaths(Path datadir, IbdataParser.SysTable table) throws IOException {
        return tableDataPaths(datadir, table).stream()
                .filter(Files::isRegularFile)
                .toList();
    }

    public static ActiveDataSource resolveActiveDataSource(Path datadir, IbdataParser parser,
                                                           IbdataParser.SysTable table, Path outputDir, int pageSize)
            throws IOException {
        List<Path> direct = existingTableDataPaths(datadir, table);
        return resolveActiveDataSource(parser, table, direct, outputDir, pageSize);
    }

    /**
     * Existing files win. Otherwise a page set scanned earlier into outputDir for the table's
     * space id is used. A null parser, table or output dir, or a missing clustered index id, space
     * directory or page file, each yields missing() rather than an exception.
     */
    public static ActiveDataSource resolveActiveDataSource(IbdataParser parser, IbdataParser.SysTable table,
                                                           List<Path> directPaths, Path outputDir, int pageSize)
            throws IOException {
        if (directPaths != null && !directPaths.isEmpty()) {
            return ActiveDataSource.forIbdPaths(directPaths);
        }
        if (parser == null || table == null || outputDir == null) return ActiveDataSource.missing();
        Long clusteredIndexId = MariaDbDropRecoveryExporter.clusteredIndexId(parser, table);
        if (clusteredIndexId == null) return ActiveDataSource.missing();
        Path spaceDir = MariaDbDropRecoveryExporter.locateScannedSpaceDir(outputDir, table.spaceId());
        if (spaceDir == null) return ActiveDataSource.missing();
        List<Path> pageFiles = MariaDbDropRecoveryExporter.listPageFiles(spaceDir);
        if (pageFiles.isEmpty()) return ActiveDataSource.missing();
        return ActiveDataSource.forPageSet(
                PageMapSource.fromPageFiles(pageFiles, pageSize),
                clusteredIndexId,
                spaceDir,
                pageFiles.size()
        );
    }

    /**
     * Cuts at the first "#p#", matched ignoring case, and keeps the prefix's original case:
     * "Sales#P#p2024" gives "Sales". Null becomes "" so map keys and path building need no null
     * checks.
     */
    public static String logicalTableName(String tableNameOrPartitionFile) {
        if (tableNameOrPartitionFile == null) return "";
        String lower = tableNameOrPartitionFile.toLowerCase(Locale.ROOT);
        int marker = lower.indexOf("#p#");
        if (marker >= 0) return tableNameOrPartitionFile.substring(0, marker);
        return tableNameOrPartitionFile;
    }

    public static boolean isPartitionTableName(String tableNameOrPartitionFile) {
        return tableNameOrPartitionFile != null
                && tableNameOrPartitionFile.toLowerCase(Locale.ROOT).contains("#p#");
    }

    /**
     * Tries the exact-case file first, then scans for a case-insensitive match, so a dictionary
     * name whose case differs from the file name is still found on case-sensitive filesystems. The
     * first match in listing order wins.
     */
    public static Path findTableFrm(Path datadir, String schema, String tableName) throws IOException {
        if (datadir == null || schema == null || tableName == null) return null;
        Path schemaDir = datadir.resolve(schema);
        Path direct = schemaDir.resolve(tableName + ".frm");
        if (Files.exists(direct) && Files.isRegularFile(direct)) return direct;
        if (!Files.isDirectory(schemaDir)) return null;
        String expected = tableName + ".frm";
        try (Stream<Path> files = Files.list(schemaDir)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().equalsIgnoreCase(expected))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Takes .frm files in sorted path order and keeps only those FrmViewParser identifies as
     * views, so table .frm files beside them are ignored. A parse failure skips only that file.
     */
    public static List<FrmViewParser.FrmView> findViewFrms(Path datadir, String schema) throws IOException {
        if (datadir == null || schema == null || schema.isBlank()) return List.of();
        Path schemaDir = datadir.resolve(schema);
        if (!Files.isDirectory(schemaDir)) return List.of();
        List<FrmViewParser.FrmView> views = new ArrayList<>();
        try (Stream<Path> files = Files.list(schemaDir)) {
            for (Path path : files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".frm"))
                    .sorted()
                    .toList()) {
                if (FrmViewParser.isViewFile(path)) {
                    try {
                        views.add(FrmViewParser.parseFile(path));
                    } catch (Exception ignored) {
                        // Malformed view files are skipped.
                    }
                }
            }
        }
        return views;
    }

    /**
     * Follows the same scheme for trigger files: sorted .trg files, checked with
     * TrgParser.isTrgFile, each failure skipping only that file.
     */
    public static List<TrgParser.TriggerFile> findTriggerFiles(Path datadir, String schema) throws IOException {
        if (datadir == null || schema == null || schema.isBlank()) return List.of();
        Path schemaDir = datadir.resolve(schema);
        if (!Files.isDirectory(schemaDir)) return List.of();
        List<TrgParser.TriggerFile> triggers = new ArrayList<>();
        try (Stream<Path> files = Files.list(schemaDir)) {
            for (Path path : files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".trg"))
                    .sorted()
                    .toList()) {
                if (TrgParser.isTrgFile(path)) {
                    try {
                        triggers.add(TrgParser.parseFile(path));
                    } catch (Exception ignored) {
                        // Malformed trigger files are skipped.
                    }
                }
            }
        }
        return triggers;
    }

    /**
     * The dictionary is queried again with the logical name, so a partition entry such as t#p#p0
     * picks up the whole table's SysTable when one is registered, and keeps its own otherwise.
     * With a .frm, columns come from it while root pages and foreign keys come from the
     * dictionary. Without one, the dictionary alone defines the table and the result may be null.
     */
    public static Table buildTable(Path datadir, IbdataParser parser, IbdataParser.SysTable table) throws IOException {
        String logicalTableName = logicalTableName(table.tableName());
        IbdataParser.SysTable sysTable = parser.getTable(table.schemaName(), logicalTableName);
        if (sysTable == null) sysTable = table;
        Path frm = findTableFrm(datadir, table.schemaName(), logicalTableName);
        Table out;
        if (frm != null) {
            out = TableFromFrm.fromFrm(FrmParser.parseFile(frm));
            // Both names are set from the dictionary side, overriding what TableFromFrm filled in.
            out.schemaName = table.schemaName();
            out.tableName = logicalTableName;
            // Copies dictionary root pages onto the table's indexes. checkSharedIbdataExport later
            // needs pkRootPageOrZero to be positive before reading rows from ibdata1.
            addSysIndexes(out, parser, sysTable);
            TableFromIbdata.addForeignKeys(out, parser, sysTable);
        } else {
            out = TableFromIbdata.fromIbdata(parser, sysTable.schemaName(), sysTable.tableName());
            if (out != null) out.tableName = logicalTableName;
        }
        return out;
    }

    // An export needs the structure: a table that buildTable could not rebuild fails with its name.
    public static Table requireTable(Table built, IbdataParser.SysTable table) throws IOException {
        if (built == null) throw new IOException("could not build table structure for " + table.fullName()
                + ": no .frm file and no definition in the system tablespace");
        return built;
    }

    public static ExportResult exportDdl(Path datadir, IbdataParser parser,
                                         IbdataParser.SysTable table, Path outputRoot) throws IOException {
        // A null output root does nothing and returns an all-null result rather than an error.
        if (outputRoot == null) return new ExportResult(null, null, null);
        Table out = requireTable(buildTable(datadir, parser, table), table);
        // The layout is outputRoot/schema/table.sql with a blank schema mapped to "unknown" and
        // the table name sanitized. exportSql writes the same path, so both exports into one root
        // overwrite each other.
        Path file = outputRoot
                .resolve(schemaOrUnknown(out.schemaName))
                .resolve(safeFileName(out.tableName) + ".sql");
        Files.createDirectories(file.getParent());
        Files.writeString(file, DdlBuilder.buildImportableCreateTable(out), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        return new ExportResult(file, null, null);
    }

    public static ExportResult exportSql(Path datadir, IbdataParser parser,
                                         IbdataParser.SysTable table, Path outputRoot,
                                         ParserOptions baseOptions, int pageSize) throws IOException {
        if (outputRoot == null) return new ExportResult(null, null, null);
        // Data files are checked before the structure is built, so a missing .ibd is reported
        // first even when the structure could not be built either.
        List<Path> paths = existingTableDataPaths(datadir, table);
        if (paths.isEmpty()) {
            throw new IOException(".ibd file not found: " + tableIbdPath(datadir, table));
        }
        Table out = requireTable(buildTable(datadir, parser, table), table);
        ParserOptions options = baseOptions == null ? new ParserOptions() : baseOptions;
        // The flag is set on the passed options object itself, not a copy, so it stays set for the
        // caller afterward.
        options.sqlExport = true;
        Path file = outputRoot
                .resolve(schemaOrUnknown(out.schemaName))
                .resolve(safeFileName(out.tableName) + ".sql");
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // Rows sit between DdlBuilder's preamble and footer. If writeSqlData throws, the
            // writer is still closed, leaving the preamble and any rows already written but no
            // footer.
            writer.write(DdlBuilder.buildImportPreamble(out));
            writeSqlData(paths, out, options, pageSize, writer);
            writer.write(DdlBuilder.buildImportFooter());
        }
        return new ExportResult(null, file, null);
    }

    public static ExportResult exportCsv(Path datadir, IbdataParser parser,
                                         IbdataParser.SysTable table, Path outputRoot,
                                         ParserOptions baseOptions, int pageSize) throws IOException {
        if (outputRoot == null) return new ExportResult(null, null, null);
        List<Path> paths = existingTableDataPaths(datadir, table);
        if (paths.isEmpty()) {
            throw new IOException(".ibd file not found: " + tableIbdPath(datadir, table));
        }
        Table out = requireTable(buildTable(datadir, parser, table), table);
        Path file = outputRoot
                .resolve(schemaOrUnknown(out.schemaName))
                .resolve(safeFileName(out.tableName) + ".csv");
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // Unlike exportSql, the options go through as given, possibly null, and writeCsvData
            // substitutes defaults.
            writeCsvData(paths, out, baseOptions, pageSize, writer);
        }
        return new ExportResult(null, null, file);
    }

    /**
     * Files are read in order under one row budget. With limit 100 and 60 rows from the first
     * partition, the second gets a fresh options copy limited to 40, and the loop stops once the
     * budget reaches zero. A limit of zero or less means unlimited. Paths that are not regular
     * files are skipped. Returns the sum of the counts SqlExporter reports.
     */
    public static long writeSqlData(List<Path> paths, Table table, ParserOptions baseOptions,
                                    int pageSize, Appendable output) throws IOException {
        ParserOptions options = baseOptions == null ? new ParserOptions() : baseOptions;
        long remaining = effectiveRowLimit(options);
        long total = 0;
        for (Path path : paths == null ? List.<Path>of() : paths) {
            if (remaining <= 0) break;
            if (!Files.isRegularFile(path)) continue;
            ParserOptions current = withRowLimit(options, remaining);
            // Checked per file just before opening, so an ibdata1 path without a primary root page
            // throws after rows from earlier files may already be written.
            checkSharedIbdataExport(path, table);
            try (PageReader reader = PageReader.open(path, pageSize)) {
                long exported = SqlExporter.exportSql(reader, table, current, output);
                total += exported;
                remaining -= exported;
            }
        }
        return total;
    }

    /**
     * Dispatches on the kind of source. A file list goes through the per-file loop and its row
     * budget. A page set is exported in one call with the options as given, selected by
     * clusteredIndexId, and pageSize is not used on that branch.
     */
    public static long writeSqlData(ActiveDataSource source, Table table, ParserOptions baseOptions,
                                    int pageSize, Appendable output) throws IOException {
        if (source == null || !source.hasData()) {
            throw new IOException("MariaDB/MySQL5 active table data source is unavailable");
        }
        if (!source.ibdPaths().isEmpty()) {
            return writeSqlData(source.ibdPaths(), table, baseOptions, pageSize, output);
        }
        ParserOptions options = baseOptions == null ? new ParserOptions() : baseOptions;
        return SqlExporter.exportSql(source.pageSource(), table, options, output, source.clusteredIndexId());
    }

    public static long writeCsvData(List<Path> paths, Table table, ParserOptions baseOptions,
                                    int pageSize, Appendable output) throws IOException {
        ParserOptions options = baseOptions == null ? new ParserOptions() : baseOptions;
        long remaining = effectiveRowLimit(options);
        long total = 0;
        // Stays true until one file has been exported. It tells CsvExporter to write the header
        // only for the first file, so a partitioned table gets one header line.
        boolean first = true;
        for (Path path : paths == null ? List.<Path>of() : paths) {
            if (remaining <= 0) break;
            if (!Files.isRegularFile(path)) continue;
            ParserOptions current = withRowLimit(options, remaining);
            checkSharedIbdataExport(path, table);
            try (PageReader reader = PageReader.open(path, pageSize)) {
                long exported = CsvExporter.exportCsv(reader, table, current, output, null, first);
                total += exported;
                remaining -= exported;
            }
            first = false;
        }
        // When no file was exported, because the list was empty or no path was a real file, the
        // header is still written from stored columns, leaving out virtual and generated ones, so
        // the CSV always names its columns.
        if (first) {
            CsvExporter.writeHeader(table.getStoredColumns().stream()
                    .filter(column -> column != null && !column.virtual && !column.isGenerated())
                    .map(column -> column.name)
                    .toList(), output);
        }
        return total;
    }

    /**
     * Uses the same dispatch as the SQL variant: the file list goes through the budgeted loop, and
     * a page set is passed to CsvExporter with its clustered index id.
     */
    public static long writeCsvData(ActiveDataSource source, Table table, ParserOptions baseOptions,
                                    int pageSize, Appendable output) throws IOException {
        if (source == null || !source.hasData()) {
            throw new IOException("MariaDB/MySQL5 active table data source is unavailable");
        }
        if (!source.ibdPaths().isEmpty()) {
            return writeCsvData(source.ibdPaths(), table, baseOptions, pageSize, output);
        }
        ParserOptions options = baseOptions == null ? new ParserOptions() : baseOptions;
        return CsvExporter.exportCsv(source.pageSource(), table, options, output, source.clusteredIndexId());
    }

    /**
     * Keeps exports out of a directory with an empty name.
     */
    public static String schemaOrUnknown(String schema) {
        return schema == null || schema.isBlank() ? "unknown" : schema;
    }

    /**
     * Each run of characters other than letters, digits, dot, underscore and hyphen becomes one
     * underscore: "order items#1" gives "order_items_1". Null or blank becomes "unknown".
     */
    public static String safeFileName(String name) {
        return (name == null || name.isBlank() ? "unknown" : name).replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    public static boolean exists(Path path) {
        return path != null && Files.exists(path);
    }

    public static String status(Path path) {
        return exists(path) ? "OK" : "MISSING";
    }

    public static boolean isFrmPath(Path path) {
        return path != null && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".frm");
    }

    /**
     * Needs an .ibd suffix in any case and a #p# marker. The prefix must equal the logical name
     * ignoring case: "T#p#p0.ibd" has base "T#p#p0" and matches "t". A blank logical name matches
     * nothing.
     */
    private static boolean isPartitionIbdOf(Path path, String logicalTableName) {
        if (path == null || path.getFileName() == null || logicalTableName == null || logicalTableName.isBlank()) {
            return false;
        }
        String fileName = path.getFileName().toString();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".ibd")) return false;
        String base = fileName.substring(0, fileName.length() - ".ibd".length());
        return isPartitionTableName(base) && logicalTableName(base).equalsIgnoreCase(logicalTableName);
    }

    /**
     * Only dictionary indexes with a name and a positive root page count. An index of the same
     * name, ignoring case, gets its root page. An unmatched PRIMARY or GEN_CLUST_INDEX is added as
     * a unique primary index of type 1. Other unmatched indexes are not added.
     */
    private static void addSysIndexes(Table out, IbdataParser parser, IbdataParser.SysTable table) {
        if (out == null || parser == null || table == null) return;
        for (IbdataParser.SysIndex sysIndex : parser.getIndexes(table.id())) {
            if (sysIndex == null || sysIndex.pageNo() <= 0
                    || sysIndex.name() == null || sysIndex.name().isBlank()) continue;
            Index existing = findIndex(out, sysIndex.name());
            if (existing != null) {
                existing.rootPage = sysIndex.pageNo();
                continue;
            }
            if ("PRIMARY".equalsIgnoreCase(sysIndex.name())
                    || "GEN_CLUST_INDEX".equalsIgnoreCase(sysIndex.name())) {
                Index clustered = new Index();
                clustered.name = sysIndex.name();
                clustered.rootPage = sysIndex.pageNo();
                clustered.type = 1;
                clustered.primary = true;
                clustered.unique = true;
                out.indexes.add(clustered);
            }
        }
    }

    private static Index findIndex(Table table, String name) {
        if (table == null || name == null) return null;
        for (Index index : table.indexes) {
            if (index != null && index.name != null && index.name.equalsIgnoreCase(name)) return index;
        }
        return null;
    }

    /**
     * Any file not named ibdata1 passes. For ibdata1, pkRootPageOrZero must be positive, otherwise
     * the error names schema.table with "unknown" for blank or missing parts.
     */
    private static void checkSharedIbdataExport(Path path, Table table) throws IOException {
        if (!isSharedIbdataFile(path)) return;
        if (table != null && table.pkRootPageOrZero() > 0) return;
        throw new IOException("shared ibdata1 data export requires SYS_INDEXES root page for "
                + schemaOrUnknown(table == null ? null : table.schemaName) + "."
                + (table == null || table.tableName == null || table.tableName.isBlank() ? "unknown" : table.tableName));
    }

    /**
     * Only the file name is compared, ignoring case, so any file called ibdata1 in any directory
     * counts as shared.
     */
    private static boolean isSharedIbdataFile(Path path) {
        return path != null && path.getFileName() != null
                && path.getFileName().toString().equalsIgnoreCase("ibdata1");
    }

    private static boolean containsPath(List<Path> paths, Path path) {
        if (paths == null || path == null) return false;
        Path normalized = path.toAbsolutePath().normalize();
        for (Path existing : paths) {
            if (existing != null && existing.toAbsolutePath().normalize().equals(normalized)) return true;
        }
        return false;
    }

    /**
     * Null options or a limit of zero or less means no limit.
     */
    private static long effectiveRowLimit(ParserOptions options) {
        return options == null || options.limit <= 0 ? Long.MAX_VALUE : options.limit;
    }

    /**
     * Builds a new options object so the caller's limit is left alone. Only the eight listed
     * fields are copied, and any other field keeps the ParserOptions default. A non-positive limit
     * is clamped to 0.
     */
    private static ParserOptions withRowLimit(ParserOptions baseOptions, long rowLimit) {
        ParserOptions options = new ParserOptions();
        if (baseOptions != null) {
            options.includeDeleted = baseOptions.includeDeleted;
            options.sqlExport = baseOptions.sqlExport;
            options.completeInsert = baseOptions.completeInsert;
            options.replace = baseOptions.replace;
            options.verbose = baseOptions.verbose;
            options.deleteMode = baseOptions.deleteMode;
            options.filterByKey = baseOptions.filterByKey;
            options.keyValue = baseOptions.keyValue;
        }
        options.limit = rowLimit <= 0 ? 0 : rowLimit;
        return options;
    }

    /**
     * One per logical table. ibdPath may be a guessed path that does not exist, frmPath is null
     * when no .frm was found, and parsedColumns is the dictionary's column count for the chosen
     * SysTable.
     */
    public record TableEntry(
            IbdataParser.SysTable sysTable,
            Path ibdPath,
            Path frmPath,
            int parsedColumns
    ) {}

    /**
     * Each export fills only its own slot and leaves the others null. All three are null when no
     * output root was given.
     */
    public record ExportResult(Path ddlFile, Path sqlFile, Path csvFile) {}

    /**
     * Holds either data files or a scanned page set. pageSetDir and pageFileCount describe the
     * scanned directory and are set only by forPageSet.
     */
    public record ActiveDataSource(
            List<Path> ibdPaths,
            PageMapSource pageSource,
            Long clusteredIndexId,
            Path pageSetDir,
            int pageFileCount
    ) {
        /**
         * Turns null into an empty list so hasData and the write methods can call isEmpty without
         * a null check.
         */
        public ActiveDataSource {
            if (ibdPaths == null) ibdPaths = List.of();
        }

        public static ActiveDataSource missing() {
            return new ActiveDataSource(List.of(), null, null, null, 0);
        }

        public static ActiveDataSource forIbdPaths(List<Path> paths) {
            // List.copyOf takes a snapshot, so later changes to the caller's list do not reach the
            // source, and a null element throws NullPointerException.
            return new ActiveDataSource(paths == null ? List.of() : List.copyOf(paths), null, null, null, 0);
        }

        public static ActiveDataSource forPageSet(PageMapSource source, Long clusteredIndexId,
                                                  Path pageSetDir, int pageFileCount) {
            return new ActiveDataSource(List.of(), source, clusteredIndexId, pageSetDir, pageFileCount);
        }

        /**
         * True when there is at least one file or a page source. missing() has neither, and the
         * write methods throw on it.
         */
        public boolean hasData() {
            return !ibdPaths.isEmpty() || pageSource != null;
        }

        public boolean isPageSet() {
            return pageSource != null;
        }
    }
}
