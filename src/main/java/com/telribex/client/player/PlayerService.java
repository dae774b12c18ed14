/*
 * Runs as the single player daemon that receives player, camera, room and extra-message callbacks,
 * turning them into UI handler messages and client callbacks. A launch goes through
 * handlePlayerLaunch, which copies the request into requestBundle, rewrites join keys and probes
 * an IPv6 address before handing over to the base class. Event code 5 marks stream start: it
 * reports cell and Wi-Fi data, may open the player activity, starts clipboard sync and the room
 * controller. Errors are mapped to client failure codes by reportError, and termination asks
 * RetryHelper whether to retry or report. Retries re-launch from a copy of requestBundle, which is
 * the state that most later steps read.
 */
package com.telribex.client.player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Base64;

import remote.messaging.ExtraMessageHandler;
import cloudsdk.room.core.impl.RoomController;

import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.player.RetryHelper;
import com.telribex.client.api.TelriBexConst;
import com.telribex.client.exception.AcsPlayerException;
import com.telribex.client.utils.AppUtils;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.frame.CameraListener;
import com.cylara.acsdk.frame.PlayerDaemon;
import com.cylara.acsdk.frame.PlayerEventListener;
import com.cylara.acsdk.frame.MessageEntry;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PermissionHelper;
import com.cylara.utils.AppContextHolder;
import com.cylara.utils.Log;
import com.cylara.utils.PackageHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * player 调用出来的消息。
 */
