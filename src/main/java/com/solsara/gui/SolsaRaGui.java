package com.solsara.gui;

import com.solsara.log.AppLogger;
import com.solsara.log.GuiLogAppender;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/// GUI 应用程序入口。
///
/// 初始化日志、系统属性和 Swing UI，支持命令行参数打开文件。
public class SolsaRaGui {

    private static final Logger log = AppLogger.get(SolsaRaGui.class);

    /// GUI 应用程序主入口。
    ///
    /// @param args 命令行参数，可以是要打开的文件路径
    public static void main(String[] args) {
        // 设置应用程序名称以 macOS 显示在菜单栏 / Dock
        System.setProperty("sun.awt.application.name", "dbrecoverj");
        // Both names are set before any window exists so the menu bar and Dock can pick them up.
        System.setProperty("apple.awt.application.name", "dbrecoverj");

        // 初始化日志
        configureLogging();

        // Logging was configured just above, so this startup output already reaches the GUI
        // appender at INFO.
        log.info("=== dbrecoverj {} started ===", "2605");
        AppLogger.logSystemInfo(log);

        // 初始化主题
        Theme.init();

        // 启用 OpenGL 硬件加速
        System.setProperty("sun.java2d.opengl", "true");

        // 在 EDT 上启动 GUI
        SwingUtilities.invokeLater(() -> {
            try {
                MainFrame frame = new MainFrame();
                frame.setVisible(true);
                log.info("GUI application started");

                // 如果有命令行参数，打开对应文件
                if (args.length > 0) {
                    log.info("Processing {} command line argument(s)", args.length);
                    openStartupFiles(frame, args);
                }
            } catch (Exception e) {
                log.error("Failed to start GUI application", e);
                AppLogger.logException(log, "GUI startup failed", e);
                JOptionPane.showMessageDialog(null,
                        "Failed to start application:\n" + e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                // Reached only after the error dialog is dismissed.
                System.exit(1);
            }
        });
    }

    /// 配置日志系统。
    private static void configureLogging() {
        GuiLogAppender.setEnabled(true);
        GuiLogAppender.setMinLevel(GuiLogAppender.LogLevel.INFO);

        // 注册退出日志处理器
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs on normal exit and on System.exit, including the startup-failure path.
            log.info("=== dbrecoverj exiting ===");
            GuiLogAppender.clearListeners();
        }));
    }

    /// 根据命令行参数打开文件。
    ///
    /// 支持的文件类型：目录、page 文件、MySQL .frm 文件、InnoDB .ibd 文件、MyISAM .MYD 文件
    private static void openStartupFiles(MainFrame frame, String[] args) {
        // Arguments that do not exist are skipped silently; unrecognized files are ignored.
        for (String arg : args) {
            Path path = Path.of(arg);
            if (!Files.exists(path)) {
                continue;
            }

            // Lower-casing lets ".IBD" and ".MYD" match as well.
            String fileName = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase();

            // Directories are checked first, then the content-detected page and frm types, and
            // only then the extension.
            if (Files.isDirectory(path)) {
                frame.getNavigatorPanel().addDirectory(path);
            } else if ("page".equals(MainFrame.detectFileType(path))) {
                frame.getNavigatorPanel().addPageFile(path);
            } else if ("frm".equals(MainFrame.detectFileType(path))) {
                frame.openFrmPath(path);
            } else if (fileName.endsWith(".ibd") || fileName.endsWith(".myd")) {
                frame.getNavigatorPanel().addIbdFile(path);
            }
        }
    }
}
