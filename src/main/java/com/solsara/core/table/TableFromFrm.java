/*
 * Converts a parsed FrmTable into a Table. It copies the table-level attributes, then builds one
 * Column per FRM column in list order, giving each an internal numeric type code and applying
 * type-specific adjustments. It then builds one Index per FRM index. Columns are kept in a name
 * map during the first pass so the index pass can flag primary-key columns, so columns must be
 * converted before indexes. Index prefix lengths are turned from bytes into characters for
 * multi-byte character types, and are dropped when they cover the whole column.
 */
package com.solsara.core.table;

import com.solsara.core.frm.FrmCharset;
import com.solsara.core.frm.FrmColumn;
import com.solsara.core.frm.FrmConstants;
import com.solsara.core.frm.FrmIndex;
import com.solsara.core.frm.FrmTable;

import java.util.HashMap;
import java.util.Map;

/**
 * Build a Table from FRM.
 */
public final class TableFromFrm {

    private TableFromFrm() {}

    /**
     * Builds a new Table from the FrmTable. Column positions in the result follow the order of
     * frmTable.columns.
     */
    public static Table fromFrm(FrmTable frmTable) {
        Table table = new Table();
        table.tableName = frmTable.name;
        table.schemaName = frmTable.schemaName;
        table.engine = frmTable.engine;
        table.rowFormat = frmTable.rowFormat;

        // The table-level charset id is stored unchanged as the collation id.
        table.collationId = frmTable.tableCharsetId;
        table.comment = frmTable.comment;

        Map<String, Column> colMap = new HashMap<>();

        for (int i = 0; i < frmTable.columns.size(); i++) {
            FrmColumn fc = frmTable.columns.get(i);

            // The flags are checked before the plain type, so a STRING field with the ENUM or SET
            // flag becomes an ENUM or SET code rather than a string code.
            int typeCode = mapFrmType(fc.type, fc.flags);

            Column col = new Column(i, fc.name, typeCode);
            col.typeDefinition = fc.getTypeDefinition();
            col.nullable = fc.nullable;
            col.unsigned = fc.unsigned;
            col.autoIncrement = fc.autoIncrement;
            col.virtual = false;
            // Negative precision or scale is clamped to 0, and precision is raised to at least the
            // scale. For example, precision 2 and scale 4 become precision 4 and scale 4.
            col.precision = Math.max(0, fc.precision);
            col.scale = Math.max(0, fc.scale);
            if (col.precision < col.scale) {
                col.precision = col.scale;
            }

            // FRM file stores collation id in charsetId
            col.collationId = fc.charsetId;
            col.length = fc.length;
            col.hasNoDefault = fc.noDefaultValue;
            // A null default is stored as the empty string, so downstream code never sees null
            // here.
            col.defaultValue = fc.defaultValue != null ? fc.defaultValue : "";
            col.comment = fc.comment;
            // TIMESTAMP DEFAULT / ON UPDATE CURRENT_TIMESTAMP live in the unireg type, not in the default record
            String now = "CURRENT_TIMESTAMP" + (fc.length > 20 ? "(" + (fc.length - 20) + ")" : "");
            // Attribute 23 matches both checks, so it sets the default and the on-update value
            // together.
            if (fc.timestampAttribute == 21 || fc.timestampAttribute == 23) col.defaultOption = now;
            if (fc.timestampAttribute == 22 || fc.timestampAttribute == 23) col.onUpdateValue = now;
            // Only a non-null, non-blank default sets this flag; an empty or whitespace-only
            // default leaves it false.
            col.defaultFromUtf8 = fc.defaultValue != null && !fc.defaultValue.isBlank();
            col.defaultNull = false;
            col.elements.addAll(fc.enumValues);
            col.charset = CharsetUtil.getCharsetFromCollation(fc.charsetId);

            // The assignments after these two calls run later, so for the same fields they
            // override whatever these calls set.
            col.initByType();
            col.calcSize();

            // Codes 16 and 28 are marked variable-length, and their data counts as long above 255.
            // For example, length 300 gives longData true.
            if (col.typeCode == 16 || col.typeCode == 28) {
                col.variableLength = true;
                col.longData = col.length > 255;
            }
            // Blob codes 24 to 27 are renamed to their TEXT forms when the column has a non-blank
            // charset other than "binary".
            if (col.charset != null && !col.charset.isBlank() && !"binary".equals(col.charset)) {
                switch (col.typeCode) {
                    case 24 -> col.typeName = "TINYTEXT";
                    case 25 -> col.typeName = "MEDIUMTEXT";
                    case 26 -> col.typeName = "LONGTEXT";
                    case 27 -> col.typeName = "TEXT";
                    default -> {
                    }
                }
            }
            // A code-29 column with a multi-byte charset is treated as variable-length, using the
            // raw byte length.
            if (col.typeCode == 29 && CharsetUtil.isMultiByteCharset(col.charset)) {
                col.variableLength = true;
                col.length = fc.length; // .frm field length is already in bytes
                col.longData = col.length > 255;
            }

            table.columns.add(col);
            // If two columns share a name, the later one replaces the earlier one in this map.
            colMap.put(col.name, col);
        }

        for (FrmIndex fi : frmTable.indexes) {
            Index idx = new Index();
            idx.name = fi.name;
            idx.type = indexKind(fi);
            // The root page is left as 0 here.
            idx.rootPage = 0;
            idx.primary = fi.isPrimary;
            // A primary index always counts as unique.
            idx.unique = fi.isUnique || fi.isPrimary;
            idx.comment = fi.comment;
            idx.algorithm = indexAlgorithm(fi);
            for (FrmIndex.FrmIndexColumn ic : fi.columns) {
                String columnName = indexColumnName(frmTable, ic);
                // Parts whose name cannot be resolved are skipped, so idx.parts can have fewer
                // entries than fi.columns.
                if (columnName == null || columnName.isBlank()) {
                    continue;
                }
                idx.includedColumns.add(columnName);
                // A part length of 0 means the part covers the whole column.
                idx.parts.add(new Index.Part(columnName,
                        partLength(fi, ic, lookupIndexColumn(frmTable, ic)), false));
            }

            // Columns are flagged in index-part order by their stored columnName. Only names that
            // match a converted column are added to primaryKeyColumns.
            if (fi.isPrimary) {
                for (FrmIndex.FrmIndexColumn ic : fi.columns) {
                    Column c = colMap.get(ic.columnName);
                    if (c != null) {
                        c.primaryKey = true;
                        table.primaryKeyColumns.add(c);
                    }
                }
            }

            table.indexes.add(idx);
        }

        return table;
    }

