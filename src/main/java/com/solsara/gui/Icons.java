/*
 * Supplies every icon the GUI asks for as an Icon that paints nothing, so components still get the
 * right sizes without any image data. Each named factory delegates to blank, using DEFAULT_SIZE
 * unless an overload passes a size, and the private Blank record reports that size back as its
 * width and height. appImage and logo give a transparent square BufferedImage instead, for places
 * that need an Image rather than an Icon. No state is kept; each call builds a new object.
 */
package com.solsara.gui;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/// 界面图标。原图缺失，所有图标均为指定尺寸（默认 16）的空白占位图标。
public final class Icons {

    /**
     * Edge length in pixels used by every factory overload that takes no size argument.
     */
    private static final int DEFAULT_SIZE = 16;

    private Icons() {
    }

    /// 不绘制任何内容的占位图标。
    private record Blank(int width, int height) implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }

    /**
     * The one value becomes both width and height; no check is made, so a zero or negative size
     * passes straight through to getIconWidth and getIconHeight.
     */
    private static Icon blank(int size) {
        return new Blank(size, size);
    }

    public static Icon add() { return blank(DEFAULT_SIZE); }
    public static Icon refresh() { return blank(DEFAULT_SIZE); }
    public static Icon refresh(int size) { return blank(size); }
    public static Icon table() { return blank(DEFAULT_SIZE); }
    public static Icon ddl() { return blank(DEFAULT_SIZE); }
    public static Icon ddl(int size) { return blank(size); }
    public static Icon remove() { return blank(DEFAULT_SIZE); }
    public static Icon data() { return blank(DEFAULT_SIZE); }
    public static Icon info() { return blank(DEFAULT_SIZE); }
    public static Icon export() { return blank(DEFAULT_SIZE); }
    public static Icon export(int size) { return blank(size); }
    public static Icon ibd() { return blank(DEFAULT_SIZE); }
    public static Icon ibd(int size) { return blank(size); }
    public static Icon page() { return blank(DEFAULT_SIZE); }
    public static Icon folder() { return blank(DEFAULT_SIZE); }
    public static Icon folder(int size) { return blank(size); }
    public static Icon folderOpen() { return blank(DEFAULT_SIZE); }
    public static Icon deleted() { return blank(DEFAULT_SIZE); }
    public static Icon deleted(int size) { return blank(size); }
    public static Icon schema() { return blank(DEFAULT_SIZE); }
    public static Icon database() { return blank(DEFAULT_SIZE); }
    public static Icon index() { return blank(DEFAULT_SIZE); }
    public static Icon scan() { return blank(DEFAULT_SIZE); }
    public static Icon settings() { return blank(DEFAULT_SIZE); }

    /// 应用图标：空白的 n×n ARGB 图像。
    public static Image appImage(int size) {
        // A new TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent; a
        // size below 1 makes the constructor throw IllegalArgumentException.
        return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    }

    public static Icon logo(int size) {
        return new ImageIcon(appImage(size));
    }

    /// 带角标的图标，尺寸与基础图标相同。
    public static Icon withBadge(Icon base, Icon badge) {
        // Width and height are read from base, so base must not be null; the icon returned paints
        // nothing.
        return new Blank(base.getIconWidth(), base.getIconHeight());
    }
}
