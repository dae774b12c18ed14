/*
 * Opens the player screen through start or joinCloudApp and checks how it behaves. With a
 * SurfaceView, a surface change must keep the session playing, and the foreground service must
 * post a notification that has a small icon. Room messages fed to the service must keep an admin
 * able to send keys even with control 0. A guest in the old slots format (status 2101) must lose
 * key input while its control is "false" and regain it when the control is "true". Key input is
 * checked by counting engine log lines, and after each test the log is stopped and AcsInputEx is
 * made controllable again.
 */
package com.telribex.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.MediaInfo;
import com.telribex.client.EngineLog;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

public class PlayerScreenAcsTest extends SdkTestBase {

    @After
    public void restore() {
        EngineLog.stop();
        AcsInputEx.setControllable(true);
    }

    /**
     * The same start data as the other tests; join picks joinCloudApp over start, and both lead to
     * the SDK's player activity being started.
     */
    private TelriBexPlayerActivity openScreen(String user, boolean join) throws Exception {
        JSONObject sdp = new JSONObject("{\"sdk\":{\"external\":{\"address\":\"127.0.0.1\",\"aport\":9000},"
                + "\"internal\":{}},\"token\":\"t0k\"}");
        Bundle bundle = TelriBexClient.createBundle(user, sdp);
        if (join) {
            // The join path is run with both storage permissions granted.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            TelriBexClient.joinCloudApp(null, bundle);
        } else {
            TelriBexClient.start(null, bundle);
        }
        waitFor("onStreamStarted");
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(TelriBexPlayerActivity.class, intent).setup().get();
    }

    /** A room message from the engine, as the cloud sends it. */
    private static void roomStatus(int code, String msg) {
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        args.code = code;
        args.msg = msg;
        PlayerService.InstanceHolder.INSTANCE.onStatus(0, 0, args);
        settle();
    }

    @Test
    public void surfaceViewScreenSurvivesASurfaceChangeAndItsServiceShowsAnIcon() throws Exception {
        // False means the player uses the SurfaceView, which is looked up just below.
        TelriBexClient.playerForceTextureView(false);
        TelriBexPlayerActivity activity = openScreen("user1", false);
        SurfaceView surface = activity.player.getView().findViewById(R.id.surfaceView);
        MediaInfo video = new MediaInfo();
        video.codec = 31;
        video.width = 1280;
        video.height = 720;
        // Reports a 1280 by 720 video to the service before the surface changes.
        PlayerService.InstanceHolder.INSTANCE.onInmediaInit(2, video);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // A registered callback shows the player is listening on the surface holder.
        assertTrue(holder.getCallbacks().size() > 0);
        // The change uses the same size as the reported video.
        holder.emitSurfaceChanged(1, 1280, 720);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(TelriBexClient.isPlaying());

        Intent service;
        // Started services are queued in order; others are skipped until the foreground service is
        // found, and a null means it was never started.
        do {
            service = shadowOf(app).getNextStartedService();
            assertNotNull(service);
        } while (!service.getComponent().getClassName().equals(AcsPlayerForegroundService.class.getName()));
        AcsPlayerForegroundService fg = Robolectric.buildService(AcsPlayerForegroundService.class, service)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(fg).getLastForegroundNotification();
        assertNotNull(notification);
        assertNotNull(notification.getSmallIcon());
    }

    @Test
    public void roomUpdateLeavesTheAdminInControl() throws Exception {
        // The user id is the string "7", while the room message gives uid as the number 7; the
        // admin check must still match this user.
        openScreen("7", false);
        EngineLog log = EngineLog.start();
        roomStatus(11, "{\"action\":\"roomUpdateInfo\",\"members\":[{\"uid\":7,\"admin\":true,\"token\":\"t0k\","
                + "\"permissions\":{\"control\":0}}]}");
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN);
        // Despite control 0, admin status keeps key input flowing, so key A is logged once as
        // action 0 (ACTION_DOWN).
        assertEquals(log.lines.toString(), 1, log.count("key action 0 code " + KeyEvent.KEYCODE_A));
    }

    @Test
    public void oldSlotsFormatTakesAndGivesAGuestsControl() throws Exception {
        openScreen("7", true);
        EngineLog log = EngineLog.start();
        // The admin sits in slot 0 and this user, a guest, in slot 1; the guest's control is given
        // as a string that is filled with "false" and then "true".
        String slots = "{\"code\":2101,\"data\":[{\"id\":0,\"uid\":1,\"admin\":true,\"version\":\"2.1.0\"},"
                + "{\"id\":1,\"uid\":7,\"admin\":false,\"control\":\"%s\"}]}";
        roomStatus(2101, String.format(slots, "false"));
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN);
        roomStatus(2101, String.format(slots, "true"));
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_B, KeyEvent.ACTION_DOWN);
        // A, sent while control was "false", must never be logged; B, sent after control became
        // "true", must be logged once.
        assertEquals(log.lines.toString(), 0, log.count("key action 0 code " + KeyEvent.KEYCODE_A));
        assertEquals(1, log.count("key action 0 code " + KeyEvent.KEYCODE_B));
    }
}
