/*
 * Single-method contract that NotchAdapter calls to apply a device-specific change to an
 * Activity's window.
 */
package com.telribex.client.utils.notch;

import android.app.Activity;

public interface NotchStrategy {
    void adaptActivity(Activity activity);
}
