/*
 * Turns the text of a MySQL CREATE TABLE statement into a Table model with its columns, indexes,
 * foreign keys, check constraints and table options. The markers of versioned comments are
 * stripped first. A Parser then splits the whole text into tokens that keep their source offsets,
 * and walks them with one shared cursor while it fills a single Table and a lower-cased map of
 * columns by name. After the table options are read, a final pass marks primary-key columns, gives
 * character columns the table collation where they lack one, and turns CHAR/VARCHAR character
 * counts into byte lengths. Raw text of expressions, defaults and partition clauses is cut from
 * the source by token offsets, and bad input ends in IllegalArgumentException.
 */
package com.solsara.core.table;

import com.solsara.core.frm.FrmCharset;
import com.solsara.core.util.SqlEscaper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds a Table from a MySQL CREATE TABLE statement (for data without SDI, e.g. MySQL 5.x).
 *
 * <p>The table is filled the same way {@link TableFromFrm} and {@link TableFromSdi} fill it, so that
 * the record parser and {@link Table#getDDL()} read it alike.
 */
public final class TableFromDdl {
    /**
     * Base type names that typeCode maps to one shared type code, checked before its switch so
     * every spatial name gets the same code.
     */
    private static final Set<String> SPATIAL_TYPES = Set.of("geometry", "point", "linestring", "polygon",
            "multipoint", "multilinestring", "multipolygon", "geometrycollection", "geomcollection");

    private TableFromDdl() {}

    /**
     * Reads a CREATE TABLE statement from a file.
     *
     * @param f file holding the statement
     * @return table model
     * @throws IOException when the file cannot be read
     */
    public static Table fromCreateTableSqlFile(Path f) throws IOException {
        // The file is decoded as UTF-8 whatever its actual encoding.
        return fromCreateTableSql(Files.readString(f, StandardCharsets.UTF_8));
    }

    /**
     * Parses a CREATE TABLE statement.
     *
     * @param sql the statement
     * @return table model
     * @throws IllegalArgumentException when the text is not a CREATE TABLE statement
     */
    public static Table fromCreateTableSql(String sql) {
        if (sql == null || sql.isBlank()) {
            throw new IllegalArgumentException("empty CREATE TABLE statement");
        }
        // Stripping must come before parsing because the tokenizer drops everything inside
        // comments, so the content of a versioned comment such as a partition clause would be
        // lost.
        return new Parser(stripVersionComments(sql)).parse();
    }

    /** Removes the markers of versioned comments ({@code /*!50100 ... *}{@code /}), keeping their content. */
    private static String stripVersionComments(String sql) {
        StringBuilder sb = new StringBuilder(sql.length());
        int depth = 0;
        // The quote character currently open, or 0; markers inside string literals or backtick
        // identifiers are copied unchanged.
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote != 0) {
                sb.append(ch);
                // A backslash escapes the next character in single- or double-quoted text only, so
                // an escaped quote does not end the literal; a doubled quote simply closes and
                // reopens it.
                if (ch == '\\' && quote != '`' && i + 1 < sql.length()) {
                    sb.append(sql.charAt(++i));
                } else if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
                sb.append(ch);
            } else if (sql.startsWith("/*!", i)) {
                i += 3;
                while (i < sql.length() && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
                // After the digit run, i points at the first non-digit, and the loop's own
                // increment would skip it without this step back.
                i--;
                depth++;
                sb.append(' ');
            } else if (depth > 0 && sql.startsWith("*/", i)) {
                i++;
                depth--;
                sb.append(' ');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Token categories from tokenize: WORD is a bare word, IDENT a backtick identifier, STRING a
     * quoted literal with its quotes, NUMBER a digit run, SYMBOL a single other character.
     */
    private enum Kind { WORD, IDENT, STRING, NUMBER, SYMBOL }

    /**
     * Start and end are offsets into the stripped text, end exclusive, used to cut raw source
     * slices.
     */
    private record Token(Kind kind, String text, int start, int end) {
        boolean is(String word) {
            // Only bare words and symbols match keywords, so a backtick-quoted `key` or `primary`
            // is never read as a keyword.
            return (kind == Kind.WORD || kind == Kind.SYMBOL) && text.equalsIgnoreCase(word);
        }

        /** Identifier or bare word as a name. */
        String name() {
            // Backtick identifiers already hold their unquoted content, so the text is returned as
            // it is.
            return text;
        }
    }

    /** Recursive-descent parser over the statement's tokens. */
    private static final class Parser {
        /**
         * The stripped statement text that token offsets point into.
         */
        private final String sql;
        private final List<Token> tokens = new ArrayList<>();
        /**
         * Index of the next unread token, shared by every parse method; each method leaves it just
         * after what it consumed.
         */
        private int pos;
        private final Table table = new Table();
        /**
         * Keys are lower-cased so finishColumns finds columns case-insensitively from index column
         * names.
         */
        private final Map<String, Column> columnsByName = new HashMap<>();

        Parser(String sql) {
            this.sql = sql;
            // The whole statement is tokenized up front so parsing can peek ahead and slice source
            // text by offsets.
            tokenize();
        }

        Table parse() {
            expect("CREATE");
            accept("TEMPORARY");
            expect("TABLE");
            if (accept("IF")) {
                expect("NOT");
                expect("EXISTS");
            }
            // A name followed by a "." token is the schema, and the next name is the table.
            String first = nextName();
            if (accept(".")) {
                table.schemaName = first;
                table.tableName = nextName();
            } else {
                table.tableName = first;
            }
            expect("(");
            // At least one definition is required; definitions are separated by commas at the top
            // level of the parentheses.
            do {
                parseDefinition();
            } while (accept(","));
            expect(")");
            parseTableOptions();
            // Runs last because a PRIMARY KEY clause may come after the columns it names.
            finishColumns();
            return table;
        }

        private void parseDefinition() {
            String constraint = null;
            // CONSTRAINT may be followed directly by the constraint keyword, in which case the
            // name stays null.
            if (accept("CONSTRAINT")) {
                if (!peek().is("PRIMARY") && !peek().is("UNIQUE") && !peek().is("FOREIGN") && !peek().is("CHECK")) {
                    constraint = nextName();
                }
            }
            Token t = peek();
            // Index type numbers used throughout: 1 primary, 2 unique, 3 plain, 4 fulltext, 5
            // spatial, as newIndex derives primary and unique from them.
            if (t.is("PRIMARY")) {
                next();
                expect("KEY");
                // A primary key is always named "PRIMARY", even when a CONSTRAINT name was given.
                parseIndex(1, "PRIMARY");
            } else if (t.is("UNIQUE")) {
                next();
                if (!accept("KEY")) {
                    accept("INDEX");
                }
                parseIndex(2, constraint);
            } else if (t.is("KEY") || t.is("INDEX")) {
                next();
                parseIndex(3, null);
            } else if (t.is("FULLTEXT") || t.is("SPATIAL")) {
                next();
                if (!accept("KEY")) {
                    accept("INDEX");
                }
                // t still holds the peeked FULLTEXT or SPATIAL token, so it picks the type after
                // next() has advanced.
                parseIndex(t.is("FULLTEXT") ? 4 : 5, null);
            } else if (t.is("FOREIGN")) {
                next();
                expect("KEY");
                parseForeignKey(constraint);
            } else if (t.is("CHECK")) {
                next();
                parseCheck(constraint);
            } else {
                // Any other leading token is taken as a column name, so an unknown clause keyword
                // reaches typeCode or nextName and fails there.
                parseColumn();
            }
        }

        private void parseColumn() {
            String name = nextName();
            Token typeToken = next();
            String type = typeToken.text().toLowerCase(Locale.ROOT);
            // "double precision" is read as plain "double".
            if (type.equals("double") && accept("PRECISION")) {
                type = "double";
            }
            // Joins two-word types such as "national varchar" or "long varchar" into the names
            // typeCode expects.
            if (type.equals("national") || type.equals("long")) {
                type = type + " " + next().text().toLowerCase(Locale.ROOT);
            }
            List<String> args = new ArrayList<>();
            String argText = "";
            // Type arguments are collected one token each; for varchar(255) args is ["255"],
            // argText is "(255)" and typeDef becomes "varchar(255)".
            if (peek().is("(")) {
                int open = pos;
                next();
                do {
                    Token a = next();
                    // Enum and set members are unquoted string literals; other arguments stay as
                    // token text.
                    args.add(a.kind() == Kind.STRING ? unquote(a.text()) : a.text());
                } while (accept(","));
                expect(")");
                // argText is the raw source from the opening to the closing parenthesis, so
                // spacing inside is kept.
                argText = sql.substring(tokens.get(open).start(), tokens.get(pos - 1).end());
            }
            StringBuilder typeDef = new StringBuilder(type).append(argText);
            // The column's ordinal is its position among the columns parsed so far.
            Column column = new Column(table.columns.size(), name, typeCode(type));
            column.elements.addAll(isEnumOrSet(type) ? args : List.of());
            if (!isEnumOrSet(type) && !args.isEmpty()) {
                // For decimal(10,2) precision is 10 and scale 2; a single argument gives scale 0,
                // and a non-numeric one gives 0 through parseInt.
                column.precision = parseInt(args.get(0));
                column.scale = args.size() > 1 ? parseInt(args.get(1)) : 0;
            }
            String charset = null;
            String collation = null;
            boolean hasDefault = false;
            boolean notNull = false;
            boolean storedGenerated = false;
            // Attributes are read until the comma or closing parenthesis that ends the definition;
            // nested parentheses are consumed by the helpers, so their commas never stop this
            // loop.
            while (pos < tokens.size() && !peek().is(",") && !peek().is(")")) {
                Token t = next();
                if (t.is("UNSIGNED") || t.is("ZEROFILL") || t.is("SIGNED")) {
                    // UNSIGNED and ZEROFILL set the flag, while SIGNED leaves it as it was; all
                    // three are appended to the type text in lower case.
                    column.unsigned |= !t.is("SIGNED");
                    typeDef.append(' ').append(t.text().toLowerCase(Locale.ROOT));
                } else if (t.is("CHARACTER") || t.is("CHARSET")) {
                    accept("SET");
                    charset = nextName().toLowerCase(Locale.ROOT);
                } else if (t.is("COLLATE")) {
                    collation = nextName().toLowerCase(Locale.ROOT);
                } else if (t.is("BINARY")) {
                    // A sentinel that applyType turns into the charset's _bin collation.
                    collation = "binary-collation";
                } else if (t.is("NOT")) {
                    expect("NULL");
                    notNull = true;
                } else if (t.is("DEFAULT")) {
                    hasDefault = true;
                    parseDefault(column);
                } else if (t.is("AUTO_INCREMENT")) {
                    column.autoIncrement = true;
                } else if (t.is("PRIMARY")) {
                    expect("KEY");
                    addColumnIndex(column, 1, "PRIMARY");
                } else if (t.is("UNIQUE")) {
                    accept("KEY");
                    // An inline UNIQUE index is named after its column.
                    addColumnIndex(column, 2, column.name);
                } else if (t.is("KEY")) {
                    // A bare KEY in a column definition is treated as a primary key here.
                    addColumnIndex(column, 1, "PRIMARY");
                } else if (t.is("COMMENT")) {
                    column.comment = unquote(next().text());
                } else if (t.is("ON")) {
                    expect("UPDATE");
                    // Takes a single word or a call with parentheses, such as
                    // CURRENT_TIMESTAMP(3).
                    column.onUpdateValue = rawUntilClauseEnd();
                } else if (t.is("GENERATED")) {
                    expect("ALWAYS");
                } else if (t.is("AS")) {
                    // The generation expression is the text inside the parentheses after AS.
                    column.generatedExpression = parenthesized();
                } else if (t.is("STORED") || t.is("PERSISTENT")) {
                    storedGenerated = true;
                } else if (t.is("INVISIBLE")) {
                    column.invisible = true;
                } else if (t.is("SRID")) {
                    column.srsId = parseInt(next().text());
                    column.srsIdNull = false;
                } else if (t.is("COLUMN_FORMAT") || t.is("STORAGE")) {
                    // These attributes carry one value word, which is skipped.
                    next();
                }
                // NULL, VIRTUAL, VISIBLE and unknown attributes need nothing.
            }
            // A generated column counts as virtual unless STORED or PERSISTENT was seen.
            column.virtual = column.isGenerated() && !storedGenerated;
            // finishColumns later forces primary-key columns to not null, since a primary key may
            // be declared after this column.
            column.nullable = !notNull && !column.primaryKey;
            column.typeDefinition = typeDef.toString();
            // Without a DEFAULT clause, a nullable ordinary column defaults to NULL while a NOT
            // NULL one is marked as having no default.
            if (!hasDefault && !column.autoIncrement && !column.isGenerated()) {
                column.defaultNull = column.nullable;
                column.hasNoDefault = !column.nullable;
            }
            applyType(column, type, charset, collation);
            table.columns.add(column);
            columnsByName.put(name.toLowerCase(Locale.ROOT), column);
        }

        /**
         * Handles the value forms after DEFAULT; a plain quoted string is stored as its token
         * text, quotes included.
         */
        private void parseDefault(Column column) {
            Token t = peek();
            if (t.is("(")) {
                // An expression default such as DEFAULT (uuid()) is kept as the text inside the
                // parentheses, apart from defaultValue.
                column.defaultOption = parenthesized();
                return;
            }
            next();
            if (t.is("NULL")) {
                column.defaultNull = true;
                return;
            }
            String literal = t.text();
            // A sign token and the number after it form one literal, e.g. "-" and "1" give "-1".
            if ((t.is("-") || t.is("+")) && peek().kind() == Kind.NUMBER) {
                literal = t.text() + next().text();
            } else if (t.kind() == Kind.WORD && peek().kind() == Kind.STRING && peek().start() == t.end()) {
                literal = t.text() + next().text();
            } else if (t.kind() == Kind.WORD && peek().is("(")) {
                int from = t.start();
                parenthesized();
                literal = sql.substring(from, tokens.get(pos - 1).end());
            }
            column.defaultValue = literal;
            column.defaultFromUtf8 = true;
        }

        /**
         * Builds a one-column index from an inline column attribute, with no prefix length and
         * ascending order.
         */
        private void addColumnIndex(Column column, int type, String name) {
            Index index = newIndex(type, name);
            index.includedColumns.add(column.name);
            index.parts.add(new Index.Part(column.name, 0, false));
            table.indexes.add(index);
        }

        private Index newIndex(int type, String name) {
            Index index = new Index();
            index.type = type;
            index.name = name;
            index.primary = type == 1;
            index.unique = type == 1 || type == 2;
            return index;
        }

        private void parseIndex(int type, String name) {
            // An index name is optional; when the next token is "(" or USING, the caller's name is
            // kept.
            if (!peek().is("(") && !peek().is("USING")) {
                name = nextName();
            }
            Index index = newIndex(type, name);
            if (accept("USING")) {
                index.algorithm = next().text().toUpperCase(Locale.ROOT);
            }
            expect("(");
            do {
                // A part starting with "(" is a functional expression; it goes into parts but not
                // into includedColumns.
                if (peek().is("(")) {
                    String expression = parenthesized();
                    boolean descending = accept("DESC");
                    accept("ASC");
                    index.parts.add(Index.Part.expression(expression, descending));
                    continue;
                }
                String column = nextName();
                int prefix = 0;
                // A prefix length such as name(10) limits the part to 10; without it the prefix is
                // 0.
                if (accept("(")) {
                    prefix = parseInt(next().text());
                    expect(")");
                }
                boolean descending = accept("DESC");
                accept("ASC");
                index.includedColumns.add(column);
                index.parts.add(new Index.Part(column, prefix, descending));
            } while (accept(","));
            expect(")");
            // Only plain, fulltext and spatial keys, and unnamed UNIQUE keys, reach here without a
            // name.
            if (index.name == null) {
                // MySQL names an unnamed key after its first column
                index.name = index.includedColumns.isEmpty() ? "functional_index" : index.includedColumns.getFirst();
            }
            // Index options after the column list are read until the definition ends; unknown
            // option words are skipped on their own.
            while (pos < tokens.size() && !peek().is(",") && !peek().is(")")) {
                Token t = next();
                if (t.is("USING")) {
                    index.algorithm = next().text().toUpperCase(Locale.ROOT);
                } else if (t.is("COMMENT")) {
                    index.comment = unquote(next().text());
                } else if (t.is("WITH")) {
                    expect("PARSER");
                    index.parser = nextName();
                } else if (t.is("INVISIBLE")) {
                    index.visible = false;
                } else if (t.is("KEY_BLOCK_SIZE")) {
                    // KEY_BLOCK_SIZE takes an optional "=" and one value, both discarded.
                    accept("=");
                    next();
                }
            }
            table.indexes.add(index);
        }

        private void parseForeignKey(String constraint) {
            String indexName = peek().is("(") ? null : nextName();
            ForeignKey fk = new ForeignKey();
            // The CONSTRAINT name wins over the optional index name after FOREIGN KEY.
            fk.name = constraint != null ? constraint : indexName;
            List<String> columns = nameList();
            expect("REFERENCES");
            String first = nextName();
            if (accept(".")) {
                fk.referencedSchema = first;
                fk.referencedTable = nextName();
            } else {
                fk.referencedTable = first;
            }
            List<String> referenced = nameList();
            // Columns are paired by position, and extra names on the longer side are dropped.
            for (int i = 0; i < columns.size() && i < referenced.size(); i++) {
                fk.columnReferences.add(new ForeignKey.ColumnReference(columns.get(i), referenced.get(i)));
            }
            // ON DELETE and ON UPDATE clauses may appear in either order; a repeated one
            // overwrites the earlier rule.
            while (accept("ON")) {
                boolean delete = accept("DELETE");
                if (!delete) {
                    expect("UPDATE");
                }
                String action = next().text().toUpperCase(Locale.ROOT);
                // Two-word actions are joined, giving "SET NULL", "SET DEFAULT" or "NO ACTION".
                if (action.equals("SET") || action.equals("NO")) {
                    action = action + " " + next().text().toUpperCase(Locale.ROOT);
                }
                if (delete) {
                    fk.deleteRule = action;
                } else {
                    fk.updateRule = action;
                }
            }
            if (accept("MATCH")) {
                // The MATCH type word is consumed and not stored.
                next();
            }
            table.foreignKeys.add(fk);
        }

        private void parseCheck(String constraint) {
            CheckConstraint check = new CheckConstraint();
            check.name = constraint;
            check.expression = parenthesized();
            // NOT ENFORCED sets enforced to false; a plain ENFORCED or no keyword leaves the field
            // as the constructor set it.
            if (accept("NOT")) {
                expect("ENFORCED");
                check.enforced = false;
            } else {
                accept("ENFORCED");
            }
            table.checkConstraints.add(check);
        }

        /**
         * Reads a parenthesized list of names; a one-token prefix length after a name, as in
         * col(10), is skipped.
         */
        private List<String> nameList() {
            List<String> names = new ArrayList<>();
            expect("(");
            do {
                names.add(nextName());
                if (accept("(")) {
                    next();
                    expect(")");
                }
            } while (accept(","));
            expect(")");
            return names;
        }

        private void parseTableOptions() {
            String charset = null;
            String collation = null;
            // Options run until a ";" or the end of the tokens; commas between options and the
            // DEFAULT before CHARSET or COLLATE are skipped.
            while (pos < tokens.size() && !peek().is(";")) {
                Token t = next();
                if (t.is("PARTITION")) {
                    // The partition clause runs to the last token's end, or to the PARTITION word
                    // itself when it is the last token.
                    int end = pos < tokens.size() ? tokens.getLast().end() : t.end();
                    // Everything from PARTITION on is kept as raw text with any trailing semicolon
                    // removed, and option parsing stops.
                    table.trailingClause = sql.substring(t.start(), end).replaceAll(";\\s*$", "").trim();
                    break;
                }
                if (t.is(",") || t.is("DEFAULT")) {
                    continue;
                }
                String key = t.text().toUpperCase(Locale.ROOT);
                if (key.equals("CHARACTER")) {
                    accept("SET");
                    // "CHARACTER SET" is treated as CHARSET.
                    key = "CHARSET";
                }
                accept("=");
                // A key that is the last token has no value, so parsing ends.
                if (pos >= tokens.size()) {
                    break;
                }
                // Every option consumes exactly one value token; values of unknown options are
                // dropped in the default branch.
                Token value = next();
                switch (key) {
                    case "ENGINE", "TYPE" -> table.engine = value.text();
                    case "CHARSET" -> charset = value.text().toLowerCase(Locale.ROOT);
                    case "COLLATE" -> collation = value.text().toLowerCase(Locale.ROOT);
                    // ROW_FORMAT=DYNAMIC is stored as "Dynamic".
                    case "ROW_FORMAT" -> table.rowFormat = capitalize(value.text());
                    case "COMMENT" -> table.comment = unquote(value.text());
                    case "AUTO_INCREMENT" -> table.autoIncrement = Long.parseLong(value.text());
                    default -> {
                    }
                }
            }
            // The collation wins when both are given; a charset alone resolves to its default
            // collation.
            table.collationId = collationId(charset, collation);
            // The names are kept as text only when a charset was given but no id was found.
            if (table.collationId == 0 && charset != null) {
                table.defaultCharset = charset;
                table.defaultCollation = collation;
            }
        }

        /** Fills the table-dependent column attributes and the primary key once all definitions are read. */
        private void finishColumns() {
            // Primary-key columns are collected from type-1 indexes in index order, each column
            // once, and index names that match no column are ignored.
            for (Index index : table.indexes) {
                if (index.type != 1) {
                    continue;
                }
                for (String name : index.includedColumns) {
                    Column column = columnsByName.get(name.toLowerCase(Locale.ROOT));
                    if (column != null && !table.primaryKeyColumns.contains(column)) {
                        column.primaryKey = true;
                        column.nullable = false;
                        column.defaultNull = false;
                        table.primaryKeyColumns.add(column);
                    }
                }
            }
            for (Column column : table.columns) {
                // Character columns without their own collation inherit the table's, or the
                // default collation of the stored table charset; binary-charset columns are left
                // alone.
                if (isCharacterType(column.typeCode) && column.collationId == 0 && !"binary".equals(column.charset)) {
                    int id = table.collationId > 0 ? table.collationId : collationId(table.defaultCharset, null);
                    if (id > 0) {
                        column.collationId = id;
                        column.charset = CharsetUtil.getCharsetFromCollation(id);
                    }
                }
                // Sizing must follow the charset step because byte lengths depend on the charset.
                sizeCharacterColumn(column);
            }
        }

        /**
         * Sets charset, collation and type-dependent lengths once the column's attributes are
         * known.
         */
        private void applyType(Column column, String type, String charset, String collation) {
            // The substring test covers binary, varbinary, long varbinary and every blob type.
            boolean binaryType = type.contains("binary") || type.contains("blob");
            if (binaryType) {
                column.charset = "binary";
                column.collationId = 63;
            } else if (isCharacterType(column.typeCode)) {
                if ("binary-collation".equals(collation)) {
                    // BINARY as an attribute means the charset's _bin collation: latin1 with
                    // BINARY gives "latin1_bin", and no charset gives "utf8mb4_bin".
                    collation = (charset == null ? "utf8mb4" : charset) + "_bin";
                }
                int id = collationId(charset, collation);
                if (id > 0) {
                    column.collationId = id;
                    column.charset = CharsetUtil.getCharsetFromCollation(id);
                }
            }
            // bit without a width gets precision 1, and decimal without one gets 10.
            if (column.typeCode == 17 && column.precision == 0) {
                column.precision = 1;
            }
            if (column.typeCode == 21 && column.precision == 0) {
                column.precision = 10;
            }
            // For the codes that char and varchar map to, the declared count moves from precision
            // to length; a bare char gets length 1 and a bare varchar 0.
            if (column.typeCode == 29 || column.typeCode == 28) {
                column.length = Math.max(column.precision, column.typeCode == 29 ? 1 : 0);
                column.precision = 0;
            }
            // Called after every field above is set.
            column.initByType();
            column.calcSize();
        }

        /**
         * Byte length and text type names of character columns, as TableFromFrm sets them, once the charset is
         * known; CHAR/VARCHAR columns hold their declared character count in {@code length} until then.
         */
        private static void sizeCharacterColumn(Column column) {
            // Text type names apply only with a known non-binary charset, so blob columns with the
            // binary charset do not get them.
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
            if (column.typeCode != 28 && column.typeCode != 29) {
                return;
            }
            int chars = column.length;
            // Character count times the charset's maximum bytes per character: if that is 4,
            // varchar(100) becomes 400 bytes, and longData is set because 400 is over 255.
            int bytes = "binary".equals(column.charset) ? chars : chars * CharsetUtil.getCharsetMaxBytes(column.charset);
            column.length = bytes;
            column.size = bytes;
            // varchar is always variable-length; char is only when its charset is multi-byte.
            if (column.typeCode == 28 || CharsetUtil.isMultiByteCharset(column.charset)) {
                column.variableLength = true;
                column.longData = bytes > 255;
            }
        }

        /**
         * Type codes treated as character data, including enum, set and the text and char types.
         */
        private static boolean isCharacterType(int typeCode) {
            return switch (typeCode) {
                case 16, 22, 23, 24, 25, 26, 27, 28, 29 -> true;
                default -> false;
            };
        }

        private static boolean isEnumOrSet(String type) {
            return type.equals("enum") || type.equals("set");
        }

        /**
         * Maps a lower-cased base type name to its numeric type code; any other name throws.
         */
        private static int typeCode(String type) {
            if (SPATIAL_TYPES.contains(type)) {
                return 30;
            }
            return switch (type) {
                case "tinyint", "bool", "boolean" -> 2;
                case "smallint" -> 3;
                case "mediumint" -> 10;
                case "int", "integer" -> 4;
                case "bigint", "serial" -> 9;
                case "float" -> 5;
                case "double", "real" -> 6;
                case "decimal", "numeric", "dec", "fixed" -> 21;
                case "year" -> 14;
                case "date" -> 11;
                case "time" -> 20;
                case "datetime" -> 19;
                case "timestamp" -> 18;
                case "bit" -> 17;
                case "enum" -> 22;
                case "set" -> 23;
                case "tinyblob", "tinytext" -> 24;
                case "mediumblob", "mediumtext", "long varchar", "long varbinary" -> 25;
                case "longblob", "longtext" -> 26;
                case "blob", "text" -> 27;
                case "varchar", "varbinary", "national varchar" -> 28;
                case "char", "binary", "national char" -> 29;
                case "json" -> 31;
                default -> throw new IllegalArgumentException("unsupported column type: " + type);
            };
        }

        /** Collation id for a charset and/or collation name; 0 when neither is known. */
        private static int collationId(String charset, String collation) {
            int fallback = 0;
            for (int id = 1; id < 320; id++) {
                FrmCharset cs = FrmCharset.lookup(id);
                if (cs.name.startsWith("unknown_")) {
                    continue;
                }
                // An exact collation name match returns at once.
                if (collation != null && cs.collation.equals(collation)) {
                    return id;
                }
                // "utf8mb3" is looked up under the name "utf8".
                String name = "utf8mb3".equals(charset) ? "utf8" : charset;
                // Without a collation, the first id whose charset matches and is marked as that
                // charset's default is kept; a collation that matches nothing gives 0, and so does
                // a null charset.
                if (collation == null && cs.name.equals(name) && cs.isDefaultCollation && fallback == 0) {
                    fallback = id;
                }
            }
            return fallback;
        }

        /**
         * Consumes a balanced group and returns the text between its outer parentheses, trimmed:
         * "(a + (b))" gives "a + (b)". Parentheses inside string literals are part of a STRING
         * token and are not counted.
         */
        private String parenthesized() {
            Token open = expect("(");
            int depth = 1;
            while (depth > 0) {
                Token t = next();
                if (t.is("(")) {
                    depth++;
                } else if (t.is(")")) {
                    depth--;
                }
            }
            return sql.substring(open.end(), tokens.get(pos - 1).start()).trim();
        }

        /**
         * Returns one token's text, or the raw source of a call through its closing parenthesis.
         */
        private String rawUntilClauseEnd() {
            Token t = next();
            if (peek().is("(")) {
                parenthesized();
                return sql.substring(t.start(), tokens.get(pos - 1).end());
            }
            return t.text();
        }

        /**
         * Reading past the last token throws instead of returning null, so a truncated statement
         * fails here.
         */
        private Token peek() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("unexpected end of CREATE TABLE statement");
            }
            return tokens.get(pos);
        }

        private Token next() {
            Token t = peek();
            pos++;
            return t;
        }

        /**
         * Unlike expect, a missing token is not an error: the cursor stays put and false is
         * returned.
         */
        private boolean accept(String word) {
            if (pos < tokens.size() && tokens.get(pos).is(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private Token expect(String word) {
            Token t = peek();
            if (!t.is(word)) {
                throw new IllegalArgumentException("expected " + word + " but found '" + t.text() + "' at offset "
                        + t.start());
            }
            pos++;
            return t;
        }

        private String nextName() {
            Token t = next();
            // Symbols are rejected, and so are number tokens with non-word characters such as
            // "1.5"; bare words, backtick identifiers and quoted strings are accepted.
            if (t.kind() == Kind.SYMBOL || t.kind() == Kind.NUMBER && !t.text().matches("\\w+")) {
                throw new IllegalArgumentException("expected a name but found '" + t.text() + "' at offset "
                        + t.start());
            }
            return t.kind() == Kind.STRING ? unquote(t.text()) : t.name();
        }

        private void tokenize() {
            int i = 0;
            int n = sql.length();
            while (i < n) {
                char ch = sql.charAt(i);
                if (Character.isWhitespace(ch)) {
                    i++;
                } else if (ch == '#' || sql.startsWith("--", i)
                        && (i + 2 == n || Character.isWhitespace(sql.charAt(i + 2)))) {
                    while (i < n && sql.charAt(i) != '\n') {
                        i++;
                    }
                } else if (sql.startsWith("/*", i)) {
                    int end = sql.indexOf("*/", i + 2);
                    // An unterminated block comment swallows the rest of the text.
                    i = end < 0 ? n : end + 2;
                } else if (ch == '`') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (j < n) {
                        if (sql.charAt(j) == '`') {
                            // A doubled backtick inside an identifier stands for one backtick.
                            if (j + 1 < n && sql.charAt(j + 1) == '`') {
                                sb.append('`');
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(sql.charAt(j++));
                    }
                    // The token text is the identifier's content, while its offsets include both
                    // backticks, clamped to the text length when unterminated.
                    tokens.add(new Token(Kind.IDENT, sb.toString(), i, Math.min(j + 1, n)));
                    i = j + 1;
                } else if (ch == '\'' || ch == '"') {
                    int j = i + 1;
                    // The scan skips two characters at a backslash or a doubled quote, so 'it''s'
                    // stays one token; its text keeps the quotes.
                    while (j < n && (sql.charAt(j) != ch || j + 1 < n && sql.charAt(j + 1) == ch)) {
                        j += sql.charAt(j) == '\\' || sql.charAt(j) == ch ? 2 : 1;
                    }
                    j = Math.min(j + 1, n);
                    tokens.add(new Token(Kind.STRING, sql.substring(i, j), i, j));
                    i = j;
                } else if (Character.isDigit(ch) || ch == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
                    int j = i;
                    // Letters and dots continue a number, so "1e5" and "0x1F" are single tokens
                    // while "1e-5" splits at the minus.
                    while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(new Token(Kind.NUMBER, sql.substring(i, j), i, j));
                    i = j;
                } else if (Character.isLetter(ch) || ch == '_' || ch == '$' || ch == '@') {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$@".indexOf(sql.charAt(j)) >= 0)) {
                        j++;
                    }
                    tokens.add(new Token(Kind.WORD, sql.substring(i, j), i, j));
                    i = j;
                } else {
                    // Every other character is its own token, so an operator such as "<=" becomes
                    // two symbols.
                    tokens.add(new Token(Kind.SYMBOL, String.valueOf(ch), i, i + 1));
                    i++;
                }
            }
        }
    }

    /** Removes the quotes of a string literal and resolves its escapes. */
    private static String unquote(String literal) {
        // Anything not starting with a single or double quote, including backtick identifiers, is
        // returned unchanged.
        if (literal.length() < 2 || (literal.charAt(0) != '\'' && literal.charAt(0) != '"')) {
            return literal;
        }
        // The enclosing quote character is passed along, since which doubled quote is an escape
        // depends on it.
        return SqlEscaper.unescapeSqlString(literal.substring(1, literal.length() - 1), literal.charAt(0));
    }

    /**
     * Lenient: text that is not an integer gives 0 instead of an exception.
     */
    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "DYNAMIC" becomes "Dynamic"; an empty string is returned as it is.
     */
    private static String capitalize(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
