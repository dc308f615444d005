package app.metadata;

import java.time.LocalDateTime;

/**
 * 非表 DDL 对象（视图、触发器、函数、存储过程、事件）
 */
public record DdlObject(
    long id,
    long projectId,
    long schemaId,
    String name,
    String objectType,
    String ddl,
    boolean deleted,
    String source,
    LocalDateTime createdAt
) {}
