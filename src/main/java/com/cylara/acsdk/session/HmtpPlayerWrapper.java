/*
 * Adapts the IPlayer interface onto one HmtpConsumer that owns the session, decoders and send
 * buffers. Most methods forward straight to it. Control requests are built as JSON by
 * RequestBuilder and sent as commands. Input events are serialized into the consumer's reusable
 * per-type byte buffers. Work such as file sends and messages for the cloud app is posted to the
 * consumer's sessionHandler. launch prepares socket types and the network config, writes that
 * config natively, and only then starts the session.
 */
package com.cylara.acsdk.session;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.telribex.client.utils.PlayerUtils;
import com.huawei.kp.KPCloudTransferDriver.FrameType;
import com.huawei.kp.KPCloudTransferDriver.RenderType;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.JoypadSample;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.play.AudioPlayerConfig;
import com.cylara.acsdk.media.record.CameraCallbackInterface;
import com.cylara.utils.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包装KPCloudTransferDriver类
 */
public final class HmtpPlayerWrapper extends IPlayer {


    //数据回调接口
    @Override
    public void setCameraCallbackInterface(CameraCallbackInterface callback){
        player.cameraCallback = callback;
    }

    public void setSurface(TextureView surface) {
        Log.info(TAG,"setSurface ");
        // Wraps the view's SurfaceTexture in a new Surface; the texture must already be available,
        // since TextureView returns null before that.
        player.nativeDecodeInit(new Surface(surface.getSurfaceTexture()), FrameType.H264.ordinal(), RenderType.normal.ordinal());
    }

    public void setSurface(SurfaceView surfaceView) {
        Log.info(TAG,"setSurface ");
        // The holder's surface is taken as it is at this moment, so call this only once the
        // surface has been created.
        player.nativeDecodeInit(surfaceView.getHolder().getSurface(), FrameType.H264.ordinal(), RenderType.normal.ordinal());
    }

    /**
     * The frame type goes to native code by ordinal, so the native side depends on the declaration
     * order of FrameType; the return value is the native init result.
     */
    public int setSurface(Surface surface, FrameType frameType, int rotation, int width, int height) {
        Log.info(TAG,"setSurface " + frameType.ordinal() + ", rotationDegrees = " + rotation + " width = " + width + " height = " + height);
        player.setProfileSize(width, height);
        return player.nativeDecodeInitDegree(surface, frameType.ordinal(), rotation, width, height);
    }

    public int start() {
        return (player.nativeDecodeStart());
    }

    public void stop() {
        Log.info(TAG,"stop ");
        player.nativeDecodeDestory();
    }

    public int getDecodeFrameReceived() {
        return player.getDecodeFrameReceived();
    }

    public void audioStart(AudioPlayerConfig audioPlayerConfig) {
        Log.info(TAG,"audioStart ");
        // Decoder creation is posted to sessionHandler, so it runs later on that handler's thread,
        // after anything already queued there, not in the caller.
        player.sessionHandler.post(()->player.createAudioDecoder(audioPlayerConfig));
    }

    public void setAudioMuteOrNot(boolean audioMuted) {
        Log.info(TAG,"setAudioMuteOrNot mMuted = " + audioMuted);
        player.nativeAudioSetMute( audioMuted );
    }

    public void audioStop() {
        Log.info(TAG,"audioStop ");
        player.stopAudioDecoder();
    }

    @Override
    public void init() {
    }

    @Override
    public void deinit() {
    }

    @Override
    public String provider() {
        return null;
    }

