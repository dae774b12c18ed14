/*
 * Vertical LinearLayout that fills itself from the view_sys_vol layout resource during
 * construction, whether it is created in XML or in code.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cylara.acsdk.android.R;

public class SysVolLayout extends LinearLayout {

    public SysVolLayout(Context context) {
        this(context, null);
    }

    public SysVolLayout(Context context,
                        @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SysVolLayout(Context context,
                        @Nullable AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set after super has read the XML attributes, so it overrides any orientation given
        // there, and set before inflating so the inflated children stack vertically.
        setOrientation(VERTICAL);
        inflateVolumeLayout(context);
    }

    private void inflateVolumeLayout(Context context) {
        inflate(context, R.layout.view_sys_vol, this);
    }
}
