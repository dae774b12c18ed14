/*
 * Drives one example session from start to end. It builds the intent for ExampleHostActivity from
 * system properties, hands over the SDK audio service's binder, and runs the activity until the
 * SDK reports onStreamStarted. If the SDK opened its own player screen, the run switches to that
 * screen. The calls listed in example.calls then run in order, each followed by main-looper time,
 * and the visible window is drawn to a PNG; any device server started by a call is stopped at the
 * end.
 */
package com.telribex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexPlayerActivity;

import devicestub.ScreenshotDeviceServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the example host app under Robolectric (standing in for Android), on the
 * stand-in engine and cloud. Inputs are -D properties (see README); it prints what the SDK reports
 * and saves a PNG of the screen the SDK shows. Run it with
 * mvn -B -ntp test -Dtest=ExampleStart [-Dexample.player=2 ...].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleStart {

    private ExampleHostActivity host;
    /**
     * Set only by a connectDevices call. Null means no device server was started, and the cleanup
     * at the end of run is skipped.
     */
    private ScreenshotDeviceServer devices;

    @Test
    public void run() throws Exception {
        String address = System.getProperty("example.address", "127.0.0.1");
        int port = Integer.getInteger("example.port", 9000);
        String token = System.getProperty("example.token", "example-token");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra("user", System.getProperty("example.user", "user1"))
                .putExtra("address", address).putExtra("port", port).putExtra("token", token)
                .putExtra("player", Integer.getInteger("example.player", 0))
                .putExtra("fragment", Boolean.getBoolean("example.fragment"));
        // The system's part: binding the SDK's audio service hands over its binder. Robolectric needs
        // the service before the app binds it, and the service reads the engine's settings.
        System.loadLibrary("acsplayer");
        // The binder from onBind is given to Robolectric so that the SDK's bindService for this
        // component receives it.
        ServiceController<AudioTrackPlayerService> audio = Robolectric.buildService(AudioTrackPlayerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioTrackPlayerService.class), audio.get().onBind(null));
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class, intent);
        // create runs onCreate, which initialises the client and starts the stream with the
        // intent's extras.
        host = controller.create().get();
        audio.create();
        controller.start().resume().visible();
        Activity shown = host;
        // Fails the run if this callback is not recorded within ten seconds.
        waitFor("onStreamStarted");
        // Robolectric only records started activities and does not launch them. The player screen
        // is therefore built here from the recorded intent, and setup takes it through create,
        // start, resume and visible. Later calls and the screenshot use that screen instead of the
        // host.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (opened != null && TelriBexPlayerActivity.class.getName().equals(opened.getComponent().getClassName())) {
            shown = Robolectric.buildActivity(TelriBexPlayerActivity.class, opened).setup().get();
            System.out.println("SDK opened " + opened.getComponent().getShortClassName());
        }
        String calls = System.getProperty("example.calls", "");
        // An empty property would split into one empty name and print "unknown call", so it is
        // turned into no calls. A value of "key:4, stop" sends key 4 and then stops.
        for (String call : calls.isEmpty() ? new String[0] : calls.split(",")) {
            call(shown, call.trim(), address, port, token);
        }
        idle(1500);
        save(shown.getWindow().getDecorView(), new File(System.getProperty("example.out", "target/start-screen.png")));
        if (devices != null) {
            TelriBexClient.disconnectDevices();
            devices.stop(500);
        }
    }

    private void call(Activity shown, String call, String address, int port, String token) throws Exception {
        System.out.println("app -> " + call);
        // Splits at the first colon: "message:a:b" gives the name "message" and the text "a:b". A
        // name with no colon gets an empty argument.
        String name = call.contains(":") ? call.substring(0, call.indexOf(':')) : call;
        String arg = call.contains(":") ? call.substring(call.indexOf(':') + 1) : "";
        switch (name) {
            case "key": TelriBexClient.sendKeyEvent(Integer.parseInt(arg)); break;
            case "message":
                TelriBexClient.sendExtMessageToCloud(new JSONObject().put("funcName", "appMessage").put("text", arg).toString());
                break;
            case "startApp": TelriBexClient.startApp(arg); break;
            case "getDiskUsage": TelriBexClient.getDiskUsage(); break;
            case "connectDevices":
                // The device server listens on the next port up and is given the same token as the
                // stream.
                devices = new ScreenshotDeviceServer(port + 1, token, 0xff3366cc);
                devices.start();
                Thread.sleep(300);
                JSONObject device = new JSONObject().put("devId", "device1").put("address", address).put("aport", port)
                        .put("screenshotPath", new File("target/device1.png").getAbsolutePath());
                TelriBexClient.connectDevices(new JSONObject().put("userId", "user1").put("token", token)
                        .put("devices", new JSONArray().put(device)), 1);
                // Gives the device connection three seconds of main-looper time before the next
                // call runs.
                idle(3000);
                break;
            case "menu": // a user's taps on the floating menu button, then on its popup
                shown.findViewById(com.cylara.acsdk.android.R.id.menu_control).performClick();
                idle(400);
                shown.findViewById(com.cylara.acsdk.android.R.id.sys_menu).performClick();
                break;
            case "stop": TelriBexClient.stop(); Thread.sleep(400); break;
            default: System.out.println("unknown call " + call);
        }
        // Every call is followed by half a second of looper time so that its effects show before
        // the next call.
        idle(500);
    }

    private void waitFor(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls about every 20 ms. The check after the loop lets a callback that arrived during
        // the last step still pass, and the error lists every recorded call.
        while (host.reporter.find(prefix) == null && System.currentTimeMillis() < end) {
            idle(20);
        }
        if (host.reporter.find(prefix) == null) {
            throw new AssertionError("no " + prefix + " from the SDK: " + host.reporter.calls);
        }
    }

    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Android's clock runs with real time, so delayed work on the SDK's threads comes due.
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    private static void save(View screen, File out) throws Exception {
        // createBitmap rejects zero sizes, so a view that has not been laid out still gives a 1x1
        // image.
        Bitmap drawn = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        // A video view drawn in software leaves its area clear: shown black, as a stream with no
        // frame decoded (the stand-in engine decodes none).
        Bitmap bitmap = Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xff000000);
        canvas.drawBitmap(drawn, 0, 0, null);
        // Creates the parent directory first so that the output stream can be opened.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen saved to " + out.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
