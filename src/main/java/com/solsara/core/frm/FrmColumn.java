/*
 * Holds one column definition read from a table definition file and renders it as the type,
 * charset and default parts of a CREATE TABLE column line. A reader fills the public fields,
 * including the raw flags word, then parseFlags decodes that word into the boolean fields that
 * getTypeDefinition and getDefaultClause read, so parseFlags must run before rendering.
 * getTypeDefinition maps the type code to a name through getTypeName, adds lengths, precision or
 * value lists, and calls appendCharset, which compares the column charset with the table's
 * tableCharsetId. Both type methods overwrite isBinary from the charset on every call.
 */
package com.solsara.core.frm;

import java.util.ArrayList;
import java.util.List;

/**
 * 从 FRM 文件解析出的列定义
 */
public final class FrmColumn {

    /** 列名 */
    public String name;
    /** 字段类型编码 */
    public int type;
    /** 列标志位 */
    public int flags;
    /** 字符集ID */
    public int charsetId;
    /** 数据长度 */
    public int length;
    /** 小数精度 */
    public int precision;
    /** 小数位数 */
    public int scale;
    /** 是否允许 NULL */
    public boolean nullable = true;
    /** 是否无符号 */
    public boolean unsigned;
    /** 是否填充零 */
    public boolean zerofill;
    /** 是否自增 */
    public boolean autoIncrement;
    /** 是否二进制 */
    public boolean binaryFlag;
    /** 是否二进制字符集 */
    public boolean isBinary;
    /** ENUM/SET 值 */
    public final List<String> enumValues = new ArrayList<>();
    /** 列注释 */
    public String comment;
    /** 默认值 */
    public String defaultValue;
    /** 是否无默认值 */
    public boolean noDefaultValue;
    /** 列位置 */
    public int position;
    /** 记录内偏移 */
    public int recordOffset;
    /** 表字符集ID */
    public int tableCharsetId;

    /**
     * 解析列标志位
     */
    public void parseFlags() {
        // Each flag is a single bit test; the ENUM and SET bits are not decoded here and are read
        // straight from flags by getTypeDefinition.
        this.zerofill = (flags & FrmConstants.FieldFlag.ZEROFILL) != 0;
        this.autoIncrement = (flags & FrmConstants.FieldFlag.AUTO_INCREMENT) != 0;
        this.binaryFlag = (flags & FrmConstants.FieldFlag.BINARY) != 0;
        this.noDefaultValue = (flags & FrmConstants.FieldFlag.NO_DEFAULT) != 0;
        // Inverse test: a column is unsigned when the SIGNED bit is clear, so a flags value of 0
        // yields unsigned true.
        this.unsigned = (flags & FrmConstants.FieldFlag.SIGNED) == 0;
    }
    
    /**
     * 获取列字符集
     */
    public FrmCharset getCharset() {
        // Resolves the id on every call; an unregistered id gives a one-byte "unknown_N" entry
        // rather than null.
        return FrmCharset.lookup(charsetId);
    }

