package com.cylara.acsdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PermissionHelper;
import com.cylara.utils.AppContextHolder;

/**
 * The class SystemHelper.
 */
public final class SystemHelper {

  /**
   * Nested holder: the managers are looked up the first time any getter touches this class, not
   * when SystemHelper loads. If AppContextHolder has no context yet, class initialization throws
   * and the class stays unusable.
   */
  static class SystemServices {
    private static final LocationManager locationManager =
        (LocationManager) AppContextHolder
            .getContext().getSystemService(Context.LOCATION_SERVICE);
    private static final ConnectivityManager connectivityManager =
        (ConnectivityManager) AppContextHolder
            .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    private static final SensorManager sensorManager =
        (SensorManager) AppContextHolder
            .getContext().getSystemService(Context.SENSOR_SERVICE);

    /**
     * Wifi, audio and telephony are fetched through the application context, so the held reference
     * never pins a shorter-lived context.
     */
    private static final WifiManager wifiManager =
        (WifiManager) AppContextHolder
            .getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    private static final AudioManager audioManager =
        (AudioManager) AppContextHolder.getContext().getApplicationContext()
            .getSystemService(Context.AUDIO_SERVICE);

    private static final TelephonyManager telephonyManager =
        (TelephonyManager) AppContextHolder.getContext().getApplicationContext()
            .getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * One PerfConfig shared by the whole process; applyPerformanceBundle writes into this
     * instance.
     */
    static final PerfConfig perfConfig = new PerfConfig();
  }

  /**
   * Gets prefs.
   *
   * @return the prefs, or null while AppContextHolder has no context
   */
  public static SharedPreferences getPrefs() {
    Context context = AppContextHolder.getContext();
    // Preferences file is named after the package and private to the app.
    return context == null ? null
        : context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
  }

  /**
   * Gets pref int.
   *
   * @param key          the key.
   * @param defaultValue the default value.
   *
   * @return the stored int value, or the default value
   */
  public static int getPrefInt(String key, int defaultValue) {
    // If no preferences are available, the caller's default is returned unchanged.
    int result = defaultValue;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      result = prefs.getInt(key, defaultValue);
    }
    return result;
  }

  /**
   * Sets preferences value.
   *
   * @param key      the key.
   * @param intValue the value.
   */
  public static void putPrefValue(String key, int intValue) {
    Context context = AppContextHolder.getContext();
    // The int is boxed to Integer, so only the Integer branch below is taken.
    Object value = intValue;
    if (context == null) {
      return;
    }

    SharedPreferences prefs = getPrefs();
    // An empty or null key is ignored silently instead of being stored.
    if (TextUtils.isEmpty(key) || prefs == null) {
      return;
    }

    SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
    if (value instanceof Boolean) {
      prefsPrivateEditor.putBoolean(key, (Boolean) value);
    } else if (value instanceof Float) {
      prefsPrivateEditor.putFloat(key, (Float) value);
    } else if (value instanceof Integer) {
      prefsPrivateEditor.putInt(key, (Integer) value);
    } else if (value instanceof Long) {
      prefsPrivateEditor.putLong(key, (Long) value);
    } else if (value instanceof String) {
      prefsPrivateEditor.putString(key, (String) value);
    }
    // commit() writes synchronously on the calling thread; each call is a separate disk write.
    prefsPrivateEditor.commit();
  }

  /**
   * Gets location manager.
   *
   * @return the location manager
   */
  public static LocationManager getLocationManager() {
    return SystemServices.locationManager;
  }

  /**
   * Gets connectivity manager.
   *
   * @return the connectivity manager.
   */
  public static ConnectivityManager getConnectivityManager() {
    return SystemServices.connectivityManager;
  }

  /**
   * Gets sensor manager.
   *
   * @return the sensor manager.
   */
  public static SensorManager getSensorManager() {
    return SystemServices.sensorManager;
  }

  /**
   * Gets telephony manager.
   *
   * @return the telephony manager.
   */
  public static TelephonyManager getTelephonyManager() {
    return SystemServices.telephonyManager;
  }

  /**
   * Gets perf config.
   *
   * @return the perf config
   */
  public static PerfConfig getPerfConfig() {
    return SystemServices.perfConfig;
  }

  private static final String[] storagePermissions = {
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  private static final String[] mediaPermissions = {
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.CAMERA
  };

  private static final String[] locationPermissions = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Requests the storage permissions.
   *
   * @param callback the callback.
   */
  public static void requestPermissions(PermissionCallback callback) {
    // Only storage permissions are requested here; the media and location arrays are merely
    // returned to callers.
    PermissionHelper.requestPermissions(
        AppContextHolder.getContext(),
        callback,
        storagePermissions,
        true,
        null);
  }

  /**
   * Gets media permissions.
   *
   * @return the media permissions
   */
  public static String[] getMediaPermissions() {
    // The shared array itself is returned, so a caller that changes it changes it for every later
    // caller.
    return mediaPermissions;
  }

  /**
   * Gets location permissions.
   *
   * @return the location permissions
   */
  public static String[] getLocationPermissions() {
    return locationPermissions;
  }
}
