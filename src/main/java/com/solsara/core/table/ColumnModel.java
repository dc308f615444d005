/*
 * Pairs a numeric id with a name; the type is marked deprecated.
 */
package com.solsara.core.table;

@Deprecated
public record ColumnModel(int id, String name) {
}
