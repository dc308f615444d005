/*
 * Swing tree node that carries, besides its label, what kind of entry it is and the data that kind
 * needs: file paths, Table and Sdi objects, index ids, schema and table names, database ids for
 * project entries, and load and error flags. Nodes are built through the static factories. Each
 * factory picks the NodeType, derives the display text and fills only the fields that type uses,
 * leaving the rest at their defaults. The display name is fixed at construction and toString
 * returns it, so it is the label the tree shows. getIbdPath and findIbdAncestor walk up the parent
 * chain to find the file a nested node belongs to.
 */
package com.solsara.gui.model;

import com.solsara.core.sdi.Sdi;
import com.solsara.core.table.Table;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * IBD 树的节点数据
 * 支持 ROOT, GROUP, DIRECTORY, IBD_FILE, PAGE_FILE, PAGE_DIRECTORY, SCHEMA, TABLE, INDEX, SDI,
 * DELETED_TABLES, DELETED_TABLE 节点
 * 支持项目浏览器的 PROJECT, PROJECT_SCHEMA, PROJECT_TABLE 节点
 *
 * DELETED_TABLES 是分组目录节点，包含已删除的表
 */
public class IbdTreeNode extends DefaultMutableTreeNode {

    /**
     * The type decides which factory built the node and so which fields are meaningful;
     * getChildrenOfType filters children on it.
     */
    public enum NodeType {
        ROOT,           // 根节点
        GROUP,          // 逻辑分组节点
        DIRECTORY,      // 目录节点
        IBD_FILE,       // IBD文件节点
        PAGE_FILE,      // page 文件节点
        PAGE_DIRECTORY, // 目录下的 page 文件视图节点
        SCHEMA,         // Schema 节点
        TABLE,          // 表节点
        INDEX,          // 索引节点
        SDI,            // SDI节点
        DELETED_TABLES, // 已删除的表目录节点（特殊容器）
        DELETED_TABLE,  // 已删除的表节点

        // 项目浏览器节点类型
        PROJECT,        // 项目节点
        PROJECT_SCHEMA, // 项目下的 Schema 节点
        PROJECT_TABLE   // 项目下的表节点
    }

    /**
     * Kept apart from the user object passed to super, so toString keeps returning the original
     * label even if setUserObject later replaces the stored object.
     */
    private final NodeType nodeType;
    private final String displayName;
    /**
     * Not final: setPath can rebind it after construction; for TABLE and SDI nodes it holds the
     * path passed to the factory.
     */
    private Path filePath;
    private Table table;
    private Sdi sdi;

    // 索引节点相关
    private long indexId = -1;

    // 表节点相关
    private String schemaName;

    private String tableName;
    /**
     * loaded, loading and error are independent flags set by callers; nothing here keeps them
     * mutually exclusive.
     */
    private boolean loaded = false;
    private boolean loading = false;  // 是否正在加载中
    private boolean error = false;    // 是否加载出错
    private String errorMessage;      // 错误消息

    // 项目浏览器相关
    private Long projectId;           // 项目节点的 ID
    /**
     * Boxed Longs, together with projectId, so a node of another type reports null rather than 0;
     * only the project factories assign them.
     */
    private Long schemaId;            // Schema 节点的 ID
    private Long tableId;             // 表节点的 ID
    /**
     * Set only by createProjectSchema and createProjectTable, which also add the deleted marker to
     * the label while the raw name stays in schemaName or tableName.
     */
    private boolean deleted = false;  // 是否已删除

    // MySQL 5.x 兼容：.frm 文件支持
    private Path frmPath;             // .frm 文件路径（如果存在）
    private boolean mysql5x = false;  // 是否为 MySQL 5.x 表

    // 用户自定义 DDL
    private String userDdl;

    /**
     * The label is both the Swing user object and the displayName field; filePath stays null.
     */
    public IbdTreeNode(NodeType type, String displayName) {
        super(displayName);
        this.nodeType = type;
        this.displayName = displayName;
    }

    public IbdTreeNode(NodeType type, String displayName, Path filePath) {
        super(displayName);
        this.nodeType = type;
        this.displayName = displayName;
        this.filePath = filePath;
    }

    /**
     * 创建根节点
     */
    public static IbdTreeNode createRoot() {
        return new IbdTreeNode(NodeType.ROOT, "Workspace");
    }

    /**
     * 创建逻辑分组节点
     */
    public static IbdTreeNode createGroup(String name) {
        return new IbdTreeNode(NodeType.GROUP, name);
    }

