/*
 * Linear time mapping with one offset: toSystemTime and toAbsoluteTime add it, and toClockTime
 * subtracts it. createSynced sets the offset to uptime minus native NTP time, so toClockTime turns
 * uptime into NTP time. The offset has no locking of its own; AcsInput synchronizes on the Clock
 * instance.
 */
package com.cylara.acsdk.core;

import android.os.SystemClock;

public final class Clock {
    public static native long nativeNtpTime();

    public static native long nativeUtcTime();
    public static native long nativeCurTick2UtcTime(long ms);
    public static native long nativeUtcTime2CurTick(long ms);
    public static native void  nativeSyncNtpTime(long utcTime);

    // create a clock whose offset maps NTP time to uptime
    public static Clock createSynced() {
        Clock obj = new Clock();
        obj.offset = SystemClock.uptimeMillis() - Clock.nativeNtpTime();
        return obj;
    }

    private long offset;

    public long getOffset() {
        return offset;
    }

    public void setOffset(long v) {
        this.offset = v;
    }

    public long toSystemTime(long clockTime) {
        return clockTime + offset;
    }

    public long toClockTime(long systemTime) {
        return systemTime - offset;
    }

    public long toAbsoluteTime(long clockTime) {
      return clockTime + offset;
  }
}