    /**
     * Uses the part's own non-blank name first, and otherwise falls back to the column at the
     * part's columnIndex.
     */
    private static String indexColumnName(FrmTable table, FrmIndex.FrmIndexColumn indexColumn) {
        if (indexColumn == null) {
            return null;
        }
        if (indexColumn.columnName != null && !indexColumn.columnName.isBlank()) {
            return indexColumn.columnName;
        }
        FrmColumn column = lookupIndexColumn(table, indexColumn);
        return column == null ? null : column.name;
    }

    /**
     * Returns null for a null argument or for a columnIndex outside 0 to size - 1.
     */
    private static FrmColumn lookupIndexColumn(FrmTable table, FrmIndex.FrmIndexColumn indexColumn) {
        if (table == null || indexColumn == null) {
            return null;
        }
        if (indexColumn.columnIndex < 0 || indexColumn.columnIndex >= table.columns.size()) {
            return null;
        }
        return table.columns.get(indexColumn.columnIndex);
    }

    /**
     * Turns the stored byte prefix into a character count. For example, with maxBytesPerChar 4 and
     * a VARCHAR column of length 200, a prefix of 40 becomes 10 and is kept because it differs
     * from 200 / 4 = 50. A prefix of 200 becomes 50, which equals the column length, so 0 is
     * returned.
     */
    private static int partLength(FrmIndex index, FrmIndex.FrmIndexColumn indexColumn,
                                  FrmColumn column) {
        if (index == null || indexColumn == null || column == null) {
            return 0;
        }
        // Full-text and spatial parts, and parts with no positive prefix, always get 0.
        if (indexColumn.prefixLength <= 0 || index.isFulltext || index.isSpatial) {
            return 0;
        }

        FrmCharset charset = column.getCharset();
        int prefixLength = indexColumn.prefixLength;
        // A missing charset counts as 1 byte per character, and values below 1 are raised to 1,
        // which keeps the division below safe.
        int maxBytesPerChar = charset == null ? 1 : Math.max(1, charset.maxBytesPerChar);
        if (maxBytesPerChar > 1 && isCharBasedInCharset(column.type, charset)) {
            prefixLength = prefixLength / maxBytesPerChar;
        }
        if (isVarCharType(column.type)) {
            int columnCharLength = maxBytesPerChar > 1
                    ? column.length / maxBytesPerChar
                    : column.length;
            return prefixLength > 0 && prefixLength != columnCharLength ? prefixLength : 0;
        }
        // For blob types, any positive prefix is kept, because these types have no full-column
        // length to compare against.
        if (isBlobType(column.type)) {
            return prefixLength > 0 ? prefixLength : 0;
        }
        return 0;
    }

