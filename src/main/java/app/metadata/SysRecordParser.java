/*
 * Decodes REDUNDANT-format records from system-table leaf pages into four record types. Each parse
 * method calls fields to split the record at its origin into per-column byte arrays, using the end
 * offsets stored below the 6-byte header. It then reads big-endian integers from the field
 * positions that the table's layout fixes. A malformed header, too few fields, or a null name
 * field gives null, and callers treat null as a record to skip. toSqlType turns a column's mtype,
 * prtype and len into a SQL type string.
 */
package app.metadata;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 解析 MySQL 5.x 系统表 (SYS_TABLES, SYS_COLUMNS, SYS_INDEXES, SYS_FIELDS)
 */
public final class SysRecordParser {
    
    /**
     * SYS_TABLES 记录
     */
    public record TableRecord(
        String name,
        long tableId,
        int nCols,
        int flags,
        int spaceId,
        boolean deleted
    ) {}
    
    /**
     * SYS_COLUMNS 记录
     */
    public record ColumnRecord(
        long tableId,
        int position,
        String name,
        int mtype,
        int prtype,
        int len
    ) {}
    
    /**
     * SYS_INDEXES 记录
     */
    public record IndexRecord(
        long tableId,
        long indexId,
        String name,
        int rootPage,
        int flags,
        int nFields,
        int spaceId
    ) {}
    
    /**
     * SYS_FIELDS 记录
     */
    public record FieldRecord(
        long indexId,
        int position,
        String name
    ) {}
    
    /**
     * 解析 SYS_TABLES 记录（REDUNDANT 格式，origin 为记录在页内的起点）
     * 字段: NAME, DB_TRX_ID, DB_ROLL_PTR, ID, N_COLS, TYPE, MIX_ID, MIX_LEN, CLUSTER_NAME, SPACE
     */
    public TableRecord parseTableRecord(byte[] page, int origin) {
        List<byte[]> f = fields(page, origin);
        // The check needs at least ten fields, up to SPACE, and a non-null NAME; the other fields
        // are read without a null check.
        if (f == null || f.size() < 10 || f.get(0) == null) return null;
        String name = new String(f.get(0), StandardCharsets.UTF_8);
        long tableId = readInt64(f.get(3), 0);
        // Only the low 10 bits of N_COLS are kept, e.g. 0x80000005 becomes 5.
        int nCols = readInt32(f.get(4), 0) & 0x3FF;
        int flags = readInt32(f.get(5), 0);
        int spaceId = readInt32(f.get(9), 0);
        return new TableRecord(name, tableId, nCols, flags, spaceId, isDeleted(page, origin));
    }
    
    /**
     * 解析 SYS_COLUMNS 记录
     * 字段: TABLE_ID, POS, DB_TRX_ID, DB_ROLL_PTR, NAME, MTYPE, PRTYPE, LEN, PREC
     */
    public ColumnRecord parseColumnRecord(byte[] page, int origin) {
        List<byte[]> f = fields(page, origin);
        if (f == null || f.size() < 8 || f.get(4) == null) return null;
        return new ColumnRecord(readInt64(f.get(0), 0), readInt32(f.get(1), 0),
            new String(f.get(4), StandardCharsets.UTF_8),
            readInt32(f.get(5), 0), readInt32(f.get(6), 0), readInt32(f.get(7), 0));
    }
    
    /**
     * 解析 SYS_INDEXES 记录
     * 字段: TABLE_ID, ID, DB_TRX_ID, DB_ROLL_PTR, NAME, N_FIELDS, TYPE, SPACE, PAGE_NO
     */
    public IndexRecord parseIndexRecord(byte[] page, int origin) {
        List<byte[]> f = fields(page, origin);
        if (f == null || f.size() < 9 || f.get(4) == null) return null;
        // The arguments follow the record's component order rather than the order on the page:
        // PAGE_NO at 8 becomes rootPage, TYPE at 6 becomes flags, N_FIELDS at 5 becomes nFields
        // and SPACE at 7 becomes spaceId.
        return new IndexRecord(readInt64(f.get(0), 0), readInt64(f.get(1), 0),
            new String(f.get(4), StandardCharsets.UTF_8),
            readInt32(f.get(8), 0), readInt32(f.get(6), 0), readInt32(f.get(5), 0), readInt32(f.get(7), 0));
    }
    
    /**
     * 解析 SYS_FIELDS 记录
     * 字段: INDEX_ID, POS, DB_TRX_ID, DB_ROLL_PTR, COL_NAME
     */
    public FieldRecord parseFieldRecord(byte[] page, int origin) {
        List<byte[]> f = fields(page, origin);
        if (f == null || f.size() < 5 || f.get(4) == null) return null;
        return new FieldRecord(readInt64(f.get(0), 0), readInt32(f.get(1), 0),
            new String(f.get(4), StandardCharsets.UTF_8));
    }
    
