package com.solsara.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Application-wide centralized logging facade.
 *
 * Provides convenient static methods for getting loggers and managing
 * the logging context (MDC).
 *
 * Usage examples:
 *
 * // Basic logging
 * private static final Logger log = AppLogger.get(MyClass.class);
 * log.info("Operation completed");
 *
 * // With context (MDC), cleared after the action runs
 * AppLogger.withContext("file", "ibdata1").run(() -> {
 *     log.info("Parsing started");
 *     // ... operations
 * });
 *
 * // Quick context setting
 * AppLogger.setCurrentFile(path);
 * log.info("Processing file");
 * AppLogger.clearContext();
 */
public final class AppLogger {

    private AppLogger() {
        // Utility class
    }

    // ==================== Logger Access ====================

    /**
     * Get logger for the specified class.
     */
    public static Logger get(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    /**
     * Get logger by name.
     */
    public static Logger get(String name) {
        return LoggerFactory.getLogger(name);
    }

    /**
     * Get the root application logger.
     */
    public static Logger root() {
        // This is the parent name of the LOGGER_ names in LogConstants, so levels set on it reach
        // all of them.
        return LoggerFactory.getLogger("com.solsara");
    }

    // ==================== Context Management ====================

    /**
     * Start a new logging context (MDC scope).
     * Returns a builder whose run/call methods put back the thread's earlier context afterwards.
     *
     * Usage:
     * AppLogger.withContext("file", "ibdata1").run(() -> log.info("Parsing"));
     */
    public static LogContextBuilder withContext(String key, String value) {
        // The builder snapshots the thread's context when it is constructed, which is before this
        // first key is put. So run and call restore the context as it was without this key.
        return new LogContextBuilder().withContext(key, value);
    }

    /**
     * Set a context value for the current thread.
     */
    public static void setContext(String key, String value) {
        // A null value is ignored, so an existing value under the key stays; clearContext(key)
        // removes it.
        if (value != null) {
            MDC.put(key, value);
        }
    }

    /**
     * Set current file context.
     */
    public static void setCurrentFile(Path path) {
        if (path != null) {
            // CTX_FILE and CTX_FILENAME are always written together. For example, /data/t1.ibd
            // gives file=/data/t1.ibd and filename=t1.ibd.
            MDC.put(LogConstants.CTX_FILE, path.toString());
            MDC.put(LogConstants.CTX_FILENAME, path.getFileName().toString());
        }
    }

    /**
     * Set current operation context.
     */
    public static void setCurrentOperation(String operation) {
        if (operation != null) {
            MDC.put(LogConstants.CTX_OPERATION, operation);
        }
    }

    /**
     * Clear all context values.
     */
    public static void clearContext() {
        // This removes every key on the thread, including those set inside an enclosing
        // withContext scope, which then restores its snapshot only when it ends.
        MDC.clear();
    }

    /**
     * Clear a specific context value.
     */
    public static void clearContext(String key) {
        MDC.remove(key);
    }

    // ==================== Formatting Helpers ====================

    /**
     * Log an exception with proper formatting.
     * Logs the message at ERROR level, full stack trace at DEBUG level.
     */
    public static void logException(Logger log, String message, Throwable t) {
        // With no throwable, only the message is logged, at ERROR.
        if (t == null) {
            log.error(message);
            return;
        }

        // Log concise error at ERROR level
        log.error("{}: {} - {}", message, t.getClass().getSimpleName(), t.getMessage());

        // Log full stack trace at DEBUG level
        if (log.isDebugEnabled()) {
            // The guard matters because getStackTrace builds the whole trace string before debug
            // is called, whatever the level.
            log.debug("Stack trace for: {}\n{}", message, getStackTrace(t));
        }
    }

    /**
     * Log a warning with exception info (full stack trace only at DEBUG level).
     */
    public static void logWarning(Logger log, String message, Throwable t) {
        if (t == null) {
            log.warn(message);
            return;
        }

        // This line has only the simple class name and message of the outer throwable. Causes
        // appear only in the DEBUG stack trace.
        log.warn("{}: {} - {}", message, t.getClass().getSimpleName(), t.getMessage());

        if (log.isDebugEnabled()) {
            log.debug("Stack trace for: {}\n{}", message, getStackTrace(t));
        }
    }

    /**
     * Get stack trace as string.
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Timed operation logging.
     * Usage:
     * try (var timing = AppLogger.timed(log, "operation_name")) {
     *     // ... operation
     * }
     * // Automatically logs duration when closed
     */
    public static TimedOperation timed(Logger log, String operationName) {
        return new TimedOperation(log, operationName);
    }

    /**
     * Autocloseable timed operation.
     */
    public static class TimedOperation implements AutoCloseable {
        private final Logger log;
        private final String operationName;
        private final long startTime;
        private String result = "completed";

        TimedOperation(Logger log, String operationName) {
            this.log = log;
            this.operationName = operationName;
            // This is wall-clock time in milliseconds. The start line is written at DEBUG here;
            // the INFO line with the duration is written only on close.
            this.startTime = System.currentTimeMillis();
            log.debug("{} started", operationName);
        }

        /**
         * This replaces "completed" in the closing line. For example, setResult("failed") gives
         * "parse_ibd failed (120ms)".
         */
        public void setResult(String result) {
            this.result = result;
        }

        @Override
        public void close() {
            // Each close logs again, measured from construction to that call.
            long duration = System.currentTimeMillis() - startTime;
            log.info("{} {} ({}ms)", operationName, result, duration);
        }
    }

    // ==================== Progress Logging ====================

    /**
     * Log progress for long-running operations.
     */
    public static void logProgress(Logger log, String operation, long current, long total) {
        // A total of zero or less is treated as unknown, so only the count is logged.
        if (total <= 0) {
            log.info("{}: {}", operation, current);
        } else {
            // Integer division truncates, so 1 of 3 gives 33%. current is not capped, so a current
            // above total gives more than 100%.
            int percent = (int) (current * 100 / total);
            log.info("{}: {}/{} ({}%)", operation, current, total, percent);
        }
    }

    /**
     * Log progress at debug level (for less verbose output).
     */
    public static void logProgressDebug(Logger log, String operation, long current, long total) {
        if (total <= 0) {
            log.debug("{}: {}", operation, current);
        } else {
            int percent = (int) (current * 100 / total);
            log.debug("{}: {}/{} ({}%)", operation, current, total, percent);
        }
    }

    // ==================== System Info ====================

    /**
     * Log system information at startup.
     */
    public static void logSystemInfo(Logger log) {
        log.info("=== System Information ===");
        log.info("OS: {} {} ({})",
            System.getProperty("os.name"),
            System.getProperty("os.version"),
            System.getProperty("os.arch"));
        log.info("Java: {} ({})",
            System.getProperty("java.version"),
            System.getProperty("java.vendor"));
        log.info("JVM: {} {} ({})",
            System.getProperty("java.vm.name"),
            System.getProperty("java.vm.version"),
            System.getProperty("java.vm.vendor"));

        Runtime rt = Runtime.getRuntime();
        // This gives whole megabytes by integer division, so 1,572,864 bytes shows as 1MB.
        long maxMem = rt.maxMemory() / (1024 * 1024);
        long totalMem = rt.totalMemory() / (1024 * 1024);
        long freeMem = rt.freeMemory() / (1024 * 1024);
        log.info("Memory: max={}MB, total={}MB, free={}MB", maxMem, totalMem, freeMem);
        log.info("Working Directory: {}", System.getProperty("user.dir"));
        log.info("========================");
    }

    /**
     * Log memory usage.
     */
    public static void logMemoryUsage(Logger log) {
        Runtime rt = Runtime.getRuntime();
        // Used is the heap currently reserved minus its free part. max is the limit the heap may
        // grow to.
        long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long max = rt.maxMemory() / (1024 * 1024);
        log.debug("Memory usage: {}MB / {}MB", used, max);
    }

    // ==================== Builder Pattern ====================

    /**
     * Builder for nested logging contexts.
     */
    public static class LogContextBuilder {

        /** The thread's context before this scope, put back when the scope ends. */
        private final Map<String, String> outer = MDC.getCopyOfContextMap();

        /**
         * Each call writes straight into the thread's MDC, so the value is visible at once, even
         * before run or call. A builder that never runs leaves its values in place. A null value
         * is skipped and keeps any earlier value under that key.
         */
        public LogContextBuilder withContext(String key, String value) {
            if (value != null) {
                MDC.put(key, value);
            }
            return this;
        }

        public LogContextBuilder withFile(Path file) {
            if (file != null) {
                MDC.put(LogConstants.CTX_FILE, file.toString());
                MDC.put(LogConstants.CTX_FILENAME, file.getFileName().toString());
            }
            return this;
        }

        public LogContextBuilder withOperation(String operation) {
            if (operation != null) {
                MDC.put(LogConstants.CTX_OPERATION, operation);
            }
            return this;
        }

        /**
         * Execute code within this context.
         */
        public void run(Runnable action) {
            try {
                action.run();
            } finally {
                // getCopyOfContextMap gives null when the thread had no context, so clearing drops
                // every key this scope set. Otherwise the snapshot replaces whatever the action
                // left behind, including keys the action added itself.
                if (outer == null) MDC.clear(); else MDC.setContextMap(outer);
            }
        }

        /**
         * Execute code within this context and return result.
         */
        public <T> T call(Callable<T> action) throws Exception {
            try {
                return action.call();
            } finally {
                // Same restore as in run, so it also happens when the callable throws.
                if (outer == null) MDC.clear(); else MDC.setContextMap(outer);
            }
        }
    }
}
