/*
 * Tests quality and playback controls on a session hosted in an app fragment. It checks the
 * surface versus texture view choice, setProfile limits seen through the stream width, stream-type
 * switching with its view visibility and cloud messages, and the background-audio notification. It
 * also checks mute and lag handling in the player type 2 session, reaching its private fields by
 * reflection, plus Opus codec headers, an empty profile report and decoder-flag caps on
 * setProfile. profileChanges drains the onProfileChanged calls recorded since its last call.
 * restoreLogLevel puts the log level back to 4 after each test.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;

import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.session.StreamQualityMonitor;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.BSLog;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexClientInternal;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class QualityTest extends SdkTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreLogLevel() {
        BSLog.setLevel(4);
    }

    private static int streamWidth() {
        // The tests read the width of getProfile(2) of the current player as the stream width;
        // below it is 640, 1280 or 1920.
        return IPlayer.player().getProfile(2).width;
    }

    private List<String> profileChanges() {
        // Runs posted callbacks first, then clears all recorded calls, so each check sees only the
        // changes since the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> changes = new ArrayList<>();
        for (String call : reporter.calls) {
            if (call.startsWith("onProfileChanged")) {
                changes.add(call);
            }
        }
        reporter.calls.clear();
        return changes;
    }

    private static int shown(PlayerFragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility();
    }

    @Test
    public void qualityAndPlaybackControlsActOnTheStream() throws Exception {
        // With the flag off the fragment shows its SurfaceView; with it on, its TextureView.
        TelriBexClient.playerForceTextureView(false);
        PlayerFragment onSurface = CustomSessionTest.player(CustomSessionTest.hostPlayer());
        assertEquals(View.VISIBLE, shown(onSurface, R.id.surfaceView));
        assertEquals(View.GONE, shown(onSurface, R.id.textureView));
        TelriBexClient.playerForceTextureView(true);
        ActivityController<Activity> host = CustomSessionTest.hostPlayer();
        PlayerFragment fragment = CustomSessionTest.player(host);
        assertEquals(View.VISIBLE, shown(fragment, R.id.textureView));
        assertEquals(View.GONE, shown(fragment, R.id.surfaceView));

        File logs = tmp.newFolder("logs");
        TelriBexClient.setLogFolder(logs.getPath() + "/");
        TelriBexClient.start(fragment, bundle(9000));
        waitFor("onSuccess");

        // Profile 1 is accepted and gives width 640; 4 is rejected and leaves the width unchanged.
        assertTrue(TelriBexClient.setProfile(1));
        assertEquals(640, streamWidth());
        assertFalse(TelriBexClient.setProfile(4));
        assertEquals(640, streamWidth());
        assertEquals(0, TelriBexClient.getPlayerOrientation());

        // restoreLogLevel sets this back to 4 after the test.
        BSLog.setLevel(3);
        String[] types = {"DATA", "VIDEO", "SMELL", "AUDIO", "BOTH"};
        // SMELL is not a valid type: the view keeps the VISIBLE it had from VIDEO, and nothing is
        // sent. DATA and AUDIO hide the video view.
        int[] visibility = {View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < types.length; i++) {
            TelriBexClient.switchStreamType(types[i]);
            assertEquals(types[i], visibility[i], fragment.getView().getVisibility());
        }
        TelriBexClient.startPkg("com.example.game");
        InitTest.awaitLog(logs, "extend {\"action\":\"_cp_startGame\"");
        // Counts messages by splitting with limit -1: the four valid types give four
        // switchStreamType messages.
        assertEquals("the cloud got each valid type once", 4,
                InitTest.readLog(logs).split("\"action\":\"switchStreamType\"", -1).length - 1);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // With audio keeping on, stopping the host posts notification 5553 with the
        // background-audio text, and resuming removes it. With it off, stopping posts none.
        TelriBexClient.enableAudioKeeping(true);
        host.pause().stop();
        Notification kept = shadowOf(notifications).getNotification(5553);
        assertEquals(app.getString(R.string.notification_audio_bg_text), shadowOf(kept).getContentText());
        host.start().resume();
        assertNull(shadowOf(notifications).getNotification(5553));
        TelriBexClient.enableAudioKeeping(false);
        host.pause().stop();
        assertNull(shadowOf(notifications).getNotification(5553));
    }

    @Test
    public void muteReachesTheHmtpEngine() throws Exception {
        File logs = tmp.newFolder("logs");
        TelriBexClient.setLogFolder(logs.getPath() + "/");
        TelriBexClient.setPlayerType(2);
        ActivityController<Activity> host = CustomSessionTest.hostPlayer();
        TelriBexClient.start(CustomSessionTest.player(host), bundle(9000));
        waitFor("onSuccess");
        TelriBexClient.mute(true);
        TelriBexClient.mute(false);
        // mute(true) and mute(false) must log track ids 2 and then 3, followed by the muted-state
        // lines in this order.
        InitTest.awaitLog(logs, "[setPlayTracks] trackIds 2", "[setPlayTracks] trackIds 3");
        InitTest.awaitLog(logs, "mPaused = false, mMuted = true", "setAudioMuteOrNot mMuted = true",
                "mPaused = false, mMuted = false", "setAudioMuteOrNot mMuted = false");
        // Switching to track set 1 must leave the session's audioMuted field false.
        IPlayer.player().setPlayTracks(1);
        assertEquals("audio-only playback keeps the audio", false, field(hmtpSession(), "audioMuted"));
    }

    /** The HMTP player's session object, whose fields no public call reads back. */
    private static Object hmtpSession() throws Exception {
        return field(IPlayer.player(), "player");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void aLaggingHmtpStreamDropsToTheLowestProfile() throws Exception {
        TelriBexClient.setPlayerType(2);
        TelriBexClient.start(CustomSessionTest.player(CustomSessionTest.hostPlayer()), bundle(9000));
        waitFor("onSuccess");
        StreamQualityMonitor monitor = (StreamQualityMonitor) field(hmtpSession(), "profileController");
        Method onSample = StreamQualityMonitor.class.getDeclaredMethod("onSample", StreamSample.class);
        onSample.setAccessible(true);
        StreamSample late = new StreamSample();
        late.data = ByteBuffer.allocate(1000);
        // Each sample carries 400 in ticks[4]. Two such samples, each after 6 s of idle time, must
        // bring the effective profile level down to 0.
        late.perf.ticks[4] = 400;
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            onSample.invoke(monitor, late);
        }
        assertEquals(0, monitor.getEffectiveProfileLevel());
    }

    @Test
    public void opusCodecHeadersHoldOnlyTheWrittenBytes() {
        // The returned buffers must hold only the written bytes: 19 for the first header at 48000
        // Hz with 2 channels, and 8 for the second.
        assertEquals(19, MediaInfo.createOpusCsd0(48000, 2).remaining());
        assertEquals(8, MediaInfo.createOpusCsd1().remaining());
    }

    @Test
    public void anEmptyProfileReportIsDropped() {
        // Posts message 1206 with an empty string to the internal handler; after idling, no
        // onProfileReceived must be reported.
        TelriBexClientInternal.getHandler().obtainMessage(1206, "").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reporter.find("onProfileReceived"));
    }

    @Test
    public void setProfileIsCappedByTheDecoderRating() {
        // Without a decoder flag, profile 3 gives 1920, and -1 is rejected with no change
        // reported.
        assertTrue(TelriBexClient.setProfile(3));
        assertEquals(1920, streamWidth());
        assertFalse(TelriBexClient.setProfile(-1));
        assertTrue(profileChanges().isEmpty());

        // Flag 2 caps profile 3 at 1280 and reports [2, true]. Profile 1 gives 640 with no report.
        // Profile 0 gives 1280 and reports [0, false].
        ProfileConfig.putDetectDecoderFlag(2);
        assertTrue(TelriBexClient.setProfile(3));
        assertEquals(1280, streamWidth());
        assertEquals("[onProfileChanged[2, true]]", profileChanges().toString());
        assertTrue(TelriBexClient.setProfile(1));
        assertEquals(640, streamWidth());
        assertTrue(profileChanges().isEmpty());
        assertTrue(TelriBexClient.setProfile(0));
        assertEquals(1280, streamWidth());
        assertEquals("[onProfileChanged[0, false]]", profileChanges().toString());

        // Flag 4 caps profile 3 at 640 and reports [1, true].
        ProfileConfig.putDetectDecoderFlag(4);
        assertTrue(TelriBexClient.setProfile(3));
        assertEquals(640, streamWidth());
        assertEquals("[onProfileChanged[1, true]]", profileChanges().toString());

        ProfileConfig.putDetectDecoderFlag(3);
        assertTrue(TelriBexClient.setProfile(3));
        assertEquals(1280, streamWidth());
        // Under flag 3, profile 3 gives 1280, until a stored "<instanceId>_profile_type" pref of 1
        // caps it at 640.
        SystemHelper.putPrefValue(ProfileConfig.getInstanceId() + "_profile_type", 1);
        assertTrue(TelriBexClient.setProfile(3));
        assertEquals(640, streamWidth());
    }
}
