/*
 * Builds a Table from InnoDB dictionary records (tables, columns, indexes, index fields and
 * foreign keys) read by IbdataParser. The shorter overloads pass empty field and foreign-key
 * collections to the six-argument form, and the parser overload first gathers each record set and
 * then delegates. Columns are converted first and kept by name, so index field names can be
 * resolved against them. Foreign keys are added last and are checked against the finished column
 * list. Column types come from the records' mtype, prtype and len values, while the engine and row
 * format are fixed.
 */
package com.solsara.core.table;

import com.solsara.core.ibdata.IbdataParser;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Build a Table from dictionary metadata.
 */
public final class TableFromIbdata {

    private TableFromIbdata() {}

    /**
     * Without field records no index gets any columns, so no primary-key columns are flagged and
     * no foreign keys are added.
     */
    public static Table fromIbdata(IbdataParser.SysTable sysTable,
                                   List<IbdataParser.SysColumn> sysColumns,
                                   List<IbdataParser.SysIndex> sysIndexes) {
        return fromIbdata(sysTable, sysColumns, sysIndexes, Map.of());
    }

    public static Table fromIbdata(IbdataParser.SysTable sysTable,
                                   List<IbdataParser.SysColumn> sysColumns,
                                   List<IbdataParser.SysIndex> sysIndexes,
                                   Map<Integer, List<IbdataParser.SysField>> sysFieldsByIndexId) {
        return fromIbdata(sysTable, sysColumns, sysIndexes, sysFieldsByIndexId, List.of(), Map.of());
    }

    public static Table fromIbdata(IbdataParser.SysTable sysTable,
                                   List<IbdataParser.SysColumn> sysColumns,
                                   List<IbdataParser.SysIndex> sysIndexes,
                                   Map<Integer, List<IbdataParser.SysField>> sysFieldsByIndexId,
                                   List<IbdataParser.SysForeign> sysForeigns,
                                   Map<String, List<IbdataParser.SysForeignCol>> sysForeignColsById) {
        Table table = new Table();
        table.tableName = sysTable.tableName();
        table.schemaName = sysTable.schemaName();
        // These two values are fixed and are not read from the dictionary records.
        table.engine = "InnoDB";
        table.rowFormat = "Dynamic";

        Map<String, Column> colMap = new HashMap<>();

        for (int i = 0; i < sysColumns.size(); i++) {
            IbdataParser.SysColumn sc = sysColumns.get(i);

            int typeCode = mapIbdataType(sc.mtype(), sc.prtype(), sc.len());

            Column col = new Column(i, sc.name(), typeCode);
            col.typeDefinition = columnTypeDefinition(sc);
            // Bit 0x0100 set means the column is not nullable, and bit 0x0200 set means unsigned.
            // For example, prtype 0x0300 gives a column that is not nullable and is unsigned.
            col.nullable = (sc.prtype() & 0x0100) == 0;
            col.unsigned = (sc.prtype() & 0x0200) != 0;
            col.autoIncrement = false;
            col.virtual = false;
            col.precision = 0;
            col.scale = 0;
            col.length = sc.len();
            col.hasNoDefault = false;
            col.defaultValue = "";
            col.defaultNull = false;

            // collation id sits in bits 16..23 of prtype
            int collation = (sc.prtype() >> 16) & 0xFF;
            col.collationId = collation > 0 ? collation : 0x21;
            col.charset = CharsetUtil.getCharsetFromCollation(col.collationId);

            col.initByType();
            col.calcSize();

            // These adjustments mirror the ones applied to FRM columns, so both sources give the
            // same typeName and length flags for the same type code.
            if (col.typeCode == 16 || col.typeCode == 28) {
                col.variableLength = true;
                col.longData = col.length > 255;
            }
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
            if (col.typeCode == 29 && CharsetUtil.isMultiByteCharset(col.charset)) {
                col.variableLength = true;
                // The length is reset to the raw byte length after initByType and calcSize have
                // run.
                col.length = sc.len(); // SYS_COLUMNS.LEN is already in bytes
                col.longData = col.length > 255;
            }

            table.columns.add(col);
            colMap.put(col.name, col);
        }

        for (IbdataParser.SysIndex si : sysIndexes) {
            Index idx = new Index();
            idx.name = si.name();
            // Unlike the FRM path, the root page is taken from the record.
            idx.rootPage = si.pageNo();
            // Only the names PRIMARY and GEN_CLUST_INDEX make an index primary. Other indexes are
            // unique only when bit 0x0002 of the type is set.
            idx.primary = si.name().equals("PRIMARY") || si.name().equals("GEN_CLUST_INDEX");
            idx.unique = idx.primary || (si.type() & 0x0002) != 0;
            idx.type = sysIndexKind(si);

            // Fields are ordered by pos. Names that don't match a column, and repeated names, are
            // skipped. Only includedColumns is filled here, and parts is not populated.
            List<IbdataParser.SysField> fields = sysFieldsByIndexId.getOrDefault(si.id(), Collections.emptyList());
            List<IbdataParser.SysField> orderedFields = fields.stream()
                    .sorted(Comparator.comparingInt(IbdataParser.SysField::pos))
                    .toList();
            for (IbdataParser.SysField field : orderedFields) {
                Column c = colMap.get(field.colName());
                if (c != null && !idx.includedColumns.contains(c.name)) {
                    idx.includedColumns.add(c.name);
                }
            }

            // GEN_CLUST_INDEX is stored as the primary index but flags no columns, so
            // primaryKeyColumns stays empty for it.
            if (idx.primary && "GEN_CLUST_INDEX".equals(si.name())) {
                table.indexes.add(idx);
                continue;
            }

            if (idx.primary && !idx.includedColumns.isEmpty()) {
                for (String colName : idx.includedColumns) {
                    Column c = colMap.get(colName);
                    if (c != null) {
                        c.primaryKey = true;
                        // The contains check stops a column from being added twice when it appears
                        // in more than one primary index.
                        if (!table.primaryKeyColumns.contains(c)) {
                            table.primaryKeyColumns.add(c);
                        }
                    }
                }
            }

            table.indexes.add(idx);
        }

        // This must run after the column loop, because it checks foreign-key columns against
        // table.columns.
        addForeignKeyConstraints(table, sysForeigns, sysForeignColsById);

        return table;
    }

