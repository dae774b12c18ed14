/*
 * Connects a bound SurfaceView to the input layer and the player through three named callbacks in
 * the inherited listeners map: bindVideoView attaches or detaches the view, setOrientation chooses
 * how width and height are ordered, and setUICallback sets an extra touch listener. A positive
 * surface size goes to AcsInput.setViewSize and then, once an orientation is known, to the player
 * window size. Touches go first to the UI listener and then to inputEx, while key events go
 * straight to inputEx.
 */
package com.cylara.acsdk.media.play;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.frame.TouchListener;
import com.cylara.acsdk.media.AbstractMediaModule;
import com.cylara.acsdk.media.ValueCallback;
import com.cylara.utils.Log;

/**
 * Binds a SurfaceView to send its size to the input layer and the player, and forwards touches to
 * an external TouchListener and to AcsInputEx.
 */
public final class SurfaceViewInput extends AbstractMediaModule implements SurfaceHolder.Callback, View.OnTouchListener
{
    private SurfaceView surfaceView;
    /**
     * -1 matches no Configuration orientation, so window sizes are not pushed to the player until
     * setOrientation supplies one.
     */
    private int orientation = -1;

    /** use the external listener if any */
    private TouchListener uiCallback;

    private final AcsInputEx inputEx = new AcsInputEx();

    private final boolean inputEnabled;

    public SurfaceViewInput()
    {
        super("SurfaceViewInput", 2, null);
        SystemHelper.getPerfConfig().isVideoPerfEnabled();
        inputEnabled = true;

        registerCallbacks();
    }

    @Override
    public boolean handleEvent(Object data)
    {
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // A view that is not laid out yet reports 0 by 0 when bound, and such sizes are ignored.
        if(width <= 0 || height <= 0) {
            return;
        }
        AcsInput.setViewSize(width, height);

        applyWndSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        Log.info(super.tag, " -----------SurfaceViewPlayer onTouch -----------:", inputEnabled);

        if(uiCallback != null) {
            uiCallback.onTouch(v, event);
        }
        if (inputEnabled) {
            inputEx.onTouch(v, event);
        }
        // Returning true consumes every touch, so the view's own onTouchEvent handling never runs.
        return true;
    }

    //===================================================================================================
    // private

    private void applyWndSize(int width, int height)
    {
        // Portrait sends the shorter side as width and landscape the longer, whatever the surface
        // reports: a 1920x1080 surface gives setWndsize(1080, 1920) in portrait and
        // setWndsize(1920, 1080) in landscape; landscape also locks auto-rotation and portrait
        // unlocks it.
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            AcsInputEx.setAutoRotateLock(false);
            int w = Math.min(width, height);
            int h = Math.max(width, height);
            IPlayer.player().setWndsize(w, h);
        }
        else if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            AcsInputEx.setAutoRotateLock(true);
            int w = Math.max(width, height);
            int h = Math.min(width, height);
            IPlayer.player().setWndsize(w, h);
        }
    }

    private void bindView(View view)
    {
        if (view instanceof SurfaceView)
        {
            if (view != surfaceView) {
                // Detaching first removes this object's callbacks from the previously bound view,
                // so only one view feeds it at a time.
                bindView(null);

                surfaceView = (SurfaceView) view;
                surfaceView.getHolder().addCallback(this);
                surfaceView.setOnKeyListener(inputEx);
                surfaceView.setOnTouchListener(this);
            }

            // The current size is pushed right away, also when the same view is bound again,
            // because adding a callback to a surface that already exists does not trigger
            // surfaceChanged; the null holder is fine since surfaceChanged ignores it.
            surfaceChanged(null, 0, surfaceView.getWidth(), surfaceView.getHeight());
        }
        else
        {
            if (surfaceView != null)
            {
                surfaceView.getHolder().removeCallback(this);
                surfaceView.setOnKeyListener(null);
                surfaceView.setOnTouchListener(null);
                surfaceView = null;
            }
        }
    }

    private void registerCallbacks()
    {
        listeners.put("setUICallback", new ValueCallback() {
            @Override
            public void accept(Object param)
            {
                if(param instanceof TouchListener) {
                    uiCallback = (TouchListener) param;
                }
                else {
                    // Any value that is not a TouchListener, including null, removes the external
                    // listener.
                    uiCallback = null;
                }
            }
        });

        listeners.put("setOrientation", new ValueCallback() {
            @Override
            public void accept(Object param)
            {
                if(param instanceof Integer) {
                    // Only the low 8 bits are kept, so an Integer of 0x102 becomes 2; zero or an
                    // unchanged value is ignored, and a new value is applied at once to a bound
                    // view.
                    int value = ((Integer)param).intValue() & 0xff;
                    if(value > 0 && value != orientation)
                    {
                        orientation = value;
                        if (surfaceView != null)
                        {
                            applyWndSize(surfaceView.getWidth(), surfaceView.getHeight());
                        }
                    }
                }
            }
        });

        listeners.put("bindVideoView", new ValueCallback() {
            @Override
            public void accept(Object param)
            {
                if(param instanceof View) {
                    bindView((View)param);
                }
                else {
                    // Any non-View parameter, including null, unbinds the current view.
                    bindView(null);
                }
            }
        });
    }
}
