/*
 * Rebuilds table metadata from system-table pages that were extracted earlier. load reads the leaf
 * pages for index ids 1 to 4 from the page files recorded in the project database and parses them
 * into in-memory maps keyed by name, table id or index id. buildTables then joins those maps for
 * each table and inserts schema, table, column and index rows, with one commit at the end. The
 * maps and counters belong to the instance and keep accumulating across calls to load.
 */
package app.metadata;

import app.metadata.SysRecordParser.ColumnRecord;
import app.metadata.SysRecordParser.FieldRecord;
import app.metadata.SysRecordParser.IndexRecord;
import app.metadata.SysRecordParser.TableRecord;
import com.solsara.core.page.Page;
import com.solsara.core.util.Binary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 加载并解析 MySQL 5.x 系统表 (SYS_TABLES, SYS_COLUMNS, SYS_INDEXES, SYS_FIELDS)
 * 并将恢复的表/列/索引元数据保存
 */
public class SysTableLoader {
    
    private final ProjectDatabase store;
    private final Path outputDir;
    private final SysRecordParser parser;
    
    /**
     * Keyed by full name in first-seen order; a later record with the same name replaces the value
     * but keeps the original position.
     */
    private final Map<String, TableRecord> tables = new LinkedHashMap<>();
    private final Map<Long, List<ColumnRecord>> columnsByTableId = new HashMap<>();
    private final Map<Long, List<IndexRecord>> indexesByTableId = new HashMap<>();
    private final Map<Long, List<FieldRecord>> fieldsByIndexId = new HashMap<>();
    /**
     * Holds the distinct schema ids, so schemaCount counts a schema once even when several tables
     * share it.
     */
    private final Set<Long> schemaIds = new HashSet<>();
    
    private int schemaCount = 0;
    private int tableCount = 0;
    private int columnCount = 0;
    private int indexCount = 0;
    
    public SysTableLoader(ProjectDatabase store, Path outputDir) {
        this.store = store;
        this.outputDir = outputDir;
        this.parser = new SysRecordParser();
    }
    
    /**
     * 解析系统表页面并保存结果
     */
    public void load() throws IOException, SQLException {
        store.logInfo("开始解析 MySQL 5.x 系统表...");
        
        // Keys are index ids; a missing key means no usable pages, and each parse method accepts a
        // null list.
        Map<Long, List<byte[]>> sysPages = loadSystemPages();
        if (sysPages.isEmpty()) {
            store.logWarn("未找到系统表页面，请确保已扫描 ibdata1 文件");
            return;
        }
        
        store.logInfo("解析 SYS_TABLES...");
        // Ids 1 to 4 are SYS_TABLES, SYS_COLUMNS, SYS_INDEXES and SYS_FIELDS, matching the list in
        // loadSystemPages.
        parseTableRecords(sysPages.get(1L));
        store.logInfo("发现 " + tables.size() + " 张用户表");
        
        store.logInfo("解析 SYS_COLUMNS...");
        parseColumnRecords(sysPages.get(2L));
        
        store.logInfo("解析 SYS_INDEXES...");
        parseIndexRecords(sysPages.get(3L));
        
        store.logInfo("解析 SYS_FIELDS...");
        parseFieldRecords(sysPages.get(4L));
        
        store.logInfo("构建表结构...");
        // buildTables needs all four maps filled, and the commit after it makes every inserted row
        // part of one commit.
        buildTables();
        store.commit();
        
        store.logInfo(String.format("系统表解析完成: %d schemas, %d tables, %d columns, %d indexes",
            schemaCount, tableCount, columnCount, indexCount));
    }
    
