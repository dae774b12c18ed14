/*
 * Static bridge to a native configuration store addressed by an integer scope and a string key,
 * plus a separate native string cache; the two getters read string entries from scope 0.
 */
package com.cylara.acsdk.core;

public class AcsConfig {
  protected static native int nativeReadInt(int scope, String key);
  protected static native String nativeReadString(int scope, String key);
  protected static native void nativeWriteInt(int scope, String key, int value);
  protected static native void nativeWriteString(int scope, String key, String value);

  public static native void nativeCacheSet(String key, String value);
  public static native String nativeCacheGet(String key);

  public static String getSdkVersion() {
    return nativeReadString(0, "sdkVersion");
  }

  public static String getRootPath() {
    return nativeReadString(0, "rootpath");
  }
}
