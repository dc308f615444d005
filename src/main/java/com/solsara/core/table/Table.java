/*
 * Holds a parsed table definition in public mutable fields and lists, answers row-layout questions
 * about its columns, and renders it back as a MySQL CREATE TABLE statement. Callers fill the
 * fields and lists first, then call getDDL, which builds one line per column, then the primary key
 * clause, secondary indexes, foreign keys and check constraints, joins them with commas and
 * appends table-level options. Private static helpers normalize defaults, key parts, enum and set
 * values and option strings from their arguments alone, while the instance helpers also read the
 * table charset, collation and option fields. Nothing is cached, so each call works from the
 * current field values.
 */
package com.solsara.core.table;

import com.solsara.core.util.SqlEscaper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * 表结构数据模型
 *
 * 存储解析出来的表结构信息，
 * 可以生成相应的建表 SQL。
 */
public final class Table {

    /**
     * getDDL renders a null name as an empty quoted identifier through Objects.toString.
     */
    public String tableName;
    public String schemaName;
    /**
     * A null or blank engine makes getDDL fall back to ENGINE=InnoDB.
     */
    public String engine;
    /**
     * Either a numeric code that rowFormatName maps to a name, or a name passed through as
     * written; a value that resolves to DEFAULT is left out of the DDL.
     */
    public String rowFormat;
    /**
     * When positive, this takes precedence over defaultCharset and defaultCollation, both for the
     * table options and for deciding whether a column needs its own CHARACTER SET or COLLATE.
     */
    public int collationId;
    public String defaultCharset;
    public String defaultCollation;

    public int mysqlVersionId;

    // 表选项和元数据
    public String createOptions;      // 表选项（"key=value;" 形式，含 autoinc）
    /**
     * Only the keys stats_persistent, stats_auto_recalc, stats_sample_pages and compress are read
     * by appendTableOptions; any other key is ignored.
     */
    public String statsOptions;       // 统计信息及压缩选项（"key=value;" 形式）
    public String comment;            // 表注释
    /**
     * When positive, this is emitted as written and the autoinc entry of createOptions is ignored.
     */
    public Long autoIncrement;        // AUTO_INCREMENT 值
    /**
     * Trimmed and written on its own line after the table options, just before the closing
     * semicolon.
     */
    public String trailingClause;     // 追加在表选项之后的尾部子句

    /**
     * List order is the order of column definitions in the DDL; virtual columns are kept here and
     * filtered by getStoredColumns.
     */
    public final List<Column> columns = new ArrayList<>();
    /**
     * The primary index here is not emitted as a KEY line; getDDL emits it through
     * primaryKeyColumns instead.
     */
    public final List<Index> indexes = new ArrayList<>();
    public final List<ForeignKey> foreignKeys = new ArrayList<>();
    public final List<CheckConstraint> checkConstraints = new ArrayList<>();

    // 主键列（主键索引没有列信息时用于生成 PRIMARY KEY 子句）
    public final List<Column> primaryKeyColumns = new ArrayList<>();
    /**
     * Returns a new list of the non-virtual columns in declaration order, so callers can change it
     * without touching columns.
     */
    public List<Column> getStoredColumns() {
        List<Column> result = new ArrayList<>();
        for (Column c : columns) {
            if (!c.virtual) result.add(c);
        }
        return result;
    }
    /**
     * Same filter as getStoredColumns, further limited to columns flagged variableLength, order
     * kept.
     */
    public List<Column> getVarColumns() {
        List<Column> result = new ArrayList<>();
        for (Column c : columns) {
            if (c.variableLength && !c.virtual) result.add(c);
        }
        return result;
    }
    /**
     * Counts stored columns that are nullable and not part of the primary key, then rounds up to
     * whole bytes.
     */
    public int getNullBitmapSizeNonPk() {
        int nullableCount = 0;
        for (Column c : columns) {
            if (c.nullable && !c.primaryKey && !c.virtual) nullableCount++;
        }
        // Integer ceiling of count / 8: 0 columns give 0 bytes, 1 to 8 give 1, and 9 give (9 + 7)
        // / 8 = 2.
        return (nullableCount + 7) / 8;
    }

