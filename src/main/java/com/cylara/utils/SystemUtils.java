package com.cylara.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * Sizes of the default display in pixels.
 */
public final class SystemUtils {
	private SystemUtils() {
	}
	/**
	 * The panel's own resolution, whatever the rotation.
	 */
	public static Point getInitialDisplaySize() {
		// Display.getMode exists from API 23.
		Display.Mode mode = getDisplay().getMode();
		return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
	}
	/**
	 * The whole area the display shows now, system bars included, in the current rotation.
	 */
	public static Point getBaseDisplaySize() {
		Point size = new Point();
		getDisplay().getRealSize(size);
		return size;
	}
	private static Display getDisplay() {
		// AppContextHolder.init must have run first; each call looks the display up again.
		WindowManager wm = (WindowManager) AppContextHolder.getContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
}
