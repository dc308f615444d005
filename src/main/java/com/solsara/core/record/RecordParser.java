/*
 * Turns the user records on index leaf pages into rows of SQL literal strings, one string for each
 * stored column of the table, in storedColumns order. parsePage picks the compact or redundant
 * layout from the top bit of the heap-count field, walks the record chain and, when asked, adds
 * delete-marked records found on the free list or by scanning bytes. Each record parser reads
 * header bytes backward from the record origin and field bytes forward, then formats each field
 * through MySqlTypes. Off-page values are rebuilt through the optional PageSource by chain walkers
 * that cap their hops, refuse repeated pages and return null on any mismatch, so the inline bytes
 * are formatted instead. All fields are final and set in the constructor.
 */
package com.solsara.core.record;

import com.solsara.core.page.Page;
import com.solsara.core.page.PageConstants;
import com.solsara.core.page.PageSource;
import com.solsara.core.table.Column;
import com.solsara.core.table.Index;
import com.solsara.core.table.Table;
import com.solsara.core.types.MySqlTypes;
import com.solsara.core.util.Binary;
import com.solsara.core.util.SqlEscaper;
import com.solsara.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.slf4j.Logger;

/// 分页记录解析器。
///
/// 依赖 `Table` 已构建的列定义（包含物理位置 `physicalPos`、变长标志、NULL 标志、版本列等）。
public final class RecordParser {
    /**
     * Used only at debug level, for one line per rejected record and one summary line per page
     * that dropped anything.
     */
    private static final Logger logger = AppLogger.get(RecordParser.class);

    private final Table table;
    /// 输出列集合。
    private final List<Column> storedColumns;
    /// 主键列集合；为空时记录使用隐藏 DB_ROW_ID。
    private final List<Column> keyColumns;
    /**
     * May be null. readExternalValue then returns null at once, so long columns are formatted from
     * the bytes stored inside the record.
     */
    private final PageSource pageSource;

    /**
     * Builds a parser with no page source, so no column value is ever fetched from other pages.
     */
    public RecordParser(Table table) {
        this(table, null);
    }

    /**
     * The key columns are resolved once here. storedColumns fixes both the order and the length of
     * every Record.values list this parser produces.
     */
    public RecordParser(Table table, PageSource pageSource) {
        this.table = table;
        storedColumns = table.getStoredColumns();
        this.keyColumns = findKeyColumns(table);
        this.pageSource = pageSource;
    }

    /// 解析单页中的记录。
    ///
    /// 非叶子页或非索引页会直接返回空列表。
    ///
    /// @param page          当前页
    /// @param recoverDeleted 是否恢复被逻辑删除的记录。
    public List<Record> parsePage(Page page, boolean recoverDeleted) {
        // Both early returns give an immutable empty list, so callers must not add to the result
        // of a skipped page.
        if (!page.isIndex()) return List.of();
        if (!page.isLeaf()) return List.of();

        byte[] pageData = readPageData(page);
        // A page too short to hold the index header fields read below yields nothing instead of
        // reading past the array.
        if (pageData.length < 44) return List.of();

        // The heap-count field also carries the row format in its top bit. For example, 0x800C
        // means compact with 12 heap slots, while 0x000C takes the redundant path.
        int formatFlag = Binary.u16be(pageData, PageConstants.IDXHDR_OFF_NHEAP);
        boolean redundant = (formatFlag & 0x8000) == 0;
        if (redundant) {
            return parseRedundantPage(page, pageData, recoverDeleted);
        }

        List<Record> out = new ArrayList<>();
        int nRecs = page.nRecs();
        // Each hop reads a signed 16-bit distance stored two bytes before the current origin and
        // adds it, so links may point backward as well as forward.
        int offset = 99; // infimum 记录固定偏移
        int limit = pageData.length;
        int skipped = 0;
        int skippedDeleted = 0;
        int parseErrors = 0;
        int steps = 0;
        // Caps the walk so a corrupt chain that loops cannot run forever. With nRecs 50 the cap is
        // 1000 steps; with nRecs 5000 it is 5010.
        int maxSteps = Math.max(nRecs + 10, 1000);
        // Every origin reached here is recorded so that the later recovery scan does not emit the
        // same record twice.
        Set<Integer> visited = new HashSet<>();
        int parsedDeleted = 0;

        while (steps++ < maxSteps) {
            int nextOffset = Binary.s16be(pageData, offset - 2);
            offset += nextOffset;
            // Stops once a link lands at or before the infimum origin, or within the last 8 bytes
            // of the page where no record body can fit.
            if (offset <= 99 || offset >= limit - 8) break;
            if (nextOffset == 0) break;
            visited.add(offset);

            int headerStart = offset - 5;
            if (headerStart < 0) {
                continue;
            }

            // 记录头：3 字节
            // bit 0-2: 记录类型（0=普通，3=supremum）
            // bit 21: delete_mark（被删除标记）
            int recordInfo = (pageData[headerStart] & 0xFF) << 16 | (pageData[headerStart + 1] & 0xFF) << 8 | (pageData[headerStart + 2] & 0xFF);
            int infoByte = pageData[headerStart] & 0xFF;
            // These two top bits of the first header byte go on to parseRecord. If either is set,
            // parseRecord reads one extra version byte in front of the null bitmap.
            boolean instantFlag = (infoByte & 0x80) != 0; // INSTANT 标志
            boolean rowVersionFlag = (infoByte & 0x40) != 0; // ROW_VERSION 标志

            int infoBits = recordInfo & 0x07;           // bits 0-2
            boolean isDeletedRecord = (recordInfo & 0x200000) != 0; // bit 21 (delete_mark)
            // Ends the walk without emitting anything, even if steps remain.
            if (infoBits == 3) {
                break;
            }

            // Other record types are counted and passed over. offset has already moved to this
            // record, so the next iteration follows its link.
            if (infoBits != 0) {
                skipped++;
                continue;
            }

            // Delete-marked records are still walked through, so their links are followed even
            // when they are not returned.
            if (isDeletedRecord && !recoverDeleted) {
                skippedDeleted++;
                continue;
            }

            // Any exception from a single record, including out-of-range copies, is counted and
            // logged, so the rest of the page is still parsed.
            try {
                Record r = parseRecord(pageData, offset, isDeletedRecord, instantFlag, rowVersionFlag);
                r.pageNo = page.pageNo();
                r.offset = offset;
                out.add(r);
                if (isDeletedRecord) {
                    parsedDeleted++;
                }
            } catch (Exception e) {
                parseErrors++;
                logger.debug("Skipped record at page {}, offset {}, deleted={}, instant={}, versioned={}: {}",
                    page.pageNo(), offset, isDeletedRecord, instantFlag, rowVersionFlag, e.getMessage());
            }
        }

        // Heap slots minus 2 minus live records gives how many records the scan may still add. For
        // example, pageHeapNo 12 and nRecs 7 allow 3 recovered records, after which scanning
        // stops.
        if (recoverDeleted) {
            int pageHeapNo = formatFlag & 0x7FFF;
            int missing = Math.max(pageHeapNo - 2 - nRecs, 0);
            if (missing > 0) {
                parseErrors += scanCompactRecords(page, pageData, out, visited, missing, pageHeapNo);
            }
        }

        // The summary is logged only when at least one record was skipped or failed, which keeps
        // clean pages silent.
        if (skipped > 0 || skippedDeleted > 0 || parseErrors > 0) {
            logger.debug("Page {}: nRecs={}, parsed={}, skipped={}, deletedSkipped={}, parseErrors={}",
                page.pageNo(), nRecs, out.size(), skipped, skippedDeleted, parseErrors);
        }

        return out;
    }

