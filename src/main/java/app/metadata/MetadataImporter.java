/*
 * Imports InnoDB table metadata (schemas, tables, columns, indexes and non-table DDL) into the
 * project store, choosing among three sources. If a scan source named mysql.ibd exists, its
 * dictionary rows for schemata and tables are decoded first, and SDI from the other data files
 * then fills in columns and indexes. Otherwise, SDI pages already extracted into the store are
 * parsed, grouped by space id. If there are none, or they yield no tables, the source .ibd and
 * ibdata files are read directly, with a sibling .frm file tried when a file gives no SDI. A set
 * of "schema.table" keys stops one run from saving a table twice, and running counters feed the
 * summary log and the getters.
 */
package app.metadata;

import com.solsara.core.frm.FrmParser;
import com.solsara.core.page.PageConstants;
import com.solsara.core.page.PageReader;
import com.solsara.core.recovery.DropRecovery;
import com.solsara.core.recovery.Mysql8DdDdlExporter;
import com.solsara.core.sdi.DdColumn;
import com.solsara.core.sdi.DdIndex;
import com.solsara.core.sdi.DdObject;
import com.solsara.core.sdi.Sdi;
import com.solsara.core.sdi.SdiParser;
import com.solsara.core.sdi.SdiTable;
import com.solsara.core.table.CharsetUtil;
import com.solsara.core.table.Column;
import com.solsara.core.table.Index;
import com.solsara.core.table.Table;
import com.solsara.core.table.TableFromFrm;
import com.solsara.core.table.TableFromSdi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 元数据导入器 —— 从扫描的 SDI 提取信息导入到项目库
 *
 * 解析 SDI，提取 Schema/Table/Column/Index 信息。
 */
public class MetadataImporter {

    /**
     * Receives every insert, lookup, log line and the final commit; all three import paths write
     * through it.
     */
    private final ProjectDatabase store;
    /**
     * Used only to search for page files by page number when an extracted page has no stored file
     * path; may be null.
     */
    private final Path dataDir;
    /**
     * The save methods raise tableCount, columnCount and indexCount as they insert, while the
     * data-dictionary path overwrites schemaCount and tableCount with the totals listed from the
     * store.
     */
    private int schemaCount = 0;
    private int tableCount = 0;
    private int columnCount = 0;
    private int indexCount = 0;

    /**
     * dataDir may be null, in which case extracted pages without a stored path simply cannot be
     * located.
     */
    public MetadataImporter(ProjectDatabase store, Path dataDir) {
        this.store = store;
        this.dataDir = dataDir;
    }

