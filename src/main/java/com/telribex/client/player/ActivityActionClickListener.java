package com.telribex.client.player;

import android.view.View;

class ActivityActionClickListener implements View.OnClickListener {

    private final TelriBexPlayerActivity activity;

    ActivityActionClickListener(TelriBexPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Submits the current input the same way the editor's Done action does.
        TelriBexPlayerActivity.submitInput(activity);
    }
}
