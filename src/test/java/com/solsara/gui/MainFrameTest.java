/*
 * Exercises the main window from the test thread through GuiTestSupport. Actions that open a modal
 * dialog are queued with later, and the dialog is then awaited by title or answered as an option
 * pane, with its contents read on the EDT. Most tests share the single frame from frame(). Only
 * the start-up test builds its own MainFrame against an empty temporary projects directory and
 * disposes of it. Tests that change the theme, log level or preferences set them back, so the
 * shared frame stays as the next test expects.
 */
package com.solsara.gui;

import static com.solsara.gui.GuiTestSupport.DATA;
import static com.solsara.gui.GuiTestSupport.all;
import static com.solsara.gui.GuiTestSupport.answer;
import static com.solsara.gui.GuiTestSupport.await;
import static com.solsara.gui.GuiTestSupport.awaitDialog;
import static com.solsara.gui.GuiTestSupport.call;
import static com.solsara.gui.GuiTestSupport.click;
import static com.solsara.gui.GuiTestSupport.field;
import static com.solsara.gui.GuiTestSupport.frame;
import static com.solsara.gui.GuiTestSupport.later;
import static com.solsara.gui.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsara.gui.components.PreferencesDialog;
import com.solsara.gui.wizard.RecoveryWizardDialog;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** The main window: start-up, Open .frm, About, Dark Mode, the log panel and Preferences. */
class MainFrameTest {

    @AfterEach
    void close() throws Exception {
        // A dialog left showing by a failed assertion would otherwise be found first by the next
        // test's awaitDialog or answer, since these take the first showing match.
        GuiTestSupport.closeDialogs();
    }

