/*
 * Builds the main window and sends each menu, toolbar and tree action either to the navigator,
 * content and log panels or to a separate dialog. The constructor creates the four panels first,
 * then wires the tree listener, menus and layout, and finally queues a startup step on the event
 * thread that either reloads saved projects or opens the recovery wizard. Slow work runs in
 * SwingWorker background threads: parsing .frm files, deleting project databases and reading saved
 * projects. Their done() callbacks then update the UI back on the event thread. User-facing
 * messages go through the log helpers at the end, which write each one to both the log panel and a
 * separate user logger.
 */
package com.solsara.gui;

import app.metadata.ProjectDatabase;
import app.metadata.ProjectInfo;

import com.solsara.core.frm.FrmColumn;
import com.solsara.core.frm.FrmIndex;
import com.solsara.core.frm.FrmParser;
import com.solsara.core.frm.FrmTable;
import com.solsara.core.frm.FrmViewParser;
import com.solsara.core.sql.DdlBuilder;
import com.solsara.gui.components.ContentPanel;
import com.solsara.gui.components.DictModeDialog;
import com.solsara.gui.components.DiskScanDialog;
import com.solsara.gui.components.DropRecoveryDialog;
import com.solsara.gui.components.LogPanel;
import com.solsara.gui.components.MariaDbDatadirDialog;
import com.solsara.gui.components.NavigatorPanel;
import com.solsara.gui.components.PreferencesDialog;
import com.solsara.gui.components.ProjectManagerDialog;
import com.solsara.gui.components.StatusBar;
import com.solsara.gui.model.IbdTreeNode;
import com.solsara.gui.wizard.RecoveryWizardDialog;
import com.solsara.log.AppLogger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;

/**
 * Main application frame.
 * Assembles the navigator, content panel, log panel, toolbar, and menu bar.
 */
public class MainFrame extends JFrame {

    /**
     * Diagnostic logger for this class. It is package-visible, unlike userLogger below, which gets
     * a copy of every message the log helpers put in the log panel.
     */
    static final Logger logger = AppLogger.get(MainFrame.class);
    /**
     * Named by a fixed string rather than a class, so messages the log helpers write all land in
     * one logger category whatever component called them.
     */
    private static final Logger userLogger = AppLogger.get("com.solsara.gui.UserLog");

    // Components
    final NavigatorPanel navigatorPanel;
    /**
     * Assigned once in the constructor. The navigator and content panels receive this frame when
     * created; the log panel and status bar do not.
     */
    private final ContentPanel contentPanel;
    private final LogPanel logPanel;
    private final StatusBar statusBar;

    // Layout
    private JSplitPane mainSplitPane;
    /**
     * Both split panes are created in layoutComponents rather than declared final, so they stay
     * null until the constructor reaches that call.
     */
    private JSplitPane contentSplitPane;

