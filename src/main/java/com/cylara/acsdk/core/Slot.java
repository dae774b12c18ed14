/*
 * Plain data record of an id, several string attributes, an admin flag and a permissions int, with
 * five perm_ fields that default to -1; toString omits authArgs and the perm_ fields.
 */
package com.cylara.acsdk.core;

public class Slot {
  public int id;
  public String uid;
  public String version;
  public String devType;
  public String token;
  public String authFeature;
  public String authArgs;
  public boolean admin;
  public int permissions;
  public int perm_control = -1;
  public int perm_camera = -1;
  public int perm_microphone = -1;
  public int perm_secureInput = -1;
  public int perm_sensor = -1;
  

  public static native void nativeClassInit();
  
  @Override
  public String toString() {
    return "" + id + "," + uid + "," + version + "," + devType + "," + token + "," + authFeature + "," + admin + "," + permissions;
  }
}
