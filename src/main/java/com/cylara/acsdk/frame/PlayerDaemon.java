/*
 * Runs one streaming player session on its own HandlerThread and moves it through the states NONE,
 * SETUP, LAUNCH, PLAYING, TERMINATE and RELEASE. The public control methods check or change state
 * and post messages to playerHandler, and handleMessage then runs the matching handle method on
 * the player thread, so player work is serialized on that thread. Player callbacks feed two
 * MediaFilterManager chains: playDispatcher for incoming audio and video, and recordDispatcher for
 * outgoing microphone and camera streams. Status events are cloned and re-posted to the player
 * thread, where handleEvent turns codes into errors, listener calls and messages for the optional
 * uiHandler. setup must run before launch, and terminate queues unbind, terminate and release in
 * that order.
 */
package com.cylara.acsdk.frame;

import static com.cylara.acsdk.adapter.IPlayer.getFeature;
import static com.cylara.acsdk.adapter.IPlayer.player;

import android.Manifest;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.telribex.client.utils.AppUtils;
import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.PerfConfig;
import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.extend.DeviceInfo;
import com.cylara.acsdk.extend.ExtendDispatcher;
import com.cylara.acsdk.media.CodecFilter;
import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.MediaFilterManager;
import com.cylara.acsdk.media.MediaPool;
import com.cylara.acsdk.media.ValueCallback;
import com.cylara.acsdk.media.ViewTouchEvent;
import com.cylara.acsdk.media.codec.AudioDecoder;
import com.cylara.acsdk.media.codec.VideoDecoder;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.acsdk.media.record.CameraRecorder;
import com.cylara.acsdk.sensorlocation.LocationControl;
import com.cylara.acsdk.sensorlocation.SensorControl;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PermissionHelper;
import com.cylara.utils.AppContextHolder;
import com.cylara.utils.DeviceIdUtils;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Handler.Callback for its own player thread and as the play and record callback that
 * launch registers on the player.
 */
public class PlayerDaemon implements Handler.Callback, AcsPlayer.PlayCallback, AcsPlayer.RecordCallback {

    /**
     * Session listener stored by setup; it receives errors, stream samples, permission requests
     * and lifecycle notifications such as onReady and onTerminated.
     */
    private PlayerEventListener callback;
    private CameraListener recordCallback;

    /**
     * Filters are kept per stream type: 1 is the audio stream and 2 the video stream, as the
     * microphone and camera permission checks in onOutmediaInit show.
     */
    private final MediaFilterManager playDispatcher = new MediaFilterManager();
    private final MediaFilterManager recordDispatcher = new MediaFilterManager();

    /**
     * Bound to playerThread's looper; setup replaces it with a fresh instance after clearing the
     * old one's queue, and it is null before the first setup.
     */
    protected Handler playerHandler;
    private ExtendDispatcher extendDispatcher;

    /**
     * Control message ids handled by handleMessage; they are sent only to playerHandler.
     */
    protected final static int MSGID_PLAYER_SETUP           = 1000;
    protected final static int MSGID_PLAYER_RELEASE         = 1001;
    private final static int MSGID_PLAYER_BINDVIEW          = 1002;
    private final static int MSGID_PLAYER_PAUSE             = 1003;
    protected final static int MSGID_PLAYER_LAUNCH          = 1004;
    protected final static int MSGID_PLAYER_TERMINATE       = 1005;
    private final static int MSGID_PLAYER_MUTE              = 1006;
    private final static int MSGID_PLAYER_VIDEO_QUALITY     = 1007;
    private final static int MSGID_PLAYER_VIDEO_KEEPALIVE   = 1009;

    /**
     * Carries a cloned AcsArgs in obj, the status type in arg1 and the subtype in arg2.
     */
    private final static int MSGID_PLAYER_EVENT             = 901;

    /**
     * Lifecycle states; their values index STATE_NAMES, so the order of the two lists must match.
     */
    protected final static int STATE_NONE   = 0;
    protected final static int STATE_SETUP  = 1;
    protected final static int STATE_LAUNCH = 2;
    protected final static int STATE_PLAYING= 3;
    protected final static int STATE_TERMINATE= 4;
    protected final static int STATE_RELEASE    = 5;
    private final static String[] STATE_NAMES   = {"NONE", "SETUP", "LAUNCH",
            "PLAYING", "TERMINATE", "RELEASE"};

    /**
     * Written both under the monitor by the public methods and on the player thread by
     * handlePlayerLaunch, handlePlayerTerminate and handlePlayerRelease.
     */
    protected int state = STATE_NONE;
    /**
     * Zero means no error has been reported in the current session; launch resets it.
     */
    protected int errorCode;
    /**
     * Set only when a pause message has bit 2 of its flags set; event 10 skips orientation updates
     * while it is true, and terminate clears it.
     */
    private boolean paused;

    /**
     * Optional; when it is null, postUiMessage logs the message and drops it.
     */
    protected Handler uiHandler;
    /**
     * Set only when a launch succeeds; getElapsedTime measures from it.
     */
    private long startTime;
    /**
     * Restored to -1 by handlePlayerTerminate and returned by getLastProfile.
     */
    private int lastProfile = -1;


    /**
     * Current video format as this daemon knows it. Events 9 and 10 update it and
     * handlePlayerTerminate clears it. getMediaInfo returns this same instance, so callers see
     * later changes.
     */
    private final MediaInfo mediaInfo = new MediaInfo();
    /**
     * Valid only while state is between 0 and 5.
     */
    protected final String getStateName() {
        return STATE_NAMES[state];
    }
    /**
     * Audio play feature last installed on playDispatcher, starting at 0; onInmediaInit rebuilds
     * the audio filters only when the stored preference differs from it.
     */
    private int audioFeature;

    public void setMediaFilter(MediaComponent filter) {
        playDispatcher.setMediaFilter(filter);
    }
    public void clearAudioMediaFilter() {
        playDispatcher.clearAudioMediaFilter();
    }
    /**
     * Falls back to a warning log instead of throwing, because UI messages can be produced before
     * setUiHandler is called or after the handler has been cleared.
     */
    protected final void postUiMessage(Message message, long delay) {
        if (uiHandler != null) {
            uiHandler.sendMessageDelayed(message, delay);
        } else {
            Log.warn("AcsPlayerDaemon", "ignore UI message: { what=" + message.what
                    + " arg1=" + message.arg1 + " arg2=" + message.arg2 + " obj=" + message.obj + " }");
        }
    }

