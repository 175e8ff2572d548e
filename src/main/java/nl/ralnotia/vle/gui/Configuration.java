/*
 * Keeps the application's service settings as a lazily created singleton, stored as XML in the
 * .vlecomposer file in the user's default directory and edited through a ConfigurationPanel.
 * getInstance decodes that file. If it is missing, unreadable or of another type, or if its values
 * fail doCheck, defaults are applied and the dialog opens. The setters push every value into the
 * panel as well (setRepURI only when the value is non-null), so the panel mirrors the object. OK
 * in the dialog copies the panel back and saves with XMLEncoder through the eight-argument
 * constructor. In demo mode the getters ignore the stored values and return built-in defaults, and
 * the factory getters add fixed path suffixes to base URIs.
 */
package nl.ralnotia.vle.gui;

import java.awt.event.ActionEvent;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import nl.ralnotia.vle.upnp.UpnpNatTraversal;
import nl.ralnotia.vle.wfd.TopologyI;

public class Configuration {

    public static final String DELEGATION_SERVICE_SUFFIX = "/wsrf/services/DelegationFactoryService";
    public static final String RTSM_FACTORY_SERVICE_SUFFIX = "/wsrf/services/RTSMFactoryService";
    public static final File HOME_DIR;
    public static final File CONFIG_FILE;
    /**
     * Not final because it is assigned inside the try below. It also serves as the default RM
     * base.
     */
    public static URI DEFAULT_SERVICE_URI;
    public static final File DEFAULT_MDF_REPOSITORY_PATH;
    public static final int DEFAULT_VNC_PORT = -1;
    public static final boolean DEFAULT_USE_UPNP = false;
    public static final String RM_FACTORY_SERVICE_SUFFIX = "/wsrf/services/wtcw/vle/RMFactoryService";
    public static final String HAMMER_SERVICE_SUFFIX = "/ws-hammer";
    public static URI DEFAULT_SERVICE_HAMMER_URI;
    public static final boolean DEFAULT_DEMO_MODE = true;
    static {
        // HOME_DIR is whatever directory a file chooser opens in by default, which varies by
        // platform.
        JFileChooser chooser = new JFileChooser();
        FileSystemView fileSystemView = chooser.getFileSystemView();
        HOME_DIR = fileSystemView.getDefaultDirectory();

        CONFIG_FILE = new File(HOME_DIR.getAbsolutePath() + File.separator + ".vlecomposer");

        // Reads GLOBUS_LOCATION at class load. If the property is unset, the string concatenation
        // gives a path starting with "null", so it must be set before Configuration is first
        // touched.
        DEFAULT_MDF_REPOSITORY_PATH = new File(System.getProperty("GLOBUS_LOCATION") + File.separator + "modules");
        try {
            DEFAULT_SERVICE_URI = new URI("https://vle-service.example:8443");
            DEFAULT_SERVICE_HAMMER_URI = new URI("http://vle-service.example:8081");
        } catch (Exception e) {
            // The URI constructor can throw URISyntaxException, and a bad default ends the JVM
            // with status -1.
            e.printStackTrace();
            System.exit(-1);
        }
    }
    /**
     * Every instance gets its own panel, including those made by XMLDecoder, and the setters keep
     * that panel in step with the fields.
     */
    private final ConfigurationPanel panel = new ConfigurationPanel();
    private static Configuration instance = null;

    /**
     * The first call may block in a modal dialog if the stored settings are missing or invalid.
     */
    public static Configuration getInstance() {
        if (instance == null) {
            instance = getConfiguration();
        }
        return instance;
    }

    /**
     * The arguments are used only when no instance exists yet. Later calls return the existing
     * singleton and ignore them.
     */
    public static Configuration getInstance(File pathToMDF
            , URI serviceURI
            , URI rmURI
            , URI hammerURI
            , URI repURI
            , int vncPort
            , boolean useUPNP
            , boolean demoMode) {
        if (instance == null) {
            instance = new Configuration(pathToMDF, serviceURI, rmURI,hammerURI, repURI, vncPort, useUPNP, demoMode);
        }
        return instance;
    }

    /** Creates a configuration with the given settings. */
    public Configuration(File pathToMDF
            , URI serviceURI
            , URI rmURI
            , URI hammerURI
            , URI repURI
            , int vncPort
            , boolean useUPNP
            , boolean demoMode) {
        setRmURI(rmURI);
        setHammerURI(hammerURI);
        setRepURI(repURI);
        setPathToMDF(pathToMDF);
        setRtsmURI(serviceURI);
        setVncPort(vncPort);
        setUseUPNP(useUPNP);
        setDemoMode(demoMode);

    }

