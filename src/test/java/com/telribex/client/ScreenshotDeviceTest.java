/*
 * Runs local screenshot device servers and checks the device side of the client. connectDevices
 * must open a socket to each listed device, fetch a screenshot into the given file, and route
 * extension messages to one device or to all. The device list's userId must survive a pause and
 * start of the message handler, and disconnectDevices must close every connection. A token that
 * differs from the server's must come back as an auth failure, with nothing received by the
 * server. Servers are started on free ports and kept in a list. After each test the client
 * disconnects first, and then each server is stopped.
 */
package com.telribex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexMessageHandler;

import devicestub.ScreenshotDeviceServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ScreenshotDeviceTest extends AppFragmentTestBase {

    /**
     * Every server started by device(), so stopDevices can stop them all after the test.
     */
    private final List<ScreenshotDeviceServer> servers = new ArrayList<>();

    @After
    public void stopDevices() throws Exception {
        // Ends the client's connections before the servers they point at are stopped.
        TelriBexClient.disconnectDevices();
        for (ScreenshotDeviceServer server : servers) {
            server.stop(1000);
        }
    }

    @Test
    public void connectedDevicesSendScreenshotsAndAppMessagesUntilDisconnected() throws Exception {
        ScreenshotDeviceServer d1 = device("tk");
        ScreenshotDeviceServer d2 = device("tk");
        File shot = new File(app.getFilesDir(), "shots/d1.png");
        long mark = logMark();
        // Both entries carry token "tk", which matches both servers; each screenshot goes to its
        // own file under the shots folder.
        TelriBexClient.connectDevices(devices("tk", entry("d1", shot, d1), entry("d2", new File(shot.getParent(), "d2.png"), d2)), 1);
        awaitLog(mark, "127.0.0.1:" + d1.getPort() + "][onOpen]");
        awaitLog(mark, "127.0.0.1:" + d2.getPort() + "][onOpen]");
        // Moves Android's clock on by 2.1 s, so main-looper work posted with a delay, such as the
        // screenshot request, comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        // The callback carries the device id and the path given in that device's entry.
        assertEquals("onScreenshotUpdate[d1, " + shot.getPath() + "]", waitFor("onScreenshotUpdate[d1"));
        byte[] png = Files.readAllBytes(shot.toPath());
        // The first four bytes are the start of the PNG signature, which shows the file holds the
        // image bytes the server sent.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // The first thing d1 receives is the screenshot request, with the userId from devices()
        // and force set to 1.
        JSONObject request = new JSONObject(d1.received.get(0));
        assertEquals("screenshot", request.getString("action"));
        assertEquals("u1", request.getString("userId"));
        assertEquals(1, request.getInt("force"));

        // With a device id the message goes to d2 alone; without one, as on the next line, it goes
        // to every connected device.
        TelriBexClient.sendExtMessageToCloud("to-d2", "d2");
        TelriBexClient.sendExtMessageToCloud("to-all");
        // Polled, because the messages reach the servers on other threads.
        await(() -> d1.received.toString().contains("to-all") && d2.received.toString().contains("to-all"));
        assertFalse(d1.received.toString().contains("to-d2"));
        // The exact wire form: an extend_message addressed by boxid, with the text inside an
        // _sdk2cloudapp action.
        assertTrue(d2.received.contains("{\"action\":\"extend_message\",\"boxid\":\"d2\",\"data\":"
                + "{\"action\":\"_sdk2cloudapp\",\"message\":\"to-d2\"}}"));

        // A pause and a start without a new device list keep the list's extra parameters.
        Field holder = Class.forName("com.telribex.client.player.TelriBexMessageHandler$InstanceHolder").getDeclaredField("INSTANCE");
        // The handler singleton is read from its holder's static INSTANCE field; setAccessible
        // lets the test read it whatever its access, and get(null) works because the field is
        // static.
        holder.setAccessible(true);
        TelriBexMessageHandler handler = (TelriBexMessageHandler) holder.get(null);
        handler.pause();
        mark = logMark();
        // A start with no new list reconnects to the stored devices, so d1 opens again.
        handler.start();
        awaitLog(mark, "127.0.0.1:" + d1.getPort() + "][onOpen]");
        // The message count before the clock moves; the first message after it, at index seen,
        // must be a new request that still carries userId "u1".
        int seen = d1.received.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        await(() -> d1.received.size() > seen);
        assertEquals("u1", new JSONObject(d1.received.get(seen)).optString("userId"));

        TelriBexClient.disconnectDevices();
        // Each server's connection list must empty once the client disconnects.
        await(() -> d1.getConnections().isEmpty() && d2.getConnections().isEmpty());
    }

    @Test
    public void aWrongTokenIsReportedAsAnAuthFailure() throws Exception {
        // The server expects "right" and the client is given "wrong".
        ScreenshotDeviceServer d3 = device("right");
        TelriBexClient.connectDevices(devices("wrong", entry("d3", new File(app.getFilesDir(), "d3.png"), d3)), 1);
        waitFor("onScreenshotAuthFailed[d3]");
        // The server records nothing, so no request got through after the failed auth.
        assertTrue(d3.received.isEmpty());
    }

    /**
     * Binds port 0 to get a free port from the system and closes that socket, then starts the
     * device server on the same port and records it for teardown.
     */
    private ScreenshotDeviceServer device(String token) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ScreenshotDeviceServer server = new ScreenshotDeviceServer(port, token, 0x3366cc);
        server.start();
        servers.add(server);
        // Connects until a probe succeeds, so the server is listening before the client is pointed
        // at it.
        await(() -> {
            try (Socket probe = new Socket("127.0.0.1", server.getPort())) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return server;
    }

    private static JSONObject entry(String id, File path, ScreenshotDeviceServer server) throws Exception {
        // aport is set one below the server's port, matching the client's use of aport plus one.
        return new JSONObject().put("devId", id).put("screenshotPath", path.getPath())
                .put("address", "127.0.0.1").put("aport", server.getPort() - 1);
    }

    private static JSONObject devices(String token, JSONObject... entries) throws Exception {
        // userId "u1" is the value the screenshot requests are expected to echo back.
        return new JSONObject().put("userId", "u1").put("token", token).put("devices", new JSONArray(Arrays.asList(entries)));
    }

    /**
     * Checks the condition first and then every 20 ms; if it is still false 5000 ms after the
     * call, the assertion fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
