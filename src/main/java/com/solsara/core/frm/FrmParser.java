package com.solsara.core.frm;

import com.solsara.core.util.SqlEscaper;
import com.solsara.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Parser for MySQL .frm files. Supports pre-8.0 FRM format.
 * 
 * FRM header fields read here:
 <pre>
 * Bytes  0-1:  Magic (0xFE 0x01)
 * Byte      2: Version
 * Byte      3: Engine type
 * Offset  4-5: Position of the form info offset (added to 64)
 * Offset  6-7: Key info offset
 * Offset 14-15: Key info length
 * Offset 16-17: Record length
 * Offset 18-21: Create time
 * Offset 22-25: Update time
 * Offset 30-31: Table options (bit 0 = Optional column flag)
 * Offset 34-37: Average row length
 * Offset 38:    Table charset id
 * Offset 40:    Row format (low 4 bits)
 * Offset 47-50: Long key info length
 * Offset 51-54: MySQL version
 * Offset 55-58: Extra data length
 * Offset 62-63: Key block size
 * </pre>
 */
public final class FrmParser {
    private static final Logger logger = AppLogger.get(FrmParser.class);

    private FrmParser() {}

    /**
     * Parse an .frm file and return the structured data.
     */
    public static FrmTable parseFile(Path path) throws IOException {
        logger.info("Parsing FRM file: {}", path);

        byte[] data = Files.readAllBytes(path);
        String fileName = path.getFileName().toString();
        String tableName = fileName.endsWith(".frm")
            ? fileName.substring(0, fileName.length() - 4)
            : fileName;
        String databaseName = path.getParent() != null ? path.getParent().getFileName().toString() : null;

        FrmTable table = parse(data);
        table.name = tableName;
        table.schemaName = databaseName;
        return table;
    }

    /**
     * Parse FRM data from byte array.
     */
    public static FrmTable parse(byte[] data) throws IOException {
        if (data.length < 64) {
            throw new IOException("FRM file too small: " + data.length + " bytes");
        }

        // Check magic bytes
        if ((data[0] & 0xFF) != 254 || (data[1] & 0xFF) != 1) {
            throw new IOException("Invalid FRM magic bytes: expected FE 01, got " +
                String.format("%02X %02X", data[0], data[1]));
        }

        FrmTable table = new FrmTable();

        // Parse header fields
        table.frmVersion = data[2] & 0xFF;
        table.frmType = data[3] & 0xFF;
        table.engine = FrmConstants.getEngineName(table.frmType);

        // MySQL version
        table.mysqlVersion = readInt32(data, 51);

        // Table options
        table.tableCharsetId = data[38] & 0xFF;
        int rowFormatCode = data[40] & 15;
        table.rowFormat = rowFormatName(rowFormatCode);
        table.keyBlockSize = readUnsignedShort(data, 62);

        // Table timestamps
        table.createTime = readUnsignedInt32(data, 18);
        table.updateTime = readUnsignedInt32(data, 22);

        // Average row length
        table.avgRowLength = readInt32(data, 34);

        table.recordLength = readUnsignedShort(data, 16);

        // Optional column flag
        int tableOptions = readUnsignedShort(data, 30);
        boolean optionalColumnFlag = (tableOptions & 1) != 0;

        // Read section offsets
        int keyInfoOff = readUnsignedShort(data, 6);
        int keyInfoLen = readUnsignedShort(data, 14);

        // For long_keyinfo_length
        if (keyInfoLen == 0xFFFF) {
            keyInfoLen = readInt32(data, 47);
        }

        // Default record follows the key info section
        int recordOffset = keyInfoOff + keyInfoLen;
        int recordLength = table.recordLength;
        byte[] defaultRecord = new byte[0];
        if (recordLength > 0 && recordOffset >= 0 && recordOffset + recordLength <= data.length) {
            defaultRecord = Arrays.copyOfRange(data, recordOffset, recordOffset + recordLength);
        }

        int extraOffset = recordOffset + recordLength;
        int reclengthExtra = readInt32(data, 55);
        byte[] extraData = new byte[0];
        if (reclengthExtra > 0 && extraOffset >= 0 && extraOffset + reclengthExtra <= data.length) {
            extraData = Arrays.copyOfRange(data, extraOffset, extraOffset + reclengthExtra);
        }

        // Form info offset
        int formInfoOff = readInt32(data, 64 + readUnsignedShort(data, 4));

        logger.debug("FRM: version={}, engine={}, keyinfo_off={}, keyinfo_len={}, forminfo_off={}",
            table.frmVersion, table.engine, keyInfoOff, keyInfoLen, formInfoOff);

        // Parse form info section first (gets columns)
        if (formInfoOff > 0 && formInfoOff + 288 < data.length) {
            parseFormInfo(data, formInfoOff, table, defaultRecord, optionalColumnFlag);
        }

        // Parse key info section (gets indexes)
        if (keyInfoLen > 0 && keyInfoOff + keyInfoLen <= data.length) {
            parseKeyInfo(data, keyInfoOff, keyInfoLen, table);
        }

        // Parse table comment
        if (formInfoOff > 0 && formInfoOff + 47 <= data.length) {
            int commentLen = data[formInfoOff + 46] & 0xFF;
            byte[] commentBytes = null;
            if (commentLen != 255) {
                if (commentLen > 0 && formInfoOff + 47 + commentLen <= data.length) {
                    commentBytes = Arrays.copyOfRange(data, formInfoOff + 47, formInfoOff + 47 + commentLen);
                }
            } else if (extraData.length >= 2) {
                // Read comment from extra_data
                int longCommentLen = readUnsignedShort(extraData, 0);
                if (longCommentLen > 0 && 2 + longCommentLen <= extraData.length) {
                    commentBytes = Arrays.copyOfRange(extraData, 2, 2 + longCommentLen);
                }
            }
            if (commentBytes != null && commentBytes.length > 0) {
                table.comment = new String(commentBytes, StandardCharsets.UTF_8);
            }
        }

        // Link index columns to column names
        linkIndexColumns(table);

        logger.info("Parsed FRM: {} columns, {} indexes", table.columns.size(), table.indexes.size());
        return table;
    }

