/*
 * Starts a session with no app fragment and stops it, once with the base set-up's player type 0
 * and once with type 2. Each run expects onStreamStarted and onSuccess while playing, and
 * onUserExit and onTerminated after stop.
 */
package com.telribex.client;

import static org.junit.Assert.assertTrue;

import com.telribex.client.api.TelriBexClient;

import org.junit.Test;

public class SessionTest extends SdkTestBase {

    @Test
    public void startReachesStreamStartedInAcs() throws Exception {
        startThenStop();
    }

    @Test
    public void startReachesStreamStartedInHmtp() throws Exception {
        // Overrides the base set-up's setPlayerType(0); it must come before start.
        TelriBexClient.setPlayerType(2);
        startThenStop();
    }

    private void startThenStop() throws Exception {
        TelriBexClient.start(null, bundle(9000));
        waitFor("onStreamStarted");
        waitFor("onSuccess");
        assertTrue(TelriBexClient.isPlaying());
        TelriBexClient.stop();
        // Gives the player thread time to finish stopping before the exit callbacks are awaited.
        settle();
        waitFor("onUserExit");
        waitFor("onTerminated");
    }
}
