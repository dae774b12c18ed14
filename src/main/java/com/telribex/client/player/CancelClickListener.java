/*
 * Handles a click on a PlayerDialog's root view: when the dialog is cancelable it dismisses the
 * AlertDialog and then passes it to the cancel callback, if one is set.
 */
package com.telribex.client.player;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    private final PlayerDialog dialog;

    CancelClickListener(PlayerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // A non-cancelable dialog ignores the click, so neither the dismissal nor the callback
        // happens.
        if (!dialog.cancelable)
            return;
        this.dialog.dialog.dismiss();
        if (null == dialog.cancelListener)
            return;
        dialog.cancelListener.onAction(dialog.dialog);
    }
}
