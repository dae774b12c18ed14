/*
 * Plays a GIF from the raw resource named by the gif attribute, decoded with
 * android.graphics.Movie and drawn on a software layer. Measuring shrinks it uniformly to fit the
 * size constraints, layout centres it, and each unpaused draw picks the frame from elapsed uptime
 * modulo the movie length, then requests the next frame. The visibility callbacks keep a flag
 * current so that redraw loop stops while the view or screen is hidden and restarts when shown.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.cylara.acsdk.android.R;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {
    /**
     * -1 means no resource: no movie is decoded, the view measures to its suggested minimum size
     * and draws nothing.
     */
    private int gifResId = -1;

    private Movie movie = null;
    /**
     * Zero means playback has not started; the first unpaused draw stores its uptime here as the
     * time origin.
     */
    private long movieStart = 0;
    private int currentTime = 0;

    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private float scale = 0.0f;

    private int scaledWidth = 0;
    private int scaledHeight = 0;

    /**
     * A paused view still draws, but only the frame at currentTime, and schedules no further
     * redraws.
     */
    private volatile boolean paused = false;
    private boolean visible = true;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int style) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifView, style, R.style.Widget_GifView);
        this.gifResId = array.getResourceId(R.styleable.GifView_gif, -1);
        this.paused = array.getBoolean(R.styleable.GifView_paused, false);
        array.recycle();

        if (gifResId != -1) {
            try (InputStream stream = this.getResources().openRawResource(gifResId)) {
                this.movie = Movie.decodeStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void scheduleRedraw() {
        if (!visible)
            return;
        // postInvalidateOnAnimation exists from API 16 and waits for the next animation frame;
        // older versions fall back to an immediate invalidate.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            postInvalidateOnAnimation();
        } else {
            invalidate();
        }
    }

    private void drawMovieFrame(Canvas canvas) {
        movie.setTime(this.currentTime);
        canvas.save();
        canvas.scale(this.scale, this.scale);
        // The canvas is scaled, so the offset is divided by scale to land at offsetX on screen: an
        // offset of 10 px at scale 0.5 is drawn at 20 scaled units.
        movie.draw(canvas, this.offsetX / this.scale, this.offsetY / this.scale);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        } else {
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            float scaleW = 1f;
            int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);
            // Only shrinks: a 400x200 movie under 200x200 constraints gives scaleW 2 and scaleH 1,
            // so scale is 0.5 and the view measures 200x100; an unspecified mode leaves the factor
            // at 1.
            if (measureModeWidth != MeasureSpec.UNSPECIFIED) {
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maximumWidth) {
                    scaleW = (float) movieWidth / (float) maximumWidth;
                }
            }

            float scaleH = 1f;
            int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);
            if (measureModeHeight != MeasureSpec.UNSPECIFIED) {
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maximumHeight) {
                    scaleH = (float) movieHeight / (float) maximumHeight;
                }
            }

            this.scale = 1.f / Math.max(scaleW, scaleH);
            this.scaledWidth = (int) (movieWidth * scale);
            this.scaledHeight = (int) (movieHeight * scale);
            setMeasuredDimension(scaledWidth, scaledHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres the scaled movie in whatever size the parent gave, putting half of any surplus
        // on each side.
        this.offsetX = (getWidth() - scaledWidth) / 2f;
        this.offsetY = (getHeight() - scaledHeight) / 2f;
        this.visible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null) {
            if (!paused) {
                long now = SystemClock.uptimeMillis();
                if (movieStart == 0) {
                    movieStart = now;
                }
                long duration = movie.duration();
                // A reported duration of 0 would make the modulo below throw ArithmeticException,
                // so 2000 ms is used instead.
                if (duration == 0) {
                    duration = 2000;
                }
                // Started at 1000 ms uptime and now at 3500 ms with a 2000 ms movie, the frame
                // time is 2500 % 2000 = 500 ms.
                currentTime = (int) ((now - movieStart) % duration);
                drawMovieFrame(canvas);
                // Requesting another frame from onDraw forms the animation loop, which runs until
                // visible turns false.
                scheduleRedraw();
            } else {
                drawMovieFrame(canvas);
            }
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        this.visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        this.visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        this.visible = visibility == View.VISIBLE;
        scheduleRedraw();
    }
}
