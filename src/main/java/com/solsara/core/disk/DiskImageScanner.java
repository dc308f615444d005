/*
 * Carves InnoDB-like pages out of a raw disk image by sliding a page-sized window over the file
 * and writing each window that passes structural checks into a directory tree under outDir. The
 * constructor validates the config and opens the image read-only; scan reads windows in order,
 * looksLikePage filters them by page type and per-type checks, and the type then chooses the
 * target directory. The open RandomAccessFile is the shared state, so close must be called once
 * scanning is done.
 */
package com.solsara.core.disk;

import com.solsara.core.page.PageConstants;
import com.solsara.core.util.Binary;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

/**
 * 从磁盘镜像中扫描 InnoDB 页并抽取。
 *
 * <p>支持扫描分类：
 * <ul>
 *   <li>普通索引页（PAGE_TYPE_INDEX = 0x45BF）- 按 spaces/space_xxx/index_xxx/ 目录组织</li>
 *   <li>SDI 页（PAGE_TYPE_SDI = 0x45BD）- 按 sdi/ 目录组织</li>
 *   <li>BLOB 页（物理存储）- 按 spaces/space_xxx/blob/{BLOB,ZBLOB,ZBLOB2}/ 组织</li>
 *   <li>LOB 页（逻辑分片）- 按 spaces/space_xxx/lob/{LOB_INDEX,LOB_FIRST,...}/ 组织</li>
 * </ul>
 */
public final class DiskImageScanner implements Closeable {
    /**
     * stepBytes can be smaller than pageSize to find pages at unaligned offsets, in which case
     * windows overlap; leafOnly drops index pages with a non-zero level.
     */
    public record ScanConfig(Path imagePath, Path outDir, int pageSize, int stepBytes, boolean leafOnly) {}

    public record ScanStats(
            long bytesScanned,
            long candidates,
            long pagesWritten,
            long indexLeafWritten,
            long blobPagesWritten,      // BLOB/ZBLOB 物理页
            long lobPagesWritten,       // LOB 逻辑页
            long errors
    ) {}

    private final RandomAccessFile raf;
    private final ScanConfig cfg;

    public DiskImageScanner(ScanConfig cfg) throws FileNotFoundException {
        if (cfg == null) throw new IllegalArgumentException("cfg is null");
        if (cfg.imagePath == null) throw new IllegalArgumentException("imagePath is null");
        if (cfg.outDir == null) throw new IllegalArgumentException("outDir is null");
        if (cfg.pageSize <= 0) throw new IllegalArgumentException("pageSize must be > 0");
        if (cfg.stepBytes <= 0) throw new IllegalArgumentException("stepBytes must be > 0");
        this.cfg = cfg;
        // The file is opened only after all checks pass, so a rejected config leaves no handle
        // open.
        this.raf = new RandomAccessFile(cfg.imagePath.toFile(), "r");
    }

