package app.metadata;

import java.time.LocalDateTime;

public record ProjectInfo(
    long id,
    String name,
    LocalDateTime createdAt,
    LocalDateTime updatedAt,
    String comment,
    int flags,
    String owner,
    String schemaName,
    String ddl,
    String charset
) {
    public String getDdl() { return ddl; }
}
