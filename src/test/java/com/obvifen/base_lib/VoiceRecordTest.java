/*
 * Covers two recording paths: StartRecord/StopRecord/PlayRecord/EndRecord, and the Voice*
 * functions that write raw PCM and report volume and a finish result through one callback.
 * Robolectric shadows supply the microphone, media player and codec: steadyMicrophone feeds
 * constant samples, MediaInfo gives the player a duration, and addEncoder installs an AMR encoder.
 * The Voice tests depend on real time, since the microphone sleeps between reads. awaitCalls
 * therefore idles the main looper with real sleeps until enough callbacks have arrived or five
 * seconds have passed.
 */
package com.obvifen.base_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.obvifen.x3dgame.GameTestBase;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VoiceRecordTest extends GameTestBase {

    private String dataDir() {
        return activity.getFilesDir().getPath();
    }

    /** A microphone that hears a steady amplitude of 1000 (60 dB), at most 200 reads a second. */
    private static void steadyMicrophone() {
        // The provider is static, so every AudioRecord created afterwards reads from this source.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping 5 ms before each read caps reads at 200 a second; an interrupt ends
                    // the read with 0 samples.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Only the asked slice is filled, and its full size is reported as read.
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
    }

    /** Runs the UI thread until the callback has had count calls (at most 5 s). */
    private static List<String> awaitCalls(String callback, int count) throws Exception {
        // Five seconds in nanoseconds, measured on the real clock.
        long end = System.nanoTime() + 5_000_000_000L;
        List<String> calls = scriptCalls(callback);
        // The loop stops at the wanted count or at the deadline; a shortfall is returned as is and
        // left to the caller's asserts.
        while (calls.size() < count && System.nanoTime() < end) {
            Thread.sleep(10);
            idle();
            calls = scriptCalls(callback);
        }
        return calls;
    }

    @Test
    public void recordStopPlayAndEnd() throws Exception {
        start();
        // StartRecord answers "true" and creates record/local under the given directory.
        assertEquals("true", call("StartRecord", dataDir(), "cb_volume"));
        assertTrue(new File(dataDir(), "record/local").isDirectory());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // With no steadyMicrophone here the volume is 0, and 350 ms of looper time gives exactly
        // three reports.
        assertEquals(Arrays.asList("0", "0", "0"), scriptCalls("cb_volume"));

        call("StopRecord", "", "cb_stop");
        JSONObject stop = new JSONObject(scriptCalls("cb_stop").get(0));
        assertTrue(stop.getBoolean("bIsSuc"));
        // The recorded length matches the 350 ms the looper clock was advanced.
        assertEquals(350, stop.getInt("record_len"));
        File file = new File(dataDir() + "/record/local", stop.getString("fRecordFile"));
        assertTrue(file.isFile());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After stop, no further volume reports arrive even after another 500 ms.
        assertEquals(3, scriptCalls("cb_volume").size());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media player created afterwards is captured; the 1000 ms media info gives the
        // player data for this file path.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // PlayRecord takes the file name and its directory as separate JSON fields.
        call("PlayRecord", new JSONObject().put("recordName", file.getName())
                .put("path", file.getParent()).toString(), "");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        call("EndRecord", "", "");
        // EndRecord leaves the player in the END state, meaning it was released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void unmakeableDirAndStopWithoutRecordingFail() throws Exception {
        start();
        File plainFile = new File(dataDir(), "not_a_dir");
        assertTrue(plainFile.createNewFile());
        // A plain file where the directory should be makes StartRecord answer "false".
        assertEquals("false", call("StartRecord", plainFile.getPath(), "cb_volume"));

        call("StopRecord", "", "cb_stop");
        // Stopping with nothing recorded answers a fixed failure: bIsSuc false, fRecordFile
        // "error" and length 0.
        assertEquals(Arrays.asList("{\"bIsSuc\":false,\"fRecordFile\":\"error\",\"record_len\":0}"),
                scriptCalls("cb_stop"));
    }

    @Test
    public void voiceRecordsPcmWithVolumeAndFinish() throws Exception {
        start();
        steadyMicrophone();
        call("VoiceSetPath", dataDir(), "");
        // VoiceSetPath requests only RECORD_AUDIO from the activity.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        call("VoiceStart", "", "cb_voice");
        List<String> calls = awaitCalls("cb_voice", 2);
        // Amplitude 1000 is reported as 60 because 20 × log10(1000) = 60; the second callback is
        // checked.
        assertEquals("{\"callback_key\":\"m_volume_change_handler\",\"result\":{\"volume\":60}}", calls.get(1));
        call("VoiceStop", "", "");

        calls = scriptCalls("cb_voice");
        // The finish report is the last callback, after any volume reports.
        JSONObject finish = new JSONObject(calls.get(calls.size() - 1));
        assertEquals("m_ifly_voice_finish_handler", finish.getString("callback_key"));
        JSONObject result = finish.getJSONObject("result");
        assertTrue(result.getBoolean("bIsSuc"));
        assertEquals("record.pcm", result.getString("fRecordFile"));
        assertEquals("", result.getString("soundText"));
        // 8 kHz, 16 bit: 16 bytes a millisecond
        int lengthMs = result.getInt("record_len");
        assertTrue(lengthMs >= 200);
        byte[] pcm = Files.readAllBytes(new File(dataDir(), "record.pcm").toPath());
        // The file size follows from the reported length, for example 250 ms gives 250 × 16 = 4000
        // bytes.
        assertEquals(lengthMs * 16, pcm.length);
        // Samples are little-endian, so the low byte plus the high byte shifted left by 8 gives
        // back 1000.
        assertEquals(1000, (pcm[0] & 0xff) | (pcm[1] << 8));
    }

    @Test
    public void cancelledVoiceHasNoFinish() throws Exception {
        start();
        steadyMicrophone();
        call("VoiceSetPath", dataDir(), "");
        call("VoiceStart", "", "cb_voice");
        awaitCalls("cb_voice", 1);
        call("VoiceCancel", "", "");
        for (String data : scriptCalls("cb_voice")) {
            // After a cancel, every callback so far is a volume report and none is a finish.
            assertTrue(data.contains("m_volume_change_handler"));
        }

        // nothing is recording now, so a stop fails
        call("VoiceStop", "", "");
        List<String> calls = scriptCalls("cb_voice");
        JSONObject result = new JSONObject(calls.get(calls.size() - 1)).getJSONObject("result");
        assertFalse(result.getBoolean("bIsSuc"));
        assertEquals(0, result.getInt("record_len"));
    }

    @Test
    public void pcm2armEncodesAmrAndTellsTheGame() throws Exception {
        start();
        // The flag is cleared first so the call below is shown to set it.
        IflytekSoundRecorderHelper.isUseOpencore = false;
        call("SetVoiceUseOpencoreCodec", "{\"isUseOpenCore\":true}", "");
        assertTrue(IflytekSoundRecorderHelper.isUseOpencore);
        // 200 ms of 8 kHz PCM; the encoder makes one 32-byte frame of each 20 ms
        Files.write(new File(dataDir(), "record.pcm").toPath(), new byte[3200]);
        // Each 320-byte input buffer (160 samples, 20 ms) becomes one 32-byte output frame
        // starting 0x3C, so 3200 bytes make 10 frames.
        ShadowMediaCodec.addEncoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(320, 32, (in, out) -> {
            if (in.hasRemaining()) {
                in.position(in.limit());
                out.put((byte) 0x3C).put(new byte[31]);
            }
        }));

        call("pcm2arm", dataDir(), "");
        byte[] amr = Files.readAllBytes(new File(dataDir(), "record_android_0.amr").toPath());
        // The 6-byte "#!AMR\n" header plus 10 frames of 32 bytes gives 326 bytes.
        assertEquals(6 + 10 * 32, amr.length);
        assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
        assertEquals(0x3C, amr[6]);
        // The game is told the encoded file's name once encoding is done.
        assertTrue(gameMessages().contains("IflytekVoiceHelper_OnVoiceFinish record_android_0.amr"));
    }
}
