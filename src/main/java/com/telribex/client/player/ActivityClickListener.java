package com.telribex.client.player;

import android.view.View;

class ActivityClickListener implements View.OnClickListener {

    private final TelriBexPlayerActivity activity;

    ActivityClickListener(TelriBexPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Every click on the attached view is forwarded to the activity, whichever view was
        // clicked.
        activity.handleClick();
    }
}
