package com.telribex.client.widget;

import android.view.View;

/**
 * Callbacks a player overlay implements along with click handling; ViewListenerRegistry sends each
 * event to every registered listener.
 */
interface PlayerViewListener extends View.OnClickListener {

    void setMuteView(boolean mute);

    void onStatusUpdate(String message, String androidVersion, boolean change);

    void onFullscreenChanged(boolean fullscreen);

    void onOrientationChange(int orientation);

    void onShow();

    void onHide();
}