    private Map<Long, List<byte[]>> loadSystemPages() throws IOException, SQLException {
        Map<Long, List<byte[]>> result = new HashMap<>();
        
        // SYS_TABLES, SYS_COLUMNS, SYS_INDEXES, SYS_FIELDS 的 index_id
        List<Long> sysIndexIds = List.of(1L, 2L, 3L, 4L);
        
        for (long indexId : sysIndexIds) {
            List<byte[]> pages = new ArrayList<>();
            java.util.Set<String> seenFiles = new java.util.HashSet<>();
            for (ExtractedPage page : store.listPagesByIndex(indexId)) {
                // A page explicitly marked as not included is skipped; null counts as included.
                if (page.included() != null && !page.included()) continue;
                // ibdata1 的 doublewrite 区有同一页的副本，它们写到同一个页文件
                if (page.filePath() != null && !seenFiles.add(page.filePath())) continue;
                byte[] content = null;
                if (page.filePath() != null) {
                    Path p = Path.of(page.filePath());
                    if (Files.exists(p)) {
                        content = Files.readAllBytes(p);
                    }
                }
                // A page with no file, a missing file, or content shorter than 16384 bytes is
                // skipped, so pages of a smaller size are never loaded.
                if (content == null || content.length < 16384) continue;
                
                // Only leaf pages are kept, since only they are walked for records in
                // splitPageRecords.
                Page pg = new Page(content, page.pageNo());
                if (pg.isLeaf()) {
                    pages.add(content);
                }
            }
            
            if (!pages.isEmpty()) {
                result.put(indexId, pages);
                store.logInfo("加载了 " + pages.size() + " 个 index_id=" + indexId + " 的页面");
            }
        }
        
        return result;
    }
    
    private void parseTableRecords(List<byte[]> pages) {
        if (pages == null) return;
        for (byte[] page : pages) {
            for (int rec : splitPageRecords(page)) {
                TableRecord table = parser.parseTableRecord(page, rec);
                // Names starting with SYS_ are dropped, so only user tables are built.
                if (table != null && !table.name().startsWith("SYS_")) {
                    tables.put(table.name(), table);
                }
            }
        }
    }
    
    private void parseColumnRecords(List<byte[]> pages) {
        if (pages == null) return;
        for (byte[] page : pages) {
            for (int rec : splitPageRecords(page)) {
                ColumnRecord col = parser.parseColumnRecord(page, rec);
                if (col != null) {
                    columnsByTableId.computeIfAbsent(col.tableId(), k -> new ArrayList<>()).add(col);
                }
            }
        }
    }
    
    private void parseIndexRecords(List<byte[]> pages) {
        if (pages == null) return;
        for (byte[] page : pages) {
            for (int rec : splitPageRecords(page)) {
                IndexRecord idx = parser.parseIndexRecord(page, rec);
                if (idx != null) {
                    indexesByTableId.computeIfAbsent(idx.tableId(), k -> new ArrayList<>()).add(idx);
                }
            }
        }
    }
    
    private void parseFieldRecords(List<byte[]> pages) {
        if (pages == null) return;
        for (byte[] page : pages) {
            for (int rec : splitPageRecords(page)) {
                FieldRecord fld = parser.parseFieldRecord(page, rec);
                if (fld != null) {
                    fieldsByIndexId.computeIfAbsent(fld.indexId(), k -> new ArrayList<>()).add(fld);
                }
            }
        }
    }
    
    /**
     * 按记录链表列出页内用户记录的起点（SYS_* 页为 REDUNDANT 格式：
     * infimum 在 101，supremum 在 116，next 为页内绝对偏移）。带删除标记的记录也在链表中。
     */
    private List<Integer> splitPageRecords(byte[] pageContent) {
        List<Integer> records = new ArrayList<>();
        // Null or too-short content gives an empty list rather than an exception.
        if (pageContent == null || pageContent.length < 112) {
            return records;
        }
        
        try {
            Page page = new Page(pageContent, 0);
            if (!page.isLeaf()) return records;
            
            int nRecs = page.nRecs();
            // The walk starts at the infimum at 101; each record's next offset is the two bytes
            // just before its origin, read big-endian.
            int current = 101;
            // The loop is bounded by nRecs+5 and capped at 500 steps, so a corrupt cycle cannot
            // run forever; e.g. nRecs=3 allows up to 8 steps.
            for (int i = 0; i < nRecs + 5 && i < 500; i++) {
                int next = Binary.u16be(pageContent, current - 2);
                // The walk stops at the supremum or any offset at or below 116, or at one reaching
                // the last 8 bytes of the page.
                if (next <= 116 || next >= pageContent.length - 8) break;
                records.add(next);
                current = next;
            }
        } catch (Exception e) {
            // ignore
        }
        return records;
    }
    