    /**
     * Leaves the URIs and the file null, the port 0 and the flags false. setToDefault fills them
     * in.
     */
    public Configuration() {
    }

    /**
     * This checks the panel's fields, not this object's, and shows one message per failing field.
     * The result covers the MDF directory, the RTSM URI, the RM URI and the Hammer URI.
     */
    protected boolean doCheck() {

        boolean validMdfPath = panel.getPathToMDF().isDirectory();
        // All four panel values must be valid. Each failure opens its own message, so two bad
        // fields give two dialogs.
        boolean result = panel.getPathToMDF().isDirectory() && (panel.getRtsmURI() != null) && (panel.getRmURI()!=null)
                && (panel.getHammerURI() != null);

        if (!validMdfPath) {
            JOptionPane.showMessageDialog(null,
                    "The directory specified in the MDF Repository field is not "
                    + " valid, please check it ...",
                    "Fail to configure ws-Composer",
                    JOptionPane.ERROR_MESSAGE);
        }
        if (panel.getRtsmURI() == null) {
            JOptionPane.showMessageDialog(null,
                    "URL specified in the RTSM Service field is not "
                    + " valid, please check it ...",
                    "Fail to configure ws-Composer",
                    JOptionPane.ERROR_MESSAGE);
        }
        if (panel.getRmURI() == null) {
            JOptionPane.showMessageDialog(null,
                    "URL specified in the RM Service field is not "
                    + " valid, please check it ...",
                    "Fail to configure ws-Composer",
                    JOptionPane.ERROR_MESSAGE);
        }
        if (panel.getHammerURI() == null) {
        JOptionPane.showMessageDialog(null,
                "URL specified in the Hammer Service field is not "
                + " valid, please check it ...",
                "Fail to configure ws-Composer",
                JOptionPane.ERROR_MESSAGE);
        }

        return result;
    }

    private static Configuration getConfiguration() {
        Configuration result = null;
        try {
            XMLDecoder decoder = new XMLDecoder(
                    new BufferedInputStream(
                    new FileInputStream(CONFIG_FILE)));
            Object o = decoder.readObject();
            decoder.close();
            // The decoded constructor has already pushed the stored values into the panel, so
            // doCheck is checking what was on disk.
            if (o instanceof Configuration) {
                result = (Configuration) o;
                if (!result.doCheck()) {
                    setToDefault(result);
                    result.showConfigWindow();
                } else if (result.isUseUPNP()) {
                    // UPnP is started here only when the stored settings pass the check and enable
                    // it. Otherwise it waits for the dialog's OK.
                    UpnpNatTraversal.init(true);
                }
            } else {
                result = new Configuration();
                setToDefault(result);
                result.showConfigWindow();
            }


        } catch (Exception e) {
            result = new Configuration();
            try {
                setToDefault(result);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                System.exit(-1);
            }
            result.showConfigWindow();
        }
        return result;
    }

    /**
     * RTSM and RM share one default base URI, demo mode is switched on, and repURI is left as it
     * was.
     */
    protected static void setToDefault(Configuration c) throws MalformedURLException {
        c.setRtsmURI(DEFAULT_SERVICE_URI);
        c.setPathToMDF(DEFAULT_MDF_REPOSITORY_PATH);
        c.setVncPort(DEFAULT_VNC_PORT);
        c.setUseUPNP(DEFAULT_USE_UPNP);
        c.setHammerURI(DEFAULT_SERVICE_HAMMER_URI);
        c.setRmURI(DEFAULT_SERVICE_URI);
        c.setDemoMode(DEFAULT_DEMO_MODE);
    }

    protected void save() throws FileNotFoundException {
        // Overwrites the file. FileNotFoundException is thrown when it cannot be opened for
        // writing.
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(CONFIG_FILE));

        XMLEncoder encoder = new XMLEncoder(stream);

        // URI is recreated from its string form through new URI(String), since the default bean
        // encoding would not rebuild it.
        encoder.setPersistenceDelegate(URI.class, new PersistenceDelegate() {

            @Override
            protected Expression instantiate(Object oldInstance, Encoder out) {
                URI oldURI = (URI) oldInstance;
                return new Expression(oldURI, oldURI.getClass(), "new",
                        new Object[]{oldURI.toString()});
            }
        });

