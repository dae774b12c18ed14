/*
 * When a PlayerDialog is dismissed, reapplies immersive mode through AppUtils to the window of the
 * dialog's context if that context is an Activity, and otherwise to the dialog's own window.
 */
package com.telribex.client.player;

import android.app.Activity;
import android.content.DialogInterface;

import com.telribex.client.utils.AppUtils;

class DialogDismissListener implements DialogInterface.OnDismissListener {

    private final PlayerDialog dialog;

    DialogDismissListener(PlayerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A null context fails the instanceof test as well, so it also falls back to the dialog
        // window.
        AppUtils.setImmersiveMode(null == this.dialog.context || !(this.dialog.context instanceof Activity) ? this.dialog.dialog.getWindow() : ((Activity) this.dialog.context).getWindow());
    }
}
