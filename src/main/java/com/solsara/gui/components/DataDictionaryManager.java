/*
 * Reads a MySQL data-dictionary tablespace file, parses its SDI to get the record layouts of the
 * mysql.schemata, tables, columns, indexes and index_column_usage tables, and then scans their
 * rows to rebuild the structure of a user table from its schema and table name. The single shared
 * instance holds the file path, the five dictionary layouts, an id-to-schema-name map, an
 * id-to-(schema, table) map and a cache of built tables keyed by name. setMysqlIbd or
 * autoDetectMysqlIbd must succeed before getTableFromDataDictionary returns anything but null.
 * Each lookup reopens the file and rescans dictionary rows: once for columns, once for indexes,
 * and up to twice more for primary-key columns. clear resets all of this state together.
 */
package com.solsara.gui.components;

import com.solsara.core.page.Fsp;
import com.solsara.core.page.PageReader;
import com.solsara.core.recovery.DropRecovery;
import com.solsara.core.sdi.Sdi;
import com.solsara.core.sdi.SdiParser;
import com.solsara.core.table.Column;
import com.solsara.core.table.Table;
import com.solsara.core.table.TableFromSdi;
import com.solsara.gui.GuiConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据字典管理器
 * 
 * 负责从 MySQL 8.0 的 mysql.ibd 中读取表结构信息，
 * 并将 DD 类型转换为内部 Column 格式
 */
public class DataDictionaryManager {
    
    private static final DataDictionaryManager instance = new DataDictionaryManager();
    
    /** mysql.ibd 文件路径 */
    private Path mysqlIbdPath;
    
    /** 从 mysql.ibd 解析的 SDI */
    private Sdi sdi;
    
    /** DD 表对象（从 SDI 转换） */
    private Table schemataTable;
    private Table tablesTable;
    private Table columnsTable;
    private Table indexesTable;
    /**
     * Optional layout: it stays null when the SDI has no index_column_usage entry, and then
     * primary keys come only from the name, auto-increment and not-null heuristics in
     * loadPrimaryKeyColumns.
     */
    private Table indexColumnUsageTable;
    
    /** 表结构缓存 */
    private final Map<String, Table> tableCache = new ConcurrentHashMap<>();
    
    /** Schema ID → Schema Name 映射 */
    private final Map<Long, String> schemaNames = new ConcurrentHashMap<>();
    
    /** Table ID → (Schema Name, Table Name) 映射 */
    private final Map<Long, SchemaTable> schemaTables = new ConcurrentHashMap<>();
    
    /**
     * Value pair stored per table id; schema() and table() return the same fields as the generated
     * schemaName() and tableName() accessors.
     */
    record SchemaTable(String schemaName, String tableName) {
        public String schema() {
            return schemaName;
        }

        public String table() {
            return tableName;
        }
    }
    
    private DataDictionaryManager() {}
    
    public static DataDictionaryManager getInstance() {
        return instance;
    }
    
    /**
     * 设置 mysql.ibd 路径
     * 
     * @param mysqlIbdPath mysql.ibd 文件路径
     * @throws IOException 读取失败
     */
    public void setMysqlIbd(Path mysqlIbdPath) throws IOException {
        // A null or missing path does not keep the previous dictionary; it wipes all state through
        // clear(). The path is assigned before loadDictionary because that method reads it from
        // the field.
        if (mysqlIbdPath != null && Files.exists(mysqlIbdPath)) {
            System.err.println("DataDictionaryManager: Setting mysql.ibd: " + mysqlIbdPath);
            this.mysqlIbdPath = mysqlIbdPath;
            loadDictionary();
            System.err.println("DataDictionaryManager: Data dictionary loaded successfully");
        } else {
            System.err.println("DataDictionaryManager: Clearing - mysql.ibd path is null or doesn't exist");
            clear();
        }
    }
    
