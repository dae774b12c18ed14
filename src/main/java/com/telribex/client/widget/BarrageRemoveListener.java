/*
 * Removes a barrage item view from its BarrageView once that view's ObjectAnimator finishes, so
 * finished items stop occupying the container.
 */
package com.telribex.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

class BarrageRemoveListener extends AnimatorListenerAdapter {

    final ObjectAnimator animator;
    final View view;

    BarrageRemoveListener(BarrageView barrageView,
                          ObjectAnimator animator,
                          View view) {
        this.barrageView = barrageView;
        this.animator = animator;
        this.view = view;
    }

    final BarrageView barrageView;

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Cancels the animator and clears any view animation before removal, so nothing keeps
        // driving the detached view.
        animator.cancel();
        view.clearAnimation();
        barrageView.removeView(view);
    }
}
