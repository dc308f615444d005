/*
 * Runs a modal three-card wizard that collects a recovery scenario, a version series with a page
 * size, and a list of input paths, then hands them to the matching tool. Navigation swaps
 * CardLayout cards, and currentStep decides which buttons are enabled. The scenario radios pick a
 * Mode that relabels the step-3 buttons and clears the shared SelectedListModel. On Start, onStart
 * saves version and page size to GuiConfig and routes by mode. Conventional inputs are split by
 * kind and opened in the main frame, with .ibd files fed to a background SwingWorker that builds a
 * project database, scans pages and imports metadata; other modes open their own dialogs prefilled
 * from the selected paths.
 */
package com.solsara.gui.wizard;

import app.metadata.ProjectDatabase;
import app.metadata.ScanSource;
import app.metadata.MetadataImporter;
import app.metadata.SysTableLoader;
import app.metadata.PageExtractor;
import app.metadata.ScanOptions;
import app.metadata.PageScan;

import com.solsara.gui.GuiConfig;
import com.solsara.gui.GuiMessages;
import com.solsara.gui.GuiPrefs;
import com.solsara.gui.Icons;
import com.solsara.gui.MainFrame;
import com.solsara.gui.Theme;
import com.solsara.gui.components.DictModeDialog;
import com.solsara.gui.components.DiskScanDialog;
import com.solsara.gui.components.DropRecoveryDialog;
import com.solsara.gui.components.MariaDbDatadirDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Recovery wizard in three steps: 1) choose scenario, 2) configure version
 * and page size, 3) choose sources.
 */
public final class RecoveryWizardDialog extends JDialog {

    /**
     * Recovery scenarios; currentMode maps the selected step-1 radio to one of these, and
     * applyMode, onStart and buildProjectName each switch on it.
     */
    public enum Mode {
        CONVENTIONAL,
        MYSQL5_DATADIR,
        DROP_DATABASE,
        DROP_TABLE,
        RAW_DISK
    }

    /**
     * Parent window; it also receives loaded files and log messages and, once a recovery worker
     * finishes, the new project id.
     */
    final MainFrame mainFrame;

