/*
 * Checks the SDK's reaction to network changes by setting the active network on the shadow
 * ConnectivityManager and broadcasting CONNECTIVITY_ACTION, then reading toasts against the looper
 * clock. The first test expects the net_error toast between five and seven seconds after a loss.
 * When the network returns after the session has ended, it expects a restart_connect toast, a
 * finishing activity and a new stream. Once the activity is destroyed, a loss must show no toast.
 * The second test expects a quick loss-return-loss-return sequence to end with restart_connect.
 */
package com.telribex.client.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cylara.acsdk.android.R;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexPlayerActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ConnectivityReceiverTest extends SdkTestBase {

    private void network(Context context, NetworkInfo info) {
        // Both the application's and the activity's manager get the same state, whichever context
        // the code reads it from.
        for (Context c : new Context[]{app, context}) {
            shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the receivers queued by the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lostNetworkIsShownAfterSixSecondsAndItsReturnReconnectsAnEndedSession() throws Exception {
        ActivityController<TelriBexPlayerActivity> controller = startOnPlayerActivity();
        TelriBexPlayerActivity activity = controller.get();
        // Baseline count, since starting may already have shown toasts.
        int toasts = ShadowToast.shownToastCount();

        network(activity, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(toasts, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());

        TelriBexClient.stop();
        settle();
        waitFor("onTerminated");
        // Earlier calls, including the first session's, are dropped before the reconnect is
        // awaited.
        reporter.calls.clear();
        network(activity, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(app.getString(R.string.restart_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("onStreamStarted");

        controller.pause().stop().destroy();
        settle();
        waitFor("onTerminated");
        toasts = ShadowToast.shownToastCount();
        network(activity, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aNetworkBackWithinASecondOfTheLastStillStopsTheLossCountdown() throws Exception {
        ActivityController<TelriBexPlayerActivity> controller = startOnPlayerActivity();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // All four changes happen at the same looper time; after seven seconds the latest toast is
        // restart_connect, not net_error, so the second return stopped the loss countdown.
        network(controller.get(), null);
        network(controller.get(), wifi);
        network(controller.get(), null);
        network(controller.get(), wifi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(app.getString(R.string.restart_connect), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }
}
