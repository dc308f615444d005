package com.solsara.gui.components;

import app.metadata.ColumnRecord;
import app.metadata.DdlObject;
import app.metadata.ProjectDatabase;
import app.metadata.ProjectInfo;
import app.metadata.ProjectTable;
import app.metadata.Schema;

import com.solsara.core.frm.FrmParser;
import com.solsara.core.page.Fsp;
import com.solsara.core.page.PageReader;
import com.solsara.core.sdi.Sdi;
import com.solsara.core.sdi.SdiParser;
import com.solsara.core.sdi.SdiTable;
import com.solsara.core.sql.DdlBuilder;
import com.solsara.core.table.Table;
import com.solsara.core.table.TableFromDdl;
import com.solsara.core.table.TableFromFrm;
import com.solsara.core.table.TableFromSdi;
import com.solsara.gui.GuiConfig;
import com.solsara.gui.GuiMessages;
import com.solsara.gui.GuiPrefs;
import com.solsara.gui.Icons;
import com.solsara.gui.MainFrame;
import com.solsara.gui.model.IbdTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * 导航面板 - 显示 .ibd 文件树和项目结构。
 * <p>
 * 树结构：
 * <pre>
 * PROJECTS
 *   └── Project Name
 *       └── schemaName
 *           └── tableName
 * IBD（.ibd/.MYD 文件/本地扫描目录）
 *   ├── file.ibd
 *   │   ├── schemaName
 *   │   │   └── tableName
 *   │   └── ...
 *   └── dir/
 * PAGE（.page 文件/目录）
 * </pre>
 */
public class NavigatorPanel extends JPanel {

    final MainFrame frame;
    final JTree tree;
    final DefaultTreeModel treeModel;

    // 根节点
    private final IbdTreeNode rootNode;
    private final IbdTreeNode projectsNode;
    private final IbdTreeNode ibdGroupNode;
    private final IbdTreeNode pageGroupNode;

    // 右键菜单
    private JPopupMenu ibdFileMenu;
    private JPopupMenu tableMenu;
    private JPopupMenu schemaMenu;
    private JPopupMenu projectMenu;
    private JPopupMenu directoryMenu;
    private JPopupMenu pageMenu;

    enum BatchExportKind {
        DDL("_ddl.sql"),
        DATA_SQL(".sql"),
        CSV(".csv");

        final String fileSuffix;

        BatchExportKind(String fileSuffix) {
            this.fileSuffix = fileSuffix;
        }
    }

    enum BatchExportItemStatus {
        SUCCESS,
        FAILED,
        SKIPPED
    }

    record BatchExportItemResult(
            String tableName,
            Path targetFile,
            BatchExportItemStatus status,
            String message,
            ContentPanel.ExportStats stats
    ) {
    }

    record BatchExportSummary(
            Path outputDir,
            int total,
            int success,
            List<String> skipped,
            List<String> failures,
            List<BatchExportItemResult> results,
            boolean cancelled,
            Path logFile
    ) {
    }

    record BatchExportProgress(int done, int total, String message) {
    }

    public NavigatorPanel(MainFrame frame) {
        this.frame = frame;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // 初始化树结构
        rootNode = IbdTreeNode.createRoot();
        projectsNode = IbdTreeNode.createGroup("PROJECTS");
        ibdGroupNode = IbdTreeNode.createGroup("IBD");
        pageGroupNode = IbdTreeNode.createGroup("PAGE");
        rootNode.add(projectsNode);
        rootNode.add(ibdGroupNode);
        rootNode.add(pageGroupNode);

        // 创建树
        treeModel = new DefaultTreeModel(rootNode);
        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new IbdTreeCellRenderer());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setToggleClickCount(0); // 禁用默认双击展开，由自定义逻辑统一处理

