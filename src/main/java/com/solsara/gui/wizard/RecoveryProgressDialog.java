/*
 * Modal progress window for a recovery run, with a project heading, a status line, a progress bar
 * with a detail line, a scrolling log and a cancel button. Every public update method hands its
 * work to the Swing event thread through invokeLater, so a background thread can call them
 * directly. The button's role depends on state: while the run is going it asks for confirmation,
 * sets the cancel flag and runs the action from setCancelAction. After a confirmed cancel or
 * showError it disposes the dialog, and after showComplete it is hidden. isCancelled exposes the
 * cancel flag to the caller.
 */
package com.solsara.gui.wizard;

import com.solsara.gui.GuiMessages;
import com.solsara.gui.Theme;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 恢复进度对话框
 * 显示恢复过程中的实时进度、状态和日志
 */
public class RecoveryProgressDialog extends JDialog {

    private final JLabel projectLabel;
    private final JLabel statusLabel;
    private final JProgressBar progressBar;
    private final JLabel detailLabel;
    private final JTextArea logArea;

    private final JButton cancelButton;

    /**
     * Optional; when it is null, a confirmed cancel only sets the flag and the status text.
     */
    private Runnable cancelAction;
    /**
     * Either cancelled or failed switches the button to closing the dialog; only cancelled is
     * reported by isCancelled.
     */
    private boolean cancelled = false;
    private boolean failed = false;

    public RecoveryProgressDialog(Frame parent, String projectName) {
        // The true argument makes the dialog modal.
        super(parent, GuiMessages.t("progress.title"), true);
        setLayout(new BorderLayout(10, 10));
        // The window's close button is ignored, so the dialog closes only through handleCancel's
        // dispose or a caller's dispose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);  // 不能直接关闭

        // 顶部信息面板
        JPanel infoPanel = new JPanel(new BorderLayout(5, 5));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));

        projectLabel = new JLabel(GuiMessages.t("progress.project", projectName));
        projectLabel.setFont(projectLabel.getFont().deriveFont(Font.BOLD, 14f));

        statusLabel = new JLabel(GuiMessages.t("progress.initializing"));
        statusLabel.setForeground(Theme.mutedColor);

        infoPanel.add(projectLabel, BorderLayout.NORTH);
        infoPanel.add(statusLabel, BorderLayout.SOUTH);

        // 进度条面板
        JPanel progressPanel = new JPanel(new BorderLayout(5, 5));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 5, 15));

        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        // Starts indeterminate with a 0..100 range; the first updateProgress call switches it to
        // determinate.
        progressBar.setIndeterminate(true);

        detailLabel = new JLabel(" ");
        detailLabel.setFont(detailLabel.getFont().deriveFont(11f));
        detailLabel.setForeground(Theme.mutedColor);

        progressPanel.add(progressBar, BorderLayout.CENTER);
        progressPanel.add(detailLabel, BorderLayout.SOUTH);

        // 日志面板
        JPanel logPanel = new JPanel(new BorderLayout());
        logPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 10, 15));

        // The 8 rows by 50 columns set only the preferred size; the fixed setSize below governs
        // the window.
        logArea = new JTextArea(8, 50);
        logArea.setEditable(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 11));

        JScrollPane logScrollPane = new JScrollPane(logArea);
        logScrollPane.setBorder(BorderFactory.createTitledBorder(GuiMessages.t("progress.logTitle")));

        logPanel.add(logScrollPane, BorderLayout.CENTER);

        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));

        cancelButton = Theme.createSecondaryButton(GuiMessages.t("common.cancel"));
        cancelButton.addActionListener(e -> handleCancel());
        buttonPanel.add(cancelButton);

        // 进度条与日志放在中间区域，SOUTH 与 PAGE_END 会互相覆盖
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(progressPanel, BorderLayout.NORTH);
        centerPanel.add(logPanel, BorderLayout.CENTER);

        add(infoPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);

        setSize(550, 400);
        setLocationRelativeTo(parent);
    }

    /**
     * 设置取消动作
     */
    public void setCancelAction(Runnable action) {
        this.cancelAction = action;
    }

    /**
     * 更新状态
     */
    public void updateStatus(String status) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(status);
            // appendLog schedules its own invokeLater, so the log line is added in a later
            // event-thread turn than the status text.
            appendLog(status);
        });
    }

    /**
     * 更新详细信息
     */
    public void updateDetail(String detail) {
        SwingUtilities.invokeLater(() -> detailLabel.setText(detail));
    }

    /**
     * 更新进度
     */
    public void updateProgress(int progress) {
        SwingUtilities.invokeLater(() -> {
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
            }
            // Read against the current maximum, which stays 100 until the two-argument overload
            // changes it; after updateProgress(3, 12), a call with 50 is measured against 12.
            progressBar.setValue(progress);
        });
    }

    /**
     * 更新进度（带总数）
     */
    public void updateProgress(int current, int total) {
        SwingUtilities.invokeLater(() -> {
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
            }
            // The maximum is set before the value; e.g. (3, 12) paints 25%.
            progressBar.setMaximum(total);
            progressBar.setValue(current);
        });
    }

    /**
     * 设置不确定进度模式
     */
    public void setIndeterminate(boolean indeterminate) {
        SwingUtilities.invokeLater(() -> progressBar.setIndeterminate(indeterminate));
    }

    /**
     * 添加日志
     */
    public void appendLog(String message) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(message + "\n");
            // Moving the caret to the end keeps the newest line scrolled into view.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * 恢复完成
     */
    public void showComplete(String message) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setIndeterminate(false);
            // Fills the bar to whatever maximum is current, so it shows 100% whether the range is
            // 0..100 or came from updateProgress(current, total).
            progressBar.setValue(progressBar.getMaximum());
            statusLabel.setText(message);
            statusLabel.setForeground(Theme.greenColor);
            // The button is hidden here, whereas showError relabels it to close.
            cancelButton.setVisible(false);

            appendLog(message);
        });
    }

    /**
     * 恢复失败
     */
    public void showError(String error) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setIndeterminate(false);
            statusLabel.setText(GuiMessages.t("progress.error", error));
            statusLabel.setForeground(Theme.redColor);
            cancelButton.setText(GuiMessages.t("common.close"));
            // Set on the event thread, so a click handled after this closes the dialog instead of
            // asking to cancel.
            failed = true;

            appendLog(GuiMessages.t("progress.error", error));
        });
    }

    /**
     * 检查是否已取消
     */
    public boolean isCancelled() {
        return cancelled;
    }

    private void handleCancel() {
        // After a confirmed cancel or an error, the button simply closes the dialog.
        if (cancelled || failed) {
            dispose();
            return;
        }

        int confirm = JOptionPane.showConfirmDialog(
                this,
                GuiMessages.t("progress.confirmCancel.message"),
                GuiMessages.t("progress.confirmCancel.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );

        // Answering No or closing the confirm box leaves the run going and both flags unchanged.
        if (confirm == JOptionPane.YES_OPTION) {
            cancelled = true;
            statusLabel.setText(GuiMessages.t("progress.cancelling"));

            // Runs on the event thread inside the click handler, so a long cancel action blocks
            // the UI until it returns.
            if (cancelAction != null) {
                cancelAction.run();
            }
        }
    }
}