    @Test
    void startOpensTheWizardWhenThereIsNoProject(@TempDir Path projects) throws Exception {
        // The project store reads this property on every call, so the new window sees an empty
        // directory, finds no project and opens the wizard.
        GuiTestSupport.useProjectsDir(projects);
        Theme.init();
        // A fresh frame, not the shared one, so the wizard's owner can be compared with this
        // instance.
        MainFrame mf = onEdt(MainFrame::new);
        SwingUtilities.invokeAndWait(() -> mf.setVisible(true));
        // The wizard appears after the frame is shown, so this polls. The owner check keeps a
        // wizard of another frame from satisfying the wait.
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof RecoveryWizardDialog d && d.isShowing() && d.getOwner() == mf) return true;
            }
            return false;
        });
        SwingUtilities.invokeAndWait(() -> {
            // The log panel is disposed along with the frame, so no window of this instance stays
            // open for later tests.
            mf.getLogPanel().dispose();
            mf.dispose();
        });
    }

    @Test
    void openFrmShowsTheTableAndTheViewDdl() throws Exception {
        Path dir = DATA.resolve("dbsake/frmdump");
        // openFrmPath shows a modal dialog, so it is queued without waiting. Running it with
        // invokeAndWait would block until that dialog closed.
        later(() -> {
            frame().openFrmPath(dir.resolve("actor.frm"));
            return null;
        });
        // awaitDialog matches by title prefix, so a title with more text after this still matches.
        JDialog table = awaitDialog("FRM File: actor.frm");
        String ddl = onEdt(() -> all(table, JTextArea.class).get(0).getText());
        // Only the indented lines of the expected DDL are checked, each as a substring, so the
        // statement's first and last lines may be laid out differently.
        for (String line : Files.readAllLines(dir.resolve("actor.expected.sql"))) {
            if (line.startsWith("  ")) assertTrue(ddl.contains(line), line);
        }
        // The table dialog is closed first, so the next wait and the text read see only the view
        // dialog.
        GuiTestSupport.closeDialogs();

        later(() -> {
            frame().openFrmPath(dir.resolve("actor_info.frm"));
            return null;
        });
        JDialog viewDialog = awaitDialog("VIEW FRM File: actor_info.frm");
        String view = onEdt(() -> all(viewDialog, JTextArea.class).get(0).getText());
        String expected = Files.readString(dir.resolve("actor_info.expected.sql")).strip();
        // The view header is checked literally. Below, only the part from " AS select " on is
        // compared with the expected file. If either text lacked that marker, indexOf would return
        // -1 and substring would throw instead of failing the assertion.
        assertTrue(view.startsWith("CREATE ALGORITHM=UNDEFINED DEFINER=`root`@`localhost` SQL SECURITY INVOKER VIEW"));
        assertEquals(expected.substring(expected.indexOf(" AS select ")).strip(), view.substring(view.indexOf(" AS select ")).strip());
    }

    @Test
    void aboutShowsItsHtmlAsOneMessage() throws Exception {
        MainFrame mf = frame();
        // The private showAboutDialog is reached by reflection. It shows a modal pane, so it is
        // queued rather than awaited.
        later(() -> call(mf, "showAboutDialog"));
        // answer(0) selects the first option, or the value 0 if the pane has no custom options. It
        // returns each label and text field text of the pane on its own line.
        String text = answer(0);
        // The whole HTML must sit on one line starting with html, so it is one message rather than
        // several labels.
        assertTrue(text.lines().anyMatch(l -> l.startsWith("<html>") && l.contains("<p>Version 2605</p>")), text);
    }

    @Test
    void darkModeSwitchesTheLookAndFeelBothWays() throws Exception {
        MainFrame mf = frame();
        // The Dark Mode item is taken as the first entry of the third menu. The text assertion
        // catches a reordered menu.
        JMenuItem dark = onEdt(() -> (JMenuItem) mf.getJMenuBar().getMenu(2).getMenuComponent(0));
        assertEquals("Dark Mode", dark.getText());
        // The starting theme is read rather than assumed, so the test holds whichever theme the
        // shared frame has.
        boolean before = Theme.isDarkTheme();
        // Clicking through invokeAndWait means the look and feel has switched before the
        // assertions run.
        SwingUtilities.invokeAndWait(dark::doClick);
        assertEquals(!before, Theme.isDarkTheme());
        assertEquals(!before, dark.isSelected());
        // Going from light to dark gives FlatDarkLaf, and from dark to light gives FlatLightLaf.
        assertEquals(before ? "FlatLightLaf" : "FlatDarkLaf", UIManager.getLookAndFeel().getClass().getSimpleName());
        // The second click restores the starting theme for the tests that follow.
        SwingUtilities.invokeAndWait(dark::doClick);
        assertEquals(before, Theme.isDarkTheme());
    }

    @Test
    void logPanelShowsLogLinesFromTheChosenLevelUp() throws Exception {
        MainFrame mf = frame();
        @SuppressWarnings("unchecked")
        JComboBox<String> level = onEdt(() -> all(mf.getLogPanel(), JComboBox.class).get(0));
        SwingUtilities.invokeAndWait(() -> {
            // With the threshold at WARN and the panel cleared, only lines logged below count.
            level.setSelectedItem("WARN");
            mf.getLogPanel().clear();
        });
        try {
            var logger = LoggerFactory.getLogger(MainFrameTest.class);
            logger.info("an info line");
            logger.warn("a warning line");
            // Lines reach the panel asynchronously, so the test waits for the warning before
            // checking that the info line is absent.
            await(() -> GuiTestSupport.texts(mf.getLogPanel()).contains("a warning line"));
            assertFalse(GuiTestSupport.texts(mf.getLogPanel()).contains("an info line"));
        } finally {
            // The level is reset to INFO, so the shared log panel does not hide info lines in
            // later tests.
            SwingUtilities.invokeAndWait(() -> level.setSelectedItem("INFO"));
        }
    }

    @Test
    void preferencesSaveTheOptionsAndSwitchTheLanguage() throws Exception {
        MainFrame mf = frame();
        // Each setting is captured first, so the finally block can restore it whatever the
        // assertions do.
        int limit = GuiPrefs.exportRowLimit();
        boolean complete = GuiPrefs.exportCompleteInsert();
        int viewLimit = GuiPrefs.dataViewRowLimit();
        String language = GuiMessages.currentLanguageCode();
        try {
            // openPreferences shows a modal dialog, so it is queued and the dialog is then awaited
            // by its translated title.
            later(() -> {
                mf.openPreferences();
                return null;
            });
            JDialog prefs = awaitDialog(GuiMessages.t("preferences.title"));
            // The private fields are set on the EDT as a user would fill them in. Reflection
            // errors are wrapped because a Runnable cannot throw checked exceptions.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ((JTextField) field(prefs, "exportRowLimitField")).setText("7");
                    ((JTextField) field(prefs, "dataViewRowLimitField")).setText("25");
                    ((javax.swing.JCheckBox) field(prefs, "exportCompleteInsertBox")).setSelected(!complete);
                    JComboBox<?> languages = field(prefs, "languageCombo");
                    // The assertion further down expects index 2 of the language list to select
                    // the code zh.
                    languages.setSelectedIndex(2);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // click queues the button press, so the test thread is free to wait for the dialog to
            // close.
            click(prefs, GuiMessages.t("common.ok"));
            await(() -> !prefs.isShowing());
            assertEquals(7, GuiPrefs.exportRowLimit());
            assertEquals(25, GuiPrefs.dataViewRowLimit());
            assertEquals(!complete, GuiPrefs.exportCompleteInsert());
            assertEquals("zh", GuiPrefs.languageCode());
            // A newly built dialog takes its title from the switched language. This shows the
            // messages were reloaded, not just the preference stored.
            assertEquals("首选项", onEdt(() -> new PreferencesDialog(mf).getTitle()));
        } finally {
            GuiPrefs.setExportRowLimit(limit);
            GuiPrefs.setExportCompleteInsert(complete);
            GuiPrefs.setDataViewRowLimit(viewLimit);
            // The language is restored last, after the numeric and checkbox settings.
            GuiMessages.setLanguageCode(language);
        }
    }
}
