/*
 * Chooses between two player implementations and defines the abstract contract that both follow.
 * Each implementation is a singleton created when its holder class is first used. setFeature
 * records the feature and points the shared impl at one singleton, and player() returns that
 * choice, which is null until setFeature has succeeded. initialize and deinitialize drive the
 * lifecycle of both singletons together, whatever the feature. The two prefer helpers pick media
 * feature codes from the current feature.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.os.Handler;

import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.session.HmtpPlayerWrapper;
import com.cylara.acsdk.media.MediaFilterManager;
import com.cylara.acsdk.media.record.CameraCallbackInterface;
import com.cylara.utils.Log;

import org.json.JSONObject;

public abstract class IPlayer {

    /**
     * Starts at ACS_PLAYER, so getFeature reports ACS before any setFeature call, while player()
     * still returns null at that point.
     */
    private static int mFeature = 0;
    public static final int ACS_PLAYER = 0;
    public static final int HMTP_PLAYER = 2;

    /**
     * The one place the input and player adapters in this package reach the active player, through
     * player().
     */
    private static IPlayer impl;
    public static final IPlayer player() {
        return impl;
    }
    /**
     * For an unknown value, mFeature is still overwritten and impl set to null before the
     * exception is thrown, so afterwards getFeature returns that value and player() returns null.
     */
    public static final void setFeature(int feature) {

        mFeature = feature;
        switch (feature) {
            case ACS_PLAYER:
                impl = AcsPlayerHolder.instance;
                break;

            case HMTP_PLAYER:
                impl = HmtpPlayerHolder.instance;
                break;

            default:
                impl = null;
                throw new RuntimeException("Invalid Feature");
        }
    }

    public static final int getFeature() {
        return mFeature;
    }

    /**
     * Synchronized on the class together with deinitialize, so the two cannot interleave; the
     * first access to each holder creates its instance.
     */
    public static final synchronized void initialize() {
        AcsPlayerHolder.instance.init();
        HmtpPlayerHolder.instance.init();
    }

    public static final synchronized void deinitialize() {
        AcsPlayerHolder.instance.deinit();
        HmtpPlayerHolder.instance.deinit();
    }

    /**
     * For HMTP, audio gets feature 103, and video gets 101 when the transfer driver reports both a
     * surface view and its native codec, otherwise 102. For ACS, only audio is set, to 100, and
     * the video feature is left as it was.
     */
    public static void preferPlayFeature() {

        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
            MediaFilterManager.setAudioPlayFeature(103);
            if (KPCloudTransferDriver.isUsedSurfaceView() && KPCloudTransferDriver.getNativeAMediaCodec()) {
                MediaFilterManager.setVideoPlayFeature(101);
            } else {
                MediaFilterManager.setVideoPlayFeature(102);
            }
        } else {
            MediaFilterManager.setAudioPlayFeature(100);
        }
    }

    /**
     * Stores the audio record feature, 202 for HMTP and 200 otherwise, and the camera feature, 201
     * in every case, in shared preferences. Each value is written in its own edit, and commit
     * writes it synchronously.
     */
    public static void preferRecordFeature() {

        int audioRecordFeature = IPlayer.getFeature() == IPlayer.HMTP_PLAYER ? 202 : 200;
        int cameraRecordFeature = 201;

        Log.info("FilterManager", "audioRecordFeature="+audioRecordFeature);
        SystemHelper.getPrefs().edit().putInt("audioRecordFeature", audioRecordFeature).commit();
        Log.info("FilterManager", "cameraRecordFeature="+cameraRecordFeature);
        SystemHelper.getPrefs().edit().putInt("cameraRecordFeature", cameraRecordFeature).commit();
    }

    //////////////////////////////////////////////////
    //LifeCycle
    protected abstract void init();
    protected abstract void deinit();

    public abstract String provider();
    //////////////////////////////////////////////////
    //Control Interface
    public abstract boolean launch(Bundle args, Handler handler);

    public abstract void quit();

    public abstract void play();

    public abstract void stop(int code, String msg);

    public abstract boolean pause(boolean pause);

    public abstract boolean pauseByTrackId(boolean pause, int trackId);

    public abstract void reqIframe();

    public abstract void reqProfile(int profile);

    /**
     * These setters take AcsPlayer's callback interfaces, so both implementations report events
     * through the same types.
     */
    public abstract void setCtrlCallback(AcsPlayer.CtrlCallback cb);

    public abstract void setPlayCallback(AcsPlayer.PlayCallback cb);

    public abstract void setRecordCallback(AcsPlayer.RecordCallback cb);

    public abstract void setConfig(String key, Object value);

    public abstract Object getConfig(String key);

    public abstract MediaInfo getProfile(int profile);

    public abstract void setWndsize(int width, int height);

    public abstract void postExtendData(JSONObject data);

    public abstract int submitFile(int type, String path, String filename, int flags);

    public abstract boolean setProfileGroup(int group);

    public abstract void notifyFirstFrame();

    public abstract void setPlayTracks(int flags);

    //Slot Operation
    public abstract Slot slotInfo();
    //NativeRoom Operation
    public abstract void roomChatText(String text);
    public abstract void roomAcquireCtrl();
    public abstract void roomGrantCtrl(int[] userIds);
    public abstract void roomTransferAdmin(boolean allow);
    public abstract void roomKickOut(int[] userIds);
    //Native2Media Operation
    public abstract int microphoneOpen(MediaInfo mediaInfo);
    public abstract int microphoneClose();
    public abstract int cameraOpen(int cameraId, MediaInfo mediaInfo);
    public abstract int cameraClose();
    //Media2Media Operation
    public abstract int sendStream(int trackId, StreamSample frame);
    public abstract int sendFrame(int trackId, FrameSample frame);
    //////////////////////////////////////////////////
    //Input Interface
    public abstract void sendKeyEvent(AcsInput.KeySample sample);

    public abstract void sendTouchEvent(AcsInput.TouchSample sample);

    public abstract void sendSensorEvent(AcsInput.SensorSample sample);

    public abstract void sendJoypadSample(JoypadSample sample);
    //////////////////////////////////////////////////
    //Statistic Interface
    public abstract void perfMarkTab(AcsStatistic.AcsPerf perf, int tab);

    public abstract void perfReport(int trackId, AcsStatistic.AcsPerf perf, int tab);

    public abstract void perfReport(int trackId, AcsStatistic.AcsPerf perf, long start, long last);

    public abstract void perfDrop(int trackId, AcsStatistic.AcsPerf perf, int tab);
    //////////////////////////////////////////////////
    //Passby Interface
    public abstract int sendCmdData(String data, int realSize);
    public abstract int sendAction(JSONObject action);
    public abstract int sendVideoStream(StreamSample frame, int width, int height, int mediaFormat);
    public abstract int sendAudioFrame(FrameSample frame);
    public abstract void sendFile(boolean isAsync, String srcLocalFile, String dstRemoteFile, String jobId, String customMsg);
    //////////////////////////////////////////////////
    //Netmon Interface
    public abstract int getRtt();
    public abstract int getRecvBitRate();
    public abstract boolean getWeakNetworkStatus();
    public abstract void setAudioKeeping(boolean keeping);
    public abstract boolean getAudioKeeping();
    public abstract void setCameraCallbackInterface(CameraCallbackInterface callback);

    /**
     * Holder idiom: the JVM creates instance under the class-initialization lock when the holder
     * is first used, exactly once, so no implementation is built until setFeature or initialize
     * touches its holder.
     */
    static class AcsPlayerHolder {
        static final IPlayer instance = new AcsPlayerAdapter();
    }

    static class HmtpPlayerHolder {
        static final IPlayer instance = new HmtpPlayerWrapper();
    }
}
