/*
 * A modal dialog for editing export, data-view and language preferences. The constructor creates
 * every control and fills it from GuiPrefs and GuiMessages through loadPreferences. It then pairs
 * a category list on the left with a CardLayout panel on the right, so each list index shows one
 * card. OK and Apply both write the controls back through savePreferences, and OK also closes the
 * dialog, while Cancel only closes it. Row limits are stored as ints: a stored 0 appears as an
 * empty field, and blank or unparsable text is saved as 0.
 */
package com.solsara.gui.components;

import com.solsara.gui.GuiMessages;
import com.solsara.gui.GuiPrefs;
import com.solsara.gui.Icons;
import com.solsara.gui.Theme;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/** 偏好设置窗口 */
public class PreferencesDialog extends JDialog {

    /**
     * The row-limit fields hold free text, which becomes an int only when saving, through
     * parseRowLimit.
     */
    private final JTextField exportRowLimitField;
    private final JCheckBox exportCompleteInsertBox;
    private final JCheckBox exportUseReplaceBox;
    private final JCheckBox exportIncludeDeletedBox;
    private final JTextField dataViewRowLimitField;
    private final JCheckBox dataViewIncludeDeletedBox;
    /**
     * Holds the items from GuiMessages.languageChoices(); savePreferences writes back the code of
     * the selected item.
     */
    private final JComboBox<GuiMessages.LanguageChoice> languageCombo;

