/*
 * Starts Bootstrap three ways and checks what follows. With no arguments it must leave a private
 * GLOBUS_LOCATION holding a modules folder, an Axis client config that knows the httpg transport,
 * a proxy file, and a visible main window whose first menu item opens the settings. With a class
 * name, that class's main gets the rest of the arguments. A start that throws must ask, show the
 * settings and then run again. This class is the named class and records the arguments it gets in
 * received.
 */
package nl.ralnotia.vle.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.axis.client.AxisClient;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.globus.axis.transport.GSIHTTPTransport;
import org.globus.common.CoGProperties;
import org.junit.Before;
import org.junit.Test;

/**
 * Demo settings are stored before each start, so no start asks for them. Configuration is loaded
 * here before Bootstrap makes its own GLOBUS_LOCATION, so the modules folder that their check asks
 * for is made here too.
 */
public class BootstrapTest {

    static String[] received;
    /**
     * Never reset, so within one JVM only the first "fail once" start throws and every later one
     * records its arguments.
     */
    static boolean failed;

    /** The class that the tests name to Bootstrap. "fail once" makes its first start fail. */
    public static void main(String[] args) {
        if (args[0].equals("fail once") && !failed) {
            failed = true;
            throw new IllegalStateException("the first start fails");
        }
        received = args;
    }

    @Before
    public void storeDemoSettings() throws Exception {
        // Demo mode answers this default path (see ConfigurationTest), so it must exist for the
        // stored settings to pass the check.
        Configuration.DEFAULT_MDF_REPOSITORY_PATH.mkdirs();
        ConfigurationTest.stored(new File("mdf"), false, true).save();
    }

    @Test(timeout = 60000)
    public void startOpensTheMainWindowAfterPreparingGlobus() throws Exception {
        Bootstrap.main(new String[0]);

        // A new folder that only this user may open, not the shared <tmp>/wsvlam-ws.
        File globus = new File(System.getProperty("GLOBUS_LOCATION"));
        assertNotEquals(new File(System.getProperty("java.io.tmpdir"), "wsvlam-ws"), globus);
        assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(globus.toPath()));
        assertTrue(new File(globus, "modules").isDirectory());
        String config = System.getProperty("axis.ClientConfigFile");
        assertEquals(new File(globus, "client-config.wsdd").getPath(), config);
        assertNotNull(new AxisClient(new FileProvider(config)).getTransport("httpg"));
        assertTrue(new Call(new Service()).getTransportForProtocol("httpg") instanceof GSIHTTPTransport);
        File proxy = new File(CoGProperties.getDefault().getProxyFile());
        assertEquals("test proxy\n", new String(Files.readAllBytes(proxy.toPath()), "UTF-8"));

        JFrame frame = (JFrame) JFrame.getFrames()[0];
        assertTrue(frame.isShowing());
        // The click is queued without waiting because the settings dialog is modal and would block
        // the test thread.
        Dialogs.click(frame.getJMenuBar().getMenu(0).getItem(0));
        JOptionPane settings = Dialogs.waitFor(JOptionPane.class);
        assertTrue(((Object[]) settings.getMessage())[1] instanceof ConfigurationPanel);
        Dialogs.answer(settings, JOptionPane.CANCEL_OPTION);
    }

    @Test(timeout = 60000)
    public void namedClassRunsWithTheRemainingArguments() throws Exception {
        Bootstrap.main(new String[]{BootstrapTest.class.getName(), "a", "b"});
        // This is asserted right after the call, so the named class must have run before
        // Bootstrap.main returns.
        assertArrayEquals(new String[]{"a", "b"}, received);
    }

    @Test(timeout = 60000)
    public void failedStartAsksAndTriesAgainAfterTheSettings() throws Exception {
        // Runs on its own thread, since the question dialog is modal and Bootstrap.main returns
        // only after the retry.
        Thread start = Dialogs.start(Bootstrap.class, BootstrapTest.class.getName(), "fail once", "c");
        JOptionPane question = Dialogs.waitFor(JOptionPane.class);
        assertEquals("Couldn't run the application.", ((Object[]) question.getMessage())[0]);
        Dialogs.answer(question, JOptionPane.YES_OPTION);
        JOptionPane settings = Dialogs.waitFor(JOptionPane.class);
        assertTrue(((Object[]) settings.getMessage())[1] instanceof ConfigurationPanel);
        // Even after Cancel the start is expected to run again, which the received arguments below
        // prove.
        Dialogs.answer(settings, JOptionPane.CANCEL_OPTION);
        start.join();
        assertArrayEquals(new String[]{"fail once", "c"}, received);
    }
}
