/*
 * Recovers tables dropped from an InnoDB system-tablespace dictionary and writes their structure
 * and rows as importable SQL or CSV. Table metadata comes from a matching .frm in the data
 * directory when one exists, otherwise from the SYS_* dictionary rows read by IbdataParser. Row
 * data is read either from surviving .ibd files or from a scanned page set: a space_<id> directory
 * of .page files, always read through the table's clustered index id. Per-table exports go under
 * outputRoot/deleted/<schema>/, while the schema dump writes one file per schema holding tables,
 * views, rows and triggers in that order. Failures inside the public export methods are rethrown
 * unwrapped through rethrow, so checked IOExceptions can escape methods that do not declare them.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Export helpers for tables dropped from a MariaDB/MySQL 5 InnoDB dictionary.
 */
public final class MariaDbDropRecoveryExporter {

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private MariaDbDropRecoveryExporter() {}

    /**
     * Pairs the written DDL and SQL paths; ddlFile and sqlFile simply return the same components
     * under other names.
     */
    public record ExportResult(Path ddlPath, Path sqlPath) {
        public Path ddlFile() { return ddlPath; }
        public Path sqlFile() { return sqlPath; }
    }

    /**
     * skippedCount counts skip events, not distinct tables. A table whose data is missing is
     * counted here but still counted in tableCount, because its DDL is still written. A table
     * whose data export fails is counted the same way.
     */
    public record SchemaDumpResult(int schemaFileCount, int tableCount, int skippedCount,
                                   List<String> skippedMessages) {
        public SchemaDumpResult(int schemaFileCount, int tableCount, int skippedCount) {
            this(schemaFileCount, tableCount, skippedCount, List.of());
        }

        /**
         * Null becomes an empty list, and otherwise the list is copied into an immutable one, so
         * later additions to the caller's ArrayList do not show up in the result.
         */
        public SchemaDumpResult {
            skippedMessages = skippedMessages == null ? List.of() : List.copyOf(skippedMessages);
        }

        public int schemaFiles() { return schemaFileCount; }
        public int tables() { return tableCount; }
        public int skipped() { return skippedCount; }
        public List<String> skippedDetails() { return skippedMessages; }
    }

    /**
     * Bundles a dictionary row with its resolved data source and built Table, so the schema dump
     * resolves each table once and reuses the result across its DDL, view, data and trigger
     * sections.
     */
    record DroppedTableEntry(IbdataParser.SysTable sysTable, DroppedDataSource dataSource, Table table) {}

    /**
     * Describes where a dropped table's rows can be read from: either a list of data files or a
     * page set built from scanned .page files. pageDir and pageCount describe the page set and are
     * only read back through the accessors below.
     */
    public record DroppedDataSource(List<Path> dataFiles, PageMapSource pageMapSource,
                                    Long indexId, Path pageDir, int pageCount) {
        public DroppedDataSource {
            if (dataFiles == null) {
                dataFiles = List.of();
            }
        }

        /**
         * Used when no data was found. indexId may be null when the table has no index at all, and
         * the writeSqlData and writeCsvData overloads reject such a source.
         */
        public static DroppedDataSource missing(Long indexId) {
            return new DroppedDataSource(List.of(), null, indexId, null, 0);
        }

        /**
         * Copies the list so the source is not affected by later changes to the caller's list.
         */
        public static DroppedDataSource forDataPaths(List<Path> dataPaths, Long indexId) {
            return new DroppedDataSource(dataPaths == null ? List.of() : List.copyOf(dataPaths),
                    null, indexId, null, 0);
        }

        public static DroppedDataSource forPageSet(PageMapSource pageMapSource, Long indexId,
                                                   Path pageDir, int pageCount) {
            return new DroppedDataSource(List.of(), pageMapSource, indexId, pageDir, pageCount);
        }

        /**
         * A page-set source has an empty file list, so both fields must be checked.
         */
        public boolean hasData() {
            return !dataFiles.isEmpty() || pageMapSource != null;
        }

        public boolean isPageSet() {
            return pageMapSource != null;
        }

        public List<Path> dataPaths() { return dataFiles; }
        public PageMapSource pageSource() { return pageMapSource; }
        public Long clusteredIndexId() { return indexId; }
        public Path pageSetDir() { return pageDir; }
        public int pageFileCount() { return pageCount; }
    }

