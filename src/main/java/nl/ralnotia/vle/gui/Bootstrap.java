/*
 * Prepares a temporary Globus environment and then starts a program's main method by reflection,
 * looping until that start succeeds or the user gives up. Each pass sets GLOBUS_LOCATION to a new
 * temporary directory and hands the bundled miniglobus.zip to Unzip. In demo mode it also copies
 * any bundled proxy.pem to a temporary file and makes that file the default CoG proxy. It then
 * points Axis at client-config.wsdd under GLOBUS_LOCATION, registers the transports, and calls
 * main on the chosen class. On any exception the user can quit or edit the paths in the
 * Configuration dialog, after which every step runs again.
 */
package nl.ralnotia.vle.gui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.globus.axis.util.Util;
import org.globus.common.CoGProperties;

public class Bootstrap {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        boolean showDialog = true;
        // On a retry a new directory is made and the property is replaced, but Configuration's
        // defaults keep the first path, since its static initializer runs only once.
        while (showDialog) {
            try {
                
                String GLOB_LOC = "GLOBUS_LOCATION";
                // GLOBUS_LOCATION must be set before Configuration is first loaded below,
                // because its static initializer reads this property to build
                // DEFAULT_MDF_REPOSITORY_PATH.
                // A folder of its own, with a new name that only this user may open, so that no
                // other user of the temporary folder can make or fill it first.
                System.setProperty(GLOB_LOC, Files.createTempDirectory("wsvlam-ws").toString());
                InputStream is = new BufferedInputStream(Bootstrap.class.getResourceAsStream("/miniglobus.zip"));

                Unzip.unziptoTmpGlobus(is);

                if (Configuration.getInstance().isDemoMode()) {
                    InputStream proxy = Bootstrap.class.getResourceAsStream("/proxy.pem");
                    if (proxy != null) {
                        is = new BufferedInputStream(proxy);
                        File tmp = File.createTempFile("proxy", ".pem");
                        // The copied proxy is removed when the JVM exits normally.
                        tmp.deleteOnExit();
                        OutputStream fos = new BufferedOutputStream(new FileOutputStream(tmp));
                        try {
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, bytesRead);
                            }
                        } finally {
                            fos.close();
                            is.close();
                        }
                        // Demo mode reads the proxy from this copy, so it needs no proxy file of
                        // its own on disk.
                        CoGProperties.getDefault().setProxyFile(tmp.getAbsolutePath());


                    }

                }
                System.setProperty("axis.ClientConfigFile", System.getProperty(GLOB_LOC) + File.separator + "client-config.wsdd");
                Util.registerTransport();
                Class<?> bsClass;
                String[] strippedArgs;
                // With no arguments the default front end runs; otherwise the first argument names
                // the class. For example, args ["a.B","x","y"] start a.B with ["x","y"].
                if (args.length == 0) {
                    bsClass = Class.forName("nl.ralnotia.vle.gui.fe.Main");
                    strippedArgs = new String[0];
                } else {
                    bsClass = Class.forName(args[0]);
                    strippedArgs = new String[args.length - 1];
                    for (int i = 1; i != args.length; i++) {
                        strippedArgs[i - 1] = args[i];
                    }
                }
                Method method = bsClass.getMethod("main", String[].class);
                // The array is wrapped in an Object[] so that invoke passes it as the single
                // String[] parameter instead of spreading it as varargs.
                method.invoke(null, new Object[]{strippedArgs});
                showDialog = false;
            } catch (Exception e) {
                e.printStackTrace();
                // Any answer other than Yes, including closing the dialog, ends the program with
                // status 0.
                if (JOptionPane.showConfirmDialog(null, new Object[]{"Couldn't run the application.",
                            "Possibly paths to Globus and/or VLe libraries is incorrect",
                            "Do you want to change the paths?"}, "Correct Paths?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    System.exit(0);
                }
                e.printStackTrace();
                Configuration.getInstance().showConfigWindow();
            }
        }
    }
}
