/*
 * Writes the rows of one table's clustered index as CSV by scanning leaf index pages whose index
 * id matches the primary key index, parsing their records, filtering by delete state and an
 * optional single-key match, and writing one line per record. The overloads fill in defaults: a
 * missing cluster id is looked up and the header line is on unless turned off. Each value arrives
 * as a literal-like string that parseValue sorts into null, quoted string or bare text before
 * writeValue renders it.
 */
package com.solsara.core.parser;

import com.solsara.core.count.ClusterIndexCounter;
import com.solsara.core.page.Page;
import com.solsara.core.page.PageMapSource;
import com.solsara.core.page.PageReader;
import com.solsara.core.page.PageSource;
import com.solsara.core.record.RecordParser;
import com.solsara.core.table.Column;
import com.solsara.core.table.Table;

import java.io.IOException;
import java.util.List;

/**
 * Exports records from an InnoDB file as CSV; NULL values are written as {@code \N}.
 */
public final class CsvExporter {
    private CsvExporter() {
    }

    public static long exportCsv(final PageReader pr, final Table table, final ParserOptions opt, final Appendable out)
            throws IOException {
        return exportCsv((PageSource) pr, table, opt, out);
    }

    public static long exportCsv(final PageSource pr, final Table table, final ParserOptions opt, final Appendable out)
            throws IOException {
        return exportCsv(pr, table, opt, out, null);
    }

    public static long exportCsv(final PageSource pr, final Table table, final ParserOptions opt, final Appendable out,
            final Long clusterIndexId)
            throws IOException {
        return exportCsv(pr, table, opt, out, clusterIndexId, true);
    }

    public static long exportCsv(final PageSource pr, final Table table, final ParserOptions opt, final Appendable out,
            final Long clusterIndexId, final boolean includeHeader) throws IOException {
        // A null options object is replaced by defaults, so opt may be null on this path.
        final ParserOptions o = opt == null ? new ParserOptions() : opt;
        final RecordParser parser = new RecordParser(table, pr);

        final long cluster;
        if (clusterIndexId != null) {
            cluster = clusterIndexId;
        } else {
            cluster = ClusterIndexCounter.findPkIndexId(pr, table);
        }
        long n = 0;

        // Zero or negative limits mean no limit.
        final long limit = o.limit <= 0 ? Long.MAX_VALUE : o.limit;
        final List<Column> allCols = table.getStoredColumns();
        // allCols stays aligned with record value positions; cols drops virtual and generated
        // columns and only drives the header.
        final List<Column> cols = exportableColumns(allCols);
        if (includeHeader) {
            writeHeader(columnNames(cols), out);
        }

        // For page-file sets the sorted page list is walked directly, which includes colliding
        // copies of one page number that readPage would hide.
        if (pr instanceof PageMapSource mapSource) {
            for (final Page page : mapSource.pages()) {
                if (n >= limit) {
                    break;
                }
                // The running count goes in and comes back, so the limit applies across all pages
                // rather than per page.
                n = exportPage(page, parser, table, allCols, o, cluster, n, limit, out);
            }
            return n;
        }

        final int pageCount = pr.pageCount();
        for (int pn = 0; pn < pageCount && n < limit; pn++) {
            final byte[] page;
            try {
                page = pr.readPage(pn);
            } catch (final IOException e) {
                // Pages that fail to read are skipped without a message, so a damaged range just
                // yields fewer rows.
                continue;
            }
            n = exportPage(new Page(page, pn), parser, table, allCols, o, cluster, n, limit, out);
        }

        return n;
    }

    private static long exportPage(final Page p, final RecordParser parser, final Table table,
            final List<Column> cols, final ParserOptions o, final long cluster, long n, final long limit,
            final Appendable out) throws IOException {
        // Non-index pages and non-leaf levels are skipped, and pages of other indexes are dropped
        // by id next.
        if (!p.isIndex() || !p.isLeaf()) {
            return n;
        }
        if (p.indexId() != cluster) {
            return n;
        }
        // The includeDeleted flag is passed to the parser unchanged; deleteMode "only", in any
        // letter case, then keeps just records flagged deleted.
        for (final var rec : parser.parsePage(p, o.includeDeleted)) {
            if (n >= limit) {
                break;
            }
            if ("only".equalsIgnoreCase(o.deleteMode) && !rec.deleted) {
                continue;
            }
            if (matchesKeyFilter(rec, table, cols, o)) {
                writeRecord(rec.values, cols, out);
                n++;
            }
        }
        return n;
    }

    /**
     * Every header name is quoted, unlike data values, which are quoted only when needed.
     */
    public static void writeHeader(final List<String> columnNames, final Appendable out) throws IOException {
        for (int i = 0; i < columnNames.size(); i++) {
            if (i > 0) {
                out.append(",");
            }
            writeQuoted(columnNames.get(i), out);
        }
        out.append("\n");
    }

