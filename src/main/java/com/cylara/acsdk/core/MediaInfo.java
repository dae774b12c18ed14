/*
 * Holds the codec parameters of one audio or video track and copies them to and from a Bundle or
 * JSONObject, using keys that match the field names. Type 1 selects the audio fields and type 2
 * the video fields. Writers emit only set values, so a later read keeps the receiver's own value
 * for any omitted key. Native helpers build Opus codec-specific data and translate frame aspect
 * modes between sizes, ratio strings and names.
 */
package com.cylara.acsdk.core;

import android.os.Bundle;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * audio/video Meta Info
 */
public final class MediaInfo {
  public int codec = 0;
  public int bitrate = 0;
  /**
   * -1 means unset: the writers emit profile only when it is positive.
   */
  public int profile = -1;
  public int channels = 0;         // audio
  public int bitsPerSample = 0;    // audio
  public int samples = 0;          // audio
  public int sampleRate = 0;       // audio
  public int fps = 0;              // video
  public int iframeInterval = 0;   // video
  public int width = 0;            // video frame width
  public int height = 0;           // video frame height
  public int planeWidth = 0;       // video
  public int planeHeight = 0;      // video
  public int planeSize = 0;        // video
  /**
   * -1 means unset; unlike most fields, 0 is a valid value and is written.
   */
  public int orientation = -1;     // video
  public int frameOrientation = -1;// video
  /**
   * qmax and preset are not read or written by the Bundle and JSON methods.
   */
  public int qmax = -1;
  public int preset = -1;

  public static native void nativeClassInit();
  
  /**
   * Both csd builders return the length written, and the buffer is given back with position 0
   * and its limit at that length.
   */
  private static native int nativeOpusCsd0(java.nio.ByteBuffer data, int sampleRate, int channels);

  private static native int nativeOpusCsd1(java.nio.ByteBuffer data);
  
  private static native int nativeAcquireAspectResolution(int avatarWidth, int avatarHeight, int frameAspect, int screenOrientation);
  
  private static native int nativeTranslateFrameAspect(int width, int height);

  private static native int nativeTranslateFrameAspect1(String value);

  private static native String nativeTranslateFrameAspect2(int value);


  /**
   * Builds the Opus csd-0 buffer natively.
   */
  public static ByteBuffer createOpusCsd0(int sampleRate, int channels) {
    // A direct 64-byte buffer goes to native code; the returned length must lie between 0 and 64,
    // or limit throws IllegalArgumentException.
    ByteBuffer byteBuffer = java.nio.ByteBuffer.allocateDirect(64);
    byteBuffer.limit(nativeOpusCsd0(byteBuffer, sampleRate, channels));
    return byteBuffer;
  }

  public static ByteBuffer createOpusCsd1() {
    // Same scheme as csd-0, with no parameters.
    ByteBuffer byteBuffer = java.nio.ByteBuffer.allocateDirect(64);
    byteBuffer.limit(nativeOpusCsd1(byteBuffer));
    return byteBuffer;
  }
  
  public static int translateFrameAspect(int width, int height) {
      return nativeTranslateFrameAspect(width, height);
  }
  
  /**
   * A string with a colon goes to native ratio parsing; anything else must be a decimal integer.
   * So "3" gives 3, "wide" throws NumberFormatException, and a null mode throws
   * NullPointerException.
   */
  public static int parseFrameAspect(String mode) {
    if (mode.contains(":")) {
      return nativeTranslateFrameAspect1(mode); // aspect ratio "16:9", ..
    } else {
      return Integer.valueOf(mode);
    }
  }
  
  /**
   * Modes 1 to 4 get a native name; other values print as numbers, e.g. 0 becomes "0", which
   * parseFrameAspect reads back.
   */
  public static String formatFrameAspect(int mode) {
    if (1 <= mode && mode <= 4) {
      return nativeTranslateFrameAspect2(mode);
    } else {
      return String.valueOf(mode);
    }
  }

  /**
   * A missing key keeps the current value; every type reads the common fields, but a type other
   * than 1 or 2 reads nothing more.
   */
  public MediaInfo readFromBundle(int type, Bundle b) {
    this.codec = b.getInt("codec", this.codec);
    this.profile = b.getInt("profile", this.profile);
    this.bitrate = b.getInt("bitrate", this.bitrate);
    if (type == 1) {
      this.sampleRate = b.getInt("sampleRate", this.sampleRate);
      this.channels = b.getInt("channels", this.channels);
      this.samples = b.getInt("samples", this.samples);
      this.bitsPerSample = b.getInt("bitsPerSample", this.bitsPerSample);
    } else if (type == 2) {
      this.width = b.getInt("width", this.width);
      this.height = b.getInt("height", this.height);
      this.fps = b.getInt("fps", this.fps);
      this.iframeInterval = b.getInt("iframeInterval", this.iframeInterval);
      this.orientation = b.getInt("orientation", this.orientation);
      this.frameOrientation = b.getInt("frameOrientation", this.frameOrientation);
    }
    return this;
  }

