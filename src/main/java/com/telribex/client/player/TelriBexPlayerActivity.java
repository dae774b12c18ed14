/*
 * Runs the built-in player screen. onCreate lays out the overlays, adds a PlayerFragment
 * synchronously, binds it to the client and then takes its callback, so fragment messages pass
 * through handleMessage. handleMessage acts on the codes this screen owns and then forwards every
 * message to TelriBexClientInternal's handler. Each lifecycle step is reported to every registered
 * client callback, and onDestroy undoes what onCreate registered. Gamepad input becomes keys or
 * scaled touches on the video view, and the volume keys show a bar that hides itself.
 */
package com.telribex.client.player;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.frame.MessageEntry;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log;
import com.ixdevia.client.playerextra.gamepad.GamepadMapper;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TelriBexConst;
import com.telribex.client.eventbus.EventMessage;
import com.telribex.client.eventbus.Eventbus;
import com.telribex.client.eventbus.Subscribe;
import com.telribex.client.eventbus.ThreadMode;
import com.telribex.client.receiver.ConnectivityReceiver;
import com.telribex.client.receiver.ScreenStatusReceiver;
import com.telribex.client.utils.AppUtils;
import com.telribex.client.utils.notch.NotchAdapter;
import com.telribex.client.widget.AuthLayout;
import com.telribex.client.widget.BarrageView;
import com.telribex.client.widget.DefaultLayout;
import com.telribex.client.widget.ProfessionLayout;
import com.telribex.client.widget.TouchProgressBar;
import com.telribex.client.widget.ViewListenerRegistry;
import com.zallevan.client.player.RetryHelper;
import com.zallevan.client.widget.ControlLayout;

import app.rotation.RotationObserver;

import org.json.JSONObject;

/**
 * The SDK's built-in player screen, opened by PlayerService when a stream starts and the app gave
 * no fragment of its own. It hosts a PlayerFragment bound to PlayerService and the overlays
 * (menus, room members, barrage, volume bar, text input). It takes the fragment's single callback
 * slot: the messages only this screen can handle are handled here, and every message is then
 * passed on to TelriBexClientInternal, as bindFragment would.
 */
