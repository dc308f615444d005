package app.metadata;

/**
 * 扫描时提取出的页面（extracted_pages 表的一行）
 */
public record ExtractedPage(
    long id,
    long projectId,
    long sourceId,
    int pageNo,
    int pageType,
    Integer spaceId,
    long indexId,
    String filePath,
    int level,
    int recordCount,
    int freeSpace,
    long checksum,
    Boolean included
) {}