    /**
     * 获取MySQL类型名
     */
    public String getTypeName() {
        FrmCharset charset = getCharset();
        // Side effect: the public isBinary field is refreshed here, so its value reflects the
        // latest call to this method or getTypeDefinition.
        isBinary = charset.isBinary();

        String typeName;
        switch (type) {
            case FrmConstants.FieldType.TINY:
                typeName = "tinyint";
                break;
            case FrmConstants.FieldType.SHORT:
                typeName = "smallint";
                break;
            case FrmConstants.FieldType.INT24:
                typeName = "mediumint";
                break;
            case FrmConstants.FieldType.LONG:
                typeName = "int";
                break;
            case FrmConstants.FieldType.LONGLONG:
                typeName = "bigint";
                break;
            case FrmConstants.FieldType.FLOAT:
                typeName = "float";
                break;
            case FrmConstants.FieldType.DOUBLE:
                typeName = "double";
                break;
            case FrmConstants.FieldType.DECIMAL:
            case FrmConstants.FieldType.NEW_DECIMAL:
                typeName = "decimal";
                break;
            case FrmConstants.FieldType.DATE:
            case FrmConstants.FieldType.NEW_DATE:
                typeName = "date";
                break;
            case FrmConstants.FieldType.TIME:
            case FrmConstants.FieldType.TIME2:
                typeName = "time";
                break;
            case FrmConstants.FieldType.DATETIME:
            case FrmConstants.FieldType.DATETIME2:
                typeName = "datetime";
                break;
            case FrmConstants.FieldType.TIMESTAMP:
            case FrmConstants.FieldType.TIMESTAMP2:
                typeName = "timestamp";
                break;
            case FrmConstants.FieldType.VARCHAR:
                // String-family types pick the binary spelling only when the charset is the
                // "binary" entry (id 63); a STRING column with id 63 becomes "binary", with id 33
                // "char".
                typeName = isBinary ? "varbinary" : "varchar";
                break;
            case FrmConstants.FieldType.VAR_STRING:
                typeName = isBinary ? "varbinary" : "varchar";
                break;
            case FrmConstants.FieldType.STRING:
                typeName = isBinary ? "binary" : "char";
                break;
            case FrmConstants.FieldType.TINY_BLOB:
                typeName = isBinary ? "tinyblob" : "tinytext";
                break;
            case FrmConstants.FieldType.BLOB:
                typeName = isBinary ? "blob" : "text";
                break;
            case FrmConstants.FieldType.MEDIUM_BLOB:
                typeName = isBinary ? "mediumblob" : "mediumtext";
                break;
            case FrmConstants.FieldType.LONG_BLOB:
                typeName = isBinary ? "longblob" : "longtext";
                break;
            case FrmConstants.FieldType.ENUM:
                typeName = "enum";
                break;
            case FrmConstants.FieldType.SET:
                typeName = "set";
                break;
            case FrmConstants.FieldType.BIT:
                typeName = "bit";
                break;
            case FrmConstants.FieldType.YEAR:
                typeName = "year";
                break;
            case FrmConstants.FieldType.JSON:
                typeName = "json";
                break;
            case FrmConstants.FieldType.NULL:
                typeName = "null";
                break;
            case FrmConstants.FieldType.GEOMETRY:
                typeName = "geometry";
                break;
            // Unlisted type codes give "unknown", and getTypeDefinition then prints that word
            // bare.
            default:
                typeName = "unknown";
        }
        return typeName;
    }

