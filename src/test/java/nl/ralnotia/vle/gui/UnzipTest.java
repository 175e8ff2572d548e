/*
 * Unpacks a zip holding an empty folder, a file over an existing one, and a file whose folders no
 * entry names, then checks that each landed under GLOBUS_LOCATION.
 */
package nl.ralnotia.vle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UnzipTest {

    @Test
    public void unpacksFoldersAndFilesOverWhatIsThere() throws Exception {
        File globus = new File(System.getProperty("java.io.tmpdir"), "unzip");
        // Set for the whole JVM, so later tests there see this folder unless they set their own.
        System.setProperty("GLOBUS_LOCATION", globus.getPath());
        File old = new File(globus, "a/old.txt");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes("UTF-8"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        // A trailing slash makes this a folder entry, which Unzip makes with mkdirs.
        zos.putNextEntry(new ZipEntry("empty/"));
        zos.putNextEntry(new ZipEntry("a/old.txt"));
        zos.write("new".getBytes("UTF-8"));
        // No entry of its own names this file's folder.
        zos.putNextEntry(new ZipEntry("b/c/new.txt"));
        zos.write("c".getBytes("UTF-8"));
        // Closing finishes the last entry and the archive before its bytes are read.
        zos.close();
        Unzip.unziptoTmpGlobus(new ByteArrayInputStream(zip.toByteArray()));

        assertTrue(new File(globus, "empty").isDirectory());
        assertEquals("new", new String(Files.readAllBytes(old.toPath()), "UTF-8"));
        assertEquals("c", new String(Files.readAllBytes(new File(globus, "b/c/new.txt").toPath()), "UTF-8"));
    }
}
