package com.cylara.acsdk.media;

import android.view.MotionEvent;
import android.view.View;

/*
 * A view and a copy of a motion event on it
 */
public final class ViewTouchEvent {
    public final MotionEvent event;
    public final View view;

    public ViewTouchEvent(View view, MotionEvent event) {
        this.view = view;
        // Copied because the framework may recycle the original event after dispatch.
        this.event = MotionEvent.obtain(event);
    }
}
