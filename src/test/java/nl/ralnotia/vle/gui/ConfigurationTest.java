/*
 * Checks how Configuration stores and answers settings. A saved set must be read back by
 * getInstance, and the factory and service addresses must be the stored bases with fixed suffixes.
 * Demo mode must replace them with the defaults. The other tests share the stored helper to save
 * known settings before a start.
 */
package nl.ralnotia.vle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URI;

import org.junit.Test;

/**
 * The build points user.home at target/home, so .vlecomposer never lands in the real home folder.
 */
public class ConfigurationTest {

    /** Settings as they are stored; the temporary home folder is made on first use. */
    static Configuration stored(File mdf, boolean useUPNP, boolean demoMode) {
        Configuration.HOME_DIR.mkdirs();
        // Arguments in order: MDF folder, then the RTSM, RM, Hammer and repository bases, then the
        // VNC port, UPnP and demo mode.
        return new Configuration(mdf, URI.create("https://rtsm.test:8443"), URI.create("https://rm.test"),
                URI.create("http://hammer.test"), URI.create("http://rep.test"), 5901, useUPNP, demoMode);
    }

    @Test
    public void savedSettingsAreReadBackByTheNextStart() throws Exception {
        File mdf = new File(Configuration.HOME_DIR, "mdf");
        stored(mdf, false, false).save();
        // Made before getInstance, since the loaded settings pass the same MDF folder check that
        // rejects a missing folder in ConfigurationDialogTest.
        mdf.mkdirs();

        Configuration loaded = Configuration.getInstance();
        assertEquals(mdf.getAbsoluteFile(), loaded.getPathToMDF());
        assertEquals(URI.create("https://rtsm.test:8443"), loaded.getRtsmURI());
        assertEquals(URI.create("https://rm.test"), loaded.getServiceRmURI());
        assertEquals(URI.create("http://hammer.test"), loaded.getServiceHammerURI());
        assertEquals(URI.create("http://rep.test"), loaded.getRepURI());
        assertEquals(5901, loaded.getVncPort());
    }

    @Test
    public void serviceAddressesAreDerivedFromTheStoredBases() {
        Configuration c = stored(new File("mdf"), false, false);
        assertEquals(URI.create("https://rtsm.test:8443/wsrf/services/DelegationFactoryService"),
                c.getDelegationFactoryServiceURI());
        assertEquals(URI.create("https://rtsm.test:8443/wsrf/services/RTSMFactoryService"), c.getRtsmFactoryURI());
        assertEquals(URI.create("https://rm.test/wsrf/services/wtcw/vle/RMFactoryService"), c.getRmURI());
        assertEquals(URI.create("http://hammer.test/ws-hammer"), c.getHammerURI());
    }

    @Test
    public void demoModeAnswersTheDefaultServices() {
        Configuration c = stored(new File("mdf"), false, true);
        // The stored "mdf" path and addresses are ignored, and the repository address is null
        // rather than a default.
        assertEquals(Configuration.DEFAULT_MDF_REPOSITORY_PATH, c.getPathToMDF());
        assertEquals(Configuration.DEFAULT_SERVICE_URI, c.getRtsmURI());
        assertEquals(URI.create(Configuration.DEFAULT_SERVICE_URI + Configuration.RTSM_FACTORY_SERVICE_SUFFIX),
                c.getRtsmFactoryURI());
        assertEquals(URI.create(Configuration.DEFAULT_SERVICE_URI + Configuration.RM_FACTORY_SERVICE_SUFFIX),
                c.getRmURI());
        assertEquals(URI.create(Configuration.DEFAULT_SERVICE_HAMMER_URI + Configuration.HAMMER_SERVICE_SUFFIX),
                c.getHammerURI());
        assertNull(c.getRepURI());
    }
}
