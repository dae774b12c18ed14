/*
 * Dialog confirm action that grants the "control" right to a string user id and records that id in
 * AuthLayout's shared authorizedTokens list.
 */
package com.telribex.client.widget;

import android.support.v7.app.AlertDialog;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.PlayerDialog;
import com.cylara.utils.Log;

class GrantStringUserCallback implements PlayerDialog.DialogCallback {

    final String userId;
    final AuthLayout authLayout;

    GrantStringUserCallback(AuthLayout authLayout, String userId) {
        this.authLayout = authLayout;
        this.userId = userId;
    }

    @Override
    public void onAction(AlertDialog dialog) {
        if (!authLayout.authorizedTokens.contains(userId)) {
            authLayout.authorizedTokens.add(userId);
        }
        Log.info("AuthLayout", "authUser = " + userId);
        // Only this one id is sent; the local list is kept separately and holds no duplicates.
        TelriBexClient.rightsAdd("control", new String[]{userId});
    }
}