    /**
     * 获取主键 B+ 树的根页号，若无主键返回 0
     */
    public int pkRootPageOrZero() {
        // 首先查找主键索引
        for (Index idx : indexes) {
            // A primary index whose rootPage is 0 is passed over, so the search moves on to the
            // unique-index fallback.
            if (idx.primary && idx.rootPage > 0) {
                return idx.rootPage;
            }
        }
        // 如果没有主键索引，查找所有列都是 NOT NULL 的唯一索引
        for (Index idx : indexes) {
            // The fallback takes the first unique index in list order whose columns all exist as
            // stored NOT NULL columns.
            if (idx.unique && idx.rootPage > 0 && allColumnsNotNull(idx)) {
                return idx.rootPage;
            }
        }
        // 0 means neither a primary nor a qualifying unique index has a root page.
        return 0;
    }

    /**
     * An index with no included columns does not qualify. The name map is built from stored
     * columns only, so an index naming a virtual or unknown column fails; if two columns share a
     * name, the later one wins.
     */
    private boolean allColumnsNotNull(Index idx) {
        if (idx == null || idx.includedColumns.isEmpty()) {
            return false;
        }
        java.util.Map<String, Column> columnsByName = new java.util.HashMap<>();
        for (Column column : getStoredColumns()) {
            columnsByName.put(column.name, column);
        }
        for (String key : idx.includedColumns) {
            Column column = columnsByName.get(key);
            // A name absent from the map, or a nullable column, disqualifies the whole index.
            if (column == null || column.nullable || column.virtual) {
                return false;
            }
        }
        return true;
    }

    // ========== DDL 生成 ==========