    /**
     * 根据数据目录自动检测 mysql.ibd
     * 
     * @param ibdFiles 数据目录下的所有ibd文件列表
     */
    public void autoDetectMysqlIbd(java.util.List<Path> ibdFiles) {
        // Null or empty input leaves the current dictionary untouched.
        if (ibdFiles == null || ibdFiles.isEmpty()) {
            return;
        }
        
        // 在数据目录中查找mysql.ibd
        for (Path file : ibdFiles) {
            // The name is lowercased before comparison, so "MySQL.ibd" also matches; a path with
            // no file-name part becomes "" and never matches.
            String fileName = file.getFileName() != null ? file.getFileName().toString().toLowerCase() : "";
            if ("mysql.ibd".equals(fileName)) {
                try {
                    // 自动设置 mysql.ibd
                    setMysqlIbd(file);
                    // Stops at the first match that loads without an exception; a failing match is
                    // ignored and the scan moves on to later entries.
                    return; // 找到后立即返回
                } catch (Exception e) {
                    // 忽略错误，继续查找
                }
            }
        }
        
        // 如果列表中没有找到，尝试在第一个文件所在目录中查找
        if (!ibdFiles.isEmpty()) {
            // Fallback when no entry loaded: look for mysql.ibd beside the first listed file. This
            // branch also runs when a listed mysql.ibd failed to load, so the same file may be
            // tried again.
            Path firstFile = ibdFiles.get(0);
            Path parentDir = firstFile.getParent();
            if (parentDir != null) {
                Path mysqlIbd = parentDir.resolve("mysql.ibd");
                if (Files.exists(mysqlIbd)) {
                    try {
                        setMysqlIbd(mysqlIbd);
                    } catch (Exception e) {
                        // 忽略错误
                    }
                }
            }
        }
    }
    
    /**
     * 从 mysql.ibd 的 SDI 中加载数据字典
     */
    private void loadDictionary() throws IOException {
        // Also returns early when clear() has already reset the path.
        if (mysqlIbdPath == null) {
            return;
        }
        // 换了 mysql.ibd，上一个文件的表结构缓存不再有效
        tableCache.clear();
        
        // The page size comes from the GUI configuration, so it must match the tablespace being
        // read or page parsing will be misaligned.
        int pageSize = GuiConfig.pageSize();
        
        // 读取 mysql.ibd 文件
        try (PageReader reader = PageReader.open(mysqlIbdPath, pageSize)) {
            // 读取 FSP Header
            Fsp fsp = Fsp.parse(reader.readPage(0));
            // The SDI root page number comes from the FSP header on page 0, or a default when the
            // header does not carry one.
            int sdiPageNo = fsp.getSdiPageNoOrDefault();
            
            // 解析 SDI
            try {
                // Three parsing strategies are tried in order: follow the SDI page chain from the
                // root, then scan every page for SDI, then read only the root page. If the last
                // one also throws, the exception leaves this method.
                sdi = SdiParser.parseSdiChain(reader, sdiPageNo);
            } catch (Exception e1) {
                try {
                    sdi = SdiParser.parseAllSdiPages(reader);
                } catch (Exception e2) {
                    sdi = SdiParser.parseSingleSdiPage(reader, sdiPageNo);
                }
            }
        }
        
        // An SDI with no tables resets the whole manager, including the path, so
        // isDataDictionaryLoaded() becomes false.
        if (sdi == null || sdi.tables().isEmpty()) {
            System.err.println("DataDictionaryManager: No SDI found in mysql.ibd");
            clear();
            return;
        }
        
        System.err.println("DataDictionaryManager: Found " + sdi.tables().size() + " tables in mysql.ibd SDI");
        
        // 过滤出 DD 表（mysql.*）
        Sdi schemataSdi = sdi.filterBySchemaAndTable("mysql", "schemata");
        Sdi tablesSdi = sdi.filterBySchemaAndTable("mysql", "tables");
        Sdi columnsSdi = sdi.filterBySchemaAndTable("mysql", "columns");
        Sdi indexesSdi = sdi.filterBySchemaAndTable("mysql", "indexes");
        Sdi indexColumnUsageSdi = sdi.filterBySchemaAndTable("mysql", "index_column_usage");
        
        System.err.println("DataDictionaryManager: schemata=" + schemataSdi.tables().size() + 
                ", tables=" + tablesSdi.tables().size() + 
                ", columns=" + columnsSdi.tables().size() + 
                ", indexes=" + indexesSdi.tables().size() + 
                ", index_column_usage=" + indexColumnUsageSdi.tables().size());
        
        // Only index_column_usage may be absent; missing schemata, tables, columns or indexes
        // entries clear everything.
        if (schemataSdi.tables().isEmpty() || tablesSdi.tables().isEmpty() || 
            columnsSdi.tables().isEmpty() || indexesSdi.tables().isEmpty()) {
            System.err.println("DataDictionaryManager: Missing required DD tables");
            clear();
            return;
        }
        
        // 转换为 Table 对象
        schemataTable = TableFromSdi.fromSdi(schemataSdi);
        tablesTable = TableFromSdi.fromSdi(tablesSdi);
        columnsTable = TableFromSdi.fromSdi(columnsSdi);
        indexesTable = TableFromSdi.fromSdi(indexesSdi);
        // Reset first so a layout from a previously loaded file cannot survive when the new SDI
        // lacks index_column_usage.
        indexColumnUsageTable = null;
        if (!indexColumnUsageSdi.tables().isEmpty()) {
            indexColumnUsageTable = TableFromSdi.fromSdi(indexColumnUsageSdi);
        }
        
        // 加载 Schema 和 Table 名称映射
        loadSchemaAndTableNames();
    }
    
