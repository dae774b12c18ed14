/*
 * Dialog callback that finishes the owning activity when the dialog action fires; the dialog
 * passed in is ignored.
 */
package com.telribex.client.player;

import android.support.v7.app.AlertDialog;

class FinishActivityListener implements PlayerDialog.DialogCallback {
    final TelriBexPlayerActivity activity;

    FinishActivityListener(TelriBexPlayerActivity activity){
        this.activity = activity;
    }

    @Override
    public void onAction(AlertDialog dialog) {
        activity.finish();
    }
}
