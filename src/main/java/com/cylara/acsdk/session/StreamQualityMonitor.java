/*
 * Watches each received stream sample and, for every window of about two seconds of playback,
 * turns the window's frame delays into a profile level change and a status line. onSample counts
 * bytes and stores the delay between two perf ticks. When a window closes it computes mean,
 * standard deviation and coefficient of variation, then drops to level 0 on repeated lags, steps
 * down on unsteady delay, or steps up after steady windows. applyProfileLevel fills a MediaInfo
 * for the new level and posts it to the owning session's handler as code 1111. resetState and
 * setPaused restart measuring with a five-second warm-up, and setProfileGroup can pin a level from
 * a group choice.
 */
package com.cylara.acsdk.session;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

/**
 * Tracks received stream samples and adapts the stream profile level to the measured frame delay.
 */
public class StreamQualityMonitor {
    /**
     * Out-of-range levels are ignored, so callers can pass profileLevel - 1 or + 1 without
     * checking first: with 9 levels, -1 and 9 are both dropped. The level is stored even when the
     * session has no handler yet; only the message is skipped then.
     */
    private void applyProfileLevel(int profileLevel) {
        if (profileLevel < 0 || profileLevel >= profileLevels) {
            return;
        }
        this.profileLevel = profileLevel;
        Log.info("NwStats", "setProfileLevel, profileLevel="+this.profileLevel+", totalCount = " + sampleCount);
        MediaInfo mediaInfo = ConfigStore.buildMediaInfo(2);
        AcsConfigEx.nativeGetProfileInfo(this.profileLevel, mediaInfo);
        // The session is the HmtpConsumer that owns this monitor.
        Handler handler = session.sessionHandler;
        if (handler != null) {
            handler.sendMessage(Message.obtain(null, 1111, mediaInfo));
        }
    }

    /**
     * Running totals since the last resetState; pauses and window ends leave them as they are. In
     * setProfileGroup, sampleCount decides whether group 0 keeps the current level.
     */
    private long sampleCount;
    private long totalBytes;
    /**
     * Per-window byte total and start time; a windowStartMs of 0 means no window is open, and the
     * next sample opens one.
     */
    private long windowBytes;
    private long windowStartMs;
    private int profileLevel = 3;
    /**
     * Static, so every monitor shares the count read by the latest resetState; maxProfileLevel is
     * shared in the same way.
     */
    private static int profileLevels;

    /**
     * Both start at -1. setProfileGroup sets them to the same group, and a match with a group
     * above 0 freezes the adaptive level in onSample.
     */
    private int requestedProfileGroup;
    private int profileGroup;

    private static int maxProfileLevel = 8;

    /**
     * Low-variation windows counted toward an upgrade; two are needed.
     */
    private int stableWindowCount;


    private boolean paused;
    /**
     * Samples before this uptime are ignored; it is set five seconds ahead on reset and on every
     * pause or resume.
     */
    private long warmupEndMs;

    /**
     * Holds up to 240 delays per window; later samples in the same window still add bytes but not
     * delays.
     */
    private final SampleStats sampleStats = new SampleStats(240);

    /**
     * Holds the raw delays of the current window and the analysis of the last closed one; it is
     * cleared when each window ends.
     */
    static class SampleStats {
        double mean;
        double coefVar;
        double stdDev;
        double withinStdRatio;
        double within2StdRatio;
        int count;
        final double[] samples;

        SampleStats(int n) {
            samples = new double[n];
        }

        @Override
        public String toString() {
            return String.format("samples=%d, mean=%.2f, std_dev=%.2f, coef_var=%.2f, ratio=%.2f, %.2f",
                    count, mean, stdDev, coefVar, withinStdRatio, within2StdRatio);

        }

        void reset() {
            for (int i = 0; i < samples.length; ++i) {
                samples[i] = 0.0;
            }
            count = 0;
            coefVar = 0.0;
            stdDev = 0.0;
            mean = 0.0;
            within2StdRatio = 0.0;
            withinStdRatio = 0.0;
        }
    }