    /**
     * 加载 Schema 和 Table 名称映射
     */
    private void loadSchemaAndTableNames() throws IOException {
        // Both name maps are emptied before the rescan, so ids from an earlier file do not mix
        // with the new ones.
        if (mysqlIbdPath == null || schemataTable == null || tablesTable == null) {
            return;
        }
        
        schemaNames.clear();
        schemaTables.clear();
        
        int pageSize = GuiConfig.pageSize();
        int schemataCount = 0;
        int tablesCount = 0;
        
        try (PageReader reader = PageReader.open(mysqlIbdPath, pageSize)) {
            // 读取 Schemata
            for (DropRecovery.Row row : DropRecovery.scanTableRows(reader, schemataTable, false)) {
                // Rows with a null id or a blank name are skipped; a repeated id overwrites the
                // earlier name.
                Long id = row.getLong("id");
                String name = row.getString("name");
                if (id != null && name != null && !name.isBlank()) {
                    schemaNames.put(id, name);
                    schemataCount++;
                }
            }
            System.err.println("DataDictionaryManager: Loaded " + schemataCount + " schemas");
            
            // 读取 Tables
            for (DropRecovery.Row row : DropRecovery.scanTableRows(reader, tablesTable, false)) {
                Long id = row.getLong("id");
                Long schemaId = row.getLong("schema_id");
                String name = row.getString("name");
                if (id != null && schemaId != null && name != null && !name.isBlank()) {
                    // Schemata must be scanned before tables: a table whose schema_id has no known
                    // schema name gets "" here and is dropped from the map.
                    String schemaName = schemaNames.getOrDefault(schemaId, "");
                    if (!schemaName.isBlank()) {
                        schemaTables.put(id, new SchemaTable(schemaName, name));
                        tablesCount++;
                    }
                }
            }
            System.err.println("DataDictionaryManager: Loaded " + tablesCount + " tables");
        }
    }
    
