/*
 * Mutable holder for one stream chunk: track kind, subtype, end-of-stream flag, perf record and
 * payload buffer.
 */
package com.cylara.acsdk.core;

import java.nio.ByteBuffer;

public final class StreamSample {

  public static native void nativeClassInit();

  public static final int HDRLEN = 55;

  public int type = 0;
  public int id = 0;
  public int trackId = 0;               // 1=audio / 2=video
  public int subtype = 0;
  public boolean eos = false;           // end of stream
  
  public AcsStatistic.AcsPerf perf = new AcsStatistic.AcsPerf();
  public ByteBuffer data = null;

  /**
   * type, id and trackId survive reset; data becomes null, so toString throws until a new buffer
   * is set.
   */
  public void reset() {
    subtype = 0;
    eos = false;
    data = null;
    perf.reset();
  }

  /**
   * Subtype 3 is the only value treated as a config sample.
   */
  public boolean isConfigSample() {
    return this.subtype == 3;
  }
  
  @Override
  public String toString() {
    // Output starts with the track letter joined directly to id, e.g. "v7,", then perf index,
    // subtype, first tick and bytes remaining.
    final StringBuilder sb = new StringBuilder();
    final String tid = trackId == 1 ? "a" : trackId == 2 ? "v" : "?";
    return sb
        .append(tid).append(id).append(",")
        .append(perf.index).append(",").append(subtype).append(",")
        .append(perf.ticks[0]).append(",")
        .append(data.remaining())
        .toString();
  }
}
