package app.metadata;

import com.solsara.core.sdi.Sdi;
import com.solsara.core.sdi.SdiTable;
import com.solsara.core.table.TableFromSdi;

import java.util.Comparator;
import java.util.List;

/**
 * Builds CREATE TABLE statements, either from an SdiTable or from
 * recovered table, column and index definitions.
 */
public final class SdiSerializer {

    public static String toDdl(SdiTable table) {
        if (table.ddObject() == null) return "";
        return TableFromSdi.fromSdi(new Sdi(List.of(table))).getDDL().trim();
    }

    /** Full CREATE TABLE for a recovered table. */
    public static String buildCreateTable(DdlModel.TableDef table,
                                          List<DdlModel.ColumnDef> cols,
                                          List<DdlModel.IndexDef> indexes) {
        var sb = new StringBuilder();
        var tname = table.name();
        // strip schema prefix if present
        var slash = tname.lastIndexOf('/');
        if (slash >= 0) tname = tname.substring(slash + 1);
        sb.append("CREATE TABLE `").append(tname).append("` (\n");

        cols.sort(Comparator.comparingInt(DdlModel.ColumnDef::position));
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) sb.append(",\n");
            var col = cols.get(i);
            sb.append("  `").append(col.name()).append("` ");
            sb.append(DdlModel.columnType(col.typeCode(), col.flags(), col.length()));
            if ((col.flags() & 0x100) != 0) sb.append(" NOT NULL");
        }

        // Primary key
        DdlModel.IndexDef pk = null;
        for (var idx : indexes) {
            if ((idx.flags() & 0x01) != 0) { pk = idx; break; }
        }
        if (pk != null && !"GEN_CLUST_INDEX".equals(pk.name())) {
            sb.append(",\n  PRIMARY KEY (`").append(pk.name()).append("`)");
        }

        sb.append("\n)");
        var rf = rowFormatName(table.flags());
        if (rf != null) sb.append(" ROW_FORMAT=").append(rf);
        sb.append(";");
        return sb.toString();
    }

    public static String rowFormatName(int flags) {
        if ((flags & 0x01) != 0) return "Redundant";
        if ((flags & 0x20) != 0) return "Dynamic";
        if ((flags & 0x40) != 0) return "Compressed";
        return "Compact";
    }

}