    /**
     * 生成 CREATE TABLE SQL
     *
     * @return 完整的 CREATE TABLE 语句
     */
    public String getDDL() {
        // Definitions are collected without separators; the commas are added when the statement is
        // assembled below.
        List<String> definitions = new ArrayList<>();
        for (Column c : columns) {
            StringBuilder sb = new StringBuilder();
            // The type text is passed on so appendCharsetAndCollation can skip columns whose type
            // already carries a charset or collation.
            String typeDef = c.getTypeDefForDDL();
            sb.append("  `").append(escapeIdentifier(c.name)).append("` ").append(typeDef);
            appendCharsetAndCollation(sb, c, typeDef);
            // Generated columns get their expression and VIRTUAL or STORED in place of NOT NULL,
            // AUTO_INCREMENT, DEFAULT and ON UPDATE.
            if (isGeneratedColumn(c)) {
                sb.append(" GENERATED ALWAYS AS (").append(generationExpression(c)).append(")");
                sb.append(c.virtual ? " VIRTUAL" : " STORED");
            } else {
                if (!c.nullable) sb.append(" NOT NULL");
                if (c.autoIncrement) sb.append(" AUTO_INCREMENT");
                appendDefaultValue(sb, c);
                appendOnUpdate(sb, c);
            }
            // Version-gated comments let servers below those versions ignore SRID and INVISIBLE;
            // srsIdNull marks an SRID that is not set.
            if (!c.srsIdNull && c.srsId > 0) sb.append(" /*!80003 SRID ").append(c.srsId).append(" */");
            if (c.invisible) sb.append(" /*!80023 INVISIBLE */");
            if (c.comment != null && !c.comment.isBlank()) {
                sb.append(" COMMENT '").append(SqlEscaper.escapeSqlString(c.comment)).append("'");
            }
            definitions.add(sb.toString());
        }
        // The clause depends on primaryKeyColumns being non-empty, even when indexes holds a
        // primary index; findPrimaryKey may return null, and then only the listed columns are
        // used.
        if (!primaryKeyColumns.isEmpty()) {
            definitions.add("  " + primaryKeyClause(findPrimaryKey()));
        }
        for (Index idx : indexes) {
            // The primary index is skipped because it was emitted above; an index with neither
            // parts nor included columns would render an empty column list, so it is dropped.
            if (idx != null && !idx.primary && (!idx.includedColumns.isEmpty() || !idx.parts.isEmpty())) {
                definitions.add("  " + indexDefinition(idx));
            }
        }
        for (ForeignKey fk : foreignKeys) {
            String definition = foreignKeyDefinition(fk);
            // The helpers return an empty string for incomplete definitions, which are left out
            // rather than emitted partly.
            if (!definition.isBlank()) definitions.add("  " + definition);
        }
        for (CheckConstraint cc : checkConstraints) {
            String definition = checkConstraintDefinition(cc);
            if (!definition.isBlank()) definitions.add("  " + definition);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        // The schema qualifier is written only when a non-blank schema name is set.
        if (schemaName != null && !schemaName.isBlank()) {
            sb.append("`").append(escapeIdentifier(schemaName)).append("`.");
        }
        sb.append("`").append(escapeIdentifier(Objects.toString(this.tableName, ""))).append("` (\n");
        // A comma follows every definition but the last: definitions a, b, c become the lines
        // "a,", "b," and "c".
        for (int i = 0; i < definitions.size(); i++) {
            sb.append(definitions.get(i));
            if (i < definitions.size() - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append(") ENGINE=").append(engine != null && !engine.isBlank() ? engine : "InnoDB");
        // With a collation id, both names come from CharsetUtil and COLLATE is written only if a
        // charset was found; otherwise the text fields are used trimmed.
        if (collationId > 0) {
            String cs = CharsetUtil.getCharsetFromCollation(collationId);
            if (cs != null && !cs.isBlank()) {
                sb.append(" DEFAULT CHARSET=").append(cs);
                String co = CharsetUtil.getCollationName(collationId);
                if (co != null && !co.isBlank()) {
                    sb.append(" COLLATE=").append(co);
                }
            }
        } else if (defaultCharset != null && !defaultCharset.isBlank()) {
            sb.append(" DEFAULT CHARSET=").append(defaultCharset.trim());
            if (defaultCollation != null && !defaultCollation.isBlank()) {
                sb.append(" COLLATE=").append(defaultCollation.trim());
            }
        }
        // For example rowFormat "2" becomes ROW_FORMAT=Dynamic, while null maps to "" and is left
        // out, as is DEFAULT in any letter case.
        String rowFormatName = rowFormatName(rowFormat);
        if (rowFormatName != null && !rowFormatName.isBlank() && !"DEFAULT".equalsIgnoreCase(rowFormatName)) {
            sb.append(" ROW_FORMAT=").append(rowFormatName);
        }
        if (comment != null && !comment.isBlank()) {
            sb.append(" COMMENT='").append(SqlEscaper.escapeSqlString(comment)).append("'");
        }
        // Option order: ENGINE, charset and collation, ROW_FORMAT, COMMENT, then AUTO_INCREMENT
        // and the statistics and compression options, then the trailing clause.
        appendTableOptions(sb);
        if (trailingClause != null && !trailingClause.isBlank()) {
            sb.append("\n").append(trailingClause.trim());
        }
        sb.append(";\n");
        return sb.toString();
    }

    /**
     * Writes a column's charset or collation only where it differs from the table's: if both match
     * nothing is written, and if only the collation differs only COLLATE is written. A binary or
     * unresolved charset writes nothing.
     */
    private void appendCharsetAndCollation(StringBuilder sb, Column c, String typeDef) {
        if (!needsCharset(c, typeDef)) {
            return;
        }

        String charset = CharsetUtil.getCharsetFromCollation(c.collationId);
        String collation = CharsetUtil.getCollationName(c.collationId);
        if (charset == null || charset.isBlank() || "binary".equalsIgnoreCase(charset)) {
            return;
        }

        // The table side comes from collationId when positive, otherwise from defaultCharset (null
        // read as "") and defaultCollation, which may stay null.
        String tableCharset = collationId > 0 ? CharsetUtil.getCharsetFromCollation(collationId) : Objects.toString(defaultCharset, "");
        String tableCollation = collationId > 0 ? CharsetUtil.getCollationName(collationId) : defaultCollation;
        // A blank table charset forces CHARACTER SET; a null table collation forces COLLATE
        // whenever the column collation is known.
        boolean needsCharsetBlock = tableCharset == null || tableCharset.isBlank()
                || !charset.equalsIgnoreCase(tableCharset);
        boolean needsCollateBlock = collation != null && !collation.isBlank()
                && (tableCollation == null || !collation.equalsIgnoreCase(tableCollation));

        if (needsCharsetBlock) {
            sb.append(" CHARACTER SET ").append(charset);
        }
        if (needsCollateBlock) {
            sb.append(" COLLATE ").append(collation);
        }
    }

    /**
     * Requires a positive column collation id, non-blank type text that does not already name a
     * charset or collation, and a type code from the listed set.
     */
    private static boolean needsCharset(Column c, String typeDef) {
        if (c == null || c.collationId <= 0) {
            return false;
        }
        if (typeDef == null || typeDef.isBlank()) {
            return false;
        }
        String lower = typeDef.toLowerCase(java.util.Locale.ROOT);
        // Case-insensitive search, so a type text such as "varchar(10) CHARACTER SET x" is not
        // given a second charset.
        if (lower.contains("character set") || lower.contains(" charset") || lower.contains(" collate")) {
            return false;
        }
        // 只有字符类的列类型才输出字符集
        return switch (c.typeCode) {
            case 16, 22, 23, 24, 25, 26, 27, 28, 29 -> true;
            default -> false;
        };
    }

    private static String escapeIdentifier(String name) {
        // Backticks are doubled for use inside backtick quotes: a`b becomes a``b.
        return name.replace("`", "``");
    }

    /**
     * Type 4 renders FULLTEXT KEY and 5 SPATIAL KEY; otherwise the unique flag or type 2 gives
     * UNIQUE KEY, and anything else plain KEY. The name is written only when non-blank.
     */
    private static String indexDefinition(Index idx) {
        StringBuilder sb = new StringBuilder();
        if (idx.type == 4) sb.append("FULLTEXT KEY");
        else if (idx.type == 5) sb.append("SPATIAL KEY");
        else if (idx.unique || idx.type == 2) sb.append("UNIQUE KEY");
        else sb.append("KEY");
        if (idx.name != null && !idx.name.isBlank()) {
            sb.append(" `").append(escapeIdentifier(idx.name)).append("`");
        }
        StringJoiner cols = new StringJoiner(", ");
        // Parts are preferred because they carry prefix lengths, expressions and DESC;
        // includedColumns only supplies bare names.
        if (!idx.parts.isEmpty()) {
            for (Index.Part part : idx.parts) {
                if (part == null) continue;
                cols.add(keyPartSql(part));
            }
        } else {
            for (String column : idx.includedColumns) {
                if (column == null || column.isBlank()) continue;
                cols.add("`" + escapeIdentifier(column) + "`");
            }
        }
        sb.append(" (").append(cols).append(")");
        // Only BTREE, HASH and RTREE survive indexAlgorithm, so any other value leaves out the
        // USING clause.
        String algorithm = indexAlgorithm(idx.algorithm);
        if (algorithm != null && !algorithm.isBlank()) {
            sb.append(" USING ").append(algorithm);
        }
        if (idx.parser != null && !idx.parser.isBlank()) {
            sb.append(" WITH PARSER ").append(quoteParserName(idx.parser));
        }
        if (idx.comment != null && !idx.comment.isBlank()) {
            sb.append(" COMMENT '").append(SqlEscaper.escapeSqlString(idx.comment)).append("'");
        }
        // An invisible index gets a version-gated INVISIBLE comment.
        if (!idx.visible) sb.append(" /*!80000 INVISIBLE */");
        return sb.toString();
    }

    /**
     * Returns the first non-null primary index in list order, or null when there is none.
     */
    private Index findPrimaryKey() {
        for (Index idx : indexes) {
            if (idx != null && idx.primary) return idx;
        }
        return null;
    }

    /**
     * pk may be null. Key parts are preferred; when none render to text, the column names from
     * primaryKeyColumns are used instead.
     */
    private String primaryKeyClause(Index pk) {
        StringBuilder out = new StringBuilder("PRIMARY KEY (");
        StringJoiner cols = new StringJoiner(", ");
        if (pk != null && !pk.parts.isEmpty()) {
            for (Index.Part part : pk.parts) {
                if (part == null) continue;
                String sql = keyPartSql(part);
                if (!sql.isBlank()) cols.add(sql);
            }
        }
        // Reached when pk is null, has no parts, or every part rendered blank.
        if (cols.length() == 0) {
            for (Column c : primaryKeyColumns) cols.add("`" + escapeIdentifier(c.name) + "`");
        }
        out.append(cols).append(")");
        String algorithm = indexAlgorithm(pk == null ? null : pk.algorithm);
        if (algorithm != null && !algorithm.isBlank()) out.append(" USING ").append(algorithm);
        if (pk != null && pk.comment != null && !pk.comment.isBlank()) {
            out.append(" COMMENT '").append(SqlEscaper.escapeSqlString(pk.comment)).append("'");
        }
        return out.toString();
    }

    /**
     * An expression, wrapped in parentheses, takes precedence over a column name; column name with
     * prefixLength 10 and descending renders as `name`(10) DESC.
     */
    private static String keyPartSql(Index.Part part) {
        StringBuilder sb = new StringBuilder();
        if (part.expression != null && !part.expression.isBlank()) {
            sb.append("(").append(part.expression.trim()).append(")");
        } else if (part.columnName != null && !part.columnName.isBlank()) {
            sb.append("`").append(escapeIdentifier(part.columnName)).append("`");
            if (part.prefixLength > 0) sb.append("(").append(part.prefixLength).append(")");
        }
        if (part.descending) sb.append(" DESC");
        return sb.toString();
    }

    /**
     * Trims and upper-cases before matching: " btree " gives BTREE, and "foo" gives null.
     */
    private static String indexAlgorithm(String algorithm) {
        if (algorithm == null || algorithm.isBlank()) return null;
        String upper = algorithm.trim().toUpperCase(java.util.Locale.ROOT);
        return switch (upper) {
            case "BTREE", "HASH", "RTREE" -> upper;
            default -> null;
        };
    }

    /**
     * A name made only of letters, digits, _ and $ is written bare; any other is backtick-quoted,
     * so "my-parser" becomes `my-parser`.
     */
    private static String quoteParserName(String parser) {
        String trimmed = parser.trim();
        if (trimmed.matches("[A-Za-z0-9_$]+")) return trimmed;
        return "`" + escapeIdentifier(trimmed) + "`";
    }

    /**
     * A positive autoIncrement field is written as is; otherwise the autoinc entry of
     * createOptions is used plus one, so "autoinc=41;" gives AUTO_INCREMENT=42 and "autoinc=0;"
     * gives 1.
     */
    private void appendTableOptions(StringBuilder sb) {
        if (autoIncrement != null && autoIncrement > 0) {
            sb.append(" AUTO_INCREMENT=").append(autoIncrement);
        } else {
            Map<String, String> options = parseOptionMap(createOptions);
            String stored = options.get("autoinc");
            if (stored != null && !stored.isBlank()) {
                try {
                    sb.append(" AUTO_INCREMENT=").append(Long.parseLong(stored.trim()) + 1L);
                } catch (NumberFormatException ignored) {
                    // Skip values that are not numbers.
                }
            }
        }

        Map<String, String> stats = parseOptionMap(statsOptions);
        String statsPersistent = stats.get("stats_persistent");
        if (statsPersistent != null && !statsPersistent.isBlank()) {
            sb.append(" STATS_PERSISTENT=").append(statsPersistent.trim());
        }
        String statsAutoRecalc = stats.get("stats_auto_recalc");
        // "1" writes STATS_AUTO_RECALC=1 and "2" writes STATS_AUTO_RECALC=0; any other value,
        // including "0", writes nothing.
        if ("1".equals(statsAutoRecalc)) {
            sb.append(" STATS_AUTO_RECALC=1");
        } else if ("2".equals(statsAutoRecalc)) {
            sb.append(" STATS_AUTO_RECALC=0");
        }
        String statsSamplePages = stats.get("stats_sample_pages");
        if (statsSamplePages != null && !statsSamplePages.isBlank()) {
            try {
                // Zero and negative sample counts are left out, as are non-numeric ones.
                long v = Long.parseLong(statsSamplePages.trim());
                if (v > 0) sb.append(" STATS_SAMPLE_PAGES=").append(v);
            } catch (NumberFormatException ignored) {
                // Skip values that are not numbers.
            }
        }
        String compression = stats.get("compress");
        if (compression != null && !compression.isBlank()) {
            // The compression value is escaped and written as a quoted string.
            sb.append(" COMPRESSION='").append(SqlEscaper.escapeSqlString(compression)).append("'");
        }
    }

    /**
     * Splits on ';' and then on the first '=', trimming keys and values: "a=1;b=x=y;;c" gives a=1
     * and b=x=y, drops c, which has no '=', and a repeated key keeps its last value.
     */
    private static Map<String, String> parseOptionMap(String options) {
        Map<String, String> out = new HashMap<>();
        if (options == null || options.isBlank()) return out;
        for (String part : options.split(";")) {
            if (part == null || part.isBlank()) continue;
            String[] kv = part.split("=", 2);
            if (kv.length == 2 && !kv[0].isBlank()) out.put(kv[0].trim(), kv[1].trim());
        }
        return out;
    }

    /**
     * Returns "" when there are no column pairs, no referenced table, or no pair with both sides
     * named. Pairs with a blank side are skipped as a whole, so both column lists stay the same
     * length.
     */
    private static String foreignKeyDefinition(ForeignKey fk) {
        if (fk == null || fk.columnReferences.isEmpty() || fk.referencedTable == null || fk.referencedTable.isBlank()) return "";
        StringJoiner cols = new StringJoiner(", ");
        StringJoiner refs = new StringJoiner(", ");
        for (ForeignKey.ColumnReference ref : fk.columnReferences) {
            if (ref.column == null || ref.column.isBlank()
                    || ref.referencedColumn == null || ref.referencedColumn.isBlank()) continue;
            cols.add("`" + escapeIdentifier(ref.column) + "`");
            refs.add("`" + escapeIdentifier(ref.referencedColumn) + "`");
        }
        if (cols.length() == 0 || refs.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        if (fk.name != null && !fk.name.isBlank()) {
            sb.append("CONSTRAINT `").append(escapeIdentifier(fk.name)).append("` ");
        }
        sb.append("FOREIGN KEY (").append(cols).append(") REFERENCES ");
        if (fk.referencedSchema != null && !fk.referencedSchema.isBlank()) {
            sb.append("`").append(escapeIdentifier(fk.referencedSchema)).append("`.");
        }
        sb.append("`").append(escapeIdentifier(fk.referencedTable)).append("` (")
          .append(refs).append(")");
        appendReferentialAction(sb, "ON DELETE", fk.deleteRule);
        appendReferentialAction(sb, "ON UPDATE", fk.updateRule);
        return sb.toString();
    }

    /**
     * Underscores become spaces and the text is upper-cased, so "set_null" gives ON DELETE SET
     * NULL; an action outside the five listed ones is omitted.
     */
    private static void appendReferentialAction(StringBuilder sb, String prefix, String action) {
        if (action == null || action.isBlank()) return;
        String a = action.trim().replace('_', ' ').toUpperCase();
        if ("NO ACTION".equals(a) || "RESTRICT".equals(a) || "CASCADE".equals(a)
                || "SET NULL".equals(a) || "SET DEFAULT".equals(a)) {
            sb.append(" ").append(prefix).append(" ").append(a);
        }
    }

    /**
     * Precedence: auto-increment or hasNoDefault writes nothing; then defaultOption as an
     * expression; then defaultNull; then the literal defaultValue. For example "abc" on a text
     * column gives DEFAULT 'abc', and "5" on a numeric type gives DEFAULT 5.
     */
    private static void appendDefaultValue(StringBuilder sb, Column c) {
        if (c == null || c.autoIncrement || c.hasNoDefault) return;
        if (c.defaultOption != null && !c.defaultOption.isBlank()) {
            sb.append(" DEFAULT ").append(formatDefaultExpression(c.defaultOption));
            return;
        }
        if (c.defaultNull) {
            // A NOT NULL column flagged defaultNull gets no DEFAULT at all, since DEFAULT NULL
            // would contradict NOT NULL.
            if (c.nullable) sb.append(" DEFAULT NULL");
            return;
        }
        if (c.defaultValue == null || c.defaultValue.isBlank()) {
            return;
        }

        String protectedDefault = canonicalEnumValue(c, c.defaultValue.trim());
        // 默认值不是来自 utf8 文本时，Base64 形式的默认值不输出
        if (!c.defaultFromUtf8 && isBase64Literal(protectedDefault)) {
            return;
        }
        // Already quoted values, including N'...' and _charset'...' forms, are written verbatim
        // and not quoted again.
        if (isQuotedString(protectedDefault) || isNationalString(protectedDefault)) {
            sb.append(" DEFAULT ").append(protectedDefault);
            return;
        }
        // isFunctionDefault counts any value containing "(" as a function, so "now()" is written
        // unquoted.
        if (isNumericType(c.typeCode) || isFunctionDefault(protectedDefault)
                || isHexLiteral(protectedDefault) || isBitLiteral(protectedDefault)) {
            sb.append(" DEFAULT ").append(protectedDefault);
        } else {
            sb.append(" DEFAULT '").append(SqlEscaper.escapeSqlString(protectedDefault)).append("'");
        }
    }

    private static void appendOnUpdate(StringBuilder sb, Column c) {
        if (c == null || c.onUpdateValue == null || c.onUpdateValue.isBlank()) return;
        sb.append(" ON UPDATE ").append(c.onUpdateValue.trim());
    }

    /**
     * "(a+1)" stays as is; values starting with CURRENT_ and NULL stay bare, so
     * CURRENT_TIMESTAMP(3) is not wrapped; "concat(a,b)" becomes "(concat(a,b))"; "5" stays "5".
     */
    private static String formatDefaultExpression(String defaultValue) {
        String v = defaultValue.trim();
        if (v.startsWith("(") && v.endsWith(")")) return v;
        String upper = v.toUpperCase(java.util.Locale.ROOT);
        if (upper.startsWith("CURRENT_") || upper.equals("NULL")) return v;
        if (v.contains("(") || v.contains(")")) return "(" + v + ")";
        return v;
    }

    /**
     * Null-tolerant wrapper, so getDDL's branch does not test the column itself.
     */
    private static boolean isGeneratedColumn(Column c) {
        return c != null && c.isGenerated();
    }

    /**
     * generatedColumnDefinition is preferred over generatedExpression; null is returned when both
     * are blank.
     */
    private static String generationExpression(Column c) {
        if (c == null) return null;
        if (c.generatedColumnDefinition != null && !c.generatedColumnDefinition.isBlank()) return c.generatedColumnDefinition;
        if (c.generatedExpression != null && !c.generatedExpression.isBlank()) return c.generatedExpression;
        return null;
    }

    /**
     * Returns "" when there is no expression; the expression goes inside CHECK (...) as written,
     * and a constraint that is not enforced gets NOT ENFORCED.
     */
    private static String checkConstraintDefinition(CheckConstraint cc) {
        if (cc == null || cc.expression == null || cc.expression.isBlank()) return "";
        StringBuilder sb = new StringBuilder();
        if (cc.name != null && !cc.name.isBlank()) {
            sb.append("CONSTRAINT `").append(escapeIdentifier(cc.name)).append("` ");
        }
        sb.append("CHECK (").append(cc.expression).append(")");
        if (!cc.enforced) sb.append(" NOT ENFORCED");
        return sb.toString();
    }

    /**
     * 判断是否是数值类型
     */
    private static boolean isNumericType(int typeCode) {
        // Type codes listed here get unquoted default values in appendDefaultValue.
        return switch (typeCode) {
            case 1, 2, 3, 4, 5, 6, 9, 10, 21, 17, 14 -> true;
            default -> false;
        };
    }

    /**
     * 判断是否是 MySQL 函数作为默认值的情况
     * （如 CURRENT_TIMESTAMP, CURRENT_DATE, now() 等）
     */
    private static boolean isFunctionDefault(String value) {
        if (value == null) return false;
        String upper = value.toUpperCase(java.util.Locale.ROOT);
        // Matches exactly NULL, a CURRENT_ or "CURRENT " prefix, or any opening parenthesis, all
        // case-insensitively.
        return upper.equals("NULL") ||
               upper.startsWith("CURRENT_") ||
               upper.startsWith("CURRENT ") ||
               upper.contains("(");
    }

    /**
     * Accepts the 0x form and the X'...' form in either letter case.
     */
    private static boolean isHexLiteral(String value) {
        return value != null && (value.startsWith("0x") || value.startsWith("0X")
                || value.startsWith("X'") || value.startsWith("x'"));
    }

    private static boolean isBitLiteral(String value) {
        return value != null && (value.startsWith("B'") || value.startsWith("b'"));
    }

    /**
     * Elements come from column.elements, or are parsed from typeDefinition when that list is
     * empty. For an enum the default is replaced by the element's declared spelling; for a set
     * each comma-separated token is, so with elements Red and Green the set default "red,GREEN"
     * becomes "Red,Green". Values matching no element are kept unchanged.
     */
    private static String canonicalEnumValue(Column column, String value) {
        if (column == null || value == null) return value;
        List<String> elements = column.elements;
        if ((elements == null || elements.isEmpty()) && column.typeDefinition != null) {
            elements = parseEnumValues(column.typeDefinition);
        }
        if (elements == null || elements.isEmpty()) return value;

        // The type text falls back to typeName when typeDefinition is null.
        String typeDefinition = Objects.toString(column.typeDefinition, column.typeName)
                .toLowerCase(java.util.Locale.ROOT);
        boolean enumType = column.typeCode == 22
                || typeDefinition.startsWith("enum");
        if (enumType) {
            return findCanonicalValue(elements, value);
        }

        boolean setType = column.typeCode == 23 || typeDefinition.startsWith("set");
        if (!setType) return value;

        String[] tokens = value.split(",");
        StringJoiner joiner = new StringJoiner(",");
        for (String token : tokens) {
            joiner.add(findCanonicalValue(elements, token.trim()));
        }
        return joiner.toString();
    }

    /**
     * An exact match is tried first, so among elements differing only in case the exact one is
     * kept; otherwise the first case-insensitive match in declaration order wins.
     */
    private static String findCanonicalValue(List<String> elements, String value) {
        if (elements.contains(value)) return value;
        for (String element : elements) {
            if (element.equals(value) || element.equalsIgnoreCase(value)) {
                return element;
            }
        }
        return value;
    }

    /**
     * Reads the text between the first '(' and the last ')', splitting on commas outside single or
     * double quotes; a backslash inside quotes takes the next character literally, so
     * enum('a','b\'c') gives a and b'c. Without parentheses the list is empty.
     */
    private static List<String> parseEnumValues(String typeDefinition) {
        List<String> out = new ArrayList<>();
        int start = typeDefinition.indexOf('(');
        int end = typeDefinition.lastIndexOf(')');
        if (start < 0 || end <= start) return out;

        String body = typeDefinition.substring(start + 1, end);
        StringBuilder current = new StringBuilder();
        boolean inQuote = false;
        char quote = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (inQuote) {
                if (c == quote) {
                    inQuote = false;
                } else if (c == '\\' && i + 1 < body.length()) {
                    // The escaped character is consumed here, so an escaped quote does not end the
                    // element.
                    current.append(body.charAt(++i));
                } else {
                    current.append(c);
                }
                continue;
            }
            if (c == '\'' || c == '"') {
                inQuote = true;
                quote = c;
            } else if (c == ',') {
                out.add(current.toString());
                current.setLength(0);
            }
        }
        // The last element has no trailing comma, so it is added after the loop; an empty body
        // therefore still gives one empty element.
        out.add(current.toString());
        return out;
    }

    /**
     * 判断是否是 Base64 编码的字面值
     */
    private static boolean isBase64Literal(String value) {
        // Needs length at least 4, a multiple of 4, and only Base64 characters with up to two '='
        // of padding: "QUJD" matches and "abc" does not, but a plain word such as "abcd" matches
        // too.
        if (value == null) return false;
        value = value.replace("\n", ""); // SDI 的 Base64 文本每 76 个字符换行
        if (value.length() < 4) return false;
        if (value.length() % 4 != 0) return false;
        return value.matches("[A-Za-z0-9+/]+={0,2}");
    }

    /**
     * True only when the opening quote's match is the last character: "'a'" is quoted, while
     * "'a'b'" closes at index 3 and is not.
     */
    private static boolean isQuotedString(String value) {
        if (value == null || value.length() < 2) return false;
        char quote = value.charAt(0);
        if (quote != '\'' && quote != '"') return false;
        return quotedStringEnd(value, 0) == value.length();
    }

    /**
     * Accepts N'...' and a charset introducer such as _latin1'x', as long as the quoted part runs
     * to the end of the trimmed value.
     */
    private static boolean isNationalString(String value) {
        if (value == null || value.isBlank()) return false;
        value = value.trim();
        int quoteIndex = nationalPrefixLength(value);
        return quoteIndex >= 0 && quotedStringEnd(value, quoteIndex) == value.length();
    }

    /**
     * Returns the index of the opening quote: 1 for N'x', 4 for _abc'x', and -1 when there is no
     * prefix, as for _'x', whose name part is empty.
     */
    private static int nationalPrefixLength(String value) {
        if (value.length() >= 2 && (value.charAt(0) == 'N' || value.charAt(0) == 'n')
                && (value.charAt(1) == '\'' || value.charAt(1) == '"')) {
            return 1;
        }
        if (value.length() >= 3 && value.charAt(0) == '_') {
            int i = 1;
            while (i < value.length()) {
                char c = value.charAt(i);
                if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                    i++;
                } else {
                    break;
                }
            }
            if (i > 1 && i < value.length()
                    && (value.charAt(i) == '\'' || value.charAt(i) == '"')) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index just past the closing quote, or -1 if it is unterminated. A doubled quote
     * and a backslash-escaped character stay inside, so "'a''b'" ends at 6, its full length.
     */
    private static int quotedStringEnd(String value, int quoteIndex) {
        if (value == null || quoteIndex < 0 || quoteIndex >= value.length()) return -1;
        char quote = value.charAt(quoteIndex);
        if (quote != '\'' && quote != '"') return -1;
        for (int i = quoteIndex + 1; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == quote) {
                if (i + 1 < value.length() && value.charAt(i + 1) == quote) {
                    i++;
                } else {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * 获取行格式名称
     */
    private static String rowFormatName(String rowFormat) {
        // Null gives ""; codes 1 to 6 map to the names below, and any other value is returned
        // trimmed, so " Dynamic " gives "Dynamic".
        if (rowFormat == null) return "";
        return switch (rowFormat.trim()) {
            case "1" -> "Fixed";
            case "2" -> "Dynamic";
            case "3" -> "Compressed";
            case "4" -> "Redundant";
            case "5" -> "Compact";
            case "6" -> "Paged";
            default -> rowFormat.trim();
        };
    }
}
