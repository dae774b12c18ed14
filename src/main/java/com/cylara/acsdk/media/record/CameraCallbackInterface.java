package com.cylara.acsdk.media.record;

import org.json.JSONObject;

/**
 * Camera events that are handed to IPlayer.player().
 */
public interface CameraCallbackInterface
{
	/**
	 * on camera opened
	 * @param cameraInfo {@link JSONObject}
	 */
	void onCameraOpen(JSONObject cameraInfo);

	/**
	 * on camera start
	 */
	void onCameraStart();

	/**
	 * on camera closed
	 */
	void onCameraClose();

	/**
	 * on camera IFrame
	 */
	void onCameraIFrame();
}
