/*
 * Checks the settings panel on its own, without a dialog. Demo mode must disable the four URL
 * fields and both parts of the MDF file field. Each URL field's InputVerifier must accept only an
 * empty text or a valid URL, and the browse button must open a folders-only chooser whose choice
 * becomes the MDF path.
 */
package nl.ralnotia.vle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import de.xplib.xdbm.ui.widgets.JFileField;

public class ConfigurationPanelTest {

    private final ConfigurationPanel panel = new ConfigurationPanel();

    /** The direct children of the container that are of the type. */
    private <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
        }
        return found;
    }

    @Test
    public void demoModeGreysOutThePathAndUrlFields() {
        JFileField mdfField = find(panel, JFileField.class).get(0);
        // True then false, so turning demo mode off is shown to enable the fields again.
        for (boolean demoMode : new boolean[]{true, false}) {
            panel.setDemoMode(demoMode);
            List<Component> fields = new ArrayList<Component>(find(panel, JTextField.class));
            fields.addAll(find(mdfField, Component.class));
            // Four URL text fields plus the two children of the file field: its text field and its
            // browse button.
            assertEquals(4 + 2, fields.size());
            for (Component field : fields) {
                assertEquals(!demoMode, field.isEnabled());
            }
        }
    }

    @Test
    public void urlFieldsKeepTheFocusWhileTheTextIsNoUrl() {
        List<JTextField> urlFields = find(panel, JTextField.class);
        assertEquals(4, urlFields.size());
        for (JTextField field : urlFields) {
            field.setText("no url");
            assertFalse(field.getInputVerifier().verify(field));
            field.setText("");
            assertTrue(field.getInputVerifier().verify(field));
            field.setText("https://host.test:8443/path");
            assertTrue(field.getInputVerifier().verify(field));
        }
    }

    @Test
    public void browseButtonPicksAFolder() throws Exception {
        final File folder = new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile();
        Dialogs.click(find(find(panel, JFileField.class).get(0), JButton.class).get(0));
        final JFileChooser chooser = Dialogs.waitFor(JFileChooser.class);
        assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
        // On the event thread, as Swing components must be changed there; approving closes the
        // modal chooser.
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
                chooser.setSelectedFile(folder);
                chooser.approveSelection();
            }
        });
        // The chosen path is set after the dialog returns, in a later event.
        SwingUtilities.invokeAndWait(new Runnable() {

            // Empty: invokeAndWait returns only once every event queued before it has run.
            public void run() {
            }
        });
        assertEquals(folder, panel.getPathToMDF());
    }
}
