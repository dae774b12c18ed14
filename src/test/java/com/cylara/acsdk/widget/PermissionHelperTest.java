/*
 * Exercises PermissionHelper.requestPermissions from the caller's side. An already granted
 * permission is reported to the callback at once. A missing one starts PermissionActivity, which
 * asks the system and reports granted or denied before finishing. With the tip flag set, a denial
 * first shows a dialog: its negative button reports the denial, and its positive button, offered
 * when the app-details settings page resolves, opens that page and reports once the activity
 * resumes. Every callback call is appended to one list, so each check compares the whole sequence
 * of reports.
 */
package com.cylara.acsdk.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.telribex.client.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelperTest extends SdkTestBase {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * Each entry is the outcome word followed by Arrays.toString of the permissions, e.g.
     * "granted[android.permission.CAMERA]", so results.toString() shows every report in order.
     */
    private final List<String> results = new ArrayList<>();
    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onGranted(String[] permissions) {
            results.add("granted" + Arrays.toString(permissions));
        }

        @Override
        public void onDenied(String[] permissions) {
            results.add("denied" + Arrays.toString(permissions));
        }
    };

    /**
     * Starts the request and builds PermissionActivity from the very intent the helper launched,
     * so the activity sees the helper's extras; setup() runs it through create, start and resume.
     */
    private ActivityController<PermissionActivity> ask(boolean showTip, PermissionHelper.TipInfo tip) {
        PermissionHelper.requestPermissions(app, callback, CAMERA, showTip, tip);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup();
    }

    @Test
    public void grantedPermissionsAreReportedWithoutOrAfterAsking() {
        // With no callback, no permission screen is started.
        PermissionHelper.requestPermissions(app, null, CAMERA, true, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(CAMERA);
        // Once the permission is granted, the callback hears about it directly and still no
        // activity is started.
        PermissionHelper.requestPermissions(app, callback, CAMERA, true, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("[granted[android.permission.CAMERA]]", results.toString());

        results.clear();
        // Denying the permission again forces the activity path.
        shadowOf(app).denyPermissions(CAMERA);
        PermissionActivity activity = ask(true, null).get();
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is reported until the system answers.
        assertTrue(results.isEmpty());
        // The grant is set before the answer arrives; the empty-array case below shows that the
        // reported permissions come from the request, not from the answer's arrays.
        shadowOf(app).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(0x40, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[granted[android.permission.CAMERA]]", results.toString());
        // After reporting, the activity closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsAreReportedAtOnceOrThroughTheTipDialog() {
        shadowOf(app).denyPermissions(CAMERA);
        // Without the tip, a denial is reported at once and names the requested permission, even
        // though the result arrays are empty.
        PermissionActivity quiet = ask(false, null).get();
        quiet.onRequestPermissionsResult(0x40, new String[0], new int[0]);
        assertEquals("[denied[android.permission.CAMERA]]", results.toString());
        assertTrue(quiet.isFinishing());

        results.clear();
        PermissionActivity tipped = ask(true, new PermissionHelper.TipInfo("Help", "Allow the camera", "No", "Settings")).get();
        tipped.onRequestPermissionsResult(0x40, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(tip).getTitle().toString());
        assertEquals("Allow the camera", shadowOf(tip).getMessage().toString());
        // No activity resolves the app-details settings intent yet, so the positive button is not
        // shown; the last case registers one.
        assertFalse(tip.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertTrue(results.isEmpty());
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog click posts its work to the main looper, so the looper is drained before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[denied[android.permission.CAMERA]]", results.toString());
        assertTrue(tipped.isFinishing());

        results.clear();
        // Registers a package-manager match for this app's details settings intent, which makes
        // the positive button available.
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.getPackageName()));
        ResolveInfo page = new ResolveInfo();
        page.activityInfo = new ActivityInfo();
        page.activityInfo.packageName = "com.android.settings";
        page.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, page);
        // The tip flag with a null TipInfo still leads to a dialog.
        ActivityController<PermissionActivity> controller = ask(true, null);
        // This early resume produces no report: the single entry checked at the end comes from the
        // later resume.
        controller.pause().resume();
        controller.get().onRequestPermissionsResult(0x40, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system settings page for this app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The activity stays open while the settings page is in front.
        assertFalse(controller.get().isFinishing());
        shadowOf(app).grantPermissions(CAMERA);
        // Coming back rechecks the permission, reports it granted and finishes the activity.
        controller.pause().resume();
        assertEquals("[granted[android.permission.CAMERA]]", results.toString());
        assertTrue(controller.get().isFinishing());
    }
}
