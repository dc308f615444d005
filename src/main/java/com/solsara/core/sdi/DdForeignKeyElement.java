/*
 * Pairs a local column position value with a referenced column name.
 */
package com.solsara.core.sdi;

public record DdForeignKeyElement(
    int columnOpx,
    String referencedColumnName
) {}
