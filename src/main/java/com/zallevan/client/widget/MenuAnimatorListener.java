package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the menu's anchor container once the collapse animation has ended (or was cut short by a
 * new expand, which shows it again right after).
 */
class MenuAnimatorListener extends AnimatorListenerAdapter {
    private final ControlLayout layout;

    MenuAnimatorListener(ControlLayout layout) {
        this.layout = layout;
    }

    /**
     * Animator calls this after a cancel as well, so a new expand must show the container after
     * cancelling the collapse.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        layout.anchorContainer.setVisibility(View.GONE);
    }
}