    /**
     * 生成完整类型定义
     */
    public String getTypeDefinition() {
        FrmCharset charset = getCharset();
        isBinary = charset.isBinary();
        
        // getTypeName repeats the same charset lookup, so typeStr and isBinary agree with the
        // charset used below.
        String typeStr = getTypeName();
        StringBuilder sb = new StringBuilder();

        switch (type) {
            case FrmConstants.FieldType.TINY:
            case FrmConstants.FieldType.SHORT:
            case FrmConstants.FieldType.INT24:
            case FrmConstants.FieldType.LONG:
            case FrmConstants.FieldType.LONGLONG:
                sb.append(typeStr).append("(").append(length).append(")");
                // Unsigned is read from the raw flags word here rather than from the unsigned
                // field, so this output does not depend on parseFlags; zerofill on the next line
                // does.
                if ((flags & FrmConstants.FieldFlag.SIGNED) == 0) {
                    sb.append(" unsigned");
                }
                if (zerofill) {
                    sb.append(" zerofill");
                }
                break;

            case FrmConstants.FieldType.FLOAT:
            case FrmConstants.FieldType.DOUBLE:
                // Five bits starting at bit 8 hold the digits after the point, and 31 is treated
                // as none. If those bits hold 2 and length is 10, the result is "double(10,2)";
                // with 31 or a zero length only "double".
                int decimals = (flags >> 8) & 0x1F;
                if (decimals < 31 && length > 0) {
                    sb.append(typeStr).append("(").append(length).append(",").append(decimals).append(")");
                } else {
                    sb.append(typeStr);
                }
                if ((flags & FrmConstants.FieldFlag.SIGNED) == 0) {
                    sb.append(" unsigned");
                }
                if (zerofill) {
                    sb.append(" zerofill");
                }
                break;

            case FrmConstants.FieldType.DECIMAL:
            case FrmConstants.FieldType.NEW_DECIMAL:
                // Zero precision prints bare "decimal"; precision 10 and scale 2 give
                // "decimal(10,2)".
                if (precision > 0) {
                    sb.append(typeStr).append("(").append(precision).append(",").append(scale).append(")");
                } else {
                    sb.append(typeStr);
                }
                break;

            case FrmConstants.FieldType.DATETIME:
            case FrmConstants.FieldType.DATETIME2:
            case FrmConstants.FieldType.TIMESTAMP:
            case FrmConstants.FieldType.TIMESTAMP2:
                // The stored length is a display width of 19 characters for date and time, plus a
                // point and the fractional digits. Length 23 gives fsp 3 and "datetime(3)"; length
                // 19 gives -1 and no parentheses.
                int fsp = length - 19 - 1;
                if (fsp > 0) {
                    sb.append(typeStr).append("(").append(fsp).append(")");
                } else {
                    sb.append(typeStr);
                }
                break;

            case FrmConstants.FieldType.TIME:
            case FrmConstants.FieldType.TIME2:
                // Same rule with a 10-character base: length 14 gives "time(3)", length 10 prints
                // "time".
                fsp = length - 10 - 1;
                if (fsp > 0) {
                    sb.append(typeStr).append("(").append(fsp).append(")");
                } else {
                    sb.append(typeStr);
                }
                break;

            case FrmConstants.FieldType.BIT:
                sb.append(typeStr).append("(").append(length).append(")");
                break;

            case FrmConstants.FieldType.YEAR:
                sb.append(typeStr).append("(").append(length).append(")");
                break;

            case FrmConstants.FieldType.VARCHAR:
            case FrmConstants.FieldType.VAR_STRING:
                int charLen = length;
                // Length is in bytes; dividing by the charset's maximum bytes per character gives
                // the declared character count, e.g. utf8mb4 length 1020 becomes "varchar(255)".
                // Integer division drops any remainder.
                if (charset.maxBytesPerChar > 1) {
                    charLen = length / charset.maxBytesPerChar;
                }
                sb.append(typeStr).append("(").append(charLen).append(")");
                appendCharset(sb, charset);
                break;

            case FrmConstants.FieldType.STRING:
                // A STRING column whose flags carry the ENUM or SET bit is rendered as that type
                // with its value list instead of char.
                if ((flags & FrmConstants.FieldFlag.ENUM) != 0) {
                    sb.append(typeWithValues("enum"));
                    appendCharset(sb, charset);
                } else if ((flags & FrmConstants.FieldFlag.SET) != 0) {
                    sb.append(typeWithValues("set"));
                    appendCharset(sb, charset);
                } else {
                    charLen = length;
                    if (charset.maxBytesPerChar > 1) {
                        charLen = length / charset.maxBytesPerChar;
                    }
                    sb.append(typeStr).append("(").append(charLen).append(")");
                    // binary(N) takes no charset text; for other charsets appendCharset decides
                    // what to add.
                    if (!isBinary) {
                        appendCharset(sb, charset);
                    }
                }
                break;

            case FrmConstants.FieldType.TINY_BLOB:
            case FrmConstants.FieldType.BLOB:
            case FrmConstants.FieldType.MEDIUM_BLOB:
            case FrmConstants.FieldType.LONG_BLOB:
                // Blob and text types print no length; the binary check has already chosen blob or
                // text in getTypeName and here suppresses the charset clause.
                sb.append(typeStr);
                if (!isBinary) {
                    appendCharset(sb, charset);
                }
                break;

            case FrmConstants.FieldType.ENUM:
                sb.append(typeWithValues("enum"));
                appendCharset(sb, charset);
                break;

            case FrmConstants.FieldType.SET:
                sb.append(typeWithValues("set"));
                appendCharset(sb, charset);
                break;

            case FrmConstants.FieldType.JSON:
                sb.append(typeStr);
                break;

            default:
                sb.append(typeStr);
        }

        return sb.toString();
    }

