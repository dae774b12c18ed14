/*
 * Keeps or drops each decoded frame by comparing the queue length with thresholds read once from
 * the performance config. Track 1 uses a hard limit and a lower, rate-limited one; track 2 uses a
 * hard limit plus a stream type filter; any other track is always kept.
 */
package com.cylara.acsdk.frame;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.FrameSample;

/**
 * 根据当前解码后的队列长度，决定是否丢帧
 */
public final class FrameDropper {
    public FrameDropper() {
        perfConfig = AcsConfigEx.getPerformanceConfig();
    }

    /**
     * 判断新的帧是否要丢掉
     * @param sample 待判断的帧，包括所有信息
     * @param level 解码后排队的帧总数
     * @return is frame kept
     */
    public boolean shouldKeepFrame(FrameSample sample, int level) {
        if (sample.trackId == 1) {
            if (level > perfConfig.aDirectDropThreshold) {
                // 最高位的, 直接丢, 进一步降低队列
                lastDropTime = System.currentTimeMillis();
                return false;
            } else if (level > perfConfig.aPeriodicDropThreshold) {
                // 次高位的, 隔一定时间丢一帧, 削峰
                final long now = System.currentTimeMillis();
                // Hard drops also refresh lastDropTime, so once the queue falls below the hard
                // limit the first periodic drop waits a full interval. Example: interval 500, last
                // drop at 1000; a frame at 1400 is kept, one at 1600 is dropped.
                if (now - lastDropTime > perfConfig.aPeriodicDropInterval) {
                    lastDropTime = now;
                    return false;
                }
            }
        } else if (sample.trackId == 2) {
            // 队列超过一定长度时丢帧, streamType 为 2 的帧也丢弃
            return sample.perf.streamType != 2
                    && level <= perfConfig.vDirectDropThreshold;
        }
        return true;
    }

    private long lastDropTime = 0;
    private AcsConfigEx.AcsCfgPerformance perfConfig = null;
}