    private final HmtpConsumer session;

    StreamQualityMonitor(HmtpConsumer session) {
        this.session = session;
        resetState();
    }

    /**
     * Maps a requested cap to 8, 5 or 2: 3 and above give 8, 2 gives 5, 1 gives 2, and 0 or below
     * fall back to 8.
     */
    public static void setMaxProfileLevel(int level) {
        if (level >= 3) {
            maxProfileLevel = 8;
        } else if (level == 2) {
            maxProfileLevel = 5;
        } else if (level == 1) {
            maxProfileLevel = 2;
        } else {
            maxProfileLevel = 8;
        }
    }

    public static void resetMaxProfileLevel() {
        maxProfileLevel = 8;
    }

    void resetState() {
        profileLevels = AcsConfigEx.nativeGetProfileLevels();
        Log.info("NwStats", "reset, getProfileLevels = " + profileLevels);
        this.profileLevel = 3;
        this.windowStartMs = 0L;
        this.windowBytes = 0L;
        this.stableWindowCount = 0;
        this.totalBytes = 0L;
        this.sampleCount = 0L;
        sampleStats.reset();
        this.requestedProfileGroup = -1;
        this.paused = false;
        this.profileGroup = -1;
        this.warmupEndMs = SystemClock.uptimeMillis() + 5000L;
        // profileLevel was just set to 3, so the third branch is the one taken and the start level
        // is the top one: 9 levels give 8, and 0 levels give max(-1, 0) = 0.
        int group = profileLevels / 3;
        int defaultLevel = this.profileLevel;
        if (defaultLevel == 1)
            defaultLevel = group -1;
        else if (defaultLevel == 2)
            defaultLevel = group * 2 -1;
        else if ( defaultLevel == 3)
            defaultLevel = this.profileLevels - 1;
        else
            defaultLevel = profileLevels * 3 / 4;

        this.profileLevel = Math.max(defaultLevel, 0);
    }

    /**
     * Both pausing and resuming discard the partial window and restart the five-second warm-up, so
     * the first window after a resume holds no stale delays.
     */
    void setPaused(boolean paused) {
        this.paused = paused;
        sampleStats.reset();
        windowBytes = 0L;
        windowStartMs = 0L;
        warmupEndMs = SystemClock.uptimeMillis() + 5000L;
    }

