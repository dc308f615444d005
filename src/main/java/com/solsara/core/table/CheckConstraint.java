/*
 * Holds one CHECK constraint's name and expression; enforced starts true.
 */
package com.solsara.core.table;

/**
 * CHECK约束信息
 */
public final class CheckConstraint {
    public String name;
    public String expression;
    public boolean enforced = true;
}
