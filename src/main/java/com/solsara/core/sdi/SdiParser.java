package com.solsara.core.sdi;

import com.solsara.core.page.Page;
import com.solsara.core.page.PageMapSource;
import com.solsara.core.page.PageSource;
import com.solsara.log.AppLogger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;

/**
 * Parser for MySQL SDI (Serialized Dictionary Information) stored in .ibd
 * tablespaces.
 * <p>
 * The compressed SDI payload is extracted from each page by scanning for a
 * zlib header ({@code 0x78 ..}) and calling {@link InflaterInputStream} from
 * that offset. Decompressed bytes are parsed as JSON.
 * <p>
 * Two page-selection strategies are supported:
 * <ol>
 *   <li><b>Chain traversal</b> ({@link #parseSdiChain}) – follows next-page
 *       pointers starting from the caller-supplied {@code startPage}. Stops on
 *       cycle, non-SDI page, or end-of-chain ({@code 0} or {@code 0xFFFFFFFF}).</li>
 *   <li><b>Full scan</b> ({@link #parseAllSdiPages}) – iterates every page
 *       in the tablespace and collects SDI pages regardless of chain structure.</li>
 * </ol>
 */
public final class SdiParser {

    private static final Logger log = AppLogger.get(SdiParser.class);

    /**
     * One mapper is shared by every call. It is never reconfigured, and only readTree is used.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SdiParser() {}

    // ── Public entry points ──────────────────────────────────────────────────

    /**
     * Parse SDI directly from file bytes. Accepts two common representations:
     * <ul>
     *   <li>JSON array of {"dd_object": {...}} entries (common SDI JSON dump).</li>
     *   <li>A .ibd page blob; searches all pages for zlib-compressed SDI JSON.</li>
     * </ul>
     *
     * @param fileBytes  the complete contents of the file
     * @return a parsed {@link Sdi}
     * @throws IllegalArgumentException if no SDI data can be found
     */
    public static Sdi parseFromFileBytes(byte[] fileBytes) {
        // First: check if the file is a JSON array of dd_object entries.
        try {
            JsonNode root = MAPPER.readTree(fileBytes);
            if (root != null && root.isArray() && root.size() > 0) {
                List<SdiTable> list = new ArrayList<>();
                for (JsonNode arrElem : root) {
                    // ibd2sdi puts each record's JSON under "object"
                    JsonNode dd = (arrElem.has("object") ? arrElem.get("object") : arrElem).get("dd_object");
                    if (dd != null && !dd.isNull()) {
                        list.add(new SdiTable(parseDdObject(dd)));
                    }
                }
                if (!list.isEmpty()) {
                    return new Sdi(list);
                }
            }
        } catch (Exception ignored) {
            // not a JSON array — continue to page parsing
        }

        // Fallback: search page blob for SDI.
        return parseFromPageBytes(fileBytes);
    }

    /**
     * Read and parse SDI from the single page at {@code pageIndex}.
     *
     * @param source    the tablespace to read the page from
     * @param pageIndex page index of the SDI page to read
     * @return a parsed {@link Sdi}
     * @throws IOException              if the page cannot be read
     * @throws IllegalArgumentException if the page contains no SDI data
     */
    public static Sdi parseSingleSdiPage(PageSource source, int pageIndex) throws IOException {
        // A read error propagates, and a non-SDI page is not rejected before parsing.
        byte[] pageData = source.readPage(pageIndex);
        return parseFromPageBytes(pageData);
    }

