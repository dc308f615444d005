/*
 * Mutable option bag read by the exporters; a limit at or below zero and a null deleteMode both
 * disable their filters.
 */
package com.solsara.core.parser;

public final class ParserOptions {
    public boolean verbose;
    public boolean sqlExport;
    public boolean replace;
    public boolean completeInsert;
    public boolean includeDeleted;
    public String deleteMode; // "only" exports deleted records only
    public long limit = Long.MAX_VALUE;
    public boolean filterByKey;
    public long keyValue;
}
