package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;

/**
 * The class AcsConfigEx.
 */
public final class AcsConfigEx extends AcsConfig {
  private static native void nativeClassInit();

  private static native void nativeReadNetwork(AcsCfgNetwork target);

  public static native void nativeWriteNetwork(AcsCfgNetwork source);

  private static native void nativeReadPerformance(AcsCfgPerformance target);

  static native MediaInfo nativeReadProfile(int level);

  static native boolean nativeSetProfileGroup(int group);

  public static native void nativeSetRecordType(int group, String id);

  public static native void nativeSetEncodeType(int group, String id);

  public static native void nativeSetDecodeType(int group, String id);

  public static native void nativeSetRenderType(int group, String id);

  private static native String nativeIsockType(int sockType);

  /**
   * Native reload profile json.
   *
   * @param profileJson the profile json
   */
  public static native void nativeReloadProfileJson(String profileJson);

  /**
   * Native get profile levels.
   *
   * @return the int
   */
  public static native int nativeGetProfileLevels();

  /**
   * Native get profile info.
   *
   * @param level      the level
   * @param infoBuffer the info buffer
   * @return the int
   */
  public static native int nativeGetProfileInfo(int level, MediaInfo infoBuffer);

  /**
   * Init native classes.
   */
  static void initNativeClasses() {
    // The outer class is initialized first, then the two nested config classes.
    nativeClassInit();
    AcsCfgNetwork.nativeClassInit();
    AcsCfgPerformance.nativeClassInit();
  }

  /**
   * Sets vdec optimize.
   *
   * @param mode the mode
   */
  public static void setVdecOptimize(int mode) {
    // Group 11 is also used for autoPlay, vencType and playTracks.
    nativeWriteInt(11, "vdecOptimize", mode);
  }

  /**
   * Sets sock type by stream.
   *
   * @param stream   the stream (1 audio, 2 video)
   * @param sockType the sock type
   */
  public static void setSockTypeByStream(int stream, int sockType) {
    // Any stream value besides 1 and 2 is ignored.
    if (stream == 1) {
      nativeWriteInt(3, "audioSockType", sockType);
    } else if (stream == 2) {
      nativeWriteInt(3, "videoSockType", sockType);
    }
  }

  /**
   * The type Acscfg network.
   */
  public static class AcsCfgNetwork {
    public String address;
    public String aSockType;
    public int audioSockType;
    public int audioPort;
    public int audioExternalPort;
    public String vSockType;
    public int videoSockType;
    public int videoPort;
    public int videoExternalPort;
    public int mtu;

    static native void nativeClassInit();

    /**
     * Strings start empty rather than null. The native read fills the numeric fields.
     */
    AcsCfgNetwork() {
      address = "";
      aSockType = "";
      vSockType = "";
    }
  }

  /**
   * The type Acscfg performance.
   */
  public static class AcsCfgPerformance {
    /**
     * The Max cache frame count.
     */
    public int maxCacheFrameCount = -1;
    /**
     * The Max cache ctrl count.
     */
    public int maxCacheCtrlCount = -1;
    /**
     * The A direct drop threshold.
     */
    public int aDirectDropThreshold = -1;
    /**
     * The A periodic drop interval.
     */
    public int aPeriodicDropInterval = -1;
    /**
     * The A periodic drop threshold.
     */
    public int aPeriodicDropThreshold = -1;
    /**
     * The V direct drop threshold.
     */
    public int vDirectDropThreshold = -1;

    static native void nativeClassInit();
  }

  /**
   * Gets network config.
   *
   * @return the network config
   */
  public static AcsCfgNetwork getNetworkConfig() {
    AcsCfgNetwork networkConfig = new AcsCfgNetwork();
    nativeReadNetwork(networkConfig);
    // Readable names are derived after the native read, so they match the socket types just read.
    networkConfig.aSockType = nativeIsockType(networkConfig.audioSockType);
    networkConfig.vSockType = nativeIsockType(networkConfig.videoSockType);
    return networkConfig;
  }

