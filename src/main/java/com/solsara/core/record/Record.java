/*
 * Holds one record parsed from a data page and renders it as a single INSERT or REPLACE statement,
 * pairing each stored value with the column at the same index and quoting every identifier with
 * backticks.
 */
package com.solsara.core.record;

import com.solsara.core.table.Column;

import java.util.List;

/// 从数据页解析出的一条记录。
///
/// `values` 按 `Table.getStoredColumns()` 的顺序保存每列的 SQL 字面量（`NULL`、`123`、`'esc'`、`0x..`）。
public class Record {
    /// 记录所在页号。
    public int pageNo;
    /// 记录在页内的偏移。
    public int offset;
    /// 是否带删除标记。
    public boolean deleted;
    /// 各存储列的 SQL 字面量。
    public List<String> values;

    /// 生成一条 INSERT/REPLACE 语句（不含结尾换行）。
    ///
    /// 生成列不能显式赋值，会被跳过；跳过任何列时强制输出列名列表。
    ///
    /// @param schema         库名，为空时不加库名前缀
    /// @param table          表名
    /// @param columns        与 `values` 对应的存储列
    /// @param completeInsert 是否输出列名列表
    /// @param replace        是否使用 REPLACE INTO
    public String toInsertSql(String schema, String table, List<Column> columns, boolean completeInsert,
            boolean replace) {
        StringBuilder names = new StringBuilder();
        StringBuilder vals = new StringBuilder();
        boolean skipped = false;
        for (int i = 0; i < values.size(); i++) {
            // Values beyond the end of columns get a placeholder name built from their 1-based
            // position, such as col3.
            Column column = i < columns.size() ? columns.get(i) : null;
            if (column != null && column.isGenerated()) {
                skipped = true;
                continue;
            }
            // Tests vals rather than i, so no leading comma appears when the first columns were
            // skipped as generated.
            if (!vals.isEmpty()) {
                names.append(", ");
                vals.append(", ");
            }
            names.append(quoteName(column == null ? "col" + (i + 1) : column.name));
            vals.append(values.get(i));
        }
        StringBuilder sb = new StringBuilder(replace ? "REPLACE INTO " : "INSERT INTO ");
        if (schema != null && !schema.isBlank()) {
            sb.append(quoteName(schema)).append('.');
        }
        sb.append(quoteName(table));
        // A skipped column means the values no longer line up with the table's columns, so names
        // must be listed.
        if (completeInsert || skipped) {
            sb.append(" (").append(names).append(')');
        }
        return sb.append(" VALUES (").append(vals).append(");").toString();
    }

    /**
     * Doubles backticks inside the name, so a`b becomes `a``b`.
     */
    private static String quoteName(String name) {
        return "`" + (name == null ? "" : name.replace("`", "``")) + "`";
    }
}
