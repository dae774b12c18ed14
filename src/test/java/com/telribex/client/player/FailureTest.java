/*
 * Feeds engine errors into PlayerService and checks the one app callback each error becomes,
 * including onUserExit and onKicked. It also checks that a second error in the same session is not
 * reported. A busy error must restart the session through RetryHelper while the retry budget
 * lasts, and once the budget is spent it must reach the app as onFailure. Each error goes through
 * failWith, which first resets the session with applyInnerConfig. The test's "one failure per
 * session" check shows that a session reports only one failure.
 */
package com.telribex.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.cylara.acsdk.android.R;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;
import com.zallevan.client.player.RetryHelper;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FailureTest extends SdkTestBase {

    /**
     * The client-side code for a busy service, as the app sees it and as RetryHelper is asked
     * about it.
     */
    private static final int SERVICE_BUSY = 5021107;

    /** The engine reports an error in a fresh session; returns the failure the app is told of. */
    private String failWith(int code, String msg) {
        // Starts a fresh session's state, so this error can be reported even though earlier calls
        // already reported one.
        TelriBexClientInternal.applyInnerConfig(new Bundle(), "telribex-phone");
        // Clears older calls, so only this error's callback is counted.
        reporter.calls.clear();
        PlayerService.getInstance().onError(code, msg);
        List<String> failures = failures();
        // Exactly one failure-type callback must result.
        assertEquals(failures.toString(), 1, failures.size());
        return failures.get(0);
    }

    private List<String> failures() {
        // The callbacks are posted to the main looper, so it is run before the calls are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> failures = new ArrayList<>();
        for (String call : reporter.calls) {
            // Keeps calls named onFailure, onUserExit or onKicked followed by '['. For example,
            // "onFailure[100001, a]" is kept and "onSuccess[]" is not.
            if (call.matches("(onFailure|onUserExit|onKicked)\\[.*")) {
                failures.add(call);
            }
        }
        return failures;
    }

    /** Lets the fake clock run, so that the player thread's delayed work comes due, until the call arrives. */
    private void advanceUntil(String prefix) throws InterruptedException {
        // At most 100 rounds of 100 ms of fake time plus 20 ms of real sleep, about 10 s of
        // Android time. If the call is still missing, waitFor then fails and lists every call
        // seen.
        for (int i = 0; i < 100 && reporter.find(prefix) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        waitFor(prefix);
    }

    @Test
    public void engineErrorsReachTheAppAsClientCodes() {
        // Several engine codes share one client code: -999 and -993 both give 110000. Code 17
        // becomes onUserExit and 1013 becomes onKicked with the message.
        assertEquals("onFailure[100001, a]", failWith(-1000, "a"));
        assertEquals("onFailure[110000, a]", failWith(-999, "a"));
        assertEquals("onFailure[110000, a]", failWith(-993, "a"));
        assertEquals("onFailure[110004, a]", failWith(-995, "a"));
        assertEquals("onFailure[110003, a]", failWith(2, "a"));
        assertEquals("onUserExit[]", failWith(17, "a"));
        assertEquals("onFailure[100003, a]", failWith(1001, "a"));
        assertEquals("onFailure[100004, a]", failWith(1003, "a"));
        assertEquals("onFailure[100005, a]", failWith(1004, "a"));
        assertEquals("onFailure[100002, a]", failWith(1006, "a"));
        assertEquals("onFailure[110006, a]", failWith(1008, "a"));
        assertEquals("onFailure[110005, a]", failWith(1009, "a"));
        assertEquals("onFailure[100009, a]", failWith(1011, "a"));
        assertEquals("onKicked[a]", failWith(1013, "a"));
        assertEquals("onFailure[100010, a]", failWith(10001, "a"));
        // An empty engine message is replaced by the stop_streaming string.
        assertEquals("onFailure[100010, " + app.getString(R.string.stop_streaming) + "]", failWith(10001, ""));
        // An engine code with no mapping of its own reaches the app unchanged.
        assertEquals("onFailure[4242, a]", failWith(4242, "a"));

        // No reset before this error, so it falls in the same session as the 4242 one, and the
        // call list must still hold just that one failure.
        PlayerService.getInstance().onError(1001, "again");
        assertEquals("one failure per session", 1, failures().size());
    }

    @Test
    public void serviceBusyRestartsTheSessionWithinTheRetryBudget() throws Exception {
        TelriBexClient.start(null, bundle(9000));
        waitFor("onSuccess");
        RetryHelper retry = RetryHelper.getInstance();
        // The busy code can be retried, while 100001 cannot.
        assertTrue(retry.canRetry(SERVICE_BUSY));
        assertFalse(retry.canRetry(100001));

        reporter.calls.clear();
        // Engine error 1014 is expected to start a retry rather than reach the app as a failure.
        PlayerService.getInstance().onError(1014, "busy");
        settle();
        assertTrue(retry.isRetrying());
        advanceUntil("onStreamStarted");
        waitFor("onSuccess");
        assertTrue(failures().isEmpty());
        // Once the stream has started again, the retry is no longer pending.
        assertFalse(retry.isRetrying());

        TelriBexClient.stop();
        settle();
        waitFor("onTerminated");
        TelriBexClientInternal.applyInnerConfig(new Bundle(), "telribex-phone");
        // Six counted retries are allowed. While a retry is pending, a second retry() still
        // returns true without using up the budget, and setRetryState(false) ends it so the next
        // one counts.
        for (int i = 0; i < 6; i++) {
            assertTrue(retry.canRetry(SERVICE_BUSY));
            assertTrue(retry.retry());
            assertTrue("a pending retry is not counted again", retry.retry());
            retry.setRetryState(false);
        }
        assertFalse(retry.canRetry(SERVICE_BUSY));
        reporter.calls.clear();
        // With the budget spent, the busy failure reaches the app. canRetry being true afterwards
        // shows the budget is available again once the failure has been reported.
        TelriBexClientInternal.postFailure(SERVICE_BUSY, app.getString(R.string.service_busy));
        waitFor("onFailure[5021107, " + app.getString(R.string.service_busy) + "]");
        assertTrue(retry.canRetry(SERVICE_BUSY));
        // the last retry asked for still restarts the session; let it run before the test ends
        advanceUntil("onStreamStarted");
    }
}