public class TelriBexPlayerActivity extends AppCompatActivity implements Handler.Callback,
        GamepadMapper.TouchListener, RotationObserver.RotationListener {

    private static final String TAG = "TelriBexPlayerActivity";

    /**
     * The one main-looper handler, with this activity as its callback. It is passed to AuthLayout
     * and RotationObserver and also carries the delayed hide message 1301.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Set to the volume bar just before a fade starts.
     */
    View animatedView;
    PlayerFragment player;

    private DefaultLayout defaultLayout;
    private ProfessionLayout professionLayout;
    private ControlLayout controlLayout;
    private AuthLayout authLayout;
    private LinearLayout userListContainer;
    private BarrageView barrageView;
    private View volumeBar;
    private TouchProgressBar volumeProgress;
    private View loadingView;
    private EditText inputText;
    private GamepadMapper gamepadMapper;
    private RotationObserver rotationObserver;
    private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver();
    private final BroadcastReceiver screenStatusReceiver = new ScreenStatusReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchAdapter.getInstance().adaptActivity(this);
        setContentView(R.layout.activity_telribex_player);
        AppUtils.setImmersiveMode(getWindow());

        defaultLayout = findViewById(R.id.default_layout);
        professionLayout = findViewById(R.id.profession_layout);
        controlLayout = findViewById(R.id.control_layout);
        authLayout = findViewById(R.id.auth_layout);
        userListContainer = findViewById(R.id.user_list_container);
        barrageView = findViewById(R.id.barrage_view);
        volumeBar = findViewById(R.id.sys_vol);
        volumeProgress = findViewById(R.id.volume_progress);
        loadingView = findViewById(R.id.loading_view);
        inputText = findViewById(R.id.input_text);

        player = new PlayerFragment();
        // commitNow attaches the fragment at once, so it is in place before it is bound and given
        // a callback.
        getFragmentManager().beginTransaction().add(R.id.player_container, player).commitNow();
        TelriBexClient.bindFragment(player);
        // Set after bindFragment so that this activity holds the fragment's single callback slot.
        // handleMessage then passes each message on.
        player.setCallback(this);

        authLayout.setup(handler, userListContainer, IPlayer.player().slotInfo(), null);
        defaultLayout.getDebugTrigger().setOnLongClickListener(new DebugPanelLongClickListener(this));
        findViewById(R.id.sys_menu).setOnClickListener(new MenuButtonClickListener(this));
        volumeProgress.setProgressChangeListener(new VolumeSeekListener(this));
        volumeProgress.setOnTouchListener(new TouchUpListener(this));
        inputText.setOnEditorActionListener(new EditorSubmitListener(this));
        findViewById(R.id.input_send).setOnClickListener(new InputSendClickListener(this));
        // The soft-input option of PlayerFragment.initialize shows the text input bar.
        if (SystemHelper.getPrefs().getBoolean("fragmentEnableSoftInput", false)) {
            findViewById(R.id.input_bar).setVisibility(View.VISIBLE);
            AppUtils.simulateTap(inputText);
        }
        // The mode comes from the saved settings, with 0 if none is stored, and chooses which menu
        // overlay is shown.
        applyMode(AppUtils.getSettingsJson(this).optInt("mode", 0));
        showProfile(AppUtils.getProfile(this));

        // The mapper reports its virtual touches back through onTouchMotionEvent.
        gamepadMapper = new GamepadMapper(this, getIntent().getStringExtra("pkgs"), this);
        rotationObserver = new RotationObserver(handler, this).setListener(this);
        rotationObserver.register();
        // Connectivity broadcasts and screen on/off broadcasts go to their receivers for the
        // activity's lifetime. Both receivers are unregistered in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStatusReceiver, screenFilter);
        // Registering lets onEventMessage receive network events. The bus is process-wide, so the
        // registration is undone first in onDestroy.
        Eventbus.getDefault().register(this);
        // This service runs for as long as the screen exists and is stopped in onDestroy.
        startService(new Intent(this, AcsPlayerForegroundService.class));
        // Reported last, so callbacks see the screen fully set up.
        lifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_STOP);
    }

    /**
     * The fragment goes with the activity, and its onDestroy terminates the session.
     */
    @Override
    protected void onDestroy() {
        Eventbus.getDefault().unregister(this);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(screenStatusReceiver);
        rotationObserver.unregister();
        stopService(new Intent(this, AcsPlayerForegroundService.class));
        // Drops pending messages such as a delayed 1301, so no fade or forwarded message runs
        // after the screen has gone.
        handler.removeCallbacksAndMessages(null);
        barrageView.clear();
        super.onDestroy();
        // Reported after super.onDestroy, so callbacks get DESTROY once the fragment has gone with
        // the activity.
        lifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_DESTROY);
    }

    private void lifecycle(int state) {
        // Every registered callback receives the same state in turn, with this activity as the
        // first argument.
        for (TelriBexClient.Callback callback : TelriBexClientInternal.getCallbacks()) {
            callback.lifecycle(this, state);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 11:
                // The extension message string is handled with this activity as its context.
                TelriBexClientInternal.handleExtMessage(this, (String) msg.obj);
                break;
            case 1200: // the user confirmed the terminate dialog
                finish();
                break;
            case 1202: // first frame
                loadingView.setVisibility(View.GONE);
                break;
            case 1206:
                ViewListenerRegistry.getInstance().dispatchStatusMessage((String) msg.obj);
                break;
            case 1209: // arg1 1: the members format of roomUpdateInfo, 0: the old slots format
                if (msg.arg1 == 1) {
                    authLayout.sendSlot((JSONObject) msg.obj);
                } else {
                    authLayout.sendSlotOld((JSONObject) msg.obj);
                }
                break;
            case 1210:
                // arg1 carries the orientation to the registered listeners.
                ViewListenerRegistry.getInstance().dispatchOrientationChange(msg.arg1);
                break;
            case 1212: {
                MessageEntry entry = (MessageEntry) msg.obj;
                try {
                    // The entry's key becomes the sender name and its value the text. A JSON
                    // failure skips only this line.
                    barrageView.addBarrage(new JSONObject().put("name", entry.key).put("text", entry.value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 1301:
                // The delayed hide sent by hideVolumeBar(true) arrives here and fades the bar now.
                hideVolumeBar(false);
                break;
            case 5000:
                confirm(R.string.exit_or_not, new FinishActivityListener(this));
                break;
            case 5001: {
                // Flips the stored mute setting, so a muted app becomes unmuted and the other way
                // round. The client and the mute views receive the new value.
                boolean mute = !AppUtils.getMute(this);
                AppUtils.setMute(this, mute);
                TelriBexClient.mute(mute);
                ViewListenerRegistry.getInstance().dispatchMuteView(mute);
                break;
            }
            case 5002:
                // The new mode is stored before it is applied, so the next onCreate reads it back.
                AppUtils.setMode(this, (Integer) msg.obj);
                applyMode((Integer) msg.obj);
                break;
            case 5003:
                for (TelriBexClient.Callback callback : TelriBexClientInternal.getCallbacks()) {
                    // The chosen menu item goes to each callback together with this activity.
                    callback.onMenuOnClick(this, (Integer) msg.obj);
                }
                break;
            case 5005:
                confirm(R.string.reboot_or_not, new RebootDialogListener(this));
                break;
            case 5006:
                // Each 5006 or 5007 flips visibility, so a second message hides the panel again.
                toggle(authLayout);
                break;
            case 5007:
                toggle(userListContainer);
                break;
            case 5008: {
                int profile = (Integer) msg.obj;
                // The profile is stored and shown only when the client accepts it. If refused, the
                // views keep the old profile.
                if (TelriBexClient.setProfile(profile)) {
                    AppUtils.setProfile(this, profile);
                    showProfile(profile);
                }
                break;
            }
            case 5014:
                // Sent by the retry after it relaunched, and by the menu's navigation item.
                if (RetryHelper.getInstance().isRetrying()) {
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    // Outside a retry, this flips the navigation setting and the fragment redraws
                    // its virtual-key layout.
                    AppUtils.setNavigation(this, !AppUtils.getNavigation(this));
                    player.triggerVirkeyLayout();
                }
                break;
        }
        // Every message, whether handled above or not, also reaches the client's own handler.
        // Returning true marks it handled.
        TelriBexClientInternal.getHandler().dispatchMessage(msg);
        return true;
    }

    private void confirm(int message, PlayerDialog.DialogCallback onConfirm) {
        // Only the OK button runs onConfirm. Cancel just closes the dialog and leaves the stream
        // running.
        new PlayerDialog.Builder(this).setMessage(getString(message)).setNegativeText(getString(R.string.cancel))
                .setPositiveText(getString(R.string.ok)).setPositiveListener(onConfirm).build().show();
    }

    /**
     * Mode 0 shows the default menu overlay, mode 1 the compact professional toolbar.
     */
    private void applyMode(int mode) {
        // Any mode other than 1 counts as mode 0.
        if (mode == 1) {
            ViewListenerRegistry.getInstance().dispatchHide();
        } else {
            ViewListenerRegistry.getInstance().dispatchShow();
        }
    }

    private void showProfile(int profile) {
        // Both layouts receive the profile, whichever mode is shown.
        defaultLayout.setProfileView(profile);
        professionLayout.setProfileView(profile);
    }

    private static void toggle(View view) {
        // GONE instead of INVISIBLE, so a hidden panel takes no layout space.
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * A tap on the floating menu's popup closes it and opens the full menu.
     */
    void onMenuButtonClick() {
        controlLayout.toggle();
        ViewListenerRegistry.getInstance().dispatchShow();
        defaultLayout.setMenuVisible(true);
    }

    /**
     * Hides the volume bar two seconds later (message 1301), or now with a fade.
     */
    void hideVolumeBar(boolean delayed) {
        // Removing first keeps at most one pending hide. Each call restarts the two-second wait,
        // so repeated volume keys keep the bar up.
        handler.removeMessages(1301);
        if (delayed) {
            handler.sendEmptyMessageDelayed(1301, 2000);
            return;
        }
        animatedView = volumeBar;
        // Alpha goes from 1 to 0 over 300 ms. The end listener built with this activity runs when
        // the fade finishes.
        ObjectAnimator fade = ObjectAnimator.ofFloat(volumeBar, "alpha", 1f, 0f).setDuration(300);
        fade.addListener(new AnimationEndHideListener(this));
        fade.start();
    }

    private void showVolumeBar() {
        int volume = AppUtils.getSysVolume(this);
        // A negative value from AppUtils means no stored volume, so the music stream's level is
        // turned into a percentage. For example, 7 of 15 gives 7*100/15 = 46 in integer division,
        // and max(1) avoids dividing by a zero maximum.
        if (volume < 0) {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                    / Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
        volumeProgress.setProgress(volume);
        // Alpha is reset because an earlier fade leaves it at zero.
        volumeBar.setAlpha(1f);
        volumeBar.setVisibility(View.VISIBLE);
        hideVolumeBar(true);
    }

    /**
     * Types the input field's text on the cloud phone as key events, then clears the field.
     */
    static void submitInput(TelriBexPlayerActivity activity) {
        String text = activity.inputText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Turns each character into the virtual keyboard's key events: a down and up pair, with
        // modifier keys for shifted characters. The result is null when some character has no key.
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (events == null) {
            Log.warn(TAG, "submitInput: no key events for " + text);
            return;
        }
        for (KeyEvent event : events) {
            // Events are sent in order with their actions, so "Ab" sends shift with A, then B,
            // each as a down and then an up.
            TelriBexClient.sendKeyEvent(event.getKeyCode(), event.getAction());
        }
        // The field is cleared only after every event was sent. Empty or unmappable text leaves it
        // as it is.
        activity.inputText.setText("");
    }

    /**
     * The exit step after a reboot request: the result code goes to the caller and the screen
     * closes, which ends the session.
     */
    void exit(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMessage(EventMessage event) {
        // Every event is shown as a toast. MainThread delivery keeps this on the UI thread.
        Toast.makeText(this, event.msg, Toast.LENGTH_SHORT).show();
        // Network back while the session has ended: the SDK relaunches it and opens a new screen.
        if (event.what == 5 && !TelriBexClient.isPlaying()) {
            TelriBexClient.reconnect();
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The mapper sees each key first. A key it consumes reaches neither the volume check nor
        // the default handling.
        if (gamepadMapper.onKeyEvent(event)) {
            return true;
        }
        int keyCode = event.getKeyCode();
        // Only key-down shows the bar, and a held key's repeated downs keep restarting the hide
        // timer. The event still goes to super, so the system changes the volume.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            showVolumeBar();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Joystick and other generic motion goes to the mapper first, then to the default
        // handling.
        return gamepadMapper.onMotionEvent(event) || super.dispatchGenericMotionEvent(event);
    }

    /**
     * The gamepad's virtual touches are scaled from the mapping's space onto the video and
     * delivered to it like real touches.
     */
    @Override
    public void onTouchMotionEvent(MotionEvent event, int virtualWidth, int virtualHeight) {
        View video = player.getView();
        // Nothing is sent before the fragment has a view.
        if (event == null || video == null) {
            return;
        }
        Matrix scale = new Matrix();
        // Maps the mapping's space onto the view: a 1280x720 mapping on a 1920x1080 video view
        // scales by 1.5, so (100, 200) becomes (150, 300). transform changes the event in place.
        scale.setScale((float) video.getWidth() / virtualWidth, (float) video.getHeight() / virtualHeight);
        event.transform(scale);
        video.dispatchTouchEvent(event);
    }
}
