/*
 * Produces DDL text in one of two ways. One passes a single SdiTable through the library's Sdi
 * conversion. The other assembles the statement from recovered records: sorted columns, a primary
 * key found by index flag with its fields looked up by index id, and a row format chosen from the
 * table flags.
 */
package app.metadata;

import com.solsara.core.sdi.Sdi;
import com.solsara.core.sdi.SdiTable;
import com.solsara.core.table.TableFromSdi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds CREATE TABLE statements, either from an SdiTable or from
 * recovered table, column and index definitions.
 */
public final class SdiSerializer {

    public static String toDdl(SdiTable table) {
        // A table with no dictionary object yields an empty string instead of reaching the
        // conversion.
        if (table.ddObject() == null) return "";
        return TableFromSdi.fromSdi(new Sdi(List.of(table))).getDDL().trim();
    }

    /** Full CREATE TABLE for a recovered table. */
    public static String buildCreateTable(SysRecordParser.TableRecord table,
                                          List<SysRecordParser.ColumnRecord> cols,
                                          List<SysRecordParser.IndexRecord> indexes,
                                          Map<Long, List<SysRecordParser.FieldRecord>> fields) {
        var sb = new StringBuilder();
        var tname = table.name();
        // strip schema prefix if present
        var slash = tname.lastIndexOf('/');
        if (slash >= 0) tname = tname.substring(slash + 1);
        sb.append("CREATE TABLE `").append(tname).append("` (\n");

        // Sorts a copy, so the caller's list is left unchanged and may be immutable.
        cols = new ArrayList<>(cols);
        cols.sort(Comparator.comparingInt(SysRecordParser.ColumnRecord::position));
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) sb.append(",\n");
            var col = cols.get(i);
            sb.append("  `").append(col.name()).append("` ");
            sb.append(SysRecordParser.toSqlType(col.mtype(), col.prtype(), col.len()));
            // Only bit 0x100 of prtype decides whether NOT NULL is added.
            if ((col.prtype() & 0x100) != 0) sb.append(" NOT NULL");
        }

        // Primary key
        SysRecordParser.IndexRecord pk = null;
        for (var idx : indexes) {
            // The first index with flag bit 0x01 is taken as the primary key, and any later match
            // is ignored.
            if ((idx.flags() & 0x01) != 0) { pk = idx; break; }
        }
        // A key named GEN_CLUST_INDEX gets no PRIMARY KEY clause. If fields has no entry for its
        // id, the clause is written with an empty column list.
        if (pk != null && !"GEN_CLUST_INDEX".equals(pk.name())) {
            var keyCols = new ArrayList<>(fields.getOrDefault(pk.indexId(), List.of()));
            keyCols.sort(Comparator.comparingInt(SysRecordParser.FieldRecord::position));
            sb.append(",\n  PRIMARY KEY (");
            for (int i = 0; i < keyCols.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append("`").append(keyCols.get(i).name()).append("`");
            }
            sb.append(")");
        }

        sb.append("\n)");
        var rf = rowFormatName(table.flags());
        if (rf != null) sb.append(" ROW_FORMAT=").append(rf);
        sb.append(";");
        return sb.toString();
    }

    /** SYS_TABLES.TYPE: bit 0 is always set; bits 1-4 zip size, bit 5 atomic blobs */
    public static String rowFormatName(int flags) {
        // Any zip-size bit wins over the atomic-blob bit: flags 0x23 give Compressed, 0x21 give
        // Dynamic, and 0x01 gives Compact.
        if ((flags & 0x1E) != 0) return "Compressed";
        if ((flags & 0x20) != 0) return "Dynamic";
        return "Compact";
    }

}
