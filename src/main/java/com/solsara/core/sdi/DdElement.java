package com.solsara.core.sdi;

/**
 * serialized dd.Element subset
 */
public record DdElement(
    String name
) {}
