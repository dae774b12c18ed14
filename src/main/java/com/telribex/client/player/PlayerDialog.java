/*
 * Builds and shows a styled AlertDialog for the player. The Builder collects a title, icon,
 * message, button texts, callbacks, an optional custom view and a cancelable flag, and build()
 * copies them into a PlayerDialog. show() inflates a one- or two-button layout and wires
 * CancelClickListener, DismissClickListener and ConfirmClickListener, which read the
 * package-private fields dialog, cancelable and the two callbacks. It then creates and displays
 * the AlertDialog, and DialogDismissListener restores immersive mode once the dialog closes.
 * dismiss() and isShowing() can be called before show(), while dialog is still null.
 */
package com.telribex.client.player;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylara.acsdk.android.R;
import com.cylara.utils.Log;
import com.telribex.client.utils.AppUtils;

public class PlayerDialog {

    /**
     * Null until show() runs, and replaced by a new AlertDialog on each call; the listener classes
     * in this package read it directly to dismiss the dialog and to pass it to callbacks.
     */
    AlertDialog dialog;
    /**
     * Used for inflation and resources, and read by DialogDismissListener to find an Activity
     * window.
     */
    Context context;
    private View customView;
    DialogCallback confirmListener;
    private String confirmText;
    DialogCallback cancelListener;
    private String cancelText;
    private String title;
    private CharSequence message;
    private int iconRes;
    /**
     * When false, root-view clicks are ignored and the AlertDialog itself is made non-cancelable.
     */
    boolean cancelable;

    private PlayerDialog(Builder builder) {
        this.title = builder.title;
        this.iconRes = builder.iconRes;
        this.message = builder.message;
        this.confirmText = builder.confirmText;
        this.confirmListener = builder.confirmListener;
        this.cancelText = builder.cancelText;
        this.cancelListener = builder.cancelListener;
        this.context = builder.context;
        this.customView = builder.customView;
        this.cancelable = builder.cancelable;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AcsDialog);
        // The single-button layout is chosen when either text is null or empty; for example,
        // confirm text "OK" with no cancel text gives one button, and only both texts together
        // give the two-button layout.
        View rootView = View.inflate(this.context,
                TextUtils.isEmpty(cancelText) || TextUtils.isEmpty(confirmText)
                        ? R.layout.view_dialog_tip_single_button
                        : R.layout.view_dialog_tip_two_button, null);

        TextView titleText = rootView.findViewById(R.id.dialog_title);
        TextView contentText = rootView.findViewById(R.id.dialog_content);
        TextView confirmText = rootView.findViewById(R.id.dialog_confirm);
        ImageView iconImg = rootView.findViewById(R.id.dialog_icon);
        // findViewById returns null when the inflated layout has no view with that id, which is
        // why the two button setups below are guarded.
        TextView cancelText = rootView.findViewById(R.id.dialog_cancel);
        ViewGroup parent = rootView.findViewById(R.id.parent);

        // A click on the root view goes through CancelClickListener, which dismisses only when
        // cancelable is true.
        rootView.setOnClickListener(new CancelClickListener(this));
        // A custom view replaces all of parent's children, and the title, message, icon and button
        // wiring below is skipped.
        if (null != customView) {
            parent.removeAllViews();
            ViewGroup customParent = (ViewGroup) customView.getParent();
            // A View can have only one parent, and addView throws IllegalStateException otherwise,
            // so a custom view that is still attached somewhere else is detached first.
            if (null != customParent) {
                customParent.removeView(customView);
            }
            parent.addView(customView);
        } else {
            if (null != cancelText) {
                cancelText.setText(this.cancelText);
                cancelText.setOnClickListener(new DismissClickListener(PlayerDialog.this));
            }

            if (null != confirmText) {
                confirmText.setText(PlayerDialog.this.confirmText);
                confirmText.setOnClickListener(new ConfirmClickListener(PlayerDialog.this));
            }

            contentText.setText(message);
            // A null or empty title falls back to the dialog_title string resource.
            titleText.setText(TextUtils.isEmpty(title) ? context.getResources().getText(R.string.dialog_title) : title);
            iconImg.setImageResource(iconRes);
            confirmText.setText(PlayerDialog.this.confirmText);
        }

        builder.setView(rootView);
        builder.setCancelable(cancelable);
        this.dialog = builder.create();
        this.dialog.setCancelable(cancelable);
        this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The window is not focusable while it is being set up and shown; the flag is cleared only
        // after show(), once the immersive flags from createDialog are in place.
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Every dismissal, whatever triggers it, reapplies immersive mode to the host window
        // through DialogDismissListener.
        this.dialog.setOnDismissListener(new DialogDismissListener(PlayerDialog.this));
        // Nothing is shown if createDialog reports a null dialog.
        if (!this.createDialog()) {
            return;
        }
        Window window = this.dialog.getWindow();
        // Let the dialog extend into the display cutout area
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
            // On API 28 and up, these flags also let the dialog content lay out as if full screen,
            // behind the system bars.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        this.dialog.show();
        this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Reapplies the transparent background and full-width layout and puts the window into
     * immersive mode; returns false and logs an error when dialog is null.
     */
    private boolean createDialog() {
        if (null == this.dialog) {
            Log.error("AcsPlayDialog", "createDialog error, dialog is null");
            return false;
        }
        this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        AppUtils.setImmersiveMode(this.dialog.getWindow());
        return true;
    }

    /**
     * Before show() has run, this only logs an error; otherwise dismissing the AlertDialog also
     * runs DialogDismissListener.
     */
    public void dismiss() {
        if (null == this.dialog) {
            Log.error("AcsPlayDialog", "dismiss error, dialog is null");
            return;
        }
        this.dialog.dismiss();
    }

    /**
     * False until show() has created the dialog.
     */
    public boolean isShowing() {
        if (null == this.dialog) {
            return false;
        }
        return this.dialog.isShowing();
    }

    /**
     * Receives the underlying AlertDialog, which every click listener has already dismissed before
     * the call.
     */
    public interface DialogCallback {
        void onAction(AlertDialog dialog);
    }

    /**
     * Fluent builder in which each setter returns this; by default the icon is the bell drawable,
     * cancelable is true and everything else is null, which show() treats as a single button with
     * the default title.
     */
    public static final class Builder {
        private String title;
        private int iconRes = R.drawable.ic_bell_white;
        private CharSequence message;
        private String confirmText;
        private DialogCallback confirmListener;
        private String cancelText;
        private DialogCallback cancelListener;
        private Context context;
        private View customView;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public PlayerDialog build() {
            return new PlayerDialog(this);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Leaving either this or the negative text empty selects the single-button layout.
         */
        public Builder setPositiveText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public Builder setPositiveListener(DialogCallback listener) {
            this.confirmListener = listener;
            return this;
        }

        public Builder setNegativeText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        /**
         * Called after dismissal by the cancel button and, when the dialog is cancelable, by a
         * root-view click.
         */
        public Builder setCancelListener(DialogCallback listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * When set, show() shows this view in place of the title, message, icon and buttons, and
         * wires no button listeners.
         */
        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
    }
}