    /**
     * Parse the form info section which contains column definitions.
     */
    private static void parseFormInfo(byte[] data, int offset, FrmTable table,
                                       byte[] defaultRecord, boolean optionalColumnFlag) {
        if (offset + 288 > data.length) {
            logger.warn("Form info section too small");
            return;
        }

        try {
            // Read form info header
            int screens = readUnsignedShort(data, offset + 260);
            int numCols = readUnsignedShort(data, offset + 258);
            int namesLen = readUnsignedShort(data, offset + 268);
            int labelsLen = readUnsignedShort(data, offset + 274);
            int commentsLen = readUnsignedShort(data, offset + 284);
            int ncols = readUnsignedShort(data, offset + 282);

            logger.debug("Form info: cols={}, screens={}, names_len={}, labels_len={}, comments_len={}",
                numCols, screens, namesLen, labelsLen, commentsLen);

            if (numCols <= 0 || numCols > 4096) {
                logger.warn("Invalid column count: {}", numCols);
                return;
            }

            // Parse column definitions (pre-8.0 format: 17 bytes per column)
            int colDefsStart = offset + 288 + screens;
            int colDefSize = 17;
            int colDefsEnd = colDefsStart + numCols * colDefSize;

            if (colDefsEnd + namesLen > data.length) {
                logger.warn("Column data extends beyond file");
                return;
            }

            // Parse column names
            int namesOffset = colDefsEnd;
            List<String> colNames = parseColumnNames(data, namesOffset, namesLen);

            // Make sure we have enough names
            numCols = Math.min(numCols, colNames.size());

            // Parse enum/set labels
            int labelsOffset = namesOffset + namesLen;
            List<List<String>> enumLabels = parseColumnLabels(data, labelsOffset, labelsLen);

            // Parse column comments
            int commentsOffset = labelsOffset + labelsLen;
            byte[] commentsData = new byte[0];
            if (commentsLen > 0 && commentsOffset >= 0 && commentsOffset + commentsLen <= data.length) {
                commentsData = Arrays.copyOfRange(data, commentsOffset, commentsOffset + commentsLen);
            }
            int commentPos = 0;

            // Calculate NULL bitmap size for this column set
            int nbNullBits = ncols + 1;  // one extra bit
            int nullBytesLen = (nbNullBits + 7) / 8;
            byte[] nullFlags = new byte[0];
            if (defaultRecord.length >= nullBytesLen) {
                nullFlags = Arrays.copyOfRange(defaultRecord, 0, nullBytesLen);
            }
            int[] nullBitPos = {optionalColumnFlag ? 0 : 1};

            for (int i = 0; i < numCols; i++) {
                int defOff = colDefsStart + i * colDefSize;

                if (defOff + colDefSize > data.length) {
                    break;
                }

                FrmColumn column = new FrmColumn();
                column.position = i + 1;
                column.tableCharsetId = table.tableCharsetId;

                // Parse column definition (17 bytes)
                column.length = readUnsignedShort(data, defOff + 3);  // offset 3-4
                int valueOffset = readUnsignedMedium(data, defOff + 5) - 1;
                column.recordOffset = valueOffset;
                int flags = readUnsignedShort(data, defOff + 8);
                column.flags = flags;
                int uniregType = data[defOff + 10] & 0xFF;
                column.timestampAttribute = uniregType;
                int charsetHigh = data[defOff + 11] & 0xFF;
                int intervalNumber = data[defOff + 12] & 0xFF;
                column.type = data[defOff + 13] & 0xFF;
                int charsetLow = data[defOff + 14] & 0xFF;
                int commentLength = readUnsignedShort(data, defOff + 15);

                // Combine charset bytes
                column.charsetId = (charsetHigh << 8) | charsetLow;

                // Parse flags
                column.parseFlags();
                column.nullable = (flags & 0x8000) != 0;
                column.autoIncrement = (uniregType == 15);

                // Set column name
                column.name = colNames.get(i);

                // Handle enum/set
                if (intervalNumber > 0 && intervalNumber <= enumLabels.size()) {
                    column.enumValues.addAll(enumLabels.get(intervalNumber - 1));
                }

                // Handle column comment
                if (commentLength > 0 && commentPos + commentLength <= commentsData.length) {
                    column.comment = new String(commentsData, commentPos, commentLength, StandardCharsets.UTF_8);
                    commentPos += commentLength;
                } else if (commentLength > 0) {
                    commentPos = Math.min(commentsData.length, commentPos + commentLength);
                }

                column.defaultValue = decodeColumnValue(defaultRecord, valueOffset, column, nullFlags, nullBitPos);

                // Parse precision/scale for decimal
                if (column.type == FrmConstants.FieldType.DECIMAL || column.type == FrmConstants.FieldType.NEW_DECIMAL) {
                    column.scale = (flags >> 8) & 0x1F;
                    column.precision = column.length;
                    if (column.scale > 0) {
                        column.precision--;  // decimal point
                    }
                    if (column.precision > 0) {
                        column.precision--;  // sign
                    }
                }

                table.columns.add(column);
            }

            logger.debug("Parsed {} columns with names", table.columns.size());

        } catch (Exception e) {
            logger.warn("Error parsing form info: {}", e.getMessage());
        }
    }

