/*
 * Callback that expects a JSONObject permission response, logs it with a roomRspPerm prefix and
 * forwards its string form through TelriBexClientInternal.postPermissionResult.
 */
package com.telribex.client.player;

import com.cylara.acsdk.media.ValueCallback;
import com.cylara.utils.Log;

import org.json.JSONObject;

class RoomPermResponseListener implements ValueCallback {
    private static final String TAG = "AcsPlayerService";

    final PlayerService player;

    RoomPermResponseListener(PlayerService player){
        this.player = player;
    }

    @Override
    public void accept(final Object data) {
        final JSONObject obj = (JSONObject) data;
        Log.info(TAG, "roomRspPerm=" + obj.toString());
        TelriBexClientInternal.postPermissionResult(obj.toString());
    }
}
