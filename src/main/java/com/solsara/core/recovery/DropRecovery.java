package com.solsara.core.recovery;

import com.solsara.core.count.ClusterIndexCounter;
import com.solsara.core.page.Page;
import com.solsara.core.page.PageMapSource;
import com.solsara.core.page.PageSource;
import com.solsara.core.record.Record;
import com.solsara.core.record.RecordParser;
import com.solsara.core.sdi.Sdi;
import com.solsara.core.table.Column;
import com.solsara.core.table.Table;
import com.solsara.core.table.TableFromSdi;
import com.solsara.core.util.SqlEscaper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists dropped schemas and tables by reading delete-marked records of the MySQL 8 data dictionary
 * tables ({@code mysql.schemata}, {@code mysql.tables}) in mysql.ibd, and reads rows of any table as
 * name/value maps.
 */
public final class DropRecovery {
    private DropRecovery() {
    }

    /** What {@link #analyze} found. */
    public record DropReport(List<DroppedSchema> droppedSchemas, List<DroppedTable> droppedTables) {
    }

    /** A schema whose mysql.schemata row is delete-marked and has no live row. */
    public record DroppedSchema(long id, String name) {
    }

    /** A table whose mysql.tables row is delete-marked and has no live row; schemaName may be null. */
    public record DroppedTable(long id, long schemaId, String schemaName, String name) {
    }

    /** One record of a table, keyed by stored column name. */
    public static final class Row {
        public boolean deleted;
        private final Map<String, String> values = new HashMap<>();

        /**
         * Returns the SQL literal exactly as the record parser produced it ({@code 'VIEW'}, {@code 5},
         * {@code NULL}, {@code 0x...}), or null when the column is missing.
         */
        public String getRaw(String col) {
            return values.get(col);
        }

        /** Returns the value as text without quotes and escapes; null for NULL or a missing column. */
        public String getString(String col) {
            String raw = values.get(col);
            // The NULL literal is matched case-insensitively.
            if (raw == null || raw.equalsIgnoreCase("NULL")) {
                return null;
            }
            // Only single-quoted literals are unquoted and unescaped; hex and numeric literals are
            // returned as they are.
            if (raw.length() >= 2 && raw.startsWith("'") && raw.endsWith("'")) {
                return SqlEscaper.unescapeSqlString(raw.substring(1, raw.length() - 1), '\'');
            }
            return raw;
        }