    /**
     * Decode a column's default value from the default record.
     */
    private static String decodeColumnValue(byte[] data, int valueOffset, FrmColumn column,
                                            byte[] nullFlags, int[] nullBitPos) {
        if (data.length == 0 || valueOffset < 0 || valueOffset >= data.length) {
            return null;
        }
        if (column.autoIncrement) {
            return null;
        }
        if ((column.flags & FrmConstants.FieldFlag.NO_DEFAULT) != 0) {
            return null;
        }
        if ((column.flags & 0x8000) != 0 && nullFlags.length > 0) {
            int bitPos = nullBitPos[0];
            int byteIndex = bitPos / 8;
            int bitIndex = bitPos % 8;
            nullBitPos[0]++;
            if (byteIndex >= 0 && byteIndex < nullFlags.length
                && ((nullFlags[byteIndex] & 0xFF) & (1 << bitIndex)) != 0) {
                if (!isBlobType(column.type)) {
                    return "NULL";
                }
            }
        }
        if (isBlobType(column.type) || column.timestampAttribute == 18) {
            return null;
        }

        ByteReader reader = new ByteReader(data, valueOffset);
        FrmCharset charset = column.getCharset();

        // Bit 0 of the flags marks a signed numeric column
        switch (column.type) {
            case FrmConstants.FieldType.DECIMAL: {
                byte[] raw = reader.readBytes(column.length);
                return doubleQuote(new String(raw, StandardCharsets.US_ASCII));
            }
            case FrmConstants.FieldType.TINY: {
                long value = (column.flags & FrmConstants.FieldFlag.SIGNED) != 0
                    ? reader.readSignedByte()
                    : reader.readUnsignedByte();
                return doubleQuote(String.valueOf(value));
            }
            case FrmConstants.FieldType.SHORT: {
                long value = (column.flags & FrmConstants.FieldFlag.SIGNED) != 0
                    ? reader.readSignedShort()
                    : reader.readUnsignedShort();
                return doubleQuote(String.valueOf(value));
            }
            case FrmConstants.FieldType.LONG: {
                long value = (column.flags & FrmConstants.FieldFlag.SIGNED) != 0
                    ? reader.readInt32()
                    : reader.readUnsignedInt32();
                return doubleQuote(String.valueOf(value));
            }
            case FrmConstants.FieldType.LONGLONG: {
                long value = (column.flags & FrmConstants.FieldFlag.SIGNED) != 0
                    ? reader.readLong()
                    : reader.readInt64();
                return doubleQuote((column.flags & FrmConstants.FieldFlag.SIGNED) != 0 ? String.valueOf(value) : Long.toUnsignedString(value));
            }
            case FrmConstants.FieldType.INT24: {
                long value = (column.flags & FrmConstants.FieldFlag.SIGNED) != 0
                    ? reader.readSignedMedium()
                    : reader.readUnsignedMedium();
                return doubleQuote(String.valueOf(value));
            }
            case FrmConstants.FieldType.FLOAT:
                return formatFloatValue(reader.readFloat(), (column.flags >> 8) & 0x1F);
            case FrmConstants.FieldType.DOUBLE:
                return formatDoubleValue(reader.readDouble(), (column.flags >> 8) & 0x1F);
            case FrmConstants.FieldType.ENUM: {
                int enumSize = column.enumValues.size();
                int index = (enumSize < 256) ? reader.readUnsignedByte() - 1 : reader.readUnsignedShort() - 1;
                if (index < 0 || index >= enumSize) {
                    return "''";
                }
                return doubleQuote(column.enumValues.get(index));
            }
            case FrmConstants.FieldType.SET: {
                int enumSize = column.enumValues.size();
                long value;
                int byteLen = (enumSize + 7) / 8;
                if (byteLen > 4) {
                    byteLen = 8;
                }
                switch (byteLen) {
                    case 1:
                        value = reader.readUnsignedByte();
                        break;
                    case 2:
                        value = reader.readUnsignedShort();
                        break;
                    case 3:
                        value = reader.readUnsignedMedium();
                        break;
                    case 4:
                        value = reader.readUnsignedInt32();
                        break;
                    case 8:
                        value = reader.readInt64();
                        break;
                    default:
                        value = 0L;
                        break;
                }
                List<String> members = new ArrayList<>();
                for (int i = 0; i < enumSize; i++) {
                    if ((value & (1L << i)) != 0L) {
                        members.add(column.enumValues.get(i));
                    }
                }
                return doubleQuote(String.join(",", members));
            }
            case FrmConstants.FieldType.VARCHAR:
                return decodeVarString(reader.readBytes(column.length < 256 ? reader.readUnsignedByte() : reader.readUnsignedShort()), charset);
            case FrmConstants.FieldType.VAR_STRING:
                return decodeCharString(reader.readBytes(column.length), charset);
            case FrmConstants.FieldType.STRING:
                return decodeCharString(reader.readBytes(column.length), charset);
            default:
                return null;
        }
    }