    /**
     * 按 REDUNDANT 记录头取出各字段值（SQL NULL 为 null）。
     * 记录头 6 字节在 origin 之前，再之前是倒序存放的字段结束偏移（1 或 2 字节）。
     */
    private List<byte[]> fields(byte[] page, int origin) {
        if (origin < 6 || origin >= page.length) return null;
        // The field count is bits 1 to 10 of the 16-bit value at origin-4 and origin-3. For
        // example, bytes 0x00 0x15 give 0x15 >> 1 = 10 fields, and bit 0 of origin-3 (here 1)
        // selects one-byte offsets.
        int nFields = ((((page[origin - 4] & 0xFF) << 8) | (page[origin - 3] & 0xFF)) >> 1) & 0x3FF;
        boolean oneByte = (page[origin - 3] & 0x01) != 0;
        // Rejects the record when the offset array, which sits below the 6-byte header, would
        // start before the page begins.
        if (origin - 6 - nFields * (oneByte ? 1 : 2) < 0) return null;
        List<byte[]> values = new ArrayList<>(nFields);
        int start = 0;
        for (int i = 0; i < nFields; i++) {
            int end;
            boolean isNull;
            if (oneByte) {
                // One-byte offsets run backwards from origin-7; the top bit marks SQL NULL and the
                // low 7 bits give the field's end relative to origin.
                int v = page[origin - 7 - i] & 0xFF;
                isNull = (v & 0x80) != 0;
                end = v & 0x7F;
            } else {
                // Two-byte offsets are big-endian pairs, also running backwards; 0x8000 marks NULL
                // and the low 14 bits give the end, while bit 0x4000 is dropped.
                int v = ((page[origin - 8 - 2 * i] & 0xFF) << 8) | (page[origin - 7 - 2 * i] & 0xFF);
                isNull = (v & 0x8000) != 0;
                end = v & 0x3FFF;
            }
            // Each field spans [start, end) from origin, e.g. ends 4 and 10 give fields of 4 and 6
            // bytes. The start still advances past NULL fields, so later offsets stay aligned.
            if (end < start || origin + end > page.length) return null;
            values.add(isNull ? null : Arrays.copyOfRange(page, origin + start, origin + end));
            start = end;
        }
        return values;
    }
    
    /** 记录头 info bits 中的删除标记 */
    private boolean isDeleted(byte[] page, int origin) {
        // Bit 0x20 of the byte six before origin is read as the delete mark.
        return (page[origin - 6] & 0x20) != 0;
    }
    
    /**
     * Reads four bytes big-endian, so the field must hold at least offset+4 bytes.
     */
    private int readInt32(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
            | ((data[offset + 1] & 0xFF) << 16)
            | ((data[offset + 2] & 0xFF) << 8)
            | (data[offset + 3] & 0xFF);
    }
    
    private long readInt64(byte[] data, int offset) {
        return ((long) (data[offset] & 0xFF) << 56)
            | ((long) (data[offset + 1] & 0xFF) << 48)
            | ((long) (data[offset + 2] & 0xFF) << 40)
            | ((long) (data[offset + 3] & 0xFF) << 32)
            | ((long) (data[offset + 4] & 0xFF) << 24)
            | ((long) (data[offset + 5] & 0xFF) << 16)
            | ((long) (data[offset + 6] & 0xFF) << 8)
            | (data[offset + 7] & 0xFF);
    }
    
    /**
     * 内部类型转 SQL 类型
     */
    public static String toSqlType(int mtype, int prtype, int len) {
        // Bit 0x200 of prtype adds " UNSIGNED", but only the integer names under mtype 6 use it.
        boolean unsigned = (prtype & 0x200) != 0;
        String suffix = unsigned ? " UNSIGNED" : "";
        
        return switch (mtype) {
            case 1 -> "VARCHAR(" + len + ")";
            case 2 -> "CHAR(" + len + ")";
            case 3 -> "BINARY(" + len + ")";
            case 4 -> "VARBINARY(" + len + ")";
            case 5 -> "BLOB";
            // For mtype 6 the width comes from len; any other length, e.g. 16, falls back to INT.
            case 6 -> switch(len) {
                case 1 -> "TINYINT" + suffix;
                case 2 -> "SMALLINT" + suffix;
                case 3 -> "MEDIUMINT" + suffix;
                case 4 -> "INT" + suffix;
                case 8 -> "BIGINT" + suffix;
                default -> "INT" + suffix;
            };
            case 9 -> "FLOAT";
            case 10 -> "DOUBLE";
            case 11 -> "DECIMAL";
            // Both 12 and 13 map to a VARCHAR of len, the same as mtype 1.
            case 12, 13 -> "VARCHAR(" + len + ")";
            case 14 -> "GEOMETRY";
            case 15 -> "POINT";
            default -> "UNKNOWN";
        };
    }
}
