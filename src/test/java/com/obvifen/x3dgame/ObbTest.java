/*
 * Writes a zip as the app's main expansion file in the OBB dir, starts MainActivity and reads
 * entries back through ReadObbBytesFromAssets4K. Three cases are covered: the file present at
 * start, no file, and an OBB dir that cannot be used, where start must still return and the OBB is
 * opened only after the storage permission result arrives.
 */
package com.obvifen.x3dgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ObbTest extends GameTestBase {

    /** The standard expansion file of this package at versionCode 1. */
    private static File obbFile() {
        // IsOpenObb answers "1" once this file is present at start.
        return new File(RuntimeEnvironment.getApplication().getObbDir(), "main.1.com.obvifen.x3dgame.obb");
    }

    private static void writeObb() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obbFile()))) {
            // One entry with a known body, so the reads below can compare bytes exactly.
            zip.putNextEntry(new ZipEntry("assetbundle/ui/main.ab"));
            zip.write("bundle".getBytes());
        }
    }

    @Test
    public void readsAnEntryOfTheObbOpenedAtStart() throws Exception {
        writeObb();
        start();
        assertEquals("1", call("IsOpenObb", "", ""));
        // "/assetbundle" is looked up without its slash
        assertArrayEquals("bundle".getBytes(), activity.ReadObbBytesFromAssets4K("/assetbundle/ui/main.ab"));
        // A path with no entry in the zip reads as null.
        assertNull(activity.ReadObbBytesFromAssets4K("/assetbundle/ui/absent.ab"));
    }

    @Test
    public void withoutTheObbFileReadsGiveNull() {
        // Deleted in case an earlier test left it, so start finds no OBB.
        obbFile().delete();
        start();
        assertNull(activity.ReadObbBytesFromAssets4K("/assetbundle/ui/main.ab"));
    }

    @Test
    public void unusableObbFolderAsksForStorageWithoutBlockingStart() throws Exception {
        File obbDir = obbFile().getParentFile();
        obbFile().delete();
        obbDir.delete();
        obbDir.createNewFile(); // a file where the folder should be: the probe fails
        Thread main = Thread.currentThread();
        AtomicBoolean hung = new AtomicBoolean();
        // If start blocks for 20 seconds the watchdog records it and interrupts the test thread,
        // so the assertion below fails instead of the test hanging.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(20_000);
                hung.set(true);
                main.interrupt();
            } catch (InterruptedException startReturned) {
            }
        });
        watchdog.start();
        start();
        // Interrupting the watchdog ends its sleep, and its catch block exits without setting
        // hung.
        watchdog.interrupt();
        obbDir.delete();
        // The folder is made usable again and the OBB written before the permission result, so the
        // loader finds the file when it goes on.
        obbDir.mkdirs();
        writeObb();
        assertFalse("onCreate waited on the OBB permit", hung.get());

        // the loader has waited for the permission result; now it opens the OBB
        activity.onRequestPermissionsResult(4205, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{0});
        // Polls isObbUnZip every 10 ms, at most 500 times or about five seconds, since the loader
        // opens the OBB away from the test thread.
        for (int i = 0; i < 500 && !(Boolean) ReflectionHelpers.getField(activity, "isObbUnZip"); i++) {
            Thread.sleep(10);
        }
        assertArrayEquals("bundle".getBytes(), activity.ReadObbBytesFromAssets4K("/assetbundle/ui/main.ab"));
    }
}
