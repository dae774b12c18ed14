package com.cylara.acsdk;

import com.cylara.utils.Log;

/**
 * The class ProfileConfig.
 */
public class ProfileConfig {
  /**
   * Not persisted; it is reset to 0 on each process start until setProfileLevel is called.
   */
  private static int profileLevel;
  private static String instanceId;
  private static boolean renderCheckPending = true;

  /**
   * Gets profile level.
   *
   * @return int profileLevel
   */
  public static int getProfileLevel() {
    Log.info("ProfileConfig.class", "getProfileLevel: " + profileLevel);
    return profileLevel;
  }

  /**
   * Sets profile level.
   *
   * @param level the level.
   */
  public static void setProfileLevel(int level) {
    Log.info("ProfileConfig.class", "setProfileLevel: " + level);
    profileLevel = level;
  }

  /**
   * Gets instance id.
   *
   * @return string instanceId.
   */
  public static String getInstanceId() {
    return instanceId;
  }

  /**
   * Sets instance id.
   *
   * @param instanceId the instance id.
   */
  public static void setInstanceId(String instanceId) {
    ProfileConfig.instanceId = instanceId;
  }

  /**
   * Gets detect decoder flag.
   *
   * @return int flag
   */
  public static int getDetectDecoderFlag() {
    // The key is built from the current instanceId, so each instance keeps its own flag; if
    // instanceId is null the key becomes "detectDecoderFlag_null". A key never written reads as 0.
    int flag = SystemHelper.getPrefInt("detectDecoderFlag_" + instanceId, 0);
    Log.info("ProfileConfig.class", "detectDecoderFlag: " + instanceId + flag);
    return flag;
  }

  /**
   * Sets detect decoder flag.
   *
   * @param value the value.
   */
  public static void putDetectDecoderFlag(int value) {
    Log.info("ProfileConfig.class", "putDetectDecoderFlag: "
        + value + " instanceId :" + instanceId);
    SystemHelper.putPrefValue("detectDecoderFlag_" + instanceId, value);
  }

  /**
   * Gets profile type.
   *
   * @return int
   */
  public static int getProfileType() {
    // Unlike the decoder flags, the instanceId comes first in this key, e.g. "abc_profile_type".
    // This class only reads it and defaults to 0.
    int flag = SystemHelper.getPrefInt(instanceId + "_profile_type", 0);
    Log.info("ProfileConfig.class", "profileType: " + flag);
    return flag;
  }

  /**
   * Sets decoder not supported flag.
   *
   * @param flagStates the flag states.
   */
  public static void putDecoderNotSupportFlag(int flagStates) {
    Log.info("ProfileConfig.class", "putDecoderNotSupportFlag: flagStates = "
        + flagStates + " instanceId :" + instanceId);
    SystemHelper.putPrefValue("decoderNotSupport_" + instanceId, flagStates);
  }

  /**
   * Gets decoder not supported flag.
   *
   * @return int flag
   */
  public static int getDecoderNotSupportFlag() {
    // A state with no stored value reads as 0, the same as one explicitly stored as 0.
    int flagStates = SystemHelper.getPrefInt("decoderNotSupport_" + instanceId, 0);
    Log.info("ProfileConfig.class", "getDecoderNotSupportFlag: " + instanceId
        + ", flagStates = " + flagStates);
    return flagStates;
  }

  /**
   * Gets render support flag.
   *
   * @return int flag
   */
  public static int getRenderSupportFlag() {
    // Render flags are global keys, not scoped by instanceId.
    int flag = SystemHelper.getPrefInt("renderSupportFlag", 0);
    // renderCheckPending is cleared only inside the branch below, so while the stored marker is
    // already 1, each call in this process reads it again.
    if (renderCheckPending) {
      boolean notSet = (SystemHelper.getPrefInt("renderSupportDetectFlag1", 0) == 0);
      if (notSet) {
        // Runs once: mark the render support detection as done.
        Log.info("ProfileConfig.class", "setRenderSupportDetectFlag1: 1");
        renderCheckPending = false;
        SystemHelper.putPrefValue("renderSupportDetectFlag1", 1);
        // Reset both flags unless neither of them has been set yet.
        if (flag != 0 || SystemHelper.getPrefInt("renderSupportDetectFlag", 0) != 0) {
          Log.info("ProfileConfig.class", " set renderSupportDetectFlag and renderSupportFlag 0!!");
          SystemHelper.putPrefValue("renderSupportDetectFlag", 0);
          SystemHelper.putPrefValue("renderSupportFlag", 0);
          flag = 0;
        }
      }
    }
    Log.info("ProfileConfig.class", "getRenderSupportFlag: flag = " + flag);
    return flag;
  }

  /**
   * The enum ErrorType.
   */
  public enum ErrorType {
    /**
     * These codes start at 1, while KPVideoDecoderErrCode starts at 0 with DECODER_OK; the two
     * numberings differ.
     */
    HUAWEI_CREATE_OK(1),
    HUAWEI_CREATE_ERROR(2),
    HUAWEI_CONFIG_ERROR(3),
    HUAWEI_START_ERROR(4),
    HUAWEI_ENQUEUE_ERROR(5),
    HUAWEI_DECODE_ERROR(6);

    private final int value;

    /**
     * Instantiates a new enum ErrorType.
     *
     * @param value the value
     */
    ErrorType(final int value) {
      this.value = value;
    }

    /**
     * Gets value.
     *
     * @return the int value
     */
    public int getValue() {
      return value;
    }
  }

  /**
   * The enum KPVideoDecoderErrCode.
   */
  public enum KPVideoDecoderErrCode {
    /**
     * getValue returns these numbers, so reordering the constants does not change them, but
     * editing a number does.
     */
    DECODER_OK(0),
    DECODER_CREATE_FAILED(1),
    DECODER_CONFIG_FAILED(2),
    DECODER_START_FAILED(3),
    DECODE_FRAME_FAILED(4),
    INPUT_BUFFER_ERR(5);

    private final int value;

    /**
     * Instantiates a new enum KPVideoDecoderErrCode.
     *
     * @param value the value.
     */
    KPVideoDecoderErrCode(final int value) {
      this.value = value;
    }

    /**
     * Gets value.
     *
     * @return the int value
     */
    public int getValue() {
      return value;
    }
  }
}
