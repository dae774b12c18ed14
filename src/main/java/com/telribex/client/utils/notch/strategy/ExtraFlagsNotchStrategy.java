/*
 * Adds a fixed set of extra flags to the Activity's window by calling Window.addExtraFlags through
 * reflection, because that method is looked up at run time rather than called directly. Any
 * failure, such as the method being absent, is silently ignored.
 */
package com.telribex.client.utils.notch.strategy;

import android.app.Activity;
import android.view.Window;

import com.telribex.client.utils.notch.NotchStrategy;

import java.lang.reflect.Method;

public class ExtraFlagsNotchStrategy implements NotchStrategy {
    static final int FLAG_INSET_SIDES_EXTEND_INTO_DISPLAY_CUTOUTS_CONDITIONAL = 0x00000700;

    @Override
    public void adaptActivity(Activity activity) {
        int extraFlags = FLAG_INSET_SIDES_EXTEND_INTO_DISPLAY_CUTOUTS_CONDITIONAL;

        try {
            Method addExtraFlags = Window.class.getMethod("addExtraFlags", int.class);
            addExtraFlags.invoke(activity.getWindow(), extraFlags);
        } catch (Exception ignore) {
        }
    }
}
