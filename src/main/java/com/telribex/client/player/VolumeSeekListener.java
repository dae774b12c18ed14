/*
 * Volume bar listener: each touch-driven progress change sets both the client volume and the
 * system volume, and releasing the touch hides the bar.
 */
package com.telribex.client.player;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.utils.AppUtils;
import com.telribex.client.widget.TouchProgressBar;

class VolumeSeekListener implements TouchProgressBar.ProgressListener {

    private final TelriBexPlayerActivity activity;

    VolumeSeekListener(TelriBexPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(int value, TouchProgressBar.TouchEvent event) {
        // Changes reported with TouchEvent.NONE are ignored and change neither volume.
        if (TouchProgressBar.TouchEvent.NONE == event) {
            return;
        }
        activity.handler.removeMessages(1301);
        // The client volume is the bar value scaled by 0.15 and truncated: 100 gives 15 and 50
        // gives 7 (7.5 truncated), while the system volume gets the raw value.
        TelriBexClient.setVolume((int) (value * 0.15f));
        AppUtils.setSysVolume(activity, value);
    }

    @Override
    public void onTouchReleased() {
        activity.hideVolumeBar(true);
    }
}
