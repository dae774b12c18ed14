/*
 * Dialog callback that asks ExtendDispatcher to reboot the device and then exits the owning
 * activity with status 0.
 */
package com.telribex.client.player;

import android.support.v7.app.AlertDialog;

import com.cylara.acsdk.extend.ExtendDispatcher;

class RebootDialogListener implements PlayerDialog.DialogCallback {
    final TelriBexPlayerActivity activity;

    RebootDialogListener(TelriBexPlayerActivity activity){
        this.activity = activity;
    }

    @Override
    public void onAction(AlertDialog dialog) {
        ExtendDispatcher.rebootDevice();
        activity.exit(0);
    }
}
