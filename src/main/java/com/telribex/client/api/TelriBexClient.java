/*
 * Static entry point for an embedded cloud-app player. It configures the SDK, starts, rejoins or
 * stops a streaming session, forwards input, and sends control messages to the cloud side. Most
 * methods hand off directly to TelriBexClientInternal, to the player singleton from
 * IPlayer.player(), to PlayerService, or to the shared preferences from SystemHelper. init does
 * its SDK setup on the first call only. The fragment and bundle given to start are kept in static
 * fields so reconnect can replay that start later, and clearBundle drops them. App-management
 * requests are serialized with Gson, and Callback.AppCallback has a handler named after each of
 * them.
 */
package com.telribex.client.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.zallevan.client.api.CloudAppEnv;
import com.telribex.client.bean.AppInfo;
import com.telribex.client.bean.AppLifeCycle;
import com.telribex.client.bean.AppOperateMessage;
import com.telribex.client.bean.AppOperateResponse;
import com.telribex.client.bean.AppPackageName;
import com.telribex.client.bean.AppParams;
import com.telribex.client.bean.DiskUsageInfo;
import com.telribex.client.bean.GetAppsReq;
import com.telribex.client.bean.GetAppsRsp;
import com.telribex.client.player.PlayerService;
import com.telribex.client.player.TelriBexClientInternal;
import com.telribex.client.player.PlayerInitializer;
import com.telribex.client.utils.AppUtils;
import com.google.gson.Gson;
import com.huawei.kp.KPClientStat;
import com.huawei.kp.KPCloudStat;
import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.frame.PlayerDaemon;
import com.cylara.acsdk.extend.ExtendDispatcher;
import com.cylara.acsdk.sensorlocation.LocationControl;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.BSLog;
import com.cylara.utils.Log;

import java.lang.reflect.Field;
import java.util.Map;

import app.logging.FileLogger;

import org.json.JSONObject;

public final class TelriBexClient {


    /**
     * Fragment from the last start call. Only reconnect reads it, and clearBundle sets it back to
     * null.
     */
    private static PlayerFragment mFragment;
    /**
     * Connect bundle from the last start or setBundle call. reconnect does nothing while this is
     * null.
     */
    private static Bundle mBundle;

    @SuppressWarnings("unused")
    private TelriBexClient() { }

    /**
     * Guards the setup in init. It is read and written only inside the synchronized init, so
     * concurrent first calls still run setup once. It is never reset, so a later call with debug
     * set to true does not run PlayerInitializer again.
     */
    private static boolean mInitOnce = false;

    /**
     * Uses CloudAppEnv.PRO_CLUSTER as the cluster.
     */
    public static synchronized void init(Context context, Callback callback, boolean debug) {
        init(context, callback, debug, CloudAppEnv.PRO_CLUSTER);
    }

    public static synchronized void init(Context context,
                                         Callback callback,
                                         boolean debug,
                                         CloudAppEnv env) {
        // Only the first call in the process enters this block. Later calls skip to registering
        // the callback, so the debug flag and defaults from the first call stay in force.
        if (!mInitOnce) {
            mInitOnce = true;

            PlayerInitializer.initialize(context, debug);

            BSLog.setup(new FileLogger());

            // Sets the default idle timeout to 8 minutes, stored as 480000 ms. A later
            // setAppBackgroundTimeout call overrides it.
            setAppBackgroundTimeout(8);
            playerForceTextureView(true);
            SystemHelper.getPerfConfig().setAdminTaskEnabled(true);
        }

        // Runs on every call, so calling init several times registers several callbacks.
        TelriBexClientInternal.addCallback(callback);
        android.util.Log.i("TelriBexClient", "VERSION=" + version());
    }

    public static void setLogFolder(String folder) {
        FileLogger.setLogDir(folder);
    }

    /**
     * Initializes in non-debug mode. Synchronization comes from the overload it calls.
     */
    public static void init(Context context, Callback callback) {
        init(context, callback, false);
    }

