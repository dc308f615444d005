/*
 * Holds a parsed table definition with its columns and indexes and turns it into a commented
 * CREATE TABLE statement through toDDL. toDDL writes each column through FrmColumn's type and
 * default methods, then the indexes ordered primary first, unique next, the rest last, then table
 * options. keyPartLength and its type helpers decide when a key part needs a prefix length. The
 * reader fills both lists before rendering, and the column and index parseFlags calls must have
 * run for flag-based output to appear.
 */
package com.solsara.core.frm;

import com.solsara.core.util.SqlEscaper;

import java.util.ArrayList;
import java.util.List;

/**
 * 从 FRM 文件解析出的表定义
 */
public final class FrmTable {

    /** 表名 */
    public String name;
    /** 库名 */
    public String schemaName;
    /** FRM版本 */
    public int frmVersion;
    /** MySQL版本ID */
    public int mysqlVersion;
    /** FRM类型 */
    public int frmType;
    /** 存储引擎 */
    public String engine;
    /** 记录长度 */
    public int recordLength;
    /** 创建时间 */
    public long createTime;
    /** 更新时间 */
    public long updateTime;
    /** 平均行长度 */
    public int avgRowLength;
    /** 字符集ID */
    public int tableCharsetId;
    /** 行格式 */
    public String rowFormat;
    /** 表注释 */
    public String comment;
    /** 表选项 */
    public String options;
    /** 键块大小 */
    public int keyBlockSize;
    /** 列列表 */
    public final List<FrmColumn> columns = new ArrayList<>();
    /** 索引列表 */
    public final List<FrmIndex> indexes = new ArrayList<>();
    
    /**
     * 获取主键
     */
    public FrmIndex getPrimaryKey() {
        // Returns the first index marked primary, or null when none is.
        for (FrmIndex idx : indexes) {
            if (idx.isPrimary) return idx;
        }
        return null;
    }

    /**
     * 获取指定列
     */
    public FrmColumn getColumn(String colName) {
        for (FrmColumn col : columns) {
            // Matching ignores case; columns with a null name are skipped, and a null argument
            // matches nothing.
            if (col.name != null && col.name.equalsIgnoreCase(colName)) {
                return col;
            }
        }
        return null;
    }

    /**
     * 按位置获取列
     */
    public FrmColumn getColumnByPosition(int pos) {
        for (FrmColumn col : columns) {
            // Matches the position field, which need not equal the list index; null when no column
            // has it.
            if (col.position == pos) {
                return col;
            }
        }
        return null;
    }
    
    /**
     * 获取MySQL版本字符串
     */
    public String getMySQLVersionString() {
        if (mysqlVersion == 0) return "< 5.0";
        // The id packs major, minor and patch in decimal: 50731 gives 5.7.31, and 0 gives "< 5.0".
        int major = mysqlVersion / 10000;
        int minor = (mysqlVersion % 10000) / 100;
        int patch = mysqlVersion % 100;
        return major + "." + minor + "." + patch;
    }