    public PreferencesDialog(JFrame parent) {
        // The third argument makes the dialog modal, so the parent frame is blocked while it is
        // open.
        super(parent, GuiMessages.t("preferences.title"), true);
        setLayout(new BorderLayout(0, 0));
        ((JPanel) getContentPane()).setBorder(new EmptyBorder(0, 0, 0, 0));

        // 控件
        exportRowLimitField = new JTextField(12);
        // A look-and-feel that supports this client property shows the placeholder while the field
        // is empty, which is how a stored 0 is displayed.
        exportRowLimitField.putClientProperty("JTextField.placeholderText", GuiMessages.t("preferences.placeholder.noLimit"));
        exportCompleteInsertBox = new JCheckBox(GuiMessages.t("preferences.export.completeInsert"));
        exportUseReplaceBox = new JCheckBox(GuiMessages.t("preferences.export.useReplace"));
        exportIncludeDeletedBox = new JCheckBox(GuiMessages.t("preferences.export.includeDeleted"));

        dataViewRowLimitField = new JTextField(12);
        dataViewRowLimitField.putClientProperty("JTextField.placeholderText", GuiMessages.t("preferences.placeholder.noLimit"));
        dataViewIncludeDeletedBox = new JCheckBox(GuiMessages.t("preferences.dataView.includeDeleted"));
        // Items keep the order of languageChoices(), and selectLanguage falls back to the first
        // item when the current code is not found.
        languageCombo = new JComboBox<>(GuiMessages.languageChoices().toArray(GuiMessages.LanguageChoice[]::new));

        // Must run after all the controls above are assigned, because loadPreferences writes into
        // each of them and would otherwise hit null fields.
        loadPreferences();

        // 左侧分类列表
        JList<String> categoryList = new JList<>(new String[] {
                GuiMessages.t("preferences.category.export"),
                GuiMessages.t("preferences.category.dataView"),
                GuiMessages.t("preferences.category.language")
        });
        categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselecting index 0 matches CardLayout, which initially shows the first card added
        // (export).
        categoryList.setSelectedIndex(0);
        // Takes the default label styling from a fresh DefaultListCellRenderer, then adds an icon
        // and padding; icons are picked by index, so the order of the three strings above must
        // stay fixed.
        categoryList.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
            JLabel label = (JLabel) new DefaultListCellRenderer()
                    .getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Every index other than 0 or 1 gets the settings icon, so a fourth category would
            // share it.
            label.setIcon(index == 0 ? Icons.export() : (index == 1 ? Icons.data() : Icons.settings()));
            label.setBorder(new EmptyBorder(8, 10, 8, 10));
            return label;
        });

        JScrollPane listScroll = new JScrollPane(categoryList);
        listScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        listScroll.setBorder(null);
        listScroll.setPreferredSize(new Dimension(200, 120));

        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setBorder(new EmptyBorder(16, 16, 16, 0));
        leftPanel.add(listScroll, BorderLayout.NORTH);

        // 右侧内容面板
        CardLayout cardLayout = new CardLayout();
        // The card names registered here must equal the names chosen in the selection listener
        // below; CardLayout.show does nothing for an unknown name.
        JPanel contentPanel = new JPanel(cardLayout);
        contentPanel.setBorder(new EmptyBorder(16, 20, 16, 20));
        contentPanel.add(buildExportPanel(), "export");
        contentPanel.add(buildDataViewPanel(), "dataView");
        contentPanel.add(buildLanguagePanel(), "language");

        categoryList.addListSelectionListener(e -> {
            // Skips the intermediate events fired while the selection is still changing, so the
            // card switches once, for the final choice.
            if (e.getValueIsAdjusting()) return;
            int idx = categoryList.getSelectedIndex();
            // The index is -1 when the selection is cleared; the current card then stays.
            if (idx >= 0) {
                cardLayout.show(contentPanel, idx == 0 ? "export" : (idx == 1 ? "dataView" : "language"));
            }
        });

        // 底部按钮
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonPanel.setBorder(new EmptyBorder(12, 16, 16, 20));
        JButton btnApply = Theme.createSecondaryButton(GuiMessages.t("common.apply"));
        JButton btnCancel = Theme.createSecondaryButton(GuiMessages.t("common.cancel"));
        JButton btnOk = Theme.createPrimaryButton(GuiMessages.t("common.ok"));
        // OK saves and closes, and Apply saves and keeps the dialog open; Cancel does not undo
        // values already written by Apply.
        btnOk.addActionListener(e -> { savePreferences(); dispose(); });
        btnCancel.addActionListener(e -> dispose());
        btnApply.addActionListener(e -> savePreferences());
        buttonPanel.add(btnApply);
        buttonPanel.add(btnCancel);
        buttonPanel.add(btnOk);

        add(leftPanel, BorderLayout.WEST);
        add(contentPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // Opens at 540x360, and the user cannot shrink it below 480x300.
        setSize(540, 360);
        setMinimumSize(new Dimension(480, 300));
        setLocationRelativeTo(parent);
    }

    /**
     * Builds the export card on a two-column grid: a label and a stretching field in row 0, each
     * check box spanning both columns, then a smaller muted hint and trailing glue.
     */
    private JPanel buildExportPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every add. GridBagLayout copies it at each add, so
        // a change such as gridwidth 2 carries into all later rows unless it is reset.
        gbc.insets = new Insets(6, 0, 10, 12);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0;
        panel.add(new JLabel(GuiMessages.t("preferences.export.rowLimit")), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        panel.add(exportRowLimitField, gbc);
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
        panel.add(exportCompleteInsertBox, gbc);
        gbc.gridy = 2;
        panel.add(exportUseReplaceBox, gbc);
        gbc.gridy = 3;
        panel.add(exportIncludeDeletedBox, gbc);
        // The larger top inset separates the hint from the options above, and it also applies to
        // the glue row that follows.
        gbc.gridy = 4; gbc.insets = new Insets(14, 0, 0, 0);
        JLabel hint = new JLabel(GuiMessages.t("preferences.export.hint"));
        hint.setForeground(Theme.mutedColor);
        // Derives a font one point smaller than the label's default, so 13 pt becomes 12 pt.
        hint.setFont(hint.getFont().deriveFont(hint.getFont().getSize2D() - 1));
        panel.add(hint, gbc);
        // weighty 1 on the last row gives all spare height to the empty glue, which keeps the rows
        // above pinned to the top of the card.
        gbc.gridy = 5; gbc.weighty = 1;
        panel.add(Box.createVerticalGlue(), gbc);
        return panel;
    }

    /**
     * Same grid as the export card but with a single check box, so the hint and glue sit at gridy
     * 2 and 3.
     */
    private JPanel buildDataViewPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 0, 10, 12);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0;
        panel.add(new JLabel(GuiMessages.t("preferences.dataView.rowLimit")), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        panel.add(dataViewRowLimitField, gbc);
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
        panel.add(dataViewIncludeDeletedBox, gbc);
        gbc.gridy = 2; gbc.insets = new Insets(14, 0, 0, 0);
        JLabel hint = new JLabel(GuiMessages.t("preferences.dataView.hint"));
        hint.setForeground(Theme.mutedColor);
        hint.setFont(hint.getFont().deriveFont(hint.getFont().getSize2D() - 1));
        panel.add(hint, gbc);
        gbc.gridy = 3; gbc.weighty = 1;
        panel.add(Box.createVerticalGlue(), gbc);
        return panel;
    }

    private JPanel buildLanguagePanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 0, 10, 12);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0;
        panel.add(new JLabel(GuiMessages.t("preferences.language.label")), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        panel.add(languageCombo, gbc);
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2; gbc.insets = new Insets(14, 0, 0, 0);
        JLabel hint = new JLabel(GuiMessages.t("preferences.language.hint"));
        hint.setForeground(Theme.mutedColor);
        hint.setFont(hint.getFont().deriveFont(hint.getFont().getSize2D() - 1));
        panel.add(hint, gbc);
        gbc.gridy = 2; gbc.weighty = 1;
        panel.add(Box.createVerticalGlue(), gbc);
        return panel;
    }

    /**
     * Copies stored values into the controls. It is called once from the constructor, so the
     * dialog shows preferences as they were when it opened.
     */
    private void loadPreferences() {
        int exportLimit = GuiPrefs.exportRowLimit();
        // A stored 0 becomes an empty field (0 gives "", 500 gives "500"), and parseRowLimit maps
        // empty text back to 0, so 0 round-trips.
        exportRowLimitField.setText(exportLimit == 0 ? "" : String.valueOf(exportLimit));
        exportCompleteInsertBox.setSelected(GuiPrefs.exportCompleteInsert());
        exportUseReplaceBox.setSelected(GuiPrefs.exportUseReplace());
        exportIncludeDeletedBox.setSelected(GuiPrefs.exportIncludeDeleted());

        int dataViewLimit = GuiPrefs.dataViewRowLimit();
        dataViewRowLimitField.setText(dataViewLimit == 0 ? "" : String.valueOf(dataViewLimit));
        dataViewIncludeDeletedBox.setSelected(GuiPrefs.dataViewIncludeDeleted());

        // The language is selected from the one currently active in GuiMessages, not from a
        // GuiPrefs value.
        selectLanguage(GuiMessages.currentLanguageCode());
    }

    /**
     * Writes back every control, calling each setter even when the value is unchanged. Row-limit
     * text goes through parseRowLimit, so invalid input is stored as 0 with no message.
     */
    private void savePreferences() {
        GuiPrefs.setExportRowLimit(parseRowLimit(exportRowLimitField.getText()));
        GuiPrefs.setExportCompleteInsert(exportCompleteInsertBox.isSelected());
        GuiPrefs.setExportUseReplace(exportUseReplaceBox.isSelected());
        GuiPrefs.setExportIncludeDeleted(exportIncludeDeletedBox.isSelected());
        GuiPrefs.setDataViewRowLimit(parseRowLimit(dataViewRowLimitField.getText()));
        GuiPrefs.setDataViewIncludeDeleted(dataViewIncludeDeletedBox.isSelected());
        // The pattern match skips the language write when getSelectedItem returns null.
        if (languageCombo.getSelectedItem() instanceof GuiMessages.LanguageChoice choice) {
            GuiMessages.setLanguageCode(choice.code());
        }
    }

    /**
     * Searches linearly by code and returns at the first match. There must be at least one item,
     * because the fallback selects index 0.
     */
    private void selectLanguage(String code) {
        for (int i = 0; i < languageCombo.getItemCount(); i++) {
            if (languageCombo.getItemAt(i).code().equals(code)) {
                languageCombo.setSelectedIndex(i);
                return;
            }
        }
        languageCombo.setSelectedIndex(0);
    }

    /**
     * Turns field text into a non-negative int: null or blank gives 0, " 250 " gives 250, and "-5"
     * gives 0. "abc" and out-of-range text such as "3000000000" also give 0, because parseInt
     * throws.
     */
    private int parseRowLimit(String text) {
        if (text == null || text.trim().isEmpty()) return 0;
        try {
            return Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