    public static void setLogFilter(boolean enabled) {
        FileLogger.setEnabled(enabled);
    }

    public static void initLocationConfig(boolean isUseGps, boolean isUseNetwork) {
        LocationControl.configure(isUseGps, isUseNetwork);
    }

    /**
     * Stores the fragment and bundle before starting so reconnect can replay this exact start. It
     * always returns true, whatever startPlayer does.
     */
    public static synchronized boolean start(PlayerFragment fragment, Bundle bundle) {
        mBundle = bundle;
        mFragment = fragment;
        TelriBexClientInternal.startPlayer(fragment, bundle);
        return true;
    }

    /**
     * After this, reconnect posts nothing until start or setBundle supplies a bundle again.
     */
    public static void clearBundle(){
        mBundle = null;
        mFragment = null;
    }

    /**
     * Replaces only the bundle. The fragment from the last start is kept, so reconnect pairs it
     * with the new bundle. If clearBundle ran earlier, that fragment stays null.
     */
    public static void setBundle(Bundle bundle){
        mBundle = bundle;
    }

    public static synchronized boolean reconnect() {
        Log.info("TelriBexClient", "------------- reconnect() -------------");
        // With no stored bundle nothing is posted, but the method still returns true.
        if (mBundle != null){
           // Posted with a 500 ms delay on the internal handler. The fragment and bundle are read
           // when the task is posted, so a clearBundle() or setBundle() in between does not change
           // this start.
           final PlayerFragment fragment = mFragment;
           final Bundle bundle = mBundle;
           TelriBexClientInternal.getHandler().postDelayed(()->{
               Log.info("TelriBexClient", " reconnect() -> TelriBexClientInternal.start");
               TelriBexClientInternal.startPlayer(fragment, bundle);
           },500);
        }
        return true;
    }

    /**
     * Unlike start, this stores nothing, so reconnect never replays a join.
     */
    public static synchronized boolean joinCloudApp(PlayerFragment fragment, Bundle bundle) {
        TelriBexClientInternal.joinPlayer(fragment, bundle);
        return true;
    }

    /**
     * Adds to the registered callbacks rather than replacing one. Use setUnPlayerCallback to
     * remove an old one.
     */
    public static void setPlayerCallback(Callback callback) {
        TelriBexClientInternal.addCallback(callback);
    }

    public static void setAppCallback(Callback.AppCallback callback) {
        TelriBexClientInternal.addAppCallback(callback);
    }


    public static void setUnPlayerCallback(Callback callback) {
        TelriBexClientInternal.removeCallback(callback);
    }

    public static void setUnAppCallback(Callback.AppCallback callback) {
        TelriBexClientInternal.removeAppCallback(callback);
    }

    public static void bindFragment(PlayerFragment fragment) {
        TelriBexClientInternal.bindFragment(fragment);
    }

    /**
     * Returns the client version string, a comma, then the SDK version from AcsConfig.
     */
    public static String version() {
        return "1.4.1-kp.hmtp_2025090315," + AcsConfig.getSdkVersion();
    }

    /**
     * Ends the session through the PlayerService singleton. The stored fragment and bundle are
     * left in place, so reconnect can still restart it.
     */
    public static synchronized void stop() {
        final PlayerDaemon player = PlayerService.getInstance();
        player.terminateFromUi();
    }

    /**
     * Maps a last profile of 1 to 1. Every other value, including 0, maps to 0.
     */
    public static int getPlayerOrientation() {
        final PlayerDaemon player = PlayerService.getInstance();
        final int profile = player.getLastProfile();
        return profile == 1 ? 1 : 0;
    }

    /**
     * TelriBexConst defines PROFILE_AUTO to PROFILE_HIGH as 0 to 3.
     */
    public static boolean setProfile(int profile) {
        return TelriBexClientInternal.setProfile(profile);
    }

    public static void mute(boolean mute) {
        TelriBexClientInternal.setMute(mute);
    }

    public static void setVolume(int volume) {
    }

