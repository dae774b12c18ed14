/*
 * Provides the default player overlay: it inflates view_default into itself and fills
 * menu_container with a portrait or landscape menu, rebuilt from scratch on each
 * onOrientationChange. Each rebuild looks up the menu views again, rewires their clicks to onClick
 * and reapplies the stored navigation, mute and profile state. onClick maps each control to a
 * numbered PlayerService message and an optional tracking event. The PlayerViewListener callbacks
 * received through ViewListenerRegistry update the signal text, the mute state and the overlay
 * visibility.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telribex.client.api.TelriBexConst;
import com.telribex.client.player.PlayerService;
import com.telribex.client.utils.AppUtils;
import com.cylara.acsdk.android.R;

import java.util.ArrayList;
import java.util.List;

public class DefaultLayout extends RelativeLayout implements PlayerViewListener {

    private int layoutRes = R.layout.view_default_menu_port;
    private ViewGroup rootView;
    private LinearLayout menuContainer;
    private View menuView;

    private TextView pingText;
    private TextView switchText;
    private TextView muteText;
    private TextView sysText;
    private TextView navigationText;
    private TextView authText;
    private TextView audienceText;
    private Button exitButton;
    private TextView shareText;
    private TextView uploadText;
    private TextView debugTrigger;

    private ViewGroup menuRoot;
    /**
     * Filled in index order 0 auto, 1 speed, 2 normal, 3 high, which matches the range that
     * setProfileView accepts.
     */
    private List<TextView> profileViews = new ArrayList<>();

    /**
     * Last profile accepted by setProfileView; -1 means none yet. It is reapplied after each menu
     * rebuild.
     */
    private int profile = -1;

    public DefaultLayout(Context context) {
        this(context, null);
    }

    public DefaultLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * menuContainer must be found before onOrientationChange runs, because that call clears and
     * fills it; the first build always uses portrait.
     */
    private void initViews(Context context) {
        View root = View.inflate(context, R.layout.view_default, this);
        rootView = root.findViewById(R.id.dm_root);

        menuContainer = root.findViewById(R.id.menu_container);
        onOrientationChange(Configuration.ORIENTATION_PORTRAIT);

        // Registered in the constructor and again on each attach, but removed only in
        // onDetachedFromWindow, so a view that is never attached stays registered.
        ViewListenerRegistry.InstanceHolder.INSTANCE.addListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewListenerRegistry.InstanceHolder.INSTANCE.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ViewListenerRegistry.InstanceHolder.INSTANCE.removeListener(this);
    }

    public TextView getDebugTrigger(){
        return debugTrigger;
    }

    @Override
    public void setMuteView(boolean muted) {
        // Selected means sound is on: the view is selected exactly when muted is false.
        muteText.setSelected(!muted);
    }
    @Override
    public void onStatusUpdate(String from, String ping, boolean pingError) {
        // A true pingError shows the bad-signal icon; the ping text is set in either case.
        if (pingError) {
            pingText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signal_bad, 0, 0, 0);
        } else {
            pingText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signal_good, 0, 0, 0);
        }
        pingText.setText(ping);
    }
    @Override
    public void onFullscreenChanged(boolean fullscreen) {
    }

    @Override
    public void onOrientationChange(int orientation) {

        // Any orientation other than portrait, undefined included, gets the landscape menu.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutRes = R.layout.view_default_menu_port;
        } else {
            layoutRes = R.layout.view_default_menu_land;
        }
        // The old menu views are dropped, so every field below must be reassigned from the new
        // menuView and every listener set again.
        menuContainer.removeAllViews();

        menuView = inflate(getContext(), layoutRes, null);

        // Only layouts that contain rotation_container are rotated, by 270 degrees, and only for a
        // defined orientation.
        RotationLayout rotationLayout = menuView.findViewById(R.id.rotation_container);
        if (rotationLayout != null) {
            if (orientation != Configuration.ORIENTATION_UNDEFINED) {
                rotationLayout.setAngle(270);
            }
        }

        menuContainer.addView(menuView);

        debugTrigger = menuView.findViewById(R.id.debugTrigger);

        menuRoot = menuView.findViewById(R.id.dm_menu_root);

        pingText = menuView.findViewById(R.id.dm_tv_ping);
        switchText = menuView.findViewById(R.id.dm_tv_switch);
        muteText = menuView.findViewById(R.id.dm_tv_mute);
        sysText = menuView.findViewById(R.id.dm_tv_sys);
        navigationText = menuView.findViewById(R.id.dm_tv_navigation);
        authText = menuView.findViewById(R.id.dm_tv_auth);
        audienceText = menuView.findViewById(R.id.dm_tv_audience);

        exitButton = menuView.findViewById(R.id.dm_btn_exit);
        shareText = menuView.findViewById(R.id.dm_tv_share);
        uploadText = menuView.findViewById(R.id.dm_tv_upload);

        profileViews.clear();

        profileViews.add(menuView.findViewById(R.id.dm_tv_prof_auto));
        profileViews.add(menuView.findViewById(R.id.dm_tv_prof_speed));
        profileViews.add(menuView.findViewById(R.id.dm_tv_prof_normal));
        profileViews.add(menuView.findViewById(R.id.dm_tv_prof_high));


        // After setMenuVisible has run, rootView is clickable only while the menu is open: opening
        // sets a click listener and closing clears clickable. A rebuild therefore keeps the menu
        // open or closed as it was.
        menuRoot.setVisibility((rootView.isClickable() ? View.VISIBLE : View.GONE));
        boolean navigation = AppUtils.getNavigation(getContext());
        navigationText.setSelected(navigation);

        menuRoot.setOnClickListener(this);
        switchText.setOnClickListener(this);
        muteText.setOnClickListener(this);
        sysText.setOnClickListener(this);
        navigationText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        uploadText.setOnClickListener(this);
        authText.setOnClickListener(this);
        audienceText.setOnClickListener(this);


        for (TextView v : profileViews) {
            v.setOnClickListener(this);
        }

        exitButton.setOnClickListener(this);


        // Has no effect while profile is still -1, because setProfileView ignores out-of-range
        // values.
        setProfileView(profile);

        boolean muted = AppUtils.getMute(getContext());
        setMuteView(muted);
    }

    @Override
    public void onShow() {
        // Showing the overlay always starts with the menu closed.
        rootView.setVisibility(VISIBLE);
        setMenuVisible(false);
    }

    @Override
    public void onHide() {
        rootView.setVisibility(GONE);
    }

    /**
     * Opening dims rootView and sets onClick on it, which also makes it clickable, so a tap
     * outside the menu reaches the dm_root branch and closes the menu. Closing restores the
     * transparent background and turns clickability off.
     */
    public void setMenuVisible(boolean visible) {
        if (visible) {
            menuRoot.setVisibility(View.VISIBLE);
            rootView.setBackgroundColor(Color.parseColor("#bfc7c7c7"));
            rootView.setOnClickListener(this);
        } else {
            menuRoot.setVisibility(View.GONE);
            rootView.setBackgroundColor(getResources().getColor(R.color.transparent));
            rootView.setClickable(false);
        }
    }


    public void setProfileView(int profile) {
        // Values outside 0..3 are ignored and leave the stored profile unchanged. The chosen view
        // gets the shape_btn_mute background and the others get shape_btn_normal; profile 2
        // highlights the normal-quality button.
        if (profile < 0 || profile > 3) return;
        this.profile = profile;
        for (int i = 0, size = profileViews.size(); i < size; i++) {
            TextView view = profileViews.get(i);

            if (view != null) {
                if (i == profile) {
                    view.setBackgroundResource(R.drawable.shape_btn_mute);
                } else {
                    view.setBackgroundResource(R.drawable.shape_btn_normal);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        String trackEvent = null;

        // Clicks on the menu panel do nothing here, but its listener makes the panel clickable, so
        // the click stops there instead of reaching dm_root and closing the menu.
        if (id == R.id.dm_menu_root) {

        } else if (id == R.id.dm_root) {
            if (menuRoot.isShown()) {
                setMenuVisible(false);
            }
        } else if (id == R.id.dm_tv_switch) {
            // Sends 5002 with 1 and then 5003 with the switch constant; ProfessionLayout's switch
            // button sends 5002 with 0.
            trackEvent = "player_trace_switch_mode_professional";
            PlayerService.getInstance().sendMessageWithObject(5002, 1);
            PlayerService.getInstance().sendMessageWithObject(5003, TelriBexConst.CLOUD_PHONE_MENU_SWITCH_MOD_PRO);
        } else if (id == R.id.dm_tv_mute) {
            PlayerService.getInstance().sendMessageWithObject(5001, null);
        } else if (id == R.id.dm_tv_sys) {
            trackEvent = "player_trace_click_reboot";
            setMenuVisible(false);
            PlayerService.getInstance().sendMessageWithObject(5005, null);
        } else if (id == R.id.dm_tv_navigation) {
            // The new selected state is the stored navigation value inverted, read before message
            // 5014 is sent.
            navigationText.setSelected(!AppUtils.getNavigation(getContext()));
            PlayerService.getInstance().sendMessageWithObject(5014, null);
            trackEvent = "player_trace_click_navigation";
        } else if (id == R.id.dm_tv_auth) {
            trackEvent = "player_trace_click_show_auth";
            PlayerService.getInstance().sendMessageWithObject(5006, null);
        } else if (id == R.id.dm_tv_audience) {
            trackEvent = "player_trace_click_show_audience";
            PlayerService.getInstance().sendMessageWithObject(5007, null);
        } else if (id == R.id.dm_btn_exit) {
            trackEvent = "player_trace_click_exit";
            PlayerService.getInstance().sendMessageWithObject(5000, null);
        } else if (id == R.id.dm_tv_share) {
            trackEvent = "player_trace_click_share";
            PlayerService.getInstance().sendMessageWithObject(5003, TelriBexConst.CLOUD_PHONE_MENU_SHARE);
        } else if (id == R.id.dm_tv_upload) {
            trackEvent = "player_trace_click_upload";
            PlayerService.getInstance().sendMessageWithObject(5003, TelriBexConst.CLOUD_PHONE_MENU_UPLOAD);
        } else if (id == R.id.dm_tv_prof_high) {
            trackEvent = "player_trace_switch_profile_high";
            PlayerService.getInstance().sendMessageWithObject(5008, TelriBexConst.PROFILE_HIGH);
        } else if (id == R.id.dm_tv_prof_normal) {
            trackEvent = "player_trace_switch_profile_normal";
            PlayerService.getInstance().sendMessageWithObject(5008, TelriBexConst.PROFILE_NORMAL);
        } else if (id == R.id.dm_tv_prof_speed) {
            trackEvent = "player_trace_switch_profile_speed";
            PlayerService.getInstance().sendMessageWithObject(5008, TelriBexConst.PROFILE_SPEED);
        } else if (id == R.id.dm_tv_prof_auto) {
            trackEvent = "player_trace_switch_profile_auto";
            PlayerService.getInstance().sendMessageWithObject(5008, TelriBexConst.PROFILE_AUTO);
        }

        // trackEvent is still null for the mute, menu-root and dm_root clicks and for unknown ids,
        // and it is passed on unchanged.
        AppUtils.trackEvent(trackEvent);
    }
}
