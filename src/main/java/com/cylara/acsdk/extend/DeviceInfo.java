package com.cylara.acsdk.extend;

import android.location.Location;
import android.os.Build;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.sensorlocation.LocationControl;
import com.cylara.utils.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供设备信息的静态方法
 */
public final class DeviceInfo {

  public static void resetNetworkAddresses() {
    // Runs on the TaskExecutor, so the addresses change only after this method has returned.
    TaskExecutor.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        AcsConfigEx.setAddresses( new String[]{"0.0.0.0", "0.0.0.0"} );
      }
    });
  }

  /**
   * 生成 deviceInfo.
   */
  public static JSONObject buildDeviceInfo() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("model", Build.MODEL);
    jsonObject.put("manufacturer", Build.MANUFACTURER);
    try {
      jsonObject.put("carriers", SystemHelper.getTelephonyManager().getSimOperatorName());
    } catch (Exception e) {
      jsonObject.put("carriers", "unknown");
    }
    try {
      Location loc = LocationControl.getLastKnownLocation();
      // Longitude comes first, e.g. "116.4,39.9". A null location throws here and lands in the
      // placeholder branch.
      jsonObject.put("gps", "" + loc.getLongitude() + ',' + loc.getLatitude());
    } catch (Exception e) {
      jsonObject.put("gps", "0.000,0.000");
    }

    String sdkVersion = SystemHelper.getPrefs().getString("sdkVersion", "0.0");
    return jsonObject
        .put("sdkVersion", sdkVersion)
        .put("cpu.abi", Build.CPU_ABI)
        .put("API", Build.VERSION.SDK_INT);
  }
}
