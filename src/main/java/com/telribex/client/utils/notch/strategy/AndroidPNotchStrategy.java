package com.telribex.client.utils.notch.strategy;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.telribex.client.utils.notch.NotchStrategy;

/**
 * From API 28 the platform's own cutout mode lets the window extend into the short-edge cutout.
 */
public class AndroidPNotchStrategy implements NotchStrategy {
    @Override
    public void adaptActivity(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // This field exists only from API 28, so the strategy must be picked only there.
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Changes to the attributes apply only once they are set back on the window.
        window.setAttributes(attributes);
    }
}