    /**
     * Builds table metadata from the SYS_* dictionary in ibdata alone.
     */
    public static Table buildTableFromIbdataDict(IbdataParser parser, IbdataParser.SysTable st) {
        // Maps each index id of the table to its SYS_FIELDS rows. TableFromIbdata receives this
        // map together with the index list.
        Map<Integer, List<IbdataParser.SysField>> indexFields = new HashMap<>();
        for (IbdataParser.SysIndex idx : parser.getIndexes(st.id())) {
            indexFields.put(idx.id(), parser.getFields(idx.id()));
        }

        // Maps each foreign key id to its column rows, keyed by the id string from SYS_FOREIGN.
        List<IbdataParser.SysForeign> foreign = parser.getForeignKeys(st);
        Map<String, List<IbdataParser.SysForeignCol>> foreignCols = new HashMap<>();
        for (IbdataParser.SysForeign fk : foreign) {
            foreignCols.put(fk.id(), parser.getForeignCols(fk));
        }

        return TableFromIbdata.fromIbdata(st, parser.getColumns(st.id()), parser.getIndexes(st.id()),
                indexFields, foreign, foreignCols);
    }

    /** Builds table metadata, preferring a matching .frm when present. */
    public static Table buildTable(IbdataParser parser, IbdataParser.SysTable st, Path dataDir) throws IOException {
        // The .frm lookup uses the logical table name derived from the dictionary name. When it
        // succeeds, schema and table names are overwritten from the dictionary, so output paths
        // agree with the SYS_TABLES row. Foreign keys are then added from the ibdata dictionary.
        // With no data directory, or no .frm found, metadata comes from SYS_* alone.
        if (dataDir != null && st != null) {
            String tableName = MariaDbDatadirRecovery.logicalTableName(st.tableName());
            Path frmFile = MariaDbDatadirRecovery.findTableFrm(dataDir, st.schemaName(), tableName);
            if (frmFile != null) {
                Table t = TableFromFrm.fromFrm(FrmParser.parseFile(frmFile));
                t.schemaName = st.schemaName();
                t.tableName = tableName;
                TableFromIbdata.addForeignKeys(t, parser, st);
                return t;
            }
        }
        return buildTableFromIbdataDict(parser, st);
    }

    /** Writes only an importable CREATE TABLE DDL file for a dropped table. */
    public static Path exportDroppedDdl(IbdataParser parser, IbdataParser.SysTable st,
                                        Path outputDir) throws IOException {
        return exportDroppedDdl(parser, st, null, outputDir);
    }

