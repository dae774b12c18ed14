/*
 * Callback that expects a JSONObject payload, logs it and forwards its string form through
 * TelriBexClientInternal.postActionMessage; any other payload type fails with a
 * ClassCastException.
 */
package com.telribex.client.player;

import com.cylara.acsdk.media.ValueCallback;
import com.cylara.utils.Log;

import org.json.JSONObject;

class ForegroundAppChangedListener implements ValueCallback {
    private static final String TAG = "AcsPlayerService";

    final PlayerService player;

    ForegroundAppChangedListener(PlayerService player){
        this.player = player;
    }

    @Override
    public void accept(final Object data) {
        final JSONObject obj = (JSONObject) data;
        Log.info(TAG, obj.toString());
        TelriBexClientInternal.postActionMessage(obj.toString());
    }
}
