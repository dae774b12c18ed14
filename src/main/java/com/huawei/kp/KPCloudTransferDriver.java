/*
 * Abstract base for a room-based media link. Constructing a subclass allocates a native handle;
 * joinRoom then turns a Bundle of session settings into the three KPCloudTransferCommon config
 * objects and passes them to the native joinRoom. After that, native methods start, stop and send
 * local and remote audio/video streams, commands, extension data and files. The protected on...
 * methods are overridable hooks: all except onRemoteUserOnline and audioFrameData either do
 * nothing or only log. Audio playback stays in Java through the shared audioTrack field:
 * createAudioDecoder builds it, audioFrameData writes PCM into it, and stopAudioDecoder stops it.
 */
package com.huawei.kp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.session.ConfigStore;
import com.cylara.acsdk.media.play.AudioPlayerConfig;
import com.cylara.utils.Log;

import app.logging.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KPCloudTransferDriver是KPCloud的建链类
 * 客户继承KPCloudTransferDriver重载相关功能，用户可通过该类创建房间，实现端云以及端端通信
 */
public abstract class KPCloudTransferDriver {
    /**
     * Passed by every overload that omits a stream type, and by the three-argument sendVideoStream
     * as its mediaFormat.
     */
    protected static final int DEFAULT_STREAM_TYPE = 1;
    /**
     * Last value read from ProfileConfig. It is static, so every instance shares it, and both
     * isUsedSurfaceView and updateRenderSupportFlag refresh it.
     */
    private static int renderFlag = 0;
    public final String TAG;
    /**
     * Set once from nativeAlloc in the constructor, so each driver instance owns its own native
     * object.
     */
    private final long mNativeHandle;
    /**
     * Static and shared across instances. It starts true, and stopAudioDecoder sets it true again;
     * nothing in this class clears it.
     */
    public static boolean isNeedResetAudio = true;
    /**
     * Copied into the RTSA logPath by joinRoom, so it must be assigned before joining; it stays
     * empty otherwise.
     */
    public static String rootDir = "";


    /**
     * 允许自定义的视频渲染模式
     */
    public enum RenderType {
        /**
         * SurfaceView或者TextureView渲染
         */
        normal(0),

        /**
         * OpenGl渲染
         */
        opengl(1);

        /**
         * Numeric code for the render mode: 0 for normal, 1 for opengl.
         */
        private int value;

        private RenderType(int value) {
            this.value = value;
        }
    }

    /**
     * 解码类型的定义
     */
    public enum FrameType {
        /**
         * H264解码类型
         */
        H264(0),

        /**
         * H265解码类型
         */
        H265(1);

        /**
         * Numeric codec code: 0 for H264, 1 for H265.
         */
        private int value;

        private FrameType(int value) {
            this.value = value;
        }
    }

    /**
     * Re-reads the flag on every call, overwriting renderFlag as a side effect. It returns true
     * only when the flag is 0; a flag of 1 gives false.
     */
    public static boolean isUsedSurfaceView() {
        renderFlag = ProfileConfig.getRenderSupportFlag();
        if (renderFlag == 0) {
            return true;
        }
        return false;
    }

    /*
     * 更新渲染标志
     */
    public static void updateRenderSupportFlag() {
        renderFlag = ProfileConfig.getRenderSupportFlag();
        Log.info("KPCloudTransferDriver", "updateRenderSupportFlag renderFlag = " + renderFlag);
    }

    /**
     * KPCloudTransferDriver的构造函数
     *
     * @param mTagName 日志标签
     */
    public KPCloudTransferDriver(String mTagName) {
        TAG = mTagName;
        // The native allocation runs before any subclass constructor body, so every native method
        // can use the handle from the start.
        mNativeHandle = nativeAlloc();

    }

    /**
     * Maps 0, 1 and 2 to names, for logging only; for example 2 gives ORIENTATION_LANDSCAPE, and 3
     * or -1 gives ORIENTATION_UNKNOWN.
     */
    static public String descOrientation(int ori) {
        switch (ori) {
            case 0:
                return "ORIENTATION_NORMAL";
            case 1:
                return "ORIENTATION_PORTRAIT";
            case 2:
                return "ORIENTATION_LANDSCAPE";
            default:
                return "ORIENTATION_UNKNOWN";
        }
    }