    /**
     * Read the SDI page chain starting at {@code startPage} and return all
     * parsed tables from all SDI pages in the chain.
     *
     * @param source    the tablespace to read pages from
     * @param startPage first page of the SDI chain
     * @return a parsed {@link Sdi} containing every table found
     * @throws IOException              if any page cannot be read, a page in
     *                                  the chain is not an SDI page, a cycle
     *                                  is detected in the SDI chain, or no SDI
     *                                  data is found
     * @throws IllegalArgumentException if {@code startPage < 0}
     */
    public static Sdi parseSdiChain(PageSource source, int startPage) throws IOException {
        log.debug("Parsing SDI chain starting at page {}", startPage);
        if (startPage < 0) {
            throw new IllegalArgumentException("invalid start SDI page: " + startPage);
        }

        Set<Integer> seenPages = new HashSet<>();
        // This set is shared by every page in the chain, so a record repeated on several pages
        // yields one table.
        Set<String>  seenSha1s  = new HashSet<>();
        List<SdiTable> tables = new ArrayList<>();

        int pageNum = startPage;

        while (true) {
            // A page number is recorded before its page is read, so revisiting any page ends the
            // loop with an error rather than looping forever.
            if (!seenPages.add(pageNum)) {
                log.error("SDI page chain loop detected at page {}", pageNum);
                throw new IOException("SDI page chain loop detected at page " + pageNum);
            }

            byte[] pageData = source.readPage(pageNum);
            Page page = new Page(pageData, pageNum);
            if (!page.isSdi()) {
                log.debug("Page {} is not SDI page (type={})", pageNum, page.type());
                throw new IOException(
                        "page " + pageNum + " is not SDI page (type=" + page.type() + ")");
            }

            log.debug("Found SDI at page {}", pageNum);
            tables.addAll(extractTablesFromPage(pageData, seenSha1s));

            long next = page.nextPage();
            // Both 0 and 0xFFFFFFFF end the chain. The L suffix makes the constant 4294967295
            // rather than int -1.
            if (next == 0 || next == 0xFFFFFFFFL) {
                break;
            }
            pageNum = (int) next;
        }

        // A well-formed chain whose pages hold no dd_object JSON still fails here.
        if (tables.isEmpty()) {
            log.warn("No SDI found in tablespace");
            throw new IOException(
                    "no SDI data found in SDI page chain starting at " + startPage);
        }

        log.info("SDI parsed: {} tables found", tables.size());
        return new Sdi(tables);
    }

    /**
     * Scan every page in the tablespace and parse SDI from any SDI page found.
     *
     * @param source the tablespace to scan
     * @return a parsed {@link Sdi} containing every table found
     * @throws IOException if no SDI data can be found anywhere in the file
     */
    public static Sdi parseAllSdiPages(PageSource source) throws IOException {
        Set<String> seenSha1s = new HashSet<>();
        List<SdiTable> tables = new ArrayList<>();

        // Use pages() for PageMapSource to iterate only the pages it holds;
        // fall back to readPage() for other sources.
        if (source instanceof PageMapSource pm) {
            // Only pages held by the map are visited, and each is checked for SDI type.
            for (Page page : pm.pages()) {
                if (!page.isSdi()) continue;
                tables.addAll(extractTablesFromPage(page.data(), seenSha1s));
            }
        } else {
            int pageCount = source.pageCount();
            for (int i = 0; i < pageCount; i++) {
                byte[] pageData;
                try {
                    // Unlike the chain walk, a read error skips only this page, so one bad page
                    // does not abort the scan.
                    pageData = source.readPage(i);
                } catch (IOException e) {
                    continue; // unreadable page, skip
                }
                Page page = new Page(pageData, i);
                if (!page.isSdi()) continue;
                tables.addAll(extractTablesFromPage(pageData, seenSha1s));
            }
        }

        if (tables.isEmpty()) {
            throw new IOException("no SDI data found by scanning all pages");
        }
        return new Sdi(tables);
    }