    /**
     * Parses the redundant layout, whose record links are absolute page offsets rather than
     * relative distances. It first requires the literal text infimum at byte 101 and supremum at
     * byte 116; a page without both yields an empty list.
     */
    private List<Record> parseRedundantPage(Page page, byte[] pageData, boolean recoverDeleted) {
        if (pageData == null || pageData.length < 124) return List.of();
        if (!matchesAsciiAt(pageData, 101, "infimum") || !matchesAsciiAt(pageData, 116, "supremum")) {
            return List.of();
        }

        List<Record> out = new ArrayList<>();
        Set<Integer> visited = new HashSet<>();
        int nRecs = Binary.u16be(pageData, PageConstants.IDXHDR_OFF_NRECS);
        int pageHeapNo = Binary.u16be(pageData, PageConstants.IDXHDR_OFF_NHEAP) & 0x7FFF;
        // The first user record comes from the absolute 16-bit link stored just before origin 99.
        int offset = Binary.u16be(pageData, 99);
        int steps = 0;
        int maxSteps = Math.max(nRecs + 10, 1000);
        int skippedDeleted = 0;
        int parseErrors = 0;
        int parsedDeleted = 0;

        // The walk ends on reaching origin 116 or anything before it, on nearing the page end,
        // after maxSteps hops, or when visited.add returns false because an origin repeats.
        while (steps++ < maxSteps && offset != 116 && offset > 116 && offset < pageData.length - 8 && visited.add(offset)) {
            // In this layout the delete mark is bit 0x20 of the byte six before the origin; see
            // isDeleteMarked.
            boolean deleted = isDeleteMarked(pageData, offset);
            if (deleted && !recoverDeleted) {
                skippedDeleted++;
            } else {
                try {
                    Record record = parseRedundantRecord(pageData, offset, deleted);
                    record.pageNo = page.pageNo();
                    record.offset = offset;
                    out.add(record);
                    if (deleted) {
                        parsedDeleted++;
                    }
                } catch (Exception e) {
                    parseErrors++;
                    logger.debug("Skipped redundant record at page {}, offset {}, deleted={}: {}",
                        page.pageNo(), offset, deleted, e.getMessage());
                }
            }

            // A zero link or a link to itself ends the chain. Otherwise the absolute value becomes
            // the next origin.
            int nextOffset = Binary.u16be(pageData, offset - 2);
            if (nextOffset == 0 || nextOffset == offset) {
                break;
            }
            offset = nextOffset;
        }

        if (recoverDeleted) {
            // Uses the same budget as the compact path, with the heap count taken from the low 15
            // bits of the header field.
            int missing = Math.max(pageHeapNo - 2 - nRecs, 0);
            if (missing > 0) {
                parseErrors += scanRedundantRecords(page, pageData, out, visited, missing);
            }
        }

        if (skippedDeleted > 0 || parseErrors > 0) {
            logger.debug("Page {} redundant: nRecs={}, parsed={}, deletedSkipped={}, parseErrors={}",
                page.pageNo(), nRecs, out.size(), skippedDeleted, parseErrors);
        }

        return out;
    }

    /**
     * Recovers delete-marked redundant records that are no longer on the chain by trying every
     * byte offset from 124 up to the bound. It stops after missing records are accepted and
     * returns the number of parse failures it met.
     */
    private int scanRedundantRecords(Page page, byte[] pageData, List<Record> out, Set<Integer> visited, int missing) {
        int parseErrors = 0;
        int recovered = 0;
        int start = 124;
        int pageFree = Binary.u16be(pageData, 40);
        // The 16-bit value at byte 40 serves as the upper bound only when it lies after start and
        // inside the page; otherwise the scan runs to 8 bytes before the end.
        int end = pageFree > start && pageFree <= pageData.length ? pageFree : pageData.length - 8;

        for (int offset = start; offset < end && recovered < missing; offset++) {
            // isValidRecordStart is a cheap header check that filters offsets before the more
            // costly full parse. The parsed record must then also pass isValidRecord.
            if (visited.contains(offset) || !isValidRecordStart(pageData, offset)) continue;
            try {
                Record record = parseRedundantRecord(pageData, offset, true);
                if (!isValidRecord(record)) continue;
                record.pageNo = page.pageNo();
                record.offset = offset;
                out.add(record);
                visited.add(offset);
                recovered++;
            } catch (Exception e) {
                parseErrors++;
            }
        }
        return parseErrors;
    }

    /**
     * Recovers delete-marked compact records in two passes. It follows the free list, then scans
     * each byte for a plausible header, sharing one budget of missing records and one visited set
     * with the chain walk.
     */
    private int scanCompactRecords(Page page, byte[] pageData, List<Record> out, Set<Integer> visited, int missing, int pageHeapNo) {
        int parseErrors = 0;
        int recovered = 0;
        int start = 120;
        int freeOffset = Binary.u16be(pageData, 40);
        // Same bound rule as the redundant scan: the 16-bit value at byte 40 is used only if it
        // falls after 120 and inside the page.
        int end = freeOffset > start && freeOffset <= pageData.length ? freeOffset : pageData.length - 8;
        // 先沿 PAGE_FREE 空闲链表读取已清除的记录，再按字节扫描剩余部分
        for (int offset = Binary.u16be(pageData, 44); offset >= start && offset < end && recovered < missing
                && !visited.contains(offset); offset += Binary.s16be(pageData, offset - 2)) {
            visited.add(offset);
            try {
                // Reading offset - 5 cannot underflow here, because the loop condition keeps
                // offset at 120 or above.
                Record r = parseRecord(pageData, offset, true, (pageData[offset - 5] & 0x80) != 0,
                    (pageData[offset - 5] & 0x40) != 0);
                if (isValidRecord(r)) {
                    r.pageNo = page.pageNo();
                    r.offset = offset;
                    out.add(r);
                    recovered++;
                }
            } catch (Exception e) {
                parseErrors++;
            }
            // A zero relative link would leave offset unchanged, so the walk stops here instead of
            // looping.
            if (Binary.s16be(pageData, offset - 2) == 0) {
                break;
            }
        }
        // The byte scan only takes offsets that isValidRecordHeader accepts, and an accepted
        // offset is added to visited so that later passes skip it.
        for (int offset = start; offset < end && recovered < missing; offset++) {
            if (visited.contains(offset) || !isValidRecordHeader(pageData, offset, pageHeapNo)) continue;
            boolean instantFlag = (pageData[offset - 5] & 0x80) != 0;
            boolean rowVersionFlag = (pageData[offset - 5] & 0x40) != 0;
            try {
                Record r = parseRecord(pageData, offset, true, instantFlag, rowVersionFlag);
                if (isValidRecord(r)) {
                    r.pageNo = page.pageNo();
                    r.offset = offset;
                    out.add(r);
                    visited.add(offset);
                    recovered++;
                }
            } catch (Exception e) {
                parseErrors++;
            }
        }
        return parseErrors;
    }

    /**
     * Accepts an offset as a compact record origin only if it is an ordinary, delete-marked record
     * whose heap number and next link are plausible for the page.
     */
    private static boolean isValidRecordHeader(byte[] pageData, int offset, int pageHeapNo) {
        if (offset < 120 || offset >= pageData.length - 8) {
            return false;
        }
        int headerStart = offset - 5;
        if (headerStart < 0) {
            return false;
        }
        int recordInfo = (pageData[headerStart] & 0xFF) << 16
            | (pageData[headerStart + 1] & 0xFF) << 8
            | (pageData[headerStart + 2] & 0xFF);
        int infoBits = recordInfo & 0x07;
        if (infoBits != 0) {
            return false;
        }
        if ((recordInfo & 0x200000) == 0) {
            return false;
        }
        // The heap number is the upper 13 bits of the 16-bit value four bytes before the origin.
        // For example, 0x0028 shifted right by 3 gives heap number 5.
        int heapNo = Binary.u16be(pageData, offset - 4) >>> 3;
        if (heapNo < 2) {
            return false;
        }
        // The upper bound on the heap number is applied only when the page reports more than the
        // two fixed slots.
        if (pageHeapNo > 2 && heapNo >= pageHeapNo) {
            return false;
        }
        int next = Binary.s16be(pageData, offset - 2);
        int nextOffset = offset + next;
        // A zero link is allowed, as at the end of a list. Otherwise the target must lie after
        // origin 99 and before the last 8 bytes.
        return next == 0 || (nextOffset > 99 && nextOffset < pageData.length - 8);
    }

    /**
     * Accepts a redundant record origin only if it is delete-marked, has at least as many fields
     * as the slot layout needs, has a slot table that decodes, and has an absolute next link of 0,
     * 116, or inside the page.
     */
    private boolean isValidRecordStart(byte[] pageData, int offset) {
        if (offset < 124 || offset >= pageData.length - 8) {
            return false;
        }
        if (!isDeleteMarked(pageData, offset)) {
            return false;
        }
        int fields = readFieldCount(pageData, offset);
        int expected = redundantSlotColumns().size();
        // The 1024-field ceiling matches parseRedundantSlots, so noise in the header is rejected
        // before any allocation.
        if (fields < expected || fields > 1024) {
            return false;
        }
        if (parseRedundantSlots(pageData, offset, expected) == null) {
            return false;
        }
        int next = Binary.u16be(pageData, offset - 2);
        return next == 0 || next == 116 || (next > 116 && next < pageData.length - 8);
    }

