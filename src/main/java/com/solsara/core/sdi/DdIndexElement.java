package com.solsara.core.sdi;

public record DdIndexElement(
    int columnOpx,
    long length,
    boolean hidden,
    int order,
    String expression
) {
  // a length of 0xFFFFFFFF marks an element that is not an index column
  public boolean isIndexColumn() {
    // the L suffix matters: an int 0xFFFFFFFF is -1, which would never equal a long 4294967295.
    return length != 0xFFFFFFFFL;
  }
}
