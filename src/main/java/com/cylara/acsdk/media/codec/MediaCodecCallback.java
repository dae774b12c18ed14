/*
 * Relays asynchronous MediaCodec events to its owning BaseMediaCodec. Input and output buffers
 * reach the owner only while it is not stopped, a format change goes to the owner's parent as an
 * "onOutputFormatChanged" parameter, and codec errors are only logged.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cylara.utils.Log;

import java.nio.ByteBuffer;

class MediaCodecCallback extends MediaCodec.Callback {

	final BaseMediaCodec owner;

	MediaCodecCallback(BaseMediaCodec component) {
		this.owner = component;
	}

	@Override
	public void onInputBufferAvailable(MediaCodec codec, final int index) {
		// Exceptions are logged here rather than thrown back into the codec's callback.
		try {
			if (!owner.stopped) {
				owner.onInputBuffer(codec, index);
			}
		} catch (Exception e) {
			Log.error(owner.tag, e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onOutputBufferAvailable(MediaCodec codec, final int index, MediaCodec.BufferInfo info) {
		try {
			if (!owner.stopped) {
				ByteBuffer buf = codec.getOutputBuffer(index);
				try {
					owner.onOutputBuffer(info, buf);
				} finally {
					// Released without rendering after the owner has consumed the data, even if
					// it threw; a stopped owner leaves the buffer unreleased.
					codec.releaseOutputBuffer(index, false);
				}
			}
		} catch (Exception e) {
			Log.error(owner.tag, e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onError(MediaCodec codec, MediaCodec.CodecException ce) {
		// This only logs; the owner is not told about codec errors.
		Log.error(owner.tag, ce.toString());
	}

	@Override
	public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
		Log.info(owner.tag, "onOutputFormatChanged() " + format);
		owner.parent.setParameter("onOutputFormatChanged", format);
	}
}
