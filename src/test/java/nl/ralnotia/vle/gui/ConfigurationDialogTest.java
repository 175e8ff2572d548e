/*
 * Runs Configuration.main on its own thread and answers each dialog it opens. Stored settings that
 * fail the check must bring a message naming the field and then a dialog showing the defaults, and
 * Cancel must leave the stored file unchanged. OK with any failing field must bring the message
 * and the dialog back, until the MDF folder, Hammer and RM addresses all pass and are saved.
 */
package nl.ralnotia.vle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

public class ConfigurationDialogTest {

    private static String stored() throws Exception {
        return new String(Files.readAllBytes(Configuration.CONFIG_FILE.toPath()), "UTF-8");
    }

    /**
     * The message must be a plain String, and the field is matched by its label.
     */
    private static void answerMessage(String field) throws Exception {
        JOptionPane message = Dialogs.waitFor(JOptionPane.class);
        assertTrue(((String) message.getMessage()).contains(field));
        Dialogs.answer(message, JOptionPane.OK_OPTION);
    }

    /**
     * Reaches private text fields by name, so renaming them in ConfigurationPanel breaks this with
     * NoSuchFieldException.
     */
    private static void type(ConfigurationPanel panel, String field, String text) throws Exception {
        Field f = ConfigurationPanel.class.getDeclaredField(field);
        f.setAccessible(true);
        ((JTextField) f.get(panel)).setText(text);
    }

    @Test(timeout = 60000)
    public void dialogSavesOnlySettingsThatPassTheCheck() throws Exception {
        // This folder is never created, so the MDF Repository check fails on it.
        File missing = new File(Configuration.HOME_DIR, "missing");
        ConfigurationTest.stored(missing, false, false).save();
        String failing = stored();
        Thread start = Dialogs.start(Configuration.class);

        // Stored settings that fail the check: its message, then the dialog with the defaults.
        answerMessage("MDF Repository");
        JOptionPane settings = Dialogs.waitFor(JOptionPane.class);
        ConfigurationPanel panel = (ConfigurationPanel) ((Object[]) settings.getMessage())[1];
        assertEquals(Configuration.DEFAULT_MDF_REPOSITORY_PATH.getAbsoluteFile(), panel.getPathToMDF());
        Dialogs.answer(settings, JOptionPane.CANCEL_OPTION);
        assertEquals(failing, stored());

        // Configuration.main shows the dialog once more: OK with a failing field asks again.
        settings = Dialogs.waitFor(JOptionPane.class);
        // Demo mode goes off first, as demo mode answers the default path whatever the field
        // holds.
        panel.setDemoMode(false);
        panel.setPathToMDF(missing);
        Dialogs.answer(settings, JOptionPane.OK_OPTION);
        answerMessage("MDF Repository");
        settings = Dialogs.waitFor(JOptionPane.class);
        panel.setPathToMDF(Configuration.HOME_DIR);
        // The space makes the text no valid URL.
        type(panel, "hammerUrlTextField", "http://bad hammer");
        Dialogs.answer(settings, JOptionPane.OK_OPTION);
        answerMessage("Hammer Service");
        settings = Dialogs.waitFor(JOptionPane.class);
        type(panel, "hammerUrlTextField", "http://hammer.test");
        type(panel, "rmUrlTextField", "https://bad rm");
        Dialogs.answer(settings, JOptionPane.OK_OPTION);
        answerMessage("RM Service");
        settings = Dialogs.waitFor(JOptionPane.class);
        type(panel, "rmUrlTextField", "https://rm.test");
        Dialogs.answer(settings, JOptionPane.OK_OPTION);
        start.join();
        assertTrue(stored().contains("<string>" + Configuration.HOME_DIR.getAbsolutePath() + "</string>"));
    }
}