    /**
     * 从数据字典获取表结构
     * 
     * @param schemaName 数据库名
     * @param tableName 表名
     * @return Table 对象，如果找不到则返回 null
     */
    public Table getTableFromDataDictionary(String schemaName, String tableName) throws IOException {
        // Returns null rather than throwing when no dictionary is loaded.
        if (mysqlIbdPath == null || columnsTable == null || indexesTable == null) {
            System.err.println("DataDictionaryManager: Data dictionary not fully loaded");
            return null;
        }
        
        // Key example: ("shop", "Orders") gives "shop.Orders". The key is case-sensitive while the
        // lookup below ignores case, so "Shop.orders" and "shop.orders" are built and cached
        // separately. Null results are never cached, so every miss rescans.
        String cacheKey = schemaName + "." + tableName;
        if (tableCache.containsKey(cacheKey)) {
            System.err.println("DataDictionaryManager: Using cached table: " + cacheKey);
            return tableCache.get(cacheKey);
        }
        
        // 查找 table_id
        System.err.println("DataDictionaryManager: Looking for table: " + schemaName + "." + tableName);
        System.err.println("DataDictionaryManager: Known tables: " + schemaTables.size());
        
        Long tableId = null;
        // Linear search over all known tables with case-insensitive matching; the first match
        // wins, and ConcurrentHashMap iteration order is unspecified when two entries differ only
        // in case.
        for (Map.Entry<Long, SchemaTable> entry : schemaTables.entrySet()) {
            SchemaTable st = entry.getValue();
            if (st.schemaName.equalsIgnoreCase(schemaName) && st.tableName.equalsIgnoreCase(tableName)) {
                tableId = entry.getKey();
                System.err.println("DataDictionaryManager: Found table_id: " + tableId);
                break;
            }
        }
        
        if (tableId == null) {
            System.err.println("DataDictionaryManager: Table not found in data dictionary: " + schemaName + "." + tableName);
            return null;
        }
        
        // 获取表的列信息
        List<Column> columns = loadColumns(tableId);
        System.err.println("DataDictionaryManager: Loaded " + columns.size() + " columns for table_id " + tableId);
        // A table id whose columns are all filtered out (hidden or DB_ prefixed) is treated as not
        // found, and nothing is cached.
        if (columns.isEmpty()) {
            System.err.println("DataDictionaryManager: No columns found for table_id " + tableId);
            return null;
        }
        
        // 创建 Table 对象
        Table table = new Table();
        // The names are stored as the caller spelled them, not as the dictionary spells them.
        table.schemaName = schemaName;
        table.tableName = tableName;
        table.columns.addAll(columns);
        // The engine is fixed; the dictionary row is not consulted for it.
        table.engine = "InnoDB"; // 默认
        
        // 获取主键信息
        List<Column> primaryKey = loadPrimaryKeyColumns(tableId, columns);
        // An empty primary key still produces a table; only the log line differs.
        if (!primaryKey.isEmpty()) {
            table.primaryKeyColumns.addAll(primaryKey);
            System.err.println("DataDictionaryManager: Loaded " + primaryKey.size() + " primary key columns");
        } else {
            System.err.println("DataDictionaryManager: No primary key found for table_id " + tableId);
        }
        
        // 缓存结果
        tableCache.put(cacheKey, table);
        
        return table;
    }
    
