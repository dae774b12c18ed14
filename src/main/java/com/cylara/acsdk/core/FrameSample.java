/*
 * Mutable holder for one media frame: track kind, audio or video dimensions, a perf record, and
 * either a ByteBuffer or a SurfaceTexture.
 */
package com.cylara.acsdk.core;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;

public final class FrameSample {

  public static native void nativeClassInit();

  public static final int HDRLEN = 72;

  public int type = 0;
  public int trackId = 0; // 1=audio / 2=video
  public int channels = 0;
  public int samples = 0;
  public int sampleRate = 0;
  public int width = 0;
  public int height = 0;
  public int planeWidth = 0;
  public int planeHeight = 0;
  public int planeSize = 0;
  
  public AcsStatistic.AcsPerf perf = new AcsStatistic.AcsPerf();
  public ByteBuffer data = null;
  public SurfaceTexture surfaceTexture = null;

  @Override
  public String toString() {
    // Prints a track prefix, perf index, first tick and bytes remaining; audio adds samples, and
    // video adds width and height. data must be non-null.
    if (trackId == 1) {
      return "a," + perf.index + "," + perf.ticks[0] + "," + samples + "," + data.remaining();
    } else if (trackId == 2) {
      return "v," + perf.index + "," + perf.ticks[0] + "," + width + "," + height + "," + data.remaining();
    } else {
      return "?," + (perf.index) + "," + perf.ticks[0] + "," + data.remaining();
    }
  }
}
