/*
 * Shows its first child rotated by angle degrees. onMeasure sizes the layout to the child's
 * rotated bounds, and onLayout centers the child and rebuilds the rotation matrix. dispatchDraw
 * rotates the canvas around the center, and dispatchTouchEvent maps touch points through the
 * matrix before passing them on. setAngle only marks the matrix stale and requests layout, so
 * drawing and touch mapping follow a new angle only after the next layout pass; before the first
 * layout the matrix is the identity.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.cylara.acsdk.android.R;
import com.cylara.utils.Log;

public class RotationLayout extends ViewGroup {
    private final Matrix matrix = new Matrix();
    private final Rect clipBounds = new Rect();
    private final RectF sourceRect = new RectF();
    private final RectF rotatedRect = new RectF();
    private final float[] rawTouchPoint = new float[2];
    private final float[] mappedTouchPoint = new float[2];
    /**
     * Rotation in degrees, read from the angle attribute with a default of 0; any integer is
     * accepted.
     */
    private int angle;
    /**
     * Set when the angle changes, so onLayout rebuilds the matrix even if the bounds stayed the
     * same.
     */
    private boolean needsRecalc = true;

    public RotationLayout(Context context) {
        this(context, null);
    }

    public RotationLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RotationLayout);
        angle = attributes.getInt(R.styleable.RotationLayout_angle, 0);
        attributes.recycle();
        // Clears the ViewGroup default that skips this view's own drawing.
        setWillNotDraw(false);
    }

    private Double getAngleRadians() {
        // Converts degrees to radians; for example, 90 gives PI/2.
        return angle * (2 * StrictMath.PI) / 360;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int v) {
        Log.info("RotationLayout", v + "");
        if (angle != v) {
            angle = v;
            needsRecalc = true;
            requestLayout();
            invalidate();
        }
    }

    public View getView() {
        if (getChildCount() > 0) {
            return getChildAt(0);
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getView();
        if (child != null) {
            // Matches 90, 270, -90 and -270: the child is measured with the width and height specs
            // swapped and the results swapped back, so a 100x40 child yields a 40x100 layout.
            if (Math.abs(angle % 180) == 90) {
                measureChild(child, heightMeasureSpec, widthMeasureSpec);
                setMeasuredDimension(
                        resolveSize(child.getMeasuredHeight(), widthMeasureSpec),
                        resolveSize(child.getMeasuredWidth(), heightMeasureSpec));
            } else if (Math.abs(angle % 180) == 0) {
                // Multiples of 180 (0, 180, -180, 360) leave the child's size unchanged.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(
                        resolveSize(child.getMeasuredWidth(), widthMeasureSpec),
                        resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
            } else {
                // Any other angle measures the child unconstrained and takes the bounding box of
                // the rotated rectangle: a 100x50 child at 30 degrees gives a width of
                // ceil(86.6+25)=112 and a height of ceil(50+43.3)=94.
                measureChild(
                        child,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                final int width = (int) Math.ceil(
                        (child.getMeasuredWidth() * Math.abs(StrictMath.cos(getAngleRadians()))) +
                                (child.getMeasuredHeight() * Math.abs(Math.sin(getAngleRadians()))));

                final int height = (int) Math.ceil(
                        (child.getMeasuredWidth() * Math.abs(Math.sin(getAngleRadians()))) +
                                (child.getMeasuredHeight() * Math.abs(StrictMath.cos(getAngleRadians()))));

                setMeasuredDimension(
                        resolveSize(width, widthMeasureSpec),
                        resolveSize(height, heightMeasureSpec));
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;

        // The matrix rotates about the layout's center and is reused for touch mapping, so it must
        // be rebuilt whenever the angle or the size changes.
        if (needsRecalc || changed) {
            final RectF rect = sourceRect;
            rect.set(0, 0, width, height);

            // Calculate clip bounds
            final RectF boundsF = rotatedRect;
            matrix.setRotate(angle, rect.centerX(), rect.centerY());
            matrix.mapRect(boundsF, rect);
            boundsF.round(clipBounds);
            needsRecalc = false;
        }

        final View child = getView();
        if (child != null) {
            // Calculate centered layout params
            final int cl = (width - child.getMeasuredWidth()) / 2;
            final int ct = (height - child.getMeasuredHeight()) / 2;

            // The child is centered and may overhang: a 200x100 layout holding a 100x200 child
            // gets left 50 and top -50.
            child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Rotates the canvas about the center for the children; the save/restore pair keeps the
        // rotation from affecting later drawing.
        canvas.rotate(-angle, getWidth() / 2f, getHeight() / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
        // Invalidates the whole layout whenever a child reports a dirty area, because that area is
        // in the child's unrotated coordinates.
        invalidate();
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        rawTouchPoint[0] = ev.getX();
        rawTouchPoint[1] = ev.getY();
        // Mapping uses the matrix from the last onLayout; the original coordinates are restored
        // after dispatch, so the caller sees the event unchanged.
        matrix.mapPoints(mappedTouchPoint, rawTouchPoint);
        ev.setLocation(mappedTouchPoint[0], mappedTouchPoint[1]);
        final boolean ret = super.dispatchTouchEvent(ev);
        ev.setLocation(rawTouchPoint[0], rawTouchPoint[1]);
        return ret;
    }
}