        /** Returns the value as a number; null for NULL, a missing column or a value that is not a number. */
        public Long getLong(String col) {
            String value = getString(col);
            if (value == null) {
                return null;
            }
            try {
                // Hex literals such as 0x.. fail to parse and give null; surrounding spaces are
                // trimmed first.
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Finds dropped schemas and tables in a mysql.ibd tablespace.
     *
     * @param src          pages of mysql.ibd (file or carved page set)
     * @param mysqlIbdSdi  the SDI of mysql.ibd
     * @return the dropped schemas and tables
     * @throws IllegalArgumentException when the SDI has no mysql.schemata or mysql.tables
     */
    public static DropReport analyze(PageSource src, Sdi mysqlIbdSdi) {
        // Delete-marked dictionary rows are needed, since dropped objects exist only as such rows.
        List<Row> schemaRows = scanTableRows(src, dictionaryTable(mysqlIbdSdi, "schemata"), true);
        List<Row> tableRows = scanTableRows(src, dictionaryTable(mysqlIbdSdi, "tables"), true);

        Map<Long, String> schemaNames = new HashMap<>();
        Set<Long> liveSchemas = new HashSet<>();
        for (Row row : schemaRows) {
            Long id = row.getLong("id");
            if (id == null) {
                continue;
            }
            String name = row.getString("name");
            // A live row's name always wins; a deleted row supplies the name only when no live row
            // has that id, so tables of dropped schemas can still be named.
            if (!row.deleted) {
                liveSchemas.add(id);
                schemaNames.put(id, name);
            } else {
                schemaNames.putIfAbsent(id, name);
            }
        }
        Map<Long, DroppedSchema> droppedSchemas = new LinkedHashMap<>();
        for (Row row : schemaRows) {
            Long id = row.getLong("id");
            // A schema counts as dropped only when no live row shares its id; with several deleted
            // versions, the first in page order is kept.
            if (row.deleted && id != null && !liveSchemas.contains(id)) {
                droppedSchemas.putIfAbsent(id, new DroppedSchema(id, row.getString("name")));
            }
        }

        Set<Long> liveTables = new HashSet<>();
        for (Row row : tableRows) {
            Long id = row.getLong("id");
            if (!row.deleted && id != null) {
                liveTables.add(id);
            }
        }
        Map<Long, DroppedTable> droppedTables = new LinkedHashMap<>();
        for (Row row : tableRows) {
            Long id = row.getLong("id");
            String type = row.getString("type");
            // Types other than BASE TABLE are skipped, e.g. views; a row with no type is still
            // kept.
            if (!row.deleted || id == null || liveTables.contains(id)
                    || (type != null && !type.equalsIgnoreCase("BASE TABLE"))) {
                continue;
            }
            Long schemaId = row.getLong("schema_id");
            // A missing schema_id becomes 0, whose name lookup gives null unless some schema row
            // has id 0.
            long sid = schemaId == null ? 0 : schemaId;
            // The first deleted version in page order wins for a repeated id.
            droppedTables.putIfAbsent(id, new DroppedTable(id, sid, schemaNames.get(sid), row.getString("name")));
        }
        return new DropReport(new ArrayList<>(droppedSchemas.values()), new ArrayList<>(droppedTables.values()));
    }

    /**
     * Reads every record of a table from the leaf pages of its clustered index.
     *
     * @param src            pages of the tablespace
     * @param table          table structure
     * @param includeDeleted also return delete-marked records
     * @return the rows, in page order
     */
    public static List<Row> scanTableRows(PageSource src, Table table, boolean includeDeleted) {
        // Only leaf pages whose index id matches the clustered index are read; all other pages are
        // ignored.
        long clusterIndexId = ClusterIndexCounter.findPkIndexId(src, table);
        RecordParser parser = new RecordParser(table, src);
        List<Column> columns = table.getStoredColumns();
        List<Row> rows = new ArrayList<>();
        // Carved page sets are walked over their own pages instead of by page number.
        if (src instanceof PageMapSource mapSource) {
            for (Page page : mapSource.pages()) {
                addRows(page, parser, columns, clusterIndexId, includeDeleted, rows);
            }
            return rows;
        }
        // File sources are read page by page; a page that fails to read is skipped, so its rows
        // are missing from the result.
        for (int pageNo = 0; pageNo < src.pageCount(); pageNo++) {
            try {
                addRows(new Page(src.readPage(pageNo), pageNo), parser, columns, clusterIndexId, includeDeleted, rows);
            } catch (IOException ignored) {
                // unreadable page: skip it
            }
        }
        return rows;
    }

    private static void addRows(Page page, RecordParser parser, List<Column> columns, long clusterIndexId,
            boolean includeDeleted, List<Row> rows) {
        if (!page.isIndex() || !page.isLeaf() || page.indexId() != clusterIndexId) {
            return;
        }
        for (Record record : parser.parsePage(page, includeDeleted)) {
            Row row = new Row();
            row.deleted = record.deleted;
            // Pairs up to the shorter of columns and values; extra values are dropped, and a
            // repeated column name keeps the last value.
            for (int i = 0; i < columns.size() && i < record.values.size(); i++) {
                row.values.put(columns.get(i).name, record.values.get(i));
            }
            rows.add(row);
        }
    }

    private static Table dictionaryTable(Sdi mysqlIbdSdi, String name) {
        Sdi filtered = mysqlIbdSdi.filterBySchemaAndTable("mysql", name);
        // Fails fast when the SDI does not describe the requested dictionary table.
        if (filtered.tables().isEmpty()) {
            throw new IllegalArgumentException("mysql.ibd SDI does not contain mysql/" + name);
        }
        return TableFromSdi.fromSdi(filtered);
    }
}