    private void buildTables() throws SQLException {
        // A failure in one table is logged and that table is skipped, so the remaining tables are
        // still built; an SQLException from logError itself still propagates.
        for (TableRecord table : tables.values()) {
            try {
                buildTable(table);
            } catch (Exception e) {
                store.logError("保存表 " + table.name() + " 失败: " + e.getMessage());
            }
        }
    }
    
    private void buildTable(TableRecord table) throws SQLException {
        String fullName = table.name();
        String tableName;
        String schemaName;
        
        // "db/table" splits into schema and table, e.g. "shop/orders" gives shop and orders; a
        // name without a slash goes under "unknown".
        if (fullName.contains("/")) {
            String[] parts = fullName.split("/");
            schemaName = parts[0];
            tableName = parts[parts.length - 1];
        } else {
            schemaName = "unknown";
            tableName = fullName;
        }
        
        long schemaId = store.findOrCreateSchema(schemaName, "sys_tables");
        if (schemaIds.add(schemaId)) schemaCount++;
        
        List<ColumnRecord> columns = columnsByTableId.get(table.tableId());
        List<IndexRecord> indexes = indexesByTableId.get(table.tableId());
        
        // A table with no parsed columns or indexes still gets DDL, built from empty lists.
        String ddl = SdiSerializer.buildCreateTable(table, columns != null ? columns : List.of(), indexes != null ? indexes : List.of(), fieldsByIndexId);
        
        ProjectTable projectTable = new ProjectTable(
            0L,
            store.projectId(),
            schemaId,
            tableName,
            table.tableId(),
            table.spaceId(),
            table.nCols(),
            SdiSerializer.rowFormatName(table.flags()),
            table.deleted(),
            "sys_tables",
            ddl,
            null,
            null, null
        );
        
        // Columns and indexes link to the id returned by insertTable, not to the table id from
        // SYS_TABLES. tableCount rises once this insert succeeds, even if a later column or index
        // insert fails.
        long tableId = store.insertTable(projectTable);
        tableCount++;
        
        if (columns != null) {
            // The list is sorted in place by POS, and ordinals are then assigned densely from 1,
            // e.g. positions 0, 1 and 3 get ordinals 1, 2 and 3; the original position is passed
            // as the last argument.
            columns.sort(Comparator.comparingInt(ColumnRecord::position));
            List<app.metadata.ColumnRecord> columnRecords = new ArrayList<>();
            int ordinal = 1;
            for (ColumnRecord col : columns) {
                app.metadata.ColumnRecord columnRecord = new app.metadata.ColumnRecord(
                    0L,
                    tableId,
                    ordinal++,
                    col.name(),
                    SysRecordParser.toSqlType(col.mtype(), col.prtype(), col.len()),
                    col.mtype(),
                    col.len(),
                    null,
                    null,
                    (col.prtype() & 0x100) == 0,
                    (col.prtype() & 0x200) != 0,  // unsigned if prtype & 0x200 != 0
                    false,
                    null,
                    null,
                    null,
                    false,
                    false,
                    null,
                    null,
                    col.position()
                );
                columnRecords.add(columnRecord);
                columnCount++;
            }
            store.insertColumns(columnRecords);
        }
        
        if (indexes != null) {
            for (IndexRecord idx : indexes) {
                // Bit 0 (PRIMARY) takes precedence over bit 1 (UNIQUE), e.g. flags 3 gives
                // PRIMARY, 2 gives UNIQUE and 0 gives INDEX.
                String idxType = (idx.flags() & 0x1) != 0 ? "PRIMARY" : 
                                ((idx.flags() & 0x2) != 0 ? "UNIQUE" : "INDEX");
                // An index with either bit set counts as unique, so every PRIMARY index is also
                // marked unique.
                boolean isUnique = (idx.flags() & 0x3) != 0;
                
                app.metadata.IndexRecord indexRecord = new app.metadata.IndexRecord(
                    0L,
                    tableId,
                    idx.name(),
                    idx.indexId(),
                    idxType,
                    idx.spaceId(),
                    idx.rootPage(),
                    idx.nFields(),
                    isUnique
                );
                store.insertIndex(indexRecord);
                indexCount++;
            }
        }
    }
    
    public int getSchemaCount() { return schemaCount; }
    public int tableCount() { return tableCount; }
    public int columnCount() { return columnCount; }
}
