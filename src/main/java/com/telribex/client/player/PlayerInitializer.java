/*
 * One-time process setup for the native player. It stores the application context, installs file
 * logging, loads the yuv1 and acsplayer native libraries, and initializes JniNative with the
 * external qcom directory and the cache directory. It then sets the player feature and the sensor,
 * socket and fragment options, writes cameraIsMirror=false to the SystemHelper preferences,
 * disables the admin task in the performance config, and records the qcom path in pngFilePath. The
 * AtomicBoolean makes later calls return immediately.
 */
package com.telribex.client.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.sensorlocation.SensorControl;
import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContextHolder;
import com.cylara.utils.BSLog;
import com.cylara.utils.Log;

import app.logging.FileLogger;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerInitializer {

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static void initialize(Context context, boolean debug) {
        // The flag is set before any of the work, so a call that throws partway through is not
        // retried by later calls.
        if (initialized.get()) {
            return;
        }
        initialized.set(true);

        AppContextHolder.init(context);
        // Logger setup and library loading run under the SystemHelper class lock, so they cannot
        // interleave with other code synchronized on that class.
        synchronized (SystemHelper.class) {
            BSLog.setup(new FileLogger());
            Log.info("JniNative", "CPU_ABI=" + Build.CPU_ABI + "," + Build.VERSION.SDK_INT);
            System.loadLibrary("yuv1");
            System.loadLibrary("acsplayer");
            BSLog.setLevel(4);
            FileLogger.setLevel(debug ? 4 : 129);
            JniNative.setup();
        }

        IPlayer.setFeature(IPlayer.ACS_PLAYER);
        pngFilePath = context.getExternalFilesDir("qcom").getAbsolutePath();
        JniNative.nativeInit(context.getExternalFilesDir("qcom").getAbsolutePath(), context.getCacheDir().getAbsolutePath());
        SensorControl.setEnabled(true);
        AcsConfigEx.setSockTypeByStream(2, 6);
        PlayerFragment.initialize(true, false, true, false, false);
        boolean cameraIsMirror = false;
        SharedPreferences.Editor editor = SystemHelper.getPrefs().edit();
        editor.putBoolean("cameraIsMirror", cameraIsMirror);
        editor.commit();
        SystemHelper.getPerfConfig().setAdminTaskEnabled(false);
    }

    /**
     * Empty until initialize() runs; afterwards it holds the absolute path of the external qcom
     * files directory that is also passed to nativeInit.
     */
    public static String pngFilePath = "";
}