    /**
     * Checks a recovered row before it is kept. It needs one value per stored column, no Java
     * nulls, and no NULL string in a non-nullable column.
     */
    private boolean isValidRecord(Record record) {
        if (record == null || record.values == null || record.values.size() != storedColumns.size()) {
            return false;
        }
        int decoded = 0;
        for (int i = 0; i < storedColumns.size(); i++) {
            Column column = storedColumns.get(i);
            String value = record.values.get(i);
            if (value == null) {
                return false;
            }
            if (!"NULL".equals(value)) {
                decoded++;
            }
            if (!column.nullable && "NULL".equals(value)) {
                return false;
            }
        }
        // A row in which every column came out as NULL is rejected, unless the table has no stored
        // columns at all.
        return storedColumns.isEmpty() || decoded > 0;
    }

    /**
     * Decodes one compact record. The header is read backward from recordStart - 5 (optional
     * version byte, null bitmap, then one or two length bytes per non-null variable column), and
     * the field data forward from recordStart. Columns the record does not hold are then filled
     * with NULL or a default based on their version.
     */
    private Record parseRecord(byte[] pageData, int recordStart, boolean isDeleted, boolean instantFlag, boolean rowVersionFlag) {
        Record out = new Record();
        out.offset = recordStart;
        out.deleted = isDeleted;

        int ptr = recordStart - 5;
        int recordVersion = 0;

        // The version byte selects which added or dropped columns appear in this record. With both
        // flags clear it is 0, so only columns with no added version take part.
        if (instantFlag || rowVersionFlag) {
            ptr -= 1;
            if (ptr < 0) {
                throw new IllegalArgumentException("invalid row version position");
            }
            recordVersion = pageData[ptr] & 0xFF;
        }

        boolean noPrimaryKey = keyColumns.isEmpty();

        // 统计参与 NULL 位图的列数。
        List<Column> parsedColumns = selectExtraColumns(recordVersion, keyColumns);
        // Key columns come first, then the extras. Index i in columnLengths and columnIsNull
        // refers to position i in this list.
        List<Column> allColumnsInRecordOrder = new ArrayList<>(keyColumns.size() + parsedColumns.size());
        allColumnsInRecordOrder.addAll(keyColumns);
        allColumnsInRecordOrder.addAll(parsedColumns);

        // Only nullable, non-virtual columns take a bit.
        int nullableCount = 0;
        for (Column c : allColumnsInRecordOrder) {
            if (c.nullable && !c.virtual) {
                nullableCount++;
            }
        }

        // Rounds up to whole bytes. For example, 10 nullable columns need a 2-byte bitmap.
        int nullBitmapLen = (nullableCount + 7) / 8;
        ptr -= nullBitmapLen;
        if (ptr < 0) throw new IllegalArgumentException("invalid null bitmap position");
        byte[] nullBitmap = copyRange(pageData, ptr, ptr + nullBitmapLen);

        int[] columnLengths = new int[allColumnsInRecordOrder.size()];
        boolean[] columnIsNull = new boolean[allColumnsInRecordOrder.size()];

        int nullIndex = 0;
        // Length bytes are consumed in column order moving toward lower addresses. NULL columns
        // consume neither a length byte nor any data.
        for (int i = 0; i < allColumnsInRecordOrder.size(); i++) {
            Column col = allColumnsInRecordOrder.get(i);
            boolean isNull = false;

            // The bit index advances once for each nullable column, so bit k belongs to the k-th
            // nullable column in record order.
            if (col.nullable) {
                isNull = isBitSet(nullBitmap, nullIndex);
                nullIndex++;
            }
            columnIsNull[i] = isNull;

            if (isNull) {
                columnLengths[i] = 0;
                continue;
            }

            if (col.variableLength) {
                ptr -= 1;
                if (ptr < 0) throw new IllegalArgumentException("invalid var length position");
                int len = pageData[ptr] & 0xFF;
                // A long column whose first length byte exceeds 127 takes a second byte. For
                // example, 0x81 followed by 0x20 gives (129 - 128) * 256 + 32 = 288. If the top
                // two bits are both set, the length is instead the low six bits shifted by 8, ORed
                // with the second byte.
                if (col.longData && len > 127) {
                    ptr -= 1;
                    if (ptr < 0) throw new IllegalArgumentException("invalid var length position (big)");
                    int low = pageData[ptr] & 0xFF;
                    if ((len & 0xC0) == 0xC0) {
                        len = ((len & 0x3F) << 8) | low;
                    } else {
                        // (高字节 - 128) * 256 + 低字节
                        len = (len - 128) * 256 + low;
                    }
                }
                columnLengths[i] = len;
            } else {
                // Fixed-length columns take their width from col.size and have no length byte in
                // the header.
                columnLengths[i] = col.size;
            }
        }

        // 解析列值（有主键时从 key 列开始，无主键时前缀隐藏 DB_ROW_ID）
        int dataPtr = recordStart;
        Map<String, String> rowData = new HashMap<>();

        // With no key columns, the data area starts with a 6-byte hidden row id. It is skipped,
        // and its value never appears in the output.
        if (noPrimaryKey) {
            // 跳过隐藏 DB_ROW_ID（6 字节）
            if (dataPtr + 6 > pageData.length) {
                throw new IllegalArgumentException("invalid hidden DB_ROW_ID position");
            }
            dataPtr += 6;
        }

        // 解析 key 列。
        for (int i = 0; i < keyColumns.size(); i++) {
            Column col = keyColumns.get(i);
            int len = columnLengths[i];
            if (columnIsNull[i]) {
                rowData.put(col.name, "NULL");
                continue;
            }
            // A field that would run past the page becomes NULL without moving dataPtr, so the
            // next field is read from the same position.
            if (len < 0 || dataPtr + len > pageData.length) {
                rowData.put(col.name, "NULL");
                continue;
            }
            byte[] fieldData = copyRange(pageData, dataPtr, dataPtr + len);
            String value = parseColumnValue(col, fieldData);
            rowData.put(col.name, value);
            dataPtr += len;
        }

        // DB_TRX_ID[6] + DB_ROLL_PTR[7] 跳过
        dataPtr += 13;

        // 解析其余"额外列"（在记录头中的索引为 keyColumns.size()..size-1）
        for (int i = 0; i < parsedColumns.size(); i++) {
            // The length and null-flag arrays were filled for keys and extras together, so the
            // extras start at keyColumns.size().
            int columnIndex = keyColumns.size() + i;
            Column col = parsedColumns.get(i);
            if (columnIndex < 0 || columnIndex >= allColumnsInRecordOrder.size()) continue;

            if (columnIsNull[columnIndex]) {
                rowData.put(col.name, "NULL");
                continue;
            }

            int len = columnLengths[columnIndex];
            if (len < 0 || dataPtr + len > pageData.length) {
                rowData.put(col.name, "NULL");
                continue;
            }

            byte[] fieldData = copyRange(pageData, dataPtr, dataPtr + len);
            String value = parseColumnValue(col, fieldData);
            rowData.put(col.name, value);
            dataPtr += len;
        }

        // 按输出列顺序组装
        List<String> orderedRow = new ArrayList<>(storedColumns.size());
        // Values are matched by column name. A column missing from rowData is virtual, was dropped
        // for this version, or was added after this record was written.
        for (Column c : storedColumns) {
            String value = rowData.get(c.name);
            if (value != null) {
                orderedRow.add(value);
                continue;
            }

            var defExpr = c.sePrivateData;

            // A column added in a later version than the record is given a value here. It gets
            // NULL when marked default-null in its fields or in sePrivateData, or when it has no
            // default and is nullable. Otherwise it gets its default literal, or an empty value
            // typed by typeCode.
            if (c.versionAdded > 0 && c.versionAdded > recordVersion) {
                if (c.defaultNull || (defExpr != null && defExpr.contains("default_null=1"))) {
                    orderedRow.add("NULL");

                } else if (c.hasNoDefault && c.nullable) {
                    orderedRow.add("NULL");
                } else {
                    // 检查是否有默认值字面量
                    if (c.defaultValue != null && !c.defaultValue.isEmpty()) {
                        // These type codes are the ones quoted as string literals. The default is
                        // escaped through SqlEscaper before the quotes are added.
                        if (c.typeCode == 16
                            || c.typeCode == 28
                            || c.typeCode == 29
                            || c.typeCode == 27
                            || c.typeCode == 24
                            || c.typeCode == 25
                            || c.typeCode == 26) {
                            // 字符串类型，默认值加引号
                            orderedRow.add("'" + SqlEscaper.escapeSqlString(c.defaultValue) + "'");
                        } else {
                            // 其他类型，默认值原样输出
                            orderedRow.add(c.defaultValue);
                        }
                    } else {
                        // 特殊处理：字符串类型使用空字符串而非 NULL
                        switch (c.typeCode) {
                            case 16:
                            case 28:
                            case 29:
                                orderedRow.add("''");
                                break;
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                                // 根据字符集判断：binary 用 0x（空二进制），其他用 ''（空字符串）
                                if ("binary".equals(c.charset)) {
                                    orderedRow.add("0x");  // 空二进制字面量
                                } else {
                                    orderedRow.add("''");  // 空字符串
                                }
                                break;
                            default:
                                // 其他类型使用数字 0 而非 NULL
                                orderedRow.add("0");
                        }
                    }
                }
            } else {
                // A column that is not newer than the record but has no parsed value is output as
                // NULL.
                orderedRow.add("NULL");
            }
        }

        out.values = orderedRow;
        return out;
    }

