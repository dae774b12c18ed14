/*
 * Shows the members of a shared session twice: as draggable circle items inside this layout, and
 * as rows in a separate user list container. Through confirmation dialogs, the viewing user can
 * grant or revoke a member's control. Payloads go through sendSlot or sendSlotOld to a main-looper
 * handler, which calls addUsers for the newer "members" format keyed by token, or addUsersOld for
 * the older "data" format keyed by integer id. Once one format has drawn, the slotHandled and
 * oldSlotHandled flags make the other path return early. setup must run first: both drawing paths
 * return while the container is null, and they read currentSlot.
 */
package com.telribex.client.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevan.client.player.DragTouchListener;
import com.telribex.client.player.PlayerDialog;
import com.telribex.client.utils.AppUtils;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.Slot;
import com.cylara.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A LinearLayout whose children are the circle items built by addUsers or addUsersOld; each
 * rebuild removes and re-adds them all.
 */
public class AuthLayout extends LinearLayout {
    private static final String TAG = "AuthLayout";
    /**
     * The what code for a new-format payload; handleMessage compares it with MESSAGE_SLOT_OLD, so
     * the two values only need to differ.
     */
    private static final int MESSAGE_SLOT = 0xff00;

    /**
     * Set by setup. Its uid picks the member whose row drives local input control, its token or id
     * picks whose change brings a tip dialog, and its admin flag decides whether clicks open grant
     * and revoke dialogs.
     */
    private Slot currentSlot;
    /**
     * Holds at most one shown dialog; every show method dismisses the previous one before building
     * its replacement.
     */
    private PlayerDialog dialog;
    /**
     * Bound to the main looper, so payloads posted from any thread are drawn on the UI thread. The
     * message's obj is cast to JSONObject, so only sendSlot and sendSlotOld should post to it.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message message) {
            Log.info(TAG, "======Message======" + message.what);
            super.handleMessage(message);
            int what = message.what;
            if (what == MESSAGE_SLOT) {
                addUsers((JSONObject) message.obj);
            } else if (what == MESSAGE_SLOT_OLD) {
                addUsersOld((JSONObject) message.obj);
            }
        }
    };
    /**
     * The external list that receives one row per member; it comes from setup and stays null until
     * then.
     */
    private LinearLayout userListContainer;
    /**
     * Holds the last control status told to the current slot's user. It starts false, so the first
     * tip shows only when a payload reports that user as controllable.
     */
    private AtomicBoolean tipShown = new AtomicBoolean(false);
    /**
     * Tokens of controllable members from the newer format, rebuilt from empty on every redraw by
     * either path.
     */
    List<String> authorizedTokens = new ArrayList<>();
    /**
     * Ids of controllable members from the older format; a contains check keeps out duplicates.
     */
    List<Integer> authorizedIds = new ArrayList<>();
    /**
     * The what code for an old-format payload; addUsers also posts it when a payload has no
     * "members" array.
     */
    private static final int MESSAGE_SLOT_OLD = 0xff11;
    /**
     * Set once the newer format has drawn; after that addUsersOld returns at once, and this class
     * never clears it.
     */
    private AtomicBoolean slotHandled = new AtomicBoolean(false);
    /**
     * Set once the older format has drawn; after that addUsers ignores any payload that does have
     * "members".
     */
    private AtomicBoolean oldSlotHandled = new AtomicBoolean(false);
    
    /**
     * None of the three constructors prepares the container or slot, so setup must still be called
     * after construction.
     */
    public AuthLayout(Context context) {
        super(context);
    }

    public AuthLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Callers set tipShown to the new status before calling, so true selects the authorized text
     * and false the revoked text. The username is put into the resource string by String.format
     * and the result is parsed as HTML. The dialog has only an acknowledge button.
     */
    private void showTipDialog(String username) {
        String title = getResources().getString(R.string.dialog_title);
        Spanned message;
        if (tipShown.get()) {
            message = Html.fromHtml(String.format(getResources().getString(R.string.auth_label_audience), username));
        } else {
            message = Html.fromHtml(String.format(getResources().getString(R.string.un_auth_label_audience), username));
        }
        // Dismissing first keeps only one dialog on screen and leaves no shown dialog without a
        // reference.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new PlayerDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setPositiveText(getResources().getString(R.string.dialog_know))
                .setTitle(title)
                .setMessage(message)
                .build();
        dialog.show();
    }

