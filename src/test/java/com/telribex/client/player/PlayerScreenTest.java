/*
 * Exercises the built-in player activity through a Robolectric controller. open starts the session
 * on the player screen with Engine's log recorded. Each test then taps views, feeds status
 * messages through Engine.status, and checks views, reporter calls, the settings JSON and Engine's
 * log. The helpers drive the main looper by hand: idle runs it over a span of its clock, while
 * until and untilStep poll a condition against a five-second wall-clock limit. tearDownScreen
 * stops the log, destroys the activity unless the test already did, and waits for onTerminated so
 * each test ends with its session over.
 */
package com.telribex.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylara.acsdk.adapter.Engine;
import com.cylara.acsdk.android.R;
import com.telribex.client.SdkTestBase;
import com.telribex.client.utils.AppUtils;
import com.telribex.client.widget.BarrageView;
import com.telribex.client.widget.ViewListenerRegistry;
import com.zallevan.client.widget.LoadingProgressDrawable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The built-in player screen as a user works it; its exit through the menu is in PlayerActivityTest. */
public class PlayerScreenTest extends SdkTestBase {

    private ActivityController<TelriBexPlayerActivity> controller;
    private TelriBexPlayerActivity activity;

    @After
    public void tearDownScreen() {
        Engine.stopLog();
        // Skipped when the test has destroyed the activity itself, as the lifecycle test does, so
        // it is never destroyed twice.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        settle();
        waitFor("onTerminated");
    }

