package nl.ralnotia.vle.gui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

    /**
     * Unpacks every entry of the zip, folders and files, into the folder named by the
     * GLOBUS_LOCATION system property, over what is already there.
     */
    public static void unziptoTmpGlobus(InputStream is) throws IOException {
        File globusLocation = new File(System.getProperty("GLOBUS_LOCATION"));
        ZipInputStream zis = new ZipInputStream(is);
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(globusLocation, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    Files.copy(zis, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } finally {
            zis.close();
        }
    }
}
