package com.solsara.gui;

/// GUI 运行参数（线程安全，使用 volatile 保证立即可见性）。
///
/// 页面大小默认为 16384 字节（16KB）。
/// 版本序列默认为 8.0。
public final class GuiConfig {

    /// 当前页面大小（确保为有效的 MySQL InnoDB 页面大小）。
    private static volatile int pageSize = 16 * 1024;

    /// MySQL 版本序列。
    private static volatile String mysqlVersionSeries = "8.0";

    private GuiConfig() {
    }

    /// 获取当前页面大小。
    ///
    /// @return 页面大小（字节）
    public static int pageSize() {
        return pageSize;
    }

    /// 设置页面大小。
    ///
    /// 允许的值：4096, 8192, 16384, 32768, 65536
    ///
    /// @param pageSize 页面大小
    public static void setPageSize(int pageSize) {
        // Any other value is ignored and the current size is kept, e.g. 16000 changes nothing.
        if (pageSize == 4096 || pageSize == 8192 || pageSize == 16384 || pageSize == 32768 || pageSize == 65536) {
            // Each field is volatile on its own; page size and series are not updated together.
            GuiConfig.pageSize = pageSize;
        }
    }

    /// 获取 MySQL 版本序列。
    ///
    /// @return 版本序列（如 "8.0"）
    public static String mysqlVersionSeries() {
        return mysqlVersionSeries;
    }

    /// 设置 MySQL 版本序列。
    ///
    /// @param series 版本序列（如 "8.0"）
    public static void setMysqlVersionSeries(String series) {
        // Null or blank is ignored, and " 8.0 " is stored as "8.0".
        if (series == null || series.isBlank()) {
            return;
        }
        mysqlVersionSeries = series.trim();
    }
}
