/*
 * A bottom status bar that shows a message on the left and JVM heap usage on the right. A
 * repeating Swing timer refreshes the heap figure every five seconds, and setError turns the
 * message red for five seconds using a one-shot timer. Both timers fire on the event thread, so
 * they update the labels directly.
 */
package com.solsara.gui.components;

import com.solsara.gui.Theme;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * 底部状态栏
 * 显示当前状态和内存使用
 */
public class StatusBar extends JPanel {

    private final JLabel messageLabel;
    private final JLabel memoryLabel;
    private final Timer memoryTimer;
    /**
     * Holds the latest one-shot reset timer, so that a newer error can stop it.
     */
    private Timer resetColorTimer;

    public StatusBar() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x3C3F41)),
                BorderFactory.createEmptyBorder(3, 8, 3, 8)
        ));

        messageLabel = new JLabel("Ready");
        messageLabel.setFont(messageLabel.getFont().deriveFont(11f));
        memoryLabel = new JLabel();
        memoryLabel.setFont(memoryLabel.getFont().deriveFont(11f));
        memoryLabel.setForeground(Theme.mutedColor);

        add(messageLabel, BorderLayout.WEST);
        add(memoryLabel, BorderLayout.EAST);

        // 每5秒更新内存使用
        memoryTimer = new Timer(5000, e -> updateMemoryUsage());
        memoryTimer.start();

        updateMemoryUsage();
    }

    /**
     * Changes only the text; a red color left by a recent setError stays until its timer fires.
     */
    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    public void setError(String message) {
        messageLabel.setText(message);
        messageLabel.setForeground(Theme.redColor);
        // 5秒后恢复颜色
        if (resetColorTimer != null) resetColorTimer.stop(); // 上一次的计时不再提前恢复颜色
        resetColorTimer = new Timer(5000, e -> {
            // Restores the look-and-feel's default label color rather than a previously saved one.
            messageLabel.setForeground(UIManager.getColor("Label.foreground"));
        });
        resetColorTimer.setRepeats(false);
        resetColorTimer.start();
    }

    private void updateMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, truncated to whole MB by integer division: 268435456
        // total and 100663296 free bytes give "160 MB / 256 MB". Total is the heap currently
        // allocated, not the maximum.
        long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long totalMB = runtime.totalMemory() / (1024 * 1024);
        memoryLabel.setText(String.format("Memory: %d MB / %d MB", usedMB, totalMB));
    }
}
