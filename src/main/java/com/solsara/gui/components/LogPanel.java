/*
 * A log view that prints timestamped, color-styled lines into a read-only text pane. It is fed
 * both by direct log, logError, logWarning and logSuccess calls and by a listener registered with
 * GuiLogAppender at construction. Every append is posted to the event thread, where the shared
 * date format and document are used. The level combo sets GuiLogAppender's minimum level globally
 * rather than hiding lines already shown. dispose must be called when the panel is discarded so
 * the appender drops the listener.
 */
package com.solsara.gui.components;

import com.solsara.gui.Theme;
import com.solsara.log.GuiLogAppender;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * 日志面板
 */
public class LogPanel extends JPanel {

    private final JTextPane logPane;
    private final StyledDocument logDocument;
    /**
     * SimpleDateFormat is not thread-safe. It is used only inside appendStyled's event-thread
     * task, so callers on worker threads never share it concurrently.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    private final Style infoStyle;
    private final Style errorStyle;
    private final Style warningStyle;
    private final Style successStyle;
    private final Style debugStyle;
    private final Style timestampStyle;
    /**
     * Kept in a field so dispose can remove the same instance that was passed to addListener.
     */
    private final BiConsumer<GuiLogAppender.LogLevel, String> logListener;

    public LogPanel() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // 工具栏
        JPanel toolbar = new JPanel(new BorderLayout());
        JLabel titleLabel = new JLabel("Log");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 12f));

        JToolBar tools = new JToolBar();
        tools.setFloatable(false);
        tools.setBorderPainted(false);

        JButton clearButton = new JButton("Clear");
        clearButton.setFocusable(false);
        clearButton.addActionListener(e -> clear());
        tools.add(clearButton);

        JComboBox<String> levelFilter = new JComboBox<>(new String[]{"ALL", "DEBUG", "INFO", "WARN", "ERROR"});
        // The selection is set before the action listener is attached, so building the panel does
        // not call setMinLevel and the appender keeps its current level.
        levelFilter.setSelectedItem("INFO");
        levelFilter.setFocusable(false);
        levelFilter.addActionListener(e -> {
            String selected = (String) levelFilter.getSelectedItem();
            GuiLogAppender.LogLevel minLevel = switch (selected) {
                case "DEBUG" -> GuiLogAppender.LogLevel.DEBUG;
                case "INFO" -> GuiLogAppender.LogLevel.INFO;
                case "WARN" -> GuiLogAppender.LogLevel.WARN;
                case "ERROR" -> GuiLogAppender.LogLevel.ERROR;
                // "ALL" reaches this default branch and maps to TRACE.
                default -> GuiLogAppender.LogLevel.TRACE;
            };
            // This is a static setter, so the level applies to the appender as a whole, not just
            // to this panel.
            GuiLogAppender.setMinLevel(minLevel);
        });
        tools.addSeparator();
        tools.add(new JLabel("Level: "));
        tools.add(levelFilter);

        toolbar.add(titleLabel, BorderLayout.WEST);
        toolbar.add(tools, BorderLayout.EAST);

        // 日志文本区
        logPane = new JTextPane();
        logPane.setEditable(false);
        // The chosen family depends on which fonts are installed on the machine.
        String monoFont = preferredMonospaceFont();
        logPane.setFont(new Font(monoFont, Font.PLAIN, 12));
        logDocument = logPane.getStyledDocument();

        // 初始化样式
        infoStyle = logDocument.addStyle("info", null);
        StyleConstants.setForeground(infoStyle, new Color(0xCCCCCC));

        errorStyle = logDocument.addStyle("error", null);
        StyleConstants.setForeground(errorStyle, Theme.redColor);
        StyleConstants.setBold(errorStyle, true);

        warningStyle = logDocument.addStyle("warning", null);
        StyleConstants.setForeground(warningStyle, Theme.warningColor);

        successStyle = logDocument.addStyle("success", null);
        StyleConstants.setForeground(successStyle, Theme.greenColor);

        debugStyle = logDocument.addStyle("debug", null);
        StyleConstants.setForeground(debugStyle, new Color(0x888888));
        StyleConstants.setItalic(debugStyle, true);

        timestampStyle = logDocument.addStyle("timestamp", null);
        StyleConstants.setForeground(timestampStyle, Theme.mutedColor);
        // At 11 points, the timestamp is one point smaller than the pane's 12-point font.
        StyleConstants.setFontSize(timestampStyle, 11);

        JScrollPane scrollPane = new JScrollPane(logPane);
        scrollPane.setPreferredSize(new Dimension(0, 150));

        add(toolbar, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);

        logListener = (level, message) -> {
            // TRACE shares the DEBUG tag and style. INFO and any other level print untagged in the
            // info style.
            switch (level) {
                case ERROR -> appendStyled("[ERROR] " + message, errorStyle);
                case WARN -> appendStyled("[WARN] " + message, warningStyle);
                case DEBUG, TRACE -> appendStyled("[DEBUG] " + message, debugStyle);
                default -> appendStyled(message, infoStyle);
            }
        };
        // From here until dispose, the appender holds this listener and, through it, the panel.
        GuiLogAppender.addListener(logListener);
    }

    /**
     * 释放资源，移除日志监听器
     */
    public void dispose() {
        GuiLogAppender.removeListener(logListener);
    }

    /**
     * 添加日志信息
     */
    public void log(String message) {
        appendStyled(message, infoStyle);
    }

    /**
     * 添加错误信息
     */
    public void logError(String message) {
        appendStyled("[ERROR] " + message, errorStyle);
    }

    /**
     * 添加警告信息
     */
    public void logWarning(String message) {
        appendStyled("[WARN] " + message, warningStyle);
    }

    /**
     * 添加成功信息
     */
    public void logSuccess(String message) {
        appendStyled("[OK] " + message, successStyle);
    }

    private void appendStyled(String message, Style style) {
        // Both inserts run in one event-thread task, so a line's timestamp and message stay
        // adjacent even when several threads log at once.
        SwingUtilities.invokeLater(() -> {
            try {
                String timestamp = "[" + timeFormat.format(new Date()) + "] ";
                // Inserting at the current length is always a valid offset, so
                // BadLocationException is not expected here.
                logDocument.insertString(logDocument.getLength(), timestamp, timestampStyle);
                logDocument.insertString(logDocument.getLength(), message + "\n", style);
                // Moving the caret to the end keeps the newest line scrolled into view.
                logPane.setCaretPosition(logDocument.getLength());
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 清空日志
     */
    public void clear() {
        try {
            // Unlike appends, this runs on the caller's thread; the Clear button calls it from the
            // event thread.
            logDocument.remove(0, logDocument.getLength());
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first family in list order that is installed, so earlier names win. For example,
     * if only the last two names are present, the second-to-last is chosen. When none match, it
     * falls back to Font.DIALOG.
     */
    private static String preferredMonospaceFont() {
        String[] candidates = new String[]{
                "Microsoft YaHei UI",
                "Microsoft YaHei",
                "SimHei",
                "NSimSun",
                "SimSun",
                "Consolas",
                "Source Han Sans SC",
                "Noto Sans CJK SC",
                "MS Gothic",
                "Menlo",
                "Monaco",
                "Noto Sans Mono CJK SC",
                "WenQuanYi Zen Hei",
                "Monospaced"
        };
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // A set gives constant-time lookups for each candidate.
        Set<String> available = new HashSet<>(Arrays.asList(ge.getAvailableFontFamilyNames()));
        for (String name : candidates) {
            if (available.contains(name)) {
                return name;
            }
        }
        return Font.DIALOG;
    }

}