    /**
     * Toggles every child but the first between alpha 0.3 and full alpha in 300 ms. The layout's
     * key_animation tag says which way the next toggle goes: true fades in, false or missing fades
     * out.
     */
    static void animateChildren(AuthLayout layout) {
        if (layout.getChildCount() >= 1) {
            AnimatorSet set = new AnimatorSet();
            // Animating the layout from 1 to 1 changes nothing visible, but gives play() an
            // anchor. Each child animator is added with after(), so all children fade together and
            // the anchor runs when they end.
            AnimatorSet.Builder builder = set.play(ObjectAnimator.ofFloat(layout, "alpha", 1.0F, 1.0F));
            for (int i = 1; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child != null) {
                    // the key_animation tag is true while the children are faded out
                    if (layout.getTag(R.id.key_animation) != null && (Boolean) layout.getTag(R.id.key_animation)) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(child, "alpha", 0.3F, 1.0F).setDuration(300L);
                        animator.addListener(new ShowOnStartListener(layout, child));
                        // The tag flips only while the last child is handled, so every child in
                        // this pass reads the same direction; flipping earlier would send later
                        // children the other way.
                        if (i == layout.getChildCount() - 1) {
                            layout.setTag(R.id.key_animation, Boolean.FALSE);
                        }
                        // after() ties this animator only to the anchor, not to the other
                        // children, so the children start together rather than one after another.
                        builder.after(animator);
                    } else {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(child, "alpha", 1.0F, 0.3F).setDuration(300L);
                        animator.addListener(new HideOnEndListener(layout, child));
                        if (i == layout.getChildCount() - 1) {
                            layout.setTag(R.id.key_animation, Boolean.TRUE);
                        }
                        builder.after(animator);
                    }
                }
            }
            // start() is called once, after the set is built. A layout with only one child
            // animates nothing.
            set.start();
        }
    }

    /**
     * Builds a confirmation with cancel and authorize buttons for a token-keyed member. The
     * positive listener is made from this layout and the token, and the name is set into the
     * auth_label string as HTML.
     */
    static void showAuthDialog(AuthLayout layout, String token, String username) {
        if (layout.dialog != null) {
            layout.dialog.dismiss();
        }
        layout.dialog = new PlayerDialog.Builder(layout.getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(layout.getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(layout.getResources().getString(R.string.auth_label), username)))
                .setNegativeText(layout.getResources().getString(R.string.dialog_cancel))
                .setPositiveText(layout.getResources().getString(R.string.dialog_auth))
                .setPositiveListener(new GrantStringUserCallback(layout, token))
                .build();
        layout.dialog.show();
    }

    /**
     * The token-keyed revoke counterpart of showAuthDialog: same layout and buttons, the
     * un_auth_label text, and a positive listener made from the layout and token.
     */
    static void showUnAuthDialog(AuthLayout layout, String token, String username) {
        if (layout.dialog != null) {
            layout.dialog.dismiss();
        }
        layout.dialog = new PlayerDialog.Builder(layout.getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(layout.getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(layout.getResources().getString(R.string.un_auth_label), username)))
                .setNegativeText(layout.getResources().getString(R.string.dialog_cancel))
                .setPositiveText(layout.getResources().getString(R.string.dialog_un_auth))
                .setPositiveListener(new RevokeStringUserCallback(layout, token))
                .build();
        layout.dialog.show();
    }

    /**
     * The grant dialog for old-format members, keyed by the integer id instead of a token.
     */
    static void showAuthDialogById(AuthLayout layout, int id, String username) {
        if (layout.dialog != null) {
            layout.dialog.dismiss();
        }
        layout.dialog = new PlayerDialog.Builder(layout.getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(layout.getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(layout.getResources().getString(R.string.auth_label), username)))
                .setNegativeText(layout.getResources().getString(R.string.dialog_cancel))
                .setPositiveText(layout.getResources().getString(R.string.dialog_auth))
                .setPositiveListener(new GrantIntUserCallback(layout, id))
                .build();
        layout.dialog.show();
    }

    /**
     * The revoke dialog for old-format members, keyed by the integer id.
     */
    static void showUnAuthDialogById(AuthLayout layout, int id, String username) {
        if (layout.dialog != null) {
            layout.dialog.dismiss();
        }
        layout.dialog = new PlayerDialog.Builder(layout.getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(layout.getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(layout.getResources().getString(R.string.un_auth_label), username)))
                .setNegativeText(layout.getResources().getString(R.string.dialog_cancel))
                .setPositiveText(layout.getResources().getString(R.string.dialog_un_auth))
                .setPositiveListener(new RevokeIntUserCallback(layout, id))
                .build();
        layout.dialog.show();
    }

    /**
     * Stores the container and the current slot that addUsers and addUsersOld rely on. Call it
     * before any payload arrives: both paths dereference currentSlot.uid for every member.
     */
    public void setup(Handler messageHandler, LinearLayout userListContainer,
                      Slot mCurrentSlot, ArrayMap<String, JSONObject> userPermissions) {
        this.userListContainer = userListContainer;
        this.currentSlot = mCurrentSlot;
    }

    /**
     * Does not draw now; addUsers runs in a later main-looper message with this same JSONObject.
     */
    public void sendSlot(JSONObject userPermissions) {
        Log.info(TAG, "send MESSAGE_SLOT");
        messageHandler.obtainMessage(MESSAGE_SLOT, userPermissions).sendToTarget();
    }

    /**
     * Posts for addUsersOld; addUsers also calls this when a payload lacks "members", so the old
     * path runs in a later message, not within that call.
     */
    public void sendSlotOld(JSONObject userPermissions) {
        Log.info(TAG, "send MESSAGE_SLOT_OLD");
        messageHandler.obtainMessage(MESSAGE_SLOT_OLD, userPermissions).sendToTarget();
    }

    /**
     * Redraws from the newer format: the "members" array, where each entry has token, admin, uid,
     * version and an optional permissions object.
     */
    public void addUsers(JSONObject userPermissions) {
        Log.info(TAG, "addUsers");
        if (userListContainer == null || userPermissions == null) {
            return;
        }

        // A payload without "members" is taken as the older format and sent on unchanged.
        JSONArray userArray = userPermissions.optJSONArray("members");
        if (userArray == null) {
            // old format without members
            Log.info(TAG, "add old");
            sendSlotOld(userPermissions);
            return;
        }

        if (oldSlotHandled.get()) {
            // already old slot, not handle
            Log.info(TAG, "handle slot old , no handle");
            return;
        }

        // The first admin entry decides. A version code below 22115 sets adminNotNew and drops the
        // payload; "2.20.9" gives 22009, for example. No admin, or a version that does not parse,
        // leaves it false, so drawing goes ahead.
        boolean adminNotNew = false;
        for (int i = 0, l = userArray.length(); i < l; i++) {
            JSONObject user = userArray.optJSONObject(i);

            boolean admin = user.optBoolean("admin");
            String version = user.optString("version");
            if (!admin) {
                continue;
            }

            // -1 marks a version that failed to parse; the check below then leaves adminNotNew
            // unchanged.
            Integer versionCode = -1;
            try {
                versionCode = versionCode(version);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            Log.info(TAG, "admin versionCode is " + versionCode);
            if (-1 != versionCode) {
                // see versionCode: 2.21.15 gives 22115
                adminNotNew = !(versionCode >= 22115);
            }

            // The loop stops at the first admin whether or not the version parsed, so later admins
            // are never checked.
            break;
        }

        if (adminNotNew) {
            Log.info(TAG, "=======admin not new version return =======");
            return;
        }

        // Set before drawing, so any old-format payload that follows is ignored.
        slotHandled.set(true);
        Log.info(TAG, "reset all views");
        authorizedTokens.clear();
        userListContainer.removeAllViews();
        removeAllViews();
        // reset self view
        setTag(null);
        setTag(R.id.key_animation, false);
        // Hidden when there are no members, or when the current slot is admin and is listed alone.
        // With a non-admin slot and one member, the layout stays visible.
        if (userArray.length() == 0 || (currentSlot != null && currentSlot.admin && 1 == userArray.length())) {
            Log.info(TAG, "empty handle");
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        Log.info(TAG, "addUsers userArray = " + userArray.toString());
        for (int i = 0, l = userArray.length(); i < l; i++) {
            JSONObject user = userArray.optJSONObject(i);
            if (user == null) {
                continue;
            }

            // token
            String currentToken = user.optString("token");
            // admin
            boolean admin = user.optBoolean("admin");
            // permissions
            boolean controllable;
            JSONObject permissions = user.optJSONObject("permissions");
            // Admins are always controllable. Others count as controllable only when
            // permissions.control is 1, and a missing permissions object means not controllable.
            if (admin) {
                controllable = true;
            } else if (permissions != null) {
                controllable = 1 == permissions.optInt("control", 0);
            } else {
                controllable = false;
            }
            final String token = currentToken;
            // int uid
            final int uid = user.optInt("uid");

            // add user items to circle layout
            View userItem = inflate(getContext(), R.layout.view_circle_item_user, null);
            userItem.setTag(uid);
            TextView userName = userItem.findViewById(R.id.user_name);
            final ImageView userPhoto = userItem.findViewById(R.id.user_photo);
            userPhoto.setImageResource(AppUtils.getDefaultAvatarResId(getContext()));
            TextView userStatus = userItem.findViewById(R.id.user_status);
            // Starts with the unauthorized colour, switches to the authorized colour when
            // controllable, and is applied as a tint only on non-admin items.
            int authorizedColor = getContext().getResources().getColor(R.color.un_auth_color);
            userStatus.setText(admin ? R.string.user_anchor_text : R.string.user_audience_text);
            userStatus.setTextColor(admin ? getResources().getColor(R.color.anchor_color) : Color.WHITE);
            // update input control when this user is the current slot's user
            Log.info(TAG, "==========setControllable=======" + controllable);
            // For the current slot's own member, local input is enabled when the slot is admin or
            // the member is controllable. A non-admin slot whose member has control 0 gets input
            // disabled.
            if (currentSlot.uid.equals(String.valueOf(uid))) {
                AcsInputEx.setControllable(currentSlot.admin || controllable);
            }
            // update admin control and user authorize status
            if (controllable) {
                authorizedColor = getContext().getResources().getColor(R.color.auth_color);
                if (!admin) {
                    userStatus.setText(R.string.user_authorized_text);
                }
                authorizedTokens.add(currentToken);
            }
            if (!admin) {
                // config view tint color
                if (Build.VERSION.SDK_INT >= 21) {
                    userPhoto.setBackgroundTintList(ColorStateList.valueOf(authorizedColor));
                    userStatus.setBackgroundTintList(ColorStateList.valueOf(authorizedColor));
                } else {
                    DrawableCompat.setTint(userStatus.getBackground(), authorizedColor);
                    DrawableCompat.setTint(userPhoto.getBackground(), authorizedColor);
                }
            }
            // Every member shows the same name resource; no name is read from the payload.
            String username = getContext().getString(R.string.user_name_text);
            userName.setText(username);
            userItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping an admin item, or any item while the viewer is not admin, only
                    // toggles the fade. An admin viewer tapping a non-admin item gets the
                    // authorize or revoke dialog, chosen by that member's current status.
                    if (admin || (currentSlot != null && !currentSlot.admin)) {
                        AuthLayout.animateChildren(AuthLayout.this);
                    } else {
                        if (!controllable) {
                            AuthLayout.showAuthDialog(AuthLayout.this, token, userName.getText().toString());
                        } else {
                            AuthLayout.showUnAuthDialog(AuthLayout.this, token, userName.getText().toString());
                        }
                    }
                }
            });
            userItem.setOnTouchListener(new DragTouchListener(false, true, this));
            addView(userItem);
            // set tag
            setTag(userPermissions);
            Log.info(TAG, "addUsers add = " + currentToken);


            // add user item to the user list container
            final View layout = View.inflate(getContext(), R.layout.view_item_user, null);
            layout.setTag(uid);
            ImageView photo = layout.findViewById(R.id.user_photo);
            TextView status = layout.findViewById(R.id.user_name);
            TextView tvAuth = layout.findViewById(R.id.auth_user);
            TextView tvUnAuth = layout.findViewById(R.id.un_auth_user);
            status.setText(username);
            photo.setImageResource(AppUtils.getDefaultAvatarResId(getContext()));
            tvAuth.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAuthDialog(AuthLayout.this, token, status.getText().toString());
                }
            });

            tvUnAuth.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUnAuthDialog(AuthLayout.this, token, status.getText().toString());
                }
            });
            // The tip shows only for the current slot's member, only when the slot id is non-zero,
            // and only when the status differs from tipShown. For example, tipShown false and
            // controllable true sets it to true and shows the authorized text.
            if (controllable != tipShown.get() && token.equals(currentSlot.token) && currentSlot.id != 0) {
                Log.info(TAG, "showTipDialog");
                tipShown.set(controllable);
                showTipDialog(status.getText().toString());
            }
            // Only one action is offered per row: revoke when the member is controllable,
            // authorize otherwise.
            if (controllable) {
                tvUnAuth.setVisibility(View.VISIBLE);
                tvAuth.setVisibility(View.GONE);
            } else {
                tvUnAuth.setVisibility(View.GONE);
                tvAuth.setVisibility(View.VISIBLE);
            }
            // Admin rows are added but hidden, so the container keeps one row per member.
            if (admin) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
            }
            userListContainer.addView(layout);
            Log.info(TAG, "addUsers add = " + currentToken + "complete");
        }
    }

    /**
     * Redraws from the older format: the "data" array, where each entry has id, uid, admin,
     * control, version and authFeature.
     */
    public void addUsersOld(JSONObject data) {
        Log.info(TAG, "addUsersOld");
        if (userListContainer == null || data == null) {
            return;
        }

        if (slotHandled.get()) {
            // already new slot, not handle
            Log.info(TAG, "handle slot new , no handle");
            return;
        }

        // The default is true, so a payload with no admin, or whose admin version does not parse,
        // is dropped. With "2.21.15" the payload is dropped only when authFeature matches the
        // expected string; "2.20.0" always draws.
        boolean adminIsNew = true;
        // A payload without a "data" array draws nothing.
        JSONArray userArray = data.optJSONArray("data");
        if (userArray == null) {
            return;
        }
        for (int i = 0, l = userArray.length(); i < l; i++) {
            JSONObject user = userArray.optJSONObject(i);

            // admin
            boolean admin = user.optBoolean("admin");
            String authFeature = user.optString("authFeature");
            if (!admin) {
                continue;
            }

            Integer versionCode = -1;
            String version = user.optString("version");
            try {
                versionCode = versionCode(version);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            Log.info(TAG, "admin versionCode is " + versionCode);
            if (-1 != versionCode) {
                // see versionCode: 2.21.15 gives 22115
                adminIsNew = versionCode >= 22115 && "cloudapp-box".equals(authFeature);
            }

            break;
        }

        if (adminIsNew) {
            Log.info(TAG, "=======admin is new version return =======");
            return;
        }

        // Set before drawing, so any later new-format payload is ignored by addUsers.
        oldSlotHandled.set(true);
        Log.info(TAG, "addUsersOld reset all views");
        authorizedTokens.clear();
        userListContainer.removeAllViews();
        removeAllViews();
        // reset self view
        setTag(null);
        setTag(R.id.key_animation, false);
        // Same hiding rule as addUsers: no members, or an admin slot listed alone.
        if (userArray.length() == 0 || (currentSlot != null && currentSlot.admin && 1 == userArray.length())) {
            Log.info(TAG, "empty handle");
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        Log.info(TAG, "addUsersOld userArray = " + userArray.toString());
        for (int i = 0, l = userArray.length(); i < l; i++) {
            JSONObject user = userArray.optJSONObject(i);
            if (user == null) {
                continue;
            }

            // The id keys the old-format dialogs, authorizedIds and the tip check, much as the
            // token does in addUsers.
            final int id = user.optInt("id");
            // admin
            boolean admin = user.optBoolean("admin");
            // control
            boolean controllable = "true".equals(user.optString("control", "false"));
            // int uid
            final int uid = user.optInt("uid");

            // add user items to circle layout
            View userItem = inflate(getContext(), R.layout.view_circle_item_user, null);
            userItem.setTag(uid);
            TextView userName = userItem.findViewById(R.id.user_name);
            final ImageView userPhoto = userItem.findViewById(R.id.user_photo);
            userPhoto.setImageResource(AppUtils.getDefaultAvatarResId(getContext()));
            TextView userStatus = userItem.findViewById(R.id.user_status);
            int authorizedColor = getContext().getResources().getColor(R.color.un_auth_color);
            userStatus.setText(admin ? R.string.user_anchor_text : R.string.user_audience_text);
            userStatus.setTextColor(admin ? getResources().getColor(R.color.anchor_color) : Color.WHITE);
            // control
            Log.info(TAG, "==========addUsersOld setControllable=======" + controllable);
            if (currentSlot.uid.equals(String.valueOf(uid))) {
                AcsInputEx.setControllable(currentSlot.admin || controllable);
            }
            // update admin control and user authorize status
            if (controllable) {
                authorizedColor = getContext().getResources().getColor(R.color.auth_color);
                if (!admin) {
                    userStatus.setText(R.string.user_authorized_text);
                }
                // The contains check keeps an id from being listed twice across repeated payloads.
                if (!authorizedIds.contains(id)) {
                    authorizedIds.add(id);
                }
            }
            if (!admin) {
                // config view tint color
                if (Build.VERSION.SDK_INT >= 21) {
                    userPhoto.setBackgroundTintList(ColorStateList.valueOf(authorizedColor));
                    userStatus.setBackgroundTintList(ColorStateList.valueOf(authorizedColor));
                } else {
                    DrawableCompat.setTint(userStatus.getBackground(), authorizedColor);
                    DrawableCompat.setTint(userPhoto.getBackground(), authorizedColor);
                }
            }
            String username = getContext().getString(R.string.user_name_text);
            userName.setText(username);
            // Same click rule as addUsers, but the dialogs are keyed by id.
            userItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (admin || (currentSlot != null && !currentSlot.admin)) {
                        AuthLayout.animateChildren(AuthLayout.this);
                    } else {
                        if (!controllable) {
                            AuthLayout.showAuthDialogById(AuthLayout.this, id, userName.getText().toString());
                        } else {
                            AuthLayout.showUnAuthDialogById(AuthLayout.this, id, userName.getText().toString());
                        }
                    }
                }
            });
            userItem.setOnTouchListener(new DragTouchListener(false, true, this));
            addView(userItem);
            // set tag
            setTag(data);
            Log.info(TAG, "addUsersOld add = " + id);

            // add user item to the user list container
            final View layout = View.inflate(getContext(), R.layout.view_item_user, null);
            layout.setTag(uid);
            ImageView photo = layout.findViewById(R.id.user_photo);
            TextView status = layout.findViewById(R.id.user_name);
            TextView tvAuth = layout.findViewById(R.id.auth_user);
            TextView tvUnAuth = layout.findViewById(R.id.un_auth_user);
            status.setText(username);
            photo.setImageResource(AppUtils.getDefaultAvatarResId(getContext()));
            tvAuth.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAuthDialogById(AuthLayout.this, id, status.getText().toString());
                }
            });

            tvUnAuth.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUnAuthDialogById(AuthLayout.this, id, status.getText().toString());
                }
            });

            // As in addUsers, but it matches on id against currentSlot.id, and a zero id never
            // shows a tip.
            if (controllable != tipShown.get() && id == currentSlot.id && currentSlot.id != 0) {
                Log.info(TAG, "showTipDialog");
                tipShown.set(controllable);
                showTipDialog(status.getText().toString());
            }

            if (controllable) {
                tvUnAuth.setVisibility(View.VISIBLE);
                tvAuth.setVisibility(View.GONE);
            } else {
                tvUnAuth.setVisibility(View.GONE);
                tvAuth.setVisibility(View.VISIBLE);
            }
            if (admin) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
            }
            // Admin rows are hidden just above but still added, matching the new-format path.
            userListContainer.addView(layout);
            Log.info(TAG, "addUsersOld add = " + id + "complete");
        }
    }

    /**
     * The version code is major * 10000 + minor * 100 + patch, so 2.21.15 gives 22115 and 3.0
     * gives 30000. Throws NumberFormatException for a part that is not a number.
     */
    private static int versionCode(String version) {
        String[] parts = (version + ".0.0").split("\\.");
        return Integer.valueOf(parts[0]) * 10000 + Integer.valueOf(parts[1]) * 100 + Integer.valueOf(parts[2]);
    }
}
