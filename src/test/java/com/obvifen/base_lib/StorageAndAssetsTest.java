/*
 * Checks the game's file functions against the activity's test directories and its packaged
 * assets. The sdcard root switches between getFilesDir and getExternalFilesDir depending on the
 * external storage state. Other tests build paths from whatever GetSdcardRootPath answers. The
 * asset tests expect config.txt holding "version=1\n" and a pak directory with base.txt and
 * lang.txt; export, pak listing and byte reads are compared with those contents.
 */
package com.obvifen.base_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.obvifen.x3dgame.GameTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class StorageAndAssetsTest extends GameTestBase {

    private static String read(String path) throws Exception {
        // Decodes with the platform charset, which is enough for the ASCII texts used here.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    private static void write(File file, String text) throws Exception {
        // Parent directories are made first so nested paths such as sub/b.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void sdcardRootFollowsTheStorageState() {
        start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the root falls back to the internal files dir, ending in a slash,
        // and the card reports unusable.
        assertEquals(activity.getFilesDir() + "/", call("GetSdcardRootPath", "", ""));
        assertEquals("false", call("CheckSDCardUsable", "", ""));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String root = call("GetSdcardRootPath", "", "");
        assertEquals(activity.getExternalFilesDir(null) + "/", root);
        assertEquals("true", call("CheckSDCardUsable", "", ""));
        // Registers 100 total, 50 free and 40 available blocks; the answer must use the available
        // count, 40 × BLOCK_SIZE, not the 50 free.
        ShadowStatFs.registerStats(root, 100, 50, 40);
        assertEquals(String.valueOf(40L * ShadowStatFs.BLOCK_SIZE), call("GetSDCardAvailaleSize", "", ""));
        // The root itself exists, and a sibling name under it does not.
        assertEquals("true false", call("IsFileExist", root, "") + " " + call("IsFileExist", root + "absent", ""));
    }

    @Test
    public void exportCopiesAssetsAndKeepsFilesWithoutOverwrite() throws Exception {
        start();
        String root = call("GetSdcardRootPath", "", "");
        String other = activity.getCacheDir() + "/copies/config.copy";
        // The asset is copied to any given path, and the copies directory is created on the way.
        assertEquals("true", call("ExportResourceFile2OtherPath",
                "{\"sourceFileName\":\"config.txt\",\"desFileName\":\"" + other + "\",\"overwrite\":true}", ""));
        assertEquals("version=1\n", read(other));
        assertEquals("true", call("ExportResourceDirectory", "{\"directoryName\":\"pak\",\"overwrite\":true}", ""));
        // The directory export writes each asset file under root/pak with its content unchanged.
        assertEquals("base pak\nlang pak\n", read(root + "pak/base.txt") + read(root + "pak/lang.txt"));
        assertEquals("false", call("ExportResourceDirectory", "{\"directoryName\":\"absent\",\"overwrite\":true}", ""));

        // overwrite=false keeps what is there; overwrite=true replaces it
        write(new File(root + "config.txt"), "patched");
        // With the file already present, overwrite=false answers "true" but leaves "patched" in
        // place.
        assertEquals("true", call("ExportResourceFile", "{\"filename\":\"config.txt\",\"overwrite\":false}", ""));
        assertEquals("patched", read(root + "config.txt"));
        assertEquals("true", call("ExportResourceFile", "{\"filename\":\"config.txt\",\"overwrite\":true}", ""));
        assertEquals("version=1\n", read(root + "config.txt"));
        // A missing asset answers "false" even with overwrite on.
        assertEquals("false", call("ExportResourceFile", "{\"filename\":\"absent.txt\",\"overwrite\":true}", ""));
    }

    @Test
    public void getPakFilesPathHandling() {
        start();
        assertEquals("base.txt,lang.txt", call("GetPakFiles", "pak", ""));
        // the root prefix and one trailing slash are cut off
        assertEquals("base.txt,lang.txt", call("GetPakFiles", call("GetSdcardRootPath", "", "") + "pak/", ""));
        // a dot after the first character reads as a file name
        assertNull(call("GetPakFiles", "pak/base.txt", ""));
    }

    @Test
    public void readBytesFromAssets() {
        start();
        // Both readers return the full asset bytes, and each answers null for a missing asset.
        assertArrayEquals("version=1\n".getBytes(), activity.ReadBytesFromAssets("config.txt"));
        assertArrayEquals("version=1\n".getBytes(), activity.ReadBytesFromAssets4K("config.txt"));
        assertNull(activity.ReadBytesFromAssets("absent.txt"));
        assertNull(activity.ReadBytesFromAssets4K("absent.txt"));
    }

    @Test
    public void zipFolderNamesEntriesRelativeToTheFolder() throws Exception {
        start();
        File src = new File(activity.getCacheDir(), "logs");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "sub/b.txt"), "beta");
        File zip = new File(activity.getCacheDir(), "logs.zip");
        // Paths are passed in JSON; zip entry names are cut relative to srcFileString.
        call("ZipFolder", "{\"srcFileString\":\"" + src + "\",\"zipFileString\":\"" + zip + "\"}", "");

        try (ZipFile zipFile = new ZipFile(zip)) {
            // Two entries means files only, with no separate directory entries; the subfolder file
            // keeps its "sub/" prefix.
            assertEquals(2, zipFile.size());
            assertEquals("alpha", new String(zipFile.getInputStream(zipFile.getEntry("a.txt")).readAllBytes()));
            assertEquals("beta", new String(zipFile.getInputStream(zipFile.getEntry("sub/b.txt")).readAllBytes()));
        }
    }
}