    /**
     * Treats the argument as a quarter-turn index, so the degrees are index times 90: 1 gives
     * ROTATION_90 and 3 gives ROTATION_270. Anything outside 0 to 3 is unknown.
     */
    static public String descRotation(int ori) {
        switch (ori) {
            case 0:
                return "ROTATION_" + 0;
            case 1:
                return "ROTATION_" + 90;
            case 2:
                return "ROTATION_" + 180;
            case 3:
                return "ROTATION_" + 270;
            default:
                return "ROTATION_UNKNOWN";
        }
    }

    /**
     * Only 0, 1, 8 and 9 have names; for example 8 gives SCREEN_REVERSE_LANDSCAPE, while 2 through
     * 7 all give SCREEN_UNKNOWN.
     */
    static public String descScreenOrientation(int ori) {
        switch (ori) {
            case 0:
                return "SCREEN_LANDSCAPE";
            case 1:
                return "SCREEN_PORTRAIT";
            case 8:
                return "SCREEN_REVERSE_LANDSCAPE";
            case 9:
                return "SCREEN_REVERSE_PORTRAIT";
            default:
                return "SCREEN_UNKNOWN";
        }
    }

    /**
     * Returns false without any native call when the bundle lacks an address or gives port 0.
     * Otherwise it builds the init, join and P2P configs from the bundle and returns true only
     * when the native joinRoom returns 0.
     */
    public boolean joinRoom(Bundle bundle, boolean p2pMode) {
        KPCloudTransferCommon.RtsaInitConfig initConfig = new KPCloudTransferCommon.RtsaInitConfig();
        initConfig.logPath = rootDir;
        // A missing logFilter key gives -1, whereas the RtsaInitConfig constructor default is 0.
        initConfig.logFilter = bundle.getInt("logFilter", -1);
        initConfig.cryptionMode = bundle.getInt("cryptionMode", 0);
        initConfig.transportMode = 0;

        KPCloudTransferCommon.KPJoinParams params = new KPCloudTransferCommon.KPJoinParams();
        params.protocolType = 2;
        params.userType = 1;
        params.countryCode = bundle.getString("country", "CN");
        // Looks up appId first, then rtsaAppId, then falls back to an empty string; token and
        // roomId below use the same two-key fallback.
        params.appID = bundle.getString("appId", bundle.getString("rtsaAppId", ""));
        params.token = bundle.getString("token", bundle.getString("rtsaToken", ""));
        // The token grows into four pipe-separated parts: for token "t", pkgs "p" and userId "u"
        // it becomes "t|p|u|" followed by the fixed build suffix on the next line.
        params.token = params.token + "|" + bundle.getString("pkgs");
        params.token = params.token + "|" + bundle.getString("userId", "");
        params.token = params.token + "|1.4.1-kp.hmtp_2025090315";
        KPCloudTransferCommon.P2pInitConfig p2pConfig = new KPCloudTransferCommon.P2pInitConfig();

        String address = bundle.getString("address");
        int aport = bundle.getInt("aport");
        if(TextUtils.isEmpty(address)){
            Log.error(TAG, "address null ");
            return false;
        }
        // Bundle.getInt returns 0 for a missing key, so this check also rejects a bundle that has
        // no aport at all.
        if(aport == 0){
            Log.error(TAG, "aport is 0");
            return false;
        }
        JSONObject json = new JSONObject();
        JSONObject addObj = new JSONObject();
        try {
            addObj.put("ip", address);
            // The UDP server port is the audio port plus 3; for example, aport 5000 yields
            // {"udpServer":{"ip":address,"port":5003}}.
            addObj.put("port", aport + 3);
            json.put("udpServer", addObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        p2pConfig.config = json.toString();

        String roomId = bundle.getString("roomId", bundle.getString("rtsaRoomId", ""));
        String userId = bundle.getString("userId", bundle.getString("rtsaUserId", ""));
        String pkgs = bundle.getString("pkgs");
        boolean p2pEnabled = false;
        // P2P is enabled only when both the audio and the video socket types stored in ConfigStore
        // equal 8; if either differs, it stays false.
        if((int)ConfigStore.getIntValue("audioSockType") == 8 && (int)ConfigStore.getIntValue("videoSockType") == 8){
            p2pEnabled = true;
        }
        long ctime = bundle.getLong("ctime");

        int result = 0;

        Log.info(TAG, "-------------------------- [p2pConfig.config]" + p2pConfig.config + "--------------------------");

         // roomId goes into the native parameter named code, and the log directory comes from
         // FileLogger, not from rootDir.
         result = this.joinRoom(initConfig, params, p2pConfig, roomId, userId, pkgs, ctime, FileLogger.getLogDir(), p2pEnabled);

        return result == 0;
    }

    /**
     * 设置hmtp终端侧trace配置
     *
     * @param traceLineNum 超过行数就触发回调
     * @param dirPath 日志保存路径
     * @param turnOn 是否开启写日志文件
     */
    public void setHmtpPerfParameters(int traceLineNum, String dirPath, boolean turnOn){
        // Sends three separate KPSetParams calls, each carrying a single key, in this order: line
        // count, directory, on/off switch.
        try {
            JSONObject json = new JSONObject();
            // Only negative counts are replaced with 5000; a count of 0 is passed through
            // unchanged.
            if (traceLineNum < 0) {
                traceLineNum = 5000;
            }
            json.put("traceInfoLineNumToNotify", traceLineNum);
            Log.info(TAG, "setHmtpPerfParameters traceInfoLineNumToNotify: " + json.toString());
            this.KPSetParams(json.toString());

            if (dirPath == null || dirPath.isEmpty()) {
                // The earlier key is removed before the next one is added, so the second call
                // carries only the directory. With a null or empty dirPath, the directory falls
                // back to FileLogger's log directory.
                json.remove("traceInfoLineNumToNotify");
                json.put("traceInfoFileDirPath", FileLogger.getLogDir());
            } else {
                json.remove("traceInfoLineNumToNotify");
                json.put("traceInfoFileDirPath", dirPath);
            }
            Log.info(TAG, "setHmtpPerfParameters traceInfoFileDirPath: " + json.toString());
            this.KPSetParams(json.toString());

            json.remove("traceInfoFileDirPath");
            json.put("traceInfoTurnOn", turnOn);
            Log.info(TAG, "setHmtpPerfParameters traceInfoTurnOn: " + json.toString());
            this.KPSetParams(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public native boolean isOnline();

    public native boolean isP2pMode();

    /**
     * 时间同步
     *
     * @param ts 同步的时间戳
     */
    public native void syncTime(long ts);

    /**
     * 判断本地音频流状态
     *
     * @return bRet 本地音频流是否已开启
     */
    public native boolean isLocalAudioStreamStarted();

    /**
     * 判断本地视频流播放状态
     *
     * @param streamType 流类型
     * @return bRet 本地视流流是否播放 True: 播放 False：未播放
     */
    public native boolean isLocalVideoStreamStarted(int streamType);

    /**
     * 判断本地视频流播放状态
     *
     * @return bRet 本地视流流是否播放 True: 播放 False：未播放
     */
    public boolean isLocalVideoStreamStarted() {
        // Queries stream type 1 through the native overload; the remote-video, start/stop and
        // requestKeyFrame overloads below delegate the same way.
        return isLocalVideoStreamStarted(DEFAULT_STREAM_TYPE);
    }

    /**
     * 获取用户的音频的播放状态
     *
     * @param userId 远端用户ID
     * @return bRet 音频通话播放状态 True：播放 False：未播放
     */
    public native boolean isRemoteAudioStreamStarted(String userId);

    /**
     * 获取用户的视频的播放状态
     *
     * @param userId 远端用户ID
     * @param streamType 流类型
     * @return bRet 视频播放的状态 True：播放 False：未播放
     */
    public native boolean isRemoteVideoStreamStarted(String userId, int streamType);

    /**
     * 获取用户的视频的播放状态
     *
     * @param userId 远端用户ID
     * @return bRet 视频播放的状态 True：播放 False：未播放
     */
    public boolean isRemoteVideoStreamStarted(String userId) {
        return isRemoteVideoStreamStarted(userId, DEFAULT_STREAM_TYPE);
    }

    /**
     * Always returns true; nothing is queried.
     */
    public static boolean getNativeAMediaCodec() {
        return true;
    }

    /**
     * 获取激活activity的方向信息
     *
     * @param orientationType   方向类型
     * @param rotation          获取到的屏幕方向Surface.getRotation()的返回值
     */
    public static native int nativeGetActivityOrientation(int orientationType, int rotation);

    /**
     * 本地视频码率更新回调
     */
    protected void onLocalVideoBitrateUpdate(int statType, int statValue) {
    }


    /**
     * 打印远端音频流信息
     */
    protected void onRemoteAudioStream(String strRemoteUserID, StreamSample streamSample) {
        // The default only logs the user ID and sample; override to consume the remote audio
        // stream.
        Log.info(TAG, strRemoteUserID + "," + streamSample);
    }

    protected void onRemoteAudioFrame(String strRemoteUserID, FrameSample mediaFrame) {
        Log.info(TAG, strRemoteUserID + "," + mediaFrame);
    }

    protected void onRemoteCommandPacket(String fromUserId, String command, int dataSize) {
    }

    protected void onRemoteExtendData(String fromUserId, byte[] extendDataAddr, int extendDataLen) {
    }

    protected void onRemoteVideoStream(String strRemoteUserID, int channelFlag, StreamSample streamSample) {
        Log.info(TAG, strRemoteUserID + "," + channelFlag + streamSample);
    }

    /**
     * 判断是否为已知的高通设备
     *
     * @return true 是高通设备, false非高通设备
     */
    public static native boolean nativeISQcom();

    public static native boolean nativeISHuaweiDevice();

    public static native boolean nativeISHisilicon();

    protected void OnFirstFrame() {
    }

    /**
     * 发送命令数据至远端
     *
     * @param userId 远端用户ID
     */
    public native int sendCmdData(String userId, String data, int len);

    public native int sendCmdBuffer(String userId, byte[] data, int len);

    //获得显示时延
    public static native int getDisplayDelay();

    public static native int getDecodeDisplayDelay();

    public native int sendExtendData(String userId, byte[] extendDataAddr, int extendDataLen);

    public native int sendFile(String remoteUserId, String filePath, String fileId);

    public native int sendFileAsync(String remoteUserId, String filePath, String fileId, String fileName);

    /**
     * 获得显示帧率
     */
    public static native int getDisplayFps();

    /**
     * The default only logs; subclasses override this to react to errors.
     */
    protected void onError(int errorCode, String errorInfo) {
        Log.info(TAG, "[onError]" + errorCode + "," + errorInfo);
    }

    protected void onWarning(int warnCode, String warnInfo) {
        Log.info(TAG, "[onWarning]" + warnCode + "," + warnInfo);
    }

    /**
     * 离开房间的回调函数
     *
     * @param reason 原因
     */
    protected void onLeaveRoom(int reason) {
    }

    /**
     * 视频解码错误回调
     */
    protected void onVideoDecoderError(int errorCode, String message) { }

    /**
     * 远端视频流状态回调
     *
     * @param strRemoteUserID 远端用户ID
     * @param streamType      视频流类型(大小流)
     * @param state           视频流播放状态
     * @param reason          视频流转变原因(可忽略)
     */
    protected void onRemoteVideoStateChangedNotify(String strRemoteUserID, int streamType, int state, int reason) {
        Log.info(TAG, "[onRemoteVideoStateChangedNotify]" + strRemoteUserID + "," + streamType + "," + state + "," + reason);
    }


    protected void onJoinRoomSuccess(String reportKey, String strReportInfo, int retCode) {
    }

    /**
     * 远端用户上线回调函数
     *
     * @param remoteUserId 上线用户ID
     */
    protected void onRemoteUserOnline(String remoteUserId) {
        // Runs only when an enableVideoPerf value is stored. It configures trace notification
        // every 1500 lines under AcsConfig's root path, and turns on trace file writing only when
        // the value is exactly 2.
        if (ConfigStore.getIntValue("enableVideoPerf") != null) {
            //trace频控，1500行trace产生一次回调
            this.setHmtpPerfParameters(1500, AcsConfig.getRootPath(), (int)ConfigStore.getIntValue("enableVideoPerf") == 2);
        }
    }


    protected void onUrgentData(String fromUserId, String userData) {
        Log.info(TAG, "[onUrgentData] : userId = " + fromUserId +
                ", data = " + userData);
    }


    protected void onRequestKeyFrame(String userId, int streamType) {
    }

    protected void onRemoteVideoStatsNotify(int streamWidth, int streamHeight) {
    }

    /**
     * 弱网切换的回调函数
     */
    protected void onWeakNetworkSwitchNotify(boolean isAVStrongRtt) {
    }

    /**
     * 远端用户下线的回调函数
     */
    protected void onRemoteUserOffline(String userId, int reason) {
    }

    /**
     * 远端音频流状态回调
     *
     * @param state  音频流状态
     * @param reason 原因
     */
    protected void onRemoteAudioStateChangedNotify(String RemoteUserID, int state, int reason) {
        Log.info(TAG, "[onRemoteAudioStateChangedNotify]" + RemoteUserID + "," + state + "," + reason);
    }

    protected void onSendFileTransferAsyncState(String fileId, String receiver, int resultCode) {
    }

    protected void onTraceInfoNotify(String fileName, int lineNum) {
    }

    protected void onLocalFileTransferState(String fileId, String filePath, String remoteUserId, int state) {
    }

    /*
     * 流统计上报
     */
    protected void onCloudStatisticNotify(int cloudState, int videoState, int audioState) {
    }

    /**
     * 发送流数据至远端，轨道1为音频，轨道2为视频
     *
     * @param streamSample 流数据
     * @param width        帧宽
     * @param height       帧高
     * @return 状态码，离线或无法发送时返回-1
     */
    public int sendStream(StreamSample streamSample, int width, int height) {
        // Returns -1 when offline or when trackId is neither 1 nor 2; otherwise it returns the
        // native send result.
        if (isOnline()) {
            int trackId = streamSample.trackId;
            if (trackId == 1) {
                // Audio config samples are not sent; they fall through to the -1 return.
                if (!streamSample.isConfigSample()) {
                    return sendAudioStream(streamSample);
                }
            } else if (trackId == 2) {
                return sendVideoStream(streamSample, width, height);
            }
        }
        return -1;
    }

    protected void onCloudStatistics(KPCloudStat ast) {
    }

    protected void onClientStatistics(KPClientStat cst) {
    }

    /**
     * 将音频数据写入AudioTrack播放
     */
    protected void audioFrameData(byte[] audioFrame) {
        // Takes a local copy of the field so that a concurrent createAudioDecoder swap cannot
        // change the track between the null check and the write.
        AudioTrack track = this.audioTrack;
        if (track != null && audioFrame != null) {
            // Writes the whole buffer; a null track or a null frame is dropped silently.
            track.write(audioFrame, 0, audioFrame.length);
        }
    }

    /**
     * 设置参数
     *
     * @param jsonParams json类型的参数
     * @return retVal 返回码
     */
    public native int KPSetParams(String jsonParams);

    /**
     * 重新统计帧时延信息
     *
     * @param frameId   设置的帧id
     * @param perfIndex 帧编号
     * @param timeInfo  实际时延
     * @param timeStamp 统计时间戳
     * @return retVal 设置状态码
     */
    public native int KPSetTraceInfoPerf(int frameId, AcsStatistic.AcsPerf perfIndex, long timeInfo, long timeStamp);

    public void stopAudioDecoder() {
        // Marks audio for reset before stopping. The track is stopped but not released, and the
        // next createAudioDecoder call releases it.
        isNeedResetAudio = true;
        Log.info("KPCloudTransferDriver", "stopAudioDecoder start");
        audioTrack.stop();
        Log.info("KPCloudTransferDriver", "stopAudioDecoder finish");
    }

    public native int startLocalVideoStream(int streamType);

    public int startLocalVideoStream() {
        return startLocalVideoStream(DEFAULT_STREAM_TYPE);
    }

    /**
     * 停止本地视频流
     *
     * @return retVal 返回码
     */
    public native int stopLocalVideoStream(int streamType);

    public int stopLocalVideoStream() {
        return stopLocalVideoStream(DEFAULT_STREAM_TYPE);
    }

    public native void leaveRoom();

    public native int nativeDecodeStart();

    public native void nativeDecodeDestory();

    /**
     * 远端音频接口
     *
     * @param userId 远端用户ID
     */
    public native int startRemoteAudioStream(String userId);

    /**
     * 远端音频接口
     *
     * @param userId 远端用户ID
     */
    public native int stopRemoteAudioStream(String userId);

    /**
     * 远端视频接口
     *
     * @param userId     远端用户ID
     * @param streamType 视频流类型（大小流）
     * @return 操作结果状态码
     */
    public native int startRemoteVideoStream(String userId, int streamType);

    /**
     * 远端视频接口
     *
     * @param userId     远端用户ID
     * @param streamType 视频流类型（大小流）
     * @return 操作结果状态码
     */
    public native int stopRemoteVideoStream(String userId, int streamType);

    /**
     * 获取解码帧数
     *
     * @return int 解码帧数
     */
    public native int getDecodeFrameReceived();

    /**
     * Logs, then requests stream type 1.
     */
    public int startRemoteVideoStream(String userId) {
        Log.info(TAG, " ----- startRemoteVideoStream ---- ");
        return startRemoteVideoStream(userId, DEFAULT_STREAM_TYPE);
    }

    /**
     * 远端视频接口
     *
     * @param userId 远端用户ID
     * @return 操作结果状态码
     */
    public int stopRemoteVideoStream(String userId) {
        Log.info(TAG, " ----- stopRemoteVideoStream ---- ");
        return stopRemoteVideoStream(userId, DEFAULT_STREAM_TYPE);
    }

    /**
     * 远端用户I帧请求接口
     *
     * @param userId     远端用户ID
     * @param streamType 媒体流类型(大小流)
     * @return 错误码 0成功 其余失败
     */
    public native int requestKeyFrame(String userId, int streamType);

    /**
     * 远端用户I帧请求接口，默认大流
     *
     * @param userId 远端用户ID
     * @return 错误码 0成功 其余失败
     */
    public int requestKeyFrame(String userId) {
        return requestKeyFrame(userId, DEFAULT_STREAM_TYPE);
    }

    private native long nativeAlloc();

    public native int joinRoom(KPCloudTransferCommon.RtsaInitConfig initConfig,
                                KPCloudTransferCommon.KPJoinParams joinParams,
                                KPCloudTransferCommon.P2pInitConfig p2pConfig, String code,
                                String userId, String pkgs, long ctime, String logPath, boolean p2pEnabled);

    /**
     * Description: 本地音频开始接口
     *
     * @return retVal 返回码
     */
    public native int startLocalAudioStream();

    /**
     * Description: 本地音频停止接口
     *
     * @return retVal 返回码
     */
    public native int stopLocalAudioStream();

    private native void nativeFree();

    /**
     * 发送流数据至远端
     *
     * @param streamSample StreamSample
     * @param width        帧宽
     * @param height       帧高
     * @return 状态码
     */
    public native int sendVideoStream(StreamSample streamSample, int width, int height, int mediaFormat);

    public int sendVideoStream(StreamSample streamSample, int width, int height) {
        // Passes DEFAULT_STREAM_TYPE, which is 1, in the mediaFormat slot.
        return sendVideoStream(streamSample, width, height, DEFAULT_STREAM_TYPE);
    }

    /**
     * Description: 发送音频数据
     *
     * @param streamSample StreamSample streamSample
     * @return int
     */
    public native int sendAudioStream(StreamSample streamSample);

    public native int sendAudioFrame(FrameSample frame);

    /**
     * 初始化视频解码
     *
     * @param surface 渲染的Surface
     */
    public native int nativeDecodeInit(Object surface, int encodeType,
                                       int forceRender);

    public native int nativeDecodeInitDegree(Object surface, int frameType, int rotation,
                                             int width, int height);

    /**
     * Shared by createAudioDecoder, audioFrameData and stopAudioDecoder, and null until the first
     * createAudioDecoder call.
     */
    AudioTrack audioTrack;

    public static native void nativeClassInit();

    /**
     * Builds a 16-bit stereo PCM streaming track at the config's sample rate, sized to the
     * platform minimum buffer, and starts it at once. Each call releases the previous track and
     * replaces it.
     */
    public void createAudioDecoder(AudioPlayerConfig audioPlayerConfig) {
        Log.info("KPCloudTransferDriver", "createAudioDecoder start");
        int sampleRate = audioPlayerConfig.sampleRate;
        int minBuffSize = android.media.AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Releases the old track first, so repeated calls do not hold more than one player.
        if (audioTrack != null) {
            audioTrack.release();
        }
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuffSize,
                AudioTrack.MODE_STREAM);
        // Starts playback at once, so the first audioFrameData write is heard without any further
        // call.
        audioTrack.play();
        Log.info("KPCloudTransferDriver", "createAudioDecoder finish");
    }

    public native int nativeAudioStart(Object info);

    public native void nativeAudioSetMute(boolean muted);

    public native void nativeAudioStop();
}
