/*
 * Base service that owns a HandlerThread named by tag, with a Handler that calls back into this
 * service. Subclasses must supply handleMessage from Handler.Callback. The binder is built lazily
 * on first bind. Acting as a ServiceConnection, the service wraps each connected service through
 * the subclass and stores it by the component's short name. It then posts onConnected or
 * onDisconnected to the handler thread. onDestroy stops the thread and clears the connections,
 * binder and handler, so connection callbacks arriving afterwards are ignored.
 */
package com.cylara.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServiceEx extends Service implements ServiceConnection, Handler.Callback {
	private HandlerThread handlerThread = null;
	/**
	 * Names both the thread and log lines; a subclass must set it before onCreate runs for the
	 * thread name to use it.
	 */
	protected String tag = "ServiceEx";
	protected Handler handler = null;
	protected IBinder binder = null;
	/**
	 * Keyed by ComponentName.toShortString(); a second connection to the same component replaces
	 * the first.
	 */
	protected final Map<String, IInterface> connections = new ConcurrentHashMap<String, IInterface>();
	
	@Override
	public void onCreate() {	
		Log.info("ServiceEx", tag + " enter.");
		super.onCreate();
		if (handlerThread == null) {
			// onLooperPrepared logs when the loop starts; run logs after the loop ends, which
			// follows quit in onDestroy.
			handlerThread = new HandlerThread(tag) {
				@Override
				public void run() {
					super.run();
					Log.info(tag, "--> handleReleaseService");
				}
				@Override
				protected void onLooperPrepared() {
					Log.info(tag, "--> handleSetupService");
				}
			};
			handlerThread.start();
			// getLooper waits until the thread's looper exists, so the handler can be used as soon
			// as onCreate returns.
			handler = new Handler(handlerThread.getLooper(), this);
		}
		Log.info("ServiceEx", tag + " leave.");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// createBinder runs on the first bind and again only after onDestroy has reset binder.
		if (binder == null) {
			synchronized(this) {
				if (binder == null) {
					binder= createBinder();
				}
			}
		}
		return binder;
	}
	
	@Override
	public void onDestroy() {
		Log.info("ServiceEx", tag + " enter.");
		if (handlerThread != null) {
			try {
				// quit drops messages not yet handled; join waits at most 6 seconds for the thread
				// to end.
				handlerThread.quit();
				handlerThread.join(6000);
			} catch (Exception e) {
				e.printStackTrace();
				Log.error(tag, e.toString());
			} finally {
				handler.removeCallbacksAndMessages(null);
				// Stored interfaces are dropped without calling onDisconnected.
				connections.clear();
				binder = null;
				handlerThread =	null;
				handler = null;
			}
		}
		super.onDestroy();
		Log.info("ServiceEx", tag + " leave.");
	}
	
	abstract protected IBinder createBinder();
	
	abstract protected IInterface wrapInterface(ComponentName name,
			IBinder service);
		
	protected void onConnected() {}
	protected void onDisconnected() {}
	
	@Override
	public void onServiceConnected(ComponentName component, IBinder service) {
		String name = component.toShortString();
		Log.info(tag, "onServiceConnected" + name);
		// A null wrapper, or a connection arriving after onDestroy, is neither stored nor
		// announced.
		IInterface ifc = wrapInterface(component, service);
		if (ifc != null && handler != null) {
			connections.put(name, ifc);
			// A message carrying a Runnable runs that Runnable on the handler thread instead of
			// handleMessage.
			handler.sendMessage(Message.obtain(null, new Runnable() {
				@Override
				public void run() { onConnected(); }
			}));
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName component) {
		String name = component.toShortString();
		Log.info(tag, "onServiceDisconnected" + name);
		// onDisconnected is posted only when that component was stored.
		IInterface ifc = connections.remove(name);
		if (ifc != null && handler != null){
			handler.sendMessage(Message.obtain(null, new Runnable() {
				@Override
				public void run() { onDisconnected(); }
			}));
		}
	}
}
