/*
 * Touch listener that hides the activity's volume bar when a gesture ends with an up or cancel
 * action.
 */
package com.telribex.client.player;

import android.view.MotionEvent;
import android.view.View;

class TouchUpListener implements View.OnTouchListener {
    private final TelriBexPlayerActivity activity;

    TouchUpListener(TelriBexPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
            activity.hideVolumeBar(true);
        }
        // Returning false never consumes the event, so the view still handles every touch itself.
        return false;
    }
}
