/*
 * Samples frame-rate statistics once a second on its own scheduled thread and publishes them
 * through static getters. In the HMTP player, when KPCloudTransferDriver.getNativeAMediaCodec() is
 * true, the values come from that driver. Otherwise they are read from the source decoder's
 * counters, which are zeroed after each read so that each sample covers one period. The static
 * fields are shared by every instance, and the constructor zeroes them.
 */
package com.cylara.acsdk.media.codec;

import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.utils.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Update playback statics info.
 */
public class PlaybackStats {

	private static final String tag = "alx";

	private static int displayFps = 0;
	private static int displayDelay = 0;
	private static int decodeFps = 0;
	private static int decodeDelay = 0;

	private AsyncDecoder source;
	private ScheduledExecutorService executor;

	public PlaybackStats(AsyncDecoder source) {
		this.source = source;

		displayFps = 0;
		displayDelay = 0;
		decodeFps = 0;
		decodeDelay = 0;
	}

	public static int getDisplayFps() {
		return displayFps;
	}

	public static int getDecodeDelay() {
		return decodeDelay;
	}

	public static int getDisplayDelay() {
		return displayDelay;
	}

	static void updateInfo(PlaybackStats that) {
		if ((IPlayer.getFeature() == IPlayer.HMTP_PLAYER) && (KPCloudTransferDriver.getNativeAMediaCodec())) {
			decodeFps  = KPCloudTransferDriver.getDecodeDisplayDelay();
			displayDelay = KPCloudTransferDriver.getDisplayDelay();
			displayFps = KPCloudTransferDriver.getDisplayFps();
			decodeDelay = decodeFps;
			Log.info(tag, "HMTP_PLAYER updateInfo: decodeFps = " + decodeFps + ", displayFps = " + displayFps + ", decodeDelay = " + decodeDelay + ", displayDelay = " + displayDelay);
		} else {
			if (that.source != null) {
				decodeFps = that.source.decodeFpsCount;
				displayFps = that.source.displayFpsCount;
				that.source.decodeFpsCount = 0;
				that.source.displayFpsCount = 0;

				// A zero count leaves the previous delay in place. Otherwise the delay is the
				// frame period in ms: 25 frames in the last second gives 1000 / 25 = 40.
				if (decodeFps > 0) {
					decodeDelay = 1000 / decodeFps;
				}

				if (displayFps > 0) {
					displayDelay = 1000 / displayFps;
				}

				Log.info(tag,
						"updateInfo: decodeFps = " + decodeFps + ", displayFps = " + displayFps + ", decodeDelay = "
								+ decodeDelay + ", displayDelay = " + displayDelay);
			}
		}
	}

	public void startTimer() {
		final int timeType = 1;
		Log.info(tag, "initTimer timeType = " + timeType);
		executor = Executors.newScheduledThreadPool(1);
		// The task runs first with no delay and then every timeType * 1000 = 1000 ms, so the
		// counters read in updateInfo are per-second rates.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				updateInfo(PlaybackStats.this);
			}
		}, 0, timeType * 1000, TimeUnit.MILLISECONDS);
	}

	public void stopTimer() {
		try {
			Log.info(tag, "cancel()");
			if (executor != null) {
				executor.shutdown();
				boolean shutdown;
				// Waits in one-second slices until the pool terminates. An interrupt stops the
				// waiting, and executor is nulled either way so that startTimer can build a new
				// pool.
				do {
					try {
						shutdown = executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
						Log.info(tag, "scheduledExecutorService awaitTermination");
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				} while (!shutdown);
			}
		} finally {
			executor = null;
		}
	}

}
