/*
 * Serves fixed-size pages from one file by seeking to pageNo times the page size and reading a
 * single page into a fresh buffer; the file handle stays open until close.
 */
package com.solsara.core.page;

import com.solsara.log.AppLogger;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * Reads pages from an .ibd file.
 */
public final class PageReader implements PageSource, Closeable {
    private static final Logger logger = AppLogger.get(PageReader.class);

    private final RandomAccessFile file;
    private final int sizeOfPage;
    private final long fileLength;

    private PageReader(final RandomAccessFile file, final int sizeOfPage) throws IOException {
        this.file = file;
        this.sizeOfPage = sizeOfPage;
        // The length is read once at open, so later growth of the file is not seen by pageCount or
        // the range check.
        this.fileLength = file.length();
    }

    public static PageReader open(final Path ibdFile, final int sizeOfPage) throws IOException {
        logger.debug("Opening file: {}", ibdFile);
        final PageReader reader = new PageReader(new RandomAccessFile(ibdFile.toFile(), "r"), sizeOfPage);
        logger.info("Successfully opened: {} ({} pages)", ibdFile, reader.pageCount());
        return reader;
    }

    @Override
    public int pageSize() {
        return sizeOfPage;
    }

    public long fileSize() {
        return fileLength;
    }

    @Override
    public int pageCount() {
        // Integer division drops a trailing partial page: 100000 bytes at 16384 per page gives 6.
        return (int) (fileLength / sizeOfPage);
    }

    @Override
    public byte[] readPage(final int pageNo) throws IOException {
        // Widening to long before multiplying keeps large page numbers from wrapping to a negative
        // offset.
        final long offset = (long) pageNo * sizeOfPage;
        if (offset < 0 || offset >= fileLength) {
            throw new IOException("page out of range: " + pageNo);
        }

        final byte[] buf = new byte[sizeOfPage];
        file.seek(offset);
        // A page that starts inside the file but runs past its end, such as page 6 of a
        // 100000-byte file at 16384, passes the range check and fails here with EOFException.
        file.readFully(buf);
        return buf;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
