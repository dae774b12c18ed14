/*
 * LinearLayout that fills itself from the view_sys_menu layout resource during construction, so
 * its content is ready whether it is created in XML or in code.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cylara.acsdk.android.R;

public class SysMenuLayout extends LinearLayout {

    public SysMenuLayout(Context context) {
        this(context, null);
    }

    public SysMenuLayout(Context context,
                         @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SysMenuLayout(Context context,
                         @Nullable AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateMenuLayout(context);
    }

    private void inflateMenuLayout(Context context) {
        // Inflating with this as the root attaches the resource's views directly as children.
        inflate(context, R.layout.view_sys_menu, this);
    }
}