    /**
     * The order of steps matters: the panel fields must be assigned before bindNavigatorListeners
     * and layoutComponents read them, and before the first log call, which writes through
     * logPanel.
     */
    public MainFrame() {
        super("dbrecoverj - MySQL InnoDB Recovery Tool v2605");

        // windowClosing listeners run before the default close operation is applied, and the
        // listener added below calls System.exit, so EXIT_ON_CLOSE is only reached if that
        // listener is removed.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // Set window icons for all sizes
        setupWindowIcons();

        // Create components
        this.navigatorPanel = new NavigatorPanel(this);
        this.contentPanel = new ContentPanel(this);
        this.logPanel = new LogPanel();
        this.statusBar = new StatusBar();

        // Wire up navigator selection listener
        bindNavigatorListeners();

        // Menu bar
        buildMenuBar();

        // Layout
        layoutComponents();

        // Window settings
        setSize(1280, 800);
        setMinimumSize(new Dimension(900, 600));
        // A null reference component centres the window on the screen.
        setLocationRelativeTo(null);

        // Window close handler
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Routes a window close through the same shutdown path as File > Exit, so the log
                // panel is disposed before the JVM stops.
                exitApplication();
            }
        });

        // Both startup messages go through log, so they appear in the log panel and in the user
        // logger.
        log("Application started. Ready to open .ibd files.");
        log("Free edition: all local recovery features are enabled.");

        // Load saved projects; open recovery wizard only when no projects are listed
        SwingUtilities.invokeLater(() -> {
            // Wrapped in invokeLater so it runs on the event thread after the constructor returns,
            // rather than while the frame is still half built.
            try {
                // createDirectories does nothing when the directory already exists. Both paths
                // resolve against the process working directory.
                java.nio.file.Files.createDirectories(java.nio.file.Path.of("./projects"));
                java.nio.file.Files.createDirectories(java.nio.file.Path.of("./pages"));
                // This listing runs directly on the event thread. loadSavedProjects then repeats
                // the same call in a background worker before loading each project.
                var projects = ProjectDatabase.listProjects();
                // A non-empty list loads the projects into the navigator. An empty one opens the
                // wizard instead, so a first run starts in the wizard.
                if (!projects.isEmpty()) {
                    log("Found " + projects.size() + " saved project(s), loading...");
                    loadSavedProjects();
                } else {
                    openRecoveryWizard();
                }
            } catch (Exception ex) {
                // If we can't enumerate projects, fall back to opening the wizard.
                log("Failed to check saved projects: " + ex.getMessage());
                // Any exception in the block leads here, including one from creating the
                // directories, so a failure still leaves the user in the wizard.
                openRecoveryWizard();
            }
        });
    }

    private void bindNavigatorListeners() {
        // Every selection change in the navigator tree, including a selection being cleared, calls
        // onTreeSelectionChanged.
        navigatorPanel.addTreeSelectionListener(this::onTreeSelectionChanged);
    }

    private void setupWindowIcons() {
        // Set icon images for all common sizes (standard JFrame API)
        java.util.List<Image> icons = java.util.List.of(
            Icons.appImage(16),
            Icons.appImage(32),
            Icons.appImage(64),
            Icons.appImage(128),
            Icons.appImage(256)
        );
        // The same image is supplied at five sizes from 16 to 256 pixels, so the platform can pick
        // the closest size for the title bar, task switcher and similar places.
        setIconImages(icons);

        // macOS Dock / Windows Taskbar icon (Java 9+ Taskbar API)
        try {
            // The Taskbar calls are guarded twice, for platform support and for the ICON_IMAGE
            // feature. Throwable is caught because any error here only costs the dock or taskbar
            // icon, and it is logged at debug level alone.
            if (java.awt.Taskbar.isTaskbarSupported()) {
                java.awt.Taskbar taskbar = java.awt.Taskbar.getTaskbar();
                if (taskbar.isSupported(java.awt.Taskbar.Feature.ICON_IMAGE)) {
                    taskbar.setIconImage(Icons.appImage(256));
                }
            }
        } catch (Throwable e) {
            logger.debug("Taskbar icon installation skipped: {}", e.getMessage());
        }
    }

    /**
     * Some actions are reachable from more than one place. For example, File > Open .frm and Tools
     * > Parse FRM both call openFrmFile, and Open File and Open Directory are also on the toolbar.
     */
    private void buildMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        // File menu
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');

        JMenuItem openFileItem = new JMenuItem("Open File...", Icons.ibd());
        // KeyStroke.getKeyStroke parses modifier names followed by a key name, so "ctrl shift O"
        // below means Ctrl+Shift+O.
        openFileItem.setAccelerator(KeyStroke.getKeyStroke("ctrl O"));
        openFileItem.addActionListener(e -> openIbdFile());

        JMenuItem openDirItem = new JMenuItem("Open Directory...", Icons.folder());
        openDirItem.setAccelerator(KeyStroke.getKeyStroke("ctrl shift O"));
        openDirItem.addActionListener(e -> openDirectory());

        JMenuItem pageFileItem = new JMenuItem("Add .page File...", Icons.page());
        pageFileItem.addActionListener(e -> addPageFile());

        JMenuItem pageDirItem = new JMenuItem("Add .page Directory...", Icons.folder());
        pageDirItem.addActionListener(e -> addPageDirectory());

        JMenuItem openFrmItem = new JMenuItem("Open .frm File (MySQL 5.x)...", Icons.table());
        openFrmItem.setAccelerator(KeyStroke.getKeyStroke("ctrl F"));
        openFrmItem.addActionListener(e -> openFrmFile());

        fileMenu.add(openFileItem);
        fileMenu.add(openDirItem);
        fileMenu.add(openFrmItem);
        fileMenu.addSeparator();
        fileMenu.add(pageFileItem);
        fileMenu.add(pageDirItem);
        fileMenu.addSeparator();

        JMenuItem exitItem = new JMenuItem("Exit");
        // The accelerator only triggers the menu item while the frame has focus. Closing the
        // window by other means still goes through exitApplication via the window listener.
        exitItem.setAccelerator(KeyStroke.getKeyStroke("alt F4"));
        exitItem.addActionListener(e -> exitApplication());
        fileMenu.add(exitItem);

        // Tools menu
        JMenu toolsMenu = new JMenu("Tools");
        toolsMenu.setMnemonic('T');

        JMenuItem wizardItem = new JMenuItem("Recovery Wizard...", Icons.settings());
        wizardItem.setAccelerator(KeyStroke.getKeyStroke("ctrl W"));
        wizardItem.addActionListener(e -> openRecoveryWizard());

        JMenuItem projectManagerItem = new JMenuItem("Project Manager...", Icons.database());
        projectManagerItem.addActionListener(e -> openProjectManager());

        JMenuItem dictItem = new JMenuItem("MySQL8 Dictionary Mode...", Icons.database());
        dictItem.addActionListener(e -> runDictMode());

        JMenuItem dropRecoveryItem = new JMenuItem("Drop Recovery...", Icons.deleted());
        dropRecoveryItem.addActionListener(e -> runDropRecovery());

        JMenuItem diskScanItem = new JMenuItem("Disk Image Scan...", Icons.scan());
        diskScanItem.addActionListener(e -> runDiskScan());

        JMenuItem frmParseItem = new JMenuItem("Parse FRM File (MySQL 5.x)...", Icons.table());
        frmParseItem.addActionListener(e -> openFrmFile());

        JMenuItem mariaDbItem = new JMenuItem("MariaDB/MySQL5 Datadir Recovery...", Icons.database());
        mariaDbItem.addActionListener(e -> runMariaDbDatadirRecovery());

        JMenuItem prefsItem = new JMenuItem("Preferences...", Icons.settings());
        // "COMMA" is the key-name form of VK_COMMA that the KeyStroke parser expects, giving
        // Ctrl+Comma.
        prefsItem.setAccelerator(KeyStroke.getKeyStroke("ctrl COMMA"));
        prefsItem.addActionListener(e -> openPreferences());

        toolsMenu.add(wizardItem);
        toolsMenu.add(projectManagerItem);
        toolsMenu.addSeparator();
        toolsMenu.add(dictItem);
        toolsMenu.add(mariaDbItem);
        toolsMenu.add(dropRecoveryItem);
        toolsMenu.add(diskScanItem);
        toolsMenu.addSeparator();
        toolsMenu.add(frmParseItem);
        toolsMenu.addSeparator();
        toolsMenu.add(prefsItem);

        // View menu
        JMenu viewMenu = new JMenu("View");
        viewMenu.setMnemonic('V');

        // The initial tick is read from the current theme, so the item starts in step with
        // whatever theme was applied before this frame was built.
        JCheckBoxMenuItem darkModeItem = new JCheckBoxMenuItem("Dark Mode", Theme.isDarkTheme());
        darkModeItem.addActionListener(e -> {
            Theme.toggleTheme();
            // The tick is set again from Theme after toggling rather than left as the click set
            // it, so the item always shows the real theme. The UI tree is then refreshed so every
            // existing component picks up the new look.
            darkModeItem.setSelected(Theme.isDarkTheme());
            // Refresh all UI
            SwingUtilities.updateComponentTreeUI(this);
        });

        JMenuItem clearLogItem = new JMenuItem("Clear Log");
        // Only the log panel is cleared; nothing is removed from the user logger.
        clearLogItem.addActionListener(e -> logPanel.clear());

        viewMenu.add(darkModeItem);
        viewMenu.addSeparator();
        viewMenu.add(clearLogItem);

        // Help menu
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic('H');

        JMenuItem aboutItem = new JMenuItem("About", Icons.info());
        aboutItem.addActionListener(e -> showAboutDialog());
        helpMenu.add(aboutItem);

        menuBar.add(fileMenu);
        menuBar.add(toolsMenu);
        menuBar.add(viewMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
    }

    private void layoutComponents() {
        // BorderLayout holds the toolbar at the top, the nested split panes in the centre and the
        // status bar at the bottom.
        setLayout(new BorderLayout());

        // Toolbar
        JToolBar toolBar = buildToolBar();
        add(toolBar, BorderLayout.NORTH);

        // Main split: navigator | (content + log)
        contentSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        contentSplitPane.setTopComponent(contentPanel);
        contentSplitPane.setBottomComponent(logPanel);
        // A resize weight of 0.75 gives three quarters of any extra height to the content panel.
        // For example, growing the window by 200 pixels adds 150 to content and 50 to the log.
        contentSplitPane.setResizeWeight(0.75);
        // This is the starting divider position in pixels from the top. The resize weight then
        // governs how later size changes are shared.
        contentSplitPane.setDividerLocation(500);

        mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        mainSplitPane.setLeftComponent(navigatorPanel);
        mainSplitPane.setRightComponent(contentSplitPane);
        // With weight 0.2, widening the window from 1280 to 1780 pixels adds 100 pixels to the
        // navigator and 400 to the content and log stack.
        mainSplitPane.setResizeWeight(0.2);
        mainSplitPane.setDividerLocation(280);

        add(mainSplitPane, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
    }

    private JToolBar buildToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // The empty border pads the toolbar by 4 pixels above and below and 8 pixels on each side.
        toolBar.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        JButton openFileBtn = Theme.createToolbarButton("Open File", Icons.ibd(20));
        openFileBtn.addActionListener(e -> openIbdFile());

        JButton openDirBtn = Theme.createToolbarButton("Open Directory", Icons.folder(20));
        openDirBtn.addActionListener(e -> openDirectory());

        JButton refreshBtn = Theme.createToolbarButton("Refresh", Icons.refresh(20));
        refreshBtn.addActionListener(e -> refreshCurrent());

        JButton cleanProjectsBtn = Theme.createToolbarButton("Clean Projects", Icons.deleted(20));
        // The tooltip describes what cleanProjects deletes, because the button itself carries only
        // a short label.
        cleanProjectsBtn.setToolTipText("Delete all project sqlite files under ./projects and clear PROJECTS nodes");
        cleanProjectsBtn.addActionListener(e -> cleanProjects());

        JButton ddlBtn = Theme.createToolbarButton("Export DDL", Icons.ddl(20));
        ddlBtn.addActionListener(e -> exportDdl());

        JButton exportBtn = Theme.createToolbarButton("Export Data", Icons.export(20));
        exportBtn.addActionListener(e -> exportData());

        // Export Data and Export CSV share one icon and differ only by label and action. Both,
        // like Export DDL, act on the current navigator selection.
        JButton csvBtn = Theme.createToolbarButton("Export CSV", Icons.export(20));
        csvBtn.addActionListener(e -> exportCsv());

        toolBar.add(openFileBtn);
        toolBar.add(openDirBtn);
        toolBar.addSeparator();
        toolBar.add(refreshBtn);
        toolBar.add(cleanProjectsBtn);
        toolBar.addSeparator();
        toolBar.add(ddlBtn);
        toolBar.add(exportBtn);
        toolBar.add(csvBtn);

        return toolBar;
    }

    // --- Actions ---

    public void openIbdFile() {
        // The action name is passed as a parameter, so the debug line is only formatted when debug
        // logging is on.
        logger.debug("User action: {}", "openIbdFile");
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Open MySQL/Page Data File");
        // The filter only narrows what the chooser lists. The all-files option stays available, so
        // any file can still be picked; detectFileType later decides how each one is handled.
        chooser.setFileFilter(new FileNameExtensionFilter(
            "MySQL/Page Files (*.ibd, *.MYD, *.frm, *.page)", "ibd", "MYD", "myd", "frm", "page"));
        chooser.setMultiSelectionEnabled(true);

        // When no directory has been saved yet, the chooser opens at its platform default.
        GuiPrefs.lastBrowseDir().ifPresent(p -> chooser.setCurrentDirectory(p.toFile()));

        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // Each selected file is dispatched on its own, so a multi-selection can mix page, frm
            // and data files in one go.
            for (File f : chooser.getSelectedFiles()) {
                logger.info("Opening file: {}", f.getAbsolutePath());
                java.nio.file.Path p = f.toPath();
                // The type comes from the file name alone. For example, "Orders.MYD" yields "myd",
                // which has no case of its own here and so falls to addIbdFile together with plain
                // .ibd files.
                switch (detectFileType(p)) {
                    case "page" -> navigatorPanel.addPageFile(p);
                    case "frm" -> openFrmPath(p);
                    default -> navigatorPanel.addIbdFile(p);
                }
                // For .frm files this line is written as soon as the background parse is started,
                // before its outcome is known. The worker reports success or failure later.
                log("Opened: " + f.getAbsolutePath());
                // Updated on every iteration, so after a multi-selection the saved directory is
                // the parent of the last file processed.
                GuiPrefs.setLastBrowseDir(p.getParent());
            }
        }
    }

    /**
     * The chosen directory is handed to the navigator whole. Looking for .ibd, .MYD and .page
     * files inside it is left to addDirectory.
     */
    public void openDirectory() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Open Directory (Scan for .ibd/.MYD/.page files)");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        GuiPrefs.lastBrowseDir().ifPresent(p -> chooser.setCurrentDirectory(p.toFile()));

        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            navigatorPanel.addDirectory(dir.toPath());
            log("Scanning directory for .ibd/.MYD/.page files: " + dir.getAbsolutePath());
            GuiPrefs.setLastBrowseDir(dir.toPath());
        }
    }

    /**
     * Matching ignores case because the name is lowercased with Locale.ROOT, so locale-specific
     * case rules cannot change it. For example, "/data/T1.FRM" gives "t1.frm" and returns "frm". A
     * path with no file-name element, such as a filesystem root, is matched on its whole string.
     * Any other extension, or none at all, returns "ibd".
     */
    static String detectFileType(Path path) {
        String name = path.getFileName() == null ? path.toString().toLowerCase(java.util.Locale.ROOT)
            : path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        if (name.endsWith(".page")) return "page";
        if (name.endsWith(".frm")) return "frm";
        if (name.endsWith(".myd")) return "myd";
        return "ibd";
    }

    /**
     * Unlike openIbdFile, this skips detectFileType and adds every chosen file to the navigator as
     * a page file, whatever its extension.
     */
    public void addPageFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Add .page File");
        chooser.setFileFilter(new FileNameExtensionFilter("Page Files (*.page)", "page"));
        chooser.setMultiSelectionEnabled(true);

        GuiPrefs.lastBrowseDir().ifPresent(p -> chooser.setCurrentDirectory(p.toFile()));

        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            for (File f : chooser.getSelectedFiles()) {
                navigatorPanel.addPageFile(f.toPath());
                log("Added page: " + f.getAbsolutePath());
                GuiPrefs.setLastBrowseDir(f.toPath().getParent());
            }
        }
    }

    /**
     * The directory goes to the navigator's page-directory path rather than addDirectory, so it is
     * loaded as a page source and not scanned like a data directory.
     */
    public void addPageDirectory() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Add .page Directory");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        GuiPrefs.lastBrowseDir().ifPresent(p -> chooser.setCurrentDirectory(p.toFile()));

        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            navigatorPanel.addPageDirectory(dir.toPath());
            log("Added page directory: " + dir.getAbsolutePath());
            GuiPrefs.setLastBrowseDir(dir.toPath());
        }
    }

    /**
     * The same flow as openIbdFile, limited to .frm files. Every chosen file goes through
     * openFrmPath.
     */
    public void openFrmFile() {
        logger.debug("User action: {}", "openFrmFile");
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Open MySQL 5.x .frm File");
        chooser.setFileFilter(new FileNameExtensionFilter("MySQL FRM Files (*.frm)", "frm"));
        chooser.setMultiSelectionEnabled(true);

        GuiPrefs.lastBrowseDir().ifPresent(p -> chooser.setCurrentDirectory(p.toFile()));

        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            for (File f : chooser.getSelectedFiles()) {
                logger.info("Opening FRM file: {}", f.getAbsolutePath());
                // Each file starts its own background worker, so several parses run independently
                // and each opens its own result dialog when it finishes.
                openFrmPath(f.toPath());
                GuiPrefs.setLastBrowseDir(f.toPath().getParent());
            }
        }
    }

    /**
     * Returns as soon as the worker is started. The table or view dialog, or an error box, appears
     * later on the event thread.
     */
    public void openFrmPath(java.nio.file.Path path) {
        parseFrmInBackground(path);
    }

    /**
     * The file is read off the event thread, so a slow parse does not freeze the window. All
     * dialogs are built in done(), which Swing runs on the event thread.
     */
    private void parseFrmInBackground(java.nio.file.Path path) {
        log("Parsing FRM file: " + path.getFileName());

        // The result type is Object because the worker returns either a view or a table, depending
        // on what the file holds.
        SwingWorker<Object, Void> worker = new SwingWorker<>() {
            @Override
            protected Object doInBackground() throws java.io.IOException {
                // Auto-detect VIEW vs TABLE FRM
                if (FrmViewParser.isViewFile(path)) {
                    // The view check runs first. Only files it rejects are passed to the table
                    // parser, so a view file never reaches FrmParser.
                    return FrmViewParser.parseFile(path);
                }
                return FrmParser.parseFile(path);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any exception thrown in doInBackground wrapped in an
                    // ExecutionException, so IO and parse failures land in the catch below.
                    Object result = get();
                    if (result instanceof FrmViewParser.FrmView view) {
                        showViewDialog(path, view);
                    } else {
                        // Any result that is not a view is cast to a table, matching the two
                        // return paths of doInBackground.
                        showFrmDialog(path, (FrmTable) result);
                    }
                } catch (Exception e) {
                    // The message of the wrapping ExecutionException usually carries the cause's
                    // class name as well as its text. The full stack trace goes only to the
                    // diagnostic logger.
                    logError("Failed to parse FRM: " + e.getMessage());
                    logger.error("FRM parse error", e);
                    JOptionPane.showMessageDialog(MainFrame.this,
                        "Failed to parse FRM file:\n" + e.getMessage(),
                        "FRM Parse Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        // execute queues the worker on Swing's background executor and returns at once.
        worker.execute();
    }

    /**
     * Used only when saving. The copy button and the DDL tab show the bare toDDL text, while the
     * saved file also gets the preamble, built from the schema name, and the footer.
     */
    private static String buildFrmDdl(FrmTable table) {
        return DdlBuilder.buildImportPreamble(table.schemaName)
                + table.toDDL()
                + DdlBuilder.buildImportFooter();
    }

    /**
     * Matches buildFrmDdl for views: toDdl(true) wrapped in the same preamble and footer, used
     * only by the view dialog's save button.
     */
    private static String buildViewDdl(FrmViewParser.FrmView view) {
        return DdlBuilder.buildImportPreamble(view.schema())
                + view.toDdl(true)
                + DdlBuilder.buildImportFooter();
    }

    /**
     * The dialog is modal, so the final setVisible call blocks the caller, which is the worker's
     * done(), until the user closes it.
     */
    void showFrmDialog(java.nio.file.Path path, FrmTable table) {
        // The success message, with column and index counts, is logged before the dialog opens, so
        // it is already in the log while the dialog is showing.
        logSuccess("Parsed FRM: " + table.name + " (" + table.columns.size() + " columns, " +
            table.indexes.size() + " indexes)");

        // Create a dialog with tabbed view
        JDialog dialog = new JDialog(this, "FRM File: " + path.getFileName(), true);
        dialog.setSize(800, 600);
        dialog.setLocationRelativeTo(this);

        JTabbedPane tabs = new JTabbedPane();

        // DDL tab
        JTextArea ddlArea = new JTextArea(table.toDDL());
        ddlArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        ddlArea.setEditable(false);
        tabs.addTab("DDL", new JScrollPane(ddlArea));

        // Columns tab (table)
        String[] colHeaders = {"#", "Name", "Type", "Nullable", "Auto Inc"};
        // The array is sized to the column count, and the loop then replaces each row with a fresh
        // five-element array.
        Object[][] colData = new Object[table.columns.size()][5];
        for (int i = 0; i < table.columns.size(); i++) {
            FrmColumn col = table.columns.get(i);
            // The row number is one-based. For example, the table's third column shows 3 in the
            // "#" column.
            colData[i] = new Object[]{
                i + 1,
                col.name,
                col.getTypeDefinition(),
                col.nullable ? "YES" : "NO",
                col.autoIncrement ? "YES" : ""
            };
        }
        JTable colTable = new JTable(colData, colHeaders);
        colTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        tabs.addTab("Columns (" + table.columns.size() + ")", new JScrollPane(colTable));

        // Indexes tab (table)
        String[] idxHeaders = {"Name", "Type", "Columns"};
        Object[][] idxData = new Object[table.indexes.size()][3];
        for (int i = 0; i < table.indexes.size(); i++) {
            FrmIndex idx = table.indexes.get(i);
            StringBuilder colList = new StringBuilder();
            for (FrmIndex.FrmIndexColumn ic : idx.columns) {
                if (colList.length() > 0) colList.append(", ");
                // A column with no resolved name is shown by its index instead, so index 4 appears
                // as "col_4". The separator is added only before the second and later entries,
                // giving "id, col_4".
                colList.append(ic.columnName != null ? ic.columnName : "col_" + ic.columnIndex);
            }
            idxData[i] = new Object[]{
                idx.name,
                idx.getIndexType(),
                colList.toString()
            };
        }
        JTable idxTable = new JTable(idxData, idxHeaders);
        tabs.addTab("Indexes (" + table.indexes.size() + ")", new JScrollPane(idxTable));

        // Info tab (text)
        StringBuilder info = new StringBuilder();
        info.append("File: ").append(path.toAbsolutePath()).append("\n");
        info.append("Table Name: ").append(table.name).append("\n");
        // A null schema or row format is shown as a placeholder text rather than the word null.
        info.append("Schema: ").append(table.schemaName != null ? table.schemaName : "(from filename)").append("\n");
        info.append("Engine: ").append(table.engine).append("\n");
        info.append("Row Format: ").append(table.rowFormat != null ? table.rowFormat : "DEFAULT").append("\n");
        info.append("FRM Version: ").append(table.frmVersion).append("\n");
        info.append("Charset ID: ").append(table.tableCharsetId).append("\n");
        info.append("Columns: ").append(table.columns.size()).append("\n");
        info.append("Indexes: ").append(table.indexes.size()).append("\n");

        JTextArea infoArea = new JTextArea(info.toString());
        infoArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        infoArea.setEditable(false);
        tabs.addTab("Info", new JScrollPane(infoArea));

        // Buttons panel
        JPanel buttonPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        JButton copyBtn = new JButton("Copy DDL");
        copyBtn.addActionListener(e -> {
            // selectAll followed by copy puts the whole DDL on the system clipboard through the
            // text area's transfer handler. Resetting the caret to 0 then scrolls the view back to
            // the top.
            ddlArea.selectAll();
            ddlArea.copy();
            ddlArea.setCaretPosition(0);
            log("DDL copied to clipboard");
        });

        JButton saveBtn = new JButton("Save DDL...");
        saveBtn.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            // Only the suggested file name is set, from the table name. The chooser opens in its
            // default directory, not the saved last browse directory.
            chooser.setSelectedFile(new File(table.name + ".sql"));
            int result = chooser.showSaveDialog(dialog);
            if (result == JFileChooser.APPROVE_OPTION) {
                try {
                    // The file gets the preamble and footer around the DDL, so it differs from
                    // what the DDL tab shows and what the copy button puts on the clipboard.
                    String ddl = buildFrmDdl(table);
                    // With no open options given, writeString creates the file or truncates an
                    // existing one, so choosing an existing file replaces its contents.
                    Files.writeString(chooser.getSelectedFile().toPath(), ddl, StandardCharsets.UTF_8);
                    logSuccess("DDL saved to: " + chooser.getSelectedFile());
                } catch (java.io.IOException ioe) {
                    // A write failure is only logged, and the dialog stays open so the user can
                    // pick another location.
                    logError("Failed to save DDL: " + ioe.getMessage());
                }
            }
        });

        JButton closeBtn = new JButton("Close");
        // Disposing the modal dialog ends the blocking setVisible call at the end of this method.
        closeBtn.addActionListener(e -> dialog.dispose());

        buttonPanel.add(copyBtn);
        buttonPanel.add(saveBtn);
        buttonPanel.add(closeBtn);

        dialog.setLayout(new BorderLayout());
        dialog.add(tabs, BorderLayout.CENTER);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        dialog.setVisible(true);
    }

    /**
     * The same modal dialog pattern as showFrmDialog, but with only DDL and Info tabs, since a
     * view file has no column or index lists here.
     */
    void showViewDialog(java.nio.file.Path path, FrmViewParser.FrmView view) {
        logSuccess("Parsed VIEW FRM: " + view.name());

        JDialog dialog = new JDialog(this, "VIEW FRM File: " + path.getFileName(), true);
        dialog.setSize(800, 500);
        dialog.setLocationRelativeTo(this);

        JTabbedPane tabs = new JTabbedPane();

        // SQL DDL tab
        JTextArea ddlArea = new JTextArea(view.toDdl(true));
        ddlArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        ddlArea.setEditable(false);
        tabs.addTab("DDL", new JScrollPane(ddlArea));

        // Info tab
        StringBuilder info = new StringBuilder();
        info.append("File: ").append(path.toAbsolutePath()).append("\n");
        info.append("View Name: ").append(view.name()).append("\n");
        info.append("Schema: ").append(view.schema() != null ? view.schema() : "(from filename)").append("\n");
        info.append("Algorithm: ").append(view.algorithm()).append("\n");
        info.append("Security: ").append(view.security()).append("\n");
        // Null definer parts become empty strings around the "@". For example, a null user with
        // host localhost prints "@localhost".
        info.append("Definer: ").append(view.definerUser() != null ? view.definerUser() : "")
            .append("@").append(view.definerHost() != null ? view.definerHost() : "").append("\n");
        info.append("Check Option: ").append(view.checkOption() != null ? view.checkOption() : "NONE").append("\n");
        info.append("Timestamp: ").append(view.timestamp() != null ? view.timestamp() : "").append("\n");
        // The MD5 lines appear only when the file stored a checksum. The computed value is printed
        // next to it so the two can be compared by eye.
        if (view.storedMd5() != null) {
            info.append("Stored MD5: ").append(view.storedMd5()).append("\n");
            info.append("Computed MD5: ").append(view.computedMd5()).append("\n");
        }

        JTextArea infoArea = new JTextArea(info.toString());
        infoArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        infoArea.setEditable(false);
        tabs.addTab("Info", new JScrollPane(infoArea));

        // Buttons
        JPanel buttonPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        JButton copyBtn = new JButton("Copy DDL");
        copyBtn.addActionListener(e -> {
            ddlArea.selectAll();
            ddlArea.copy();
            ddlArea.setCaretPosition(0);
            log("VIEW DDL copied to clipboard");
        });

        JButton saveBtn = new JButton("Save DDL...");
        saveBtn.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File(view.name() + ".sql"));
            int result = chooser.showSaveDialog(dialog);
            if (result == JFileChooser.APPROVE_OPTION) {
                try {
                    Files.writeString(chooser.getSelectedFile().toPath(), buildViewDdl(view),
                        StandardCharsets.UTF_8);
                    logSuccess("DDL saved to: " + chooser.getSelectedFile());
                } catch (java.io.IOException ioe) {
                    logError("Failed to save DDL: " + ioe.getMessage());
                }
            }
        });

        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(e -> dialog.dispose());

        buttonPanel.add(copyBtn);
        buttonPanel.add(saveBtn);
        buttonPanel.add(closeBtn);

        dialog.setLayout(new BorderLayout());
        dialog.add(tabs, BorderLayout.CENTER);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        dialog.setVisible(true);
    }

    /**
     * Does nothing, and logs nothing, when no tree node is selected.
     */
    public void refreshCurrent() {
        IbdTreeNode selected = navigatorPanel.getSelectedNode();
        if (selected != null) {
            navigatorPanel.refreshNode(selected);
            log("Refreshed: " + selected.getDisplayName());
        }
    }

    public void exportDdl() {
        IbdTreeNode selected = navigatorPanel.getSelectedNode();
        // The ROOT node is treated the same as having no selection: the user gets a warning and
        // nothing is exported.
        if (selected != null && selected.getType() != IbdTreeNode.NodeType.ROOT) {
            contentPanel.exportDdl(selected);
        } else {
            JOptionPane.showMessageDialog(this,
                "Please select a table or .ibd file first.",
                "No Selection", JOptionPane.WARNING_MESSAGE);
        }
    }

    public void exportData() {
        IbdTreeNode selected = navigatorPanel.getSelectedNode();
        // Same selection rule as exportDdl: any selected node other than ROOT is handed to the
        // content panel.
        if (selected != null && selected.getType() != IbdTreeNode.NodeType.ROOT) {
            contentPanel.exportData(selected);
        } else {
            JOptionPane.showMessageDialog(this,
                "Please select a table or .ibd file first.",
                "No Selection", JOptionPane.WARNING_MESSAGE);
        }
    }

    public void exportCsv() {
        IbdTreeNode selected = navigatorPanel.getSelectedNode();
        // Same selection rule again. The content panel decides how a given node type is exported
        // as CSV.
        if (selected != null && selected.getType() != IbdTreeNode.NodeType.ROOT) {
            contentPanel.exportCsv(selected);
        } else {
            JOptionPane.showMessageDialog(this,
                "Please select a table or .ibd file first.",
                "No Selection", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Asks for a directory first. Cancelling the chooser returns without creating the dialog.
     */
    public void runDictMode() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Directory to Scan");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        GuiPrefs.lastBrowseDir().ifPresent(p -> chooser.setCurrentDirectory(p.toFile()));

        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            // The directory is saved before the dialog opens, so it is remembered even if the
            // dialog later fails or is cancelled.
            GuiPrefs.setLastBrowseDir(dir.toPath());
            DictModeDialog dialog = new DictModeDialog(this, dir.toPath());
            dialog.setVisible(true);
        }
    }

    /**
     * Unlike the dictionary and datadir tools, these two dialogs take no directory up front and
     * receive only the frame.
     */
    public void runDiskScan() {
        DiskScanDialog dialog = new DiskScanDialog(this);
        dialog.setVisible(true);
    }

    public void runDropRecovery() {
        DropRecoveryDialog dialog = new DropRecoveryDialog(this);
        dialog.setVisible(true);
    }

    public void runMariaDbDatadirRecovery() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select MariaDB/MySQL5 Datadir");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        GuiPrefs.lastBrowseDir().ifPresent(p -> chooser.setCurrentDirectory(p.toFile()));

        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            GuiPrefs.setLastBrowseDir(dir.toPath());
            // Same chooser-then-dialog pattern as runDictMode, with the chosen datadir passed to
            // the dialog.
            MariaDbDatadirDialog dialog = new MariaDbDatadirDialog(this, dir.toPath());
            dialog.setVisible(true);
        }
    }

    /**
     * Called from the Tools menu and its accelerator, and from the startup step when no projects
     * are listed or listing fails.
     */
    public void openRecoveryWizard() {
        RecoveryWizardDialog wizard = new RecoveryWizardDialog(this);
        wizard.setVisible(true);
    }

    public void openProjectManager() {
        ProjectManagerDialog pm = new ProjectManagerDialog(this);
        pm.setVisible(true);
    }

    public void openPreferences() {
        PreferencesDialog dialog = new PreferencesDialog(this);
        dialog.setVisible(true);
    }

    /** Delete all *.db/*.db-journal under ./projects and clear PROJECTS nodes in the navigator. */
    public void cleanProjects() {
        // Only an explicit Yes continues. No, or closing the dialog, returns without deleting
        // anything or touching the navigator.
        int confirm = JOptionPane.showConfirmDialog(this,
            "将删除 ./projects 目录下所有项目数据库文件（*.db / *.db-journal），并清空左侧 PROJECTS 节点。\n此操作不可恢复，是否继续？",
            "Clean Projects",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) return;

        new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() throws java.io.IOException {
                int deleted = 0;
                // The directory can be overridden with the dbrecoverj.projects.dir system
                // property. Without it, the default matches the ./projects directory created at
                // startup.
                Path dir = Path.of(System.getProperty("dbrecoverj.projects.dir", "./projects"));
                // A missing directory counts as zero deletions. done() still clears the
                // navigator's project nodes in that case.
                if (!Files.exists(dir)) return 0;
                // try-with-resources closes the directory stream that Files.list holds open.
                try (java.util.stream.Stream<Path> s = Files.list(dir)) {
                    // The listing is collected into a list first, so deleting files does not
                    // happen while the directory stream is still being read.
                    for (Path f : s.toList()) {
                        String name = f.getFileName() == null ? "" : f.getFileName().toString().toLowerCase();
                        // Matching ignores case and checks only the ending. For example, "Shop.DB"
                        // and "a.db-journal" are deleted, but "a.db.bak" is not.
                        if (name.endsWith(".db") || name.endsWith(".db-journal")) {
                            try {
                                // Only files that still existed are counted. An IO error on one
                                // file is swallowed so the rest are still tried, and that file is
                                // left out of the count.
                                if (Files.deleteIfExists(f)) deleted++;
                            } catch (java.io.IOException ignored) {
                                // keep going
                            }
                        }
                    }
                }
                return deleted;
            }

            @Override
            protected void done() {
                try {
                    // If listing the directory failed, get() throws here and the navigator is not
                    // cleared, so the tree still matches the files on disk.
                    int n = get();
                    navigatorPanel.clearProjects();
                    logSuccess("Cleaned projects: deleted " + n + " file(s).");
                } catch (Exception e) {
                    logError("Clean projects failed: " + e.getMessage());
                }
            }
        }.execute();
    }

    /** Load a saved project into the navigator tree. */
    public void loadProject(long projectId) {
        // The project database is opened by id on a background thread and closed by
        // try-with-resources as soon as the project record is read.
        new SwingWorker<ProjectInfo, Void>() {
            @Override
            protected ProjectInfo doInBackground() throws SQLException {
                try (ProjectDatabase db = ProjectDatabase.open(projectId)) {
                    return db.findProject();
                }
            }

            @Override
            protected void done() {
                try {
                    ProjectInfo project = get();
                    // A null record adds nothing and logs nothing.
                    if (project != null) {
                        // The project node is added with two empty lists, so only the project
                        // record itself is supplied from here.
                        navigatorPanel.addProject(project, java.util.List.of(), java.util.List.of());
                        logSuccess("已加载项目: " + project.name());
                    }
                } catch (Exception e) {
                    // Failures go to the log panel and the stack trace is printed to standard
                    // error; other projects loading in parallel are not affected.
                    logError("加载项目失败: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /** Load all saved projects into the navigator on startup. */
    public void loadSavedProjects() {
        // Reads the project list off the event thread, then starts one loadProject worker per
        // entry.
        new SwingWorker<java.util.List<ProjectInfo>, Void>() {
            @Override
            protected java.util.List<ProjectInfo> doInBackground() throws java.io.IOException {
                return ProjectDatabase.listProjects();
            }

            @Override
            protected void done() {
                try {
                    java.util.List<ProjectInfo> projects = get();
                    if (projects != null && !projects.isEmpty()) {
                        log("发现 " + projects.size() + " 个已保存的项目");
                        for (ProjectInfo project : projects) {
                            // Each project gets its own worker, and the workers finish
                            // independently, so projects may be added to the tree in the order
                            // their lookups finish rather than the order of the list.
                            loadProject(project.id());
                        }
                    }
                } catch (Exception e) {
                    logError("加载项目列表失败: " + e.getMessage());
                }
            }
        }.execute();
    }

    /** Show the selected node and update the status bar when tree selection changes */
    private void onTreeSelectionChanged(TreeSelectionEvent e) {
        // The node is read back from the navigator rather than from the event. When the selection
        // is cleared it is null, and both the content panel and status bar keep what they showed
        // before.
        IbdTreeNode node = navigatorPanel.getSelectedNode();
        if (node != null) {
            contentPanel.showNode(node);
            // The status text is the first of these that applies: the node's file path; the table
            // name for a project table; the schema name for a project schema; otherwise the
            // display name.
            if (node.getFilePath() != null) {
                statusBar.setMessage(node.getFilePath().toString());
            } else if (node.getType() == IbdTreeNode.NodeType.PROJECT_TABLE && node.getTableName() != null) {
                statusBar.setMessage(node.getTableName());
            } else if (node.getType() == IbdTreeNode.NodeType.PROJECT_SCHEMA && node.getSchemaName() != null) {
                statusBar.setMessage(node.getSchemaName());
            } else {
                statusBar.setMessage(node.getDisplayName());
            }
        }
    }

    private void showAboutDialog() {
        // The text block's %s placeholders are filled by formatted with the name and version, in
        // that order.
        String html = """
            <html>
            <h2 style='margin: 0; color: #3574F0;'>%s</h2>
            <p>Version %s</p>
            <p>Free software - no license key required</p>
            <p>MySQL InnoDB .ibd Data Recovery Tool</p>
            <hr>
            <p>Java port of solsara (Go version)</p>
            <p>Supports MySQL 8.0+ (SDI) and MySQL 5.x (with DDL)</p>
            </html>
            """.formatted("dbrecoverj", "2605");

        // Line breaks from the text block are stripped before display. A string starting with
        // <html> is rendered as HTML by the option pane's label.
        JOptionPane.showMessageDialog(this, html.replace("\n", ""), "About dbrecoverj",
            JOptionPane.INFORMATION_MESSAGE, Icons.logo(48));
    }

    /**
     * Shutdown order matters. The closing message is logged while the log panel still exists, the
     * panel is disposed, then the frame, and System.exit ends the JVM even if background workers
     * are still running.
     */
    void exitApplication() {
        logger.info("GUI application exiting");
        log("Application closing...");
        logPanel.dispose();
        dispose();
        System.exit(0);
    }

    // --- Logging and accessors for cross-component communication ---

    public void log(String message) {
        // Every log helper writes the same text to the panel and to the user logger, differing
        // only in level.
        logPanel.log(message);
        userLogger.info(message);
    }

    public void logError(String message) {
        logPanel.logError(message);
        userLogger.error(message);
    }

    public void logWarning(String message) {
        logPanel.logWarning(message);
        userLogger.warn(message);
    }

    public void logSuccess(String message) {
        logPanel.logSuccess(message);
        // The "[OK]" prefix is added only in the user logger, so success lines still stand out
        // there although they share the info level with plain log messages.
        userLogger.info("[OK] " + message);
    }

    /**
     * These getters return the single instances created in the constructor. None of the fields
     * they read is ever reassigned.
     */
    public NavigatorPanel getNavigatorPanel() { return navigatorPanel; }

    public ContentPanel getContentPanel() { return contentPanel; }

    public LogPanel getLogPanel() { return logPanel; }

    public StatusBar getStatusBar() { return statusBar; }
}
