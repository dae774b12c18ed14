/*
 * Wraps the window's layout params in the vendor LayoutParamsEx class, found by reflection, and
 * adds a vendor flag through it. It then hands the decor view's layout params back to the
 * WindowManager. Any Throwable is swallowed; if the vendor class is missing, the lookup fails
 * before anything is changed.
 */
package com.telribex.client.utils.notch.strategy;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.telribex.client.utils.notch.NotchStrategy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class HuaweiNotchStrategy implements NotchStrategy {
    @Override
    public void adaptActivity(Activity activity) {
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor<?> con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(lp);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 0x00010000);
            WindowManager windowManager = window.getWindowManager();
            // Has the WindowManager relayout the attached decor view with its current params after
            // the flag was added.
            windowManager.updateViewLayout(window.getDecorView(), window.getDecorView().getLayoutParams());
        } catch (Throwable e) {
        }
    }
}
