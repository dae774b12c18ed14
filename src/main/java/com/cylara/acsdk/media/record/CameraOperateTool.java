/*
 * Static bridge from a camera source to an output MediaComponent and the player's performance
 * marks. onCameraOpened, only for the HMTP_PLAYER feature, applies the camera's size and frame
 * rate, forwards the camera info, creates the synced alignClock and resets the counters.
 * onCameraFrame wraps each buffer in one shared StreamSample with trackId 2 and hands it to the
 * filter given to setIMediaFilter. markTickAfterEncode uses alignClock, so onCameraOpened has to
 * run first.
 */
package com.cylara.acsdk.media.record;

import android.media.MediaCodec;
import android.os.SystemClock;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.sender.SenderFilter;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public class CameraOperateTool
{
	private static final String TAG = "CameraOperateTool";

	protected static StreamSample stmSample = new StreamSample();
	protected static MediaComponent mOutputFilter;
	protected static Clock alignClock;

	private long startTime;
	private static boolean startFlag;
	private static int inputCount;

	public CameraOperateTool()
	{
		Log.info(TAG, "CameraOperateTool created!");
	}

	public static void setCameraCallbackInterface(CameraCallbackInterface cci)
	{
		IPlayer.player().setCameraCallbackInterface(cci);
	}

	public static void setIMediaFilter(MediaComponent mFilter)
	{
		Log.info(TAG, "setIMediaFilter created!");
		mOutputFilter = mFilter;
		stmSample.trackId = 2;
	}

	public static void onCameraOpened(JSONObject cameraInfo)
	{
		if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER)
		{
			if(cameraInfo != null) {
				Log.info(TAG, "onCameraOpened cameraInfo = " + cameraInfo);

				JSONObject object = cameraInfo.optJSONObject("data");
				if (object != null) {
					// Missing fields fall back to 1280x960 at 15 fps; with no "data" object
					// neither the sender size nor the action is sent, but the clock and counters
					// are still reset.
					int width = object.optInt("width", 1280);
					int height = object.optInt("height", 960);
					int frameRate = object.optInt("fps", 15);

					SenderFilter.setVideoSize(width, height, frameRate);
					IPlayer.player().sendAction(cameraInfo);
				}
			}

			alignClock = Clock.createSynced();

			startFlag = false;

			inputCount = 0;
		}
	}

	public static void onCameraFrame(int subtype, ByteBuffer buffer)
	{
		if(mOutputFilter != null)
		{
			// Only the first 20 frames after each open are logged.
			if(inputCount < 20) {
				inputCount++;
				Log.info(TAG, "onCameraFrame inputCount = " + inputCount + ", type = " + subtype + ", length = " + buffer.remaining());
			}

			// The single static sample is reused, so its data is replaced by the next frame.
			stmSample.reset();
			stmSample.subtype = subtype;
			stmSample.data = buffer;
			mOutputFilter.handleEvent(stmSample);
		}
	}

	protected final void markTickAfterEncode(AcsStatistic.AcsPerf p)
	{
		// mark statistics internal, no buffer ts
		if(startFlag)
		{
			long pts = (SystemClock.uptimeMillis() - startTime);

			p.ticks[0] = System.currentTimeMillis();
			p.ticks[1] = alignClock.toClockTime(pts);
			IPlayer.player().perfMarkTab(p, 2);
		}
		else
		{
			startFlag = true;
			startTime = SystemClock.uptimeMillis();

			p.ticks[0] = System.currentTimeMillis();
			IPlayer.player().perfMarkTab(p, 1);
			IPlayer.player().perfMarkTab(p, 2);
		}
	}

	protected final void markTickAfterEncode(AcsStatistic.AcsPerf p, MediaCodec.BufferInfo info)
	{
		// Codec timestamps are in microseconds, so 33000 becomes 33 ms; a timestamp of zero or
		// less is handled like the first frame and marks both tabs.
		if(info.presentationTimeUs > 0)
		{
			long pts = info.presentationTimeUs / 1000;

			p.ticks[0] = System.currentTimeMillis();
			p.ticks[1] = alignClock.toClockTime(pts);
			IPlayer.player().perfMarkTab(p, 2);
		}
		else
        {
            p.ticks[0] = System.currentTimeMillis();
            IPlayer.player().perfMarkTab(p, 1);
            IPlayer.player().perfMarkTab(p, 2);
        }
	}
}
