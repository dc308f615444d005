/*
 * Turns a parsed SDI document into a Table model. It picks one table entry and copies its
 * table-level attributes, then builds columns, indexes, foreign keys and check constraints in that
 * order. Two maps are keyed by each column's position in the full SDI column list, including
 * hidden columns that are skipped, so index and foreign-key elements can resolve their column
 * references. A name map over the kept columns supplies the Column objects. Indexes must come
 * after columns, because prefix lengths and primary-key flags read finished Column state.
 */
package com.solsara.core.table;

import com.solsara.core.sdi.DdCheckConstraint;
import com.solsara.core.sdi.DdColumn;
import com.solsara.core.sdi.DdElement;
import com.solsara.core.sdi.DdForeignKey;
import com.solsara.core.sdi.DdForeignKeyElement;
import com.solsara.core.sdi.DdIndex;
import com.solsara.core.sdi.DdIndexElement;
import com.solsara.core.sdi.DdObject;
import com.solsara.core.sdi.Sdi;
import com.solsara.core.sdi.SdiTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Converts SDI records to table models. */
public final class TableFromSdi {
    private TableFromSdi() {}

    /**
     * Builds one table model from an SDI document.
     *
     * @param sdi parsed SDI document
     * @return table model
     */
    public static Table fromSdi(Sdi sdi) {
        // An empty table list is rejected up front, so the selection loop below always starts from
        // a first entry.
        if (sdi.tables().isEmpty()) {
            throw new IllegalArgumentException("no table found in SDI");
        }
        // Prefer the SDI table entry with the most columns.
        DdObject source = null;
        // The first entry seeds the choice, and a later entry replaces it only when both column
        // lists are present and strictly larger; entries with 3, 5 and 5 columns select the first
        // 5-column entry.
        for (SdiTable table : sdi.tables()) {
            if (source == null) {
                source = table.ddObject();
                continue;
            }
            if (table.ddObject().columns() != null
                    && source.columns() != null
                    && table.ddObject().columns().size() > source.columns().size()) {
                source = table.ddObject();
            }
        }
        if (source == null) {
            source = sdi.tables().getFirst().ddObject();
        }

        // Example: name "shop/orders" with an empty schema reference yields schema "shop" and
        // table "orders", while a non-blank schema reference is kept as given.
        QualifiedName qualified = splitSchemaAndName(
                Objects.toString(source.name(), ""),
                Objects.toString(source.schemaRef(), ""));

        Table table = new Table();
        table.tableName = qualified.name();
        table.schemaName = qualified.schema();
        table.engine = Objects.toString(source.engine(), "InnoDB");
        table.rowFormat = Objects.toString(source.rowFormat(), "");
        table.collationId = source.collationId();
        table.mysqlVersionId = source.mysqlVersionId();
        table.createOptions = Objects.toString(source.sePrivateData(), "");
        table.statsOptions = Objects.toString(source.options(), "");
        table.comment = Objects.toString(source.comment(), "");
        table.trailingClause = Objects.toString(source.partitionDdl(), "");

        // Both maps are keyed by the index in the SDI column list, which index and foreign-key
        // elements carry as columnOpx; they include the hidden columns skipped below, so
        // references to those still resolve.
        Map<Integer, String> colOpxToName = new HashMap<>();
        Map<Integer, DdColumn> colOpxToObj = new HashMap<>();
        List<DdColumn> columns = source.columns() == null ? List.of() : source.columns();
        for (int i = 0; i < columns.size(); i++) {
            colOpxToName.put(i, columns.get(i).name());
            colOpxToObj.put(i, columns.get(i));
        }

        for (int i = 0; i < columns.size(); i++) {
            DdColumn sdiColumn = columns.get(i);
            // Columns with hidden value 2 or 3 are left out of the model; value 4 is kept but
            // marked invisible.
            if (sdiColumn.hidden() == 2 || sdiColumn.hidden() == 3) {
                continue;
            }
            int precision = sdiColumn.numericPrecision();
            // For these six type codes the precision field takes the datetime precision instead of
            // the numeric one.
            if (sdiColumn.type() == 12 || sdiColumn.type() == 20 || sdiColumn.type() == 13
                    || sdiColumn.type() == 19 || sdiColumn.type() == 8 || sdiColumn.type() == 18) {
                precision = sdiColumn.datetimePrecision();
            }

            // The position passed is the index in the full SDI list, so gaps appear where hidden
            // columns were skipped.
            Column column = new Column(i, sdiColumn.name(), sdiColumn.type());
            column.typeDefinition = sdiColumn.columnTypeUtf8();
            column.nullable = sdiColumn.isNullable();
            column.unsigned = sdiColumn.isUnsigned();
            column.autoIncrement = sdiColumn.isAutoIncrement();
            column.virtual = sdiColumn.isVirtual();
            column.invisible = sdiColumn.hidden() == 4;
            column.precision = precision;
            column.scale = sdiColumn.numericScale();
            column.collationId = sdiColumn.collationId();
            column.length = sdiColumn.charLength();
            column.hasNoDefault = sdiColumn.hasNoDefault();
            // coalesceUtf8 never returns null: a blank UTF-8 default falls back to the other
            // default, or to an empty string.
            column.defaultValue = coalesceUtf8(sdiColumn.defaultValueUtf8(), sdiColumn.defaultValue());
            column.defaultFromUtf8 = sdiColumn.defaultValueUtf8() != null && !sdiColumn.defaultValueUtf8().isBlank();
            column.defaultNull = sdiColumn.defaultValueNull();
            column.defaultOption = sdiColumn.defaultOption();
            column.onUpdateValue = sdiColumn.updateOption();
            column.generatedExpression = sdiColumn.generationExpression();
            column.generatedColumnDefinition = sdiColumn.generationExpressionUtf8();
            column.comment = Objects.toString(sdiColumn.comment(), "");
            column.srsId = sdiColumn.srsId();
            column.srsIdNull = sdiColumn.srsIdNull();
            column.sePrivateData = Objects.toString(sdiColumn.sePrivateData(), "");
            column.parseColumnTypeUtf8(sdiColumn.columnTypeUtf8());
            column.parsePrivateData(column.sePrivateData);
            // Element names are collected only for type codes 22 and 23, before initByType and
            // calcSize run on the column.
            if ((column.typeCode == 22 || column.typeCode == 23) && sdiColumn.elements() != null) {
                for (DdElement value : sdiColumn.elements()) {
                    column.elements.add(value.name());
                }
            }
            column.initByType();
            column.calcSize();
            // The charset is looked up from the collation after sizing; a non-blank, non-binary
            // charset renames type codes 24 to 27 to their TEXT names.
            column.charset = CharsetUtil.getCharsetFromCollation(sdiColumn.collationId());
            if (column.charset != null && !column.charset.isBlank() && !"binary".equals(column.charset)) {
                switch (column.typeCode) {
                    case 24 -> column.typeName = "TINYTEXT";
                    case 25 -> column.typeName = "MEDIUMTEXT";
                    case 26 -> column.typeName = "LONGTEXT";
                    case 27 -> column.typeName = "TEXT";
                    default -> {
                    }
                }
            }
            // For type 29 with a multi-byte charset the SDI character length replaces the earlier
            // length and longData is set above 255, so 300 gives true and 255 false.
            if (column.typeCode == 29 && CharsetUtil.isMultiByteCharset(column.charset)) {
                column.variableLength = true;
                column.length = sdiColumn.charLength();
                column.longData = column.length > 255;
            }
            // Type codes 16 and 28 do the same whenever any non-blank charset is known, multi-byte
            // or not.
            if ((column.typeCode == 16 || column.typeCode == 28)
                    && column.charset != null && !column.charset.isBlank()) {
                column.length = sdiColumn.charLength();
                column.longData = column.length > 255;
            }
            table.columns.add(column);
        }

        // Name lookup covers only kept columns; with duplicate names the later column wins.
        Map<String, Column> columnsByName = new HashMap<>();
        for (Column column : table.columns) {
            columnsByName.put(column.name, column);
        }
        List<DdIndex> indexes = source.indexes() == null ? List.of() : source.indexes();
        for (DdIndex sdiIndex : indexes) {
            Index index = new Index();
            index.name = sdiIndex.name();
            index.type = sdiIndex.type();
            index.rootPage = sdiIndex.rootPage();
            // An index counts as visible only when the SDI marks it visible and not hidden.
            index.visible = sdiIndex.isVisible() && !sdiIndex.hidden();
            index.comment = Objects.toString(sdiIndex.comment(), "");
            index.algorithm = Objects.toString(sdiIndex.algorithm(), "");
            index.parser = Objects.toString(sdiIndex.parserName(), "");
            index.unique = sdiIndex.type() == 1 || sdiIndex.type() == 2;
            if (sdiIndex.elements() != null) {
                for (DdIndexElement elem : sdiIndex.elements()) {
                    // Parts are added in element order; addIndexElement decides which elements
                    // yield a part.
                    addIndexElement(index, elem, colOpxToName, colOpxToObj, columnsByName);
                }
            }
            // Type 1 is the primary key: its column elements are resolved from position to name to
            // Column and appended to primaryKeyColumns in element order, and elements pointing at
            // hidden columns find no Column and are skipped.
            if (sdiIndex.type() == 1) {
                index.primary = true;
                index.unique = true;
                if (sdiIndex.elements() != null) {
                    for (DdIndexElement elem : sdiIndex.elements()) {
                        if (!elem.isIndexColumn()) {
                            continue;
                        }
                        String pkColName = colOpxToName.get(elem.columnOpx());
                        if (pkColName == null) {
                            continue;
                        }
                        Column pkCol = columnsByName.get(pkColName);
                        if (pkCol != null) {
                            table.primaryKeyColumns.add(pkCol);
                            pkCol.primaryKey = true;
                        }
                    }
                }
            }
            table.indexes.add(index);
        }

        List<DdForeignKey> foreignKeys = source.foreignKeys() == null ? List.of() : source.foreignKeys();
        for (DdForeignKey sdiFk : foreignKeys) {
            ForeignKey foreignKey = new ForeignKey();
            foreignKey.name = sdiFk.name();
            foreignKey.referencedSchema = sdiFk.referencedTableSchemaName();
            foreignKey.referencedTable = sdiFk.referencedTableName();
            foreignKey.updateRule = sdiFk.updateRule();
            foreignKey.deleteRule = sdiFk.deleteRule();
            if (sdiFk.elements() != null) {
                for (DdForeignKeyElement element : sdiFk.elements()) {
                    // Elements whose position has no column are dropped, and a foreign key left
                    // with no references is not added.
                    String column = colOpxToName.get(element.columnOpx());
                    if (column != null && !column.isBlank()) {
                        foreignKey.columnReferences.add(new ForeignKey.ColumnReference(
                                column, element.referencedColumnName()));
                    }
                }
            }
            if (!foreignKey.columnReferences.isEmpty()) {
                table.foreignKeys.add(foreignKey);
            }
        }

        List<DdCheckConstraint> checkConstraints = source.checkConstraints() == null
                ? List.of() : source.checkConstraints();
        for (DdCheckConstraint sdiCheck : checkConstraints) {
            // Check constraints with a null or blank UTF-8 clause are skipped.
            if (sdiCheck.checkClauseUtf8() == null || sdiCheck.checkClauseUtf8().isBlank()) {
                continue;
            }
            CheckConstraint constraint = new CheckConstraint();
            constraint.name = sdiCheck.name();
            constraint.expression = sdiCheck.checkClauseUtf8();
            constraint.enforced = sdiCheck.enforced();
            table.checkConstraints.add(constraint);
        }
        return table;
    }