    /**
     * 导入元数据 —— 优先扫描 mysql.ibd 数据字典，否则解析预提取的 SDI 页面，回退到直接解析源 .ibd
     */
    public void importAll(boolean includeSystemTables) throws IOException, SQLException {
        // Each of the three branches below ends with a store commit, so nothing imported in a run
        // is committed until its chosen path finishes without throwing.
        store.logInfo("开始解析 MySQL 8.0 SDI 元数据...");

        // 优先：扫描 mysql.ibd 中的数据字典表，再用其它 .ibd 的 SDI 补全表结构
        Path mysqlIbd = findMysqlIbd();
        // When mysql.ibd is found, this branch returns before extracted SDI pages are read at all.
        // A fresh empty key set is passed on, so SDI tables are not skipped but merged into the
        // dictionary-created rows through findTableByName in saveSdiTable.
        if (mysqlIbd != null) {
            loadDataDictionary(mysqlIbd);
            store.logInfo("使用其它 .ibd 的 SDI 补全表结构（跳过 mysql.ibd）...");
            // scanDataFiles skips mysql.ibd itself by file name, since its dictionary rows were
            // just handled.
            scanDataFiles(new java.util.HashSet<>());
            store.commit();
            try {
                // Replaces the counter increments from scanDataFiles with the store's real totals;
                // if listing fails, the accumulated counts stay.
                schemaCount = store.listSchemas().size();
                tableCount = store.listTables().size();
            } catch (Exception ignored) {
            }
            store.logInfo(String.format("DD+SDI 解析完成: %d schemas, %d tables", schemaCount, tableCount));
            return;
        }

        // 获取预提取的 SDI 页面（页面类型 17853）
        List<ExtractedPage> sdiPages = store.listPagesByType(PageConstants.PAGE_TYPE_SDI);
        // No extracted SDI pages at all, so the source data files are the only remaining SDI
        // source.
        if (sdiPages.isEmpty()) {
            store.logWarn("未找到 SDI 页面，尝试从源 .ibd 直接解析 SDI...");
            java.util.Set<String> tablesFound = new java.util.HashSet<>();
            scanDataFiles(tablesFound);
            store.commit();
            store.logInfo(String.format("SDI 解析完成: %d schemas, %d tables, %d columns, %d indexes",
                    schemaCount, tableCount, columnCount, indexCount));
            return;
        }

        store.logInfo("找到 " + sdiPages.size() + " 个 SDI 页面");

        // 按 space_id 分组去重解析
        java.util.Map<Integer, List<ExtractedPage>> pagesBySpace = new java.util.HashMap<>();
        for (ExtractedPage p : sdiPages) {
            // Pages without a space id are dropped. Grouping lets a failure in one tablespace be
            // logged without stopping the others.
            if (p.spaceId() != null) {
                pagesBySpace.computeIfAbsent(p.spaceId(), k -> new ArrayList<>()).add(p);
            }
        }

        java.util.Set<String> tablesFound = new java.util.HashSet<>();

        // HashMap iteration order is unspecified, so when two spaces carry the same schema.table
        // key, which one is saved first is not fixed.
        for (var entry : pagesBySpace.entrySet()) {
            int spaceId = entry.getKey();
            List<ExtractedPage> pages = entry.getValue();
            try {
                // tablesFound is shared across spaces, so only the first SDI seen for a given
                // schema.table is stored.
                scanSdiPages(spaceId, pages, tablesFound);
            } catch (Exception e) {
                store.logError("解析 space_id=" + spaceId + " 的 SDI 失败: " + e.getMessage());
            }
        }

        // 如果预提取的 SDI 没有解析到表，回退到直接从源 .ibd 解析 SDI
        if (tableCount == 0) {
            store.logWarn("从提取的 SDI 页面未解析到表，尝试从源 .ibd 直接解析 SDI...");
            // The same key set carries over, so tables already recorded from extracted pages are
            // not saved a second time from the source files.
            scanDataFiles(tablesFound);
        }

        store.commit();
        store.logInfo(String.format("SDI 解析完成: %d schemas, %d tables, %d columns, %d indexes",
                schemaCount, tableCount, columnCount, indexCount));
    }

    /**
     * Returns the first scan source whose file name, lowercased, is exactly mysql.ibd, so
     * "MySQL.IBD" also matches. It returns null if listing sources fails, if no name matches, or
     * if the file is missing or not a regular file. importAll then falls back to the SDI paths.
     */
    private Path findMysqlIbd() {
        List<ScanSource> sources;
        try {
            sources = store.listScanSources();
        } catch (Exception ignored) {
            return null;
        }
        if (sources == null || sources.isEmpty()) {
            return null;
        }
        Path mysqlIbd = null;
        for (ScanSource source : sources) {
            if (source.path() == null) {
                continue;
            }
            Path path = Path.of(source.path());
            String fileName = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
            if ("mysql.ibd".equals(fileName)) {
                mysqlIbd = path;
                break;
            }
        }
        if (mysqlIbd == null) {
            return null;
        }
        if (!Files.exists(mysqlIbd) || !Files.isRegularFile(mysqlIbd)) {
            return null;
        }
        return mysqlIbd;
    }

