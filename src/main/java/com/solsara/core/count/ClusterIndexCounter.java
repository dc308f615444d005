/*
 * Estimates live and deleted row counts of a table's primary index by summing leaf-page header
 * counts. findPkIndexId picks the index id first, from the table's root page or else the smallest
 * non-zero id seen, and countClusterRecords then visits only leaf index pages carrying that id.
 * Both walk loaded pages directly when the source is a PageMapSource, otherwise read every page
 * number, skipping pages that fail to read.
 */
package com.solsara.core.count;

import com.solsara.core.page.Page;
import com.solsara.core.page.PageMapSource;
import com.solsara.core.page.PageSource;
import com.solsara.core.table.Table;

import java.io.IOException;

/**
 * 对页集合进行"主键行数"估算。
 *
 * <p>注意：
 * <ul>
 *   <li>分区/删除标记未处理，属粗略估计。</li>
 *   <li>PageMapSource 直接遍历已加载页。</li>
 * </ul>
 */
public final class ClusterIndexCounter {
    private ClusterIndexCounter() {}

    public record CountResult(long rows, long deletedRows) {}

    /**
     * Example: a matching leaf with nHeap 10 and nRecs 6 adds 6 rows and 10 - 2 - 6 = 2 deleted;
     * only the final deleted sum is clamped to zero, so a page with hi - 2 below nRecs lowers the
     * running total.
     */
    public static CountResult countClusterRecords(PageSource src, Table tbl) {
        long recs = 0;
        long deleted = 0;
        long idxId = findPkIndexId(src, tbl);
        if (src instanceof PageMapSource map) {
            for (Page pg : map.pages()) {
                if (pg.isIndex() && pg.isLeaf() && pg.indexId() == idxId) {
                    recs += pg.nRecs();
                    // heapNo: 2 = infimum/supremum; deleted approx = heapHi - 2 - nRecs
                    int hi = pg.nHeap() & 0x7FFF;
                    deleted += hi - 2L - pg.nRecs();
                }
            }
            return new CountResult(recs, Math.max(deleted, 0));
        }
        int pageCount = src.pageCount();
        for (int i = 0; i < pageCount; i++) {
            byte[] raw;
            try {
                raw = src.readPage(i);
            } catch (IOException e) {
                continue;
            }
            Page pg = new Page(raw, i);
            if (pg.isIndex() && pg.isLeaf() && pg.indexId() == idxId) {
                recs += pg.nRecs();
                int hi = pg.nHeap() & 0x7FFF;
                deleted += hi - 2L - pg.nRecs();
            }
        }
        return new CountResult(recs, Math.max(deleted, 0));
    }

    /**
     * Reading the table's root page is tried first; a read failure or a non-index page there falls
     * through to the scan below.
     */
    public static long findPkIndexId(PageSource src, Table tbl) {
        int rootPg = tbl.pkRootPageOrZero();
        if (rootPg > 0) {
            try {
                byte[] raw = src.readPage(rootPg);
                Page pg = new Page(raw, rootPg);
                if (pg.isIndex()) return pg.indexId();
            } catch (IOException ignored) { }
        }
        // 回退：取所有索引页中（按无符号比较）最小的非 0 index id
        long bestId = Long.MAX_VALUE;
        // If no index page has a non-zero id, Long.MAX_VALUE is returned, so the counter matches
        // only pages whose id equals that value.
        if (src instanceof PageMapSource map) {
            for (Page pg : map.pages()) {
                if (!pg.isIndex()) continue;
                long id = pg.indexId();
                // Unsigned comparison keeps ids with the top bit set ordered above all ids without
                // it.
                if (id != 0 && Long.compareUnsigned(id, bestId) < 0) bestId = id;
            }
            return bestId;
        }
        int pageCount = src.pageCount();
        for (int i = 0; i < pageCount; i++) {
            byte[] raw;
            try {
                raw = src.readPage(i);
            } catch (IOException e) {
                continue;
            }
            Page pg = new Page(raw, i);
            if (pg.isIndex()) {
                long id = pg.indexId();
                if (id != 0 && Long.compareUnsigned(id, bestId) < 0) bestId = id;
            }
        }
        return bestId;
    }
}
