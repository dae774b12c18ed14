/*
 * Counts the frames and bytes passed to recordSample and counts freezes both by arrival time and
 * by the sample's own tick value. Rates and counts are logged about every 30 seconds. Totals keep
 * running until reset, while the window counters restart after each log.
 */
package com.cylara.acsdk.media;

import android.os.SystemClock;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

/**
 * Tác vụ lưu trữ và thống kê hình ảnh.
 */
public final class PerfStats {
    private final String tag;
    private final int freezeThreshold;

    private long lastArrivalMs;

    private long lastTicks;

    private long frameCount;

    private long byteCount;

    private long freezeCount;

    private long tickFreezeCount;

    private long windowStartMs;

    private long windowFrames;

    private long windowBytes;

    private long windowFreezes;

    private long windowTickFreezes;

    public long sentFrames;

    public long renderedFrames;

    /**
     * Tác vụ lưu trữ và thống kê hình ảnh.
     *
     * @param tag bí danh ghi log
     * @param trackType loại luồng, 1 là audio (ngưỡng đóng băng 200ms, còn lại 500ms)
     */
    public PerfStats(String tag, int trackType) {
        this.tag = tag;
        // An audio gap of 200 ms or more counts as a freeze; any other stream type needs 500 ms.
        freezeThreshold = (trackType == 1) ? 200 : 500;
    }

    /**
     * Đặt lại dữ liệu thống kê.
     */
    public void reset() {
        lastTicks = lastArrivalMs = byteCount = frameCount = tickFreezeCount = freezeCount =
                windowBytes = windowFrames = windowStartMs = windowTickFreezes = windowFreezes =
                        renderedFrames = sentFrames = 0;
    }

    /**
     * Thêm dữ liêu về hình ảnh.
     *
     * @param sample dữ liệu hình ảnh
     */
    public void recordSample(StreamSample sample) {
        long ticks = sample.perf.ticks[2];
        long bytes = sample.data.remaining();
        long sampleTickMs = SystemClock.uptimeMillis();
        // Zero means unset, so the first sample seeds these values and is never counted as a
        // freeze.
        if (lastArrivalMs <= 0) {
            lastArrivalMs = sampleTickMs;
        }
        if (lastTicks <= 0) {
            lastTicks = ticks;
        }
        if (windowStartMs <= 0) {
            windowStartMs = sampleTickMs;
        }
        frameCount++;
        byteCount += bytes;
        windowFrames++;
        windowBytes += bytes;
        // For video, arrivals at 1000 ms and 1600 ms give a 600 ms gap, which reaches 500 and
        // counts one freeze.
        if (sampleTickMs - lastArrivalMs >= freezeThreshold) {
            freezeCount++;
            windowFreezes++;
        }
        if (ticks - lastTicks >= freezeThreshold) {
            tickFreezeCount++;
            windowTickFreezes++;
        }
        lastArrivalMs = sampleTickMs;
        lastTicks = ticks;
        // stat:
        long ms = sampleTickMs - windowStartMs;
        // fps and kbps are integer averages over the window: 903 frames and 3,762,500 bytes in
        // 30100 ms give 30 fps and 1000 kbps, because bytes times 8 per millisecond equals
        // kilobits per second.
        if (ms > 30000) {
            long statFps = windowFrames * 1000 / ms;
            long statBrKb = (windowBytes << 3) / ms;
            // The sent and rendered counts and their difference are logged only when both are
            // above zero.
            if (sentFrames > 0 && renderedFrames > 0) {
                Log.info(tag, "frmRate=%d,brKbps=%d,freeze=(%d,%d),(%d,%d),frmCount=(%d,%d,%d)", statFps,
                        statBrKb, freezeCount, windowFreezes, tickFreezeCount, windowTickFreezes,
                        sentFrames, renderedFrames, sentFrames - renderedFrames);
            } else {
                Log.info(tag, "frmRate=%d,brKbps=%d,freeze=(%d,%d),(%d,%d)", statFps, statBrKb,
                        freezeCount, windowFreezes, tickFreezeCount, windowTickFreezes);
            }
            // Only the window counters restart here; the totals keep growing until reset.
            windowStartMs = sampleTickMs;
            windowBytes = windowFrames = windowTickFreezes = windowFreezes = 0;
        }
    }

    public void onFrameSent() {
        sentFrames++;
    }
}
