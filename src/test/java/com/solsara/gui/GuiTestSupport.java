package com.solsara.gui;

import com.solsara.gui.wizard.RecoveryWizardDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the main window the way a user does from a test thread: menu actions run on the EDT, the modal file
 * choosers and option panes they open are answered here. Project files go to the directory the test names.
 */
public final class GuiTestSupport {
    /**
     * Relative to the working directory, so the tests must be run from the module directory.
     */
    public static final Path DATA = Path.of("../shared/testdata");
    public static final Path SAKILA = DATA.resolve("innodb_ruby/sakila/8.0/sakila");
    private static final long TIMEOUT_MS = 60_000;
    /**
     * One window shared by every GUI test in the JVM; frame() is synchronized so it is built only
     * once.
     */
    private static MainFrame frame;

    private GuiTestSupport() {
    }

    /** Points the project store at {@code dir} (ProjectDatabase reads dbrecoverj.projects.dir on every call). */
    public static void useProjectsDir(Path dir) {
        System.setProperty("dbrecoverj.projects.dir", dir.toString());
    }

    /** The main window, started once as SolsaRaGui does; the Recovery Wizard it opens without projects is closed. */
    public static synchronized MainFrame frame() throws Exception {
        if (frame == null) {
            // Set before the window is built: the wizard runs and the sample files here use 16 KB
            // pages.
            GuiConfig.setPageSize(16384);
            Theme.init();
            frame = onEdt(MainFrame::new);
            SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
            // Waits at most 100 × 50 ms = 5 s for the wizard; if it never shows, start-up
            // continues and whatever is open is closed.
            for (int i = 0; i < 100 && showing(RecoveryWizardDialog.class) == null; i++) {
                Thread.sleep(50);
            }
            closeDialogs();
        }
        return frame;
    }

    /**
     * Must not be called on the EDT, where invokeAndWait throws. An exception from call reaches
     * the caller wrapped in an ExecutionException.
     */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Runs {@code action} on the EDT without waiting: it may open a modal dialog. */
    public static void later(Callable<?> action) {
        SwingUtilities.invokeLater(() -> {
            try {
                action.call();
            } catch (Exception e) {
                // This is thrown on the EDT, not in the test, which sees only a later await time
                // out.
                throw new RuntimeException(e);
            }
        });
    }

    public static void await(BooleanSupplier condition) throws Exception {
        await(condition, TIMEOUT_MS);
    }