    /**
     * Bits are counted from the last byte backward. For example, with a 2-byte bitmap, bit 9 is in
     * byte index 2 - 1 - 1 = 0 at bit position 1.
     */
    private static boolean isBitSet(byte[] bitmap, int bitIndex) {
        if (bitmap == null || bitIndex < 0) return false;
        int byteIndex = bitmap.length - 1 - (bitIndex / 8);
        if (byteIndex < 0 || byteIndex >= bitmap.length) return false;
        int bitPos = bitIndex % 8;
        return (bitmap[byteIndex] & (1 << bitPos)) != 0;
    }

    /**
     * Decodes one redundant record through its slot table. Each slot position maps to a column
     * from redundantSlotColumns, and positions holding null stand for fields that are skipped. It
     * throws on a slot table that will not decode, and the callers count that as a parse error.
     */
    private Record parseRedundantRecord(byte[] pageData, int recordStart, boolean isDeleted) {
        List<Column> slotColumns = redundantSlotColumns();
        RedundantSlots slots = parseRedundantSlots(pageData, recordStart, slotColumns.size());
        if (slots == null) {
            throw new IllegalArgumentException("invalid redundant record");
        }

        Map<String, String> rowData = new HashMap<>();
        for (int i = 0; i < slotColumns.size(); i++) {
            Column column = slotColumns.get(i);
            if (column == null) {
                continue;
            }
            // fieldAt returns null both for a field flagged as SQL NULL and for a slot past the
            // end of the table, so both cases become NULL.
            byte[] fieldData = slots.fieldAt(i);
            if (fieldData == null) {
                rowData.put(column.name, "NULL");
            } else {
                rowData.put(column.name, parseColumnValue(column, fieldData));
            }
        }

        List<String> orderedRow = new ArrayList<>(storedColumns.size());
        for (Column column : storedColumns) {
            // Stored columns that no slot covers, such as virtual ones, become NULL.
            orderedRow.add(rowData.getOrDefault(column.name, "NULL"));
        }

        Record out = new Record();
        out.offset = recordStart;
        out.deleted = isDeleted;
        out.values = orderedRow;
        return out;
    }

    /**
     * Builds the field order of a redundant record: one placeholder for the hidden row id, or the
     * key columns when there are any; two placeholders; then the version-0 extra columns. The list
     * size is the minimum field count that isValidRecordStart and parseRedundantSlots require.
     */
    private List<Column> redundantSlotColumns() {
        List<Column> slots = new ArrayList<>();
        if (keyColumns.isEmpty()) {
            slots.add(null);
        } else {
            slots.addAll(keyColumns);
        }
        slots.add(null); // DB_TRX_ID
        slots.add(null); // DB_ROLL_PTR
        slots.addAll(selectExtraColumns(0, keyColumns));
        return slots;
    }

    /**
     * Picks the non-key, non-virtual columns present at recordVersion. A column is left out if it
     * was added after that version, or dropped at or before it. The result is sorted by
     * physicalPos, with positions of 0 or less last and ties broken by ordinalPosition.
     */
    private List<Column> selectExtraColumns(int recordVersion, List<Column> keys) {
        List<Column> cols = new ArrayList<>();
        for (Column c : storedColumns) {
            if (c.virtual || keys.contains(c)) {
                continue;
            }
            if (c.versionAdded > 0 && c.versionAdded > recordVersion) {
                continue;
            }
            if (c.versionDropped > 0 && recordVersion >= c.versionDropped) {
                continue;
            }
            cols.add(c);
        }
        cols.sort(Comparator
            .comparingInt((Column c) -> c.physicalPos <= 0 ? Integer.MAX_VALUE : c.physicalPos)
            .thenComparingInt(c -> c.ordinalPosition));
        return cols;
    }

    /**
     * Uses the declared primary key if there is one. Otherwise it takes the first unique index
     * whose included columns all exist by name and are neither nullable nor virtual. An empty
     * result makes the parsers expect a hidden row id.
     */
    private static List<Column> findKeyColumns(Table table) {
        if (table == null) return List.of();
        if (!table.primaryKeyColumns.isEmpty()) {
            return List.copyOf(table.primaryKeyColumns);
        }
        Map<String, Column> byName = new HashMap<>();
        for (Column column : table.getStoredColumns()) {
            byName.put(column.name, column);
        }
        for (Index index : table.indexes) {
            if (index == null || !index.unique || index.includedColumns.isEmpty()) {
                continue;
            }
            List<Column> keys = new ArrayList<>();
            boolean allValid = true;
            for (String columnName : index.includedColumns) {
                Column column = byName.get(columnName);
                if (column == null || column.nullable || column.virtual) {
                    allValid = false;
                    break;
                }
                keys.add(column);
            }
            if (allValid && !keys.isEmpty()) {
                return List.copyOf(keys);
            }
        }
        return List.of();
    }

    /**
     * Decodes the redundant field-end table stored just below the 6 bytes before recordStart. Each
     * entry gives the end offset of a field measured from recordStart, plus a NULL flag. It
     * returns null if the count is out of range or the ends go backward or past the page.
     */
    private RedundantSlots parseRedundantSlots(byte[] pageData, int recordStart, int expectedFields) {
        int fieldCount = readFieldCount(pageData, recordStart);
        if (fieldCount < expectedFields || fieldCount > 1024) {
            return null;
        }
        // Bit 0 of the byte three before the origin selects one-byte entries; otherwise every
        // entry takes two bytes.
        boolean oneByte = (pageData[recordStart - 3] & 0x01) != 0;
        int lengthBytes = oneByte ? fieldCount : 2 * fieldCount;
        int headerLenBytes = 6 + lengthBytes;
        int base = recordStart - headerLenBytes;
        if (base < 0) {
            return null;
        }

        List<byte[]> fields = new ArrayList<>(fieldCount);
        int prevEnd = 0;
        for (int i = 0; i < fieldCount; i++) {
            int fieldEnd;
            boolean nullField;
            if (oneByte) {
                // One-byte entries are stored backward from recordStart - 7. The top bit marks
                // NULL and the low 7 bits are the end offset. For example, ends 4 then 10 give
                // fields [0,4) and [4,10).
                int len = pageData[recordStart - (6 + i + 1)] & 0xFF;
                nullField = (len & 0x80) != 0;
                fieldEnd = len & 0x7F;
            } else {
                int len = Binary.u16be(pageData, recordStart - (6 + 2 * i + 2));
                nullField = (len & 0x8000) != 0;
                fieldEnd = len & 0x3FFF;
            }
            // End offsets must never decrease. A NULL field still advances prevEnd to its stored
            // end.
            if (fieldEnd < prevEnd || recordStart + fieldEnd > pageData.length) {
                return null;
            }
            if (nullField) {
                fields.add(null);
            } else {
                fields.add(copyRange(pageData, recordStart + prevEnd, recordStart + fieldEnd));
            }
            prevEnd = fieldEnd;
        }
        return new RedundantSlots(fields);
    }

    /**
     * Holds the decoded field bytes, with null where a field is SQL NULL. fieldAt also returns
     * null for any index outside the list.
     */
    record RedundantSlots(List<byte[]> fields) {
        byte[] fieldAt(int index) {
            if (index < 0 || index >= fields.size()) {
                return null;
            }
            return fields.get(index);
        }
    }

