/*
 * Adds one worker thread to a media module. configure starts it the first time, and the thread
 * calls onThreadStart, then doWork repeatedly until stopped is set or the thread is interrupted,
 * then onThreadExit. stop signals without waiting, while release also waits for the thread to end
 * and clears it, so a later configure starts a new one.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;
import android.os.SystemClock;

import com.cylara.utils.Log;

public abstract class ThreadedMediaComponent extends AbstractMediaModule implements Runnable {
    private Thread thread = null;

    public ThreadedMediaComponent(String tag, int mediaType, MediaComponent parent) {
        super(tag, mediaType, parent);
    }

    @Override
    public void configure(Bundle params) {
        super.configure(params);

        // A second configure while the thread runs only resets the flags and saved params.
        if (this.thread == null) {
            this.thread = new Thread(this, this.tag);
            this.thread.start();
        }
    }

    @Override
    public void release() {
        if (this.thread != null) {
            try {
                this.stopped = true;
                long t1 = SystemClock.uptimeMillis();
                Log.info(this.tag, this.typeTag + "[Thread] quit.");
                this.thread.interrupt();
                // Blocks the caller until run returns, including onThreadExit.
                this.thread.join();
                long t2 = SystemClock.uptimeMillis();
                Log.info(this.tag, this.typeTag + "[Thread] exit. t=" + (t2 - t1));
            } catch (Exception ignored) {
                return;
            } finally {
                this.thread = null;
            }
        }
    }

    @Override
    public void stop() {
        this.stopped = true;
        if (this.thread != null) {
            Log.info(this.tag, this.typeTag + "[Thread] interrupt.");
            this.thread.interrupt();
        }
    }

    @Override
    public boolean handleEvent(Object event) {
        return false;
    }

    @Override
    public void run() {
        Log.info(this.tag, this.typeTag + "[Thread] enter.");
        onThreadStart();
        // Exceptions from doWork are swallowed and the loop goes on; stop takes effect only once
        // doWork returns or reacts to the interrupt.
        while (!this.stopped && !Thread.currentThread().isInterrupted()) {
            try {
                doWork();
            } catch (Exception e) {
            }
        }
        onThreadExit();
        Log.info(this.tag, this.typeTag + "[Thread] leave.");
    }

    protected abstract void onThreadStart();

    protected abstract void onThreadExit();

    protected abstract void doWork();
}
