/*
 * Stand-in for the APK expansion zip library's ZipResourceFile: reads entries of a real zip file
 * through java.util.zip.
 */
package com.renratia.plugins.jarfilereader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private final ZipFile zipFile;

    public ZipResourceFile(String zipFileName) throws IOException {
        zipFile = new ZipFile(zipFileName);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = zipFile.getEntry(assetPath);
        if (entry == null) {
            throw new FileNotFoundException(assetPath + " is not in " + zipFile.getName());
        }
        return zipFile.getInputStream(entry);
    }
}
