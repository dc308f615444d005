/*
 * Turns scanned pages into ExtractedPage rows for one project, and when writeFiles is set it first
 * writes each page's raw bytes to its own file under outputDir. savePage and queuePage both add
 * rows to the shared pending list, which is sent to the ProjectDatabase in batches of 100. sinkFor
 * wraps whichever of the two applies in a Consumer that counts and logs failures instead of
 * throwing. finish must be called at the end to flush the rest and commit; until then up to 99
 * rows can remain only in memory.
 */
package app.metadata;

import com.solsara.core.page.PageConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 页面提取器 - 将扫描到的页面保存为独立文件
 */
public class PageExtractor {

    private final Path outputDir;
    private final ProjectDatabase sink;
    private final long projectId;
    private final boolean writeFiles;

    /**
     * Rows not yet inserted; the list also serves as the lock for every add and flush, so a batch
     * is inserted and cleared as one step.
     */
    private final List<ExtractedPage> pending = new ArrayList<>();
    private int pagesWritten = 0;
    private int errorCount = 0;

    public PageExtractor(Path outputDir, ProjectDatabase sink, boolean writeFiles) {
        this.outputDir = outputDir;
        this.sink = sink;
        // The project id is read from the sink once, here, so every record this extractor builds
        // carries that same id.
        this.projectId = sink.projectId();
        this.writeFiles = writeFiles;
    }

    public void savePage(PageScan.ScannedPage page, long sourceId) throws IOException, SQLException {
        String filePath = null;

        if (writeFiles) {
            Path pageDir = pageDirectory(page);
            Files.createDirectories(pageDir);
            // %08d zero-pads the page number to eight digits, e.g. page 42 becomes
            // page_00000042.page, so the file names sort in page order.
            Path pageFile = pageDir.resolve(
                    String.format("page_%08d.page", page.pageNumber()));
            Files.write(pageFile, page.rawBytes());
            filePath = pageFile.toString();
        }

        // The record keeps filePath, which stays null when writeFiles is false, so the stored row
        // shows whether a page file exists.
        ExtractedPage record = new ExtractedPage(
                0L,
                projectId,
                sourceId,
                page.pageNumber(),
                page.pageType(),
                page.spaceId(),
                page.indexId(),
                filePath,
                page.level(),
                page.recordCount(),
                page.freeSpace(),
                page.checksum(),
                null);

        synchronized (pending) {
            pending.add(record);
            // The flush runs while the lock is still held, so no other thread can add a row
            // between the insert and the clear.
            if (pending.size() >= 100) {
                flush();
            }
        }

        pagesWritten++;
    }

    /**
     * Builds the same record as savePage but never touches the disk, so the file path is always
     * null here.
     */
    public void queuePage(PageScan.ScannedPage page, long sourceId) throws SQLException {
        ExtractedPage record = new ExtractedPage(
                0L,
                projectId,
                sourceId,
                page.pageNumber(),
                page.pageType(),
                page.spaceId(),
                page.indexId(),
                null,
                page.level(),
                page.recordCount(),
                page.freeSpace(),
                page.checksum(),
                null);

        synchronized (pending) {
            pending.add(record);
            if (pending.size() >= 100) {
                flush();
            }
        }

        pagesWritten++;
    }

    private Path pageDirectory(PageScan.ScannedPage page) {
        Path spaceDir = outputDir.resolve("space_" + page.spaceId());

        // Index and SDI pages are grouped by index id; every other page type is grouped by type
        // code, e.g. space 5 with type 3 goes to space_5/type_3.
        if (page.pageType() == PageConstants.PAGE_TYPE_INDEX ||
                page.pageType() == PageConstants.PAGE_TYPE_SDI) {
            return spaceDir.resolve("index_" + page.indexId());
        }

        return spaceDir.resolve("type_" + page.pageType());
    }

    /**
     * The list is cleared only after insertExtractedPages returns; if that call throws, the rows
     * stay pending and are retried by the next flush.
     */
    public void flush() throws SQLException {
        synchronized (pending) {
            if (!pending.isEmpty()) {
                sink.insertExtractedPages(pending);
                pending.clear();
            }
        }
    }

    public void finish() throws SQLException {
        flush();
        sink.commit();
    }

    public int pageCount() {
        return pagesWritten;
    }

    public void countError() {
        errorCount++;
    }

    /**
     * Any exception from saving or queueing is counted and logged with the page number. A failure
     * of the log call itself is swallowed, so the consumer never throws back into the scan.
     */
    public Consumer<PageScan.ScannedPage> sinkFor(long sourceId) {
        return page -> {
            try {
                if (writeFiles) {
                    savePage(page, sourceId);
                } else {
                    queuePage(page, sourceId);
                }
            } catch (Exception e) {
                countError();
                try {
                    sink.logError("提取页面失败 (page=" + page.pageNumber() + "): " + e.getMessage());
                } catch (SQLException ignored) {
                }
            }
        };
    }
}
