/*
 * Describes one foreign key: its name, the referenced schema and table, the update and delete
 * rules, and ordered column pairs linking each local column to the column it references.
 */
package com.solsara.core.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 外键约束信息
 */
public final class ForeignKey {
    public String name;
    public String referencedSchema;
    public String referencedTable;
    public String updateRule;
    public String deleteRule;
    public final List<ColumnReference> columnReferences = new ArrayList<>();

    public static final class ColumnReference {
        public String column;
        public String referencedColumn;

        public ColumnReference(String column, String referencedColumn) {
            this.column = column;
            this.referencedColumn = referencedColumn;
        }
    }
}
