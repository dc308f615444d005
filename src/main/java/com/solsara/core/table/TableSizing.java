package com.solsara.core.table;

/**
 * Storage size helpers for column types.
 */
public final class TableSizing {
    private TableSizing() {}

    /**
     * Bytes for 0 to 8 leftover digits; each full group of 9 digits takes 4 bytes.
     */
    private static final int[] DIGIT_BYTES = {0, 1, 1, 2, 2, 3, 3, 4, 4, 4};

    /**
     * Calculates packed decimal storage size.
     *
     * @param precision total digits
     * @param scale fractional digits
     * @return storage size in bytes
     */
    public static int calcDecimalSize(int precision, int scale) {
        // Requires 0 <= scale <= precision, or the table index goes negative and throws. Example:
        // precision 10, scale 2 gives 4 + 1 = 5.
        int int_digits = precision - scale;
        int frac_digits = scale;
        return int_digits / 9 * 4 + DIGIT_BYTES[int_digits % 9]
                + frac_digits / 9 * 4 + DIGIT_BYTES[frac_digits % 9];
    }

    /**
     * Calculates TIME storage size.
     *
     * @param fsp fractional seconds precision
     * @return storage size in bytes
     */
    public static int calcTimeSize(int fsp) {
        // (fsp + 1) / 2 adds 0 to 3 bytes for fsp 0 to 6: fsp 3 gives 5.
        return 3 + (fsp + 1) / 2;
    }

    /**
     * Calculates DATETIME storage size.
     *
     * @param fsp fractional seconds precision
     * @return storage size in bytes
     */
    public static int calcDatetimeSize(int fsp) {
        // fsp 6 gives 5 + 3 = 8.
        return 5 + (fsp + 1) / 2;
    }

    /**
     * Calculates TIMESTAMP storage size.
     *
     * @param fsp fractional seconds precision
     * @return storage size in bytes
     */
    public static int calcTimestampSize(int fsp) {
        // fsp 0 gives 4.
        return 4 + (fsp + 1) / 2;
    }
}
