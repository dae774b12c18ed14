/*
 * Java side of a native player. Constructing an instance allocates a native handle; static native
 * methods cover launch and control, rooms, microphone and camera, and stream sending. The callback
 * methods forward stream, status and record events to the play, record and control callbacks set
 * from inside the package. Status and incoming-media events go to playCallback without a null
 * check, so when no play callback is set, the resulting exception is caught and only logged.
 * Record and control callbacks are optional and are skipped while null.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.util.Base64;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

import org.json.JSONObject;

public final class AcsPlayer {
    /**
     * Holds the arguments passed to PlayCallback.onStatus. clone copies the four fields shallowly,
     * so the copy shares the same data object.
     */
    static public class AcsArgs {


        public AcsArgs clone() {
            AcsArgs acsArgs = new AcsArgs();
            acsArgs.code = this.code;
            acsArgs.value = this.value;
            acsArgs.data = this.data;
            acsArgs.msg = this.msg;
            return acsArgs;
        }

        /**
         * Joins code, value, data and msg with commas; a null data or msg prints as null.
         */
        public String toString() {
            return "" + code + "," + value + "," + data + "," + msg;
        }

        static native void nativeClassInit();
        public int code;
        public int value;
        public Object data;
        public String msg;
    }

    public static interface RecordCallback {
        void onOutmediaDeinit(int id);

        void onOutmediaInit(int id, JSONObject mediaInfo);

        void onOutmediaStart(int id);
    }

    public static interface PlayCallback {
        void onInmediaDeinit(int streamType);

        void onInmediaInit(int streamType, MediaInfo mediaInfo);

        void onInmediaProcess(int streamType, StreamSample frame);

        void onMessage(int code, String msg);

        void onStatus(int i, int val, AcsArgs args);
    }

    public static interface CtrlCallback {
        void onKeyEvent(AcsInput.KeySample sample);

        void onTouchEvent(AcsInput.TouchSample sample);
    }

    private CtrlCallback ctrlCallback;
    private PlayCallback playCallback;
    private RecordCallback recordCallback;
    /**
     * Set by nativeAlloc while the instance is constructed, before the constructor body runs, and
     * never reassigned because it is final.
     */
    private final long mNativeHandle = this.nativeAlloc();

    private static native void nativeClassInit();

    native void nativeInit();

    native void nativeDeinit();

    private native long nativeAlloc();

    private native void nativeFree();

    static native boolean nativeLaunch(Bundle args);

    static native void nativeQuit();

    static native void nativeStop(int i, String msg);

    static native boolean nativePause(boolean pause);

    static native boolean nativePauseByTrackId(boolean pause, int trackId);

    static native void nativeRequestIframe();

    static native void nativeReqProfile(int profile);

    static native void nativeSetWndsize(int width, int height);

    static native void nativeExtend2(String data);

    static native void nativeSetInputIdle(int idle);

    static native void nativeNotifyFirstFrame();

    static native int nativeSubmitFile(int type, String path, String filename, int flags);


    static native Slot nativeSlotinfo();

    static native void nativeRoomChatText(String text);

    static native void nativeRoomAcquireCtrl();

    static native void nativeRoomGrantCtrl(int[] userIds);

    static native void nativeRoomTransferAdmin(boolean allow);

    static native void nativeRoomKickOut(int[] userIds);

    static native int nativeMicrophoneOpen(MediaInfo mediaInfo, int flags);

    static native int nativeMicrophoneClose();

    static native int nativeCameraOpen(int cameraId, MediaInfo mediaInfo, int flags);

    static native int nativeCameraClose();

    static native int nativeSendStream(int trackId, StreamSample frame);

    /**
     * Package-private, so only code in the adapter package creates players.
     */
    AcsPlayer() {}

    public static void initNatives() {
        AcsPlayer.nativeClassInit();
        AcsPlayer.AcsArgs.nativeClassInit();
    }

    /**
     * Exceptions from the callback, including the NullPointerException thrown when no play
     * callback is set, are logged and swallowed so they never reach the caller.
     */
    protected void statusCallback(int status, int val, AcsPlayer.AcsArgs args) {
        try {
            this.playCallback.onStatus(status, val, args);
        } catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }

    }

    protected void inmediaInit(int streamType, MediaInfo inmediaInfo) {
        try {
            this.playCallback.onInmediaInit(streamType, inmediaInfo);
        } catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }

    }

    protected void inmediaDeinit(int streamType) {
        try {
            this.playCallback.onInmediaDeinit(streamType);
        } catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }

    }

    /**
     * When handling a frame fails, the exception is logged and the frame's perf record is reported
     * as dropped for this stream type with tab value 5.
     */
    protected void inmediaProcess(int streamType, StreamSample frame) {
        try {

            this.playCallback.onInmediaProcess(streamType, frame);
        } catch (Exception e) {

            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
            IPlayer.player().perfDrop(streamType, frame.perf, 5);
        }

    }

    /**
     * The text reaches native code as Base64 rather than raw bytes; a null text throws before the
     * native call.
     */
    public static void sendRoomChatText(String text) {
        // NO_WRAP sends the text as a single line without newlines. Bytes
        // use the platform default charset.
        AcsPlayer.nativeRoomChatText(Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));
    }

    /**
     * mediaInfo arrives as a JSON string and is parsed here; a parse failure is logged, and the
     * record callback is then not called.
     */
    protected void outmediaInit(int id, String mediaInfo) {
        try {
            // Reading the field once into a local keeps the null check and the call on the same
            // callback, even if a setter replaces the field in between.
            RecordCallback cb = this.recordCallback;
            if (cb != null) {
                cb.onOutmediaInit(id, new JSONObject(mediaInfo));
            }
        } catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }

    }

    protected void outmediaDeinit(int id) {
        try {
            RecordCallback cb = this.recordCallback;
            if (cb != null) {
                cb.onOutmediaDeinit(id);
            }
        } catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }

    }

    protected void outmediaStart(int id) {
        try {
            RecordCallback cb = this.recordCallback;
            if (cb != null) {
                cb.onOutmediaStart(id);
            }
        } catch (Exception e) {
            Log.info("AcsPlayer", e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other forwarders, key and touch forwarding has no try block, so an exception
     * thrown by the control callback reaches the caller.
     */
    protected void onKeyEvent(AcsInput.KeySample sample) {
        CtrlCallback ctrlCallback = this.ctrlCallback;
        if (ctrlCallback != null) {
            ctrlCallback.onKeyEvent(sample);
        }

    }

    protected void onTouchEvent(AcsInput.TouchSample sample) {
        CtrlCallback ctrlCallback = this.ctrlCallback;
        if (ctrlCallback != null) {
            ctrlCallback.onTouchEvent(sample);
        }

    }

    /**
     * Plain field writes; passing null clears the callback.
     */
    void setCtrlCallback(CtrlCallback cb) {
        this.ctrlCallback = cb;
    }

    void setPlayCallback(PlayCallback cb) {
        this.playCallback = cb;
    }

    void setRecordCallback(RecordCallback cb) {
        this.recordCallback = cb;
    }
}
