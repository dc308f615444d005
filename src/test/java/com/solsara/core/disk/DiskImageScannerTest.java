/*
 * Builds a small disk image from three 16384-byte pages copied out of a shared test image, then
 * runs DiskImageScanner over it twice. One page is a leaf, one is patched to level 1, and one has
 * damaged bytes. Each run writes to its own output folder. The test compares the sorted relative
 * paths of the files each run leaves behind.
 */
package com.solsara.core.disk;

import com.solsara.core.page.PageConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Carving rules, on an image built from INDEX pages of ../shared/testdata/disk.img. */
class DiskImageScannerTest {
    private static final int PAGE = 16384;

    @Test
    void carvesOnlyIndexPagesAndKeepsNonLeafPagesOutUnlessAsked(@TempDir Path tmp) throws IOException {
        byte[] leaf = pageAt(149_504);                      // space 5, index 23, level 0
        byte[] nonLeaf = pageAt(248_320);                   // space 6, index 24, turned into level 1
        // The +1 writes the low-order byte of the big-endian level field, so the page reads as
        // level 1 while the rest of its bytes stay as copied.
        nonLeaf[PageConstants.IDXHDR_OFF_PAGE_LEVEL + 1] = 1;
        byte[] broken = pageAt(264_704);                    // space 6, index 25, infimum overwritten
        broken[99] = 'X';
        broken[101] = 'X';
        Path image = tmp.resolve("disk.img");
        try (RandomAccessFile out = new RandomAccessFile(image.toFile(), "rw")) {
            // The 512-byte lead-in makes the pages start at 512, 16896 and 33280, none a multiple
            // of PAGE, so they are found only at the 512 offset handed to ScanConfig below.
            out.write(new byte[512]);
            out.write(leaf);
            out.write(nonLeaf);
            out.write(broken);
            // Leaves a tail shorter than one page at the end of the image.
            out.write(new byte[1024]);
        }

        // The broken page yields no file in either run, and with leafOnly set the level-1 page is
        // skipped too.
        assertEquals(List.of("spaces/space_5/index_17/p_200.page"), carve(image, tmp.resolve("leaf"), true));
        assertEquals(List.of("spaces/space_5/index_17/p_200.page", "spaces/space_6/index_18/p_4200.page"),
                carve(image, tmp.resolve("all"), false));
    }

    /**
     * Runs a full scan and closes the scanner before listing the output. Paths are made relative,
     * use forward slashes and are sorted, so the result does not depend on the platform separator
     * or on walk order.
     */
    private static List<String> carve(Path image, Path outDir, boolean leafOnly) throws IOException {
        try (DiskImageScanner scanner = new DiskImageScanner(
                new DiskImageScanner.ScanConfig(image, outDir, PAGE, 512, leafOnly))) {
            scanner.scan();
        }
        try (Stream<Path> files = Files.walk(outDir)) {
            return files.filter(Files::isRegularFile)
                    .map(p -> outDir.relativize(p).toString().replace('\\', '/')).sorted().toList();
        }
    }

    /**
     * readFully throws EOFException if the shared image ends before offset + PAGE.
     */
    private static byte[] pageAt(long offset) throws IOException {
        byte[] page = new byte[PAGE];
        try (RandomAccessFile in = new RandomAccessFile("../shared/testdata/disk.img", "r")) {
            in.seek(offset);
            in.readFully(page);
        }
        return page;
    }
}
