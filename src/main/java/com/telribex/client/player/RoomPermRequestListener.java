/*
 * Value callback for a room permission request: it casts the value to JSONObject, logs it with a
 * roomReqPerm= prefix and forwards its string form through
 * TelriBexClientInternal.postPermissionRequest.
 */
package com.telribex.client.player;

import com.cylara.acsdk.media.ValueCallback;
import com.cylara.utils.Log;

import org.json.JSONObject;

class RoomPermRequestListener implements ValueCallback {

    private final PlayerService player;

    RoomPermRequestListener(PlayerService player) {
        this.player = player;
    }

    @Override
    public void accept(Object value) {
        JSONObject json = (JSONObject) value;
        Log.info("AcsPlayerService", "roomReqPerm=" + json.toString());
        TelriBexClientInternal.postPermissionRequest(json.toString());
    }
}
