/*
 * Long-press handler that asks the activity's player to trigger its debug panel.
 */
package com.telribex.client.player;

import android.view.View;

class DebugPanelLongClickListener implements View.OnLongClickListener {

    private final TelriBexPlayerActivity activity;

    DebugPanelLongClickListener(TelriBexPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.player.triggerDebugPanel();
        // Returning false leaves the long click unconsumed, so the view can still go on to its
        // normal click handling.
        return false;
    }
}
