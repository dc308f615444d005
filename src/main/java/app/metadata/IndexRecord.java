/*
 * Immutable row describing one index of a table; spaceId may be null.
 */
package app.metadata;

public record IndexRecord(
    long id,
    long tableId,
    String name,
    long indexId,
    String indexType,
    Integer spaceId,
    int rootPage,
    int fieldCount,
    boolean unique
) {}
