package nl.ralnotia.vle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.Test;

public class ConfigurationDialogTest {

    private static String stored() throws Exception {
        return new String(Files.readAllBytes(Configuration.CONFIG_FILE.toPath()), "UTF-8");
    }

    private static void answerMdfMessage() throws Exception {
        JOptionPane message = Dialogs.waitFor(JOptionPane.class);
        assertTrue(((String) message.getMessage()).contains("MDF Repository"));
        Dialogs.answer(message, JOptionPane.OK_OPTION);
    }

    @Test(timeout = 60000)
    public void dialogSavesOnlySettingsThatPassTheCheck() throws Exception {
        File missing = new File(Configuration.HOME_DIR, "missing");
        ConfigurationTest.stored(missing, false, false).save();
        String failing = stored();
        Thread start = Dialogs.start(Configuration.class);

        // Stored settings that fail the check: its message, then the dialog with the defaults.
        answerMdfMessage();
        JOptionPane settings = Dialogs.waitFor(JOptionPane.class);
        ConfigurationPanel panel = (ConfigurationPanel) ((Object[]) settings.getMessage())[1];
        assertEquals(Configuration.DEFAULT_MDF_REPOSITORY_PATH.getAbsoluteFile(), panel.getPathToMDF());
        Dialogs.answer(settings, JOptionPane.CANCEL_OPTION);
        assertEquals(failing, stored());

        // Configuration.main shows the dialog once more: OK with a failing field asks again.
        settings = Dialogs.waitFor(JOptionPane.class);
        panel.setDemoMode(false);
        panel.setPathToMDF(missing);
        Dialogs.answer(settings, JOptionPane.OK_OPTION);
        answerMdfMessage();
        settings = Dialogs.waitFor(JOptionPane.class);
        panel.setPathToMDF(Configuration.HOME_DIR);
        Dialogs.answer(settings, JOptionPane.OK_OPTION);
        start.join();
        assertTrue(stored().contains("<string>" + Configuration.HOME_DIR.getAbsolutePath() + "</string>"));
    }
}
