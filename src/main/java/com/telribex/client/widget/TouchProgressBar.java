/*
 * Vertical drag-controlled progress bar whose scale is its own height in pixels: max is the view
 * height and progress is a pixel offset. Dragging up raises progress by the distance moved and
 * dragging down lowers it. updateProgress clamps the value, pushes it to the inner ProgressBar and
 * reports it to the listener as a 0–100 percent with the drag direction. max stays 0 until a
 * height is read, so initView and setProgress defer work with post.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cylara.acsdk.android.R;
import com.cylara.utils.Log;

public class TouchProgressBar extends FrameLayout {

    private View container;
    private ProgressBar progressBar;
    private int progress = 0;
    /**
     * Package-visible so DeferredProgressUpdate can scale by it; 0 means the height has not been
     * read yet.
     */
    int max;
    private ProgressListener progressListener;
    /**
     * Raw screen Y of the previous touch event, so each move applies only the distance since the
     * last event.
     */
    private float lastTouchY;

    public TouchProgressBar(@NonNull Context context) {
        this(context, null);
    }

    public TouchProgressBar(@NonNull Context context,
                            @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchProgressBar(@NonNull Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        container = View.inflate(context, R.layout.view_touch_progressbar, this);
        progressBar = container.findViewById(R.id.progress);
        // Posted so it runs on a later UI pass, when getHeight can return the laid-out height.
        post(new Runnable() {
            @Override
            public void run() {
                updateProgress(0, TouchEvent.NONE);
                updateMax();
            }
        });
    }

    final void updateProgress(int progress, TouchEvent event) {
        // Clamped to the range 0 to max; if the value is unchanged, the ProgressBar and listener
        // are left untouched.
        progress = progress <= 0 ? 0 : progress;
        progress = Math.min(progress, max);
        if (this.progress == progress) return;
        this.progress = progress;
        progressBar.setProgress(this.progress);
        // Converted to a percent; for example, 100 of a max of 400 gives 25. A progress above 0
        // implies a max above 0, so the division only ever sees a nonzero max.
        progress = this.progress == 0 ? 0 : this.progress * 100 / max;
        if (progressListener != null) {
            progressListener.onProgressChanged(progress, event);
        }
    }

    final void updateMax() {
        max = getHeight();
        progressBar.setMax(max);
    }

    public void setProgressChangeListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * @param progress 分比 0 - 100
     */
    public void setProgress(int progress) {
        if (max == 0) {
            // Before the first layout max is 0, so DeferredProgressUpdate applies the fraction
            // later; otherwise 50 percent of a max of 400 becomes 200.
            this.post(new DeferredProgressUpdate(this, progress / 100f, TouchEvent.NONE));
        } else {
            updateProgress((int) ((progress / 100f) * max), TouchEvent.NONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (max == 0) {
            updateMax();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                TouchEvent touchEvent;
                float deltaY = event.getRawY() - lastTouchY;
                Log.info("TouchProgressBar", "yo = " + deltaY);
                if (deltaY < 0) {
                    Log.info("TouchProgressBar", "\u2B06");
                    touchEvent = TouchEvent.UP;
                } else {
                    Log.info("TouchProgressBar", "\u2B07");
                    touchEvent = TouchEvent.DOWN;
                }
                // Screen Y grows downward, so subtracting deltaY raises progress when the finger
                // moves up: progress 100 with deltaY -20 gives 120, truncated to an int.
                int progress = (int) ((this.progress - deltaY));
                Log.info("TouchProgressBar", "progress = " + progress);
                updateProgress(progress, touchEvent);
                lastTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (progressListener != null) {
                    progressListener.onTouchReleased();
                }
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the following MOVE and UP events
        // coming to this view.
        return true;
    }

    /* 用于指示进度改变的移动方向*/
    public enum TouchEvent {
        UP, DOWN, NONE
    }

    public interface ProgressListener {
        /**
         * @param progress 当前进度，0 - 100
         * @param event    移动方向
         */
        void onProgressChanged(int progress, TouchEvent event);

        void onTouchReleased();
    }
}
