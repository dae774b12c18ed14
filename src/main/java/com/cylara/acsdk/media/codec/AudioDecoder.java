/*
 * Decodes audio on top of AsyncDecoder and adds a reset path. The reset reuses the existing
 * MediaCodec where the platform allows it, and otherwise replaces the codec before setting up
 * again.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.cylara.acsdk.media.MediaComponent;
import com.cylara.utils.Log;

/**
 * Generic Audio decoder.
 */
public final class AudioDecoder extends AsyncDecoder {

	public AudioDecoder(MediaComponent parent) {
		super("MCAudioDecoder", 1, parent);
	}

	/**
	 * Pause/Resume
	 */
	@Override
	public void setPaused(boolean value) {
		super.setPaused(value);
	}

	@Override
	protected boolean setupDecoder(Bundle params) {
		return configAudio(params);
	}

	@Override
	protected void handleResetCodec() {
		Log.info(tag, "[handleResetCodec] enter.");
		// resetting stays true from here until handleSetup returns, which covers the release,
		// reset and re-create steps.
		resetting = true;

		handleRelease();

		boolean result = false;
		// MediaCodec.reset() exists from API 21 on. On older devices, or when reset() throws,
		// result stays false, so the codec is released and rebuilt from getMime().
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				long start = SystemClock.elapsedRealtime();
				Log.info(tag, "codec.reset()");
				codec.reset();
				Log.info(tag, "codec.reset(), t=" + (SystemClock.elapsedRealtime() - start));
				result = true;
			} catch (Exception e) {
				result = false;
				Log.error(tag, e.toString());
				e.printStackTrace();
			}
		}
		if (!result) {
			Log.info(tag, "re-create MediaCodec");
			releaseCodec(tag, codec);
			codec = createDecoder(getMime());
		}
		handleSetup();

		resetting = false;
		Log.info(tag, "[handleResetCodec] leave.");
	}

}
