package com.solsara.core.page;

/**
 * Minimal InnoDB page constants.
 */
public final class PageConstants {
    private PageConstants() {}

    public static final int PAGE_NO_SDI_ROOT = 3;     // SDI root page

    /**
     * Bit tested against the FSP space flags by Fsp.hasSdiFlag.
     */
    public static final int FSP_SPACE_FLAG_SDI = 0x4000;

    // Page types
    public static final int PAGE_TYPE_INDEX = 17855;   // 0x45BF
    public static final int PAGE_TYPE_SDI = 17853;     // 0x45BD

    // ---------------------------------------------------------------
    // FIL header offsets (stored big-endian at the start of every page)
    // ---------------------------------------------------------------
    /** Page number: 4 bytes at offset 4. */
    public static final int OFF_PAGE_NO = 4;
    /** FIL_PAGE_PREV: 4 bytes at offset 8. */
    public static final int OFF_PAGE_PREV  = 8;
    /** FIL_PAGE_NEXT: 4 bytes at offset 12. */
    public static final int OFF_PAGE_NEXT  = 12;
    /** FIL_PAGE_TYPE: 2 bytes at offset 24. */
    public static final int OFF_PAGE_TYPE   = 24;
    /** FIL_PAGE_SPACE_ID: 4 bytes at offset 34. */
    public static final int OFF_PAGE_SPACE_ID = 34;

    // ---------------------------------------------------------------
    // Index page header offsets
    // ---------------------------------------------------------------
    public static final int IDXHDR_OFF_NRECS = 54;     // PAGE_N_RECS: 2 bytes (54-55)
    /**
     * These offsets are absolute positions in the raw page array, because Page passes them
     * straight to Binary.
     */
    public static final int IDXHDR_OFF_NHEAP = 42;     // PAGE_N_HEAP: 2 bytes (42-43)
    /**
     * Page.isLeaf treats a value of 0 here as a leaf page.
     */
    public static final int IDXHDR_OFF_PAGE_LEVEL = 64;
    /**
     * 8-byte field; the exporters keep only leaf pages whose value here equals the clustered index
     * id.
     */
    public static final int IDXHDR_OFF_PAGE_INDEX_ID = 66;
}
