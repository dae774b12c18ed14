/*
 * Dialog button handler that reports the pending permission request as denied and closes its
 * PermissionActivity.
 */
package com.cylara.acsdk.widget;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
  final PermissionActivity activity;

  CancelClickListener(PermissionActivity act) {
    this.activity = act;
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    PermissionActivity.denyAndFinish(activity);
  }
}
