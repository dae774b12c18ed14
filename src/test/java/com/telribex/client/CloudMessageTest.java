/*
 * Checks messages between the app and the cloud in fragment mode. Outgoing calls are checked as
 * the extend or command lines the engine logs after a mark. Incoming engine events must reach the
 * app's callbacks, routed by action or code. Some cloud messages the SDK acts on itself, such as
 * volume, brightness and dial requests; their effects are checked on the device state.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.telribex.client.api.TelriBexAspect;
import com.telribex.client.api.TelriBexClient;

import org.junit.Test;

public class CloudMessageTest extends AppFragmentTestBase {

    @Test
    public void messagesReachTheCloudAndAppMessagesComeBack() throws Exception {
        startInAppFragment(0, bundle(9000));
        // Only log lines written after this mark are searched.
        long mark = logMark();
        String ping = "{\"funcName\":\"ping\",\"n\":1}";
        TelriBexClient.sendExtMessageToCloud(ping);
        // The second form adds a target string; its message is still expected back like the first.
        TelriBexClient.sendExtMessageToCloud("{\"funcName\":\"ping\",\"n\":2}", "box-2");
        TelriBexClient.startPkg("com.example.game");
        TelriBexClient.reboot();
        // The 18:9 constant is sent as 2:1, and 1080 by 2400 as 20:9: the ratio is reduced and the
        // larger side comes first.
        TelriBexClient.setCloudScreenAspect(TelriBexAspect.ASPECT_18_9);
        TelriBexClient.setCloudScreenAspect(1080, 2400);

        // A sent message comes back wrapped as a cloudapp2sdk action, with the original text
        // escaped inside the message string.
        waitFor("onExtMessageReceived[null, {\"action\":\"cloudapp2sdk\",\"message\":\"" + escaped(ping) + "\"}]");
        waitForCall("onExtMessageReceived[null, ", escaped("\"n\":2"));
        awaitLog(mark, "extend {\"action\":\"_cp_startGame\",\"pkg\":\"com.example.game\"}");
        awaitLog(mark, "extend {\"action\":\"reboot\"}");
        awaitLog(mark, "extend {\"action\":\"setFrameAspect\",\"value\":\"2:1\"}");
        awaitLog(mark, "extend {\"action\":\"setFrameAspect\",\"value\":\"20:9\"}");
    }

    @Test
    public void incomingCloudMessagesReachTheirCallbacks() throws Exception {
        startInAppFragment(0, bundle(9000));
        // createShortcut and _FOREGROUND_APP_CHANGED reach onActionMessage as their whole JSON,
        // event 2101 reaches onSlotsInfo, and roomUpdateInfo reaches onRoomInfoUpdate.
        engineEvent(11, "{\"action\":\"createShortcut\",\"label\":\"Game\"}");
        engineEvent(11, "{\"action\":\"_FOREGROUND_APP_CHANGED\",\"pkg\":\"com.a\"}");
        engineEvent(2101, "{\"code\":2101,\"slots\":[{\"id\":1}]}");
        engineEvent(11, "{\"action\":\"roomUpdateInfo\",\"members\":[{\"uid\":\"other\"}]}");

        waitFor("onActionMessage[{\"action\":\"createShortcut\",\"label\":\"Game\"}]");
        waitFor("onActionMessage[{\"action\":\"_FOREGROUND_APP_CHANGED\",\"pkg\":\"com.a\"}]");
        waitFor("onSlotsInfo[{\"code\":2101,\"slots\":[{\"id\":1}]}]");
        waitFor("onRoomInfoUpdate[{\"action\":\"roomUpdateInfo\",\"members\":[{\"uid\":\"other\"}]}]");
    }

    @Test
    public void theCloudSetsTheVolumeAndTheBrightness() throws Exception {
        startInAppFragment(0, bundle(9000));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // volumeIndex is scaled by the local maximum over maxVolumeIndex: with a local maximum of
        // 15, index 15 of 30 gives 7 by integer division, matching max / 2.
        fromCloud(volume(max, 2 * max, false));
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // An index above the cloud's maximum is capped at the local maximum.
        fromCloud(volume(3 * max, 2 * max, false));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Muting sets the volume to 0 whatever the index.
        fromCloud(volume(max, 2 * max, true));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Brightness 51 out of 255 becomes a window brightness of 0.2 for the app's activity.
        fromCloud("{\"funcName\":\"brightnessControl\",\"paramsJson\":{\"screenBrightness\":51}}");
        assertEquals(0.2f, appActivity().getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void otherActionsAreRoutedByName() throws Exception {
        startInAppFragment(0, bundle(9000));
        // An appMessage whose inner action is dialer starts an ACTION_DIAL intent carrying the
        // given tel: data.
        engineEvent(11, "{\"action\":\"appMessage\",\"message\":\"{\\\"action\\\":\\\"dialer\\\",\\\"data\\\":\\\"tel:123\\\"}\"}");
        // For phone580ExtendMessage, only the data object is handed to onExtMessageReceived.
        engineEvent(11, "{\"action\":\"phone580ExtendMessage\",\"data\":{\"k\":\"v\"}}");
        waitFor("onExtMessageReceived[null, {\"k\":\"v\"}]");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());
    }

    @Test
    public void inHmtpTheAspectAlsoCarriesItsCode() throws Exception {
        // With player type 2, the aspect is logged as a command and carries an extra valueAspect
        // field.
        startInAppFragment(2, bundle(9000));
        long mark = logMark();
        TelriBexClient.setCloudScreenAspect(TelriBexAspect.ASPECT_4_3);
        TelriBexClient.setCloudScreenAspect(1920, 1080);
        // 4:3 carries valueAspect 4 and 16:9 carries 1; 1920 by 1080 reduces to 16:9.
        awaitLog(mark, "command {\"action\":\"setFrameAspect\",\"value\":\"4:3\",\"valueAspect\":4}");
        awaitLog(mark, "command {\"action\":\"setFrameAspect\",\"value\":\"16:9\",\"valueAspect\":1}");
    }

    /**
     * The stand-in cloud echoes an app message, so it comes back as a message of the cloud's; the
     * SDK acts on it before it hands it to the app.
     */
    private void fromCloud(String message) {
        TelriBexClient.sendExtMessageToCloud(message);
        // The message returns nested inside a JSON string, so it is matched in its escaped form.
        waitForCall("onExtMessageReceived", escaped(message));
    }

    /** The text as it stands inside a JSON string. */
    private static String escaped(String text) {
        // Only double quotes are escaped, e.g. {"a":1} becomes {\"a\":1}; the messages here
        // contain no backslashes.
        return text.replace("\"", "\\\"");
    }

    private static String volume(int index, int maxIndex, boolean mute) {
        // The indexes are sent as strings and the mute flag as a JSON boolean; streamType 3 equals
        // AudioManager.STREAM_MUSIC.
        return "{\"funcName\":\"volumeControl\",\"paramsJson\":{\"streamType\":3,\"volumeIndex\":\"" + index
                + "\",\"maxVolumeIndex\":\"" + maxIndex + "\",\"volumeFlag\":0,\"isMute\":" + mute + "}}";
    }
}
