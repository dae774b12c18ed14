package com.telribex.client;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.utils.AppContextHolder;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexPlayerActivity;
import com.telribex.example.CallbackReporter;

import org.json.JSONObject;

import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up: the app's part (init with a recording callback) before each test, and the end of
 * any session after it. The SDK's singletons live as long as the sandbox, so the holder is pointed
 * at each test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected Application app;
    protected CallbackReporter reporter;

    @Before
    public void setUpClient() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        reporter = new CallbackReporter(false);
        // The reporter records each callback as a string; waitFor and the tests read calls back
        // from it.
        TelriBexClient.init(app, reporter.callback, true);
        TelriBexClient.setLogFolder("target/sdk-logs/");
        TelriBexClient.setAppCallback(reporter.appCallback);
        TelriBexClient.setPlayerType(0);
        // The system's part: binding the audio service hands over its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioTrackPlayerService.class),
                Robolectric.setupService(AudioTrackPlayerService.class).onBind(null));
    }

    @After
    public void tearDownClient() {
        // Stop only while a session plays; tests that never started one, or stopped it already,
        // skip this.
        if (TelriBexClient.isPlaying()) {
            TelriBexClient.stop();
        }
        // An ended session's last reports land here, not in the next test.
        settle();
        // Unregistered only after settle, so late reports from the ended session still reach this
        // test's reporter.
        TelriBexClient.setUnPlayerCallback(reporter.callback);
        TelriBexClient.setUnAppCallback(reporter.appCallback);
    }

    protected static Bundle bundle(int port) throws Exception {
        // Loopback address with port 9000; the user and token are fixed test values.
        JSONObject sdp = new JSONObject("{\"sdk\":{\"external\":{\"address\":\"127.0.0.1\",\"aport\":" + port
                + "},\"internal\":{}},\"token\":\"t0k\"}");
        return TelriBexClient.createBundle("user1", sdp);
    }

    /**
     * Starts without a fragment of the app's, waits for the stream, and opens the SDK's player
     * screen that start asked for.
     */
    protected ActivityController<TelriBexPlayerActivity> startOnPlayerActivity() throws Exception {
        TelriBexClient.start(null, bundle(9000));
        waitFor("onStreamStarted");
        // The intent that start fired for the player screen; setup() takes it through create,
        // start and resume.
        return Robolectric.buildActivity(TelriBexPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Lets the player thread and the stand-in engine work for a while, then runs the main looper
     * with Android's clock moved on by that time.
     */
    protected static void settle() {
        try {
            // A real sleep, since the player thread runs on wall time; the looper is then moved on
            // by the same 400 ms.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Runs the main looper until a call starting with the prefix arrives (10 s at most). */
    protected String waitFor(String prefix) {
        // Wall-time deadline: 10 000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        String call;
        while ((call = reporter.find(prefix)) == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Android's clock runs with real time, so delayed work on the SDK's threads comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // On timeout the message lists every call recorded so far.
        assertNotNull("no " + prefix + " in " + reporter.calls, call);
        return call;
    }
}
