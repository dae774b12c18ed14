/*
 * Checks clipboard syncing in fragment mode. Once syncing is enabled, the current local clip and
 * each later local copy go to the cloud as onRemoteClipChanged messages, and a clip sent by the
 * cloud lands in the local clipboard. After syncing is disabled, local copies are no longer sent.
 */
package com.telribex.client;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.telribex.client.api.TelriBexClient;

import org.junit.Test;

import java.time.Duration;

public class ClipboardTest extends AppFragmentTestBase {

    @Test
    public void theClipboardIsSyncedBothWaysWhileEnabled() throws Exception {
        startInAppFragment(0, bundle(9000));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "copied before"));
        long mark = logMark();
        TelriBexClient.enableClipBoard(true);
        settle();
        // Runs main-looper tasks that fall due within the next 700 ms before the log is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The part value is logged as 1\/1, with the slash escaped by the JSON writer.
        awaitLog(mark, "extend {\"action\":\"_extraMessage\",\"data\":{\"type\":\"onRemoteClipChanged\",\"part\":\"1\\/1\",\"message\":\"copied before\"}}");

        clipboard.setPrimaryClip(ClipData.newPlainText(null, "copied here"));
        awaitLog(mark, "\"message\":\"copied here\"}}");

        String cloudClip = "{\"action\":\"extraMessage\",\"data\":{\"type\":\"onRemoteClipChanged\",\"part\":\"1/1\",\"message\":\"copied in the cloud\"}}";
        // The cloud's clip arrives as an engine event of code 11 and is written into the local
        // clipboard.
        engineEvent(11, cloudClip);
        awaitOnMain(() -> "copied in the cloud".equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString()),
                "the cloud's text in the clipboard");
        // copied here in between, then the same text is copied in the cloud again
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "copied here again"));
        // Sending the same cloud text again after a local copy checks that it is applied once more
        // instead of being skipped.
        engineEvent(11, cloudClip);
        awaitOnMain(() -> "copied in the cloud".equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString()),
                "the cloud's text in the clipboard again");

        TelriBexClient.enableClipBoard(false);
        settle();
        mark = logMark();
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "copied after"));
        // Its log line marks a point after the copy made while syncing was off, so the following
        // check covers everything logged up to it.
        TelriBexClient.startPkg("marker");
        awaitLog(mark, "\"pkg\":\"marker\"");
        assertFalse(logSince(mark).contains("copied after"));
    }
}
