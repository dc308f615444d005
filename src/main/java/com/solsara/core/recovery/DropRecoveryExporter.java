/*
 * Recovers dropped InnoDB tables from either a standalone .ibd tablespace file or a directory of
 * scanned fixed-size .page files, and writes them out as CREATE TABLE DDL, SQL insert dumps or
 * CSV. A table is first looked for as an .ibd file, whose SDI is read to build a Table. Failing
 * that, scanned SDI pages are grouped by tablespace id, merged, and filtered by the dropped
 * table's schema and name. The resulting Table takes the dropped table's non-blank names, then
 * DdlBuilder, SqlExporter and CsvExporter write truncated-and-rewritten output files.
 * exportTableIbd and exportTablePageSet write one table each; exportSchemaDumps writes one file
 * per schema, recording per-table failures as skipped entries instead of aborting.
 */
package com.solsara.core.recovery;

import com.solsara.core.page.Fsp;
import com.solsara.core.page.Page;
import com.solsara.core.page.PageConstants;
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
import com.solsara.core.table.TableFromSdi;
import com.solsara.core.util.Binary;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class DropRecoveryExporter {
    private DropRecoveryExporter() {
    }

    /**
     * A directory becomes a PageMapSource over all of its .page files, and the handle's closeable
     * is null, so closing the handle does nothing. A single file is opened as a PageReader, which
     * serves as both source and closeable, so the caller must close the handle to release it. A
     * null path or a directory with no .page files throws IllegalArgumentException.
     */
    public static PageSourceHandle openPageSource(Path inputPath, int pageSize) throws IOException {
        if (inputPath == null) {
            throw new IllegalArgumentException("path is required");
        }
        if (Files.isDirectory(inputPath)) {
            List<Path> pageFiles = MariaDbDropRecoveryExporter.listPageFiles(inputPath);
            if (pageFiles.isEmpty()) {
                throw new IllegalArgumentException("directory does not contain .page files: " + inputPath);
            }
            return new PageSourceHandle(inputPath, PageMapSource.fromPageFiles(pageFiles, pageSize), null);
        }
        PageReader reader = PageReader.open(inputPath, pageSize);
        return new PageSourceHandle(inputPath, reader, reader);
    }

    /**
     * Returns null when the schema or table name is blank. sourceRoot/schema/table.ibd is tried
     * first. Otherwise every regular file under inputPath whose name matches table.ibd, ignoring
     * case, is a candidate. The comparator key is false when the parent directory matches the
     * schema, and false sorts first. So for schema "orders", orders/items.ibd beats
     * backup/items.ibd.
     */
    public static Path locateTableIbd(DropRecovery.DroppedTable table, Path sourceRoot, Path inputPath) throws IOException {
        String schemaName = table.schemaName() == null ? "" : table.schemaName();
        String tableName = table.name() == null ? "" : table.name();
        if (schemaName.isBlank() || tableName.isBlank()) {
            return null;
        }
        if (sourceRoot != null) {
            Path candidate = sourceRoot.resolve(schemaName).resolve(tableName + ".ibd");
            if (Files.exists(candidate) && Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        if (inputPath != null) {
            try (Stream<Path> stream = Files.walk(inputPath)) {
                return stream
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().equalsIgnoreCase(tableName + ".ibd"))
                        .min(Comparator.comparing((Path p) -> p.getParent() == null
                                || !schemaName.equalsIgnoreCase(String.valueOf(p.getParent().getFileName()))))
                        .orElse(null);
            }
        }
        return null;
    }

    /**
     * Reads page 0 as the FSP header and follows the SDI chain from the page it names. Any
     * exception on that path falls back to parsing every SDI page in the source. If the fallback
     * also fails, its exception is thrown with the first one attached as suppressed, so both
     * causes stay visible.
     */
    public static Sdi loadSdi(PageSource source) throws IOException {
        try {
            Fsp fsp = Fsp.parse(source.readPage(0));
            return SdiParser.parseSdiChain(source, fsp.getSdiPageNoOrDefault());
        } catch (Exception first) {
            try {
                return SdiParser.parseAllSdiPages(source);
            } catch (Exception second) {
                second.addSuppressed(first);
                throw second;
            }
        }
    }

    /**
     * Same as the full overload with no CSV output.
     */
    public static ExportResult exportTableIbd(
            Path ibdPath,
            DropRecovery.DroppedTable selectedTable,
            Sdi preloadedSdi,
            Path ddlDir,
            Path sqlDir,
            ParserOptions options,
            int pageSize) throws IOException {
        return exportTableIbd(ibdPath, selectedTable, preloadedSdi, ddlDir, sqlDir, null, options, pageSize);
    }

    /**
     * When no output directory is given, returns at once without opening the file, and only
     * tableIbd is set. Otherwise one PageReader is opened and shared by the SDI load, SQL export
     * and CSV export, and it is closed on return. A non-null preloadedSdi skips the SDI read.
     * selectedTable is dereferenced directly, so it must not be null here.
     */
    public static ExportResult exportTableIbd(
            Path ibdPath,
            DropRecovery.DroppedTable selectedTable,
            Sdi preloadedSdi,
            Path ddlDir,
            Path sqlDir,
            Path csvDir,
            ParserOptions options,
            int pageSize) throws IOException {
        if (ddlDir == null && sqlDir == null && csvDir == null) {
            return new ExportResult(ibdPath, null, null, null);
        }
        try (PageReader reader = PageReader.open(ibdPath, pageSize)) {
            Sdi sdi = preloadedSdi == null ? loadSdi(reader) : preloadedSdi;
            Table table = TableFromSdi.fromSdi(sdi);
            if (selectedTable.schemaName() != null && !selectedTable.schemaName().isBlank()) {
                table.schemaName = selectedTable.schemaName();
            }
            if (selectedTable.name() != null && !selectedTable.name().isBlank()) {
                table.tableName = selectedTable.name();
            }
            Path ddlPath = null;
            if (ddlDir != null) {
                // Names combine schema and table, e.g. schema "shop" and table "order items" give
                // "shop.order_items.sql".
                ddlPath = ddlDir.resolve(safeFileName(table.schemaName + "." + table.tableName) + ".sql");
                Files.createDirectories(ddlPath.getParent());
                Files.writeString(ddlPath, DdlBuilder.buildImportableCreateTable(table), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }
            Path sqlPath = null;
            if (sqlDir != null) {
                // When the caller passes options, sqlExport is set on that same object. The flag
                // therefore stays true for the caller and for the CSV step below.
                ParserOptions effective = options == null ? new ParserOptions() : options;
                effective.sqlExport = true;
                sqlPath = sqlDir.resolve(safeFileName(table.schemaName + "." + table.tableName) + ".sql");
                Files.createDirectories(sqlPath.getParent());
                try (Writer writer = Files.newBufferedWriter(sqlPath, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    // The preamble, the rows, then the footer. If SqlExporter throws, the footer
                    // is not written, and try-with-resources still closes the partial file.
                    writer.write(DdlBuilder.buildImportPreamble(table));
                    SqlExporter.exportSql(reader, table, effective, writer);
                    writer.write(DdlBuilder.buildImportFooter());
                }
            }
            Path csvPath = null;
            if (csvDir != null) {
                ParserOptions effective = options == null ? new ParserOptions() : options;
                csvPath = csvDir.resolve(safeFileName(table.schemaName + "." + table.tableName) + ".csv");
                Files.createDirectories(csvPath.getParent());
                try (Writer writer = Files.newBufferedWriter(csvPath, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    CsvExporter.exportCsv(reader, table, effective, writer);
                }
            }
            return new ExportResult(ibdPath, ddlPath, sqlPath, csvPath);
        }
    }

    /**
     * Same as the full overload with no CSV output.
     */
    public static ExportResult exportTablePageSet(
            DropRecovery.DroppedTable selectedTable,
            Path inputPath,
            Path ddlDir,
            Path sqlDir,
            ParserOptions options,
            int pageSize) throws IOException {
        return exportTablePageSet(selectedTable, inputPath, ddlDir, sqlDir, null, options, pageSize);
    }

    /**
     * Unlike exportTableIbd, returns null when no scanned tablespace holds the table. The lookup
     * runs before the no-output check, so even an empty request scans the input. The result's
     * tableIbd is the tablespace directory or, if none is found, inputPath itself.
     */
    public static ExportResult exportTablePageSet(
            DropRecovery.DroppedTable selectedTable,
            Path inputPath,
            Path ddlDir,
            Path sqlDir,
            Path csvDir,
            ParserOptions options,
            int pageSize) throws IOException {
        TableLocation location = findTableLocation(selectedTable, inputPath, pageSize);
        if (location == null) {
            return null;
        }
        if (ddlDir == null && sqlDir == null && csvDir == null) {
            return new ExportResult(location.path(), null, null, null);
        }
        // The Table was built from the SDI filtered to this table; non-blank names from
        // selectedTable then override it.
        Table table = location.table();
        if (selectedTable.schemaName() != null && !selectedTable.schemaName().isBlank()) {
            table.schemaName = selectedTable.schemaName();
        }
        if (selectedTable.name() != null && !selectedTable.name().isBlank()) {
            table.tableName = selectedTable.name();
        }
        Path ddlPath = null;
        if (ddlDir != null) {
            ddlPath = ddlDir.resolve(safeFileName(table.schemaName + "." + table.tableName) + ".sql");
            Files.createDirectories(ddlPath.getParent());
            Files.writeString(ddlPath, DdlBuilder.buildImportableCreateTable(table), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }
        Path sqlPath = null;
        if (sqlDir != null) {
            ParserOptions effective = options == null ? new ParserOptions() : options;
            effective.sqlExport = true;
            // Each export step builds its own PageMapSource from the same page file list.
            PageMapSource source = PageMapSource.fromPageFiles(location.pageFiles(), pageSize);
            sqlPath = sqlDir.resolve(safeFileName(table.schemaName + "." + table.tableName) + ".sql");
            Files.createDirectories(sqlPath.getParent());
            try (Writer writer = Files.newBufferedWriter(sqlPath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                writer.write(DdlBuilder.buildImportPreamble(table));
                SqlExporter.exportSql(source, table, effective, writer);
                writer.write(DdlBuilder.buildImportFooter());
            }
        }
        Path csvPath = null;
        if (csvDir != null) {
            ParserOptions effective = options == null ? new ParserOptions() : options;
            PageMapSource source = PageMapSource.fromPageFiles(location.pageFiles(), pageSize);
            csvPath = csvDir.resolve(safeFileName(table.schemaName + "." + table.tableName) + ".csv");
            Files.createDirectories(csvPath.getParent());
            try (Writer writer = Files.newBufferedWriter(csvPath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                CsvExporter.exportCsv(source, table, effective, writer);
            }
        }
        return new ExportResult(location.path(), ddlPath, sqlPath, csvPath);
    }

    /**
     * Same as the full overload with no extra DDL objects.
     */
    public static SchemaDumpResult exportSchemaDumps(
            DropRecovery.DropReport report,
            Path sourceRoot,
            Path inputPath,
            Path sqlDir,
            ParserOptions options,
            int pageSize) throws IOException {
        return exportSchemaDumps(report, sourceRoot, inputPath, sqlDir, options, pageSize, null);
    }

    /**
     * Returns an all-zero result without scanning when sqlDir or report is null. The first pass
     * resolves every dropped table to a source and groups sources by schema in first-seen order; a
     * table with no source, or one whose lookup throws, becomes a skipped entry. The second pass
     * writes one file per schema.
     */
    public static SchemaDumpResult exportSchemaDumps(
            DropRecovery.DropReport report,
            Path sourceRoot,
            Path inputPath,
            Path sqlDir,
            ParserOptions options,
            int pageSize,
            Mysql8DdDdlExporter.DdlObjects extraObjects) throws IOException {
        if (sqlDir == null || report == null) {
            return new SchemaDumpResult(0, 0, 0);
        }
        Map<String, List<DroppedTableSource>> tablesBySchema = new LinkedHashMap<>();
        int skipped = 0;
        List<String> skippedDetails = new ArrayList<>();
        for (DropRecovery.DroppedTable droppedTable : report.droppedTables()) {
            try {
                DroppedTableSource source = findDroppedTableSource(droppedTable, sourceRoot, inputPath, pageSize);
                if (source == null) {
                    String detail = "Skipped MySQL8 drop schema dump table " + describeTable(droppedTable) + ": no matching .ibd file or scanned page set found";
                    skipped++;
                    skippedDetails.add(detail);
                    continue;
                }
                // The grouping key is the Table's schema name after renaming. A blank name becomes
                // "unknown", giving unknown.sql.
                tablesBySchema.computeIfAbsent(nonBlankOrUnknown(source.table().schemaName), key -> new ArrayList<>()).add(source);
            } catch (Exception e) {
                String detail = "Skipped MySQL8 drop schema dump table " + describeTable(droppedTable) + ": " + errorMessage(e);
                skipped++;
                skippedDetails.add(detail);
            }
        }

        // The directory is created even when no tables were found, in which case no files are
        // written into it.
        Files.createDirectories(sqlDir);
        // One options object serves every table; when the caller passes options, sqlExport is set
        // on it.
        ParserOptions effective = options == null ? new ParserOptions() : options;
        effective.sqlExport = true;
        int tables = 0;
        for (Map.Entry<String, List<DroppedTableSource>> entry : tablesBySchema.entrySet()) {
            String schemaName = entry.getKey();
            // E.g. schema "my db" writes my_db.sql.
            Path sqlPath = sqlDir.resolve(safeFileName(schemaName) + ".sql");
            try (Writer writer = Files.newBufferedWriter(sqlPath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                writer.write(DdlBuilder.buildImportPreamble(schemaName));
                // All CREATE TABLE statements for the schema are written before any data section.
                for (DroppedTableSource source : entry.getValue()) {
                    writer.write("\n-- Dropped table structure for `");
                    writer.write(schemaName);
                    writer.write("`.`");
                    writer.write(source.table().tableName);
                    writer.write("`\n");
                    writer.write(DdlBuilder.buildCreateTable(source.table()));
                    writer.write("\n");
                }
                for (DroppedTableSource source : entry.getValue()) {
                    writer.write("\n-- Dropped data for `");
                    writer.write(schemaName);
                    writer.write("`.`");
                    writer.write(source.table().tableName);
                    writer.write("`\n");
                    // A data failure is written as a comment and counted as skipped, and the loop
                    // goes on to the next table. Rows already written before the failure stay in
                    // the file.
                    try {
                        if (source.ibdPath() != null) {
                            // The .ibd file is reopened here because the reader used to build the
                            // Table in the first pass was already closed.
                            try (PageReader reader = PageReader.open(source.ibdPath(), pageSize)) {
                                SqlExporter.exportSql(reader, source.table(), effective, writer);
                            }
                        } else if (source.pageFiles() != null && !source.pageFiles().isEmpty()) {
                            SqlExporter.exportSql(PageMapSource.fromPageFiles(source.pageFiles(), pageSize),
                                    source.table(), effective, writer);
                        } else {
                            String detail = "Skipped MySQL8 drop schema dump data for " + describeTable(source.droppedTable()) + ": no .ibd or matching scanned page set found";
                            skipped++;
                            skippedDetails.add(detail);
                            writer.write("-- Data unavailable: no .ibd or matching scanned page set was found.\n");
                        }
                    } catch (Exception e) {
                        String detail = "Skipped MySQL8 drop schema dump data for " + describeTable(source.droppedTable()) + ": " + errorMessage(e);
                        skipped++;
                        skippedDetails.add(detail);
                        writer.write("-- Data export failed: ");
                        writer.write(errorMessage(e));
                        writer.write("\n");
                    }
                }
                // Extra DDL objects are appended only for schemas that have at least one recovered
                // table; objects for other schemas are not written.
                if (Mysql8DdDdlExporter.hasEntriesForSchema(extraObjects, schemaName)) {
                    writer.write("\n-- Dropped extra DDL objects for `");
                    writer.write(schemaName);
                    writer.write("`\n");
                    writer.write(Mysql8DdDdlExporter.toSqlForSchema(extraObjects, schemaName));
                }
                writer.write(DdlBuilder.buildImportFooter());
            }
            // Tables whose data export failed still count here and are also counted in skipped.
            tables += entry.getValue().size();
        }
        // schemaFiles is the number of schema groups, which equals the number of files written.
        return new SchemaDumpResult(tablesBySchema.size(), tables, skipped, skippedDetails);
    }

    /**
     * Prefers an .ibd file, whose SDI is read with the reader closed immediately afterward. If an
     * .ibd is found but reading it throws, the exception propagates and no page-set search is
     * tried. Without an .ibd, a scanned page set is searched; null means neither was found.
     */
    private static DroppedTableSource findDroppedTableSource(
            DropRecovery.DroppedTable droppedTable,
            Path sourceRoot,
            Path inputPath,
            int pageSize) throws IOException {
        Path ibdPath = locateTableIbd(droppedTable, sourceRoot, inputPath);
        if (ibdPath != null) {
            try (PageReader reader = PageReader.open(ibdPath, pageSize)) {
                Table table = buildTable(reader, droppedTable);
                return new DroppedTableSource(droppedTable, table, ibdPath, List.of());
            }
        }
        if (inputPath != null) {
            TableLocation location = findTableLocation(droppedTable, inputPath, pageSize);
            if (location != null) {
                Table table = location.table();
                applyDroppedNames(table, droppedTable);
                return new DroppedTableSource(droppedTable, table, null, location.pageFiles());
            }
        }
        return null;
    }

    /**
     * Loads the SDI with the chain-then-all-pages fallback, builds the Table, and applies the
     * dropped table's names.
     */
    private static Table buildTable(PageReader reader, DropRecovery.DroppedTable droppedTable) throws IOException {
        Sdi sdi = loadSdi(reader);
        Table table = TableFromSdi.fromSdi(sdi);
        applyDroppedNames(table, droppedTable);
        return table;
    }

    /**
     * Output paths are null for outputs that were not requested.
     */
    public record ExportResult(Path tableIbd, Path ddlFile, Path sqlFile, Path csvFile) {
    }

    /**
     * skippedDetails holds one message per skipped table or failed data export.
     */
    public record SchemaDumpResult(int schemaFiles, int tables, int skipped, List<String> skippedDetails) {
        /**
         * Used where nothing was scanned, so there are no details.
         */
        public SchemaDumpResult(int schemaFiles, int tables, int skipped) {
            this(schemaFiles, tables, skipped, List.of());
        }

        /**
         * A null details list becomes empty; otherwise it is stored as an unmodifiable copy, so
         * later changes to the caller's list do not reach the record.
         */
        public SchemaDumpResult(int schemaFiles, int tables, int skipped, List<String> skippedDetails) {
            this.schemaFiles = schemaFiles;
            this.tables = tables;
            this.skipped = skipped;
            this.skippedDetails = skippedDetails == null ? List.of() : List.copyOf(skippedDetails);
        }
    }

    /**
     * source is the page source; closeable is what must be released, and it is null when nothing
     * needs closing.
     */
    public record PageSourceHandle(Path path, PageSource source, AutoCloseable closeable) implements AutoCloseable {
        @Override
        public void close() throws Exception {
            if (closeable != null) {
                closeable.close();
            }
        }
    }

    /**
     * Does nothing if either argument is null. Only non-blank names overwrite the Table's, so
     * recovered names survive when the dropped entry lacks them.
     */
    private static void applyDroppedNames(Table table, DropRecovery.DroppedTable droppedTable) {
        if (table == null || droppedTable == null) {
            return;
        }
        if (droppedTable.schemaName() != null && !droppedTable.schemaName().isBlank()) {
            table.schemaName = droppedTable.schemaName();
        }
        if (droppedTable.name() != null && !droppedTable.name().isBlank()) {
            table.tableName = droppedTable.name();
        }
    }

    /**
     * Needs inputPath to be a directory and the table name to be non-blank. A blank schema is
     * passed on as "". Tablespaces come from a HashMap, so their order is not defined. The first
     * one whose merged SDI contains the table and which has page files wins. Tablespaces whose SDI
     * cannot be merged are skipped.
     */
    private static TableLocation findTableLocation(DropRecovery.DroppedTable selectedTable, Path inputPath, int pageSize) throws IOException {
        if (selectedTable == null || inputPath == null || !Files.isDirectory(inputPath)) {
            return null;
        }
        String targetSchema = selectedTable.schemaName() == null ? "" : selectedTable.schemaName();
        String targetTable = selectedTable.name() == null ? "" : selectedTable.name();
        if (targetTable.isBlank()) {
            return null;
        }
        for (var entry : scanSdiPages(inputPath, pageSize).entrySet()) {
            Sdi sdi;
            try {
                sdi = mergeSdiFiles(entry.getValue(), pageSize);
            } catch (Exception ignored) {
                continue;
            }
            Sdi filtered = sdi.filterBySchemaAndTable(targetSchema, targetTable);
            if (filtered.tables().isEmpty()) {
                continue;
            }
            // A tablespace with matching SDI but no page files is passed over rather than
            // returned.
            List<Path> pageFiles = listSpacePageFiles(inputPath, entry.getKey(), pageSize);
            if (pageFiles.isEmpty()) {
                continue;
            }
            Table table = TableFromSdi.fromSdi(filtered);
            // The directory is only used for the result path; page reading uses the file list.
            Path path = findSpaceDirectory(inputPath, entry.getKey());
            return new TableLocation(path == null ? inputPath : path, table, pageFiles);
        }
        return null;
    }

    /**
     * Walks every .page file in sorted path order and reads each one that is exactly pageSize
     * bytes long. Files of other sizes are ignored. Pages that are not SDI pages are dropped, and
     * the rest are grouped by the space id in their header. Each page file keeps its sorted
     * position within its group.
     */
    private static Map<Long, List<Path>> scanSdiPages(Path inputPath, int pageSize) throws IOException {
        Map<Long, List<Path>> sdiPageFilesByTablespace = new HashMap<>();
        try (Stream<Path> stream = Files.walk(inputPath)) {
            List<Path> pageFiles = stream
                    .filter(Files::isRegularFile)
                    .filter(DropRecoveryExporter::isPageFile)
                    .sorted()
                    .toList();
            for (Path pageFile : pageFiles) {
                byte[] bytes = readPageBytes(pageFile, pageSize);
                if (bytes == null) {
                    continue;
                }
                // the page number is read big-endian from offset 4 of the page header
                Page page = new Page(bytes, (int) Binary.u32be(bytes, PageConstants.OFF_PAGE_NO));
                if (!page.isSdi()) {
                    continue;
                }
                sdiPageFilesByTablespace.computeIfAbsent(page.spaceId(), ignored -> new ArrayList<>()).add(pageFile);
            }
        }
        return sdiPageFilesByTablespace;
    }

    /**
     * Each page is parsed on its own, and pages that fail to parse are skipped. Tables are
     * deduplicated by schema ref, name and engine private data, and the first occurrence is kept;
     * with sorted input that is the earliest path. If no tables remain, an IOException is thrown,
     * which findTableLocation treats as "skip this tablespace".
     */
    private static Sdi mergeSdiFiles(List<Path> sdiPageFiles, int pageSize) throws IOException {
        Map<String, SdiTable> tables = new LinkedHashMap<>();
        for (Path sdiPageFile : sdiPageFiles) {
            byte[] bytes = readPageBytes(sdiPageFile, pageSize);
            if (bytes == null) {
                continue;
            }
            Sdi sdi;
            try {
                sdi = SdiParser.parseFromPageBytes(bytes);
            } catch (Exception ignored) {
                continue;
            }
            for (SdiTable table : sdi.tables()) {
                // The NUL separators keep parts from running together, so name "ab" with data "c"
                // and name "a" with data "bc" give different keys.
                String key = Objects.toString(table.ddObject().schemaRef(), "")
                        + '\0' + Objects.toString(table.ddObject().name(), "")
                        + '\0' + Objects.toString(table.ddObject().sePrivateData(), "");
                tables.putIfAbsent(key, table);
            }
        }
        if (tables.isEmpty()) {
            throw new IOException("no SDI data found in scanned SDI pages");
        }
        return new Sdi(new ArrayList<>(tables.values()));
    }

    /**
     * If a space_<id> directory exists, all of its .page files are taken as they are, with no size
     * or space-id check. Otherwise every correctly sized .page file under inputPath is read, and
     * those whose header space id equals tablespaceId are kept in sorted order.
     */
    private static List<Path> listSpacePageFiles(Path inputPath, long tablespaceId, int pageSize) throws IOException {
        Path spaceDir = findSpaceDirectory(inputPath, tablespaceId);
        if (spaceDir != null) {
            return MariaDbDropRecoveryExporter.listPageFiles(spaceDir);
        }
        try (Stream<Path> stream = Files.walk(inputPath)) {
            List<Path> pageFiles = stream
                    .filter(Files::isRegularFile)
                    .filter(DropRecoveryExporter::isPageFile)
                    .sorted()
                    .toList();
            List<Path> matching = new ArrayList<>();
            for (Path pageFile : pageFiles) {
                byte[] bytes = readPageBytes(pageFile, pageSize);
                if (bytes == null) {
                    continue;
                }
                Page page = new Page(bytes, (int) Binary.u32be(bytes, PageConstants.OFF_PAGE_NO));
                if (page.spaceId() == tablespaceId) {
                    matching.add(pageFile);
                }
            }
            return matching;
        }
    }

    /**
     * Looks at inputPath/spaces/space_<id>, then inputPath/space_<id>, then walks the tree for a
     * directory with that name in any case and returns the first in walk order.
     * Long.toUnsignedString keeps large ids non-negative, and id 42 gives "space_42". The walk
     * includes inputPath itself.
     */
    private static Path findSpaceDirectory(Path inputPath, long tablespaceId) throws IOException {
        if (inputPath == null) {
            return null;
        }
        String dirName = "space_" + Long.toUnsignedString(tablespaceId);
        Path direct = inputPath.resolve("spaces").resolve(dirName);
        if (Files.isDirectory(direct)) {
            return direct;
        }
        Path child = inputPath.resolve(dirName);
        if (Files.isDirectory(child)) {
            return child;
        }
        if (!Files.isDirectory(inputPath)) {
            return null;
        }
        try (Stream<Path> stream = Files.walk(inputPath)) {
            return stream
                    .filter(Files::isDirectory)
                    .filter(path -> path.getFileName() != null && path.getFileName().toString().equalsIgnoreCase(dirName))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * The suffix test ignores case, so "00001.PAGE" counts as a page file.
     */
    private static boolean isPageFile(Path path) {
        return path != null
                && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".page");
    }

    /**
     * Returns null for any file whose size differs from pageSize, and callers skip such files.
     */
    private static byte[] readPageBytes(Path pageFile, int pageSize) throws IOException {
        if (Files.size(pageFile) != pageSize) {
            return null;
        }
        return Files.readAllBytes(pageFile);
    }

    /**
     * Each run of characters other than ASCII letters, digits, '.', '_' and '-' becomes one '_'.
     * E.g. "shop.order items!" gives "shop.order_items_". A null value throws.
     */
    public static String safeFileName(String value) {
        return value.replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    private static String nonBlankOrUnknown(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    /**
     * Missing names are replaced by ids. E.g. a blank schema with schemaId 7 and table "orders"
     * gives "<schemaId=7>.orders".
     */
    private static String describeTable(DropRecovery.DroppedTable table) {
        if (table == null) {
            return "<unknown>";
        }
        String schemaName = table.schemaName();
        String tableName = table.name();
        if (schemaName == null || schemaName.isBlank()) {
            schemaName = "<schemaId=" + table.schemaId() + ">";
        }
        if (tableName == null || tableName.isBlank()) {
            tableName = "<tableId=" + table.id() + ">";
        }
        return schemaName + "." + tableName;
    }

    /**
     * Uses the message when it is non-blank, otherwise the simple class name. E.g. a
     * NullPointerException with no message gives "NullPointerException"; null gives "unknown
     * error".
     */
    private static String errorMessage(Exception e) {
        String message = e == null ? null : e.getMessage();
        return message == null || message.isBlank() ? e == null ? "unknown error" : e.getClass().getSimpleName() : message;
    }

    /**
     * path is the tablespace directory or inputPath; pageFiles is never empty when built by
     * findTableLocation.
     */
    record TableLocation(Path path, Table table, List<Path> pageFiles) {
    }

    /**
     * Built with either an ibdPath and an empty pageFiles list, or a null ibdPath and the page
     * set's files.
     */
    record DroppedTableSource(DropRecovery.DroppedTable droppedTable, Table table, Path ibdPath, List<Path> pageFiles) {
    }
}
