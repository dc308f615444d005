package com.solsara.gui.components;

import com.solsara.gui.GuiConfig;
import com.solsara.gui.MainFrame;
import com.solsara.gui.Theme;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the Tools dialogs the way a user does: opens them over a real {@link MainFrame}, clicks their buttons and
 * answers the modal file choosers and option panes they open, from the test thread.
 */
final class DialogDriver {
    private static final long TIMEOUT_MS = 60_000;
    private static MainFrame frame;

    private DialogDriver() {
    }

    /** The main window, started once as SolsaRaGui does; the Recovery Wizard it opens without projects is closed. */
    static synchronized MainFrame frame() throws Exception {
        if (frame == null) {
            GuiConfig.setPageSize(16384);
            Theme.init();
            frame = onEdt(MainFrame::new);
            SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
            for (int i = 0; i < 100 && showing(JDialog.class) == null; i++) {
                Thread.sleep(50);
            }
            closeDialogs();
        }
        return frame;
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Shows a modal dialog without blocking the test thread. */
    static void open(JDialog dialog) throws Exception {
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        await(dialog::isShowing, 10_000);
    }

    /** A private component of a dialog, e.g. a text field or table the user works with. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object dialog, String name) throws Exception {
        var field = dialog.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(dialog);
    }

    static void click(Container root, String text) throws Exception {
        AbstractButton button = onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
        SwingUtilities.invokeLater(button::doClick);
    }

    static boolean enabled(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        return button != null && button.isEnabled();
    }

    /** Picks {@code file} in the next file chooser. */
    static void choose(Path file) throws Exception {
        JFileChooser chooser = awaitComponent(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(new File(file.toString()));
            chooser.approveSelection();
        });
    }

    /** Types {@code input} (if not null) into the next option pane, presses OK and returns the pane's message. */
    static String answer(String input) throws Exception {
        JOptionPane pane = awaitComponent(JOptionPane.class);
        return onEdt(() -> {
            String message = String.valueOf(pane.getMessage());
            if (input != null) {
                find(pane, JTextField.class, f -> true).setText(input);
                pane.setInputValue(input);
            }
            pane.setValue(JOptionPane.OK_OPTION);
            return message;
        });
    }

    static <T extends Window> T awaitWindow(Class<T> type) throws Exception {
        await(() -> showing(type) != null, TIMEOUT_MS);
        return showing(type);
    }

    static void await(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the GUI");
            }
            Thread.sleep(50);
        }
    }

    static void await(BooleanSupplier condition) throws Exception {
        await(condition, TIMEOUT_MS);
    }

    /** Closes every dialog left open. */
    static void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispose();
                }
            }
        });
    }

    private static <T extends Component> T awaitComponent(Class<T> type) throws Exception {
        await(() -> inDialogs(type) != null, TIMEOUT_MS);
        return onEdt(() -> inDialogs(type));
    }

    private static <T extends Component> T inDialogs(Class<T> type) {
        for (Window w : Window.getWindows()) {
            T found = w instanceof JDialog d && d.isShowing() ? find(d.getContentPane(), type, c -> true) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    private static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container inner) {
                T found = find(inner, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
