/*
 * Cancel-button handler that always dismisses the dialog and then calls the cancel callback if one
 * is set; unlike CancelClickListener, it does not check the cancelable flag.
 */
package com.telribex.client.player;

import android.view.View;

class DismissClickListener implements View.OnClickListener {

    private final PlayerDialog dialog;

    DismissClickListener(PlayerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dialog.dismiss();
        if (null == dialog.cancelListener)
            return;
        dialog.cancelListener.onAction(dialog.dialog);
    }
}
