/*
 * Makes a view draggable within the screen, optionally sliding it to the nearer side on release,
 * while a short still tap still clicks. onTouch caches screen size and edge slop on first use,
 * moves through the overridable moveTo, and on release calls animateToEdge.
 */
package com.zallevan.client.player;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.telribex.client.utils.AppUtils;

public class DragTouchListener implements View.OnTouchListener {
    /**
     * Offset from the finger's raw screen position to the view's top-left, taken on down, so the
     * view keeps the same grip point while following the finger.
     */
    float offsetX, offsetY;
    long downTime;
    protected boolean moved = false;
    /**
     * -1 marks not yet read; the first touch fills these, and they are not read again afterwards.
     */
    private int screenWidth = -1, screenHeight = -1;
    private boolean snapToEdge;
    private int   edgeSlop = -1;
    private View dragView;

    public DragTouchListener(boolean snapToEdge, View dragView) {
        this(snapToEdge, true, dragView);
    }

    public DragTouchListener(boolean snapToEdge, boolean animate, View dragView) {
        this.snapToEdge = snapToEdge;
        this.dragView = dragView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (-1 == screenWidth || -1 == screenHeight) {
            screenWidth = AppUtils.getScreenWidth(view.getContext());
            screenHeight = AppUtils.getScreenHeight(view.getContext());
        }
        if (-1 == edgeSlop) {
            edgeSlop = ViewConfiguration.get(view.getContext()).getScaledEdgeSlop();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With no dragView the touched view itself moves; with one, the touched view acts
                // as a handle for dragView.
                View floatMenu = null == dragView ? view : dragView;
                offsetX = floatMenu.getX() - event.getRawX();
                offsetY = floatMenu.getY() - event.getRawY();
                downTime = System.currentTimeMillis();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float newX = event.getRawX() + offsetX;
                float newY = event.getRawY() + offsetY;
                newX = newX <= 0 ? 0 : newX;
                newY = newY <= 0 ? 0 : newY;
                floatMenu = null == dragView ? view : dragView;
                // Keeps the view fully on screen: with screenWidth 1080 and width 200, newX 950
                // becomes 880.
                newX = (newX > (screenWidth - floatMenu.getWidth())) ? (screenWidth - floatMenu.getWidth()) : newX;
                newY = newY > (screenHeight - floatMenu.getHeight()) ? (screenHeight - floatMenu.getHeight()) : newY;
                // moved becomes true once one step reaches the edge slop, and only ACTION_DOWN
                // clears it.
                if (Math.abs(newX - floatMenu.getX()) >= edgeSlop || Math.abs(newY - floatMenu.getY()) >= edgeSlop) {
                    moved = true;
                }

                moveTo(floatMenu, newX, newY);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                floatMenu = null == dragView ? view : dragView;
                if (snapToEdge) {
                    animateToEdge(floatMenu);
                }
                long duration = System.currentTimeMillis() - downTime;
                // A click needs release within 200 ms and no drag. A cancel is no click.
                if (duration <= 200 && !moved && event.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }

                break;
        }
        // Returning true consumes every event, so the view gets the whole gesture and a click
        // happens only through performClick above.
        return true;
    }

    protected void moveTo(View view, float x, float y){
        view.setX(x);
        view.setY(y);
    }

    protected void animateToEdge(View view) {
        float centerX = view.getX() + view.getWidth() / 2;
        // Picks the nearer side by the view's center: screenWidth 1080, x 600 and width 200 give
        // center 700, beyond 540, so the target is 880; only x is animated.
        int target = (centerX > screenWidth / 2) ? screenWidth - view.getWidth() : 0;
        ObjectAnimator.ofFloat(view, "x", target).setDuration(300).start();
    }


}
