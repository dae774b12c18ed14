package com.telribex.client.utils;

import android.os.Build;

/**
 * Tells the device's ROM family from its Build fields, so NotchAdapter can pick the cutout
 * strategy that the ROM supports.
 */
public class RomUtils {

    /**
     * All checks ignore case, and a null Build field gives false.
     */
    public static boolean isHuaweiRom() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isLegacyNotchRom() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Reads Build.BRAND, so it matches on brand whatever MANUFACTURER says.
     */
    public static boolean isHuaweiFamilyRom() {
        return "HONOR".equalsIgnoreCase(Build.BRAND) || "HUAWEI".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isExtraFlagsRom() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
