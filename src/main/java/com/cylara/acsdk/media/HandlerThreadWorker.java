/*
 * Runs a media module's work on its own looper thread. configure creates and starts the thread
 * once and binds a Handler that delivers messages to this object's handleMessage. The send helpers
 * queue messages on it, and release tears it down. Subclasses get onLooperReady on the worker
 * thread before its loop runs, and onThreadExit after the loop returns. The stopped flag set by
 * stop and release is shared with subclasses.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.cylara.utils.Log;

public abstract class HandlerThreadWorker extends AbstractMediaModule implements Handler.Callback {

    private HandlerThread workerThread;
    private Handler workerHandler;

	public HandlerThreadWorker(String tag, int mediaType, MediaComponent component) {
        super(tag, mediaType, component);
    }

	@Override
	public void configure(Bundle config) {
        super.configure(config);
		if (workerThread == null) {
			workerThread = new HandlerThread(tag) {
				protected void onLooperPrepared() {
					onLooperReady();
				}
				@Override
				public void run() {
					Log.info(tag, typeTag + "[HandlerThread] enter.");
					super.run();
					onThreadExit();
					Log.info(tag, typeTag + "[HandlerThread] leave.");
				}
			};
            workerThread.start();
            // getLooper blocks until the new thread has created its looper, so the handler can be
            // used as soon as configure returns.
            workerHandler = new Handler(workerThread.getLooper(), this);
        }
    }


	@Override
	public void release() {
		if (workerThread != null) {
			try {
				stopped = true;
				long start = SystemClock.uptimeMillis();
				Log.info(tag, typeTag + "[HandlerThread] quit.");
				// Pending messages are dropped before quitting and again after join, catching any
				// queued in between; join waits until onThreadExit has finished.
				workerHandler.removeCallbacksAndMessages(null);
				workerThread.quit();
				workerThread.interrupt();
				workerThread.join();
				workerHandler.removeCallbacksAndMessages(null);
				Log.info(tag, typeTag + "[HandlerThread] exit. t=" + (SystemClock.uptimeMillis() - start));
			} catch (Exception e) {
				// An interrupted join returns early, but the finally block still clears both
				// fields, so a later configure starts a new thread.
				return;
			} finally {
				workerThread = null;
				workerHandler = null;
			}
		}
	}

	@Override
	public void stop() {
		stopped = true;
		if (workerThread != null) {
			Log.info(tag, typeTag + "[HandlerThread] interrupt.");
			// Only interrupts the thread; the looper keeps running until release.
			workerThread.interrupt();
		}
	}

	protected final Handler getHandler() {
		return workerHandler;
	}

	protected final boolean hasMessage(int id) {
		// Reports no message once the thread has died, even if the queue still holds one.
		return workerHandler != null && workerThread.isAlive() && workerHandler.hasMessages(id);
	}

	protected final void sendDelayed(Message msg, long delayMillis) {
		if (workerHandler != null && workerThread.isAlive()) {
			// remove existed same command
			workerHandler.removeMessages(msg.what);
			workerHandler.sendMessageDelayed(msg, delayMillis);
		}
	}

	protected final void send(Message msg) {
		sendDelayed(msg, 0);
	}

	protected final void sendWhatDelayed(int what, long delayMillis) {
		sendDelayed(Message.obtain(null, what), delayMillis);
	}

	protected final void sendWhat(int what) {
		sendDelayed(Message.obtain(null, what), 0);
	}

	protected abstract void onLooperReady();

    protected abstract void onThreadExit();
}