    /**
     * Page size is 16384 unless the project stores a positive value. The same default logic is
     * repeated in scanDataFiles.
     */
    private void loadDataDictionary(Path mysqlIbd) throws IOException, SQLException {
        int pageSize = 16384;
        try {
            ProjectInfo project = store.findProject();
            if (project != null && project.pageSize() > 0) {
                pageSize = project.pageSize();
            }
        } catch (Exception ignored) {
        }

        // Clears table rows from earlier dictionary imports so a rerun does not duplicate them;
        // schemas are not deleted, because findOrCreateSchema reuses them. A failure here is
        // ignored and the import continues.
        try (PreparedStatement deleteDdTables = store.connection().prepareStatement("DELETE FROM tables WHERE project_id = ? AND source_type = 'dd'")) {
            deleteDdTables.setLong(1, store.projectId());
            deleteDdTables.executeUpdate();
        } catch (Exception ignored) {
        }

        // The SDI inside mysql.ibd holds the definitions of the dictionary tables themselves,
        // which are needed to decode their rows.
        Sdi mysqlSdi = readSdi(mysqlIbd, pageSize);
        if (mysqlSdi == null || mysqlSdi.tables().isEmpty()) {
            store.logWarn("mysql.ibd 未解析到 SDI，无法扫描数据字典表");
            return;
        }

        // Both definitions are required: schema rows supply the id-to-name mapping that table rows
        // are resolved against.
        Sdi schemataSdi = mysqlSdi.filterBySchemaAndTable("mysql", "schemata");
        Sdi tablesSdi = mysqlSdi.filterBySchemaAndTable("mysql", "tables");
        if (schemataSdi.tables().isEmpty() || tablesSdi.tables().isEmpty()) {
            store.logWarn("mysql.ibd SDI 中未找到 mysql.schemata / mysql.tables，无法扫描数据字典表");
            return;
        }

        // The table layouts built from SDI tell the row scanner how to decode the records in
        // mysql.ibd.
        Table schemataTable = TableFromSdi.fromSdi(schemataSdi);
        Table tablesTable = TableFromSdi.fromSdi(tablesSdi);
        Map<Long, String> schemaNames = new HashMap<>();
        Map<Long, Long> schemaProjectIds = new HashMap<>();

        try (PageReader reader = PageReader.open(mysqlIbd, pageSize)) {
            // Rows come back with a deleted flag. Schemas from deleted rows are still created,
            // then marked deleted.
            List<DropRecovery.Row> schemaRows = DropRecovery.scanTableRows(reader, schemataTable, true);
            for (DropRecovery.Row row : schemaRows) {
                Long id = row.getLong("id");
                String name = row.getString("name");
                // Rows lacking an id or a non-blank name cannot be keyed or named, so they are
                // skipped.
                if (id == null || name == null || name.isBlank()) {
                    continue;
                }
                // Maps the dictionary schema id to its name so table rows below can be resolved
                // through their schema_id column.
                schemaNames.put(id, name);
                long schemaId = store.findOrCreateSchema(name, "dd");
                schemaProjectIds.put(id, schemaId);
                if (row.deleted) {
                    store.updateSchemaDeleted(schemaId, true);
                }
            }

            List<DropRecovery.Row> ddRows = DropRecovery.scanTableRows(reader, tablesTable, true);
            for (DropRecovery.Row row : ddRows) {
                Long tableId = row.getLong("id");
                Long schemaId = row.getLong("schema_id");
                String tableName = row.getString("name");
                // Rows without an id, a schema_id or a non-blank name are skipped.
                if (tableId == null || schemaId == null || tableName == null || tableName.isBlank()) {
                    continue;
                }
                // A table whose schema_id was not among the decoded schema rows is skipped. For
                // example, a row with schema_id 7 is dropped when only ids 1 to 5 were read.
                String schemaName = schemaNames.getOrDefault(schemaId, "");
                if (schemaName.isBlank()) {
                    continue;
                }
                long schemaProjectId = store.findOrCreateSchema(schemaName, "dd");
                boolean deleted = row.deleted;
                // Compared with the other save paths, the dictionary table id fills the slot they
                // leave null, and the deleted flag comes from the row. Space id, column count, row
                // format and DDL stay null until saveSdiTable finds the same schema and name and
                // fills them through updateTableMetadata.
                ProjectTable table = new ProjectTable(
                        0, store.projectId(), schemaProjectId, tableName,
                        tableId, null, null, null,
                        deleted, "dd", null,
                        null, null, null);
                store.insertTable(table);
            }

            try {
                // Runs inside the same reader. A failure only logs a warning, so the tables and
                // schemas already inserted remain.
                Mysql8DdDdlExporter.DdlObjects ddlObjects = Mysql8DdDdlExporter.export(reader, mysqlSdi, null);
                int ddlCount = importDdlObjects(ddlObjects);
                if (ddlCount > 0) {
                    store.logInfo("从 mysql.ibd 恢复非表 DDL: " + ddlCount + " 个对象");
                }
            } catch (Exception e) {
                store.logWarn("恢复 MySQL 8 非表 DDL 失败: " + e.getMessage());
            }
        }

        // The counters report store totals, including rows left from earlier runs that were not
        // deleted above.
        try {
            schemaCount = store.listSchemas().size();
            tableCount = store.listTables().size();
        } catch (Exception ignored) {
        }
    }