    @Override
    public boolean launch(Bundle param, Handler handler) {
        Log.info(TAG,"launch");

        // Unboxing throws NullPointerException when the config has no value for enableVideoPerf,
        // which aborts launch before any network setup.
        int enableVideoPerf = (Integer) getConfig("enableVideoPerf");
        // Track 1 falls back to socket type 1 and track 2 to type 6 when the bundle lacks atype or
        // vtype.
        PlayerUtils.setSockType(1, param.getInt("atype", 1));
        PlayerUtils.setSockType(2, param.getInt("vtype", 6));
        AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetworkConfig();
        network.address = param.getString("address");
        {   // 删除可能存在的垃圾日志
            String rootPath = AcsConfig.getRootPath();
            File dir = new File(rootPath);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Matches any file whose name contains "per" anywhere, for example both
                        // perf.log and super.txt; subdirectories are left alone.
                        if (f.isFile() && f.getName().contains("per")) {
                            boolean successful = f.delete();
                            Log.info("===FileUtils===","===del:" + successful);
                        }
                    }
                }
            }
        }


        // Bundle.getInt gives 0 when aport is absent, so both audio ports become 0 in that case.
        network.audioExternalPort = param.getInt("aport");
        network.audioPort = network.audioExternalPort;

        // The native network config must hold this address and these ports before startSession
        // runs, so this write has to come first.
        AcsConfigEx.nativeWriteNetwork(network);
        player.startSession(param, handler);
        return true;
    }


    @Override
    public void quit() {
        player.terminate();
    }

    @Override
    public void play() {

    }

    @Override
    public void stop(int code, String message) {
        //主动发停止推流消息
        JSONObject request;
        // If building the JSON fails, request becomes null, and null is still passed to
        // sendCommand below.
        try {
            request = RequestBuilder.buildAction("stopStreaming").put("data", new JSONObject()
                    .put("code", code)
                    .put("message", message)
            );
        } catch (Exception e) {
            e.printStackTrace();
            request = null;
        }
        player.sendCommand(request);

        //如果会话在线则通知中断会话
        if (player.isOnline()) {
            // isOnline is read once per check, so if it changes between the two checks both
            // branches can run (code 17 and then message 1108), or neither can.
            player.notifyCode(17);
        }

        //会话不在线时通知界面
        if (!player.isOnline() && player.sessionHandler != null) {
            player.sessionHandler.sendEmptyMessage(1108);
        }
    }

    @Override
    public boolean pause(boolean pause) {
        player.setPaused(pause);
        return true;
    }

    @Override
    public boolean pauseByTrackId(boolean pause, int trackId) {
        // trackId is ignored, so this pauses or resumes exactly like pause().
        player.setPaused(pause);
        return true;
    }

    @Override
    public void reqIframe() {
        JSONObject request;
        try {
            // As in stop, a build failure leaves request null, and the null is still sent.
            request = RequestBuilder.buildAction("forceIframe");
        } catch (Exception e) {
            e.printStackTrace();
            request = null;
        }
        player.sendCommand(request);
    }

    @Override
    public void reqProfile(int profile) {
        player.requestProfile(profile);
    }

    @Override
    public void setCtrlCallback(AcsPlayer.CtrlCallback callback) {

    }

    @Override
    public void setPlayCallback(AcsPlayer.PlayCallback callback) {
        player.playCallback = callback;
    }

    @Override
    public void setRecordCallback(AcsPlayer.RecordCallback callback) {
        player.setRecordCallback(callback);
    }

    @Override
    public void setConfig(String key, Object value) {
        // Both setConfig and getConfig go through the static ConfigStore, so every wrapper
        // instance shares the values.
        ConfigStore.setValue(key, value);
    }

    @Override
    public Object getConfig(String key) {
        return ConfigStore.getValue(key);
    }

    @Override
    public MediaInfo getProfile(int type) {
        return player.getMediaInfo(type);
    }

    @Override
    public void setWndsize(int width, int height) {

    }

    @Override
    public void postExtendData(JSONObject msg) {
        Log.info(TAG,"postExtendData: " + msg);
        String action = msg.optString("action");

        String newCloudVersion = (String) ConfigStore.getValue("newCloudVersion");
        Log.info(TAG,"postExtendData: newCloudVersion " + newCloudVersion);

        // With any non-empty newCloudVersion, every message goes straight out. Otherwise, only an
        // _sdk2cloudapp action not addressed to usagestats.jar is diverted to the handler as
        // message 1127 carrying its message text, and it is dropped when that text is empty.
        if (!TextUtils.isEmpty(newCloudVersion)) {
            sendActionMsg(msg);
        } else {
            String to = msg.optString("to");
            if (!TextUtils.isEmpty(to) && to.equals("usagestats.jar")) { // 发给 usagestats.jar 的消息直接透传
                sendActionMsg(msg);
            } else if (!TextUtils.isEmpty(action) && TextUtils.equals(action, "_sdk2cloudapp")) {
                String message = msg.optString("message");
                if (!TextUtils.isEmpty(message)) {
                    Log.info(TAG,"postExtendData_1: " + msg);
                    Message message1 = Message.obtain(null, 1127, message);
                    player.sessionHandler.sendMessage(message1);
                }
            } else {
                sendActionMsg(msg);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void sendActionMsg(JSONObject msg) {
        try {
            // Sends the JSON text with its UTF-8 byte length, which can exceed the character
            // count; for example, "é" is 1 char but 2 bytes. Any Throwable is logged, not
            // rethrown.
            String str = msg.toString();
            byte[] chars = str.getBytes(StandardCharsets.UTF_8);
            sendCmdData(str, chars.length);
        } catch (Throwable e) {
            Log.info(TAG, "postExtendData error:" + e.getMessage());
        }
    }

    @Override
    public int submitFile(int trackId, String fileName, String dstPath, int timeout) {
        return -1;
    }

    @Override
    public boolean setProfileGroup(int group) {
        player.setProfileGroup(group);
        return true;
    }

    @Override
    public void notifyFirstFrame() {
        player.notifyCode(32);
    }

    @Override
    public void setPlayTracks(int playTracks) {
        Log.info(TAG,"[setPlayTracks] trackIds " + playTracks);
        // Unboxing throws when playTracks has no value in the config; the new value is compared
        // against this previous one.
        int oldTracks = (Integer) IPlayer.player().getConfig("playTracks");
        // Audio stays unmuted while the audio track (bit 1) is asked for.
        player.audioMuted = !AcsCore.hasBit1Set(playTracks);

        // The profile controller is paused only when bit 2 goes from set to clear, and resumed
        // only when it goes from clear to set; an unchanged bit 2 leaves it alone.
        if (AcsCore.hasBit2Set(oldTracks) && !AcsCore.hasBit2Set(playTracks)) {
            player.profileController.setPaused(true);
        } else if (!AcsCore.hasBit2Set(oldTracks) && AcsCore.hasBit2Set(playTracks)) {
            player.profileController.setPaused(false);
        }
    }

    @Override
    public Slot slotInfo() {
        return null;
    }


    @Override
    public void roomChatText(String content) {

    }

    @Override
    public void roomAcquireCtrl() {

    }

    @Override
    public void roomGrantCtrl(int[] slots) {

    }

    @Override
    public void roomTransferAdmin(boolean enable) {

    }

    @Override
    public void roomKickOut(int[] slots) {

    }

    @Override
    public int microphoneOpen(MediaInfo info) {
        JSONObject resp = null;
        try {
            // A null info throws inside the try, as does a build failure; either way resp stays
            // null and sendCommand still receives it.
            resp = RequestBuilder.buildAction("_microphoneOpen")
                    .put("data", info.writeToJson(1, new JSONObject()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player.sendCommand(resp);
    }

    @Override
    public int microphoneClose() {
        return 0;
    }

    @Override
    public int cameraOpen(int cameraId, MediaInfo info) {
        JSONObject resp = null;
        try {
            resp = RequestBuilder.buildAction("_cameraOpen").put("data",
                    info.writeToJson(2, new JSONObject().put("cameraId", cameraId)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player.sendCommand(resp);
    }

    @Override
    public int cameraClose() {
        return 0;
    }

    @Override
    public int sendStream(int trackId, StreamSample stream) {
        return -1;
    }

    @Override
    public int sendFrame(int trackId, FrameSample frameSample) {
        return -1;
    }

    @Override
    public void sendKeyEvent(AcsInput.KeySample sample) {
        // The type short 4 is written twice, because keyBuffer and data are the same buffer. It is
        // followed by a 4-byte length placeholder that is patched once the fields are written.
        player.keyBuffer.clear();
        player.keyBuffer.putShort((short) 4);

        ByteBuffer data = player.keyBuffer;
        data.putShort((short) 4);
        int pos = data.position();
        data.putInt(0);
        data.put((byte) sample.id);
        data.putLong(sample.downTime);
        data.putLong(sample.eventTime);
        data.putInt(sample.action);
        data.putInt(sample.modifiers);
        data.putInt(sample.keyCode);
        data.putInt(sample.scanCode);

        // The length counts from the length field itself: 4 + 1 + 8 + 8 + 4×4 = 37. This layout
        // has no variable part, so any other size is rejected.
        int size = data.position() - pos;
        data.putInt(pos, size);
        if (37 != size)
            throw new RuntimeException("serialize error");

        // flip sets the limit to the written end and rewinds to 0, so sendBuffer sees only this
        // event.
        data.flip();
        player.sendBuffer(player.keyBuffer);
    }

    @Override
    public void sendTouchEvent(AcsInput.TouchSample sample) {
        player.touchBuffer.clear();
        player.touchBuffer.putShort((short) 5);
        ByteBuffer data = player.touchBuffer;

        data.putShort((short) 5);
        int pos = data.position();
        data.putInt(0);
        data.put((byte) sample.id);
        data.putLong(sample.downTime);
        data.putLong(sample.eventTime);
        data.putInt(sample.action);
        data.putInt(sample.fingerCount);
        for (int i = 0; i < sample.fingerCount; ++i) {
            data.putInt(sample.fingers[i].id);
            data.putFloat(sample.fingers[i].x);
            data.putFloat(sample.fingers[i].y);
        }
        // The size is 29 + 12 per finger (id, x, y): 0 fingers gives 29, 2 give 53, and the 173
        // ceiling allows at most 12. A fingerCount larger than the fingers array throws before
        // this check.
        int size = data.position() - pos;
        data.putInt(pos, size);

        // The check runs after writing, so an oversized event throws here without being sent, and
        // the buffer is left unflipped.
        if (29 > size || 173 < size)
            throw new RuntimeException("serialize error");

        data.flip();
        player.sendBuffer(player.touchBuffer);
    }

    @Override
    public void sendSensorEvent(AcsInput.SensorSample sample) {
        player.sensorBuffer.clear();
        player.sensorBuffer.putShort((short) 8);

        ByteBuffer data = player.sensorBuffer;
        data.putShort((short) 8);

        int pos = data.position();
        data.putInt(0);
        data.put((byte) sample.id);
        data.putLong(sample.timestamp);
        data.putInt(sample.sensorType);
        data.putInt(sample.valueCount);
        data.putInt(sample.accuracy);
        for (int i = 0; i < sample.valueCount; ++i) {
            data.putFloat(sample.values[i]);
        }
        // The size is 25 + 4 per value: 3 values give 37, and the 57 ceiling allows at most 8
        // values.
        int size = data.position() - pos;
        data.putInt(pos, size);

        if (25 > size || 57 < size)
            throw new RuntimeException("serialize error");

        data.flip();
        player.sendBuffer(player.sensorBuffer);
    }

    @Override
    public void sendJoypadSample(JoypadSample sample) {
        player.joypadBuffer.clear();
        player.joypadBuffer.putShort((short) 7);
        // Unlike the other events, the type short is written only once, and the body layout is
        // left to JoypadSample.writeTo; there is no length check here.
        sample.writeTo(player.joypadBuffer);
        player.sendBuffer(player.joypadBuffer);
    }

    @Override
    public void perfMarkTab(AcsStatistic.AcsPerf perf, int tab) {
        // Stamps slot tab with the native NTP clock; tab must be a valid index into perf.ticks.
        perf.ticks[tab] = Clock.nativeNtpTime();
    }

    @Override
    public void perfReport(int trackId, AcsStatistic.AcsPerf perf, int size) {

    }

    @Override
    public void perfReport(int trackId, AcsStatistic.AcsPerf perf, long enc, long mux) {
        //视频轨
        if (AcsCore.hasBit2Set(trackId)) {
            // The trace kind numbers run opposite to the track bits: a track with bit 2 set is
            // reported as kind 1, and every other track as kind 2.
            player.KPSetTraceInfoPerf(1, perf, enc, mux);
        } else { //音频轨
            player.KPSetTraceInfoPerf(2, perf, enc, mux);
        }
    }

    //解码丢帧计算整帧耗时
    @Override
    public void perfDrop(int trackId, AcsStatistic.AcsPerf perf, int tab) {
        Log.info(TAG,"perfDrop ACSTAB_BEFORE_DECODE = " + perf.ticks[tab]);
        //视频轨
        if (AcsCore.hasBit2Set(trackId)) {
            // Both stage times are read from the NTP clock now, so a dropped frame's trace ends at
            // the drop; the two reads can differ slightly.
            player.KPSetTraceInfoPerf(1, perf, Clock.nativeNtpTime(), Clock.nativeNtpTime());
        } else { //音频轨
            player.KPSetTraceInfoPerf(2, perf, Clock.nativeNtpTime(), Clock.nativeNtpTime());
        }
    }

    public void doSendExtendData(byte[] bBuf) {
        try {
            // Null or empty arrays are skipped silently; the empty first argument matches
            // sendCmdData.
            if (bBuf != null && bBuf.length > 0) {
                player.sendExtendData("", bBuf, bBuf.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void doSendFile(String src, String dst, String jobId) {
        try {
            // A null src, dst or jobId throws on isEmpty, and the catch only prints it. An empty
            // one is logged, and nothing is sent.
            if (!src.isEmpty() && !dst.isEmpty() && !jobId.isEmpty()) {
                player.sendFile(src, dst, jobId);
            }else {
                Log.info(TAG,"doSendFile src = " + src + ", dst = " + dst + ", jobId = " + jobId);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int sendCmdData(String message, int realSize) {
        return player.sendCmdData("", message, realSize);
    }

    @Override
    public int sendAction(JSONObject data) {
        return player.sendCommand(data);
    }

    @Override
    public int sendVideoStream(StreamSample video, int resolution, int fps, int bitRate) {
        return player.sendVideoStream(video, resolution, fps, bitRate);
    }

    @Override
    public int sendAudioFrame(FrameSample sample) {
        return player.sendAudioFrame( sample);
    }

    @Override
    public void sendFile(boolean isAsync, String srcLocalFile, String dstRemoteFile,String jobId,String customMsg) {
        Log.info(TAG,String.format("[sendFile] isAsync: %s, srcLocalFile: %s, dstRemoteFile: %s, jobId: %s, customMsg: %s", isAsync, srcLocalFile, dstRemoteFile,jobId,customMsg));
        try {
            JSONObject jsonObject = new JSONObject();
            // Neither branch sends the file itself; both post src, dst and jobId to
            // sessionHandler, synchronous as message 1128 and async as 1130, and only the async
            // form adds customMsg.
            if(!isAsync){
                jsonObject.put("src", srcLocalFile);
                jsonObject.put("dst", dstRemoteFile);
                jsonObject.put("jobId", jobId);
                Message message1 = Message.obtain(null, 1128, jsonObject);
                player.sessionHandler.sendMessage(message1);
            }else {
                jsonObject.put("src", srcLocalFile);
                jsonObject.put("dst", dstRemoteFile);
                jsonObject.put("jobId", jobId);
                jsonObject.put("customMsg", customMsg);
                Message message1 = Message.obtain(null, 1130, jsonObject);
                player.sessionHandler.sendMessage(message1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.error(TAG, "[sendFile] error -- " + e.getMessage());
        }
    }

    @Override
    public int getRtt(){
        // These getters return the consumer's current field values directly, with no computation
        // here.
        return player.rtt;
    }
    @Override
    public int getRecvBitRate(){
        return player.recvBitRate;
    }
    @Override
    public boolean getWeakNetworkStatus(){
        return player.weakNetwork;
    }

    @Override
    public void setAudioKeeping(boolean isKeeping) {
        player.audioKeeping = isKeeping;
    }

    @Override
    public boolean getAudioKeeping(){
        return player.audioKeeping;
    }

    public static final String TAG= "HmtpPlayerWrapper";
    /**
     * The single consumer every call delegates to; it is created with the wrapper and, being
     * final, is never replaced.
     */
    private final HmtpConsumer player = new HmtpConsumer();
    /**
     * Key names of the file-send JSON; they are the same strings sendFile writes literally.
     */
    protected static final String MSG_SEND_FILE_SRC = "src";
    protected static final String MSG_SEND_FILE_DST = "dst";
    protected static final String MSG_SEND_FILE_JOB_ID = "jobId";
    protected static final String MSG_SEND_FILE_CUSTOM_MSG = "customMsg";

    /**
     * Sets ticks from index through 8 to one NTP reading, so every later stage shows the same
     * time. perf.ticks needs at least 9 entries, and an index of 9 or more changes nothing.
     */
    private static void fillTicks(AcsStatistic.AcsPerf perf, int index) {
        long device = Clock.nativeNtpTime();
        for (int i = index; i < 9; ++i) {
            perf.ticks[i] = device;
        }
    }
}
