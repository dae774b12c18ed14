/*
 * Opens the player screen and turns clipboard sync on twice. It checks that one local clip change
 * yields exactly one upload to the engine. After sync is turned off, no clipboard listener may
 * remain, and a remote clip message must leave the local clipboard unchanged. EngineLog is started
 * inside the test and stopped after each test.
 */
package com.telribex.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.telribex.client.EngineLog;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowClipboardManager;

import java.lang.reflect.Field;
import java.util.Collection;

public class ClipboardSyncTest extends SdkTestBase {

    @After
    public void restore() {
        EngineLog.stop();
    }

    /**
     * After the call, waits 800 ms of real time for work on other threads, then runs what they
     * posted to the main looper.
     */
    private static void enableClipBoard(boolean enable) throws InterruptedException {
        TelriBexClient.enableClipBoard(enable);
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachLocalClipIsUploadedOnceAndARemoteClipIsIgnoredWhenOff() throws Exception {
        TelriBexClient.start(null, bundle(9000));
        waitFor("onStreamStarted");
        Intent intent = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(TelriBexPlayerActivity.class, intent).setup();
        settle();
        enableClipBoard(true);
        // Enabling twice must not register a second listener; a second listener would upload the
        // clip twice and break the count of 1 below.
        enableClipBoard(true);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        EngineLog log = EngineLog.start();
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "local text"));
        // The upload appears in the engine log as an extend line whose action is _extraMessage.
        assertEquals(log.lines.toString(), 1, log.count("extend {\"action\":\"_extraMessage\""));

        enableClipBoard(false);
        // no clipboard listener is left behind by this or an earlier session's handler
        Field listeners = ShadowClipboardManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertTrue(((Collection<?>) listeners.get(null)).isEmpty());
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        args.code = 11;
        // A remote clip change in one part ("1/1"), sent as status code 11 in the way the engine
        // reports it, and fed straight into the player service.
        args.msg = "{\"action\":\"extraMessage\",\"data\":{\"type\":\"onRemoteClipChanged\",\"part\":\"1/1\","
                + "\"message\":\"remote text\"}}";
        PlayerService.InstanceHolder.INSTANCE.onStatus(0, 0, args);
        settle();
        // With sync off, the local text is still the clipboard's first item.
        assertEquals("local text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
