/*
 * Holds one index, its flags, type, root page, options, and its elements.
 */
package com.solsara.core.sdi;

import java.util.List;

public record DdIndex(
    String name,
    boolean hidden,
    boolean isVisible,
    int type,
    int rootPage,
    String comment,
    String algorithm,
    String parserName,
    List<DdIndexElement> elements
) {}
