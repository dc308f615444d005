/*
 * Keeps one SQLite file per project and reads and writes its settings, scan sources, extracted
 * pages, parsed schemas, tables, columns, indexes, non-table DDL objects and log lines. Instances
 * come only from create or open. Both go through connect, which turns auto-commit off, so every
 * write joins a pending transaction that the caller ends with commit(), and the connection with
 * close(). Public methods share the helpers bind, update, insert, count and orNull, which map Java
 * values to statement parameters and map SQL NULL back to null. Columns and indexes have no
 * project column and reach their project through the tables row.
 */
package app.metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * 项目库 —— 每个恢复项目一个 SQLite 文件：./projects/project_&lt;id&gt;.db
 *
 * 保存项目设置、扫描源、提取的页面、以及解析出的库/表/列/索引/非表 DDL。
 * 连接不自动提交，写入后由调用方 commit()。
 */
public final class ProjectDatabase implements AutoCloseable {

    /**
     * Mirrors every logInfo, logWarn and logError message before the same text is stored in the
     * logs table.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ProjectDatabase.class);

    /** 项目目录，默认 ./projects；可用系统属性 dbrecoverj.projects.dir 改到别处（测试用） */
    static final String PROJECTS_DIR_PROPERTY = "dbrecoverj.projects.dir";

    /**
     * Used with matches(), so the whole file name must fit. "project_7.db" yields 7, while
     * "project_7.db.bak" is ignored.
     */
    private static final Pattern FILE_NAME = Pattern.compile("project_(\\d+)\\.db");

    /**
     * Every statement uses IF NOT EXISTS, so running the set again against an existing file leaves
     * existing tables and data alone. Only create runs them; open expects a file create already
     * set up.
     */
    private static final String[] SCHEMA_DDL = {
        """
        CREATE TABLE IF NOT EXISTS projects (
            id INTEGER PRIMARY KEY, name TEXT, mysql_version TEXT, page_size INTEGER, source_type TEXT,
            status TEXT, pages_dir TEXT, created_at TEXT, updated_at TEXT)""",
        """
        CREATE TABLE IF NOT EXISTS scan_sources (
            id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, path TEXT, size INTEGER, source_type TEXT,
            status TEXT, page_count INTEGER, bytes_scanned INTEGER, error_message TEXT, scanned_at TEXT)""",
        """
        CREATE TABLE IF NOT EXISTS schemas (
            id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, name TEXT, source_type TEXT,
            deleted INTEGER DEFAULT 0, created_at TEXT, UNIQUE(project_id, name))""",
        """
        CREATE TABLE IF NOT EXISTS tables (
            id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, schema_id INTEGER, name TEXT,
            internal_table_id INTEGER, space_id INTEGER, column_count INTEGER, row_format TEXT,
            deleted INTEGER DEFAULT 0, source_type TEXT, ddl TEXT, recoverable_rows INTEGER,
            deleted_rows INTEGER, created_at TEXT)""",
        "CREATE INDEX IF NOT EXISTS idx_tables_schema ON tables(schema_id, name)",
        """
        CREATE TABLE IF NOT EXISTS columns (
            id INTEGER PRIMARY KEY AUTOINCREMENT, table_id INTEGER, ordinal_position INTEGER, name TEXT,
            data_type TEXT, type_code INTEGER, length INTEGER, numeric_precision INTEGER, numeric_scale INTEGER,
            nullable INTEGER, is_unsigned INTEGER, auto_increment INTEGER, default_value TEXT, charset TEXT,
            collation TEXT, is_virtual INTEGER, hidden INTEGER, version_added INTEGER, version_dropped INTEGER,
            physical_pos INTEGER)""",
        "CREATE INDEX IF NOT EXISTS idx_columns_table ON columns(table_id)",
        """
        CREATE TABLE IF NOT EXISTS indexes (
            id INTEGER PRIMARY KEY AUTOINCREMENT, table_id INTEGER, name TEXT, index_id INTEGER, index_type TEXT,
            space_id INTEGER, root_page INTEGER, field_count INTEGER, is_unique INTEGER)""",
        """
        CREATE TABLE IF NOT EXISTS extracted_pages (
            id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, source_id INTEGER, page_no INTEGER,
            page_type INTEGER, space_id INTEGER, index_id INTEGER, file_path TEXT, level INTEGER,
            record_count INTEGER, free_space INTEGER, checksum INTEGER, included INTEGER)""",
        "CREATE INDEX IF NOT EXISTS idx_pages_index ON extracted_pages(index_id)",
        "CREATE INDEX IF NOT EXISTS idx_pages_type ON extracted_pages(page_type)",
        """
        CREATE TABLE IF NOT EXISTS extra_ddls (
            id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, schema_id INTEGER, name TEXT,
            object_type TEXT, ddl TEXT, deleted INTEGER DEFAULT 0, source TEXT, created_at TEXT)""",
        "CREATE INDEX IF NOT EXISTS idx_extra_ddls_schema ON extra_ddls(schema_id)",
        "CREATE INDEX IF NOT EXISTS idx_extra_ddls_source ON extra_ddls(source)",
        """
        CREATE TABLE IF NOT EXISTS logs (
            id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, level TEXT, message TEXT, created_at TEXT)"""
    };