    /**
     * 生成 DDL 语句
     */
    public String toDDL() {
        StringBuilder sb = new StringBuilder();
        
        // Header
        sb.append("--\n");
        sb.append("-- Table structure for table `").append(name).append("`\n");
        sb.append("-- Created with MySQL Version ").append(getMySQLVersionString()).append("\n");
        sb.append("--\n\n");
        
        // CREATE TABLE
        sb.append("CREATE TABLE `").append(escapeIdentifier(name)).append("` (\n");
        
        // Columns
        for (int i = 0; i < columns.size(); i++) {
            FrmColumn col = columns.get(i);
            sb.append("  `").append(escapeIdentifier(col.name)).append("` ");
            sb.append(col.getTypeDefinition());
            
            if (!col.nullable) {
                sb.append(" NOT NULL");
            }
            
            if (col.autoIncrement) {
                sb.append(" AUTO_INCREMENT");
            }
            
            String defaultClause = col.getDefaultClause();
            if (!defaultClause.isEmpty()) {
                sb.append(" ").append(defaultClause);
            }
            
            if (col.comment != null && !col.comment.isBlank()) {
                sb.append(" COMMENT '").append(SqlEscaper.escapeSqlString(col.comment)).append("'");
            }
            
            // A comma is needed when another column follows or when at least one index has key
            // parts and will print; indexes without parts print nothing, so they do not count.
            if (i < columns.size() - 1 || indexes.stream().anyMatch(idx -> !idx.columns.isEmpty())) {
                sb.append(",");
            }
            sb.append("\n");
        }
        
        List<FrmIndex> orderedIndexes = new ArrayList<>(indexes);
        // List.sort is stable, so indexes of equal rank keep their stored order; sorting a copy
        // leaves the indexes field unchanged.
        orderedIndexes.sort((left, right) -> {
            if (left.isPrimary) {
                return -1;
            }
            if (right.isPrimary) {
                return 1;
            }
            if (left.isUnique != right.isUnique) {
                return left.isUnique ? -1 : 1;
            }
            return 0;
        });

        // Counted first so the loop below knows which printed index is last and omits its comma.
        int renderableIndexes = 0;
        for (FrmIndex idx : orderedIndexes) {
            if (!idx.columns.isEmpty()) {
                renderableIndexes++;
            }
        }

        int renderedIndexes = 0;
        for (FrmIndex idx : orderedIndexes) {
            if (idx.columns.isEmpty()) {
                continue;
            }
            renderedIndexes++;

            sb.append("  ").append(idx.getIndexType());

            // Primary keys take no name in the output; other indexes print their name only when it
            // is non-blank.
            if (!idx.isPrimary && idx.name != null && !idx.name.isBlank()) {
                sb.append(" `").append(escapeIdentifier(idx.name)).append("`");
            }

            sb.append(" (");

            boolean firstColumn = true;
            for (FrmIndex.FrmIndexColumn col : idx.columns) {
                FrmColumn matchedCol = null;
                String colName = col.columnName;
                // columnIndex is an index into the columns list, not the position field. When it
                // is out of range, matchedCol stays null and no prefix length is printed.
                if (col.columnIndex >= 0 && col.columnIndex < columns.size()) {
                    matchedCol = columns.get(col.columnIndex);
                    if (colName == null || colName.isBlank()) {
                        colName = matchedCol.name;
                    }
                }
                // Fallback when neither the key part nor the matched column gives a name, e.g.
                // "col_7".
                if (colName == null || colName.isBlank()) {
                    colName = "col_" + col.columnIndex;
                }

                if (!firstColumn) {
                    sb.append(",");
                }
                firstColumn = false;

                sb.append("`").append(escapeIdentifier(colName)).append("`");

                int keyPartLen = keyPartLength(idx, col, matchedCol);
                if (keyPartLen > 0) {
                    sb.append("(").append(keyPartLen).append(")");
                }
            }

            sb.append(")");

            String alg = idx.getAlgorithmName();
            // BTREE and the empty UNDEF name are both left implicit; HASH prints " USING HASH".
            if (!alg.isBlank() && !"BTREE".equals(alg)) {
                sb.append(" USING ").append(alg);
            }

            if (idx.comment != null && !idx.comment.isBlank()) {
                sb.append(" COMMENT '").append(SqlEscaper.escapeSqlString(idx.comment)).append("'");
            }

            if (renderedIndexes < renderableIndexes) {
                sb.append(",");
            }

            sb.append("\n");
        }
        
        sb.append(")");
        
        if (engine != null && !engine.isBlank()) {
            sb.append(" ENGINE=").append(engine);
        }
        
        // Id 0 writes no charset option; an unregistered id prints its "unknown_N" name but skips
        // COLLATE because its collation is "unknown".
        if (tableCharsetId > 0) {
            FrmCharset cs = FrmCharset.lookup(tableCharsetId);
            sb.append(" DEFAULT CHARSET=").append(cs.name);
            if (cs.collation != null && !cs.collation.isBlank() && !"unknown".equals(cs.collation)) {
                sb.append(" COLLATE=").append(cs.collation);
            }
        }
        // A row format of DEFAULT is left out.
        if (rowFormat != null && !rowFormat.isBlank() && !"DEFAULT".equals(rowFormat)) {
            sb.append(" ROW_FORMAT=").append(rowFormat);
        }
        if (comment != null && !comment.isBlank()) {
            sb.append(" COMMENT='").append(SqlEscaper.escapeSqlString(comment)).append("'");
        }
        if (keyBlockSize > 0) {
            sb.append(" KEY_BLOCK_SIZE=").append(keyBlockSize);
        }
        
        sb.append(";\n");
        return sb.toString();
    }

    /**
     * Returns the prefix length in characters, or 0 when the key part covers the whole column or a
     * prefix does not apply.
     */
    private static int keyPartLength(FrmIndex idx, FrmIndex.FrmIndexColumn keyCol, FrmColumn column) {
        if (idx == null || keyCol == null || column == null) {
            return 0;
        }
        // Fulltext and spatial indexes, and key parts with no stored prefix, never print a length.
        if (keyCol.prefixLength <= 0 || idx.isFulltext || idx.isSpatial) {
            return 0;
        }

        FrmCharset charset = column.getCharset();
        int multiplier = charset == null ? 1 : Math.max(1, charset.maxBytesPerChar);
        int value = keyCol.prefixLength;
        // The stored prefix is in bytes; for non-binary char and text columns it is divided by the
        // charset's bytes per char, so 40 bytes under utf8mb4 become 10.
        if (multiplier > 1 && isMultiByteCharType(column.type, charset)) {
            value = value / multiplier;
        }

        if (isVarCharType(column.type)) {
            int fullLength = multiplier > 1 ? column.length / multiplier : column.length;
            // For char types a prefix equal to the full column is dropped: a utf8mb4 varchar with
            // length 1020 and prefix 1020 gives 255 against 255, so 0; prefix 40 gives 10.
            return (value > 0 && value != fullLength) ? value : 0;
        }

        if (isBlobType(column.type)) {
            // Blob and text key parts always keep a positive prefix.
            return value > 0 ? value : 0;
        }

        // Any other type, such as a number, never prints a prefix.
        return 0;
    }

    private static boolean isMultiByteCharType(int type, FrmCharset charset) {
        return charset != null && !charset.isBinary()
                && (isVarCharType(type) || isBlobType(type));
    }

    private static boolean isVarCharType(int type) {
        return type == FrmConstants.FieldType.VARCHAR
                || type == FrmConstants.FieldType.VAR_STRING
                || type == FrmConstants.FieldType.STRING;
    }

    private static boolean isBlobType(int type) {
        return type == FrmConstants.FieldType.TINY_BLOB
                || type == FrmConstants.FieldType.BLOB
                || type == FrmConstants.FieldType.MEDIUM_BLOB
                || type == FrmConstants.FieldType.LONG_BLOB;
    }

    private static String escapeIdentifier(String identifier) {
        // Backticks are doubled so the name can sit between backticks; a null name prints as
        // empty.
        return identifier == null ? "" : identifier.replace("`", "``");
    }
    
    @Override
    public String toString() {
        return "FrmTable{name='" + name + "', engine='" + engine + "', columns=" + columns.size() + ", indexes=" + indexes.size() + "}";
    }
}
