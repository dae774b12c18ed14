/*
 * Tests a streaming session started into a PlayerFragment that the app hosts itself, and checks it
 * against the SDK opening its own player screen. It also covers reconnecting from the stored
 * bundle and how createBundle builds a launch bundle from JSON or from a map. hostPlayer builds an
 * activity that holds a bound fragment, and player looks that fragment up again by the shared
 * container id. openedPlayerScreen drains Robolectric's queue of started activities, so each later
 * call sees only screens started after the previous one. reconnectAndWait and stopAndWait pair
 * each SDK call with a wait on the reporter's callback.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.cylara.acsdk.widget.PlayerFragment;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class CustomSessionTest extends SdkTestBase {

    /**
     * View id of the container; hostPlayer adds the fragment under it and player finds it by the
     * same id, so both must use this constant.
     */
    private static final int CONTAINER = 0x7f0a7777;

    /** The app's part in customize mode: its own activity holds a PlayerFragment bound to the SDK. */
    static ActivityController<Activity> hostPlayer() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout container = new FrameLayout(host.get());
        container.setId(CONTAINER);
        host.get().setContentView(container);
        PlayerFragment fragment = new PlayerFragment();
        // commitNow attaches the fragment synchronously, so it already has its view when it is
        // handed to bindFragment.
        host.get().getFragmentManager().beginTransaction().add(CONTAINER, fragment).commitNow();
        TelriBexClient.bindFragment(fragment);
        // Runs any main-thread work posted by binding before the caller starts a session.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    static PlayerFragment player(ActivityController<Activity> host) {
        // Returns the fragment hostPlayer added to this host; findFragmentById gives null, and so
        // the cast gives null, if none is there.
        return (PlayerFragment) host.get().getFragmentManager().findFragmentById(CONTAINER);
    }

    /** The player screen the SDK opened last, or null. */
    private Intent openedPlayerScreen() {
        Intent last = null;
        // getNextStartedActivity removes one intent per call until the queue is empty, so the loop
        // keeps the last matching intent and skips other started activities.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (TelriBexPlayerActivity.class.getName().equals(i.getComponent().getClassName())) {
                last = i;
            }
        }
        return last;
    }

    private void reconnectAndWait() {
        // Drops recorded callbacks so an onStreamStarted from an earlier session is no longer
        // among them.
        reporter.calls.clear();
        assertTrue(TelriBexClient.reconnect());
        // Advances the main looper by 600 ms so delayed restart work runs before waiting on the
        // stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor("onStreamStarted");
    }

    private void stopAndWait() {
        TelriBexClient.stop();
        settle();
        waitFor("onTerminated");
    }

    @Test
    public void startWithTheAppsFragmentStreamsInIt() throws Exception {
        ActivityController<Activity> host = hostPlayer();
        // Only an external endpoint with a port is given, so createBundle has to pick it.
        JSONObject sdp = new JSONObject("{\"sdk\":{\"external\":{\"address\":\"127.0.0.1\",\"aport\":9000}},\"token\":\"t0k\"}");
        TelriBexClient.start(player(host), TelriBexClient.createBundle("user1", "dev1", sdp));
        waitFor("onStreamStarted");
        waitFor("onSuccess");
        assertTrue(TelriBexClient.isPlaying());
        settle();
        // A null result means the SDK started no TelriBexPlayerActivity; the video stays in the
        // app's fragment, which must be shown.
        assertNull("no player screen of the SDK's own", openedPlayerScreen());
        assertTrue(player(host).getView().isShown());
    }

    @Test
    public void reconnectRestartsWithTheStoredBundle() throws Exception {
        // A null fragment makes the SDK open its own player screen, whose intent extras carry the
        // bundle's values.
        TelriBexClient.start(null, bundle(9000));
        waitFor("onStreamStarted");
        stopAndWait();
        // Drains the screens started so far, so the next check sees only the one the reconnect
        // opens.
        openedPlayerScreen();

        reconnectAndWait();
        // The port 9000 of the bundle from start() comes back on reconnect's screen.
        assertEquals(9000, openedPlayerScreen().getIntExtra("aport", 0));
        stopAndWait();

        // After clearBundle, reconnect has nothing to restart: no onStreamStarted arrives and
        // nothing plays. Its return value is not checked here.
        TelriBexClient.clearBundle();
        reporter.calls.clear();
        TelriBexClient.reconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        assertNull(reporter.find("onStreamStarted"));
        assertFalse(TelriBexClient.isPlaying());

        // setBundle replaces the stored bundle, so the next reconnect opens a screen with port
        // 9002.
        TelriBexClient.setBundle(bundle(9002));
        reconnectAndWait();
        assertEquals(9002, openedPlayerScreen().getIntExtra("aport", 0));
    }

    @Test
    public void createBundleChoosesTheEndpointAndFillsDefaults() throws Exception {
        // Both endpoints are given and the external one has a port, so it is chosen along with its
        // atype. With no device id, no instanceId key is set, and token and pkgs are copied as
        // given.
        Bundle b = TelriBexClient.createBundle("u", new JSONObject("{\"sdk\":{\"external\":{\"address\":\"127.0.0.1\","
                + "\"aport\":7001,\"atype\":2},\"internal\":{\"address\":\"127.0.0.3\",\"aport\":7002}},"
                + "\"token\":\"tk\",\"pkgs\":\"games\"}"));
        assertEquals("127.0.0.1", b.getString("address"));
        assertEquals(7001, b.getInt("aport"));
        assertEquals(2, b.getInt("atype"));
        assertEquals("u", b.getString("userId"));
        assertFalse(b.containsKey("instanceId"));
        assertEquals("tk", b.getString("token"));
        assertEquals("games", b.getString("pkgs"));

        // Under "data" rather than "sdk", the external entry has no port, so the internal one is
        // taken. The device id becomes instanceId, a missing token is replaced by a numeric one
        // (parseInt throws otherwise) and pkgs defaults to "android".
        b = TelriBexClient.createBundle("u", "dev7", new JSONObject("{\"data\":{\"external\":{\"address\":\"127.0.0.1\"},"
                + "\"internal\":{\"address\":\"127.0.0.2\",\"aport\":7002}}}"));
        assertEquals("127.0.0.2", b.getString("address"));
        assertEquals(7002, b.getInt("aport"));
        assertEquals("dev7", b.getString("instanceId"));
        Integer.parseInt(b.getString("token"));
        assertEquals("android", b.getString("pkgs"));

        // An external address without a port and no internal entry leave the bundle with no
        // address key.
        b = TelriBexClient.createBundle("u", new JSONObject("{\"sdk\":{\"external\":{\"address\":\"127.0.0.1\"}}}"));
        assertFalse("no endpoint at all leaves the bundle without one", b.containsKey("address"));

        // In the map form, the first argument becomes userId and the map's entries are copied
        // unchanged.
        Map<String, String> expand = new HashMap<>();
        expand.put("address", "127.0.0.1");
        expand.put("s", "com.example.game");
        b = TelriBexClient.createBundle("tok", expand);
        assertEquals("tok", b.getString("userId"));
        assertEquals("com.example.game", b.getString("s"));
        assertEquals("127.0.0.1", b.getString("address"));
    }
}
