/*
 * Runs the SDK's PlayerFragment inside a plain app activity and checks what it shows and sends. It
 * covers which video view is visible, the debug panel toggle, the virtual Home and Back keys, the
 * profile spinner, the reboot confirmation, the terminate dialog after an engine error, and a
 * watermark edge case. Engine.recordLog captures what reached the engine so Engine.logged can
 * assert on it. The @After method stops that capture and resets the profile group the spinner can
 * change.
 */
package com.cylara.acsdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.cylara.acsdk.adapter.Engine;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's own PlayerFragment (customize mode): the app hosts it, binds it and starts with it. */
public class PlayerFragmentTest extends SdkTestBase {

    @After
    public void restoreProfile() {
        Engine.stopLog();
        IPlayer.player().setProfileGroup(0);
    }

    /**
     * Capture starts before the fragment is bound, so lines logged during start are kept.
     * commitNow attaches the fragment and its views before bindFragment and start. No activity may
     * be launched, because the stream plays in this fragment.
     */
    private PlayerFragment startWithOwnFragment() throws Exception {
        Engine.recordLog();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerFragment fragment = new PlayerFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TelriBexClient.bindFragment(fragment);
        TelriBexClient.start(fragment, bundle(9000));
        waitFor("onStreamStarted");
        assertNull(shadowOf(app).getNextStartedActivity());
        return fragment;
    }

    /**
     * Drains the main looper after the click, so handlers the click posts have run before any
     * assertion.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownFragmentShowsTheStreamAndItsControlsReachTheCloudPhone() throws Exception {
        // Forcing the texture view makes it the visible one and leaves the surface view GONE.
        TelriBexClient.playerForceTextureView(true);
        PlayerFragment fragment = startWithOwnFragment();
        View root = fragment.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.textureView).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.surfaceView).getVisibility());

        View panel = root.findViewById(R.id.layout_debug_panel);
        // The first call shows the panel; the second hides it again as GONE.
        fragment.triggerDebugPanel();
        assertTrue(panel.isShown());
        fragment.triggerDebugPanel();
        assertEquals(View.GONE, panel.getVisibility());

        // Shows the virtual key layout so its buttons can be clicked.
        fragment.triggerVirkeyLayout();
        click(root.findViewById(R.id.btnHome));
        click(root.findViewById(R.id.btnBack));
        // Action 1 and codes 3 and 4 match Android's KeyEvent ACTION_UP, KEYCODE_HOME and
        // KEYCODE_BACK.
        assertTrue(Engine.logged("key action 1 code 3"));
        assertTrue(Engine.logged("key action 1 code 4"));

        // Profile 2's width is read first, so the spinner change can be seen to alter it.
        int width = IPlayer.player().getProfile(2).width;
        ((Spinner) root.findViewById(R.id.spinnerProfiles)).setSelection(1);
        // The spinner reports its selection through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(width, IPlayer.player().getProfile(2).width);

        click(root.findViewById(R.id.btnReboot));
        AlertDialog reboot = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.reboot_or_not), shadowOf(reboot).getMessage().toString());
        click(reboot.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming sends the reboot action, after which the session ends with onTerminated.
        assertTrue(Engine.logged("extend {\"action\":\"reboot\""));
        settle();
        waitFor("onTerminated");
    }

    @Test
    public void surfaceFeatureShowsTheSurfaceAndAnEngineErrorShowsTheTerminateDialog() throws Exception {
        // With texture forcing off and these initialize flags, the surface view is the visible
        // one.
        TelriBexClient.playerForceTextureView(false);
        PlayerFragment.initialize(false, true, false, false, true);
        PlayerFragment fragment = startWithOwnFragment();
        View root = fragment.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.surfaceView).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.textureView).getVisibility());

        // An engine status carrying a message brings up a dialog showing that message; confirming
        // it leads to onFailure and then onTerminated.
        Engine.status(6, "cloud phone lost");
        settle();
        AlertDialog terminate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terminate.isShowing());
        assertEquals("cloud phone lost", shadowOf(terminate).getMessage().toString());
        click(terminate.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("onFailure");
        waitFor("onTerminated");
    }

    @Test
    public void watermarkWhoseFirstTextHasNoWidthIsDrawnAndReturns() {
        // The only text is empty, so it measures zero width; the test passes as long as draw
        // returns.
        WatermarkDrawable mark = new WatermarkDrawable(app, Collections.singletonList(""), -20, 13, null);
        mark.setBounds(0, 0, 400, 400);
        mark.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }
}