    /**
     * Chooses a MySqlTypes decoder from typeCode. Columns whose type code has no case are shown as
     * an inline SQL comment naming the code, so the row keeps its column count.
     */
    private String parseColumnValue(Column column, byte[] data) {
        return switch (column.typeCode) {
            // 整数类型
            case 2 -> MySqlTypes.formatInt(MySqlTypes.parseTinyInt(data, column.unsigned));
            case 3 -> MySqlTypes.formatInt(MySqlTypes.parseSmallInt(data, column.unsigned));
            case 10 -> MySqlTypes.formatInt(MySqlTypes.parseMediumInt(data, column.unsigned));
            case 4 -> MySqlTypes.formatInt(MySqlTypes.parseInt(data, column.unsigned));
            case 9 -> column.unsigned
                ? MySqlTypes.formatUint(MySqlTypes.parseBigIntUnsigned(data))
                : MySqlTypes.formatInt(MySqlTypes.parseBigIntSigned(data));

            // 浮点类型
            case 5 -> MySqlTypes.formatFloat(MySqlTypes.parseFloat(data));
            case 6 -> MySqlTypes.formatDouble(MySqlTypes.parseDouble(data));

            // 定点数
            case 1, 21 ->
                MySqlTypes.parseDecimal(data, column.precision, column.scale);

            // This type code always gives NULL, whatever the bytes.
            case 7 -> "NULL";

            // 字符串类型
            case 16, 28 -> {
                // 长 VARCHAR 可能存放在溢出页
                byte[] externalData = column.longData ? readExternalValue(data) : null;
                // Only columns flagged longData attempt the off-page read. If it fails, the inline
                // bytes are decoded as they are.
                if (externalData != null) {
                    data = externalData;
                }
                // binary 字符集按二进制值解析
                if ("binary".equals(column.charset)) {
                    yield MySqlTypes.parseVarbinary(data);
                }
                yield MySqlTypes.parseVarchar(data, column.charset);
            }
            case 29 -> {
                // binary 字符集按二进制值解析
                if ("binary".equals(column.charset)) {
                    yield MySqlTypes.parseBinary(data);
                }
                yield MySqlTypes.parseChar(data, column.charset);
            }
            case 17 -> MySqlTypes.parseBit(data);

            // 枚举/集合
            case 22 -> MySqlTypes.parseEnum(data, column.elements);
            case 23 -> MySqlTypes.parseSet(data, column.elements);

            // 日期时间
            case 11, 15 -> MySqlTypes.parseDate(data);
            case 20 ->
                MySqlTypes.parseTime(data, column.precision);
            case 19 ->
                MySqlTypes.parseDatetime(data, column.precision);
            case 8, 18 ->
                MySqlTypes.parseTimestamp(data, column.precision);
            case 14 -> MySqlTypes.parseYear(data);

            // 旧格式的时间类型
            case 13 -> MySqlTypes.parseOldDatetime(data);
            case 12 -> MySqlTypes.parseOldTime(data);

            // BLOB/TEXT
            case 24, 25, 26, 27 -> {
                // 非 binary 字符集按文本解析
                boolean isTextType = column.charset != null && !"binary".equals(column.charset);
                // The BLOB group always tries the off-page read. A rebuilt value goes through
                // formatBlobPayload, while inline bytes go through parseBlob.
                byte[] externalData = readExternalValue(data);
                if (externalData != null) {
                    yield MySqlTypes.formatBlobPayload(externalData, isTextType, column.charset);
                }
                yield MySqlTypes.parseBlob(data, isTextType, column.charset);
            }

            // JSON
            case 31 -> {
                byte[] externalData = readExternalValue(data);
                yield MySqlTypes.parseJson(externalData != null ? externalData : data);
            }

            // 空间类型
            case 30 -> {
                byte[] externalData = readExternalValue(data);
                yield MySqlTypes.parseGeometry(externalData != null ? externalData : data);
            }

            default -> "/* unknown type " + column.typeCode + " */";
        };
    }

    /**
     * Resolves an off-page reference held in a field's inline bytes. It returns the inline prefix
     * of refOffset bytes followed by the rebuilt payload, or null whenever there is no page source
     * or reference, or the chain fails any check.
     */
    private byte[] readExternalValue(byte[] data) {
        if (pageSource == null) {
            return null;
        }
        var ref = MySqlTypes.externalBlobRef(data);
        if (ref == null) {
            return null;
        }

        int pageCount = pageSource.pageCount();
        // Page 0 and numbers at or past pageCount are rejected before any read.
        if (ref.pageNo() <= 0 || ref.pageNo() >= pageCount) {
            return null;
        }
        byte[] indexPage;
        try {
            indexPage = pageSource.readPage(ref.pageNo());
        } catch (IOException e) {
            return null;
        }

        // Three first-page types are passed to their own chain readers. Any other type falls
        // through to the plain linked-segment walk below.
        int pageType = Binary.u16be(indexPage, PageConstants.OFF_PAGE_TYPE);
        if (pageType == 11) {
            return readLobPageChain(data, ref, indexPage);
        }
        if (pageType == 25) {
            return readInlineLobChain(data, ref, indexPage);
        }
        if (pageType == 24) {
            return readLobIndexChain(data, ref, indexPage);
        }

        // Writes the inline prefix first so that the result looks like the whole field.
        ByteArrayOutputStream assembled = new ByteArrayOutputStream(externalBufferSize(ref, data));
        if (ref.refOffset() > 0) {
            assembled.write(data, 0, ref.refOffset());
        }
        long pageNo = ref.pageNo();
        int pageOffset = ref.offset();
        long copied = 0;
        Set<Long> visited = new HashSet<>();
        // The hop cap is the reference length in pages plus 8, but at most pageCount and at least
        // 1. For example, length 40000 with 16384-byte pages gives 2 + 8 = 10 hops.
        int maxHops = Math.max(1, Math.min(pageCount, (int) Math.min(Integer.MAX_VALUE, ref.length() / Math.max(1, pageSource.pageSize()) + 8)));
        for (int hops = 0; hops < maxHops; hops++) {
            // Page number 0 or 0xFFFFFFFF ends the chain normally. Other out-of-range numbers
            // abort the whole read.
            if (pageNo == 0 || pageNo == 0xFFFF_FFFFL) {
                break;
            }
            if (pageNo <= 0 || pageNo >= pageCount) {
                return null;
            }
            int currentPage = (int) pageNo;
            if (!visited.add((long) currentPage)) {
                return null;
            }
            byte[] current;
            try {
                current = pageSource.readPage(currentPage);
            } catch (IOException e) {
                return null;
            }
            if (!isOverflowIndexPage(current, currentPage, ref.spaceId())) {
                return null;
            }
            // The first hop uses the offset from the reference. Every segment header must start at
            // byte 38 or later and leave room for its 8 bytes.
            if (pageOffset < 38 || pageOffset + 8 > current.length) {
                return null;
            }

            // Each segment starts with a 4-byte length and a 4-byte next page, followed by its
            // data.
            long segLen = Binary.u32be(current, pageOffset);
            long nextPage = Binary.u32be(current, pageOffset + 4);
            int dataOff = pageOffset + 8;
            if (segLen < 0 || segLen > current.length || dataOff > current.length) {
                return null;
            }

            // The copy is limited by the bytes left on the page and, when the reference states a
            // length, by the bytes still owed. For example, length 100 with 96 already copied
            // allows 4 more bytes.
            int writeLen = (int) Math.min(segLen, current.length - dataOff);
            if (ref.length() > 0) {
                long remaining = ref.length() - copied;
                if (remaining <= 0) {
                    break;
                }
                writeLen = (int) Math.min(writeLen, remaining);
            }
            if (writeLen < 0) {
                return null;
            }
            assembled.write(current, dataOff, writeLen);
            copied += writeLen;

            if (nextPage == 0 || nextPage == 0xFFFF_FFFFL) {
                break;
            }
            pageNo = nextPage;
            // Segments after the first always begin at byte 38 of their page.
            pageOffset = 38;
        }
        // A reference that states a length but produced no bytes counts as a failure, not an empty
        // value.
        return (ref.length() > 0 && copied == 0) ? null : assembled.toByteArray();
    }

