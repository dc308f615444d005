package app.metadata;

public record IndexRecord(
    long fileId,
    long fileSize,
    String fileName,
    Long modifiedAt,
    String filePath,
    Integer pageCount,
    Integer rowCount,
    Integer columnCount,
    boolean compressed
) {}
