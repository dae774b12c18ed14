/*
 * Replaces the parent's loading layout with a simpler one whose image view shows a
 * LoadingProgressDrawable, set up with a 3 dp stroke, one colour and rounded stroke ends.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telribex.client.utils.AppUtils;
import com.cylara.acsdk.android.R;

public class CloudAppSimpleLoadingView extends CloudAppLoadingView {
    public CloudAppSimpleLoadingView(Context context) {
        this(context, null);
    }


    public CloudAppSimpleLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloudAppSimpleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Neither field has an initializer, so the values initViews assigns during the super
     * constructor survive; an explicit null initializer would run afterwards and wipe them.
     */
    private ImageView loadingImage;
    private LoadingProgressDrawable progressDrawable;

    @Override
    protected void initViews(Context context) {
        setBackgroundResource(R.drawable.loading_background);
        View inflate = inflate(context, R.layout.player_simple_view_loading, this);
        loadingImage = (ImageView) inflate.findViewById(R.id.loading_image);
        progressDrawable = new LoadingProgressDrawable(context);
        progressDrawable.setStrokeWidth(AppUtils.dpToPx(context,3));
        // A one-element array gives the drawable a single colour.
        progressDrawable.setColors(new int[]{ Color.parseColor("#386bf3")});
        progressDrawable.setStrokeCap(Paint.Cap.ROUND);
        loadingImage.setImageDrawable(progressDrawable);
    }
}
