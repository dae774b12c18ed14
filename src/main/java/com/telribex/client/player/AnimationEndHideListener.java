/*
 * Animator listener that sets the owning activity's animatedView to GONE when an animation ends,
 * which removes it from layout rather than only hiding it.
 */
package com.telribex.client.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class AnimationEndHideListener extends AnimatorListenerAdapter {
    final TelriBexPlayerActivity activity;

    AnimationEndHideListener(TelriBexPlayerActivity activity){
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        activity.animatedView.setVisibility(View.GONE);
    }
}
