package com.cylara.acsdk.sensorlocation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////
// 管理传感器
///////////////////////////////////////////////////////////////////////////

public final class SensorControl {
	/**
	 * Per sensor type, the minimum gap in nanoseconds between accepted events; 0 means the type is
	 * not registered. Types outside 0..63 are never registered.
	 */
	private final static long[] minIntervals = new long[64];
	/**
	 * Per sensor type, the earliest timestamp after which the next event is accepted.
	 */
	private final static long[] lastTimestamps = new long[64];
	private final static AcsInputEx adapter = new AcsInputEx();
	private final static LocationControl locationControl = new LocationControl();
	private static boolean enabled = false;

	static public void setEnabled( boolean value ){
		enabled = value;
	}

	/**
	 * Does nothing unless enabled. It clears every interval so any type can be registered again,
	 * then sends a "close" with activated 0 so location updates stop as well.
	 */
	static private synchronized void unregisterAll(){
		if( enabled ){
			SystemHelper.getSensorManager().unregisterListener( adapter );
			for( int i = 0 ; i < minIntervals.length ; ++i ) minIntervals[i] = 0; // 先这样吧，没什么影响

			try{
				JSONObject ev = new JSONObject();
				ev.put( "event", "close" );
				ev.put( "activated", 0 );
				locationControl.handleLocationEvent( ev, adapter );
			}catch( JSONException e ){
				e.printStackTrace();
			}

			Log.info( "SensorControl", "SensorControl.unregisterAll()" );
		}
	}

	/**
	 * Location updates are removed even when sensors are disabled, because stopUpdates does not
	 * check the enabled flag.
	 */
	static public void stop(){
		unregisterAll();
		locationControl.stopUpdates( adapter );
	}

	static public void setInputDisabled( boolean disabled ){
		if( SensorControl.enabled ){
			adapter.setInputDisabled( disabled );
		}
	}

	/**
	 * Accepts an event only if its timestamp is past the stored deadline, then moves the deadline
	 * one interval ahead. For example, with an interval of 200000000 ns, an event at t accepts
	 * nothing else until after t+0.2 s. With the fastest rate's interval of 1, every event more
	 * than 1 ns newer passes.
	 */
	static public boolean accept( SensorEvent event ){
		int id = event.sensor.getType(); // 强烈怀疑这里应该同步
		if( event.timestamp > lastTimestamps[id] ){
			lastTimestamps[id] = event.timestamp + minIntervals[id];
			return true;
		}
		return false;
	}

	public static void registerSensor( JSONObject root ) throws JSONException {
		int sensorType = root.getInt( "sensorType" );
		int accuracy = root.optInt( "accuracy", 200000 );
		Log.info( "SensorControl", "handleDynamicSensorRegister, sensorType = " + sensorType + ", accuracy = " + accuracy );
		synchronized( SensorControl.class ){
			// A type that already has an interval is skipped, so registering it twice has no
			// effect until it is unregistered.
			if( enabled && sensorType >= 0 && sensorType < minIntervals.length && minIntervals[sensorType] == 0 ){
				SensorManager sm = SystemHelper.getSensorManager();
				Sensor sensor = sm.getDefaultSensor( sensorType );
				if( sensor != null ){
					Log.info( "SensorControl", "[SensorControl.register] sensor=" + sensorType + "," + accuracy );
					// accuracy is in microseconds and the interval is in nanoseconds: the default
					// 200000 µs becomes 200000000 ns, which is 0.2 s. The fastest rate (0) is kept as 1 ns,
					// because 0 marks a type that is not registered.
					minIntervals[sensorType] = Math.max( accuracy * 1000L, 1 ); // 这一句得提前于注册，不然的话，事件接收过敏
					sm.registerListener( adapter, sensor, accuracy );
				}else Log.warn( "SensorControl", "getDefaultSensor(" + sensorType + ") = " + sensor );
			}
		}
	}

	public static void unregisterSensor( JSONObject root ) throws JSONException {
		int sensorType = root.getInt( "sensorType" );
		// A sensorType of 0 or below means "unregister everything".
		if( sensorType > 0 ){
			synchronized( SensorControl.class ){
				if( sensorType < minIntervals.length && minIntervals[sensorType] > 0 ){
					SensorManager sm = SystemHelper.getSensorManager();
					Sensor sensor = sm.getDefaultSensor( sensorType );
					if( sensor != null ){
						sm.unregisterListener( adapter, sensor );
						Log.info( "SensorControl", "[SensorControl.unregister] sensor=" + sensorType );
					}
					// The interval is cleared even when no default sensor exists, so the type can
					// be registered again.
					minIntervals[sensorType] = 0;
				}
			}
		}else unregisterAll();
	}

	public static void handleLocationEvent( JSONObject root ){
		locationControl.handleLocationEvent( root, adapter );
	}

	public static void reportLocation(){
		locationControl.reportLastKnownLocation( adapter );
	}
}
