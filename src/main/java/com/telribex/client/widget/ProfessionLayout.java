/*
 * Builds a horizontal toolbar from view_profession with exit, profile, mute, switch and share
 * controls and a pop-up profile list. onClick turns each control into a PlayerService message and
 * a tracking event, using the same codes as DefaultLayout, and toggles the profile list for the
 * profile button. onShow and onHide set this view's visibility opposite to what DefaultLayout does
 * with its overlay, so when both get the same call only one of them shows. It registers with
 * ViewListenerRegistry in the constructor and on attach, and removes itself on detach.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telribex.client.api.TelriBexConst;
import com.telribex.client.player.PlayerService;
import com.telribex.client.utils.AppUtils;
import com.cylara.acsdk.android.R;

import java.util.ArrayList;
import java.util.List;

public class ProfessionLayout extends LinearLayout implements PlayerViewListener{

    private View root;

    private TextView pingText, profileButton;
    private ImageView muteButton;
    private ImageView switchButton;
    private Button exitButton;

    private ImageView shareButton;
    private ImageView controlListButton;

    private ViewGroup profileList;
    /**
     * Index order 0 auto, 1 speed, 2 normal, 3 high; setProfileView uses the same index for this
     * list and for the profile string array.
     */
    private List<TextView> profileViews = new ArrayList<>();

    public ProfessionLayout(Context context) {
        this(context, null);
    }

    public ProfessionLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfessionLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        setOrientation(HORIZONTAL);
        root = inflate(context, R.layout.view_profession, this);

        exitButton = root.findViewById(R.id.pm_btn_exit);
        profileButton = root.findViewById(R.id.pm_btn_profile);
        muteButton = root.findViewById(R.id.pm_btn_mute);
        switchButton = root.findViewById(R.id.pm_btn_switch);
        pingText = root.findViewById(R.id.pm_tv_ping);

        shareButton = root.findViewById(R.id.pm_btn_share);
        profileList = root.findViewById(R.id.pm_vg_profile_list);
        controlListButton = root.findViewById(R.id.pm_btn_control_list);

        controlListButton.setVisibility(GONE);

        profileViews.clear();
        profileViews.add(root.findViewById(R.id.pm_tv_prof_auto));
        profileViews.add(root.findViewById(R.id.pm_tv_prof_speed));
        profileViews.add(root.findViewById(R.id.pm_tv_prof_normal));
        profileViews.add(root.findViewById(R.id.pm_tv_prof_high));


        exitButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // The listener makes the list container clickable, so taps in its gaps stop there instead
        // of reaching the views behind it.
        profileList.setOnClickListener(this);
        for (View v : profileViews) {
            v.setOnClickListener(this);
        }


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

    @Override
    public void onClick(View v) {
        String trackEvent = null;
        int id = v.getId();
        if(id == R.id.pm_btn_profile){
            // isShown also checks ancestors, so if the toolbar itself is hidden the list is made
            // visible and brought to the front rather than closed.
            if (!profileList.isShown()) {
                profileList.setVisibility(VISIBLE);
                profileList.bringToFront();
            } else {
                profileList.setVisibility(GONE);
            }
        } else if (id == R.id.pm_btn_exit) {
            trackEvent = "player_trace_click_exit";
            PlayerService.getInstance().sendMessageWithObject(5000, null);

        } else if (id == R.id.pm_btn_mute) {
            PlayerService.getInstance().sendMessageWithObject(5001, null);
        } else if (id == R.id.pm_btn_switch) {
            trackEvent = "player_trace_switch_mod_default";
            PlayerService.getInstance().sendMessageWithObject(5002, 0);
        } else if (id == R.id.pm_btn_share) {

            trackEvent = "player_trace_click_share";
            PlayerService.getInstance().sendMessageWithObject(5003, TelriBexConst.CLOUD_PHONE_MENU_SHARE);
        } else if (id == R.id.pm_tv_prof_high) {
            trackEvent = "player_trace_switch_profile_high";
            PlayerService.getInstance().sendMessageWithObject(5008, TelriBexConst.PROFILE_HIGH);
        } else if (id == R.id.pm_tv_prof_normal) {
            trackEvent = "player_trace_switch_profile_normal";
            PlayerService.getInstance().sendMessageWithObject(5008, TelriBexConst.PROFILE_NORMAL);
        } else if (id == R.id.pm_tv_prof_speed) {
            trackEvent = "player_trace_switch_profile_speed";
            PlayerService.getInstance().sendMessageWithObject(5008, TelriBexConst.PROFILE_SPEED);
        } else if (id == R.id.pm_tv_prof_auto) {
            trackEvent = "player_trace_switch_profile_auto";
            PlayerService.getInstance().sendMessageWithObject(5008, TelriBexConst.PROFILE_AUTO);
        } else if (id==R.id.pm_btn_control_list) {
            PlayerService.getInstance().sendMessageWithObject(5003, TelriBexConst.CLOUD_PHONE_MENU_CONTROL_LIST);
        }

        // trackEvent stays null for the profile toggle, the mute button and the control-list
        // branch.
        AppUtils.trackEvent(trackEvent);
    }
    @Override
    public void setMuteView(boolean mute) {
        // Selected means sound is on, as in DefaultLayout.
        muteButton.setSelected(!mute);
    }
    @Override
    public void onStatusUpdate(String from, String ping, boolean pingError) {
        if(pingError){
            pingText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signal_bad, 0,0,0);
        } else {
            pingText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signal_good, 0,0,0);
        }
        pingText.setText(ping);
    }

    @Override
    public void onFullscreenChanged(boolean fullscreen) {
        // Leaving fullscreen disables these buttons, and returning to fullscreen enables them.
        AppUtils.setViewEnabled(fullscreen, profileButton);
        AppUtils.setViewEnabled(fullscreen, muteButton);
        AppUtils.setViewEnabled(fullscreen, shareButton);
        AppUtils.setViewEnabled(fullscreen, switchButton);
    }

    @Override
    public void onOrientationChange(int orientation) {
    }

    @Override
    public void onShow() {
        // The toolbar is hidden while the overlay is shown and visible while it is hidden.
        this.setVisibility(GONE);
    }

    @Override
    public void onHide() {
        this.setVisibility(VISIBLE);
    }

    /**
     * The open profile list closes first, even for an out-of-range value, which then returns
     * without changing anything else. The chosen entry gets the selected text color and keeps its
     * background; the others get white text and the normal background. For profile 1, the speed
     * entry is highlighted.
     */
    public void setProfileView(int profile){
        if (this.profileList.getVisibility() == View.VISIBLE) {
            this.profileList.setVisibility(View.GONE);
        }

        if(profile < 0 || profile > 3) return;

        for (int i = 0, size = profileViews.size(); i < size; i++) {
            TextView view = profileViews.get(i);
            if (view != null){
                if (i == profile) {
                    view.setTextColor(this.getResources().getColor(R.color.color_btn_selected));
                } else {
                    view.setTextColor(Color.WHITE);
                    view.setBackgroundResource(R.drawable.shape_btn_normal);
                }
            }
        }
        // The array is indexed directly by profile, so it must hold at least four entries in
        // profileViews order; profile 1 shows the second entry followed by down_sign.
        String profileText = this.getResources().getStringArray(R.array.profile)[profile] + getResources().getString(R.string.down_sign);
        profileButton.setText(profileText);

    }

}