    /**
     * Sends a complete key press. The two-argument overload below sends only the given action.
     */
    public static void sendKeyEvent(int keyCode) {
        TelriBexClientInternal.sendKeyPress(keyCode);
    }


    /**
     * Sends one key event using the caller's action value, so press and release can be sent
     * separately.
     */
    public static void sendKeyEvent(int keyCode, int action) {
        TelriBexClientInternal.sendKeyEvent(keyCode, action);
    }

    public static void setDirection(Boolean direction) {
        AcsInputEx.setLandscape(direction);
    }

    /**
     * Forwards only joystick-source motion events whose action is ACTION_MOVE. Events from other
     * sources and other actions are dropped here without notice.
     */
    public static void sendJoypadEvent(MotionEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) &&
                event.getAction() == MotionEvent.ACTION_MOVE) {
            AcsInputEx.sendJoypadSample(event);
        }
    }

    public static void enableKeyEvent(int keyCode, boolean enable) {
        TelriBexClientInternal.setKeyEventEnabled(keyCode, enable);
    }

    public static boolean isKeyEventEnable(int keyCode) {
        return TelriBexClientInternal.isKeyEventEnabled(keyCode);
    }

    /**
     * Builds a JSON object by reflection, with one entry per public field of Slot, keyed by field
     * name. getFields also returns inherited and static public fields. putOpt skips null values,
     * so null fields are absent. If reading a field throws, for example when slotInfo() returned
     * null and an instance field is read, the loop stops and keeps the fields gathered so far. The
     * result is never null; at worst it is "{}".
     */
    public static String getUserInfo() {
        JSONObject result = new JSONObject();
        Slot slot = IPlayer.player().slotInfo();
        try {
            for (Field f : Slot.class.getFields()) {
                result.putOpt(f.getName(), f.get(slot));
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return result.toString();
    }

/**
 * 设置应用后台超时时间
 * @param timeOutOfMinutes 时间，单位：分钟
 */
    public static void setAppBackgroundTimeout(int timeOutOfMinutes){
        // Stores the timeout in milliseconds: 8 minutes gives 8 * 60 * 1000 = 480000. The product
        // is an int, so the input must stay below 35792 minutes to fit. commit writes
        // synchronously.
        SystemHelper.getPrefs().edit().putInt("appIdleTimeout", timeOutOfMinutes * 60 * 1000).commit();
    }

    public static boolean isPlaying() {
        final PlayerDaemon player = PlayerService.getInstance();

        return player.isPlaying();
    }

    /**
     * @param pkg 包名
     */
    public static void startPkg(String pkg) {
        // Sends an extended-data message with action "_cp_startGame". A null or empty pkg leaves
        // out the "pkg" key. JSON or player errors are printed and swallowed, so the caller gets
        // no sign of failure.
        try {
            JSONObject data = new JSONObject();
            data.put("action", "_cp_startGame");
            if (!TextUtils.isEmpty(pkg)) {
                data.put("pkg", pkg);
            }
            IPlayer.player().postExtendData(data);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * 软重启设备
     */
    public static void reboot() {
        ExtendDispatcher.rebootDevice();
    }

    public static Bundle createBundle(String userId, JSONObject sdp) {
        // Passes an empty string as the device id.
        return TelriBexClientInternal.buildConnectBundle(userId, "", sdp);
    }

    public static Bundle createBundle(String userId, String deviceId, JSONObject sdp) {
        return TelriBexClientInternal.buildConnectBundle(userId, deviceId, sdp);
    }

    /**
     * Puts the token under "userId" first, then copies every expand entry. An expand key "userId"
     * therefore overwrites the token. expand must not be null.
     */
    public static Bundle createBundle(String token, Map<String, String> expand) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", token);
        for (String key : expand.keySet()) {
            String value = expand.get(key);
            bundle.putString(key, value);
        }
        return bundle;
    }

    public static void sendExtMessageToCloud(String msg) {
        // A null box id is passed on, so every connected device gets the message.
        TelriBexClientInternal.sendCloudAppMessage(msg, null);
    }

    public static void sendExtMessageToCloud(String msg, String boxId) {
        TelriBexClientInternal.sendCloudAppMessage(msg, boxId);
    }

    public static String getDeviceId() {
        return AppUtils.getBoxId();
    }

    /**
     * 切换管理员的角色
     */
    public static void adminRelay(boolean relay) {
        IPlayer.player().roomTransferAdmin(relay);
    }

    public static void useProxy(boolean enable) {
        TelriBexClientInternal.setUseProxy(enable);
    }

    public static void connectDevices(JSONObject hints, int screenshotIntervalSec) {
        TelriBexClientInternal.connectDevices(hints, screenshotIntervalSec);
    }

    public static void disconnectDevices() {
        TelriBexClientInternal.disconnectDevices();
    }

    public static void rightsAdd(String user, String... rights) {
    }

    public static void rightsCancel(String user, String... rights) {
    }

    public static void rightsApply(String opt, String reason, String permission) {
        TelriBexClientInternal.acquireRoomControl();
    }

    public static void rightsAudit(String id, String opt, int count, String permission) {
    }

    /**
     * Passes the uids straight to the player. A call with no arguments passes an empty array.
     */
    public static void kickUsers(int... uids) {
        IPlayer.player().roomKickOut(uids);
    }

    public static void grantCtrl(int... uids){
        IPlayer.player().roomGrantCtrl(uids);
    }

    /**
     * @param text     水印文字内容
     * @param colors   水印文字颜色
     * @param textSize 水印文字大小
     */
    public static void setWaterMark(String text, String colors, int textSize) {

        // A null text or colors value is stored as "" rather than removed. Each of the three
        // values is committed separately.
        if (text == null) {
            SystemHelper.getPrefs().edit().putString("WaterMark", "").commit();
        } else {
            SystemHelper.getPrefs().edit().putString("WaterMark", text).commit();
        }


        if (colors == null) {
            SystemHelper.getPrefs().edit().putString("WaterMarkClr", "").commit();
        } else {
            SystemHelper.getPrefs().edit().putString("WaterMarkClr", colors).commit();
        }

        SystemHelper.getPrefs().edit().putInt("WaterMarkTextSize", textSize).commit();
    }

    /**
     * 是否强制使用 TextureView 渲染
     */
    public static void playerForceTextureView(boolean enable) {
        TelriBexClientInternal.setForceTextureView(enable);
    }

    public static void enableScreenShotTls(boolean enable) {
        SystemHelper.getPrefs().edit().putBoolean("screenShotTls", enable).commit();
    }

    /**
     * Returns false if enableScreenShotTls has never been called.
     */
    public static boolean isEnableScreenShotTls() {
        return SystemHelper.getPrefs().getBoolean("screenShotTls", false);
    }

    public static void setCloudScreenAspect(TelriBexAspect telriBexAspect) {
        int aspect = telriBexAspect.getAspect();
        Log.info("TelriBexClientInternal", "setCloudScreenAspect == " + aspect);
        ExtendDispatcher.sendFrameAspect(aspect);
    }

    /**
     * @param screenWidth  云机画面宽度
     * @param screenHeight 云机画面高度
     */
    public static void setCloudScreenAspect(int screenWidth, int screenHeight) {
        // Converts width and height to the int aspect code that the TelriBexAspect overload also
        // sends, then dispatches it.
        int aspect = MediaInfo.translateFrameAspect(screenWidth, screenHeight);
        Log.info("TelriBexClientInternal", String.format("setCloudScreenAspect " +
                " screenWidth is %s , screenHeight is %s , aspect is %s ", screenWidth, screenHeight, aspect));
        ExtendDispatcher.sendFrameAspect(aspect);
    }

    public static void setPlayerType(int playerType) {
        // Sets the IPlayer feature that sendFile compares with IPlayer.HMTP_PLAYER.
        IPlayer.setFeature(playerType);
    }

    /**
     * @param isUpload  是否是上传
     * @param filePath  本地路径
     * @param cloudPath 云端路径
     * @param extParam  透传参数
     * @param fileName  保存文件名
     */
    public static void sendFile(boolean isUpload,
                                String filePath,
                                String cloudPath,
                                String extParam,
                                String fileName) {
        // 只有 HMTP 播放器（feature 2）支持文件传输
        boolean isHMTP = IPlayer.getFeature() == IPlayer.HMTP_PLAYER;
        Log.info("TelriBexClientInternal", "[sendFile]= isHMTP=" + isHMTP);
        // For any other player feature the transfer is skipped, leaving only the log line above.
        if (isHMTP) {
            IPlayer.player().sendFile(isUpload, filePath, cloudPath, extParam, fileName);
        }
    }

    /**
     * 开启后台音频保活功能
     * @param enable true: 开启；false：关闭；
     */
    public static void enableAudioKeeping(boolean enable) {
        Log.info("TelriBexClientInternal", "enableAudioKeeping==" + enable);
        IPlayer.player().setAudioKeeping(enable);
    }

    /**
     * @param enable true: enable; false: disable;
     */
    public static void enableClipBoard(boolean enable) {
        TelriBexClientInternal.setClipboardEnabled(enable);
    }

    /**
     * @param streamType VIDEO, AUDIO, DATA, BOTH
     */
    public static void switchStreamType(String streamType) {
        // Passes the string unchanged. TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE holds the four
        // spellings named in the doc comment.
        TelriBexClientInternal.switchStreamType(streamType, true);
    }

    /**
     * 获取正在运行的应用列表
     */
    public static void getRunningApps(GetAppsReq req) {
        // Same pattern as the app calls below. It wraps a function name and params in
        // AppOperateMessage, serializes them with a new Gson, and sends the result as a cloud-app
        // message with no box id.
        AppOperateMessage<GetAppsReq> operateMessage = new AppOperateMessage<>();
        operateMessage.setFuncName("CA_getRunningApps");
        operateMessage.setParams(req);
        String data = new Gson().toJson(operateMessage);
        TelriBexClientInternal.sendCloudAppMessage(data, null);
    }

    public static void startApp(String packageName) {
        AppOperateMessage<AppParams> operateMessage = new AppOperateMessage<>();
        operateMessage.setFuncName("CA_startApp");
        AppParams params = new AppParams();
        params.setPackageName(packageName);
        operateMessage.setParams(params);
        String data = new Gson().toJson(operateMessage);
        TelriBexClientInternal.sendCloudAppMessage(data, null);
    }

    /**
     * Sends caller-built params as given. Only the function name is set here.
     */
    public static void startApp(AppParams params) {
        AppOperateMessage<AppParams> operateMessage = new AppOperateMessage<>();
        operateMessage.setFuncName("CA_startApp");
        operateMessage.setParams(params);
        String data = new Gson().toJson(operateMessage);
        TelriBexClientInternal.sendCloudAppMessage(data, null);
    }

    public static void closeApp(String packageName) {
        AppOperateMessage<AppPackageName> msg = new AppOperateMessage<>();
        msg.setFuncName("CA_closeApp");
        // AppPackageName carries just the package name. closeApp, restartApp, uninstallApp and
        // loadApp differ only in the function name they send.
        AppPackageName params = new AppPackageName(packageName);
        msg.setParams(params);
        String data = new Gson().toJson(msg);
        TelriBexClientInternal.sendCloudAppMessage(data, null);
    }

    public static void restartApp(String packageName) {
        AppOperateMessage<AppPackageName> msg = new AppOperateMessage<>();
        msg.setFuncName("CA_restartApp");
        AppPackageName params = new AppPackageName(packageName);
        msg.setParams(params);
        String data = new Gson().toJson(msg);
        TelriBexClientInternal.sendCloudAppMessage(data, null);
    }

    public static void uninstallApp(String packageName) {
        AppOperateMessage<AppPackageName> msg = new AppOperateMessage<>();
        msg.setFuncName("CA_uninstallApp");
        AppPackageName params = new AppPackageName(packageName);
        msg.setParams(params);
        String data = new Gson().toJson(msg);
        TelriBexClientInternal.sendCloudAppMessage(data, null);
    }

    /**
     * @param packageName 应用包名
     */
    public static void loadApp(String packageName) {
        AppOperateMessage<AppPackageName> msg = new AppOperateMessage<>();
        msg.setFuncName("CA_loadApp");
        AppPackageName params = new AppPackageName(packageName);
        msg.setParams(params);
        String data = new Gson().toJson(msg);
        TelriBexClientInternal.sendCloudAppMessage(data, null);
    }

    /**
     * 获取安装应用列表
     * @param req 获取安装应用列表请求参数
     */
    public static void getInstalledApps(GetAppsReq req) {
        AppOperateMessage<GetAppsReq> msg = new AppOperateMessage<>();
        msg.setFuncName("CA_getInstalledApps");
        msg.setParams(req);
        String data = new Gson().toJson(msg);
        TelriBexClientInternal.sendCloudAppMessage(data, null);
    }

    public static void getDiskUsage(){
        // No params are set. Gson leaves out null fields by default, so the JSON carries only the
        // function name.
        AppOperateMessage<AppPackageName> msg = new AppOperateMessage<>();
        msg.setFuncName("CA_getDiskUsage");
        String data = new Gson().toJson(msg);
        TelriBexClientInternal.sendCloudAppMessage(data, null);
    }


    /**
     * Player events delivered to callbacks registered through init or setPlayerCallback.
     * Implementers must supply every method because the interface declares no defaults.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(int errCode, String msg);

        void onOrientationChange(int orientation);

        String getUrl();

        void onProfileReceived(String profile);

        void onProfileChanged(int profile, boolean userTrigger);

        void onExitConfirm(int exitType);

        void onUserExit();

        void onExtMessageReceived(Activity activity, String msg);

        void onScreenshotUpdate(String deviceId, String screenshotPath);

        void onSlotsInfo(String slots);

        void onScreenshotAuthFailed(String deviceId);

        void onKicked(String msg);

        void onPermissionGranted(String[] permission);

        void onPermissionDenied(String[] permission);

        void onHttpResponse(String data);

        void onTerminated();

        void onActionMessage(String data);

        void onPerfLog(int eCode, String eMsg);

        void onSensorInjectEvent(String data);

        void onCloudStatistics(KPCloudStat cloudStatistics);

        void onClientStatistics(KPClientStat clientStatistics);

        void onMenuOnClick(Activity activity, int menuId);

        void lifecycle(Activity activity, int state);

        void onReturnLauncher(AppOperateResponse<Void> response);

        void onRoomInfoUpdate(String info);

        void onPermissionResult(String permission);

        void onPermissionRequest(String permission);

        void onStreamStarted();


        /**
         * Has handlers named after each app request above, plus onAPKInstallState and
         * onAppLifeCycle, which match no request here. Register one with setAppCallback.
         */
        interface AppCallback {

            void onStartApp(AppOperateResponse<String> startApp);

            void onCloseApp(AppOperateResponse<String> closeApp);

            void onGetRunningApps(AppOperateResponse<GetAppsRsp> runningApps);

            void onRestartApp(AppOperateResponse<String> restartApp);

            void onUninstallApp(AppOperateResponse<String> uninstallApp);

            void onLoadApp(AppOperateResponse<String> loadApp);

            void onGetInstalledApps(AppOperateResponse<GetAppsRsp> installedApps);

            void onGetDiskUsage(AppOperateResponse<DiskUsageInfo> diskUsageInfo);

            void onAPKInstallState(AppOperateResponse<AppInfo> apkInstallState);

            void onAppLifeCycle(AppOperateResponse<AppLifeCycle> response);

        }

    }
}