    /**
     * Single connection for the lifetime of this object. Because auto-commit is off, every write
     * method here adds to the same uncommitted transaction.
     */
    private final Connection conn;
    private final long projectId;

    /**
     * Private so that every instance comes with a connected, non-auto-commit connection from
     * create or open.
     */
    private ProjectDatabase(Connection conn, long projectId) {
        this.conn = conn;
        this.projectId = projectId;
    }

    // ---------------------------------------------------------------- 打开 / 创建 / 列出

    static Path projectsDir() {
        // The property is read on every call, so changing it affects every later create, open and
        // listProjects.
        return Path.of(System.getProperty(PROJECTS_DIR_PROPERTY, "./projects"));
    }

    static Path projectFile(long projectId) {
        // For example, id 12 resolves to project_12.db inside the projects directory.
        return projectsDir().resolve("project_" + projectId + ".db");
    }

    private static Connection connect(Path file) throws SQLException {
        // SQLite creates the file when it does not exist, which is why open checks for the file
        // before calling this.
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
        // The busy timeout is in milliseconds: the connection waits up to ten seconds on a locked
        // database before a statement fails.
        try (Statement st = c.createStatement()) {
            // 向导写入时 GUI 会同时打开读连接
            st.execute("PRAGMA busy_timeout = 10000");
        }
        c.setAutoCommit(false);
        return c;
    }

