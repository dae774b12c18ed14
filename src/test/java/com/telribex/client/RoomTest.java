/*
 * Checks two things about the room controls. First, the client's room calls show up as engine log
 * lines, and the user info reflects the start bundle. Second, a room update that sets this user's
 * control permission to 0 drops key input until a later update sets it back to 1. Both tests start
 * inside the app fragment with the same SDP. Each takes a log mark after start, so only lines
 * produced by the calls that follow are matched.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.telribex.client.api.TelriBexClient;

import org.json.JSONObject;
import org.junit.Test;

public class RoomTest extends AppFragmentTestBase {

    private static final JSONObject SDP;

    static {
        try {
            SDP = new JSONObject("{\"sdk\":{\"external\":{\"address\":\"127.0.0.1\",\"aport\":9000},\"internal\":{}},\"token\":\"t0k\"}");
        } catch (Exception e) {
            // The JSONObject constructor throws a checked exception, so it is wrapped here; a
            // malformed literal makes the class fail to load rather than a test fail.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    public void roomControlsReachTheEngineAndTheUserIsDescribed() throws Exception {
        startInAppFragment(0, TelriBexClient.createBundle("user1", "box-7", SDP));
        // Taken after start, so awaitLog only accepts lines written by the room calls below.
        long mark = logMark();
        TelriBexClient.adminRelay(true);
        // Two user ids are passed, so the expected log line reads "(2 users)"; the single id
        // passed to grantCtrl gives "(1 users)".
        TelriBexClient.kickUsers(3, 4);
        TelriBexClient.grantCtrl(5);
        TelriBexClient.rightsApply("apply", "play", "control");
        awaitLog(mark, "room transfer admin on");
        awaitLog(mark, "room kick out (2 users)");
        awaitLog(mark, "room grant control (1 users)");
        awaitLog(mark, "room acquire control");

        // The user info comes back as a JSON string built from the createBundle arguments and the
        // SDP's token.
        JSONObject user = new JSONObject(TelriBexClient.getUserInfo());
        assertEquals("user1", user.getString("uid"));
        assertEquals("t0k", user.getString("token"));
        assertTrue(user.getBoolean("admin"));
        assertEquals("telribex-phone", user.getString("authFeature"));
        assertEquals(-1, user.getInt("perm_control"));
        // The device id is the second argument given to createBundle.
        assertEquals("box-7", TelriBexClient.getDeviceId());
    }

    @Test
    public void theRoomsControlPermissionGatesInput() throws Exception {
        startInAppFragment(0, TelriBexClient.createBundle("user1", "box-7", SDP));
        long mark = logMark();
        try {
            engineEvent(11, "{\"action\":\"roomUpdateInfo\",\"members\":[{\"uid\":\"user1\",\"permissions\":{\"control\":0}}]}");
            waitFor("onRoomInfoUpdate");
            TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_X);
        } finally {
            engineEvent(11, "{\"action\":\"roomUpdateInfo\",\"members\":[{\"uid\":\"user1\",\"permissions\":{\"control\":1}}]}");
            // Matching on "\"control\":1" picks out the second update; a plain
            // waitFor("onRoomInfoUpdate") would already be satisfied by the first one.
            waitForCall("onRoomInfoUpdate", "\"control\":1");
        }
        TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_Y);
        // Y being logged shows that input flows again once control is 1.
        awaitLog(mark, "key action 1 code " + KeyEvent.KEYCODE_Y);
        // The trailing newline makes the match exact, so a longer key code that starts with the
        // same digits cannot count as X.
        assertFalse(logSince(mark).contains("code " + KeyEvent.KEYCODE_X + "\n"));
    }
}
