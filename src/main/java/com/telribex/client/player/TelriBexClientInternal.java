/*
 * Connects a cloud-phone streaming player to the app's registered listeners and drives player
 * setup. Any thread can report an event: it is posted as a coded message to a handler on the main
 * looper. That handler's switch decodes the code and passes the payload, in registration order, to
 * every Callback in the static list. App-management replies from the cloud arrive as JSON and go
 * to the separate AppCallback list instead. The start and join paths first call applyInnerConfig,
 * which sets the profile, frame aspect and native auth cache and reopens failure reporting, then
 * launch the shared PlayerService instance; a nested helper weakly holds the player fragment and
 * hides or shows it as the stream type changes.
 */
package com.telribex.client.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.zallevan.client.player.RetryHelper;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TelriBexConst;
import com.telribex.client.bean.AppInfo;
import com.telribex.client.bean.AppLifeCycle;
import com.telribex.client.bean.AppOperateResponse;
import com.telribex.client.bean.AppPackageName;
import com.telribex.client.bean.AppParams;
import com.telribex.client.bean.DiskUsageInfo;
import com.telribex.client.bean.GetAppsRsp;
import com.telribex.client.utils.AppUtils;
import com.telribex.client.utils.PlayerUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.huawei.kp.KPClientStat;
import com.huawei.kp.KPCloudStat;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.session.StreamQualityMonitor;
import com.cylara.acsdk.media.MediaFilterManager;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContextHolder;
import com.cylara.utils.Log;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class TelriBexClientInternal {

    /**
     * Listeners that almost every dispatch method notifies. addCallback rejects duplicates, so
     * each listener appears once, and the order they were added is the order they are notified.
     */
    private static ArrayList<TelriBexClient.Callback> callbacks = new ArrayList<>();
    /**
     * Listeners for app-management replies, filled by addAppCallback; handleAppResult is the only
     * method that notifies them.
     */
    private static ArrayList<TelriBexClient.Callback.AppCallback> appCallbacks = new ArrayList<>();
    /**
     * Last stream size, as "<width>x<height>", written by updateResolution and appended to every
     * parsed profile. It stays null until a video profile has been parsed.
     */
    private static String resolution;

    /**
     * Set on each reported failure, and cleared on success or when a new session is configured.
     */
    private static volatile AtomicBoolean callbackFailed = new AtomicBoolean(false);
    /**
     * Gate for failure reporting. Once it is true, doCallbackFailure returns before notifying, so
     * only the first failure of a session reaches listeners; doCallbackSuccess and
     * applyInnerConfig reopen it.
     */
    private static volatile AtomicBoolean callbackInvoked = new AtomicBoolean(false);
    private static volatile AtomicBoolean useProxy = new AtomicBoolean(true);
    private static volatile AtomicBoolean roomCtrlNeeded = new AtomicBoolean(true);
    private static volatile AtomicBoolean forceTextureView = new AtomicBoolean(true);
    /**
     * Cloud function names whose replies parseExtMessage hands to handleAppResult; any name
     * outside this list never reaches that method's switch.
     */
    private static final String[] funcNames = { "CA_getRunningApps", "CA_startApp",
            "CA_closeApp", "CA_restartApp", "CA_uninstallApp",
            "CA_loadApp", "CA_getInstalledApps", "CA_getDiskUsage",
            "CA_APKInstallState", "CA_appLifeCycle" };
    /**
     * Last type accepted by switchStreamType; it starts as DATA, and switchStreamType stores only
     * one of the four StreamTypes values.
     */
    public static String streamType = "DATA";

    /**
     * Holds the four accepted stream-type names; switchStreamType rejects any other string,
     * including an empty one, before changing any state.
     */
    public static final class StreamTypes {
        private static final Set<String> streamTypes = new HashSet<>(Arrays.asList("DATA", "VIDEO", "AUDIO", "BOTH"));
    }

    static void checkCallbackList(Activity activity, long appSrcHandle) {
        if (callbacks == null || callbacks.size() == 0) {
        }
    }

    /**
     * Decodes a cloud app-operation reply and notifies every AppCallback. The reply's "params"
     * field is itself a JSON string, so it is parsed a second time. error_code and error_msg must
     * be present or a runtime exception goes back to the caller, while a missing or JSON-null
     * result_data only yields a null payload. For example, funcName CA_closeApp with params
     * "{\"error_code\":\"0\",\"error_msg\":\"ok\",\"result_data\":{...}}" calls onCloseApp with
     * the package name read from result_data.
     */
    private static void handleAppResult(String resultMsg) {
        Gson gson = new Gson();
        JsonObject msgJson = gson.fromJson(resultMsg, JsonObject.class);
        String funcName = msgJson.get("funcName").getAsString();
        JsonObject paramsJson = gson.fromJson(msgJson.get("params").getAsString(),  JsonObject.class);
        String errorCode = paramsJson.get("error_code").getAsString();
        String errorMsg = paramsJson.get("error_msg").getAsString();
        JsonElement jsonElement = paramsJson.get("result_data");
        switch(funcName){
            case "CA_getRunningApps":{
                GetAppsRsp getAppsRsp = null;
                if(jsonElement != null && !jsonElement.isJsonNull()){
                    // The TypeToken resolves to the plain GetAppsRsp class, so this is the same as
                    // deserializing into GetAppsRsp.class.
                    getAppsRsp = gson.fromJson(jsonElement, new TypeToken<GetAppsRsp>(){}.getType());
                }
                AppOperateResponse<GetAppsRsp> appOperateResponse = new AppOperateResponse<>(errorCode,errorMsg,getAppsRsp);
                if (null != appCallbacks && !appCallbacks.isEmpty()) {
                    for (int i = 0; i < appCallbacks.size(); i++) {
                        appCallbacks.get(i).onGetRunningApps(appOperateResponse);
                    }
                }
            }
                break;
            // startApp replies carry a full AppParams object, but only its package name is passed
            // to listeners.
            case "CA_startApp":{
                String pkgName = null;
                if(jsonElement != null && !jsonElement.isJsonNull()){
                    AppParams appParams = gson.fromJson(jsonElement, AppParams.class);
                    pkgName = appParams.getPackageName();
                }
                AppOperateResponse<String> appOperateResponse = new AppOperateResponse<>(errorCode,errorMsg,pkgName);
                if (null != appCallbacks && !appCallbacks.isEmpty()) {
                    for (int i = 0; i < appCallbacks.size(); i++) {
                        appCallbacks.get(i).onStartApp(appOperateResponse);
                    }
                }
            }
                break;
            // closeApp, restartApp, uninstallApp and loadApp share this shape: result_data is read
            // as AppPackageName and only the package name reaches listeners.
            case "CA_closeApp":{
                String pkgName = null;
                if(jsonElement != null && !jsonElement.isJsonNull()){
                    AppPackageName appParams = gson.fromJson(jsonElement, AppPackageName.class);
                    pkgName = appParams.getPackageName();
                }
                AppOperateResponse<String> appOperateResponse = new AppOperateResponse<>(errorCode,errorMsg,pkgName);
                if (null != appCallbacks && !appCallbacks.isEmpty()) {
                    for (int i = 0; i < appCallbacks.size(); i++) {
                        appCallbacks.get(i).onCloseApp(appOperateResponse);
                    }
                }
            }
                break;
            case "CA_restartApp":{
                String pkgName = null;
                if(jsonElement != null && !jsonElement.isJsonNull()){
                    AppPackageName appParams = gson.fromJson(jsonElement, AppPackageName.class);
                    pkgName = appParams.getPackageName();
                }
                AppOperateResponse<String> appOperateResponse = new AppOperateResponse<>(errorCode,errorMsg,pkgName);
                if (null != appCallbacks && !appCallbacks.isEmpty()) {
                    for (int i = 0; i < appCallbacks.size(); i++) {
                        appCallbacks.get(i).onRestartApp(appOperateResponse);
                    }
                }
            }
                break;
            case "CA_uninstallApp":{
                String pkgName = null;
                if(jsonElement != null && !jsonElement.isJsonNull()){
                    AppPackageName appParams = gson.fromJson(jsonElement, AppPackageName.class);
                    pkgName = appParams.getPackageName();
                }
                AppOperateResponse<String> appOperateResponse = new AppOperateResponse<>(errorCode,errorMsg,pkgName);
                if (null != appCallbacks && !appCallbacks.isEmpty()) {
                    for (int i = 0; i < appCallbacks.size(); i++) {
                        appCallbacks.get(i).onUninstallApp(appOperateResponse);
                    }
                }
            }
                break;
            case "CA_loadApp":{
                String pkgName = null;
                if(jsonElement != null && !jsonElement.isJsonNull()){
                    AppPackageName appParams = gson.fromJson(jsonElement, AppPackageName.class);
                    pkgName = appParams.getPackageName();
                }
                AppOperateResponse<String> appOperateResponse = new AppOperateResponse<>(errorCode,errorMsg,pkgName);
                if (null != appCallbacks && !appCallbacks.isEmpty()) {
                    for (int i = 0; i < appCallbacks.size(); i++) {
                        appCallbacks.get(i).onLoadApp(appOperateResponse);
                    }
                }
            }
                break;
            case "CA_getInstalledApps":{
                GetAppsRsp getAppsRsp = null;
                if(jsonElement != null && !jsonElement.isJsonNull()){
                    getAppsRsp = gson.fromJson(jsonElement, new TypeToken<GetAppsRsp>(){}.getType());
                }
                AppOperateResponse<GetAppsRsp> appOperateResponse = new AppOperateResponse<>(errorCode,errorMsg,getAppsRsp);
                if (null != appCallbacks && !appCallbacks.isEmpty()) {
                    for (int i = 0; i < appCallbacks.size(); i++) {
                        appCallbacks.get(i).onGetInstalledApps(appOperateResponse);
                    }
                }
            }
                break;
            // Disk-usage, install-state and lifecycle replies pass the whole deserialized object
            // rather than a package name.
            case "CA_getDiskUsage":{
                DiskUsageInfo diskUsageInfo = null;
                if(jsonElement != null && !jsonElement.isJsonNull()){
                    diskUsageInfo = gson.fromJson(jsonElement, DiskUsageInfo.class);
                }
                AppOperateResponse<DiskUsageInfo> appOperateResponse = new AppOperateResponse<>(errorCode,errorMsg,diskUsageInfo);
                if (null != appCallbacks && !appCallbacks.isEmpty()) {
                    for (int i = 0; i < appCallbacks.size(); i++) {
                        appCallbacks.get(i).onGetDiskUsage(appOperateResponse);
                    }
                }
            }
                break;
            case "CA_APKInstallState":{
                AppInfo appInfo = null;
                if(jsonElement != null && !jsonElement.isJsonNull()){
                    appInfo = gson.fromJson(jsonElement, AppInfo.class);
                }
                AppOperateResponse<AppInfo> appOperateResponse = new AppOperateResponse<>(errorCode,errorMsg, appInfo);
                if (null != appCallbacks && !appCallbacks.isEmpty()) {
                    for (int i = 0; i < appCallbacks.size(); i++) {
                        appCallbacks.get(i).onAPKInstallState(appOperateResponse);
                    }
                }
            }
                break;
            case "CA_appLifeCycle":{
                AppLifeCycle appLifeCycle  = null;
                if(jsonElement != null && !jsonElement.isJsonNull()){
                    appLifeCycle = gson.fromJson(jsonElement, AppLifeCycle.class);
                }
                AppOperateResponse<AppLifeCycle> appOperateResponse = new AppOperateResponse<>(errorCode,errorMsg,appLifeCycle);
                if (null != appCallbacks && !appCallbacks.isEmpty()) {
                    for (int i = 0; i < appCallbacks.size(); i++) {
                        appCallbacks.get(i).onAppLifeCycle(appOperateResponse);
                    }
                }
            }
                break;
            // parseExtMessage calls this method only for names in funcNames and catches anything
            // thrown, so an unknown name is printed there instead of ending the caller.
            default:
                throw new IllegalArgumentException("Unknown funcName: " + funcName);
        }
    }

    /**
     * Turns each message posted to the main-looper handler, and each message a bound fragment
     * forwards through setCallback, into one listener call. It always runs on the main thread, so
     * listeners may touch the UI. Returning false lets the Handler's own handleMessage run
     * afterwards.
     */
    private static final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            getCallbacks();
            switch (message.what) {
                // A null payload is ignored. Otherwise its text is parsed by parseProfileString
                // and delivered through dispatchProfile to onProfileReceived.
                case 1206:
                    if (message.obj == null) {
                        break;
                    }
                    dispatchProfile(message.obj.toString());
                    break;
                // The payload must be non-null because toString is called on it. Its
                // player.profile.video field updates the resolution that later profiles carry.
                case 1208:
                    updateResolution(message.obj.toString());
                    break;
                // An arg1 of 1 maps to orientation 1; any other value maps to 0.
                case 1210:
                    notifyOrientationChange(message.arg1 == 1 ? 1 : 0);
                    break;
                // AppUtils.parseLevel turns the payload text into a level, which is reported with
                // auto-profile false.
                case 1213:
                    Log.info("TelriBexClientInternal","profile  == "+message.obj);
                    int level = AppUtils.parseLevel(message.obj.toString());
                    doCallbackProfileChanged(level, false);
                    break;
                // The payload is a JSON string. A missing lastKeycode becomes 0 through optInt,
                // and malformed JSON is printed and dropped.
                case 1217:
                    try {
                        JSONObject extData = new JSONObject((String) message.obj);
                        int lastKeycode = extData.optInt("lastKeycode");
                        TelriBexClientInternal.notifyExitConfirm(lastKeycode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 300050:
                    doCallbackSlotsInfo((String) message.obj);
                    break;
                case 30000:
                    doCallbackSuccess();
                    break;
                case 30001:
                    doCallbackTerminated();
                    break;
                // arg1 carries the failure code and obj the message, exactly as postFailure packs
                // them.
                case 30002:
                    doCallbackFailure(message.arg1, (String) message.obj);
                    break;
                // No Activity is available on this path, so listeners receive null for it.
                case 30003:
                    parseExtMessage(null, (String) message.obj);
                    break;
                case 30004:
                    checkCallbackList(null, (long) message.obj);
                    break;
                case 30005:
                    doCallbackRoomInfoUpdate((String) message.obj);
                    break;
                case 30006:
                    doCallbackPermissionRequest((String) message.obj);
                    break;
                case 30007:
                    doCallbackPermissionResult((String) message.obj);
                    break;
                case 30008:
                    doCallbackHttpResponse((String) message.obj);
                    break;
                case 30009:
                    doCallbackScreenshotUpdate((String) message.obj);
                    break;
                case 30010:
                    doCallbackActionMessage((String) message.obj);
                    break;
                // arg2 of 1 means auto-profile is enabled, which matches how postProfileChanged
                // packs it.
                case 30011:
                    doCallbackProfileChanged(message.arg1, message.arg2 == 1);
                    break;
                case 30012:
                    doCallbackScreenshotAuthFailed((String) message.obj);
                    break;
                // obj must be non-null because toString is called on it.
                case 30013:
                    doCallbackPerfLog(message.arg1, message.obj.toString());
                    break;
                case 30014:
                    String data = (String) message.obj;
                    break;
                case 30015:
                    doCallbackPermissionDenied((String[]) message.obj);
                    break;
                case 30016:
                    doCallbackSensorInject((String) message.obj);
                    break;
                case 30017:
                    doCallbackStreamStarted();
                    break;
            }
            return false;
        }
    };

    /**
     * Per-keycode switches for outgoing key input, keyed by the boxed keycode. A keycode with no
     * entry has no explicit setting.
     */
    private static final ArrayMap<Integer, Boolean> enabledKeyEvents = new ArrayMap<>();

    /**
     * Single holder for the current fragment and its startup visibility state, shared by the
     * start, bind and stream-switch paths.
     */
    private static final FragmentContent fragmentContent = new FragmentContent();

    /**
     * Bound to the main looper, so any thread may call the post* methods while the listener call
     * still runs on the main thread; posts made from one thread are delivered in order.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Returns a snapshot copy, so a caller can iterate it while listeners are added or removed
     * without the copy changing.
     */
    public static ArrayList<TelriBexClient.Callback> getCallbacks() {
        ArrayList<TelriBexClient.Callback> list = new ArrayList<>();
        list.addAll(callbacks);
        return list;
    }

    public static void postCallbackSuccess() {
        handler.obtainMessage(30000).sendToTarget();
    }

    /**
     * The error is recorded first so RetryHelper can decide on it. If the last code is retryable
     * and retry() starts a retry, nothing is reported. Otherwise the failure is posted, and the
     * service is marked failed at once on the calling thread, before the listener call runs on the
     * main thread.
     */
    public static void postFailure(int code, String msg) {
        RetryHelper.getInstance().markErrorCode(code, msg);
        if (RetryHelper.getInstance().canRetry(RetryHelper.getInstance().getLastRetryCode()) && RetryHelper.getInstance().retry()) {
            return;
        }
        handler.obtainMessage(30002, code, -1, msg).sendToTarget();
        PlayerService.InstanceHolder.INSTANCE.markFailed(true);
    }

    public static void postExtMessage(String extMsg) {
        handler.obtainMessage(30003, extMsg).sendToTarget();
    }

    public static void postPermissionDenied(String[] requestPermissions) {
        Log.info("TelriBexClientInternal","callbackonPermissionDeniedToUi == "+requestPermissions);
        handler.obtainMessage(30015, requestPermissions).sendToTarget();
    }

    /**
     * The message handler is paused before the terminated event is posted, so it is already
     * stopped when onTerminated runs.
     */
    public static void postTerminated() {
        TelriBexMessageHandler.InstanceHolder.INSTANCE.pause();
        handler.obtainMessage(30001).sendToTarget();
    }

    /**
     * Parses on the calling thread and passes the given Activity to listeners. postExtMessage
     * instead defers the work to the main thread and passes a null Activity.
     */
    public static void handleExtMessage(Activity activity, String extMsg){
        parseExtMessage(activity, extMsg);
    }

    /**
     * Routes a cloud extension message by its top-level "action". Any parse error or missing field
     * is printed and swallowed, so a bad message never reaches the caller as an exception, and
     * unknown actions are ignored.
     */
    private static void parseExtMessage(Activity activity, String extMsg) {

        if (callbacks == null && callbacks.size() == 0) {
            return;
        }
        try {
            JSONObject jObj = new JSONObject(extMsg);

            String action = jObj.optString("action");

            android.util.Log.i("doParseExtMessage_callback",action  + ":" + extMsg);

            switch (action) {
                // Here "message" is itself a JSON string. Its own action picks the local app to
                // open, and its data, if present, becomes the intent URI; for example
                // {"action":"dialer","data":"tel:123"} opens the dialer with that number.
                case "appMessage":
                    String appMessage = jObj.optString("message");
                    JSONObject extendData = new JSONObject(appMessage);
                    String appName = extendData.optString("action");
                    String appData = extendData.optString("data");

                    Intent intent = new Intent();
                    switch (appName) {
                        case "dialer":
                            intent.setAction(Intent.ACTION_DIAL);
                            break;
                        case "messaging":
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
                            break;
                        // Any other app name is logged and the message is dropped without starting
                        // an activity.
                        default:
                            Log.warn("TelriBexClientInternal", "Unsupported appMessage action: " + appName);
                            return;
                    }

                    if (!TextUtils.isEmpty(appData)) {
                        intent.setData(Uri.parse(appData));
                    }
                    // NEW_TASK is needed because the intent is started from the application
                    // context rather than from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppContextHolder.getContext().startActivity(intent);
                    return;
                // The text under "message" is parsed here only to read its funcName;
                // handleAppResult then receives the same text and parses it again.
                case "cloudapp2sdk":
                    android.util.Log.i("doParseExtMessage_cloudapp2sdk1",extMsg);
                    Gson gson = new Gson();
                    JsonObject jsonObject =  gson.fromJson(extMsg, JsonObject.class);
                    String message = jsonObject.get("message").getAsString();
                    JsonObject msgJson = gson.fromJson(message,JsonObject.class);

                    android.util.Log.i("doParseExtMessage_jsonObject",msgJson.toString());
                    String funcName = msgJson.get("funcName").getAsString();

                    if (Arrays.asList(funcNames).contains(funcName)) {
                        handleAppResult(message);
                    }else if("cps_return_smart_launcher".equals(funcName)){
                        JsonObject paramsJson = msgJson.get("paramsJson").getAsJsonObject();
                        String code = paramsJson.get("code").getAsString();
                        String msg = paramsJson.get("message").getAsString();
                        AppOperateResponse<Void> appOperateResponse = new AppOperateResponse<>(code,msg,null);
                        if (null != callbacks && !callbacks.isEmpty()) {
                            for (int i = 0; i < callbacks.size(); i++) {
                                callbacks.get(i).onReturnLauncher(appOperateResponse);
                            }
                        }
                    } else{
                        for (int i = 0; i < callbacks.size(); i++) {
                            callbacks.get(i).onExtMessageReceived(activity, extMsg);
                        }
                    }
                    return;
                // Only the "data" object is forwarded, serialized back to a string. A missing data
                // object throws, and the catch below handles it.
                case "phone580ExtendMessage":
                    JSONObject phone580ExtendMsg = jObj.optJSONObject("data");
                    for (int i = 0; i < callbacks.size(); i++) {
                        callbacks.get(i).onExtMessageReceived(activity, phone580ExtendMsg.toString());
                    }
                    return;
                // Extra data goes to the player service instead of to listeners.
                case "extraMessage":
                    PlayerService.InstanceHolder.INSTANCE.handleExtraData(jObj);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the post* paths, the statistics notifications run synchronously on the calling
     * thread.
     */
    public static void notifyCloudStat(KPCloudStat log){
        if (callbacks == null && callbacks.size() == 0) {
            return;
        }
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onCloudStatistics(log);
        }
    }

    public static void notifyClientStat(KPClientStat log){

        if (callbacks == null && callbacks.size() == 0) {
            return;
        }
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onClientStatistics(log);
        }
    }

    /**
     * Despite its name, this message routes to doCallbackRoomInfoUpdate; postSlotsInfo is the path
     * that reaches onSlotsInfo.
     */
    public static void postCurrentSlotsInfo(String jsonStr) {
        handler.obtainMessage(30005, jsonStr).sendToTarget();
    }

    public static void postPermissionRequest(String jsonStr) {
        Log.info("TelriBexClientInternal","callbackPermissionRequestToUi == "+jsonStr);
        handler.obtainMessage(30006, jsonStr).sendToTarget();
    }

    public static void postPermissionResult(String jsonStr) {
        Log.info("TelriBexClientInternal","callbackPermissionResultToUi == "+jsonStr);
        handler.obtainMessage(30007, jsonStr).sendToTarget();
    }

    public static void postScreenshotUpdate(String text) {
        handler.obtainMessage(30009, text).sendToTarget();
    }

    public static void postScreenshotAuthFailed(String text) {
        handler.obtainMessage(30012, text).sendToTarget();
    }

    public static void postActionMessage(String json) {
        handler.obtainMessage(30010, json).sendToTarget();
    }

    /**
     * enableAutoResolution travels in arg2, and the handler treats only 1 as true.
     */
    public static void postProfileChanged(int profile, int enableAutoResolution) {
        handler.obtainMessage(30011, profile, enableAutoResolution).sendToTarget();
    }

    /**
     * arg2 is fixed at -1, and the handler does not read it.
     */
    public static void postPerfLog(int arg1, String statistics) {
        handler.obtainMessage(30013, arg1, -1, statistics).sendToTarget();
    }

    /**
     * switchToData runs at once on the calling thread, so the stream type is switched before
     * listeners hear onStreamStarted on the main thread.
     */
    public static void postStreamStarted() {
        fragmentContent.switchToData();
        handler.obtainMessage(30017).sendToTarget();
    }

    static void doCallbackPermissionDenied(String[] requestPermissions) {
        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onPermissionDenied(requestPermissions);
            }
        }
    }

    static void doCallbackFailure(int code, String msg) {

        // The class lock serializes concurrent failures, so the check and the set of
        // callbackInvoked cannot interleave.
        synchronized (TelriBexClientInternal.class) {
            if (!callbackFailed.get()) {
                callbackFailed.set(true);
            }
            if (callbacks == null && callbacks.size() == 0 || callbackInvoked.get()) {
                Log.info("TelriBexClientInternal",String.format("mCallbackListes is %s , mCallbackInvoked is %s ", callbacks, callbackInvoked.get()));
                return;
            }
            Log.info("TelriBexClientInternal", String.format("===doCallbackFailure code is %s , message is %s== retrying is %s", code, msg, RetryHelper.getInstance().isRetrying()));

            // The code picks the listener method: user exit and kicked each have their own
            // callback, and every other code goes to onFailure with the code and message.
            if (TelriBexConst.CLOUD_PHONE_RET_USER_EXIT == code) {
                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).onUserExit();
                }
            } else if (TelriBexConst.CLOUD_PHONE_RET_KICKED == code) {
                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).onKicked(msg);
                }
            } else {
                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).onFailure(code, msg);
                }
            }
            // Resetting the retry state and closing the gate after notifying keeps later failures
            // silent until a success or a new configuration reopens the gate.
            RetryHelper.getInstance().reset();
            callbackInvoked.set(true);
        }
    }

    static void doCallbackSuccess() {
        // Clearing both flags and the retry state starts a fresh session, so the next failure will
        // be reported again.
        callbackFailed.set(false);
        callbackInvoked.set(false);
        RetryHelper.getInstance().reset();
        Log.info("TelriBexClientInternal", "doCallbackSuccess...-=====>2");
        if (callbacks != null || callbacks.size() != 0) {
            Log.info("TelriBexClientInternal", "doCallbackSuccess...--->2");
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onSuccess();
                Log.info("TelriBexClientInternal", "doCallbackSuccess...---mCallback =" + callbacks.get(i));
            }
            // After listeners hear onSuccess, a rotationSwitch message with isOpen true is sent to
            // the cloud on each success.
            String extMsg = "{\"funcName\":\"rotationSwitch\",\"resultJson\":{\"isOpen\":true}}";
            TelriBexClient.sendExtMessageToCloud(extMsg);
        }
    }

    static void doCallbackStreamStarted() {

        Log.info("TelriBexClientInternal", "doCallbackStreamStarted...-=====>2");
        if (callbacks != null || callbacks.size() != 0) {
            Log.info("TelriBexClientInternal", "doCallbackStreamStarted...--->2");
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onStreamStarted();
                Log.info("TelriBexClientInternal", "doCallbackStreamStarted...---mCallback =" + callbacks.get(i));
            }
        }
    }

    public static void addCallback(TelriBexClient.Callback callback) {
        // Null and an already-registered (equal) listener are ignored, so no listener is notified
        // twice for one event.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        Log.info("TelriBexClientInternal", "setCallback...--mCallback =" + callbacks);
    }

    public static void addAppCallback(TelriBexClient.Callback.AppCallback appCallback) {
        // Same rule as addCallback, applied to the app-operation list.
        if (appCallback != null && !appCallbacks.contains(appCallback)) {
            appCallbacks.add(appCallback);
        }
        Log.info("TelriBexClientInternal", "setCallback...--mCallback =" + callbacks);
    }

    public static void removeCallback(TelriBexClient.Callback callback) {
        Log.info("TelriBexClientInternal", "setUnCallback...--mCallback =" + callback);
        // Removes the first equal entry; a listener that is not registered leaves the list
        // unchanged.
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    public static void removeAppCallback(TelriBexClient.Callback.AppCallback appCallback) {
        Log.info("TelriBexClientInternal", "setUnAppCallback...--mCallback =" + appCallback);
        if (appCallbacks.contains(appCallback)) {
            appCallbacks.remove(appCallback);
        }
    }

    /**
     * Each callback gets the same JSON object. When the feature is 2, "rtt" is overwritten with
     * the player's measured value before every call. A null or empty profile string makes profile
     * null, and nothing is dispatched.
     */
    public static void dispatchProfile(String profileJson) {

        JSONObject profile = parseProfileString(profileJson);
        if (profile == null || callbacks == null && callbacks.size() == 0) {
            return;
        }
        for (int i = 0; i < callbacks.size(); i++) {
            // If reading the RTT throws, the error is printed and this listener still gets the
            // profile with the rtt value that parseProfileString produced.
            try {
                if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER){
                    profile.put("rtt",IPlayer.player().getRtt()+"ms");
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            callbacks.get(i).onProfileReceived(profile.toString());
        }
    }

    /**
     * Turns a comma-separated "key:value" profile line into a JSON object of strings. For example,
     * "fps:59.94, wifi: 30ms, raw:x" yields {"fps":"59","rtt":"60ms"}, plus "resolution" when one
     * is known. Entries without a colon are skipped, and an entry such as "a:" is dropped because
     * its missing value throws inside the empty catch.
     */
    public static JSONObject parseProfileString(String profileJsonString) {

        if (TextUtils.isEmpty(profileJsonString)) {
            return null;
        }
        // wifi and 4g are replaced anywhere in the string, in keys and values alike, so both
        // network labels end up under the single key rtt.
        String[] params = profileJsonString.replace("wifi", "rtt").replace("4g", "rtt").split(",");
        JSONObject result = new JSONObject();
        for (String entry : params){
            if (-1 == entry.indexOf(":")){
                continue;
            }
            // Only the text between the first and second colon is kept as the value, so "t:1:2"
            // stores "1".
            String keyVal[] = entry.split(":");
            String key = "";
            String val = "";
            try {
                key = keyVal[0].replace(" ", "");
                val = keyVal[1].replace(" ", "") ;

                if ("raw".equals(key)){
                    continue;
                }

                // fps is truncated, not rounded: 59.94 becomes 59.
                if ("fps".equals(key) && -1 != val.indexOf(".")){
                    val = val.substring(0, val.indexOf("."));
                }

                // the numeric part of the rtt value is doubled
                if ("rtt".equals(key)){
                    try {
                        // Removing every non-digit gives the number, and each occurrence of that
                        // digit string in the value is then replaced by its double: "30ms" gives
                        // "30", then "60ms". A value with no digits makes parseInt throw, and the
                        // value is stored unchanged.
                        String numStr = val.replaceAll("\\D", "");
                        val = val.replace(numStr, String.valueOf(Integer.parseInt(numStr) * 2));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                result.putOpt(key, val);
            }catch (Exception e){
            }
        }

        // The resolution comes from the last updateResolution call, not from this string, so it
        // reflects the most recent video profile.
        if (!TextUtils.isEmpty(resolution)) {
            try {
                result.putOpt("resolution", resolution);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void postSlotsInfo(String slotsInfo) {
        handler.obtainMessage(300050, slotsInfo).sendToTarget();
    }

    static void doCallbackSlotsInfo(String slotsInfo) {
        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onSlotsInfo(slotsInfo);
            }
        }
    }

    static void doCallbackRoomInfoUpdate(String roomInfo) {
        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onRoomInfoUpdate(roomInfo);
            }
        }
    }

    static void doCallbackPermissionRequest(String requestInfo) {

        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onPermissionRequest(requestInfo);
            }
        }
    }

    static void doCallbackPermissionResult(String resultInfo) {

        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onPermissionResult(resultInfo);
            }
        }
    }

    static void doCallbackHttpResponse(String response) {

        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onHttpResponse(response);
            }
        }
    }

    /**
     * The text must hold at least two comma-separated fields: "id,url" gives
     * onScreenshotUpdate("id","url"). Fields after the second are ignored, and empty or one-field
     * text notifies nobody.
     */
    static void doCallbackScreenshotUpdate(String text) {
        if (callbacks != null || callbacks.size() != 0) {
            if (!TextUtils.isEmpty(text)) {
                String[] arr = text.split(",");
                if (arr.length >= 2) {
                    for (int i = 0; i < callbacks.size(); i++) {
                        callbacks.get(i).onScreenshotUpdate(arr[0], arr[1]);
                    }
                }
            }
        }
    }

    static void doCallbackScreenshotAuthFailed(String text) {
        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onScreenshotAuthFailed(text);
            }
        }
    }

    static void doCallbackActionMessage(String json) {
        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onActionMessage(json);
            }
        }
    }

    static void doCallbackProfileChanged(int profile, boolean enableAutoProfile) {
        if (callbacks != null || callbacks.size() != 0) {
            // The size is read once before the loop, and null entries are logged and skipped
            // instead of stopping the loop.
            int size = callbacks.size();
            for (int i = 0; i < size; i++) {
                TelriBexClient.Callback callback = callbacks.get(i);
                if (callback == null) {
                    Log.info("TelriBexClientInternal","callback is  null , index is %s", i);
                } else {
                    callback.onProfileChanged(profile, enableAutoProfile);
                }
            }
        }
    }

    static void doCallbackPerfLog(int arg1, String statistics) {
        if (callbacks != null || callbacks.size() != 0) {
            // Same null handling as doCallbackProfileChanged.
            int size = callbacks.size();
            for (int i = 0; i < size; i++) {
                TelriBexClient.Callback callback = callbacks.get(i);
                if (callback == null) {
                    Log.info("TelriBexClientInternal","callback is  null , index is %s", i);
                } else {
                    callback.onPerfLog(arg1, statistics);
                }
            }
        }
    }

    static void doCallbackSensorInject(String data) {
        if (callbacks != null || callbacks.size() != 0) {
            // Same null handling as doCallbackProfileChanged.
            int size = callbacks.size();
            for (int i = 0; i < size; i++) {
                TelriBexClient.Callback callback = callbacks.get(i);
                if (callback == null) {
                    Log.info("TelriBexClientInternal","callback is  null , index is %s", i);
                } else {
                    callback.onSensorInjectEvent(data);
                }
            }
        }
    }

    /**
     * Expects {"player":{"profile":{"video":"..."}}}, where the second and third comma fields of
     * the video string are width and height, so "a,1280,720" sets "1280x720". Missing objects or
     * fields throw and are printed, which leaves the previous resolution in place; null or empty
     * input does nothing.
     */
    public static void updateResolution(String str) {

        try {
            if (str != null && !str.isEmpty()) {
                JSONObject jsonObject = new JSONObject(str);
                JSONObject playerJson = jsonObject.optJSONObject("player");
                JSONObject profile = playerJson.optJSONObject("profile");
                String videoStr = profile.optString("video");
                String[] videoSplit = videoStr.split(",");

                TelriBexClientInternal.resolution = String.format("%sx%s", videoSplit[1], videoSplit[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds launch parameters from a connect response. The address fields come from the "sdk"
     * object or, failing that, from "data". Its "external" block is used unless its address is
     * empty or its port is not positive, in which case "internal" replaces all four values. A
     * missing container or internal block throws before anything is stored, so the caller gets an
     * empty Bundle.
     */
    public static Bundle buildConnectBundle(String userId, String instanceId, JSONObject connectData) {

        Bundle params = new Bundle();
        String address = "";
        String address_ipv6 = "";
        int aport = 0;
        int atype = 0;
        try {
            JSONObject sdkObj = connectData.optJSONObject("sdk");
            if (sdkObj == null) {
                sdkObj = connectData.optJSONObject("data");
            }
            JSONObject externalObj = sdkObj.optJSONObject("external");
            if (externalObj != null) {
                address = externalObj.optString("address");
                address_ipv6 = externalObj.optString("address_ipv6");
                aport = externalObj.optInt("aport");
                atype = externalObj.optInt("atype");
            }
            if (TextUtils.isEmpty(address) || aport <= 0) {
                JSONObject internalObj = sdkObj.getJSONObject("internal");
                if (internalObj != null) {
                    address = internalObj.optString("address");
                    address_ipv6 = internalObj.optString("address_ipv6");
                    aport = internalObj.optInt("aport");
                    atype = internalObj.optInt("atype");
                }
            }
            params.putString("address", address);
            params.putString("address_ipv6", address_ipv6);
            params.putInt("aport", aport);
            params.putInt("atype", atype);
            // Null or empty ids are left out of the bundle rather than stored as empty strings.
            if (!TextUtils.isEmpty(userId)) {
                params.putString("userId", userId);
            }
            if (!TextUtils.isEmpty(instanceId)) {
                params.putString("instanceId", instanceId);
            }

            // Without a "token" field, a random integer written as text is used; pkgs defaults to
            // "android".
            String serviceTokenStr = connectData.optString("token", "" + new SecureRandom().nextInt());
            params.putString("token", serviceTokenStr);
            params.putString("pkgs", connectData.optString("pkgs", "android"));
            String deviceBuild = connectData.optString("buildDevice");
            params.putString("buildDevice", deviceBuild);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * applyInnerConfig runs first, and defaultProfileGroup is then set to 3 over the value it
     * wrote. The fragment state is prepared before launch, so showStreamAtStartUp is already in
     * the bundle when the player starts.
     */
    public static void startPlayer(PlayerFragment fragment, Bundle bundle) {
        applyInnerConfig(bundle, "telribex-phone");
        IPlayer.player().setConfig("defaultProfileGroup", TelriBexConst.PROFILE_HIGH);
        // customize is true only when the fragment already has a player; applyCustomize may still
        // force it to true further down.
        boolean needCustomize = (fragment != null && fragment.getPlayer() != null) ? true : false;
        bundle.putString("method", "start");
        bundle.putBoolean("customize", needCustomize);

        // A vencType of 1 adds useHEVC; any other value, including a missing one, leaves it unset.
        int vencType = bundle.getInt("vencType", 0);
        if (1 == vencType){
            bundle.putBoolean("useHEVC", true);
        }

        PlayerService player = PlayerService.InstanceHolder.INSTANCE;
        player.registerRoutes();
        player.setClipBoardEnabled(bundle.getBoolean("enableClipBoard", false));

        // Without a fragment, the player's UI messages go back to its own main-looper handler
        // instead of a fragment's.
        if (fragment == null) {
            player.useMainUiHandler();
        }
        bundle.putString("from","telribex");
        TelriBexMessageHandler.InstanceHolder.INSTANCE.pause();
        // The fragment is stored before applyCustomize reads it. applyStartBundle must run before
        // applyCustomize and hideStreamIfNeeded because it sets the hide flag that both of them
        // read.
        fragmentContent.setFragment(fragment);
        fragmentContent.applyStartBundle(bundle);
        fragmentContent.applyCustomize(bundle);
        fragmentContent.hideStreamIfNeeded();

        // A launch that returns false is reported directly to each listener's onFailure with the
        // internal-error code and a fixed message. This bypasses both the handler and the
        // callbackInvoked gate.
        if (!player.launch(bundle)) {
            if (callbacks != null && callbacks.size() > 0) {
                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).onFailure(TelriBexConst.CLOUD_PHONE_RET_INTERNAL_ERROR, "启动失败");
                }
            }
        }
    }

    /**
     * Sends the fragment's messages through the same decoder as the handler, attaches the fragment
     * to the shared player service, and makes it the fragment that stream switches show or hide. A
     * null fragment is ignored, and any earlier binding stays in place.
     */
    public static void bindFragment(PlayerFragment fragment) {
        if (fragment != null) {
            fragment.setCallback(messageCallback);
            fragment.bindPlayer(PlayerService.InstanceHolder.INSTANCE);
            fragmentContent.setFragment(fragment);
        }
    }

    /**
     * Configures at once, then joins only after permissions are granted. Unlike startPlayer, the
     * join path marks itself as client "slave", leaves the fragment state alone, does not pause
     * the message handler, and ignores launch's result.
     */
    public static void joinPlayer(PlayerFragment playerFragment, Bundle bundle) {
        applyInnerConfig(bundle, "telribex-phone");
        SystemHelper.requestPermissions(new PermissionCallback() {
            @Override
            public void onGranted(String[] permission) {

                // A snapshot is iterated, so listeners may change the list from inside the
                // callback.
                ArrayList<TelriBexClient.Callback> callbacks = getCallbacks();
                if(callbacks.size() > 0){
                    for (int i = 0; i < callbacks.size(); i++){
                        callbacks.get(i).onPermissionGranted(permission);
                    }
                }else{
                    Log.info("TelriBexClientInternal","callback is null");
                }

                boolean needCustomize = (playerFragment != null && playerFragment.getPlayer() != null) ? true : false;
                bundle.putString("method", "join");
                bundle.putString("clientId", "slave");
                bundle.putBoolean("customize", needCustomize);
                PlayerService player = PlayerService.InstanceHolder.INSTANCE;
                player.registerRoutes();
                if (playerFragment == null) {
                    player.useMainUiHandler();
                }
                bundle.putString("from","telribex");
                player.launch(bundle);
            }

            @Override
            public void onDenied(String[] permission) {
                ArrayList<TelriBexClient.Callback> callbacks = getCallbacks();
                if(callbacks.size() > 0){
                    for (int i = 0; i < callbacks.size(); i++){
                        callbacks.get(i).onPermissionDenied(permission);
                    }
                }else{
                    Log.info("TelriBexClientInternal","callback is null");
                }
                // On denial, listeners are told, a toast is shown, and no launch happens.
                Toast.makeText(AppContextHolder.getContext(), R.string.reject_permission, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks a requested quality level against the detected decoder capability, lowers it where
     * needed, and applies it. A level outside PROFILE_AUTO..PROFILE_HIGH returns false with
     * nothing changed. Listener notifications are posted, so they arrive on the main thread after
     * this method returns.
     */
    public static boolean setProfile(int profile) {

        Log.info("TelriBexClientInternal"," setProfile = " + profile);
        if (profile < TelriBexConst.PROFILE_AUTO || profile > TelriBexConst.PROFILE_HIGH) {
            return false;
        }
        int decoderPerform = ProfileConfig.getDetectDecoderFlag();
        int profileType = ProfileConfig.getProfileType();
        Log.info("TelriBexClientInternal","setProfile getFeature() = " + IPlayer.getFeature() + ", phoneId = " +
                ProfileConfig.getInstanceId() + ", profileType = " + profileType +
                ", level = " + profile + ", detectDecoderFlag = " + decoderPerform);
        // autoSwitch remembers an original AUTO request, because the clamping below may replace
        // profile.
        boolean autoSwitch = (profile == TelriBexConst.PROFILE_AUTO);
        StreamQualityMonitor.resetMaxProfileLevel();

        // limit the requested profile to what the decoder can handle
        if (profileType == 1) {
            if (decoderPerform == 2) {
                // Example: HIGH becomes NORMAL and listeners get (NORMAL, 1). AUTO silently
                // becomes NORMAL unless getFeature is HMTP_PLAYER; in that case AUTO stays and the
                // quality monitor is capped at level 2.
                if (profile >= TelriBexConst.PROFILE_HIGH) {
                    Log.info("TelriBexClientInternal","start  force PROFILE_NORMAL ");
                    profile = TelriBexConst.PROFILE_NORMAL;
                    postProfileChanged(profile, 1);
                } else if (profile == TelriBexConst.PROFILE_AUTO) {
                    if (IPlayer.getFeature() != IPlayer.HMTP_PLAYER) {
                        Log.info("TelriBexClientInternal","start  force PROFILE_AUTO -> PROFILE_NORMAL! ");
                        profile = TelriBexConst.PROFILE_NORMAL;
                    } else {
                        StreamQualityMonitor.setMaxProfileLevel(2);
                    }
                }
            } else if (decoderPerform == 3 || decoderPerform >= 4) {
                // Every level ends as SPEED, but only HIGH, NORMAL and AUTO requests produce a
                // (SPEED, 1) notification.
                if (profile != TelriBexConst.PROFILE_HIGH && profile != TelriBexConst.PROFILE_NORMAL && profile != TelriBexConst.PROFILE_AUTO) {
                    profile = TelriBexConst.PROFILE_SPEED;
                } else {
                    Log.info("TelriBexClientInternal","start  force PROFILE_SPEED ");
                    profile = TelriBexConst.PROFILE_SPEED;
                    postProfileChanged(profile, 1);
                }
            }
        } else {
            if (decoderPerform == 2 || decoderPerform == 3) {
                if (profile >= TelriBexConst.PROFILE_HIGH) {
                    Log.info("TelriBexClientInternal","start  force PROFILE_NORMAL ");
                    profile = TelriBexConst.PROFILE_NORMAL;
                    postProfileChanged(profile, 1);
                } else if (profile == TelriBexConst.PROFILE_AUTO) {
                    if (IPlayer.getFeature() != IPlayer.HMTP_PLAYER) {
                        Log.info("TelriBexClientInternal","start  force PROFILE_AUTO -> PROFILE_NORMAL! ");
                        profile = TelriBexConst.PROFILE_NORMAL;
                    } else {
                        StreamQualityMonitor.setMaxProfileLevel(2);
                    }
                }
            } else if (decoderPerform == 4 || decoderPerform >= 5) {
                if (profile != TelriBexConst.PROFILE_HIGH && profile != TelriBexConst.PROFILE_NORMAL && profile != TelriBexConst.PROFILE_AUTO) {
                    profile = TelriBexConst.PROFILE_SPEED;
                } else {
                    Log.info("TelriBexClientInternal","start  force PROFILE_SPEED ");
                    profile = TelriBexConst.PROFILE_SPEED;
                    postProfileChanged(profile, 1);
                }
            }
        }
        // An AUTO request always ends with an (AUTO, 0) notification, even after clamping. For
        // example, AUTO with decoder flag 3 on type 1 posts (SPEED, 1) and then (AUTO, 0), yet
        // SPEED is the level applied.
        if (profile == TelriBexConst.PROFILE_AUTO || autoSwitch){
            postProfileChanged(TelriBexConst.PROFILE_AUTO, 0);
        }

        return IPlayer.player().setProfileGroup(profile);
    }

    public static void setMute(boolean mute) {
        Log.info("TelriBexClientInternal","mute " + mute);
        // The service is muted first, then the played tracks are switched: 2 when muting, 3 when
        // unmuting.
        PlayerService.InstanceHolder.INSTANCE.mute(mute);
        if (mute){
            IPlayer.player().setPlayTracks(2);
        } else{
            IPlayer.player().setPlayTracks(3);
        }
    }

    /**
     * Keycodes with no entry in enabledKeyEvents are sent. Only an explicit false blocks them.
     */
    public static void sendKeyPress(int keycode) {

        Boolean enabled = enabledKeyEvents.get(keycode);
        if (enabled != null && !enabled) {
            return;
        }
        AcsInputEx.sendKeyPress(keycode);
    }

    /**
     * The enable check uses the key code, and AcsInputEx.sendKeyEvent takes the action first.
     */
    public static void sendKeyEvent(int keyCode, int action) {

        Boolean enabled = enabledKeyEvents.get(keyCode);
        if (enabled != null && !enabled) {
            return;
        }
        AcsInputEx.sendKeyEvent(action, keyCode);
    }

    public static void setKeyEventEnabled(int keyCode, boolean enabled) {
        // Stores an explicit setting. sendKeyPress and sendKeyEvent drop a keycode only after it
        // has been set to false here.
        enabledKeyEvents.put(keyCode, enabled);
    }

    /**
     * Unlike sendKeyPress, a missing entry here counts as disabled.
     */
    public static boolean isKeyEventEnabled(int keyCode) {
        Boolean enabled = enabledKeyEvents.get(keyCode);
        if (enabled == null) {
            return false;
        }
        return enabled.booleanValue();
    }

    /**
     * Room control is requested only when roomCtrlNeeded is true. Its initial value is true.
     */
    public static void acquireRoomControl(){
        if (roomCtrlNeeded.get()) {
            IPlayer.player().roomAcquireCtrl();
        }
    }

    /**
     * The same message is sent twice: once as player extension data tagged "_sdk2cloudapp", and
     * once through the message handler to the device boxId. The second send happens even if the first
     * throws.
     */
    public static void sendCloudAppMessage(String message, String boxId) {

        try {
            JSONObject dataJson = new JSONObject();
            dataJson.put("action", "_sdk2cloudapp");
            dataJson.put("message", message);
            IPlayer.player().postExtendData(dataJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TelriBexMessageHandler.InstanceHolder.INSTANCE.sendExtendMessage(message, boxId);
    }

    static void notifyOrientationChange(int orientation) {
        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                // After listeners are told, AcsInputEx.resetLandscape gets true for any
                // orientation other than 1; the handler only ever passes 0 or 1.
                callbacks.get(i).onOrientationChange(orientation);
            }
            AcsInputEx.resetLandscape(orientation != 1);
        }
    }

    static void notifyExitConfirm(int lastKeycode) {

        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                // lastKeycode is 0 when the handler's JSON had no such field.
                callbacks.get(i).onExitConfirm(lastKeycode);
            }
        }
    }

    /**
     * Prepares the player and the native auth cache for a new session from the launch bundle. It
     * sets the profile level and instance id, limits the profile to what the decoder can handle
     * without notifying listeners, fixes the frame aspect, reopens failure reporting, and stores
     * the feature type and encoded app extras in the native cache. Both startPlayer and joinPlayer
     * call it before launching.
     */
    public static void applyInnerConfig(Bundle bundle, String featureType) {
        boolean isInitialize = true;
        Log.info("ProfileConfig.class", "setConnectFlag: " + isInitialize);
        String aspectStr = "16:9";
        int aspect = AppUtils.getSupportAspect();
        if (3 == aspect) {
            aspectStr = "20:9";
        } else if (2 == aspect) {
            aspectStr = "18:9";
        } else if (4 == aspect) {
            aspectStr = "1:1";
        }
        Log.info("TelriBexClientInternal","setInnerConfig=" + aspectStr);
        AcsConfigEx.setVdecOptimize(0);
        boolean freeAspect = bundle.getBoolean("free_aspect", false);
        // profileLevel defaults to PROFILE_HIGH and is written both to ProfileConfig and as the
        // player's defaultProfileGroup; a missing instanceId gets a fixed default id.
        int configProfile = bundle.getInt("profileLevel", TelriBexConst.PROFILE_HIGH);
        ProfileConfig.setProfileLevel(configProfile);
        IPlayer.player().setConfig("defaultProfileGroup", configProfile);
        ProfileConfig.setInstanceId(bundle.getString("instanceId", "phoneId123"));

        int decoderPerform = ProfileConfig.getDetectDecoderFlag();
        int profileType = ProfileConfig.getProfileType();
        Log.info("TelriBexClientInternal","start  getFeature() = " + IPlayer.getFeature() + ", phoneId = " +
                ProfileConfig.getInstanceId() + ", profileType = " + profileType +
                ", profileLevel = " + ProfileConfig.getProfileLevel() + ", detectDecoderFlag = " + decoderPerform);
        StreamQualityMonitor.resetMaxProfileLevel();

        // The decoder thresholds match setProfile, but the cap test here is >= NORMAL, so NORMAL
        // and HIGH both map to NORMAL. SPEED is kept, and any other level follows the AUTO rule;
        // nothing is posted to listeners from here.
        if (profileType == 1) {
            if (decoderPerform == 2) {
                if (configProfile >= TelriBexConst.PROFILE_NORMAL) {
                    Log.info("TelriBexClientInternal","start, force PROFILE_NORMAL ");
                    IPlayer.player().setProfileGroup(TelriBexConst.PROFILE_NORMAL);
                } else if (configProfile == TelriBexConst.PROFILE_SPEED) {
                    IPlayer.player().setProfileGroup(TelriBexConst.PROFILE_SPEED);
                } else if (IPlayer.getFeature() != IPlayer.HMTP_PLAYER) {
                    Log.info("TelriBexClientInternal","start  force PROFILE_AUTO -> PROFILE_NORMAL! ");
                    IPlayer.player().setProfileGroup(TelriBexConst.PROFILE_NORMAL);
                } else {
                    StreamQualityMonitor.setMaxProfileLevel(2);
                }
            } else if (decoderPerform == 3 || decoderPerform >= 4) {
                Log.info("TelriBexClientInternal","start, force PROFILE_SPEED ");
                IPlayer.player().setProfileGroup(TelriBexConst.PROFILE_SPEED);
            }

        } else {

            if (decoderPerform == 2 || decoderPerform == 3) {
                if (configProfile >= TelriBexConst.PROFILE_NORMAL) {
                    Log.info("TelriBexClientInternal","start, force PROFILE_NORMAL ");
                    IPlayer.player().setProfileGroup(TelriBexConst.PROFILE_NORMAL);
                } else if (configProfile == TelriBexConst.PROFILE_SPEED) {
                    IPlayer.player().setProfileGroup(TelriBexConst.PROFILE_SPEED);
                } else if (IPlayer.getFeature() != IPlayer.HMTP_PLAYER) {
                    Log.info("TelriBexClientInternal","start  force PROFILE_AUTO -> PROFILE_NORMAL! ");
                    IPlayer.player().setProfileGroup(TelriBexConst.PROFILE_NORMAL);
                } else {
                    StreamQualityMonitor.setMaxProfileLevel(2);
                }
            } else if (decoderPerform == 4 || decoderPerform >= 5) {
                Log.info("TelriBexClientInternal","start, force PROFILE_SPEED ");
                IPlayer.player().setProfileGroup(TelriBexConst.PROFILE_SPEED);
            }
        }

        // With free_aspect, the frame aspect comes from screen_width and screen_height in the
        // bundle, or from the device screen when a value is -1 or absent. Decoder flag 4 forces
        // 960x540 and flag 5 forces 640x360, whatever the profile type.
        if (freeAspect) {
            PlayerFragment.initialize(true, false, true, false, true);
            Log.info("TelriBexClientInternal","====== freeAspect begin =====");
            int screenWidth = bundle.getInt("screen_width", -1);
            if (-1 == screenWidth) {
                Log.info("TelriBexClientInternal","====== freeAspect begin getScreenWidth=====" + screenWidth);
                screenWidth = AppUtils.getScreenWidth(AppContextHolder.getContext());
            }
            int screenHeight = bundle.getInt("screen_height", -1);
            if (-1 == screenHeight) {
                Log.info("TelriBexClientInternal","====== freeAspect begin getScreenHeight=====" + screenHeight);
                screenHeight = AppUtils.getScreenHeight(AppContextHolder.getContext());
            }
            if (decoderPerform == 4) {
                screenWidth = 960;
                screenHeight = 540;
                Log.info("TelriBexClientInternal","freeAspect force, width = " + screenWidth + ", height = " + screenHeight);
            } else if (decoderPerform == 5) {
                screenWidth = 640;
                screenHeight = 360;
                Log.info("TelriBexClientInternal","freeAspect force, width = " + screenWidth + ", height = " + screenHeight);
            }
            Point frameAspect = new Point(screenWidth, screenHeight);
            Log.info("IPlayerEx","frameAspect  width = " + screenWidth + ",height = " + screenHeight);
            PlayerUtils.setFrameAspect(MediaInfo.translateFrameAspect(frameAspect.x, frameAspect.y));
        } else {
            PlayerUtils.setFrameAspect(AppUtils.getSupportAspect());
        }

        // Clearing the failure gate here means the first failure of the new session is reported
        // even if the previous session already reported one.
        callbackFailed.set(false);
        callbackInvoked.set(false);
        RetryHelper.getInstance().reset();

        String appExtra = bundle.getString("app_extras", "");
        // If app_extras is not valid JSON, the exception leaves appExtra as the raw bundle string,
        // which is then cached without encoding.
        try {
            JSONObject optionJson;
            if (!TextUtils.isEmpty(appExtra)){
                optionJson = new JSONObject(appExtra);
            } else {
                optionJson = new JSONObject();
            }
            // clientId comes from "role", defaulting to master, and overwrites any clientId in
            // app_extras. With no extras, the options are {"clientId":"master"}, which are then
            // Base64-encoded without line breaks.
            optionJson.putOpt("clientId", bundle.getString("role", "master"));

            Log.info("TelriBexClientInternal","setInnerConfig options origin is " + optionJson);
            appExtra = Base64.encodeToString(optionJson.toString().getBytes(), Base64.NO_WRAP);
            Log.info("TelriBexClientInternal","setInnerConfig options is " + appExtra);
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Empty values are cached as null rather than as empty strings.
        if (TextUtils.isEmpty(featureType)) {
            AcsConfig.nativeCacheSet("_auth_feature", null);
        } else {
            AcsConfig.nativeCacheSet("_auth_feature", featureType);
        }
        if (TextUtils.isEmpty(appExtra)) {
            AcsConfig.nativeCacheSet("_auth_args", null);
        } else {
            AcsConfig.nativeCacheSet("_auth_args", appExtra);
        }
    }

    public static void setUseProxy(boolean enable) {
        useProxy.set(enable);
    }

    static void doCallbackTerminated() {

        if (callbacks != null || callbacks.size() != 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                // Runs on the main thread from the handler, after postTerminated has already
                // paused the message handler.
                callbacks.get(i).onTerminated();
            }
        }
    }

    public static void connectDevices(final JSONObject hints, final int screenshotIntervalSec){
        // Delegates to the message handler with the device hints and the screenshot interval;
        // disconnectDevices stops that same handler.
        TelriBexMessageHandler.InstanceHolder.INSTANCE.updateDevices(hints, screenshotIntervalSec);
    }

    public static void disconnectDevices(){
        TelriBexMessageHandler.InstanceHolder.INSTANCE.stop();
    }

    public static void setForceTextureView(boolean enabled) {
        forceTextureView.set(enabled);
        Log.info("TelriBexClientInternal","========ForceTextureView======="+forceTextureView.get());
        // The flag selects video play feature 102 when true and 101 when false.
        MediaFilterManager.setVideoPlayFeature(forceTextureView.get() ? 102 : 101);
    }

    public static void setClipboardEnabled(boolean enabled) {
        PlayerService service = PlayerService.InstanceHolder.INSTANCE;
        // The value is also written into the service's stored request bundle, so the stored
        // request carries it; the service is then paused with (false, 2).
        service.getRequestBundle().putBoolean("enableClipBoard", enabled);
        service.setClipBoardEnabled(enabled);
        service.pause(false, 2);
    }

    /**
     * Remembers the bound player fragment and the startup hide state across start, bind and
     * stream-switch calls. The fragment is held weakly, so a destroyed fragment can be collected;
     * every later use then finds null and only logs.
     */
    private static class FragmentContent {
        private WeakReference<PlayerFragment> fragmentRef = null;
        private boolean hideAtStartup = false;
        /**
         * Lets switchToData act once per start; applyStartBundle rearms it.
         */
        private boolean pendingSwitch = true;
        /**
         * Frame-timeout checking follows visibility: off while hidden, on while shown, and copied
         * into each newly set fragment.
         */
        private boolean checkFrameTimeout = true;

        private PlayerFragment getFragment() {
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        public void setFragment(PlayerFragment fragment) {
            // A null fragment still replaces the reference, so getFragment returns null
            // afterwards.
            fragmentRef = new WeakReference<>(fragment);
            if (fragment != null) {
                fragment.setCheckFrameTimeout(checkFrameTimeout);
            }
        }

        public void applyStartBundle(Bundle bundle) {
            // The startup flag is copied into the bundle under switchStreamDataAtStartUp, and the
            // one-time switch is rearmed for this start.
            hideAtStartup = bundle.getBoolean("showStreamAtStartUp", false);
            pendingSwitch = true;
            bundle.putBoolean("switchStreamDataAtStartUp", hideAtStartup);

            Log.info("TelriBexClientInternal","FragmentContent set switchStreamDataAtStartUp: " + hideAtStartup);
        }

        /**
         * When the stream is to be hidden at startup ("showStreamAtStartUp" set), the fragment is
         * hidden here. It is revealed later through switchStreamType.
         */
        public void hideStreamIfNeeded() {
            if (hideAtStartup) {
                hideFragment();
            }
        }

        /**
         * With the stream hidden at startup and no fragment, "customize" is forced true.
         */
        public void applyCustomize(Bundle bundle) {
            PlayerFragment fragment = getFragment();
            if (hideAtStartup && fragment == null) {
                bundle.putBoolean("customize", true);
            }
        }

        public void showFragment() {
            PlayerFragment fragment = getFragment();
            // checkFrameTimeout changes even without a fragment, so a fragment set later picks up
            // the current state.
            checkFrameTimeout = true;
            if (fragment != null) {
                Log.info("TelriBexClientInternal","showFragmentContent");
                fragment.showPlayer();
            }else {
                Log.warn("TelriBexClientInternal","showFragmentContent: fragment is null");
            }
        }

        public void hideFragment() {
            PlayerFragment fragment = getFragment();
            checkFrameTimeout = false;
            if (fragment != null) {
                Log.info("TelriBexClientInternal","hideFragmentContent");
                fragment.hidePlayer();
            }else {
                Log.warn("TelriBexClientInternal","hideFragmentContent: fragment is null");
            }
        }

        /**
         * Runs at most once per start, and only when the stream is hidden at startup. apply is
         * false, so visibility does not change here.
         */
        public void switchToData() {
            if (pendingSwitch && hideAtStartup) {
                pendingSwitch = false;
                switchStreamType("DATA", false);
            }
        }
    }

    /**
     * Checks the type, records it, optionally shows or hides the fragment, then tells the cloud
     * through player extension data. apply is unboxed, so it must not be null. DATA and AUDIO hide
     * the fragment and VIDEO and BOTH show it; with apply false, only the stored type and the
     * cloud message change.
     */
    public static void switchStreamType(String type, Boolean apply) {

        if (!StreamTypes.streamTypes.contains(type)) {
            Log.info("TelriBexClientInternal","Invalid stream type: " + type);
            return;
        }

        streamType = type;

        if (apply) {
            switch (type) {
                case "DATA":
                case "AUDIO":
                    fragmentContent.hideFragment();
                    break;
                case "VIDEO":
                case "BOTH":
                    fragmentContent.showFragment();
                    break;
                default:
                    Log.warn("TelriBexClientInternal","Unknown stream type: " + type);
                    break;
            }
        }

        if (type.isEmpty()) {
            type = "BOTH";
        }

        // Errors while posting are logged and not rethrown, so streamType may already be updated
        // even when the cloud was not told.
        try {
            JSONObject data = new JSONObject();
            data.put("action", "switchStreamType");
            data.put("value", type);
            Log.info("ExtendHandler","ExtendHandler, switchStreamType " + type);
            IPlayer.player().postExtendData(data);
        } catch (Exception e) {
            Log.info("ExtendHandler","ExtendHandler, Exception " + e);
        }
    }

}
