/*
 * Soft-keyboard action handler that submits the activity's input through
 * TelriBexPlayerActivity.submitInput when the IME reports Done.
 */
package com.telribex.client.player;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EditorSubmitListener implements TextView.OnEditorActionListener {

    private final TelriBexPlayerActivity activity;

    EditorSubmitListener(TelriBexPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            TelriBexPlayerActivity.submitInput(activity);
            // True consumes Done; any other action returns false, so the editor's default handling
            // still runs.
            return true;
        }
        return false;
    }
}
