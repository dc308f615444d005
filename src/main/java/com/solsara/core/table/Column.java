/*
 * Holds one table column's definition, built in stages. The constructor fixes the position, name
 * and numeric type code, defaults the charset to utf8mb4, and calls initByType to set typeName and
 * storage flags. Callers then fill the public fields and may call parseColumnTypeUtf8,
 * parsePrivateData and calcSize. calcSize reads precision, scale, length and elements, so those
 * must be set first. initByType reads length, so calling it again after length is set can change
 * longData, size or length.
 */
package com.solsara.core.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 列定义信息
 */
public final class Column {
    public final int ordinalPosition;
    public final String name;
    public final int typeCode;

    public String typeName;
    public String typeDefinition;
    public int size;
    public int length;
    public boolean variableLength;
    public boolean longData;
    public boolean nullable;
    public boolean unsigned;
    public boolean primaryKey;
    public boolean autoIncrement;
    public boolean virtual;
    public boolean invisible;
    public String charset;
    public int collationId;
    public int precision;
    public int scale;
    public int versionAdded;
    public int versionDropped;
    public int physicalPos;
    /**
     * These are ENUM or SET member values; calcSize sizes types 22 and 23 from their count.
     */
    public List<String> elements = new ArrayList<>();
    public boolean hasNoDefault;
    public String defaultValue;
    public boolean defaultFromUtf8;
    public boolean defaultNull;
    public String defaultOption;
    public String onUpdateValue;
    public String generatedExpression;
    public String generatedColumnDefinition;
    public String comment;
    public int srsId;
    /**
     * srsIdNull starts true, so the 0 default in srsId is not read as a real reference ID unless
     * this flag is cleared.
     */
    public boolean srsIdNull = true;
    public String sePrivateData;

    public Column(int ordinalPosition, String name, int typeCode) {
        this.ordinalPosition = ordinalPosition;
        this.name = name;
        this.typeCode = typeCode;
        // The charset is set before initByType because types 30 and 31 overwrite it with binary.
        this.charset = "utf8mb4";
        // Length is still 0 at this point, so VARCHAR never gets longData here, TINYBLOB gets
        // length 255, and CHAR keeps size 0.
        initByType();
    }

    public String getTypeDefForDDL() {
        // An explicit full type text such as "varchar(32)" wins; otherwise the bare typeName is
        // used, or "UNKNOWN" if that is null.
        if (typeDefinition != null && !typeDefinition.isBlank()) {
            return typeDefinition;
        }
        return typeName == null ? "UNKNOWN" : typeName;
    }

    public boolean isGenerated() {
        // A column is generated if either text is non-blank; whitespace-only text counts as
        // absent.
        return (generatedColumnDefinition != null && !generatedColumnDefinition.isBlank())
                || (generatedExpression != null && !generatedExpression.isBlank());
    }

    public void parseColumnTypeUtf8(String columnType) {
        if (columnType == null) {
            return;
        }

        String lower = columnType.toLowerCase(Locale.ROOT);
        // This is a substring test on the lowercased text, so "int(10) unsigned" sets unsigned; it
        // never clears the flag.
        if (lower.contains("unsigned")) {
            this.unsigned = true;
        }

        if (lower.contains("character set")) {
            // Takes the word after "character set", so "varchar(10) character set latin1" sets
            // charset to latin1; without a match, the charset is unchanged.
            Pattern pattern = Pattern.compile("character set (\\w+)");
            Matcher matcher = pattern.matcher(lower);
            if (matcher.find()) {
                this.charset = matcher.group(1);
            }
        }
    }

