/*
 * Checks the app-management calls of TelriBexClient and how the cloud app's replies reach the
 * app's callbacks. A dynamic proxy, registered as both the player callback and the app callback,
 * keeps the last AppOperateResponse each method received. Replies are either answers to the calls
 * or hand-built cloudapp2sdk engine events; in those, funcName picks the callback and result_data
 * is parsed into the typed data object.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.bean.AppInfo;
import com.telribex.client.bean.AppLifeCycle;
import com.telribex.client.bean.AppOperateResponse;
import com.telribex.client.bean.AppParams;
import com.telribex.client.bean.DiskUsageInfo;
import com.telribex.client.bean.GetAppsReq;
import com.telribex.client.bean.GetAppsRsp;
import com.telribex.client.player.TelriBexPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudAppTest extends AppFragmentTestBase {

    /** The last response each callback method got. */
    private final Map<String, Object> responses = new ConcurrentHashMap<>();
    /**
     * One object serves both callback interfaces, so registering and unregistering use the same
     * instance.
     */
    private final Object captor = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{TelriBexClient.Callback.class, TelriBexClient.Callback.AppCallback.class},
            (self, method, args) -> {
                // Object methods are answered here by identity, with a fixed toString, so the SDK
                // can compare, hash or print the proxy; a null result for equals or hashCode would
                // throw, since their return types are primitive.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? self == args[0]
                            : method.getName().equals("hashCode") ? (Object) System.identityHashCode(self) : "captor";
                }
                // Only calls whose first argument is an AppOperateResponse are kept, the latest
                // per method name overwriting the earlier one; calls with no arguments have null
                // args and are skipped.
                if (args != null && args[0] instanceof AppOperateResponse) {
                    responses.put(method.getName(), args[0]);
                }
                // Every callback method is answered with null.
                return null;
            });

    @Before
    public void captureResponses() {
        // Registered before each test so no reply is missed.
        TelriBexClient.setPlayerCallback((TelriBexClient.Callback) captor);
        TelriBexClient.setAppCallback((TelriBexClient.Callback.AppCallback) captor);
    }

    @After
    public void releaseCaptor() {
        // Unregistered after each test so this proxy does not receive later tests' replies.
        TelriBexClient.setUnPlayerCallback((TelriBexClient.Callback) captor);
        TelriBexClient.setUnAppCallback((TelriBexClient.Callback.AppCallback) captor);
    }

    @Test
    public void cloudAppOperationsAreAnswered() throws Exception {
        startInAppFragment(0, bundle(9000));
        // All requests are sent without waiting; their answers come back asynchronously.
        TelriBexClient.getRunningApps(new GetAppsReq(null, 1, 1, 20, false));
        TelriBexClient.startApp("com.a");
        TelriBexClient.closeApp("com.c");
        TelriBexClient.restartApp("com.r");
        TelriBexClient.uninstallApp("com.u");
        TelriBexClient.loadApp("com.l");
        TelriBexClient.getInstalledApps(new GetAppsReq());
        TelriBexClient.getDiskUsage();
        // The disk-usage answer is awaited before the second startApp, and the assertion below
        // expects com.b to be the last onStartApp response kept.
        waitFor("onGetDiskUsage");
        AppParams params = new AppParams();
        params.setPackageName("com.b");
        TelriBexClient.startApp(params);
        // The awaited text names the response's data, so this waits specifically for the answer to
        // the second start.
        waitFor("onStartApp[AppOperateResponse(data=com.b)]");

        // Typed answers are checked by class, the others by the package name they carry, and every
        // one must have error code 0.
        assertResponse("onGetRunningApps", GetAppsRsp.class);
        assertResponse("onCloseApp", "com.c");
        assertResponse("onRestartApp", "com.r");
        assertResponse("onUninstallApp", "com.u");
        assertResponse("onLoadApp", "com.l");
        assertResponse("onGetInstalledApps", GetAppsRsp.class);
        assertResponse("onGetDiskUsage", DiskUsageInfo.class);
        assertResponse("onStartApp", "com.b");
        // The answer to the first startApp must also have arrived, even though the map now holds
        // the later one.
        waitFor("onStartApp[AppOperateResponse(data=com.a)]");
    }

    @Test
    public void repliesAreRoutedByFuncNameWithTheirTypedResults() throws Exception {
        startInAppFragment(0, bundle(9000));
        // Each reply is routed by its funcName, e.g. CA_getInstalledApps to onGetInstalledApps,
        // with result_data parsed into the matching type.
        reply("CA_getInstalledApps", "0", "", "{\"appList\":[{\"title\":\"Game\",\"packageName\":\"com.g\",\"isReady\":true}],\"totalCount\":1}");
        reply("CA_getDiskUsage", "0", "", "{\"totalSize\":100,\"usedSize\":40,\"freeSize\":60}");
        reply("CA_APKInstallState", "0", "", "{\"packageName\":\"com.i\",\"state\":\"installed\"}");
        reply("CA_appLifeCycle", "0", "", "{\"packageName\":\"com.g\",\"lifeCycleStatus\":\"resumed\",\"restoreAppProgress\":50}");
        // An error reply with null result_data keeps its code and message and leaves the data
        // null.
        reply("CA_closeApp", "1001", "no such app", null);
        // An unknown funcName reaches no app callback; it goes to onExtMessageReceived with a null
        // first argument, as checked below.
        reply("CA_unknown", "0", "", null);
        // This message comes back through the cloud and is routed to onReturnLauncher, with its
        // code and message landing in error_code and error_msg.
        TelriBexClient.sendExtMessageToCloud("{\"funcName\":\"cps_return_smart_launcher\",\"paramsJson\":{\"code\":\"200\",\"message\":\"home\"}}");
        waitFor("onReturnLauncher");
        waitForCall("onExtMessageReceived[null, ", "CA_unknown");

        GetAppsRsp apps = (GetAppsRsp) response("onGetInstalledApps").getData();
        assertEquals("com.g", apps.getAppList().get(0).getPackageName());
        // The JSON fields packageName and title map to getPackageName and getAppName.
        assertEquals("Game", apps.getAppList().get(0).getAppName());
        assertEquals(Integer.valueOf(1), apps.getTotalCount());
        DiskUsageInfo disk = (DiskUsageInfo) response("onGetDiskUsage").getData();
        // Of the disk sizes, only the free size of 60 is checked, as a Long.
        assertEquals(Long.valueOf(60), disk.getFreeSize());
        assertEquals("installed", ((AppInfo) response("onAPKInstallState").getData()).getState());
        AppLifeCycle life = (AppLifeCycle) response("onAppLifeCycle").getData();
        assertEquals("resumed", life.getLifeCycleStatus());
        assertEquals(Integer.valueOf(50), life.getRestoreAppProgress());
        AppOperateResponse<?> closed = response("onCloseApp");
        assertEquals("1001", closed.getError_code());
        assertEquals("no such app", closed.getError_msg());
        assertNull(closed.getData());
        AppOperateResponse<?> launcher = response("onReturnLauncher");
        assertEquals("200", launcher.getError_code());
        assertEquals("home", launcher.getError_msg());
    }

    @Test
    public void withTheBuiltInScreenRepliesReachTheAppToo() throws Exception {
        // A null fragment makes the SDK use its own player screen, which the test builds from the
        // intent the SDK started.
        TelriBexClient.start(null, bundle(9000));
        waitFor("onStreamStarted");
        ActivityController<TelriBexPlayerActivity> screen = Robolectric.buildActivity(TelriBexPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        try {
            TelriBexClient.startApp("com.z");
            TelriBexClient.sendExtMessageToCloud("{\"funcName\":\"hello\"}");
            waitFor("onStartApp[AppOperateResponse(data=com.z)]");
            // With this screen, the first argument of onExtMessageReceived is the screen activity,
            // so the recorded call starts with its string form.
            waitForCall("onExtMessageReceived[" + screen.get(), "hello");
        } finally {
            // The screen is torn down even when an assertion fails, so it does not outlive the
            // test.
            screen.pause().stop().destroy();
            settle();
        }
    }

    /**
     * A Class as the expected data means only the data's type is checked; anything else must equal
     * the data.
     */
    private void assertResponse(String method, Object data) {
        AppOperateResponse<?> response = response(method);
        assertEquals("0", response.getError_code());
        if (data instanceof Class) {
            assertEquals(data, response.getData().getClass());
        } else {
            assertEquals(data, response.getData());
        }
    }

    private AppOperateResponse<?> response(String method) {
        // Waits for the call first; the entry is then read from the captor's map.
        waitFor(method);
        return (AppOperateResponse<?>) responses.get(method);
    }

    /** A reply of the cloud app, as the engine delivers it. */
    private static void reply(String funcName, String code, String msg, String result) throws Exception {
        // A null result becomes JSON null, so the result_data key is still present.
        JSONObject params = new JSONObject().put("error_code", code).put("error_msg", msg)
                .put("result_data", result == null ? JSONObject.NULL : new JSONObject(result));
        // params is nested as a JSON string inside the message, and the message as a string inside
        // the event, so each level is serialized separately.
        JSONObject message = new JSONObject().put("funcName", funcName).put("params", params.toString());
        // The event goes out with code 11 and action cloudapp2sdk, the form in which these replies
        // are delivered to the SDK.
        engineEvent(11, new JSONObject().put("action", "cloudapp2sdk").put("message", message.toString()).toString());
    }
}