    /** Writes only an importable CREATE TABLE DDL file for a dropped table. */
    public static Path exportDroppedDdl(IbdataParser parser, IbdataParser.SysTable st,
                                        Path dataDir, Path outputDir) throws IOException {
        // Returns null without writing anything when there is no output directory, so callers must
        // expect a null path.
        if (outputDir == null) return null;

        Table t = buildTable(parser, st, dataDir);
        // outputRoot/deleted/<schema or "unknown">/<logical table>.sql, which is the same path the
        // per-table SQL data exports use.
        Path ddlOut = droppedSqlPath(outputDir, st);
        Files.createDirectories(ddlOut.getParent());
        // CREATE with TRUNCATE_EXISTING makes the file if it is absent and discards any previous
        // contents.
        Files.writeString(ddlOut, DdlBuilder.buildImportableCreateTable(t), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        return ddlOut;
    }

    /**
     * Exports a dropped table from an already scanned page set.
     */
    public static Path exportDroppedSqlFromScannedPages(IbdataParser parser, IbdataParser.SysTable st,
                                                        Path pageScanOutputRoot,
                                                        Path outputRoot,
                                                        ParserOptions options,
                                                        int pageSize) {
        // Passing a null data directory makes buildTable skip the .frm lookup, so the table
        // metadata comes from the ibdata dictionary only.
        return exportDroppedSqlFromScannedPages(parser, st, null, pageScanOutputRoot, outputRoot, options, pageSize);
    }

    /**
     * Exports a dropped table from an already scanned page set.
     */
    public static Path exportDroppedSqlFromScannedPages(IbdataParser parser, IbdataParser.SysTable st,
                                                        Path dataDir,
                                                        Path pageScanOutputRoot,
                                                        Path outputRoot,
                                                        ParserOptions options,
                                                        int pageSize) {
        // Checks run in order, before any file is written. Every failure, checked or not, is
        // rethrown unchanged through rethrow.
        try {
            // This check comes first, so a missing scan root throws even when outputRoot is null.
            if (pageScanOutputRoot == null) {
                throw new IllegalArgumentException("scan output directory is required for dropped-table data export");
            }
            if (outputRoot == null) return null;

            Long clusteredIndexId = clusteredIndexId(parser, st);
            if (clusteredIndexId == null) {
                throw new IllegalArgumentException("no clustered index in SYS_INDEXES for " + st.fullName());
            }

            // The dictionary's space id selects the scanned directory, for example space id 42
            // maps to space_42.
            Path spaceDir = locateScannedSpaceDir(pageScanOutputRoot, st.spaceId());
            if (spaceDir == null) {
                throw new IllegalArgumentException("scanned space directory not found for space_id=" + st.spaceId());
            }

            List<Path> pageFiles = listPageFiles(spaceDir);
            if (pageFiles.isEmpty()) {
                throw new IllegalArgumentException("no .page files under " + spaceDir);
            }

            Table table = buildTable(parser, st, dataDir);
            // listPageFiles has already sorted the files, which fixes the order in which pages are
            // handed to PageMapSource.
            PageMapSource pages = PageMapSource.fromPageFiles(pageFiles, pageSize);
            // When options are supplied, sqlExport is set on the caller's own object rather than
            // on a copy, so the change persists after this call.
            ParserOptions opts = options == null ? new ParserOptions() : options;
            opts.sqlExport = true;

            Path outSql = droppedSqlPath(outputRoot, st);
            Files.createDirectories(outSql.getParent());
            // The file is truncated before rows are read. If exportSql throws, try-with-resources
            // still closes the writer, leaving a file with the preamble and any rows already
            // written, but no footer.
            try (Writer w = Files.newBufferedWriter(outSql, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                w.write(DdlBuilder.buildImportPreamble(table));
                SqlExporter.exportSql(pages, table, opts, w, clusteredIndexId);
                w.write(DdlBuilder.buildImportFooter());
            }

            return outSql;
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /** Exports importable SQL from the dropped table's .ibd files, falling back to a scanned page set. */
    public static Path exportDroppedSqlBestEffort(IbdataParser parser, IbdataParser.SysTable st,
                                                  Path dataDir,
                                                  Path pageScanOutputRoot,
                                                  Path outputRoot,
                                                  ParserOptions options,
                                                  int pageSize) {
        // Tries the located .ibd files first, then the scanned page set. When both attempts fail,
        // the page-set exception is thrown with the .ibd failure attached as suppressed. When
        // neither source exists, an IllegalArgumentException is thrown.
        try {
            // This lookup also searches the scan output tree for .ibd files, not just the data
            // directory.
            List<Path> dataPaths = locateDroppedDataPaths(dataDir, pageScanOutputRoot, st);
            Exception lastError = null;

            if (!dataPaths.isEmpty()) {
                try {
                    return exportDroppedSqlFromDataPaths(parser, st, dataDir, dataPaths, outputRoot, options, pageSize);
                } catch (Exception e) {
                    lastError = e;
                }
            }

            if (pageScanOutputRoot != null) {
                try {
                    return exportDroppedSqlFromScannedPages(parser, st, dataDir, pageScanOutputRoot, outputRoot, options, pageSize);
                } catch (Exception e) {
                    // Keeps the earlier .ibd failure visible as a suppressed exception instead of
                    // losing it.
                    if (lastError != null) {
                        e.addSuppressed(lastError);
                    }
                    lastError = e;
                }
            }

            if (lastError != null) {
                throw lastError;
            }
            throw new IllegalArgumentException("no .ibd file or scanned page set found for " + st.fullName());
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /** Exports CSV for a dropped table from its .ibd files or a scanned page set. */
    public static Path exportDroppedCsvBestEffort(IbdataParser parser, IbdataParser.SysTable st,
                                                  Path dataDir,
                                                  Path pageScanOutputRoot,
                                                  Path outputRoot,
                                                  ParserOptions options,
                                                  int pageSize) throws IOException {
        // Unlike the SQL path, a missing data source is not an error at this point.
        // exportDroppedCsv raises it after the source has been resolved.
        if (outputRoot == null) return null;
        DroppedDataSource source = resolveDroppedDataSource(parser, st, dataDir, pageScanOutputRoot, pageSize);
        return exportDroppedCsv(parser, st, dataDir, source, outputRoot, options, pageSize);
    }

    /** Writes dropped table CSV once the data source has already been resolved. */
    public static Path exportDroppedCsv(IbdataParser parser, IbdataParser.SysTable st,
                                        Path dataDir, DroppedDataSource source,
                                        Path outputRoot,
                                        ParserOptions options,
                                        int pageSize) throws IOException {
        if (outputRoot == null) return null;
        // The table is built before the source is checked, so .frm or dictionary errors surface
        // before the missing-data error.
        Table table = buildTable(parser, st, dataDir);
        if (source == null || !source.hasData()) {
            throw new IllegalArgumentException("no .ibd file or scanned page set found for " + st.fullName());
        }

        // Unlike droppedSqlPath, the schema and table names here come from the built Table rather
        // than from the dictionary row, using schemaOrUnknown for the schema.
        Path outCsv = outputRoot.resolve("deleted")
                .resolve(MariaDbDatadirRecovery.schemaOrUnknown(table.schemaName))
                .resolve(MariaDbDatadirRecovery.safeFileName(table.tableName) + ".csv");
        Files.createDirectories(outCsv.getParent());
        try (Writer w = Files.newBufferedWriter(outCsv, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // The options are passed through unchanged. Header handling and per-file limits are
            // done inside writeCsvData.
            writeCsvData(source, table, options, pageSize, w);
        }
        return outCsv;
    }

    public static DroppedDataSource resolveDroppedDataSource(IbdataParser parser, IbdataParser.SysTable st,
                                                             Path dataDir, Path pageScanOutputRoot,
                                                             int pageSize) throws IOException {
        // Resolves the source without throwing when data is absent. The order is: no index gives
        // missing(null), then .ibd files, then a non-empty scanned page set, and otherwise missing
        // with the index id kept.
        Long clusteredIndexId = clusteredIndexId(parser, st);
        if (clusteredIndexId == null) {
            return DroppedDataSource.missing(null);
        }

        List<Path> dataPaths = locateDroppedDataPaths(dataDir, pageScanOutputRoot, st);
        if (!dataPaths.isEmpty()) {
            return DroppedDataSource.forDataPaths(dataPaths, clusteredIndexId);
        }

        if (pageScanOutputRoot != null) {
            Path spaceDir = locateScannedSpaceDir(pageScanOutputRoot, st.spaceId());
            if (spaceDir != null) {
                List<Path> pageFiles = listPageFiles(spaceDir);
                if (!pageFiles.isEmpty()) {
                    // The PageMapSource is built here, at resolution time, so its cost is paid
                    // even if the caller never exports rows.
                    return DroppedDataSource.forPageSet(
                            PageMapSource.fromPageFiles(pageFiles, pageSize),
                            clusteredIndexId,
                            spaceDir,
                            pageFiles.size());
                }
            }
        }
        return DroppedDataSource.missing(clusteredIndexId);
    }

    public static Path exportDroppedSqlFromDataPaths(IbdataParser parser, IbdataParser.SysTable st,
                                                     List<Path> dataPaths,
                                                     Path outputRoot,
                                                     ParserOptions options,
                                                     int pageSize) {
        return exportDroppedSqlFromDataPaths(parser, st, null, dataPaths, outputRoot, options, pageSize);
    }

    public static Path exportDroppedSqlFromDataPaths(IbdataParser parser, IbdataParser.SysTable st,
                                                     Path dataDir,
                                                     List<Path> dataPaths,
                                                     Path outputRoot,
                                                     ParserOptions options,
                                                     int pageSize) {
        try {
            // A null outputRoot returns null before the path list is checked, so an empty list is
            // only reported when there is somewhere to write.
            if (outputRoot == null) return null;
            if (dataPaths == null || dataPaths.isEmpty()) {
                throw new IllegalArgumentException("data path list is empty for " + st.fullName());
            }

            Long clusteredIndexId = clusteredIndexId(parser, st);
            if (clusteredIndexId == null) {
                throw new IllegalArgumentException("no clustered index in SYS_INDEXES for " + st.fullName());
            }

            Table table = buildTable(parser, st, dataDir);
            ParserOptions opts = options == null ? new ParserOptions() : options;
            opts.sqlExport = true;

            Path outSql = droppedSqlPath(outputRoot, st);
            Files.createDirectories(outSql.getParent());
            try (Writer w = Files.newBufferedWriter(outSql, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                w.write(DdlBuilder.buildImportPreamble(table));
                // The row limit in opts is shared across all files by writeSqlData rather than
                // applied to each file separately.
                writeSqlData(dataPaths, table, opts, pageSize, w, clusteredIndexId);
                w.write(DdlBuilder.buildImportFooter());
            }

            return outSql;
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Surviving files reported for the data directory take priority. The scan output tree is
     * walked only when none of them exist as regular files. Paths are stored absolute and
     * normalized in a LinkedHashSet, which removes duplicates and keeps discovery order.
     */
    public static List<Path> locateDroppedDataPaths(Path dataDir, Path pageScanOutputRoot,
                                                    IbdataParser.SysTable st) {
        try {
            if (st == null) return List.of();

            LinkedHashSet<Path> out = new LinkedHashSet<>();
            if (dataDir != null) {
                for (Path dataFile : MariaDbDatadirRecovery.existingTableDataPaths(dataDir, st)) {
                    addRegularFile(out, dataFile);
                }
            }
            // Returning here means .ibd copies under the scan output are ignored whenever the data
            // directory still has the table's file.
            if (!out.isEmpty()) {
                return List.copyOf(out);
            }

            if (pageScanOutputRoot == null || !Files.isDirectory(pageScanOutputRoot)) {
                return List.of();
            }

            // Matching is by lowercase file name, so a candidate "orders.ibd" matches a file named
            // ORDERS.IBD anywhere in the tree.
            Set<String> names = candidateFileNames(st);
            try (Stream<Path> walk = Files.walk(pageScanOutputRoot)) {
                // Files are added in the order Files.walk yields them, which is not sorted.
                walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName() != null)
                        .filter(p -> names.contains(p.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(f -> addRegularFile(out, f));
            }
            return List.copyOf(out);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Spreads one row limit across several files. A limit of 0 or less means no limit
     * (Long.MAX_VALUE). For example, with a limit of 100, if the first file writes 60 rows the
     * second gets a copied options object with limit 40. Each file gets its own PageReader, closed
     * after that file. The return value is the sum of what exportSql reported.
     */
    public static long writeSqlData(List<Path> dataPaths, Table table,
                                    ParserOptions options, int pageSize,
                                    Appendable out, long clusteredIndexId) throws IOException {
        ParserOptions opts = options == null ? new ParserOptions() : options;
        long remaining = opts.limit <= 0 ? Long.MAX_VALUE : opts.limit;
        long total = 0;
        for (Path dataFile : dataPaths == null ? List.<Path>of() : dataPaths) {
            // Stops opening further files once the limit is used up.
            if (remaining <= 0) break;
            // Paths that are not regular files are skipped silently instead of failing the whole
            // export.
            if (!Files.isRegularFile(dataFile)) continue;
            ParserOptions fileOpts = copyOptionsWithLimit(opts, remaining);
            try (PageReader reader = PageReader.open(dataFile, pageSize)) {
                long written = SqlExporter.exportSql(reader, table, fileOpts, out, clusteredIndexId);
                total += written;
                remaining -= written;
            }
        }
        return total;
    }

    public static long writeSqlData(DroppedDataSource source, Table table,
                                    ParserOptions options, int pageSize,
                                    Appendable out) throws IOException {
        // Rows can only be walked from a known clustered index, so a source without one is
        // rejected even when it has data.
        if (source == null || !source.hasData() || source.clusteredIndexId() == null) {
            throw new IOException("MariaDB/MySQL5 dropped table data source is unavailable");
        }
        // A non-empty file list takes precedence, and the page source is then ignored.
        if (!source.dataPaths().isEmpty()) {
            return writeSqlData(source.dataPaths(), table, options, pageSize, out, source.clusteredIndexId());
        }

        // The page-set path passes the whole options object with no per-file copy, and it sets
        // sqlExport on the caller's object.
        ParserOptions opts = options == null ? new ParserOptions() : options;
        opts.sqlExport = true;
        return SqlExporter.exportSql(source.pageSource(), table, opts, out, source.clusteredIndexId());
    }

    /**
     * Writes the CSV header only with the first file that is actually opened. Skipped non-regular
     * paths do not clear the flag. For example, with [absent.ibd, a.ibd, b.ibd] the header comes
     * with a.ibd and b.ibd adds only rows. The limit is shared across files in the same way as in
     * writeSqlData.
     */
    public static long writeCsvData(List<Path> dataPaths, Table table,
                                    ParserOptions options, int pageSize,
                                    Appendable out, long clusteredIndexId) throws IOException {
        ParserOptions opts = options == null ? new ParserOptions() : options;
        long remaining = opts.limit <= 0 ? Long.MAX_VALUE : opts.limit;
        long total = 0;
        boolean includeHeader = true;
        for (Path dataFile : dataPaths == null ? List.<Path>of() : dataPaths) {
            if (remaining <= 0) break;
            if (!Files.isRegularFile(dataFile)) continue;
            ParserOptions fileOpts = copyOptionsWithLimit(opts, remaining);
            try (PageReader reader = PageReader.open(dataFile, pageSize)) {
                long written = CsvExporter.exportCsv(reader, table, fileOpts, out,
                        clusteredIndexId, includeHeader);
                total += written;
                remaining -= written;
            }
            // Cleared only after a file was exported, so later files append rows under the header
            // already written.
            includeHeader = false;
        }
        return total;
    }

    public static long writeCsvData(DroppedDataSource source, Table table,
                                    ParserOptions options, int pageSize,
                                    Appendable out) throws IOException {
        if (source == null || !source.hasData() || source.clusteredIndexId() == null) {
            throw new IOException("MariaDB/MySQL5 dropped table data source is unavailable");
        }
        if (!source.dataPaths().isEmpty()) {
            return writeCsvData(source.dataPaths(), table, options, pageSize, out, source.clusteredIndexId());
        }

        ParserOptions opts = options == null ? new ParserOptions() : options;
        // The page-set overload of exportCsv is called without a header flag, and the options are
        // not modified here.
        return CsvExporter.exportCsv(source.pageSource(), table, opts, out, source.clusteredIndexId());
    }

    /**
     * Writes one importable SQL dump per schema: the dropped tables' DDL, views referencing
     * them, the recovered rows, then their triggers.
     */
    public static SchemaDumpResult exportDroppedSchemaDumps(IbdataParser parser,
                                                            List<IbdataParser.SysTable> droppedTables,
                                                            Path dataDir,
                                                            Path pageScanOutputRoot,
                                                            Path outputRoot,
                                                            ParserOptions options,
                                                            int pageSize) throws IOException {
        // With nothing to do, returns all zeros without creating the output directory.
        if (outputRoot == null || parser == null || droppedTables == null || droppedTables.isEmpty()) {
            return new SchemaDumpResult(0, 0, 0);
        }

        // LinkedHashMap keeps schemas in the order they first appear in droppedTables, and each
        // list keeps the input order of its tables.
        Map<String, List<DroppedTableEntry>> bySchema = new LinkedHashMap<>();
        int skipped = 0;
        List<String> skippedMessages = new ArrayList<>();
        // First pass: build each table and resolve its source. A table whose build or resolution
        // throws is counted as skipped and left out of the dump. A table with no data is counted
        // but kept, so its DDL still appears.
        for (IbdataParser.SysTable st : droppedTables) {
            try {
                Table table = buildTable(parser, st, dataDir);
                DroppedDataSource source = resolveDroppedDataSource(parser, st, dataDir, pageScanOutputRoot, pageSize);
                if (!source.hasData()) {
                    skipped++;
                    skippedMessages.add("Skipped MariaDB/MySQL5 dropped schema dump data for "
                            + describeTable(st) + ": no .ibd or matching scanned page set found");
                }
                // Tables with a null or blank schema name are grouped under "unknown".
                bySchema.computeIfAbsent(orUnknown(st.schemaName()), schema -> new ArrayList<>())
                        .add(new DroppedTableEntry(st, source, table));
            } catch (Exception summaryFailure) {
                skipped++;
                skippedMessages.add("Skipped MariaDB/MySQL5 dropped schema dump table "
                        + describeTable(st) + ": " + errorMessage(summaryFailure));
            }
        }

        // If every table failed, no files are written and only the skip count and messages are
        // returned.
        if (bySchema.isEmpty()) {
            return new SchemaDumpResult(0, 0, skipped, skippedMessages);
        }

        Files.createDirectories(outputRoot);
        ParserOptions opts = options == null ? new ParserOptions() : options;
        // This sets sqlExport on the caller's options object when one is supplied.
        opts.sqlExport = true;

        int tables = 0;
        for (Map.Entry<String, List<DroppedTableEntry>> entry : bySchema.entrySet()) {
            String schema = entry.getKey();
            // Each schema gets one file directly under outputRoot, named <schema>.sql, not placed
            // under deleted/.
            Path out = outputRoot.resolve(DropRecoveryExporter.safeFileName(schema) + ".sql");
            try (Writer w = Files.newBufferedWriter(out, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                w.write(DdlBuilder.buildImportPreamble(schema));

                // Sections are written in this order: all CREATE TABLE statements, then views,
                // then rows, then triggers. Views are therefore defined after the tables they read
                // from, and triggers are created only after the rows are inserted, so the import
                // does not fire them.
                for (DroppedTableEntry dropped : entry.getValue()) {
                    w.write("\n-- Dropped table structure for `");
                    w.write(schema);
                    w.write("`.`");
                    w.write(dropped.table().tableName);
                    w.write("`\n");
                    w.write(DdlBuilder.buildCreateTable(dropped.table()));
                    w.write("\n");
                }

                // Only .frm views of this schema in the data directory whose body mentions one of
                // these dropped tables are included.
                for (FrmViewParser.FrmView view : findDroppedViews(dataDir, schema, entry.getValue())) {
                    w.write("\n-- Dropped view structure for `");
                    w.write(schema);
                    w.write("`.`");
                    w.write(view.name());
                    w.write("`\n");
                    w.write(view.toDdl(true));
                    w.write("\n");
                }

                for (DroppedTableEntry dropped : entry.getValue()) {
                    w.write("\n-- Dropped data for `");
                    w.write(schema);
                    w.write("`.`");
                    w.write(dropped.table().tableName);
                    w.write("`\n");
                    // A data failure is recorded, noted as a comment in the file, and the loop
                    // moves on, so one table does not abort the schema file. Rows written before
                    // the failure stay in the file.
                    if (dropped.dataSource().hasData()) {
                        try {
                            writeSqlData(dropped.dataSource(), dropped.table(), opts, pageSize, w);
                        } catch (Exception dataFailure) {
                            skipped++;
                            skippedMessages.add("Skipped MariaDB/MySQL5 dropped schema dump data for "
                                    + describeTable(dropped.sysTable()) + ": " + errorMessage(dataFailure));
                            w.write("-- Data export failed: ");
                            w.write(errorMessage(dataFailure));
                            w.write("\n");
                        }
                    } else {
                        w.write("-- Data unavailable: no .ibd or matching scanned page set was found.\n");
                    }
                }

                // Trigger files are matched by the name of the table they belong to, compared
                // case-insensitively.
                for (TrgParser.TriggerFile trg : findDroppedTriggers(dataDir, schema, entry.getValue())) {
                    w.write("\n-- Dropped triggers for `");
                    w.write(schema);
                    w.write("`.`");
                    w.write(trg.tableName());
                    w.write("`\n");
                    w.write(trg.toDdl());
                }

                w.write(DdlBuilder.buildImportFooter());
            }
            // Counts every entry in the schema, including tables whose data was unavailable or
            // failed.
            tables += entry.getValue().size();
        }
        return new SchemaDumpResult(bySchema.size(), tables, skipped, skippedMessages);
    }

    private static List<FrmViewParser.FrmView> findDroppedViews(Path dataDir, String schema,
                                                                List<DroppedTableEntry> tables) throws IOException {
        // Views can only be found through .frm files of a named schema in a data directory, so any
        // missing input yields an empty list.
        if (dataDir == null || schema == null || schema.isBlank() || tables == null || tables.isEmpty()) {
            return List.of();
        }
        Set<String> droppedTableNames = lowercaseTableNames(tables);
        if (droppedTableNames.isEmpty()) return List.of();

        List<FrmViewParser.FrmView> out = new ArrayList<>();
        for (FrmViewParser.FrmView view : MariaDbDatadirRecovery.findViewFrms(dataDir, schema)) {
            if (viewReferencesAnyTable(view, droppedTableNames)) {
                out.add(view);
            }
        }
        return out;
    }

    private static List<TrgParser.TriggerFile> findDroppedTriggers(Path dataDir, String schema,
                                                                   List<DroppedTableEntry> tables) throws IOException {
        if (dataDir == null || schema == null || schema.isBlank() || tables == null || tables.isEmpty()) {
            return List.of();
        }
        Set<String> droppedTableNames = lowercaseTableNames(tables);
        if (droppedTableNames.isEmpty()) return List.of();

        List<TrgParser.TriggerFile> out = new ArrayList<>();
        for (TrgParser.TriggerFile trg : MariaDbDatadirRecovery.findTriggerFiles(dataDir, schema)) {
            // A trigger with no table name is compared as an empty string instead of throwing.
            if (droppedTableNames.contains(trg.tableName() == null ? "" : trg.tableName().toLowerCase(Locale.ROOT))) {
                out.add(trg);
            }
        }
        return out;
    }

    /**
     * Lowercases and de-duplicates the names, skipping null entries, tables and names.
     */
    private static Set<String> lowercaseTableNames(List<DroppedTableEntry> tables) {
        Set<String> out = new LinkedHashSet<>();
        for (DroppedTableEntry entry : tables == null ? List.<DroppedTableEntry>of() : tables) {
            if (entry != null && entry.table() != null && entry.table().tableName != null) {
                out.add(entry.table().tableName.toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    /**
     * Purely textual and case-insensitive: a view matches if its body contains the name in
     * backticks, with inner backticks doubled, or as a whole word. For table orders, "from
     * `orders`" and "from orders o" both match, but "from orders_archive" does not. A column or
     * alias with the same name also counts as a match.
     */
    public static boolean viewReferencesAnyTable(FrmViewParser.FrmView view, Set<String> droppedTableNames) {
        if (view == null || view.body() == null || droppedTableNames == null || droppedTableNames.isEmpty()) {
            return false;
        }
        String body = view.body().toLowerCase(Locale.ROOT);
        for (String table : droppedTableNames) {
            if (table == null || table.isBlank()) continue;
            // Lowercased again because callers of this public method may pass mixed-case names.
            String safeTable = table.toLowerCase(Locale.ROOT);
            if (body.contains("`" + safeTable.replace("`", "``") + "`")
                    || containsWholeWord(body, safeTable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches from index + 1 after each rejected hit, so later occurrences are still checked. For
     * "orders_x orders" and "orders", the hit at 0 is rejected because '_' follows it, and the hit
     * at 9 is accepted because it ends the text.
     */
    private static boolean containsWholeWord(String text, String word) {
        if (text == null || word == null || word.isBlank()) return false;
        int index = text.indexOf(word);
        while (index >= 0) {
            int before = index - 1;
            int after = index + word.length();
            boolean leftOk = before < 0 || !isIdentifierChar(text.charAt(before));
            boolean rightOk = after >= text.length() || !isIdentifierChar(text.charAt(after));
            if (leftOk && rightOk) return true;
            index = text.indexOf(word, index + 1);
        }
        return false;
    }

    /**
     * Letters and digits in the Unicode sense, plus underscore and dollar, count as part of an
     * identifier.
     */
    private static boolean isIdentifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * Returns the first index named PRIMARY or GEN_CLUST_INDEX, ignoring case and taking them in
     * the order getIndexes returns them. Ids are widened as unsigned 32-bit values. Returns null
     * only when the table has no indexes.
     */
    public static Long clusteredIndexId(IbdataParser parser, IbdataParser.SysTable st) {
        List<IbdataParser.SysIndex> indexes = parser.getIndexes(st.id());
        for (IbdataParser.SysIndex idx : indexes) {
            if ("PRIMARY".equalsIgnoreCase(idx.name()) || "GEN_CLUST_INDEX".equalsIgnoreCase(idx.name())) {
                return Integer.toUnsignedLong(idx.id());
            }
        }
        if (indexes.isEmpty()) return null;
        // No named clustered index: fall back to the lowest index id
        long best = Long.MAX_VALUE;
        for (IbdataParser.SysIndex idx : indexes) {
            long id = Integer.toUnsignedLong(idx.id());
            if (Long.compareUnsigned(id, best) < 0) best = id;
        }
        return best;
    }

    /**
     * Checks root/spaces/space_<id>, then root/space_<id>, and only then walks the whole tree for
     * a directory with that name, ignoring case. The id is printed unsigned, so -1 becomes
     * space_4294967295. When the walk finds several matches, the first one Files.walk yields is
     * returned.
     */
    public static Path locateScannedSpaceDir(Path root, int spaceId) throws IOException {
        if (root == null) return null;
        String wanted = "space_" + Integer.toUnsignedString(spaceId);
        Path direct = root.resolve("spaces").resolve(wanted);
        if (Files.isDirectory(direct)) return direct;
        direct = root.resolve(wanted);
        if (Files.isDirectory(direct)) return direct;
        if (!Files.isDirectory(root)) return null;
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isDirectory)
                    .filter(p -> p.getFileName() != null && p.getFileName().toString().equalsIgnoreCase(wanted))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Recursive, and matches the .page suffix in any case. Sorting uses Path's lexicographic
     * order, not numeric order, so 10.page comes before 9.page.
     */
    public static List<Path> listPageFiles(Path dir) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName() != null && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".page"))
                    .sorted()
                    .toList();
        }
    }

    /**
     * Candidates are the raw dictionary name and the logical name, each with .ibd appended and
     * lowercased. The set removes duplicates when both are the same.
     */
    private static Set<String> candidateFileNames(IbdataParser.SysTable st) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        addIbdName(out, st.tableName());
        addIbdName(out, MariaDbDatadirRecovery.logicalTableName(st.tableName()));
        return out;
    }

    private static void addIbdName(Set<String> out, String table) {
        if (table == null || table.isBlank()) return;
        out.add((table + ".ibd").toLowerCase(Locale.ROOT));
    }

    /**
     * Normalizing to an absolute path makes one file reached through two different paths count
     * once in the set.
     */
    private static void addRegularFile(Set<Path> out, Path dataFile) {
        if (dataFile != null && Files.isRegularFile(dataFile)) {
            out.add(dataFile.toAbsolutePath().normalize());
        }
    }

    private static String orUnknown(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    /**
     * For example, a table with a null schema is written to outputRoot/deleted/unknown/<logical
     * table>.sql.
     */
    private static Path droppedSqlPath(Path outputRoot, IbdataParser.SysTable st) {
        return outputRoot.resolve("deleted")
                .resolve(MariaDbDatadirRecovery.safeFileName(orUnknown(st.schemaName())))
                .resolve(MariaDbDatadirRecovery.safeFileName(
                        MariaDbDatadirRecovery.logicalTableName(st.tableName())) + ".sql");
    }

    /**
     * Falls back from fullName to schema/table with placeholders. For example, a null schema,
     * blank table name and id 7 give "<schema>/<tableId=7>".
     */
    private static String describeTable(IbdataParser.SysTable st) {
        if (st == null) return "<unknown>";
        String fullName = st.fullName();
        if (fullName != null && !fullName.isBlank()) return fullName;
        String schema = st.schemaName();
        String table = st.tableName();
        if (schema == null || schema.isBlank()) schema = "<schema>";
        if (table == null || table.isBlank()) table = "<tableId=" + st.id() + ">";
        return schema + "/" + table;
    }

    /**
     * An exception with no usable message is described by its simple class name, and a null
     * exception by "unknown error".
     */
    private static String errorMessage(Exception e) {
        String message = e == null ? null : e.getMessage();
        if (message != null && !message.isBlank()) return message;
        return e == null ? "unknown error" : e.getClass().getSimpleName();
    }

    /**
     * Only the fields listed here are carried into a fresh object. Any other field keeps
     * ParserOptions' default, and the caller's object is never modified. sqlExport is forced on in
     * both branches, and a remaining limit of 0 or less becomes 0.
     */
    private static ParserOptions copyOptionsWithLimit(ParserOptions options, long remainingLimit) {
        ParserOptions copy = new ParserOptions();
        if (options != null) {
            copy.verbose = options.verbose;
            copy.sqlExport = true;
            copy.replace = options.replace;
            copy.completeInsert = options.completeInsert;
            copy.includeDeleted = options.includeDeleted;
            copy.deleteMode = options.deleteMode;
            copy.filterByKey = options.filterByKey;
            copy.keyValue = options.keyValue;
        } else {
            copy.sqlExport = true;
        }
        copy.limit = remainingLimit <= 0 ? 0 : remainingLimit;
        return copy;
    }

    /**
     * The unchecked cast is erased at runtime, so the original Throwable is thrown as-is,
     * including checked exceptions that the caller does not declare. Callers write "throw
     * rethrow(e)" so the compiler knows the branch does not complete normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