    /**
     * Parse SDI from a single in-memory page byte array.
     * <p>
     * Scans for a zlib header ({@code 0x78 XX}) and tries to decompress from
     * each position. Every decompression that yields a JSON object with a
     * {@code dd_object} key contributes a table.
     *
     * @param pageData the raw page bytes
     * @return a parsed {@link Sdi}
     * @throws IllegalArgumentException if no SDI JSON can be found
     */
    public static Sdi parseFromPageBytes(byte[] pageData) {
        // A fresh set collapses duplicates within this page only.
        List<SdiTable> tables = extractTablesFromPage(pageData, new HashSet<>());
        if (tables.isEmpty()) {
            throw new IllegalArgumentException("no SDI data found");
        }
        return new Sdi(tables);
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    /**
     * Scan {@code pageData} for zlib-compressed SDI JSON chunks and return all
     * successfully parsed tables, de-duplicating by SHA-1 of decompressed data.
     * <p>
     * A candidate offset is any position {@code i} where
     * {@code (pageData[i] & 0xFF) == 0x78} and the next byte is one of the
     * common zlib FLG values. Decompression is attempted from that offset
     * using {@link InflaterInputStream}. If it succeeds and the result is a
     * JSON object with a {@code dd_object} field, the table is included.
     *
     * @param pageData   the raw page bytes to scan
     * @param seenSha1s  set of SHA-1 hashes already processed (for
     *                   de-duplication across pages in a chain); modified
     *                   in-place
     * @return list of newly found tables (may be empty)
     */
    private static List<SdiTable> extractTablesFromPage(byte[] pageData, Set<String> seenSha1s) {
        List<SdiTable> tables = new ArrayList<>();

        // The bound keeps i + 1 inside the array. A header in the last two bytes could carry no
        // deflate data, so it is never tried.
        for (int i = 0; i < pageData.length - 2; i++) {
            if (!isLikelyZlibHeader(pageData[i], pageData[i + 1])) {
                continue;
            }

            byte[] sdiJsonRaw;
            try {
                // Every candidate offset is inflated independently to the end of its stream. Bytes
                // after the stream are ignored, and a truncated stream throws, which is caught.
                sdiJsonRaw = tryInflateFrom(pageData, i);
            } catch (Exception e) {
                continue;
            }

            if (sdiJsonRaw == null || sdiJsonRaw.length == 0) {
                continue;
            }

            // The hash is taken before JSON parsing so a repeated payload skips the parse.
            String sha1Hex = sha1Hex(sdiJsonRaw);
            if (seenSha1s.contains(sha1Hex)) {
                continue;
            }

            JsonNode root;
            try {
                root = MAPPER.readTree(sdiJsonRaw);
            } catch (Exception e) {
                continue;
            }

            if (root != null && root.has("dd_object")) {
                // A hash is recorded only for a payload that held dd_object. Other JSON stays
                // unrecorded and is parsed again if it reappears.
                seenSha1s.add(sha1Hex);
                tables.add(new SdiTable(parseDdObject(root.get("dd_object"))));
            }
        }

        return tables;
    }

    /**
     * Try to decompress data starting at {@code offset} in {@code source}
     * using {@link InflaterInputStream}.
     *
     * @throws IOException if the data is not valid zlib
     */
    private static byte[] tryInflateFrom(byte[] source, int offset) throws IOException {
        try (InflaterInputStream iis = new InflaterInputStream(
                new ByteArrayInputStream(source, offset, source.length - offset))) {
            return iis.readAllBytes();
        }
    }

    /**
     * Returns {@code true} if the two bytes look like the start of a zlib
     * stream (RFC 1950): CMF byte = {@code 0x78} (deflate, 32 KB window),
     * FLG byte ∈ {@code 0x01, 0x5E, 0x9C, 0xDA}.
     */
    private static boolean isLikelyZlibHeader(byte cmf, byte flevel) {
        if ((cmf & 0xFF) != 0x78) return false;
        int fl = flevel & 0xFF;
        // Each accepted FLG byte makes the 16-bit header a multiple of 31, as zlib requires, and
        // none sets a preset dictionary. For example, 0x789C is 30876, which is 31 × 996. The four
        // values cover FLEVEL 0 to 3.
        return fl == 0x01 || fl == 0x5E || fl == 0x9C || fl == 0xDA;
    }

    /**
     * Compute the lower-case hex-encoded SHA-1 digest of {@code data}.
     * Falls back to the hex of {@link Arrays#hashCode(byte[])} if SHA-1 fails.
     */
    private static String sha1Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(data);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // For a negative byte, %02x prints its unsigned value, so -1 becomes "ff". A
                // 20-byte digest gives 40 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // This fallback gives at most 8 hex digits, so it never equals a SHA-1 key.
            return Integer.toHexString(Arrays.hashCode(data));
        }
    }

    // ── JSON → domain object mapping ─────────────────────────────────────────

    private static DdObject parseDdObject(JsonNode dd) {
        String  name               = text(dd, "name");
        int     mysqlVersionId     = integer(dd, "mysql_version_id");
        String  schemaRef          = text(dd, "schema_ref");
        String  tablespaceRef      = text(dd, "tablespace_ref");
        String  engine             = text(dd, "engine");
        String  rowFormat          = text(dd, "row_format");
        int     collationId        = integer(dd, "collation_id");
        String  sePrivateData      = text(dd, "se_private_data");
        String  options            = text(dd, "options");
        String  comment            = text(dd, "comment");

        List<DdColumn> columns = new ArrayList<>();
        JsonNode colsArr = dd.get("columns");
        if (colsArr != null && colsArr.isArray()) {
            for (JsonNode c : colsArr) {
                columns.add(parseDdColumn(c));
            }
        }

        List<DdIndex> indexes = new ArrayList<>();
        JsonNode idxArr = dd.get("indexes");
        if (idxArr != null && idxArr.isArray()) {
            for (JsonNode idx : idxArr) {
                indexes.add(parseDdIndex(idx));
            }
        }

        List<DdForeignKey> foreignKeys = new ArrayList<>();
        JsonNode fkArr = dd.get("foreign_keys");
        if (fkArr != null && fkArr.isArray()) {
            for (JsonNode fk : fkArr) {
                foreignKeys.add(parseDdForeignKey(fk));
            }
        }

        List<DdCheckConstraint> checkConstraints = new ArrayList<>();
        JsonNode ckArr = dd.get("check_constraints");
        if (ckArr != null && ckArr.isArray()) {
            for (JsonNode ck : ckArr) {
                checkConstraints.add(parseDdCheckConstraint(ck));
            }
        }

        String partitionDdl = buildPartitionDdl(dd, engine);

        return new DdObject(name, mysqlVersionId, schemaRef, tablespaceRef,
                engine, rowFormat, collationId, sePrivateData, options, comment,
                columns, indexes, foreignKeys, checkConstraints, partitionDdl);
    }

    private static DdColumn parseDdColumn(JsonNode c) {
        String  name               = text(c, "name");
        int     type               = integer(c, "type");
        boolean isNullable         = bool(c, "is_nullable");
        boolean isZerofill         = bool(c, "is_zerofill");
        boolean isUnsigned         = bool(c, "is_unsigned");
        boolean isAutoIncrement    = bool(c, "is_auto_increment");
        boolean isVirtual          = bool(c, "is_virtual");
        int     hidden             = integer(c, "hidden");
        int     ordinalPosition    = integer(c, "ordinal_position");
        int     charLength         = integer(c, "char_length");
        int     numericPrecision   = integer(c, "numeric_precision");
        int     numericScale       = integer(c, "numeric_scale");
        int     datetimePrecision  = integer(c, "datetime_precision");
        int     collationId        = integer(c, "collation_id");
        boolean hasNoDefault       = bool(c, "has_no_default");
        String  defaultValue       = text(c, "default_value");
        String  defaultValueUtf8   = text(c, "default_value_utf8");
        // Either flag alone marks the default as NULL.
        boolean defaultValueNull   = bool(c, "default_value_null")
                || bool(c, "default_value_utf8_null");
        // A blank value counts as absent, so the next key in the list is tried.
        String  defaultOption      = firstText(c, "default_option", "default_value_option");
        String  updateOption       = firstText(c, "update_option", "on_update_option");
        String  generationExpression = text(c, "generation_expression");
        String  generationExpressionUtf8 = firstText(c,
                "generation_expression_utf8", "generation_expression_utf8mb4");
        String  comment            = text(c, "comment");
        // When the srs_id key is absent, srs_id_null defaults to true.
        int     srsId              = integer(c, "srs_id");
        boolean srsIdNull          = boolOrDefault(c, "srs_id_null", !c.has("srs_id"));
        String  columnKey          = text(c, "column_key");
        String  columnTypeUtf8     = text(c, "column_type_utf8");

        String  sePrivateData      = text(c, "se_private_data");

        List<DdElement> elements = new ArrayList<>();
        JsonNode elemArr = c.get("elements");
        if (elemArr != null && elemArr.isArray()) {
            for (JsonNode e : elemArr) {
                String raw = text(e, "name");
                if (raw != null && !raw.isBlank()) {
                    // Blank element names are dropped, so element positions can shift.
                    elements.add(new DdElement(decodeBase64(raw)));
                }
            }
        }

        return new DdColumn(name, type, isNullable, isZerofill, isUnsigned,
                isAutoIncrement, isVirtual, hidden, ordinalPosition, charLength,
                numericPrecision, numericScale, datetimePrecision, collationId,
                hasNoDefault, defaultValue, defaultValueUtf8, defaultValueNull,
                defaultOption, updateOption, generationExpression, generationExpressionUtf8, comment, srsId, srsIdNull, sePrivateData, columnKey, columnTypeUtf8, elements);
    }

    private static DdIndex parseDdIndex(JsonNode idx) {
        String  name     = text(idx, "name");
        boolean hidden   = bool(idx, "hidden");
        // When is_visible is missing, visibility is the inverse of hidden.
        boolean visible  = boolOrDefault(idx, "is_visible", !hidden);
        int     type     = integer(idx, "type");
        String  comment  = text(idx, "comment");
        String  algorithm  = firstText(idx, "algorithm", "index_algorithm", "algorithm_name");
        String  parserName = firstText(idx, "parser_name", "parser", "with_parser");
        // "root" is read from the semicolon-separated "key=value" se_private_data string
        String  sePrivate  = text(idx, "se_private_data");
        int     root       = parseIntFromPrivateData(sePrivate, "root");

        List<DdIndexElement> elements = new ArrayList<>();
        JsonNode elemArr = idx.get("elements");
        if (elemArr != null && elemArr.isArray()) {
            for (JsonNode e : elemArr) {
                int    columnOpx = integer(e, "column_opx");
                long   length    = longVal(e, "length");
                boolean isHidden = bool(e, "hidden");
                int    order     = integer(e, "order");
                String expr      = firstText(e, "expression_utf8", "expression_utf8mb4", "expression");

                elements.add(new DdIndexElement(columnOpx, length, isHidden, order, expr));
            }
        }

        return new DdIndex(name, hidden, visible, type, root, comment,
                algorithm, parserName, elements);
    }

    private static DdForeignKey parseDdForeignKey(JsonNode fk) {

        String  name             = text(fk, "name");
        String  refSchemaName    = firstText(fk, "referenced_table_schema_name",
                "referenced_schema_name", "referenced_schema");
        String  refTableName    = firstText(fk, "referenced_table_name", "referenced_table");
        String  onUpdate         = text(fk, "update_rule");
        String  onDelete         = text(fk, "delete_rule");

        List<DdForeignKeyElement> elements = new ArrayList<>();
        JsonNode elemArr = fk.get("elements");
        if (elemArr != null && elemArr.isArray()) {
            for (JsonNode e : elemArr) {
                int columnOpx = integer(e, "column_opx");
                String referencedColumnName = firstText(e,
                        "referenced_column_name", "referenced_column");
                elements.add(new DdForeignKeyElement(columnOpx, referencedColumnName));
            }
        }

        return new DdForeignKey(name, refSchemaName, refTableName, onUpdate, onDelete, elements);
    }

    private static DdCheckConstraint parseDdCheckConstraint(JsonNode ck) {
        return new DdCheckConstraint(
                text(ck, "name"),
                firstText(ck, "check_clause_utf8", "check_clause",
                        "expression_utf8", "expression"),
                boolOrDefault(ck, "is_enforced", true));
    }

    private static String buildPartitionDdl(JsonNode dd, String engine) {
        String partitionType = partitionTypeName(dd.get("partition_type"));
        // An empty string means the table is unpartitioned, so callers append nothing.
        if (partitionType.isBlank()) {
            return "";
        }

        String partitionExpr = firstText(dd, "partition_expression_utf8", "partition_expression");
        String subpartitionType = subpartitionTypeName(dd.get("subpartition_type"));
        String subpartitionExpr = firstText(dd, "subpartition_expression_utf8", "subpartition_expression");
        JsonNode partitions = dd.get("partitions");
        // The size of the partitions array takes precedence over partition_count.
        int partitionCount = (partitions != null && partitions.isArray())
                ? partitions.size() : integer(dd, "partition_count");

        StringBuilder ddl = new StringBuilder();
        ddl.append("/*!50100 PARTITION BY ").append(partitionType);
        if (partitionExpr != null && !partitionExpr.isBlank()) {
            ddl.append(" (").append(partitionExpr).append(")");
        }

        if (!subpartitionType.isBlank()) {
            ddl.append("\nSUBPARTITION BY ").append(subpartitionType);
            if (subpartitionExpr != null && !subpartitionExpr.isBlank()) {
                ddl.append(" (").append(subpartitionExpr).append(")");
            }
            // The subpartition count is taken from the first partition only.
            int subCount = firstSubpartitionCount(partitions);
            if (subCount > 0) {
                ddl.append("\nSUBPARTITIONS ").append(subCount);
            }
        }

        if (partitions == null || !partitions.isArray() || partitions.isEmpty()) {
            if (partitionCount > 0 && ("HASH".equals(partitionType)
                    || "KEY".equals(partitionType)
                    || "LINEAR HASH".equals(partitionType)
                    || "LINEAR KEY".equals(partitionType))) {
                ddl.append("\nPARTITIONS ").append(partitionCount);
            }
            ddl.append(" */");
            return ddl.toString();
        }

        if ("HASH".equals(partitionType) || "KEY".equals(partitionType)
                || "LINEAR HASH".equals(partitionType)
                || "LINEAR KEY".equals(partitionType)) {
            ddl.append("\nPARTITIONS ").append(partitions.size()).append(" */");
            return ddl.toString();
        }

        // RANGE and RANGE COLUMNS use LESS THAN. Every other type, including unrecognised text,
        // uses IN.
        String valuesKeyword = partitionType.startsWith("RANGE") ? "LESS THAN" : "IN";
        ddl.append("\n(");
        for (int i = 0; i < partitions.size(); i++) {
            JsonNode p = partitions.get(i);
            if (i > 0) {
                ddl.append(",");
            }
            ddl.append("\n  PARTITION ")
                    .append(textOrDefault(p, "name", "p" + i))
                    .append(" VALUES ")
                    .append(valuesKeyword)
                    .append(" ")
                    .append(formatPartitionValues(p, partitionType));
            String partEngine = firstText(p, "engine");
            // A blank per-partition engine inherits the table engine. If both are blank, the
            // ENGINE clause is omitted.
            if (partEngine == null || partEngine.isBlank()) {
                partEngine = engine;
            }
            if (partEngine != null && !partEngine.isBlank()) {
                ddl.append(" ENGINE = ").append(partEngine);
            }
        }
        ddl.append("\n) */");
        return ddl.toString();
    }

    private static String partitionTypeName(JsonNode node) {
        if (node == null || node.isNull()) {
            return "";
        }
        if (node.isTextual()) {
            // Text is normalised before matching, so "linear_key_55" becomes "LINEAR KEY".
            // Unlisted text passes through unchanged.
            String text = node.asText().trim().replace('_', ' ').toUpperCase();
            return switch (text) {
                // These values map to "", which callers treat as no partitioning.
                case "NONE", "NO", "AUTO", "AUTO LINEAR" -> "";
                case "KEY 51", "KEY 55" -> "KEY";
                case "LINEAR KEY 51", "LINEAR KEY 55" -> "LINEAR KEY";
                case "RANGE COLUMNS" -> "RANGE COLUMNS";
                case "LIST COLUMNS" -> "LIST COLUMNS";
                default -> text;
            };
        }
        return switch (node.asInt()) {
            case 1 -> "HASH";
            case 2, 3 -> "KEY";
            case 4 -> "LINEAR HASH";
            case 5, 6 -> "LINEAR KEY";
            case 7 -> "RANGE";
            case 8 -> "LIST";
            case 9 -> "RANGE COLUMNS";
            case 10 -> "LIST COLUMNS";
            // An unknown numeric code also means no partitioning.
            default -> "";
        };
    }

    private static String subpartitionTypeName(JsonNode node) {
        String type = partitionTypeName(node);
        // A RANGE or LIST subpartition type is dropped, which leaves only the HASH and KEY
        // families.
        return type.startsWith("RANGE") || type.startsWith("LIST") ? "" : type;
    }

    private static int firstSubpartitionCount(JsonNode partitions) {
        if (partitions == null || !partitions.isArray() || partitions.isEmpty()) {
            return 0;
        }
        JsonNode subpartitions = partitions.get(0).get("subpartitions");
        return subpartitions != null && subpartitions.isArray()
                ? subpartitions.size() : 0;
    }

    private static String formatPartitionValues(JsonNode partition, String partitionType) {
        // A non-blank description takes precedence over the values array.
        String description = firstText(partition, "description_utf8", "description");
        if (description != null && !description.isBlank()) {
            return formatPartitionValueText(description, partitionType);
        }

        JsonNode values = partition.get("values");
        if (values == null || !values.isArray() || values.isEmpty()) {
            // With no values, RANGE gets MAXVALUE and LIST gets an empty list.
            return partitionType.startsWith("RANGE") ? "MAXVALUE" : "()";
        }

        List<String> exprs = new ArrayList<>();
        boolean hasMaxValue = false;
        for (JsonNode value : values) {
            // A single max_value entry turns a RANGE partition into MAXVALUE, whatever the other
            // entries hold.
            hasMaxValue |= bool(value, "max_value");
            String expr = firstText(value, "value_utf8", "value");
            if (expr != null && !expr.isBlank()) {
                exprs.add(expr);
            }
        }
        if (hasMaxValue && partitionType.startsWith("RANGE")) {
            return "MAXVALUE";
        }
        if (!exprs.isEmpty()) {
            // For example, values "10" and "20" give "(10, 20)".
            return "(" + String.join(", ", exprs) + ")";
        }
        return partitionType.startsWith("RANGE") ? "MAXVALUE" : "()";
    }

    private static String formatPartitionValueText(String description, String partitionType) {
        String value = description.trim();
        // The bare MAXVALUE form applies to RANGE only, and matching ignores case.
        if (partitionType.startsWith("RANGE") && "MAXVALUE".equalsIgnoreCase(value)) {
            return "MAXVALUE";
        }
        // For RANGE, "(1,2)" is kept as is. Anything else is wrapped, so "100" becomes "(100)".
        if (partitionType.startsWith("RANGE") && value.startsWith("(") && value.endsWith(")")) {
            return value;
        }
        return "(" + value + ")";
    }

    /**
     * Parse a value out of the MySQL {@code se_private_data} string format:
     * {@code "key1=val1;key2=val2;"}.
     */
    private static int parseIntFromPrivateData(String sePrivateData, String key) {
        // A return of 0 covers a missing string, a missing key and an unparseable value alike.
        if (sePrivateData == null || sePrivateData.isBlank()) return 0;
        for (String part : sePrivateData.split(";")) {
            String[] kv = part.split("=", 2);
            // The key must match exactly with no trimming, but the value is trimmed. For example,
            // "root=4;space_id=7" gives 4.
            if (kv.length == 2 && kv[0].equals(key)) {
                try {
                    return Integer.parseInt(kv[1].trim());
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static String decodeBase64(String value) {
        try {
            byte[] decoded = Base64.getDecoder().decode(value);
            // Bytes are decoded with the platform default charset. Text that is not valid Base64
            // is kept as is.
            return new String(decoded);
        } catch (Exception e) {
            return value;
        }
    }

    // ── Primitive JSON helpers ────────────────────────────────────────────────

    private static String text(JsonNode node, String field) {
        JsonNode f = node.get(field);
        if (f == null || f.isNull()) return null;
        if (f.isTextual()) return f.asText();
        // Numbers and booleans are returned as their text. Objects and arrays come back as
        // serialised JSON.
        if (f.isNumber() || f.isBoolean()) return f.asText();
        return f.toString();
    }

    private static String firstText(JsonNode node, String... fields) {
        for (String field : fields) {
            String value = text(node, field);
            if (value != null && !value.isBlank()) return value;
        }
        return null;
    }

    private static String textOrDefault(JsonNode node, String field, String defaultValue) {
        String value = text(node, field);
        return value == null || value.isBlank() ? defaultValue : value;
    }

    private static int integer(JsonNode node, String field) {
        JsonNode f = node.get(field);
        if (f == null || f.isNull()) return 0;
        if (f.isInt() || f.isLong()) return f.asInt();
        // Fractions are truncated, so 1.9 gives 1.
        if (f.isNumber()) return f.numberValue().intValue();
        if (f.isTextual()) {
            // Unparseable text gives 0, the same as a missing field.
            try { return Integer.parseInt(f.asText()); } catch (NumberFormatException ex) { return 0; }
        }
        return 0;
    }

    private static long longVal(JsonNode node, String field) {
        JsonNode f = node.get(field);
        if (f == null || f.isNull()) return 0L;
        if (f.isLong() || f.isInt()) return f.asLong();
        if (f.isNumber()) return f.numberValue().longValue();
        if (f.isTextual()) {
            try { return Long.parseLong(f.asText()); } catch (NumberFormatException ex) { return 0L; }
        }
        return 0L;
    }

    private static boolean bool(JsonNode node, String field) {
        JsonNode f = node.get(field);
        if (f == null || f.isNull()) return false;
        if (f.isBoolean()) return f.asBoolean();
        if (f.isNumber()) return f.asInt() != 0;
        // Only "true", in any case, gives true. "1" or "yes" as text give false here, unlike in
        // boolOrDefault.
        if (f.isTextual()) return Boolean.parseBoolean(f.asText());
        return false;
    }

    private static boolean boolOrDefault(JsonNode node, String field, boolean defaultValue) {
        JsonNode f = node.get(field);
        if (f == null || f.isNull()) return defaultValue;
        if (f.isBoolean()) return f.asBoolean();
        if (f.isNumber()) return f.asInt() != 0;
        if (f.isTextual()) {
            String value = f.asText();
            if ("1".equals(value)) return true;
            if ("0".equals(value)) return false;
            if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) return true;
            if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) return false;
        }
        // Unrecognised text, arrays and objects all yield the default.
        return defaultValue;
    }
}