    /**
     * Adds at most one part per element. An expression part wins first: either the element's own
     * expression or the generation expression of a hidden column at its position. Otherwise only
     * index-column elements that resolve to a kept column add a named part and are listed in
     * includedColumns. The boolean passed to each part is true only when the element order is 3.
     */
    private static void addIndexElement(
            Index index,
            DdIndexElement element,
            Map<Integer, String> colOpxToName,
            Map<Integer, DdColumn> colOpxToObj,
            Map<String, Column> columnsByName) {
        if (index == null || element == null) {
            return;
        }

        String expression = coalesceUtf8(element.expression(), generatedExpression(colOpxToObj.get(element.columnOpx())));
        if (expression != null && !expression.isBlank()) {
            index.parts.add(Index.Part.expression(expression, element.order() == 3));
            return;
        }
        if (!element.isIndexColumn()) {
            return;
        }

        String columnName = colOpxToName.get(element.columnOpx());
        if (columnName == null || columnName.isBlank()) {
            return;
        }
        Column column = columnsByName.get(columnName);
        if (column == null) {
            return;
        }

        index.includedColumns.add(columnName);
        index.parts.add(new Index.Part(
                columnName,
                index.type == 5 ? 0 : indexPrefixLength(element.length(), column), // SPATIAL: stored length, no prefix
                element.order() == 3));
    }