    /**
     * 加载表的列信息
     */
    private List<Column> loadColumns(Long tableId) throws IOException {
        // The list is always non-null; it is empty when no dictionary is loaded.
        List<Column> columns = new ArrayList<>();
        
        if (mysqlIbdPath == null || columnsTable == null) {
            return columns;
        }
        
        int pageSize = GuiConfig.pageSize();
        int totalRows = 0;
        int matchedRows = 0;
        
        try (PageReader reader = PageReader.open(mysqlIbdPath, pageSize)) {
            for (DropRecovery.Row row : DropRecovery.scanTableRows(reader, columnsTable, false)) {
                totalRows++;
                Long rowTableId = row.getLong("table_id");
                // mysql.columns holds every table's columns, so each call scans the whole table
                // and keeps only the rows whose table_id equals the requested id.
                if (rowTableId == null || !rowTableId.equals(tableId)) {
                    continue;
                }
                matchedRows++;
                
                Long ordinalPosition = row.getLong("ordinal_position");
                String columnName = row.getString("name");
                // The type is read raw because it is an enum text such as 'MYSQL_TYPE_LONG', which
                // toTypeCode normalizes.
                String typeText = row.getRaw("type");
                Long charLength = row.getLong("char_length");
                Long numericPrecision = row.getLong("numeric_precision");
                Long numericScale = row.getLong("numeric_scale");
                Long datetimePrecision = row.getLong("datetime_precision");
                Long isNullable = row.getLong("is_nullable");
                Long isUnsigned = row.getLong("is_unsigned");
                Long isAutoIncrement = row.getLong("is_auto_increment");
                String defaultValue = row.getString("default_value");
                Long collationId = row.getLong("collation_id");
                Long isVirtual = row.getLong("is_virtual");
                
                // 跳过隐藏列
                Long hidden = row.getLong("hidden");
                // Rows whose hidden value is 2 or 3 are dropped; a null hidden value or any other
                // value keeps the column.
                if (hidden != null && (hidden == 2 || hidden == 3)) {
                    continue;
                }
                
                // 跳过 DB_* 系统列
                if (columnName != null && columnName.startsWith("DB_")) {
                    // The prefix test is case-sensitive, and any column whose name starts with DB_
                    // is omitted, whatever its hidden value.
                    continue;
                }
                
                // 转换 DD 类型到内部类型
                int columnType = toTypeCode(typeText);
                // Unrecognized or null type text becomes code 16, which buildColumnType renders as
                // "varchar".
                if (columnType == 0) {
                    System.err.println("DataDictionaryManager: Unknown DD type (from enum): " + typeText);
                    columnType = 16; // 默认 varchar
                }
                
                // 创建 Column
                int pos = ordinalPosition != null ? ordinalPosition.intValue() : columns.size();
                Column column = new Column(pos, columnName != null ? columnName : "", columnType);
                
                // 设置长度
                column.length = charLength != null ? charLength.intValue() : 0;
                
                // TIMESTAMP、DATETIME、TIME这些类型使用datetime_precision作为numericPrecision
                if (datetimePrecision != null && datetimePrecision > 0 && 
                    (columnType == 8 || columnType == 12 || columnType == 13 || 
                     columnType == 18 || columnType == 19 || columnType == 20)) {
                    // For the time-family codes the fractional-seconds precision wins when it is
                    // positive. Example: DATETIME2 with datetime_precision 3 gives precision 3 and
                    // a type string "datetime(3)"; with datetime_precision 0 the numeric precision
                    // is used instead.
                    column.precision = datetimePrecision.intValue();
                } else {
                    column.precision = numericPrecision != null ? numericPrecision.intValue() : 0;
                }
                
                // Missing numeric fields become 0, which buildColumnType treats as "no length or
                // precision".
                column.scale = numericScale != null ? numericScale.intValue() : 0;
                // isUnsigned 非 0 表示无符号
                column.unsigned = (isUnsigned != null && isUnsigned != 0);
                
                // 设置其他属性
                column.nullable = (isNullable != null && isNullable != 0);
                // The dictionary flags are numbers; any non-zero value counts as true and null
                // counts as false.
                column.autoIncrement = (isAutoIncrement != null && isAutoIncrement != 0);
                column.virtual = (isVirtual != null && isVirtual != 0);
                column.defaultValue = defaultValue;
                column.collationId = (collationId != null ? collationId.intValue() : 0);
                // The charset is derived from the collation id and receives 0 when the row has no
                // collation.
                column.charset = com.solsara.core.table.CharsetUtil.getCharsetFromCollation(column.collationId);
                
                // 构建 type 字符串（如 "bigint unsigned"）
                column.typeDefinition = buildColumnType(columnType, column.length, column.precision, column.scale, column.unsigned);
                
                // 初始化列
                column.initByType();
                // Both calls run only after type, length, precision, scale and flags have been set
                // on the column.
                column.calcSize(); // 计算大小
                
                columns.add(column);
            }
        }
        
        System.err.println("DataDictionaryManager: Scanned " + totalRows + " rows from mysql.columns, " + 
                matchedRows + " matched table_id " + tableId);
        
        // 按 ordinal_position 排序
        columns.sort(Comparator.comparingInt(c -> c.ordinalPosition));
        
        // The list is ordered by ordinal position; List.sort is stable, so equal positions keep
        // the order of the scan.
        return columns;
    }
    
