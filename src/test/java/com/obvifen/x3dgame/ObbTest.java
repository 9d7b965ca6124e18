package com.obvifen.x3dgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ObbTest extends GameTestBase {

    /** The standard expansion file of this package at versionCode 1. */
    private static File obbFile() {
        return new File(RuntimeEnvironment.getApplication().getObbDir(), "main.1.com.obvifen.x3dgame.obb");
    }

    @Test
    public void readsAnEntryOfTheObbOpenedAtStart() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obbFile()))) {
            zip.putNextEntry(new ZipEntry("assetbundle/ui/main.ab"));
            zip.write("bundle".getBytes());
        }
        start();
        assertEquals("1", call("IsOpenObb", "", ""));
        // "/assetbundle" is looked up without its slash
        assertArrayEquals("bundle".getBytes(), activity.ReadObbBytesFromAssets4K("/assetbundle/ui/main.ab"));
        assertNull(activity.ReadObbBytesFromAssets4K("/assetbundle/ui/absent.ab"));
    }

    @Test
    public void withoutTheObbFileReadsGiveNull() {
        obbFile().delete();
        start();
        assertNull(activity.ReadObbBytesFromAssets4K("/assetbundle/ui/main.ab"));
    }
}
