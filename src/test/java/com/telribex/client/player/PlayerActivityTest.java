/*
 * Starting with no app fragment makes the SDK ask for its own player screen. The test builds that
 * activity from the recorded intent and checks its video view and controls. It then presses exit
 * and confirms the dialog, expecting the activity to finish and the session to end with
 * onTerminated once the activity is destroyed.
 */
package com.telribex.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cylara.acsdk.android.R;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PlayerActivityTest extends SdkTestBase {

    @Test
    public void startWithoutFragmentOpensThePlayerScreenAndItsExitEndsTheSession() throws Exception {
        TelriBexClient.start(null, bundle(9000));
        waitFor("onStreamStarted");
        // Robolectric records activity starts instead of launching them, so the intent is taken
        // here and used to build the activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TelriBexPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TelriBexPlayerActivity> controller =
                Robolectric.buildActivity(TelriBexPlayerActivity.class, intent).setup();
        TelriBexPlayerActivity activity = controller.get();
        assertNotNull(activity.player.getView().findViewById(R.id.textureView));
        // Either the exit button or the default layout is accepted as shown.
        assertTrue(activity.findViewById(R.id.dm_btn_exit).isShown() || activity.findViewById(R.id.default_layout).isShown());
        // Waits until the activity's lifecycle has been reported to the app callback.
        waitFor("lifecycle[");

        activity.findViewById(R.id.dm_btn_exit).performClick();
        settle();
        View confirm = null;
        // the exit dialog's confirm button
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            confirm = d.findViewById(R.id.dialog_confirm);
        }
        assertNotNull(confirm);
        confirm.performClick();
        assertTrue(activity.isFinishing());
        // Robolectric does not destroy a finishing activity by itself, so the controller drives it
        // to destroy before onTerminated is awaited.
        controller.pause().stop().destroy();
        settle();
        waitFor("onTerminated");
    }
}
