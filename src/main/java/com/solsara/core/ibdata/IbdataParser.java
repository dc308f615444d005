/*
 * Rebuilds a catalogue of tables, columns, indexes, index fields, foreign keys and foreign-key
 * columns from the dictionary pages of an ibdata1 file. parse opens the file through PageReader
 * and groups index pages by their index id. It then reads the pages for ids 1 to 4, followed by
 * the run-time ids found for the two foreign-key tables, in a fixed order, because each stage
 * filters on what earlier stages stored. Each page is first decoded as a chain of non-compact
 * records. If that yields nothing, the table, column, index and field stages fall back to scanning
 * raw bytes for names and nearby integers. All results live in instance maps that every parse call
 * clears first, and the list getters return copies or filtered, sorted views of them.
 */
package com.solsara.core.ibdata;

import com.solsara.core.page.Page;
import com.solsara.core.page.PageConstants;
import com.solsara.core.page.PageReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of one parse only; calling parse again on the same instance discards the
 * previous file's results, because every map is cleared first.
 */
public class IbdataParser {
    private static final Logger LOG = LoggerFactory.getLogger(IbdataParser.class);

    /**
     * Active tables keyed by normalized "schema/table" name; insertion order is kept, so getTables
     * and listTableNames report tables in the order they were first met. A name already present is
     * never overwritten.
     */
    private final Map<String, SysTable> tablesByName = new LinkedHashMap<>();
    /**
     * The same active tables keyed by table id, filled together with tablesByName; findTable
     * consults this map before droppedTablesById.
     */
    private final Map<Integer, SysTable> tablesById = new HashMap<>();
    /**
     * Tables whose SYS_TABLES record carries the delete mark, which only arrive when
     * includeDeleted lets such records through; the first record seen for an id wins.
     */
    private final Map<Integer, SysTable> droppedTablesById = new LinkedHashMap<>();
    /**
     * Columns per table id; each list holds at most one column per name, and in the record path
     * also at most one per position.
     */
    private final Map<Integer, List<SysColumn>> columnsByTableId = new HashMap<>();
    private final Map<Integer, List<SysIndex>> indexesByTableId = new HashMap<>();
    /**
     * Index fields keyed by index id, kept unsorted until getFields sorts them by position.
     */
    private final Map<Integer, List<SysField>> fieldsByIndexId = new HashMap<>();
    /**
     * Foreign keys keyed by the normalized referencing table name (forName), not by constraint id.
     */
    private final Map<String, List<SysForeign>> foreignKeysByName = new HashMap<>();
    /**
     * Foreign-key column mappings keyed by the constraint id string that matches SysForeign.id.
     */
    private final Map<String, List<SysForeignCol>> foreignColsById = new HashMap<>();
    /**
     * Table ids of SYS_FOREIGN and SYS_FOREIGN_COLS as read from their SYS_TABLES rows; zero until
     * found, and used only to look up their ID_IND index id.
     */
    private int sysForeignTableId;
    private int sysForeignColsTableId;

    /**
     * Schema prefixes that normalizeName searches for inside a scanned name to cut off leading
     * junk; order matters because the first match returns.
     */
    private static final String[] SYSTEM_SCHEMAS = {"mysql", "db1", "db_fsl", "test", "sys", "information_schema"};

    // ---- Record types ----

    public record SysTable(String schema, String table, String fullName, int id, int nCols, int spaceId, boolean deleted) {
        /**
         * Six-argument form used by the byte-scan fallback, which has no delete flag and so always
         * records an active table.
         */
        public SysTable(String schema, String table, String fullName, int id, int nCols, int spaceId) {
            this(schema, table, fullName, id, nCols, spaceId, false);
        }
        /**
         * Aliases for the record components schema and table.
         */
        public String schemaName() { return schema; }
        public String tableName() { return table; }
    }

    /**
     * One SYS_COLUMNS row. The record path keeps pos from the row, while the scan path replaces it
     * with the column's order of discovery.
     */
    public record SysColumn(int tableId, int pos, String name, int mtype, int prtype, int len) {
    }

    /**
     * The record path fills spaceId and pageNo from the row; the scan path stores the table id in
     * spaceId.
     */
    public record SysIndex(int tableId, int id, String name, int nFields, int type, int spaceId, int pageNo) {
    }

    public record SysField(int indexId, int pos, String colName) {
    }

    /**
     * nCols and type are unpacked from one combined value; deleted mirrors the source record's
     * delete mark.
     */
    public record SysForeign(String id, String forName, String refName, int nCols, int type, boolean deleted) {
    }

    public record SysForeignCol(String id, int pos, String forColName, String refColName, boolean deleted) {
    }

    // ---- Main parse ----

    public void parse(Path ibdata1Path) throws IOException {
        // Defaults to 16384-byte pages and excludes delete-marked records.
        parse(ibdata1Path, 16384);
    }

    public void parse(Path ibdata1Path, int pageSize) throws IOException {
        parse(ibdata1Path, pageSize, false);
    }

