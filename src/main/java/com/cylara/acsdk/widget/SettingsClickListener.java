/*
 * Dialog button handler that opens the system app-details screen for this app's own package.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class SettingsClickListener implements DialogInterface.OnClickListener {
  final PermissionActivity activity;

  SettingsClickListener(PermissionActivity act) {
    this.activity = act;
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    Context context = activity;
    try {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + context.getPackageName()));
      // The activity stays open; a launch failure is printed and ignored. Coming back from
      // settings runs onResume, which checks the permissions again.
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
