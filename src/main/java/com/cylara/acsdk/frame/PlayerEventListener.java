/*
 * Callbacks a player raises toward its host, covering lifecycle, errors, per-track stream data,
 * resolution changes and messages, along with pause and permission requests.
 */
package com.cylara.acsdk.frame;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PermissionCallback;

public interface PlayerEventListener {
    void onReady();

    void onError(int code , String message);

    void onStreamData(int trackId, StreamSample sample);

    void setPaused(boolean pause);

    void onStopped();

    void onConnected();

    void onReset();

    void onResolutionChanged(int width, int height);

    void onMessage(MessageEntry entry);

    void requestPermissions(PermissionCallback callback, String... permissions);

    void onTerminated();
}
