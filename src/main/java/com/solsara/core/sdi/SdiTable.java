package com.solsara.core.sdi;

/**
 * One table found in SDI data.
 *
 * @param ddObject the parsed data-dictionary object for this table
 */
public record SdiTable(DdObject ddObject) {}
