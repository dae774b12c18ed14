/*
 * Dialog confirm action that cancels the "control" right for a string user id and removes that id
 * from AuthLayout's shared authorizedTokens.
 */
package com.telribex.client.widget;

import android.support.v7.app.AlertDialog;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.PlayerDialog;
import com.cylara.utils.Log;

class RevokeStringUserCallback implements PlayerDialog.DialogCallback {

    final AuthLayout authLayout;
    final String userId;

    RevokeStringUserCallback(AuthLayout authLayout, String userId) {
        this.authLayout = authLayout;
        this.userId = userId;
    }

    @Override
    public void onAction(AlertDialog dialog) {
        if (authLayout.authorizedTokens.contains(userId)) {
            // Removes the entry at the index found by indexOf; if the id is absent the list is
            // unchanged, but the cancel request is still sent.
            authLayout.authorizedTokens.remove(authLayout.authorizedTokens.indexOf(userId));
        }
        Log.info("AuthLayout", "unAuthUser = " + userId);
        TelriBexClient.rightsCancel("control", new String[]{userId});
    }
}