    /**
     * Gathers views, triggers, functions, procedures and events in that order. It then deletes
     * every earlier "mysql8-dd" entry before inserting, so a rerun replaces rather than appends.
     * With all lists empty, the old entries are still removed and 0 is returned.
     */
    int importDdlObjects(Mysql8DdDdlExporter.DdlObjects ddlObjects) throws SQLException {
        List<DdlObject> records = new ArrayList<>();
        addDdlEntries(records, ddlObjects.views());
        addDdlEntries(records, ddlObjects.triggers());
        addDdlEntries(records, ddlObjects.functions());
        addDdlEntries(records, ddlObjects.procedures());
        addDdlEntries(records, ddlObjects.events());
        store.deleteExtraDdlsBySource("mysql8-dd");
        store.insertExtraDdls(records);
        return records.size();
    }

    /**
     * Entries with null or blank DDL are dropped. A blank schema is filed under a schema created
     * with the name "unknown" and source "dd".
     */
    private void addDdlEntries(List<DdlObject> records, List<Mysql8DdDdlExporter.DdlEntry> entries) throws SQLException {
        for (Mysql8DdDdlExporter.DdlEntry entry : entries) {
            if (entry == null || entry.ddl() == null || entry.ddl().isBlank()) {
                continue;
            }
            String schema = entry.schema();
            if (schema == null || schema.isBlank()) {
                schema = "unknown";
            }
            long schemaId = store.findOrCreateSchema(schema, "dd");
            records.add(new DdlObject(0, store.projectId(), schemaId, entry.name(), entry.objectType(), entry.ddl(), false, "mysql8-dd", null));
        }
    }

    /**
     * Each page file is read whole and parsed on its own. Any exception from one page is swallowed
     * so the remaining pages are still tried. The space id is stored as the table's source space.
     */
    private void scanSdiPages(int spaceId, List<ExtractedPage> pages,
                               java.util.Set<String> tablesFound) throws IOException {
        for (ExtractedPage p : pages) {
            Path file = resolvePagePath(p);
            // Pages whose file cannot be located are skipped.
            if (!Files.exists(file)) continue;

            try {
                byte[] data = Files.readAllBytes(file);
                Sdi sdi = SdiParser.parseFromPageBytes(data);
                if (sdi == null || sdi.tables().isEmpty()) {
                    continue;
                }
                for (SdiTable sdiTable : sdi.tables()) {
                    DdObject ddObj = sdiTable.ddObject();
                    if (ddObj == null || ddObj.columns().isEmpty()) continue; // 跳过表空间对象

                    QualifiedName qualifiedName = qualifyName(ddObj.name(), ddObj.schemaRef());
                    // For example, the name "shop/orders" with a blank schemaRef gives schema
                    // "shop" and name "orders", so the key is "shop.orders". A blank schema
                    // becomes "unknown".
                    String schemaName = qualifiedName.schema() == null || qualifiedName.schema().isBlank() ? "unknown" : qualifiedName.schema();
                    String tableName = qualifiedName.name() == null || qualifiedName.name().isBlank() ? ddObj.name() : qualifiedName.name();
                    String key = schemaName + "." + tableName;
                    if (tablesFound.add(key)) {
                        saveSdiTable(sdiTable, spaceId);
                    }
                }
            } catch (Exception ignored) {
                // 解析非 SDI 页面或不包含 SDI，跳过
            }
        }
    }