    /**
     * Walks a list of 66-byte entries that starts from a first page of type 25. For each entry it
     * picks a visible version, gathers that version's compressed bytes with readExternalChain,
     * inflates them and appends the result after the inline prefix.
     */
    private byte[] readInlineLobChain(byte[] data, MySqlTypes.BlobExternalRef ref, byte[] firstPage) {
        if (!matchesPageHeader(firstPage, ref.pageNo(), ref.spaceId(), 25)) {
            return null;
        }

        ByteArrayOutputStream assembled = new ByteArrayOutputStream(externalBufferSize(ref, data));
        if (ref.refOffset() > 0) {
            assembled.write(data, 0, ref.refOffset());
        }

        int pageCount = pageSource.pageCount();
        // The start page is the value readLobLength returns (the 32-bit value at byte 92, or
        // ref.pageNo()), and the start offset is the 16-bit value at byte 96. A zero offset falls
        // back to 136.
        int currentPage = readLobLength(firstPage, ref.pageNo());
        int currentOffset = readLobPageType(firstPage);
        if (currentOffset <= 0) {
            currentOffset = 136;
        }
        Set<Long> visited = new HashSet<>();
        long copied = 0;
        // The cap assumes about 128 KiB per entry. For example, length 1 MiB gives 8 + 8 = 16
        // hops, bounded by pageCount.
        int maxHops = Math.max(1, Math.min(pageCount, (int) Math.min(Integer.MAX_VALUE, ref.length() / (128 * 1024) + 8)));
        for (int hops = 0; hops < maxHops; hops++) {
            if (currentPage <= 0 || currentPage == 0xFFFF_FFFF || currentPage >= pageCount) {
                break;
            }
            // The visited key packs page and offset into one long, so two entries on the same page
            // stay distinct while a repeated entry aborts the read.
            if (!visited.add(((long) currentPage << 32) | (currentOffset & 0xFFFFL))) {
                return null;
            }

            byte[] page = currentPage == ref.pageNo() ? firstPage : readPageSafely(currentPage);
            if (page == null) {
                return null;
            }
            int pageType = Binary.u16be(page, PageConstants.OFF_PAGE_TYPE);
            if (pageType != 25 && pageType != 27) {
                return null;
            }
            if (!isMatchingSpaceAndPage(page, currentPage, ref.spaceId())) {
                return null;
            }
            if (currentOffset < 0 || currentOffset + 66 > page.length) {
                return null;
            }

            // Entry fields are read from a 66-byte copy, so later reads cannot run past the page.
            byte[] header = copyRange(page, currentOffset, currentOffset + 66);
            byte[] versioned = findVisibleBlobVersion(header, ref);
            if (versioned == null) {
                return null;
            }
            // The value read into nextPage is passed to inflateBytes as the expected inflated
            // length. A zero in any of these fields, or 0xFFFFFFFF as the page, ends the list
            // normally.
            long returnedLen = Binary.u32be(versioned, 48);
            int returnedOff = Binary.u16be(versioned, 52);
            long nextPage = Binary.u32be(versioned, 54);
            long compressedLen = Binary.u32be(versioned, 58);
            if (returnedLen == 0 || returnedLen == 0xFFFF_FFFFL || nextPage == 0 || compressedLen == 0) {
                break;
            }

            // Every entry must gather and inflate successfully. One failure discards the whole
            // value.
            byte[] compressed = readExternalChain((int) returnedLen, returnedOff, compressedLen, ref);
            if (compressed == null) {
                return null;
            }
            byte[] plain = inflateBytes(compressed, nextPage);
            if (plain == null) {
                return null;
            }
            int writeLen = plain.length;
            if (ref.length() > 0) {
                long remaining = ref.length() - copied;
                if (remaining <= 0) {
                    break;
                }
                writeLen = (int) Math.min(writeLen, remaining);
            }
            assembled.write(plain, 0, writeLen);
            copied += writeLen;
            // The next entry comes from the original header at bytes 6 and 10, not from the chosen
            // version, so the walk stays on the main list.
            currentPage = (int) Binary.u32be(header, 6);
            currentOffset = Binary.u16be(header, 10);
            if (currentPage == 0 || currentPage == 0xFFFF_FFFFL || currentOffset == 0) {
                break;
            }
        }
        return (ref.length() > 0 && copied == 0) ? null : assembled.toByteArray();
    }

    /**
     * ref.offset() serves as a view id. If it is not positive, or the entry's 32-bit version at
     * byte 62 does not exceed it, the entry is used as is. Otherwise the version chain starting at
     * bytes 16 and 20 is followed until an entry with version at or below the view id is found.
     */
    private byte[] findVisibleBlobVersion(byte[] header, MySqlTypes.BlobExternalRef ref) {
        if (header == null || header.length < 66) {
            return null;
        }
        long viewTrxId = ref.offset();
        long version = Binary.u32be(header, 62);
        if (viewTrxId <= 0 || version <= viewTrxId) {
            return header;
        }

        int pageCount = pageSource.pageCount();
        int currentPage = (int) Binary.u32be(header, 16);
        int currentOffset = Binary.u16be(header, 20);
        Set<Long> visited = new HashSet<>();
        for (int hops = 0; hops < pageCount; hops++) {
            // An empty or out-of-range link ends the search, and the method then falls back to the
            // original header.
            if (currentPage <= 0 || currentPage == 0xFFFF_FFFF || currentPage >= pageCount || currentOffset <= 0) {
                break;
            }
            if (!visited.add(((long) currentPage << 32) | (currentOffset & 0xFFFFL))) {
                return null;
            }
            byte[] page = readPageSafely(currentPage);
            if (page == null) {
                return null;
            }
            int pageType = Binary.u16be(page, PageConstants.OFF_PAGE_TYPE);
            if (pageType != 25 && pageType != 27) {
                return null;
            }
            if (!isMatchingSpaceAndPage(page, currentPage, ref.spaceId())) {
                return null;
            }
            if (currentOffset < 0 || currentOffset + 66 > page.length) {
                return null;
            }
            byte[] candidate = copyRange(page, currentOffset, currentOffset + 66);
            if (Binary.u32be(candidate, 62) <= viewTrxId) {
                return candidate;
            }
            currentPage = (int) Binary.u32be(candidate, 6);
            currentOffset = Binary.u16be(candidate, 10);
        }
        // If no older version qualifies within pageCount hops, the newest entry is used.
        return header;
    }

    /**
     * Gathers exactly expectedLen bytes across pages linked through OFF_PAGE_NEXT. The data
     * position and segment length depend on each page's type. It returns null on any mismatch, on
     * a chain that ends early, or on a total that is not exactly expectedLen.
     */
    private byte[] readExternalChain(int pageNo, int offset, long expectedLen, MySqlTypes.BlobExternalRef ref) {
        if (expectedLen <= 0 || expectedLen > Integer.MAX_VALUE) {
            return null;
        }
        ByteArrayOutputStream assembled = new ByteArrayOutputStream((int) Math.min(expectedLen, 1024 * 1024));
        long currentPage = pageNo;
        Set<Long> visited = new HashSet<>();
        int pageCount = pageSource.pageCount();
        int maxHops = Math.max(1, Math.min(pageCount, (int) Math.min(Integer.MAX_VALUE, expectedLen / Math.max(1, pageSource.pageSize()) + 8)));
        for (int hops = 0; hops < maxHops && assembled.size() < expectedLen; hops++) {
            if (currentPage <= 0 || currentPage == 0xFFFF_FFFFL || currentPage >= pageCount) {
                return null;
            }
            int page = (int) currentPage;
            if (!visited.add((long) page)) {
                return null;
            }
            byte[] bytes = readPageSafely(page);
            if (bytes == null) {
                return null;
            }
            if (!isMatchingSpaceAndPage(bytes, page, ref.spaceId())) {
                return null;
            }

            int pageType = Binary.u16be(bytes, PageConstants.OFF_PAGE_TYPE);
            int dataOffset;
            long segLen;
            // Type 25 puts the data after its fixed slot area and takes the length from byte 54.
            // Type 26 puts the data at 49 and takes the length from byte 39. Type 28 finds the
            // record through its slot directory, using the offset parameter as the record id.
            if (pageType == 25) {
                int slotStart = computeSlotSize(bytes.length);
                if (slotStart < 0) {
                    return null;
                }
                dataOffset = slotStart;
                segLen = Binary.u32be(bytes, 54);
            } else if (pageType == 26) {
                dataOffset = 49;
                segLen = Binary.u32be(bytes, 39);
            } else if (pageType == 28) {
                int slot = findRecordOffsetSlot(bytes, offset);
                if (slot < 0 || slot + 8 > bytes.length) {
                    return null;
                }
                int recordLen = Binary.u16be(bytes, slot + 4);
                int recordOffset = Binary.u16be(bytes, slot + 6);
                // The slot must point back to the same record id, and its record length must cover
                // its own 8-byte header.
                if (recordOffset != offset || recordLen < 8) {
                    return null;
                }
                dataOffset = slot + 8;
                segLen = recordLen - 8;
            } else {
                return null;
            }

            if (dataOffset < 38 || dataOffset > bytes.length) {
                return null;
            }

            long remaining = expectedLen - assembled.size();
            // The copy takes the smallest of the segment length, the bytes left on the page and
            // the bytes still owed, so the result never grows past expectedLen.
            int copyLen = (int) Math.min(Math.min(segLen, bytes.length - dataOffset), remaining);
            if (copyLen < 0) {
                return null;
            }
            assembled.write(bytes, dataOffset, copyLen);
            // Reaching the end of the chain before expectedLen bytes are gathered is treated as a
            // failure.
            currentPage = Binary.u32be(bytes, PageConstants.OFF_PAGE_NEXT);
            if ((currentPage == 0 || currentPage == 0xFFFF_FFFFL) && assembled.size() < expectedLen) {
                return null;
            }
        }
        byte[] result = assembled.toByteArray();
        return result.length == expectedLen ? result : null;
    }

