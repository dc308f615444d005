/*
 * A modal dialog that lists saved recovery projects in a read-only table and lets the user open,
 * delete or reload them. refreshProjects clears the table and reads the project list on a
 * background SwingWorker. It then fills the rows on the event thread, opening each project
 * database to count its tables. Opening a project, by button or double-click, passes the row's id
 * to MainFrame.loadProject and closes the dialog. Deleting asks for confirmation, removes the
 * database file and page directory in the background, then updates the navigator and reloads the
 * list.
 */
package com.solsara.gui.components;

import app.metadata.ProjectDatabase;
import app.metadata.ProjectInfo;

import com.solsara.gui.Icons;
import com.solsara.gui.MainFrame;
import com.solsara.gui.Theme;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * 项目管理对话框
 * 查看和加载已保存的恢复项目
 */
public class ProjectManagerDialog extends JDialog {

    final MainFrame mainFrame;
    /**
     * Column order: id (read back at index 0), name (index 1), version, translated status,
     * formatted creation time and table count.
     */
    final DefaultTableModel tableModel;
    private final JTable projectTable;

    // 缓存项目信息
    List<ProjectInfo> projects;

    /**
     * Formats as year-month-day hour:minute in 24-hour time.
     */
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public ProjectManagerDialog(MainFrame parent) {
        // Modal, so the main frame is blocked until this dialog closes.
        super(parent, "项目管理", true);

        this.mainFrame = parent;

        setLayout(new BorderLayout(10, 10));
        setSize(700, 450);

        tableModel = new DefaultTableModel(
                new String[]{"ID", "名称", "MySQL版本", "状态", "创建时间", "表数量"}, 0) {
            // Every cell is read-only, so a double-click never opens a cell editor and only
            // triggers loading.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        projectTable = new JTable(tableModel);
        projectTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        projectTable.setRowHeight(24);
        projectTable.getColumnModel().getColumn(0).setPreferredWidth(50);
        projectTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        projectTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        projectTable.getColumnModel().getColumn(3).setPreferredWidth(80);
        projectTable.getColumnModel().getColumn(4).setPreferredWidth(140);
        projectTable.getColumnModel().getColumn(5).setPreferredWidth(80);

        JScrollPane scrollPane = new JScrollPane(projectTable);

        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));

        JButton btnLoad = Theme.createPrimaryButton("加载项目");
        btnLoad.setIcon(Icons.folder());
        btnLoad.addActionListener(e -> openSelectedProject());

        JButton btnDelete = Theme.createSecondaryButton("删除项目");
        btnDelete.setIcon(Icons.deleted());
        btnDelete.addActionListener(e -> deleteSelectedProject());

        JButton btnRefresh = Theme.createSecondaryButton("刷新");
        btnRefresh.setIcon(Icons.refresh());
        btnRefresh.addActionListener(e -> refreshProjects());

        JButton btnClose = Theme.createSecondaryButton("关闭");
        btnClose.addActionListener(e -> dispose());

        buttonPanel.add(btnLoad);
        buttonPanel.add(btnDelete);
        buttonPanel.add(btnRefresh);
        buttonPanel.add(btnClose);

        JLabel infoLabel = new JLabel("已保存的恢复项目：");
        infoLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

