package nl.ralnotia.vle.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs only inside a network namespace of its own, beside the stand-in gateway, whose external
 * address and printed log the properties gateway.externalAddress and gateway.log name (README.md).
 */
public class UpnpNatTraversalTest {

    /** A program that maps the port given to it once the gateway is found, then ends. */
    public static void main(String[] args) {
        UpnpNatTraversal.init(true);
        UpnpNatTraversal.waitForUPNP(30000);
        UpnpNatTraversal.mapPort(Integer.parseInt(args[0]));
    }

    @Test
    public void initFindsTheGatewayAndCallsTheCallbacks() throws Exception {
        final CountDownLatch found = new CountDownLatch(1);
        UpnpNatTraversal.addCalback(new UpnpNatTraversal.Callback() {

            public void gatewayDeviceIsFound() {
                found.countDown();
            }
        });
        // Every thread that waits without a limit is woken, not only one.
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new Thread() {

                @Override
                public void run() {
                    UpnpNatTraversal.waitForUPNP(0);
                }
            };
            waiters[i].start();
        }
        UpnpNatTraversal.init(true);
        assertTrue(UpnpNatTraversal.waitForUPNP(30000));
        assertTrue(found.await(5, TimeUnit.SECONDS));
        for (Thread waiter : waiters) {
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        }
        assertEquals(System.getProperty("gateway.externalAddress"), UpnpNatTraversal.getExternalAddress());
    }

    @Test
    public void mappedPortStaysInTheGatewayUntilTheProgramExits() throws Exception {
        Process program = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", System.getProperty("java.class.path"),
                UpnpNatTraversalTest.class.getName(), "5901").inheritIO().start();
        assertEquals(0, program.waitFor());

        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("gateway.log"))), "UTF-8");
        int added = log.indexOf("after AddPortMapping TCP 5901:");
        int deleted = log.lastIndexOf("after DeletePortMapping TCP 5901:");
        assertTrue(added >= 0 && deleted > added);
        assertTrue(log.substring(added, deleted).contains("TCP 5901 -> "));
        assertFalse(log.substring(deleted).contains("TCP 5901 -> "));
    }
}
