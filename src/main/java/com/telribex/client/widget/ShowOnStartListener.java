/*
 * Animator listener that makes a view VISIBLE when the animation starts, so the animation can be
 * seen from its first frame.
 */
package com.telribex.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ShowOnStartListener extends AnimatorListenerAdapter {

    final View view;

    ShowOnStartListener(AuthLayout authLayout, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        view.setVisibility(View.VISIBLE);
    }
}
