/*
 * Turns a bound TextureView into the input source for the session. Touches go to an optional UI
 * listener and then to AcsInputEx, which also gets key events, and every touch is consumed. View
 * sizes are pushed to AcsInput and, mapped by the orientation set through "setOrientation", to the
 * player's window size. The view, listener and orientation are set through the inherited listeners
 * map; handleEvent accepts no media events.
 */
package com.cylara.acsdk.media.play;

import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.frame.TouchListener;
import com.cylara.acsdk.media.AbstractMediaModule;
import com.cylara.acsdk.media.ValueCallback;

public final class TextureViewInput extends AbstractMediaModule implements View.OnTouchListener,
        TextureView.SurfaceTextureListener {
    private TextureView textureView;
    private final AcsInputEx inputHandler = new AcsInputEx();
    /**
     * -1 until setOrientation gives a positive value, so no window size is sent before that.
     */
    private int orientation = -1;
    private TouchListener uiCallback;
    private final boolean touchEnabled;

    public TextureViewInput() {
        super(TextureViewInput.class.getSimpleName(), 2, null);
        SystemHelper.getPerfConfig().isVideoPerfEnabled();
        this.touchEnabled = true;

        registerCallbacks();
    }

    private void updateWindowSize(int width, int height) {
        // Orientation 1 sends a portrait size and unlocks auto-rotate; 2 sends a landscape size
        // and locks it; any other value does nothing.
        if (this.orientation == 1) {
            AcsInputEx.setAutoRotateLock(false);
            IPlayer.player().setWndsize(width > height ? height : width, width > height ? width : height);
        } else if (this.orientation == 2) {
            AcsInputEx.setAutoRotateLock(true);
            // Puts the longer side first; for example a 1080x1920 view in orientation 2 gives
            // setWndsize(1920, 1080).
            IPlayer.player().setWndsize(width > height ? width : height, width > height ? height : width);
        }

    }

    private void registerCallbacks() {
        listeners.put("setUICallback", new ValueCallback() {
            @Override
            public void accept(Object obj) {
                if (obj instanceof TouchListener) {
                    uiCallback = (TouchListener) obj;
                } else {
                    uiCallback = null;
                }

            }
        });
        this.listeners.put("setOrientation", new ValueCallback() {
            @Override
            public void accept(Object obj) {
                if (obj instanceof Integer) {
                    // only the low byte carries the orientation
                    int value = (Integer)obj & 255;
                    // Zero and repeated values are ignored, so the window size is resent only on a
                    // real change.
                    if (value > 0 && value != orientation) {
                        orientation = value;
                        if (textureView != null) {
                            updateWindowSize(textureView.getWidth(), textureView.getHeight());
                        }
                    }
                }

            }
        });
        this.listeners.put("bindVideoView", new ValueCallback() {
            @Override
            public void accept(Object obj) {
                if (obj instanceof View) {
                    bindView((View)obj);
                } else {
                    bindView(null);
                }

            }
        } );
    }

    @Override
    public boolean handleEvent(Object e) {
        // Always refuses events; this module only handles input and view size.
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
        // Skips zero sizes, for example a view not yet laid out when bindView calls this with its
        // current size.
        if (w > 0 && h > 0) {
            AcsInput.setViewSize(w, h);
            this.updateWindowSize(w, h);
        }

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (this.uiCallback != null) {
            this.uiCallback.onTouch(view, event);
        }

        // touchEnabled is always true, so the UI listener and the input handler both see every
        // touch.
        if (this.touchEnabled) {
            this.inputHandler.onTouch(view, event);
        }

        // The touch is always reported as consumed, whatever the listeners did.
        return true;
    }

    public void bindView(View view) {
        if (view instanceof TextureView) {
            // Rebinding the same view keeps its listeners but still resends its size below.
            if (view != this.textureView) {
                this.bindView(null);
                this.textureView = (TextureView) view;
                this.textureView.setOnKeyListener(this.inputHandler);
                this.textureView.setOnTouchListener(this);
            }

            this.onSurfaceTextureSizeChanged(null, this.textureView.getWidth(), this.textureView.getHeight());
        } else if (this.textureView != null) {
            this.textureView.setOnKeyListener(null);
            this.textureView.setOnTouchListener(null);
            this.textureView = null;
        }
    }
}
