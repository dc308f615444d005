/*
 * Immutable row for one table in a project; boxed fields such as spaceId and the row counts may
 * hold null.
 */
package app.metadata;

import java.time.LocalDateTime;

public record ProjectTable(
    long id,
    long projectId,
    long schemaId,
    String name,
    Long internalTableId,
    Integer spaceId,
    Integer columnCount,
    String rowFormat,
    boolean deleted,
    String sourceType,
    String ddl,
    Long recoverableRows,
    Long deletedRows,
    LocalDateTime createdAt
) {
    /**
     * Bean-style alias of deleted().
     */
    public boolean isDeleted() { return deleted; }
}
