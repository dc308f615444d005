package com.solsara.core.sdi;

import java.util.List;

/**
 * serialized dd.Object subset
 */
public record DdObject(
    String name,
    int mysqlVersionId,
    String schemaRef,
    String tablespaceRef,
    String engine,
    String rowFormat,
    int collationId,
    String sePrivateData,
    String options,
    String comment,
    List<DdColumn> columns,
    List<DdIndex> indexes,
    List<DdForeignKey> foreignKeys,
    List<DdCheckConstraint> checkConstraints,
    String partitionDdl
) {}
