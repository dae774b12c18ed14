/*
 * Strategy whose adaptActivity has an empty body, so choosing it changes nothing on the window.
 */
package com.telribex.client.utils.notch.strategy;

import android.app.Activity;

import com.telribex.client.utils.notch.NotchStrategy;

public class NoopNotchStrategy implements NotchStrategy {
    @Deprecated
    @Override
    public void adaptActivity(Activity activity) {
    }
}
