/*
 * Shows a loading screen by setting a background drawable and inflating a loading layout into this
 * frame. Every constructor funnels into the three-argument one, which calls initViews; subclasses
 * override that hook to inflate their own layout instead.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylara.acsdk.android.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class CloudAppLoadingView extends FrameLayout {
    public CloudAppLoadingView(@NonNull Context context) {
        this(context, null);
    }

    public CloudAppLoadingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private AtomicBoolean queueTimer = new AtomicBoolean(false);


    public CloudAppLoadingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initViews runs from inside the constructor, so a subclass override executes before that
        // subclass's own field initializers have run.
        initViews(context);
    }

    protected void initViews(Context context) {
        setBackgroundResource(R.drawable.loading_background);
        // With this view passed as the root, the layout's children are attached here and the
        // returned view is this frame itself, so the lookups below search this view's subtree.
        View inflate = inflate(context, R.layout.player_view_loading, this);
        final GifView animation = (GifView) inflate.findViewById(R.id.player_loading_animation);
        final LinearLayout textContainer = (LinearLayout) inflate.findViewById(R.id.loading_progress_text_container);
        final ProgressBar progressView = (ProgressBar) inflate.findViewById(R.id.loading_progress);
        final GifView thumbView = (GifView) inflate.findViewById(R.id.loading_thumb);
        final TextView dots = (TextView) inflate.findViewById(R.id.loading_progress_text);
    }

    public void setFastLaunch(boolean isFastLaunch) {
    }

    public void setHandler(Handler handler) {
    }
}
