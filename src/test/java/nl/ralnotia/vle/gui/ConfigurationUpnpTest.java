package nl.ralnotia.vle.gui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nl.ralnotia.vle.upnp.UpnpNatTraversal;

/**
 * Runs only inside a network namespace of its own, beside the stand-in gateway (README.md).
 */
public class ConfigurationUpnpTest {

    @Test(timeout = 60000)
    public void storedSettingsWithUpnpOnStartTheDiscovery() throws Exception {
        ConfigurationTest.stored(Configuration.HOME_DIR.getAbsoluteFile(), true, false).save();
        Configuration.getInstance();
        assertTrue(UpnpNatTraversal.waitForUPNP(30000));
    }
}
