package com.cylara.utils;

import android.content.Context;

/**
 * Holds the application context for code that has none of its own. init must run first
 * (PlayerInitializer does it); until then getContext returns null.
 */
public final class AppContextHolder {
	private static volatile Context context;
	private AppContextHolder() {
	}
	public static void init(Context value) {
		// The application context outlives activities, so holding it statically pins none.
		context = value.getApplicationContext();
	}
	public static Context getContext() {
		return context;
	}
}