    public static void writeRow(final List<String> values, final Appendable out) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.append(",");
            }
            writeValue(parseValue(values.get(i)), out);
        }
        out.append("\n");
    }

    static void writeRecord(final List<String> recordValues, final List<Column> allColumns, final Appendable out)
            throws IOException {
        boolean first = true;
        // Stops at the shorter list, so a short record yields fewer fields; values at
        // non-exportable positions are dropped without shifting the rest.
        for (int i = 0; i < recordValues.size() && i < allColumns.size(); i++) {
            if (!isExportable(allColumns.get(i))) {
                continue;
            }
            if (!first) {
                out.append(",");
            }
            first = false;
            writeValue(parseValue(recordValues.get(i)), out);
        }
        out.append("\n");
    }

    /**
     * Filtering applies only to a single-column primary key; with none or a composite key every
     * record passes.
     */
    private static boolean matchesKeyFilter(final com.solsara.core.record.Record rec, final Table table,
            final List<Column> allColumns, final ParserOptions o) {
        if (!o.filterByKey) {
            return true;
        }
        if (table.primaryKeyColumns.size() != 1) {
            return true;
        }

        final String keyName = table.primaryKeyColumns.getFirst().name;
        int keyIdx = -1;
        for (int i = 0; i < allColumns.size(); i++) {
            if (allColumns.get(i).name.equals(keyName)) {
                keyIdx = i;
                break;
            }
        }
        // A missing key column, or a record too short to hold it, is rejected rather than passed.
        if (keyIdx < 0 || keyIdx >= rec.values.size()) {
            return false;
        }
        // The comparison is on text, so a stored key of 007 or 7.0 does not match keyValue 7.
        return rec.values.get(keyIdx).trim().equals(Long.toString(o.keyValue));
    }

    private static List<String> columnNames(final List<Column> columns) {
        return columns.stream().map(c -> c.name).toList();
    }

    static List<Column> exportableColumns(final List<Column> columns) {
        return columns.stream().filter(CsvExporter::isExportable).toList();
    }

    private static boolean isExportable(final Column column) {
        return column != null && !column.virtual && !column.isGenerated();
    }

    /**
     * A null or an unquoted NULL becomes a CSV null; a value wrapped in single quotes is unescaped
     * and flagged so it is always quoted, so 'a,b' is written as "a,b" and 'NULL' stays the text
     * NULL.
     */
    private static CsvValue parseValue(final String rawValue) {
        if (rawValue == null) {
            return new CsvValue("", true, false);
        }

        final String trimmed = rawValue.trim();
        if ("NULL".equalsIgnoreCase(trimmed)) {
            return new CsvValue("", true, false);
        }
        if (trimmed.length() >= 2 && trimmed.charAt(0) == '\''
                && trimmed.charAt(trimmed.length() - 1) == '\'') {
            return new CsvValue(unescape(trimmed.substring(1, trimmed.length() - 1)), false, true);
        }
        return new CsvValue(trimmed, false, false);
    }

    private static void writeValue(final CsvValue value, final Appendable out) throws IOException {
        if (value.isNull()) {
            out.append("\\N");
            return;
        }

        final String safe = value.value() == null ? "" : value.value();
        if (value.quoted() || needsQuoting(safe)) {
            writeQuoted(safe, out);
        } else {
            out.append(safe);
        }
    }

    /**
     * Quoting keeps an empty string or a literal \N from reading as null and protects separators
     * and edge spaces; the empty check comes first so charAt never runs on an empty string.
     */
    private static boolean needsQuoting(final String value) {
        return value.isEmpty()
                || value.equals("\\N")
                || value.indexOf(',') >= 0
                || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0
                || value.charAt(0) == ' '
                || value.charAt(value.length() - 1) == ' ';
    }

    /**
     * Inner double quotes are doubled, so she said "hi" becomes "she said ""hi""", and a null
     * value writes just two quotes.
     */
    private static void writeQuoted(final String value, final Appendable out) throws IOException {
        out.append('"');
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                final char ch = value.charAt(i);
                if (ch == '"') {
                    out.append("\"\"");
                } else {
                    out.append(ch);
                }
            }
        }
        out.append('"');
    }

    /**
     * Backslash escapes map to control characters, any other escaped character stands for itself,
     * and a doubled single quote becomes one; a lone trailing backslash is kept. Example: it''s\n
     * becomes it's followed by a newline.
     */
    private static String unescape(final String raw) {
        final StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            final char ch = raw.charAt(i);
            if (ch == '\\' && i + 1 < raw.length()) {
                final char next = raw.charAt(++i);
                switch (next) {
                    case '0' -> sb.append('\0');
                    case 'b' -> sb.append('\b');
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'Z' -> sb.append((char) 26);
                    case '\'', '"', '\\' -> sb.append(next);
                    default -> sb.append(next);
                }
            } else if (ch == '\'' && i + 1 < raw.length() && raw.charAt(i + 1) == '\'') {
                sb.append('\'');
                i++;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * quoted marks a value that came from a quoted string, which forces quoting even when the text
     * needs none.
     */
    record CsvValue(String value, boolean isNull, boolean quoted) {
    }
}
