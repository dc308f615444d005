/*
 * Loads a set of single-page files into memory and serves them by the page number stored in each
 * page's own header. Unreadable files, wrongly sized files and exact duplicates are dropped, and
 * conflicting duplicates are kept, so the two views can differ: readPage looks up a map where the
 * first file for a number wins, while pages() lists every kept page sorted by number.
 */
package com.solsara.core.page;

import com.solsara.core.util.Binary;
import com.solsara.log.AppLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Page source built from candidate {@code .page} files.
 *
 * <p>Each input file is expected to contain exactly one InnoDB page
 * (file size == pageSize). Unreadable files and files with an invalid size
 * are skipped and reported.</p>
 */
public final class PageMapSource implements PageSource {
    private static final Logger logger = AppLogger.get(PageMapSource.class);

    /**
     * Holds the first file seen for each page number; later conflicting files never replace it.
     */
    private final Map<Integer, byte[]> pagesByNumber;
    private final List<Page> pageList;
    private final int size;
    /**
     * One past the highest page number, not the number of files: pages 0, 3 and 9 give 10.
     */
    private final int count;

    private PageMapSource(final Map<Integer, byte[]> pagesByNumber, final List<Page> pageList, final int size, final int count) {
        this.pagesByNumber = pagesByNumber;
        this.pageList = pageList;
        this.size = size;
        this.count = count;
    }

    public static PageMapSource fromPageFiles(final List<Path> pageFiles, final int pageSize) {
        if (pageFiles == null || pageFiles.isEmpty()) {
            throw new IllegalArgumentException("pageFiles is empty");
        }
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must be > 0");
        }

        final Map<Integer, byte[]> pages = new HashMap<>();
        final List<Page> parsed = new ArrayList<>();
        int maxPageNo = -1;
        int skipped = 0;
        int duplicateExact = 0;
        int duplicateConflict = 0;
        // Only the first skip reason is kept, for the exception message when no file is usable.
        String firstError = null;
        for (final Path p : pageFiles) {
            final byte[] bytes;
            try {
                bytes = Files.readAllBytes(p);
            } catch (final IOException e) {
                skipped++;
                if (firstError == null) {
                    firstError = p + ": " + e.getMessage();
                }
                logger.debug("Skipping unreadable page file {}: {}", p, e.getMessage());
                continue;
            }

            // An exact size match is required; a file one byte short or long is skipped, not
            // truncated or padded.
            if (bytes.length != pageSize) {
                skipped++;
                if (firstError == null) {
                    firstError = p + ": got " + bytes.length + " bytes, expected " + pageSize;
                }
                logger.debug("Skipping page file with size mismatch {}: got {}, expected {}", p, bytes.length, pageSize);
                continue;
            }

            final int pn = (int) Binary.u32be(bytes, PageConstants.OFF_PAGE_NO);

            // putIfAbsent leaves the earlier bytes in the map, and prev is non-null only for a
            // repeated page number.
            final byte[] prev = pages.putIfAbsent(pn, bytes);
            if (prev != null) {
                if (Arrays.equals(prev, bytes)) {
                    duplicateExact++;
                    logger.debug("Skipping exact duplicate page number {} from {}", pn, p);
                    continue;
                }
                duplicateConflict++;
                // A differing page with the same number still goes into the list, so anything
                // walking pages() sees both copies, while readPage keeps returning the first.
                logger.debug("Keeping page-number collision {} from {} for best-effort recovery", pn, p);
            }

            parsed.add(new Page(bytes, pn));
            if (pn > maxPageNo) {
                maxPageNo = pn;
            }
        }

        // Reached only when every file was unreadable or wrongly sized; the message names the
        // first such file.
        if (parsed.isEmpty()) {
            final String detail = firstError == null ? "no valid page-sized files" : firstError;
            throw new IllegalArgumentException("no valid .page files found; first skipped file: " + detail + " (set --page-size accordingly)");
        }

        if (skipped > 0) {
            logger.warn("Skipped {} invalid .page file(s); continuing with {} valid page(s)", skipped, parsed.size());
        }
        if (duplicateExact > 0) {
            logger.warn("Skipped {} exact duplicate .page file(s); continuing with {} page(s)", duplicateExact, parsed.size());
        }
        if (duplicateConflict > 0) {
            logger.warn("Kept {} page-number collision .page file(s) for best-effort recovery", duplicateConflict);
        }

        // List.sort is stable, so colliding pages stay in input order after sorting by number.
        parsed.sort(Comparator.comparingInt(Page::pageNo));
        return new PageMapSource(pages, Collections.unmodifiableList(parsed), pageSize, Math.max(0, maxPageNo + 1));
    }

    public List<Page> pages() {
        return pageList;
    }

    @Override
    public int pageSize() {
        return size;
    }

    @Override
    public int pageCount() {
        return count;
    }

    @Override
    public byte[] readPage(final int pageNo) throws IOException {
        // Numbers below pageCount can still be absent when the files are sparse, and they throw
        // just like out-of-range numbers.
        final byte[] bytes = pagesByNumber.get(pageNo);
        if (bytes == null) {
            throw new IOException("page not found in page set: " + pageNo);
        }
        return bytes;
    }
}
