package com.cylara.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.cylara.acsdk.SystemHelper;

import java.util.UUID;

/**
 * A stable id for this device, never null. It is ANDROID_ID; where the platform gives none, a
 * random id is made once and kept in the app's preferences, so later calls and later runs return
 * the same value.
 */
public final class DeviceIdUtils {
	/**
	 * Read and written only inside the synchronized getter; kept for the life of the process.
	 */
	private static String deviceId;
	private DeviceIdUtils() {
	}
	public static synchronized String getDeviceId() {
		if (deviceId == null) {
			// AppContextHolder.init must have run, or context is null here.
			Context context = AppContextHolder.getContext();
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id)) {
				SharedPreferences prefs = SystemHelper.getPrefs();
				id = prefs.getString("deviceId", null);
				if (id == null) {
					id = UUID.randomUUID().toString();
					// commit writes before returning, unlike apply.
					prefs.edit().putString("deviceId", id).commit();
				}
			}
			deviceId = id;
		}
		return deviceId;
	}
}
