/*
 * Singleton that pulls screenshots from a set of devices over WebSockets. The public methods only
 * post messages to one HandlerThread, so device state changes run serially in handleMessage.
 * updateDevices stops everything, parses the device list and starts again; start then runs two
 * self-rescheduling loops, one that reconnects unconnected devices every 5 s and one that sends a
 * screenshot request every interval. Binary replies are written to each device's file, and the
 * update is posted back to TelriBexClientInternal; a close with code 4000 marks the handler kicked
 * and reports an authentication failure.
 */
package com.telribex.client.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.websocket.BaseWsClient;
import com.cylara.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelriBexMessageHandler implements Handler.Callback {

    /**
     * Interval in seconds between screenshot requests, taken from updateDevices; 5 gives a 5000 ms
     * delay.
     */
    private int screenshotIntervalSec = 5;
    /**
     * Gates both loops: while it is false, a pending open or screenshot message neither acts nor
     * reschedules.
     */
    private boolean started = false;
    /**
     * Set by a 4000 close code; it stops the open loop from connecting any further device until
     * updateDevicesImpl resets it.
     */
    private boolean kicked;
    /**
     * optString yields an empty string when the key is absent, and the open loop then leaves that
     * header out.
     */
    private String userId;
    private String token;

    private final HandlerThread msgThread;
    private final Handler msgHandler;

    /**
     * Per-device target parsed by updateDevicesImpl; only entries with an id, a file path, an
     * address and a positive port are kept.
     */
    private static class DeviceInfo {
        public String deviceId;
        public String screenshotPath;
        public String address;
        public int port;
    }

    /**
     * One WebSocket per device id. It is kept in connections from open until close, and its binary
     * frames are written through saveScreenshot.
     */
    private class DeviceConnection extends BaseWsClient {

        final TelriBexMessageHandler owner;
        private final String deviceId;
        private final Object lock = new Object();
        /**
         * Reused across frames and grown only when a frame is larger, so a 20000-byte payload
         * replaces it with a 20000-byte array.
         */
        private byte[] buffer = new byte[10240];

        private DeviceConnection(String deviceId) {
            this.deviceId = deviceId;
            owner = TelriBexMessageHandler.this;
        }

        /**
         * Opens the socket, then blocks the calling thread for at most 200 ms or until onOpen
         * notifies. Returning does not mean the connection is open. Because the open loop calls
         * this on the message thread, three unresponsive devices can stall it by up to 600 ms.
         */
        public void connect(String address, int port, Map<String, String> arguments) {
            Log.info(tag, "connect to device[%s:%d]", address, port);
            boolean isTLS = TelriBexClient.isEnableScreenShotTls();
            // If initSsl throws, the error is only printed, and the wss URL is opened anyway.
            if (isTLS) {
                try {
                    Log.info(tag, "== openTLS ==");
                    initSsl(JniNative.getKeyStore(), "<KEYSTORE_PASSWORD>");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String url = (isTLS ? "wss://" : "ws://") + address + ":" + port;
            Log.info(tag, " open url " + url);
            connect(url, arguments);
            try {
                synchronized (lock) {
                    lock.wait(200);
                }
            } catch (Exception e) {
                Log.error(tag, e.toString());
                e.printStackTrace();
            }
        }

        /**
         * onOpen callback
         */
        @Override
        protected void onOpen() {
            // Wakes the wait in connect as soon as the socket opens.
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        protected void onClose(int code, String reason) {
            Log.info(tag, "onCloseImpl[%d:%s]", code, reason);
            // Code 4000 is treated as a rejected login: the open loop stops dialing and the device
            // id is reported through MSG_AUTH_FAILED.
            if (4000 == code) {
                TelriBexMessageHandler.this.kicked = true;
                TelriBexMessageHandler.this.msgHandler.sendMessage(Message.obtain(null, MSG_AUTH_FAILED, deviceId));
            }

            // Removing the entry lets the next open pass build a fresh connection for this device,
            // unless kicked is set.
            connections.remove(deviceId);
        }

        /**
         * receive binary message
         */
        @Override
        protected void onBinaryMessage(ByteBuffer bytes) {
            // Each frame is a 4-byte big-endian type followed by the payload; frames shorter than
            // 4 bytes are dropped. A frame of exactly 4 bytes gives len 0 and an empty write.
            if (bytes.remaining() >= 4) {
                final int type = bytes.getInt();
                final int len = bytes.remaining();
                if (len > 0) {
                    if (buffer.length < len) {
                        buffer = new byte[len];
                    }
                    bytes.get(buffer, 0, len);
                }
                // Only frames whose type equals ACS_ANDROID_SCREEN_SHOT are saved; other types are
                // read and ignored.
                if (type == ACS_ANDROID_SCREEN_SHOT) {
                    saveScreenshot(owner, deviceId, buffer, len);
                }
            }
        }

        /**
         * receive json message
         */
        @Override
        protected void onJsonMessage(JSONObject msg) {
            Log.info(tag, "onMessageImpl:" + msg.toString());
        }
    }

    private static final String TAG = "TelriBexMsgHandler";

    /**
     * Keyed by device id, so a later entry with the same devId in one update replaces the earlier
     * one.
     */
    private final Map<String, DeviceInfo> deviceInfos = new ConcurrentHashMap<>();
    private final Map<String, DeviceConnection> connections = new ConcurrentHashMap<>();

    /**
     * Top-level scalar fields of the last update, including userId and token; they are copied into
     * every screenshot request.
     */
    private Map<String, Object> extraParams = new HashMap<>();

    /**
     * Message codes handled in handleMessage; every one returns true.
     */
    private static final int MSG_START = 102;
    private static final int MSG_UPDATE_DEVICES = 100;
    private static final int MSG_SCREEN_SHOT = 105;
    private static final int MSG_SEND_EXT_MSG = 107;
    private static final int MSG_DO_OPEN = 104;
    private static final int MSG_DO_STOP = 101;
    private static final int MSG_DO_PAUSE = 103;
    private static final int MSG_SCREEN_SHOT_UPDATE = 106;
    private static final int MSG_AUTH_FAILED = 108;

    private static final int ACS_ANDROID_SCREEN_SHOT = 203;


    /**
     * Holder class, so the instance and its thread are created on first access to INSTANCE.
     */
    static class InstanceHolder {
        static final TelriBexMessageHandler INSTANCE = new TelriBexMessageHandler();
    }

    /**
     * A single looper thread serializes every handled message.
     */
    private TelriBexMessageHandler() {
        msgThread = new HandlerThread("TelriBexMsgHandler");
        msgThread.start();
        msgHandler = new Handler(msgThread.getLooper(), this);
    }

    public synchronized void updateDevices(JSONObject apData, int screenshotIntervalSec) {
        msgHandler.sendMessage(Message.obtain(null, MSG_UPDATE_DEVICES, screenshotIntervalSec, 0, apData));
    }

    public synchronized void stop() {
        msgHandler.sendEmptyMessage(MSG_DO_STOP);
    }

    public synchronized void start() {
        msgHandler.sendEmptyMessage(MSG_START);
    }

    public synchronized void pause() {
        msgHandler.sendEmptyMessage(MSG_DO_PAUSE);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_DO_STOP: {
                doStop(true);
                return true;
            }
            case MSG_DO_PAUSE: {
                doStop(false);
                return true;
            }
            case MSG_START: {
                doStart();
                return true;
            }
            case MSG_UPDATE_DEVICES: {
                this.updateDevicesImpl((JSONObject) msg.obj, msg.arg1);
                return true;
            }
            case MSG_DO_OPEN: {
                // Ends the open loop once stop or pause has cleared started.
                if (!started) {
                    return true;
                }
                for (DeviceInfo d : deviceInfos.values()) {
                    // After a kick, this pass opens nothing, but the loop still reschedules itself
                    // below.
                    if (kicked) break;
                    DeviceConnection conn = connections.get(d.deviceId);
                    if (conn == null) {
                        conn = new DeviceConnection(d.deviceId);
                    }
                    // A connection still in the map but no longer connected falls through and
                    // reconnects on the same object.
                    if (conn.isConnected()) {
                        continue;
                    }
                    Map<String, String> headers = new HashMap<>();
                    if (!TextUtils.isEmpty(userId)) {
                        headers.put("userid", userId);
                    }
                    if (!TextUtils.isEmpty(token)) {
                        headers.put("token", token);
                    }
                    conn.connect(d.address, d.port, headers);
                    connections.put(d.deviceId, conn);
                }
                // Retries any device that is not connected every 5 s for as long as started stays
                // true.
                msgHandler.sendEmptyMessageDelayed(MSG_DO_OPEN, 5000);
                return true;
            }
            case MSG_SCREEN_SHOT: {
                // arg1 chooses whether compressRatio is sent (0 sends ratio 0), and arg2 is passed
                // on as force. doStart sends 1,1; each repeat sends 1,0.
                boolean compress = msg.arg1 > 0;
                int force = msg.arg2;
                // Drops any queued screenshot message, so only the one rescheduled below stays in
                // the queue.
                msgHandler.removeMessages(MSG_SCREEN_SHOT);
                try {
                    JSONObject data = new JSONObject();
                    data.putOpt("action", "screenshot");

                    // Null values are skipped; the shared fields go first so that action, force
                    // and compressRatio set after them take precedence.
                    for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
                        Object value = entry.getValue();
                        if (value == null) continue;
                        data.putOpt(entry.getKey(), value);
                    }

                    // When compress is set and extraParams has no compressRatio, putOpt adds
                    // nothing.
                    data.putOpt("compressRatio", compress ? extraParams.get("compressRatio") : 0);

                    data.putOpt("force", force);

                    for (DeviceConnection conn : this.connections.values()) {
                        if (conn.isConnected()) {
                            conn.send(data.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reschedules itself every screenshotIntervalSec seconds while started, for
                // example 5 gives 5000 ms.
                if (started) {
                    msgHandler.sendMessageDelayed(Message.obtain(null, MSG_SCREEN_SHOT, 1, 0), screenshotIntervalSec * 1000);
                }
                return true;
            }
            case MSG_SEND_EXT_MSG: {
                JSONObject data = (JSONObject) msg.obj;
                // An empty or absent boxid sends the message to every connected device; otherwise
                // only the connection whose deviceId equals it receives it.
                final String boxid = data.optString("boxid");
                for (DeviceConnection conn : this.connections.values()) {
                    if (conn.isConnected()
                            && (
                            TextUtils.isEmpty(boxid)
                                    ||
                                    (!TextUtils.isEmpty(boxid) && boxid.equals(conn.deviceId))
                    )
                    ) {
                        Log.info(TAG, "send extend_message to " + conn.deviceId);
                        conn.send(data.toString());
                    }
                }
                return true;
            }
            case MSG_SCREEN_SHOT_UPDATE: {
                String deviceAndPath = (String) msg.obj;
                TelriBexClientInternal.postScreenshotUpdate(deviceAndPath);
                return true;
            }
            case MSG_AUTH_FAILED:{
                String devId = (String) msg.obj;
                TelriBexClientInternal.postScreenshotAuthFailed(devId);
                return true;
            }
        }
        // Unknown codes are also reported as handled.
        return true;
    }

    /**
     * The flag clears deviceInfos and extra parameters (stop, update), while false (pause) keeps
     * them so start can reconnect.
     */
    private void doStop(boolean clear) {
        Log.info(TAG, "doStop enter");
        // Clearing the flag and removing both loop messages together ensures that no open or
        // screenshot pass runs until the next start.
        this.started = false;

        msgHandler.removeMessages(MSG_SCREEN_SHOT);
        msgHandler.removeMessages(MSG_DO_OPEN);

        Map.Entry<String, DeviceConnection> entry;
        DeviceConnection conn;
        // Each connection is closed if it is open and removed even if it is not, so the next start
        // builds new ones.
        for (Iterator<Map.Entry<String, DeviceConnection>> iter = this.connections.entrySet().iterator(); iter.hasNext(); ) {
            entry = iter.next();
            conn = entry.getValue();
            if (conn.isConnected()) {
                conn.close(200);
            }
            iter.remove();
        }
        connections.clear();

        if (clear) {
            extraParams.clear();
            deviceInfos.clear();
        }
    }

    /**
     * Begins both loops. Opening runs at once and the first forced screenshot request follows 2 s
     * later, so connections have time to be established.
     */
    private void doStart() {
        Log.info(TAG, "doStart enter");
        this.started = true;

        msgHandler.removeMessages(MSG_DO_OPEN);
        msgHandler.removeMessages(MSG_SCREEN_SHOT);

        msgHandler.sendEmptyMessage(MSG_DO_OPEN);

        msgHandler.sendMessageDelayed(Message.obtain(null, MSG_SCREEN_SHOT, 1, 1), 2000);
    }

    private void updateDevicesImpl(JSONObject apData, int screenshotIntervalSec) {
        // Old connections, devices and shared fields are dropped before the new set is read.
        doStop(true);

        userId = apData.optString("userId");
        token = apData.optString("token");

        kicked = false;

        // Nested arrays and objects such as devices are skipped; only scalars are shared with
        // screenshot requests.
        for (Iterator<String> iter = apData.keys(); iter.hasNext(); ) {
            String key = iter.next();
            Object value = apData.opt(key);
            if (value instanceof JSONArray || value instanceof JSONObject) {
                continue;
            }
            extraParams.put(key, value);
        }
        JSONArray devList = apData.optJSONArray("devices");
        // Without a devices array the handler stays stopped: no start is posted and the interval
        // is left as it was.
        if (devList == null) {
            return;
        }
        JSONObject jsonDev;
        DeviceInfo devInfo;
        for (int i = 0, len = devList.length(); i < len; i++) {
            jsonDev = devList.optJSONObject(i);
            if (jsonDev == null) {
                continue;
            }
            devInfo = new DeviceInfo();
            devInfo.deviceId = jsonDev.optString("devId");
            devInfo.screenshotPath = jsonDev.optString("screenshotPath");
            devInfo.address = jsonDev.optString("address");
            // The screenshot socket listens one above aport, e.g. aport 8000 connects to 8001; an
            // absent aport gives 0, and the entry is skipped.
            devInfo.port = jsonDev.optInt("aport", -1) + 1;

            if (TextUtils.isEmpty(devInfo.deviceId)
                    || TextUtils.isEmpty(devInfo.screenshotPath)
                    || TextUtils.isEmpty(devInfo.address)
                    || devInfo.port <= 0
                    )
                continue;
            deviceInfos.put(devInfo.deviceId, devInfo);
        }

        // The interval is stored before MSG_START is queued, so the first rescheduled request uses
        // the new value.
        this.screenshotIntervalSec = screenshotIntervalSec;
        synchronized (this) {
            msgHandler.sendEmptyMessage(MSG_START);
        }
    }

    /**
     * Wraps the message as data of an extend_message action, adding boxid only when it is
     * non-empty, and queues it for MSG_SEND_EXT_MSG. A JSON error is only printed.
     */
    public synchronized void sendExtendMessage(String message, String boxid) {
        try {
            JSONObject data = new JSONObject();
            data.putOpt("action", "_sdk2cloudapp");
            data.putOpt("message", message);

            JSONObject root = new JSONObject();
            root.putOpt("action", "extend_message");
            if (!TextUtils.isEmpty(boxid)) {
                root.putOpt("boxid", boxid);
            }
            root.putOpt("data", data);
            Log.info(TAG, "sendExtendMessage_2: " + root);
            msgHandler.sendMessage(Message.obtain(null, MSG_SEND_EXT_MSG, root));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the first len bytes to the device's screenshotPath and posts "devId,path" to the
     * message thread. An id no longer in deviceInfos, for example after stop, is dropped.
     */
    static void saveScreenshot(TelriBexMessageHandler owner, final String devId, final byte[] data, final int len) {
        DeviceInfo device = owner.deviceInfos.get(devId);
        if (device == null) {
            return;
        }
        File f = new File(device.screenshotPath);
        FileOutputStream out = null;
        try {
            if (!f.exists()) {
                // Missing parent directories are created before the first write.
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
            // FileOutputStream truncates the file, so each screenshot replaces the previous one.
            out = new FileOutputStream(f);
            out.write(data, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PlayerUtils.closeQuietly(out);
        }
        // This runs after the finally block, so the update is posted whether or not the write
        // succeeded.
        owner.msgHandler.sendMessage(Message.obtain(null, MSG_SCREEN_SHOT_UPDATE, device.deviceId + "," + device.screenshotPath));
    }
}
