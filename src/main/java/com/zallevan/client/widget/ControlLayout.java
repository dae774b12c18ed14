/*
 * Floating menu button that can be dragged and that opens or closes a separate anchor container,
 * found by id in the hosting Activity, beside itself. A Handler drives a show/hide cycle: message
 * 0 slides the layout to x = 0 and marks it visible, and message 1, posted 3 seconds later, slides
 * it 40 dp past the left edge and marks it hidden. The expanded flag keeps it shown while the
 * container is open, and the visible flag decides whether drags are handled. The context must be
 * an Activity, as it is cast to one.
 */
package com.zallevan.client.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zallevan.client.player.DragTouchListener;
import com.telribex.client.utils.AppUtils;
import com.cylara.acsdk.android.R;
import com.cylara.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class ControlLayout extends FrameLayout {
    /**
     * True from the moment toggle starts the opening animation until it starts the closing one;
     * while true, hide messages return without moving the layout.
     */
    private AtomicBoolean expanded = new AtomicBoolean(false);
    private AtomicBoolean visible = new AtomicBoolean(false);


    public ControlLayout(@NonNull Context context) {
        this(context, null);
    }

    public ControlLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControl();
    }

    private View controlView;

    private int getLayerId() {
        return R.id.anchor_container;
    }

    private void initControl() {
        setClipChildren(false);
        final Context context = getContext();
        controlView = inflate(context, R.layout.player_view_control, this);
        // Fixed size the anchor container is given when opened; the height is also used to centre
        // it vertically on this layout.
        expandedWidth = AppUtils.dpToPx(context, 132);
        expandedHeight = AppUtils.dpToPx(context, 222);
        this.menuControl = (ImageView) this.controlView.findViewById(R.id.menu_control);


        menuControl.setOnTouchListener(new DragTouchListener(true, this) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false while hidden leaves the event to the button's normal touch
                // handling, so a tap reaches the click listener below and can slide the layout
                // back in.
                if (!visible.get()) {
                    return false;
                }
                super.onTouch(v, event);
                return true;
            }

            @Override
            protected void animateToEdge(View view) {
                resetAutoHide(ControlLayout.this);
            }

            @Override
            protected void moveTo(View view, float x, float y) {
                view.setX(x);
                view.setY(y);

                // The container may not be looked up yet if a drag arrives before the view is
                // attached, so it is fetched here on demand.
                if (anchorContainer == null) {
                    findAnchorContainer(ControlLayout.this);
                }

                // Keeps the container 20 dp right of the dragged view and vertically centred on
                // this layout: with a layout height of 100 px and an expanded height of 600 px,
                // its top sits at y + 50 - 300, that is 250 px above y.
                anchorContainer.setY(y + ControlLayout.this.getHeight() / 2 - expandedHeight / 2);
                anchorContainer.setX(x + AppUtils.dpToPx(ControlLayout.this.getContext(), 20));

            }
        });

        menuControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getX here is this layout's position, not the button's; a negative x means the
                // layout is slid off the edge, so the tap shows it instead of opening the menu.
                float x = getX();
                Log.info("mMenuControl", "LEFT === " + x);
                if (x < 0) {
                    autoHideHandler.sendEmptyMessage(0);
                    return;
                }

                toggle();
            }
        });
    }


    ViewGroup anchorContainer;

    private ImageView menuControl;
    private AnimatorSet animatorSet;
    private int expandedWidth;
    private int expandedHeight;

    static void findAnchorContainer(ControlLayout layout) {
        layout.anchorContainer = (ViewGroup) ((Activity) layout.getContext()).findViewById(layout.getLayerId());
    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener l) {
        super.setOnLongClickListener(l);
        menuControl.setOnLongClickListener(l);
    }

    // 0 slides the control fully into view, 1 slides it partly off the left edge
    private Handler autoHideHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread constructing the view,
        // normally the UI thread, so these animations run there.
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    // While the menu is open a show message does nothing: the layout is not moved
                    // and no hide is queued.
                    if (expanded.get()) {

                    } else {
                        ObjectAnimator.ofFloat(ControlLayout.this, "x", 0f
                        ).setDuration(300L).start();
                        visible.set(true);
                        scheduleHide(ControlLayout.this);
                    }
                    break;
                }

                case 1: {
                    if (expanded.get()) {
                        return;
                    }
                    // Leaves 40 dp of the layout off the left edge; the resulting negative x is
                    // what onClick tests to decide to slide back in.
                    ObjectAnimator.ofFloat(ControlLayout.this, "x", -AppUtils.dpToPx(getContext(), 40)).
                            setDuration(300L)
                            .start();
                    visible.set(false);
                    break;
                }
            }
        }
    };

    static void scheduleHide(ControlLayout layout) {
        layout.autoHideHandler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        anchorContainer = (ViewGroup) ((Activity) getContext()).findViewById(getLayerId());
    }

    static void resetAutoHide(ControlLayout layout) {
        // A null token removes every pending message, so an earlier delayed hide cannot fire
        // before the new 3-second one.
        layout.autoHideHandler.removeCallbacksAndMessages(null);
        layout.autoHideHandler.sendEmptyMessage(0);
        layout.autoHideHandler.sendEmptyMessageDelayed(1, 3000);
    }

    public void toggle() {
        if (!expanded.get()) {
            if (expanded.get()) {

            } else {
                // A still-running set is cancelled so two sets never animate the same container
                // properties at once.
                if (animatorSet != null && animatorSet.isRunning()) {
                    animatorSet.cancel();
                }
                animatorSet = new AnimatorSet();

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) anchorContainer.getLayoutParams();
                layoutParams.width = expandedWidth;
                layoutParams.height = expandedHeight;
                anchorContainer.setLayoutParams(layoutParams);
                anchorContainer.setVisibility(VISIBLE);
                anchorContainer.setY(getY() + getHeight() / 2 - expandedHeight / 2);
                anchorContainer.setX(getX() + AppUtils.dpToPx(getContext(), 20));

                ObjectAnimator scaleX = ObjectAnimator.ofFloat(anchorContainer, "scaleX", 0f, 1f);

                ObjectAnimator scaleY = ObjectAnimator.ofFloat(anchorContainer, "scaleY", 0f, 1f);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(anchorContainer, "alpha", 0f, 1f);
                // Pivot at the left edge and vertical middle, so the container grows outward from
                // the side next to the button.
                anchorContainer.setPivotX(0f);
                anchorContainer.setPivotY(expandedHeight / 2);

                animatorSet.setInterpolator(new OvershootInterpolator());
                animatorSet.play(scaleX).with(alpha).with(scaleY);
                animatorSet.setDuration(300L);
                animatorSet.start();

                expanded.set(true);
            }
        } else {
            if (expanded.get()) {
                if (animatorSet != null && animatorSet.isRunning()) {
                    animatorSet.cancel();
                }
                animatorSet = new AnimatorSet();

                ObjectAnimator scaleX = ObjectAnimator.ofFloat(anchorContainer, "scaleX", 1f, 0f);

                ObjectAnimator scaleY = ObjectAnimator.ofFloat(anchorContainer, "scaleY", 1f, 0f);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(anchorContainer, "alpha", 1f, 0f);
                anchorContainer.setPivotX(0f);
                anchorContainer.setPivotY(anchorContainer.getHeight() / 2);

                animatorSet.setInterpolator(new OvershootInterpolator());
                animatorSet.play(scaleX).with(alpha).with(scaleY);
                animatorSet.setDuration(300L);
                animatorSet.start();

                animatorSet.addListener(new MenuAnimatorListener(this));

                // The flag clears as soon as the closing animation starts, so hide messages take
                // effect again without waiting for it to end.
                expanded.set(false);
            }

        }
    }

}
