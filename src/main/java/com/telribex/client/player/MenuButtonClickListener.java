/*
 * Click handler that forwards every click to the activity's onMenuButtonClick, with no checks of
 * its own.
 */
package com.telribex.client.player;

import android.view.View;

class MenuButtonClickListener implements View.OnClickListener {

    private final TelriBexPlayerActivity activity;

    MenuButtonClickListener(TelriBexPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onMenuButtonClick();
    }
}
