/*
 * Holds the shared logging vocabulary as string constants: subsystem logger names, MDC context
 * keys, operation tags and SLF4J message templates, plus two stateless size and duration
 * formatters. AppLogger reads the file, filename and operation keys when it fills the MDC, so
 * changing one of those values renames the field in every log line that shows it. Each template
 * uses one {} per argument, and callers must pass values in the order the text reads. The
 * formatters keep no state and can be called from any thread.
 */
package com.solsara.log;

/**
 * Logging constants for consistent subsystem naming and context keys.
 * Provides standardized logger names and MDC context keys across the application.
 */
public final class LogConstants {

    /**
     * Private so the class is never instantiated; every member is reached statically.
     */
    private LogConstants() {
        // Utility class
    }

    // ==================== Logger Names ====================

    /** File operations logger (parsing, I/O) */
    public static final String LOGGER_FILE_OPS = "com.solsara.file";

    /** Parser subsystem loggers */
    public static final String LOGGER_PARSER = "com.solsara.parser";

    /** Database subsystem logger */
    public static final String LOGGER_DATABASE = "com.solsara.db";

    /** GUI subsystem logger */
    public static final String LOGGER_GUI = "com.solsara.gui";

    /** Scanner logger */
    public static final String LOGGER_SCANNER = "com.solsara.scanner";

    /** Recovery operations logger */
    public static final String LOGGER_RECOVERY = "com.solsara.recovery";

    // ==================== MDC Context Keys ====================
    // Use these keys with MDC.put(key, value) for structured logging context

    /** Current file being processed */
    public static final String CTX_FILE = "file";

    /** Current file name (without path) */
    public static final String CTX_FILENAME = "filename";

    /** Current operation being performed */
    public static final String CTX_OPERATION = "operation";

    /** Current table being processed */
    public static final String CTX_TABLE = "table";

    /** Current database/schema being processed */
    public static final String CTX_SCHEMA = "schema";

    /** Current page number being processed */
    public static final String CTX_PAGE_NO = "pageNo";

    /** Current project ID */
    public static final String CTX_PROJECT_ID = "projectId";

    // ==================== Operation Types ====================

    public static final String OP_PARSE_IBD = "parse_ibd";
    /**
     * Passing one of these tags to AppLogger.setCurrentOperation or
     * LogContextBuilder.withOperation stores it under the operation key. Log lines then carry a
     * fixed tag instead of free text.
     */
    public static final String OP_PARSE_SDI = "parse_sdi";
    public static final String OP_PARSE_PAGE = "parse_page";
    public static final String OP_PARSE_RECORD = "parse_record";
    public static final String OP_EXPORT_DDL = "export_ddl";
    public static final String OP_EXPORT_SQL = "export_sql";
    public static final String OP_SCAN_DISK = "scan_disk";
    public static final String OP_SCAN_DIR = "scan_directory";
    public static final String OP_RECOVER_DROP = "recover_dropped";
    public static final String OP_LOAD_PROJECT = "load_project";
    public static final String OP_SAVE_PROJECT = "save_project";

    // ==================== Common Message Templates ====================
    // Use with SLF4J placeholders: one {} per value

    // File operations
    public static final String MSG_FILE_OPEN = "Opening file: {}";
    /**
     * Takes two values in order: the file, then the page count. If SLF4J gets fewer arguments than
     * placeholders, it prints the leftover {} literally.
     */
    public static final String MSG_FILE_OPEN_SUCCESS = "Successfully opened: {} ({} pages)";
    public static final String MSG_FILE_OPEN_FAILED = "Failed to open file: {}";
    public static final String MSG_FILE_NOT_FOUND = "File not found: {}";
    public static final String MSG_FILE_READ_ERROR = "Error reading file: {}";

    // Parsing
    public static final String MSG_PARSE_START = "Starting parse of {}";
    /**
     * Takes the parsed target first and the record count second.
     */
    public static final String MSG_PARSE_COMPLETE = "Parse complete: {} ({} records)";
    /**
     * Takes the location first and the error text second.
     */
    public static final String MSG_PARSE_ERROR = "Parse error at {}: {}";
    public static final String MSG_PARSE_PAGE = "Parsing page {}";
    public static final String MSG_PARSE_RECORD = "Parsing record at offset {}";

