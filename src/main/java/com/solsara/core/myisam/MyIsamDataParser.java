/*
 * Reads the raw bytes of a MyISAM data file and turns each stored row into a list of SQL literal
 * strings. Those lists are written out as INSERT or REPLACE statements or as CSV rows, or kept in
 * memory. The export and read entry points all go through scanRecords, which checks the table
 * metadata and then takes one of two paths. The fixed-length path cuts the buffer into equal
 * records and reads each column at its recorded offset. The dynamic path walks block headers,
 * joins linked blocks and decodes a packed record using a storage class per column and a leading
 * bit map. ByteCursor's multi-byte readers are little-endian, while the static readers used for
 * block headers are big-endian.
 */
package com.solsara.core.myisam;

import com.solsara.core.frm.FrmColumn;
import com.solsara.core.frm.FrmConstants;
import com.solsara.core.frm.FrmTable;
import com.solsara.core.parser.CsvExporter;
import com.solsara.core.parser.ParserOptions;
import com.solsara.core.types.MySqlTypes;
import com.solsara.core.util.SqlEscaper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A stateless utility: the constructor is private and every member is static, so callers use only
 * the export, read and parseRecord methods.
 */
public final class MyIsamDataParser {
    /**
     * Type codes compared against FrmColumn.type in the switches below; the numbers follow MySQL's
     * field type numbering, including the 245 to 255 range for JSON, decimal, enum, set, blob and
     * string types.
     */
    private static final int MYSQL_TYPE_DECIMAL = 0;
    private static final int MYSQL_TYPE_TINY = 1;
    private static final int MYSQL_TYPE_SHORT = 2;
    private static final int MYSQL_TYPE_LONG = 3;
    private static final int MYSQL_TYPE_FLOAT = 4;
    private static final int MYSQL_TYPE_DOUBLE = 5;
    private static final int MYSQL_TYPE_TIMESTAMP = 7;
    private static final int MYSQL_TYPE_LONGLONG = 8;
    private static final int MYSQL_TYPE_INT24 = 9;
    private static final int MYSQL_TYPE_DATE = 10;
    private static final int MYSQL_TYPE_TIME = 11;
    private static final int MYSQL_TYPE_DATETIME = 12;
    private static final int MYSQL_TYPE_YEAR = 13;
    private static final int MYSQL_TYPE_NEWDATE = 14;
    private static final int MYSQL_TYPE_VARCHAR = 15;
    private static final int MYSQL_TYPE_BIT = 16;
    private static final int MYSQL_TYPE_TIMESTAMP2 = 17;
    private static final int MYSQL_TYPE_DATETIME2 = 18;
    private static final int MYSQL_TYPE_TIME2 = 19;
    private static final int MYSQL_TYPE_JSON = 245;
    private static final int MYSQL_TYPE_NEWDECIMAL = 246;
    private static final int MYSQL_TYPE_ENUM = 247;
    private static final int MYSQL_TYPE_SET = 248;
    private static final int MYSQL_TYPE_TINY_BLOB = 249;
    private static final int MYSQL_TYPE_MEDIUM_BLOB = 250;
    private static final int MYSQL_TYPE_LONG_BLOB = 251;
    private static final int MYSQL_TYPE_BLOB = 252;
    private static final int MYSQL_TYPE_VAR_STRING = 253;
    private static final int MYSQL_TYPE_STRING = 254;
    private static final int MYSQL_TYPE_GEOMETRY = 255;

    /**
     * Used by fractionalDigits to strip the whole-seconds part from a TIME display length: a
     * length of 14 leaves 14 - 10 - 1 = 3 fractional digits.
     */
    private static final int MAXLEN_TIME = 10;

    private MyIsamDataParser() {
    }

    /**
     * The whole file is loaded into one byte array before parsing, so file size is bounded by what
     * a single Java array can hold.
     */
    public static ExportStats exportSql(Path mydFile, FrmTable table, ParserOptions options, Appendable out) throws IOException {
        if (mydFile == null) {
            throw new IllegalArgumentException("mydFile is required");
        }
        byte[] data = Files.readAllBytes(mydFile);
        return exportSql(data, table, options, out);
    }

    /**
     * A null options object becomes the defaults here, and the same object is captured by the
     * lambda, so completeInsert and replace are read from it once per row. Each row produces one
     * statement ending in ";\n".
     */
    public static ExportStats exportSql(byte[] data, FrmTable table, ParserOptions options, Appendable out) throws IOException {
        ParserOptions safeOptions = options == null ? new ParserOptions() : options;
        return scanRecords(data, table, safeOptions,
                row -> writeInsert(out, table, row, safeOptions.completeInsert, safeOptions.replace));
    }

    public static ExportStats exportCsv(Path mydFile, FrmTable table, ParserOptions options, Appendable out) throws IOException {
        if (mydFile == null) {
            throw new IllegalArgumentException("mydFile is required");
        }
        byte[] data = Files.readAllBytes(mydFile);
        return exportCsv(data, table, options, out);
    }

    /**
     * The table is checked here as well as in scanRecords, because the header needs the column
     * names before any record is scanned. Header order is table.columns order, which is the order
     * of the values each decoder returns.
     */
    public static ExportStats exportCsv(byte[] data, FrmTable table, ParserOptions options, Appendable out) throws IOException {
        if (table == null) {
            throw new IllegalArgumentException("frm table is required");
        }
        CsvExporter.writeHeader(table.columns.stream().map(column -> column.name).toList(), out);
        // Options may be null here; scanRecords and scanDynamicRecords substitute defaults
        // themselves.
        return scanRecords(data, table, options, row -> CsvExporter.writeRow(row, out));
    }

    public static RowSet readRows(Path mydFile, FrmTable table, ParserOptions options) throws IOException {
        if (mydFile == null) {
            throw new IllegalArgumentException("mydFile is required");
        }
        byte[] data = Files.readAllBytes(mydFile);
        return readRows(data, table, options);
    }

