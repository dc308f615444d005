/*
 * Wraps one raw page buffer and decodes header fields on demand: each accessor reads the buffer at
 * a fixed offset from PageConstants, so nothing is parsed or checked up front and the buffer must
 * be long enough for every offset used.
 */
package com.solsara.core.page;

import com.solsara.core.util.Binary;

/**
 * Represents a single InnoDB page.
 */
public final class Page {
    private final byte[] rawBytes;
    /**
     * Supplied by the caller, not read from the buffer; PageMapSource passes the number from the
     * page header, while the exporters pass their loop index.
     */
    private final int number;

    public Page(final byte[] rawBytes, final int number) {
        this.rawBytes = rawBytes;
        this.number = number;
    }

    public int pageNo() {
        return number;
    }

    public int type() {
        return Binary.u16be(rawBytes, PageConstants.OFF_PAGE_TYPE);
    }

    public long spaceId() {
        return Binary.u32be(rawBytes, PageConstants.OFF_PAGE_SPACE_ID);
    }

    public long prevPage() {
        return Binary.u32be(rawBytes, PageConstants.OFF_PAGE_PREV);
    }

    public long nextPage() {
        return Binary.u32be(rawBytes, PageConstants.OFF_PAGE_NEXT);
    }

    public boolean isIndex() {
        return type() == PageConstants.PAGE_TYPE_INDEX;
    }

    public boolean isSdi() {
        return type() == PageConstants.PAGE_TYPE_SDI;
    }

    public int level() {
        return Binary.u16be(rawBytes, PageConstants.IDXHDR_OFF_PAGE_LEVEL);
    }

    /**
     * Level 0 counts as leaf, but the level is read whatever the page type, so callers check
     * isIndex first.
     */
    public boolean isLeaf() {
        return level() == 0;
    }

    /**
     * Returns the index id field of the index page header (offset 66, 8 bytes).
     */
    public long indexId() {
        return Binary.u64be(rawBytes, PageConstants.IDXHDR_OFF_PAGE_INDEX_ID);
    }

    public int nRecs() {
        return Binary.u16be(rawBytes, PageConstants.IDXHDR_OFF_NRECS);
    }

    public int nHeap() {
        return Binary.u16be(rawBytes, PageConstants.IDXHDR_OFF_NHEAP);
    }

    public byte[] data() {
        return rawBytes;
    }
}