    /**
     * 追加字符集说明
     */
    private void appendCharset(StringBuilder sb, FrmCharset charset) {
        // Binary columns never get CHARACTER SET or COLLATE.
        if (charset.isBinary()) return;
        FrmCharset tableCs = FrmCharset.lookup(tableCharsetId);
        // Names are compared, not ids, so a utf8mb4_bin column in a utf8mb4_general_ci table omits
        // CHARACTER SET but still gets COLLATE utf8mb4_bin from the next check.
        if (!charset.name.equals(tableCs.name)) {
            sb.append(" CHARACTER SET ").append(charset.name);
        }
        // A collation registered as default is left implicit; id 83, for example, adds " COLLATE
        // utf8_bin".
        if (!charset.isDefaultCollation) {
            sb.append(" COLLATE ").append(charset.collation);
        }
    }
    
    /**
     * 获取带值的类型如 ENUM('a','b')
     */
    private String typeWithValues(String typeName) {
        // With no values the bare name is returned, e.g. "enum" without parentheses.
        if (enumValues.isEmpty()) return typeName;
        StringBuilder sb = new StringBuilder(typeName);
        sb.append("(");
        for (int i = 0; i < enumValues.size(); i++) {
            if (i > 0) sb.append(",");
            // Single quotes inside a value are doubled, so values a and it's become
            // enum('a','it''s').
            sb.append("'").append(enumValues.get(i).replace("'", "''")).append("'");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 获取默认值子句
     */
    public String getDefaultClause() {
        // Columns flagged NO_DEFAULT or auto-increment print no DEFAULT at all; both fields come
        // from parseFlags, so without that call neither condition holds.
        if (noDefaultValue || autoIncrement) {
            return "";
        }

        if (type == FrmConstants.FieldType.TIMESTAMP || type == FrmConstants.FieldType.TIMESTAMP2) {
            // Uses the same width rule as getTypeDefinition, so length 23 adds "(3)" after
            // CURRENT_TIMESTAMP.
            int fsp = length - 19 - 1;
            String fspStr = fsp > 0 ? "(" + fsp + ")" : "";
            // 21, 22 and 23 select the generated-default forms marked below; any other value falls
            // back to a quoted literal default.
            switch (timestampAttribute) {
                case 21: // TIMESTAMP default
                    return "DEFAULT CURRENT_TIMESTAMP" + fspStr;
                case 22: // Update only
                    return "DEFAULT '" + (defaultValue != null ? defaultValue : "0") + "' ON UPDATE CURRENT_TIMESTAMP" + fspStr;
                case 23: // Both
                    return "DEFAULT CURRENT_TIMESTAMP" + fspStr + " ON UPDATE CURRENT_TIMESTAMP" + fspStr;
                default:
                    // Timestamp literals are quoted; a null value gives no clause.
                    return defaultValue != null ? "DEFAULT '" + defaultValue + "'" : "";
            }
        }

        // Non-timestamp defaults are written as stored, without adding quotes, so any quoting must
        // already be in defaultValue; an empty string counts as no default.
        if (defaultValue != null && !defaultValue.isEmpty()) {
            return "DEFAULT " + defaultValue;
        }

        return "";
    }

    /** 时间戳属性 */
    public int timestampAttribute;
    
    @Override
    public String toString() {
        // Calls getTypeName, so printing the column also refreshes isBinary.
        return "FrmColumn{name='" + name + "', type=" + getTypeName() + ", nullable=" + nullable + ", unsigned=" + unsigned + "}";
    }
}