        // Files are written by absolute path, so a relative path comes back absolute after a
        // reload.
        encoder.setPersistenceDelegate(File.class, new PersistenceDelegate() {

            @Override
            protected Expression instantiate(Object oldInstance, Encoder out) {
                File oldFile = (File) oldInstance;
                return new Expression(oldFile, oldFile.getClass(), "new",
                        new Object[]{oldFile.getAbsolutePath()});
            }
        });

        // The values come from the getters, so in demo mode they are the defaults (repURI null,
        // the default MDF path and the default service URIs) and not the stored fields. Base
        // getters are used for RM and Hammer so the suffixes are not stored.
        encoder.setPersistenceDelegate(Configuration.class, new PersistenceDelegate() {

            @Override
            protected Expression instantiate(Object oldInstance, Encoder out) {
                Configuration oldCfg = (Configuration) oldInstance;
                return new Expression(oldCfg, oldCfg.getClass(), "new",
                        new Object[]{oldCfg.getPathToMDF(),
                        oldCfg.getRtsmURI(),
                        oldCfg.getServiceRmURI(),
                        oldCfg.getServiceHammerURI(),
                        oldCfg.getRepURI(),
                        oldCfg.getVncPort(),
                        oldCfg.isUseUPNP(),
                        oldCfg.isDemoMode()});
            }
        });

