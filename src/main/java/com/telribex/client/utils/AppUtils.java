/*
 * Static helpers for screen metrics, stored player settings, view styling and small parsing jobs.
 * Settings live in a SharedPreferences file named from the player's "boxid" config, so every
 * getter and setter works on the store of the current box, and each setter commits synchronously.
 * Real screen size is read through reflection and feeds getSupportAspect, which maps the
 * long-to-short side ratio to one of four aspect codes. The rest are standalone: network check, dp
 * conversion, reflective event tracking, immersive mode, enabled-state tinting, a simulated tap
 * and Bundle masking.
 */
package com.telribex.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.utils.AppContextHolder;
import com.cylara.utils.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * setRoomId writes "roomId" to preferences and does not update this field.
     */
    public static int roomId;


    /**
     * 真实显示区域的尺寸
     */
    private static final DisplayMetrics getRealDisplayMetrics(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics is looked up and called by reflection; if that fails the exception is
        // printed and the fresh DisplayMetrics is returned with its fields still at zero.
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayMetrics;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        // A null context gives -1 rather than an exception; a failed metrics lookup gives 0
        // instead.
        if (context == null) {
            return -1;
        }

        DisplayMetrics displayMetrics = getRealDisplayMetrics(context);
        return displayMetrics.widthPixels;
    }

    /**
     * 获取屏幕高度
     *
     * @param activity Activity
     */
    public static int getScreenHeight(Context activity) {
        if (activity == null)
            return -1;

        // Stays -1 only for a null context.
        int result = -1;
        DisplayMetrics dm = getRealDisplayMetrics(activity);
        result = dm.heightPixels;
        return result;
    }


    /**
     * Each value falls back to a default when it is absent; navigation defaults to true, as in
     * getNavigation.
     */
    public static JSONObject getSettingsJson(Context context) {

        // Uses the same keys as the single getters, so the JSON matches them; sys_vol and roomId
        // are left out.
        SharedPreferences prefs = getPrefs(context);
        JSONObject settings = new JSONObject();
        try {
            settings.put("mode", prefs.getInt("mode", 0));
            settings.put("profile", prefs.getInt("profile", 0));
            settings.put("mute", prefs.getBoolean("mute", false));
            settings.put("navigation", prefs.getBoolean("navigation", true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings;
    }

    public static int getProfile(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("profile", 0);
    }

    public static void setProfile(Context context, int profile) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("profile", profile);
        // commit writes to disk on the calling thread; its success result is ignored.
        editor.commit();
    }


    /**
     * No matching getter here; the value is read back through getSettingsJson.
     */
    public static void setMode(Context context, int mode) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mode", mode);
        editor.commit();
    }

    public static void setNavigation(Context context, boolean navigation) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("navigation", navigation);
        editor.commit();
    }

    public static boolean getNavigation(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("navigation", true);
    }


    public static boolean getMute(Context context) {
        SharedPreferences prefs = getPrefs(context);
        boolean mute = prefs.getBoolean("mute", false);
        Log.info("Utils", "getMuteSetting mute = " + mute);
        return mute;
    }

    public static void setMute(Context context, boolean flag) {
        Log.info("Utils", "saveMuteSetting mute = " + flag);
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mute", flag);
        editor.commit();
    }

    public static void setSysVolume(Context context, int volume) {
        Log.info("Utils", "saveSysVol vol = " + volume);
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sys_vol", volume);
        editor.commit();
    }

    public static int getSysVolume(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // -1 means no volume has been saved yet for this box.
        return prefs.getInt("sys_vol", -1);
    }

    private static SharedPreferences getPrefs(Context context) {
        String boxId = getBoxId();
        // The file name is "player_config_" plus the URL-encoded box id, for example "box 1" gives
        // "player_config_box+1"; a null or empty id gives plain "player_config_", so a different
        // box id switches to a separate store.
        return context.getSharedPreferences("player_config_" + (TextUtils.isEmpty(boxId) ? "" : URLEncoder.encode(boxId)),
                Context.MODE_PRIVATE);
    }

    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5,
        // plus 0.5 is 8.0, so 8 px.
        return (int) (dp * scale + 0.5f);
    }
    public static int getDefaultAvatarResId(Context context) {
        String id = "user_default_avatar";
        int avatarResId = 0;
        if (!TextUtils.isEmpty(id)) {
            // Tries a drawable first, then a mipmap of the same name; 0 means neither exists in
            // this package.
            avatarResId = context.getResources().getIdentifier(id, "drawable", context.getPackageName());
        }
        if (avatarResId == 0) {
            if (!TextUtils.isEmpty(id)) {
                avatarResId = context.getResources().getIdentifier(id, "mipmap", context.getPackageName());
            }
        }
        return avatarResId;
    }

    public static void simulateTap(final EditText editText) {
        // After 500 ms a down and then an up event are dispatched at the view's bottom-right
        // corner, in the view's own coordinates, each with an event time 100 ms past its down
        // time.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                long downTime = SystemClock.uptimeMillis();
                editText.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_DOWN, editText.getWidth(), editText.getHeight(), 0));
                downTime = SystemClock.uptimeMillis();
                editText.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, editText.getWidth(), editText.getHeight(), 0));
            }
        }, 500);
    }

    public static void trackEvent(String viewName) {
        // Empty or null names return before any reflection.
        if (TextUtils.isEmpty(viewName)) return;
        // The class is found by name and created through its no-arg constructor, made accessible
        // even if private, and then track(String) is called; if anything fails, such as the class
        // being absent, the error is printed and nothing else happens.
        try {
            Class<?> c = Class.forName("com.pkfun.boxcloud.utils.TrackViewUtils");
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object o = constructor.newInstance();
            Method method = c.getMethod("track", String.class);
            method.invoke(o, viewName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static void setImmersiveMode(Window window) {
        if (window == null)
            return;
        View decorView = window.getDecorView();
        if (decorView == null)
            return;

        // Hides the status and navigation bars; the layout flags size the content as if the bars
        // were already hidden so it does not shift, and sticky immersive lets a swipe show the
        // bars briefly before they hide again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static void setViewEnabled(boolean enabled, View view) {
        view.setEnabled(enabled);
        ColorStateList stateListEnabled = ColorStateList.valueOf(Color.WHITE);
        // Alpha 0x66 is 102 of 255, so a disabled view is tinted white at 40 percent opacity.
        ColorStateList stateListDisabled = ColorStateList.valueOf(Color.parseColor("#66FFFFFF"));
        // Tint lists need API 21, so on older devices only the enabled flag changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ImageViews get an image tint, TextViews a background and text tint, and any other
            // view a background tint.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageTintList(enabled ? stateListEnabled : stateListDisabled);
            } else if (view instanceof TextView) {
                view.setBackgroundTintList(enabled ? stateListEnabled : stateListDisabled);
                ((TextView) view).setTextColor(enabled ? stateListEnabled : stateListDisabled);
            } else {
                view.setBackgroundTintList(enabled ? stateListEnabled : stateListDisabled);
            }
        }
    }

    public static final String getBoxId() {
        // getPrefs uses this value to name the preference file, so it decides which store every
        // setting goes to.
        return ((String) IPlayer.player().getConfig("boxid"));
    }
    public static void setRoomId(int roomid) {
        // Uses the context held by AppContextHolder, so no caller context is needed; the value
        // lands in the same box-scoped file as the other settings.
        SharedPreferences prefs = getPrefs(AppContextHolder.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("roomId", roomid);
        editor.commit();
    }
    public static int getSupportAspect() {
        Context appContext = AppContextHolder.getContext();

        if (appContext == null) {
            Log.info("Utils", " appContext is null , return default aspect");
            return 1;
        }

        int screenWidth = getScreenWidth(appContext);
        int screenHeight = getScreenHeight(appContext);

        int shortSide = Math.min(screenWidth, screenHeight);
        int longSide = Math.max(screenWidth, screenHeight);
        // A 2400x1080 screen gives 2400/1080 = 2.222, and 1920x1080 gives 1.778, whichever way the
        // device is rotated.
        float scale = (float) longSide / shortSide;

        Log.info("Utils", "getSupportAspect: screenWidth=" + screenWidth + ", screenHeight==" + screenHeight + ", scale==" + scale);

        // Codes 1 to 4 stand for targets 16:9, 2:1, 20:9 and 1.3; the nearest target by absolute
        // difference wins.
        int fullSideAspect = 1;
        float fullSideScale = 1.7777778f; // 16:9
        int normalAspect = 2;
        float normalScale = 2.0f; // 2:1
        int specialAspect = 3;
        float specialScale = 2.2222223f; // 20:9
        int defaultAspect = 4;
        float defaultScale = 1.3f;
        float fullSideGap = Math.abs(scale - fullSideScale);
        float normalGap = Math.abs(scale - normalScale);
        float defaultGap = Math.abs(scale - defaultScale);
        float specialGap = Math.abs(scale - specialScale);
        int aspect;

        // pick the aspect whose ratio is closest to the screen's
        if (specialGap <= normalGap && specialGap <= fullSideGap && specialGap <= defaultGap) {
            // Tested first, so 20:9 wins any tie; 2:1 wins ties against 16:9 and 1.3, and 16:9
            // wins ties against 1.3.
            aspect = specialAspect;
        } else if (normalGap <= specialGap && normalGap <= fullSideGap && normalGap <= defaultGap) {
            aspect = normalAspect;
        } else if ((fullSideGap <= specialGap && fullSideGap <= normalGap && fullSideGap <= defaultGap)
                || !(defaultGap <= specialGap) || !(defaultGap <= normalGap) || !(defaultGap <= fullSideGap)) {
            // If both sides read 0, scale is 0/0 = NaN, every gap comparison is false, and the
            // negated tests here choose code 1.
            aspect = fullSideAspect;
        } else {
            // Reached only when 1.3 is strictly nearest: 1024x768 gives 1.333, a gap of 0.033
            // against 0.444 for 16:9, so the code is 4.
            aspect = defaultAspect;

        }

        Log.info("Utils", "getSupportAspect, aspect is = " + aspect);
        return aspect;
    }

    /**
     * Returns true only when a context is given, there is an active network, and that network
     * reports itself available.
     */
    public static boolean isNetworkAvailable(Context context){
        if (context!=null){
            ConnectivityManager connectivityManager  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetInfo!=null){
                return activeNetInfo.isAvailable();
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    public static int parseLevel(String info) {

        try {
            // Returns the second comma-separated field as an int, for example "x,3,y" gives 3; a
            // null input, a single field or a field that is not a plain number such as " 3"
            // throws, which is caught, and the result is -1.
            String[] arrayStr = info.split(",");
            int level = Integer.valueOf(arrayStr[1]);
            Log.info("Utils", "level is "+ level);
            return level;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    public static Bundle maskSensitiveData(Bundle args) {
        try {
            // Masks a copy, so the caller's Bundle is left unchanged; the four keys are written
            // even if they were absent.
            Bundle masked = new Bundle();
            masked.putAll(args);
            masked.putString("token", "*************");
            masked.putInt("aport", -1);
            masked.putString("userId", "*************");
            masked.putString("address", "********");
            return masked;

        } catch (Exception ex) {
            ex.printStackTrace();
            // On any exception the input Bundle itself is returned.
            return args;
        }

    }
}
