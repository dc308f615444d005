/*
 * Holds the process-wide look-and-feel state: a dark flag and four public color fields that other
 * GUI code reads directly. The static initializer fills the colors for the dark default at class
 * load, so the fields are non-null even before init runs. init and toggleTheme install the
 * matching FlatLaf theme and then recompute the colors, keeping the fields in step with the flag.
 * The button and text-area helpers only set fonts, focus, tooltips and margins on plain Swing
 * components.
 */
package com.solsara.gui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTextArea;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

/// GUI 主题（FlatLaf）：启动时为深色，可在深色与浅色之间切换，并提供按钮、代码区样式和几种提示颜色。
public final class Theme {

    /// 提示、时间戳等次要文字颜色。
    public static Color mutedColor;
    /// 错误颜色。
    public static Color redColor;
    /// 成功颜色。
    public static Color greenColor;
    /// 警告颜色。
    public static Color warningColor;

    /**
     * Starts true, matching the dark colors the static block computes before init is ever called.
     */
    private static boolean dark = true;

    static {
        applyColors();
    }

    private Theme() {
    }

    /// 初始化深色 FlatLaf 外观（在 EDT 启动前调用）。
    public static void init() {
        dark = true;
        FlatDarkLaf.setup();
        applyColors();
    }

    /// 当前是否为深色主题。
    public static boolean isDarkTheme() {
        return dark;
    }

    /// 在深色与浅色之间切换，并重设颜色（调用方随后刷新组件树）。
    public static void toggleTheme() {
        dark = !dark;
        if (dark) {
            FlatDarkLaf.setup();
        } else {
            FlatLightLaf.setup();
        }
        applyColors();
        // FlatLaf.updateUI re-applies the newly installed look and feel to the open windows; the
        // color fields are reassigned, so a Color a caller copied earlier keeps the old theme's
        // value.
        FlatLaf.updateUI();
    }

    /// 主要操作按钮（粗体）。
    public static JButton createPrimaryButton(String text) {
        JButton button = new JButton(text);
        // deriveFont keeps the family and size of the look and feel's button font and changes only
        // the style.
        button.setFont(button.getFont().deriveFont(Font.BOLD));
        return button;
    }

    /// 次要操作按钮。
    public static JButton createSecondaryButton(String text) {
        return new JButton(text);
    }

    /// 工具栏按钮：不获取焦点，提示文字同按钮文字。
    public static JButton createToolbarButton(String text, Icon icon) {
        JButton button = new JButton(text, icon);
        button.setFocusable(false);
        button.setToolTipText(text);
        return button;
    }

    /// 代码/日志文本区：等宽 12pt 字体并留出边距。
    public static void styleCodeArea(JTextArea area) {
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        area.setMargin(new Insets(6, 8, 6, 8));
    }

    private static void applyColors() {
        // Each field gets a new Color picked by the dark flag, so this must run after dark is set,
        // as init and toggleTheme do.
        mutedColor = dark ? new Color(0xC9A85C) : new Color(0x8A6A14);
        redColor = dark ? new Color(0xF85149) : new Color(0xCF222E);
        greenColor = dark ? new Color(0x3FB950) : new Color(0x1A7F37);
        warningColor = dark ? new Color(0xE3B341) : new Color(0x9A6700);
    }
}
