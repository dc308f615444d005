package app.metadata;

import java.nio.charset.StandardCharsets;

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
        int spaceId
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
        int nUnique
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
     * 解析 SYS_TABLES 记录
     */
    public TableRecord parseTableRecord(byte[] record) {
        if (record == null || record.length < 20) return null;
        
        try {
            int pos = recordBodyOffset(record, 0);
            if (pos < 0) return null;
            
            // 表名 (变长)
            int nameLen = readVarInt(record, pos);
            pos += varLenSize(nameLen);
            String name = new String(record, pos, nameLen, StandardCharsets.UTF_8);
            pos += nameLen;
            
            // 表ID
            long tableId = readInt64(record, pos);
            pos += 8;
            
            // 列数和标志
            int n = readInt32(record, pos);
            int nCols = n & 0x3FF;
            pos += 4;
            
            int flags = readInt32(record, pos);
            pos += 4;
            
            // 跳过 8 字节
            pos += 8;
            
            // 跳过 4 字节
            pos += 4;
            
            // 变长字段
            int classLen = readVarInt(record, pos);
            pos += varLenSize(classLen) + classLen;
            
            // space id
            int spaceId = readInt32(record, pos);
            
            return new TableRecord(name, tableId, nCols, flags, spaceId);
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 解析 SYS_COLUMNS 记录
     */
    public ColumnRecord parseColumnRecord(byte[] record) {
        if (record == null || record.length < 20) return null;
        
        try {
            int pos = recordBodyOffset(record, 0);
            if (pos < 0) return null;
            
            // 表ID
            long tableId = readInt64(record, pos);
            pos += 8;
            
            // 位置
            int position = readInt32(record, pos);
            pos += 4;
            
            // 列名
            int nameLen = readVarInt(record, pos);
            pos += varLenSize(nameLen);
            String name = new String(record, pos, nameLen, StandardCharsets.UTF_8);
            pos += nameLen;
            
            // 类型
            int mtype = readInt32(record, pos);
            pos += 4;
            
            int prtype = readInt32(record, pos);
            pos += 4;
            
            // 长度
            int len = readInt32(record, pos);
            
            return new ColumnRecord(tableId, position, name, mtype, prtype, len);
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 解析 SYS_INDEXES 记录
     */
    public IndexRecord parseIndexRecord(byte[] record) {
        if (record == null || record.length < 30) return null;
        
        try {
            int pos = recordBodyOffset(record, 0);
            if (pos < 0) return null;
            
            // 表ID
            long tableId = readInt64(record, pos);
            pos += 8;
            
            // 索引ID
            long indexId = readInt64(record, pos);
            pos += 8;
            
            // 索引名
            int nameLen = readVarInt(record, pos);
            pos += varLenSize(nameLen);
            String name = new String(record, pos, nameLen, StandardCharsets.UTF_8);
            pos += nameLen;
            
            // 根页号
            int rootPage = readInt32(record, pos);
            pos += 4;
            
            // 标志
            int flags = readInt32(record, pos);
            pos += 4;
            
            // 字段数
            int nFields = readInt32(record, pos);
            pos += 4;
            
            // 唯一行
            int nUnique = readInt32(record, pos);
            
            return new IndexRecord(tableId, indexId, name, rootPage, flags, nFields, nUnique);
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 解析 SYS_FIELDS 记录
     */
    public FieldRecord parseFieldRecord(byte[] record) {
        if (record == null || record.length < 15) return null;
        
        try {
            int pos = recordBodyOffset(record, 0);
            if (pos < 0) return null;
            
            // 索引ID
            long indexId = readInt64(record, pos);
            pos += 8;
            
            // 位置
            int position = readInt32(record, pos);
            pos += 4;
            
            // 字段名
            int nameLen = readVarInt(record, pos);
            pos += varLenSize(nameLen);
            String name = new String(record, pos, nameLen, StandardCharsets.UTF_8);
            
            return new FieldRecord(indexId, position, name);
            
        } catch (Exception e) {
            return null;
        }
    }
    
    private int recordBodyOffset(byte[] record, int offset) {
        if (offset + 6 > record.length) return -1;
        return offset + 6;
    }
    
    private int readVarInt(byte[] data, int offset) {
        if (offset >= data.length) return 0;
        int b0 = data[offset] & 0xFF;
        if (b0 < 0x80) {
            return b0;
        }
        if (offset + 1 >= data.length) return b0;
        return ((b0 & 0x7F) << 8) | (data[offset + 1] & 0xFF);
    }
    
    private int varLenSize(int len) {
        return len < 0x80 ? 1 : 2;
    }
    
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
        boolean unsigned = (prtype & 0x200) != 0;
        String suffix = unsigned ? " UNSIGNED" : "";
        
        return switch (mtype) {
            case 1 -> "VARCHAR(" + len + ")";
            case 2 -> "CHAR(" + len + ")";
            case 3 -> "BINARY(" + len + ")";
            case 4 -> "VARBINARY(" + len + ")";
            case 5 -> "BLOB";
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
            case 12, 13 -> "VARCHAR(" + len + ")";
            case 14 -> "GEOMETRY";
            case 15 -> "POINT";
            default -> "UNKNOWN";
        };
    }
}
