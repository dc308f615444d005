package com.solsara.core.parser;

public final class ParserOptions {
    public boolean verbose;
    public boolean dryRun;
    public boolean includeSystemColumns;
    public boolean hexBinary;
    public boolean includeDeleted;
    public String filter; // "only" exports deleted records only
    public long limit = Long.MAX_VALUE;
    public boolean filterByKey;
    public long keyValue;
}
