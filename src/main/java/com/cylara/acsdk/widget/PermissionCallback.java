/*
 * Receives a permission request's outcome with the requested array.
 */
package com.cylara.acsdk.widget;

public interface PermissionCallback {
  void onGranted(String[] permissionsRequired);

  void onDenied(String[] permissionsRequired);
}
