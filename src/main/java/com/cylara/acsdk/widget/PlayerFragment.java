/*
 * A retained Android fragment that shows a remote player's video in either a SurfaceView or a
 * TextureView, fits it to the fragment's area and turns player events into UI actions. A
 * PlayerDaemon attached through bindPlayer gets this fragment's Handler and posts numbered
 * messages. handleMessage turns them into relayouts, dialogs, debug text, orientation requests and
 * injected key or touch events, then passes each one to an optional outer callback. Settings are
 * written by the static initialize into shared preferences and read back in onViewCreated. An
 * audio service is bound on attach and unbound on detach, and its media filter, notification and
 * discarding follow the lifecycle and the show/hide calls.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telribex.client.player.PlayerService;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.extend.ExtendDispatcher;
import com.cylara.acsdk.frame.PlayerDaemon;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.acsdk.media.play.PcmAudioPlayer;
import com.cylara.utils.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PlayerFragment extends Fragment
        implements Handler.Callback, View.OnClickListener, View.OnLayoutChangeListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Appending hashCode lets log lines from several fragment instances be told apart.
     */
    private final String logTag = "PlayerFragment" + hashCode();
    private PlayerDaemon player;
    private View textureView;
    private View surfaceView;
    private View videoView;
    private TextView waterMarkView;
    private FragmentListener fragmentListener;
    private OnProgressBarListener progressBarListener;
    private Handler.Callback callback;
    private Handler handler;
    private TextView titleView;
    private TextView profileView;
    private TextView networkView;
    private TextView detailView;
    private TextView loadingView;
    private AlertDialog terminateDialog;
    private AlertDialog rebootDialog;
    private boolean enableAlert;
    private boolean enableStretch;
    private boolean enableProgressBar = true;
    private boolean enableSoftInput;
    private boolean autoRotate;
    /**
     * videoWidth and videoHeight hold the last laid-out size of the root view, not the stream
     * size; onViewCreated resets them to 0 so the first layout always counts as a change.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Caches profile.orientation from the last fitVideoView call; -1 until then, so message 1210
     * relayouts unless its arg1 equals the cached value.
     */
    private int orientation;
    /**
     * Last arg1 of a frame-changed message received while not paused; -1 until the first one.
     */
    private int frameVisibleState;
    /**
     * Set by changeToTextureView and cleared by message 1221, which then hides the surface view
     * once.
     */
    private boolean surfaceViewHidden = false;
    private String detailSuffix;
    /**
     * Toggled by showPlayer, hidePlayer and setCheckFrameTimeout, and read only by the
     * frame-changed case.
     */
    private boolean frameTimeoutEnabled = true;
    /**
     * Created in onStop when audio is not kept, and stopped and dropped in onStart and onDestroy.
     */
    private PcmAudioPlayer pcmPlayer;
    private AudioTrackPlayerService audioService;
    /**
     * True only between onServiceConnected and a disconnect or detach; onDetach uses it to decide
     * whether the media filter must be cleared.
     */
    private boolean serviceBound = false;

    /**
     * Installed on IPlayer in onResume while playing and removed in onPause and onDestroy; each
     * sample is queued on the handler, so dispatch to videoView happens on the looper of the
     * thread that ran onCreate.
     */
    private final AcsPlayer.CtrlCallback ctrlCallback = new AcsPlayer.CtrlCallback() {
        @Override
        public void onKeyEvent(AcsInput.KeySample keySample) {
            if (handler != null) {
                handler.sendMessage(Message.obtain(null, 1215, keySample));
            }
        }

        @Override
        public void onTouchEvent(AcsInput.TouchSample touchSample) {
            if (handler != null) {
                // Touch samples go through AcsInput.denormalizeTouch before they are queued, while
                // key samples are queued as received.
                AcsInput.TouchSample sample = AcsInput.denormalizeTouch(touchSample);
                handler.sendMessage(Message.obtain(null, 1216, sample));
            }
        }
    };

    /**
     * Terminates the player, then posts 1200, which has no case of its own in handleMessage and so
     * only reaches the outer callback set by setCallback.
     */
    private final DialogInterface.OnClickListener terminateListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int i) {
            if (player != null) {
                Log.info(logTag, "[terminate] DialogInterface.OnClickListener = ");
                player.terminateFromUi();
            }
            handler.sendEmptyMessage(1200);
        }
    };

    /**
     * The reboot request goes to ExtendDispatcher before the player is terminated.
     */
    private final DialogInterface.OnClickListener rebootListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int i) {
            ExtendDispatcher.rebootDevice();
            if (player != null) {
                Log.info(logTag, "[terminate] DialogInterface.mRebootConfirmListener = ");
                player.terminateFromUi();
            }
        }
    };

    public interface FragmentListener {
        void onPause();

        void onResume();
    }

    public interface OnProgressBarListener {
        void onProgressBarVisible(int status);
    }

    /**
     * Reuses rebootDialog, the one with a Cancel button, for any message and positive action. With
     * forcely true the text and button are replaced even while it is showing. After onDestroyView
     * nulls the dialog, the call does nothing.
     */
    private void showDialog(String msg, DialogInterface.OnClickListener l, boolean forcely) {
        if (rebootDialog != null && (forcely || !rebootDialog.isShowing())) {
            rebootDialog.setMessage(msg);
            rebootDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), l);
            rebootDialog.show();
        }
    }

    /**
     * Connects the bound AudioTrackPlayerService to the player singleton as its media filter.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioTrackPlayerService.ServiceBinder binder = (AudioTrackPlayerService.ServiceBinder) service;
            audioService = binder.getService();

            Log.info(logTag, "-- onServiceConnected --");
            ((PlayerDaemon) PlayerService.getInstance()).setMediaFilter(audioService);
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            Log.info(logTag, "-- onServiceDisconnected --");
            serviceBound = false;
            audioService = null;
        }
    };


    /**
     * With stretch on, the view fills its parent and the cached layout size is reported to
     * AcsInput. Otherwise the profile's shape is scaled to fit inside availW x availH and
     * centered. Example: profile 720x1280 gives w=720, h=1280, ratio≈1.778; in a 1000x1000 area
     * dh≈1778 exceeds 1000, so dw≈562.5, which gives 562x1000.
     */
    private void fitVideoView(int availW, int availH) {
        if (enableStretch) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            Log.info(logTag, "setLayoutParams(%d, %d)", lp.width, lp.height);
            videoView.setLayoutParams(lp);
            AcsInput.setViewSize(videoWidth, videoHeight);
        } else {
            Log.info(logTag, "-- centerInParent(%d, %d) --", availW, availH);
            MediaInfo profile = IPlayer.player().getProfile(2);
            int w;
            int h;

            orientation = profile.orientation;
            Log.info(logTag, "mOrientation=" + profile.orientation + ", mAutoRotate=" + autoRotate);
            // With autoRotate, orientation value 1 gives a tall box and any other value a wide
            // one. Without autoRotate the box is always tall, whatever the stream reports.
            if (autoRotate) {
                if (profile.orientation == 1) {
                    w = Math.min(profile.width, profile.height);
                    h = Math.max(profile.width, profile.height);
                } else {
                    w = Math.max(profile.width, profile.height);
                    h = Math.min(profile.width, profile.height);
                }
            } else {
                w = Math.min(profile.width, profile.height);
                h = Math.max(profile.width, profile.height);
            }

            // A zero or negative size, such as before the first layout or before the profile has
            // dimensions, leaves the layout untouched; the orientation cache has already been
            // updated by then.
            if (availW <= 0 || availH <= 0 || w <= 0 || h <= 0) {
                return;
            }

            // find the right scale ratio, keep one side of the available area and round the other
            float ratio = (float) h / w;
            float dh = availW * ratio;
            int videoW, videoH;
            if ((int) dh > availH) {
                float dw = availH / ratio;
                // Only fractions above 0.5 round up; exactly .5 rounds down, so 562.5 becomes 562.
                videoW = (int) dw + (dw - (int) dw > 0.5 ? 1 : 0);
                videoH = availH;
            } else {
                videoW = availW;
                videoH = (int) dh + (dh - (int) dh > 0.5 ? 1 : 0);
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            lp.width = videoW;
            lp.height = videoH;
            // Centering keeps the letterbox bars equal on both sides of the fitted view.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            Log.info(logTag, "setLayoutParams(%d, %d)", lp.width, lp.height);
            videoView.setLayoutParams(lp);

            // AcsInput gets the size the video actually occupies, not the whole available area.
            AcsInput.setViewSize(lp.width, lp.height);
        }
    }

    /**
     * Uses the root view's current size rather than the cached videoWidth and videoHeight; before
     * a view exists it only logs.
     */
    private void relayoutVideoView() {
        View rootView = getView();
        if (rootView != null) {
            fitVideoView(rootView.getWidth(), rootView.getHeight());
        } else {
            Log.warn(logTag, "getView() = " + rootView);
        }
    }

    /**
     * Stores display options that onViewCreated reads, so they only affect fragments whose view is
     * created afterwards; apply updates the in-memory preferences at once and writes them to disk
     * later.
     */
    public static void initialize(boolean autoRotate, boolean enableAlert, boolean enableStretch, boolean enableSoftInput, boolean enableProgressBar) {
        SharedPreferences.Editor editor = SystemHelper.getPrefs().edit();
        editor.putBoolean("activityAutoRotate", autoRotate);
        editor.putBoolean("fragmentEnableAlert", enableAlert);
        editor.putBoolean("fragmentEnableStretch", enableStretch);
        editor.putBoolean("fragmentEnableSoftInput", enableSoftInput);
        editor.putBoolean("fragmentEnableProgressBar", enableProgressBar);
        editor.apply();
    }

    /**
     * Read fresh on each call; changeActivityOrientation checks this rather than the autoRotate
     * field cached in onViewCreated.
     */
    public static boolean activityAutoRotate() {
        return SystemHelper.getPrefs().getBoolean("activityAutoRotate", false);
    }

    @Override
    public void onAttach(Context context) {
        Log.info(logTag, "-- onAttach --");
        super.onAttach(context);
        Intent intent = new Intent(getActivity(), AudioTrackPlayerService.class);
        // The binding is made against the activity and undone in onDetach, connected or not.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        Log.info(logTag, "-- onDetach --");
        super.onDetach();
        // If the fragment detaches before the connection completes, serviceBound is still false
        // and only the binding is undone here.
        if (serviceBound) {
            // The local variable hides the field and refers to the same singleton that received
            // the filter in onServiceConnected.
            PlayerDaemon player = (PlayerDaemon) PlayerService.getInstance();
            player.clearAudioMediaFilter();
            serviceBound = false;
        }
        // The binding made in onAttach is undone whether or not the connection ever completed.
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.info(logTag, "-- onCreate --");
        super.onCreate(savedInstanceState);
        // Created here so that the messages posted in onViewCreated have a handler. With
        // setRetainInstance on, onCreate and onDestroy do not run on a configuration change, so
        // this handler outlives view recreation.
        handler = new Handler(this);
    }

    @Override
    public void onDestroy() {
        Log.info(logTag, "-- onDestroy --");
        super.onDestroy();
        // Clears the listeners and the input callback first, then detaches the view from the
        // player and terminates it before removing the player's UI handler.
        callback = null;
        fragmentListener = null;
        IPlayer.player().setCtrlCallback(null);
        if (player != null) {
            player.bindView(null);
            Log.info(logTag, "[terminate] onDestroy = ");
            player.terminateFromUi();
            player.setUiHandler(null);
        }
        if (handler != null) {
            // Passing null drops every pending message and runnable, including the
            // self-rescheduling 1207 refresh; nulling the field makes ctrlCallback and the other
            // null checks drop later events.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (pcmPlayer != null) {
            pcmPlayer.stop();
            pcmPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.info(logTag, "-- onCreateView --");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_player, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.info(logTag, "-- onViewCreated --");
        surfaceView = view.findViewById(R.id.surfaceView);
        textureView = view.findViewById(R.id.textureView);

        // The default value 101 selects the SurfaceView, and any other stored value selects the
        // TextureView; the view not chosen is set to GONE.
        if (SystemHelper.getPrefs().getInt("videoPlayFeature", 101) == 101) {
            Log.info(logTag, "-- onViewCreated surfaceview --");
            videoView = surfaceView;
            videoView.setVisibility(View.VISIBLE);

            textureView.setVisibility(View.GONE);
        } else {
            videoView = textureView;
            surfaceView.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
            textureView.setAlpha(1f);
        }
        videoView.setKeepScreenOn(true);
        waterMarkView = view.findViewById(R.id.tvWaterMark);
        updateWaterMark();

        titleView = view.findViewById(R.id.tvTitle);
        profileView = view.findViewById(R.id.tvProfile);
        networkView = view.findViewById(R.id.tvNetwork);
        detailView = view.findViewById(R.id.tvDetail);
        loadingView = view.findViewById(R.id.tvLoading);
        view.findViewById(R.id.btnReboot).setOnClickListener(this);
        view.findViewById(R.id.btnHome).setOnClickListener(this);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        ((Spinner) view.findViewById(R.id.spinnerProfiles)).setOnItemSelectedListener(this);

        // One builder makes both dialogs: terminateDialog is created before the Cancel button is
        // added, so it has only OK, while rebootDialog has both. Neither can be dismissed with
        // back.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
        dialogBuilder.setTitle(R.string.info);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        dialogBuilder.setCancelable(false);
        terminateDialog = dialogBuilder.create();
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        rebootDialog = dialogBuilder.create();

        // Layout changes of the root view reach onLayoutChange, which refits the video;
        // onDestroyView removes this listener.
        view.addOnLayoutChangeListener(this);

        videoWidth = videoHeight = 0;
        orientation = -1;
        frameVisibleState = -1;

        SharedPreferences prefs = SystemHelper.getPrefs();
        // These defaults (alerts on, stretch off, soft input off, progress bar on) apply when
        // initialize has never been called.
        enableAlert = prefs.getBoolean("fragmentEnableAlert", true);
        enableStretch = prefs.getBoolean("fragmentEnableStretch", false);
        enableSoftInput = prefs.getBoolean("fragmentEnableSoftInput", false);
        enableProgressBar = prefs.getBoolean("fragmentEnableProgressBar", true);
        autoRotate = activityAutoRotate();
        Log.info(logTag, "enableAlert = " + enableAlert);
        Log.info(logTag, "enableStretch = " + enableStretch);
        Log.info(logTag, "enableSoftInput = " + enableSoftInput);
        Log.info(logTag, "enableProgressBar = " + enableProgressBar);
        Log.info(logTag, "autoRotate = " + autoRotate);

        // Queued rather than run directly, so by the time the messages run, every view field
        // assigned above is set. The stored profile JSON goes with 1208; an empty string fails to
        // parse there and is ignored.
        handler.sendEmptyMessage(1205);
        handler.sendMessage(Message.obtain(null, 1208, prefs.getString("playerProfile", "")));
    }








    /**
     * Runs on the UI thread via the activity. An empty WaterMark preference hides the view.
     * Otherwise a WatermarkDrawable with the stored text, colour and size, where a stored size of
     * 0 means 13, becomes its background.
     */
    public void updateWaterMark() {
        if (waterMarkView == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String wm = SystemHelper.getPrefs().getString("WaterMark", "");
                if ((wm != null) && (!TextUtils.isEmpty(wm))) {
                    ArrayList<String> watermarkStrings = new ArrayList<String>();
                    watermarkStrings.add(wm);
                    String colorString = SystemHelper.getPrefs().getString("WaterMarkClr", "");
                    int textSize = SystemHelper.getPrefs().getInt("WaterMarkTextSize", 0);
                    if (textSize == 0) {
                        textSize = 13;
                    }
                    waterMarkView.setBackgroundDrawable(new WatermarkDrawable(getActivity(), watermarkStrings, -20,
                            textSize, colorString));
                } else {
                    waterMarkView.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Cancels and nulls both dialogs, so the terminate and alert cases and showDialog skip them
     * until onViewCreated builds new ones.
     */
    @Override
    public void onDestroyView() {
        Log.info(logTag, "-- onDestroyView --");
        super.onDestroyView();

        if (terminateDialog != null) {
            terminateDialog.cancel();
            terminateDialog = null;
        }
        if (rebootDialog != null) {
            rebootDialog.cancel();
            rebootDialog = null;
        }

        View rootView = getView();
        if (rootView != null) {
            rootView.removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.info(logTag, "-- onActivityCreated --");
        super.onActivityCreated(savedInstanceState);

        // Retain this instance when orientation changes
        setRetainInstance(true);
        // Because the instance is retained, the player survives while views are recreated, so the
        // new videoView has to be rebound to it.
        if (player != null) {
            player.bindView(videoView);
        }
    }

    @Override
    public void onStart() {
        Log.info(logTag, "-- onStart --");
        super.onStart();
        // Stops the PCM player started in onStop once the fragment is visible again.
        if (pcmPlayer != null) {
            pcmPlayer.stop();
            pcmPlayer = null;
        }
        SystemHelper.getPerfConfig().isCameraPerfEnabled();
        // Reset so the 1207 debug refresh starts with an empty suffix.
        detailSuffix = null;
    }

    @Override
    public void onStop() {
        Log.info(logTag, "-- onStop getAudioKeeping = " + IPlayer.player().getAudioKeeping() + "--");
        super.onStop();

        // When audio is not kept, a PcmAudioPlayer is started while the fragment is stopped. When
        // it is kept and the service is connected, the service's notification is started instead;
        // onResume stops it.
        if (pcmPlayer == null) {
            if (!IPlayer.player().getAudioKeeping()) {
                pcmPlayer = new PcmAudioPlayer();
                pcmPlayer.start();
            }
        }
        if ((audioService != null)) {
            if (IPlayer.player().getAudioKeeping()) {
                audioService.startNotification();
            }
        }
    }

    @Override
    public void onResume() {
        Log.info(logTag, "-- onResume --");
        super.onResume();

        if (audioService != null) {
            audioService.stopNotification();
        }
        if (fragmentListener != null) {
            fragmentListener.onResume();
        }
        // Cancels a pending delayed pause (1211) or pause timeout (7000) so neither fires after
        // the fragment is back in front.
        if (handler != null) {
            handler.removeMessages(1211);
            handler.removeMessages(7000);
        }
        if (player != null) {
            Log.info(logTag, "-- onResume -- mPlayer.isPlaying() " + player.isPlaying());
        } else {
            Log.info(logTag, "-- onResume -- mPlayer is null");
        }

        // Only a playing player is resumed; the input callback is re-installed and the orientation
        // is requested again from the media info's qmax value.
        if (player != null && player.isPlaying()) {
            player.pause(false);
            IPlayer.player().setCtrlCallback(ctrlCallback);
            changeActivityOrientation(getActivity(), player.getMediaInfo().qmax);
        }

        // A TextureView is refit from the cached layout size, since no layout change may occur on
        // resume.
        if (videoView instanceof TextureView) {
            fitVideoView(videoWidth, videoHeight);
        }
    }

    @Override
    public void onPause() {
        Log.info(logTag, "-- onPause --");
        super.onPause();

        if (fragmentListener != null) {
            fragmentListener.onPause();
        }
        // The input callback is removed before pausing, so no remote key or touch events are
        // queued while in the background.
        IPlayer.player().setCtrlCallback(null);
        if (handler != null && player != null && player.isPlaying()) {
            player.pause(true);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Acts only when the size differs from the cached one. Example: a rotation from 1080x1920
        // to 1920x1080 refits the video, while a relayout at the same size does nothing.
        int w = right - left, oldW = oldRight - oldLeft;
        int h = bottom - top, oldH = oldBottom - oldTop;
        if (w != videoWidth || h != videoHeight) {
            Configuration conf = getResources().getConfiguration();
            Log.info(logTag, "-- onLayoutChange(%d) -- (%d,%d) -> (%d,%d)", conf.orientation, oldW, oldH, w, h);
            videoWidth = w;
            videoHeight = h;

            // attempt to fit video-size
            fitVideoView(w, h);
        }
    }

    /**
     * Resets the debug panel's left and top margins to 0 while keeping its right and bottom
     * margins.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View v = getView();
        if (v != null) {
            View panel = v.findViewById(R.id.layout_debug_panel);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
            lp.setMargins(0, 0, lp.rightMargin, lp.bottomMargin);
            panel.setLayoutParams(lp);
        }
    }


    /**
     * Each case does its UI work and then falls through to the outer callback; if none is set, the
     * message counts as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1210: // orientation changed
                Log.info(logTag, "MSGID_UI_ORIENTATION(" + player + ", " + handler + ") "
                        + msg.arg1 + ", mAutoRotate=" + autoRotate);
                // The relayout is skipped when the reported orientation matches the one cached by
                // the last fit.
                if (msg.arg1 != orientation) {
                    relayoutVideoView();
                }
                break;

            case 1203: // frame changed
                // A missing player is treated as paused, so only the loading-timeout message is
                // removed.
                boolean paused = (player != null) ? player.isPaused() : true;
                Log.info(logTag, "MSGID_UI_FRAME_CHANGED(" + player + ", " + handler + ") "
                        + msg.arg1 + ", paused=" + paused + ", mFrameVisible=" + frameVisibleState);
                if (handler != null) {
                    if (!paused) {
                        if (msg.arg1 == 0 && frameVisibleState != 0 && frameTimeoutEnabled) {
                            Log.info(logTag, "MSGID_UI_FRAME_CHANGED -> mCheckFrameTimeout");
                        } else if (msg.arg1 > 0) {
                            Log.info(logTag, "MSGID_UI_FRAME_CHANGED -> relayoutVideoView");
                            relayoutVideoView();
                            handler.removeMessages(7001);
                        }

                        // The state is recorded only while playing; while paused, only a pending
                        // loading timeout is cancelled.
                        frameVisibleState = msg.arg1;
                    } else {
                        handler.removeMessages(7001);
                    }
                }
                break;

            case 1202: // first frame
                Log.info(logTag, "MSGID_UI_FIRST_FRAME(" + player + ", " + handler + ")");
                if (player != null) {
                    // Rebinds the current videoView before refitting, so the player draws to
                    // whichever view is active.
                    player.bindView(videoView);
                }
                relayoutVideoView();
                break;

            case 7001: // loading timeout
                Log.info(logTag, "UIERR_LOADING_TIMEOUT(" + player + ", " + handler + ")");
                if (player != null) {
                    // The message id is passed along with the string resource for the error.
                    player.onErrorResId(msg.what, R.string.poor_network);
                }
                break;

            case 7000: // pause timeout
                Log.info(logTag, "UIERR_PAUSE_TIMEOUT(" + player + ", " + handler + ")");
                if (player != null) {
                    player.onErrorResId(msg.what, R.string.background_timeout);
                }
                break;
            case 1220:
                break;
            case 1211: // delayed pause
                Log.info(logTag, "MSGID_UI_PAUSE_DELAYED(" + player + ", " + handler + ")");
                if (player != null) {
                    player.pause(true);
                }
                break;

            case 1208: // player profile
                try {
                    // Reads player.profile.video from the JSON; a missing key, a non-string obj or
                    // an empty string throws, which is ignored and leaves the text unchanged.
                    JSONObject json = new JSONObject((String) msg.obj);
                    String d = json.getJSONObject("player").getJSONObject("profile").getString("video");
                    profileView.setText(d);
                } catch (Exception e) {
                    // ignored
                }
                break;

            case 1205: // network configuration
                AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetworkConfig();
                // Shows the network config as address, audio port with socket type, video port
                // with socket type, then MTU.
                titleView.setText(String.format("%s,%d(%s),%d(%s),%d",
                        network.address,
                        network.audioPort, network.aSockType,
                        network.videoPort, network.vSockType,
                        network.mtu));
                break;

            case 1206:
                String info = (String) msg.obj;
                // Cuts the text at the last ", raw", so "rtt 20ms, raw 123" shows as "rtt 20ms".
                // index > 0 means text that starts with that marker is shown whole.
                int index = info.lastIndexOf(", raw");
                networkView.setText(index > 0 ? info.substring(0, index) : info);
                break;

            case 1207: // periodic refresh of the debug details
                // Reschedules itself every 1000 ms while the detail view is visible; the loop ends
                // once the view is hidden or the player or handler is gone, and triggerDebugPanel
                // restarts it.
                if (player != null && handler != null && detailView.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(detailSuffix)) {
                        detailSuffix = "";
                    }
                    detailView.setText(player.getElapsedTime() + " " + detailSuffix);
                    handler.sendEmptyMessageDelayed(1207, 1000);
                }
                break;

            case 1201: // terminate
                Log.info(logTag, "MSGID_UI_TERMINATE(" + player + ", " + handler + ") " + msg.obj);
                String reason = (String) msg.obj;
                // Shown only when alerts are enabled and the dialog is not already showing, so the
                // first reason stays while it is up.
                if (enableAlert && terminateDialog != null) {
                    if (!terminateDialog.isShowing()) {
                        terminateDialog.setMessage(reason);
                        terminateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), terminateListener);
                        terminateDialog.show();
                    }
                }
                break;

            case 1217:
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject((String) msg.obj);
                    String message = jsonObject.optString("message");
                    if (enableAlert) {
                        // optString returns "" when "message" is absent; the reboot-style dialog
                        // is forced even if it is already showing.
                        showDialog(message, terminateListener, true);
                    }
                } catch (Exception e) {
                    // ignored
                }
                break;
            case 1303: // screen brightness, 0..255
                Object object = msg.obj;
                try {
                    int brightness = (Integer) object;
                    Window window = getActivity().getWindow();
                    WindowManager.LayoutParams attr = window.getAttributes();
                    // Maps 0..255 to the window's 0.0..1.0 brightness, for example 128 to about
                    // 0.502. A non-Integer obj throws, and the Throwable is swallowed.
                    attr.screenBrightness = brightness / 255.0f;
                    window.setAttributes(attr);
                } catch (Throwable e) {
                }
                break;
            case 1214:
                relayoutVideoView();
                break;

            case 1221: // first frame on the surface view
                // Only with the HMTP player feature and the native codec flag set. This case
                // finishes a changeToTextureView switch by hiding the surface view once.
                if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                    boolean nativeAMediaCodec = KPCloudTransferDriver.getNativeAMediaCodec();
                    if (nativeAMediaCodec) {
                        Log.info(logTag, "MSGID_UI_FIRST_FRAME_SURFACEVIEW");
                        relayoutVideoView();
                        if (surfaceViewHidden) {
                            Log.info(logTag, "MSGID_UI_FIRST_FRAME_SURFACEVIEW -> GONE");
                            surfaceViewHidden = false;
                            surfaceView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 1204: // display changed
                Log.info(logTag, "MSGID_UI_DISPLAY_CHANGED(" + player + ", " + handler + ") "
                        + msg.arg1 + ", mAutoRotate=" + autoRotate);
                // The orientation is requested first, then the video is refit to the current root
                // size.
                changeActivityOrientation(getActivity(),msg.arg1);
                relayoutVideoView();
                break;

            case 1215: // key event
                try {
                    AcsInput.KeySample keySample = (AcsInput.KeySample) msg.obj;
                    KeyEvent keyEvent = keySample.toKeyEvent();
                    // Remote keys go straight to videoView, bypassing this fragment's
                    // dispatchKeyEvent, so volume keys are not filtered here.
                    videoView.dispatchKeyEvent(keyEvent);
                } catch (Exception e) {
                    // ignored
                }
                break;

            case 1216: // touch event
                try {
                    AcsInput.TouchSample touchSample = (AcsInput.TouchSample) msg.obj;
                    MotionEvent me = touchSample.toMotionEvent();
                    videoView.dispatchTouchEvent(me);
                    // The MotionEvent is recycled after dispatch because it was created for this
                    // dispatch only.
                    me.recycle();
                } catch (Exception e) {
                    // ignored
                }
                break;

            default:
                break;
        }

        // The outer callback's result becomes the return value.
        return (callback != null) ? callback.handleMessage(msg) : true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnReboot) {
            // Reboot asks for confirmation through the shared dialog; Home and Back are sent as
            // key presses through AcsInputEx.
            showDialog(getString(R.string.reboot_or_not), rebootListener, true);
        } else if (id == R.id.btnHome) {
            AcsInputEx.sendKeyPress(KeyEvent.KEYCODE_HOME);
        } else if (id == R.id.btnBack) {
            AcsInputEx.sendKeyPress(KeyEvent.KEYCODE_BACK);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is used directly as the profile group index.
        IPlayer.player().setProfileGroup(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Any argument that is not a PlayerDaemon, null included, unbinds the current player by
     * clearing its view and UI handler.
     */
    @SuppressWarnings("unused")
    public final void bindPlayer(Object player) {
        Log.info(logTag, "-- bindPlayer --" + player);

        if (player instanceof PlayerDaemon) {
            this.player = (PlayerDaemon) player;
            this.player.setUiHandler(handler);
            this.player.bindView(videoView);
        } else if (this.player != null) {
            this.player.bindView(null);
            this.player.setUiHandler(null);
            this.player = null;
        }
    }

    public final PlayerDaemon getPlayer() {
        return player;
    }

    public void setCallback(Handler.Callback cb) {
        callback = cb;
    }

    /**
     * Toggles the debug panel; when it becomes visible, a pending 1207 is removed first, so only
     * one refresh loop runs.
     */
    public void triggerDebugPanel() {
        View tv = getView().findViewById(R.id.layout_debug_panel);
        // isShown is also false when an ancestor is hidden, in which case the panel becomes
        // VISIBLE.
        tv.setVisibility(tv.isShown() ? View.GONE : View.VISIBLE);
        if (tv.getVisibility() == View.VISIBLE) {
            handler.removeMessages(1207);
            handler.sendEmptyMessage(1207);
        }
    }

    public void triggerVirkeyLayout() {
        View layout = getView().findViewById(R.id.layout_virkey);
        layout.setVisibility(layout.isShown() ? View.GONE : View.VISIBLE);
    }

    /**
     * Volume up and down are not forwarded, and every other key goes to the active video view.
     */
    public void dispatchKeyEvent(KeyEvent ke) {
        int keyCode = ke.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            videoView.dispatchKeyEvent(ke);
        }
    }

    public void setFragmentListener(FragmentListener listener) {
        fragmentListener = listener;
    }

    /**
     * Needs the view to exist, since loadingView is assigned in onViewCreated.
     */
    public void setProgressBar(String text, OnProgressBarListener listener) {
        loadingView.setText(text);
        progressBarListener = listener;
    }

    public void changeActivityOrientation(Activity activity, int mediaInfoOrientation) {
        // Requires the auto-rotate preference, a non-negative value and a bound player. The value
        // packs rotation in bits 8–15 and orientation in bits 0–7, so 0x0301 gives rotation 3 and
        // orientation 1.
        if (activityAutoRotate() && mediaInfoOrientation >= 0 && player != null) {
            Log.info(logTag, "changeActivityOrientation orientation :" + mediaInfoOrientation);
            int rotation = (mediaInfoOrientation >> 8) & 0xFF;
            int orientation = mediaInfoOrientation & 0xFF;
            int activityOrientation = KPCloudTransferDriver.nativeGetActivityOrientation(orientation, rotation);
            StringBuilder sb = new StringBuilder();
            sb.append("nativeGetActivityOrientation(")
                    .append(orientation).append(":").append(KPCloudTransferDriver.descOrientation(orientation)).append(", ")
                    .append(rotation).append(":").append(KPCloudTransferDriver.descRotation(rotation)).append(") = ")
                    .append(activityOrientation).append(":").append(KPCloudTransferDriver.descScreenOrientation(activityOrientation));
            Log.info(logTag, sb.toString());


            // A native result of 0 becomes landscape, or reverse landscape when rotation is 3; any
            // other result is passed to setRequestedOrientation unchanged.
            if (activityOrientation == 0) {
                if (rotation == 3) {
                    android.util.Log.e(logTag, "--- SCREEN_ORIENTATION_REVERSE_LANDSCAPE ----");
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    android.util.Log.e(logTag, " --- SCREEN_ORIENTATION_LANDSCAPE ---");
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                android.util.Log.e(logTag, " --- SCREEN_ORIENTATION_PORTRAIT ---");
                activity.setRequestedOrientation(activityOrientation);
            }
        }
    }

    /**
     * Switches output to the TextureView at runtime. The surface view stays visible until message
     * 1221 sees surfaceViewHidden and hides it. The player is rebound and the video refit from the
     * cached layout size.
     */
    public void changeToTextureView() {
        Log.info(logTag, "--------changeToTextureView------------");
        surfaceViewHidden = true;
        videoView = textureView;
        videoView.setVisibility(View.VISIBLE);
        Log.info(logTag, "amlogic is " + false);
        textureView.setAlpha(1f);
        videoView.setKeepScreenOn(true);

        if (player != null) {
            player.bindView(videoView);
        }
        if (videoView instanceof TextureView) {
            fitVideoView(videoWidth, videoHeight);
        }
    }

    public boolean getPixelCopyFlag(){return false;}
    public Bitmap getPixelCopyBitmap(){return null;}
    public void setOpenGallery(boolean open){}

    public ImageView getShieldImg() {return null;}

    /**
     * Shows the root view, re-enables the frame timeout check and asks the audio service to stop
     * discarding; hidePlayer does the reverse.
     */
    public void showPlayer() {
        Log.info(logTag, "showPlayer");
        if(getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
        frameTimeoutEnabled = true;
        if (audioService != null) {
            audioService.stopDiscarding();
        }
    }

    public void hidePlayer() {
        Log.info(logTag, "hidePlayer");
        if(getView() != null) {
            getView().setVisibility(View.GONE);
        }
        frameTimeoutEnabled =false ;
        if (audioService != null) {
            audioService.startDiscarding();
        }
    }

    /**
     * The Boolean is unboxed, so passing null throws a NullPointerException.
     */
    public void setCheckFrameTimeout(Boolean on){
        frameTimeoutEnabled = on;
    }
}