    /**
     * Returns a generation expression only for columns with hidden value 2 or 3, otherwise null,
     * which makes the caller's coalesce fall back to an empty string.
     */
    private static String generatedExpression(DdColumn column) {
        if (column == null || (column.hidden() != 2 && column.hidden() != 3)) {
            return null;
        }
        return coalesceUtf8(column.generationExpressionUtf8(), column.generationExpression());
    }

    /**
     * Prefers a non-blank UTF-8 string, otherwise the second string with null turned into an empty
     * string, so the result is never null.
     */
    private static String coalesceUtf8(String utf8, String latin) {
        if (utf8 != null && !utf8.isBlank()) {
            return utf8;
        }
        return Objects.toString(latin, "");
    }

    /**
     * Converts an index element's byte length into a prefix length in characters, where 0 means
     * the whole column is indexed; non-positive and 0xFFFFFFFF lengths and fixed-length columns
     * give 0.
     */
    private static int indexPrefixLength(long element_length, Column column) {
        if (column == null || element_length <= 0L || element_length == 0xFFFF_FFFFL) {
            return 0;
        }
        if (!column.variableLength) {
            return 0;
        }

        // Example: for varchar(100) with a charset of at most 4 bytes per character, 400 bytes is
        // 100 characters and gives 0, while 40 bytes gives a prefix of 10; binary charsets count
        // bytes as characters.
        int parsedLength = parseTypeLength(column.typeDefinition);
        if (parsedLength > 0) {
            // element length is in bytes, the declared length in characters
            long chars = "binary".equalsIgnoreCase(column.charset)
                    ? element_length
                    : element_length / Math.max(1, CharsetUtil.getCharsetMaxBytes(column.charset));
            if (chars >= parsedLength) {
                return 0;
            }
            return chars > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) chars;
        }

