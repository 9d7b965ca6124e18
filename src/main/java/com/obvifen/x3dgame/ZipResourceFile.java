package com.obvifen.x3dgame;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read access to the entries of an expansion (OBB) file, which is a plain zip.
 */
public class ZipResourceFile {
    /** The opened zip files by path. */
    public final HashMap<String, ZipFile> mZipFiles = new HashMap<>();

    /**
     * Opens the zip at zipFileName; throws when it is missing or not a zip.
     */
    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFiles.put(zipFileName, new ZipFile(zipFileName));
    }

    /**
     * The contents of one entry, named as in the zip ("assetbundle/ui/main.ab", no leading
     * slash). A missing entry throws FileNotFoundException.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zipFile : mZipFiles.values()) {
            ZipEntry entry = zipFile.getEntry(assetPath);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        }
        throw new FileNotFoundException("no entry " + assetPath + " in " + mZipFiles.keySet());
    }
}