    /**
     * With includeDeleted set, delete-marked records are collected both from the record chain and
     * from a page scan for unlinked records. Dropped tables then go to droppedTablesById instead
     * of the active maps.
     */
    public void parse(Path ibdata1Path, int pageSize, boolean includeDeleted) throws IOException {
        LOG.info("Parsing ibdata1: {}", ibdata1Path);
        // Clearing first stops results of an earlier call from mixing in. It also resets the two
        // foreign-key table ids, so idIndexId falls back to its defaults when they are not found
        // again.
        clearCaches();

        try (PageReader reader = PageReader.open(ibdata1Path, pageSize)) {
            // Maps each index id to the page numbers carrying it, in file order; the stages below
            // pick their lists by the fixed ids 1 to 4 for the first four dictionary tables.
            Map<Integer, List<Integer>> sysPages = findSystemPages(reader);
            LOG.debug("System table pages found: {}", sysPages);

            // Parse SYS_TABLES
            List<Integer> tablesPages = sysPages.get(1);
            // A missing id leaves this stage's maps empty, and the later stages still run.
            if (tablesPages != null) {
                for (int pageNo : tablesPages) {
                    byte[] pageData = reader.readPage(pageNo);
                    parseSysTables(pageData, includeDeleted);
                }
            }
            LOG.info("Parsed {} active table(s) and {} dropped table(s) from SYS_TABLES", tablesByName.size(), droppedTablesById.size());

            // Parse SYS_COLUMNS
            List<Integer> colsPages = sysPages.get(2);
            if (colsPages != null) {
                for (int pageNo : colsPages) {
                    byte[] pageData = reader.readPage(pageNo);
                    parseSysColumns(pageData, includeDeleted);
                }
            }
            // Totals are computed for logging only.
            int totalCols = columnsByTableId.values().stream().mapToInt(List::size).sum();
            LOG.info("Parsed {} columns from SYS_COLUMNS", totalCols);

            // Parse SYS_INDEXES
            List<Integer> sysIndexesPages = sysPages.get(3);
            if (sysIndexesPages != null) {
                for (int pageNo : sysIndexesPages) {
                    byte[] pageData = reader.readPage(pageNo);
                    parseSysIndexes(pageData, includeDeleted);
                }
            }
            int totalIndexes = indexesByTableId.values().stream().mapToInt(List::size).sum();
            LOG.info("Parsed {} indexes from SYS_INDEXES", totalIndexes);

            // Parse SYS_FIELDS
            List<Integer> sysFieldsPages = sysPages.get(4);
            if (sysFieldsPages != null) {
                // These sets are built only after SYS_COLUMNS and SYS_INDEXES are complete, and
                // act as filters in parseSysFields; an empty set disables its filter.
                Set<String> knownColNames = new HashSet<>();
                for (List<SysColumn> cols : columnsByTableId.values()) {
                    for (SysColumn c : cols) knownColNames.add(c.name());
                }
                Set<Integer> knownIndexIds = new HashSet<>();
                for (List<SysIndex> idxs : indexesByTableId.values()) {
                    for (SysIndex idx : idxs) knownIndexIds.add(idx.id());
                }
                for (int pageNo : sysFieldsPages) {
                    byte[] pageData = reader.readPage(pageNo);
                    parseSysFields(pageData, knownColNames, knownIndexIds, includeDeleted);
                }
            }
            int totalFields = fieldsByIndexId.values().stream().mapToInt(List::size).sum();
            LOG.info("Parsed {} index fields from SYS_FIELDS", totalFields);

            // Parse SYS_FOREIGN
            List<Integer> sysForeignPages = sysPages.get(idIndexId(sysForeignTableId, 5));
            if (sysForeignPages != null) {
                for (int pageNo : sysForeignPages) {
                    byte[] pageData = reader.readPage(pageNo);
                    parseSysForeigns(pageData, includeDeleted);
                }
            }
            int totalForeigns = foreignKeysByName.values().stream().mapToInt(List::size).sum();
            LOG.info("Parsed {} foreign keys from SYS_FOREIGN", totalForeigns);

            // Parse SYS_FOREIGN_COLS
            List<Integer> sysForeignColsPages = sysPages.get(idIndexId(sysForeignColsTableId, 6));
            if (sysForeignColsPages != null) {
                // Constraint ids of every parsed foreign key, including delete-marked ones when
                // includeDeleted was set; an empty set lets every id through.
                Set<String> knownForeignIds = foreignKeysByName.values().stream()
                    .flatMap(List::stream)
                    .map(SysForeign::id)
                    .collect(java.util.stream.Collectors.toSet());
                for (int pageNo : sysForeignColsPages) {
                    byte[] pageData = reader.readPage(pageNo);
                    parseSysForeignCols(pageData, knownForeignIds, includeDeleted);
                }
            }
            int totalForeignCols = foreignColsById.values().stream().mapToInt(List::size).sum();
            LOG.info("Parsed {} foreign key column mappings from SYS_FOREIGN_COLS", totalForeignCols);
        }
    }

    private void clearCaches() {
        tablesByName.clear();
        tablesById.clear();
        droppedTablesById.clear();
        columnsByTableId.clear();
        indexesByTableId.clear();
        fieldsByIndexId.clear();
        foreignKeysByName.clear();
        foreignColsById.clear();
        sysForeignTableId = 0;
        sysForeignColsTableId = 0;
    }

    /** SYS_FOREIGN and SYS_FOREIGN_COLS get their index ids at run time: take the ID_IND id from SYS_INDEXES. */
    private int idIndexId(int tableId, int fallback) {
        // With tableId zero or an unparsed table no list exists and the fallback is returned; if a
        // table has several ID_IND entries, the first one wins.
        for (SysIndex idx : indexesByTableId.getOrDefault(tableId, List.of())) {
            if ("ID_IND".equals(idx.name())) return idx.id();
        }
        return fallback;
    }

    /**
     * Deduplicates by constraint id within one forName. A repeated id is dropped unless the stored
     * entry is delete-marked and the new one is not, in which case the live one replaces it, so a
     * live key wins over a dropped copy whatever the page order.
     */
    private void addForeignKey(SysForeign foreign) {
        if (foreign == null) return;
        foreignKeysByName.computeIfAbsent(foreign.forName(), k -> new ArrayList<>());
        List<SysForeign> list = foreignKeysByName.get(foreign.forName());

        for (int i = 0; i < list.size(); i++) {
            SysForeign existing = list.get(i);
            if (!existing.id().equals(foreign.id())) {
                continue;
            }
            if (existing.deleted() && !foreign.deleted()) {
                list.set(i, foreign);
            }
            return;
        }

        list.add(foreign);
    }

    /**
     * Delete-marked tables go only to droppedTablesById and never shadow an active table. Among
     * active tables the first full name wins and only its id is mapped, so a later active record
     * with the same name but another id is not reachable by id.
     */
    private void addTable(SysTable table) {
        if (table == null) return;
        if (table.deleted()) {
            droppedTablesById.putIfAbsent(table.id(), table);
            return;
        }
        if (!tablesByName.containsKey(table.fullName())) {
            tablesByName.put(table.fullName(), table);
            tablesById.put(table.id(), table);
        }
    }

    /**
     * Prefers the active table for an id and falls back to the dropped map, letting columns of
     * dropped tables attach when includeDeleted is set.
     */
    private SysTable findTable(int tableId) {
        SysTable active = tablesById.get(tableId);
        if (active != null) return active;
        return droppedTablesById.get(tableId);
    }

