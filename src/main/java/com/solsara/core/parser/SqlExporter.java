/*
 * Writes the rows of one table's clustered index as SQL statements, one per line, using the same
 * page scan and record filters as the CSV exporter. Each statement's text comes from the record's
 * toInsertSql, given every stored column plus the complete-insert and replace options.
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
 * Exports records from an InnoDB file as SQL INSERT statements.
 */
public final class SqlExporter {
    private SqlExporter() {
    }

    public static long exportSql(final PageReader pr, final Table table, final ParserOptions opt, final Appendable out)
            throws IOException {
        return exportSql((PageSource) pr, table, opt, out);
    }

    public static long exportSql(final PageSource pr, final Table table, final ParserOptions opt, final Appendable out)
            throws IOException {
        return exportSql(pr, table, opt, out, null);
    }

    public static long exportSql(final PageSource pr, final Table table, final ParserOptions opt, final Appendable out,
            final Long clusterIndexId)
            throws IOException {
        final RecordParser parser = new RecordParser(table, pr);
        final long cluster;
        if (clusterIndexId != null) {
            cluster = clusterIndexId;
        } else {
            cluster = ClusterIndexCounter.findPkIndexId(pr, table);
        }
        // opt is read directly here, so unlike the CSV path a null options object fails with
        // NullPointerException.
        final boolean includeDeleted = opt.includeDeleted;
        long n = 0;
        final long limit = opt.limit <= 0 ? Long.MAX_VALUE : opt.limit;
        // All stored columns are passed, virtual and generated ones included, both for the key
        // lookup and for building statements.
        final List<Column> cols = table.getStoredColumns();

        // Page-file sets walk the sorted list, which can hold several pages with one number; other
        // sources are read page by page, and read failures are skipped.
        if (pr instanceof PageMapSource mapSource) {
            for (final Page page : mapSource.pages()) {
                if (n >= limit) {
                    break;
                }
                n = exportPage(page, parser, table, opt, cols, cluster, includeDeleted, n, limit, out);
            }
            return n;
        }

        final int pageCount = pr.pageCount();
        for (int pn = 0; pn < pageCount && n < limit; pn++) {
            final byte[] page;
            try {
                page = pr.readPage(pn);
            } catch (final IOException ignored) {
                continue;
            }
            n = exportPage(new Page(page, pn), parser, table, opt, cols, cluster, includeDeleted, n, limit, out);
        }

        return n;
    }

    private static long exportPage(final Page p, final RecordParser parser, final Table table,
            final ParserOptions opt, final List<Column> cols, final long cluster, final boolean includeDeleted,
            long n, final long limit, final Appendable out) throws IOException {
        // Non-leaf pages, non-index pages and pages of other indexes add nothing, and n comes back
        // unchanged.
        if (!p.isIndex() || !p.isLeaf()) {
            return n;
        }
        if (p.indexId() != cluster) {
            return n;
        }

        for (final var rec : parser.parsePage(p, includeDeleted)) {
            if (n >= limit) {
                break;
            }
            if ("only".equalsIgnoreCase(opt.deleteMode) && !rec.deleted) {
                continue;
            }
            // Same single-column key match as the CSV path: composite keys skip the filter, and
            // the comparison is on trimmed text.
            if (opt.filterByKey && table.primaryKeyColumns.size() == 1) {
                final String keyName = table.primaryKeyColumns.get(0).name;
                int keyIdx = -1;
                for (int i = 0; i < cols.size(); i++) {
                    if (cols.get(i).name.equals(keyName)) {
                        keyIdx = i;
                        break;
                    }
                }
                if (keyIdx < 0 || keyIdx >= rec.values.size()
                        || !rec.values.get(keyIdx).trim().equals(Long.toString(opt.keyValue))) {
                    continue;
                }
            }
            final String sql = rec.toInsertSql(table.schemaName, table.tableName, cols, opt.completeInsert,
                    opt.replace);
            // An IOException from the Appendable passes through as is, any other exception from
            // appending is wrapped so callers see only IOException, and n grows only after a
            // successful append.
            try {
                out.append(sql).append("\n");
                n++;
            } catch (final IOException e) {
                throw e;
            } catch (final Exception e) {
                throw new IOException(e);
            }
        }
        return n;
    }
}
