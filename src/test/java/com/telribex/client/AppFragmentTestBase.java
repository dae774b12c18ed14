package com.telribex.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.widget.PlayerFragment;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.PlayerService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * For tests of an app that shows the stream in its own PlayerFragment (customize mode): its start,
 * engine events that the stand-in cloud does not originate, and the SDK log, in which the stand-in
 * engine records what reached it.
 */
public abstract class AppFragmentTestBase extends SdkTestBase {

    /**
     * Relative to the working directory. The SDK appends to this file, and the marks below are
     * byte offsets into it.
     */
    private static final File LOG = new File("target/sdk-logs/app_log_d.txt");

    private ActivityController<Activity> host;
    protected PlayerFragment fragment;

    /** The app's part: its activity hosts a PlayerFragment, binds it and starts with it. */
    protected void startInAppFragment(int playerType, Bundle bundle) {
        // Set before the start so this session uses the given player type.
        TelriBexClient.setPlayerType(playerType);
        host = Robolectric.buildActivity(Activity.class).setup();
        fragment = new PlayerFragment();
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TelriBexClient.bindFragment(fragment);
        TelriBexClient.start(fragment, bundle);
        waitFor("onStreamStarted");
        // Returns only after both the stream start and onSuccess, so tests begin with a running
        // session.
        waitFor("onSuccess");
    }

    protected Activity appActivity() {
        return host.get();
    }

    @After
    public void closeAppScreen() {
        // Null when the test never called startInAppFragment.
        if (host != null) {
            // Tearing down the host detaches the fragment. settle lets the callbacks that follow
            // run before the next test.
            host.pause().stop().destroy();
            settle();
        }
    }

    /** An event of the engine, delivered the way the native player reports it. */
    protected static void engineEvent(int code, String msg) {
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        args.code = code;
        args.msg = msg;
        PlayerService.getInstance().onStatus(0, 0, args);
    }

    /** Runs the main looper until a recorded call starts with the prefix and holds the text. */
    protected String waitForCall(String prefix, String text) {
        // The do-while checks at least once, even when the 10 s deadline has already passed.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : reporter.calls) {
                if (call.startsWith(prefix) && call.contains(text)) {
                    return call;
                }
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
        // fail throws. The return only satisfies the compiler.
        fail("no " + prefix + " with " + text + " in " + reporter.calls);
        return null;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void awaitOnMain(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
        fail("timed out waiting for " + what);
    }

    /**
     * The current byte length. Only text written after it counts for logSince and awaitLog.
     */
    protected static long logMark() {
        return LOG.length();
    }

    /** The SDK log written since the mark. */
    protected static String logSince(long mark) {
        try (RandomAccessFile f = new RandomAccessFile(LOG, "r")) {
            // If the file is shorter than the mark, nothing is read instead of a negative array
            // size.
            byte[] b = new byte[(int) Math.max(0, f.length() - mark)];
            f.seek(mark);
            f.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable log reads as empty, so awaitLog keeps polling until its
            // deadline.
            return "";
        }
    }

    /** Waits (5 s at most) for a log line after the mark that holds the text, and returns it. */
    protected static String awaitLog(long mark, String text) {
        long end = System.currentTimeMillis() + 5000;
        do {
            // Each pass rereads everything since the mark, so a line that was written partly on
            // one pass is matched on a later one.
            for (String line : logSince(mark).split("\n")) {
                if (line.contains(text)) {
                    return line;
                }
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        fail("no log line with " + text + " in:\n" + logSince(mark));
        return null;
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
