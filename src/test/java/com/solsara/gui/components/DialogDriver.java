package com.solsara.gui.components;

import com.solsara.gui.GuiTestSupport;
import com.solsara.gui.MainFrame;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the Tools dialogs the way a user does: opens them over the main window of {@link GuiTestSupport}, clicks
 * their buttons and answers the modal file choosers and option panes they open, from the test thread.
 */
final class DialogDriver {

    private DialogDriver() {
    }

    /** The main window, started once as SolsaRaGui does, without the Recovery Wizard. */
    static MainFrame frame() throws Exception {
        return GuiTestSupport.frame();
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        return GuiTestSupport.onEdt(call);
    }

    /** Shows a modal dialog without blocking the test thread. */
    static void open(JDialog dialog) throws Exception {
        // Shown later because setVisible on a modal dialog blocks until it closes; the test waits
        // up to 10 s for it to show.
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        GuiTestSupport.await(dialog::isShowing, 10_000);
    }

    /** A private component of a dialog, e.g. a text field or table the user works with. */
    static <T> T field(Object dialog, String name) throws Exception {
        return GuiTestSupport.field(dialog, name);
    }

    static void click(Container root, String text) throws Exception {
        GuiTestSupport.click(root, text);
    }

    /**
     * False when no button has this text. It reads Swing state from the calling thread.
     */
    static boolean enabled(Container root, String text) {
        return GuiTestSupport.all(root, AbstractButton.class).stream()
                .anyMatch(b -> text.equals(b.getText()) && b.isEnabled());
    }

    /** Picks {@code file} in the next file chooser. */
    static void choose(Path file) throws Exception {
        GuiTestSupport.choose(file);
    }

    /** Types {@code input} (if not null) into the next option pane, presses OK and returns the pane's message. */
    static String answer(String input) throws Exception {
        await(() -> GuiTestSupport.inDialogs(JOptionPane.class) != null);
        return onEdt(() -> {
            JOptionPane pane = GuiTestSupport.inDialogs(JOptionPane.class);
            // The message is read before OK is pressed, since pressing it ends the dialog.
            String message = String.valueOf(pane.getMessage());
            if (input != null) {
                // Fails when the pane has no text field. The value is also set on the pane,
                // because that is what an input dialog returns.
                GuiTestSupport.all(pane, JTextField.class).getFirst().setText(input);
                pane.setInputValue(input);
            }
            pane.setValue(JOptionPane.OK_OPTION);
            return message;
        });
    }

    static <T extends Window> T awaitWindow(Class<T> type) throws Exception {
        await(() -> GuiTestSupport.showing(type) != null);
        // Looked up again because await returns no value; this is null if the window closed in
        // between.
        return onEdt(() -> GuiTestSupport.showing(type));
    }

    static void await(BooleanSupplier condition) throws Exception {
        GuiTestSupport.await(condition);
    }

    /** Closes every dialog left open. */
    static void closeDialogs() throws Exception {
        GuiTestSupport.closeDialogs();
    }
}
