package app.metadata;

import java.time.LocalDateTime;

public record ProjectTable(
    long id,
    long parentId,
    long tableId,
    String name,
    Long rowCount,
    Integer spaceId,
    Integer pageSize,
    String rowFormat,
    boolean compact,
    String comment,
    String collation,
    Integer keyBlockSize,
    Integer flags,
    LocalDateTime createdAt
) {
    public long getTableId() { return tableId; }
    public String getName() { return name; }
    public Long getRowCount() { return rowCount; }
    public Integer getSpaceId() { return spaceId; }
    public Integer getPageSize() { return pageSize; }
    public String getRowFormat() { return rowFormat; }
    public boolean isCompact() { return compact; }
    public String getComment() { return comment; }
    public String getCollation() { return collation; }
    public Integer getKeyBlockSize() { return keyBlockSize; }
    public Integer getFlags() { return flags; }
}
