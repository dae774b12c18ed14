/*
 * Runs one cloud streaming session on top of the transfer driver. startSession makes a handler on
 * the player's looper and joins the room. onRemoteUserOnline starts a four-second expiry timer and
 * sends the auth request. Each incoming command packet is parsed as JSON and dispatched by its
 * action field: the handlers map turns each known action into a message with a numeric code and
 * the whole JSON as payload, posted to sessionHandler, so the rest of the handling runs on that
 * one looper. Outgoing JSON and raw buffers go back through sendCmdData and sendCmdBuffer, and
 * network and statistics callbacks are stored in fields or forwarded to the client.
 */
package com.cylara.acsdk.session;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.telribex.client.player.TelriBexClientInternal;
import com.telribex.client.utils.AppUtils;
import com.huawei.kp.KPClientStat;
import com.huawei.kp.KPCloudStat;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.media.ValueCallback;
import com.cylara.acsdk.media.record.CameraCallbackInterface;
import com.cylara.utils.AppContextHolder;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields without an access modifier are shared with the rest of the session package;
 * sessionHandler and playerHandler stay null until startSession runs.
 */
abstract class CloudSession extends KPCloudTransferDriver implements Handler.Callback {
    /**
     * Called by the camera actions only when cameraCount is zero; while it is null those actions
     * just post their message.
     */
    public CameraCallbackInterface cameraCallback;
    /**
     * Read once in the constructor from Camera.getNumberOfCameras and not read again afterwards.
     */
    private int cameraCount;
    Handler sessionHandler;
    /**
     * Handler passed to startSession; its looper also drives sessionHandler.
     */
    Handler playerHandler;

    private CountDownTimer expiredTimer;
    /**
     * Length of the expiry timer in seconds; 4 gives a 4000 ms timer.
     */
    private int timeoutSeconds;
    boolean firstTickPending;

    /**
     * Latest values from the driver's network callbacks; each notify overwrites the previous value
     * and nothing is averaged.
     */
    boolean weakNetwork;
    int rtt;
    int recvBitRate;
    JSONObject authRequest;
    boolean joined;
    /**
     * Maps an incoming action string to its callback. It is filled once in the constructor, and
     * dispatchMessage ignores an action with no entry once that action's special-case handling is
     * done.
     */
    final Map<String, ValueCallback<JSONObject>> handlers = new HashMap<>();

    /**
     * Fixed capacities of 128, 256, 256 and 34 bytes; a relative put beyond the capacity throws
     * BufferOverflowException instead of growing the buffer.
     */
    final ByteBuffer keyBuffer = ByteBuffer.allocate(128);
    final ByteBuffer touchBuffer = ByteBuffer.allocate(256);
    final ByteBuffer sensorBuffer = ByteBuffer.allocate(256);
    final ByteBuffer joypadBuffer = ByteBuffer.allocate(34);

