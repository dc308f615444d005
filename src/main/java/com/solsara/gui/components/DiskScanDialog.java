/*
 * Modal dialog that collects a disk image path, output directory, page size, scan step and
 * leaf-only flag, then runs a DiskImageScanner on a SwingWorker thread so the window keeps
 * responding. Progress shows as an indeterminate bar plus a log area filled through appendLog,
 * which posts each line to the event thread. The table recovery and drop recovery buttons are
 * enabled only after a scan finishes without error, and both open follow-up dialogs aimed at the
 * output directory. Cancel and the window close button both interrupt a running scan before
 * disposing the dialog.
 */
package com.solsara.gui.components;

import com.solsara.core.disk.DiskImageScanner;
import com.solsara.gui.GuiPrefs;
import com.solsara.gui.Icons;
import com.solsara.gui.MainFrame;
import com.solsara.gui.Theme;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * 磁盘镜像扫描对话框
 */
public class DiskScanDialog extends JDialog {

    final MainFrame mainFrame;

    // 表单组件
    private JTextField imagePathField;
    private JTextField outputDirField;
    private JComboBox<String> pageSizeBox;
    private JSpinner scanStepSpinner;
    private JCheckBox leafOnlyCheckBox;

    // 状态组件
    JProgressBar progressBar;
    private JTextArea logArea;

    // 按钮
    JButton startButton;
    JButton recoverTablesButton;
    JButton dropRecoveryButton;
    private JButton cancelButton;

    /**
     * Most recent scan worker. It is null until the first Start Scan and is replaced on each later
     * start. Cancel interrupts it only while it is not done.
     */
    private SwingWorker<DiskImageScanner.ScanStats, String> scanWorker;

