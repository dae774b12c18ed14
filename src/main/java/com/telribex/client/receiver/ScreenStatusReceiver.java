/*
 * Logs the action of each broadcast it receives, plus a second line when that action is screen-on
 * or screen-off; it posts nothing and keeps no state.
 */
package com.telribex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenStatusReceiver extends BroadcastReceiver {
 
 
 public void onReceive(Context context, Intent intent) {
 
  if (intent != null) {
   Log.i("1111111", "----屏幕--->" + intent.getAction());
  }
  
  // Any other action gets only the first log line.
  if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())){
   Log.i("1111111", "----屏幕亮屏--->");
  } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
   Log.i("1111111", "----屏幕灭屏--->" );
  }
 }
}
