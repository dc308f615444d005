package app.metadata;

import java.time.LocalDateTime;

/**
 * 项目中的库（schemas 表的一行）
 */
public record Schema(
    long id,
    long projectId,
    String name,
    String sourceType,
    boolean deleted,
    LocalDateTime createdAt
) {}