    public DiskScanDialog(MainFrame parent) {
        // The true flag makes the dialog modal, so setVisible on it blocks the caller until the
        // dialog is closed.
        super(parent, "Disk Image Scan", true);
        this.mainFrame = parent;

        setLayout(new BorderLayout(10, 10));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // 表单面板
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBorder(BorderFactory.createTitledBorder("Scan Settings"));
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every cell, so each row must reset gridx, gridy,
        // weightx and gridwidth itself.
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Disk Image
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0;
        formPanel.add(new JLabel("Disk Image:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        imagePathField = new JTextField(40);
        formPanel.add(imagePathField, gbc);
        gbc.gridx = 2; gbc.weightx = 0;
        JButton browseImageBtn = new JButton("Browse...");
        browseImageBtn.addActionListener(e -> browseDiskImage());
        formPanel.add(browseImageBtn, gbc);

        // Output Dir
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0;
        formPanel.add(new JLabel("Output Dir:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        outputDirField = new JTextField("disk-pages-out");
        formPanel.add(outputDirField, gbc);
        gbc.gridx = 2; gbc.weightx = 0;
        JButton browseOutBtn = new JButton("Browse...");
        browseOutBtn.addActionListener(e -> browseOutputDir());
        formPanel.add(browseOutBtn, gbc);

        // Page Size
        gbc.gridx = 0; gbc.gridy = 2; gbc.weightx = 0;
        formPanel.add(new JLabel("Page Size:"), gbc);
        // A gridwidth of 2 lets the combo span the text-field and button columns. The next row
        // sets it back to 1 because the constraints object is shared.
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.gridwidth = 2;
        // Each item's text must begin with the page size in bytes. selectedPageSize matches on
        // these prefixes and prefill selects by exact string, so renaming an item breaks both.
        pageSizeBox = new JComboBox<>(new String[]{"16384 (16K)", "4096 (4K)", "8192 (8K)", "32768 (32K)", "65536 (64K)"});
        formPanel.add(pageSizeBox, gbc);

        // Scan Step
        gbc.gridx = 0; gbc.gridy = 3; gbc.weightx = 0; gbc.gridwidth = 1;
        formPanel.add(new JLabel("Scan Step:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.gridwidth = 2;
        // Starts at 512, accepts 1 to 16384 and moves by 512 on arrow clicks. The model holds
        // Integer values, which startScan casts directly.
        scanStepSpinner = new JSpinner(new SpinnerNumberModel(512, 1, 16384, 512));
        formPanel.add(scanStepSpinner, gbc);

        // Leaf Only
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 3;
        leafOnlyCheckBox = new JCheckBox("Leaf index pages only", true);
        formPanel.add(leafOnlyCheckBox, gbc);

        // 进度条
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setString("Ready");

        // 日志区
        logArea = new JTextArea(10, 60);
        logArea.setEditable(false);
        Theme.styleCodeArea(logArea);
        JScrollPane logScroll = new JScrollPane(logArea);

        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        startButton = Theme.createPrimaryButton("Start Scan");
        startButton.setIcon(Icons.scan());
        startButton.addActionListener(e -> startScan());

        recoverTablesButton = Theme.createSecondaryButton("Recover Tables...");
        recoverTablesButton.setIcon(Icons.database());
        // Stays disabled until a scan completes successfully, since both follow-up actions read
        // the directory the scan fills.
        recoverTablesButton.setEnabled(false);
        recoverTablesButton.addActionListener(e -> recoverTables());

        dropRecoveryButton = Theme.createSecondaryButton("Drop Recovery...");
        dropRecoveryButton.setIcon(Icons.deleted());
        dropRecoveryButton.setEnabled(false);
        dropRecoveryButton.addActionListener(e -> dropRecovery());

        cancelButton = Theme.createSecondaryButton("Cancel");
        cancelButton.addActionListener(e -> {
            if (scanWorker != null && !scanWorker.isDone()) {
                // cancel(true) interrupts the worker thread. done() still runs, and because get()
                // then throws CancellationException, it reports Cancelled.
                scanWorker.cancel(true);
            }
            dispose();
        });
        // 窗口关闭按钮与 Cancel 一样先取消扫描
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                cancelButton.doClick();
            }
        });

        buttonPanel.add(startButton);
        buttonPanel.add(recoverTablesButton);
        buttonPanel.add(dropRecoveryButton);
        buttonPanel.add(cancelButton);

        // 布局组装
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(formPanel, BorderLayout.NORTH);
        topPanel.add(progressBar, BorderLayout.SOUTH);

        add(topPanel, BorderLayout.NORTH);
        add(logScroll, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // pack computes the dialog size first, so that setLocationRelativeTo can center a window
        // of known size over the parent.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Null or blank paths leave the current field text unchanged, and a null page size keeps the
     * current selection. Any other unlisted size selects 16K, so 2048, for example, becomes 16384.
     */
    public void prefill(String imagePath, String outputDir, Integer pageSize) {
        if (imagePath != null && !imagePath.isBlank()) {
            imagePathField.setText(imagePath);
        }
        if (outputDir != null && !outputDir.isBlank()) {
            outputDirField.setText(outputDir);
        }
        if (pageSize != null) {
            switch (pageSize) {
                case 4096:
                    pageSizeBox.setSelectedItem("4096 (4K)");
                    break;
                case 8192:
                    pageSizeBox.setSelectedItem("8192 (8K)");
                    break;
                case 32768:
                    pageSizeBox.setSelectedItem("32768 (32K)");
                    break;
                case 65536:
                    pageSizeBox.setSelectedItem("65536 (64K)");
                    break;
                default:
                    pageSizeBox.setSelectedItem("16384 (16K)");
                    break;
            }
        }
    }

    private void browseDiskImage() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Disk Image");
        chooser.setFileFilter(new FileNameExtensionFilter("Disk Images (*.img, *.dd, *.raw)", "img", "dd", "raw"));
        // Opens in the remembered image directory when GuiPrefs has one; otherwise the chooser
        // uses its default.
        GuiPrefs.lastDiskImageDir().ifPresent(dir -> chooser.setCurrentDirectory(dir.toFile()));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            imagePathField.setText(file.getAbsolutePath());
            // getParentFile can return null, so the directory is remembered only when a parent
            // exists.
            if (file.getParentFile() != null) {
                GuiPrefs.setLastDiskImageDir(file.getParentFile().toPath());
            }
        }
    }

    private void browseOutputDir() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Output Directory");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastDiskOutDir().ifPresent(dir -> chooser.setCurrentDirectory(dir.toFile()));
        // The save-style dialog lets the user type a directory name as well as pick an existing
        // one.
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            outputDirField.setText(dir.getAbsolutePath());
            GuiPrefs.setLastDiskOutDir(dir.toPath());
        }
    }

    /**
     * Maps the combo text back to bytes by its prefix, so "32768 (32K)" gives 32768. Null or
     * unmatched text falls back to 16384, the same default prefill uses.
     */
    private int selectedPageSize() {
        String selected = (String) pageSizeBox.getSelectedItem();
        if (selected == null) return 16384;
        if (selected.startsWith("4096")) return 4096;
        if (selected.startsWith("8192")) return 8192;
        if (selected.startsWith("32768")) return 32768;
        if (selected.startsWith("65536")) return 65536;
        return 16384;
    }

    private void startScan() {
        String imagePath = imagePathField.getText().trim();
        // Only the image path is checked here. The output directory, page size and step go to the
        // scanner exactly as read.
        if (imagePath.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select a disk image file.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // All inputs are read on the event thread into effectively final locals before the worker
        // starts. The background thread therefore never touches Swing components, and edits made
        // during the scan do not affect it.
        Path image = Path.of(imagePath);
        Path outputDir = Path.of(outputDirField.getText().trim());
        int pageSize = selectedPageSize();
        int scanStep = (Integer) scanStepSpinner.getValue();
        boolean leafOnly = leafOnlyCheckBox.isSelected();

        // The output directory is remembered as soon as the scan starts, even if the scan later
        // fails.
        GuiPrefs.setLastDiskOutDir(outputDir);

        // done() re-enables Start in every outcome, but re-enables the two follow-up buttons only
        // on success.
        startButton.setEnabled(false);
        recoverTablesButton.setEnabled(false);
        dropRecoveryButton.setEnabled(false);
        progressBar.setIndeterminate(true);
        progressBar.setString("Scanning...");
        logArea.setText("");

        appendLog("Starting disk scan...");
        appendLog("Image: " + image);
        appendLog("Output: " + outputDir);
        appendLog("Page size: " + pageSize + ", Step: " + scanStep + ", Leaf only: " + leafOnly);
        appendLog("");

        scanWorker = new SwingWorker<>() {
            @Override
            protected DiskImageScanner.ScanStats doInBackground() throws IOException {
                DiskImageScanner.ScanConfig config = new DiskImageScanner.ScanConfig(
                        image, outputDir, pageSize, scanStep, leafOnly);
                // try-with-resources closes the scanner even when scan throws. An IOException
                // reaches done() through get().
                try (DiskImageScanner scanner = new DiskImageScanner(config)) {
                    return scanner.scan();
                }
            }

            @Override
            protected void done() {
                // done() runs on the event thread, so it updates components directly.
                progressBar.setIndeterminate(false);
                startButton.setEnabled(true);
                try {
                    // get() rethrows a background failure wrapped in ExecutionException, whose
                    // message is built from the cause. If cancel was called, get() throws
                    // CancellationException instead.
                    DiskImageScanner.ScanStats stats = get();
                    progressBar.setString("Complete");
                    appendLog("");
                    appendLog("=== Scan Complete ===");
                    appendLog("Bytes scanned: " + stats.bytesScanned());
                    appendLog("Candidates: " + stats.candidates());
                    appendLog("Pages written: " + stats.pagesWritten());
                    appendLog("Leaf index pages: " + stats.indexLeafWritten());
                    appendLog("BLOB pages: " + stats.blobPagesWritten());
                    appendLog("LOB pages: " + stats.lobPagesWritten());
                    appendLog("Errors: " + stats.errors());
                    mainFrame.logSuccess("Disk scan complete: " + stats.pagesWritten() + " pages written");
                    recoverTablesButton.setEnabled(true);
                    dropRecoveryButton.setEnabled(true);
                } catch (CancellationException e) {
                    progressBar.setString("Cancelled");
                    appendLog("Scan cancelled by user");
                } catch (Exception e) {
                    progressBar.setString("Error");
                    appendLog("Error: " + e.getMessage());
                    mainFrame.logError("Disk scan failed: " + e.getMessage());
                }
            }
        };
        scanWorker.execute();
    }

    private void recoverTables() {
        // Reads the field at click time, so it uses whatever directory is typed now, which may
        // differ from the one the scan wrote to.
        Path pagesDir = Path.of(outputDirField.getText().trim());
        DictModeDialog dialog = new DictModeDialog(mainFrame, pagesDir, true);
        dialog.setVisible(true);
    }

    private void dropRecovery() {
        DropRecoveryDialog dialog = new DropRecoveryDialog(mainFrame);
        // Passes the field's current output directory as the third prefill value.
        dialog.prefill("", "", outputDirField.getText().trim());
        dialog.setVisible(true);
    }

    /**
     * Can be called from any thread, because the append and the scroll run on the event thread.
     * invokeLater runs tasks in call order, so lines keep their order.
     */
    void appendLog(String message) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(message + "\n");
            // Moving the caret to the document end scrolls the area so the newest line is visible.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }
}
