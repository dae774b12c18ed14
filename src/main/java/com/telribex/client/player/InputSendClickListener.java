/*
 * Send-button click handler that runs the same TelriBexPlayerActivity.submitInput path as the
 * keyboard Done action in EditorSubmitListener.
 */
package com.telribex.client.player;

import android.view.View;

class InputSendClickListener implements View.OnClickListener {

    private final TelriBexPlayerActivity activity;

    InputSendClickListener(TelriBexPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TelriBexPlayerActivity.submitInput(activity);
    }
}