    /**
     * Decoded values are never Java null, because SQL NULL is the string "NULL", and List.copyOf
     * requires that. Each copied row is an unmodifiable list.
     */
    public static RowSet readRows(byte[] data, FrmTable table, ParserOptions options) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        ExportStats stats = scanRecords(data, table, options, row -> rows.add(List.copyOf(row)));
        return new RowSet(rows, stats);
    }

    /**
     * The common path for every export and read. It rejects non-MyISAM and compressed tables,
     * hands dynamic or packed layouts to scanDynamicRecords, and otherwise scans fixed-length
     * records. Each decoded row goes to the consumer, and the counts are returned as ExportStats.
     */
    private static ExportStats scanRecords(byte[] data, FrmTable table, ParserOptions options, RowConsumer consumer) throws IOException {
        if (table == null) {
            throw new IllegalArgumentException("frm table is required");
        }
        if (!"MyISAM".equalsIgnoreCase(table.engine)) {
            throw new IllegalArgumentException("FRM engine is not MyISAM: " + table.engine);
        }
        if ("Compressed".equalsIgnoreCase(table.rowFormat)) {
            throw new IllegalArgumentException(
                    "Compressed MyISAM rows are not supported safely: myisampack-compressed .MYD files require packed-record metadata from .MYI");
        }
        // Row format or column types decide the layout before any record length is computed,
        // because dynamic records have no fixed length.
        if (needsDynamicRows(table)) {
            return scanDynamicRecords(data, table, options, consumer);
        }

        // The length stored in the FRM wins when it is positive. Otherwise the length is derived
        // from the column offsets and lengths.
        int recordLength = table.recordLength > 0 ? table.recordLength : recordLength(table);
        if (recordLength <= 0) {
            throw new IllegalArgumentException("could not determine MyISAM record length from FRM");
        }

        ParserOptions safeOptions = options == null ? new ParserOptions() : options;
        // A limit of zero or below means no limit. The limit counts exported rows, not records
        // examined.
        long limit = safeOptions.limit <= 0 ? Long.MAX_VALUE : safeOptions.limit;
        // A delete mode of "only" implies including deleted rows, so the later checks can test
        // includeDeleted alone for "wants deleted rows".
        boolean deletedOnly = "only".equalsIgnoreCase(safeOptions.deleteMode);
        boolean includeDeleted = safeOptions.includeDeleted || deletedOnly;
        boolean hasRecordPrefix = hasSafeRecordPrefix(table);
        // Because deletedOnly implies includeDeleted, the left side is just "deleted rows not
        // requested". Deleted-row recovery goes ahead only when hasSafeRecordPrefix holds;
        // otherwise control falls through to the exception below.
        if (!includeDeleted && !deletedOnly || hasRecordPrefix) {
            long exported = 0;
            long deleted = 0;
            long skipped = 0;
            // Bytes after the last whole record are ignored. For example, 105 bytes with a 20-byte
            // record length give 100 usable bytes, and the 5 leftover bytes add one to skipped
            // below.
            int usableBytes = data.length - (data.length % recordLength);
            for (int offset = 0; offset < usableBytes && exported < limit; offset += recordLength) {
                // Each record is copied so that markRecordLive and parseRecord work on a buffer
                // holding exactly one record.
                byte[] row = Arrays.copyOfRange(data, offset, offset + recordLength);
                // A first byte of zero is taken as the deleted mark. Deleted records are counted
                // whether or not they are exported.
                boolean isDeleted = row.length == 0 || row[0] == 0;
                if (isDeleted) {
                    deleted++;
                }
                if (isDeleted && !includeDeleted) {
                    continue;
                }
                if (!isDeleted && deletedOnly) {
                    continue;
                }
                // Deleted records are decoded from a copy whose first byte is set to 1, so the
                // buffer sliced from data is left unchanged.
                List<String> values = parseRecord(isDeleted ? markRecordLive(row) : row, table);
                if (values == null) {
                    skipped++;
                    continue;
                }
                consumer.accept(values);
                exported++;
            }
            // A trailing partial record counts as a single skipped row, whatever its size.
            if (data.length != usableBytes) {
                skipped++;
            }
            return new ExportStats(exported, deleted, skipped);
        }
        throw new IllegalArgumentException(
                "MyISAM deleted-row recovery is not supported safely for this table: the .MYD free-list overwrites the record prefix");
    }

    /**
     * True only when the table has columns, none of them nullable, and the smallest column offset
     * is at least 9. Then no column value or null bit is read from the first nine bytes of a
     * record, the region the rejection message in scanRecords says the free list overwrites.
     */
    private static boolean hasSafeRecordPrefix(FrmTable table) {
        if (table == null || table.columns.isEmpty()) {
            return false;
        }
        int firstOffset = Integer.MAX_VALUE;
        for (FrmColumn column : table.columns) {
            // A nullable column means parseRecord reads null bits starting in byte 0, which lies
            // inside the prefix, so any such column disqualifies the table.
            if (column.nullable) {
                return false;
            }
            firstOffset = Math.min(firstOffset, column.recordOffset);
        }
        return firstOffset >= 9;
    }

    /**
     * Returns a modified copy and leaves the caller's array as it was. An empty array is returned
     * as an empty copy.
     */
    private static byte[] markRecordLive(byte[] row) {
        byte[] copy = row.clone();
        if (copy.length > 0) {
            copy[0] = 1;
        }
        return copy;
    }

    /**
     * Walks the buffer block by block from offset 0. Deleted blocks are counted, and continuation
     * blocks already joined into a record are stepped over. Each first block starts a record,
     * which is assembled with readLinkedBlock and decoded with decodePackedRecord. Deleted-row
     * recovery is refused outright on this path.
     */
    private static ExportStats scanDynamicRecords(byte[] data, FrmTable table, ParserOptions options, RowConsumer consumer) throws IOException {
        ParserOptions safeOptions = options == null ? new ParserOptions() : options;
        if (safeOptions.includeDeleted || "only".equalsIgnoreCase(safeOptions.deleteMode)) {
            throw new IllegalArgumentException(
                    "MyISAM dynamic deleted-row recovery is not supported safely: the .MYD free-list overwrites record blocks");
        }
        long limit = safeOptions.limit <= 0 ? Long.MAX_VALUE : safeOptions.limit;
        long exported = 0;
        long deleted = 0;
        long skipped = 0;
        // Offsets of continuation blocks already joined into an earlier record. When the
        // sequential walk reaches one, it is removed and stepped over, so its bytes are neither
        // decoded again nor counted as skipped.
        Set<Integer> blockOffsets = new HashSet<>();
        int offset = 0;
        while (offset < data.length && exported < limit) {
            BlockHeader header = readBlockHeader(data, offset, false);
            // An unreadable header leaves the size of the current block unknown, so the walk
            // cannot find the next one. It stops and counts one skipped row, even if many bytes
            // remain.
            if (header == null || header.length() <= 0) {
                skipped++;
                break;
            }
            if (blockOffsets.remove(offset)) {
                offset += header.length();
                continue;
            }
            // For deleted blocks, length() is the stored block length without adding a header
            // size.
            if (header.deleted) {
                deleted++;
                offset += header.length();
                continue;
            }
            // A continuation block not reached through any chain read so far cannot be decoded
            // alone, so it is counted as skipped.
            if (!header.isFirst) {
                skipped++;
                offset += header.length();
                continue;
            }

            // On success, every continuation offset followed is now in blockOffsets, to be stepped
            // over when the walk reaches it.
            byte[] recordData = readLinkedBlock(data, offset, header, blockOffsets);
            if (recordData == null) {
                skipped++;
                offset += header.length();
                continue;
            }
            List<String> values = decodePackedRecord(recordData, table);
            if (values == null) {
                skipped++;
                offset += header.length();
                continue;
            }
            consumer.accept(values);
            exported++;
            // The walk advances only past this first block. The record's other blocks may lie
            // anywhere and are handled through blockOffsets.
            offset += header.length();
        }
        return new ExportStats(exported, deleted, skipped);
    }

    /**
     * Decodes one fixed-length record. Null bits are read from the start of the record, least
     * significant bit first, with each nullable column taking the next bit. A null column, or a
     * column whose offset falls outside the record, yields "NULL". The method returns null only
     * for a null or empty row or a null table.
     */
    public static List<String> parseRecord(byte[] row, FrmTable table) {
        if (row == null || row.length == 0 || table == null) {
            return null;
        }

        List<String> values = new ArrayList<>();
        // Offset into the null bit sequence: bit 0 of byte 0 never stands for a column. The first
        // nullable column reads bit 1, and the third reads bit 3, which is mask 0x08 of byte 0.
        int nullDeleteHeaderBytes = 1;
        int nullBitIndex = 0;
        for (FrmColumn column : table.columns) {
            boolean missing = false;
            if (column.nullable) {
                missing = isBitSet(row, nullDeleteHeaderBytes + nullBitIndex);
                nullBitIndex++;
            }
            if (missing) {
                values.add("NULL");
            } else if (column.recordOffset >= 0 && column.recordOffset < row.length) {
                values.add(formatColumnValue(row, column));
            } else {
                values.add("NULL");
            }
        }
        return values;
    }

    /**
     * Values are already SQL literals or expressions and are appended as they are. Only the
     * schema, table and column names are quoted here, with backticks doubled. A REPLACE into table
     * t with complete inserts gives REPLACE INTO `t` (`a`, `b`) VALUES (1, 'x');
     */
    private static void writeInsert(Appendable out, FrmTable table, List<String> values, boolean completeInsert,
                                    boolean replaceInto) throws IOException {
        out.append(replaceInto ? "REPLACE INTO " : "INSERT INTO ");
        // The schema qualifier is added only when the schema name has non-blank text.
        if (table.schemaName != null && !table.schemaName.isBlank()) {
            out.append("`").append(escapeBackticks(table.schemaName)).append("`.");
        }
        out.append("`").append(escapeBackticks(table.name)).append("`");
        if (completeInsert) {
            out.append(" (");
            for (int i = 0; i < table.columns.size(); i++) {
                if (i > 0) {
                    out.append(", ");
                }
                out.append("`").append(escapeBackticks(table.columns.get(i).name)).append("`");
            }
            out.append(")");
        }
        out.append(" VALUES (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(values.get(i));
        }
        out.append(");\n");
    }

    /**
     * The cursor starts at the column's offset within the record. Reads past the record end give
     * zero bytes rather than failing.
     */
    private static String formatColumnValue(byte[] row, FrmColumn column) {
        return formatByType(new ByteCursor(row, column.recordOffset), column);
    }

    /**
     * Reads one value at the cursor according to the column type and returns it as SQL text.
     * Fixed-size integers follow the column's signed flag. The newer temporal, JSON and BIT types
     * are handed to MySqlTypes with their storage size. Any type not listed is read as at most 64
     * bytes of ASCII text.
     */
    private static String formatByType(ByteCursor cursor, FrmColumn column) {
        return switch (column.type) {
        case MYSQL_TYPE_DECIMAL -> formatCharValue(cursor.readBytes(column.length));
        // The signed flag chooses the reader: a byte of 0xFF prints -1 for a signed column and 255
        // for an unsigned one.
        case MYSQL_TYPE_TINY -> Long.toString(isSignedColumn(column) ? cursor.readInt8() : cursor.readUint8());
        case MYSQL_TYPE_SHORT -> Long.toString(isSignedColumn(column) ? cursor.readInt16() : cursor.readUint16());
        case MYSQL_TYPE_INT24 -> Long.toString(isSignedColumn(column) ? cursor.readInt24() : cursor.readUint24());
        case MYSQL_TYPE_LONG -> Long.toString(isSignedColumn(column) ? cursor.readInt32() : cursor.readUint32());
        // Unsigned 64-bit values print through Long.toUnsignedString, so all 0xFF bytes print as
        // 18446744073709551615 instead of -1.
        case MYSQL_TYPE_LONGLONG -> isSignedColumn(column)
                ? Long.toString(cursor.readInt64())
                : Long.toUnsignedString(cursor.readUint64());
        case MYSQL_TYPE_DOUBLE -> MySqlTypes.formatDouble(cursor.readDouble());
        case MYSQL_TYPE_FLOAT -> MySqlTypes.formatFloat(cursor.readFloat());
        case MYSQL_TYPE_NEWDECIMAL -> formatDecimal(cursor, column);
        // The older TIMESTAMP is four bytes of seconds. A non-zero value is written as a
        // FROM_UNIXTIME call rather than a quoted literal, so the server does the conversion when
        // the SQL runs.
        case MYSQL_TYPE_TIMESTAMP -> formatTimestamp(cursor.readUint32());
        case MYSQL_TYPE_TIMESTAMP2 -> MySqlTypes.parseTimestamp(cursor.readBytes(storageSize(column)),
                fractionalDigits(column));
        case MYSQL_TYPE_DATE, MYSQL_TYPE_NEWDATE -> formatDate(cursor.readUint24());
        // TIME is a signed 24-bit integer whose decimal digits are HHMMSS.
        case MYSQL_TYPE_TIME -> formatTime(cursor.readInt24());
        case MYSQL_TYPE_TIME2 -> MySqlTypes.parseTime(cursor.readBytes(storageSize(column)),
                fractionalDigits(column));
        case MYSQL_TYPE_DATETIME -> formatDatetime(cursor.readInt64());
        case MYSQL_TYPE_DATETIME2 -> MySqlTypes.parseDatetime(cursor.readBytes(storageSize(column)),
                fractionalDigits(column));
        // YEAR is one byte counted from 1900, with 0 kept as its own value.
        case MYSQL_TYPE_YEAR -> formatYear(cursor.readUint8());
        case MYSQL_TYPE_VARCHAR -> formatVarchar(cursor, column);
        case MYSQL_TYPE_JSON -> MySqlTypes.parseJson(cursor.readBytes(storageSize(column)));
        case MYSQL_TYPE_BIT -> MySqlTypes.parseBit(cursor.readBytes(storageSize(column)));
        case MYSQL_TYPE_ENUM -> formatEnum(cursor, column);
        case MYSQL_TYPE_SET -> formatSet(cursor, column);
        // CHAR values lose trailing spaces, or trailing zero bytes when the charset is binary.
        case MYSQL_TYPE_STRING -> quoteText(cursor.readBytes(column.length), column, true);
        case MYSQL_TYPE_VAR_STRING -> quoteText(cursor.readBytes(column.length), column, true);
        default -> formatCharValue(cursor.readBytes(Math.max(1, Math.min(column.length, 64))));
        };
    }

    /**
     * Decodes a joined dynamic record. It begins with the packing bit map (one bit per skip-class
     * column), followed by a null bit map whose size equals the smallest column offset, and then
     * the values in column order. Returns null when the record is shorter than the two bit maps or
     * when any column throws IllegalArgumentException. For example, three skip columns and a
     * smallest offset of 1 need at least 2 bytes.
     */
    private static List<String> decodePackedRecord(byte[] recordData, FrmTable table) {
        List<ColumnStorage> storages = buildColumnStorage(table);
        int packBytes = packBitBytes(storages);
        int nullReserveBytes = minColumnOffset(table);
        if (recordData.length < packBytes + nullReserveBytes) {
            return null;
        }

        // BitCursor keeps only the leading packBytes bytes, and ByteCursor starts right after
        // them, so bit reads and value reads advance on their own.
        BitCursor bits = new BitCursor(recordData, packBytes);
        ByteCursor cursor = new ByteCursor(recordData, packBytes);
        // Unlike parseRecord, these null bits start at bit 0 of the first null-map byte.
        byte[] nullBitmap = cursor.readBytes(nullReserveBytes);
        List<String> values = new ArrayList<>();
        int nullBitIndex = 0;
        // storages has one entry per column in the same order, so index i pairs a column with its
        // storage class.
        for (int i = 0; i < table.columns.size(); i++) {
            FrmColumn column = table.columns.get(i);
            boolean missing = false;
            if (column.nullable) {
                missing = isBitSet(nullBitmap, nullBitIndex);
                nullBitIndex++;
            }
            // Only IllegalArgumentException, raised by the length checks, turns into a skipped
            // record; any other exception propagates.
            try {
                values.add(formatPackedValue(cursor, bits, column, missing, storages.get(i)));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        return values;
    }

    /**
     * A null column still consumes its bits and bytes through skipPackedValue, which keeps both
     * cursors aligned for the columns that follow. Otherwise the storage class decides how the
     * value is read.
     */
    private static String formatPackedValue(ByteCursor cursor, BitCursor bits, FrmColumn column, boolean missing,
                                            ColumnStorage storage) {
        if (missing) {
            skipPackedValue(cursor, bits, column, storage);
            return "NULL";
        }
        return switch (storage) {
        case VARCHAR -> quoteText(readVarcharBytes(cursor, column), column, false);
        case BLOB -> {
            // A set bit means the blob was stored empty: no length and no bytes follow, and a
            // per-type empty value is returned.
            if (bits.readBit()) {
                yield formatBlobPlaceholder(column);
            }
            // The blob length is little-endian in one to four bytes and must fit in the bytes left
            // in the record; otherwise the record is rejected.
            long length = cursor.readUintN(blobLengthBytes(column));
            if (length > Integer.MAX_VALUE || length > cursor.remaining()) {
                throw new IllegalArgumentException("blob too large");
            }
            yield formatBlobValue(cursor.readBytes((int) length), column);
        }
        case SKIP_ZERO -> {
            // A set bit means the value was all zeros and not stored. A zero array of the storage
            // size is decoded instead, so an INT column prints 0.
            boolean zero = bits.readBit();
            int size = storageSize(column);
            byte[] value = zero ? new byte[size] : cursor.readBytes(size);
            yield formatByType(new ByteCursor(value, 0), column);
        }
        case SKIP_ENDSPACE -> {
            // A set bit means trailing spaces were stripped: a length follows, then that many
            // bytes, which are kept untrimmed. A clear bit means the full column length is stored,
            // and trailing spaces are trimmed on output.
            if (bits.readBit()) {
                int length = readPackedLength(cursor, column.length);
                checkPackedLength(length, column.length);
                yield quoteText(cursor.readBytes(length), column, false);
            }
            yield quoteText(cursor.readBytes(Math.max(0, column.length)), column, true);
        }
        // A set bit means leading spaces were stripped. The stored bytes are right-aligned into a
        // space-filled buffer of the storage size, so size 5 with stored bytes "12" becomes "
        // 12" before formatByType reads it.
        case SKIP_PRESPACE -> {
            boolean packed = bits.readBit();
            int size = storageSize(column);
            byte[] value;
            if (packed) {
                int length = readPackedLength(cursor, size);
                checkPackedLength(length, size);
                byte[] part = cursor.readBytes(length);
                value = new byte[size];
                Arrays.fill(value, (byte) ' ');
                System.arraycopy(part, 0, value, Math.max(0, size - part.length), part.length);
            } else {
                value = cursor.readBytes(size);
            }
            yield formatByType(new ByteCursor(value, 0), column);
        }
        // NORMAL and any other class read the column's full storage size.
        default -> {
            byte[] value = cursor.readBytes(storageSize(column));
            yield formatByType(new ByteCursor(value, 0), column);
        }
        };
    }

    /**
     * Consumes the same bits and bytes that formatPackedValue reads for each storage class,
     * without building a value. Length checks still throw, and decodePackedRecord turns that into
     * a skipped record.
     */
    private static void skipPackedValue(ByteCursor cursor, BitCursor bits, FrmColumn column, ColumnStorage storage) {
        switch (storage) {
        case NORMAL -> cursor.readBytes(storageSize(column));
        case VARCHAR -> readVarcharBytes(cursor, column);
        case BLOB -> {
            if (!bits.readBit()) {
                long length = cursor.readUintN(blobLengthBytes(column));
                if (length > Integer.MAX_VALUE || length > cursor.remaining()) {
                    throw new IllegalArgumentException("blob too large");
                }
                cursor.readBytes((int) length);
            }
        }
        case SKIP_ZERO -> {
            if (!bits.readBit()) {
                cursor.readBytes(storageSize(column));
            }
        }
        case SKIP_ENDSPACE, SKIP_PRESPACE -> {
            boolean packed = bits.readBit();
            int size = storageSize(column);
            if (packed) {
                int length = readPackedLength(cursor, size);
                checkPackedLength(length, size);
                cursor.readBytes(length);
            } else {
                cursor.readBytes(size);
            }
        }
        }
    }

    /**
     * Fallback record length: the furthest column end. Columns at offset 1 with length 4 and at
     * offset 5 with length 10 give 15. Each column counts at least one byte.
     */
    private static int recordLength(FrmTable table) {
        int length = 0;
        for (FrmColumn column : table.columns) {
            length = Math.max(length, column.recordOffset + Math.max(1, column.length));
        }
        return length;
    }

    /**
     * GEOMETRY and JSON count as blobs here, so they take the BLOB storage class and use 4-byte
     * lengths.
     */
    private static boolean isBlobType(int type) {
        return type == MYSQL_TYPE_TINY_BLOB
                || type == MYSQL_TYPE_BLOB
                || type == MYSQL_TYPE_MEDIUM_BLOB
                || type == MYSQL_TYPE_LONG_BLOB
                || type == MYSQL_TYPE_GEOMETRY
                || type == MYSQL_TYPE_JSON;
    }

    /**
     * A table is read as dynamic when its row format is Dynamic or Packed, or when any column is a
     * blob type or VARCHAR, whatever row format is declared.
     */
    private static boolean needsDynamicRows(FrmTable table) {
        if ("Dynamic".equalsIgnoreCase(table.rowFormat) || "Packed".equalsIgnoreCase(table.rowFormat)) {
            return true;
        }
        for (FrmColumn column : table.columns) {
            if (isBlobType(column.type) || column.type == MYSQL_TYPE_VARCHAR) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCharType(int type) {
        return type == MYSQL_TYPE_STRING || type == MYSQL_TYPE_VAR_STRING;
    }

    /**
     * The packed-format test is the same condition as needsDynamicRows.
     */
    private static boolean isPackedRowFormat(FrmTable table) {
        return needsDynamicRows(table);
    }

    /**
     * In a packed layout, columns of these types get the SKIP_ZERO class; types not listed fall
     * through to the space checks in classifyColumn.
     */
    private static boolean isFixedWidthType(int type) {
        return switch (type) {
        case MYSQL_TYPE_TINY, MYSQL_TYPE_SHORT, MYSQL_TYPE_INT24, MYSQL_TYPE_LONG, MYSQL_TYPE_LONGLONG,
             MYSQL_TYPE_DATE, MYSQL_TYPE_NEWDATE, MYSQL_TYPE_TIME, MYSQL_TYPE_DATETIME, MYSQL_TYPE_BIT,
             MYSQL_TYPE_YEAR, MYSQL_TYPE_SET, MYSQL_TYPE_TIME2, MYSQL_TYPE_DATETIME2 -> true;
        default -> false;
        };
    }

    /**
     * Assigns a storage class to each column. When the number of bit-consuming columns leaves a
     * remainder of 1 modulo 8, the last one-byte SKIP_ZERO column is set back to NORMAL. For
     * example, nine such columns with a TINYINT among them drop to eight bits, so packBitBytes
     * gives 1 byte instead of 2. If no such column exists, the list is unchanged.
     */
    private static List<ColumnStorage> buildColumnStorage(FrmTable table) {
        List<ColumnStorage> storages = new ArrayList<>(table.columns.size());
        for (FrmColumn column : table.columns) {
            storages.add(classifyColumn(table, column));
        }
        int skipCount = 0;
        for (ColumnStorage storage : storages) {
            if (isSkipStorage(storage)) {
                skipCount++;
            }
        }
        if ((skipCount & 7) == 1) {
            for (int i = storages.size() - 1; i >= 0; i--) {
                FrmColumn column = table.columns.get(i);
                if (storages.get(i) == ColumnStorage.SKIP_ZERO && storageSize(column) == 1) {
                    storages.set(i, ColumnStorage.NORMAL);
                    break;
                }
            }
        }
        return storages;
    }

    /**
     * Blob types and VARCHAR are classified first, whatever the row format. Among the rest, CHAR
     * types longer than 3 bytes without ZEROFILL get trailing-space skipping, and other types
     * longer than 3 bytes get leading-space skipping.
     */
    private static ColumnStorage classifyColumn(FrmTable table, FrmColumn column) {
        if (isBlobType(column.type)) {
            return ColumnStorage.BLOB;
        }
        if (column.type == MYSQL_TYPE_VARCHAR) {
            return ColumnStorage.VARCHAR;
        }
        if (!isPackedRowFormat(table)) {
            return ColumnStorage.NORMAL;
        }
        if (isFixedWidthType(column.type)) {
            return ColumnStorage.SKIP_ZERO;
        }
        if (storageSize(column) > 3 && (column.flags & FrmConstants.FieldFlag.ZEROFILL) == 0) {
            return isCharType(column.type) ? ColumnStorage.SKIP_ENDSPACE : ColumnStorage.SKIP_PRESPACE;
        }
        return ColumnStorage.NORMAL;
    }

    /**
     * These classes each consume one bit of the packing bit map per column; NORMAL and VARCHAR
     * consume none.
     */
    private static boolean isSkipStorage(ColumnStorage storage) {
        return storage == ColumnStorage.BLOB
                || storage == ColumnStorage.SKIP_ZERO
                || storage == ColumnStorage.SKIP_ENDSPACE
                || storage == ColumnStorage.SKIP_PRESPACE;
    }

    /**
     * One bit per skip-class column, rounded up to whole bytes: 10 such columns need 2 bytes, and
     * none need 0.
     */
    private static int packBitBytes(List<ColumnStorage> storages) {
        int count = 0;
        for (ColumnStorage storage : storages) {
            if (isSkipStorage(storage)) {
                count++;
            }
        }
        return (count + 7) / 8;
    }

    /**
     * Negative offsets are ignored. With no usable offset the null area is 0 bytes.
     */
    private static int minColumnOffset(FrmTable table) {
        int minOffset = Integer.MAX_VALUE;
        for (FrmColumn column : table.columns) {
            if (column.recordOffset >= 0) {
                minOffset = Math.min(minOffset, column.recordOffset);
            }
        }
        return minOffset == Integer.MAX_VALUE ? 0 : Math.max(0, minOffset);
    }

    private static boolean isSignedColumn(FrmColumn column) {
        return (column.flags & FrmConstants.FieldFlag.SIGNED) != 0;
    }

    /**
     * Bits are numbered least significant first within each byte: index 10 is byte 1, mask 0x04.
     * An index outside the array reads as not set.
     */
    private static boolean isBitSet(byte[] data, int bitIndex) {
        int byteIndex = bitIndex / 8;
        int bit = bitIndex % 8;
        return byteIndex >= 0 && byteIndex < data.length && (data[byteIndex] & (1 << bit)) != 0;
    }

    /**
     * Columns shorter than 256 always use a one-byte length.
     */
    private static int readVarLength(ByteCursor cursor, FrmColumn column) {
        if (column.length < 256) {
            return cursor.readUint8();
        }
        // 长 VARCHAR 的打包长度：小于 255 占 1 字节，否则 0xFF 后跟 2 字节大端长度
        int first = cursor.readUint8();
        // For example, the bytes 0xFF, 0x01, 0x2C give 256 + 44 = 300.
        return first != 255 ? first : (cursor.readUint8() << 8) | cursor.readUint8();
    }

    /**
     * A stored length greater than the column length is treated as corruption, and the whole
     * record is skipped.
     */
    private static byte[] readVarcharBytes(ByteCursor cursor, FrmColumn column) {
        int length = readVarLength(cursor, column);
        if (length > Math.max(0, column.length)) {
            throw new IllegalArgumentException("varchar length exceeds column length");
        }
        return cursor.readBytes(length);
    }

    /**
     * Only when the maximum exceeds 255 can the length take two bytes: the low seven bits come
     * from the first byte, and the second byte is shifted left by 7. The bytes 0x85, 0x02 give 5 +
     * 256 = 261.
     */
    private static int readPackedLength(ByteCursor cursor, int maxLength) {
        int first = cursor.readUint8();
        if (maxLength > 255 && (first & 0x80) != 0) {
            return (first & 0x7f) + (cursor.readUint8() << 7);
        }
        return first;
    }

    /**
     * A stripped value must be strictly shorter than the maximum, so a length equal to the maximum
     * is rejected as well.
     */
    private static void checkPackedLength(int length, int maxLength) {
        if (length < 0 || length >= Math.max(0, maxLength)) {
            throw new IllegalArgumentException("packed string length exceeds column length");
        }
    }

    /**
     * Fixed-record VARCHAR: the prefix is one byte below 256 and a little-endian two-byte value
     * otherwise, and the byte count is clamped to the column length.
     */
    private static String formatVarchar(ByteCursor cursor, FrmColumn column) {
        int length = column.length < 256 ? cursor.readUint8() : cursor.readUint16();
        byte[] data = cursor.readBytes(Math.max(0, Math.min(length, column.length)));
        return quoteText(data, column, false);
    }

    /**
     * Reads at least one byte. When precision and scale do not form a valid pair (precision not
     * positive, or scale negative or above precision), the raw bytes are returned as a hex literal
     * instead.
     */
    private static String formatDecimal(ByteCursor cursor, FrmColumn column) {
        byte[] data = cursor.readBytes(Math.max(1, column.length));
        int intDigits = column.precision;
        int scale = column.scale;
        if (intDigits <= 0 || scale < 0 || scale > intDigits) {
            return toHexLiteral(data);
        }
        return MySqlTypes.parseDecimal(data, intDigits, scale);
    }

    /**
     * A binary charset gives a hex literal, trimmed of trailing zero bytes when trimSpaces is set.
     * Any other charset is decoded with charsetFor, optionally trimmed of trailing spaces, escaped
     * through SqlEscaper and wrapped in single quotes.
     */
    private static String quoteText(byte[] data, FrmColumn column, boolean trimSpaces) {
        com.solsara.core.frm.FrmCharset charset = column.getCharset();
        if (charset.isBinary()) {
            return toHexLiteral(trimSpaces ? trimTrailing(data, (byte) 0) : data);
        }
        byte[] value = trimSpaces ? trimTrailing(data, (byte) ' ') : data;
        return "'" + SqlEscaper.escapeSqlString(new String(value, charsetFor(charset.name))) + "'";
    }

    /**
     * 根据列字符集/类型格式化 BLOB 类值：
     * - 几何/JSON 走解析器；
     * - 二进制字符集用 0x 十六进制字面量；
     * - 其它按列字符集解码为带引号字符串。
     */
    private static String formatBlobValue(byte[] data, FrmColumn column) {
        com.solsara.core.frm.FrmCharset charset = column.getCharset();
        if (column.type == MYSQL_TYPE_GEOMETRY) {
            return MySqlTypes.parseGeometry(data);
        }
        if (column.type == MYSQL_TYPE_JSON) {
            return MySqlTypes.parseJson(data);
        }
        if (charset.isBinary()) {
            return toHexLiteral(data);
        }
        // Unlike quoteText, blob bytes are never trimmed.
        return "'" + SqlEscaper.escapeSqlString(new String(data, charsetFor(charset.name))) + "'";
    }

    /**
     * BLOB 列在打包位图中置位时输出的占位值。
     */
    private static String formatBlobPlaceholder(FrmColumn column) {
        com.solsara.core.frm.FrmCharset charset = column.getCharset();
        // GEOMETRY and JSON are tested before the charset, so even with a binary charset they give
        // NULL rather than an empty hex literal.
        if (column.type == MYSQL_TYPE_GEOMETRY) {
            return "NULL";
        }
        if (column.type == MYSQL_TYPE_JSON) {
            return "NULL";
        }
        if (charset.isBinary()) {
            return "0x";
        }
        return "''";
    }

    /**
     * Width of the blob length prefix: 1 byte for TINYBLOB, 3 for MEDIUMBLOB, 4 for LONGBLOB,
     * GEOMETRY and JSON, and 2 for anything else.
     */
    private static int blobLengthBytes(FrmColumn column) {
        return switch (column.type) {
        case MYSQL_TYPE_TINY_BLOB -> 1;
        case MYSQL_TYPE_MEDIUM_BLOB -> 3;
        case MYSQL_TYPE_LONG_BLOB, MYSQL_TYPE_GEOMETRY, MYSQL_TYPE_JSON -> 4;
        default -> 2;
        };
    }

    /**
     * Bytes a value of this type takes in the record. TIMESTAMP2 with 3 fractional digits needs 4
     * + 2 = 6, DATETIME2 with 6 needs 5 + 3 = 8, and BIT(10) needs 2.
     */
    private static int storageSize(FrmColumn column) {
        return switch (column.type) {
        case MYSQL_TYPE_TINY, MYSQL_TYPE_YEAR -> 1;
        case MYSQL_TYPE_SHORT -> 2;
        case MYSQL_TYPE_INT24, MYSQL_TYPE_DATE, MYSQL_TYPE_NEWDATE, MYSQL_TYPE_TIME -> 3;
        case MYSQL_TYPE_LONG, MYSQL_TYPE_FLOAT, MYSQL_TYPE_TIMESTAMP -> 4;
        case MYSQL_TYPE_LONGLONG, MYSQL_TYPE_DOUBLE, MYSQL_TYPE_DATETIME -> 8;
        case MYSQL_TYPE_TIMESTAMP2 -> 4 + bytesForDigits(fractionalDigits(column));
        case MYSQL_TYPE_DATETIME2 -> 5 + bytesForDigits(fractionalDigits(column));
        case MYSQL_TYPE_TIME2 -> 3 + bytesForDigits(fractionalDigits(column));
        case MYSQL_TYPE_BIT -> Math.max(1, (column.length + 7) / 8);
        case MYSQL_TYPE_ENUM -> column.enumValues.size() < 256 ? 1 : 2;
        // SET needs one bit per member: 20 members need 3 bytes, and anything above 4 bytes, such
        // as 40 members, rounds up to 8.
        case MYSQL_TYPE_SET -> (column.enumValues.size() + 7) / 8 > 4 ? 8 : Math.max(1, (column.enumValues.size() + 7) / 8);
        default -> Math.max(1, column.length);
        };
    }

    /**
     * Precision wins when positive, capped at 6. Otherwise the digits come from the display
     * length: a DATETIME of length 23 gives 3, and a TIME of length 14 gives 3. Other types give
     * 0.
     */
    private static int fractionalDigits(FrmColumn column) {
        if (column.precision > 0) {
            return Math.min(column.precision, 6);
        }
        int fsp = switch (column.type) {
        case MYSQL_TYPE_TIMESTAMP, MYSQL_TYPE_DATETIME, MYSQL_TYPE_TIMESTAMP2, MYSQL_TYPE_DATETIME2 -> column.length - 20;
        case MYSQL_TYPE_TIME, MYSQL_TYPE_TIME2 -> column.length - MAXLEN_TIME - 1;
        default -> 0;
        };
        return Math.max(0, Math.min(fsp, 6));
    }

    /**
     * Two decimal digits per byte, rounded up: 1 digit needs 1 byte, 3 need 2, and 6 need 3.
     */
    private static int bytesForDigits(int digits) {
        return (digits + 1) / 2;
    }

    /**
     * The stored number is a one-based index into the member list. Zero or an out-of-range index
     * gives the empty string literal.
     */
    private static String formatEnum(ByteCursor cursor, FrmColumn column) {
        int id = column.enumValues.size() < 256 ? cursor.readUint8() : cursor.readUint16();
        if (id <= 0 || id > column.enumValues.size()) {
            return "''";
        }
        return "'" + SqlEscaper.escapeSqlString(column.enumValues.get(id - 1)) + "'";
    }

    /**
     * Reads 1 to 4 bytes directly and 8 bytes for any wider set, matching storageSize. Bit i
     * selects member i, so members a, b, c with bits 0b101 give 'a,c'.
     */
    private static String formatSet(ByteCursor cursor, FrmColumn column) {
        int len = Math.min(8, Math.max(1, (column.enumValues.size() + 7) / 8));
        long bits = switch (len) {
        case 1 -> cursor.readUint8();
        case 2 -> cursor.readUint16();
        case 3 -> cursor.readUint24();
        case 4 -> cursor.readUint32();
        default -> cursor.readUint64();
        };
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < column.enumValues.size(); i++) {
            if ((bits & (1L << i)) != 0) {
                selected.add(column.enumValues.get(i));
            }
        }
        return "'" + SqlEscaper.escapeSqlString(String.join(",", selected)) + "'";
    }

    /**
     * Three bytes packed as day in bits 0 to 4, month in bits 5 to 8, and year from bit 9 up, each
     * printed zero-padded.
     */
    private static String formatDate(long packed) {
        int year = (int) (packed >> 9);
        int month = (int) ((packed >> 5) & 0x0f);
        int day = (int) (packed & 0x1f);
        return String.format(Locale.ROOT, "'%04d-%02d-%02d'", year, month, day);
    }

    private static String formatTime(long packed) {
        // A negative TIME keeps its minus sign inside the quotes: -100 prints '-00:01:00', and
        // 123456 prints '12:34:56'.
        boolean negative = packed < 0;
        long value = Math.abs(packed);
        long second = value % 100;
        value /= 100;
        long minute = value % 100;
        long hour = value / 100;
        String formatted = String.format(Locale.ROOT, "%02d:%02d:%02d", hour, minute, second);
        return "'" + (negative ? "-" + formatted : formatted) + "'";
    }

    /**
     * The 8-byte integer holds decimal digits laid out as year, month, day, hour, minute, second.
     * Two digits are peeled off at a time from the right, and the year takes what remains.
     */
    private static String formatDatetime(long packed) {
        long second = packed % 100;
        packed /= 100;
        long minute = packed % 100;
        packed /= 100;
        long hour = packed % 100;
        packed /= 100;
        long day = packed % 100;
        packed /= 100;
        long month = packed % 100;
        long year = packed / 100;
        return String.format(Locale.ROOT, "'%04d-%02d-%02d %02d:%02d:%02d'", year, month, day, hour, minute, second);
    }

    /**
     * A zero value cannot be passed to FROM_UNIXTIME meaningfully, so it becomes the all-zero
     * datetime literal.
     */
    private static String formatTimestamp(long value) {
        if (value == 0) {
            return "'0000-00-00 00:00:00'";
        }
        return "FROM_UNIXTIME(" + value + ")";
    }

    /**
     * Zero stays "0"; any other value is added to 1900, so 1 prints 1901.
     */
    private static String formatYear(int value) {
        if (value == 0) {
            return "0";
        }
        return Integer.toString(1900 + value);
    }

    /**
     * Used for old DECIMAL and unknown types: bytes are decoded as ASCII after trailing spaces are
     * trimmed.
     */
    private static String formatCharValue(byte[] data) {
        return "'" + SqlEscaper.escapeSqlString(new String(trimTrailing(data, (byte) ' '), StandardCharsets.US_ASCII)) + "'";
    }

    /**
     * Returns a new, shorter copy. An array made only of the fill byte becomes empty.
     */
    private static byte[] trimTrailing(byte[] data, byte fill) {
        int end = data.length;
        while (end > 0 && data[end - 1] == fill) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    /** 二进制数据统一转成 0x 十六进制字面量。 */
    private static String toHexLiteral(byte[] data) {
        final char[] hex = "0123456789ABCDEF".toCharArray();
        // Each byte becomes two uppercase digits, high nibble first. An empty array yields just
        // "0x".
        char[] out = new char[2 + data.length * 2];
        out[0] = '0';
        out[1] = 'x';
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xff;
            out[2 + i * 2] = hex[value >>> 4];
            out[3 + i * 2] = hex[value & 0x0f];
        }
        return new String(out);
    }

    /**
     * Null and unknown names fall back to UTF-8. The three utf8 names all decode as UTF-8, and
     * "binary" maps to ISO-8859-1 so that each byte becomes exactly one char.
     */
    private static java.nio.charset.Charset charsetFor(String charset) {
        if (charset == null) {
            return StandardCharsets.UTF_8;
        }
        return switch (charset.toLowerCase(Locale.ROOT)) {
        case "utf8", "utf8mb3", "utf8mb4" -> StandardCharsets.UTF_8;
        case "latin1" -> StandardCharsets.ISO_8859_1;
        case "ascii" -> StandardCharsets.US_ASCII;
        case "binary" -> StandardCharsets.ISO_8859_1;
        case "gbk" -> java.nio.charset.Charset.forName("GBK");
        case "gb18030" -> java.nio.charset.Charset.forName("GB18030");
        default -> StandardCharsets.UTF_8;
        };
    }

    /**
     * A null name becomes empty; each backtick is doubled so the name stays inside its backtick
     * quotes.
     */
    private static String escapeBackticks(String name) {
        return name == null ? "" : name.replace("`", "``");
    }

    /**
     * Joins a record's slices by following link positions until totalLength bytes are gathered. It
     * returns null on a deleted or empty block, a second first block, a slice past the buffer end,
     * a missing or out-of-range link, or a final size mismatch. Offsets are added to blockOffsets
     * as links are followed, so blocks reached before a failure are still marked for the scan.
     */
    private static byte[] readLinkedBlock(byte[] data, int headerOffset, BlockHeader header, Set<Integer> blockOffsets) {
        // The initial capacity is clamped to the buffer size, so a huge totalLength in a header
        // does not cause a huge allocation up front.
        var out = new java.io.ByteArrayOutputStream(Math.max(0, Math.min(header.totalLength, data.length)));
        BlockHeader current = header;
        int currentOffset = headerOffset;
        int remaining = header.totalLength;
        boolean first = true;
        while (remaining > 0) {
            if (current == null || current.deleted || current.dataLength <= 0 || current.dataOffset < 0) {
                return null;
            }
            if (!first && current.isFirst) {
                return null;
            }
            if (current.dataOffset + current.dataLength > data.length) {
                return null;
            }
            // The last slice may hold more than is still needed; only the remaining count is
            // taken.
            int read = Math.min(remaining, current.dataLength);
            out.write(data, current.dataOffset, read);
            remaining -= read;
            if (remaining == 0) {
                break;
            }
            // A last block, or one without a usable link, ends the chain while bytes are still
            // missing, so the record is rejected.
            if (current.isLast || current.linkPosition < 0 || current.linkPosition > Integer.MAX_VALUE) {
                return null;
            }
            currentOffset = (int) current.linkPosition;
            blockOffsets.add(currentOffset);
            // Passing true makes readBlockHeader reject first-block types, so a link pointing at
            // the start of another record ends the join.
            current = readBlockHeader(data, currentOffset, true);
            first = false;
        }
        byte[] bytes = out.toByteArray();
        return bytes.length == header.totalLength ? bytes : null;
    }

    /**
     * The type byte selects the header layout, and multi-byte header fields are big-endian. length
     * holds the data bytes plus any trailing unused bytes, dataOffset is absolute, and
     * linkPosition stays -1 for blocks without a link. Returns null for an unknown type, too few
     * bytes for the header, or a block running past the buffer end.
     */
    private static BlockHeader readBlockHeader(byte[] data, int offset, boolean continuation) {
        if (offset < 0 || offset >= data.length) {
            return null;
        }
        int type = data[offset] & 0xff;
        // 记录首块须为 0-6 或 13 类型，续块须为其余类型；顺序扫描遇到的续块照常返回，由扫描跳过
        boolean wrongBlock = continuation ? (type <= 6 || type == 13) : (type > 6 && type != 13);
        BlockHeader header = new BlockHeader();
        header.type = type;
        header.wrongBlock = wrongBlock;
        header.linkPosition = -1;
        switch (type) {
            // Deleted block: a 3-byte block length and an 8-byte link. The header size is 0, so
            // length() is the stored length alone, and MAX_BLOCK_HEADER_LENGTH bytes must be
            // present.
            case 0 -> {
                if (!hasRange(data, offset, MAX_BLOCK_HEADER_LENGTH)) {
                    return null;
                }
                header.deleted = true;
                header.length = readUint24(data, offset + 1);
                header.dataOffset = offset;
                header.headerSize = 0;
                header.linkPosition = readUint64(data, offset + 4);
            }
            // Whole record in one block with a 2-byte length and a 3-byte header: 01 00 10 means
            // 16 data bytes at offset + 3, and the block spans 19 bytes.
            case 1 -> {
                if (!hasRange(data, offset, 3)) {
                    return null;
                }
                header.isFirst = true;
                header.isLast = true;
                header.length = readUint16(data, offset + 1);
                header.dataLength = header.length;
                header.totalLength = header.length;
                header.headerSize = 3;
                header.dataOffset = offset + 3;
            }
            case 2 -> {
                if (!hasRange(data, offset, 4)) {
                    return null;
                }
                header.isFirst = true;
                header.isLast = true;
                header.length = readUint24(data, offset + 1);
                header.dataLength = header.length;
                header.totalLength = header.length;
                header.headerSize = 4;
                header.dataOffset = offset + 4;
            }
            // Like type 1 plus one byte counting unused bytes after the data: 03 00 10 04 gives 16
            // data bytes, a length of 20 and a block span of 24.
            case 3 -> {
                if (!hasRange(data, offset, 4)) {
                    return null;
                }
                header.isFirst = true;
                header.isLast = true;
                header.dataLength = readUint16(data, offset + 1);
                header.totalLength = header.dataLength;
                header.length = header.dataLength + (data[offset + 3] & 0xff);
                header.headerSize = 4;
                header.dataOffset = offset + 4;
            }
            case 4 -> {
                if (!hasRange(data, offset, 5)) {
                    return null;
                }
                header.isFirst = true;
                header.isLast = true;
                header.dataLength = readUint24(data, offset + 1);
                header.totalLength = header.dataLength;
                header.length = header.dataLength + (data[offset + 4] & 0xff);
                header.headerSize = 5;
                header.dataOffset = offset + 5;
            }
            // First block of a multi-block record: a 2-byte total, a 2-byte length for this block
            // and an 8-byte link to the next block.
            case 5 -> {
                if (!hasRange(data, offset, 13)) {
                    return null;
                }
                header.isFirst = true;
                header.totalLength = readUint16(data, offset + 1);
                header.dataLength = readUint16(data, offset + 3);
                header.length = header.dataLength;
                header.linkPosition = readUint64(data, offset + 5);
                header.headerSize = 13;
                header.dataOffset = offset + 13;
            }
            // First block with 3-byte total and block lengths and a 15-byte header.
            case 6 -> {
                if (!hasRange(data, offset, 15)) {
                    return null;
                }
                header.isFirst = true;
                header.totalLength = readUint24(data, offset + 1);
                header.dataLength = readUint24(data, offset + 4);
                header.length = header.dataLength;
                header.linkPosition = readUint64(data, offset + 7);
                header.headerSize = 15;
                header.dataOffset = offset + 15;
            }
            // Types 7 to 10 end a chain; 9 and 10 also carry a byte counting unused bytes after
            // the data.
            case 7 -> {
                if (!hasRange(data, offset, 3)) {
                    return null;
                }
                header.isLast = true;
                header.dataLength = readUint16(data, offset + 1);
                header.length = header.dataLength;
                header.headerSize = 3;
                header.dataOffset = offset + 3;
            }
            case 8 -> {
                if (!hasRange(data, offset, 4)) {
                    return null;
                }
                header.isLast = true;
                header.dataLength = readUint24(data, offset + 1);
                header.length = header.dataLength;
                header.headerSize = 4;
                header.dataOffset = offset + 4;
            }
            case 9 -> {
                if (!hasRange(data, offset, 4)) {
                    return null;
                }
                header.isLast = true;
                header.dataLength = readUint16(data, offset + 1);
                header.length = header.dataLength + (data[offset + 3] & 0xff);
                header.headerSize = 4;
                header.dataOffset = offset + 4;
            }
            case 10 -> {
                if (!hasRange(data, offset, 5)) {
                    return null;
                }
                header.isLast = true;
                header.dataLength = readUint24(data, offset + 1);
                header.length = header.dataLength + (data[offset + 4] & 0xff);
                header.headerSize = 5;
                header.dataOffset = offset + 5;
            }
            // Types 11 and 12 are middle blocks of a chain: data followed by a link, with no total
            // and no last flag.
            case 11 -> {
                if (!hasRange(data, offset, 11)) {
                    return null;
                }
                header.dataLength = readUint16(data, offset + 1);
                header.length = header.dataLength;
                header.linkPosition = readUint64(data, offset + 3);
                header.headerSize = 11;
                header.dataOffset = offset + 11;
            }
            case 12 -> {
                if (!hasRange(data, offset, 12)) {
                    return null;
                }
                header.dataLength = readUint24(data, offset + 1);
                header.length = header.dataLength;
                header.linkPosition = readUint64(data, offset + 4);
                header.headerSize = 12;
                header.dataOffset = offset + 12;
            }
            // First block for large records. The 4-byte total passes through readUint32, which
            // caps it at Integer.MAX_VALUE.
            case 13 -> {
                if (!hasRange(data, offset, 16)) {
                    return null;
                }
                header.isFirst = true;
                header.totalLength = readUint32(data, offset + 1);
                header.dataLength = readUint24(data, offset + 5);
                header.length = header.dataLength;
                header.linkPosition = readUint64(data, offset + 8);
                header.headerSize = 16;
                header.dataOffset = offset + 16;
            }
            default -> {
                return null;
            }
        }
        // The whole block, header included, must lie inside the buffer; this also rejects lengths
        // summed past int range.
        if (header.length < 0 || header.length() <= 0 || offset + header.length() > data.length) {
            return null;
        }
        // Only link lookups discard a block of the wrong kind; the sequential scan receives it
        // with wrongBlock set.
        return header.wrongBlock && continuation ? null : header;
    }

    /**
     * Written as offset <= length - count so the test cannot overflow when offset + count would
     * exceed int range.
     */
    private static boolean hasRange(byte[] data, int offset, int count) {
        return offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    /**
     * Big-endian, unlike ByteCursor.readUint16: 0x12 0x34 gives 0x1234.
     */
    private static int readUint16(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private static int readUint24(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 16)
                | ((data[offset + 1] & 0xff) << 8)
                | (data[offset + 2] & 0xff);
    }

    /**
     * Values above Integer.MAX_VALUE are capped at it, so the result fits the int length fields.
     */
    private static int readUint32(byte[] data, int offset) {
        long value = ((long) (data[offset] & 0xff) << 24)
                | ((long) (data[offset + 1] & 0xff) << 16)
                | ((long) (data[offset + 2] & 0xff) << 8)
                | ((long) (data[offset + 3] & 0xff));
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    /**
     * Stops at the buffer end instead of throwing; with only 3 bytes left, the result is those 3
     * bytes read as a big-endian number.
     */
    private static long readUint64(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8 && offset + i < data.length; i++) {
            value = (value << 8) | ((long) data[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * Declares IOException so that failures of an Appendable inside the row callbacks propagate
     * out of the scans.
     */
    @FunctionalInterface
    interface RowConsumer {
        void accept(List<String> values) throws IOException;
    }

    /**
     * How a column's value is stored in a packed record. BLOB and the three SKIP classes each
     * consume one bit of the packing bit map; NORMAL and VARCHAR do not.
     */
    enum ColumnStorage {
        NORMAL,
        BLOB,
        VARCHAR,
        SKIP_ZERO,
        SKIP_ENDSPACE,
        SKIP_PRESPACE
    }

    /**
     * Parsed form of one block header. totalLength is the full record size and is set only on
     * first blocks. dataLength is the number of record bytes in this block. linkPosition is the
     * absolute offset of the next block, or -1.
     */
    static final class BlockHeader {
        int type;
        int length;
        int dataLength;
        int totalLength;
        int dataOffset;
        int headerSize;
        boolean deleted;
        boolean isFirst;
        boolean isLast;
        boolean wrongBlock;
        long linkPosition;

        /**
         * A deleted block's stored length already covers the whole block; every other block adds
         * its header size to get the distance to the next block.
         */
        int length() {
            return deleted ? length : headerSize + length;
        }
    }

    /**
     * Reads the packing bit map least significant bit first, moving to the next byte after bit 7.
     * Reads past the end return false.
     */
    static final class BitCursor {
        private final byte[] data;
        private int index;
        private int mask = 1;

        /**
         * Copies only the leading bytes. If the record is shorter, the rest of the copy stays
         * zero.
         */
        BitCursor(byte[] data, int offset) {
            int length = Math.max(0, offset);
            this.data = new byte[length];
            System.arraycopy(data, 0, this.data, 0, Math.min(data.length, length));
        }

        boolean readBit() {
            if (data.length == 0) {
                return false;
            }
            boolean value = index < data.length && (data[index] & mask) != 0;
            mask <<= 1;
            if (mask >= 256) {
                mask = 1;
                index++;
            }
            return value;
        }
    }

    /**
     * Sequential little-endian reader over a record. Reads past the end yield zero bytes instead
     * of throwing, so the decoders never index out of bounds.
     */
    static final class ByteCursor {
        private final byte[] data;
        private int offset;

        ByteCursor(byte[] data, int offset) {
            this.data = data;
            this.offset = Math.max(0, offset);
        }

        int remaining() {
            return Math.max(0, data.length - offset);
        }

        /**
         * Past the end this returns 0 without moving the offset.
         */
        int readUint8() {
            if (offset >= data.length) {
                return 0;
            }
            return data[offset++] & 0xff;
        }

        long readInt8() {
            return (byte) readUint8();
        }

        /**
         * Little-endian: the bytes 0x34, 0x12 give 0x1234.
         */
        int readUint16() {
            byte[] bytes = readBytes(2);
            return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8);
        }

        long readInt16() {
            return (short) readUint16();
        }

        int readUint24() {
            byte[] bytes = readBytes(3);
            return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8) | ((bytes[2] & 0xff) << 16);
        }

        /**
         * Sign-extends from bit 23, so 0xFFFFFF becomes -1.
         */
        long readInt24() {
            int value = readUint24();
            if ((value & 0x800000) != 0) {
                value |= 0xff000000;
            }
            return value;
        }

        long readUint32() {
            byte[] bytes = readBytes(4);
            return (bytes[0] & 0xffL)
                    | ((bytes[1] & 0xffL) << 8)
                    | ((bytes[2] & 0xffL) << 16)
                    | ((bytes[3] & 0xffL) << 24);
        }

        /**
         * The int cast restores the sign: 0xFFFFFFFF becomes -1.
         */
        long readInt32() {
            return (int) readUint32();
        }

        long readUint64() {
            return ByteBuffer.wrap(readBytes(8)).order(ByteOrder.LITTLE_ENDIAN).getLong();
        }

        /**
         * The bits are the same as readUint64; the caller chooses signed or unsigned printing.
         */
        long readInt64() {
            return readUint64();
        }

        /**
         * Little-endian in the given number of bytes: 0x34, 0x12 with a width of 2 give 4660.
         */
        long readUintN(int bytes) {
            byte[] raw = readBytes(bytes);
            long value = 0;
            for (int i = 0; i < raw.length; i++) {
                value |= (raw[i] & 0xffL) << (i * 8);
            }
            return value;
        }

        float readFloat() {
            return ByteBuffer.wrap(readBytes(4)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        }

        double readDouble() {
            return ByteBuffer.wrap(readBytes(8)).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        }

        /**
         * The result always has the requested length, zero-padded when the data runs short. The
         * offset advances by the full requested length even when fewer bytes were copied, and once
         * it passes the end every later read returns zeros.
         */
        byte[] readBytes(int length) {
            int safeLength = Math.max(0, length);
            byte[] result = new byte[safeLength];
            if (offset >= data.length) {
                return result;
            }
            int toCopy = Math.min(safeLength, data.length - offset);
            System.arraycopy(data, offset, result, 0, toCopy);
            offset += safeLength;
            return result;
        }
    }

    /**
     * Number of bytes that must be available before a deleted-block header is read.
     */
    private static final int MAX_BLOCK_HEADER_LENGTH = 20;

    /**
     * On the fixed-length path deletedRows counts every deleted record seen, including those
     * exported while recovering deleted rows. skippedRows counts rejected records and a trailing
     * partial record.
     */
    public record ExportStats(long rows, long deletedRows, long skippedRows) {
    }

    /**
     * Rows collected by readRows, in file order, together with the scan's counts.
     */
    public record RowSet(List<List<String>> rows, ExportStats stats) {
    }
}
