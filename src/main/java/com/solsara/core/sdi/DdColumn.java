package com.solsara.core.sdi;

import java.util.List;

/**
 * serialized dd.Column subset
 */
public record DdColumn(
    String name,
    int type,
    boolean isNullable,
    boolean isZerofill,
    boolean isUnsigned,
    boolean isAutoIncrement,
    boolean isVirtual,
    int hidden,
    int ordinalPosition,
    int charLength,
    int numericPrecision,
    int numericScale,
    int datetimePrecision,
    int collationId,
    boolean hasNoDefault,
    String defaultValue,
    String defaultValueUtf8,
    boolean defaultValueNull,
    String defaultOption,
    String updateOption,
    String generationExpression,
    String generationExpressionUtf8,
    String comment,
    int srsId,
    boolean srsIdNull,
    String sePrivateData,
    String columnKey,
    String columnTypeUtf8,
    List<DdElement> elements
) {}
