/*
 * Tests the audio playback service under Robolectric. The service is created directly and
 * registered for bindService, so the SDK binds to this same instance. A ShadowAudioTrack listener
 * collects every buffer written to an audio track into played. Each sample is filled with a single
 * byte value, so heard() can tell by the first byte which sample was played. One test goes through
 * the engine and the player activity lifecycle with audio keeping on and off. The other calls
 * configure, stop and configure on the service directly.
 */
package com.cylara.acsdk.media.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.cylara.acsdk.adapter.Engine;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrackPlayerServiceTest extends SdkTestBase {

    private AudioTrackPlayerService service;
    /**
     * Copy-on-write, so heard() can iterate over the list while the listener keeps adding to it.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.add(data);

    @Before
    public void setUpService() {
        service = Robolectric.setupService(AudioTrackPlayerService.class);
        // Binding to AudioTrackPlayerService now yields this service's binder rather than a new
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioTrackPlayerService.class),
                service.onBind(null));
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDownSpeaker() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // Turns audio keeping off again so the next test starts with it disabled.
        TelriBexClient.enableAudioKeeping(false);
    }

    /**
     * Builds a track 1 sample of size bytes, all equal to value. The flip resets the position to 0
     * with the limit at size, so readers see every byte.
     */
    private static StreamSample sample(int subtype, byte value, int size) {
        StreamSample s = new StreamSample();
        s.trackId = 1;
        s.subtype = subtype;
        s.data = ByteBuffer.allocateDirect(size);
        while (s.data.hasRemaining()) {
            s.data.put(value);
        }
        s.data.flip();
        return s;
    }

    /**
     * Polls played every 20 ms for up to 5 s for a non-empty buffer starting with value. It checks
     * only the first byte of each buffer.
     */
    private boolean heard(byte value) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (byte[] data : played) {
                if (data.length > 0 && data[0] == value) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void cloudAudioIsPlayedAndAudioKeepingShowsANotificationInTheBackground() throws Exception {
        ActivityController<TelriBexPlayerActivity> controller = startOnPlayerActivity();
        shadowOf(Looper.getMainLooper()).idle();

        MediaInfo audio = new MediaInfo();
        audio.codec = 61;
        audio.sampleRate = 48000;
        audio.channels = 2;
        Engine.inmediaInit(1, audio);
        // A 2-byte sample of subtype 3 goes first, then 256 bytes of subtype 0. Only the 0x5A data
        // is checked for playback.
        Engine.inmediaProcess(1, sample(3, (byte) 0x12, 2));
        Engine.inmediaProcess(1, sample(0, (byte) 0x5A, 256));
        assertTrue(heard((byte) 0x5A));

        // With keeping on, moving the activity to the background is expected to put the service in
        // the foreground with notification 5553. Returning to the activity removes the
        // notification and stops the foreground state.
        TelriBexClient.enableAudioKeeping(true);
        controller.pause().stop();
        assertEquals(5553, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service.notificationManager).getNotification(5553));
        controller.restart().resume();
        assertNull(shadowOf(service.notificationManager).getNotification(5553));
        assertTrue(shadowOf(service).isForegroundStopped());

        TelriBexClient.enableAudioKeeping(false);
        // played is emptied so earlier buffers cannot satisfy the check below. With keeping off,
        // backgrounding shows no notification, and a buffer starting with 0x10 is expected to be
        // written.
        played.clear();
        controller.pause().stop();
        assertNull(shadowOf(service.notificationManager).getNotification(5553));
        assertTrue(heard((byte) 0x10));
        // Destroying the activity is expected to end the session, reported through onTerminated.
        controller.destroy();
        settle();
        waitFor("onTerminated");
    }

    @Test
    public void aStoppedPlayerPlaysAgainWhenConfiguredAgain() throws Exception {
        // the end of a session (stop), then the audio format of the next one
        Bundle format = new Bundle();
        format.putInt("sampleRate", 48000);
        format.putInt("channels", 2);
        service.configure(format);
        service.stop();
        // Gives the stop half a second to take effect before the next session's format arrives.
        Thread.sleep(500);
        service.configure(format);
        service.handleEvent(sample(0, (byte) 0x33, 256));
        assertTrue(heard((byte) 0x33));
        service.release();
    }
}