    /**
     * Returns null when the table is not found. Field lists are keyed by index id, so indexes
     * sharing an id end up with the last fetched list.
     */
    public static Table fromIbdata(IbdataParser parser, String schema, String tableName) {
        IbdataParser.SysTable sysTable = parser.getTable(schema, tableName);
        if (sysTable == null) {
            return null;
        }

        List<IbdataParser.SysColumn> sysColumns = parser.getColumns(sysTable.id());
        List<IbdataParser.SysIndex> sysIndexes = parser.getIndexes(sysTable.id());
        Map<Integer, List<IbdataParser.SysField>> fieldsByIndexId = new HashMap<>();
        for (IbdataParser.SysIndex index : sysIndexes) {
            fieldsByIndexId.put(index.id(), parser.getFields(index.id()));
        }

        List<IbdataParser.SysForeign> sysForeigns = parser.getForeignKeys(sysTable);
        Map<String, List<IbdataParser.SysForeignCol>> sysForeignColsById = new HashMap<>();
        for (IbdataParser.SysForeign sysForeign : sysForeigns) {
            sysForeignColsById.put(sysForeign.id(), parser.getForeignCols(sysForeign));
        }

        return fromIbdata(sysTable, sysColumns, sysIndexes, fieldsByIndexId, sysForeigns, sysForeignColsById);
    }

    /**
     * Appends to table.foreignKeys without checking for existing entries, so it adds to whatever
     * the table already holds. A null argument makes it do nothing.
     */
    public static void addForeignKeys(Table table, IbdataParser parser, IbdataParser.SysTable sysTable) {
        if (table == null || parser == null || sysTable == null) {
            return;
        }

        List<IbdataParser.SysForeign> sysForeigns = parser.getForeignKeys(sysTable);
        Map<String, List<IbdataParser.SysForeignCol>> sysForeignColsById = new HashMap<>();
        for (IbdataParser.SysForeign sysForeign : sysForeigns) {
            sysForeignColsById.put(sysForeign.id(), parser.getForeignCols(sysForeign));
        }
        addForeignKeyConstraints(table, sysForeigns, sysForeignColsById);
    }

