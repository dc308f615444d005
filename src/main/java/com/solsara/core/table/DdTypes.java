/*
 * A class with no members; its private constructor blocks instantiation.
 */
package com.solsara.core.table;

public final class DdTypes {
    private DdTypes() {}
}