        // 监听树展开事件以进行懒加载
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                TreePath path = event.getPath();
                Object node = path.getLastPathComponent();
                if (node instanceof IbdTreeNode ibdNode) {
                    loadChildrenAsync(ibdNode);
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
                // 无需处理
            }
        });

        // 右键菜单 + 双击
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showContextMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showContextMenu(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    openSelectedNode();
                }
            }
        });

        // 构建弹出菜单
        buildPopupMenus();

        // Header panel with title
        JLabel headerLabel = new JLabel("Navigator");
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD, 13f));
        headerLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));

        // Tool bar with icon buttons
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorderPainted(false);
        JButton addBtn = new JButton(Icons.add());
        addBtn.setToolTipText("Add .ibd/.MYD file");
        addBtn.addActionListener(e -> frame.openIbdFile());
        addBtn.setFocusable(false);
        JButton refreshBtn = new JButton(Icons.refresh());
        refreshBtn.setToolTipText("Refresh");
        refreshBtn.addActionListener(e -> refreshSelectedNode());
        refreshBtn.setFocusable(false);
        toolBar.add(addBtn);
        toolBar.add(refreshBtn);

        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.add(headerLabel, BorderLayout.WEST);
        headerPanel.add(toolBar, BorderLayout.EAST);
        add(headerPanel, BorderLayout.NORTH);
        add(new JScrollPane(tree), BorderLayout.CENTER);

        setPreferredSize(new Dimension(280, 0));

        SwingUtilities.invokeLater(() -> {
            tree.expandPath(new TreePath(projectsNode.getPath()));
            tree.expandPath(new TreePath(ibdGroupNode.getPath()));
            tree.expandPath(new TreePath(pageGroupNode.getPath()));
        });
    }

    private void buildPopupMenus() {
        // IBD 文件右键菜单
        ibdFileMenu = new JPopupMenu();
        JMenuItem associateFrmMenuItem = new JMenuItem("Associate .frm File (MySQL 5.x)...", Icons.table());
        associateFrmMenuItem.addActionListener(e -> associateFrm());
        JMenuItem associateDdlMenuItem = new JMenuItem("Associate DDL (CREATE TABLE)...", Icons.ddl());
        associateDdlMenuItem.addActionListener(e -> associateDdl());
        JMenuItem ibdRefreshMenuItem = new JMenuItem("Refresh", Icons.refresh());
        ibdRefreshMenuItem.addActionListener(e -> refreshSelectedNode());
        JMenuItem ibdRemoveMenuItem = new JMenuItem("Remove", Icons.remove());
        ibdRemoveMenuItem.addActionListener(e -> removeSelectedNode());
        ibdFileMenu.add(associateFrmMenuItem);
        ibdFileMenu.add(associateDdlMenuItem);
        ibdFileMenu.addSeparator();
        addBatchExportItems(ibdFileMenu);
        ibdFileMenu.addSeparator();
        ibdFileMenu.add(ibdRefreshMenuItem);
        ibdFileMenu.add(ibdRemoveMenuItem);

        // 表右键菜单
        tableMenu = new JPopupMenu();
        JMenuItem showDdlMenuItem = new JMenuItem("Show DDL", Icons.ddl());
        showDdlMenuItem.addActionListener(e -> showDdlOfSelected());
        JMenuItem showDataMenuItem = new JMenuItem("Show Data", Icons.data());
        showDataMenuItem.addActionListener(e -> showDataOfSelected());
        JMenuItem countRowsMenuItem = new JMenuItem("Count Rows", Icons.info());
        countRowsMenuItem.addActionListener(e -> countRowsOfSelected());
        JMenuItem exportDdlMenuItem = new JMenuItem("Export DDL...", Icons.export());
        exportDdlMenuItem.addActionListener(e -> frame.exportDdl());
        JMenuItem exportSqlMenuItem = new JMenuItem("Export Data...", Icons.export());
        exportSqlMenuItem.addActionListener(e -> frame.exportData());
        JMenuItem exportCsvMenuItem = new JMenuItem("Export CSV...", Icons.export());
        exportCsvMenuItem.addActionListener(e -> frame.exportCsv());
        tableMenu.add(showDdlMenuItem);
        tableMenu.add(showDataMenuItem);
        tableMenu.add(countRowsMenuItem);
        tableMenu.addSeparator();
        tableMenu.add(exportDdlMenuItem);
        tableMenu.add(exportSqlMenuItem);
        tableMenu.add(exportCsvMenuItem);

        // Schema 右键菜单
        schemaMenu = new JPopupMenu();
        JMenuItem exportSchemaDdlMenuItem = new JMenuItem("Export Schema DDL...", Icons.export());
        exportSchemaDdlMenuItem.addActionListener(e -> exportSchemaDdl());
        schemaMenu.add(exportSchemaDdlMenuItem);
        schemaMenu.addSeparator();
        addBatchExportItems(schemaMenu);

        projectMenu = new JPopupMenu();
        addBatchExportItems(projectMenu);
        projectMenu.addSeparator();
        JMenuItem projectRefreshMenuItem = new JMenuItem("Refresh", Icons.refresh());
        projectRefreshMenuItem.addActionListener(e -> refreshSelectedNode());
        JMenuItem projectRemoveMenuItem = new JMenuItem("Remove", Icons.remove());
        projectRemoveMenuItem.addActionListener(e -> removeSelectedNode());
        projectMenu.add(projectRefreshMenuItem);
        projectMenu.add(projectRemoveMenuItem);

        directoryMenu = new JPopupMenu();
        addBatchExportItems(directoryMenu);
        directoryMenu.addSeparator();
        JMenuItem directoryRefreshMenuItem = new JMenuItem("Refresh", Icons.refresh());
        directoryRefreshMenuItem.addActionListener(e -> refreshSelectedNode());
        JMenuItem directoryRemoveMenuItem = new JMenuItem("Remove", Icons.remove());
        directoryRemoveMenuItem.addActionListener(e -> removeSelectedNode());
        directoryMenu.add(directoryRefreshMenuItem);
        directoryMenu.add(directoryRemoveMenuItem);

        pageMenu = new JPopupMenu();
        JMenuItem pageAssociateFrmMenuItem = new JMenuItem("Associate .frm File (MySQL 5.x)...", Icons.table());
        pageAssociateFrmMenuItem.addActionListener(e -> associateFrm());
        JMenuItem pageAssociateDdlMenuItem = new JMenuItem("Associate DDL (CREATE TABLE)...", Icons.ddl());
        pageAssociateDdlMenuItem.addActionListener(e -> associateDdl());
        JMenuItem pageShowDdlMenuItem = new JMenuItem("Show DDL", Icons.ddl());
        pageShowDdlMenuItem.addActionListener(e -> showDdlOfSelected());
        JMenuItem pageShowDataMenuItem = new JMenuItem("Show Data", Icons.data());
        pageShowDataMenuItem.addActionListener(e -> showDataOfSelected());
        JMenuItem pageCountRowsMenuItem = new JMenuItem("Count Rows", Icons.info());
        pageCountRowsMenuItem.addActionListener(e -> countRowsOfSelected());
        JMenuItem pageExportDdlMenuItem = new JMenuItem("Export DDL...", Icons.export());
        pageExportDdlMenuItem.addActionListener(e -> frame.exportDdl());
        JMenuItem pageExportSqlMenuItem = new JMenuItem("Export Data...", Icons.export());
        pageExportSqlMenuItem.addActionListener(e -> frame.exportData());
        JMenuItem pageExportCsvMenuItem = new JMenuItem("Export CSV...", Icons.export());
        pageExportCsvMenuItem.addActionListener(e -> frame.exportCsv());
        JMenuItem pageRefreshMenuItem = new JMenuItem("Refresh", Icons.refresh());
        pageRefreshMenuItem.addActionListener(e -> refreshSelectedNode());
        JMenuItem pageRemoveMenuItem = new JMenuItem("Remove", Icons.remove());
        pageRemoveMenuItem.addActionListener(e -> removeSelectedNode());
        pageMenu.add(pageAssociateFrmMenuItem);
        pageMenu.add(pageAssociateDdlMenuItem);
        pageMenu.addSeparator();
        pageMenu.add(pageShowDdlMenuItem);
        pageMenu.add(pageShowDataMenuItem);
        pageMenu.add(pageCountRowsMenuItem);
        pageMenu.addSeparator();
        pageMenu.add(pageExportDdlMenuItem);
        pageMenu.add(pageExportSqlMenuItem);
        pageMenu.add(pageExportCsvMenuItem);
        pageMenu.addSeparator();
        addBatchExportItems(pageMenu);
        pageMenu.addSeparator();
        pageMenu.add(pageRefreshMenuItem);
        pageMenu.add(pageRemoveMenuItem);
    }

    private void addBatchExportItems(JPopupMenu menu) {
        JMenuItem batchDdlItem = new JMenuItem(GuiMessages.t("batchExport.menu.ddl"), Icons.export());
        batchDdlItem.addActionListener(e -> batchExportSelected(BatchExportKind.DDL));
        JMenuItem batchSqlItem = new JMenuItem(GuiMessages.t("batchExport.menu.data"), Icons.export());
        batchSqlItem.addActionListener(e -> batchExportSelected(BatchExportKind.DATA_SQL));
        JMenuItem batchCsvItem = new JMenuItem(GuiMessages.t("batchExport.menu.csv"), Icons.export());
        batchCsvItem.addActionListener(e -> batchExportSelected(BatchExportKind.CSV));
        menu.add(batchDdlItem);
        menu.add(batchSqlItem);
        menu.add(batchCsvItem);
    }

    void showContextMenu(MouseEvent e) {
        if (e.isPopupTrigger()) {
            int row = tree.getClosestRowForLocation(e.getX(), e.getY());
            tree.setSelectionRow(row);

            IbdTreeNode node = getSelectedNode();
            if (node == null) return;

            JPopupMenu menu = switch (node.getType()) {
                case IBD_FILE -> ibdFileMenu;
                case PAGE_FILE, PAGE_DIRECTORY -> pageMenu;
                case TABLE, DELETED_TABLE, PROJECT_TABLE -> tableMenu;
                case SCHEMA, PROJECT_SCHEMA -> schemaMenu;
                case PROJECT -> projectMenu;
                case DIRECTORY -> directoryMenu;
                case ROOT, GROUP, INDEX, SDI, DELETED_TABLES -> null;
            };

            if (menu != null) {
                menu.show(tree, e.getX(), e.getY());
            }
        }
    }

    void openSelectedNode() {
        IbdTreeNode node = getSelectedNode();
        if (node == null) return;

        switch (node.getType()) {
            case TABLE, DELETED_TABLE, PROJECT_TABLE ->
                    frame.getContentPanel().showNode(node);
            case IBD_FILE, PAGE_FILE, PAGE_DIRECTORY, PROJECT_SCHEMA, PROJECT, DIRECTORY -> {
                TreePath selectionPath = tree.getSelectionPath();
                if (selectionPath != null) {
                    toggleExpanded(node, selectionPath);
                }
            }
            default -> {}
        }
    }

    public void addTreeSelectionListener(TreeSelectionListener listener) {
        tree.addTreeSelectionListener(listener);
    }

    public IbdTreeNode getSelectedNode() {
        TreePath path = tree.getSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof IbdTreeNode node) {
            return node;
        }
        return null;
    }

    /**
     * 添加 .ibd/.MYD 文件节点。
     */
    public void addIbdFile(Path path) {
        IbdTreeNode fileNode = IbdTreeNode.createIbdFile(path);
        fileNode.add(new DefaultMutableTreeNode("Loading..."));
        ibdGroupNode.add(fileNode);
        treeModel.reload(ibdGroupNode);
        selectNode(fileNode);
    }

    /**
     * 添加目录节点, 以目录形式展示 .ibd / .page 文件。
     */
    public void addDirectory(Path dirPath) {
        IbdTreeNode dirNode = IbdTreeNode.createDirectory(dirPath);
        dirNode.add(new DefaultMutableTreeNode("Loading..."));
        ibdGroupNode.add(dirNode);
        treeModel.reload(ibdGroupNode);
        selectNode(dirNode);
        loadChildrenAsync(dirNode);
    }

    /**
     * 添加一个独立 .page 文件节点。
     */
    public void addPageFile(Path path) {
        IbdTreeNode fileNode = IbdTreeNode.createPageFile(path);
        pageGroupNode.add(fileNode);
        treeModel.reload(pageGroupNode);
        selectNode(fileNode);
    }

    /**
     * 添加一个目录形式的独立 .page 文件集合节点。
     */
    public void addPageDirectory(Path directoryPath) {
        IbdTreeNode dirNode = IbdTreeNode.createPageDirectory(directoryPath);
        dirNode.add(new DefaultMutableTreeNode("Loading..."));
        pageGroupNode.add(dirNode);
        treeModel.reload(pageGroupNode);
        selectNode(dirNode);
    }

    /**
     * 添加项目节点，以 PROJECT → schemaName → tableName 格式显示。
     */
    public void addProject(ProjectInfo projectInfo, List<Schema> schemas, List<ProjectTable> tables) {
        removeProject(projectInfo.id());
        IbdTreeNode projectNode = IbdTreeNode.createProject(projectInfo.id(), projectInfo.name());
        projectNode.add(new DefaultMutableTreeNode("Loading..."));
        projectsNode.add(projectNode);
        treeModel.reload(projectsNode);
        TreePath projectPath = new TreePath(projectNode.getPath());
        tree.expandPath(projectPath);
        selectNode(projectNode);
        loadChildrenAsync(projectNode);
    }

    public void removeProject(long projectId) {
        for (int i = 0; i < projectsNode.getChildCount(); i++) {
            if (projectsNode.getChildAt(i) instanceof IbdTreeNode child
                    && child.getProjectId() != null && child.getProjectId() == projectId) {
                projectsNode.remove(i);
                treeModel.reload(projectsNode);
                break;
            }
        }
    }

    public void clearProjects() {
        projectsNode.removeAllChildren();
        treeModel.reload(projectsNode);
    }

    public void refreshNode(IbdTreeNode node) {
        if (node == null) {
            return;
        }
        if (!needsLoading(node)) {
            if (hasOnlyLoadingPlaceholder(node)) {
                node.removeAllChildren();
            }
            treeModel.reload(node);
            return;
        }
        node.removeAllChildren();
        node.setLoaded(false);
        node.add(new DefaultMutableTreeNode("Loading..."));
        treeModel.reload(node);
        loadChildrenAsync(node);
    }

    public void selectNode(IbdTreeNode node) {
        TreePath path = new TreePath(node.getPath());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
    }

    /**
     * 加载子节点（展开时后台懒加载）。
     * 在 EDT 上替换子节点，IO/解析放到后台执行。
     */
    void loadChildrenAsync(IbdTreeNode node) {
        if (!needsLoading(node)) return;
        if (node.isLoaded() || node.isLoading()) return;

        node.setLoading(true);

        // 使用 SwingWorker 避免解析阻塞 UI
        SwingWorker<List<MutableTreeNode>, Void> worker = new SwingWorker<>() {
            @Override
            protected List<MutableTreeNode> doInBackground() throws IOException, SQLException {
                return loadChildren(node);
            }

            @Override
            protected void done() {
                try {
                    List<MutableTreeNode> children = get();
                    replaceChildren(node, children);
                    node.clearError();
                    node.setLoaded(true);
                } catch (Exception ex) {
                    String msg = ex.getMessage();
                    if (msg == null || msg.isBlank()) {
                        msg = ex.toString();
                    }
                    node.setError(msg);
                    replaceChildren(node, List.of(new DefaultMutableTreeNode("Error: " + msg)));
                    logError("Error loading " + node.getDisplayName() + ": " + msg);
                } finally {
                    node.setLoading(false);
                    treeModel.nodeStructureChanged(node);
                }
            }
        };
        worker.execute();
    }

    private boolean needsLoading(IbdTreeNode node) {
        return switch (node.getType()) {
            case IBD_FILE, PAGE_DIRECTORY, PROJECT, PROJECT_SCHEMA, DIRECTORY -> true;
            case PAGE_FILE, TABLE, DELETED_TABLE, PROJECT_TABLE, SCHEMA, ROOT, GROUP, INDEX, SDI, DELETED_TABLES -> false;
        };
    }

    private static boolean hasOnlyLoadingPlaceholder(IbdTreeNode node) {
        if (node.getChildCount() != 1) {
            return false;
        }
        TreeNode child = node.getChildAt(0);
        if (!(child instanceof DefaultMutableTreeNode mutable) || child instanceof IbdTreeNode) {
            return false;
        }
        return "Loading...".equals(String.valueOf(mutable.getUserObject()));
    }

    /**
     * 后台线程加载子节点内容。
     */
    List<MutableTreeNode> loadChildren(IbdTreeNode node) throws IOException, SQLException {
        return switch (node.getType()) {
            case IBD_FILE -> loadIbdFileNodes(node);
            case DIRECTORY -> scanDirectoryNodes(node.getFilePath());
            case PAGE_DIRECTORY -> scanPageFileNodes(node.getFilePath());
            case PROJECT -> loadProjectSchemas(node);
            case PROJECT_SCHEMA -> loadSchemaTables(node);
            case PAGE_FILE, TABLE, DELETED_TABLE, PROJECT_TABLE, SCHEMA, ROOT,
                 GROUP, INDEX, SDI, DELETED_TABLES -> List.of();
        };
    }

    /**
     * 在 EDT 替换子节点。
     */
    void replaceChildren(IbdTreeNode node, List<MutableTreeNode> children) {
        node.removeAllChildren();
        for (MutableTreeNode child : children) {
            node.add(child);
        }
    }

    private void logInfo(String message) {
        if (frame != null) {
            frame.log(message);
        }
    }

    void logError(String message) {
        if (frame != null) {
            frame.logError(message);
        }
    }

    /**
     * 从项目数据库加载 Schema 列表，创建 PROJECT_SCHEMA 子节点。
     */
    private List<MutableTreeNode> loadProjectSchemas(IbdTreeNode projectNode) throws SQLException {
        Long projectId = projectNode.getProjectId();
        if (projectId == null) return List.of();

        List<MutableTreeNode> children = new ArrayList<>();
        try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
            List<Schema> schemas = db.listSchemas();
            for (Schema schema : schemas) {
                IbdTreeNode schemaNode = IbdTreeNode.createProjectSchema(
                        schema.id(), schema.name(), schema.deleted());
                // 添加占位子节点以显示展开箭头，实际表在展开时懒加载
                schemaNode.add(new DefaultMutableTreeNode("Loading..."));
                children.add(schemaNode);
            }
        }
        return children;
    }

    /**
     * 从项目数据库加载 Schema 下的表列表，创建 PROJECT_TABLE 子节点。
     */
    private List<MutableTreeNode> loadSchemaTables(IbdTreeNode schemaNode) throws SQLException {
        Long schemaId = schemaNode.getSchemaId();
        if (schemaId == null) return List.of();

        // 从祖先节点获取 projectId
        Long projectId = findProjectId(schemaNode);
        if (projectId == null) return List.of();

        List<MutableTreeNode> children = new ArrayList<>();
        try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
            List<ProjectTable> tables = db.listTablesBySchema(schemaId);
            for (ProjectTable pt : tables) {
                IbdTreeNode tableNode = IbdTreeNode.createProjectTable(
                        pt.id(), pt.name(), pt.deleted());
                children.add(tableNode);
            }
        }
        return children;
    }

    /**
     * 递归遍历目录，添加所有 .ibd/.MYD 文件作为子节点，.page 文件归入一个集合节点。
     */
    private List<MutableTreeNode> scanDirectoryNodes(Path dirPath) throws IOException {
        if (dirPath == null) {
            return List.of();
        }
        DirectoryScanResult scanResult = scanDirectory(dirPath);
        List<MutableTreeNode> children = new ArrayList<>();
        for (Path file : scanResult.dataFiles()) {
            IbdTreeNode childNode = IbdTreeNode.createIbdFile(file);
            childNode.add(new DefaultMutableTreeNode("Loading..."));
            children.add(childNode);
        }
        if (!scanResult.pageFiles().isEmpty()) {
            IbdTreeNode pageDirNode = IbdTreeNode.createPageDirectory(
                    dirPath,
                    ".page set (" + scanResult.pageFiles().size() + ")"
            );
            pageDirNode.add(new DefaultMutableTreeNode("Loading..."));
            children.add(pageDirNode);
        }
        return children;
    }

    /**
     * 递归扫描目录，添加所有 .page 文件作为子节点。
     */
    private List<MutableTreeNode> scanPageFileNodes(Path dirPath) throws IOException {
        if (dirPath == null) {
            return List.of();
        }
        List<MutableTreeNode> children = new ArrayList<>();
        DirectoryScanResult scanResult = scanDirectory(dirPath);
        for (Path file : scanResult.pageFiles()) {
            children.add(IbdTreeNode.createPageFile(file));
        }
        return children;
    }

    /**
     * 读取单个 .ibd 文件的 SDI 元数据，并创建 Schema/Table 节点。
     */
    private List<MutableTreeNode> loadIbdFileNodes(IbdTreeNode fileNode) throws IOException {
        Path ibdPath = fileNode.getFilePath();
        if (ibdPath == null) {
            return List.of();
        }
        String fileName = ibdPath.getFileName() != null
                ? ibdPath.getFileName().toString().toLowerCase(Locale.ROOT)
                : "";

        // MyISAM 文件: 处理 .MYD 文件
        if (fileName.endsWith(".myd")) {
            return loadMyisamNodes(fileNode, ibdPath);
        }

        // 自动检测: 如果是 mysql.ibd 文件, 自动导入到字典管理器
        if ("mysql.ibd".equals(fileName)) {
            try {
                DataDictionaryManager.getInstance().setMysqlIbd(ibdPath);
            } catch (Exception e) {
                // 导入失败，继续普通 SDI 解析
            }
        } else {
            // 检查同目录下是否有 mysql.ibd, 如有则自动设置
            Path parentDir = ibdPath.getParent();
            if (parentDir != null) {
                Path possibleMysqlIbd = parentDir.resolve("mysql.ibd");
                if (Files.exists(possibleMysqlIbd)) {
                    try {
                        DataDictionaryManager.getInstance().setMysqlIbd(possibleMysqlIbd);
                    } catch (Exception e) {
                        // 忽略
                    }
                }
            }
        }

        // 读取 .ibd 文件
        try (PageReader reader = PageReader.open(ibdPath, GuiConfig.pageSize())) {
            Sdi sdi = readSdiSafely(reader);
            fileNode.setSdi(sdi);
            if (sdi == null || sdi.tables().isEmpty()) {
                // 检测是否为 MySQL 5.x 文件（无 SDI），尝试查找同名 .frm 文件
                fileNode.setMysql5x(true);
                Path frmPath = findFrmFile(ibdPath);
                if (frmPath != null) {
                    try {
                        Table table = TableFromFrm.fromFrm(FrmParser.parseFile(frmPath));
                        fileNode.setFrmPath(frmPath);

                        IbdTreeNode tableNode = IbdTreeNode.createTableWithDisplay(
                                table.tableName, table, ibdPath);
                        tableNode.setFrmPath(frmPath);
                        tableNode.setMysql5x(true);
                        logInfo("MySQL 5.x: 自动关联 .frm 文件: " + frmPath.getFileName());
                        return List.of(tableNode);
                    } catch (Exception parseEx) {
                        logError("解析 .frm 文件失败: " + parseEx.getMessage());
                    }
                }
                IbdTreeNode sdiMissingNode = new IbdTreeNode(
                        IbdTreeNode.NodeType.SDI,
                        "MySQL 5.x (无SDI) - 右键关联 .frm 文件");
                return List.of(sdiMissingNode);
            }

            // 同一 schema.table 出现多次时，保留列数最多的那一份
            Map<String, SdiTable> merged = new LinkedHashMap<>();
            for (SdiTable table : sdi.tables()) {
                SchemaTable fq = splitSchemaTable(table.ddObject().name(), table.ddObject().schemaRef());
                String key = fq.schemaName() + "\u0000" + fq.tableName();
                SdiTable prev = merged.get(key);
                if (prev == null) {
                    merged.put(key, table);
                } else {
                    int prevCols = prev.ddObject().columns() == null ? 0 : prev.ddObject().columns().size();
                    int curCols = table.ddObject().columns() == null ? 0 : table.ddObject().columns().size();
                    if (curCols > prevCols) {
                        merged.put(key, table);
                    }
                }
            }

            if (merged.size() == 1) {
                Table table = toTable(merged.values().iterator().next());
                return List.of(IbdTreeNode.createTableWithDisplay(table.tableName, table, ibdPath));
            }

            // 构建树节点: 按 SDI 中的 schemaRef 分组。
            Map<String, List<SdiTable>> groupedTables = new LinkedHashMap<>();
            for (SdiTable st : merged.values()) {
                SchemaTable fq = splitSchemaTable(st.ddObject().name(), st.ddObject().schemaRef());
                groupedTables.computeIfAbsent(fq.schemaName(), k -> new ArrayList<>()).add(st);
            }
            List<MutableTreeNode> children = new ArrayList<>();
            for (Map.Entry<String, List<SdiTable>> entry : groupedTables.entrySet()) {
                IbdTreeNode schemaNode = IbdTreeNode.createSchema(entry.getKey());
                for (SdiTable st : entry.getValue()) {
                    Table table = toTable(st);
                    IbdTreeNode tableNode = IbdTreeNode.createTableWithDisplay(
                            table.tableName, table, ibdPath);
                    schemaNode.add(tableNode);
                }
                children.add(schemaNode);
            }
            return children;
        }
    }

    /**
     * 加载 MyISAM 文件 (.MYD 文件)。
     */
    private List<MutableTreeNode> loadMyisamNodes(IbdTreeNode fileNode, Path mydPath) {
        fileNode.setMysql5x(true);
        Path frmPath = findFrmFile(mydPath);
        if (frmPath != null) {
            try {
                Table table = TableFromFrm.fromFrm(FrmParser.parseFile(frmPath));
                fileNode.setFrmPath(frmPath);
                IbdTreeNode tableNode = IbdTreeNode.createTableWithDisplay(
                        table.tableName, table, mydPath);
                tableNode.setFrmPath(frmPath);
                tableNode.setMysql5x(true);
                logInfo("MyISAM: 自动关联 .frm 文件: " + frmPath.getFileName());
                return List.of(tableNode);
            } catch (Exception e) {
                logError("解析 MyISAM .frm 文件失败: " + e.getMessage());
            }
        }
        IbdTreeNode myisamNode = new IbdTreeNode(
                IbdTreeNode.NodeType.SDI,
                "MyISAM .MYD - 右键关联 .frm 文件");
        return List.of(myisamNode);
    }

    private static Long findProjectId(IbdTreeNode schemaNode) {
        Object current = schemaNode;
        while (current != null) {
            if (current instanceof IbdTreeNode ibd && ibd.getProjectId() != null) {
                return ibd.getProjectId();
            }
            if (current instanceof TreeNode tn) {
                current = tn.getParent();
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * 双击切换节点的展开/折叠状态。
     */
    private void toggleExpanded(IbdTreeNode node, TreePath path) {
        try {
            if (tree.isExpanded(path)) {
                tree.collapsePath(path);
            } else {
                tree.expandPath(path);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalStateException ex) {
            treeModel.nodeStructureChanged(node);
            if (!tree.isExpanded(path)) {
                tree.expandPath(path);
            }
        }
    }

    static DirectoryScanResult scanDirectory(Path dirPath) throws IOException {
        List<Path> dataFiles = new ArrayList<>();
        List<Path> pageFiles = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(dirPath)) {
            stream.filter(Files::isRegularFile).forEach(p -> {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (n.endsWith(".ibd") || n.endsWith(".myd")) {
                    dataFiles.add(p);
                } else if (n.endsWith(".page")) {
                    pageFiles.add(p);
                }
            });
        }
        dataFiles.sort(Comparator.naturalOrder());
        pageFiles.sort(Comparator.naturalOrder());
        return new DirectoryScanResult(List.copyOf(dataFiles), List.copyOf(pageFiles));
    }

    record DirectoryScanResult(List<Path> dataFileList, List<Path> pageFileList) {
        public List<Path> dataFiles() {
            return dataFileList;
        }

        public List<Path> pageFiles() {
            return pageFileList;
        }
    }

    private Path findFrmFile(Path ibdPath) {
        if (ibdPath == null) return null;
        Path parent = ibdPath.getParent();
        if (parent == null) return null;
        String fileName = ibdPath.getFileName().toString();
        String fileNameLower = fileName.toLowerCase(Locale.ROOT);
        String baseName = fileNameLower.endsWith(".ibd") || fileNameLower.endsWith(".myd")
                ? fileName.substring(0, fileName.length() - 4)
                : fileName;
        Path frmPath = parent.resolve(baseName + ".frm");
        if (Files.exists(frmPath)) return frmPath;
        try (Stream<Path> stream = Files.list(parent)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase().equals(baseName.toLowerCase() + ".frm"))
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    private Sdi readSdiSafely(PageReader reader) {
        try {
            var fsp = Fsp.parse(reader.readPage(0));
            int sdiRoot = fsp.getSdiPageNoOrDefault();
            try {
                return SdiParser.parseSdiChain(reader, sdiRoot);
            } catch (Exception primary) {
                try {
                    return SdiParser.parseAllSdiPages(reader);
                } catch (Exception fallback) {
                    return SdiParser.parseSingleSdiPage(reader, sdiRoot);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    record SchemaTable(String schemaName, String tableName) {
        public String schema() {
            return schemaName;
        }

        public String table() {
            return tableName;
        }
    }

    private static SchemaTable splitSchemaTable(String name, String schemaRef) {
        String schema = schemaRef == null ? "" : schemaRef;
        String table = name == null ? "" : name;
        if (table.contains("/")) {
            String[] parts = table.split("/");
            if (parts.length >= 2) {
                if (schema.isBlank()) {
                    schema = parts[0];
                }
                table = parts[parts.length - 1];
            }
        }
        return new SchemaTable(schema, table);
    }

    private Table toTable(SdiTable st) {
        return TableFromSdi.fromSdi(new Sdi(List.of(st)));
    }

    private void refreshSelectedNode() {
        IbdTreeNode node = getSelectedNode();
        if (node != null) {
            refreshNode(node);
        }
    }

    private void removeSelectedNode() {
        IbdTreeNode node = getSelectedNode();
        if (node != null && node.getParent() != null) {
            // 不删除组节点
            if (node.getType() == IbdTreeNode.NodeType.GROUP) {
                return;
            }

            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
            parent.remove(node);
            treeModel.reload(rootNode);
        }
    }

    private void showDdlOfSelected() {
        IbdTreeNode node = getSelectedNode();
        if (node != null) {
            frame.getContentPanel().showDdl(node);
        }
    }

    private void showDataOfSelected() {
        IbdTreeNode node = getSelectedNode();
        if (node != null) {
            frame.getContentPanel().showData(node);
        }
    }

    private void countRowsOfSelected() {
        IbdTreeNode node = getSelectedNode();
        if (node != null) {
            frame.getContentPanel().countRows(node);
        }
    }

    private void batchExportSelected(BatchExportKind kind) {
        IbdTreeNode node = getSelectedNode();
        if (node == null || frame == null) {
            return;
        }
        Path outputDir = chooseExportPath(kind, node);
        if (outputDir == null) {
            return;
        }
        runBatchExport(node, kind, outputDir);
    }

    private Path chooseExportPath(BatchExportKind kind, IbdTreeNode node) {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(GuiMessages.t("batchExport.chooseDir.title", kindLabel(kind)));
        fc.setApproveButtonText(GuiMessages.t("batchExport.chooseDir.approve"));
        GuiPrefs.lastExportDir().ifPresent(dir -> fc.setCurrentDirectory(dir.toFile()));
        fc.setSelectedFile(new File(sanitizeFileName(node.getDisplayName()) + "_" + kindFileTag(kind)));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        Path selected = fc.getSelectedFile().toPath();
        GuiPrefs.setLastExportDir(selected);
        return selected;
    }

    private void runBatchExport(IbdTreeNode node, BatchExportKind kind, Path outputDir) {
        String label = kindLabel(kind);
        JDialog dialog = new JDialog(frame, GuiMessages.t("batchExport.progress.title", label), false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(false);
        JLabel messageLabel = new JLabel(GuiMessages.t("batchExport.progress.preparing"));
        messageLabel.setToolTipText(messageLabel.getText());
        JLabel countLabel = new JLabel(" ");
        countLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        countLabel.setPreferredSize(new Dimension(120, countLabel.getPreferredSize().height));
        JButton cancelButton = new JButton(GuiMessages.t("common.cancel"));
        JPanel labelPanel = new JPanel(new BorderLayout(12, 0));
        labelPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 2, 8));
        labelPanel.add(messageLabel, BorderLayout.CENTER);
        labelPanel.add(countLabel, BorderLayout.EAST);
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        progressPanel.add(progressBar, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(cancelButton);
        JPanel contentPanel = new JPanel(new BorderLayout(8, 8));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        contentPanel.add(labelPanel, BorderLayout.NORTH);
        contentPanel.add(progressPanel, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        dialog.setContentPane(contentPanel);
        dialog.setSize(560, 150);
        dialog.setLocationRelativeTo(frame);

        AtomicBoolean cancel = new AtomicBoolean(false);
        SwingWorker<BatchExportSummary, BatchExportProgress> worker = new SwingWorker<>() {
            @Override
            protected BatchExportSummary doInBackground() throws IOException {
                Files.createDirectories(outputDir);
                List<String> skipped = new ArrayList<>();
                List<String> failures = new ArrayList<>();
                List<BatchExportItemResult> itemResults = new ArrayList<>();
                List<IbdTreeNode> tables = collectExportNodes(node, skipped);
                publish(new BatchExportProgress(0, tables.size(), GuiMessages.t("batchExport.progress.found", tables.size())));

                ContentPanel contentPanel = frame.getContentPanel();
                Set<Path> reservedTargets = new HashSet<>();
                int success = 0;
                for (int i = 0; i < tables.size(); i++) {
                    if (cancel.get() || isCancelled()) {
                        break;
                    }
                    IbdTreeNode table = tables.get(i);
                    String tableName = qualifiedNameOf(table);
                    publish(new BatchExportProgress(i, tables.size(), GuiMessages.t("batchExport.progress.current", i + 1, tables.size(), tableName)));
                    Path target = null;
                    try {
                        target = exportTargetPath(outputDir, table, kind, reservedTargets);
                        ContentPanel.ExportStats stats = null;
                        switch (kind) {
                            case DDL -> contentPanel.exportDdlToFile(table, target);
                            case DATA_SQL -> stats = contentPanel.exportDataToFile(table, target);
                            case CSV -> stats = contentPanel.exportCsvToFile(table, target);
                        }
                        itemResults.add(new BatchExportItemResult(tableName, target, BatchExportItemStatus.SUCCESS, "", stats));
                        success++;
                    } catch (Exception ex) {
                        String message = rootCauseMessage(ex);
                        failures.add(tableName + ": " + message);
                        itemResults.add(new BatchExportItemResult(tableName, target, BatchExportItemStatus.FAILED, message, null));
                    }
                    publish(new BatchExportProgress(i + 1, tables.size(), GuiMessages.t("batchExport.progress.current", i + 1, tables.size(), tableName)));
                }
                // 仅在日志写入成功时才在结果中报告日志文件
                Path logFile = null;
                if (exportsRows(kind)) {
                    Path logTarget = outputDir.resolve("export_log.html");
                    try {
                        BatchExportSummary tempSummary = new BatchExportSummary(
                                outputDir,
                                tables.size(),
                                success,
                                List.copyOf(skipped),
                                List.copyOf(failures),
                                List.copyOf(itemResults),
                                cancel.get() || isCancelled(),
                                logTarget
                        );
                        writeExportLog(kind, tempSummary);
                        logFile = logTarget;
                    } catch (Exception ex) {
                        failures.add("export_log.html: " + rootCauseMessage(ex));
                    }
                }
                return new BatchExportSummary(
                        outputDir,
                        tables.size(),
                        success,
                        List.copyOf(skipped),
                        List.copyOf(failures),
                        List.copyOf(itemResults),
                        cancel.get() || isCancelled(),
                        logFile
                );
            }

            @Override
            protected void process(List<BatchExportProgress> chunks) {
                if (chunks.isEmpty()) {
                    return;
                }
                BatchExportProgress latest = chunks.get(chunks.size() - 1);
                messageLabel.setText(abbreviateMessage(latest.message()));
                messageLabel.setToolTipText(latest.message());
                if (latest.total() > 0) {
                    progressBar.setIndeterminate(false);
                    progressBar.setMaximum(latest.total());
                    progressBar.setValue(Math.min(latest.done(), latest.total()));
                    int percent = (int) Math.round(latest.done() * 100.0 / latest.total());
                    countLabel.setText(percent + "%  " + latest.done() + " / " + latest.total());
                } else {
                    countLabel.setText("0 / 0");
                }
            }

            @Override
            protected void done() {
                dialog.dispose();
                try {
                    BatchExportSummary summary = get();
                    showBatchSummary(kind, summary);
                } catch (Exception ex) {
                    String message = rootCauseMessage(ex);
                    frame.logError(GuiMessages.t("batchExport.log.failed", message));
                    JOptionPane.showMessageDialog(
                            NavigatorPanel.this,
                            GuiMessages.t("batchExport.message.failed", message),
                            GuiMessages.t("batchExport.message.title"),
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        };
        cancelButton.addActionListener(e -> {
            cancel.set(true);
            cancelButton.setEnabled(false);
            messageLabel.setText(GuiMessages.t("batchExport.progress.cancelling"));
            messageLabel.setToolTipText(messageLabel.getText());
        });
        worker.execute();
        dialog.setVisible(true);
    }

    void showBatchSummary(BatchExportKind kind, BatchExportSummary summary) {
        String label = kindLabel(kind);
        String message = GuiMessages.t("batchExport.message.done", label,
                summary.success(), summary.failures().size(), summary.skipped().size(), summary.outputDir());
        if (summary.logFile() != null) {
            message += "\n" + GuiMessages.t("batchExport.message.logFile", summary.logFile());
        }
        if (summary.cancelled()) {
            frame.log(GuiMessages.t("batchExport.log.cancelled", label, summary.success(), summary.outputDir()));
        } else if (summary.failures().isEmpty()) {
            frame.logSuccess(GuiMessages.t("batchExport.log.done", label, summary.success(), summary.outputDir()));
        } else {
            frame.logWarning(GuiMessages.t("batchExport.log.partial", label,
                    summary.success(), summary.failures().size(), summary.outputDir()));
        }
        for (String name : summary.skipped()) {
            frame.log(GuiMessages.t("batchExport.log.skipped", name));
        }
        for (String failure : summary.failures()) {
            frame.logError(GuiMessages.t("batchExport.log.itemFailed", failure));
        }
        if (summary.logFile() != null) {
            frame.logSuccess(GuiMessages.t("batchExport.log.html", summary.logFile()));
        }
        JOptionPane.showMessageDialog(
                this,
                message,
                GuiMessages.t("batchExport.message.title"),
                summary.failures().isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE
        );
    }

    void writeExportLog(BatchExportKind kind, BatchExportSummary summary) throws IOException {
        if (summary.logFile() == null) {
            return;
        }
        Files.writeString(
                summary.logFile(),
                buildExportLog(kind, summary),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
        );
    }

    private String buildExportLog(BatchExportKind kind, BatchExportSummary summary) {
        StringBuilder html = new StringBuilder(8192);
        String label = kindLabel(kind);
        String generatedAt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now());
        long rows = summary.results().stream()
                .filter(r -> r.status() == BatchExportItemStatus.SUCCESS)
                .filter(r -> r.stats() != null)
                .mapToLong(r -> r.stats().rows())
                .sum();
        html.append("<!doctype html>\n")
                .append("<html><head><meta charset=\"utf-8\">\n")
                .append("<title>dbrecoverj export log</title>\n")
                .append("<style>\n")
                .append("body{font-family:Segoe UI,Arial,sans-serif;margin:24px;color:#1f2328;background:#fff;}\n")
                .append("h1{font-size:22px;margin:0 0 12px;} .meta{color:#57606a;margin:4px 0;}\n")
                .append("table{border-collapse:collapse;width:100%;margin-top:18px;font-size:13px;}\n")
                .append("th,td{border:1px solid #d0d7de;padding:7px 9px;text-align:left;vertical-align:top;}\n")
                .append("th{background:#f6f8fa;} .SUCCESS{color:#1a7f37;font-weight:600;}\n")
                .append(".FAILED{color:#cf222e;font-weight:600;} .SKIPPED{color:#9a6700;font-weight:600;}\n")
                .append("code{font-family:Consolas,monospace;white-space:pre-wrap;word-break:break-all;}\n")
                .append("</style></head><body>\n")
                .append("<h1>dbrecoverj Batch Export Log</h1>\n")
                .append("<div class=\"meta\">Type: ").append(escapeHtml(label)).append("</div>\n")
                .append("<div class=\"meta\">Generated: ").append(escapeHtml(generatedAt)).append("</div>\n")
                .append("<div class=\"meta\">Output: <code>").append(escapeHtml(summary.outputDir())).append("</code></div>\n")
                .append("<div class=\"meta\">Total: ").append(summary.total())
                .append(" | Success: ").append(summary.success())
                .append(" | Failed: ").append(summary.failures().size())
                .append(" | Skipped: ").append(summary.skipped().size())
                .append(" | Rows: ").append(rows)
                .append(summary.cancelled() ? " | Cancelled: yes" : "")
                .append("</div>\n")
                .append("<table><thead><tr><th>#</th><th>Status</th><th>Table</th>")
                .append("<th>Rows</th><th>Deleted</th><th>Skipped</th>")
                .append("<th>Output File</th><th>Message</th></tr></thead><tbody>\n");
        int idx = 1;
        for (BatchExportItemResult r : summary.results()) {
            appendLogRow(html, idx++, r.status(), r.tableName(), r.stats(), r.targetFile(), r.message());
        }
        for (String skipped : summary.skipped()) {
            appendLogRow(html, idx++, BatchExportItemStatus.SKIPPED, skipped, null, null, skipped);
        }
        html.append("</tbody></table>\n</body></html>\n");
        return html.toString();
    }

    private static void appendLogRow(
            StringBuilder html,
            int index,
            BatchExportItemStatus status,
            String table,
            ContentPanel.ExportStats stats,
            Path target,
            String message) {
        html.append("<tr>")
                .append("<td>").append(index).append("</td>")
                .append("<td class=\"").append(status.name()).append("\">").append(status.name()).append("</td>")
                .append("<td><code>").append(escapeHtml(table)).append("</code></td>")
                .append("<td>").append(escapeHtml(statsRowText(stats))).append("</td>")
                .append("<td>").append(escapeHtml(longText(stats == null ? null : stats.deletedRows()))).append("</td>")
                .append("<td>").append(escapeHtml(longText(stats == null ? null : stats.skippedRows()))).append("</td>")
                .append("<td><code>").append(escapeHtml(target == null ? "" : String.valueOf(target))).append("</code></td>")
                .append("<td>").append(escapeHtml(message == null ? "" : message)).append("</td>")
                .append("</tr>\n");
    }

    private static String statsRowText(ContentPanel.ExportStats stats) {
        return stats == null ? "" : Long.toString(stats.rows());
    }

    private static String longText(Long value) {
        return value == null ? "" : Long.toString(value);
    }

    List<IbdTreeNode> collectExportNodes(IbdTreeNode node, List<String> errors) {
        List<IbdTreeNode> tables = new ArrayList<>();
        collectExportNodesInto(node, tables, errors);
        return tables;
    }

    private void collectExportNodesInto(IbdTreeNode node, List<IbdTreeNode> tables, List<String> errors) {
        if (node == null) {
            return;
        }
        if (isExportLeaf(node)) {
            tables.add(node);
            return;
        }
        if (needsLoading(node) && !node.isLoaded()) {
            try {
                loadNodeOnEdt(node);
            } catch (Exception ex) {
                errors.add(node.getDisplayName() + ": " + rootCauseMessage(ex));
                return;
            }
        }
        Enumeration<?> children = node.children();
        while (children.hasMoreElements()) {
            Object child = children.nextElement();
            if (child instanceof IbdTreeNode childNode) {
                collectExportNodesInto(childNode, tables, errors);
            }
        }
    }

    private void loadNodeOnEdt(IbdTreeNode node)
            throws IOException, InterruptedException, InvocationTargetException, SQLException {
        List<MutableTreeNode> children = loadChildren(node);
        Runnable replace = () -> {
            replaceChildren(node, children);
            node.clearError();
            node.setLoaded(true);
            node.setLoading(false);
            treeModel.nodeStructureChanged(node);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            replace.run();
        } else {
            SwingUtilities.invokeAndWait(replace);
        }
    }

    private static boolean isExportLeaf(IbdTreeNode node) {
        return switch (node.getType()) {
            case TABLE, DELETED_TABLE, PROJECT_TABLE, PAGE_FILE, PAGE_DIRECTORY -> true;
            case DIRECTORY, PROJECT, PROJECT_SCHEMA, SCHEMA, IBD_FILE, ROOT, GROUP, INDEX, SDI, DELETED_TABLES -> false;
        };
    }

    Path exportTargetPath(Path rootDir, IbdTreeNode table, BatchExportKind kind, Set<Path> reservedTargets) {
        String schemaName = schemaNameOf(table);
        Path targetDir = schemaName == null || schemaName.isBlank()
                ? rootDir
                : rootDir.resolve(sanitizeFileName(schemaName));
        String fileName = sanitizeFileName(tableNameOf(table)) + kind.fileSuffix;
        return uniqueExportPath(targetDir.resolve(fileName), reservedTargets);
    }

    private static Path uniqueExportPath(Path target, Set<Path> reservedTargets) {
        if (reservedTargets.add(target.toAbsolutePath().normalize())) {
            return target;
        }
        String fileName = target.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        Path parent = target.getParent();
        int index = 2;
        while (true) {
            Path candidate = parent.resolve(base + "_" + index + ext);
            if (reservedTargets.add(candidate.toAbsolutePath().normalize())) {
                return candidate;
            }
            index++;
        }
    }

    private static String schemaNameOf(IbdTreeNode node) {
        if (node.getSchemaName() != null && !node.getSchemaName().isBlank()) {
            return node.getSchemaName();
        }
        var current = node.getParent();
        while (current instanceof IbdTreeNode ibdNode) {
            if (ibdNode.getSchemaName() != null && !ibdNode.getSchemaName().isBlank()) {
                return ibdNode.getSchemaName();
            }
            current = ibdNode.getParent();
        }
        return "";
    }

    private static String tableNameOf(IbdTreeNode node) {
        if (node.getTableName() != null && !node.getTableName().isBlank()) {
            return node.getTableName();
        }
        if (node.getTable() != null && node.getTable().tableName != null && !node.getTable().tableName.isBlank()) {
            return node.getTable().tableName;
        }
        return node.getDisplayName();
    }

    static String qualifiedNameOf(IbdTreeNode node) {
        String schemaName = schemaNameOf(node);
        String tableName = tableNameOf(node);
        return schemaName == null || schemaName.isBlank() ? tableName : schemaName + "." + tableName;
    }

    private static String kindLabel(BatchExportKind kind) {
        return switch (kind) {
            case DDL -> GuiMessages.t("batchExport.kind.ddl");
            case DATA_SQL -> GuiMessages.t("batchExport.kind.data");
            case CSV -> GuiMessages.t("batchExport.kind.csv");
        };
    }

    private static String kindFileTag(BatchExportKind kind) {
        return switch (kind) {
            case DDL -> "ddl";
            case DATA_SQL -> "data_sql";
            case CSV -> "csv";
        };
    }

    static boolean exportsRows(BatchExportKind kind) {
        return kind == BatchExportKind.DATA_SQL || kind == BatchExportKind.CSV;
    }

    static String abbreviateMessage(String message) {
        if (message == null || message.length() <= 90) {
            return message;
        }
        return message.substring(0, 52) + "..." + message.substring(message.length() - 32);
    }

    static String rootCauseMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && (current.getMessage() == null || current.getMessage().isBlank())) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? String.valueOf(current) : message;
    }

    private static String escapeHtml(Object value) {
        if (value == null) {
            return "";
        }
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * 导出 Schema 下所有表的 DDL 到 .sql 文件。
     */
    private void exportSchemaDdl() {
        IbdTreeNode node = getSelectedNode();
        if (node == null || (node.getType() != IbdTreeNode.NodeType.SCHEMA
                && node.getType() != IbdTreeNode.NodeType.PROJECT_SCHEMA)) {
            JOptionPane.showMessageDialog(this, "Please select a schema.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }

        String schemaName = node.getSchemaName();
        if (schemaName == null || schemaName.isBlank()) {
            schemaName = node.getDisplayName();
        }

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Export Schema DDL");
        fc.setSelectedFile(new File(sanitizeFileName(schemaName) + "_schema_ddl.sql"));
        GuiPrefs.lastExportDir().ifPresent(dir -> fc.setCurrentDirectory(dir.toFile()));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        Path filePath = fc.getSelectedFile().toPath();
        if (filePath.getParent() != null) {
            GuiPrefs.setLastExportDir(filePath.getParent());
        }

        SwingWorker<SchemaDdlExport, Void> worker = new SwingWorker<>() {
            @Override
            protected SchemaDdlExport doInBackground() throws IOException, SQLException {
                SchemaDdlExport export = buildSchemaDdl(node);
                Files.writeString(filePath, export.sql(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                return export;
            }

            @Override
            protected void done() {
                try {
                    SchemaDdlExport export = get();
                    frame.logSuccess("Exported " + export.exportedTables() + " table DDL(s)"
                            + (export.exportedExtraDdls() > 0 ? " and " + export.exportedExtraDdls() + " object DDL(s)" : "")
                            + " to: " + filePath);
                    if (export.skippedTables() > 0) {
                        frame.log("Skipped " + export.skippedTables() + " table(s) without recoverable DDL.");
                    }
                } catch (Exception ex) {
                    frame.logError("Schema DDL export failed: " + ex.getMessage());
                    JOptionPane.showMessageDialog(NavigatorPanel.this,
                            "Schema DDL export failed: " + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    record SchemaDdlExport(String sql, int exportedTables, int skippedTables, int exportedExtraDdls) {
    }

    SchemaDdlExport buildSchemaDdl(IbdTreeNode schemaNode) throws SQLException {
        if (schemaNode.getType() == IbdTreeNode.NodeType.PROJECT_SCHEMA) {
            return buildProjectSchemaDdl(schemaNode);
        }
        return buildSchemaTreeDdl(schemaNode);
    }

    private SchemaDdlExport buildProjectSchemaDdl(IbdTreeNode schemaNode) throws SQLException {
        Long projectId = findProjectId(schemaNode);
        Long schemaId = schemaNode.getSchemaId();
        if (projectId == null || schemaId == null) {
            throw new IllegalStateException("Project schema is missing project/schema id");
        }

        try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
            Schema schema = db.findSchema(schemaId);
            String schemaName = schema != null ? schema.name() : schemaNode.getSchemaName();
            if (schemaName == null || schemaName.isBlank()) {
                schemaName = "unknown";
            }

            StringBuilder sql = new StringBuilder();
            appendImportPreamble(sql, schemaName);

            int tables = 0;
            int skipped = 0;
            for (ProjectTable table : db.listTablesBySchema(schemaId)) {
                String ddl = table.ddl();
                if (isBlankDdl(ddl)) {
                    // 没有可用 DDL 时，根据列元数据重建
                    List<ColumnRecord> columns = db.listColumns(table.id());
                    if (columns != null && !columns.isEmpty()) {
                        ddl = buildTableDdl(schemaName, table, columns);
                    }
                }
                if (ddl == null || ddl.isBlank() || isBlankDdl(ddl)) {
                    sql.append("-- Skipped `").append(escapeIdentifier(table.name()))
                            .append("`: no recoverable DDL").append("\n\n");
                    skipped++;
                    continue;
                }
                appendStatement(sql, ddl);
                tables++;
            }

            int extras = 0;
            for (DdlObject ddlObject : db.listExtraDdls(schemaId)) {
                if (ddlObject.ddl() == null || ddlObject.ddl().isBlank()) {
                    continue;
                }
                appendStatement(sql, ddlObject.ddl());
                extras++;
            }
            sql.append(DdlBuilder.buildImportFooter());
            return new SchemaDdlExport(sql.toString(), tables, skipped, extras);
        }
    }

    private SchemaDdlExport buildSchemaTreeDdl(IbdTreeNode schemaNode) {
        String schemaName = schemaNode.getSchemaName();
        if (schemaName == null || schemaName.isBlank()) {
            schemaName = schemaNode.getDisplayName();
        }

        StringBuilder sql = new StringBuilder();
        appendImportPreamble(sql, schemaName);

        int tables = 0;
        int skipped = 0;
        Enumeration<?> children = schemaNode.children();
        while (children.hasMoreElements()) {
            Object child = children.nextElement();
            if (!(child instanceof IbdTreeNode tableNode)) {
                continue;
            }
            Table table = tableNode.getTable();
            if (table == null) {
                skipped++;
                continue;
            }
            appendStatement(sql, DdlBuilder.buildCreateTable(table));
            tables++;
        }
        sql.append(DdlBuilder.buildImportFooter());
        return new SchemaDdlExport(sql.toString(), tables, skipped, 0);
    }

    private static void appendImportPreamble(StringBuilder sql, String schemaName) {
        sql.append(DdlBuilder.buildImportPreamble(schemaName)).append("\n");
    }

    private static void appendStatement(StringBuilder sql, String ddl) {
        sql.append(ddl.stripTrailing()).append("\n\n");
    }

    private static String buildTableDdl(String schemaName, ProjectTable table, List<ColumnRecord> columns) {
        StringBuilder ddl = new StringBuilder();
        ddl.append("CREATE TABLE `").append(escapeIdentifier(schemaName)).append("`.`")
                .append(escapeIdentifier(table.name())).append("` (\n");
        for (int i = 0; i < columns.size(); i++) {
            ColumnRecord column = columns.get(i);
            ddl.append("  `").append(escapeIdentifier(column.name())).append("` ").append(column.type());
            if (!column.nullable()) {
                ddl.append(" NOT NULL");
            }
            if (column.autoIncrement()) {
                ddl.append(" AUTO_INCREMENT");
            }
            if (column.defaultValue() != null) {
                ddl.append(" DEFAULT ").append(column.defaultValue());
            }
            if (i < columns.size() - 1) {
                ddl.append(",");
            }
            ddl.append("\n");
        }
        ddl.append(") ENGINE=InnoDB");
        if (table.rowFormat() != null && !table.rowFormat().isBlank()) {
            ddl.append(" ROW_FORMAT=").append(table.rowFormat());
        }
        ddl.append(";");
        return ddl.toString();
    }

    /**
     * 判断 DDL 是否为空，或只是没有任何列的 CREATE TABLE 空壳。
     */
    private static boolean isBlankDdl(String ddl) {
        if (ddl == null) {
            return true;
        }
        String normalized = ddl.trim();
        if (normalized.isEmpty()) {
            return true;
        }
        String compact = normalized.replaceAll("\\s+", "");
        // 空壳的第一个括号就是空列表；列里的 uuid()、now() 之类不算
        return compact.toUpperCase(Locale.ROOT).contains("CREATETABLE")
                && compact.contains("()") && compact.indexOf('(') == compact.indexOf("()")
                && compact.toUpperCase(Locale.ROOT).contains("ENGINE=");
    }

    private static String sanitizeFileName(String name) {
        return name.replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    private static String escapeIdentifier(String value) {
        return Objects.toString(value, "").replace("`", "``");
    }

    /**
     * 关联 .frm 文件到选中的 .ibd / .page 文件 (MySQL 5.x)。
     */
    private void associateFrm() {
        IbdTreeNode node = getSelectedNode();
        boolean isIbd = node != null && node.getType() == IbdTreeNode.NodeType.IBD_FILE;
        boolean isPage = node != null && (node.getType() == IbdTreeNode.NodeType.PAGE_FILE
                || node.getType() == IbdTreeNode.NodeType.PAGE_DIRECTORY);
        if (!isIbd && !isPage) {
            frame.logError("请选择一个 .ibd/.MYD 文件或 .page 输入");
            return;
        }

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("选择 MySQL 5.x .frm 文件");
        fc.setFileFilter(new FileNameExtensionFilter("MySQL FRM Files (*.frm)", "frm"));
        Path ibdPath = node.getFilePath();
        if (ibdPath != null && ibdPath.getParent() != null) {
            fc.setCurrentDirectory(ibdPath.getParent().toFile());
        }

        if (fc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Path frmPath = fc.getSelectedFile().toPath();

        SwingWorker<Table, Void> worker =
                new SwingWorker<>() {
                    @Override
                    protected Table doInBackground() throws IOException {
                        return TableFromFrm.fromFrm(FrmParser.parseFile(frmPath));
                    }

                    @Override
                    protected void done() {
                        try {
                            Table table = get();
                            node.setFrmPath(frmPath);
                            node.setMysql5x(true);
                            node.setTable(table);
                            node.setSchemaName(table.schemaName);
                            node.setTableName(table.tableName);

                            if (isPage) {
                                treeModel.reload(node);
                                selectNode(node);
                                frame.logSuccess("已关联 .frm 文件: " + frmPath.getFileName());
                                frame.getContentPanel().showNode(node);
                            } else {
                                node.removeAllChildren();
                                IbdTreeNode tableNode =
                                        IbdTreeNode.createTableWithDisplay(table.tableName, table, ibdPath);
                                tableNode.setFrmPath(frmPath);
                                tableNode.setMysql5x(true);
                                node.add(tableNode);
                                node.setLoaded(true);
                                treeModel.reload(node);

                                TreePath path = new TreePath(node.getPath());
                                tree.expandPath(path);
                                selectNode(tableNode);
                                frame.logSuccess("已关联 .frm 文件: " + frmPath.getFileName());
                                frame.getContentPanel().showNode(tableNode);
                            }
                        } catch (Exception ex) {
                            frame.logError("解析 .frm 文件失败: " + ex.getMessage());
                            JOptionPane.showMessageDialog(frame,
                                    "解析 .frm 文件失败:\n" + ex.getMessage(),
                                    "错误", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };
        worker.execute();
    }

    /**
     * 关联 DDL 语句到选中的 .ibd / .page 文件 (MySQL 5.x)。
     */
    private void associateDdl() {
        IbdTreeNode node = getSelectedNode();
        boolean isIbd = node != null && node.getType() == IbdTreeNode.NodeType.IBD_FILE;
        boolean isPage = node != null && (node.getType() == IbdTreeNode.NodeType.PAGE_FILE
                || node.getType() == IbdTreeNode.NodeType.PAGE_DIRECTORY);
        if (!isIbd && !isPage) {
            frame.logError("请选择一个 .ibd 文件或 .page 输入");
            return;
        }
        Path ibdPath = node.getFilePath();

        JTextArea textArea = new JTextArea(15, 60);
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        if (node.getUserDdl() != null) {
            textArea.setText(node.getUserDdl());
        } else {
            textArea.setText("-- 请粘贴 CREATE TABLE 语句\n"
                    + "-- 例如:\nCREATE TABLE `table_name` (\n"
                    + "  `id` BIGINT NOT NULL AUTO_INCREMENT,\n"
                    + "  `name` VARCHAR(255) NOT NULL,\n"
                    + "  PRIMARY KEY (`id`)\n"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;");
        }

        JScrollPane scrollPane = new JScrollPane(textArea);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel("输入 CREATE TABLE DDL 语句:"), BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(new JLabel(
                "<html><font color='gray'>提示: 从 MySQL/MariaDB 执行 SHOW CREATE TABLE 获取 DDL</font></html>"),
                BorderLayout.SOUTH);

        int result = JOptionPane.showConfirmDialog(frame, panel, "关联 DDL (CREATE TABLE)",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result != JOptionPane.OK_OPTION) return;

        String ddl = textArea.getText().trim();
        if (ddl.isEmpty() || ddl.startsWith("--")) {
            frame.logError("请输入有效的 CREATE TABLE 语句");
            return;
        }

        SwingWorker<Table, Void> worker =
                new SwingWorker<>() {
                    @Override
                    protected Table doInBackground() {
                        return TableFromDdl.fromCreateTableSql(ddl);
                    }

                    @Override
                    protected void done() {
                        try {
                            Table table = get();
                            node.setUserDdl(ddl);
                            node.setMysql5x(true);
                            node.setTable(table);
                            node.setSchemaName(table.schemaName);
                            node.setTableName(table.tableName);

                            if (isPage) {
                                treeModel.reload(node);
                                selectNode(node);
                                frame.logSuccess("已关联 DDL，表名: " + table.tableName);
                                frame.getContentPanel().showNode(node);
                            } else {
                                node.removeAllChildren();
                                IbdTreeNode tableNode =
                                        IbdTreeNode.createTableWithDisplay(table.tableName, table, ibdPath);
                                tableNode.setUserDdl(ddl);
                                tableNode.setMysql5x(true);
                                node.add(tableNode);
                                node.setLoaded(true);
                                treeModel.reload(node);

                                TreePath path = new TreePath(node.getPath());
                                tree.expandPath(path);
                                selectNode(tableNode);
                                frame.logSuccess("已关联 DDL，表名: " + table.tableName);
                                frame.getContentPanel().showNode(tableNode);
                            }
                        } catch (Exception ex) {
                            frame.logError("解析 DDL 失败: " + ex.getMessage());
                            JOptionPane.showMessageDialog(frame,
                                    "解析 DDL 失败:\n" + ex.getMessage()
                                            + "\n\n请确保 DDL 是有效的 CREATE TABLE 语句",
                                    "错误", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };
        worker.execute();
    }

    /**
     * 树节点渲染器。
     */
    static class IbdTreeCellRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof IbdTreeNode node) {
                Icon icon = switch (node.getType()) {
                    case IBD_FILE -> Icons.ibd();
                    case PAGE_FILE -> Icons.page();
                    case PAGE_DIRECTORY -> expanded ? Icons.folderOpen() : Icons.folder();
                    case TABLE, PROJECT_TABLE -> node.isDeleted()
                            ? Icons.withBadge(Icons.table(), Icons.deleted(8))
                            : Icons.table();
                    case DELETED_TABLE -> Icons.withBadge(Icons.table(), Icons.deleted(8));
                    case SCHEMA, PROJECT_SCHEMA -> Icons.schema();
                    case PROJECT -> Icons.database();
                    case DIRECTORY -> expanded ? Icons.folderOpen() : Icons.folder();
                    case ROOT -> Icons.database();
                    case GROUP -> expanded ? Icons.folderOpen() : Icons.folder();
                    case INDEX -> Icons.index();
                    case SDI -> Icons.info();
                    case DELETED_TABLES -> Icons.deleted();
                };
                setIcon(icon);

                // 有错误时显示红色文字
                if (node.hasError()) {
                    setForeground(new Color(0xF85149));
                }
            }

            return this;
        }
    }
}