    /** 新建项目：id 取已有 project_&lt;n&gt;.db 的最大 n + 1 */
    public static ProjectDatabase create(String name) throws IOException, SQLException {
        Path dir = projectsDir();
        Files.createDirectories(dir);
        // The new id is one more than the largest existing number, never less than 1. Files 1 and
        // 3 give 4, no files give 1, and gaps are not reused.
        long id = 1;
        for (long existing : existingIds(dir)) {
            id = Math.max(id, existing + 1);
        }
        Connection c = connect(projectFile(id));
        try (Statement st = c.createStatement()) {
            // Builds every table and index in the new file.
            for (String ddl : SCHEMA_DDL) st.execute(ddl);
        }
        String now = now();
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO projects(id, name, status, created_at, updated_at) VALUES (?, ?, 'created', ?, ?)")) {
            ps.setLong(1, id);
            ps.setString(2, name);
            ps.setString(3, now);
            ps.setString(4, now);
            ps.executeUpdate();
        }
        // Committed here so the new project row is stored even if the caller never commits. The
        // returned instance keeps the connection open and must be closed.
        c.commit();
        return new ProjectDatabase(c, id);
    }

    /** 打开已有项目；文件不存在时报错，不新建空库 */
    public static ProjectDatabase open(long projectId) throws SQLException {
        Path file = projectFile(projectId);
        // Prevents connect from silently creating an empty database for an unknown id.
        if (!Files.isRegularFile(file)) {
            throw new SQLException("项目文件不存在: " + file);
        }
        return new ProjectDatabase(connect(file), projectId);
    }

    /** 列出 ./projects 下所有项目（按 id 排序） */
    public static List<ProjectInfo> listProjects() throws IOException {
        List<ProjectInfo> result = new ArrayList<>();
        Path dir = projectsDir();
        // A missing directory gives an empty list and is not created.
        if (!Files.isDirectory(dir)) return result;
        for (long id : existingIds(dir)) {
            // Each project file is opened and closed in turn. Files without their own project row
            // are skipped, and the first SQLException stops the whole listing as an IOException
            // naming the file.
            try (ProjectDatabase db = open(id)) {
                ProjectInfo info = db.findProject();
                if (info != null) result.add(info);
            } catch (SQLException e) {
                throw new IOException("读取项目文件失败: " + projectFile(id) + " - " + e.getMessage(), e);
            }
        }
        return result;
    }

    private static List<Long> existingIds(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Returns matching ids in ascending order. Any other file in the directory is ignored.
            return files.map(p -> FILE_NAME.matcher(p.getFileName().toString()))
                    .filter(Matcher::matches)
                    .map(m -> Long.parseLong(m.group(1)))
                    .sorted()
                    .toList();
        }
    }

    public long projectId() {
        return projectId;
    }

    /**
     * Statements run through this connection belong to the same pending transaction as this
     * object's own writes.
     */
    public Connection connection() {
        return conn;
    }

    /**
     * Makes every write since the last commit durable, including log rows.
     */
    public void commit() throws SQLException {
        conn.commit();
    }

    @Override
    public void close() throws SQLException {
        conn.close();
    }

    // ---------------------------------------------------------------- 项目

    public ProjectInfo findProject() throws SQLException {
        // Returns null when the file lacks the row for its own id. The last ProjectInfo component
        // is always null here.
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM projects WHERE id = ?")) {
            ps.setLong(1, projectId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                // getInt reads SQL NULL as 0, so a project whose settings were never saved reports
                // page size 0.
                return new ProjectInfo(rs.getLong("id"), rs.getString("name"),
                        time(rs.getString("created_at")), time(rs.getString("updated_at")),
                        rs.getString("mysql_version"), rs.getInt("page_size"), rs.getString("source_type"),
                        rs.getString("status"), rs.getString("pages_dir"), null);
            }
        }
    }

    /**
     * Like every setter here, it refreshes updated_at and stays uncommitted until commit().
     */
    public void saveSettings(String mysqlVersion, int pageSize, String sourceType) throws SQLException {
        update("UPDATE projects SET mysql_version = ?, page_size = ?, source_type = ?, updated_at = ? WHERE id = ?",
                mysqlVersion, pageSize, sourceType, now(), projectId);
    }

    public void setPagesDir(String pagesDir) throws SQLException {
        update("UPDATE projects SET pages_dir = ?, updated_at = ? WHERE id = ?", pagesDir, now(), projectId);
    }

    public void setStatus(String status) throws SQLException {
        update("UPDATE projects SET status = ?, updated_at = ? WHERE id = ?", status, now(), projectId);
    }

    /** 各类对象的数量：schemas、tables、columns、indexes、pages */
    public Map<String, Long> getStatistics() throws SQLException {
        // Insertion order is kept, so callers iterate schemas, tables, columns, indexes and pages
        // in that order.
        Map<String, Long> stats = new LinkedHashMap<>();
        stats.put("schemas", count("SELECT COUNT(*) FROM schemas WHERE project_id = ?", projectId));
        stats.put("tables", count("SELECT COUNT(*) FROM tables WHERE project_id = ?", projectId));
        // Columns and indexes are counted through a join with tables because only tables carry
        // project_id.
        stats.put("columns", count("SELECT COUNT(*) FROM columns c JOIN tables t ON c.table_id = t.id WHERE t.project_id = ?", projectId));
        stats.put("indexes", count("SELECT COUNT(*) FROM indexes i JOIN tables t ON i.table_id = t.id WHERE t.project_id = ?", projectId));
        stats.put("pages", count("SELECT COUNT(*) FROM extracted_pages WHERE project_id = ?", projectId));
        return stats;
    }

    // ---------------------------------------------------------------- 扫描源

    public long addSource(ScanSource s) throws SQLException {
        // The record's own id and project id are not used: the row gets this project's id and a
        // new generated id, which is returned. scannedAt is stored as ISO text.
        return insert("INSERT INTO scan_sources(project_id, path, size, source_type, status, page_count, bytes_scanned,"
                        + " error_message, scanned_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                projectId, s.path(), s.size(), s.sourceType(), s.status(), s.pageCount(), s.bytesScanned(),
                s.errorMessage(), s.scannedAt() == null ? null : s.scannedAt().toString());
    }

    /**
     * Same result as listScanSources: every source of this project in insertion order.
     */
    public List<ScanSource> sources() throws SQLException {
        return listScanSources();
    }

    public List<ScanSource> listScanSources() throws SQLException {
        List<ScanSource> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM scan_sources WHERE project_id = ? ORDER BY id")) {
            ps.setLong(1, projectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Null page_count or size come back as 0, and an empty scanned_at comes back
                    // as null through time().
                    list.add(new ScanSource(rs.getLong("id"), rs.getLong("project_id"), rs.getString("path"),
                            rs.getLong("size"), rs.getString("source_type"), rs.getString("status"),
                            rs.getInt("page_count"), rs.getLong("bytes_scanned"), rs.getString("error_message"),
                            time(rs.getString("scanned_at"))));
                }
            }
        }
        return list;
    }

    /**
     * A null errorMsg is bound as SQL NULL and clears any earlier message.
     */
    public void updateSourceStatus(long sourceId, String status, String errorMsg) throws SQLException {
        update("UPDATE scan_sources SET status = ?, error_message = ? WHERE id = ?", status, errorMsg, sourceId);
    }

    /**
     * Sets scanned_at to the current time together with the counters.
     */
    public void updateSourceResult(long sourceId, long bytesScanned, long pageCount) throws SQLException {
        update("UPDATE scan_sources SET bytes_scanned = ?, page_count = ?, scanned_at = ? WHERE id = ?",
                bytesScanned, pageCount, now(), sourceId);
    }

    // ---------------------------------------------------------------- 提取的页面

    public void insertExtractedPages(List<ExtractedPage> pages) throws SQLException {
        // All pages go into one batch with one prepared statement. Each page's own project id is
        // stored, not this instance's. An empty list executes an empty batch.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO extracted_pages(project_id, source_id, page_no, page_type, space_id, index_id, file_path,"
                        + " level, record_count, free_space, checksum, included) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (ExtractedPage p : pages) {
                // bind stores the Boolean included as 1 or 0 and null spaceId or included as SQL
                // NULL.
                bind(ps, p.projectId(), p.sourceId(), p.pageNo(), p.pageType(), p.spaceId(), p.indexId(),
                        p.filePath(), p.level(), p.recordCount(), p.freeSpace(), p.checksum(), p.included());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Limited to this project and ordered by id, which is insertion order.
     */
    public List<ExtractedPage> listPagesByType(int pageType) throws SQLException {
        return queryPages("SELECT * FROM extracted_pages WHERE project_id = ? AND page_type = ? ORDER BY id", pageType);
    }

    public List<ExtractedPage> listPagesByIndex(long indexId) throws SQLException {
        return queryPages("SELECT * FROM extracted_pages WHERE project_id = ? AND index_id = ? ORDER BY id", indexId);
    }

    /**
     * The key is bound as the second parameter after this project's id, which lets the caller pass
     * an int page type or a long index id.
     */
    private List<ExtractedPage> queryPages(String sql, Object key) throws SQLException {
        List<ExtractedPage> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, projectId, key);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // orNull turns a stored NULL space_id or included back into null. Otherwise
                    // included is true for any non-zero value.
                    list.add(new ExtractedPage(rs.getLong("id"), rs.getLong("project_id"), rs.getLong("source_id"),
                            rs.getInt("page_no"), rs.getInt("page_type"), orNull(rs, rs.getInt("space_id")),
                            rs.getLong("index_id"), rs.getString("file_path"), rs.getInt("level"),
                            rs.getInt("record_count"), rs.getInt("free_space"), rs.getLong("checksum"),
                            orNull(rs, rs.getInt("included") != 0)));
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- 库

    /** 按名字找库，没有就新建；sourceType 只在新建时记下 */
    public long findOrCreateSchema(String name, String sourceType) throws SQLException {
        // Looks up by name within this project before inserting. An existing row keeps its source
        // type and deleted flag, and its id is returned.
        try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM schemas WHERE project_id = ? AND name = ?")) {
            bind(ps, projectId, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        }
        return insert("INSERT INTO schemas(project_id, name, source_type, deleted, created_at) VALUES (?, ?, ?, 0, ?)",
                projectId, name, sourceType, now());
    }

    /**
     * The boolean is bound as 1 or 0 by bind.
     */
    public void updateSchemaDeleted(long schemaId, boolean deleted) throws SQLException {
        update("UPDATE schemas SET deleted = ? WHERE id = ?", deleted, schemaId);
    }

    /**
     * Includes schemas flagged deleted, sorted by name.
     */
    public List<Schema> listSchemas() throws SQLException {
        return querySchemas("SELECT * FROM schemas WHERE project_id = ? ORDER BY name", projectId);
    }

    /**
     * Looks up by id alone, without checking that the schema belongs to this project. Returns null
     * when no row matches.
     */
    public Schema findSchema(long schemaId) throws SQLException {
        List<Schema> list = querySchemas("SELECT * FROM schemas WHERE id = ?", schemaId);
        return list.isEmpty() ? null : list.getFirst();
    }

    private List<Schema> querySchemas(String sql, long key) throws SQLException {
        List<Schema> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Schema(rs.getLong("id"), rs.getLong("project_id"), rs.getString("name"),
                            rs.getString("source_type"), rs.getInt("deleted") != 0, time(rs.getString("created_at"))));
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- 表

    public long insertTable(ProjectTable t) throws SQLException {
        // Uses the record's project id. A null createdAt is stored as the current time, and the
        // generated table id is returned.
        return insert("INSERT INTO tables(project_id, schema_id, name, internal_table_id, space_id, column_count,"
                        + " row_format, deleted, source_type, ddl, recoverable_rows, deleted_rows, created_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                t.projectId(), t.schemaId(), t.name(), t.internalTableId(), t.spaceId(), t.columnCount(),
                t.rowFormat(), t.deleted(), t.sourceType(), t.ddl(), t.recoverableRows(), t.deletedRows(),
                t.createdAt() == null ? now() : t.createdAt().toString());
    }

    public ProjectTable findTable(long tableId) throws SQLException {
        // Returns null when no row has this id.
        List<ProjectTable> list = queryTables("SELECT * FROM tables WHERE id = ?", tableId);
        return list.isEmpty() ? null : list.getFirst();
    }

    public ProjectTable findTableByName(long schemaId, String name) throws SQLException {
        // Several rows may share a schema and name, because the table has no unique constraint.
        // The one with the lowest id is returned.
        List<ProjectTable> list = queryTables("SELECT * FROM tables WHERE schema_id = ? AND name = ? ORDER BY id", schemaId, name);
        return list.isEmpty() ? null : list.getFirst();
    }

    public List<ProjectTable> listTables() throws SQLException {
        // Ordered by schema id, then table name.
        return queryTables("SELECT * FROM tables WHERE project_id = ? ORDER BY schema_id, name", projectId);
    }

    public List<ProjectTable> listTablesBySchema(long schemaId) throws SQLException {
        return queryTables("SELECT * FROM tables WHERE schema_id = ? ORDER BY name", schemaId);
    }

    /** 更新表元数据；参数为 null 的保留原值 */
    public void updateTableMetadata(long tableId, Integer spaceId, Integer columnCount, String rowFormat,
                                    String ddl, String sourceType) throws SQLException {
        // COALESCE keeps the stored value wherever the argument is null. For example,
        // updateTableMetadata(5, null, 12, null, null, "sdi") changes only column_count and
        // source_type, and no column can be set back to NULL through this method.
        update("UPDATE tables SET space_id = COALESCE(?, space_id), column_count = COALESCE(?, column_count),"
                        + " row_format = COALESCE(?, row_format), ddl = COALESCE(?, ddl),"
                        + " source_type = COALESCE(?, source_type) WHERE id = ?",
                spaceId, columnCount, rowFormat, ddl, sourceType, tableId);
    }

    /**
     * Arguments are bound in order, so the SQL placeholders must match the order of args.
     */
    private List<ProjectTable> queryTables(String sql, Object... args) throws SQLException {
        List<ProjectTable> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Nullable numeric columns go through orNull right after each read, so a
                    // stored NULL stays null instead of becoming 0.
                    list.add(new ProjectTable(rs.getLong("id"), rs.getLong("project_id"), rs.getLong("schema_id"),
                            rs.getString("name"),
                            orNull(rs, rs.getLong("internal_table_id")),
                            orNull(rs, rs.getInt("space_id")),
                            orNull(rs, rs.getInt("column_count")),
                            rs.getString("row_format"), rs.getInt("deleted") != 0, rs.getString("source_type"),
                            rs.getString("ddl"),
                            orNull(rs, rs.getLong("recoverable_rows")),
                            orNull(rs, rs.getLong("deleted_rows")),
                            time(rs.getString("created_at"))));
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- 列 / 索引

    public void insertColumns(List<ColumnRecord> columns) throws SQLException {
        // Inserts every column in one batch. Rows keep the table id each record carries.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO columns(table_id, ordinal_position, name, data_type, type_code, length, numeric_precision,"
                        + " numeric_scale, nullable, is_unsigned, auto_increment, default_value, charset, collation,"
                        + " is_virtual, hidden, version_added, version_dropped, physical_pos)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (ColumnRecord c : columns) {
                // bind writes the boolean flags as 1 or 0 and null wrapper values as SQL NULL.
                bind(ps, c.tableId(), c.ordinalPosition(), c.name(), c.dataType(), c.typeCode(), c.length(),
                        c.precision(), c.scale(), c.nullable(), c.unsigned(), c.autoIncrement(), c.defaultValue(),
                        c.charset(), c.collation(), c.virtual(), c.hidden(), c.versionAdded(), c.versionDropped(),
                        c.physicalPos());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    public List<ColumnRecord> listColumns(long tableId) throws SQLException {
        List<ColumnRecord> list = new ArrayList<>();
        // Sorted by ordinal position, with the id breaking ties between equal positions.
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM columns WHERE table_id = ? ORDER BY ordinal_position, id")) {
            ps.setLong(1, tableId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Flags stored as NULL read back as false, because getInt returns 0 for SQL
                    // NULL.
                    list.add(new ColumnRecord(rs.getLong("id"), rs.getLong("table_id"), rs.getInt("ordinal_position"),
                            rs.getString("name"), rs.getString("data_type"), rs.getInt("type_code"),
                            orNull(rs, rs.getInt("length")),
                            orNull(rs, rs.getInt("numeric_precision")),
                            orNull(rs, rs.getInt("numeric_scale")),
                            rs.getInt("nullable") != 0, rs.getInt("is_unsigned") != 0, rs.getInt("auto_increment") != 0,
                            rs.getString("default_value"), rs.getString("charset"), rs.getString("collation"),
                            rs.getInt("is_virtual") != 0, rs.getInt("hidden") != 0,
                            orNull(rs, rs.getInt("version_added")),
                            orNull(rs, rs.getInt("version_dropped")),
                            orNull(rs, rs.getInt("physical_pos"))));
                }
            }
        }
        return list;
    }

    /**
     * Together with insertColumns this replaces a table's columns. Until commit() both steps
     * remain in the same pending transaction.
     */
    public void deleteColumns(long tableId) throws SQLException {
        update("DELETE FROM columns WHERE table_id = ?", tableId);
    }

    /**
     * Returns the generated id of the new index row. The boolean unique flag is stored as 1 or 0.
     */
    public long insertIndex(IndexRecord i) throws SQLException {
        return insert("INSERT INTO indexes(table_id, name, index_id, index_type, space_id, root_page, field_count, is_unique)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                i.tableId(), i.name(), i.indexId(), i.indexType(), i.spaceId(), i.rootPage(), i.fieldCount(), i.unique());
    }

    /**
     * Removes every index row of the table. Nothing is committed here.
     */
    public void deleteIndexes(long tableId) throws SQLException {
        update("DELETE FROM indexes WHERE table_id = ?", tableId);
    }

    // ---------------------------------------------------------------- 非表 DDL

    public void insertExtraDdls(List<DdlObject> ddls) throws SQLException {
        // One batch for all objects. A null createdAt is stored as the current time.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO extra_ddls(project_id, schema_id, name, object_type, ddl, deleted, source, created_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (DdlObject d : ddls) {
                bind(ps, d.projectId(), d.schemaId(), d.name(), d.objectType(), d.ddl(), d.deleted(), d.source(),
                        d.createdAt() == null ? now() : d.createdAt().toString());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Clears every non-table DDL object of this project recorded under that source value.
     */
    public void deleteExtraDdlsBySource(String source) throws SQLException {
        update("DELETE FROM extra_ddls WHERE project_id = ? AND source = ?", projectId, source);
    }

    public List<DdlObject> listExtraDdls(long schemaId) throws SQLException {
        List<DdlObject> list = new ArrayList<>();
        // Filtered only by schema id and includes objects flagged deleted, ordered by object type,
        // then name.
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM extra_ddls WHERE schema_id = ? ORDER BY object_type, name")) {
            ps.setLong(1, schemaId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new DdlObject(rs.getLong("id"), rs.getLong("project_id"), rs.getLong("schema_id"),
                            rs.getString("name"), rs.getString("object_type"), rs.getString("ddl"),
                            rs.getInt("deleted") != 0, rs.getString("source"), time(rs.getString("created_at"))));
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- 日志

    public void logInfo(String message) throws SQLException {
        // The log row is written on the shared connection, so it persists only when commit() runs.
        LOG.info(message);
        log("INFO", message);
    }

    public void logWarn(String message) throws SQLException {
        LOG.warn(message);
        log("WARN", message);
    }

    public void logError(String message) throws SQLException {
        LOG.error(message);
        log("ERROR", message);
    }

    /**
     * Goes through update because the generated id of the log row is not needed.
     */
    private void log(String level, String message) throws SQLException {
        update("INSERT INTO logs(project_id, level, message, created_at) VALUES (?, ?, ?, ?)",
                projectId, level, message, now());
    }

    // ---------------------------------------------------------------- 工具

    private static String now() {
        // ISO-8601 local date-time without fractional seconds. time() parses this text back, and
        // equal-length values sort in time order as text.
        return LocalDateTime.now().withNano(0).toString();
    }

    private static LocalDateTime time(String s) {
        // Null or blank text gives null. Any other text must be a local date-time in ISO form, or
        // LocalDateTime.parse throws.
        return s == null || s.isBlank() ? null : LocalDateTime.parse(s);
    }

    /** 刚读出的列值为 SQL NULL 时返回 null */
    private static <T> T orNull(ResultSet rs, T value) throws SQLException {
        // wasNull refers to the column read last. The getter in the argument list runs just before
        // this call, so the check applies to that value.
        return rs.wasNull() ? null : value;
    }

    /**
     * Parameters are numbered from 1. Booleans become 1 or 0, matching the getInt != 0 reads, and
     * nulls are bound with setNull.
     */
    private static void bind(PreparedStatement ps, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a == null) ps.setNull(i + 1, Types.NULL);
            else if (a instanceof Boolean b) ps.setInt(i + 1, b ? 1 : 0);
            else ps.setObject(i + 1, a);
        }
    }

    /**
     * Used for updates, deletes and inserts whose key is not needed. The row count is discarded.
     */
    private void update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, args);
            ps.executeUpdate();
        }
    }

    private long insert(String sql, Object... args) throws SQLException {
        // Returns the generated key of the single inserted row. For example, the first row in an
        // empty AUTOINCREMENT table gets 1.
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, args);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /**
     * Binds the single key parameter and returns 0 if the query yields no row.
     */
    private long count(String sql, long key) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }
    }
}