    public void parsePrivateData(String privateData) {
        if (privateData == null) {
            return;
        }
        // Input is semicolon-separated key=value pairs; for example,
        // "physical_pos=3;version_added=5" sets physicalPos to 3 and versionAdded to 5. Keys must
        // match exactly, untrimmed. Pieces without '=' and unknown keys are skipped, and a
        // non-numeric value leaves its field unchanged.
        String[] parts = privateData.split(";");
        for (String part : parts) {
            String[] kv = part.split("=", 2);
            if (kv.length != 2) {
                continue;
            }
            String key = kv[0];
            String value = kv[1];
            try {
                switch (key) {
                    case "physical_pos" -> this.physicalPos = Integer.parseInt(value);
                    case "version_added" -> this.versionAdded = Integer.parseInt(value);
                    case "version_dropped" -> this.versionDropped = Integer.parseInt(value);
                    default -> {
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public void initByType() {
        // Only VARCHAR uses this copy of length; TINYBLOB and CHAR read the field directly.
        int maxLen = this.length;
        switch (typeCode) {
            // DECIMAL, TIME, DATETIME, TIMESTAMP, ENUM and SET get no size here; calcSize computes
            // it later from precision, scale or elements.
            case 1, 21 -> {
                this.typeName = "DECIMAL";
                this.variableLength = false;
            }
            case 2 -> {
                this.typeName = "TINYINT";
                this.size = 1;
                this.variableLength = false;
            }
            case 3 -> {
                this.typeName = "SMALLINT";
                this.size = 2;
                this.variableLength = false;
            }
            case 4 -> {
                this.typeName = "INT";
                this.size = 4;
                this.variableLength = false;
            }
            case 5 -> {
                this.typeName = "FLOAT";
                this.size = 4;
                this.variableLength = false;
            }
            case 6 -> {
                this.typeName = "DOUBLE";
                this.size = 8;
                this.variableLength = false;
            }
            case 7 -> {
                this.typeName = "NULL";
                this.size = 0;
                this.variableLength = false;
            }
            case 9 -> {
                this.typeName = "BIGINT";
                this.size = 8;
                this.variableLength = false;
            }
            case 10 -> {
                this.typeName = "MEDIUMINT";
                this.size = 3;
                this.variableLength = false;
            }
            case 11, 15 -> {
                this.typeName = "DATE";
                this.size = 3;
                this.variableLength = false;
            }
            case 12, 20 -> {
                this.typeName = "TIME";
                this.variableLength = false;
            }
            case 13, 19 -> {
                this.typeName = "DATETIME";
                this.variableLength = false;
            }
            case 14 -> {
                this.typeName = "YEAR";
                this.size = 1;
                this.variableLength = false;
            }
            case 16, 28 -> {
                this.typeName = "VARCHAR";
                this.variableLength = true;
                // Only lengths over 255 mark long data, so 300 does and 255 does not.
                if (maxLen > 255) {
                    this.longData = true;
                }
            }
            case 17 -> {
                this.typeName = "BIT";
                this.size = 1;
                this.variableLength = false;
            }
            case 8, 18 -> {
                this.typeName = "TIMESTAMP";
                this.variableLength = false;
            }
            case 22 -> {
                this.typeName = "ENUM";
                this.variableLength = false;
            }
            case 23 -> {
                this.typeName = "SET";
                this.variableLength = false;
            }
            case 24 -> {
                this.typeName = "TINYBLOB";
                this.variableLength = true;
                this.longData = false;
                // The length is filled only when it is not already positive.
                if (this.length <= 0) {
                    this.length = 255;
                }
            }
            case 25 -> {
                this.typeName = "MEDIUMBLOB";
                this.variableLength = true;
                this.longData = true;
            }
            case 26 -> {
                this.typeName = "LONGBLOB";
                this.variableLength = true;
                this.longData = true;
            }
            case 27 -> {
                this.typeName = "BLOB";
                this.variableLength = true;
                this.longData = true;
            }
            case 29 -> {
                // CHAR leaves variableLength untouched and copies a positive length into size.
                this.typeName = "CHAR";
                if (this.length > 0) {
                    this.size = this.length;
                }
            }
            case 30 -> {
                this.typeName = "GEOMETRY";
                this.variableLength = true;
                this.longData = true;
                // Geometry and JSON force the binary charset, replacing the constructor's utf8mb4.
                this.charset = "binary";
            }
            case 31 -> {
                this.typeName = "JSON";
                this.variableLength = true;
                this.longData = true;
                this.charset = "binary";
            }
            // Unlisted codes change only typeName; every other field keeps its value.
            default -> this.typeName = "UNKNOWN";
        }
    }

    public void calcSize() {
        switch (typeCode) {
            // The DECIMAL size comes from precision and scale through TableSizing.
            case 1, 21 -> this.size = TableSizing.calcDecimalSize(this.precision, this.scale);
            // Codes 8, 12 and 13 get fixed sizes of 4, 3 and 8 bytes; codes 18 to 20 scale with
            // fractional precision through TableSizing.
            case 8 -> this.size = 4;
            case 12 -> this.size = 3;
            case 13 -> this.size = 8;
            // BIT bits round up to whole bytes with a minimum of 1, using precision when positive
            // and length otherwise; precision 10 gives (10+7)/8 = 2.
            case 17 -> this.size = Math.max(1, ((this.precision > 0 ? this.precision : this.length) + 7) / 8);
            case 18 -> this.size = TableSizing.calcTimestampSize(this.precision);
            case 19 -> this.size = TableSizing.calcDatetimeSize(this.precision);
            case 20 -> this.size = TableSizing.calcTimeSize(this.precision);
            // An ENUM index takes 1 byte for up to 255 members and 2 bytes above that.
            case 22 -> this.size = this.elements.size() > 255 ? 2 : 1;
            // A SET uses one bit per member, rounded up to bytes and capped at 8: 10 members give
            // 2, 70 give 8, and none give 0.
            case 23 -> this.size = Math.min((this.elements.size() + 7) / 8, 8);
            // Other types keep the size initByType gave them.
            default -> {
            }
        }
    }
}
