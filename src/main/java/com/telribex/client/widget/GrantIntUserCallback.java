/*
 * Dialog confirm action that grants control to a numeric user: it adds the id to AuthLayout's
 * shared authorizedIds list, then sends the whole list to the player.
 */
package com.telribex.client.widget;

import android.support.v7.app.AlertDialog;

import com.telribex.client.player.PlayerDialog;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.utils.Log;

class GrantIntUserCallback implements PlayerDialog.DialogCallback {

    final AuthLayout authLayout;
    final int userId;

    GrantIntUserCallback(AuthLayout authLayout, int userId) {
        this.authLayout = authLayout;
        this.userId = userId;
    }

    @Override
    public void onAction(AlertDialog dialog) {
        // The contains check keeps each id in the list at most once.
        if (!authLayout.authorizedIds.contains(userId)) {
            authLayout.authorizedIds.add(userId);
        }
        int[] ids = new int[authLayout.authorizedIds.size()];
        for (int i = 0; i < authLayout.authorizedIds.size(); i++) {
            ids[i] = authLayout.authorizedIds.get(i);
        }
        Log.info("AuthLayout", "authUserOld" + authLayout.authorizedIds.toString());
        // Every authorized id is sent, not just the new one, so the call carries the complete
        // grant set.
        IPlayer.player().roomGrantCtrl(ids);
    }
}