    protected final void postUiMessage(Message message) {
        postUiMessage(message, 0);
    }

    /////////////////////////////
    // Player call back
    /////////////////////////////

    private final TouchListener touchListener = new TouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {

            // Touches on the video view go to the CameraRecorder filter of stream 2 as a
            // ViewTouchEvent, and the event is always consumed. The listener is installed on
            // playDispatcher when the camera stream starts and removed on camera deinit and on
            // terminate.
            recordDispatcher.callFilters(2, CameraRecorder.class, "onTouch", new ViewTouchEvent(v, motionEvent));
            return true;
        }
    };

    /**
     * Only the first error of a session is kept. errorCode stays non-zero until launch resets it
     * to 0, so later errors are only logged. That stops a cascade of errors from each calling
     * terminate and notifying the listener again. The nested terminate call takes the same monitor
     * again, which Java allows.
     */
    private final void reportError(int errorCode, String errorMsg) {
        synchronized(this) {
            if (this.errorCode == 0) {
                this.errorCode = errorCode;
                Log.info("AcsPlayerDaemon", "-- onError -- " + errorCode + "," + errorMsg);

                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
                // UI message 1201 carries the code in arg1 and the text in obj; terminate(false)
                // follows without sending a stop signal to the player.
                postUiMessage(Message.obtain(null, 1201, errorCode, 0, errorMsg));
                // Close stream when error happens.
                terminate(false);
            } else {
                // Later errors in the same session are only logged.
                Log.warn("AcsPlayerDaemon", "ignore UI message: { code=" + errorCode + " msg=" + errorMsg + " }");
            }
        }
    }

    /**
     * Resolves the string resource through the application context before going through the
     * first-error rule of reportError.
     */
    public final void onErrorResId(int errorCode, int resId) {
        this.reportError(errorCode, com.cylara.utils.AppContextHolder.getContext().getString(resId));
    }

    @Override
    public void onMessage(int msgKind, String jsonMsg) {
        // The JSON text is not used; msgKind is passed to the stream-2 play filters under the name
        // ResetCodec with a null class argument.
        playDispatcher.callFilters(2, null, "ResetCodec", Integer.valueOf(msgKind));
    }

    @Override
    public final void onStatus(int type, int subtype, AcsPlayer.AcsArgs args) {
        // Posting a clone gives the player thread its own copy, so handleEvent works on a snapshot
        // and runs in order with the other control messages.
        AcsPlayer.AcsArgs forkArgs = args.clone();
        playerHandler.sendMessage(Message.obtain(null, MSGID_PLAYER_EVENT, type, subtype, forkArgs));
    }




    @Override
    public final void onInmediaInit(int streamType, MediaInfo mediaInfo) {
        // The stream format is turned into a Bundle that is handed to the filters for this stream
        // type.
        Bundle data = mediaInfo.writeToBundle(streamType, new Bundle());


        // For stream types that hasBit1Set accepts, the audioPlayFeature preference (default 100)
        // is read again. If it changed since the last install, the filters for that type are
        // cleared and the new feature is installed before the format is propagated, so the new
        // filters receive it.
        if (AcsCore.hasBit1Set(streamType)) {
            int playFeature = SystemHelper.getPrefs().getInt("audioPlayFeature", 100);
            if (audioFeature != playFeature) {
                playDispatcher.clearFilters(streamType);
                audioFeature = playFeature;
                playDispatcher.handleAction(audioFeature);
            }
        }

        // Performance flags from the stream config are added only when set: forced synchronous
        // codec mode for any stream, and disabled rotation only for video (type 2).
        PerfConfig.StreamPerf sp = SystemHelper.getPerfConfig().getStreamPerf();
        if (sp.sdkBelow21) {
            data.putBoolean("mediaCodecForceSyncMode", sp.sdkBelow21);
        }
        if (streamType == 2 && sp.sdkBelow23) {
            data.putBoolean("mediaCodecDisableRotation", sp.sdkBelow23);
        }
        // The MIME type is derived from the numeric codec id written into the bundle.
        data.putString("mime", CodecFilter.getMimeType(data.getInt("codec")));

        playDispatcher.propagateBundle(streamType, data);
    }

    @Override
    public final void onInmediaDeinit(int streamType) {
        // Only releases the filters for this type; playDispatcher clears them in
        // handlePlayerRelease.
        playDispatcher.releaseFilters(streamType);
    }



    @Override
    public final void onInmediaProcess(int streamType, StreamSample sample) {
        // Each sample goes through the filter chain first and is then given to the listener as
        // well.
        playDispatcher.processWithFirstFilter(streamType, sample);
        if (this.callback != null) {
            this.callback.onStreamData(streamType, sample);
        }
    }

    /**
     * Sets up the outgoing microphone (1) or camera (2) stream. With the permission granted, it
     * reads the "data" object as the format, reinstalls the record filters from preferences
     * (defaults 200 and 201), attaches recordCallback and propagates the format with codec
     * parameters. Without it, it asks the listener for permissions and runs again with the same
     * arguments on grant; a denial does nothing. A JSON failure is only printed and leaves the
     * stream without the new format.
     */
    @Override
    public void onOutmediaInit(final int streamType, final JSONObject json) {
        if (streamType == 1) {
            String[] permissions = new String[]{ Manifest.permission.RECORD_AUDIO };
            if (PermissionHelper.hasPermissions(AppContextHolder.getContext(), permissions)) {
                try {
                    JSONObject fmt = json.getJSONObject("data");
                    Bundle data = toBundle(fmt);

                    // Filters are cleared before handleAction so that a repeated init does not
                    // stack a second set of record filters.
                    recordDispatcher.clearFilters(streamType);
                    recordDispatcher.handleAction(SystemHelper.getPrefs().getInt("audioRecordFeature", 200));

                    recordDispatcher.setRecordCallback(streamType, recordCallback);
                    recordDispatcher.propagateBundle(streamType, addCodecParams(streamType, data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                callback.requestPermissions(new PermissionCallback() {
                    @Override
                    public void onGranted(String[] permissions) {
                        onOutmediaInit(streamType, json);
                    }

                    @Override
                    public void onDenied(String[] permissions) {

                    }
                }, SystemHelper.getMediaPermissions());
            }
        } else if (streamType == 2) {
            String[] permissions = new String[]{ Manifest.permission.CAMERA };
            if (PermissionHelper.hasPermissions(AppContextHolder.getContext(), permissions)) {
                try {
                    JSONObject fmt = json.getJSONObject("data");
                    Bundle data = toBundle(fmt);

                    recordDispatcher.clearFilters(streamType);
                    recordDispatcher.handleAction(SystemHelper.getPrefs().getInt("cameraRecordFeature", 201));

                    recordDispatcher.setRecordCallback(streamType, recordCallback);
                    recordDispatcher.propagateBundle(streamType, addCodecParams(streamType, data));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SystemHelper.getPerfConfig().isCameraPerfEnabled();
            } else {
                callback.requestPermissions(new PermissionCallback() {
                    @Override
                    public void onGranted(String[] permissions) {
                        onOutmediaInit(streamType, json);
                    }

                    @Override
                    public void onDenied(String[] permissions) {

                    }
                }, SystemHelper.getMediaPermissions());
            }
        }
        // Runs for both stream types whether or not permission was already held, so when a
        // permission request is granted the listener is told twice: once now and once from the
        // retried call.
        if (recordCallback != null) {
            recordCallback.onCameraStateChanged(streamType);
        }


    }


    @Override
    public void onOutmediaDeinit(final int streamType) {
        // For the camera, the touch listener is detached from the play side first, so touches stop
        // reaching a recorder that is being released.
        if (streamType == 2){
            SystemHelper.getPerfConfig().isCameraPerfEnabled();
            playDispatcher.setUICallback(streamType, null);
        }
        // The record callback is removed before the filters are released and cleared, so released
        // filters are no longer linked to the listener.
        recordDispatcher.setRecordCallback(streamType, null);
        recordDispatcher.releaseFilters(streamType);
        recordDispatcher.clearFilters(streamType);
        if (recordCallback != null) {
            recordCallback.onCameraClosed(streamType);
        }
    }


    @Override
    public void onOutmediaStart(final int streamType) {
        // Filters start only after onOutmediaInit has installed and configured them for this type.
        recordDispatcher.startFilters(streamType);
        if (streamType == 2){
            SystemHelper.getPerfConfig().isCameraPerfEnabled();
            // Installs touchListener on the play chain's video UI, so touches on the playback view
            // reach the camera recorder.
            playDispatcher.setUICallback(streamType, touchListener);
        }
    }


    /**
     * Copies only Integer, Boolean and String values; longs, doubles, nested objects, arrays and
     * JSONObject.NULL are dropped. For example {"w":640,"fps":30.5,"name":"x"} yields w and name
     * only, and a whole number too large for int is dropped because it parses as a Long.
     */
    private static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> iter = json.keys(); iter.hasNext();) {
            String key = iter.next();
            Object value = json.get(key);
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }


    /**
     * Adds codec settings to the record format and returns the same bundle. Audio (type 1) gets
     * the pull-audio flag when the native cache value "_auth_feature" matches, and a MIME type
     * from codec id 62 under the HMTP player or 61 otherwise; every other type gets codec id 31.
     */
    private static Bundle addCodecParams(final int streamType, final Bundle data) {
        PerfConfig.StreamPerf sp = SystemHelper.getPerfConfig().getStreamPerf();
        if (sp.sdkBelow21) {
            data.putBoolean("mediaCodecForceSyncMode", sp.sdkBelow21);
        }
        if (streamType == 1) {
            final String FEAT_PULL_AUDIO = "szmg_pullAudio";
            String val = AcsConfig.nativeCacheGet("_auth_feature");
            if (val != null && val.equals(FEAT_PULL_AUDIO)) {
                data.putBoolean(FEAT_PULL_AUDIO, true);
            }

            if (getFeature() == IPlayer.HMTP_PLAYER) {
                data.putString("mime", CodecFilter.getMimeType(62));
            } else {
                data.putString("mime", CodecFilter.getMimeType(61));
            }
        } else {
            data.putString("mime", CodecFilter.getMimeType(31));
        }
        return data;
    }


    /////////////////////////////
    // Message process
    /////////////////////////////

    @Override
    public final boolean handleMessage(Message msg) {
        // Runs on the player thread for every control message and returns true, so no message is
        // passed to another handler; ids without a case are ignored.
        switch(msg.what) {
            case MSGID_PLAYER_SETUP:
                handlePlayerSetup();
                break;
            case MSGID_PLAYER_RELEASE:
                handlePlayerRelease();
                break;
            case MSGID_PLAYER_BINDVIEW:
                handleBindView((View) msg.obj);
                break;
            case MSGID_PLAYER_PAUSE:
                handlePlayerPause(msg.arg1 == 1, msg.arg2);
                break;
            case MSGID_PLAYER_LAUNCH:
                handlePlayerLaunch(msg.getData());
                break;
            case MSGID_PLAYER_TERMINATE:
                handlePlayerTerminate();
                break;
            case MSGID_PLAYER_MUTE:
                // arg1 == 1 mutes and any other value unmutes the AudioTrackPlayerService filter
                // of the audio stream.
                playDispatcher.callFilters(1, AudioTrackPlayerService.class, "setMute",
                        Boolean.valueOf(msg.arg1 == 1));
                break;
            case MSGID_PLAYER_EVENT:
                handleEvent(msg.arg1, msg.arg2, (AcsPlayer.AcsArgs) msg.obj);
                break;
            case MSGID_PLAYER_VIDEO_KEEPALIVE:
                // Posted by event 24; asks the player to play again.
                player().play();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Stored without synchronization; later postUiMessage calls use whatever handler is current at
     * that moment.
     */
    public final void setUiHandler(Handler handler) {
        this.uiHandler = handler;
        Log.warn("AcsPlayerDaemon", "mUiHandler = " + uiHandler);
    }


    /**
     * Created once per daemon in the constructor; setup starts it only when it is not already
     * alive.
     */
    private HandlerThread playerThread;
    public PlayerDaemon() {
        // Overrides run so that cleanup happens on the player thread itself after super.run
        // returns, which is when its looper loop ends. The order unbinds the view, terminates and
        // releases the session, and finally deinitializes IPlayer.
        playerThread = new HandlerThread("AcsPlayerDaemon") {
            @Override
            public void run() {
                super.run();

                // Clearing videoView first keeps a later launch from rebinding a view that belongs
                // to the ended thread.
                videoView = null;
                // Player release
                handleBindView( null);
                handlePlayerTerminate();
                handlePlayerRelease();
                IPlayer.deinitialize();
            }

            @Override
            protected void onLooperPrepared() {
                IPlayer.initialize();
                AcsConfigEx.setAutoPlay(false);
                final String devType = AppContextHolder.getContext().getString(R.string.devType);
                player().setConfig("devType", devType);

                DeviceInfo.resetNetworkAddresses();
                LocationControl.requestLocationIfMissing();
            }
        };
    }

    /**
     * Accepted only from NONE or RELEASE and returns false otherwise. Any old handler has its
     * queue emptied and is dropped, the thread is started if needed, and then a new handler and
     * ExtendDispatcher are bound to the thread's looper, which HandlerThread.getLooper waits for.
     * The state becomes SETUP before the SETUP message is sent, so a second setup call is refused
     * at once.
     */
    public final synchronized boolean setup(PlayerEventListener callback, CameraListener recordCallback) {
        Log.warn("AcsPlayerDaemon", "[setup] mState = " + getStateName());
        if (state == STATE_NONE || state == STATE_RELEASE) {
            this.callback = callback;
            this.recordCallback = recordCallback;

            Log.warn("AcsPlayerDaemon", "------- [setup] ------");
            if (playerHandler != null) {
                Log.warn("AcsPlayerDaemon", "[setup] -> removeCallbacksAndMessages ");
                playerHandler.removeCallbacksAndMessages(null);
                playerHandler = null;
            }

            if (!playerThread.isAlive()) {
                Log.warn("AcsPlayerDaemon", "[setup] -> mThread.start()");
                playerThread.start();
            }

            playerHandler = new Handler(playerThread.getLooper(), this);
            extendDispatcher = new ExtendDispatcher(com.cylara.utils.AppContextHolder.getContext(), playerHandler);

            Log.warn("AcsPlayerDaemon", "[setup] -> MSGID_PLAYER_SETUP");
            state = STATE_SETUP;
            return playerHandler.sendEmptyMessage(MSGID_PLAYER_SETUP);
        }
        return false;
    }

    public final synchronized boolean bindView(View view) {
        // The view is saved even when the thread is not running, so launch can bind it later. A
        // message is only sent when the view actually changed.
        final boolean diff = (view != videoView);
        Log.info("AcsPlayerDaemon", "[bindview] mState = " + getStateName() + ", " + view + ", " + diff);
        videoView = view;

        if (playerThread != null && playerThread.isAlive() && diff) {
            return playerHandler.sendMessage(Message.obtain(null, MSGID_PLAYER_BINDVIEW, view));
        } else {
            return false;
        }
    }

    /**
     * The play and record callbacks are registered on every call, even when the launch is refused.
     */
    public final synchronized boolean launch(Bundle launchFmt) {
        Log.info("AcsPlayerDaemon", "[launch] mState = " + getStateName());

        player().setPlayCallback(this);
        player().setRecordCallback(this);

        // Launch is only accepted right after setup. The state moves to LAUNCH synchronously, so a
        // second launch call is refused before the first is handled.
        if (state == STATE_SETUP && playerThread.isAlive()) {
            // Resets the input time checkers and clears errorCode, so errors from the previous
            // session no longer block reporting.
            AcsInput.resetTimeCheckers();
            AcsInputEx.resetTimeCheckers();
            state = STATE_LAUNCH;
            errorCode = 0;
            Message msg = Message.obtain();
            msg.what = MSGID_PLAYER_LAUNCH;
            // The launch bundle travels as the message's data and reaches handlePlayerLaunch
            // through getData.
            msg.setData(launchFmt);
            if (videoView != null) {
                Log.info("AcsPlayerDaemon", "[launch] rebind " + videoView);
                // Sent before the launch message on the same handler, so the view is bound before
                // the player launches.
                playerHandler.sendMessage(Message.obtain(null, MSGID_PLAYER_BINDVIEW, videoView));
            }
            return playerHandler.sendMessage(msg);
        }

        return false;
    }

    /**
     * Only acts in SETUP, LAUNCH or PLAYING. With needSignal, stop code 17 goes to the player
     * first. A launch that is still queued is removed so it cannot start after termination. The
     * state becomes TERMINATE at once, so repeated calls, including the one inside reportError,
     * return early.
     */
    public final synchronized void terminate(boolean needSignal) {
        Log.info("AcsPlayerDaemon", "[terminate] mState = " + getStateName() + ", close = " + needSignal);
        if (state != STATE_SETUP && state != STATE_LAUNCH && !isPlaying()) {
            return;
        }
        if (needSignal) {
            player().stop(17, null);
        }

        if (playerThread != null && playerThread.isAlive()) {
            if (playerHandler.hasMessages(MSGID_PLAYER_LAUNCH)) {
                Log.info("AcsPlayerDaemon", "[terminate] remove " + MSGID_PLAYER_LAUNCH);
                playerHandler.removeMessages(MSGID_PLAYER_LAUNCH);
            }
            state = STATE_TERMINATE;
            // An empty BINDVIEW message has a null obj, so handleBindView unbinds the view before
            // TERMINATE and RELEASE run in queue order; videoView itself is kept for the next
            // launch.
            playerHandler.sendEmptyMessage(MSGID_PLAYER_BINDVIEW);
            playerHandler.sendEmptyMessage(MSGID_PLAYER_TERMINATE);
            playerHandler.sendEmptyMessage(MSGID_PLAYER_RELEASE);
        }
    }
    /**
     * Unlike the error path, this sends the stop signal to the player.
     */
    public final void terminateFromUi() {
        Log.info("AcsPlayerDaemon", "[terminate] mState1 = " + "");
        terminate(true);
    }

    public final void pause(boolean pause) {
        Log.info("AcsPlayerDaemon", "-- pause -- " + pause);
        Log.warn("AcsPlayerDaemon", "[pause] mState = " + getStateName());
        // 3 sets both mask bits, pausing playback and recording together.
        pause(pause, 3);
    }

    /**
     * Posts the pause message with the given in/out flags (see handlePlayerPause); pause(boolean)
     * passes 3.
     */
    public final void pause(boolean pause, int inoutType) {
        // Ignored unless the session is PLAYING and the player thread is alive.
        if (isPlaying() && playerThread.isAlive()) {
            playerHandler.sendMessage(Message.obtain(null, MSGID_PLAYER_PAUSE,
                    pause ? 1 : 0, inoutType));
        }
    }

    public final void mute(boolean mute) {
        Log.warn("AcsPlayerDaemon", "[mute] mState = " + getStateName());
        // Accepted in SETUP, LAUNCH and PLAYING, so a mute set before launch is queued ahead of
        // the launch message.
        if (state == STATE_SETUP || state == STATE_LAUNCH || isPlaying()) {
            if (playerThread.isAlive()) {
                playerHandler.sendMessage(Message.obtain(null, MSGID_PLAYER_MUTE,
                        mute ? 1 : 0, 0));
            }
        }
    }

    /**
     * Does nothing before the first setup, because extendDispatcher is created there.
     */
    public final void registerHandler(String action, ValueCallback<JSONObject> callback) {
        if (extendDispatcher != null) {
            extendDispatcher.registerHandler(action, callback);
        }
    }

    /**
     * Formats whole seconds since the last successful launch as hh:mm:ss. For example 3725 s gives
     * hours 1, mins (3725 - 3600) / 60 = 2 and secs 3725 % 60 = 5, so "01:02:05"; hours are not
     * wrapped at 24.
     */
    public final String getElapsedTime() {
        final long now = System.currentTimeMillis();
        long times = (now - startTime) / 1000;
        long hours = times / 3600;
        long mins = (times - hours * 3600) / 60;
        long secs = times % 60;
        return String.format("%02d:%02d:%02d", hours, mins, secs);
    }

    public final boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public final int getLastProfile() {
        return lastProfile;
    }



    /////////////////////////////
    // AcsEvent
    /////////////////////////////


    protected void handleEvent(int type, int streamType, AcsPlayer.AcsArgs args) {
        // Runs on the player thread. It switches on args.code; streamType is the subtype passed to
        // onStatus. The error cases map codes to resource strings through onErrorResId, so only
        // the first error of a session terminates it and reaches the listener.
        switch (args.code) {

            case 1001:
                onErrorResId(args.code, R.string.invalid_version);
                break;
            case 1006:
                onErrorResId(args.code, R.string.invalid_token);
                break;
            case 1016:
                onErrorResId(args.code, R.string.invalid_license);
                break;
            case -995:
            case -994:
            case 2:
                onErrorResId(args.code, R.string.conn_broken);
                break;
            case -993:
                onErrorResId(args.code, R.string.conn_fail);
                break;
            case -996:
                onErrorResId(args.code, R.string.platform_busy);
                break;
            case 1007:
            case 1008:
                onErrorResId(args.code, R.string.service_error);
                break;
            case 1003:
            case 1004:
                onErrorResId(args.code, R.string.launch_app_fail);
                break;
            case 1015:
                onErrorResId(args.code, R.string.invalid_vport);
                break;

            case -999:
                {
                    // Fall back to socket type 1 for the video stream
                    AcsConfigEx.AcsCfgNetwork cfg = AcsConfigEx.getNetworkConfig();
                    // The fallback applies only to the video stream (streamType 2) and only once:
                    // after the switch, videoSockType is 1 and this branch is skipped.
                    if (streamType == 2 && cfg.videoSockType != 1) {
                        String oldType = cfg.vSockType;
                        AcsConfigEx.setSockTypeByStream(streamType, 1);
                        cfg = AcsConfigEx.getNetworkConfig();
                        Log.info("AcsPlayerDaemon", "vsockType: " + oldType + " --> " + cfg.vSockType);
                    }

                    // With a non-empty message, args.value is reported as the error code instead
                    // of args.code.
                    String msg = args.msg;
                    if (TextUtils.isEmpty(msg)) {
                        onErrorResId(args.code, R.string.conn_fail);
                    } else {
                        reportError(args.value, msg);
                    }
                }
                break;
            case 17:
                onErrorResId(args.code, R.string.user_close);
                break;

            // Both codes report args.value and args.msg joined with a comma as the error text.
            case -1000:
                reportError(args.code, args.value + "," + args.msg);
                break;
            case -989:
                reportError(args.code, args.value + "," + args.msg);
                break;

            // A CameraInfoUploader task goes to TaskExecutor only when the player is not HMTP,
            // slot info exists, the slot is admin or has id 0, and admin tasks are enabled;
            // location is reported in every case.
            case 5: {
                Slot slot;
                if (getFeature() != IPlayer.HMTP_PLAYER && (slot = player().slotInfo()) != null
                        && (slot.admin || slot.id == 0) && SystemHelper.getPerfConfig().isAdminTaskEnabled()) {
                    TaskExecutor.getInstance().execute(new CameraInfoUploader(this));
                }
                SensorControl.reportLocation();
                break;
            }

            // args.value picks the fallback string resource, which is used only when args.msg is
            // empty. Every branch reports through reportError, so this event always ends the
            // session if it is the first error.
            case 6: {
                int errCode = args.value;
                String errMsg;
                if (errCode == 1011) {
                    errMsg = TextUtils.isEmpty(args.msg)
                            ? com.cylara.utils.AppContextHolder.getContext().getString(R.string.duplicated_user)
                                    : args.msg;
                    reportError(errCode, errMsg);
                } else if (errCode == 1009) {
                    errMsg = TextUtils.isEmpty(args.msg)
                            ? com.cylara.utils.AppContextHolder.getContext().getString(R.string.admin_lost)
                                    : args.msg;
                    reportError(errCode, errMsg);
                } else if (errCode == 1013) {
                    errMsg = TextUtils.isEmpty(args.msg)
                            ? com.cylara.utils.AppContextHolder.getContext().getString(R.string.kicked_out)
                                    : args.msg;
                    reportError(errCode, errMsg);
                } else if (errCode == 1014) {
                    errMsg = TextUtils.isEmpty(args.msg)
                            ? com.cylara.utils.AppContextHolder.getContext().getString(R.string.service_busy)
                                    : args.msg;
                    reportError(errCode, errMsg);
                } else if (errCode == -998) {
                    errMsg = TextUtils.isEmpty(args.msg)
                            ? com.cylara.utils.AppContextHolder.getContext().getString(R.string.service_error)
                                    : args.msg;
                    reportError(errCode, errMsg);
                } else {
                    errMsg = TextUtils.isEmpty(args.msg)
                            ? com.cylara.utils.AppContextHolder.getContext().getString(R.string.unknown_error)
                                    : args.msg;
                    reportError(errCode, errMsg);
                }
                break;
            }

            // Codes 11 and 2106 pass the message text to the extension dispatcher; code 25 passes
            // it as a file message.
            case 11:
            case 2106:
                this.extendDispatcher.dispatchMessage(args.msg);
                break;
            case 25:
                this.extendDispatcher.dispatchFileMessage(args.msg);
                break;
            // The listener's onReady is called when the player reports initialization.
            case 13: {
                Log.info("AcsPlayerDaemon", "-- onInitialized --");
                if (this.callback != null) this.callback.onReady();
                break;
            }
            case 15:
                // Queues the video quality message, which event 14 and handlePlayerRelease remove
                // again.
                this.playerHandler.sendEmptyMessage(MSGID_PLAYER_VIDEO_QUALITY);
                Log.info("AcsPlayerDaemon", "-- onFirstFrame --");
                if (this.callback != null) {
                    // A value of 1 means connected; any other value calls onStopped followed by
                    // onReset.
                    if (args.value == 1) {
                        this.callback.onConnected();
                    } else {
                        this.callback.onStopped();
                        this.callback.onReset();
                    }
                }
                SensorControl.reportLocation();
                break;
            case 14:
                // Cancels a pending video quality message before notifying the listener that the
                // session ended.
                this.playerHandler.removeMessages(MSGID_PLAYER_VIDEO_QUALITY);
                Log.info("AcsPlayerDaemon", "-- onTerminated --");
                if (this.callback != null) this.callback.onTerminated();
                break;
            case 31: {
                // Tells the video decoder filter to enter buffering; the argument is null.
                this.playDispatcher.callFilters(2, VideoDecoder.class, "buffering", null);
                break;
            }
            case 24:
                // Goes through the handler so that play runs as its own message.
                this.playerHandler.sendEmptyMessage(MSGID_PLAYER_VIDEO_KEEPALIVE);
                break;
            case 9: {
                // Video format of the stream
                MediaInfo newInfo = player().getProfile(2);
                // Logs the old and new video format side by side before comparing them.
                Log.info("AcsPlayerDaemon", "[videoFormat]["
                        + mediaInfo.describeForType(2)
                        + ","
                        + mediaInfo.qmax
                        + "]["
                        + newInfo.describeForType(2)
                        + ","
                        + newInfo.qmax
                        + "]");

                // Only codec, size and both orientations are compared. Profile, bitrate, fps and
                // iframeInterval are copied when one of those changes, but a change in them alone
                // is ignored. qmax is not copied here, so the UI message carries the qmax already
                // held.
                boolean formatChanged = mediaInfo.codec != newInfo.codec
                        || mediaInfo.width != newInfo.width
                        || mediaInfo.height != newInfo.height
                        || mediaInfo.orientation != newInfo.orientation
                        || mediaInfo.frameOrientation != newInfo.frameOrientation;
                if (formatChanged) {
                    mediaInfo.codec = newInfo.codec;
                    mediaInfo.profile = newInfo.profile;
                    mediaInfo.bitrate = newInfo.bitrate;
                    mediaInfo.width = newInfo.width;
                    mediaInfo.height = newInfo.height;
                    mediaInfo.fps = newInfo.fps;
                    mediaInfo.iframeInterval = newInfo.iframeInterval;
                    mediaInfo.orientation = newInfo.orientation;
                    mediaInfo.frameOrientation = newInfo.frameOrientation;
                    PlayerUtils.wrapOrientation(mediaInfo);
                    postUiMessage(Message.obtain(null, 1204, mediaInfo.qmax, 0));
                }
                break;
            }
            case 10: {
                // Display orientation and rotation
                MediaInfo vfmt = player().getProfile(2);
                PlayerUtils.wrapOrientation(vfmt);
                Log.info("AcsPlayerDaemon", "[displayFormat][" + mediaInfo.orientation + "," + mediaInfo.qmax
                        + "][" + vfmt.orientation + "," + vfmt.qmax + "] mPaused=" + paused);

                if (!paused && vfmt.orientation > 0) {
                    boolean formatChanged = false;
                    if (vfmt.qmax != mediaInfo.qmax) {
                        final int displayOrient = vfmt.orientation;
                        final int displayQmax = vfmt.qmax;
                        Log.info("AcsPlayerDaemon", "orientation:" + mediaInfo.orientation + "->" + displayOrient
                                + ", rotation:" + (mediaInfo.qmax >> 8) + "->" + (displayQmax >> 8));

                        formatChanged = true;
                        if (displayOrient == 2 && (displayQmax >> 8) != 1 && (displayQmax >> 8) != 3) {
                            formatChanged = false;
                        }
                        // Staying in orientation 1 with only a qmax change does not notify the
                        // listener.
                        if (displayOrient == 1 && mediaInfo.orientation == displayOrient) {
                            formatChanged = false;
                        }
                        mediaInfo.orientation = displayOrient;
                        mediaInfo.qmax = displayQmax;
                        playDispatcher.callFilters(2, null, "changeOrientation",
                                new Point(vfmt.frameOrientation, displayQmax));
                        postUiMessage(Message.obtain(null, 1204, mediaInfo.qmax, 0));
                    }
                    // A change of orientation alone, with qmax unchanged, still counts as a format
                    // change.
                    if (mediaInfo.orientation != vfmt.orientation) {
                        mediaInfo.orientation = vfmt.orientation;
                        formatChanged = true;
                    }
                    if (this.callback != null && formatChanged) {
                        this.callback.onResolutionChanged(vfmt.orientation, vfmt.qmax >> 8);
                    }
                }
                break;
            }

            case 27:
                // The new codec id goes to the decoder of the matching stream type; other types
                // are ignored.
                if (streamType == 1) {
                    playDispatcher.callFilters(streamType, AudioDecoder.class, "changeCodecId",
                            Integer.valueOf(args.value));
                } else if (streamType == 2) {
                    playDispatcher.callFilters(streamType, VideoDecoder.class, "changeCodecId",
                            Integer.valueOf(args.value));
                }
                break;

            case 26:
                // Codes 26, 28/30 and 2008 pass the raw message text on to the UI with ids 1213,
                // 1219 and 1217.
                this.postUiMessage(Message.obtain(null, 1213, args.msg));
                break;

            case 2001: {
                try {
                    JSONObject appJson = new JSONObject(args.msg);
                    // The profile is stored and sent to the UI only when the JSON has a "player"
                    // key; commit writes synchronously on the player thread, and malformed JSON is
                    // only printed.
                    if (appJson.has("player")) {
                        SystemHelper.getPrefs().edit().putString("playerProfile", args.msg).commit();
                        postUiMessage(Message.obtain(null, 1208, args.msg));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case 28:
            case 30:
                this.postUiMessage(Message.obtain(null, 1219, args.msg));
                break;
            case 2008:
                Log.info("====TTTT==", "msg:" + args.msg);
                this.postUiMessage(Message.obtain(null, 1217, args.msg));
                break;
            case 2102: {
                try {
                    // Reads data.id, data.uid and the Base64 data.text, decoded with the platform
                    // default charset. A missing field or bad Base64 aborts before the listener is
                    // called.
                    MessageEntry entry = new MessageEntry();
                    JSONObject jo = new JSONObject(args.msg);
                    JSONObject data = jo.getJSONObject("data");
                    entry.kind = data.getInt("id");
                    entry.key  = data.getString("uid");

                    String base64txt = data.getString("text");
                    entry.value = new String(Base64.decode(base64txt, Base64.DEFAULT));

                    PlayerEventListener cb = this.callback;
                    if (cb != null) {
                        cb.onMessage(entry);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 18: {
                // Asks the camera recorder filter to produce a key frame; the argument object
                // carries no data.
                recordDispatcher.callFilters(2, CameraRecorder.class, "reqIframe", new Object());
            } break;

            default:
                break;
        }
    }




    /////////////////////////////
    // Player operation
    /////////////////////////////

    protected void handlePlayerSetup() {
        // Runs as the first queued message after setup. It installs the audio and video play
        // filters from preferences (defaults 100 and 101), records audioFeature for the comparison
        // in onInmediaInit, and gives the listener to the video decoder filter.
        Log.info("AcsPlayerDaemon", "[handlePlayerSetup] enter");
        IPlayer.preferPlayFeature();
        IPlayer.preferRecordFeature();

        audioFeature = SystemHelper.getPrefs().getInt("audioPlayFeature", 100);
        playDispatcher.handleAction(audioFeature);

        playDispatcher.handleAction(SystemHelper.getPrefs().getInt("videoPlayFeature", 101));

        playDispatcher.callFilters(2, VideoDecoder.class,
                "setPlayCallback", this.callback);
        Log.info("AcsPlayerDaemon", "[handlePlayerSetup] leave");
    }

    /**
     * Clears both play chains and cancels pending keepalive and quality messages. The record
     * chains are cleared in onOutmediaDeinit instead. Setting RELEASE lets setup start a new
     * session.
     */
    protected void handlePlayerRelease() {
        Log.info("AcsPlayerDaemon", "[handlePlayerRelease] enter");
        playDispatcher.clearFilters(1);
        playDispatcher.clearFilters(2);

        playerHandler.removeMessages(MSGID_PLAYER_VIDEO_KEEPALIVE);
        playerHandler.removeMessages(MSGID_PLAYER_VIDEO_QUALITY);

        MediaPool.logPoolSizes();
        state = STATE_RELEASE;
        Log.info("AcsPlayerDaemon", "[handlePlayerRelease] leave");
    }

    /**
     * Last view passed to bindView; launch rebinds it for each new session.
     */
    private View videoView;
    protected void handleBindView(View view) {
        Log.info("AcsPlayerDaemon", "[handleBindView] enter " + view);
        SystemHelper.getPerfConfig().isCameraPerfEnabled();
        // Passes the view, or null to unbind, to every stream-2 play filter under the name
        // bindVideoView.
        playDispatcher.callFilters(2, null, "bindVideoView", view);
        Log.info("AcsPlayerDaemon", "[handleBindView] leave " + view);
    }


    protected void handlePlayerPause(boolean pause, int inoutType) {
        Log.info("AcsPlayerDaemon", "[handlePlayerPause] enter. " + pause);


        // inoutType is a bit mask. Bit 2 pauses playback and bit 1 pauses recording; pause(boolean)
        // passes 3 for both. Audio filters stay enabled when the player keeps audio during pause. A
        // key frame is requested on resume so the decoder can restart cleanly.
        if ((inoutType & 2) == 2) {
            paused = pause;
            {
                SensorControl.setInputDisabled(paused);
            }
            if (getFeature() == IPlayer.HMTP_PLAYER) {
                // Filters are paused or resumed only when the player accepted the pause. The HMTP
                // player pauses as a whole, while other players pause track 2 only.
                if (player().pause(pause)) {
                    if(!player().getAudioKeeping()){
                        playDispatcher.setFiltersPaused(1, pause);
                    }
                    playDispatcher.setFiltersPaused(2, pause);
                    if (!pause) {
                        player().reqIframe();
                    }
                }
            } else {
                if (player().pauseByTrackId(pause, 2)) {
                    if(!player().getAudioKeeping()) {
                        playDispatcher.setFiltersPaused(1, pause);
                    }
                    playDispatcher.setFiltersPaused(2, pause);
                    if (!pause) {
                        player().reqIframe();
                    }
                }
            }
        }

        // Bit 1 applies the same rule to the record chains, keeping the record audio filter
        // running while the player keeps audio.
        if ((inoutType & 1) == 1) {
            if(!player().getAudioKeeping()) {
                recordDispatcher.setFiltersPaused(1, pause);
            }
            recordDispatcher.setFiltersPaused(2, pause);
        }

        Log.info("AcsPlayerDaemon", "[handlePlayerPause] leave. " + pause);
    }

    /**
     * Runs on the player thread for a queued launch; it returns true only when the state ends up
     * PLAYING.
     */
    protected boolean handlePlayerLaunch(Bundle bundle) {

        Log.info("AcsPlayerDaemon", "[handlePlayerLaunch] enter" +
                AppUtils.maskSensitiveData(bundle).toString());
        LocationControl.requestLocationIfMissing();
        try {
            ConnectivityManager cm = SystemHelper.getConnectivityManager();
            NetworkInfo info = cm.getActiveNetworkInfo();
            // networkType is -1 and left unset when no network is available, 0 for an active
            // network and 1 when Wi-Fi is connected or connecting. Any exception here is ignored,
            // so launch still proceeds.
            int netType = -1;
            if (info != null && info.isAvailable()) {
                netType = 0;
                info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info != null) {
                    NetworkInfo.State st = info.getState();
                    if (st != null && (st == NetworkInfo.State.CONNECTED || st == NetworkInfo.State.CONNECTING)) {
                        netType = 1;
                    }
                }
            }
            if (netType >= 0) player().setConfig("networkType", netType);
            JSONObject uaExt = DeviceInfo.buildDeviceInfo();
            player().setConfig("extraUserAgent", uaExt);
        } catch (Exception e) {
            // Ignore
        }

        // A missing userId falls back to the device id, and missing pkgs fall back to a string
        // resource.
        if (TextUtils.isEmpty(bundle.getString("userId"))) {
            bundle.putString("userId", DeviceIdUtils.getDeviceId());
        }
        if (TextUtils.isEmpty(bundle.getString("pkgs"))) {
            bundle.putString("pkgs", com.cylara.utils.AppContextHolder.getContext().getString(R.string.app_qcom));
        }

        PerfConfig.applyPerformanceBundle(bundle);
        SensorControl.setInputDisabled(false);

        PerfConfig.StreamPerf sp = SystemHelper.getPerfConfig().getStreamPerf();
        // vencType defaults to -1, useHEVC to false, and traceId may be null when the bundle lacks
        // it.
        int vencType = bundle.getInt("vencType", -1);
        player().setConfig("vencType", vencType);
        boolean useHevc = bundle.getBoolean("useHEVC");
        player().setConfig("useHEVC", useHevc);
        String traceId = bundle.getString("traceId"); // 添加用户 traceId
        player().setConfig("traceId", traceId);


        // Negative perf flags leave the player's audio and video perf settings untouched.
        if (sp.audioPerfFlag >= 0) {
            player().setConfig("enableAudioPerf", sp.audioPerfFlag);
        }
        if (sp.videoPerfFlag >= 0) {
            player().setConfig("enableVideoPerf", sp.videoPerfFlag);
        }

        boolean launched = player().launch(bundle, playerHandler);
        Log.info("AcsPlayerDaemon", "IPlayer.launch(" + getFeature() + ") = " + launched);
        if (launched) {
            state = STATE_PLAYING;
            startTime = System.currentTimeMillis();
        } else {
            // A failed launch is reported through reportError, which also calls terminate and queues
            // teardown.
            onErrorResId(-1000, R.string.invalid_params);
        }

        Log.info("AcsPlayerDaemon", "[handlePlayerLaunch] leave"
                + AppUtils.maskSensitiveData(bundle).toString());
        return state == STATE_PLAYING;
    }

    /**
     * Detaches the listener and touch callbacks before stopping both play and record chains and
     * quitting the player, so stopped filters call nothing back. mediaInfo then returns to its
     * unknown values (0, with -1 for profile and orientations) while qmax keeps its last value.
     */
    protected void handlePlayerTerminate() {
        Log.info("AcsPlayerDaemon", "[handlePlayerTerminate] enter");
        SensorControl.stop();

        playDispatcher.callFilters(2, VideoDecoder.class, "setPlayCallback", null);
        playDispatcher.setUICallback(2, null);

        playDispatcher.stopFilters(1);
        playDispatcher.stopFilters(2);

        recordDispatcher.setRecordCallback(1, null);
        recordDispatcher.setRecordCallback(2, null);
        recordDispatcher.setUICallback(2, null);
        recordDispatcher.stopFilters(1);
        recordDispatcher.stopFilters(2);

        player().quit();

        mediaInfo.bitrate = 0;
        mediaInfo.codec = 0;
        mediaInfo.profile = -1;
        mediaInfo.sampleRate = 0;
        mediaInfo.channels = 0;
        mediaInfo.samples = 0;
        mediaInfo.bitsPerSample = 0;
        mediaInfo.iframeInterval = 0;
        mediaInfo.fps = 0;
        mediaInfo.height = 0;
        mediaInfo.width = 0;
        mediaInfo.planeSize = 0;
        mediaInfo.planeHeight = 0;
        mediaInfo.planeWidth = 0;
        mediaInfo.frameOrientation = -1;
        mediaInfo.orientation = -1;
        lastProfile = -1;
        paused = false;

        state = STATE_TERMINATE;
        Log.info("AcsPlayerDaemon", "[handlePlayerTerminate] leave");
    }
}