    /**
     * 创建目录节点
     */
    public static IbdTreeNode createDirectory(Path directory) {
        // getFileName is null for a root path such as / or C:\, so the whole path string becomes
        // the label; for /data/db the label is db.
        String name = directory.getFileName() != null ? directory.getFileName().toString() : directory.toString();
        return new IbdTreeNode(NodeType.DIRECTORY, name, directory);
    }

    /**
     * 创建 IBD 文件节点
     */
    public static IbdTreeNode createIbdFile(Path ibdPath) {
        // Unlike the directory factories there is no root fallback, so the path must have a file
        // name; /data/db/t1.ibd gives the label t1.ibd.
        String name = ibdPath.getFileName().toString();
        return new IbdTreeNode(NodeType.IBD_FILE, name, ibdPath);
    }

    /**
     * 创建 page 文件节点
     */
    public static IbdTreeNode createPageFile(Path pageFilePath) {
        String name = pageFilePath.getFileName().toString();
        return new IbdTreeNode(NodeType.PAGE_FILE, name, pageFilePath);
    }

    /**
     * 创建页目录视图节点
     */
    public static IbdTreeNode createPageDirectory(Path directory) {
        // Same root fallback as createDirectory.
        String name = directory.getFileName() != null ? directory.getFileName().toString() : directory.toString();
        return new IbdTreeNode(NodeType.PAGE_DIRECTORY, name, directory);
    }

    /**
     * 创建页目录视图节点（自定义显示名称）
     */
    public static IbdTreeNode createPageDirectory(Path directory, String displayName) {
        return new IbdTreeNode(NodeType.PAGE_DIRECTORY, displayName, directory);
    }

    /**
     * 创建 Schema 节点
     */
    public static IbdTreeNode createSchema(String schemaName) {
        IbdTreeNode node = new IbdTreeNode(NodeType.SCHEMA, schemaName);
        // The label and schemaName are the same string here.
        node.schemaName = schemaName;
        return node;
    }

    /**
     * 创建表节点
     */
    public static IbdTreeNode createTable(String schemaName, String tableName, Table table, Path ibdPath) {
        // The schema prefix is added only when it is non-empty: ("shop", "orders") gives
        // shop.orders, while (null or "", "orders") gives orders.
        String displayName = (schemaName != null && !schemaName.isEmpty()) ? schemaName + "." + tableName : tableName;
        IbdTreeNode node = new IbdTreeNode(NodeType.TABLE, displayName, ibdPath);
        node.schemaName = schemaName;
        node.tableName = tableName;
        node.table = table;
        return node;
    }

    /**
     * 创建表节点，使用自定义显示名称
     */
    public static IbdTreeNode createTableWithDisplay(String displayName, Table table, Path ibdPath) {
        IbdTreeNode node = new IbdTreeNode(NodeType.TABLE, displayName, ibdPath);
        // With a null table the node gets only a label and path, and schemaName and tableName stay
        // null.
        if (table != null) {
            node.schemaName = table.schemaName;
            node.tableName = table.tableName;
            node.table = table;
        }
        return node;
    }

    /**
     * 创建索引节点
     */
    public static IbdTreeNode createIndex(String indexName, long indexId) {
        // The id is appended in lowercase hex without padding, e.g. ("PRIMARY", 255) gives PRIMARY
        // (0xff); Long.toHexString treats negatives as unsigned, so -1 would print as sixteen f
        // digits.
        IbdTreeNode node = new IbdTreeNode(NodeType.INDEX, indexName + " (0x" + Long.toHexString(indexId) + ")");
        node.indexId = indexId;
        return node;
    }

    /**
     * 创建 SDI 节点
     */
    public static IbdTreeNode createSdi(Path ibdPath) {
        return new IbdTreeNode(NodeType.SDI, "SDI", ibdPath);
    }

    /**
     * 创建已删除表目录节点（特殊容器）
     */
    public static IbdTreeNode createDeletedTables() {
        return new IbdTreeNode(NodeType.DELETED_TABLES, "Deleted Tables");
    }

    /**
     * 创建已删除表节点
     * @param schemaName 数据库名
     * @param tableName 表名
     * @return 表节点
     */
    public static IbdTreeNode createDeletedTable(String schemaName, String tableName) {
        // Same schema prefix rule as createTable, but no path or Table is attached.
        String displayName = (schemaName != null && !schemaName.isEmpty()) ? schemaName + "." + tableName : tableName;
        IbdTreeNode node = new IbdTreeNode(NodeType.DELETED_TABLE, displayName);
        node.schemaName = schemaName;
        node.tableName = tableName;
        return node;
    }

    // ==================== 项目浏览器节点工厂方法 ====================

