/*
 * Animator listener that sets a view to GONE when the animation ends, so the hidden view also
 * stops taking layout space.
 */
package com.telribex.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideOnEndListener extends AnimatorListenerAdapter {

    final View view;

    HideOnEndListener(AuthLayout authLayout, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
    }
}
