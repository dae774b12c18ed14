package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.AcsInput;
import com.ixdevia.client.playerextra.gamepad.GamepadMapper;
import com.telribex.client.api.TelriBexClient;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class InputTest extends AppFragmentTestBase {

    @Test
    public void keysDirectionAndTouchOnTheVideoReachTheEngine() throws Exception {
        View video = startOnTextureView();
        long mark = logMark();
        // The one-argument form sends a down (action 0) and then an up (action 1) for KEYCODE_A
        // (29). The two-argument form sends only the given action, so KEYCODE_B (30) gets no up
        // line.
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_A);
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_B, KeyEvent.ACTION_DOWN);
        TelriBexClient.setDirection(true);
        // Touch at half width and a quarter height, so it is logged as 0.500,0.250.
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
            // F1 is disabled, so neither send form reaches the engine, while the enabled F2 does;
            // the finally block re-enables F1 even when an assertion fails.
            TelriBexClient.enableKeyEvent(KeyEvent.KEYCODE_F1, false);
            assertFalse(TelriBexClient.isKeyEventEnable(KeyEvent.KEYCODE_F1));
            TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_F1);
            TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_F1, KeyEvent.ACTION_DOWN);
            TelriBexClient.enableKeyEvent(KeyEvent.KEYCODE_F2, true);
            assertTrue(TelriBexClient.isKeyEventEnable(KeyEvent.KEYCODE_F2));
            TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_F2);
            // Waits for F2's up line, which follows its down line.
            awaitLog(mark, "key action 1 code " + KeyEvent.KEYCODE_F2);
            // The newline after the code makes the match end at the code, so only a line for
            // exactly F1 counts.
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
        // The same move event is sent once with a joystick source and once with a touchscreen
        // source.
        for (int source : new int[]{InputDevice.SOURCE_JOYSTICK, InputDevice.SOURCE_TOUCHSCREEN}) {
            TelriBexClient.sendJoypadEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                    new MotionEvent.PointerProperties[]{p}, new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, source, 0));
        }
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_A);

        awaitLog(mark, "input packet type 4");
        // Counts occurrences by splitting with limit -1; exactly one type 7, 34-byte packet means
        // only the joystick event was sent.
        assertEquals(1, logSince(mark).split("input packet type 7, 34 bytes", -1).length - 1);
    }

    @Test
    public void touchesAreNormalisedByTheVideoSizeAndACancelEndsTheTouch() throws Exception {
        View video = startOnTextureView();
        long mark = logMark();
        // A quarter of the width and three quarters of the height normalise to 0.250,0.750. A
        // cancel at (width, 0) is logged as action 1 at 1.000,0.000, so it ends the touch like an
        // up.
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
        // Unbinding and rebinding the same player must run the view binding again and leave the
        // TextureView with a surface listener.
        fragment.bindPlayer(null);
        fragment.bindPlayer(player);
        awaitLog(mark, "[handleBindView] leave android.view.TextureView");
        assertNotNull(video.getSurfaceTextureListener());
    }

    @Test
    public void aReplayedTouchLandsWhereItWasMadeAndACancelEndsItsGesture() {
        // View size 200×100 with reversed axes. Normalising and then denormalising must return the
        // finger to (50, 80).
        AcsInput.setViewSize(200, 100);
        AcsInput.setReverseXY(true);
        AcsInput.TouchSample s = new AcsInput.TouchSample();
        s.fingerCount = 1;
        s.fingers[0].x = 50;
        s.fingers[0].y = 80;
        try {
            AcsInput.denormalizeTouch(AcsInput.normalizeTouch(s));
        } finally {
            AcsInput.setReverseXY(false);
        }
        assertEquals(50, s.fingers[0].x, 0.01);
        assertEquals(80, s.fingers[0].y, 0.01);

        // After the reset, down, cancel, down, up must each still give a MotionEvent, so the
        // cancel closes the first gesture and the second down is accepted.
        AcsInput.resetTimeCheckers();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            s.action = action;
            assertNotNull("action " + action, s.toMotionEvent());
        }
    }

    @Test
    public void aGamepadStickAtRestHoldsNoFingerAndAMoveBesideAPressStaysAMove() throws Exception {
        // Mapping file with two round areas of radius 50: key code 0 at (100,100) and key code 1
        // at (300,100).
        File file = new File(Environment.getExternalStorageDirectory(), "qcom/" + app.getPackageName() + "/mapping.pad.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"mapping\":[{\"mapId\":1,\"eventType\":0,\"keyCode\":0,\"x\":100,\"y\":100,\"radius\":50},"
                + "{\"mapId\":2,\"eventType\":0,\"keyCode\":1,\"x\":300,\"y\":100,\"radius\":50}]}").getBytes(StandardCharsets.UTF_8));
        List<Integer> actions = new ArrayList<>();
        // Records the action of every touch event the mapper emits.
        GamepadMapper mapper = new GamepadMapper(app, "pad", (event, w, h) -> actions.add(event.getAction()));
        // The loop below gives the mapping at most 5 s to load; a call with both sticks at rest
        // adds no action.
        long end = System.currentTimeMillis() + 5000;
        // both sticks at rest until the mapping is loaded
        while (!mapper.onMotionEvent(sticks(0, 0)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Moving the left stick presses the first finger (ACTION_DOWN). Moving the right stick as
        // well then adds a second finger, 1 << 8 | ACTION_POINTER_DOWN = 261, and the still-moving
        // left stick yields ACTION_MOVE rather than a new press.
        mapper.onMotionEvent(sticks(0.5f, 0));
        mapper.onMotionEvent(sticks(0.6f, 0.5f));
        assertEquals(List.of(MotionEvent.ACTION_DOWN, 1 << 8 | MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE), actions);
    }

    private static MotionEvent sticks(float leftX, float rightX) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        // The left stick is read from AXIS_X and the right stick from AXIS_Z.
        c.setAxisValue(MotionEvent.AXIS_X, leftX);
        c.setAxisValue(MotionEvent.AXIS_Z, rightX);
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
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
        // A single-pointer event at the given position; it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