    /**
     * 加载主键列
     */
    private List<Column> loadPrimaryKeyColumns(Long tableId, List<Column> allColumns) throws IOException {
        List<Column> primaryKey = new ArrayList<>();
        
        // Without an indexes layout the result is empty and the heuristic fallbacks are not tried.
        if (mysqlIbdPath == null || indexesTable == null) {
            return primaryKey;
        }
        
        int pageSize = GuiConfig.pageSize();
        
        // 从 indexes 表找到主键索引的 id
        Long primaryKeyIndexId = null;
        try (PageReader reader = PageReader.open(mysqlIbdPath, pageSize)) {
            // Scans every row of mysql.indexes and stops at the first primary index belonging to
            // this table.
            for (DropRecovery.Row row : DropRecovery.scanTableRows(reader, indexesTable, false)) {
                Long rowTableId = row.getLong("table_id");
                if (rowTableId == null || !rowTableId.equals(tableId)) {
                    continue;
                }
                
                String indexType = row.getRaw("type");
                Long indexId = row.getLong("id");
                String indexName = row.getString("name");
                
                // type 是 enum: PRIMARY, UNIQUE, MULTIPLE, FULLTEXT, SPATIAL, ...
                boolean isPrimary = false;
                if (indexType != null) {
                    // Quotes and spaces are stripped and the text is uppercased, so "'primary'"
                    // becomes PRIMARY; the numeric form "1" is accepted as well.
                    String t = indexType.replace("'", "").trim().toUpperCase();
                    if ("PRIMARY".equals(t) || "1".equals(t)) {
                        isPrimary = true;
                    }
                }
                // 也看 name
                if (!isPrimary && "PRIMARY".equalsIgnoreCase(indexName)) {
                    // The index name is a second test, so an index named PRIMARY counts even if
                    // its type text does not match.
                    isPrimary = true;
                }
                
                if (isPrimary && indexId != null) {
                    primaryKeyIndexId = indexId;
                    System.err.println("DataDictionaryManager: Found PRIMARY index_id=" + indexId + " for table_id=" + tableId);
                    break;
                }
            }
        }
        
        // When no primary index row exists, the method returns an empty list and the heuristic
        // fallbacks below are never reached.
        if (primaryKeyIndexId == null) {
            System.err.println("DataDictionaryManager: No PRIMARY index found for table_id=" + tableId);
            return primaryKey;
        }
        
        // 从 index_column_usage 获取主键列
        if (indexColumnUsageTable != null && indexColumnUsageTable.primaryKeyColumns != null && !indexColumnUsageTable.primaryKeyColumns.isEmpty()) {
            // Key columns are read only when the index_column_usage layout itself has primary-key
            // columns; otherwise the code goes straight to the fallbacks.
            List<Long> pkColIds = new ArrayList<>();
            
            try (PageReader reader = PageReader.open(mysqlIbdPath, pageSize)) {
                for (DropRecovery.Row row : DropRecovery.scanTableRows(reader, indexColumnUsageTable, false)) {
                    Long indexId = row.getLong("index_id");
                    // Usage rows for every index are scanned; only those of the primary index
                    // found above are kept.
                    if (indexId == null || !indexId.equals(primaryKeyIndexId)) {
                        continue;
                    }
                    
                    Long colId = row.getLong("column_id");
                    Long order = row.getLong("ordinal_position");
                    // 主键索引也列出其余各列，hidden 非 0 的不是键列
                    Long hidden = row.getLong("hidden");
                    // Rows with a null column_id or a non-zero hidden value are skipped; pkColIds
                    // keeps scan order, and ordinal_position is read only for the log line.
                    if (colId == null || (hidden != null && hidden != 0)) {
                        continue;
                    }
                    pkColIds.add(colId);
                    System.err.println("DataDictionaryManager: PK column_id=" + colId + " at ordinal=" + order);
                }
            } catch (Exception e) {
                // A read failure is logged and swallowed; ids collected before the failure are
                // still used, and an empty list leads to the fallbacks.
                System.err.println("DataDictionaryManager: Failed to read index_column_usage: " + e.getMessage());
            }
            
            // 用 column_id（mysql.columns.id，全局列 id）映射到 Column 对象
            if (!pkColIds.isEmpty()) {
                // 创建一个 id→Column 的 map：从本表的 mysql.columns 行取 id，按列名对应加载的columns
                Map<String, Column> byName = new HashMap<>();
                // Columns are matched by exact name; the global column ids below are keyed through
                // this map.
                for (Column c : allColumns) {
                    byName.put(c.name, c);
                }
                Map<Long, Column> columnMap = new HashMap<>();
                try (PageReader reader = PageReader.open(mysqlIbdPath, pageSize)) {
                    // Second full scan of mysql.columns to map each global column id of this table
                    // to the Column already built, matching on name and table_id.
                    for (DropRecovery.Row row : DropRecovery.scanTableRows(reader, columnsTable, false)) {
                        Long id = row.getLong("id");
                        Column c = byName.get(row.getString("name"));
                        // tableId.equals(...) is called on the known non-null id, so a row with a
                        // null table_id is simply rejected.
                        if (id != null && c != null && tableId.equals(row.getLong("table_id"))) {
                            columnMap.put(id, c);
                        }
                    }
                }
                
                // Key order follows pkColIds; ids with no matching column, such as hidden or DB_
                // columns filtered out earlier, are skipped.
                for (Long colId : pkColIds) {
                    Column col = columnMap.get(colId);
                    if (col != null) {
                        // The flag is set on the same Column objects that the caller adds to
                        // table.columns, so the change is visible there too.
                        col.primaryKey = true;
                        primaryKey.add(col);
                    }
                }
            }
        }
        
        // 备用：如果没有从 index_column_usage 拿到主键
        if (primaryKey.isEmpty()) {
            // Fallback order: a column named "id" in any case, then the first auto-increment
            // column, then the first non-nullable column; each step runs only when the previous
            // one found nothing, and at most one column is chosen.
            System.err.println("DataDictionaryManager: Using fallback PK detection for table_id=" + tableId);
            // 尝试名为 "id" 的列
            for (Column col : allColumns) {
                // Columns are in ordinal order here, so the first "id" by position wins.
                if ("id".equalsIgnoreCase(col.name)) {
                    col.primaryKey = true;
                    primaryKey.add(col);
                    System.err.println("DataDictionaryManager: Fallback: using 'id' column as PK");
                    break;
                }
            }
            
            // 或者 auto_increment 列
            if (primaryKey.isEmpty()) {
                for (Column col : allColumns) {
                    if (col.autoIncrement) {
                        col.primaryKey = true;
                        primaryKey.add(col);
                        System.err.println("DataDictionaryManager: Fallback: using auto_increment column '" + col.name + "' as PK");
                        break;
                    }
                }
            }
            
            // 或者第一个 not null 列
            if (primaryKey.isEmpty()) {
                for (Column col : allColumns) {
                    // Because nullable was derived as non-zero is_nullable, a column with a null
                    // is_nullable counts as not-null and can be picked here.
                    if (!col.nullable) {
                        col.primaryKey = true;
                        primaryKey.add(col);
                        System.err.println("DataDictionaryManager: Fallback: using first non-nullable column '" + col.name + "' as PK");
                        break;
                    }
                }
            }
        }
        
        return primaryKey;
    }
    
