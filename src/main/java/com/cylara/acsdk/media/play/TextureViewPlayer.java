/*
 * Feeds decoder output to a bound TextureView: getSurface wraps the view's current SurfaceTexture,
 * and the inherited decoder is asked to reset whenever that texture becomes available or changes
 * size, so it can set up again on a fresh Surface. Each SurfaceTextureListener callback is also
 * forwarded to the parent when the parent implements that listener.
 */
package com.cylara.acsdk.media.play;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.codec.VideoDecoder;
import com.cylara.utils.Log;

public final class TextureViewPlayer extends VideoDecoder implements TextureView.SurfaceTextureListener
{
    private TextureView textureView;

    /** use the external listener if any */
    private TextureView.SurfaceTextureListener externalListener;

    public TextureViewPlayer(MediaComponent parent) {
        super("TextureViewPlayer", parent);
    }

    @Override
    protected Surface getSurface() {
        // Returns null when no view is bound or its texture does not exist yet; otherwise every
        // call creates a new Surface that the caller owns.
        Surface surface = null;
        if(textureView != null)
        {
            SurfaceTexture st = textureView.getSurfaceTexture();
            if(st != null) {
                surface = new Surface(st);
            }
        }

        return surface;
    }

    @Override
    protected void bindView(View view)
    {
        if(view instanceof TextureView)
        {
            if(view != textureView)
            {
                // Unbinding first clears the listener on any previous view, so only one
                // TextureView reports to this player.
                bindView(null);

                textureView = (TextureView) view;
                textureView.setSurfaceTextureListener(this);

                if(parent instanceof TextureView.SurfaceTextureListener) {
                    externalListener = (TextureView.SurfaceTextureListener)parent;
                }

                // A texture that is already available when the view is bound gets a reset straight
                // away rather than waiting for a callback.
                Surface surface = getSurface();
                if(surface != null && surface.isValid()) {
                    // Made only for this check; setup makes its own.
                    surface.release();
                    requestReset();
                }
            }
        }
        else if(textureView != null)
        {
            textureView.setSurfaceTextureListener(null);
            externalListener = null;
            textureView = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        Log.info(tag, "onSurfaceTextureAvailable(%d, %d)", width, height);

        requestReset();
        if(externalListener != null) {
            externalListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        Log.info(tag, "onSurfaceTextureSizeChanged(%d, %d)", width, height);
        requestReset();
        if(externalListener != null) {
            externalListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        Log.info(tag, "onSurfaceTextureDestroyed(), resetCount:" + resetCount);
        if(resetCount <= 0) {
            sendWhat(101);
        }

        // Without an external listener this returns true, which lets TextureView release the
        // SurfaceTexture itself; otherwise the parent decides.
        return (externalListener != null) ? externalListener.onSurfaceTextureDestroyed(surface) : true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
        if(externalListener != null) {
            externalListener.onSurfaceTextureUpdated(surface);
        }
    }
}