    private void open() throws Exception {
        Engine.recordLog();
        controller = startOnPlayerActivity();
        activity = controller.get();
        // A zero duration runs only the tasks already due, without moving the looper clock.
        idle(Duration.ZERO);
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall time and the looper clock is never advanced here, so only tasks
        // already due run; the 10 ms sleep gives other threads time to post work. The final check
        // is returned so that a success on the last pass still counts.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(Duration.ZERO);
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper one message at a time until the condition holds (5 s at most). */
    private static boolean untilStep(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Running one task at a time lets the condition be seen between tasks, so a state that
            // a later task undoes, such as the loading view shown and then hidden, is not missed.
            // An idle queue means a short sleep while other threads post.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return condition.getAsBoolean();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    private List<String> calls(String prefix) {
        // Keeps calls starting with prefix and returns the text between their last ", " and their
        // final character; for example "p[x, 4001]" gives "4001".
        return reporter.calls.stream().filter(c -> c.startsWith(prefix))
                .map(c -> c.substring(c.lastIndexOf(", ") + 2, c.length() - 1)).collect(Collectors.toList());
    }

    @Test
    public void menusSwitchModesAndReportTheirItemsAndTheScreenLifecycle() throws Exception {
        open();
        assertEquals(List.of("4001", "4002", "4003"), calls("lifecycle["));

        tap(R.id.menu_control);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anchor_container).getVisibility());
        tap(R.id.sys_menu);
        // Advances the looper a second before checking, so delayed work from the menu switch has
        // run.
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.anchor_container).getVisibility());
        assertTrue(activity.findViewById(R.id.dm_menu_root).isShown());
        activity.findViewById(R.id.debugTrigger).performLongClick();
        assertTrue(activity.player.getView().findViewById(R.id.layout_debug_panel).isShown());

        tap(R.id.dm_tv_switch);
        assertEquals(View.GONE, activity.findViewById(R.id.dm_root).getVisibility());
        assertTrue(activity.findViewById(R.id.profession_layout).isShown());
        // The chosen mode is saved in the settings JSON: 1 after switching to the profession
        // layout, 0 after switching back.
        assertEquals(1, AppUtils.getSettingsJson(activity).getInt("mode"));
        ViewListenerRegistry.getInstance().dispatchFullscreen(false);
        ViewListenerRegistry.getInstance().dispatchFullscreen(true);
        assertTrue(activity.findViewById(R.id.pm_btn_share).isEnabled());
        tap(R.id.pm_btn_share);
        assertEquals(List.of("2007", "2001"), calls("onMenuOnClick["));
        tap(R.id.pm_btn_switch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dm_root).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.profession_layout).getVisibility());
        assertEquals(0, AppUtils.getSettingsJson(activity).getInt("mode"));

        controller.pause().stop().destroy();
        assertEquals(List.of("4001", "4002", "4003", "4004", "4005", "4006"), calls("lifecycle["));
    }

    @Test
    public void rebootFromTheMenuAsksThenRebootsTheCloudPhoneAndCloses() throws Exception {
        open();
        tap(R.id.dm_tv_sys);
        // The dialog most recently shown is the reboot prompt; confirming it must both log the
        // reboot extend message and finish the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.reboot_or_not),
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertTrue(Engine.logged("extend {\"action\":\"reboot\""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void roomMembersAndChatFromTheCloudAreShown() throws Exception {
        open();
        Engine.status(2101, "{\"code\":2101}");
        settle();
        Engine.status(11, "{\"action\":\"roomUpdateInfo\",\"members\":["
                + "{\"uid\":11,\"token\":\"a\",\"admin\":true,\"version\":\"2.21.15\"},"
                + "{\"uid\":12,\"token\":\"b\",\"permissions\":{\"control\":1}}]}");
        ViewGroup members = activity.findViewById(R.id.auth_layout);
        assertTrue(until(members::isShown));
        // Each member in the update gives one child in both the auth layout and the user list; a
        // later update with a third member grows the auth layout to three.
        assertEquals(2, members.getChildCount());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.user_list_container)).getChildCount());
        Engine.status(11, "{\"action\":\"roomUpdateInfo\",\"members\":["
                + "{\"uid\":11,\"token\":\"a\",\"admin\":true,\"version\":\"3.0.1\"},"
                + "{\"uid\":12,\"token\":\"b\"},{\"uid\":13,\"token\":\"c\"}]}");
        assertTrue(until(() -> members.getChildCount() == 3));

        String text = Base64.encodeToString("hello".getBytes("UTF-8"), Base64.NO_WRAP);
        Engine.status(2102, "{\"data\":{\"id\":1,\"uid\":\"viewer\",\"text\":\"" + text + "\"}}");
        List<View> items = new CopyOnWriteArrayList<>();
        ViewGroup.OnHierarchyChangeListener added = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                items.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        };
        ((ViewGroup) activity.findViewById(R.id.barrage_view)).setOnHierarchyChangeListener(added);
        // Sent again after the listener is attached, so the item it adds is recorded in items.
        Engine.status(2102, "{\"data\":{\"id\":1,\"uid\":\"viewer\",\"text\":\"" + text + "\"}}");
        assertTrue(until(() -> !items.isEmpty()));
        assertEquals("hello", ((TextView) items.get(0).findViewById(R.id.tv_barrage_item)).getText().toString());

        // An item that arrives before the view's first layout.
        BarrageView early = new BarrageView(activity, null);
        early.setOnHierarchyChangeListener(added);
        early.addBarrage(new JSONObject().put("text", "first"));
        assertTrue(until(() -> items.stream().anyMatch(
                item -> "first".equals(((TextView) item.findViewById(R.id.tv_barrage_item)).getText().toString()))));
    }

    @Test
    public void turningAutoRotationOffTellsTheCloudItIsOff() throws Exception {
        open();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertTrue(until(() -> Engine.count("isOpen\\\":false") > 0));
    }

    @Test
    public void volumeKeysShowTheVolumeBarWhichHidesTwoSecondsAfterTheTouch() throws Exception {
        open();
        View bar = activity.findViewById(R.id.sys_vol);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle(Duration.ZERO);
        assertTrue(bar.isShown());
        View slider = activity.findViewById(R.id.volume_progress);
        long t = SystemClock.uptimeMillis();
        // All three events share time t; the drag from y 200 up to 150 must raise the system
        // volume above zero.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 150, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 150, 0));
        assertTrue(AppUtils.getSysVolume(activity) > 0);
        // At 1.5 s after the touch the bar is still shown, and by 2.5 s it is gone, which brackets
        // the two-second hide.
        idle(Duration.ofMillis(1500));
        assertTrue(bar.isShown());
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void typedTextIsSentToTheCloudPhoneAsKeyEvents() throws Exception {
        open();
        EditText input = activity.findViewById(R.id.input_text);
        input.setText("ab");
        tap(R.id.input_send);
        // 29, 30 and 31 are KeyEvent's KEYCODE_A, B and C, and actions 0 and 1 are ACTION_DOWN and
        // ACTION_UP; these checks cover the down of a and the up of b.
        assertTrue(Engine.logged("key action 0 code 29"));
        assertTrue(Engine.logged("key action 1 code 30"));
        assertEquals("", input.getText().toString());
        input.setText("c");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Engine.logged("key action 0 code 31"));
    }

    @Test
    public void loadingViewShowsWhileABusyServiceIsRetriedAndHidesAtTheFirstFrame() throws Exception {
        open();
        View loading = activity.findViewById(R.id.loading_view);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(((ImageView) loading.findViewById(R.id.loading_image)).getDrawable() instanceof LoadingProgressDrawable);

        Engine.status(6, 1014, null);
        settle();
        // Moving the system clock 600 ms makes delayed tasks due without running them; untilStep
        // then runs them one at a time so the brief loading state is seen.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertTrue(untilStep(loading::isShown));
        // Unlike until alone, each poll also advances the looper 100 ms, so time moves forward
        // until the view hides, still bounded by the five-second wall limit.
        assertTrue(until(() -> {
            idle(Duration.ofMillis(100));
            return loading.getVisibility() == View.GONE;
        }));
        waitFor("onStreamStarted");
    }
}