    /**
     * The three step panels are registered under the names step1, step2 and step3, which showStep
     * must match exactly.
     */
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);

    /**
     * Navigation buttons; updateNavButtons enables Previous above step 1, Next below step 3, and
     * Start only on step 3.
     */
    private final JButton previousButton = Theme.createSecondaryButton(GuiMessages.t("common.previous"));
    private final JButton nextButton = Theme.createPrimaryButton(GuiMessages.t("common.next"));
    private final JButton cancelButton = Theme.createSecondaryButton(GuiMessages.t("common.cancel"));

    /**
     * All five radios join one ButtonGroup in buildStep1Panel, so exactly one is selected after
     * initControls; currentMode tests them in a fixed order and falls back to conventional.
     */
    private final JRadioButton conventionalRadio = new JRadioButton(GuiMessages.t("wizard.mode.conventional"));
    private final JRadioButton mysql5DatadirRadio = new JRadioButton(GuiMessages.t("wizard.mode.mysql5Datadir"));
    private final JRadioButton dropDatabaseRadio = new JRadioButton(GuiMessages.t("wizard.mode.dropDatabase"));
    private final JRadioButton dropTableRadio = new JRadioButton(GuiMessages.t("wizard.mode.dropTable"));
    private final JRadioButton rawDiskRadio = new JRadioButton(GuiMessages.t("wizard.mode.rawDisk"));

    /**
     * Index order matters: initControls selects by index 0 to 3, and onStart reduces the chosen
     * label to its leading series, such as 5.7, by prefix match.
     */
    private final JComboBox<String> versionCombo = new JComboBox<>(new String[]{"5.5 Series", "5.6 Series", "5.7 Series", "8.0 Series"});
    /**
     * Fixed page-size choices; a configured value outside this list leaves the earlier selection
     * in place, because a non-editable JComboBox ignores setSelectedItem for items it does not
     * contain.
     */
    private final JComboBox<Integer> pageSizeCombo = new JComboBox<>(new Integer[]{4096, 8192, 16384, 32768, 65536});

    /**
     * Heading on step 3 that names the active mode; applyMode rewrites it.
     */
    private final JLabel modeLabel = new JLabel();
    /**
     * Summary of the selected inputs, rebuilt by refreshSummary after each change to the list.
     */
    private final JLabel selectionLabel = new JLabel(GuiMessages.t("wizard.status.noSelection"));
    /**
     * Text and enabled state of these two chooser buttons change with the mode in applyMode.
     */
    private final JButton chooseFilesButton = Theme.createSecondaryButton(GuiMessages.t("wizard.choose.files"));
    private final JButton chooseDirectoriesButton = Theme.createSecondaryButton(GuiMessages.t("wizard.choose.directories"));
    private final JButton startButton = Theme.createPrimaryButton(GuiMessages.t("common.start"));

    /**
     * Shared by the table, the summary label and the delete-button editor; after any change,
     * refreshSummary has to run for the label to match.
     */
    final SelectedListModel selectedModel = new SelectedListModel();
    private final JTable selectedTable;

    /**
     * 1-based index of the visible card; the navigation listeners keep it within 1 to 3.
     */
    private int currentStep = 1;

    /**
     * Builds all three cards first so initControls can set control state before any listener is
     * attached; bindActions comes afterwards, so no listener of this class reacts to those
     * defaults. pack then sizes the window to at least the 820 by 540 minimum.
     */
    public RecoveryWizardDialog(MainFrame mainFrame) {
        super(mainFrame, GuiMessages.t("wizard.title"), true);
        this.mainFrame = mainFrame;
        this.selectedTable = new JTable(selectedModel);

        setLayout(new BorderLayout());
        setMinimumSize(new Dimension(820, 540));

        cardPanel.add(buildStep1Panel(), "step1");
        cardPanel.add(buildStep2Panel(), "step2");
        cardPanel.add(buildStep3Panel(), "step3");

        add(cardPanel, BorderLayout.CENTER);
        add(buildButtonPanel(), BorderLayout.SOUTH);

        initControls();
        bindActions();

        pack();
        setLocationRelativeTo(mainFrame);
    }

    private void initControls() {
        // Default version.
        versionCombo.setSelectedIndex(3);
        // Fallback selection: if GuiConfig.pageSize() returns a value not in the list, the combo
        // keeps 16384.
        pageSizeCombo.setSelectedItem(16384);
        pageSizeCombo.setSelectedItem(GuiConfig.pageSize());
        // Matches the stored series by prefix, so a stored 5.6 selects index 1; anything not
        // starting with 5.5, 5.6 or 5.7 selects 8.0 Series.
        String v = GuiConfig.mysqlVersionSeries();
        if (v.startsWith("5.5")) versionCombo.setSelectedIndex(0);
        else if (v.startsWith("5.6")) versionCombo.setSelectedIndex(1);
        else if (v.startsWith("5.7")) versionCombo.setSelectedIndex(2);
        else versionCombo.setSelectedIndex(3);

        conventionalRadio.setSelected(true);
        // Called directly because setSelected fires no ActionEvent and the radio listeners are not
        // bound yet; this sets the step-3 labels and empties the list.
        applyMode(Mode.CONVENTIONAL);

        updateNavButtons();
    }

    /**
     * The navigation lambdas clamp currentStep to 1..3 before showStep, so a click at either end
     * only redraws the current card.
     */
    private void bindActions() {
        cancelButton.addActionListener(e -> dispose());

        previousButton.addActionListener(e -> {
            if (currentStep > 1) currentStep--;
            showStep(currentStep);
        });

        nextButton.addActionListener(e -> {
            if (currentStep < 3) currentStep++;
            showStep(currentStep);
        });

        startButton.addActionListener(e -> onStart());

        chooseFilesButton.addActionListener(e -> chooseFiles());
        chooseDirectoriesButton.addActionListener(e -> chooseDirectory());

        // One shared listener for all radios: it rereads the group instead of using the event
        // source, then resets step-3 state through applyMode.
        ActionListener modeListener = e -> applyMode(currentMode());
        conventionalRadio.addActionListener(modeListener);
        mysql5DatadirRadio.addActionListener(modeListener);
        dropDatabaseRadio.addActionListener(modeListener);
        dropTableRadio.addActionListener(modeListener);
        rawDiskRadio.addActionListener(modeListener);
    }

    /**
     * Cancel sits alone on the left. Previous, Next and Start share the right side and are enabled
     * per step rather than hidden.
     */
    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        left.add(cancelButton);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.add(previousButton);
        right.add(nextButton);
        right.add(startButton);
        panel.add(left, BorderLayout.WEST);
        panel.add(right, BorderLayout.EAST);
        return panel;
    }

    /**
     * Step 1: a vertical stack of the five scenario radios under a bold heading, spaced by fixed
     * struts.
     */
    private JPanel buildStep1Panel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        JLabel title = new JLabel(GuiMessages.t("wizard.step1.title"));
        title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));

        // Grouping makes the radios mutually exclusive, which currentMode relies on.
        ButtonGroup group = new ButtonGroup();
        group.add(conventionalRadio);
        group.add(mysql5DatadirRadio);
        group.add(dropDatabaseRadio);
        group.add(dropTableRadio);
        group.add(rawDiskRadio);

        JPanel radios = new JPanel();
        radios.setLayout(new BoxLayout(radios, BoxLayout.Y_AXIS));
        radios.add(Box.createVerticalStrut(12));
        radios.add(conventionalRadio);
        radios.add(Box.createVerticalStrut(10));
        radios.add(mysql5DatadirRadio);
        radios.add(Box.createVerticalStrut(10));
        radios.add(dropDatabaseRadio);
        radios.add(Box.createVerticalStrut(10));
        radios.add(dropTableRadio);
        radios.add(Box.createVerticalStrut(10));
        radios.add(rawDiskRadio);

        panel.add(title, BorderLayout.NORTH);
        panel.add(radios, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Step 2: a two-row GridBag form that pairs labels with the version and page-size combos, with
     * a muted hint below.
     */
    private JPanel buildStep2Panel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        JLabel title = new JLabel(GuiMessages.t("wizard.step2.title"));
        title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 8, 8, 8);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.gridx = 0; gbc.gridy = 0;
        form.add(new JLabel(GuiMessages.t("wizard.option.mysqlVersion")), gbc);
        // weightx 1.0 on the combo column lets it take the extra width; it is reset to 0 before
        // each label.
        gbc.gridx = 1; gbc.weightx = 1.0;
        form.add(versionCombo, gbc);

        gbc.gridx = 0; gbc.gridy = 1;
        gbc.weightx = 0.0;
        form.add(new JLabel(GuiMessages.t("wizard.option.pageSize")), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        form.add(pageSizeCombo, gbc);

        JLabel hint = new JLabel(GuiMessages.t("wizard.option.pageSizeHint"));
        hint.setForeground(Theme.mutedColor);

        panel.add(title, BorderLayout.NORTH);
        panel.add(form, BorderLayout.CENTER);
        panel.add(hint, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Step 3: the mode heading and chooser buttons sit above the selection table, and the summary
     * label sits below.
     */
    private JPanel buildStep3Panel() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        JPanel top = new JPanel(new BorderLayout(8, 8));
        modeLabel.setFont(modeLabel.getFont().deriveFont(Font.BOLD, 14f));
        JPanel buttonsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        chooseFilesButton.setIcon(Icons.ibd());
        chooseDirectoriesButton.setIcon(Icons.folder());
        JButton clearButton = Theme.createSecondaryButton(GuiMessages.t("wizard.clearList"));
        // Clearing the model fires only a table event, so the label needs the explicit
        // refreshSummary.
        clearButton.addActionListener(e -> {
            selectedModel.clear();
            refreshSummary();
        });
        buttonsRow.add(chooseFilesButton);
        buttonsRow.add(chooseDirectoriesButton);
        buttonsRow.add(clearButton);
        top.add(modeLabel, BorderLayout.NORTH);
        top.add(buttonsRow, BorderLayout.CENTER);

        selectedTable.setFillsViewportHeight(true);
        selectedTable.setRowHeight(24);
        // Column widths follow SelectedListModel's column order: path, type, size and the delete
        // action.
        selectedTable.getColumnModel().getColumn(0).setPreferredWidth(420);
        selectedTable.getColumnModel().getColumn(1).setPreferredWidth(120);
        selectedTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        selectedTable.getColumnModel().getColumn(3).setPreferredWidth(70);
        // Column 3 is the only editable column; the renderer draws a button and the editor turns a
        // click into a row removal.
        selectedTable.getColumnModel().getColumn(3).setCellRenderer(new ButtonRenderer());
        selectedTable.getColumnModel().getColumn(3).setCellEditor(new ButtonEditor());

        selectionLabel.setForeground(Theme.mutedColor);
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bottom.add(selectionLabel);

        panel.add(top, BorderLayout.NORTH);
        panel.add(new JScrollPane(selectedTable), BorderLayout.CENTER);
        panel.add(bottom, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Builds the selectionLabel text from the model's counts. With no rows it shows the
     * no-selection text. Otherwise it prints the total and, in parentheses, only the kinds with a
     * nonzero count, joined by commas. For example, three ibd items and one dir give the selected
     * text for 4, then the ibd text for 3 and the directories text for 1.
     */
    void refreshSummary() {
        int total = selectedModel.getRowCount();
        if (total == 0) {
            selectionLabel.setText(GuiMessages.t("wizard.status.noSelection"));
            return;
        }

        // The kinds counted are those set by chooseFiles and chooseDirectory; an item of any other
        // kind adds to the total but to no part.
        int ibd = selectedModel.countByKind("ibd");
        int myd = selectedModel.countByKind("myd");
        int frm = selectedModel.countByKind("frm");
        int page = selectedModel.countByKind("page");
        int dir = selectedModel.countByKind("dir");
        int image = selectedModel.countByKind("image");

        StringBuilder sb = new StringBuilder();
        sb.append(GuiMessages.t("wizard.status.selected", total));

        List<String> parts = new ArrayList<>();
        if (ibd > 0) parts.add(GuiMessages.t("wizard.status.ibdFiles", ibd));
        if (myd > 0) parts.add(GuiMessages.t("wizard.status.mydFiles", myd));
        if (frm > 0) parts.add(GuiMessages.t("wizard.status.frmFiles", frm));
        if (page > 0) parts.add(GuiMessages.t("wizard.status.pageFiles", page));
        if (dir > 0) parts.add(GuiMessages.t("wizard.status.directories", dir));
        if (image > 0) parts.add(GuiMessages.t("wizard.status.images", image));
        if (!parts.isEmpty()) {
            sb.append(" (").append(String.join(", ", parts)).append(")");
        }
        selectionLabel.setText(sb.toString());
    }

    /**
     * Shows the card for the given step; an out-of-range value switches no card, and the buttons
     * are still updated from it.
     */
    private void showStep(int step) {
        currentStep = step;
        switch (currentStep) {
            case 1 -> cardLayout.show(cardPanel, "step1");
            case 2 -> cardLayout.show(cardPanel, "step2");
            case 3 -> cardLayout.show(cardPanel, "step3");
            default -> {
            }
        }
        updateNavButtons();
    }

    /**
     * Start is enabled only on the last step, so onStart runs only after the sources card has been
     * reached.
     */
    private void updateNavButtons() {
        previousButton.setEnabled(currentStep > 1);
        nextButton.setEnabled(currentStep < 3);
        startButton.setEnabled(currentStep == 3);
    }

    /**
     * Derives the mode from the radios on each call instead of caching it, so every caller sees
     * the radio that is selected at that moment.
     */
    private Mode currentMode() {
        if (mysql5DatadirRadio.isSelected()) return Mode.MYSQL5_DATADIR;
        if (dropDatabaseRadio.isSelected()) return Mode.DROP_DATABASE;
        if (dropTableRadio.isSelected()) return Mode.DROP_TABLE;
        if (rawDiskRadio.isSelected()) return Mode.RAW_DISK;
        return Mode.CONVENTIONAL;
    }

    /**
     * Resets step 3 for the given mode. It retitles the card, drops every selected item so inputs
     * chosen for one mode do not carry over to another, and sets which chooser buttons work.
     * Conventional allows both files and directories, raw disk only image files, and the three
     * other modes only a directory.
     */
    private void applyMode(Mode mode) {
        modeLabel.setText(switch (mode) {
            case CONVENTIONAL -> GuiMessages.t("wizard.step3.conventional");
            case MYSQL5_DATADIR -> GuiMessages.t("wizard.step3.mysql5Datadir");
            case DROP_DATABASE -> GuiMessages.t("wizard.step3.dropDatabase");
            case DROP_TABLE -> GuiMessages.t("wizard.step3.dropTable");
            case RAW_DISK -> GuiMessages.t("wizard.step3.rawDisk");
        });

        selectedModel.clear();
        refreshSummary();

        if (mode == Mode.CONVENTIONAL) {
            chooseFilesButton.setEnabled(true);
            chooseDirectoriesButton.setEnabled(true);
            chooseFilesButton.setText(GuiMessages.t("wizard.choose.dataFiles"));
            chooseDirectoriesButton.setText(GuiMessages.t("wizard.choose.scanDirectories"));
        } else if (mode == Mode.RAW_DISK) {
            chooseFilesButton.setEnabled(true);
            chooseDirectoriesButton.setEnabled(false);
            chooseFilesButton.setText(GuiMessages.t("wizard.choose.imageFile"));
        } else {
            chooseFilesButton.setEnabled(false);
            chooseDirectoriesButton.setEnabled(true);
            chooseDirectoriesButton.setText(GuiMessages.t("wizard.choose.datadir"));
        }
    }

    /**
     * Lets the user pick several files and appends them to the list. In conventional mode each
     * file's kind comes from its extension through detectKind. Raw disk is the only other mode
     * with this button enabled, and there every file is tagged image.
     */
    private void chooseFiles() {
        Mode mode = currentMode();
        JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled(true);
        // Starts in the remembered browse directory when one is stored.
        GuiPrefs.lastBrowseDir().ifPresent(p -> fc.setCurrentDirectory(p.toFile()));
        if (mode == Mode.CONVENTIONAL) {
            fc.setDialogTitle(GuiMessages.t("wizard.fileChooser.dataTitle"));
            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                    "MySQL/Page Files (*.ibd, *.MYD, *.frm, *.page)", "ibd", "MYD", "myd", "frm", "page");
            fc.setFileFilter(filter);
        } else {
            fc.setDialogTitle(GuiMessages.t("wizard.fileChooser.imageTitle"));
            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                    "Disk Images (*.img, *.dd, *.raw)", "img", "dd", "raw");
            fc.setFileFilter(filter);
        }

        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File f : fc.getSelectedFiles()) {
                Path p = f.toPath();
                String kind = mode == Mode.CONVENTIONAL ? detectKind(p) : "image";
                // add ignores a path that is already listed, so picking the same file twice leaves
                // one row.
                selectedModel.add(new SelectedItem(p, kind));
                // The browse directory is updated per file and ends as the parent of the last
                // selected file.
                if (f.getParentFile() != null) {
                    GuiPrefs.setLastBrowseDir(f.getParentFile().toPath());
                }
            }
            // The summary is refreshed only when the dialog was approved; cancelling leaves the
            // list and the label untouched.
            refreshSummary();
        }
    }

    /**
     * Lets the user pick one directory and adds it with kind dir in every mode; the directory
     * itself, not its parent, becomes the next start folder.
     */
    private void chooseDirectory() {
        Mode mode = currentMode();
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(GuiMessages.t("wizard.fileChooser.directoryTitle"));
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        GuiPrefs.lastBrowseDir().ifPresent(p -> fc.setCurrentDirectory(p.toFile()));

        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            GuiPrefs.setLastBrowseDir(f.toPath());
            if (mode == Mode.CONVENTIONAL) {
                selectedModel.add(new SelectedItem(f.toPath(), "dir"));
                refreshSummary();
            } else {
                selectedModel.add(new SelectedItem(f.toPath(), "dir"));
                refreshSummary();
            }
        }
    }

    /**
     * Validates and dispatches the wizard's choices. The version label is reduced to its series:
     * 5.7 Series becomes 5.7, and a null or unmatched label falls back to 8.0. Version and page
     * size are written to GuiConfig before the empty-list check, so they persist even when the
     * user is sent back to pick inputs. The dialog then hands off by mode and closes itself when
     * handledByDialog is true.
     */
    private void onStart() {
        String mysqlVer = (String) versionCombo.getSelectedItem();
        String ver;
        if (mysqlVer == null) ver = "8.0";
        else if (mysqlVer.startsWith("5.5")) ver = "5.5";
        else if (mysqlVer.startsWith("5.6")) ver = "5.6";
        else if (mysqlVer.startsWith("5.7")) ver = "5.7";
        else ver = "8.0";

        // A null page size leaves the stored value unchanged here and falls back to 16384 for
        // conventional recovery below.
        Integer pageSize = (Integer) pageSizeCombo.getSelectedItem();
        if (pageSize != null) GuiConfig.setPageSize(pageSize);
        GuiConfig.setMysqlVersionSeries(ver);

        Mode mode = currentMode();
        List<SelectedItem> items = selectedModel.items();
        // With nothing selected, a tip is shown and the wizard stays open on step 3.
        if (items.isEmpty()) {
            JOptionPane.showMessageDialog(this, GuiMessages.t("wizard.message.selectInput"),
                    GuiMessages.t("common.tip"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        boolean handledByDialog = true;
        switch (mode) {
            case CONVENTIONAL -> {
                // Splits the inputs by kind and opens or recovers each group.
                handledByDialog = openInputs(items, ver, pageSize != null ? pageSize : 16384);
            }
            case MYSQL5_DATADIR -> {
                // Only the first selected directory is used; the empty check above guarantees that
                // it exists.
                Path path = items.getFirst().path;
                MariaDbDatadirDialog dlg = new MariaDbDatadirDialog(mainFrame, path);
                dlg.setVisible(true);
            }
            case DROP_DATABASE, DROP_TABLE -> {
                // Only the directory chooser is enabled in these modes, so despite its name this
                // holds the first selected directory path.
                Path ibd = items.getFirst().path;
                // When a mysql.ibd is found in that directory or in its mysql subfolder, both
                // fields are prefilled; otherwise the first field is left empty for the user to
                // fill.
                Path mysqlIbd = findMysqlIbd(ibd);
                DropRecoveryDialog dlg = new DropRecoveryDialog(mainFrame);
                if (mysqlIbd != null) {
                    dlg.prefill(mysqlIbd.toString(), ibd.toString());
                } else {
                    dlg.prefill("", ibd.toString());
                }
                dlg.setVisible(true);
            }
            case RAW_DISK -> {
                // Opens one scan dialog per selected image, in list order, each prefilled with the
                // page size just saved to GuiConfig.
                for (SelectedItem item : items) {
                    DiskScanDialog dlg = new DiskScanDialog(mainFrame);
                    dlg.prefill(item.path.toString(), null, GuiConfig.pageSize());
                    dlg.setVisible(true);
                }
            }
        }

        // handledByDialog starts true and openInputs returns true, so the wizard closes after any
        // dispatch.
        if (handledByDialog) dispose();
    }

    /**
     * Runs conventional .ibd recovery on a SwingWorker while a progress dialog shows its messages.
     * The background side creates a project database, records each input as a pending source,
     * scans each one into pages under ./pages/<projectId>, then imports metadata. publish carries
     * step text to process on the event thread, and done closes the project and either opens it in
     * the main frame or reports the failure.
     */
    private void startRecovery(List<SelectedItem> selectedInputs, String mysqlVersion, int pageSize) {
        // Runs on the event thread before the worker starts, because it may show a confirmation
        // dialog.
        List<SelectedItem> inputs = expandIbdSiblings(selectedInputs);

        // The name comes from the current mode and clock and is shared by the progress title and
        // the final log line.
        String projectName = buildProjectName();
        RecoveryProgressDialog progressDialog = new RecoveryProgressDialog(mainFrame, projectName);

        SwingWorker<Long, String> worker = new SwingWorker<>() {
            // Set on the background thread and read in done, so the database can be closed even
            // when the work fails after creation.
            private ProjectDatabase project;

            @Override
            protected Long doInBackground() throws IOException, SQLException {
                publish(GuiMessages.t("wizard.progress.createProject"));
                project = ProjectDatabase.create(projectName);
                // Settings and each later stage are committed separately, so a failure or a cancel
                // leaves the earlier stages stored.
                project.saveSettings(mysqlVersion, pageSize, "files");
                project.commit();

                publish(GuiMessages.t("wizard.progress.addFiles"));
                for (SelectedItem item : inputs) {
                    // A cancel stops adding further sources; the ones already added are still
                    // committed below.
                    if (isCancelled()) break;
                    long size = Files.size(item.path);
                    // Kind is recomputed from the file name, so an ibdata1 file that the list
                    // tagged as ibd is stored as ibdata.
                    String kind = fileKind(item.path);
                    // The scan loop below rereads project.sources() and uses each src.id() for
                    // status updates, not these locally built objects.
                    ScanSource source = new ScanSource(0L, project.projectId(), item.path.toString(),
                            size, kind, "pending", 0, 0L, null, null);
                    project.addSource(source);
                }
                project.commit();

                // Relative path, so page output lands under the process working directory, in one
                // folder per project id.
                Path pagesDir = Path.of("./pages", String.valueOf(project.projectId()));
                Files.createDirectories(pagesDir);
                project.setPagesDir(pagesDir.toString());
                project.commit();

                publish(GuiMessages.t("wizard.progress.scanFiles"));
                project.setStatus("scanning");
                project.commit();

                ScanOptions scanOptions = ScanOptions.builder().pageSize(pageSize).verbose(false).build();
                List<ScanSource> sources = project.sources();
                // done counts the sources started, giving messages such as 3 of 10 for the third
                // of ten files.
                int total = sources.size();
                int done = 0;

                for (ScanSource src : sources) {
                    if (isCancelled()) break;
                    done++;
                    Path path = Path.of(src.path());
                    String name = path.getFileName().toString();
                    publish(GuiMessages.t("wizard.progress.scanOne", done, total, name));
                    // Marked scanning before the scan starts, so a run that stops mid-scan leaves
                    // the row in that state rather than pending.
                    project.updateSourceStatus(src.id(), "scanning", null);
                    try {
                        // The scan's progress callback runs off the event thread, so dialog
                        // updates are posted with invokeLater. The percent is formatted with
                        // Locale.ROOT to one decimal, for example 42.5, and truncated to 42 for
                        // the bar.
                        PageScan scan = new PageScan(scanOptions, progress -> {
                            SwingUtilities.invokeLater(() -> {
                                progressDialog.updateDetail(
                                        GuiMessages.t("wizard.progress.pageDetail", String.format(Locale.ROOT, "%.1f", progress.percent()), progress.pageCount()));
                                progressDialog.updateProgress((int) progress.percent());
                            });
                        });
                        // A fresh extractor per source; its sink is bound to this source's id, and
                        // finish runs before pageCount is read for the stored result.
                        PageExtractor extractor = new PageExtractor(pagesDir, project, true);
                        scan.run(path, extractor.sinkFor(src.id()));
                        extractor.finish();
                        project.updateSourceStatus(src.id(), "completed", null);
                        project.updateSourceResult(src.id(), src.size(), extractor.pageCount());
                    } catch (Exception e) {
                        project.updateSourceStatus(src.id(), "error", e.getMessage());
                        publish(GuiMessages.t("wizard.progress.scanWarning", name, e.getMessage()));
                    }
                    project.commit();
                }
                // A cancelled run is marked cancelled and skips metadata import. done never sees
                // the returned id, because get throws CancellationException after cancel.
                if (isCancelled()) {
                    project.setStatus("cancelled");
                    project.commit();
                    return project.projectId();
                }

                publish(GuiMessages.t("wizard.progress.parseMetadata"));
                progressDialog.setIndeterminate(true);
                try {
                    // A version series starting with 8 takes the importer path and all older
                    // series load system tables; both work from the extracted pages directory.
                    if (mysqlVersion.startsWith("8")) {
                        MetadataImporter importer = new MetadataImporter(project, pagesDir);
                        importer.importAll(false);
                        publish(GuiMessages.t("wizard.progress.sdiDone", importer.tableCount(), importer.indexCount()));
                    } else {
                        SysTableLoader loader = new SysTableLoader(project, pagesDir);
                        loader.load();
                        publish(GuiMessages.t("wizard.progress.systemTablesDone", loader.tableCount(), loader.columnCount()));
                    }
                } catch (Exception e) {
                    publish(GuiMessages.t("wizard.progress.metadataWarning", e.getMessage()));
                }

                project.setStatus("completed");
                project.commit();
                return project.projectId();
            }

            @Override
            protected void process(List<String> chunks) {
                for (String msg : chunks) {
                    progressDialog.updateStatus(msg);
                }
            }

            @Override
            protected void done() {
                try {
                    // project is null when creation itself failed, and then there is nothing to
                    // close.
                    if (project != null) project.close();
                    long projectId = get();
                    progressDialog.showComplete(GuiMessages.t("wizard.progress.projectComplete"));
                    Timer timer = new Timer(1500, e -> {
                        progressDialog.dispose();
                        mainFrame.logSuccess(GuiMessages.t("wizard.progress.projectCreatedLog", projectName, projectId));
                        mainFrame.loadProject(projectId);
                    });
                    // Single-shot Swing timers delay on the event thread without blocking it.
                    timer.setRepeats(false);
                    timer.start();
                } catch (CancellationException e) {
                    progressDialog.showError(GuiMessages.t("wizard.progress.cancelled"));
                    mainFrame.log(GuiMessages.t("wizard.progress.projectCancelled"));
                    Timer timer = new Timer(1000, e2 -> progressDialog.dispose());
                    timer.setRepeats(false);
                    timer.start();
                } catch (Exception e) {
                    progressDialog.showError(e.getMessage());
                    mainFrame.logError(GuiMessages.t("wizard.progress.createFailed", e.getMessage()));
                    e.printStackTrace();
                }
            }
        };

        // cancel(true) may interrupt the worker thread; the loops also poll isCancelled between
        // sources.
        progressDialog.setCancelAction(() -> worker.cancel(true));
        worker.execute();
        progressDialog.setVisible(true);
    }

    /**
     * Joins a prefix chosen from the current mode and the local time in yyyyMMdd_HHmmss form with
     * an underscore.
     */
    private String buildProjectName() {
        String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String prefix = switch (currentMode()) {
            case CONVENTIONAL -> "Recovery";
            case MYSQL5_DATADIR -> "MariaDB";
            case DROP_DATABASE -> "DropDB";
            case DROP_TABLE -> "DropTable";
            case RAW_DISK -> "DiskScan";
        };
        return prefix + "_" + ts;
    }

    /**
     * Classifies by lowercased file name to give the stored source kind. Unlike detectKind, it
     * recognises names starting with ibdata and disk-image extensions, and returns unknown instead
     * of defaulting to ibd. For example, DATA.IBD gives ibd and backup.DD gives disk_image.
     */
    String fileKind(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".ibd")) return "ibd";
        if (name.endsWith(".myd")) return "myd";
        if (name.endsWith(".frm")) return "frm";
        if (name.endsWith(".page")) return "page";
        if (name.equals("ibdata1") || name.startsWith("ibdata")) return "ibdata";
        if (name.endsWith(".img") || name.endsWith(".dd") || name.endsWith(".raw")) return "disk_image";
        return "unknown";
    }

    /**
     * Kind for the step-3 list: .myd, .frm and .page by case-insensitive extension, and ibd for
     * everything else, including a null path or one with no file name, such as a root.
     */
    static String detectKind(Path path) {
        if (path == null || path.getFileName() == null) return "ibd";
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".myd")) return "myd";
        if (name.endsWith(".frm")) return "frm";
        if (name.endsWith(".page")) return "page";
        return "ibd";
    }

    // When only mysql.ibd is selected, offer to add the other .ibd files from its directory.
    private List<SelectedItem> expandIbdSiblings(List<SelectedItem> inputs) {
        // Applies only to a single input whose lowercased name is exactly mysql.ibd; any other
        // list is returned unchanged.
        if (inputs.size() != 1) return inputs;
        SelectedItem only = inputs.getFirst();
        String fileName = only.path.getFileName() == null ? "" : only.path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!"mysql.ibd".equals(fileName)) return inputs;

        Path dir = only.path.getParent();
        // A missing parent, or one that is not a directory, also returns the input as is.
        if (dir == null || !Files.isDirectory(dir)) return inputs;

        List<Path> siblings = new ArrayList<>();
        // Depth 1 lists the directory and its direct entries. The regular-file filter drops the
        // directory itself, the selected file is excluded by path equality, and try-with-resources
        // closes the directory stream.
        try (Stream<Path> stream = Files.walk(dir, 1)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ibd"))
                    .filter(path -> !path.equals(only.path))
                    .forEach(siblings::add);
        } catch (IOException e) {
            // A listing failure is logged and falls back to the single file instead of aborting
            // recovery.
            mainFrame.logError(GuiMessages.t("wizard.expand.scanFailed", e.getMessage()));
            return inputs;
        }

        if (siblings.isEmpty()) return inputs;

        int choice = JOptionPane.showConfirmDialog(this,
                GuiMessages.t("wizard.expand.message", siblings.size()),
                GuiMessages.t("wizard.expand.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // Declining or closing the prompt keeps just the original file.
        if (choice != JOptionPane.YES_OPTION) {
            mainFrame.log(GuiMessages.t("wizard.expand.onlyMysql"));
            return inputs;
        }

        mainFrame.log(GuiMessages.t("wizard.expand.loading", siblings.size()));
        List<SelectedItem> out = new ArrayList<>();
        // The selected file stays first, followed by the siblings in walk order, each tagged ibd.
        out.add(only);
        for (Path p : siblings) out.add(new SelectedItem(p, "ibd"));
        return out;
    }

    /**
     * Sorts conventional inputs into per-kind groups and opens each. myd files go to the navigator
     * through addIbdFile, frm files to openFrmPath, and page files to addPageFile, and each group
     * is logged with its count. All ibd items start one background recovery together, and each
     * directory then gets its own DictModeDialog. Items of any other kind are skipped. Returns
     * true in every case.
     */
    private boolean openInputs(List<SelectedItem> items, String version, int pageSize) {
        List<SelectedItem> ibdFiles = new ArrayList<>();
        List<Path> myFiles = new ArrayList<>();
        List<Path> frmFiles = new ArrayList<>();
        List<Path> pageFiles = new ArrayList<>();
        List<Path> dirs = new ArrayList<>();

        for (SelectedItem item : items) {
            switch (item.kind) {
                case "myd" -> myFiles.add(item.path);
                case "frm" -> frmFiles.add(item.path);
                case "page" -> pageFiles.add(item.path);
                case "dir" -> dirs.add(item.path);
                case "ibd" -> ibdFiles.add(item);
                default -> {
                }
            }
        }

        for (Path my : myFiles) mainFrame.getNavigatorPanel().addIbdFile(my);
        for (Path frm : frmFiles) mainFrame.openFrmPath(frm);
        for (Path page : pageFiles) mainFrame.getNavigatorPanel().addPageFile(page);

        if (!myFiles.isEmpty()) mainFrame.logSuccess(GuiMessages.t("wizard.loaded.myd", myFiles.size()));
        if (!frmFiles.isEmpty()) mainFrame.logSuccess(GuiMessages.t("wizard.loaded.frm", frmFiles.size()));
        if (!pageFiles.isEmpty()) mainFrame.logSuccess(GuiMessages.t("wizard.loaded.page", pageFiles.size()));

        // All ibd items share one project, and recovery starts before any directory dialog is
        // shown.
        if (!ibdFiles.isEmpty()) {
            startRecovery(ibdFiles, version, pageSize);
        }

        for (Path dir : dirs) {
            mainFrame.log(GuiMessages.t("wizard.open.directoryScan", dir));
            DictModeDialog dlg = new DictModeDialog(mainFrame, dir, true);
            dlg.setVisible(true);
        }

        return true;
    }

    /**
     * Looks for a regular file named mysql.ibd directly in path, then in its mysql subfolder, and
     * returns the first hit or null. Resolution or file-system errors are swallowed and also give
     * null, which the caller treats as not found.
     */
    private static Path findMysqlIbd(Path path) {
        if (path == null) return null;
        try {
            Path p1 = path.resolve("mysql.ibd");
            if (Files.exists(p1) && Files.isRegularFile(p1)) return p1;
            Path p2 = path.resolve("mysql").resolve("mysql.ibd");
            if (Files.exists(p2) && Files.isRegularFile(p2)) return p2;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * One row of the selection list: its path, its kind tag and a size read once at creation.
     */
    static final class SelectedItem {
        final Path path;
        final String kind;
        final long size;

        SelectedItem(Path path, String kind) {
            this.path = path;
            this.kind = kind;
            // Size stays -1 for directories and for files whose size can't be read, and formatSize
            // prints - for it.
            long s = -1;
            if (!"dir".equals(kind)) {
                try {
                    s = Files.size(path);
                } catch (IOException ignored) {
                }
            }
            this.size = s;
        }

        /**
         * Picks the largest unit the size reaches: 1536 bytes gives 1.5 KB and 5242880 gives 5.0
         * MB. The values use the default locale's decimal separator.
         */
        String formatSize() {
            if (size < 0) return "-";
            if (size < 1024) return size + " B";
            if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
            if (size < 1024L * 1024 * 1024) return String.format("%.1f MB", size / (1024.0 * 1024));
            return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * Table model over the ordered selection list; it owns the list and calls fireTableDataChanged
     * after each change.
     */
    static final class SelectedListModel extends AbstractTableModel {
        private final List<SelectedItem> items = new ArrayList<>();
        /**
         * Header texts are looked up once, when the model is created.
         */
        private final String[] columnNames = {
                GuiMessages.t("wizard.table.path"),
                GuiMessages.t("wizard.table.type"),
                GuiMessages.t("wizard.table.size"),
                GuiMessages.t("wizard.table.action")
        };

        @Override
        public int getRowCount() {
            return items.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            SelectedItem item = items.get(row);
            return switch (column) {
                case 0 -> item.path.toString();
                // Type text per kind; kinds without a case here, such as frm, show the generic
                // file label.
                case 1 -> switch (item.kind) {
                    case "ibd" -> GuiMessages.t("wizard.type.ibd");
                    case "myd" -> GuiMessages.t("wizard.type.myd");
                    case "page" -> GuiMessages.t("wizard.type.page");
                    case "dir" -> GuiMessages.t("wizard.type.dir");
                    case "image" -> GuiMessages.t("wizard.type.image");
                    default -> GuiMessages.t("wizard.type.file");
                };
                case 2 -> item.formatSize();
                // Text for the delete column; ButtonRenderer draws its own label regardless of
                // this value.
                case 3 -> GuiMessages.t("common.delete");
                default -> "";
            };
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 3;
        }

        /**
         * Rejects an item whose Path equals one already listed; the check scans the whole list
         * each time.
         */
        public void add(SelectedItem item) {
            for (SelectedItem it : items) {
                if (it.path.equals(item.path)) return;
            }
            items.add(item);
            fireTableDataChanged();
        }

        /**
         * Applies the same duplicate rule as add to each new item and fires one table event for
         * the batch. Duplicates inside newItems are also caught, because each accepted item joins
         * the list before the next check.
         */
        public void addAll(List<SelectedItem> newItems) {
            for (SelectedItem n : newItems) {
                boolean dup = false;
                for (SelectedItem e : items) {
                    if (e.path.equals(n.path)) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) items.add(n);
            }
            fireTableDataChanged();
        }

        public void clear() {
            items.clear();
            fireTableDataChanged();
        }

        /**
         * Out-of-range rows are ignored, including the -1 that ButtonEditor leaves after a click.
         */
        public void removeAt(int row) {
            if (row >= 0 && row < items.size()) {
                items.remove(row);
                fireTableDataChanged();
            }
        }

        /**
         * Returns a copy, so callers can iterate or pass it on while the table changes the live
         * list.
         */
        public List<SelectedItem> items() {
            return new ArrayList<>(items);
        }

        /**
         * Counts exact, case-sensitive matches of the kind tag.
         */
        public int countByKind(String kind) {
            int n = 0;
            for (SelectedItem i : items) {
                if (kind.equals(i.kind)) n++;
            }
            return n;
        }
    }

    /**
     * One button instance paints every cell of the action column, so its text is reset on each
     * call.
     */
    final class ButtonRenderer extends JButton implements TableCellRenderer {
        ButtonRenderer() {
            setText(GuiMessages.t("common.delete"));
            setFocusable(false);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setText(GuiMessages.t("common.delete"));
            return this;
        }
    }

    /**
     * Turns a click on a row's delete button into removal of that row. getTableCellEditorComponent
     * records the row when editing starts, and the click removes that row, ends editing and
     * refreshes the summary.
     */
    final class ButtonEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
        private final JButton button = new JButton(GuiMessages.t("common.delete"));
        private int row = -1;

        ButtonEditor() {
            button.setFocusable(false);
            button.addActionListener(this);
        }

        @Override
        public Object getCellEditorValue() {
            return GuiMessages.t("common.delete");
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            this.row = row;
            return button;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int r = row;
            // row is cleared before removal, so a second event without a new edit session hits
            // removeAt's range check and removes nothing.
            row = -1;
            selectedModel.removeAt(r);
            // Editing stops after the row is gone; the model keeps AbstractTableModel's empty
            // setValueAt, so the editor value is dropped.
            fireEditingStopped();
            refreshSummary();
        }
    }

}