        // Without a parsed declared length, the element is compared in bytes against length, or
        // size when length is not positive, and only a shorter element becomes a prefix.
        long expectedBytes = column.length > 0
                ? column.length
                : column.size;
        if (expectedBytes > 0 && element_length >= expectedBytes) {
            return 0;
        }

        // The divisor is at least 1 in case the charset width comes back as zero, and the result
        // is at least 1, so 3 bytes over 4-byte characters stays a one-character prefix.
        int maxBytes = Math.max(1, CharsetUtil.getCharsetMaxBytes(column.charset));
        long prefixLength = "binary".equalsIgnoreCase(column.charset)
                ? element_length
                : Math.max(1L, element_length / maxBytes);
        return prefixLength > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) prefixLength;
    }

    /**
     * Reads the first number inside the first parentheses: "decimal(10,2)" gives 10, while
     * "varchar()", a type without parentheses, or a non-numeric first item such as "enum('a','b')"
     * gives 0.
     */
    private static int parseTypeLength(String typeDefinition) {
        if (typeDefinition == null) {
            return 0;
        }

        int start = typeDefinition.indexOf('(');
        if (start < 0) {
            return 0;
        }
        int end = typeDefinition.indexOf(')', start + 1);
        if (end <= start + 1) {
            return 0;
        }

        String raw = typeDefinition.substring(start + 1, end).split(",", 2)[0].trim();
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Keeps the last slash-separated segment as the table name and takes the first as schema only
     * when no schema reference is given; "a/b/c" yields schema "a" and table "c". A name like
     * "db/" is kept whole, since split drops trailing empty strings and leaves one part.
     */
    private static QualifiedName splitSchemaAndName(String name, String schemaRef) {
        String schema = schemaRef == null ? "" : schemaRef;
        String tableName = name == null ? "" : name;
        if (tableName.contains("/")) {
            String[] parts = tableName.split("/");
            if (parts.length >= 2) {
                if (schema.isBlank()) {
                    schema = parts[0];
                }
                tableName = parts[parts.length - 1];
            }
        }
        return new QualifiedName(schema, tableName);
    }

    record QualifiedName(String schema, String name) {}
}
