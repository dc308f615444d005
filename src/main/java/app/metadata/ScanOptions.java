/*
 * An immutable set of scan settings, with a builder that supplies the defaults: 16384-byte pages,
 * checksum verification on, empty pages skipped, deleted rows excluded, and limits of 1000 rows
 * and 100 MiB. The builder can change only pageSize and verifyChecksums, so a built instance
 * always has the default values for the other four fields.
 */
package app.metadata;

/**
 * 扫描选项配置
 */
public record ScanOptions(
        int pageSize,
        boolean verifyChecksums,
        boolean skipEmptyPages,
        boolean includeDeleted,
        int maxRows,
        long maxBytes) {

    public static ScanOptionsBuilder builder() {
        return new ScanOptionsBuilder();
    }

    /**
     * These bean-style getters return the same values as the record's own accessors.
     */
    public int getPageSize() { return pageSize; }
    public boolean getVerifyChecksums() { return verifyChecksums; }
    public int getMaxRows() { return maxRows; }
    public long getMaxBytes() { return maxBytes; }

    public static class ScanOptionsBuilder {
        private int pageSize = 16384;
        private boolean verifyChecksums = true;
        private boolean skipEmptyPages = true;
        private boolean includeDeleted = false;
        private int maxRows = 1000;
        /**
         * 100 * 1024 * 1024 = 104857600 fits in an int, so computing it before widening to long
         * does not overflow.
         */
        private long maxBytes = 100 * 1024 * 1024;

        public ScanOptionsBuilder pageSize(int v) {
            this.pageSize = v;
            return this;
        }

        /** 扫描不输出逐页信息，此选项无作用 */
        public ScanOptionsBuilder verbose(boolean v) {
            return this;
        }

        public ScanOptionsBuilder setVerifyChecksums(boolean v) {
            this.verifyChecksums = v;
            return this;
        }

        public ScanOptions build() {
            return new ScanOptions(pageSize, verifyChecksums, skipEmptyPages,
                    includeDeleted, maxRows, maxBytes);
        }
    }
}