    /**
     * A stored file path is used as is. Otherwise dataDir is searched up to eight levels deep for
     * a name built from the page number alone; page 42 gives "page_00000042.page". When several
     * directories hold that name, the first one the walk yields is used.
     */
    private Path resolvePagePath(ExtractedPage p) throws IOException {
        if (p.filePath() != null && !p.filePath().isBlank()) {
            return Path.of(p.filePath());
        }
        if (dataDir == null) {
            return Path.of("__missing__");
        }
        String expectedName = String.format("page_%08d.page", p.pageNo());
        // try-with-resources closes the stream, which holds open directory handles during the
        // walk.
        try (java.util.stream.Stream<Path> matches = java.nio.file.Files.find(
                dataDir,
                8,
                (path, attrs) -> attrs.isRegularFile()
                        && path.getFileName() != null
                        && expectedName.equals(path.getFileName().toString()))) {
            return matches.findFirst().orElse(Path.of("__missing__"));
        }
    }

    /**
     * 从源数据文件中直接解析 SDI。
     * 遍历扫描源中的 .ibd / ibdata 文件，跳过 mysql.ibd，解析 SDI 并导入元数据；
     * 解析不到 SDI 时尝试同目录下的 .frm 文件。
     */
    private void scanDataFiles(java.util.Set<String> tablesFound) throws SQLException {
        int pageSize = 16384;
        try {
            ProjectInfo project = store.findProject();
            if (project != null && project.pageSize() > 0) {
                pageSize = project.pageSize();
            }
        } catch (Exception ignored) {}

        List<ScanSource> sources;
        try {
            sources = store.listScanSources();
        } catch (Exception e) {
            store.logError("读取扫描源失败: " + e.getMessage());
            return;
        }

        for (ScanSource src : sources) {
            String srcPath = src.path();
            if (srcPath == null) continue;
            Path sourcePath = Path.of(srcPath);
            // Lowercasing makes the checks below case-insensitive. When the path has no file name,
            // the raw path is used without lowercasing.
            String fileName = sourcePath.getFileName() == null ? srcPath : sourcePath.getFileName().toString().toLowerCase(Locale.ROOT);

            // 只处理 .ibd / ibdata 文件，跳过 mysql.ibd
            boolean isIbdOrIbdata = fileName.endsWith(".ibd") || "ibdata1".equals(fileName) || fileName.startsWith("ibdata");
            if (!isIbdOrIbdata) continue;
            if ("mysql.ibd".equals(fileName)) continue;
            if (!Files.exists(sourcePath)) continue;

            // Set only when SDI was parsed with at least one table object, even if every object
            // was skipped or already seen. The .frm fallback runs only when no SDI tables came
            // back, including when readSdi threw.
            boolean importedFromSdi = false;
            try {
                Sdi sdi = readSdi(sourcePath, pageSize);
                if (sdi != null && !sdi.tables().isEmpty()) {
                    for (SdiTable sdiTable : sdi.tables()) {
                        DdObject ddObj = sdiTable.ddObject();
                        if (ddObj == null || ddObj.columns().isEmpty()) continue; // 跳过表空间对象
                        QualifiedName qualifiedName = qualifyName(ddObj.name(), ddObj.schemaRef());
                        String schemaName = qualifiedName.schema() == null || qualifiedName.schema().isBlank() ? "unknown" : qualifiedName.schema();
                        String tableName = qualifiedName.name() == null || qualifiedName.name().isBlank() ? ddObj.name() : qualifiedName.name();
                        String key = schemaName + "." + tableName;
                        if (tablesFound.add(key)) {
                            // Direct file reads have no known space id, so the table's source
                            // space stays null.
                            saveSdiTable(sdiTable, null);
                        }
                    }
                    importedFromSdi = true;
                }
            } catch (Exception e) {
                store.logWarn("从源文件解析 SDI 失败: " + srcPath + " - " + e.getMessage());
            }

            if (!importedFromSdi) {
                importFrmFile(sourcePath, tablesFound);
            }
        }
    }