    CloudSession(String tag) {
        super(tag);
        // Default of 4 seconds; onRemoteUserOnline sets it to 4 again before each timer start.
        timeoutSeconds = 4;
        cameraCount = Camera.getNumberOfCameras();
        // Handlers capture sessionHandler lazily. Any dispatch that happens before startSession
        // sets sessionHandler throws a NullPointerException, which dispatchMessage catches and
        // logs.
        registerHandlers();
        // ByteBuffer already defaults to big-endian, so these calls keep multi-byte values in
        // network order, as the default does.
        keyBuffer.order(ByteOrder.BIG_ENDIAN);
        touchBuffer.order(ByteOrder.BIG_ENDIAN);
        sensorBuffer.order(ByteOrder.BIG_ENDIAN);
        joypadBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Replaces any running expiry timer with a new one. The old one is cancelled first so that
     * only the newest timer keeps running; with timeoutSeconds at 4 the new timer lasts 4000 ms
     * and ticks every 1000 ms.
     */
    private void startExpiredTimer() {
        Log.info(TAG, "ExpiredTimer init");
        if (expiredTimer != null) {
            Log.info(TAG, "ExpiredTimer cancel");
            expiredTimer.cancel();
            expiredTimer = null;
        }
        // The int product is widened to long: 4 * 1000 = 4000 ms.
        final long initExpiredTimer = timeoutSeconds * 1000;
        firstTickPending = true;
        Log.info(TAG, "initExpiredTimer = " + initExpiredTimer);
        expiredTimer = new ExpiredTimer(this, initExpiredTimer, 1000L);
        expiredTimer.start();
    }

    /**
     * Each entry wraps the request in a Message whose what is the action's code and whose obj is
     * the full JSON, so handleMessage receives the whole request, including the action and data
     * fields.
     */
    void registerHandlers() {
        handlers.put("_auth", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1103, cont)));
        handlers.put("_audioFormat", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1104, cont)));
        handlers.put("_videoFormat", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1105, cont)));
        handlers.put("displayFormat", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1106, cont)));
        handlers.put("_startStreaming", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1109, cont)));
        handlers.put("stopStreaming", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1112, cont)));
        // The camera message always goes to the session handler. The callback path runs only on
        // devices that report zero cameras.
        handlers.put("cameraOpen", cont -> {
            // Posting comes first, so the callback below runs on the dispatching thread regardless
            // of when handleMessage gets the queued message.
            sessionHandler.sendMessage(Message.obtain(null, 1119, cont));
            Log.info(TAG, "REQ_CAMERA_OPEN  numberOfCameras = " + cameraCount);
            if (cameraCount == 0) {
                if (cameraCallback != null) {
                    Log.info(TAG, "REQ_CAMERA_OPEN -> onCameraOpen = " + cont);
                    cameraCallback.onCameraOpen(cont);
                }
            }

        });

        handlers.put("cameraStart", cont -> {
            sessionHandler.sendMessage(Message.obtain(null, 1120, cont));
            if (cameraCount == 0) {
                if (cameraCallback != null) {
                    Log.info(TAG, "REQ_CAMERA_START  onCameraStart ");
                    cameraCallback.onCameraStart();
                }

            }
        });

        handlers.put("cameraClose", cont -> {
            sessionHandler.sendMessage(Message.obtain(null, 1121, cont));
            if (cameraCount == 0) {
                if (cameraCallback != null) {
                    Log.info(TAG, "REQ_CAMERA_CLOSE  onCameraClose ");
                    cameraCallback.onCameraClose();
                }
            }
        });

        handlers.put("cameraIframe", cont -> {
            sessionHandler.sendMessage(Message.obtain(null, 1122, cont));
            if (cameraCount == 0) {
                if (cameraCallback != null) {
                    Log.info(TAG, "REQ_CAMERA_IFRAME  onCameraIFrame ");
                    cameraCallback.onCameraIFrame();
                }
            }
        });

        // The microphone actions only post codes 1116 to 1118 and have no direct callback path
        // like the camera actions.
        handlers.put("microphoneOpen", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1116, cont)));
        handlers.put("microphoneStart", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1117, cont)));
        handlers.put("microphoneClose", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1118, cont)));
        handlers.put("reqSensors", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1131, cont)));

        // dispatchMessage logs this action's message before this entry posts 1132.
        handlers.put("_VERIFYED_TOKEN", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1132, cont)));

        handlers.put("_KICKOUT_ACOUNT", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1133, cont)));
        handlers.put("_NO_TARGET_APP", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1134, cont)));

        handlers.put("extraMessage", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1136, cont)));

        // Uses the same message code 1111 that applyProfileLevel sends, so the session handles
        // remote and local profile changes the same way.
        handlers.put("_change_profile", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1111, cont)));

        handlers.put("cloudapp2sdk", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1138, cont)));

        handlers.put("_exitConfirm", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1137, cont)));

        handlers.put("reqGpsBs", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1140, cont)));

        // Shares code 1136 with extraMessage, so both arrive with the same what value; only the
        // action field in the JSON tells them apart.
        handlers.put("_FOREGROUND_APP_CHANGED", cont ->
                sessionHandler.sendMessage(Message.obtain(null, 1136, cont)));


    }

    /**
     * sessionHandler runs on the caller's looper and routes messages to this session's
     * handleMessage. When the join fails, 1141 is posted at once.
     */
    void startSession(Bundle param, Handler handler) {
        playerHandler = handler;
        // Created before joinRoom so that a join failure, and any callback that posts during the
        // join, already finds a handler.
        sessionHandler = new Handler(playerHandler.getLooper(), this);

        boolean ret = joinRoom(param, false);
        Log.info(TAG, "joinRoom ret " + ret);
        if (!ret) {
            // The payload is an empty string rather than JSON.
            sessionHandler.sendMessage(Message.obtain(null, 1141, ""));
        }
    }

    @Override
    protected void onJoinRoomSuccess(String roomName, String userId, int missMicNum) {
        super.onJoinRoomSuccess(roomName, userId, missMicNum);
        Log.info(TAG, "[onJoinRoomSuccess]" + roomName + "," + userId + "," + missMicNum);
    }

    @Override
    protected void onRemoteUserOnline(String segmentId) {
        super.onRemoteUserOnline(segmentId);
        Log.info(TAG, "[onRemoteUserOnline]" + segmentId);
        // Set back to the default before the timer is built, so each remote-user-online starts a
        // full 4-second window.
        timeoutSeconds = 4;
        // Posted so the CountDownTimer is created on this handler's looper.
        sessionHandler.post(this::startExpiredTimer);

        // Sent as the consumer field and stays empty in this method.
        JSONObject reqData = new JSONObject();
        IPlayer.player().slotInfo();

        JSONObject reqJson = null;
        // getConfig must return an Integer here; any other type throws ClassCastException before
        // the try is reached.
        int frameAspect = (int) IPlayer.player().getConfig("frameAspect");
        try {
            reqJson = RequestBuilder.buildAction("auth");
            JSONObject data = new JSONObject();
            data.put("consumer", reqData);
            data.put("frameAspect", frameAspect);

            int roomId = AppUtils.roomId;
            boolean isTabletMode = false;
            // isTablet is added only when true; on other devices the key is absent rather than
            // false.
            if (AppContextHolder.getContext().getResources().getBoolean(R.bool.is_tablet)) {
                isTabletMode = true;
                data.put("isTablet", isTabletMode);

            }
            // Both auth values come from the native cache and are sent as they are stored.
            data.put("authFeature", AcsConfig.nativeCacheGet("_auth_feature"));
            data.put("authArgs", AcsConfig.nativeCacheGet("_auth_args"));

            reqJson.put("data", data);
        } catch (Exception e) {
            // What was built so far still goes out, so the auth request is never null.
            e.printStackTrace();
        }
        authRequest = reqJson;
        sendCommand(reqJson);
    }

    @Override
    protected void onRemoteCommandPacket(String segmentId, String cmdtx, int len) {
        try {
            // A packet that is not valid JSON gets a stack trace and is dropped without reaching
            // dispatch.
            dispatchMessage(new JSONObject(cmdtx));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remote audio frames are ignored at this level, and the driver's own handler is not called.
     */
    @Override
    protected void onRemoteAudioFrame(String segmentId, FrameSample data) {
    }

    @Override
    protected void onRemoteVideoStatsNotify(int rtt, int recvBitRate) {
        super.onRemoteVideoStatsNotify(rtt, recvBitRate);
        this.rtt = rtt;
        this.recvBitRate = recvBitRate;
    }

    @Override
    protected void onWeakNetworkSwitchNotify(boolean isWeakNetwork) {
        // Only the latest flag is kept; nothing in this class reacts to a change.
        weakNetwork = isWeakNetwork;

        Log.info(TAG, "[onWeakNetworkSwitchNotify] isWeakNetwork = " + isWeakNetwork);
    }

    @Override
    protected void onTraceInfoNotify(String fileName, int out_len) {
        super.onTraceInfoNotify(fileName, out_len);
        // Forwards the trace file name and its length to client performance logging after the
        // driver has handled them.
        TelriBexClientInternal.postPerfLog(out_len, fileName);
    }

    @Override
    protected void onCloudStatisticNotify(int cloudState, int videoState, int audioState) {
    }

    @Override
    protected void onCloudStatistics(KPCloudStat stat) {
        super.onCloudStatistics(stat);
        // Cloud-side statistics here, and client-side statistics below, go to the client after the
        // driver's own handling.
        TelriBexClientInternal.notifyCloudStat(stat);
    }

    @Override
    protected void onClientStatistics(KPClientStat stat) {
        super.onClientStatistics(stat);
        TelriBexClientInternal.notifyClientStat(stat);
    }

    /**
     * 处理命令
     */
    @SuppressWarnings("all")
    protected void dispatchMessage(JSONObject reqJson) {
        try {
            Log.info(TAG, "onMessage:" + reqJson);
            // getString throws when action is missing; the outer catch logs this and nothing is
            // dispatched.
            String action = reqJson.getString("action");
            // The lookup happens before the special cases, so _VERIFYED_TOKEN and _auth get both
            // their special handling and their map entry.
            ValueCallback<JSONObject> entry = handlers.get(action);
            if (action.equals("_VERIFYED_TOKEN")) {
                try {
                    JSONObject remoteData = reqJson.getJSONObject("data");
                    boolean isChinese = remoteData.optBoolean("isChinese", false);
                    String message = remoteData.getString("message");
                    if (isChinese) {
                        // Re-reads the message bytes, taken in the platform default charset, as
                        // GB2312 only for the log line; the JSON that gets posted keeps the
                        // original string.
                        String chineseMessage = new String(message.getBytes(), "gb2312");
                        Log.info(TAG, "NOTIFY_VERIFYED_TOKEN: isChinese = " + isChinese + ", chineseMessage = " + chineseMessage + ", message = " + message);
                    } else {
                        Log.info(TAG, "NOTIFY_VERIFYED_TOKEN: isChinese = " + isChinese + ", message = " + message);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } else if (action.equals("_auth")) {
                // An auth response stops the expiry timer that onRemoteUserOnline started. The stop
                // is posted to the same looper, behind the posted start, so it finds the timer.
                Log.info(TAG, "onMessageImpl -> RSP_AUTH");
                sessionHandler.post(() -> {
                    if (expiredTimer != null) {
                        Log.info(TAG, "ExpiredTimer cancel");
                        expiredTimer.cancel();
                        expiredTimer = null;
                    }
                });
            }

            // Unknown actions stop here, after any special handling above.
            if (entry == null) {
                return;
            }
            // Runs on the packet callback's thread; the entries only post messages, so the real
            // work happens later on sessionHandler's looper.
            entry.accept(reqJson);
        } catch (Exception e) {
            Log.error(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * StandardCharsets requires API 19, which is the level this annotation names.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    int sendCommand(JSONObject cont) {
        String msg = cont.toString();
        // Counts UTF-8 bytes, not chars: a string holding one "é" is 1 char but 2 bytes.
        int length = msg.getBytes(StandardCharsets.UTF_8).length;
        // The payload may carry auth arguments, so only its size is logged.
        Log.info(TAG, "sendCmdData " + length + " bytes");
        // The driver's return value is passed back unchanged.
        return sendCmdData("", msg, length);
    }

    /**
     * Sends the bytes between position and limit and leaves position at limit, so the caller must
     * flip after writing. For example, 10 bytes put into touchBuffer and then a flip give 10
     * remaining; without the flip, remaining would be the 246 unwritten bytes.
     */
    int sendBuffer(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return sendCmdBuffer("", bytes, bytes.length);
    }
}
