package com.cylara.acsdk;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;

/**
 * The class PerfConfig.
 */
public final class PerfConfig {

  /**
   * The class CameraPerf.
   */
  public static class CameraPerf {
    /**
     * The Enabled.
     */
    public boolean enabled;
    /**
     * The Preview size.
     */
    public final Point previewSize = new Point();
    /**
     * The Capture size.
     */
    public final Point captureSize = new Point();
    /**
     * The Video enabled.
     */
    public boolean videoEnabled;
    /**
     * The Enable flag.
     */
    public int enableFlag = -1;
  }

  /**
   * The class StreamPerf.
   */
  public static class StreamPerf {
    /**
     * The Audio perf flag.
     */
    public int audioPerfFlag;
    /**
     * The Video perf flag.
     */
    public int videoPerfFlag;
    /**
     * The Sdk below 21.
     */
    public boolean sdkBelow21;
    /**
     * The Sdk below 23.
     */
    public boolean sdkBelow23;

    /**
     * Checks are taken from the running device once, when the object is built.
     */
    public StreamPerf() {
      int sdkInt = Build.VERSION.SDK_INT;
      sdkBelow21 = (sdkInt < Build.VERSION_CODES.LOLLIPOP);
      sdkBelow23 = (sdkInt < Build.VERSION_CODES.M);
      // -1 stands for "not configured", matching the default used in applyPerformanceBundle.
      audioPerfFlag = -1;
      videoPerfFlag = -1;
    }
  }

  /**
   * The class MicPerf.
   */
  public static class MicPerf {
    /**
     * The Enable flag.
     */
    public int enableFlag = -1;
  }

  private final MicPerf micPerf;
  private final CameraPerf cameraPerf;
  private final StreamPerf streamPerf;
  private volatile boolean adminTaskEnabled;

  public PerfConfig() {
    micPerf = new MicPerf();
    cameraPerf = new CameraPerf();
    streamPerf = new StreamPerf();
  }

  /**
   * Performance bundle apply.
   *
   * @param param the param.
   */
  public static void applyPerformanceBundle(Bundle param) {
    // Keys absent from the bundle reset the field to -1 rather than keeping the earlier value. A
    // null bundle throws.
    SystemHelper.getPerfConfig().streamPerf.audioPerfFlag
        = param.getInt("enableAudioPerf", -1);
    SystemHelper.getPerfConfig().streamPerf.videoPerfFlag
        = param.getInt("enableVideoPerf", -1);
    SystemHelper.getPerfConfig().cameraPerf.enableFlag
        = param.getInt("enableCameraPerf", -1);
    SystemHelper.getPerfConfig().micPerf.enableFlag
        = param.getInt("enableMicrophonePerf", -1);
  }

  /**
   * Gets microphone perf.
   *
   * @return the microphone perf
   */
  public MicPerf getMicrophonePerf() {
    return micPerf;
  }

  /**
   * Gets camera perf.
   *
   * @return the camera perf
   */
  public CameraPerf getCameraPerf() {
    return cameraPerf;
  }

  /**
   * Gets stream perf.
   *
   * @return the stream perf
   */
  public StreamPerf getStreamPerf() {
    return streamPerf;
  }

  /**
   * Always returns false, whatever setCameraPerfEnabled stored.
   */
  public boolean isCameraPerfEnabled() {
    return false;
  }

  public void setCameraPerfEnabled(boolean enabled) {
    this.cameraPerf.enabled = enabled;
  }

  public boolean isVideoPerfEnabled() {
    return cameraPerf.videoEnabled;
  }

  public void setVideoPerfEnabled(boolean enableVideoPerf) {
    this.cameraPerf.videoEnabled = enableVideoPerf;
  }

  /**
   * Sets whether an admin slot's stream start runs the admin task (PlayerDaemon).
   *
   * @param enabled the enabled.
   */
  public void setAdminTaskEnabled(boolean enabled) {
    this.adminTaskEnabled = enabled;
  }

  public boolean isAdminTaskEnabled() {
    return adminTaskEnabled;
  }
}
