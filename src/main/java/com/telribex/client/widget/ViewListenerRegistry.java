/*
 * App-wide singleton that keeps a list of PlayerViewListener objects and forwards each player
 * event to all of them in registration order, skipping null entries. dispatchStatusMessage also
 * parses the message and keeps the last percent across calls, so it can tell listeners when the
 * percent first reaches 100.
 */
package com.telribex.client.widget;

import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 向已注册的 view listener 分发事件
 */
public class ViewListenerRegistry {

    /**
     * Each single add, remove and contains call on this list is synchronized.
     */
    private List<PlayerViewListener> listeners = Collections.synchronizedList(new LinkedList<>());
    private int lastPercent = 0;

    /**
     * The holder class creates the instance when getInstance first touches it, and class
     * initialization makes that creation happen only once.
     */
    static class InstanceHolder {
        static ViewListenerRegistry INSTANCE = new ViewListenerRegistry();
    }

    private ViewListenerRegistry() {
    }

    public static ViewListenerRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addListener(PlayerViewListener listener) {
        // Duplicates are ignored, so a listener added twice still gets each event once.
        if (this.listeners.contains(listener)) return;
        this.listeners.add(listener);
    }

    public void removeListener(PlayerViewListener listener) {
        if (!this.listeners.contains(listener)) return;
        this.listeners.remove(listener);
    }

    public void dispatchMuteView(boolean mute) {
        for (PlayerViewListener listener : this.listeners) {
            if (listener == null) continue;
            listener.setMuteView(mute);
        }
    }

    public void dispatchStatusMessage(String message) {
        if (TextUtils.isEmpty(message)) return;

        String android = "";
        int percent = -1;
        try {
            // Expects at least four pieces separated by ", ": the text after ":" in the third
            // piece is the version, and the third comma field after ":" in the fourth piece is the
            // percent, so "x:a,b,75" gives 75. Any failure leaves the defaults in place, and the
            // message is dropped.
            String[] pieces = message.split(", ");
            android = pieces[2].split(":")[1];
            percent = Integer.valueOf(pieces[3].split(":")[1].split(",")[2]);
        } catch (Exception ignore) {
        }

        if (TextUtils.isEmpty(android) || percent < 0) return;

        boolean change;
        // change is true only when the percent crosses from below 100 to 100 or more: 80 then 100
        // gives true, and 100 then 100 gives false. lastPercent starts at 0, so a first reading of
        // 100 counts as a change.
        if (percent < 100 && lastPercent >= 100) {
            change = false;
        } else if (percent >= 100 && lastPercent < 100) {
            change = true;
        } else {
            change = false;
        }

        lastPercent = percent;

        for (PlayerViewListener listener : this.listeners) {
            if (listener == null) continue;
            listener.onStatusUpdate(message, android, change);
        }
    }

    public void dispatchFullscreen(boolean fullscreen) {
        for (PlayerViewListener listener : this.listeners) {
            if (listener == null) continue;
            listener.onFullscreenChanged(fullscreen);
        }
    }

    public void dispatchOrientationChange(int orientation) {
        for (PlayerViewListener listener : this.listeners) {
            if (listener == null) continue;
            listener.onOrientationChange(orientation);
        }
    }

    public void dispatchShow() {
        for (PlayerViewListener listener : this.listeners) {
            if (listener == null) continue;
            listener.onShow();
        }
    }

    public void dispatchHide() {
        for (PlayerViewListener listener : this.listeners) {
            if (listener == null) continue;
            listener.onHide();
        }
    }
}