    /**
     * Example: a 40000-byte image with pageSize and stepBytes 16384 reads windows at 0 and 16384;
     * 32768 + 16384 exceeds the size, so the loop stops and bytesScanned is 32768.
     */
    public ScanStats scan() throws IOException {
        Files.createDirectories(cfg.outDir);
        Files.createDirectories(cfg.outDir.resolve("spaces"));
        long fileSize = raf.length();
        byte[] buf = new byte[cfg.pageSize];

        long cand = 0, wrote = 0, leafWrote = 0, blobWrote = 0, lobWrote = 0, errors = 0, scanned = 0;
        // An interrupt on the calling thread ends the scan early, and the stats then cover only
        // the windows read so far.
        for (long off = 0; (off + cfg.pageSize) <= fileSize && !Thread.currentThread().isInterrupted(); off += cfg.stepBytes) {
            raf.seek(off);
            try {
                raf.readFully(buf);
            } catch (Exception e) {
                errors++;
                scanned = Math.min(fileSize, off + cfg.pageSize);
                continue;
            }
            scanned = Math.min(fileSize, off + cfg.pageSize);

            // Candidates count windows that passed looksLikePage, even those later skipped by
            // leafOnly or matching no write branch.
            if (!looksLikePage(buf)) continue;
            cand++;

            int pt = Binary.u16be(buf, PageConstants.OFF_PAGE_TYPE);

            if (pt == PageConstants.PAGE_TYPE_INDEX) {
                // 普通索引页：按 space_id 和 index_id 组织
                long spaceId = Binary.u32be(buf, PageConstants.OFF_PAGE_SPACE_ID);
                long indexId = Binary.u64be(buf, PageConstants.IDXHDR_OFF_PAGE_INDEX_ID);
                int level = Binary.u16be(buf, PageConstants.IDXHDR_OFF_PAGE_LEVEL);
                // A non-leaf page skipped here is still counted as a candidate but not as written.
                if (cfg.leafOnly && level != 0) continue;

                Path pageDir = cfg.outDir.resolve("spaces")
                        .resolve("space_" + Long.toUnsignedString(spaceId))
                        .resolve("index_" + unsignedHex(indexId));
                // The output name is the hex byte offset in the image, so names are unique per run
                // and a rerun over the same outDir overwrites earlier files.
                Path out = pageDir.resolve("p_" + Long.toHexString(off).toLowerCase(Locale.ROOT) + ".page");
                Files.createDirectories(out.getParent());
                Files.write(out, buf, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                wrote++;
                if (level == 0) leafWrote++;
            } else if (pt == PageConstants.PAGE_TYPE_SDI) {
                // SDI 页：直接到 sdi/ 目录
                Path out = cfg.outDir.resolve("sdi")
                        .resolve("p_" + Long.toHexString(off).toLowerCase(Locale.ROOT) + ".page");
                Files.createDirectories(out.getParent());
                Files.write(out, buf, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                wrote++;
            } else if (isBlobPageType(pt)) {
                // BLOB 物理页：BLOB/ZBLOB/ZBLOB2
                long spaceId = Binary.u32be(buf, PageConstants.OFF_PAGE_SPACE_ID);
                Path pageDir = cfg.outDir.resolve("spaces")
                        .resolve("space_" + Long.toUnsignedString(spaceId))
                        .resolve("blob")
                        .resolve(pageTypeName(pt));
                Path out = pageDir.resolve("p_" + Long.toHexString(off).toLowerCase(Locale.ROOT) + ".page");
                Files.createDirectories(out.getParent());
                Files.write(out, buf, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                wrote++;
                blobWrote++;
            } else if (isLobPageType(pt)) {
                // LOB 逻辑页：LOB_INDEX/LOB_FIRST/ZLOB_* 等
                long spaceId = Binary.u32be(buf, PageConstants.OFF_PAGE_SPACE_ID);
                Path pageDir = cfg.outDir.resolve("spaces")
                        .resolve("space_" + Long.toUnsignedString(spaceId))
                        .resolve("lob")
                        .resolve(pageTypeName(pt));
                Path out = pageDir.resolve("p_" + Long.toHexString(off).toLowerCase(Locale.ROOT) + ".page");
                Files.createDirectories(out.getParent());
                Files.write(out, buf, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                wrote++;
                lobWrote++;
            }
        }
        return new ScanStats(scanned, cand, wrote, leafWrote, blobWrote, lobWrote, errors);
    }

    /**
     * Cheap tests run first: a buffer under 158 bytes, an unknown type or an all-ones space id
     * rejects the window before any type-specific check.
     */
    private static boolean looksLikePage(byte[] pg) {
        if (pg == null || pg.length < 158) return false;
        int pt = Binary.u16be(pg, PageConstants.OFF_PAGE_TYPE);
        // 必须是已知页类型
        if (!isKnownPageType(pt)) return false;
        long spaceId = Binary.u32be(pg, PageConstants.OFF_PAGE_SPACE_ID);
        if (spaceId == 0xFFFF_FFFFL) return false;

        if (pt == PageConstants.PAGE_TYPE_INDEX) {
            // 普通索引页检查 infimum/supremum
            return hasInfimumAndSupremum(pg);
        } else if (isBlobPageType(pt)) {
            // BLOB 页检查长度字段是否合理
            return isPlausibleBlobPage(pg);
        } else if (isLobPageType(pt)) {
            // LOB 页检查基本结构
            return checkPageHeader(pg, pt);
        } else if (pt == PageConstants.PAGE_TYPE_SDI) {
            // SDI 页只检查页类型即可
            return true;
        }
        return false;
    }

    private static boolean isKnownPageType(int pt) {
        return pt == PageConstants.PAGE_TYPE_INDEX
            || pt == PageConstants.PAGE_TYPE_SDI
            || isBlobPageType(pt)
            || isLobPageType(pt);
    }

    private static boolean isBlobPageType(int pt) {
        return pt == 10
            || pt == 11
            || pt == 12;
    }

    private static boolean isLobPageType(int pt) {
        return pt == 22
            || pt == 23
            || pt == 24
            || pt == 25
            || pt == 26
            || pt == 27
            || pt == 28
            || pt == 29;
    }

    /**
     * Only the length field can reject here: a stored length larger than the buffer fails the
     * page.
     */
    private static boolean isPlausibleBlobPage(byte[] pg) {
        // BLOB页基本校验：头长度合理、链接指针合理
        if (pg.length < 46) return false;  // 至少需要 header 空间
        long len = Binary.u32be(pg, 38);  // PAGE_DATA 起始位置的 len
        long next = Binary.u32be(pg, 42);  // 下一页页号
        // 长度不应超过页大小
        if (len > pg.length) return false;
        // next 要么是 FIL_NULL，要么是合理的页号
        return next == 0 || next == 0xFFFFFFFFL || next < 0xFFFFFFFFL;
    }

    private static String pageTypeName(int pt) {
        switch (pt) {
            case 10: return "BLOB";
            case 11: return "ZBLOB";
            case 12: return "ZBLOB2";
            case 22: return "LOB_INDEX";
            case 23: return "LOB_DATA";
            case 24: return "LOB_FIRST";
            case 25: return "ZLOB_FIRST";
            case 26: return "ZLOB_DATA";
            case 27: return "ZLOB_INDEX";
            case 28: return "ZLOB_FRAG";
            case 29: return "ZLOB_FRAG_ENTRY";
            default: return "TYPE_" + pt;
        }
    }

    /**
     * The top bit of the heap-count field chooses the layout: when set, the strings are expected
     * at 99 and 112, otherwise at 101 and 116; the buffer must hold at least 116 + 8 = 124 bytes.
     */
    private static boolean hasInfimumAndSupremum(byte[] pg) {
        int needLen = 116 + "supremum".length();
        if (pg.length < needLen) return false;
        int recFlags = Binary.u16be(pg, PageConstants.IDXHDR_OFF_NHEAP);
        boolean compact = (recFlags & 0x8000) != 0;
        int inf = compact ? 99 : 101;
        int sup = compact ? 112 : 116;
        return matchesAsciiAt(pg, inf, "infimum") && matchesAsciiAt(pg, sup, "supremum");
    }

    /**
     * For types 24 and 25 the header spans 96..156: dataLen is read at 144 and the upper 16 bits
     * of the word at 148 must be non-zero and at most the buffer length.
     */
    private static boolean checkPageHeader(byte[] pg, int pt) {
        // 对 LOB_FIRST/ZLOB_FIRST 进行额外校验
        if (pt == 24 || pt == 25) {
            int base = 96;
            int headerLen = 60;
            int minLen = base + headerLen;
            if (pg.length < minLen) return false;
            // 校验 LOB header 基本字段
            long dataLen = Binary.u32be(pg, base + headerLen - 12);
            long transID = Binary.u32be(pg, base + headerLen - 8) >>> 16;
            return dataLen > 0 && transID > 0 && transID <= pg.length;
        }
        // 其他 LOB 页只校验页头已通过即可
        return true;
    }

    /**
     * An empty or null pattern never matches, and a range running past the buffer end fails
     * instead of throwing.
     */
    private static boolean matchesAsciiAt(byte[] pg, int off, String ascii) {
        if (ascii == null || ascii.isEmpty()) return false;
        byte[] b = ascii.getBytes(StandardCharsets.US_ASCII);
        if (off < 0 || off + b.length > pg.length) return false;
        for (int i = 0; i < b.length; i++) {
            if (pg[off + i] != b[i]) return false;
        }
        return true;
    }

    /**
     * Ids with the top bit set print as unsigned hex, e.g. -1 becomes "ffffffffffffffff", keeping
     * directory names free of a minus sign.
     */
    private static String unsignedHex(long v) {
        return Long.toUnsignedString(v, 16).toLowerCase(Locale.ROOT);
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