    /**
     * 将 MySQL 8.0 数据字典中的 MYSQL_TYPE_* 枚举值转换为内部类型码
     */
    private int toTypeCode(String dd) {
        // Null yields 0, which the caller replaces with the default code.
        if (dd == null) return 0;
        // Normalization example: "'mysql_type_long'" becomes MYSQL_TYPE_LONG and maps to 4.
        String s = dd.replace("'", "").trim().toUpperCase();
        switch (s) {
            case "MYSQL_TYPE_DECIMAL":     return 1;
            case "MYSQL_TYPE_TINY":        return 2;
            case "MYSQL_TYPE_SHORT":       return 3;
            case "MYSQL_TYPE_LONG":        return 4;
            case "MYSQL_TYPE_FLOAT":       return 5;
            case "MYSQL_TYPE_DOUBLE":      return 6;
            case "MYSQL_TYPE_NULL":        return 7;
            case "MYSQL_TYPE_TIMESTAMP":   return 8;
            case "MYSQL_TYPE_LONGLONG":    return 9;
            case "MYSQL_TYPE_INT24":       return 10;
            case "MYSQL_TYPE_DATE":        return 11;
            case "MYSQL_TYPE_TIME":        return 12;
            case "MYSQL_TYPE_DATETIME":    return 13;
            case "MYSQL_TYPE_YEAR":        return 14;
            case "MYSQL_TYPE_NEWDATE":     return 15;
            case "MYSQL_TYPE_VARCHAR":     return 16;
            case "MYSQL_TYPE_BIT":         return 17;
            case "MYSQL_TYPE_TIMESTAMP2":  return 18;
            case "MYSQL_TYPE_DATETIME2":   return 19;
            case "MYSQL_TYPE_TIME2":       return 20;
            case "MYSQL_TYPE_NEWDECIMAL":  return 21;
            case "MYSQL_TYPE_ENUM":        return 22;
            case "MYSQL_TYPE_SET":         return 23;
            case "MYSQL_TYPE_TINY_BLOB":   return 24;
            case "MYSQL_TYPE_MEDIUM_BLOB": return 25;
            case "MYSQL_TYPE_LONG_BLOB":   return 26;
            case "MYSQL_TYPE_BLOB":        return 27;
            case "MYSQL_TYPE_VAR_STRING":  return 28; // varchar
            case "MYSQL_TYPE_STRING":      return 29; // char
            case "MYSQL_TYPE_GEOMETRY":    return 30;
            case "MYSQL_TYPE_JSON":        return 31;
            // Any other text, including an empty string, returns 0.
            default:                       return 0;
        }
    }
    