    /**
     * 从 .ibd 文件同目录下的 .frm 文件加载表结构。
     */
    private void importFrmFile(Path sourceFile, java.util.Set<String> tablesFound) throws SQLException {
        // "orders.ibd" maps to "orders.frm" in the same directory. An ibdata file keeps its full
        // name, such as "ibdata1.frm", and the method returns when no such file exists.
        Path dir = sourceFile.getParent();
        if (dir == null) return;

        String baseName = sourceFile.getFileName() == null ? "" : sourceFile.getFileName().toString();
        String tableBase = baseName.endsWith(".ibd") ? baseName.substring(0, baseName.length() - 4) : baseName;
        if (tableBase.isEmpty()) return;

        Path frmPath = dir.resolve(tableBase + ".frm");
        if (!Files.exists(frmPath)) return;

        try {
            Table table = TableFromFrm.fromFrm(FrmParser.parseFile(frmPath));

            // 从目录名推断 schema 名
            String schemaName = dir.getFileName() != null ? dir.getFileName().toString() : "unknown";
            if (table.schemaName == null || table.schemaName.isBlank()) {
                table.schemaName = schemaName;
            }

            // The key always uses the directory name, even when the .frm supplied its own schema
            // name.
            String key = schemaName + "." + table.tableName;
            if (!tablesFound.add(key)) return;

            saveFrmTable(table, schemaName);
            store.logInfo("从 .frm 加载表结构: " + key);
        } catch (Exception e) {
            store.logWarn("从 .frm 解析表结构失败: " + frmPath + " - " + e.getMessage());
        }
    }

    /**
     * Always inserts a new table row, without looking for an existing one. The row format defaults
     * to "Dynamic", and the DDL comes from the parsed table.
     */
    private void saveFrmTable(Table table, String schemaName) throws SQLException {
        long schemaId = store.findOrCreateSchema(schemaName, "frm");

        String rowFormat = table.rowFormat != null && !table.rowFormat.isBlank() ? table.rowFormat : "Dynamic";
        String ddl = table.getDDL();
        int storedColumnCount = table.getStoredColumns().size();

        ProjectTable projectTable = new ProjectTable(
                0, store.projectId(), schemaId, table.tableName,
                null, null, storedColumnCount, rowFormat,
                false, "frm", ddl,
                null, null, null);

        long tableId = store.insertTable(projectTable);
        tableCount++;

        List<ColumnRecord> columnList = new ArrayList<>();
        // Ordinals count only the stored columns. For columns a, v (virtual) and b, a gets 1 and b
        // gets 2.
        int ordinal = 1;
        for (Column c : table.columns) {
            if (c.virtual) continue; // 跳过虚拟列
            String colType = c.getTypeDefForDDL();
            columnList.add(new ColumnRecord(
                    0, tableId, ordinal++, c.name,
                    colType, c.typeCode,
                    c.length > 0 ? c.length : null, c.precision, c.scale,
                    c.nullable, c.unsigned, c.autoIncrement,
                    c.defaultOption, charsetName(c.collationId),
                    collationName(c.collationId),
                    c.virtual, false,
                    null, null, null));
        }
        store.insertColumns(columnList);
        columnCount += columnList.size();

        for (Index idx : table.indexes) {
            String idxType = indexTypeName(idx.type);
            IndexRecord record = new IndexRecord(
                    0, tableId, idx.name, 0,
                    idxType, null,
                    idx.rootPage, idx.includedColumns.size(),
                    idx.unique);
            store.insertIndex(record);
            indexCount++;
        }
    }

    /**
     * Page 0's FSP header gives the first SDI page. The SDI chain is tried first, then a scan of
     * all pages, then that single page. If the last attempt throws, the exception leaves this
     * method.
     */
    private Sdi readSdi(Path source, int pageSize) throws IOException {
        try (PageReader reader = PageReader.open(source, pageSize)) {
            com.solsara.core.page.Fsp fsp = com.solsara.core.page.Fsp.parse(reader.readPage(0));
            int firstSdiPage = fsp.getSdiPageNoOrDefault();
            try {
                return SdiParser.parseSdiChain(reader, firstSdiPage);
            } catch (Exception e) {
                try {
                    return SdiParser.parseAllSdiPages(reader);
                } catch (Exception ignored) {
                    return SdiParser.parseSingleSdiPage(reader, firstSdiPage);
                }
            }
        }
    }

