package com.zallevan.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A spinning progress ring: a three-quarter arc that turns once a second. It animates itself by
 * invalidating after each draw, so it spins whenever its view is drawn and needs no start call.
 * With several colours the arc takes the next one on each turn.
 */
public class LoadingProgressDrawable extends Drawable {

    private static final long TURN_MS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int[] colors = {0xff386bf3};

    public LoadingProgressDrawable(Context context) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 3);
    }

    public void setStrokeWidth(int px) {
        paint.setStrokeWidth(px);
        invalidateSelf();
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidateSelf();
    }

    public void setStrokeCap(Paint.Cap cap) {
        paint.setStrokeCap(cap);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The stroke is centred on the arc's path, so half its width comes off each side to keep
        // it inside the bounds; a 6 px stroke insets the rectangle by 3 px.
        float inset = paint.getStrokeWidth() / 2;
        arcBounds.set(getBounds());
        arcBounds.inset(inset, inset);
        // One colour per turn: with two colours, now = 2500 gives turn 2 and colors[0]. colors
        // must hold at least one entry, since a modulo by zero throws.
        paint.setColor(colors[(int) (now / TURN_MS % colors.length)]);
        // The start angle runs from 0 to 360 once per turn: now % 1000 = 250 starts the arc at 90
        // degrees.
        canvas.drawArc(arcBounds, 360f * (now % TURN_MS) / TURN_MS, 270f, false, paint);
        // Asking to be drawn again keeps the animation going; there is no separate timer to stop.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // The size is 48 per 3 px of stroke, rounded down and never below 48: stroke 3 gives 48,
        // stroke 6 gives 96, stroke 1 gives 48.
        return 48 * (int) Math.max(1, paint.getStrokeWidth() / 3);
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicWidth();
    }
}