    /**
     * Returns where data begins on a type 25 page: 136 bytes, plus 66 per record entry, plus 24
     * per blob entry. For example, 16384-byte pages give 136 + 6600 + 4800 = 11536, and 4096-byte
     * pages give 3736.
     */
    private static int computeSlotSize(int pageSize) {
        int recordEntries = pageSizeToRecordLimit(pageSize);
        int blobEntries = pageSizeToBlobLimit(pageSize);
        if (recordEntries < 0 || blobEntries < 0) {
            return -1;
        }
        return 136 + recordEntries * 66 + blobEntries * 24;
    }

    /**
     * Page sizes not listed give -1, which makes computeSlotSize fail and readExternalChain return
     * null.
     */
    private static int pageSizeToRecordLimit(int pageSize) {
        return switch (pageSize) {
            case 1024 -> 5;
            case 2048 -> 20;
            case 4096 -> 40;
            case 8192 -> 80;
            case 16384 -> 100;
            default -> -1;
        };
    }

    private static int pageSizeToBlobLimit(int pageSize) {
        return switch (pageSize) {
            case 1024 -> 5;
            case 2048 -> 20;
            case 4096 -> 40;
            case 8192 -> 100;
            case 16384 -> 200;
            default -> -1;
        };
    }

    /**
     * Looks up a record's slot in a directory at the end of the page. The id count is stored at
     * length - 10, and the entry for id n is at length - 12 - 2n. For example, id 3 on a
     * 16384-byte page reads byte 16366.
     */
    private static int findRecordOffsetSlot(byte[] pageData, int recordId) {
        if (recordId < 0 || recordId >= 0xFFFF) {
            return -1;
        }
        int headerPos = pageData.length - 10;
        if (headerPos < 0 || headerPos + 2 > pageData.length) {
            return -1;
        }
        int idCounter = Binary.u16be(pageData, headerPos);
        if (recordId >= idCounter) {
            return -1;
        }
        int pos = pageData.length - 12 - recordId * 2;
        if (pos < 0 || pos + 2 > pageData.length) {
            return -1;
        }
        return Binary.u16be(pageData, pos);
    }

    /**
     * Only pages of type 10 whose page number and space id match the expected ones pass.
     */
    private static boolean isOverflowIndexPage(byte[] page, int pageNo, long spaceId) {
        int pageType = Binary.u16be(page, PageConstants.OFF_PAGE_TYPE);
        if (pageType == 11 || pageType == 12) {
            return false;
        }
        if (pageType != 10) {
            return false;
        }
        if (Binary.u32be(page, PageConstants.OFF_PAGE_NO) != pageNo) {
            return false;
        }
        return Binary.u32be(page, PageConstants.OFF_PAGE_SPACE_ID) == spaceId;
    }

    /**
     * Checks only identity, leaving the type check to the caller.
     */
    private static boolean isMatchingSpaceAndPage(byte[] page, int pageNo, long spaceId) {
        if (Binary.u32be(page, PageConstants.OFF_PAGE_NO) != pageNo) {
            return false;
        }
        return Binary.u32be(page, PageConstants.OFF_PAGE_SPACE_ID) == spaceId;
    }

    /**
     * The first page in a chain must be type 11 and every later page type 12, with matching page
     * number and space id.
     */
    private static boolean isBlobPageType(byte[] page, int pageNo, long spaceId, boolean first) {
        int expected = first ? 11 : 12;
        if (Binary.u16be(page, PageConstants.OFF_PAGE_TYPE) != expected) {
            return false;
        }
        if (Binary.u32be(page, PageConstants.OFF_PAGE_NO) != pageNo) {
            return false;
        }
        return Binary.u32be(page, PageConstants.OFF_PAGE_SPACE_ID) == spaceId;
    }

    /**
     * Accepts type 23 or 24. The type is checked here and again by matchesPageHeader with the type
     * just read.
     */
    private static boolean isLobDataPage(byte[] page, int pageNo, long spaceId) {
        int pageType = Binary.u16be(page, PageConstants.OFF_PAGE_TYPE);
        if (pageType != 23 && pageType != 24) {
            return false;
        }
        return matchesPageHeader(page, pageNo, spaceId, pageType);
    }

    /**
     * Accepts type 22 or 24 with matching page number and space id.
     */
    private static boolean isLobIndexPage(byte[] page, int pageNo, long spaceId) {
        int pageType = Binary.u16be(page, PageConstants.OFF_PAGE_TYPE);
        if (pageType != 22 && pageType != 24) {
            return false;
        }
        return matchesPageHeader(page, pageNo, spaceId, pageType);
    }

    private static boolean matchesPageHeader(byte[] page, int pageNo, long spaceId, int expectedType) {
        if (Binary.u16be(page, PageConstants.OFF_PAGE_TYPE) != expectedType) {
            return false;
        }
        if (Binary.u32be(page, PageConstants.OFF_PAGE_NO) != pageNo) {
            return false;
        }
        return Binary.u32be(page, PageConstants.OFF_PAGE_SPACE_ID) == spaceId;
    }

    /**
     * Copies a 60-byte index entry, or returns null if it would run past the page.
     */
    private static byte[] readBlobRef(byte[] page, int offset) {
        if (offset < 0 || offset + 60 > page.length) {
            return null;
        }
        byte[] ref = new byte[60];
        System.arraycopy(page, offset, ref, 0, 60);
        return ref;
    }

    /**
     * Only sets the starting capacity of a buffer, which still grows as needed. For example, 20
     * inline bytes with length 500000 and prefix 768 start at 500768; anything larger is capped at
     * 1 MiB.
     */
    private static int externalBufferSize(MySqlTypes.BlobExternalRef ref, byte[] data) {
        return (int) Math.min(Math.max(data.length, Math.min(2147483639L, ref.length() + ref.refOffset())), 1024 * 1024L);
    }

    /**
     * Reads the 32-bit value at byte 92. It returns the fallback for a short page, for 0, or for a
     * value above Integer.MAX_VALUE.
     */
    private static int readLobLength(byte[] page, int fallback) {
        int field = 88;
        if (field + 4 + 4 + 2 > page.length) {
            return fallback;
        }
        long length = Binary.u32be(page, field + 4);
        if (length <= 0 || length == 0xFFFF_FFFFL || length > Integer.MAX_VALUE) {
            return fallback;
        }
        return (int) length;
    }

    /**
     * Reads the 16-bit value at byte 96, or returns 0 for a short page, which the caller replaces
     * with 136.
     */
    private static int readLobPageType(byte[] page) {
        int field = 88;
        if (field + 4 + 4 + 2 > page.length) {
            return 0;
        }
        return Binary.u16be(page, field + 4 + 4);
    }

