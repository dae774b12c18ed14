/*
 * Watches connectivity broadcasts and turns them into event-bus messages. With no active network
 * it restarts a six-second countdown that posts code 1 with the net_error text unless a later
 * broadcast cancels it. With a network present it cancels that countdown and, for mobile or Wi-Fi,
 * posts code 5 with the restart_connect text. isFirst and startTime carry state between
 * broadcasts: isFirst swallows the first network broadcast after each restart post, and startTime
 * ignores broadcasts less than a second apart. mContext is kept so the timer can read string
 * resources.
 */
package com.telribex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;

import com.telribex.client.eventbus.EventMessage;
import com.telribex.client.eventbus.Eventbus;
import com.cylara.acsdk.android.R;
import com.cylara.utils.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
	
	private  String TAG = "ConnectivityReceiver";
	
	/**
	 * Starts false and is cleared again after each restart post, so the next network broadcast
	 * only sets it and returns.
	 */
	private boolean isFirst = false;
	private Context mContext;
	
	private long startTime = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();	
		if (info == null)
		{
			// wait for connect recovered.
			isFirst = true;
			
			Log.info(TAG,"no network");
			
			// Cancel then start makes the error fire six seconds after the last no-network
			// broadcast, not the first.
			timer.cancel();
			timer.start();
			return;
			
		}else {
			// network changed.
			Log.info(TAG,"network");
			if (!isFirst)
			{
				isFirst = true;
				return;
			}
			
			// Cancelled before the one-second check, so even a skipped broadcast drops a pending
			// net_error post.
			timer.cancel();
			// ignore broadcasts arriving within a second of the previous one
			if (System.currentTimeMillis()-startTime< 1000)
			{
				// Refreshed on skipped broadcasts too, so a run of broadcasts each under 1000 ms
				// apart keeps being skipped.
				startTime = System.currentTimeMillis();
				return;
			}
			startTime = System.currentTimeMillis();			
		}
		int type = info.getType();
		
		switch (type) {
		case ConnectivityManager.TYPE_MOBILE:
			// Clearing the flag means the next network broadcast returns early before posting
			// again.
			isFirst = false;
			Eventbus.getDefault().post(new EventMessage(5, mContext.getString(R.string.restart_connect)));
			break; 
		case ConnectivityManager.TYPE_WIFI:
			isFirst = false;
			Eventbus.getDefault().post(new EventMessage(5,mContext.getString(R.string.restart_connect)));
			break;
		default:
			break;
		}
	}

   /**
    * Runs 6000 ms with ticks every 2000 ms; onTick is empty, so only onFinish has an effect.
    */
   CountDownTimer timer = new CountDownTimer(6000,2000) {
	   	   
		   @Override
		   public void onTick(long millisUntilFinished) {
		   
		   }
		   
		   @Override
		   public void onFinish() {
			   // Relies on mContext having been set by an earlier onReceive, which also started
			   // this timer.
			   Eventbus.getDefault().post(new EventMessage(1, mContext.getString(R.string.net_error)));
		   }
   };
}