  /**
   * Most keys skip zero and negative values, while the orientation fields are written from 0 up.
   * Example: audio with bitrate 0, profile -1 and sampleRate 48000 writes only sampleRate.
   */
  public JSONObject writeToJson(int type, JSONObject json) throws JSONException {
    if (0 < this.codec) {json.put("codec", this.codec);}
    if (0 < this.profile) {json.put("profile", this.profile);}
    if (0 < this.bitrate) {json.put("bitrate", this.bitrate);}
    if (type == 1) {
      if (0 < this.sampleRate) {json.put("sampleRate", this.sampleRate);}
      if (0 < this.channels) {json.put("channels", this.channels);}
      if (0 < this.samples) {json.put("samples", this.samples);}
      if (0 < this.bitsPerSample) {json.put("bitsPerSample", this.bitsPerSample);}
    } else if (type == 2) {
      if (0 < this.fps) {json.put("fps", this.fps);}
      if (0 < this.width) {json.put("width", this.width);}
      if (0 < this.height) {json.put("height", this.height);}
      if (0 < this.iframeInterval) {json.put("iframeInterval", this.iframeInterval);}
      if (0 <= this.orientation) {json.put("orientation", this.orientation);}
      if (0 <= this.frameOrientation) {json.put("frameOrientation", this.frameOrientation);}
    }
    return json;
  }

  /**
   * optInt keeps the current value when a key is missing or not convertible to int, so fields
   * absent from writeToJson output stay unchanged.
   */
  public MediaInfo readFromJson(int type, JSONObject json) {
    this.codec = json.optInt("codec", this.codec);
    this.profile = json.optInt("profile", this.profile);
    this.bitrate = json.optInt("bitrate", this.bitrate);
    if (type == 1) {
      this.sampleRate = json.optInt("sampleRate", this.sampleRate);
      this.channels = json.optInt("channels", this.channels);
      this.samples = json.optInt("samples", this.samples);
      this.bitsPerSample = json.optInt("bitsPerSample", this.bitsPerSample);
    } else if (type == 2) {
      this.width = json.optInt("width", this.width);
      this.height = json.optInt("height", this.height);
      this.fps = json.optInt("fps", this.fps);
      this.iframeInterval = json.optInt("iframeInterval", this.iframeInterval);
      this.orientation = json.optInt("orientation", this.orientation);
      this.frameOrientation = json.optInt("frameOrientation", this.frameOrientation);
    }
    return this;
  }

  /**
   * Same filtering as writeToJson, so readFromBundle gets back every set value written here.
   */
  public Bundle writeToBundle(int type, Bundle b) {
    if (0 < this.codec) {b.putInt("codec", this.codec);}
    if (0 < this.profile) {b.putInt("profile", this.profile);}
    if (0 < this.bitrate) {b.putInt("bitrate", this.bitrate);}
    if (type == 1) {
      if (0 < this.sampleRate) {b.putInt("sampleRate", this.sampleRate);}
      if (0 < this.channels) {b.putInt("channels", this.channels);}
      if (0 < this.samples) {b.putInt("samples", this.samples);}
      if (0 < this.bitsPerSample) {b.putInt("bitsPerSample", this.bitsPerSample);}
    } else if (type == 2) {
      if (0 < this.fps) {b.putInt("fps", this.fps);}
      if (0 < this.width) {b.putInt("width", this.width);}
      if (0 < this.height) {b.putInt("height", this.height);}
      if (0 < this.iframeInterval) {b.putInt("iframeInterval", this.iframeInterval);}
      if (0 <= this.orientation) {b.putInt("orientation", this.orientation);}
      if (0 <= this.frameOrientation) {b.putInt("frameOrientation", this.frameOrientation);}
    }
    return b;
  }

  /**
   * Audio gives seven comma-separated values and video nine, in the order shown; any other type
   * falls back to Object.toString, which MediaInfo does not override.
   */
  public String describeForType(int type) {
    if (type == 1) {
      return String.format("%d,%d,%d,%d,%d,%d,%d", this.codec, this.profile, this.bitrate, this.sampleRate, this.channels, this.samples, this.bitsPerSample);
    } else if (type == 2) {
      return String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d", this.codec, this.profile, this.bitrate, this.fps, this.width, this.height, this.iframeInterval, this.orientation, this.frameOrientation);
    } else {
      return toString();
    }
  }
}
