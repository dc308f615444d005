/*
 * Holds one named check constraint, its clause text, and its enforcement flag.
 */
package com.solsara.core.sdi;

public record DdCheckConstraint(
    String name,
    String checkClauseUtf8,
    boolean enforced
) {}