    // ---- Find system table pages ----

    private Map<Integer, List<Integer>> findSystemPages(PageReader reader) throws IOException {
        Map<Integer, List<Integer>> result = new HashMap<>();
        int pageCount = reader.pageCount();

        for (int i = 0; i < pageCount; i++) {
            byte[] data = reader.readPage(i);
            Page page = new Page(data, i);

            int type = page.type();
            if (type == PageConstants.PAGE_TYPE_INDEX || type == 17) {
                long indexId = page.indexId();
                if (indexId >= 1) {
                    result.computeIfAbsent((int) indexId, k -> new ArrayList<>()).add(i);
                }
            }
        }
        return result;
    }

    // ---- Parse SYS_TABLES ----

    private void parseSysTables(byte[] data, boolean includeDeleted) {
        // Two paths: decoded records when readRecords yields any, otherwise a byte scan for
        // "schema/table" strings. In the record path field 0 is the name, field 3 the table id,
        // field 4 the column-count word and field 9 the space id.
        List<RawRecord> records = readRecords(data, includeDeleted);
        if (!records.isEmpty()) {
            for (RawRecord rec : records) {
                if (rec.fields().size() < 10) continue;

                String name = decodeTrimmed(rec.valueAt(0));
                // The two foreign-key tables are caught before the slash filter below, which would
                // skip them because their names contain no slash.
                if ("SYS_FOREIGN".equals(name)) sysForeignTableId = (int) readLong(rec.valueAt(3));
                if ("SYS_FOREIGN_COLS".equals(name)) sysForeignColsTableId = (int) readLong(rec.valueAt(3));
                if (name == null || !name.contains("/")) continue;

                String normalizedName = normalizeName(name);
                String[] parts = normalizedName.split("/");
                // Names must split into exactly two non-empty parts, and the table part must not
                // start with SYS_; e.g. "shop/orders" passes, while "shop/SYS_X" and "a/b/c" do
                // not.
                if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty() || parts[1].startsWith("SYS_")) continue;

                long tableId = readLong(rec.valueAt(3));
                // Only the low 10 bits count as the column number; e.g. a stored 0x80000005 gives
                // nCols 5.
                int nCols = (int) readLong(rec.valueAt(4)) & 0x3FF;
                int spaceId = (int) readLong(rec.valueAt(9));
                // Ids outside 1..Integer.MAX_VALUE and zero column counts are rejected before the
                // id is narrowed to int.
                if (tableId <= 0 || tableId > Integer.MAX_VALUE || nCols <= 0) continue;

                addTable(new SysTable(parts[0], parts[1], normalizedName, (int) tableId, nCols, spaceId, rec.deleted()));
            }
            return;
        }

        // When the record path found nothing and the page does hold delete-marked records, the
        // scan is skipped unless deleted records were requested, so it cannot pick up dropped rows
        // as active ones.
        if (!includeDeleted && hasDeletedRecords(data)) {
            return;
        }

        // The scan starts at byte 100 and stops 60 bytes before the end, leaving room for the
        // lookahead after a name.
        for (int i = 100; i < data.length - 60; i++) {
            if (data[i] != '/') continue;

            // Expands left and right over letters, digits and underscore around the slash; start
            // ends one past the first non-word byte.
            int start = i - 1;
            while (start > 0 && isWordByte(data[start])) start--;
            start++;

            int end = i + 1;
            while (end < data.length && isWordByte(data[end])) end++;
            // Tokens of 5 bytes or fewer, or of 80 or more, are skipped, and i jumps to end so the
            // same run is not rescanned.
            if (end - start <= 5 || end - start >= 80) {
                i = end;
                continue;
            }

            String name = new String(data, start, end - start, StandardCharsets.UTF_8);
            if (!name.contains("/")) continue;

            String normalizedName = normalizeName(name);
            String[] parts = normalizedName.split("/");
            if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty() || parts[1].startsWith("SYS_")) continue;

