/*
 * Native lookup of status text, plus tests for the 1 and 2 bits of a flags word.
 */
package com.cylara.acsdk.core;

public final class AcsCore {
  public static native String nativeStatusDesc(int status);

  public static boolean hasBit1Set(int flags) {
    return (flags & 1) == 1;
  }

  public static boolean hasBit2Set(int flags) {
    return (flags & 2) == 2;
  }
}