    /**
     * If a table of the same schema and name already exists, from the dictionary or an earlier
     * save, it is updated in place and its columns and indexes are rewritten. tableCount rises for
     * both updates and new inserts.
     */
    private void saveSdiTable(SdiTable sdiTable, Integer sourceSpaceId) throws SQLException {
        DdObject ddObj = sdiTable.ddObject();
        if (ddObj == null) return;

        QualifiedName qualifiedName = qualifyName(ddObj.name(), ddObj.schemaRef());
        String schemaName = qualifiedName.schema() == null || qualifiedName.schema().isBlank() ? "unknown" : qualifiedName.schema();
        long schemaId = store.findOrCreateSchema(schemaName, "sdi");

        // 由 SDI 生成建表 DDL
        String ddl = SdiSerializer.toDdl(sdiTable);

        // SDI 的 row_format 是编号
        String rowFormat = switch (String.valueOf(ddObj.rowFormat()).trim()) {
            case "1" -> "Fixed";
            case "2" -> "Dynamic";
            case "3" -> "Compressed";
            case "4" -> "Redundant";
            case "5" -> "Compact";
            default -> ddObj.rowFormat();
        };
        // Null or empty falls back to "Dynamic", the same default saveFrmTable uses.
        if (rowFormat == null || rowFormat.isEmpty()) rowFormat = "Dynamic";

        String tableName = qualifiedName.name() == null || qualifiedName.name().isBlank() ? ddObj.name() : qualifiedName.name();
        ProjectTable existing = store.findTableByName(schemaId, tableName);
        long tableId;
        if (existing != null) {
            String sourceType = existing.sourceType();
            if (sourceType == null || sourceType.isBlank()) {
                sourceType = "sdi";
            } else if (!sourceType.contains("sdi")) {
                sourceType = sourceType + "+sdi";
            }
            store.updateTableMetadata(existing.id(), sourceSpaceId, ddObj.columns().size(),
                    rowFormat, ddl, sourceType);
            // Old columns and indexes are removed so the fresh SDI lists below replace them rather
            // than mixing with them.
            store.deleteColumns(existing.id());
            store.deleteIndexes(existing.id());
            tableId = existing.id();
        } else {
            ProjectTable projectTable = new ProjectTable(
                    0, store.projectId(), schemaId, tableName,
                    null, sourceSpaceId, ddObj.columns().size(),
                    rowFormat, false, "sdi", ddl,
                    null, null, null);
            tableId = store.insertTable(projectTable);
        }
        tableCount++;

        // 转存列
        List<ColumnRecord> cols = new ArrayList<>();
        int ordinal = 1;
        for (DdColumn col : ddObj.columns()) {
            // 跳过隐藏列和 DB_ 开头的系统列
            if (col.hidden() != 1 || col.name().startsWith("DB_")) continue; // SDI hidden: 1 = 可见

            ColumnRecord cr = new ColumnRecord(
                    0, tableId, ordinal++, col.name(),
                    col.columnTypeUtf8() != null ? col.columnTypeUtf8() : columnTypeName(col),
                    col.type(), col.charLength(),
                    col.numericPrecision(), col.numericScale(),
                    col.isNullable(), col.isUnsigned(), col.isAutoIncrement(),
                    col.defaultValueNull() ? null : col.defaultValueUtf8(),
                    charsetName(col.collationId()), collationName(col.collationId()),
                    col.isVirtual(), col.hidden() != 1,
                    getVersionAdded(col.sePrivateData()), getVersionDropped(col.sePrivateData()),
                    getPhysicalPos(col.sePrivateData()));
            cols.add(cr);
            columnCount++;
        }
        store.insertColumns(cols);

        // 转存索引
        for (DdIndex idx : ddObj.indexes()) {
            // Hidden indexes are not stored and are not counted in indexCount.
            if (idx.hidden()) continue;
            String idxType = indexTypeName(idx.type());
            boolean unique = idx.type() == 1 || idx.type() == 2; // PRIMARY = 1, UNIQUE = 2
            IndexRecord ir = new IndexRecord(
                    0, tableId, idx.name(), idx.rootPage(),
                    idxType, sourceSpaceId, idx.rootPage(),
                    idx.elements().size(), unique);
            store.insertIndex(ir);
            indexCount++;
        }
    }

