package app.metadata;

import java.time.LocalDateTime;

/**
 * 扫描源文件（scan_sources 表的一行）
 */
public record ScanSource(
    long id,
    long projectId,
    String path,
    long size,
    String sourceType,
    String status,
    int pageCount,
    long bytesScanned,
    String errorMessage,
    LocalDateTime scannedAt
) {}
