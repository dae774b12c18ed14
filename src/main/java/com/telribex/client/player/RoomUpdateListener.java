/*
 * Handles room update payloads. It finds the member whose uid matches the current player slot,
 * sets input controllability from that member's permissions, and then forwards the whole payload
 * to PlayerService.onSlotsInfo whether or not a match was found.
 */
package com.telribex.client.player;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.media.ValueCallback;
import com.cylara.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class RoomUpdateListener implements ValueCallback {
    private static final String TAG = "AcsPlayerService";

    final PlayerService player;

    RoomUpdateListener(PlayerService player){
        this.player = player;
    }

    @Override
    public void accept(final Object data) {
        final JSONObject obj = (JSONObject) data;
        Log.info(TAG, "roomUpdateInfo=" + obj.toString());
        // A missing members array or uid, or a non-object element, throws; the exception is
        // caught, controllability stays as it was, and the payload is still forwarded.
        try {
            Slot slotInfo = IPlayer.player().slotInfo();
            JSONArray members = obj.getJSONArray("members");
            for (int i = 0, count = members.length(); i < count; i++) {
                JSONObject person = members.getJSONObject(i);
                if (person.getString("uid").equals(slotInfo.uid)) {
                    JSONObject permissions = person.optJSONObject("permissions");
                    if(permissions == null){
                        break;
                    }
                    // A value of 1 enables input and 0 disables it; any other value, or no control
                    // key, leaves the setting as it is. The loop stops at the first matching
                    // member.
                    int control = permissions.optInt("control", -1);
                    if (control == 1) {
                        AcsInputEx.setControllable(true);
                        break;
                    } else if (control == 0) {
                        AcsInputEx.setControllable(false);
                    }
                    break;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        PlayerService.onSlotsInfo(player, obj.toString());
    }
}
