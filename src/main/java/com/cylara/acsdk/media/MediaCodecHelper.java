/*
 * Static helpers for video codecs and the legacy camera API. One group builds an AVC encoder
 * format from stream info. It also probes the device's AVC and HEVC decoders for their largest
 * supported sizes and stores a flag in ProfileConfig: 1 means no size threshold was met, and 2 to
 * 5 mean ever smaller limits. configVideoDecoder reads that flag, runs detection and reconnects
 * the client when it is 0, and turns 4 or 5 into 6. The other group works on Camera: display
 * orientation, tap areas for focus and metering, zoom steps, focus mode choice and a JSON
 * capability report.
 */
package com.cylara.acsdk.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.telribex.client.api.TelriBexClient;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class MediaCodecHelper extends MediaHelper {

	static public boolean decoderDetected = false;

	/**
	 * Builds a video MediaFormat from info and params and configures codec as an encoder with no
	 * surface or crypto; returns false, after logging, if any step throws, such as the codec
	 * rejecting the format.
	 */
	static public boolean configureAvcEncoder(MediaCodec codec, MediaInfo info, Bundle params) {
		try {
			int profile = info.profile;
			// Bundle.getInt gives 0 when colorFormat is absent.
			int colorFormat = params.getInt("colorFormat");
			String mime = params.getString("mime");

			// Without a mime in params, the codec's first supported type is used.
			if (TextUtils.isEmpty(mime)) {
				String[] types = codec.getCodecInfo().getSupportedTypes();
				mime = types[0];
			}
			// A profile of zero or less falls back to AVC Baseline.
			if (profile <= 0) {
				profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
			}


			MediaFormat format = MediaFormat.createVideoFormat(mime, info.width, info.height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			// info.bitrate is taken in kilobits per second: 2000 becomes 2,000,000 bits per
			// second.
			format.setInteger(MediaFormat.KEY_BIT_RATE, info.bitrate * 1000);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, info.fps);
			// When the codec lists no entry for this profile at the preferred levels, the profile
			// and level keys stay unset.
			MediaCodecInfo.CodecProfileLevel profileLevel = findProfileLevel(codec, profile);
			if (profileLevel != null) {
				format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
				format.setInteger(MediaFormat.KEY_LEVEL, profileLevel.level);
			}

			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, info.iframeInterval);
			format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

			Log.info("MediaHelper2", "-----------------configAvcEncoder width = " + info.width + ", info.height = " + info.height + "-----------------");
			Log.info("MediaHelper2", "[configAvcEncoder] " + format);

			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

			return true;
		} catch (Exception e) {
			Log.error("MediaHelper2", e.toString());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Probes the default AVC and HEVC decoders and stores a flag from 1 to 5 in ProfileConfig,
	 * where a larger flag means a smaller maximum decode size. Returns false if either decoder
	 * cannot be created or queried, leaving the flag at the 1 stored on entry.
	 */
	static public boolean detectDecoder(int viewW, int viewH)
	{
		try {
			Log.info("MediaHelper2", "--------detectDecoder start: width = " + viewW + ", height = " + viewH +"------");

			int detectDecoderFlag = 1;
			ProfileConfig.putDetectDecoderFlag(detectDecoderFlag);

			// A view of 1920 or more on either side also records profile type 1 under a key built
			// from the instance id.
			if(viewW >= 1920 || viewH >= 1920)
			{
				Log.info("MediaHelper2", "--------detectDecoder 1080p------");
				SystemHelper.putPrefValue(ProfileConfig.getInstanceId() + "_profile_type", 1);
			}

			MediaCodec mc = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			MediaCodecInfo cinfo = mc.getCodecInfo();
			MediaCodecInfo.CodecCapabilities cc = cinfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

			int minAvcWH = 0, minHevcWH = 0;

			MediaCodecInfo.VideoCapabilities vCapabilities = cc.getVideoCapabilities();
			// Only the capability ranges are needed, so the decoder is released right after
			// reading them.
			mc.release();

			Range<Integer> avcWideSizes = vCapabilities.getSupportedWidths();
			Range<Integer> avcHeightSizes = vCapabilities.getSupportedHeights();

			Log.info("MediaHelper2", "getSupportedWidths()  upper = " + avcWideSizes.getUpper() + ", lower = " + avcWideSizes.getLower());
			Log.info("MediaHelper2", "getSupportedHeights() upper = " + avcHeightSizes.getUpper() + ", lower = " + avcHeightSizes.getLower());
			Log.info("MediaHelper2", "getSupportedHeights() WidthAlign = " + vCapabilities.getWidthAlignment() + ", HeightAlign = " + vCapabilities.getHeightAlignment());

			MediaCodec hevcCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);

			MediaCodecInfo hevcCodecInfo = hevcCodec.getCodecInfo();
			MediaCodecInfo.CodecCapabilities hevcCapabilities = hevcCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);

			MediaCodecInfo.VideoCapabilities hevcVideoCapabilities = hevcCapabilities.getVideoCapabilities();
			hevcCodec.release();

			Range<Integer> hevcWideSizes = hevcVideoCapabilities.getSupportedWidths();
			Range<Integer> hevcHeightSizes = hevcVideoCapabilities.getSupportedHeights();

			Log.info("MediaHelper2", "getSupportedWidths()  upper = " + hevcWideSizes.getUpper() + ", lower = " + hevcWideSizes.getLower());
			Log.info("MediaHelper2", "getSupportedHeights() upper = " + hevcHeightSizes.getUpper() + ", lower = " + hevcHeightSizes.getLower());
			Log.info("MediaHelper2", "getSupportedHeights() WidthAlign = " + hevcVideoCapabilities.getWidthAlignment() + ", HeightAlign = " + hevcVideoCapabilities.getHeightAlignment());

			// The smaller the decoder's maximum size, the higher the flag
			if (avcWideSizes.getUpper() <= 1920 && avcHeightSizes.getUpper() <= 1920)
				detectDecoderFlag = 2;
			if (hevcWideSizes.getUpper() <= 1920 && hevcHeightSizes.getUpper() <= 1920)
				detectDecoderFlag = 2;

			// Later, smaller thresholds override earlier ones, so the flag ends at the tightest
			// bound met by either codec: an AVC limit of 1920 by 1088 meets 1920 but not 1280 and
			// gives 2.
			if (avcWideSizes.getUpper() <= 1280 && avcHeightSizes.getUpper() <= 1280)
				detectDecoderFlag = 3;
			if (hevcWideSizes.getUpper() <= 1280 && hevcHeightSizes.getUpper() <= 1280)
				detectDecoderFlag = 3;

			if (avcWideSizes.getUpper() <= 960 && avcHeightSizes.getUpper() <= 960)
				detectDecoderFlag = 4;
			if (hevcWideSizes.getUpper() <= 960 && hevcHeightSizes.getUpper() <= 960)
				detectDecoderFlag = 4;

			if (avcWideSizes.getUpper() <= 640 && avcHeightSizes.getUpper() <= 640)
				detectDecoderFlag = 5;
			if (hevcWideSizes.getUpper() <= 640 && hevcHeightSizes.getUpper() <= 640)
				detectDecoderFlag = 5;

			// A decoder whose width and height bounds differ is also judged by the smaller of the
			// two.
			if((int)avcWideSizes.getUpper() != (int)avcHeightSizes.getUpper())
			{
				minAvcWH = avcWideSizes.getUpper() < avcHeightSizes.getUpper() ? avcWideSizes.getUpper() : avcHeightSizes.getUpper();
				Log.info("MediaHelper2", "detectDecoder avc minAvcWH = "+ minAvcWH);
			}

			if((int)hevcWideSizes.getUpper() != (int)hevcHeightSizes.getUpper())
			{
				minHevcWH = hevcWideSizes.getUpper() < hevcHeightSizes.getUpper() ? hevcWideSizes.getUpper() : hevcHeightSizes.getUpper();
				Log.info("MediaHelper2", "detectDecoder hevc minHevcWH = "+ minHevcWH);
			}

			// minWH takes the smaller of the two results, so it is positive only when both codecs
			// have unequal bounds. Example: AVC 1920 by 1088 and HEVC 4096 by 2304 give 1088 and
			// 2304, so minWH is 1088 and the flag moves from 2 to 3.
			int minWH = 0;
			if(minAvcWH < minHevcWH)
				minWH = minAvcWH;
			else
				minWH = minHevcWH;

			if(minWH > 0)
			{
				Log.info("MediaHelper2", "detectDecoder minWH = "+ minWH);

				if(minWH <= 1920)
					detectDecoderFlag = 2;
				if(minWH <= 1280)
					detectDecoderFlag = 3;
				if(minWH <= 960)
					detectDecoderFlag = 4;
				if(minWH <= 640)
					detectDecoderFlag = 5;
			}

			Log.info("MediaHelper2", "detectDecoder detectDecoderFlag = "+detectDecoderFlag);
			ProfileConfig.putDetectDecoderFlag(detectDecoderFlag);

			Log.info("MediaHelper2", "---detectDecoder END---");
			return true;
		}
		catch (Exception e)
		{
			Log.error("MediaHelper2", "detectDecoder = " + e.toString());
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Acts on the stored detection flag. A flag of 0 means detection has not run, so it probes
	 * against the stream size in info and restarts the client connection. A flag of 4 or 5 is
	 * recorded as 6, and other values are left alone.
	 */
	static public void configVideoDecoder(MediaInfo info)
	{
		int detectDecoderFlag = ProfileConfig.getDetectDecoderFlag();

		if(detectDecoderFlag == 0)
		{
			// The profile level is read only for logging.
			int limit = ProfileConfig.getProfileLevel();
			Log.info("MediaHelper2", "configVideoDecoder detectDecoderFlag = "+detectDecoderFlag+", profileLevel = "+limit);

			detectDecoder(info.width, info.height);

			// Detection runs first, so the new flag is stored before the client is stopped and
			// reconnected.
			TelriBexClient.stop();
			Log.info("MediaHelper2", "configVideoDecoder -> reconnect() ");
			TelriBexClient.reconnect();
		}
		else if(detectDecoderFlag == 4 || detectDecoderFlag == 5)
		{
			Log.info("MediaHelper2", "configVideoDecoder detectDecoderFlag = "+detectDecoderFlag);
			int limit = ProfileConfig.getProfileLevel();
			Log.info("MediaHelper2", "detectDecoder mediacodec can not support, detectDecoderFlag = "+6+", profileLevel = "+limit);

			ProfileConfig.putDetectDecoderFlag(6);
		}
	}

	/**
	 * Searches every supported type of the codec for an entry matching profile, trying levels 4.2,
	 * 4.1, 3.2 and 3.1 in that order, and returns the first match from the codec's own list, so
	 * the highest of these levels wins; returns null when none matches.
	 */
	static private MediaCodecInfo.CodecProfileLevel findProfileLevel(MediaCodec encoder, int profile) {

		List<Integer> levels = new ArrayList<>();
		levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel42);
		levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel41);
		levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel32);
		levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel31);

		MediaCodecInfo codecInfo = encoder.getCodecInfo();
		for (String type : codecInfo.getSupportedTypes()) {
			MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(type);

			for (int level : levels) {
				for (MediaCodecInfo.CodecProfileLevel lv :  cap.profileLevels) {
					if (lv.profile == profile && lv.level == level) {
						return lv;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Combines the sensor orientation of cameraId with the current display rotation into an angle
	 * from 0 to 359.
	 */
	static public int getCameraDisplayOrientation(Context context, int cameraId) {
		CameraInfo info = new CameraInfo();

		Camera.getCameraInfo(cameraId, info);
		WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		int rotation = wm.getDefaultDisplay().getRotation();

		int degrees = 0;
		// An unrecognized rotation value leaves degrees at 0.
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		Log.info("MediaHelper2", String.format("cameraGetDisplayOrientation info.orientation is %s  degrees is %s",info.orientation,degrees));
		// Sensor orientation is held within 0 to 360 before the arithmetic.
		if (info.orientation < 0) {
			info.orientation = Math.max(0, info.orientation);
		}
		if (info.orientation > 360) {
			info.orientation = Math.min(360, info.orientation);
		}
		int result;
		// Front cameras add the display rotation and then mirror the angle, while back cameras
		// subtract it. Example: front sensor 270 at rotation 0 gives 270, mirrored to 90; back
		// sensor 90 at rotation 90 gives 0.
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * Maps a point in view pixels to the camera area space of -1000 to 1000 on each axis and
	 * returns a square of side 300 times coefficient centred on it, clipped to that space.
	 * Example: x 540 in a width of 1080 maps to 0, giving left -150 and right 150 at coefficient
	 * 1. A tap at x 0 maps to -1000, and its left edge of -1150 is clipped to -1000, so squares at
	 * the border come out smaller.
	 */
	static public Rect calculateTapArea(float x, float y, float coefficient, int width, int height) {
		int focusAreaSize = Float.valueOf(300 * coefficient).intValue();
		int left = (int) (x / width * 2000 - 1000);
		int top = (int) (y / height * 2000 - 1000);
		RectF rect = new RectF(clamp(left - focusAreaSize / 2, -1000, 1000), clamp(top - focusAreaSize / 2, -1000, 1000),
				clamp(left + focusAreaSize / 2, -1000, 1000), clamp(top + focusAreaSize / 2, -1000, 1000));

		return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
	}

	/**
	 * Both bounds are inclusive.
	 */
	static private int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	/**
	 * Distance in pixels between the first two pointers; the event needs at least two pointers.
	 */
	static public float getPointerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Reads, changes and writes back the whole parameter set; a call already at a bound still
	 * writes the unchanged value.
	 */
	static public void adjustZoom(Camera camera, boolean isZoomIn) {
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.isZoomSupported()) {
			int maxZoom = parameters.getMaxZoom();
			int zoom = parameters.getZoom();
			// Zoom-in steps up one below maxZoom and zoom-out steps down one above 0.
			if (isZoomIn && zoom < maxZoom) {
				zoom++;
			} else if (!isZoomIn && zoom > 0) {
				zoom--;
			}
			parameters.setZoom(zoom);
			camera.setParameters(parameters);
		} else {
			Log.warn("MediaHelper2", "zoom not supported");
		}
	}

	/**
	 * Focus uses a 300 square and metering a 450 square, both weight 800; each is set only when
	 * the camera supports areas, and macro focus only when the camera lists it.
	 */
	static public Camera.Parameters setFocusAndMetering(View view, MotionEvent event, Camera.Parameters cameraParams) {
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1f, viewWidth, viewHeight);
		Rect meteringRect = calculateTapArea(event.getX(), event.getY(), 1.5f, viewWidth, viewHeight);

		if (cameraParams.getMaxNumFocusAreas() > 0) {
			List<Camera.Area> focusAreas = new ArrayList<>();
			focusAreas.add(new Camera.Area(focusRect, 800));
			cameraParams.setFocusAreas(focusAreas);
		} else {
			Log.warn("MediaHelper2", "focus areas not supported");
		}
		if (cameraParams.getMaxNumMeteringAreas() > 0) {
			List<Camera.Area> meteringAreas = new ArrayList<>();
			meteringAreas.add(new Camera.Area(meteringRect, 800));
			cameraParams.setMeteringAreas(meteringAreas);
		} else {
			Log.warn("MediaHelper2", "metering areas not supported");
		}

		List<String> modes = cameraParams.getSupportedFocusModes();
		if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
			cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
		}
		// Only the given parameter object is changed; nothing is applied to the camera here.
		return cameraParams;
	}

	/**
	 * Returns an empty string when the camera lists no focus modes. Video mode prefers continuous
	 * video. Otherwise a camera with both continuous video and macro gets macro, since video mode
	 * with continuous video has already returned, and any other case takes the first listed mode.
	 */
	static public String chooseFocusMode(Camera mCamera, boolean videoModel) {
		Camera.Parameters cameraParams = mCamera.getParameters();
		List<String> modes = cameraParams.getSupportedFocusModes();
		if (modes == null || modes.isEmpty()) {
			return "";
		}

		Log.info("MediaHelper2", "getSupportedFocusModes() = "+modes.toString());

		if (videoModel && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
		} else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
				&& modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)){
			return videoModel ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_MACRO;
		} else {
			return modes.get(0);
		}
	}

	/**
	 * Opens each camera in turn, records its flattened parameter string and releases it, returning
	 * an object with action and data fields. Returns null when there are no cameras or building
	 * the JSON fails; a camera that fails to open or read is logged and left out of data.
	 */
	static public JSONObject reportCameraCapabilities() {
		JSONObject ret = null;

		int cameraCount = Camera.getNumberOfCameras();
		if (cameraCount <= 0) return ret;

		try {
			ret = new JSONObject();
			ret.put("action", "reportCameraCapabilities");

			JSONArray arrCamerasCaps = new JSONArray();
			Camera.Parameters parameters;
			Camera camera = null;
			for (int i = 0; i < cameraCount; i++) {
				try {
					camera = Camera.open(i);
					parameters = camera.getParameters();
					arrCamerasCaps.put(parameters.flatten());
				} catch (Exception e) {
					Log.error("MediaHelper2", e.toString());
					e.printStackTrace();
				} finally {
					if (camera != null){
						camera.release();
					}
				}
			}
			ret.put("data", arrCamerasCaps);
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
}
