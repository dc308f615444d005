package com.solsara.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Logback appender that forwards user-facing log entries to listeners.
 *
 * This appender allows the GUI to display important logs to the user
 * while keeping technical details only in log files.
 *
 * Usage in GUI:
 * 1. Register a listener: GuiLogAppender.addListener(listener)
 * 2. Unregister on close with the same instance: GuiLogAppender.removeListener(listener)
 *
 * Configure in logback.xml:
 * <appender name="GUI" class="com.solsara.log.GuiLogAppender"/>
 */
public class GuiLogAppender extends AppenderBase<ILoggingEvent> {

    /**
     * Log level enum for listener callbacks.
     */
    public enum LogLevel {
        /**
         * Order matters: append filters by ordinal against minLevel, so the constants must stay
         * ordered from least to most severe.
         */
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * Listener interface for receiving log messages.
     */
    @FunctionalInterface
    public interface LogListener {
        void onLog(LogLevel level, String message);
    }

    /**
     * The lists are static, so every configured instance of this appender feeds the same
     * listeners. Copy-on-write lets listeners be added or removed while append iterates on a
     * logging thread. Adding the same listener twice delivers each entry twice.
     */
    private static final List<LogListener> listeners = new CopyOnWriteArrayList<>();
    private static final List<BiConsumer<LogLevel, String>> biConsumerListeners = new CopyOnWriteArrayList<>();

    private static volatile boolean enabled = true;
    private static volatile LogLevel minLevel = LogLevel.INFO;

    /**
     * Special logger name that should NOT be sent to GUI.
     * Use this for file-only logs via AppLogger.
     */
    public static final String FILE_ONLY_LOGGER = "com.solsara.gui.UserLog";

    /**
     * Register a log listener.
     */
    public static void addListener(LogListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Register a log listener using BiConsumer.
     */
    public static void addListener(BiConsumer<LogLevel, String> listener) {
        if (listener != null) {
            biConsumerListeners.add(listener);
        }
    }

    /**
     * Remove a log listener.
     */
    public static void removeListener(LogListener listener) {
        // Removal matches by equals, so the registered instance itself is needed; a new lambda
        // with the same body removes nothing.
        listeners.remove(listener);
    }

    /**
     * Remove a log listener.
     */
    public static void removeListener(BiConsumer<LogLevel, String> listener) {
        biConsumerListeners.remove(listener);
    }

    /**
     * Remove all listeners.
     */
    public static void clearListeners() {
        listeners.clear();
        biConsumerListeners.clear();
    }

    /**
     * Enable or disable the appender.
     */
    public static void setEnabled(boolean enabled) {
        GuiLogAppender.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Set minimum log level for GUI display.
     */
    public static void setMinLevel(LogLevel level) {
        minLevel = level;
    }

    public static LogLevel getMinLevel() {
        return minLevel;
    }

    @Override
    protected void append(ILoggingEvent event) {
        if (!enabled) return;
        // This skips all formatting when nobody is listening.
        if (listeners.isEmpty() && biConsumerListeners.isEmpty()) return;

        // Skip file-only logs
        if (FILE_ONLY_LOGGER.equals(event.getLoggerName())) return;

        // Convert Logback level to our enum
        LogLevel level = toLogLevel(event.getLevel());

        // Check minimum level
        if (level.ordinal() < minLevel.ordinal()) return;

        String message = event.getFormattedMessage();
        // Blank messages are dropped at every level, even when a throwable is attached.
        if (message == null || message.isBlank()) return;

        // Add context information if available
        String loggerName = event.getLoggerName();
        String shortLogger = shortenLoggerName(loggerName);

        // Format message with logger context
        StringBuilder formatted = new StringBuilder();
        formatted.append("[").append(shortLogger).append("] ");
        formatted.append(message);

        // This adds the fully qualified class name and message, e.g. "[c.s.p.InnoDbEngine] Read
        // failed (java.io.IOException: Short read)".
        if (event.getThrowableProxy() != null) {
            formatted.append(" (")
                .append(event.getThrowableProxy().getClassName())
                .append(": ")
                .append(event.getThrowableProxy().getMessage())
                .append(")");
        }

        String finalMessage = formatted.toString();

        // Notify LogListener listeners
        for (LogListener listener : listeners) {
            try {
                // Listeners run synchronously on the logging thread. Exceptions are swallowed so
                // that one failing listener does not stop the rest, but Errors still propagate.
                listener.onLog(level, finalMessage);
            } catch (Exception e) {
                // Prevent listener errors from affecting logging
            }
        }

        // Notify BiConsumer listeners
        for (BiConsumer<LogLevel, String> listener : biConsumerListeners) {
            try {
                listener.accept(level, finalMessage);
            } catch (Exception e) {
                // Prevent listener errors from affecting logging
            }
        }
    }

    private static LogLevel toLogLevel(Level level) {
        // A null or unrecognised level counts as INFO, which passes the default minimum.
        if (level == null) return LogLevel.INFO;
        return switch (level.toInt()) {
            case Level.TRACE_INT -> LogLevel.TRACE;
            case Level.DEBUG_INT -> LogLevel.DEBUG;
            case Level.INFO_INT -> LogLevel.INFO;
            case Level.WARN_INT -> LogLevel.WARN;
            case Level.ERROR_INT -> LogLevel.ERROR;
            default -> LogLevel.INFO;
        };
    }

    private static String shortenLoggerName(String loggerName) {
        if (loggerName == null) return "app";
        // Shorten com.solsara.parser.InnoDbEngine -> c.s.p.InnoDbEngine
        String[] parts = loggerName.split("\\.");
        // A name without a dot is returned unchanged.
        if (parts.length <= 1) return loggerName;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            // Empty segments from doubled or leading dots are skipped, so "a..b.C" becomes "a.b.C"
            // and ".a.C" becomes "a.C".
            if (!parts[i].isEmpty()) {
                sb.append(parts[i].charAt(0)).append(".");
            }
        }
        sb.append(parts[parts.length - 1]);
        return sb.toString();
    }
}