    /**
     * Schema and table name pair split out of an object name by qualifyName.
     */
    record QualifiedName(String schema, String name) {}

    /**
     * A non-blank schema argument always wins; otherwise the first "/" segment becomes the schema,
     * and the last segment becomes the name. For example, "a/b/c" with a blank schema gives ("a",
     * "c"). "shop/" splits into a single part, so the name stays "shop/".
     */
    private static QualifiedName qualifyName(String rawName, String rawSchema) {
        String schema = rawSchema == null ? "" : rawSchema;
        String name = rawName == null ? "" : rawName;
        if (name.contains("/")) {
            String[] parts = name.split("/");
            if (parts.length >= 2) {
                if (schema.isBlank()) {
                    schema = parts[0];
                }
                name = parts[parts.length - 1];
            }
        }
        return new QualifiedName(schema, name);
    }
    /**
     * Fallback used only when the column has no type string. Sized types take the char length or
     * precision and scale; for example, code 246 with precision 10 and scale 2 gives
     * "DECIMAL(10,2)". Unlisted codes become "VARCHAR(255)".
     */
    private String columnTypeName(DdColumn col) {
        // 从 type id 推断
        return switch (col.type()) {
            case 1 -> "TINYINT";
            case 2 -> "SMALLINT";
            case 3 -> "INT";
            case 4 -> "FLOAT";
            case 5 -> "DOUBLE";
            case 8 -> "BIGINT";
            case 9 -> "MEDIUMINT";
            case 10 -> "DATE";
            case 11 -> "TIME";
            case 12 -> "DATETIME";
            case 13 -> "YEAR";
            case 14 -> "TIMESTAMP";
            case 15 -> "VARCHAR(" + col.charLength() + ")";
            case 16 -> "BIT";
            case 245 -> "JSON";
            case 246 -> "DECIMAL(" + col.numericPrecision() + "," + col.numericScale() + ")";
            case 249 -> "TINYBLOB";
            case 250 -> "MEDIUMBLOB";
            case 251 -> "LONGBLOB";
            case 252 -> "BLOB";
            case 253 -> "VARCHAR(" + col.charLength() + ")";
            case 254 -> "CHAR(" + col.charLength() + ")";
            case 255 -> "GEOMETRY";
            case 247 -> "ENUM";
            case 248 -> "SET";
            default -> "VARCHAR(255)";
        };
    }

    /**
     * Codes 1 to 5 get names; any other code, including 0 or a negative number, is labelled
     * "INDEX".
     */
    private String indexTypeName(int type) {
        return switch (type) {
            case 1 -> "PRIMARY";
            case 2 -> "UNIQUE";
            case 3 -> "INDEX";
            case 4 -> "FULLTEXT";
            case 5 -> "SPATIAL";
            default -> "INDEX";
        };
    }

    private Integer getVersionAdded(String opts) {
        return parseOption(opts, "version_added");
    }

    private Integer getVersionDropped(String opts) {
        return parseOption(opts, "version_dropped");
    }

    private Integer getPhysicalPos(String opts) {
        return parseOption(opts, "physical_pos");
    }

    /**
     * Reads "key=value" pairs separated by ";". For example, "physical_pos=3;version_added=2;"
     * with key "version_added" gives 2. The key must match exactly with no trimming, and the first
     * match wins. A non-numeric value returns null immediately instead of searching later pairs.
     */
    private Integer parseOption(String opts, String key) {
        if (opts == null || opts.isBlank()) return null;
        String[] parts = opts.split(";");
        for (String part : parts) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2 && kv[0].equals(key)) {
                try {
                    return Integer.parseInt(kv[1].trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Collation id 0 gives no charset, while collationName still passes 0 to CharsetUtil.
     */
    private String charsetName(int collationId) {
        if (collationId == 0) return null;
        return CharsetUtil.getCharsetFromCollation(collationId);
    }

    private String collationName(int collationId) {
        return CharsetUtil.getCollationName(collationId);
    }

    /**
     * Read after importAll; schemaCount and tableCount hold either store totals or counts from
     * this run, depending on the path taken.
     */
    public int getSchemaCount() { return schemaCount; }
    public int tableCount() { return tableCount; }
    public int indexCount() { return indexCount; }
}