        add(infoLabel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // 双击加载项目
        projectTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Acts on the second click; the first click has already selected the row that
                // openSelectedProject reads.
                if (e.getClickCount() == 2) {
                    openSelectedProject();
                }
            }
        });

        setLocationRelativeTo(parent);

        // Starts the first load while the dialog is built; rows appear only after the worker
        // completes.
        refreshProjects();
    }

    void refreshProjects() {
        // Cleared at once on the event thread, so the table stays empty while the worker runs.
        tableModel.setRowCount(0);

        new SwingWorker<List<ProjectInfo>, Void>() {
            @Override
            protected List<ProjectInfo> doInBackground() throws IOException {
                // Runs off the event thread; an IOException thrown here reaches done() through
                // get().
                return ProjectDatabase.listProjects();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, which the outer catch logs. The cached projects list is
                    // replaced only on success.
                    projects = get();
                    for (ProjectInfo p : projects) {
                        // 获取表数量
                        int tableCount = 0;
                        // done() runs on the event thread, so each database is opened there just
                        // to count its tables; any failure leaves the count at 0.
                        try (ProjectDatabase db = ProjectDatabase.open(p.id())) {
                            tableCount = db.listTables().size();
                        } catch (Exception ignored) {}

                        // A null creation time is shown as an empty cell.
                        tableModel.addRow(new Object[]{
                                p.id(),
                                p.name(),
                                p.mysqlVersion(),
                                translateStatus(p.status()),
                                p.createdAt() != null ? p.createdAt().format(DATE_FORMATTER) : "",
                                tableCount
                        });
                    }

                    if (projects.isEmpty()) {
                        mainFrame.log("没有找到已保存的项目");
                    } else {
                        mainFrame.log("找到 " + projects.size() + " 个项目");
                    }
                } catch (Exception e) {
                    mainFrame.logError("加载项目列表失败: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Maps stored status strings to display labels. "parsed" and "completed" share one label, null
     * gives an empty string, and any other value is shown unchanged.
     */
    String translateStatus(String status) {
        if (status == null) return "";
        return switch (status) {
            case "created" -> "已创建";
            case "scanning" -> "扫描中";
            case "parsed", "completed" -> "已完成";
            case "error" -> "错误";
            case "cancelled" -> "已取消";
            default -> status;
        };
    }

    void openSelectedProject() {
        // No row sorter is installed, so the selected view row indexes the model directly.
        int row = projectTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "请先选择一个项目", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The unboxing cast needs column 0 to hold a Long, as refreshProjects stores it.
        long projectId = (long) tableModel.getValueAt(row, 0);
        mainFrame.loadProject(projectId);
        dispose();
    }

    private void deleteSelectedProject() {
        int row = projectTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "请先选择一个项目", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }

        String name = (String) tableModel.getValueAt(row, 1);
        long projectId = (long) tableModel.getValueAt(row, 0);

        int confirm = JOptionPane.showConfirmDialog(this,
                "确定要删除项目 \"" + name + "\" 吗？\n此操作将删除项目数据库文件，无法恢复。",
                "确认删除",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        // Choosing No or closing the confirmation leaves all files untouched.
        if (confirm != JOptionPane.YES_OPTION) return;

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws IOException {
                // 删除数据库文件
                java.nio.file.Path dbPath = java.nio.file.Path.of(System.getProperty("dbrecoverj.projects.dir", "./projects"), "project_" + projectId + ".db");
                // The database path comes from the dbrecoverj.projects.dir property, defaulting to
                // ./projects, so id 7 gives ./projects/project_7.db. A missing file is skipped
                // rather than treated as an error.
                if (java.nio.file.Files.exists(dbPath)) {
                    java.nio.file.Files.delete(dbPath);
                }

                // 删除页面缓存
                java.nio.file.Path pagesDir = java.nio.file.Path.of("./pages/" + projectId);
                // The page cache is under ./pages/<id>, relative to the working directory; a
                // missing directory is skipped.
                if (java.nio.file.Files.exists(pagesDir)) {
                    deleteRecursively(pagesDir);
                }

                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // Reached only when both deletions succeed; the navigator entry is then
                    // removed and the list is reloaded from disk.
                    mainFrame.logSuccess("项目已删除: " + name);
                    mainFrame.getNavigatorPanel().removeProject(projectId);
                    refreshProjects();
                } catch (Exception e) {
                    // Catches failures from either deletion, including the RuntimeException
                    // wrapping from deleteRecursively; the table is not refreshed in this case.
                    mainFrame.logError("删除项目失败: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Deletes depth-first, removing children before their directory, because Files.delete fails on
     * a non-empty directory. An IOException from a child is wrapped in a RuntimeException so it
     * can leave the forEach lambda, which stops at the first failure.
     */
    void deleteRecursively(java.nio.file.Path path) throws java.io.IOException {
        if (java.nio.file.Files.isDirectory(path)) {
            // The Files.list stream must be closed to release the directory handle, hence
            // try-with-resources.
            try (java.util.stream.Stream<java.nio.file.Path> stream = java.nio.file.Files.list(path)) {
                stream.forEach(child -> {
                    try {
                        deleteRecursively(child);
                    } catch (java.io.IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        }
        java.nio.file.Files.delete(path);
    }
}