    /**
     * True only for a non-binary charset on a VARCHAR, VAR_STRING, STRING or blob type.
     */
    private static boolean isCharBasedInCharset(int frmType, FrmCharset charset) {
        return charset != null && !charset.isBinary() && (isVarCharType(frmType) || isBlobType(frmType));
    }

    private static boolean isVarCharType(int frmType) {
        return frmType == FrmConstants.FieldType.VARCHAR
                || frmType == FrmConstants.FieldType.VAR_STRING
                || frmType == FrmConstants.FieldType.STRING;
    }

    private static boolean isBlobType(int frmType) {
        return frmType == FrmConstants.FieldType.TINY_BLOB
                || frmType == FrmConstants.FieldType.BLOB
                || frmType == FrmConstants.FieldType.MEDIUM_BLOB
                || frmType == FrmConstants.FieldType.LONG_BLOB;
    }

    /**
     * Returns null for a missing name and for BTREE or FULLTEXT, compared without regard to case.
     * Any other name is returned unchanged.
     */
    private static String indexAlgorithm(FrmIndex index) {
        if (index == null) {
            return null;
        }
        String name = index.getAlgorithmName();
        if (name == null || name.isBlank()) {
            return null;
        }
        if ("BTREE".equalsIgnoreCase(name) || "FULLTEXT".equalsIgnoreCase(name)) {
            return null;
        }
        return name;
    }

    /** Maps an FRM field type and its flags to the internal type code. */
    private static int mapFrmType(int frmType, int flags) {
        // ENUM is tested before SET, so a field that carries both flags maps to 22.
        if (frmType == FrmConstants.FieldType.STRING || frmType == FrmConstants.FieldType.VAR_STRING) {
            if ((flags & FrmConstants.FieldFlag.ENUM) != 0) {
                return 22;
            }
            if ((flags & FrmConstants.FieldFlag.SET) != 0) {
                return 23;
            }
        }

        return switch (frmType) {
            case FrmConstants.FieldType.DECIMAL -> 1;
            case FrmConstants.FieldType.TINY -> 2;
            case FrmConstants.FieldType.SHORT -> 3;
            case FrmConstants.FieldType.LONG -> 4;
            case FrmConstants.FieldType.FLOAT -> 5;
            case FrmConstants.FieldType.DOUBLE -> 6;
            case FrmConstants.FieldType.NULL -> 7;
            case FrmConstants.FieldType.TIMESTAMP -> 8;
            case FrmConstants.FieldType.LONGLONG -> 9;
            case FrmConstants.FieldType.INT24 -> 10;
            case FrmConstants.FieldType.DATE -> 11;
            case FrmConstants.FieldType.TIME -> 12;
            case FrmConstants.FieldType.DATETIME -> 13;
            case FrmConstants.FieldType.YEAR -> 14;
            case FrmConstants.FieldType.NEW_DATE -> 15;
            case FrmConstants.FieldType.VARCHAR -> 16;
            case FrmConstants.FieldType.BIT -> 17;
            case FrmConstants.FieldType.TIMESTAMP2 -> 18;
            case FrmConstants.FieldType.DATETIME2 -> 19;
            case FrmConstants.FieldType.TIME2 -> 20;
            case FrmConstants.FieldType.JSON -> 31;
            case FrmConstants.FieldType.NEW_DECIMAL -> 21;
            case FrmConstants.FieldType.ENUM -> 22;
            case FrmConstants.FieldType.SET -> 23;
            case FrmConstants.FieldType.TINY_BLOB -> 24;
            case FrmConstants.FieldType.MEDIUM_BLOB -> 25;
            case FrmConstants.FieldType.LONG_BLOB -> 26;
            case FrmConstants.FieldType.BLOB -> 27;
            case FrmConstants.FieldType.VAR_STRING -> 28;
            case FrmConstants.FieldType.STRING -> 29;
            case FrmConstants.FieldType.GEOMETRY -> 30;
            // Unknown FRM types fall back to 16, the same code as VARCHAR.
            default -> 16;
        };
    }

    /**
     * The checks run in a fixed order, so an index that is both primary and unique yields 1, and
     * unique yields 2 even if it is also full-text.
     */
    private static int indexKind(FrmIndex fi) {
        if (fi.isPrimary) return 1;
        if (fi.isUnique) return 2;
        if (fi.isFulltext) return 4;
        if (fi.isSpatial) return 5;
        return 3;
    }
}
