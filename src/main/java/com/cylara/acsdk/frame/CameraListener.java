/*
 * Callback contract for the camera lifecycle, state changes, errors and frames, each keyed by
 * camera id; the opened camera arrives in a weak reference, so holding it does not keep the camera
 * alive.
 */
package com.cylara.acsdk.frame;

import android.hardware.Camera;

import com.cylara.acsdk.core.FrameSample;

import java.lang.ref.WeakReference;

public interface CameraListener {
    void onCameraOpened(int cameraId, WeakReference<Camera> camera);

    void onCameraClosed(int cameraId);

    void onCameraStateChanged(int cameraId);

    void onFrame(int cameraId, FrameSample frameSample);

    void onCameraError(int cameraId);
}
