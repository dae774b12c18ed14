/*
 * Entry point for permission requests. requestPermissions answers at once when every permission is
 * already held, and answers with a denial before API 23 (M). Otherwise it parks the callback in a
 * static map under a key and starts PermissionActivity with the request in intent extras. The
 * activity later takes the callback back with removeCallback and calls onGranted or onDenied on
 * it.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

import com.cylara.utils.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class PermissionHelper {
  /**
   * Serializable so it can travel as the tip intent extra; null or empty fields are replaced by
   * defaults in PermissionActivity.
   */
  public static class TipInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    String title;
    String content;
    String cancel;
    String ensure;

    public TipInfo(String title, String content, String cancel, String ensure) {
      this.title = title;
      this.content = content;
      this.cancel = cancel;
      this.ensure = ensure;
    }
  }

  /**
   * Pending callbacks keyed by request; each entry leaves when PermissionActivity reports or is
   * destroyed.
   */
  private static final Map<String, PermissionCallback> pendingCallbacks = new HashMap<>();
  public static int defaultFlags;

  public static void requestPermissions(Context context, PermissionCallback callback,
      String[] permissions, boolean showTip, TipInfo tip) {
    // A null callback means nothing is checked and no activity is started.
    if (callback == null) {
      return;
    }
    // An empty permission array never counts as held, so it goes on to the denial or activity
    // path.
    if (PermissionHelper.hasPermissions(context, permissions)) {
      callback.onGranted(permissions);
      return;
    }

    // Before M, permissions are granted at install time and cannot be requested at runtime, so a
    // missing one is reported as denied.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      callback.onDenied(permissions);
      return;
    }

    // Two requests in the same millisecond get the same key, and the later put replaces the
    // earlier callback.
    String key = String.valueOf(System.currentTimeMillis());
    PermissionHelper.pendingCallbacks.put(key, callback);

    Intent intent = new Intent(context, PermissionActivity.class);
    intent.putExtra("permission", permissions);
    intent.putExtra("key", key);
    intent.putExtra("showTip", showTip);
    intent.putExtra("tip", tip);
    // NEW_TASK lets a non-Activity context such as an Application start the activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Checks every permission with {@link PermissionChecker}.
   *
   * @param context context
   * @param permissions permissions to check
   * @return {@code true} if all permissions are granted , {@code false} otherwise.
   */
  public static boolean hasPermissions(Context context, String... permissions) {
    // With no names the result is false, not vacuously true.
    if (permissions.length == 0) {
      return false;
    }
    for (String per : permissions) {
      // Stops at the first permission that is not granted; each result is logged through Log,
      // which needs a logger set.
      int result = PermissionChecker.checkSelfPermission(context, per);
      Log.info("PermissionGrantor", "result = " + result + ", per = " + per);
      if (result != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns null when the key is unknown or already taken, so each callback is delivered at most
   * once.
   */
  static PermissionCallback removeCallback(String callbackId) {
    return PermissionHelper.pendingCallbacks.remove(callbackId);
  }
}
