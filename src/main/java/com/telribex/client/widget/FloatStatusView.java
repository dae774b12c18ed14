/*
 * Displays only a signal icon. It registers with ViewListenerRegistry when constructed and, of all
 * the PlayerViewListener callbacks, reacts only to onStatusUpdate, where it swaps between the good
 * and bad signal images. Unlike the two menu layouts, it never removes itself from the registry.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cylara.acsdk.android.R;

public class FloatStatusView extends ImageView implements PlayerViewListener {

    public FloatStatusView(Context context){
        this(context, null);
    }

    public FloatStatusView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatStatusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        ViewListenerRegistry.InstanceHolder.INSTANCE.addListener(this);
    }


    @Override
    public void setMuteView(boolean mute) {
    }

    @Override
    public void onStatusUpdate(String from, String msg, boolean pingError) {
        // A true flag means bad signal, as in the menus.
        if (pingError) {
            setImageResource(R.drawable.signal_btn_bad);
        } else {
            setImageResource(R.drawable.signal_btn_good);
        }
    }

    @Override
    public void onFullscreenChanged(boolean fullscreen) {
    }

    @Override
    public void onOrientationChange(int orientation) {

    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onClick(View v) {
    }
}