    private static void addForeignKeyConstraints(Table table,
                                                 List<IbdataParser.SysForeign> sysForeigns,
                                                 Map<String, List<IbdataParser.SysForeignCol>> sysForeignColsById) {
        // Returns early for a missing table or when there are no foreign-key records.
        if (table == null || sysForeigns == null || sysForeigns.isEmpty()) {
            return;
        }

        Map<String, Column> columnByName = new HashMap<>();
        for (Column column : table.columns) {
            columnByName.put(column.name, column);
        }

        for (IbdataParser.SysForeign sysForeign : sysForeigns) {
            // Records with a blank id, or with no column records, produce no constraint.
            if (sysForeign == null || sysForeign.id() == null || sysForeign.id().isBlank()) {
                continue;
            }
            List<IbdataParser.SysForeignCol> sysForeignCols = sysForeignColsById == null
                    ? List.of()
                    : sysForeignColsById.getOrDefault(sysForeign.id(), List.of());
            if (sysForeignCols.isEmpty()) {
                continue;
            }

            ForeignKey foreignKey = new ForeignKey();
            // The name is the part after the last slash. For example, "shop/fk_order" gives
            // "fk_order".
            foreignKey.name = lastPathSegment(sysForeign.id());
            // The referenced name is split at the first slash. For example, "shop/orders" gives
            // schema "shop" and table "orders", and a name without a slash gets an empty schema.
            String[] refParts = splitSchemaAndName(sysForeign.refName());
            foreignKey.referencedSchema = refParts[0];
            foreignKey.referencedTable = refParts[1];
            foreignKey.deleteRule = onDeleteAction(sysForeign.type());
            foreignKey.updateRule = onUpdateAction(sysForeign.type());

            // Column pairs are ordered by pos, so the references keep the key's column order.
            List<IbdataParser.SysForeignCol> orderedCols = sysForeignCols.stream()
                    .sorted(Comparator.comparingInt(IbdataParser.SysForeignCol::pos))
                    .toList();
            for (IbdataParser.SysForeignCol sysForeignCol : orderedCols) {
                if (sysForeignCol == null
                        || sysForeignCol.forColName() == null
                        || sysForeignCol.refColName() == null) {
                    continue;
                }
                // Only the local column name is checked against this table; the referenced column
                // name is taken as given.
                if (!columnByName.containsKey(sysForeignCol.forColName())) {
                    continue;
                }
                foreignKey.columnReferences.add(new ForeignKey.ColumnReference(
                        sysForeignCol.forColName(),
                        sysForeignCol.refColName()));
            }
            // A constraint whose column pairs were all skipped is not added.
            if (!foreignKey.columnReferences.isEmpty()) {
                table.foreignKeys.add(foreignKey);
            }
        }
    }

    /** Maps an InnoDB mtype to the internal type code. */
    private static int mapIbdataType(int mtype, int prtype, int len) {
        // Unknown mtypes fall back to 16. Blob and integer types are refined by len. The codes
        // match the ones produced from FRM types.
        return switch (mtype) {
            case 1, 12 -> 16;
            case 2, 13 -> 29;
            case 3 -> 29;
            case 4 -> 28;
            case 5 -> capacityForBlobMtype(len);
            case 6 -> intTypeFromLen(len);
            case 9 -> 5;
            case 10 -> 6;
            case 11 -> 21;
            case 14 -> 30;
            default -> 16;
        };
    }

    /**
     * The thresholds are checked in ascending order. For example, len 200 gives 24, len 1000 gives
     * 27, len 70000 gives 25, and anything above 16777215 gives 26.
     */
    private static int capacityForBlobMtype(int lenField) {
        return lenField <= 255 ? 24
                : lenField <= 65535 ? 27
                : lenField <= 16777215 ? 25
                : 26;
    }

