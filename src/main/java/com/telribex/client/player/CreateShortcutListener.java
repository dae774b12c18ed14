/*
 * Value callback that expects a JSONObject, logs its text under the AcsPlayerService tag and
 * forwards the same string as an action message through TelriBexClientInternal.
 */
package com.telribex.client.player;

import com.cylara.acsdk.media.ValueCallback;
import com.cylara.utils.Log;

import org.json.JSONObject;

class CreateShortcutListener implements ValueCallback {

    private final PlayerService player;

    CreateShortcutListener(PlayerService player) {
        this.player = player;
    }

    @Override
    public void accept(Object value) {
        // A value that is not a JSONObject makes this cast throw ClassCastException.
        JSONObject json = (JSONObject) value;
        Log.info("AcsPlayerService", json.toString());
        TelriBexClientInternal.postActionMessage(json.toString());
    }
}