    // SDI
    public static final String MSG_SDI_FOUND = "Found SDI at page {}";
    public static final String MSG_SDI_PARSE_SUCCESS = "SDI parsed: {} tables found";
    public static final String MSG_SDI_PARSE_FAILED = "Failed to parse SDI: {}";
    /**
     * Has no placeholder, so it is logged without arguments.
     */
    public static final String MSG_SDI_NOT_FOUND = "No SDI found in tablespace";

    // Export
    public static final String MSG_EXPORT_START = "Exporting {} to {}";
    public static final String MSG_EXPORT_COMPLETE = "Export complete: {} rows written";
    public static final String MSG_EXPORT_FAILED = "Export failed: {}";
    public static final String MSG_EXPORT_PROGRESS = "Exported {}/{} rows";

    // Scanning
    public static final String MSG_SCAN_START = "Starting scan: {}";
    /**
     * Takes three values: bytes done, bytes total and percent. For example, 512 of 2048 bytes
     * gives 512*100/2048 = 25, printed as "Scan progress: 512 / 2048 bytes (25%)".
     */
    public static final String MSG_SCAN_PROGRESS = "Scan progress: {} / {} bytes ({}%)";
    public static final String MSG_SCAN_COMPLETE = "Scan complete: {} pages found";
    public static final String MSG_SCAN_ERROR = "Scan error: {}";

    // Database
    public static final String MSG_DB_CONNECT = "Connecting to database: {}";
    public static final String MSG_DB_CONNECTED = "Database connected: {}";
    public static final String MSG_DB_ERROR = "Database error: {}";
    public static final String MSG_DB_QUERY = "Executing query: {}";

    // Project
    public static final String MSG_PROJECT_CREATE = "Creating project: {}";
    public static final String MSG_PROJECT_LOAD = "Loading project: {}";
    public static final String MSG_PROJECT_SAVE = "Saving project: {}";
    public static final String MSG_PROJECT_DELETE = "Deleting project: {}";

    // GUI
    public static final String MSG_GUI_START = "GUI application started";
    public static final String MSG_GUI_EXIT = "GUI application exiting";
    public static final String MSG_GUI_ACTION = "User action: {}";
    public static final String MSG_GUI_ERROR = "GUI error: {}";

    // Recovery
    public static final String MSG_RECOVERY_START = "Starting recovery: {}";
    /**
     * Takes the count first, then the kind of object found, as in "Found 3 dropped tables".
     */
    public static final String MSG_RECOVERY_FOUND = "Found {} dropped {}";
    public static final String MSG_RECOVERY_COMPLETE = "Recovery complete";
    public static final String MSG_RECOVERY_FAILED = "Recovery failed: {}";

    // General
    public static final String MSG_APP_START = "=== dbrecoverj {} started ===";
    /**
     * The start banner takes one value; the exit banner takes none.
     */
    public static final String MSG_APP_EXIT = "=== dbrecoverj exiting ===";
    public static final String MSG_APP_ERROR = "Application error: {}";

    // ==================== Size Formatting ====================

    /**
     * Format bytes into human-readable string.
     */
    public static String formatBytes(long bytes) {
        // Anything below 1024, including negative input, is printed as a raw byte count, so -5
        // gives "-5 B".
        if (bytes < 1024) return bytes + " B";
        // 1536 gives 1536/1024.0 = 1.5, printed as "1.5 KB". 1048575 rounds up to "1024.0 KB"
        // because it is still below the MB cutoff.
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        // From 1 GiB upward, output uses two decimals. String.format follows the default locale,
        // so the decimal mark can be a comma.
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Format duration in milliseconds to human-readable string.
     */
    public static String formatDuration(long ms) {
        // Below one second, including negatives, the raw millisecond count is printed.
        if (ms < 1000) return ms + "ms";
        // 59999 gives 59.999, which rounds to "60.0s" because the minute branch starts only at
        // 60000.
        if (ms < 60000) return String.format("%.1fs", ms / 1000.0);
        // 90000 gives 90000/60000.0 = 1.5, printed as "1.5m".
        if (ms < 3600000) return String.format("%.1fm", ms / 60000.0);
        return String.format("%.1fh", ms / 3600000.0);
    }
}
