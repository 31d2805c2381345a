/*
 * Unpacks a zip file into a destination directory, recreating each entry's relative path.
 */
package com.ixtazo.lib.ersdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    private final String zipFile;
    private final String destination;

    public ZipExtractor(String zipFile, String destination) {
        this.zipFile = zipFile;
        this.destination = destination;
    }

    /**
     * Entries are read in order: directory entries are created, and each file entry gets its
     * parent folders made before it is written, replacing any existing file. Any IOException, from
     * opening the zip to writing a file, becomes an SdkException naming the zip, and files already
     * written stay in place.
     */
    public void extract() throws SdkException {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            throw new SdkException("Could not extract " + zipFile + ": " + e.getMessage(), e);
        }
    }
}