    // Just playing, tracking bandwidth.
    void onSample(StreamSample data) {
        long nowUptimeMs = SystemClock.uptimeMillis();
        if (paused || nowUptimeMs < warmupEndMs) {
            return;
        }
        // The first sample after a window closes opens the next window at its own arrival time.
        if (windowStartMs <= 0) {
            windowStartMs = nowUptimeMs;
        }
        long durationMs = nowUptimeMs - windowStartMs;
        long targetDurationMs = 2000L;

        // Update counters.
        totalBytes += data.data.remaining();
        sampleCount += 1;
        // remaining() does not move the buffer's position, so the sample data stays readable for
        // other consumers.
        windowBytes += data.data.remaining();

        // Record the frame delay between perf ticks 3 and 4.
        double deltaMs = data.perf.ticks[4] - data.perf.ticks[3];
        // Delays beyond the 240th in a window are discarded.
        if (sampleStats.count < sampleStats.samples.length) {
            sampleStats.samples[sampleStats.count++] = deltaMs;
        }

        //  Do not change resolution when durationMs is below targetDurationMs.
        if (durationMs < targetDurationMs) {
            // A window closes on the first sample that arrives 2000 ms or more after it opened, so
            // its exact length depends on frame timing.
            return;
        }

        // windowBits: bits of video data in duration.
        long windowBits = windowBytes << 3;
        // unit is b/ms.
        long bw = windowBits / durationMs;
        // FPS stats.
        long fps = sampleStats.count * 1000 / durationMs;

        // Compute statistics
        if (sampleStats.count > 0) {
            // In bw and fps above, 500,000 bytes over 2000 ms give 4,000,000 bits / 2000 = 2000
            // b/ms, and 120 stored delays give 60 fps; fps counts only stored delays, so the 240
            // cap limits it.
            double sum = 0.0;
            for (int i = 0; i < sampleStats.count; ++i) {
                sum += sampleStats.samples[i];
            }
            double m = sum / sampleStats.count;
            sampleStats.mean = m;
            sum = 0.0;
            for (int i = 0; i < sampleStats.count; ++i) {
                sum += Math.pow((sampleStats.samples[i] - m), 2);
            }
            // Population standard deviation. For example, delays 10, 20 and 30 give mean 20,
            // variance 200/3 ≈ 66.7, sd ≈ 8.16 and coefVar ≈ 0.41.
            double sd = Math.sqrt(sum / sampleStats.count);

            sampleStats.stdDev = sd;
            sampleStats.coefVar = sampleStats.stdDev / sampleStats.mean;
            double differenceFromMean1Std = m - sampleStats.stdDev;
            double differenceFromMean1Std2 = m + sampleStats.stdDev;
            double differenceFromMean2Std = m - 2.0 * sampleStats.stdDev;
            double differenceFromMean2Std2 = m + 2.0 * sampleStats.stdDev;
            int count1Std = 0, count2Std = 0;
            for (int i = 0; i < sampleStats.count; ++i) {
                if (sampleStats.samples[i] >= differenceFromMean1Std &&
                        sampleStats.samples[i] <= differenceFromMean1Std2) {
                    count1Std++;
                }
                if (sampleStats.samples[i] >= differenceFromMean2Std &&
                        sampleStats.samples[i] <= differenceFromMean2Std2) {
                    count2Std++;
                }
            }
            // Share of delays within one and within two standard deviations of the mean.
            sampleStats.withinStdRatio = count1Std * 1.0 / sampleStats.count;
            sampleStats.within2StdRatio = count2Std * 1.0 / sampleStats.count;
            int countLagSeriously = 0;
            // Delays over 300 ms count as serious lag.
            for (int i = 0; i < sampleStats.count; ++i) {
                if (sampleStats.samples[i] > 300)
                    countLagSeriously++;
            }

            // The branches are tested in order, so a pinned group 1 to 3 holds the level even
            // under heavy lag; only group 0 or no group lets adaptation run.
            if (requestedProfileGroup == profileGroup && profileGroup > 0) {
                // The requested profile group is in effect; keep the level.
            } else if (countLagSeriously > 1) {
                // Two or more delays over 300 ms drop straight to the lowest level, skipping the
                // levels in between.
                stableWindowCount = 0;
                applyProfileLevel(0);
            } else if (sampleStats.coefVar >= 0.8f) {
                stableWindowCount = 0;
                // At least 10 delays are needed before stepping down or up; a window with fewer
                // only resets or advances the stable count.
                if (sampleStats.count >= 10) {
                    applyProfileLevel(this.profileLevel - 1);
                }
            } else if (sampleStats.coefVar <= 0.3f) {
                // A coefVar between 0.3 and 0.8 matches no branch, so stableWindowCount neither
                // grows nor resets, and the two low-variation windows need not be back to back.
                if (countLagSeriously > 0)
                    stableWindowCount = 0;
                else if (++stableWindowCount >= 2) {
                    stableWindowCount = 0;
                    if (sampleStats.count >= 10) {
                        Log.info("NwStats", "--------onUpgrade, maxProfileLevel = " + maxProfileLevel + ", profileLevel = " + this.profileLevel+"-------");
                        // maxProfileLevel only limits upgrades here; a level already above it is
                        // kept as it is, and getEffectiveProfileLevel is what clamps it.
                        if (this.profileLevel < maxProfileLevel) {
                            applyProfileLevel(this.profileLevel + 1);
                        }
                    }
                }
            }
        }

        // Read before the reset; a window with no stored delays still has mean 0 from the previous
        // reset, so rawNbc is 0.
        int rawNbc = (int) Math.ceil(sampleStats.mean);
        sampleStats.reset();
        windowBytes = 0L;
        windowStartMs = 0L;

        // Above 1000 ms the mean is shown in seconds, so 1500 becomes "1.50s"; exactly 1000 stays
        // "1000ms".
        String rawNbcKbString = (rawNbc > 1000 ? String.format("%.2f", rawNbc / 1000.0f) : String.valueOf(rawNbc));
        String unitms = rawNbc > 1000 ? "s" : "ms";

        // Below 1000 b/ms the rate prints as Kb, otherwise as Mb, so 2000 prints "2.00Mb". The raw
        // fields repeat fps, bw and the delay mean, followed by a 0.
        if (bw < 1000) {
            String s = String.format("fps:%d, br:%dKb, wifi:%s%s, raw:%d,%d,%d,%d", fps, bw,
                    rawNbcKbString, unitms, fps, bw, rawNbc, 0);
            session.notifyStatus(StatusCounter.NBC_STATS, 0, s);
        } else {
            String s = String.format("fps:%d, br:%.2fMb, wifi:%s%s, raw:%d,%d,%d,%d", fps, bw / 1000.0f,
                    rawNbcKbString, unitms, fps, bw, rawNbc, 0);
            session.notifyStatus(StatusCounter.NBC_STATS, 0, s);
        }
    }


