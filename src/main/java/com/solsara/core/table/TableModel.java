/*
 * Deprecated record pairing a schema name with a table name.
 */
package com.solsara.core.table;

@Deprecated
public record TableModel(String schema, String name) {}
