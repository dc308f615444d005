/*
 * Holds one foreign key, the table it references, its rules, and its column pairs.
 */
package com.solsara.core.sdi;

import java.util.List;

public record DdForeignKey(
    String name,
    String referencedTableSchemaName,
    String referencedTableName,
    String updateRule,
    String deleteRule,
    List<DdForeignKeyElement> elements
) {}