    /**
     * 创建项目节点
     */
    public static IbdTreeNode createProject(long projectId, String name) {
        IbdTreeNode node = new IbdTreeNode(NodeType.PROJECT, name);
        node.projectId = projectId;
        return node;
    }

    /**
     * 创建项目 Schema 节点（支持删除标记）
     */
    public static IbdTreeNode createProjectSchema(long schemaId, String name, boolean deleted) {
        // The marker changes only the label; with deleted true, schemaName still holds the plain
        // name.
        String displayName = deleted ? name + " [已删除]" : name;
        IbdTreeNode node = new IbdTreeNode(NodeType.PROJECT_SCHEMA, displayName);
        node.schemaId = schemaId;
        node.schemaName = name;
        node.deleted = deleted;
        return node;
    }

    /**
     * 创建项目表节点（支持删除标记）
     */
    public static IbdTreeNode createProjectTable(long tableId, String name, boolean deleted) {
        String displayName = deleted ? name + " [已删除]" : name;
        IbdTreeNode node = new IbdTreeNode(NodeType.PROJECT_TABLE, displayName);
        node.tableId = tableId;
        node.tableName = name;
        node.deleted = deleted;
        return node;
    }

    // Getters and Setters
    public NodeType getType() {
        return nodeType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Path getFilePath() {
        return filePath;
    }

    /**
     * Changes what getFilePath returns and, for an IBD_FILE node, what getIbdPath returns.
     */
    public void setPath(Path filePath) {
        this.filePath = filePath;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public Sdi getSdi() {
        return sdi;
    }

    public void setSdi(Sdi sdi) {
        this.sdi = sdi;
    }

    /**
     * Returns -1 for any node whose id was never set, because only createIndex and setIndexId
     * assign it.
     */
    public long getIndexId() {
        return indexId;
    }

    public void setIndexId(long indexId) {
        this.indexId = indexId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean hasError() {
        return error;
    }

    /**
     * Sets the flag even when the message is null, so hasError, not a null check on
     * getErrorMessage, is the test for failure.
     */
    public void setError(String errorMessage) {
        this.error = true;
        this.errorMessage = errorMessage;
    }

    public void clearError() {
        this.error = false;
        this.errorMessage = null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    // 项目浏览器相关 getters
    public Long getProjectId() {
        // Null for any node not built by createProject.
        return projectId;
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public Long getTableId() {
        return tableId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    // MySQL 5.x / .frm 文件支持
    public Path getFrmPath() {
        return frmPath;
    }

    public void setFrmPath(Path frmPath) {
        this.frmPath = frmPath;
    }

    public boolean isMysql5x() {
        return mysql5x;
    }

    public void setMysql5x(boolean mysql5x) {
        this.mysql5x = mysql5x;
    }

    public String getUserDdl() {
        return userDdl;
    }

    public void setUserDdl(String userDdl) {
        this.userDdl = userDdl;
    }

    /**
     * 获取 IBD 文件路径
     *
     * @return IBD 文件路径
     */
    public Path getIbdPath() {
        // An IBD_FILE node with a null path does not stop the search; it defers to its parent.
        if (nodeType == NodeType.IBD_FILE && filePath != null) {
            return filePath;
        }

        // 向上查找 IBD_FILE 父节点
        if (getParent() instanceof IbdTreeNode parentNode) {
            return parentNode.getIbdPath();
        }

        // Reached only at the topmost IbdTreeNode in the chain, so when no ancestor is an IBD_FILE
        // with a path, the result is that top node's own filePath, not necessarily this node's.
        return filePath;
    }

    /**
     * 查找父 IBD 节点
     *
     * @return IBD_FILE 节点，如果不存在则返回 null
     */
    public IbdTreeNode findIbdAncestor() {
        // Counts this node itself and, unlike getIbdPath, ignores whether filePath is set.
        if (nodeType == NodeType.IBD_FILE) {
            return this;
        }

        if (getParent() instanceof IbdTreeNode parentNode) {
            return parentNode.findIbdAncestor();
        }

        // Null once the parent is absent or is not an IbdTreeNode.
        return null;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * 获取所有特定类型的子节点
     *
     * @param type 要查找的节点类型
     * @return 匹配的子节点列表
     */
    public List<IbdTreeNode> getChildrenOfType(NodeType type) {
        List<IbdTreeNode> result = new ArrayList<>();
        // Scans direct children only, in child order, skipping any that are not IbdTreeNode;
        // returns an empty list when none match.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof IbdTreeNode childNode) {
                if (childNode.getType() == type) {
                    result.add(childNode);
                }
            }
        }
        return result;
    }
}
