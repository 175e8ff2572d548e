package nl.ralnotia.vle.upnp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

/**
 * This class is intended as an initializer provider getter for the UPNP
 * NAT traversal. On its initialization it starts a thread that tries to
 * discover a UPNP gateway device. It can be called multiple times with
 * {@link #init(boolean) } method to invoke all callbacks on the found
 * gateway. If no gateway is discovered the external address stays the
 * local host address.
 */
public class UpnpNatTraversal implements Runnable {

    /**
     * Discovery timeout in milliseconds, passed to getDevices.
     */
    public static final int discoveryTimeout = 10000;
    /**
     * Created eagerly at class load. All static methods act on this single instance.
     */
    private static UpnpNatTraversal instance = new UpnpNatTraversal();
    boolean unmapOnExit = false;
    /**
     * Volatile because the discovery thread writes it while other threads read it.
     */
    volatile InternetGatewayDevice myIGD = null;
    String externalAddress = null;
    String internalAddress = null;
    /**
     * Holds only the ports mapped successfully while unmapOnExit was set. The shutdown hook
     * removes exactly these.
     */
    Set<Integer> ports = new HashSet<Integer>();
    Set<Callback> callbacks = new CopyOnWriteArraySet<Callback>();

    public static void addCalback(Callback cb) {
        instance.callbacks.add(cb);
    }

    /**
     * Starts UPNP search for the local gateways. If a gateway was already
     * found, only invokes the callbacks.
     */
    public static void init(boolean unmapOnExit) {
        // Until a gateway is found, each call starts another discovery thread and, with
        // unmapOnExit, registers another shutdown hook.
        if (instance.myIGD != null) {
            instance.invokeCallbacks();
            return;
        }
        instance.unmapOnExit = unmapOnExit;
        if (unmapOnExit) {
            Runtime.getRuntime().addShutdownHook(new Thread() {

                @Override
                public void run() {
                    instance.unmap();
                }
            });
        }
        //initialize the search of the gateway device
        new Thread(instance).start();
    }

    public static String getInternalAddress() {
        return instance.internalAddress;
    }

    public static String getExternalAddress() {
        return instance.externalAddress;
    }

    private void unmap() {
        if (myIGD != null) {
            for (Integer p : ports) {
                try {
                    myIGD.deletePortMapping(null, p, "TCP");
                } catch (IOException ex) {
                    Logger.getLogger(UpnpNatTraversal.class.getName()).log(Level.SEVERE, null, ex);
                } catch (UPNPResponseException ex) {
                    Logger.getLogger(UpnpNatTraversal.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    private UpnpNatTraversal() {
        try {
            // If the local host cannot be resolved, both addresses stay null.
            internalAddress =  InetAddress.getLocalHost().getHostAddress();
            externalAddress = internalAddress;
        } catch (UnknownHostException ex) {
            Logger.getLogger(UpnpNatTraversal.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static synchronized void mapPort(int port) {
        if (instance.myIGD != null) {
            try {
                // Maps the same external and internal port to this host. Before a gateway is found
                // the method does nothing.
                boolean mapped = instance.myIGD.addPortMapping("VLE GUI MAPPING", "TCP", null, port,
                        instance.internalAddress, port, 0);
                if (instance.unmapOnExit && mapped) {
                    instance.ports.add(port);
                }
            } catch (IOException ex) {
                Logger.getLogger(UpnpNatTraversal.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UPNPResponseException ex) {
                Logger.getLogger(UpnpNatTraversal.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void run() {
        try {
            // Waits one second before searching, and discovery then blocks for up to
            // discoveryTimeout.
            Thread.sleep(1000);
            InternetGatewayDevice[] IGDs = InternetGatewayDevice.getDevices(discoveryTimeout);
            if (IGDs != null) {
                // getDevices returns null when nothing answers. Only the first gateway found is
                // used.
                myIGD = IGDs[0];
                externalAddress = myIGD.getExternalIPAddress();
                invokeCallbacks();
            }

        } catch (Exception ex) {
            Logger.getLogger(UpnpNatTraversal.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    protected void invokeCallbacks() {
        //report the found device and its external IP address
        System.out.print("Found device " + myIGD.getIGDRootDevice().modelName + ":");
        System.out.println(externalAddress);
        for (Callback c : callbacks) {
            c.gatewayDeviceIsFound();
        }
        //wake up the threads waiting in waitForUPNP
        synchronized (instance) {
            instance.notifyAll();
        }
        
    }

    /**
     * Returns true once a gateway is known and false if none appears within millisec, where 0
     * waits without limit. An interrupt ends the process.
     */
    public static boolean waitForUPNP(int millisec) {
        synchronized (instance) {
            if (instance.myIGD != null) {
                return true;
            }
            try {
                instance.wait(millisec);
            } catch (InterruptedException ex) {
                Logger.getLogger(UpnpNatTraversal.class.getName()).log(Level.SEVERE, null, ex);
                System.exit(-1);
            }
            if (instance.myIGD != null) {
                return true;
            }
            return false;
        }
    }

    public static interface Callback {

        void gatewayDeviceIsFound();
    }
}
