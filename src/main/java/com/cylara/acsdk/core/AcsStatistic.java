/*
 * Native hooks for statistics reports and per-codec streaming time, plus AcsPerf, a mutable record
 * of a sample's timing ticks that frame and stream samples carry.
 */
package com.cylara.acsdk.core;

public final class AcsStatistic {

  public static native void nativeClassInit();

  public static native void nativeReport(int type, AcsPerf report);
  
  public static native long nativeStatsStreamingTime(int codecType);
  
  public static native void nativeStatsStreaming(int codecType, long timeMs);
  
 
  public static final class AcsPerf {
    public int index = 0;
    public int streamType = 0;
    public int dropTab = 0;
    public int slotid = 0;
    public int datalen = 0;
    public long[] ticks = new long[9];

    /**
     * slotid is left as is by reset and by copyFrom.
     */
    public void reset() {
      index = 0;
      streamType = 0;
      dropTab = 0;
      datalen = 0;
      for (int j=0; j<ticks.length; j++) ticks[j] = 0;
    }

    public void copyFrom(AcsPerf o) {
      this.index = o.index;
      this.streamType = o.streamType;
      this.dropTab = o.dropTab;
      this.datalen = o.datalen;
      // Copies 9 ticks, so o.ticks must hold at least that many.
      for (int j=0; j<ticks.length; j++) ticks[j] = o.ticks[j];
    }
    
    @Override
    public String toString() {
      // Prints index, streamType, datalen and the 9 ticks, then dropTab last; slotid is not
      // printed.
      return String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
          index,
          streamType,
          datalen,
          ticks[0], ticks[1], ticks[2], ticks[3], ticks[4], ticks[5], ticks[6], ticks[7], ticks[8],
          dropTab
          );
    }
  }
}
