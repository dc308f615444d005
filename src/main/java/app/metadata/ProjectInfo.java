/*
 * Immutable record of one project's stored metadata, including page size, source type, status and
 * charset.
 */
package app.metadata;

import java.time.LocalDateTime;

public record ProjectInfo(
    long id,
    String name,
    LocalDateTime createdAt,
    LocalDateTime updatedAt,
    String mysqlVersion,
    int pageSize,
    String sourceType,
    String status,
    String pagesDir,
    String charset
) {
}
