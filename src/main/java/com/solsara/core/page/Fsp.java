package com.solsara.core.page;

import com.solsara.core.util.Binary;

/**
 * Minimal FSP header fields used for locating the SDI root page.
 *
 * <p>The space flags are read as a big-endian uint32 at offset 54.</p>
 */
public final class Fsp {

    // Offset of the FSP space flags within the page.
    private static final int OFF_FSP_FLAGS = 54;

    private final long flags;

    private Fsp(final long flags) {
        this.flags = flags;
    }

    /**
     * The array must hold at least 58 bytes, since four bytes are read starting at offset 54.
     */
    public static Fsp parse(final byte[] pageBytes) {
        // The space flags are a 4-byte unsigned integer.
        final long flags = Binary.u32be(pageBytes, OFF_FSP_FLAGS);
        return new Fsp(flags);
    }

    public boolean hasSdiFlag() {
        return (flags & PageConstants.FSP_SPACE_FLAG_SDI) != 0;
    }

    /**
     * Returns the conventional SDI root page number.
     */
    public int getSdiPageNoOrDefault() {
        // The parsed flags are not consulted; this always returns the fixed constant.
        return PageConstants.PAGE_NO_SDI_ROOT;
    }
}
