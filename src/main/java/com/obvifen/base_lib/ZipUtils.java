/*
 * Zips a file or folder tree into a single archive. ZipFolder checks the source, opens one
 * ZipOutputStream and passes the lone file or each top-level child to zipFiles. zipFiles recurses
 * through folders, streaming files as entries and writing empty folders as names ending in "/".
 * Names are built up during the recursion, so the source folder's own name never appears. The
 * stream is closed in finally even when a child fails.
 */
package com.obvifen.base_lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static final String TAG = "[Base]ZipUtils";

    /**
     * Zips a folder, or one file, into zipFileString. Entries are named relative to the folder:
     * "/a/dir" holding "x.txt" and "sub/y.txt" gives exactly those two names; a single file is
     * stored under its own name. Empty sub-folders are kept as folder entries.
     */
    public static void ZipFolder(String srcFileString, String zipFileString) throws Exception {
        File src = new File(srcFileString);
        // A missing source throws before the output file is created.
        if (!src.exists()) {
            throw new FileNotFoundException(srcFileString);
        }
        ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFileString));
        try {
            if (src.isFile()) {
                zipFiles(src, src.getName(), outZip);
            } else {
                File[] children = src.listFiles();
                if (children != null) {
                    for (File child : children) {
                        zipFiles(child, child.getName(), outZip);
                    }
                }
            }
            // finish writes the archive's closing directory before close.
            outZip.finish();
        } finally {
            outZip.close();
        }
        QLog.Log(TAG, "ZipFolder " + srcFileString + " -> " + zipFileString);
    }

    private static void zipFiles(File file, String entryName, ZipOutputStream outZip) throws IOException {
        if (file.isFile()) {
            outZip.putNextEntry(new ZipEntry(entryName));
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                outZip.write(buffer, 0, len);
            }
            in.close();
            outZip.closeEntry();
        } else {
            File[] children = file.listFiles();
            // listFiles is null for an unreadable folder; like an empty one, it becomes a single
            // "name/" entry.
            if (children == null || children.length == 0) {
                outZip.putNextEntry(new ZipEntry(entryName + "/"));
                outZip.closeEntry();
                return;
            }
            for (File child : children) {
                // For example, "sub" and "y.txt" give the entry "sub/y.txt".
                zipFiles(child, entryName + "/" + child.getName(), outZip);
            }
        }
    }
}
