package com.solsara.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.prefs.Preferences;

/// GUI 偏好持久化（用户首选项）。
///
/// 使用 Java Preferences API 存储浏览目录、导出设置、语言偏好等。
/// 所有目录设置都会验证路径是否存在。
public final class GuiPrefs {

    /// Preferences 节点。
    private static final Preferences prefs = Preferences.userNodeForPackage(GuiPrefs.class);

    private GuiPrefs() {
    }

    /// 获取上次浏览目录。
    ///
    /// @return 最后一次浏览的目录路径
    public static Optional<Path> lastBrowseDir() {
        return readDirectory("lastBrowseDir");
    }

    /// 设置上次浏览目录。
    ///
    /// @param path 目录路径
    public static void setLastBrowseDir(Path path) {
        storeDirectory("lastBrowseDir", path);
    }

    /// 获取上次导出目录。
    ///
    /// @return 最后一次导出的目录路径
    public static Optional<Path> lastExportDir() {
        return readDirectory("lastExportDir");
    }

    /// 设置上次导出目录。
    ///
    /// @param path 目录路径
    public static void setLastExportDir(Path path) {
        storeDirectory("lastExportDir", path);
    }

    /// 获取磁盘镜像目录。
    ///
    /// @return 最后一次使用的磁盘镜像目录
    public static Optional<Path> lastDiskImageDir() {
        return readDirectory("lastDiskImageDir");
    }

    /// 设置磁盘镜像目录。
    ///
    /// @param path 目录路径
    public static void setLastDiskImageDir(Path path) {
        storeDirectory("lastDiskImageDir", path);
    }

    /// 获取磁盘输出目录。
    ///
    /// @return 最后一次使用的输出目录
    public static Optional<Path> lastDiskOutDir() {
        return readDirectory("lastDiskOutDir");
    }

    /// 设置磁盘输出目录。
    ///
    /// @param path 目录路径
    public static void setLastDiskOutDir(Path path) {
        storeDirectory("lastDiskOutDir", path);
    }

    /// 获取 MySQL IBD 目录。
    ///
    /// @return 最后一次使用的 IBD 目录
    public static Optional<Path> lastMysqlIbdDir() {
        return readDirectory("lastMysqlIbdDir");
    }

    /// 设置 MySQL IBD 目录。
    ///
    /// @param path 目录路径
    public static void setLastMysqlIbdDir(Path path) {
        storeDirectory("lastMysqlIbdDir", path);
    }

    /// 获取导出行数限制。
    ///
    /// @return 行数限制（0 表示无限制）
    public static int exportRowLimit() {
        return prefs.getInt("exportRowLimit", 0);
    }

    /// 设置导出行数限制。
    ///
    /// @param limit 行数限制
    public static void setExportRowLimit(int limit) {
        // Negative input is clamped to 0, which the getter documents as no limit.
        prefs.putInt("exportRowLimit", Math.max(0, limit));
    }

    /// 获取导出是否使用完整 INSERT 语句。
    ///
    /// @return 默认为 true
    public static boolean exportCompleteInsert() {
        return prefs.getBoolean("exportCompleteInsert", true);
    }

    /// 设置是否使用完整 INSERT 语句。
    ///
    /// @param enabled 启用标志
    public static void setExportCompleteInsert(boolean enabled) {
        prefs.putBoolean("exportCompleteInsert", enabled);
    }

    /// 获取导出是否使用 REPLACE 语句。
    ///
    /// @return 默认为 false
    public static boolean exportUseReplace() {
        return prefs.getBoolean("exportUseReplace", false);
    }

    /// 设置是否使用 REPLACE 语句。
    ///
    /// @param enabled 启用标志
    public static void setExportUseReplace(boolean enabled) {
        prefs.putBoolean("exportUseReplace", enabled);
    }

    /// 获取导出是否包含已删除记录。
    ///
    /// @return 默认为 false
    public static boolean exportIncludeDeleted() {
        return prefs.getBoolean("exportIncludeDeleted", false);
    }

    /// 设置导出是否包含已删除记录。
    ///
    /// @param enabled 启用标志
    public static void setExportIncludeDeleted(boolean enabled) {
        prefs.putBoolean("exportIncludeDeleted", enabled);
    }

    /// 获取数据查询行数限制。
    ///
    /// @return 默认 1000 行
    public static int dataViewRowLimit() {
        return prefs.getInt("dataViewRowLimit", 1000);
    }

    /// 设置数据查询行数限制。
    ///
    /// @param limit 行数限制
    public static void setDataViewRowLimit(int limit) {
        // Negative input is clamped to 0.
        prefs.putInt("dataViewRowLimit", Math.max(0, limit));
    }

    /// 获取数据查询是否包含已删除记录。
    ///
    /// @return 默认为 false
    public static boolean dataViewIncludeDeleted() {
        return prefs.getBoolean("dataViewIncludeDeleted", false);
    }

    /// 设置数据查询是否包含已删除记录。
    ///
    /// @param enabled 启用标志
    public static void setDataViewIncludeDeleted(boolean enabled) {
        prefs.putBoolean("dataViewIncludeDeleted", enabled);
    }

    /// 获取语言设置。
    ///
    /// @return 语言代码（en/zh/ja/es/system）
    public static String languageCode() {
        // The default "system" makes a first run follow the JVM default locale.
        return prefs.get("language", "system");
    }

    /// 设置语言。
    ///
    /// @param code 语言代码
    public static void setLanguageCode(String code) {
        // Null or blank is stored as "system". Other values are trimmed but not normalized here.
        prefs.put("language", code == null || code.isBlank() ? "system" : code.trim());
    }

    /// 读取目录设置并验证其存在性。
    ///
    /// @param key 偏好键
    /// @return 目录路径（若不存在则为 empty）
    private static Optional<Path> readDirectory(String key) {
        // Keys are plain strings shared by getter and setter; renaming only one side loses the
        // stored value.
        String value = prefs.get(key, "");
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        // An unparsable stored string is treated as unset.
        try {
            Path path = Path.of(value);
            // A stored directory that was deleted or is now a file reads as empty instead of a
            // stale path.
            if (Files.exists(path) && Files.isDirectory(path)) {
                return Optional.of(path);
            }
        } catch (Exception ignored) {
        }
        return Optional.empty();
    }

    /// 存储目录路径。
    ///
    /// @param key 偏好键
    /// @param directory 目录路径（若为文件路径则取其父目录）
    private static void storeDirectory(String key, Path directory) {
        if (directory == null) {
            return;
        }
        try {
            Path dir = directory;
            // 如果是文件路径，取其父目录
            if (Files.exists(dir) && !Files.isDirectory(dir)) {
                dir = dir.getParent();
            }
            // A path that does not exist is not stored, and the previous value stays in place.
            if (dir != null && Files.exists(dir) && Files.isDirectory(dir)) {
                // Stored as an absolute path, so later working-directory changes do not alter it.
                prefs.put(key, dir.toAbsolutePath().toString());
            }
        } catch (Exception ignored) {
        }
    }
}
