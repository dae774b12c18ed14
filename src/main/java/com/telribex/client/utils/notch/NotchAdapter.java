/*
 * Picks one notch-handling strategy per process from the SDK level and ROM checks, and shares it
 * through a lazily created singleton. adaptActivity forwards an Activity to that strategy.
 * applyCutoutPadding does not use the strategy: on API 28 and above it offsets a View once by the
 * display cutout's safe insets.
 */
package com.telribex.client.utils.notch;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.telribex.client.utils.RomUtils;
import com.telribex.client.utils.notch.strategy.AndroidPNotchStrategy;
import com.telribex.client.utils.notch.strategy.ExtraFlagsNotchStrategy;
import com.telribex.client.utils.notch.strategy.HuaweiNotchStrategy;
import com.telribex.client.utils.notch.strategy.LegacyNotchStrategy;
import com.telribex.client.utils.notch.strategy.NoopNotchStrategy;

public class NotchAdapter {

    /**
     * Fixed at construction, and may be null: always null below SDK 26, and null on SDK 26–27 when
     * no ROM check matches, hence the guard in adaptActivity.
     */
    private final NotchStrategy strategy;

    private NotchAdapter() {
        this.strategy = selectStrategy();
    }

    /**
     * The nested class is loaded, and the adapter built, only on the first getInstance call, and
     * class initialization runs that creation once.
     */
    private static class InstanceHolder {
        private static NotchAdapter instance = new NotchAdapter();
    }

    public static NotchAdapter getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The first matching check wins. For example, on SDK 27 a ROM that fails isHuaweiRom but
     * passes both isLegacyNotchRom and isExtraFlagsRom gets LegacyNotchStrategy.
     */
    private NotchStrategy selectStrategy() {
        NotchStrategy notchStrategy = null;
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            notchStrategy = new AndroidPNotchStrategy();
        } else if (sdk >= 26) {
            if (RomUtils.isHuaweiRom())
                notchStrategy = new HuaweiNotchStrategy();
            else if (RomUtils.isLegacyNotchRom())
                notchStrategy = new LegacyNotchStrategy();
            else if (RomUtils.isHuaweiFamilyRom())
                notchStrategy = new HuaweiNotchStrategy();
            else if (RomUtils.isExtraFlagsRom())
                notchStrategy = new ExtraFlagsNotchStrategy();
            else if (RomUtils.isHuaweiFamilyRom())
                notchStrategy = new NoopNotchStrategy();
        }
        return notchStrategy;
    }

    public void adaptActivity(Activity activity) {
        if (strategy != null)
            strategy.adaptActivity(activity);
    }

    public void applyCutoutPadding(final View target) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            target.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        int top = cutout.getSafeInsetTop();
                        int bottom = cutout.getSafeInsetBottom();
                        int left = cutout.getSafeInsetLeft();
                        int right = cutout.getSafeInsetRight();
                        // Views whose layout params carry margins are shifted by margins;
                        // otherwise the insets replace any padding the target already had.
                        ViewGroup.LayoutParams lp = v.getLayoutParams();
                        if (lp instanceof ViewGroup.MarginLayoutParams) {
                            ((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, right, bottom);
                        } else {
                            target.setPadding(left, top, right, bottom);
                        }
                    }
                    // one-shot: stop listening once the cutout has been applied
                    target.setOnApplyWindowInsetsListener(null);
                    // Returns the insets with the cutout marked consumed, so views handed these
                    // insets afterwards see no cutout.
                    return insets.consumeDisplayCutout();
                }
            });
        }
    }

}