    /**
     * Inflates a zlib stream with java.util.zip.Inflater. When expectedLen is positive, output
     * stops at that many bytes. It returns null for empty input, a format error, an inflater that
     * produces nothing yet wants neither input nor a dictionary, or an empty result when bytes
     * were expected.
     */
    private static byte[] inflateBytes(byte[] data, long expectedLen) {
        if (data == null || data.length == 0) {
            return null;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(Math.max(0, expectedLen), 1024 * 1024));
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int wanted = buffer.length;
                if (expectedLen > 0) {
                    long remaining = expectedLen - out.size();
                    if (remaining <= 0) {
                        break;
                    }
                    wanted = (int) Math.min(wanted, remaining);
                }
                // The request size shrinks as output nears expectedLen, so no more than the
                // expected bytes are read from the stream.
                int count = inflater.inflate(buffer, 0, wanted);
                if (count > 0) {
                    out.write(buffer, 0, count);
                } else if (inflater.needsInput() || inflater.needsDictionary()) {
                    break;
                } else {
                    return null;
                }
            }
            byte[] result = out.toByteArray();
            // If more than expectedLen bytes were produced, only the first expectedLen are
            // returned.
            if (expectedLen > 0 && result.length > expectedLen) {
                byte[] trimmed = new byte[(int) Math.min(expectedLen, Integer.MAX_VALUE)];
                System.arraycopy(result, 0, trimmed, 0, trimmed.length);
                return trimmed;
            }
            return result.length == 0 && expectedLen > 0 ? null : result;
        } catch (DataFormatException _) {
            return null;
        } finally {
            // end() frees the inflater's native resources on every path, including the early
            // returns.
            inflater.end();
        }
    }

    /**
     * Joins the data of a page chain that starts with type 11 and continues with type 12, then
     * inflates the whole joined buffer as one stream against ref.length(). The inline prefix is
     * added after inflating.
     */
    private byte[] readLobPageChain(byte[] firstRef, MySqlTypes.BlobExternalRef ref, byte[] firstPage) {
        if (!isBlobPageType(firstPage, ref.pageNo(), ref.spaceId(), true)) {
            return null;
        }

        ByteArrayOutputStream assembled = new ByteArrayOutputStream();
        int pageCount = pageSource.pageCount();
        long currentPage = ref.pageNo();
        int currentOffset = ref.offset();
        Set<Long> visited = new HashSet<>();
        int maxHops = Math.max(1, Math.min(pageCount, (int) Math.min(Integer.MAX_VALUE, ref.length() / Math.max(1, pageSource.pageSize()) + 8)));
        for (int hops = 0; hops < maxHops && currentPage != 0 && currentPage != 0xFFFF_FFFFL; hops++) {
            if (currentPage <= 0 || currentPage >= pageCount) {
                return null;
            }
            int page = (int) currentPage;
            if (!visited.add((long) page)) {
                return null;
            }
            byte[] bytes;
            if (hops == 0 && page == ref.pageNo()) {
                bytes = firstPage;
            } else {
                try {
                    bytes = pageSource.readPage(page);
                } catch (IOException e) {
                    return null;
                }
            }
            if (!isBlobPageType(bytes, page, ref.spaceId(), hops == 0)) {
                return null;
            }

            long nextPage = Binary.u32be(bytes, PageConstants.OFF_PAGE_NEXT);
            // On the first page the data starts 4 bytes after the reference offset. Later pages,
            // and a first page whose reference offset is 12, start at byte 38. Each page is copied
            // through to its last byte.
            int dataOffset = currentOffset == 12
                ? 38
                : currentOffset + 4;
            if (dataOffset < 38 || dataOffset > bytes.length) {
                return null;
            }
            assembled.write(bytes, dataOffset, bytes.length - dataOffset);
            if (nextPage == 0 || nextPage == 0xFFFF_FFFFL) {
                break;
            }
            currentPage = nextPage;
            currentOffset = 12;
        }

        // If inflation fails, the whole value is discarded, even when part of the stream was
        // valid.
        byte[] inflated = inflateBytes(assembled.toByteArray(), ref.length());
        if (inflated == null) {
            return null;
        }
        if (ref.refOffset() <= 0) {
            return inflated;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(externalBufferSize(ref, firstRef));
        out.write(firstRef, 0, ref.refOffset());
        out.write(inflated, 0, inflated.length);
        return out.toByteArray();
    }

    /**
     * Follows 60-byte index entries that start at byte 96 of a type 24 page. Each entry names a
     * chunk page and a length, and the next entry's page and offset. Unlike the other readers, it
     * returns whatever was gathered, even if it is short.
     */
    private byte[] readLobIndexChain(byte[] firstRef, MySqlTypes.BlobExternalRef ref, byte[] indexPage) {
        if (!matchesPageHeader(indexPage, ref.pageNo(), ref.spaceId(), 24)) {
            return null;
        }

        ByteArrayOutputStream assembled = new ByteArrayOutputStream(externalBufferSize(ref, firstRef));
        if (ref.refOffset() > 0) {
            assembled.write(firstRef, 0, ref.refOffset());
        }

        byte[] indexEntry = readBlobRef(indexPage, 96);
        if (indexEntry == null) {
            return null;
        }
        int pageCount = pageSource.pageCount();
        Set<Long> visited = new HashSet<>();
        int maxHops = Math.max(1, Math.min(pageCount, (int) Math.min(Integer.MAX_VALUE, ref.length() / Math.max(1, pageSource.pageSize()) + 8)));
        long copied = 0;
        for (int hops = 0; hops < maxHops; hops++) {
            long chunkPage = Binary.u32be(indexEntry, 48);
            // The chunk length is the upper 16 bits of the 32-bit value at byte 52.
            long chunkLen = Binary.u32be(indexEntry, 52) >>> 16;
            if (chunkPage == 0) {
                break;
            }
            if (chunkPage <= 0 || chunkPage >= pageCount) {
                return null;
            }

            byte[] chunkBytes;
            int dataOffset;
            // A chunk stored on the index page itself starts at byte 696. Chunks on data pages
            // start at 49 and must pass isLobDataPage.
            if (chunkPage == ref.pageNo()) {
                chunkBytes = indexPage;
                dataOffset = 696;
            } else {
                try {
                    chunkBytes = pageSource.readPage((int) chunkPage);
                } catch (IOException e) {
                    return null;
                }
                if (!isLobDataPage(chunkBytes, (int) chunkPage, ref.spaceId())) {
                    return null;
                }
                dataOffset = 49;
            }

            if (dataOffset > chunkBytes.length || chunkLen > chunkBytes.length - dataOffset) {
                return null;
            }
            int writeLen = (int) chunkLen;
            if (ref.length() > 0) {
                long remaining = ref.length() - copied;
                if (remaining <= 0) {
                    break;
                }
                writeLen = (int) Math.min(writeLen, remaining);
            }
            assembled.write(chunkBytes, dataOffset, writeLen);
            copied += writeLen;

            long nextPage = Binary.u32be(indexEntry, 6);
            int nextOffset = Binary.u16be(indexEntry, 10);
            if (nextPage <= 0 || nextPage == 0xFFFF_FFFFL) {
                break;
            }
            if (nextPage >= pageCount) {
                return null;
            }
            // Index entries are tracked by page and offset, so a repeated entry aborts the read
            // instead of looping.
            if (!visited.add((nextPage << 32) | (nextOffset & 0xFFFFL))) {
                return null;
            }

            byte[] nextIndexPage;
            try {
                nextIndexPage = pageSource.readPage((int) nextPage);
            } catch (IOException e) {
                return null;
            }
            if (!isLobIndexPage(nextIndexPage, (int) nextPage, ref.spaceId())) {
                return null;
            }

            indexEntry = readBlobRef(nextIndexPage, nextOffset);
            if (indexEntry == null) {
                return null;
            }
        }

        return assembled.toByteArray();
    }

    /**
     * Turns a read failure into null. Every caller treats that as the end of the off-page read.
     */
    private byte[] readPageSafely(int pageNo) {
        try {
            return pageSource.readPage(pageNo);
        } catch (IOException _) {
            return null;
        }
    }

    /**
     * Clamps the start to 0 or more and the end to at least the start. An end past the array makes
     * System.arraycopy throw, which the record loops catch and count as parse errors.
     */
    private static byte[] copyRange(byte[] data, int start, int end) {
        int from = Math.max(0, start);
        int to = Math.max(from, end);
        int length = Math.max(0, to - from);
        byte[] out = new byte[length];
        System.arraycopy(data, from, out, 0, length);
        return out;
    }

    /**
     * Compares bytes to the characters of expected, cast to byte, one at a time. It returns false
     * if the text would run past the array.
     */
    private static boolean matchesAsciiAt(byte[] data, int offset, String expected) {
        if (offset < 0 || expected == null || offset + expected.length() > data.length) {
            return false;
        }
        for (int i = 0; i < expected.length(); i++) {
            if (data[offset + i] != (byte) expected.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The field count is bits 1 through 10 of the 16-bit value four bytes before the origin. For
     * example, 0x000B gives (0x000A) >> 1 = 5. Origins below 6 or outside the page give -1.
     */
    private static int readFieldCount(byte[] pageData, int recordStart) {
        if (pageData == null || recordStart < 6 || recordStart >= pageData.length) {
            return -1;
        }
        int value = Binary.u16be(pageData, recordStart - 4);
        return (value & 0x7FE) >> 1;
    }

    /**
     * Offsets below 6 or outside the page count as not deleted, which keeps the byte read in
     * range.
     */
    private static boolean isDeleteMarked(byte[] pageData, int recordStart) {
        return pageData != null && recordStart >= 6 && recordStart < pageData.length
            && (pageData[recordStart - 6] & 0x20) != 0;
    }

    /**
     * All parsing reads from the array that page.data() returns.
     */
    private static byte[] readPageData(Page page) {
        return page.data();
    }
}
