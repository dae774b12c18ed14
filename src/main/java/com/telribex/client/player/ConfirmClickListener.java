/*
 * Confirm-button click handler for PlayerDialog that dismisses the dialog first and then passes
 * the AlertDialog to the confirm callback, if one was set.
 */
package com.telribex.client.player;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {

    private final PlayerDialog dialog;

    ConfirmClickListener(PlayerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dialog.dismiss();
        if (null == dialog.confirmListener)
            return;
        dialog.confirmListener.onAction(dialog.dialog);
    }
}