    private static boolean isBlobType(int type) {
        return type == FrmConstants.FieldType.TINY_BLOB
            || type == FrmConstants.FieldType.BLOB
            || type == FrmConstants.FieldType.MEDIUM_BLOB
            || type == FrmConstants.FieldType.LONG_BLOB;
    }

    private static String doubleQuote(String value) {
        return "'" + value + "'";
    }

    private static String formatFloatValue(float value, int decimals) {
        if (decimals >= 0x1F) {
            return doubleQuote(new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString());
        }
        return doubleQuote(new BigDecimal(value).setScale(decimals, RoundingMode.HALF_EVEN).toPlainString());
    }

    private static String formatDoubleValue(double value, int decimals) {
        if (decimals >= 0x1F) {
            return doubleQuote(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
        }
        return doubleQuote(new BigDecimal(value).setScale(decimals, RoundingMode.HALF_EVEN).toPlainString());
    }

    private static String decodeVarString(byte[] value, FrmCharset charset) {
        if (charset.isBinary()) {
            return doubleQuote(new String(value, StandardCharsets.US_ASCII).replace("\u0000", "\\0").stripTrailing());
        }
        return doubleQuote(SqlEscaper.escapeSqlString(new String(value, CharsetMapper.toCharset(charset.name))));
    }

    private static String decodeCharString(byte[] value, FrmCharset charset) {
        if (charset.isBinary()) {
            return doubleQuote(new String(value, StandardCharsets.US_ASCII).replace("\u0000", "\\0").stripTrailing());
        }
        return doubleQuote(SqlEscaper.escapeSqlString(new String(value, CharsetMapper.toCharset(charset.name)).stripTrailing()));
    }

    static final class CharsetMapper {
        static Charset toCharset(String mysqlCharsetName) {
            if (mysqlCharsetName == null) {
                return StandardCharsets.UTF_8;
            }
            return switch (mysqlCharsetName) {
                case "utf8", "utf8mb4" -> StandardCharsets.UTF_8;
                case "ascii" -> StandardCharsets.US_ASCII;
                case "latin1" -> StandardCharsets.ISO_8859_1;
                case "gbk" -> Charset.forName("GBK");
                case "gb18030" -> Charset.forName("GB18030");
                default -> StandardCharsets.UTF_8;
            };
        }
    }

    static final class ByteReader {
        private final byte[] data;
        private int position;

        ByteReader(byte[] data, int offset) {
            this.data = data;
            this.position = Math.max(0, offset);
        }

        int readUnsignedByte() {
            if (position + 1 > data.length) {
                return 0;
            }
            return data[position++] & 0xFF;
        }

        int readSignedByte() {
            if (position + 1 > data.length) {
                return 0;
            }
            return data[position++];
        }

        int readUnsignedShort() {
            if (position + 2 > data.length) {
                return 0;
            }
            int value = (data[position] & 0xFF) | ((data[position + 1] & 0xFF) << 8);
            position += 2;
            return value;
        }

        int readSignedShort() {
            return (short) readUnsignedShort();
        }

        long readUnsignedMedium() {
            if (position + 3 > data.length) {
                return 0;
            }
            long value = (data[position] & 0xFFL)
                | ((data[position + 1] & 0xFFL) << 8)
                | ((data[position + 2] & 0xFFL) << 16);
            position += 3;
            return value;
        }

        int readSignedMedium() {
            long value = readUnsignedMedium();
            if ((value & 0x800000L) != 0L) {
                value |= 0xFF000000L;
            }
            return (int) value;
        }

        long readUnsignedInt32() {
            if (position + 4 > data.length) {
                return 0;
            }
            long value = (data[position] & 0xFFL)
                | ((data[position + 1] & 0xFFL) << 8)
                | ((data[position + 2] & 0xFFL) << 16)
                | ((data[position + 3] & 0xFFL) << 24);
            position += 4;
            return value;
        }

        int readInt32() {
            return (int) readUnsignedInt32();
        }

        long readInt64() {
            if (position + 8 > data.length) {
                return 0;
            }
            long value = ByteBuffer.wrap(data, position, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            position += 8;
            return value;
        }

        long readLong() {
            return readInt64();
        }

        float readFloat() {
            if (position + 4 > data.length) {
                return 0f;
            }
            float value = ByteBuffer.wrap(data, position, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            position += 4;
            return value;
        }

        double readDouble() {
            if (position + 8 > data.length) {
                return 0d;
            }
            double value = ByteBuffer.wrap(data, position, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            position += 8;
            return value;
        }

        byte[] readBytes(int length) {
            if (length <= 0) {
                return new byte[0];
            }
            int readLength = Math.min(data.length, position + length);
            byte[] result = Arrays.copyOfRange(data, position, readLength);
            position = readLength;
            return result;
        }
    }

    /**
     * Parse column names from the names section.
     */
    private static List<String> parseColumnNames(byte[] data, int offset, int length) {
        List<String> names = new ArrayList<>();
        if (length <= 2 || offset + length > data.length) {
            return names;
        }

        try {
            // Names are separated by \xFF and end with \x00
            ByteArrayOutputStream current = new ByteArrayOutputStream();
            int end = Math.min(offset + length, data.length);

            for (int i = offset; i < end; i++) {
                int b = data[i] & 0xFF;
                if (b == 0xFF) {
                    if (current.size() > 0) {
                        names.add(current.toString(StandardCharsets.UTF_8));
                        current.reset();
                    }
                } else if (b == 0x00) {
                    // End of name list
                    if (current.size() > 0) {
                        names.add(current.toString(StandardCharsets.UTF_8));
                    }
                    break;
                } else {
                    current.write(b);
                }
            }
            // Handle last name without terminator
            if (current.size() > 0) {
                names.add(current.toString(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.debug("Error parsing column names: {}", e.getMessage());
        }

        return names;
    }

    /**
     * Parse column labels (for enums/sets).
     */
    private static List<List<String>> parseColumnLabels(byte[] data, int offset, int length) {
        List<List<String>> labels = new ArrayList<>();
        if (length <= 1 || offset + length > data.length) {
            return labels;
        }

        try {
            int pos = offset;
            int end = offset + length;

            while (pos < end) {
                // Find \x00 terminator
                int labelStart = pos;
                while (pos < end && data[pos] != 0x00) pos++;
                if (pos > labelStart) {
                    // Parse labels for this column
                    List<String> colLabels = new ArrayList<>();
                    ByteArrayOutputStream current = new ByteArrayOutputStream();
                    for (int i = labelStart; i < pos; i++) {
                        int b = data[i] & 0xFF;
                        if (b == 0xFF) {
                            if (current.size() > 0) {
                                colLabels.add(current.toString(StandardCharsets.UTF_8));
                                current.reset();
                            }
                        } else {
                            current.write(b);
                        }
                    }
                    if (current.size() > 0) {
                        colLabels.add(current.toString(StandardCharsets.UTF_8));
                    }
                    if (!colLabels.isEmpty()) {
                        labels.add(colLabels);
                    }
                }
                pos++; // Skip \x00
            }
        } catch (Exception e) {
            logger.debug("Error parsing column labels: {}", e.getMessage());
        }

        return labels;
    }

    /**
     * Parse the key info section.
     */
    private static void parseKeyInfo(byte[] data, int offset, int length, FrmTable table) {
        if (offset + length > data.length) {
            logger.warn("Key info section extends beyond file");
            return;
        }

        try {
            int pos = offset;

            // Read key count
            int nrKey = data[pos] & 0xFF;
            int nrKeyPart;
            if (nrKey < 128) {
                nrKeyPart = data[pos + 1] & 0xFF;
                pos += 4;
            } else {
                nrKey = (nrKey & 127) | ((data[pos + 1] & 0xFF) << 7);
                nrKeyPart = readUnsignedShort(data, pos + 2);
                pos += 4;
            }

            // Extra key info length
            int extraKeyLength = readUnsignedShort(data, pos);
            pos += 2;

            logger.debug("Key info: {} keys, {} parts, {} extra bytes", nrKey, nrKeyPart, extraKeyLength);

            if (nrKey == 0 || nrKey > 64) {
                return;
            }

            // Calculate key names offset
            int keyNamesOffset = pos + nrKey * 8 +
                                 nrKeyPart * 9;

            // Ensure extra_key_length is valid
            int remainingBytes = length - (keyNamesOffset - offset);
            if (extraKeyLength == 0 && remainingBytes > 0) {
                extraKeyLength = remainingBytes;
            }

            byte[] extraKeyInfo = new byte[0];
            if (extraKeyLength > 0 && keyNamesOffset >= 0 && keyNamesOffset + extraKeyLength <= data.length) {
                extraKeyInfo = Arrays.copyOfRange(data, keyNamesOffset, keyNamesOffset + extraKeyLength);
            }

            // Parse key names
            List<String> keyNames = new ArrayList<>();
            ByteReader extraReader = null;

            if (extraKeyInfo.length > 0) {
                // Names are separated by \xFF, terminated by \x00
                int nullPos = -1;
                for (int i = 0; i < extraKeyInfo.length; i++) {
                    if (extraKeyInfo[i] == 0) {
                        nullPos = i;
                        break;
                    }
                }

                byte[] namesPart;
                byte[] extraPart;
                if (nullPos >= 0) {
                    namesPart = Arrays.copyOfRange(extraKeyInfo, 0, nullPos);
                    extraPart = nullPos + 1 < extraKeyInfo.length
                        ? Arrays.copyOfRange(extraKeyInfo, nullPos + 1, extraKeyInfo.length) : new byte[0];
                } else {
                    namesPart = extraKeyInfo;
                    extraPart = new byte[0];
                }

                // Parse names
                int namePos = 0;
                for (int i = 0; i <= namesPart.length; i++) {
                    if (i == namesPart.length || (namesPart[i] & 0xFF) == 0xFF) {
                        if (i > namePos) {
                            String name = new String(namesPart, namePos, i - namePos, StandardCharsets.UTF_8);
                            keyNames.add(name);
                        }
                        namePos = i + 1;
                    }
                }

                extraReader = extraPart.length > 0 ? new ByteReader(extraPart, 0) : null;
            }

            logger.debug("Found {} key names: {}", keyNames.size(), keyNames);

            // Parse key entries (8 bytes each)
            for (int keyIdx = 0; keyIdx < nrKey && keyIdx < keyNames.size(); keyIdx++) {
                if (pos + 8 > data.length) break;

                // Key info entry (8 bytes)
                int flags = readUnsignedShort(data, pos) ^ 0x1;  // Flip bit 0
                int keyLength = readUnsignedShort(data, pos + 2);
                int keyParts = data[pos + 4] & 0xFF;
                int algorithm = data[pos + 5] & 0xFF;
                int blockSize = readUnsignedShort(data, pos + 6);
                pos += 8;

                FrmIndex index = new FrmIndex();
                index.flags = flags;
                index.keyBlockSize = blockSize;
                index.keyParts = keyParts;
                index.algorithm = algorithm;
                index.parseFlags();
                index.name = keyNames.get(keyIdx);
                index.isPrimary = "PRIMARY".equalsIgnoreCase(index.name);

                // Handle index comment if present
                if ((flags & 0x1000) != 0 && extraReader != null) {
                    int commentLen = extraReader.readUnsignedShort();
                    if (commentLen > 0) {
                        byte[] commentBytes = extraReader.readBytes(commentLen);
                        index.comment = new String(commentBytes, StandardCharsets.UTF_8);
                    }
                }

                // Parse key parts (9 bytes each)
                for (int part = 0; part < keyParts; part++) {
                    if (pos + 9 > data.length) break;

                    int rawFieldNumber = readUnsignedShort(data, pos);
                    int fieldNumber = (rawFieldNumber & 0x3FFF) - 1;
                    pos += 2;

                    int keyPartFlag = readUnsignedShort(data, pos) - 1;
                    pos += 2;

                    // Skip one byte
                    pos++;

                    int rawLength = readUnsignedShort(data, pos);
                    pos += 2;

                    int prefixLength = readUnsignedShort(data, pos);
                    pos += 2;

                    if (fieldNumber >= 0 && fieldNumber < table.columns.size()) {
                        FrmIndex.FrmIndexColumn idxCol = new FrmIndex.FrmIndexColumn();
                        idxCol.columnIndex = fieldNumber;
                        idxCol.reserved = keyPartFlag;
                        idxCol.rawLength = rawLength;
                        idxCol.prefixLength = prefixLength;
                        index.columns.add(idxCol);
                    }
                }

                table.indexes.add(index);
            }

        } catch (Exception e) {
            logger.warn("Error parsing key info: {}", e.getMessage());
        }
    }

    /**
     * Link index column references to column names.
     */
    private static void linkIndexColumns(FrmTable table) {
        for (FrmIndex index : table.indexes) {
            for (FrmIndex.FrmIndexColumn idxCol : index.columns) {
                if (idxCol.columnIndex >= 0 && idxCol.columnIndex < table.columns.size()) {
                    idxCol.columnName = table.columns.get(idxCol.columnIndex).name;
                }
            }
        }
    }

    // ---- Helper methods ----

    private static int readUnsignedShort(byte[] data, int offset) {
        if (offset + 2 > data.length) return 0;
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static int readUnsignedMedium(byte[] data, int offset) {
        if (offset + 3 > data.length) return 0;
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) |
               ((data[offset + 2] & 0xFF) << 16);
    }

    private static int readInt32(byte[] data, int offset) {
        if (offset + 4 > data.length) return 0;
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) |
               ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    private static long readUnsignedInt32(byte[] data, int offset) {
        return readInt32(data, offset) & 0xFFFFFFFFL;
    }

    private static String rowFormatName(int code) {
        return switch (code) {
            case 1 -> "FIXED";
            case 2 -> "DYNAMIC";
            case 3 -> "COMPRESSED";
            case 4 -> "REDUNDANT";
            case 5 -> "COMPACT";
            default -> "DEFAULT";
        };
    }
}