    /**
     * 构建列类型字符串
     */
    private String buildColumnType(int typeCode, int length, int precision, int scale, boolean unsigned) {
        String baseType;
        // Several dictionary codes share a base name, such as 1 and 21 for decimal or 8 and 18 for
        // timestamp.
        switch (typeCode) {
            case 1: case 21: baseType = "decimal"; break;
            case 2: baseType = "tinyint"; break;
            case 3: baseType = "smallint"; break;
            case 4: baseType = "int"; break;
            case 5: baseType = "float"; break;
            case 6: baseType = "double"; break;
            case 8: case 18: baseType = "timestamp"; break;
            case 9: baseType = "bigint"; break;
            case 10: baseType = "mediumint"; break;
            case 11: case 15: baseType = "date"; break;
            case 12: case 20: baseType = "time"; break;
            case 13: case 19: baseType = "datetime"; break;
            case 14: baseType = "year"; break;
            case 16: case 28: baseType = "varchar"; break;
            case 17: baseType = "bit"; break;
            case 22: baseType = "enum"; break;
            case 23: baseType = "set"; break;
            case 24: baseType = "tinyblob"; break;
            case 25: baseType = "mediumblob"; break;
            case 26: baseType = "longblob"; break;
            case 27: baseType = "blob"; break;
            case 29: baseType = "char"; break;
            case 30: baseType = "geometry"; break;
            case 31: baseType = "json"; break;
            // Codes with no case here, such as 0 and 7, render as "varchar".
            default: baseType = "varchar"; break;
        }
        
        StringBuilder sb = new StringBuilder(baseType);
        
        // 添加长度/精度
        if (length > 0 && (typeCode == 16 || typeCode == 28 || typeCode == 29)) {
            // varchar, char
            sb.append("(").append(length).append(")");
        } else if (precision > 0) {
            // Length takes precedence for the string codes 16, 28 and 29: 16 with length 255 gives
            // "varchar(255)". A string type with length 0 gets no suffix, since the precision
            // branch covers only decimal and time types.
            if (typeCode == 1 || typeCode == 21) {
                // decimal
                sb.append("(").append(precision);
                // Example: code 21 with precision 10 and scale 2 gives "decimal(10,2)"; with scale
                // 0 it gives "decimal(10)".
                if (scale > 0) {
                    sb.append(",").append(scale);
                }
                sb.append(")");
            } else if (typeCode == 8 || typeCode == 12 || typeCode == 13 || typeCode == 18 || typeCode == 19 || typeCode == 20) {
                // timestamp, time, datetime
                sb.append("(").append(precision).append(")");
            }
        }
        
        // 添加 unsigned 修饰符
        if (unsigned && (typeCode == 2 || typeCode == 3 || typeCode == 4 || typeCode == 9 || typeCode == 10)) {
            // Only the integer codes 2, 3, 4, 9 and 10 take the modifier, so code 9 gives "bigint
            // unsigned", while an unsigned flag on float, double or decimal is dropped from the
            // text.
            sb.append(" unsigned");
        }
        
        return sb.toString();
    }
    
    /**
     * 检查是否已加载数据字典
     */
    public boolean isDataDictionaryLoaded() {
        // loadDictionary sets columnsTable and indexesTable together or clears both, so checking
        // columnsTable also covers what getTableFromDataDictionary requires.
        return mysqlIbdPath != null && columnsTable != null;
    }
    
    /**
     * 清理资源
     */
    public void clear() {
        // Resetting the path makes every later lookup return null until a new file is set.
        mysqlIbdPath = null;
        sdi = null;
        schemataTable = null;
        tablesTable = null;
        columnsTable = null;
        indexesTable = null;
        indexColumnUsageTable = null;
        tableCache.clear();
        schemaNames.clear();
        schemaTables.clear();
    }
}
