/*
 * Adapts the IPlayer operations to the native player layer, mostly by forwarding each call to
 * static natives on AcsPlayer, AcsInputEx, AcsConfigEx and AcsStatistic. The single AcsPlayer
 * instance held here handles only init, deinit and the registration of control, play and record
 * callbacks. launch resets input, enables control and sets the socket type of streams 1 and 2 from
 * the bundle, then hands the same bundle to the native launch. The perf methods write Clock NTP
 * ticks into the stage slots of an AcsPerf, then either report the sample or reset it.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.record.CameraCallbackInterface;

import org.json.JSONObject;

final class AcsPlayerAdapter extends IPlayer {

    /**
     * Instance-level native handle: nativeInit, nativeDeinit and the callback setters go through
     * this object, while the other player calls use AcsPlayer's static natives.
     */
    private final AcsPlayer player = new AcsPlayer();
    /**
     * Kept only on the Java side; setAudioKeeping and getAudioKeeping read and write it without
     * any native call.
     */
    boolean audioKeeping;
    protected void init() {
        player.nativeInit();
    }

    protected void deinit(){
        player.nativeDeinit();
    }

    public String provider() {
        return "ACSDK";
    }

    @Override
    public void setCameraCallbackInterface(CameraCallbackInterface cci) {

    }

    public boolean launch(Bundle params, Handler handler) {
        // Input state is reset and control re-enabled on every launch, before the bundle reaches
        // the native side.
        AcsInputEx.nativeReset(0, 0);
        AcsInputEx.setControllable(true);
        SystemHelper.getPerfConfig().getStreamPerf();
        // Socket types are set per stream before nativeLaunch reads the bundle: stream 1 takes
        // "atype" with default 1 and stream 2 takes "vtype" with default 6, so a bundle holding
        // neither key gives types 1 and 6.
        AcsConfigEx.setSockTypeByStream(1, params.getInt("atype", 1));
        AcsConfigEx.setSockTypeByStream(2, params.getInt("vtype", 6));
        return AcsPlayer.nativeLaunch(params);
    }

    public void quit() {
        AcsPlayer.nativeQuit();
    }

    public void play() {
        // Requests profile 3. reqProfile passes the caller's profile instead.
        AcsPlayer.nativeReqProfile(3);
    }

    public void stop(int code, String msg) {
        AcsPlayer.nativeStop(code, msg);
    }

    @Override
    public boolean pause(boolean flag) {
        return AcsPlayer.nativePause(flag);
    }

    @Override
    public boolean pauseByTrackId(boolean pause, int trackId) {
        return AcsPlayer.nativePauseByTrackId(pause, trackId);
    }

    public void reqIframe() {
        AcsPlayer.nativeRequestIframe();
    }

    public void reqProfile(int profile) {
        AcsPlayer.nativeReqProfile(profile);
    }

    public void setCtrlCallback(AcsPlayer.CtrlCallback callback) {
        player.setCtrlCallback(callback);
    }

    public void setPlayCallback(AcsPlayer.PlayCallback callback) {
        player.setPlayCallback(callback);
    }

    @Override
    public void setRecordCallback(AcsPlayer.RecordCallback callback) {
        player.setRecordCallback(callback);
    }

    public void setConfig(String key, Object value) {
        // A null key throws NullPointerException here. The "inputIdle" value must be an Integer:
        // another type throws ClassCastException, and null throws NullPointerException on
        // unboxing.
        if (key.equals("inputIdle")) {
            AcsPlayer.nativeSetInputIdle((Integer)value);
        } else {
            // Every other key, including unknown ones, is passed through to AcsConfigEx unchanged.
            AcsConfigEx.setConfigValue(key, value);
        }
    }

    public Object getConfig(String key) {
        return AcsConfigEx.getConfigValue(key);
    }

    public MediaInfo getProfile(int level) {
        return AcsConfigEx.nativeReadProfile(level);
    }

    public void setWndsize(int width, int height) {
        AcsPlayer.nativeSetWndsize(width, height);
    }

    public void postExtendData(JSONObject data) {
        String ext = data.toString();
        // Android's JSONObject.toString returns null when encoding fails, and the check skips the
        // native call in that case; an empty object still sends "{}".
        if (!TextUtils.isEmpty(ext)) {
            AcsPlayer.nativeExtend2(ext);
        }
    }

    public int submitFile(int type, String path, String filename, int flags) {
        return AcsPlayer.nativeSubmitFile(type, path, filename, flags);
    }

    public boolean setProfileGroup(int group) {
        return AcsConfigEx.nativeSetProfileGroup(group);
    }

    public void notifyFirstFrame() {
        AcsPlayer.nativeNotifyFirstFrame();
    }

    @Override
    public void setPlayTracks(int mask) {
    }

    public Slot slotInfo() {
        return AcsPlayer.nativeSlotinfo();
    }

    @Override
    public void roomChatText(String text) {
        AcsPlayer.sendRoomChatText(text);
    }

    @Override
    public void roomAcquireCtrl() {
        AcsPlayer.nativeRoomAcquireCtrl();
    }

    @Override
    public void roomGrantCtrl(int[] userIds) {
        AcsPlayer.nativeRoomGrantCtrl(userIds);
    }

    @Override
    public void roomTransferAdmin(boolean allow) {
        AcsPlayer.nativeRoomTransferAdmin(allow);
    }

    @Override
    public void roomKickOut(int[] userIds) {
        AcsPlayer.nativeRoomKickOut(userIds);
    }

    @Override
    public int microphoneOpen(MediaInfo mediaInfo) {
        return AcsPlayer.nativeMicrophoneOpen(mediaInfo, SystemHelper.getPerfConfig().getMicrophonePerf().enableFlag);
    }

    @Override
    public int microphoneClose() {
        return AcsPlayer.nativeMicrophoneClose();
    }

    @Override
    public int cameraOpen(int cameraId, MediaInfo mediaInfo) {
        return AcsPlayer.nativeCameraOpen(cameraId, mediaInfo, SystemHelper.getPerfConfig().getCameraPerf().enableFlag);
    }

    @Override
    public int cameraClose() {
        return AcsPlayer.nativeCameraClose();
    }

    @Override
    public int sendStream(int trackId, StreamSample frame) {
        return AcsPlayer.nativeSendStream(trackId, frame);
    }

    @Override
    public int sendFrame(int trackId, FrameSample frame) {
        return 0;
    }

    @Override
    public void sendKeyEvent(AcsInput.KeySample e) {
        AcsInputEx.nativeHandleKeyEvent(e);
    }

    @Override
    public void sendTouchEvent(AcsInput.TouchSample e) {
        AcsInputEx.nativeHandleTouchEvent(e);
    }

    @Override
    public void sendSensorEvent(AcsInput.SensorSample e) {
        AcsInputEx.nativeHandleSensorEvent(e);
    }

    @Override
    public void sendJoypadSample(JoypadSample event) {
    }

    @Override
    public void perfMarkTab(AcsStatistic.AcsPerf perf, int tab) {
        // tab must be a valid index into perf.ticks, or an ArrayIndexOutOfBoundsException is
        // thrown.
        perf.ticks[tab] = Clock.nativeNtpTime();
    }

    @Override
    public void perfReport(int trackId, AcsStatistic.AcsPerf perf, int tab) {
        // One timestamp fills slot tab and every slot after it up to 8, so the stages that were
        // not reached show zero time. For example, tab 6 sets slots 6, 7 and 8 to the same tick,
        // and a tab of 9 or more leaves ticks untouched before the report.
        long tick = Clock.nativeNtpTime();
        while (tab < 9) {
            perf.ticks[tab] = tick;
            ++tab;
        }
        AcsStatistic.nativeReport(trackId, perf);
    }

    @Override
    public void perfReport(int trackId, AcsStatistic.AcsPerf perf, long start, long last) {

    }

    @Override
    public void perfDrop(int trackId, AcsStatistic.AcsPerf perf, int tab) {
        // A dropped sample records the stage where it stopped and fills the remaining slots like
        // perfReport, then is reset instead of passed to nativeReport.
        perf.dropTab = tab;
        long tick = Clock.nativeNtpTime();
        while (tab < 9) {
            perf.ticks[tab] = tick;
            ++tab;
        }
        perf.reset();
    }

    @Override
    public int sendCmdData(String msg, int realSize) {
        return 0;
    }

    @Override
    public int sendAction(JSONObject msg) {
        return 0;
    }

    @Override
    public int sendVideoStream(StreamSample frame, int width, int height, int mediaFormat) {
        return 0;
    }

    @Override
    public int sendAudioFrame(FrameSample audioFrame) {
        return 0;
    }

    @Override
    public void sendFile(boolean isAsync, String srcLocalFile, String dstRemoteFile, String jobId, String customMsg) {

    }

    @Override
    public int getRtt() {
        return 0;
    }

    @Override
    public int getRecvBitRate() {
        return 0;
    }

    @Override
    public boolean getWeakNetworkStatus() {
        return false;
    }

    @Override
    public void setAudioKeeping(boolean isKeeping) {
        this.audioKeeping = isKeeping;
    }

    @Override
    public boolean getAudioKeeping() {
        return audioKeeping;
    }

}
