/*
 * Single-method callback that passes a view and its touch event and returns a boolean.
 */
package com.cylara.acsdk.frame;

import android.view.MotionEvent;
import android.view.View;

public interface TouchListener {
    boolean onTouch(View view , MotionEvent motionEvent);
}