public final class PlayerService extends PlayerDaemon implements PlayerEventListener,
        CameraListener, RoomController.Listener, ExtraMessageHandler.MessageSink {

    private static final String TAG = "AcsPlayerService";

    /**
     * Uses the holder idiom, so INSTANCE is created on first access to InstanceHolder, and JVM
     * class initialization keeps that creation thread-safe.
     */
    public static PlayerService getInstance() {
        return InstanceHolder.INSTANCE;
    }


    static class InstanceHolder {
        protected static final PlayerService INSTANCE = new PlayerService();
    }

    /**
     * The private constructor keeps getInstance as the only way to reach the service.
     */
    private PlayerService() {
    }


    /**
     * Holds a copy of the last launch request, set in handlePlayerLaunch. Stream start, clipboard
     * handling, sendExtraMessage and doRetry all read it, and it stays null until the first
     * launch.
     */
    private Bundle requestBundle;
    /**
     * This handler is bound to the main looper, and useMainUiHandler installs it as the UI
     * handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null while clipboard sync is off; it is created by registerRoutes or
     * setClipBoardEnabled(true) and cleared by setClipBoardEnabled(false).
     */
    private ExtraMessageHandler extraMessageHandler = null;
    /**
     * Created lazily at stream start (event code 5) and stopped when event code 6 arrives.
     */
    private RoomController roomController;
    /**
     * Marked volatile so a value written by markFailed on one thread is seen by other threads.
     */
    private volatile boolean failed;

    private void sendMessageWithArgs(int what, int arg1, int arg2) {

        // Message.obtain takes a message from the platform pool instead of allocating one per UI
        // update.
        postUiMessage(Message.obtain(null, what, arg1, arg2));
    }


    private void handleClipBoardStart() {

        Log.info(TAG, Thread.currentThread().toString());
        //正常启动了，再做其他的类似 重启的动作 剪切板
        if (playerHandler != null && requestBundle != null) {
            // Reads the clipboard switch from the stored launch request, falling back to false
            // when the key is absent.
            final boolean enableClipBoard = requestBundle.getBoolean("enableClipBoard", false);

            Log.info(TAG, "===enableClipBoard handleMessageHandlerStart:" + enableClipBoard);

            if (enableClipBoard) {
                // Starts the handler after a 600 ms delay on playerHandler. The null check sits
                // inside run because setClipBoardEnabled(false) may clear the field during the
                // delay.
                playerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (extraMessageHandler != null) {
                            extraMessageHandler.start();
                        }
                    }
                }, 600); // 延迟启动剪切板
            } else {
                //取消所有action
                if (extraMessageHandler != null) {
                    // With clipboard off, only the handler's actions are unregistered; the handler
                    // instance itself is kept.
                    extraMessageHandler.unregisterActions();
                }
            }
        }
    }

    /**
     * 基于ipv6优化，先检测能否链接
     */
    private boolean connectWithIpv6Fallback(Bundle reqContent) {
        // getInt returns 0 when "aport" is missing, so the probe then targets port 0 and fails.
        String addrIpv6 = reqContent.getString("address_ipv6", "");
        int port = reqContent.getInt("aport");
        if (!TextUtils.isEmpty(addrIpv6)) {
            // The address is swapped only after a successful probe. For example, with address_ipv6
            // set and a reachable port, "address" becomes the IPv6 string; otherwise the original
            // address stays in the request.
            boolean canConnect = canConnect(addrIpv6, port);
            Log.info(TAG, "canConnect == " + canConnect);
            if (canConnect) {
                Log.info(TAG, "use ipv6 address is " + addrIpv6);
                reqContent.putString("address", addrIpv6);
            }
        }

        // Calls the base implementation directly, because calling this class's override would copy
        // the request again and loop back here.
        return super.handlePlayerLaunch(reqContent);
    }

    private boolean canConnect(String ip, int port) {

        boolean canConnect = false;
        Socket socket = null;
        try {
            // The default SSL factory creates an unconnected socket, and connect opens only the
            // TCP connection within 2000 ms. No data is written, so reaching the port is what gets
            // tested.
            socket = SSLSocketFactory.getDefault().createSocket();
            socket.connect(new InetSocketAddress(ip, port), 2000);
            canConnect = socket.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a timeout or an unresolvable host, yields false; the finally
            // block still closes the socket.
            return false;
        } finally {
            // Errors while closing are printed and ignored, so they never change the result.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return canConnect;
    }

    @Override
    protected void handlePlayerSetup() {
        super.handlePlayerSetup();
    }


    @Override
    protected void handlePlayerRelease() {
        super.handlePlayerRelease();

    }

    /**
     * 保存新的 slots 信息，并通知界面和客户端。
     */
    static void onSlotsInfo(PlayerService self, String slotsInfo) {
        // The pref is written with a synchronous commit before parsing. When the string is not
        // valid JSON, the exception lands after the save, so the UI and client are not notified.
        // getBytes uses the platform default charset.
        try {
            Log.info(TAG, "onSlotsInfo = " + slotsInfo);
            SystemHelper.getPrefs().edit().putString("slots_info", Base64.encodeToString(slotsInfo.getBytes(), Base64.DEFAULT)).commit();
            JSONObject slotJson = new JSONObject(slotsInfo);
            // Posts what 1209 with arg1 1 and the parsed JSON as obj; the 2101 event path posts
            // the same what with arg1 0.
            Message uiMessage = new Message();
            uiMessage.obj = slotJson;
            uiMessage.what = 1209;
            uiMessage.arg1 = 1;
            self.postUiMessage(uiMessage);
            // The raw string, not the parsed object, is what the client receives.
            TelriBexClientInternal.postCurrentSlotsInfo(slotsInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void registerRoutes() {
        // Registers this object as the listener pair with the base daemon before any named
        // handlers are added.
        setup(this, this);
        if (extraMessageHandler == null) {
            extraMessageHandler = new ExtraMessageHandler(AppContextHolder.getContext(), this);
        }
        // Each handler holds a reference to this service. retryRunnable calls registerRoutes again
        // before every retry.
        registerHandler("roomUpdateInfo", new RoomUpdateListener(this));
        registerHandler("roomReqPerm", new RoomPermRequestListener(this));
        registerHandler("roomRspPerm", new RoomPermResponseListener(this));
        registerHandler("createShortcut", new CreateShortcutListener(this));
        registerHandler("_FOREGROUND_APP_CHANGED", new ForegroundAppChangedListener(this));
    }

    public void setClipBoardEnabled(boolean enable) {
        Log.info(TAG, "=== enableClipBoard:" + enable);
        // Enabling creates the handler when there is none, so only one listens to the clipboard.
        // Disabling unregisters its actions and drops it.
        if (enable) {
            // Enabling creates a handler only when none exists, so repeated calls keep the same
            // instance.
            if (extraMessageHandler == null) extraMessageHandler = new ExtraMessageHandler(AppContextHolder.getContext(), this);
        } else {
            if (extraMessageHandler != null) {
                extraMessageHandler.unregisterActions();
                extraMessageHandler = null;
            }
        }
    }

    /**
     * Marks the session as failed after a failure that is not retried.
     */
    public void markFailed(boolean failed) {
        // The argument is stored as given, so passing false clears the flag.
        this.failed = failed;
    }

    public Bundle getRequestBundle() {
        // Returns the stored bundle itself, not a copy, so any change a caller makes is seen by
        // later events and retries.
        return requestBundle;
    }

    public void useMainUiHandler() {
        // Makes UI messages from this service run on the main thread.
        setUiHandler(handler);
    }

    public void sendMessageWithObject(int what, Object value) {

        postUiMessage(Message.obtain(null, what, value));
    }


    @Override
    public void onFrame(int action, FrameSample sample) {

    }

    @Override
    public void setPaused(boolean paused) {
        // Encodes the paused state as arg1: 1 when paused, 0 when resumed.
        sendMessageWithArgs(1203, paused ? 1 : 0, 0);
    }

    @Override
    public void onReset() {
        // The 0 is autoboxed into an Integer that becomes the message obj.
        sendMessageWithObject(1205, 0);
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onResolutionChanged(int orientation, int rotate) {
        // Posts what 1210 with orientation in arg1 and rotation in arg2; for example, orientation
        // 1 and rotate 90 give (1210, 1, 90).
        Log.error(TAG, "onDisplayChanged: orientation:" + orientation + ", rotate = " + rotate);
        if (orientation == 0) {
            sendMessageWithArgs(1210, 0, rotate);
            return;
        }
        sendMessageWithArgs(1210, orientation, rotate);

    }

    @Override
    public void onMessage(MessageEntry localMessage) {

        Log.info(TAG, localMessage.toString());
        // The whole MessageEntry is passed on as obj for the UI handler to read.
        sendMessageWithObject(1212, localMessage);
    }

    @Override
    public void requestPermissions(PermissionCallback event, String... permissions) {
        // The application context is used because this callback has no activity available.
        PermissionHelper.requestPermissions(AppContextHolder.getContext(),
                event, permissions, true, null);
    }

    @Override
    public void onStopped() {

        // The client success callback runs first; if it throws, the exception is only logged, so
        // the delayed UI message below still goes out.
        try {
            Log.info(TAG, "TelriBexClientInternal.callbackSuccessToUi...");
            TelriBexClientInternal.postCallbackSuccess();
        } catch (Exception e) {
            Log.info(TAG, "exception =" + e.toString());
        }

        // Posts what 1202 to the UI after a 100 ms delay.
        postUiMessage(Message.obtain(null, 1202, null), 100);
    }

    @Override
    public void onCameraOpened(int rotation, WeakReference<Camera> camera) {

    }

    @Override
    public void onCameraClosed(int flags) {

    }

    @Override
    public void onCameraError(int error) {

    }

    @Override
    public void onCameraStateChanged(int size) {

    }

    @Override
    public void onStreamData(int code, StreamSample streamSample) {

    }

    @Override
    public void onConnected() {

        // Posts what 1221 only when the player feature is HMTP_PLAYER and the native codec flag is
        // true, with a 1 ms delay.
        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
            if (KPCloudTransferDriver.getNativeAMediaCodec()) {
                postUiMessage(Message.obtain(null, 1221, null), 1);
            }

        }
    }

    @Override
    public void onTerminated() {

        try {
            // Tears down the UI side and clears the retry state before deciding whether to retry.
            terminateFromUi();

            RetryHelper.getInstance().setRetryState(false);

            int errCode = RetryHelper.getInstance().getLastRetryCode();

            // A retry happens only when the last retry code counts as service-busy and RetryHelper
            // still allows another attempt.
            boolean retrying = RetryHelper.getInstance().isServiceBusyCode(errCode)
                    && RetryHelper.getInstance().canRetry();

            Log.info(TAG, "============onTerminated  retrying ============" + retrying + " errCode  == " + errCode);

            if (!retrying) {

                int code = RetryHelper.getInstance().getErrorCode();

                String msg = RetryHelper.getInstance().getErrorMessage();

                Log.info(TAG, String.format(" code is %s  , msg is %s ", code, msg));

                // An error is reported only with a positive code and a non-empty message, so the
                // stored code 0 or an empty text sends nothing.
                if (code > 0 && !TextUtils.isEmpty(msg)) {
                    reportError(code, msg);
                }
                // A last retry code of -1 suppresses the client terminated callback; any other
                // code sends it.
                if (-1 != errCode) {

                    TelriBexClientInternal.postTerminated();  //给到客户端
                } else {
                    Log.info(TAG, "============callbackTerminatedToUi error code is -1 ============");
                }

            } else {
                // For a busy code with retries left, RetryHelper drives the next attempt instead
                // of any error being reported.
                RetryHelper.getInstance().retry();
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onError(int code, String message) {

        // Player errors go through the same mapping as exceptions and termination errors.
        reportError(code, message);
    }


    @Override
    protected boolean handlePlayerLaunch(Bundle reqContent) {
        // Copies the request before the join keys and address are rewritten, so requestBundle
        // keeps the original keys and address. doRetry then re-launches from that copy, and the
        // rewrite is applied again.
        requestBundle = new Bundle(reqContent);
        String method = reqContent.getString("method");
        try {
            if ("join".equals(method)) {

                // For join, "s" sets the package name, "t" is copied to roomSession and "a" to
                // accessToken, and pkgs is fixed to "android".
                final String packageName = reqContent.getString("s");
                PackageHelper.setPackageName(packageName);

                reqContent.putString("roomSession", reqContent.getString("t"));
                reqContent.putString("accessToken", reqContent.getString("a"));
                reqContent.putString("pkgs", "android");
                return connectWithIpv6Fallback(reqContent);

            } else {
                return connectWithIpv6Fallback(reqContent);

            }
        } catch (Exception e) {
            // A failed launch is printed, reported through reportException, and returns false to
            // the base class.
            e.printStackTrace();
            reportException(e);
            return false;
        }
    }


    /**
     * 延迟把异常的错误码和信息回调给上层。
     */
    public void reportException(final Exception e) {

        // Uses the code carried by AcsPlayerException, and the internal-error constant for any
        // other exception type.
        final int code = e instanceof AcsPlayerException ? ((AcsPlayerException) e).getCode() : TelriBexConst.CLOUD_PHONE_RET_INTERNAL_ERROR;
        final String msg = e.getMessage();
        // Reporting waits 200 ms on playerHandler and is skipped when no UI handler is set at that
        // moment.
        this.playerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (uiHandler != null) {
                    reportError(code, msg);
                }
            }
        }, 200);  //code , msg.
    }


    protected void reportError(int code, String msg) {

        Log.info(TAG, " STATE == " + state + " code is " + code + " msg is " + msg);
        try {

            // Maps player codes to client failure codes, with several codes sharing one result.
            // For example, -999 and -993 both become NETWORK_NOT_AVAILABLE, and 1007 or 1008
            // become STRM_SERVER_ERROR.
            switch (code) {
                case -1000:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_INVALID_PARAMS, msg);
                    break;
                case -999:
                case -993:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_NETWORK_NOT_AVAILABLE, msg);
                    break;
                case -995:
                case -994:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_HEARTBEAT_TIMEOUT, msg);
                    break;
                case 2:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_DROPLINE, msg);
                    break;
                case 17:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_USER_EXIT, msg);
                    break;
                case 1001:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_INVALID_VERSION, msg);
                    break;
                case 1003:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_GAME_NOT_FOUND, msg);
                    break;
                case 1004:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_GAME_LAUNCH_FAIL, msg);
                    break;
                case 1006:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_INVALID_TOKEN, msg);
                    break;
                case 1007:
                case 1008:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_STRM_SERVER_ERROR, msg);
                    break;
                case 1009:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_ADMIN_EXIT, msg);
                    break;
                case 1011:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_DUPLICATE_USER, msg);
                    break;
                case 1012:
                case 1014:
                    // For busy codes 1012 and 1014 the incoming message is replaced by the
                    // localized service_busy string.
                    TelriBexClientInternal.postFailure(CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY,
                            AppContextHolder.getContext().getResources().getString(R.string.service_busy));
                    break;
                case 1013:
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_KICKED, msg);
                    break;
                case 10001:
                    // Code 10001 keeps its own message and uses the stop_streaming string only
                    // when that message is empty.
                    if (TextUtils.isEmpty(msg)) {
                        msg = AppContextHolder.getContext().getResources().getString(R.string.stop_streaming);
                    }
                    TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_STOP_STREAMING, msg);
                    break;

                default: {

                    // Any code not listed is passed to the client unchanged, together with its
                    // message.
                    TelriBexClientInternal.postFailure(code, msg);
                    break;
                }

            }
        } catch (Exception e) {
            // 回调失败时忽略
        }
    }

    @Override
    protected void handleEvent(int playerAction, int flags, AcsPlayer.AcsArgs args) {

        // Code 6 stops the room controller before anything else runs. When its value is 1009, the
        // admin-lost error is reported and the method returns, so the base class never sees that
        // event.
        if (args.code == 6) {
            if (roomController != null) {
                roomController.stop();
            }
            if (args.value == 1009) {
                onErrorResId(1009, R.string.admin_lost2);
                return;
            }
        }

        // The base class handles the event first; the switch below then adds this service's own
        // reactions.
        super.handleEvent(playerAction, flags, args);
        switch (args.code) {

            case -992:
            {

                // Code -992 is reported with the poor_network string.
                onErrorResId(args.code, R.string.poor_network);
                break;
            }
            case 2101: {
                String message = args.msg;
                try {
                    // Stores the raw message under slots_info_old. The UI gets what 1209 with arg1
                    // 0 only when the JSON's own code is also 2101, while the client gets the raw
                    // message whenever it parses.
                    SystemHelper.getPrefs().edit().putString("slots_info_old", Base64.encodeToString(message.getBytes(), Base64.DEFAULT)).commit();
                    JSONObject slotJson = new JSONObject(message);
                    if (2101 == slotJson.optInt("code")) {


                        Message uiMessage = new Message();
                        uiMessage.obj = slotJson;
                        uiMessage.what = 1209;
                        uiMessage.arg1 = 0;
                        postUiMessage(uiMessage);
                    }

                    TelriBexClientInternal.postSlotsInfo(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 20:
                // Code 20 forwards its text as what 1206.
                sendMessageWithObject(1206,
                        args.msg);
                break;
            case 5: {
                // Each report has its own try block, so a failure in one does not stop the other
                // or the rest of stream start.
                Context context = AppContextHolder.getContext();
                try {
                    reportCellLocation(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    reportWifiBssid(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The request is masked before logging, so sensitive values stay out of the log.
                Log.info(TAG, AppUtils.maskSensitiveData(requestBundle).toString());
                String method = requestBundle.getString("method");
                boolean customize = requestBundle.getBoolean("customize", false);
                // 如果是直接启动或者加入房间，并且不是内部会议，则直接显示player
                if ("start".equals(method) || "join".equals(method)) {
                    if (!customize) {
                        Context app = AppContextHolder.getContext();
                        Intent intent = new Intent(app, TelriBexPlayerActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(requestBundle);
                        app.startActivity(intent);
                    }
                }

                //正常启动了，再做其他的类似 重启的动作 剪切板
                handleClipBoardStart();

                // The controller is created once, and its Handler is bound to the looper of the
                // thread that handles this event.
                if (roomController == null) {
                    roomController = new RoomController(new Handler(), AppContextHolder.getContext()).setListener(this);
                }

                // init and start run at every stream start, including each one after a retry.
                roomController.init();
                roomController.start();
                TelriBexClientInternal.postStreamStarted();
                break;
            }
            case 11: {
                // The message is parsed twice, so a failure in the voice-room pass does not block
                // the volume and brightness pass.
                String message = args.msg;

                try {
                    JSONObject jsonObj = new JSONObject(message);
                    String action = jsonObj.getString("action");
                    // getString throws when "action" is missing; the catch below absorbs it.
                    if (action.equals("voice_room")) {
                        Log.info("onVoiceRoom", jsonObj.toString());
                        AppUtils.setRoomId(jsonObj.getInt("roomId"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(message);
                    String action = jsonObj.getString("action");
                    // The "message" field holds a nested JSON string, which is parsed separately.
                    String voiceParamsStr = jsonObj.optString("message", "");
                    if (!TextUtils.isEmpty(voiceParamsStr)) {
                        JSONObject cloudMessage = new JSONObject(voiceParamsStr);
                        String name = cloudMessage.optString("funcName");
                        Log.info(TAG, "funcName =========" + name);

                        //control local volume
                        if (action.equals("cloudapp2sdk") && name.equals("volumeControl")) {
                            JSONObject inner = cloudMessage.optJSONObject("paramsJson");
                            int streamType = inner.optInt("streamType");
                            String volumeIndex = inner.optString("volumeIndex");
                            int volumeFlag = inner.optInt("volumeFlag");
                            String maxVolumeIndex = inner.optString("maxVolumeIndex");
                            boolean isMute = inner.optBoolean("isMute");

                            Log.info(TAG, "streamType " + streamType + "volumeIndex =" + volumeIndex + "volumeFlag =" + volumeFlag + "maxVolumeIndex =" + maxVolumeIndex + "isMute =" + isMute);
                            AudioManager audioManager =
                                    (AudioManager) AppContextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);

                            int currentVolume = 0;
                            // The local maximum is read for STREAM_MUSIC, while the volume is set
                            // on the streamType given in the message.
                            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            Log.info(TAG, "maxVolume =" + maxVolume + "currentVolume =" + currentVolume);

                            // A non-numeric index throws NumberFormatException, which the outer
                            // catch absorbs; negative values are clamped to 0.
                            int newVolumeValue = Integer.parseInt(volumeIndex);
                            if (newVolumeValue < 0) {
                                newVolumeValue = 0;
                            }
                            // Mute sets the stream to 0 and ignores the index.
                            if (isMute) {
                                audioManager.setStreamVolume(streamType, 0,
                                        volumeFlag);
                            } else {
                                int max = Integer.parseInt(maxVolumeIndex);
                                // Rescales when the remote scale differs from the local one. For
                                // example, index 8 of 16 with a local maximum of 15 gives 0.5 × 15
                                // = 7.5, which truncates to 7.
                                if (max != maxVolume) {
                                    BigDecimal volumeBig = new BigDecimal(volumeIndex);
                                    BigDecimal maxBig = new BigDecimal(max);
                                    // DECIMAL64 rounding lets quotients such as 1/3 divide without
                                    // an ArithmeticException; a zero maximum still throws and is
                                    // caught below.
                                    double ratio = volumeBig.divide(maxBig, MathContext.DECIMAL64).doubleValue();
                                    newVolumeValue = (int) (ratio * maxVolume);
                                    Log.info(TAG, "re cal newVolumeValue:" + newVolumeValue);
                                }

                                // Values at or above the local maximum are clamped to it.
                                if (newVolumeValue >= maxVolume) {
                                    audioManager.setStreamVolume(streamType, maxVolume, volumeFlag);
                                } else {
                                    audioManager.setStreamVolume(
                                            streamType, newVolumeValue, volumeFlag);
                                }
                            }
                        }
                        //control local screenBrightness
                        else if (action.equals("cloudapp2sdk") && name.equals("brightnessControl")) {
                            // Brightness is forwarded to the UI as what 1303 only when the key is
                            // present.
                            JSONObject inner = cloudMessage.optJSONObject("paramsJson");
                            if (inner.has("screenBrightness")) {
                                int brightness = inner.optInt("screenBrightness");
                                Log.info(TAG, "screenBrightness:" + brightness);
                                sendMessageWithObject(1303, brightness);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Whatever the parsing did, the raw message is always forwarded: as what 11 to the
                // UI without customize, or to the client with it.
                if (!this.requestBundle.getBoolean("customize", false)) {
                    sendMessageWithObject(11, message);
                } else {
                    TelriBexClientInternal.postExtMessage(message);
                }
            }
            break;

        }

    }


    @Override
    protected void handlePlayerPause(boolean paused, int flags) {
        // Resuming repeats the clipboard start, so sync picks up again after a pause.
        super.handlePlayerPause(paused, flags);

        if (!paused) {
            handleClipBoardStart();
        }
    }

    /**
     * 开启剪切板时把扩展消息发给云端，否则注销剪切板相关的 action。
     */
    public void sendExtraMessage(JSONObject obj) {
        // Reads requestBundle without a null check, so this relies on a launch having already
        // happened.
        boolean enableClipBoard = requestBundle.getBoolean("enableClipBoard", false);
        Log.info(TAG, "===enableClipBoard onSendExtraMessage:" + enableClipBoard);
        if (enableClipBoard) {
            try {
                JSONObject params = new JSONObject();
                // Cloud-bound data is wrapped in an object with action "_extraMessage" and the
                // payload under "data".
                params.put("action", "_extraMessage");
                params.put("data", obj);
                IPlayer.player().postExtendData(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (extraMessageHandler != null) {
                extraMessageHandler.unregisterActions();
            }
        }
    }

    /**
     * 把扩展消息中的 data 交给 ExtraMessageHandler 处理。
     */
    public void handleExtraData(JSONObject obj) {

        // Without a handler (clipboard sync turned off), incoming data is dropped.
        if (extraMessageHandler == null) {
            return;
        }
        // optJSONObject gives null when "data" is missing or is not an object, and that null is
        // passed on as is.
        extraMessageHandler.dispatch(obj.optJSONObject("data"));
    }

    /**
     * 终止当前连接，并在 delay 毫秒后重试。
     */
    public void requestRetry(int errCode, long delay) {

        Log.info(TAG, String.format(" errCode %s  request retry , delay is %s", errCode, delay));
        // Removing any pending retry first keeps at most one retry scheduled.
        playerHandler.removeCallbacks(retryRunnable);
        terminate(false);
        playerHandler.postDelayed(retryRunnable, delay);
    }

    /**
     * 请求 进行 retrying.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // A retry that falls due while paused is dropped, not rescheduled.
            if (isPaused()) {
                Log.info(TAG, " retry paused ");
            } else {
                // Handlers are registered again before re-launching, then the UI is told a
                // reconnect has started.
                InstanceHolder.INSTANCE.registerRoutes();
                doRetry(PlayerService.this);
                sendMessageWithObject(CloudAppConst.CLOUD_APP_MSG_START_RECONNECT, null);
            }
        }
    };


    /**
     * 重连。
     */
    static void doRetry(PlayerService self) {

        // launch gets a fresh copy, so any changes made to it during launch do not reach
        // requestBundle.
        Bundle reqContent = new Bundle();

        reqContent.putAll(self.requestBundle);

        Log.info(TAG, "doRetry IN");

        String method = reqContent.getString("method");
        Log.info(TAG, "method is " + method);

        reqContent.putString("method", method);
        self.launch(reqContent);
    }

    /**
     * 报告 基站信息。
     */
    @SuppressLint("MissingPermission")
    private void reportCellLocation(Context context) throws JSONException {
        // Stops early unless fine-location permission is granted and a location provider is on.
        if (!PermissionHelper.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.info(TAG, "has no permission ACCESS_FINE_LOCATION");
            return;
        }

        if (isLocationEnabled(context) == false) {
            Log.info(TAG, "location service disabled");
            return;
        }

        StringBuffer bsInfo = new StringBuffer();
        // 移动国家代码
        String mcc;
        // 移动网络号码
        String mnc;

        TelephonyManager tel = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Splits the operator string after three characters. For example, "12345" gives mcc=123
        // and mnc=45; a shorter string makes substring throw, which the caller catches.
        String operator = tel.getNetworkOperator();
        mcc = operator.substring(0, 3);
        mnc = operator.substring(3);
        bsInfo.append(String.format("mcc=%s:", mcc));
        bsInfo.append(String.format("mnc=%s:", mnc));

        // CDMA phones report base station, network and system ids; every other phone type is read
        // as GSM cell data.
        if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            bsInfo.append("cell_type=CDMA:");
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tel.getCellLocation();
            if (cdmaCellLocation == null) {
                Log.info(TAG, "cdmaCellLocation is null");
                return;
            }
            // 基站标识该基站号码
            int bid = cdmaCellLocation.getBaseStationId();
            // 网络号
            int nid = cdmaCellLocation.getNetworkId();
            // 系统号
            int sid = cdmaCellLocation.getSystemId();
            bsInfo.append(String.format("bid=%s:", bid));
            bsInfo.append(String.format("nid=%s:", nid));
            bsInfo.append(String.format("sid=%s:", sid));
        } else {
            GsmCellLocation location = (GsmCellLocation) tel.getCellLocation();
            if (location == null) {
                Log.info(TAG, "cdmaCellLocation is null");
                return;
            }

            // 移动基站小区号
            int cid = location.getCid();
            // 移动基站区域号
            int lac = location.getLac();
            //PSC跟CID一样也是小区编号
            int psc = location.getPsc();


            bsInfo.append(String.format("cid=%s:", cid));
            bsInfo.append(String.format("lac=%s:", lac));
            bsInfo.append(String.format("psc=%s:", psc));
        }

        // Drops the last separator. For example, "mcc=123:mnc=45:cid=1:lac=2:psc=3:" becomes
        // "...psc=3".
        if (bsInfo.toString().endsWith(":")) {
            bsInfo.delete(bsInfo.length() - 1, bsInfo.length());
        }

        Log.info(TAG, "bsInfo === " + bsInfo.toString());

        JSONObject params = new JSONObject();
        params.put("action", "_setCellLocation");
        params.put("cellLocation", bsInfo.toString());
        // The cell string is sent to the cloud side with action "_setCellLocation".
        IPlayer.player().postExtendData(params);
    }

    private void reportWifiBssid(Context context) throws JSONException {
        // Checks run in order: connection info, location providers, then permission; any failed
        // check returns without sending.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiConnection = wm.getConnectionInfo();
        if (wifiConnection == null) {
            Log.info(TAG, "wifiConnection is null");
            return;
        }

        if (isLocationEnabled(context) == false) {
            Log.info(TAG, "location service disabled");
            return;
        }

        if (PermissionHelper.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION) == false) {
            Log.info(TAG, "has no permission ACCESS_FINE_LOCATION");
            return;
        }

        String bssid = wifiConnection.getBSSID();
        Log.info(TAG, "bssid === " + bssid);


        JSONObject params = new JSONObject();
        params.put("action", "_setWifiBSSID");
        params.put("bssid", bssid);
        // The BSSID is sent to the cloud side with action "_setWifiBSSID".
        IPlayer.player().postExtendData(params);
    }

    /**
     * 确定是否启用了位置信息。
     *
     * @return boolean
     */
    private boolean isLocationEnabled(Context context) {
        boolean gps;
        boolean wifi;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        wifi = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Location counts as enabled when either the GPS provider or the network provider is on.
        return gps || wifi;
    }

}