    /**
     * Len 3 maps to 10, and any length other than 1, 2, 3, 4 or 8 falls back to 4.
     */
    private static int intTypeFromLen(int len) {
        return switch (len) {
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 10;
            case 4 -> 4;
            case 8 -> 9;
            default -> 4;
        };
    }

    /**
     * Produces SQL type text that parallels mapIbdataType. For example, mtype 6 with len 2 and
     * prtype bit 0x0200 set gives "SMALLINT UNSIGNED". DECIMAL is written without precision or
     * scale, matching the zero values set on the column.
     */
    private static String columnTypeDefinition(IbdataParser.SysColumn column) {
        boolean unsigned = (column.prtype() & 0x0200) != 0;
        String unsignedSuffix = unsigned ? " UNSIGNED" : "";
        return switch (column.mtype()) {
            case 1, 12 -> "VARCHAR(" + column.len() + ")";
            case 2, 13 -> "CHAR(" + column.len() + ")";
            case 3 -> "BINARY(" + column.len() + ")";
            case 4 -> "VARBINARY(" + column.len() + ")";
            case 5 -> column.len() <= 255 ? "TINYBLOB"
                    : column.len() <= 65535 ? "BLOB"
                    : column.len() <= 16777215 ? "MEDIUMBLOB"
                    : "LONGBLOB";
            case 6 -> switch (column.len()) {
                case 1 -> "TINYINT" + unsignedSuffix;
                case 2 -> "SMALLINT" + unsignedSuffix;
                case 3 -> "MEDIUMINT" + unsignedSuffix;
                case 4 -> "INT" + unsignedSuffix;
                case 8 -> "BIGINT" + unsignedSuffix;
                default -> "INT" + unsignedSuffix;
            };
            case 9 -> "FLOAT";
            case 10 -> "DOUBLE";
            case 11 -> "DECIMAL";
            case 14 -> "GEOMETRY";
            default -> "VARCHAR(" + column.len() + ")";
        };
    }

    /**
     * Uses the same name and 0x0002 tests as the primary and unique flags. Unlike the FRM mapping,
     * it never returns the full-text or spatial kinds.
     */
    private static int sysIndexKind(IbdataParser.SysIndex sysIndex) {
        if (sysIndex.name().equals("PRIMARY") || sysIndex.name().equals("GEN_CLUST_INDEX")) {
            return 1;
        }
        if ((sysIndex.type() & 0x0002) != 0) {
            return 2;
        }
        return 3;
    }

    private static String lastPathSegment(String value) {
        if (value == null) {
            return "";
        }
        int slash = value.lastIndexOf('/');
        return slash >= 0 && slash + 1 < value.length() ? value.substring(slash + 1) : value;
    }

    private static String[] splitSchemaAndName(String value) {
        if (value == null) {
            return new String[] {"", ""};
        }
        int slash = value.indexOf('/');
        if (slash < 0) {
            return new String[] {"", value};
        }
        return new String[] {value.substring(0, slash), slash + 1 < value.length() ? value.substring(slash + 1) : ""};
    }

    /**
     * When several delete bits are set, CASCADE (0x0001) wins over SET NULL (0x0002), which wins
     * over NO ACTION (0x0010). No matching bit gives "". For example, type 0x0005 gives CASCADE
     * for both delete and update.
     */
    private static String onDeleteAction(int type) {
        if ((type & 0x0001) != 0) {
            return "CASCADE";
        }
        if ((type & 0x0002) != 0) {
            return "SET NULL";
        }
        if ((type & 0x0010) != 0) {
            return "NO ACTION";
        }
        return "";
    }

    /**
     * The update rule uses its own bits: 0x0004 for CASCADE, 0x0008 for SET NULL and 0x0020 for NO
     * ACTION, with the same precedence as the delete rule.
     */
    private static String onUpdateAction(int type) {
        if ((type & 0x0004) != 0) {
            return "CASCADE";
        }
        if ((type & 0x0008) != 0) {
            return "SET NULL";
        }
        if ((type & 0x0020) != 0) {
            return "NO ACTION";
        }
        return "";
    }
}
