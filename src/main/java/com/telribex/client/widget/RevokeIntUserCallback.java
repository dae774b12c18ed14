/*
 * Dialog confirm action that revokes a numeric user's control: it drops the id from AuthLayout's
 * shared authorizedIds, then sends the remaining list to the player.
 */
package com.telribex.client.widget;

import android.support.v7.app.AlertDialog;

import com.telribex.client.player.PlayerDialog;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.utils.Log;

class RevokeIntUserCallback implements PlayerDialog.DialogCallback {

    final AuthLayout authLayout;
    final int userId;

    RevokeIntUserCallback(AuthLayout authLayout, int userId) {
        this.authLayout = authLayout;
        this.userId = userId;
    }

    @Override
    public void onAction(AlertDialog dialog) {
        if (authLayout.authorizedIds.contains(userId)) {
            // Removing at the position returned by indexOf deletes the entry equal to userId, not
            // the entry at index userId.
            authLayout.authorizedIds.remove(authLayout.authorizedIds.indexOf(userId));
        }
        int[] ids = new int[authLayout.authorizedIds.size()];
        for (int i = 0; i < authLayout.authorizedIds.size(); i++) {
            ids[i] = authLayout.authorizedIds.get(i);
        }
        Log.info("AuthLayout", "unAuthUserOld" + authLayout.authorizedIds.toString());
        // When the last id is revoked, an empty array is sent.
        IPlayer.player().roomGrantCtrl(ids);
    }
}
