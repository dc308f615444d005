/*
 * Reads a file one fixed-size page at a time and hands each kept page to the sink as a
 * ScannedPage. All-zero pages are dropped when skipEmptyPages is on, and pages PageValidator
 * rejects are dropped when verifyChecksums is on. run owns the channel and the loop; toScannedPage
 * decodes the header through Page and Binary. The listener is optional: it gets a report every
 * PROGRESS_EVERY delivered pages, plus one final 100 percent report.
 */
package app.metadata;

import com.solsara.core.page.Page;
import com.solsara.core.page.PageConstants;
import com.solsara.core.util.Binary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

/**
 * 页面扫描 —— 按页大小逐页读取文件，解析页头后交给 sink
 *
 * 跳过全零页；开启 verifyChecksums 时跳过校验和不对的页。
 * 线程被中断时（向导取消用 cancel(true)）FileChannel 关闭，run 抛出 ClosedByInterruptException。
 */
public final class PageScan {

    /** 扫描进度：已读字节的百分比，已交出的页数 */
    public record Progress(double percent, long pageCount) {}

    /** 扫描到的一页 */
    public record ScannedPage(
        int pageNumber,
        int pageType,
        int spaceId,
        long indexId,
        int level,
        int recordCount,
        int freeSpace,
        long checksum,
        byte[] rawBytes
    ) {}

    /**
     * Counts delivered pages only, so long runs of skipped pages produce no intermediate reports.
     */
    private static final int PROGRESS_EVERY = 64;

    private final ScanOptions options;
    private final Consumer<Progress> listener;

    public PageScan(ScanOptions options, Consumer<Progress> listener) {
        this.options = options;
        this.listener = listener;
    }

    public void run(Path file, Consumer<ScannedPage> sink) throws IOException {
        int pageSize = options.pageSize();
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            // Integer division ignores a trailing partial page. With 16384-byte pages, a
            // 1,000,000-byte file yields 61 pages and its last 576 bytes are never read. An empty
            // or shorter file gives 0, so only the final report is sent.
            long total = ch.size() / pageSize;
            long found = 0;
            ByteBuffer buf = ByteBuffer.allocate(pageSize);
            for (long n = 0; n < total; n++) {
                buf.clear();
                // Positional reads leave the channel position untouched. The loop repeats until
                // the buffer is full or a read returns nothing more.
                while (buf.hasRemaining() && ch.read(buf, n * pageSize + buf.position()) > 0) {
                    // 读满一页
                }
                // The buffer is reused for every page, so each ScannedPage gets its own copy of
                // the bytes. Without the copy, the next read would overwrite pages the sink
                // already holds.
                byte[] raw = buf.array().clone();
                if (options.skipEmptyPages() && isAllZero(raw)) continue;
                if (options.verifyChecksums() && !PageValidator.isValidPage(ByteBuffer.wrap(raw), pageSize)) continue;

                sink.accept(toScannedPage(raw, pageSize));
                found++;
                // The percent is based on pages read, not pages delivered. For example, page index
                // 127 of 200 gives 64.0.
                if (listener != null && found % PROGRESS_EVERY == 0) {
                    listener.accept(new Progress((n + 1) * 100.0 / total, found));
                }
            }
            // Sent even when nothing was delivered, so a listener always sees completion.
            if (listener != null) {
                listener.accept(new Progress(100.0, found));
            }
        }
    }

    private static ScannedPage toScannedPage(byte[] raw, int pageSize) {
        // Index-specific fields stay 0 unless Page reports an index or SDI page.
        int pageNo = (int) Binary.u32be(raw, PageConstants.OFF_PAGE_NO);
        Page page = new Page(raw, pageNo);
        int type = page.type();
        long indexId = 0;
        int level = 0;
        int nRecs = 0;
        int free = 0;
        if (page.isIndex() || page.isSdi()) {
            indexId = page.indexId();
            level = page.level();
            nRecs = page.nRecs();
            // 空闲 = 堆顶到页目录之间的空间 + 已删除记录的垃圾空间
            int dirSlots = Binary.u16be(raw, 38);
            int heapTop = Binary.u16be(raw, 40);
            int garbage = Binary.u16be(raw, 46);
            // Worked example: pageSize 16384, 2 directory slots, heapTop 120 and garbage 0 give
            // 16384 - 8 - 4 - 120 = 16252. The max keeps a heapTop beyond the directory from
            // producing negative space before garbage is added.
            free = Math.max(0, pageSize - 8 - dirSlots * 2 - heapTop) + garbage;
        }
        return new ScannedPage(pageNo, type, (int) page.spaceId(), indexId, level, nRecs, free,
                Binary.u32be(raw, 0), raw);
    }

    /**
     * Scans every byte, so the cost is one full pass per page.
     */
    private static boolean isAllZero(byte[] raw) {
        for (byte b : raw) {
            if (b != 0) return false;
        }
        return true;
    }
}
