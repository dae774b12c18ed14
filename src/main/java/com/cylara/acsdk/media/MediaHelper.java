package com.cylara.acsdk.media;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;

import com.cylara.acsdk.core.MediaInfo;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaHelper {

	/**
	 * Returns the codec rotation for the given media.
	 * @param mediaInfo media description
	 * @param hardware whether hardware decoding is used
	 * @return codec rotation
	 */
	public static native int nativeGetCodecRotation(MediaInfo mediaInfo, boolean hardware);

	public static native void nativeClassInit();

	protected static long getInitialDisplaySize() {
		Point size = com.cylara.utils.SystemUtils.getInitialDisplaySize();
		// Packs width in bits 16 and up and height in the low 16 bits; 1080x1920 gives 0x04380780.
		// Height must fit in 16 bits.
		return ((long) size.x << 16 | size.y) & 0xFFFFFFFFL;
	}
	protected static long getBaseDisplaySize() {
		Point size = com.cylara.utils.SystemUtils.getBaseDisplaySize();
		// Orientation occupies bits 32 to 39 above the packed size; the 40-bit mask keeps only
		// those.
		return
				(((long)com.cylara.utils.AppContextHolder.getContext().getResources().getConfiguration().orientation << 32)
						| ((long) size.x << 16) | size.y) & 0xFFFFFFFFFFL;
	}

}