  /**
   * Gets performance config.
   *
   * @return the config
   */
  public static AcsCfgPerformance getPerformanceConfig() {
    AcsCfgPerformance performanceConfig = new AcsCfgPerformance();
    nativeReadPerformance(performanceConfig);
    return performanceConfig;
  }

  /**
   * Sets auto play.
   *
   * @param autoPlay the auto play
   */
  public static void setAutoPlay(boolean autoPlay) {
    nativeWriteInt(11, "autoPlay", autoPlay ? 1 : 0);
  }

  /**
   * Sets addresses.
   *
   * @param addresses the addresses
   */
  public static void setAddresses(String[] addresses) {
    // Needs at least two entries: index 0 is internal, index 1 external; a shorter array throws
    // ArrayIndexOutOfBoundsException.
    nativeWriteString(3, "internalAddr", addresses[0]);
    nativeWriteString(3, "externalAddr", addresses[1]);
  }

  /**
   * Sets config value.
   *
   * @param key   the key
   * @param value the value
   */
  public static void setConfigValue(String key, Object value) {
    // A null key throws NullPointerException from the string switch; unknown keys are ignored. The
    // value must have the type each case casts to, e.g. an Integer for "connTimeout", or a
    // ClassCastException follows.
    switch (key) {
      case "audioSockType":
      case "videoSockType":
      case "connTimeout":
        nativeWriteInt(3, key, (int) value);
        break;
      case "networkType":
        nativeWriteInt(6, key, (int) value);
        break;
      case "useHEVC":
        // 32 selects HEVC, 31 the default codec
        nativeWriteInt(1, "vcodec", (boolean) value ? 32 : 31);
        break;
      case "vBuffering":
        nativeWriteInt(4, key, (boolean) value ? 1 : 0);
        break;
      case "traceId":
      case "devType":
      case "boxid":
        nativeWriteString(0, key, (String) value);
        break;
      case "enableAudioPerf":
        nativeWriteInt(5, "enableAudioPerformance", (int) value);
        break;
      case "enableVideoPerf":
        nativeWriteInt(5, "enableVideoPerformance", (int) value);
        break;
      case "extraUserAgent":
        // Any object is accepted; its toString() is what gets written.
        nativeWriteString(0, "userAgent", value.toString());
        break;
      case "frameAspect":
        nativeWriteInt(4, key, (int) value);
        break;
      case "peerDisplayRotation":
        nativeWriteInt(7, "displayRotation", (int) value);
        break;
      case "vencType":
      case "playTracks":
        nativeWriteInt(11, key, (int) value);
        break;
      case "defaultProfileGroup":
        nativeWriteInt(5, key, (int) value);
        break;
      default:
        break;
    }
  }

  /**
   * Gets config value.
   *
   * @param key the key
   * @return the config value
   */
  public static Object getConfigValue(String key) {
    // Keys with no case here, including several that setConfigValue writes such as "useHEVC" and
    // "traceId", return null.
    Object result = null;
    switch (key) {
      case "sdkVersion":
      case "boxid":
      case "appName":
        result = nativeReadString(0, key);
        break;
      case "connTimeout":
      case "videoSockType":
      case "audioSockType":
        result = nativeReadInt(3, key);
        break;
      case "networkType":
        result = nativeReadInt(6, key);
        break;
      case "peerDisplayRotation":
        result = nativeReadInt(7, "displayRotation");
        break;
      case "vencType":
      case "playTracks":
        result = nativeReadInt(11, key);
        break;
      case "enableAudioPerf":
        result = nativeReadInt(5, "enableAudioPerformance");
        break;
      case "enableVideoPerf":
        result = nativeReadInt(5, "enableVideoPerformance");
        break;
      default:
        break;
    }
    return result;
  }
}
