package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.android.R;
import com.telribex.client.api.TelriBexClient;

import org.junit.Test;

public class InputTest extends AppFragmentTestBase {

    @Test
    public void keysDirectionAndTouchOnTheVideoReachTheEngine() throws Exception {
        View video = startOnTextureView();
        long mark = logMark();
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_A);
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_B, KeyEvent.ACTION_DOWN);
        TelriBexClient.setDirection(true);
        touch(video, MotionEvent.ACTION_DOWN, video.getWidth() / 2f, video.getHeight() / 4f);

        awaitLog(mark, "key action 0 code 29");
        awaitLog(mark, "key action 1 code 29");
        awaitLog(mark, "key action 0 code 30");
        awaitLog(mark, "sensor type 1 values 3");
        awaitLog(mark, "touch action 0 fingers 1 at 0.500,0.250");
        assertFalse(logSince(mark).contains("key action 1 code 30"));
    }

    @Test
    public void aDisabledKeyIsNotSent() throws Exception {
        startInAppFragment(0, bundle(9000));
        long mark = logMark();
        try {
            TelriBexClient.enableKeyEvent(KeyEvent.KEYCODE_F1, false);
            assertFalse(TelriBexClient.isKeyEventEnable(KeyEvent.KEYCODE_F1));
            TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_F1);
            TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_F1, KeyEvent.ACTION_DOWN);
            TelriBexClient.enableKeyEvent(KeyEvent.KEYCODE_F2, true);
            assertTrue(TelriBexClient.isKeyEventEnable(KeyEvent.KEYCODE_F2));
            TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_F2);
            awaitLog(mark, "key action 1 code " + KeyEvent.KEYCODE_F2);
            assertFalse(logSince(mark).contains("code " + KeyEvent.KEYCODE_F1 + "\n"));
        } finally {
            TelriBexClient.enableKeyEvent(KeyEvent.KEYCODE_F1, true);
        }
    }

    @Test
    public void onlyJoystickMovesGoToTheCloud() throws Exception {
        startInAppFragment(2, bundle(9000));
        long mark = logMark();
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        for (int source : new int[]{InputDevice.SOURCE_JOYSTICK, InputDevice.SOURCE_TOUCHSCREEN}) {
            TelriBexClient.sendJoypadEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                    new MotionEvent.PointerProperties[]{p}, new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, source, 0));
        }
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_A);

        awaitLog(mark, "input packet type 4");
        assertEquals(1, logSince(mark).split("input packet type 7, 34 bytes", -1).length - 1);
    }

    @Test
    public void touchesAreNormalisedByTheVideoSizeAndACancelEndsTheTouch() throws Exception {
        View video = startOnTextureView();
        long mark = logMark();
        touch(video, MotionEvent.ACTION_DOWN, video.getWidth() / 4f, video.getHeight() * 0.75f);
        touch(video, MotionEvent.ACTION_CANCEL, video.getWidth(), 0);
        awaitLog(mark, "touch action 0 fingers 1 at 0.250,0.750");
        awaitLog(mark, "touch action 1 fingers 1 at 1.000,0.000");
    }

    @Test
    public void aVideoViewBoundAgainGetsItsSurfaceEventsAgain() throws Exception {
        TextureView video = startOnTextureView();
        Object player = fragment.getPlayer();
        long mark = logMark();
        fragment.bindPlayer(null);
        fragment.bindPlayer(player);
        awaitLog(mark, "[handleBindView] leave android.view.TextureView");
        assertNotNull(video.getSurfaceTextureListener());
    }

    /**
     * Starts on a TextureView once the engine thread has bound it and its layout is done, and gives
     * the size-change callback that a device's TextureView gives after each layout (Robolectric's
     * has no surface and gives none), so that touches map against the size the view has.
     */
    private TextureView startOnTextureView() throws Exception {
        TelriBexClient.playerForceTextureView(true);
        long start = logMark();
        startInAppFragment(0, bundle(9000));
        awaitLog(start, "[handleBindView] leave");
        shadowOf(Looper.getMainLooper()).idle();
        TextureView video = fragment.getView().findViewById(R.id.textureView);
        video.getSurfaceTextureListener().onSurfaceTextureSizeChanged(null, video.getWidth(), video.getHeight());
        return video;
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
