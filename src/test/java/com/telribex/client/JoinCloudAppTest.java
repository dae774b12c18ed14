/*
 * Tests that joinCloudApp depends on storage permissions. When both are granted,
 * onPermissionGranted is reported and the SDK's player screen opens with method "join" and
 * clientId "slave". When none is granted, a PermissionActivity asks for both. Denying them and
 * pressing the dialog's negative button reports onPermissionDenied, shows a toast, finishes the
 * activity and starts no stream. roomBundle builds the join bundle through the map form of
 * createBundle.
 */
package com.telribex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cylara.acsdk.android.R;
import com.cylara.acsdk.widget.PermissionActivity;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class JoinCloudAppTest extends SdkTestBase {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Room keys s, t and a are copied into the bundle, with "tok" as userId.
     */
    private static Bundle roomBundle() {
        Map<String, String> room = new HashMap<>();
        room.put("address", "127.0.0.1");
        room.put("s", "com.example.game");
        room.put("t", "room-1");
        room.put("a", "acc-1");
        return TelriBexClient.createBundle("tok", room);
    }

    @Test
    public void grantedStoragePermissionJoinsTheRoom() throws Exception {
        // Both permissions are granted beforehand, so no request screen comes first.
        shadowOf(app).grantPermissions(STORAGE);
        TelriBexClient.joinCloudApp(null, roomBundle());
        assertTrue(waitFor("onPermissionGranted").contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        waitFor("onStreamStarted");
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(TelriBexPlayerActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("join", screen.getStringExtra("method"));
        assertEquals("slave", screen.getStringExtra("clientId"));
    }

    @Test
    public void deniedStoragePermissionIsReportedAndToasted() throws Exception {
        TelriBexClient.joinCloudApp(null, roomBundle());
        // Without grants, the first activity started is the permission request.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Delivers a denial of both permissions to the activity.
        activity.onRequestPermissionsResult(0x0040, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Pressing the negative button of the dialog shown after the denial leads to the denial
        // report, the toast and the finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertTrue(waitFor("onPermissionDenied").contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertEquals(app.getString(R.string.reject_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        settle();
        // After settling, no stream has started.
        assertNull(reporter.find("onStreamStarted"));
    }
}
