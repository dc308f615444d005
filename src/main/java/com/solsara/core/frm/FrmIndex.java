/*
 * Holds one index definition read from a table definition file: raw flags, algorithm id and the
 * ordered key parts, each naming a column by list index and carrying a prefix length. parseFlags
 * decodes the flags into the unique, fulltext and spatial booleans; isPrimary is not derived from
 * flags and must be set directly. FrmTable reads these to render each KEY line.
 */
package com.solsara.core.frm;

import java.util.ArrayList;
import java.util.List;

/**
 * 从 FRM 文件解析出的索引定义
 */
public final class FrmIndex {

    /** 索引名 */
    public String name;
    /** 索引标志位 */
    public int flags;
    /** 索引算法 */
    public int algorithm;
    /** 键块大小 */
    public int keyBlockSize;
    /** 是否主键 */
    public boolean isPrimary;
    /** 是否唯一索引 */
    public boolean isUnique;
    /** 是否全文索引 */
    public boolean isFulltext;
    /** 是否空间索引 */
    public boolean isSpatial;
    /** 索引列列表 */
    public final List<FrmIndexColumn> columns = new ArrayList<>();
    /** 索引注释 */
    public String comment;
    /** 键部分数 */
    public int keyParts;

    /**
     * 解析索引标志位
     */
    public void parseFlags() {
        // Bits 1, 128 and 1024 select unique, fulltext and spatial; other bits stay in flags but
        // are unused here.
        this.isUnique = (flags & 1) != 0;
        this.isFulltext = (flags & 128) != 0;
        this.isSpatial = (flags & 1024) != 0;
    }
    
    /**
     * 获取索引类型名
     */
    public String getIndexType() {
        // Checks run in this order, so a primary index reads PRIMARY KEY even if unique is set,
        // and fulltext wins over unique.
        if (isPrimary) return "PRIMARY KEY";
        if (isFulltext) return "FULLTEXT KEY";
        if (isSpatial) return "SPATIAL KEY";
        if (isUnique) return "UNIQUE KEY";
        return "KEY";
    }

    /**
     * 获取索引算法名
     */
    public String getAlgorithmName() {
        return FrmConstants.getKeyAlgorithmName(algorithm);
    }

    @Override
    public String toString() {
        return "FrmIndex{name='" + name + "', isPrimary=" + isPrimary + ", isUnique=" + isUnique + ", columns=" + columns.size() + "}";
    }
    
    /**
     * 索引列
     */
    public static final class FrmIndexColumn {
        /** 列索引位置 */
        public int columnIndex;
        /** 列名 */
        public String columnName;
        /** 键前缀长度 */
        public int prefixLength;
        /** 长度 */
        public int rawLength;
        /** 保留字节 */
        public int reserved;

        @Override
        public String toString() {
            return "FrmIndexColumn{columnName='" + columnName + "', columnIndex=" + columnIndex + ", prefixLength=" + prefixLength + "}";
        }
    }
}