            // The first guess reads the table id and column count as single unsigned bytes at 20
            // and 24 bytes past the name's end.
            int possibleTableId = 0;
            int nCols = 0;
            int afterName = end;
            if (afterName + 25 < data.length) {
                possibleTableId = data[afterName + 20] & 0xFF;
                nCols = data[afterName + 24] & 0xFF;
            }
            // If that guess is zero or over 100, bytes 15 to 29 past the name are searched for
            // four zero bytes, then a byte in 1..99, then 0x80. That byte becomes the id, and the
            // byte four positions further on becomes the column count.
            if (possibleTableId == 0 || possibleTableId > 100) {
                for (int j = afterName + 15; j < afterName + 30 && j + 9 < data.length; j++) {
                    if (data[j] == 0 && data[j + 1] == 0 && data[j + 2] == 0 && data[j + 3] == 0
                            && (data[j + 4] & 0xFF) > 0 && (data[j + 4] & 0xFF) < 100
                            && (data[j + 5] & 0xFF) == 0x80) {
                        possibleTableId = data[j + 4] & 0xFF;
                        nCols = data[j + 8] & 0xFF;
                        break;
                    }
                }
            }
            // Scan results never replace a table that is already named, and the guessed id also
            // fills spaceId through the six-argument constructor.
            if (possibleTableId > 0 && nCols > 0 && !tablesByName.containsKey(normalizedName)) {
                addTable(new SysTable(parts[0], parts[1], normalizedName, possibleTableId, nCols, possibleTableId));
            }
            i = end;
        }
    }

    // ---- Parse SYS_COLUMNS ----

    private void parseSysColumns(byte[] data, boolean includeDeleted) {
        // Record path: field 0 is the table id, 1 the position, 4 the name, 5 mtype, 6 prtype and
        // 7 the length. A row is kept only if its table is already known, so SYS_TABLES must be
        // parsed first.
        List<RawRecord> records = readRecords(data, includeDeleted);
        if (!records.isEmpty()) {
            int colLogCount = 0;
            for (RawRecord rec : records) {
                if (rec.fields().size() < 9) continue;

                long tableId = readLong(rec.valueAt(0));
                long pos = readLong(rec.valueAt(1));
                String name = decodeTrimmed(rec.valueAt(4));
                if (tableId <= 0 || tableId > Integer.MAX_VALUE
                        || pos < 0 || pos > Integer.MAX_VALUE
                        || name == null || name.isBlank() || isSystemName(name)) {
                    continue;
                }

                int tid = (int) tableId;
                int colPos = (int) pos;
                SysTable table = findTable(tid);
                // Positions up to nCols + 3 are allowed; e.g. a table with nCols 5 accepts pos 0
                // to 8.
                if (table == null || colPos < 0 || colPos >= table.nCols() + 4) continue;

                int mtype = (int) readLong(rec.valueAt(5));
                int prtype = (int) readLong(rec.valueAt(6));
                int len = (int) readLong(rec.valueAt(7));
                // mtype must lie in 1..14 and len in 0..99999; other rows are skipped.
                if (mtype < 1 || mtype > 14 || len < 0 || len >= 100000) continue;

                List<SysColumn> cols = columnsByTableId.computeIfAbsent(tid, k -> new ArrayList<>());
                // A row repeating a position or a name already stored for the same table is
                // skipped, so the first record seen wins.
                if (cols.stream().anyMatch(col -> col.pos() == colPos || col.name().equals(name))) continue;

                // Only the first three accepted columns per page are logged.
                if (colLogCount < 3) {
                    LOG.debug("SYS_COLUMNS record: tableId={}, pos={}, name={}, mtype={}, len={}", tid, colPos, name, mtype, len);
                    colLogCount++;
                }
                cols.add(new SysColumn(tid, colPos, name, mtype, prtype, len));
            }
            return;
        }

        if (!includeDeleted && hasDeletedRecords(data)) {
            return;
        }

        // Scan path: looks for identifiers of 2 to 64 bytes, reads the table id and position from
        // bytes just before the name, and reads mtype, prtype and len as big-endian ints right
        // after it.
        int colLogCount = 0;
        for (int i = 100; i < data.length - 40; i++) {
            if (!isIdentStartByte(data[i]) || i + 1 >= data.length || !isNameByte(data[i + 1])) continue;

            int start = i;
            int end = i;
            while (end < data.length && isNameByte(data[end])) end++;

            int nameLen = end - start;
            if (nameLen < 2 || nameLen > 64) continue;
            String name = new String(data, start, nameLen, StandardCharsets.UTF_8);
            if (isSystemName(name)) continue;

            int tableId = 0;
            int pos = 0;
            if (start >= 12) {
                // pos is the big-endian int in the four bytes before the name, and the table id is
                // the single byte five before it. When that byte is 0 or over 100, the byte twelve
                // before is tried, then a backward search over 15 bytes for a byte in 1..99 with
                // two zero bytes before it.
                pos = readInt(data, start - 4);
                tableId = data[start - 5] & 0xFF;
                if (tableId == 0 || tableId > 100) {
                    tableId = data[start - 12] & 0xFF;
                }
                if (tableId == 0 || tableId > 100) {
                    for (int tablePos = start - 5; tablePos > start - 20 && tablePos >= 4; tablePos--) {
                        int candidate = data[tablePos] & 0xFF;
                        if (candidate > 0 && candidate < 100 && data[tablePos - 1] == 0 && data[tablePos - 2] == 0) {
                            tableId = candidate;
                            break;
                        }
                    }
                }
            }

            // No table is ever stored with id 0, so a name whose table id could not be found is
            // always dropped here.
            SysTable table = findTable(tableId);
            if (table == null || pos < 0 || pos >= table.nCols() + 4) {
                continue;
            }

            int afterName = end;
            // Twelve bytes after the name are needed for the three ints.
            if (afterName + 12 >= data.length) {
                i = end;
                continue;
            }

            int mtype = readInt(data, afterName);
            int prtype = readInt(data, afterName + 4);
            int len = readInt(data, afterName + 8);
            if (mtype < 1 || mtype > 14 || len < 0 || len >= 100000) {
                i = end;
                continue;
            }

            List<SysColumn> cols = columnsByTableId.computeIfAbsent(tableId, k -> new ArrayList<>());
            if (cols.stream().anyMatch(col -> col.name().equals(name))) {
                i = end;
                continue;
            }

            if (colLogCount < 3) {
                StringBuilder hex = new StringBuilder();
                // Hex dump of the 16 bytes before the name, logged so the guessed layout can be
                // checked.
                for (int j = start - 16; j < start && j >= 0; j++) hex.append(String.format("%02X ", data[j] & 0xFF));
                LOG.debug("Column '{}': bytes before=[{}], tableId={}, pos={}", name, hex.toString().trim(), tableId, pos);
                colLogCount++;
            }
            // The scan stores the column's discovery order as its position; the pos read above
            // served only for the range check.
            cols.add(new SysColumn(tableId, cols.size(), name, mtype, prtype, len));
            i = end;
        }
    }

    // ---- Parse SYS_INDEXES ----

    private void parseSysIndexes(byte[] data, boolean includeDeleted) {
        // Record path: field 0 is the table id, 1 the index id, 4 the name, 5 the field count, 6
        // the type, 7 the space id and 8 the root page number. Indexes are not checked against
        // known tables, and duplicates are detected by index id per table.
        List<RawRecord> records = readRecords(data, includeDeleted);
        if (!records.isEmpty()) {
            for (RawRecord rec : records) {
                if (rec.fields().size() < 9) continue;

                long tableId = readLong(rec.valueAt(0));
                long id = readLong(rec.valueAt(1));
                String name = decodeTrimmed(rec.valueAt(4));
                if (tableId <= 0 || tableId > Integer.MAX_VALUE
                        || id <= 0 || id > Integer.MAX_VALUE
                        || name == null || name.isBlank()) {
                    continue;
                }

                int tid = (int) tableId;
                int idxId = (int) id;
                int nFields = (int) readLong(rec.valueAt(5));
                int type = (int) readLong(rec.valueAt(6));
                int spaceId = (int) readLong(rec.valueAt(7));
                int pageNo = (int) readLong(rec.valueAt(8));
                // nFields must lie in 0..100 and pageNo in 0..1000000, otherwise the row is
                // ignored.
                if (nFields < 0 || nFields > 100 || pageNo < 0 || pageNo > 1000000) continue;

                List<SysIndex> idxs = indexesByTableId.computeIfAbsent(tid, k -> new ArrayList<>());
                if (idxs.stream().anyMatch(idx -> idx.id() == idxId)) continue;

                idxs.add(new SysIndex(tid, idxId, name, nFields, type, spaceId, pageNo));
            }
            return;
        }

        if (!includeDeleted && hasDeletedRecords(data)) {
            return;
        }

        for (int i = 100; i < data.length - 40; i++) {
            // The scan only finds names beginning with PRIMARY or GEN_CLUST_INDEX, extended over
            // any following name bytes; other index names are not recovered from raw bytes.
            if (!matchesAt(data, i, "PRIMARY") && !matchesAt(data, i, "GEN_CLUST_INDEX")) continue;

            int nameStart = i;
            int nameEnd = i;
            while (nameEnd < data.length && isNameByte(data[nameEnd])) nameEnd++;
            String name = new String(data, nameStart, nameEnd - nameStart, StandardCharsets.UTF_8);

            int id = 0;
            // The index id is the first byte in 1..199 within 19 bytes before the name that has
            // two zero bytes before it. Names too close to the page start leave it at 0, which the
            // check below rejects.
            if (nameStart >= 16) {
                for (int j = nameStart - 1; j > nameStart - 20 && j >= 4; j--) {
                    int candidate = data[j] & 0xFF;
                    if (candidate > 0 && candidate < 200 && data[j - 1] == 0 && data[j - 2] == 0) {
                        id = candidate;
                        break;
                    }
                }
            }
            int afterName = nameEnd;
            if (afterName + 16 >= data.length) {
                i = nameEnd;
                continue;
            }
            // Four big-endian ints follow the name: field count, type, table id and page number,
            // in that order.
            int nFields = readInt(data, afterName);
            int type = readInt(data, afterName + 4);
            int tableId = readInt(data, afterName + 8);
            int pageNo = readInt(data, afterName + 12);

            // Here nFields must be below 100 and pageNo below 1000000.
            if (id <= 0 || nFields < 0 || nFields >= 100 || pageNo < 0 || pageNo >= 1000000) {
                i = nameEnd;
                continue;
            }

            List<SysIndex> idxs = indexesByTableId.computeIfAbsent(tableId, k -> new ArrayList<>());
            final int finalId = id;
            if (idxs.stream().anyMatch(idx -> idx.id() == finalId)) {
                i = nameEnd;
                continue;
            }

            // The table id is also stored as spaceId.
            idxs.add(new SysIndex(tableId, id, name, nFields, type, tableId, pageNo));
            i = nameEnd;
        }
    }

    // ---- Parse SYS_FIELDS ----

    private void parseSysFields(byte[] data, Set<String> knownColNames, Set<Integer> knownIndexIds, boolean includeDeleted) {
        // Record path: field 0 is the index id, 1 the position and 4 the column name. A field is
        // kept only if its name matches a parsed column of any table and its id matches a parsed
        // index, unless the relevant set is empty.
        List<RawRecord> records = readRecords(data, includeDeleted);
        if (!records.isEmpty()) {
            for (RawRecord rec : records) {
                if (rec.fields().size() < 5) continue;

                long indexIdValue = readLong(rec.valueAt(0));
                long posValue = readLong(rec.valueAt(1));
                String colName = decodeTrimmed(rec.valueAt(4));
                if (indexIdValue <= 0 || indexIdValue > Integer.MAX_VALUE
                        || posValue < 0 || posValue > Integer.MAX_VALUE
                        || colName == null || colName.isBlank() || isSystemName(colName)) {
                    continue;
                }
                if (!knownColNames.isEmpty() && !knownColNames.contains(colName)) continue;

                int indexId = (int) indexIdValue;
                int pos = (int) posValue;
                // Positions above 128 are rejected.
                if (pos < 0 || pos > 128 || (!knownIndexIds.isEmpty() && !knownIndexIds.contains(indexId))) continue;

                List<SysField> fields = fieldsByIndexId.computeIfAbsent(indexId, k -> new ArrayList<>());
                // A duplicate means the same position and the same name on the same index; one
                // column at two positions is kept twice.
                if (fields.stream().anyMatch(field -> field.pos() == pos && field.colName().equals(colName))) continue;

                fields.add(new SysField(indexId, pos, colName));
            }
            return;
        }

        if (!includeDeleted && hasDeletedRecords(data)) {
            return;
        }

        // Scan path: each identifier of 1 to 64 bytes that names a known column is a candidate,
        // and its position and index id are guessed from the bytes before it.
        for (int i = 100; i < data.length - 16; i++) {
            if (!isIdentStartByte(data[i]) || i + 1 >= data.length || !isNameByte(data[i + 1])) continue;

            int nameStart = i;
            int nameEnd = i;
            while (nameEnd < data.length && isNameByte(data[nameEnd])) nameEnd++;

            int nameLen = nameEnd - nameStart;
            if (nameLen < 1 || nameLen > 64) continue;
            String name = new String(data, nameStart, nameLen, StandardCharsets.UTF_8);
            if (name.equals("infimum") || name.equals("supremum")) continue;
            if (!knownColNames.isEmpty() && !knownColNames.contains(name)) continue;

            // With a distance of 4, only the int starting four bytes before the name is tested; a
            // value outside 0..1000 yields -1, which drops the candidate.
            int pos = findPlausibleIntBefore(data, nameStart, 4, 1000);
            // The index id search starts just before that int.
            int idxId = findIndexIdBefore(data, nameStart - 4, knownIndexIds);
            if (idxId <= 0 || pos < 0 || pos > 128 || (!knownIndexIds.isEmpty() && !knownIndexIds.contains(idxId))) continue;

            List<SysField> fields = fieldsByIndexId.computeIfAbsent(idxId, k -> new ArrayList<>());
            if (fields.stream().anyMatch(field -> field.pos() == pos && field.colName().equals(name))) {
                i = nameEnd;
                continue;
            }

            fields.add(new SysField(idxId, pos, name));
            i = nameEnd;
        }
    }

    // ---- Parse SYS_FOREIGN ----

    private void parseSysForeigns(byte[] pageData, boolean includeDeleted) {
        // Only the record path exists here, so a page with no decodable records contributes
        // nothing. Field 0 is the constraint id, and fields 3 and 4 are the referencing and
        // referenced table names, both normalized and required to contain a slash.
        for (RawRecord rec : readRecords(pageData, includeDeleted)) {
            if (rec.fields().size() < 6) continue;

            String id = decodeTrimmed(rec.valueAt(0));
            String forName = decodeTrimmed(rec.valueAt(3));
            String refName = decodeTrimmed(rec.valueAt(4));
            String normalizedForName = forName == null ? null : normalizeName(forName);
            String normalizedRefName = refName == null ? null : normalizeName(refName);
            if (id == null || id.isBlank()
                    || normalizedForName == null || !normalizedForName.contains("/")
                    || normalizedRefName == null || !normalizedRefName.contains("/")) {
                continue;
            }

            long nColsAndType = readLong(rec.valueAt(5)); // N_COLS = n_cols | type << 24
            // E.g. 0x01000002 gives nCols 2 and type 1.
            int nCols = (int) (nColsAndType & 0x3FF);
            int type = (int) (nColsAndType >>> 24);
            // Keys with 1 to 64 columns pass.
            if (nCols <= 0 || nCols > 64 || type < 0) continue;

            addForeignKey(new SysForeign(id, normalizedForName, normalizedRefName, nCols, type, rec.deleted()));
        }
    }

    // ---- Parse SYS_FOREIGN_COLS ----

    private void parseSysForeignCols(byte[] pageData, Set<String> knownForeignIds, boolean includeDeleted) {
        // Field 0 is the constraint id, 1 the position, and 4 and 5 the referencing and referenced
        // column names; ids not among the parsed foreign keys are skipped unless none were parsed.
        for (RawRecord rec : readRecords(pageData, includeDeleted)) {
            if (rec.fields().size() < 6) continue;

            String id = decodeTrimmed(rec.valueAt(0));
            if (id == null || id.isBlank()) continue;
            if (!knownForeignIds.isEmpty() && !knownForeignIds.contains(id)) continue;

            int pos = (int) readLong(rec.valueAt(1));
            String forColName = decodeTrimmed(rec.valueAt(4));
            String refColName = decodeTrimmed(rec.valueAt(5));
            if (pos < 0 || pos > 128
                    || forColName == null || forColName.isBlank() || isSystemName(forColName)
                    || refColName == null || refColName.isBlank() || isSystemName(refColName)) {
                continue;
            }

            addForeignCol(new SysForeignCol(id, pos, forColName, refColName, rec.deleted()));
        }
    }

    /**
     * Within one constraint id, an entry is a duplicate when its position and both column names
     * match. A live entry replaces a delete-marked duplicate; otherwise the newcomer is dropped.
     */
    private void addForeignCol(SysForeignCol col) {
        if (col == null) {
            return;
        }

        List<SysForeignCol> list = foreignColsById.computeIfAbsent(col.id(), k -> new ArrayList<>());
        for (int i = 0; i < list.size(); i++) {
            SysForeignCol existing = list.get(i);
            if (existing.pos() == col.pos()
                    && existing.forColName().equals(col.forColName())
                    && existing.refColName().equals(col.refColName())) {
                if (existing.deleted() && !col.deleted()) {
                    list.set(i, col);
                }
                return;
            }
        }

        list.add(col);
    }

    // ---- Byte helpers ----

    private static boolean isWordByte(byte b) {
        int value = b & 0xFF;
        return (value >= 'a' && value <= 'z')
            || (value >= 'A' && value <= 'Z')
            || (value >= '0' && value <= '9')
            || value == '_';
    }

    private static boolean isNameByte(byte b) {
        int value = b & 0xFF;
        return (value >= 'a' && value <= 'z')
            || (value >= 'A' && value <= 'Z')
            || (value >= '0' && value <= '9')
            || value == '_';
    }

    /**
     * Same as isNameByte but without digits, so a scanned name must begin with a letter or an
     * underscore.
     */
    private static boolean isIdentStartByte(byte b) {
        int value = b & 0xFF;
        return (value >= 'a' && value <= 'z')
            || (value >= 'A' && value <= 'Z')
            || value == '_';
    }

    /**
     * Byte-wise ASCII comparison; returns false when the text would run past the end of the data.
     */
    private static boolean matchesAt(byte[] data, int offset, String text) {
        if (offset + text.length() > data.length) return false;
        for (int i = 0; i < text.length(); i++) {
            if (data[offset + i] != (byte) text.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Rejects the infimum and supremum marker names and any fragment of them longer than two
     * characters, e.g. "inf" or "prem", which byte scans can pick up from inside those markers.
     */
    private static boolean isSystemName(String name) {
        return name.equals("infimum") || name.equals("supremum")
            || name.length() > 2 && ("infimum".contains(name) || "supremum".contains(name));
    }

    /**
     * headerOffset is the record origin that every field offset is relative to. fields holds one
     * copied array per field, or null for a field flagged null; valueAt returns null for
     * out-of-range indexes, which readLong turns into 0 and decodeTrimmed into null.
     */
    record RawRecord(int headerOffset, boolean deleted, List<byte[]> fields) {
        byte[] valueAt(int index) {
            return index >= 0 && index < fields.size() ? fields.get(index) : null;
        }

    }

    /**
     * Returns an empty list for pages under 124 bytes, pages flagged compact, and pages without
     * the infimum and supremum markers at 101 and 116. Otherwise it follows the chain starting
     * from the link at 99, which belongs to the infimum record.
     */
    private static List<RawRecord> readRecords(byte[] data, boolean includeDeleted) {
        if (data == null || data.length < 124) return List.of();
        int flags = readUnsignedShort(data, PageConstants.IDXHDR_OFF_NHEAP);
        boolean compact = (flags & 0x8000) != 0;
        if (compact) return List.of();
        if (!matchesStringAt(data, 101, "infimum") || !matchesStringAt(data, 116, "supremum")) {
            return List.of();
        }

        List<RawRecord> records = new ArrayList<>();
        Set<Integer> visited = new HashSet<>();
        int next = readUnsignedShort(data, 99);
        int nRecs = readUnsignedShort(data, PageConstants.IDXHDR_OFF_NRECS);
        // Allows at least 1000 hops, or the header record count plus 10, and together with visited
        // this ends cycles in a damaged chain.
        int maxRecords = Math.max(nRecs + 10, 1000);
        int recordsRead = 0;
        // Stops at supremum (116), at any link pointing at or below it, at a link too near the end
        // for a header, or when an offset repeats.
        while (recordsRead < maxRecords && next != 116 && next > 116 && next < data.length - 8 && visited.add(next)) {
            RawRecord record = readRecord(data, next);
            if (record != null && (includeDeleted || !record.deleted())) {
                records.add(record);
            }
            // The next link is the two bytes just before the current record's origin, read as an
            // absolute page offset.
            int nextNext = readUnsignedShort(data, next - 2);
            if (nextNext == 0 || nextNext == next) break;
            next = nextNext;
            recordsRead++;
        }

        // With includeDeleted, every offset from 124 whose header carries the delete bit is tried
        // as a record. This catches delete-marked records no longer in the chain, and visited
        // offsets are skipped so chained records are not added twice.
        if (includeDeleted) {
            for (int i = 124; i < data.length - 8; i++) {
                if (visited.contains(i) || !isDeletedAt(data, i)) continue;
                RawRecord record = readRecord(data, i);
                if (record != null && record.deleted() && visited.add(i)) {
                    records.add(record);
                }
            }
        }

        return records;
    }

    /**
     * Decodes a non-compact record. The field count comes from bits 1..10 of the two bytes four
     * before the origin, and the low bit of the byte three before chooses one-byte or two-byte end
     * offsets, stored backwards from six bytes before the origin.
     */
    private static RawRecord readRecord(byte[] data, int headerOffset) {
        if (headerOffset < 16 || headerOffset >= data.length) return null;
        int infoBits = readUnsignedShort(data, headerOffset - 4);
        // E.g. info bits 0x0011 give (0x0011 & 0x7FE) >> 1 = 8 fields.
        int nFields = (infoBits & 0x7FE) >> 1;
        if (nFields <= 0 || nFields > 128) return null;
        boolean oneByteOffsets = (data[headerOffset - 3] & 0x01) != 0;
        int varFieldDirBytes = oneByteOffsets ? nFields : 2 * nFields;
        int varFieldDirStart = headerOffset - (6 + varFieldDirBytes);
        if (varFieldDirStart < 0) return null;

        List<byte[]> fields = new ArrayList<>(nFields);
        int previousEnd = 0;
        for (int i = 0; i < nFields; i++) {
            int endRaw;
            boolean isNull;
            if (oneByteOffsets) {
                // One-byte form: the high bit flags null, and the low 7 bits give the field's end
                // relative to the origin. Two-byte form: bit 15 flags null, and the low 14 bits
                // give the end.
                int value = data[headerOffset - (6 + i + 1)] & 0xFF;
                isNull = (value & 0x80) != 0;
                endRaw = value & 0x7F;
            } else {
                int pos = headerOffset - (6 + 2 * i + 2);
                int value = readUnsignedShort(data, pos);
                isNull = (value & 0x8000) != 0;
                endRaw = value & 0x3FFF;
            }
            // Each field spans from the previous end to its own end, e.g. ends 4 and 10 give
            // fields of 4 and 6 bytes. A decreasing end or one past the page rejects the whole
            // record.
            if (endRaw < previousEnd || headerOffset + endRaw > data.length) return null;
            if (isNull) {
                fields.add(null);
            } else {
                fields.add(Arrays.copyOfRange(data, headerOffset + previousEnd, headerOffset + endRaw));
            }
            previousEnd = endRaw;
        }
        return new RawRecord(headerOffset, isDeletedAt(data, headerOffset), fields);
    }

    /**
     * Bit 0x20 of the byte six before the origin is read as the delete mark.
     */
    private static boolean isDeletedAt(byte[] data, int headerOffset) {
        return headerOffset >= 6 && headerOffset < data.length && (data[headerOffset - 6] & 0x20) != 0;
    }

    /**
     * Decodes the page a second time with deleted records included.
     */
    private static boolean hasDeletedRecords(byte[] data) {
        for (RawRecord record : readRecords(data, true)) {
            if (record.deleted()) return true;
        }
        return false;
    }

    private static boolean matchesStringAt(byte[] data, int offset, String text) {
        if (offset < 0 || text == null || offset + text.length() > data.length) return false;
        for (int i = 0; i < text.length(); i++) {
            if (data[offset + i] != (byte) text.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Trailing zero bytes are stripped, and null or all-zero input yields null.
     */
    private static String decodeTrimmed(byte[] value) {
        if (value == null || value.length == 0) return null;
        int end = value.length;
        while (end > 0 && value[end - 1] == 0) end--;
        if (end == 0) return null;
        return new String(value, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * Big-endian unsigned value of at most the last eight bytes; e.g. {0x00, 0x01, 0x02} gives
     * 258. A null or empty field reads as 0, which the id checks in the parse methods reject.
     */
    private static long readLong(byte[] value) {
        if (value == null || value.length == 0) return 0;
        long result = 0;
        int start = Math.max(0, value.length - 8);
        for (int i = start; i < value.length; i++) {
            result = (result << 8) | (value[i] & 0xFFL);
        }
        return result;
    }

    /**
     * Big-endian 16-bit read; an out-of-range offset returns 0, which ends the chain walk in
     * readRecords.
     */
    private static int readUnsignedShort(byte[] data, int offset) {
        if (offset < 0 || offset + 1 >= data.length) return 0;
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * Big-endian signed 32-bit read; e.g. bytes 00 00 01 00 give 256.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
             | ((data[offset + 1] & 0xFF) << 16)
             | ((data[offset + 2] & 0xFF) << 8)
             | (data[offset + 3] & 0xFF);
    }

    /**
     * Steps back one byte at a time from four bytes before offset down to offset minus
     * maxDistance, and returns the first int in 0..maxValue, or -1 if none is found.
     */
    private static int findPlausibleIntBefore(byte[] data, int offset, int maxDistance, int maxValue) {
        int start = Math.max(0, offset - maxDistance);
        for (int pos = offset - 4; pos >= start; pos--) {
            int value = readInt(data, pos);
            if (value >= 0 && value <= maxValue) return value;
        }
        return -1;
    }

    /**
     * Steps back from offset - 1 over at most 16 bytes. It returns the first nonzero byte that is
     * a known index id, or, when no ids are known, simply the first nonzero byte; otherwise it
     * returns -1.
     */
    private static int findIndexIdBefore(byte[] data, int offset, Set<Integer> knownIndexIds) {
        int start = Math.max(0, offset - 16);
        for (int pos = offset - 1; pos >= start; pos--) {
            int value = data[pos] & 0xFF;
            if (value > 0) {
                if (!knownIndexIds.isEmpty() && knownIndexIds.contains(value)) return value;
                if (knownIndexIds.isEmpty() && value < 10000) return value;
            }
        }
        return -1;
    }

    /**
     * For each listed prefix in order, a name containing it right after a non-identifier character
     * is cut to start there; e.g. "#test/t1" becomes "test/t1", while "mytest/t1" is left for the
     * rule below.
     */
    private static String normalizeName(String name) {
        for (String schema : SYSTEM_SCHEMAS) {
            String prefix = schema + "/";
            int idx = name.indexOf(prefix);
            if (idx > 0 && !isIdentChar(name.charAt(idx - 1))) return name.substring(idx);
            if (name.startsWith(prefix)) return name;
        }
        // Heuristic: strip a leading non-identifier byte from a schema/table name
        int slash = name.indexOf('/');
        if (slash > 1) {
            String schema = name.substring(0, slash);
            // Only one leading character is removed, and only if the rest of the schema part is a
            // letter-led identifier of at least two characters; e.g. "$shop/orders" becomes
            // "shop/orders".
            if (schema.length() > 2 && !isIdentChar(schema.charAt(0))) {
                String cleaned = schema.substring(1);
                if (cleaned.length() >= 2 && Character.isLetter(cleaned.charAt(0)) && cleaned.matches("[a-zA-Z][a-zA-Z0-9_]*")) {
                    return name.substring(1);
                }
            }
        }
        return name;
    }

    private static boolean isIdentChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    // ---- Public API ----

    public List<SysTable> getTables() {
        // Returns a copy in first-seen order, so callers cannot alter the parser's map.
        return new ArrayList<>(tablesByName.values());
    }

    public List<SysTable> getDroppedTables() {
        return new ArrayList<>(droppedTablesById.values());
    }

    /**
     * Excludes only the mysql schema; the other prefixes in SYSTEM_SCHEMAS are kept.
     */
    public List<SysTable> getUserTables() {
        return tablesByName.values().stream()
            .filter(t -> !t.schema().equals("mysql"))
            .toList();
    }

    public List<SysTable> getDroppedUserTables() {
        return droppedTablesById.values().stream()
            .filter(t -> !t.schema().equals("mysql"))
            .toList();
    }

    /**
     * Expects the normalized "schema/table" key and finds active tables only.
     */
    public SysTable getTable(String fullName) {
        return tablesByName.get(fullName);
    }

    public SysTable getTable(String schema, String table) {
        return tablesByName.get(schema + "/" + table);
    }

    /**
     * Sorted by position; in the scan path those positions are discovery order.
     */
    public List<SysColumn> getColumns(int tableId) {
        List<SysColumn> cols = columnsByTableId.get(tableId);
        if (cols == null) return List.of();
        return cols.stream()
            .sorted(Comparator.comparingInt(SysColumn::pos))
            .toList();
    }

    public List<SysIndex> getIndexes(int tableId) {
        List<SysIndex> idxs = indexesByTableId.get(tableId);
        // Indexes come back in the order they were added.
        return idxs != null ? new ArrayList<>(idxs) : List.of();
    }

    public List<SysField> getFields(int indexId) {
        List<SysField> fields = fieldsByIndexId.get(indexId);
        if (fields == null) return List.of();
        return fields.stream()
            .sorted(Comparator.comparingInt(SysField::pos))
            .toList();
    }

    /**
     * Keyed by referencing table name; delete-marked keys are always filtered out.
     */
    public List<SysForeign> getForeignKeys(String forName) {
        List<SysForeign> keys = foreignKeysByName.get(forName);
        if (keys == null) return List.of();
        return keys.stream().filter(key -> !key.deleted()).toList();
    }

    /**
     * For a dropped table every stored key is returned, delete-marked or not; for an active table
     * only live keys are returned.
     */
    public List<SysForeign> getForeignKeys(SysTable table) {
        if (table == null) return List.of();
        List<SysForeign> keys = foreignKeysByName.get(table.fullName());
        if (keys == null) return List.of();
        return keys.stream().filter(key -> table.deleted() || !key.deleted()).toList();
    }

    /**
     * Live mappings only, sorted by position.
     */
    public List<SysForeignCol> getForeignCols(String id) {
        List<SysForeignCol> cols = foreignColsById.get(id);
        if (cols == null) return List.of();
        return cols.stream()
            .filter(col -> !col.deleted())
            .sorted(Comparator.comparingInt(SysForeignCol::pos))
            .toList();
    }

    /**
     * A delete-marked key yields its delete-marked columns as well; a live key yields only live
     * ones.
     */
    public List<SysForeignCol> getForeignCols(SysForeign foreignKey) {
        if (foreignKey == null) return List.of();
        List<SysForeignCol> cols = foreignColsById.get(foreignKey.id());
        if (cols == null) return List.of();
        return cols.stream()
            .filter(col -> foreignKey.deleted() || !col.deleted())
            .sorted(Comparator.comparingInt(SysForeignCol::pos))
            .toList();
    }

    public List<String> listTableNames() {
        return new ArrayList<>(tablesByName.keySet());
    }

    /**
     * Filters on the "mysql/" prefix of the key, matching getUserTables.
     */
    public List<String> listUserTableNames() {
        return tablesByName.keySet().stream()
            .filter(t -> !t.startsWith("mysql/"))
            .toList();
    }

    public List<String> listDroppedUserTableNames() {
        return getDroppedUserTables().stream()
            .map(SysTable::fullName)
            .toList();
    }
}