    /**
     * Clamps the current level to the cap's tier: with maxProfileLevel 5 and level 7 the result is
     * 5, while with maxProfileLevel 8 any level up to 8 passes unchanged.
     */
    public int getEffectiveProfileLevel() {
        int effectiveProfileLevel = this.profileLevel;
        if (maxProfileLevel >= 8) {
            if (effectiveProfileLevel >= 8) {
                effectiveProfileLevel = 8;
            }
        } else if (maxProfileLevel >= 5) {
            if (effectiveProfileLevel >= 5) {
                effectiveProfileLevel = 5;
            }
        } else if (maxProfileLevel >= 2) {
            if (effectiveProfileLevel >= 2) {
                effectiveProfileLevel = 2;
            }
        }
        return effectiveProfileLevel;
    }

    // Maps a profile group (0-3) to a default profile level and applies it.
    void setProfileGroup(int group) {
        if (group < 0 || group > 3) {
            return;
        }
        int curLevel = -1;
        // Acts only after resetState has read a positive level count; otherwise no group is
        // recorded and the log shows curLevel -1.
        if (profileLevels > 0) {
            requestedProfileGroup = group;
            // With 9 levels, step is 3: group 1 gives 2, group 2 gives 5, group 3 gives 8, and
            // group 0 before any sample gives 9 * 3 / 4 = 6.
            int step = profileLevels / 3;
            int defaultLevel;
            if (group == 1)
                defaultLevel = step -1;
            else if (group == 2)
                defaultLevel = step * 2 -1;
            else if ( group == 3)
                defaultLevel = this.profileLevels - 1;
            else if (sampleCount > 0) {
                // Group 0 with samples already measured keeps the current level.
                defaultLevel = this.profileLevel;
            } else {
                defaultLevel = profileLevels * 3 / 4;
            }
            curLevel = Math.max(defaultLevel, 0);
            applyProfileLevel(curLevel);
            // Recorded after the level is applied. A group from 1 to 3 then equals
            // requestedProfileGroup and freezes onSample's adjustments, while group 0 leaves them
            // running.
            profileGroup = group;
        }

        Log.info("NwStats", "setProfileGroup: currentProfileLevel="
                + curLevel + ", profileGroup=" + profileGroup);
    }

    public int getProfileGroup() {
        return profileGroup;
    }
}
