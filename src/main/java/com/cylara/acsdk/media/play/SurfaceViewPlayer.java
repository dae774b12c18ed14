/*
 * Video decoder output that renders into a SurfaceView. bindView attaches to a view and registers
 * for its SurfaceHolder callbacks, getSurface hands the decoder that view's Surface, and surface
 * creation, size changes and an already-valid surface at bind time each request a decoder reset.
 * When the surface is destroyed with no reset outstanding, pending 103 messages are removed and
 * 101 is sent through the inherited handler.
 */
package com.cylara.acsdk.media.play;

import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.session.HmtpPlayerWrapper;
import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.codec.VideoDecoder;
import com.cylara.utils.Log;

public final class SurfaceViewPlayer extends VideoDecoder implements SurfaceHolder.Callback {
    private SurfaceView surfaceView;

    public SurfaceViewPlayer(MediaComponent sink) {
        super(SurfaceViewPlayer.class.getSimpleName(), sink);
    }

    @Override
    protected Surface getSurface() {
        // Null while no view is bound.
        Surface ret = null;
        if (this.surfaceView != null) {
            ret = this.surfaceView.getHolder().getSurface();
        }

        return ret;
    }

    @Override
    protected void bindView(View view) {
        if (view instanceof SurfaceView) {
            // Binding the same view again does nothing; a new view first unbinds the old one
            // through the recursive null call.
            if (view != this.surfaceView) {
                this.bindView(null);
                this.surfaceView = (SurfaceView)view;
                this.surfaceView.getHolder().addCallback(this);
                Log.info(this.tag, " -----------SurfaceViewPlayer bindVideoView addCallback-----------");
                Surface ret = null;
                if (this.surfaceView != null) {
                    ret = this.surfaceView.getHolder().getSurface();
                }

                // A surface that is already valid may have been created before the callback was
                // added, so the reset is requested now instead of waiting for surfaceCreated.
                if (ret != null && ret.isValid()) {
                    this.requestReset();
                }
            }
        } else if (this.surfaceView != null) {
            Log.info(this.tag, " -----------SurfaceViewPlayer bindVideoView removeCallback-----------");
            this.surfaceView.getHolder().removeCallback(this);
            this.surfaceView = null;
        }

    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.info(this.tag, "surfaceCreated()");
        requestReset();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.info(this.tag, "surfaceChanged(%d, %d)", width, height);
        requestReset();
        // With the HMTP player, audio start is deferred 100 ms after the surface change, with
        // defaults of 48000 Hz and 2 channels, and runs again on every size change.
        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) new Handler().postDelayed(() -> {
            AudioPlayerConfig audioConfig = new AudioPlayerConfig();
            int sampleRate = savedBundle.getInt("sampleRate",48000);
            int channels = savedBundle.getInt("channels",2);
            audioConfig.setSampleRate(sampleRate);
            audioConfig.setChannelCount(channels);
            ((HmtpPlayerWrapper)IPlayer.player()).audioStart(audioConfig);
        }, 100L);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.info(this.tag, "surfaceDestroyed(), resetCount:" + this.resetCount);
        // resetCount comes from VideoDecoder; the teardown messages are sent only when it is zero
        // or below.
        if (this.resetCount <= 0) {
            if (this.getHandler() != null) {
                this.getHandler().removeMessages(103);
            }

            sendWhat(101);
        }

    }
}