        encoder.writeObject(this);
        encoder.close();
    }

    public void showConfigWindow() {
        
        String caption = "VLe Configuration";
        String title = "Enter the configuration data";
        int res = JOptionPane.YES_OPTION;
        // Closing the dialog returns CLOSED_OPTION, which is neither Cancel nor OK, so the dialog
        // reopens. Only Cancel, or OK with a passing check, leaves the loop.
        do {
            res = JOptionPane.showOptionDialog(null,
                    new Object[]{
                        title, panel
                    },
                    caption,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, null, null);
        } while (res != JOptionPane.CANCEL_OPTION && (res != JOptionPane.OK_OPTION || !doCheck()));
        // doCheck runs once more here; it passed at the loop's exit, so it shows no messages.
        if (res == JOptionPane.OK_OPTION && doCheck()) {
            try {
                // The panel is copied into the fields first, so save writes what the user entered.
                sychronizeWithPanel();
                save();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                System.exit(-1);
            }
        }
    }

    /**
     * Going through the setters writes each value back into the panel as well. Each OK with UPnP
     * enabled calls init again.
     */
    protected void sychronizeWithPanel() {
        setPathToMDF(panel.getPathToMDF());
        setRtsmURI(panel.getRtsmURI());
        setVncPort(panel.getVncPort());
        setUseUPNP(panel.isUseUpnp());
        setDemoMode(panel.isDemoMode());
        setRmURI(panel.getRmURI());
        setHammerURI(panel.getHammerURI());
        setRepURI(panel.getRepURI());
        
        if (isUseUPNP()){
            UpnpNatTraversal.init(true);
        }

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        getInstance().showConfigWindow();
    }
    private URI rtsmServiceURI = null;

    public URI getRtsmURI() {
        // In demo mode the stored RTSM value is bypassed.
        if (isDemoMode()){
            return DEFAULT_SERVICE_URI;
        }
        return rtsmServiceURI;
    }

    public void setRtsmURI(URI serviceURI) {
        rtsmServiceURI = serviceURI;
        panel.setRtsmURI(serviceURI);
    }

    public URI getDelegationFactoryServiceURI() {
        URI res = null;
        try {
            if (isDemoMode()){
                res = new URI(DEFAULT_SERVICE_URI.toASCIIString() + DELEGATION_SERVICE_SUFFIX);
            } else {
                res = new URI(getRtsmURI().toASCIIString() + DELEGATION_SERVICE_SUFFIX);
            }
        } catch (URISyntaxException ex) {
            Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
        }
        return res;
    }
    
    /**
     * Builds the address the same way as getDelegationFactoryServiceURI, with the RTSM factory
     * suffix, and also returns null after logging a syntax error.
     */
    public URI getRtsmFactoryURI() {
        URI res = null;
        try {
            if (isDemoMode()){
                res = new URI(DEFAULT_SERVICE_URI.toASCIIString() + RTSM_FACTORY_SERVICE_SUFFIX);
            } else {
                res = new URI(getRtsmURI().toASCIIString() + RTSM_FACTORY_SERVICE_SUFFIX);
            }
        } catch (URISyntaxException ex) {
            Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
        }
        return res;
    }

    /**
     * Package-private, unlike the other fields. getPathToMDF hides it in demo mode.
     */
    File pathToMDF = null;

    public File getPathToMDF() {
        if (isDemoMode()){
            return DEFAULT_MDF_REPOSITORY_PATH;
        }
        return pathToMDF;
    }

    public void setPathToMDF(File pathToMDF) {
        this.pathToMDF = pathToMDF;
        panel.setPathToMDF(pathToMDF);
    }
    /**
     * The VNC port and UPnP flag have no demo override; a default of -1 is kept as is.
     */
    private int vncPort;

    public int getVncPort() {
        return vncPort;
    }

    public void setVncPort(int vncPort) {
        this.vncPort = vncPort;
        panel.setVncPort(vncPort);
    }
    private boolean useUPNP;

    public boolean isUseUPNP() {
        return useUPNP;
    }

    public void setUseUPNP(boolean useUPNP) {
        this.useUPNP = useUPNP;
        panel.setUseUPNP(useUPNP);
    }
    private boolean demoMode;

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
        panel.setDemoMode(demoMode);
    }
    /**
     * Holds the Hammer base as given to setHammerURI. getServiceHammerURI returns that base, and
     * getHammerURI returns base plus suffix.
     */
    private URI hammerURI = null;

    public URI getServiceHammerURI() {
        if (isDemoMode()){
            return DEFAULT_SERVICE_HAMMER_URI;
        }
        return hammerURI;
    }
    private URI rmURI = null;

    public URI getServiceRmURI() {
        if (isDemoMode()){
            return DEFAULT_SERVICE_URI;
        }
        return rmURI;
    }

    /**
     * Expects a base without the suffix. Passing getHammerURI's result here would double it to
     * .../ws-hammer/ws-hammer.
     */
    public void setHammerURI(URI hammerURI) {
        this.hammerURI = hammerURI;
        panel.setHammerURI(hammerURI);
    }

    public URI getHammerURI() {
        URI res = null;
        try {
            if (isDemoMode()){
                res = new URI(DEFAULT_SERVICE_HAMMER_URI.toASCIIString() + HAMMER_SERVICE_SUFFIX);
            } else {
                res = new URI(getServiceHammerURI().toASCIIString() + HAMMER_SERVICE_SUFFIX);
            }
        } catch (URISyntaxException ex) {
            Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
        }        
        return res;
    }
    
    /**
     * Like setHammerURI, it takes a base. getRmURI adds /wsrf/services/wtcw/vle/RMFactoryService
     * on read.
     */
    public void setRmURI(URI rmURI) {
        this.rmURI = rmURI;
        panel.setRmURI(rmURI);
    }

    public URI getRmURI() {
        URI res = null;
        try {
            if (isDemoMode()){
                res = new URI(DEFAULT_SERVICE_URI.toASCIIString() + RM_FACTORY_SERVICE_SUFFIX);
            } else {
                res = new URI(getServiceRmURI().toASCIIString()+RM_FACTORY_SERVICE_SUFFIX);
            }
        } catch (URISyntaxException ex) {
            Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
        }        
        return res;
    }
    private URI repURI;

    /**
     * A null value clears the field but leaves the panel showing its previous repository URI.
     */
    public void setRepURI(URI repURI) {
        this.repURI = repURI;
        if (repURI!=null) {
            panel.setRepURI(repURI);
        }
    }

    public URI getRepURI() {
        // Demo mode reports no repository.
        if (isDemoMode()){
            return null;
        }
        return repURI;
    }
    
    /**
     * A Swing action tied to its enclosing Configuration. Firing it opens that instance's dialog,
     * and OK there saves the settings.
     */
    public class ConfigAction extends AbstractAction {

        TopologyI topology = null;

        public ConfigAction(TopologyI topology) {
            this.topology = topology;
        }

        public void actionPerformed(ActionEvent evt) {
            showConfigWindow();
        }
    }

    /**
     * Makes a new action on each call. Each one holds the given topology and opens this instance's
     * dialog.
     */
    public Action getAction(TopologyI topology) {

        return new ConfigAction(topology);
    }  
    
}