    public static void await(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is read on the EDT so it sees Swing state consistently. The deadline is
        // checked only after a false result, so the condition may be tried once past it.
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the GUI");
            }
            Thread.sleep(50);
        }
    }

    /** The showing dialog whose title starts with {@code title}. */
    public static JDialog awaitDialog(String title) throws Exception {
        await(() -> dialog(title) != null);
        // Looked up again because await returns no value; this is null if the dialog closed in
        // between.
        return onEdt(() -> dialog(title));
    }

    /** Picks {@code files} in the next file chooser. */
    public static void choose(Path... files) throws Exception {
        await(() -> inDialogs(JFileChooser.class) != null);
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = inDialogs(JFileChooser.class);
            File[] selected = Arrays.stream(files).map(p -> p.toAbsolutePath().toFile()).toArray(File[]::new);
            // An empty files array fails here on the EDT. Without multi-selection, only the first
            // file is picked.
            chooser.setSelectedFile(selected[0]);
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(selected);
            }
            chooser.approveSelection();
        });
    }

    /** Answers the next option pane with {@code value} (an option index or a JOptionPane constant); returns its text. */
    public static String answer(int value) throws Exception {
        await(() -> inDialogs(JOptionPane.class) != null);
        return onEdt(() -> {
            JOptionPane pane = inDialogs(JOptionPane.class);
            String text = texts(pane);
            // With custom options, value is an index into them; otherwise it is the result itself,
            // e.g. OK_OPTION. The text is read before this line because setting the value ends the
            // dialog.
            pane.setValue(pane.getOptions() != null ? pane.getOptions()[value] : Integer.valueOf(value));
            return text;
        });
    }

    /** The text of every label and text component under {@code root}, one per line. */
    public static String texts(Container root) {
        StringBuilder sb = new StringBuilder();
        for (Component c : all(root, Component.class)) {
            // Labels without text are skipped, but every text component adds a line, even an empty
            // one.
            if (c instanceof JLabel l && l.getText() != null) sb.append(l.getText()).append('\n');
            if (c instanceof JTextComponent t) sb.append(t.getText()).append('\n');
        }
        return sb.toString();
    }

    public static void click(Container root, String text) throws Exception {
        // Takes the first button in tree order whose text matches exactly; if none matches, the
        // error reaches the caller through onEdt.
        AbstractButton button = onEdt(() -> all(root, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow());
        // Clicked without waiting, because the click may open a modal dialog that would block
        // invokeAndWait.
        later(() -> {
            button.doClick();
            return null;
        });
    }

    /**
     * Depth first, parents before children; root itself is included if it matches.
     */
    public static <T> List<T> all(Component root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof Container c) {
            for (Component child : c.getComponents()) out.addAll(all(child, type));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        // Walks up the superclasses so inherited private fields are found; the most specific class
        // that declares the name wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared on the target's own class are searched. Matching is by name and
        // argument count, not parameter types.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Tools › Recovery Wizard on {@code files} (Conventional, MySQL 8.0, 16 KB pages); waits until the project it
     * creates is in the navigator and returns its id. The wizard writes pages to ./pages/&lt;id&gt;.
     */
    public static long runWizard(Path... files) throws Exception {
        MainFrame mf = frame();
        // Emptied first so that the first child of PROJECTS is the project this run creates.
        SwingUtilities.invokeAndWait(() -> mf.getNavigatorPanel().clearProjects());
        later(() -> {
            mf.openRecoveryWizard();
            return null;
        });
        JDialog wizard = awaitDialog(GuiMessages.t("wizard.title"));
        // The two Next clicks keep the defaults of the first two pages.
        click(wizard, GuiMessages.t("common.next"));
        click(wizard, GuiMessages.t("common.next"));
        click(wizard, GuiMessages.t("wizard.choose.dataFiles"));
        choose(files);
        javax.swing.table.TableModel selected = field(wizard, "selectedModel");
        // Start is pressed only once every chosen file is listed in the wizard.
        await(() -> selected.getRowCount() == files.length);
        click(wizard, GuiMessages.t("common.start"));
        // dialog("") matches any showing dialog with a title, so this also waits for progress or
        // result dialogs to close.
        await(() -> !wizard.isShowing() && dialog("") == null && projectsNode(mf).getChildCount() > 0);
        return onEdt(() -> ((com.solsara.gui.model.IbdTreeNode) projectsNode(mf).getChildAt(0)).getProjectId());
    }

    /** The navigator's PROJECTS group. */
    public static javax.swing.tree.TreeNode projectsNode(MainFrame mf) {
        try {
            javax.swing.JTree tree = field(mf.getNavigatorPanel(), "tree");
            // PROJECTS is taken as the first child of the tree's root.
            return ((javax.swing.tree.TreeNode) tree.getModel().getRoot()).getChildAt(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes ./pages/&lt;id&gt; that a wizard run wrote. */
    public static void deletePages(long projectId) throws Exception {
        Path dir = Path.of("pages", String.valueOf(projectId));
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Closes every dialog left open. */
    public static void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                // Only dialogs are disposed; the shared main window stays open for later tests.
                if (w instanceof JDialog && w.isShowing()) w.dispose();
            }
        });
    }

    private static JDialog dialog(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing() && d.getTitle() != null && d.getTitle().startsWith(title)) return d;
        }
        return null;
    }

    public static <T extends Component> T inDialogs(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing()) {
                // Searches only content panes, and returns the first match in Window.getWindows
                // order.
                List<T> found = all(d.getContentPane(), type);
                if (!found.isEmpty()) return found.get(0);
            }
        }
        return null;
    }

    public static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) return type.cast(w);
        }
        return null;
    }
}
