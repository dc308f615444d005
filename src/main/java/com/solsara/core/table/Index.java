/*
 * Describes one index: its name, numeric type, root page, flags, included columns and ordered key
 * parts. Each part either names a column, with an optional prefix length and sort direction, or
 * holds an expression instead. Indexes start out visible.
 */
package com.solsara.core.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 索引定义信息
 */
public final class Index {
    public String name;
    public int type;
    public int rootPage;
    public final List<String> includedColumns = new ArrayList<>();
    public final List<Part> parts = new ArrayList<>();
    public boolean primary;
    public boolean unique;
    public boolean visible = true;
    public String comment;
    public String algorithm;
    public String parser;

    public static final class Part {
        public String columnName;
        public String expression;
        public int prefixLength;
        public boolean descending;

        public Part(String columnName, int prefixLength, boolean descending) {
            this.columnName = columnName;
            this.prefixLength = prefixLength;
            this.descending = descending;
        }

        /**
         * An expression part has a null column name and a zero prefix length, which sets it apart
         * from a column part.
         */
        public static Part expression(String expression, boolean descending) {
            Part part = new Part(null, 0, descending);
            part.expression = expression;
            return part;
        }
    }
}
