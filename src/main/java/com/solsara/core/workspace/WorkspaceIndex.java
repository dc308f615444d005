/*
 * Immutable result of an export run: exported tables, each with source tablespace path, queried
 * schema and table, numeric MySQL version and row format, plus skipped paths with reasons. It
 * renders itself as indented JSON through one shared Jackson mapper and writes that JSON as UTF-8
 * to a file.
 */
package com.solsara.core.workspace;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/// 工作区索引。
///
/// 描述导出结果：成功导出的表列表（含数据来源、行格式）、跳过的文件及原因。
public record WorkspaceIndex(
        List<Entry> entries,
        List<Skipped> skipped
) {
    /**
     * INDENT_OUTPUT makes toPrettyJson emit multi-line JSON.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    /// 主构造：entries / skipped 都做防御性拷贝。
    public WorkspaceIndex {
        // Null becomes an empty list; List.copyOf gives an unmodifiable copy and throws
        // NullPointerException on a null element.
        entries = (entries != null) ? List.copyOf(entries) : List.of();
        skipped = (skipped != null) ? List.copyOf(skipped) : List.of();
    }

    /// 美观打印 JSON。
    public String toPrettyJson() {
        try {
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            // Serialization errors are rethrown unchecked, so writeTo reports them as
            // IllegalStateException rather than IOException.
            throw new IllegalStateException("failed to serialize workspace index: " + e.getMessage(), e);
        }
    }

    /// 写入到指定路径。父目录自动创建。
    public void writeTo(Path path) throws IOException {
        // A bare file name such as index.json has no parent and lands in the working directory.
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        // Default options create the file or truncate an existing one.
        Files.writeString(path, toPrettyJson(), StandardCharsets.UTF_8);
    }

    /// 创建空的工作区索引。
    public static WorkspaceIndex empty() {
        return new WorkspaceIndex(new ArrayList<>(), new ArrayList<>());
    }

    /// 成功导出的表记录。
    public record Entry(
            /// 原始 schema 名。
            String schema,
            /// 原始表名。
            String table,
            /// 表空间文件路径。
            String tablespacePath,
            /// 实际查询用的 schema 名（可能和 schema 不同）。
            String selectSchema,
            /// 实际查询用的表名。
            String selectTable,
            /// MySQL 版本号数值。
            int mysqlVersionId,
            /// 行格式。
            String rowFormat
    ) {}

    /// 跳过的文件记录。
    public record Skipped(
            /// 跳过的文件路径。
            String path,
            /// 跳过原因。
            String reason
    ) {}
}
