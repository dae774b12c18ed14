/*
 * Keeps application config values in a static Properties map under type-qualified keys, and
 * forwards every write to AcsConfigEx. Reads go through getValue, which picks the expected type by
 * key name and returns a typed default when nothing is stored. getValue delegates unknown keys to
 * AcsConfigEx. buildMediaInfo derives default audio or video media settings, partly from the
 * stored config.
 */
package com.cylara.acsdk.session;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.MediaInfo;

import java.util.Properties;

/**
 * 存取应用层设置的配置项, 数据提供者, 数据存放在静态变量中.
 *
 * @see AcsConfigEx
 */
public final class ConfigStore {
  private static final Properties store = new Properties();

  public static int traceLevel;

  private static Object getBooleanValue(String key) {
    Object value = store.get(key + "$" + Boolean.class.getName());
    if (value == null) {
      value = Boolean.FALSE;
    }
    return value;
  }

  public static Object getIntValue(String key) {
    Object value = store.get(key + "$" + Integer.class.getName());
    if (value == null) {
      value = -1;
    }
    return value;
  }

  private static Object getStringValue(String key) {
    Object value;
    value = store.get(key + "$" + String.class.getName());
    if (value == null) {
      value = "";
    }
    return value;
  }

  /**
   * A null value removes the bare key and every typed entry under it. The value is always
   * forwarded to AcsConfigEx, even when it is null.
   */
  static void setValue(String key, Object value) {
    if (value == null) {
      store.keySet().removeIf(k -> k.equals(key) || k.toString().startsWith(key + "$"));
    } else{
      // Only peerDisplayRotation is stored under its bare key, which the matching getValue case
      // reads directly.
      if( null != key && key.equals("peerDisplayRotation")){
        store.put(key, value);
      }else{
        // The key is the name plus "$" plus the runtime class, e.g. setValue("frameAspect", 5)
        // gives "frameAspect$java.lang.Integer". The typed getters find only values whose class
        // matches, so a Long stored there reads back as -1.
        store.put(key + "$" + value.getClass().getName(), value);
      }
    }
    AcsConfigEx.setConfigValue(key, value);
  }

  static Object getValue(String key) {
    switch (key) {
      ///////////////////////////////////////////////////////////////////////////
      // BOOLEAN 属性
      ///////////////////////////////////////////////////////////////////////////
      case "p2pMode":
      case "useHEVC":
        return getBooleanValue(key);

      ///////////////////////////////////////////////////////////////////////////
      // INTEGER 属性
      ///////////////////////////////////////////////////////////////////////////
      case "vencType":
      case "enableAudioPerf":
      case "networkType":
      case "enableVideoPerf":
      case "frameAspect":
      case "logFilter":
      case "playTracks":
        return getIntValue(key);

      ///////////////////////////////////////////////////////////////////////////
      // STRING 属性
      ///////////////////////////////////////////////////////////////////////////
      case "appName":
      case "devType":
      case "newCloudVersion":
      case "boxid":
      case "traceId":
        return getStringValue(key);
      case "peerDisplayRotation":
        // An untyped lookup, so a value of any class is returned, and -1 when unset.
        Object value = store.get("peerDisplayRotation");
        if (value == null) {
          value = -1;
        }
        return value;

      default:
        // Keys not listed above are never read from the local store.
        return AcsConfigEx.getConfigValue(key);
    }
  }

  /**
   * @param usage 1=音频；2=视频
   */
  static MediaInfo buildMediaInfo(int usage) {
    MediaInfo info = new MediaInfo();
    // A usage other than 1 or 2 returns a MediaInfo with none of these fields set.
    if (usage == 1) {
      info.codec = 62;
      info.channels = 1;
      info.sampleRate = 48000;
      info.bitrate = 192;
      info.bitsPerSample = 16;
    } else if (usage == 2) {
      // Codec is 32 when useHEVC is stored as Boolean true, and 31 otherwise, including when it
      // was never set.
      info.codec = (Boolean) getBooleanValue("useHEVC") ? 32 : 31;
      info.profile = 1;
      info.width = 1280;
      info.height = 720;
      info.fps = 30;
      info.bitrate = 3000;
      info.iframeInterval = 86400;
    }
    return info;
  }

}
