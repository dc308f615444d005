/*
 * Holds one column definition as stored in the columns table. ProjectDatabase writes its
 * components in declaration order and rebuilds it from a row, using null wrappers for absent
 * numeric values.
 */
package app.metadata;

/**
 * 项目库中的列定义（columns 表的一行）
 */
public record ColumnRecord(
    long id,
    long tableId,
    int ordinalPosition,
    String name,
    String dataType,
    int typeCode,
    Integer length,
    Integer precision,
    Integer scale,
    boolean nullable,
    boolean unsigned,
    boolean autoIncrement,
    String defaultValue,
    String charset,
    String collation,
    boolean virtual,
    boolean hidden,
    Integer versionAdded,
    Integer versionDropped,
    Integer physicalPos
) {
    /**
     * Accessor aliases, so callers can read dataType as type() and the flags in is-prefixed form.
     */
    public String type() { return dataType; }
    public boolean isNullable() { return nullable; }
    public boolean isUnsigned() { return unsigned; }
    public boolean isAutoIncrement() { return autoIncrement; }
}
