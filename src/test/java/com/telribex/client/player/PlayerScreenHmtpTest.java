/*
 * Checks how a two-pointer move on the player's video view reaches the engine log. The session is
 * started and the player activity is built from the intent that start launched. One ACTION_MOVE
 * carrying a batched earlier sample is then dispatched. The test passes only if the log holds
 * exactly one single-finger line for pointer id 0, one for id 1, and one two-finger line for ids 0
 * and 1.
 */
package com.telribex.client.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.android.R;
import com.telribex.client.EngineLog;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PlayerScreenHmtpTest extends SdkTestBase {

    /**
     * Runs even when an assertion fails, so logging begun by EngineLog.start never carries into
     * the next test.
     */
    @After
    public void restore() {
        EngineLog.stop();
    }

    private static MotionEvent.PointerCoords[] at(float x0, float y0, float x1, float y1) {
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
        a.x = x0;
        a.y = y0;
        MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
        b.x = x1;
        b.y = y1;
        return new MotionEvent.PointerCoords[]{a, b};
    }

    @Test
    public void twoFingerMoveSendsEachFingersHistoryToTheCloud() throws Exception {
        TelriBexClient.setPlayerType(2);
        TelriBexClient.start(null, bundle(9000));
        waitFor("onStreamStarted");
        Intent intent = shadowOf(app).getNextStartedActivity();
        TelriBexPlayerActivity activity = Robolectric.buildActivity(TelriBexPlayerActivity.class, intent).setup().get();
        View video = activity.player.getView().findViewById(R.id.surfaceView);
        if (video.getVisibility() != View.VISIBLE) {
            video = activity.player.getView().findViewById(R.id.textureView);
        }
        settle();

        MotionEvent.PointerProperties p0 = new MotionEvent.PointerProperties();
        p0.id = 0;
        MotionEvent.PointerProperties p1 = new MotionEvent.PointerProperties();
        p1.id = 1;
        long now = SystemClock.uptimeMillis();
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2,
                new MotionEvent.PointerProperties[]{p0, p1}, at(10, 20, 300, 400), 0, 0, 1f, 1f, 0, 0, 0, 0);
        // addBatch moves the first sample into history: the event now carries (10,20) and
        // (300,400) as its one historical sample, and (12,22) and (302,402), 8 ms later, as
        // current.
        move.addBatch(now + 8, at(12, 22, 302, 402), 0);

        // Started only now, so lines written while the session was starting are not counted.
        EngineLog log = EngineLog.start();
        video.dispatchTouchEvent(move);
        assertEquals(log.lines.toString(), 1, log.count("touch action 2 fingers 1 ids 0"));
        assertEquals(1, log.count("touch action 2 fingers 1 ids 1"));
        assertEquals(1, log.count("touch action 2 fingers 2 ids 0,1"));
    }
}
