/*
 * Runs one runtime permission request for PermissionHelper. onCreate reads the permission array,
 * callback key, showTip flag and tip texts from the launching intent. onResume either reports a
 * grant at once or asks the system. onRequestPermissionsResult then reports the grant, shows a
 * help dialog, or reports the denial. The callback lives in PermissionHelper's shared map under
 * the key; every report takes it out with removeCallback, and onDestroy also removes it. So at
 * most one outcome reaches the caller, and none if the activity is destroyed first.
 */
package com.cylara.acsdk.widget;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import java.io.Serializable;
import java.util.List;

public final class PermissionActivity extends AppCompatActivity {
  private String key;
  /**
   * True when the next onResume should check and request. It is cleared just before the system
   * request, so the resume that follows the system dialog only re-arms it instead of requesting
   * again.
   */
  private boolean checkPending;
  /**
   * When true, a denial opens the help dialog; when false, it reports onDenied and finishes at
   * once.
   */
  private boolean showTip;

  private String[] permissions;
  private PermissionHelper.TipInfo tip;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // Without the permission extra there is nothing to request, so the activity closes without
    // reporting to any callback.
    if (intent == null || !intent.hasExtra("permission")) {
      finish();
    } else {
      checkPending = true;

      permissions = intent.getStringArrayExtra("permission");
      key = intent.getStringExtra("key");
      showTip = intent.getBooleanExtra("showTip", true);

      // A missing tip is replaced by built-in default title, message and button texts.
      Serializable object = intent.getSerializableExtra("tip");
      if (object != null) {
        tip = (PermissionHelper.TipInfo) object;
      } else {
        tip = new PermissionHelper.TipInfo("帮助", "当前应用缺少必要权限。\n \n 请点击 \"设置\"-\"权限\"-打开所需权限。",
            "取消", "设置");
      }

      Window window = getWindow();
      if (window != null) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attributes);
      }
    }
  }

  /**
   * Every call resets the resources to a default Configuration, so values such as font scale
   * ignore the device settings. A failure is printed and the resources are still returned.
   */
  @Override public Resources getResources() {
    Resources res = super.getResources();
    try {
      Configuration config = new Configuration();
      config.setToDefaults();
      res.updateConfiguration(config, res.getDisplayMetrics());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return res;
  }

  @Override protected void onResume() {
    super.onResume();

    if (checkPending) {
      // Also covers returning from the settings screen after the user granted there: report the
      // grant and close.
      if (PermissionHelper.hasPermissions(this, permissions)) {
        PermissionCallback callback = PermissionHelper.removeCallback(key);
        if (callback != null) {
          callback.onGranted(permissions);
        }
        finish();
      } else {
        checkPending = false;
        // Request code 0x0040 is the only one onRequestPermissionsResult checks for a grant.
        ActivityCompat.requestPermissions(this, permissions, 0x0040);
      }
    } else {
      checkPending = true;
    }
  }

  @Override protected void onDestroy() {
    // Drops any callback still pending, so a request abandoned by destroying the activity never
    // gets onGranted or onDenied.
    PermissionHelper.removeCallback(key);
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Any other request code skips the grant check and falls through to the dialog or denial
    // below.
    if (requestCode == 0x0040) {
      // An empty result array, as for an interrupted request, counts as denied.
      boolean granted = grantResults.length != 0;
      if (granted) {
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
          }
        }
      }

      // Uses the permissions parameter for the double check with PermissionChecker. The report
      // below passes the field, the array originally requested.
      granted = granted && PermissionHelper.hasPermissions(this, permissions);
      if (granted) {
        PermissionCallback callback = PermissionHelper.removeCallback(key);
        if (callback != null) {
          callback.onGranted(this.permissions);
        }
        finish();
        return;
      }
    }

    if (showTip) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Each null or empty tip text falls back to its default on its own.
      builder.setTitle(TextUtils.isEmpty(tip.title) ? "帮助" : tip.title)
          .setMessage(
              TextUtils.isEmpty(tip.content) ? "当前应用缺少必要权限。\n \n 请点击 \"设置\"-\"权限\"-打开所需权限。"
                  : tip.content);
      builder.setNegativeButton(TextUtils.isEmpty(tip.cancel) ? "取消" : tip.cancel,
          new CancelClickListener(this));

      // check if has setting entry
      PackageManager packageManager = getPackageManager();
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + getPackageName()));
      List<ResolveInfo> activities =
          packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

      // The Settings button is added only when some activity resolves the app-details intent;
      // otherwise the dialog offers only the cancel button.
      boolean hasSettingEntry = activities != null && activities.size() > 0;
      if (hasSettingEntry) {
        // Opening settings leaves this activity alive and checkPending true, so the next onResume
        // checks again and either reports the grant or requests once more.
        builder.setPositiveButton(TextUtils.isEmpty(tip.ensure) ? "设置" : tip.ensure,
            new SettingsClickListener(this));
      }

      // Not cancelable, so back or an outside tap cannot dismiss it; only a button ends it.
      AlertDialog dialog = builder.setCancelable(false).show();
      Window window = dialog.getWindow();
      if (window != null) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attributes);
      }
    } else {
      PermissionCallback callback = PermissionHelper.removeCallback(key);
      if (callback != null) {
        callback.onDenied(this.permissions);
      }
      finish();
    }
  }

  /**
   * Static so CancelClickListener can reach the private key and permissions; reports the original
   * array, not the one from the result callback.
   */
  static void denyAndFinish(PermissionActivity activity) {
    PermissionCallback callback = PermissionHelper.removeCallback(activity.key);
    if (callback != null) {
      callback.onDenied(activity.permissions);
    }
    activity.finish();
  }
}
