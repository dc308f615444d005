package com.solsara.core.page;

import java.io.IOException;

/**
 * Abstraction over physical page input.
 *
 * <p>Two main implementations:
 * <ul>
 *   <li>{@link PageReader} for real {@code .ibd} files.</li>
 *   <li>{@link PageMapSource} for split {@code .page} files (one file equals one page).</li>
 * </ul>
 */
public interface PageSource {
    int pageSize();

    int pageCount();

    /**
     * Throws IOException for a page it cannot supply; the exporters skip such pages.
     */
    byte[] readPage(int pageNo) throws IOException;
}
