/*
 * Holds process-wide retry state for the player in one lazily created instance: the latest error,
 * the first real error code pinned to drive retries, a retry count and a pending flag. A caller
 * marks an error, checks canRetry, and calls retry to ask the player service for a delayed retry;
 * setRetryState(false) allows another retry, and reset clears count, pinned code and flag.
 */
package com.zallevan.client.player;

import com.zallevan.client.api.CloudAppConst;
import com.telribex.client.player.PlayerService;
import com.cylara.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RetryHelper {

    private static final String TAG = "RetryHelper";

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is created
     * then and only once.
     */
    private static class InstanceHolder {
        private static RetryHelper instance = new RetryHelper();
    }

    private AtomicInteger retryCount = new AtomicInteger(0);
    private AtomicBoolean retrying = new AtomicBoolean(false);
    private int errorCode;
    private String errorMessage;
    public int getErrorCode() {
        return errorCode;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    /**
     * -1 means no code pinned yet; markErrorCode pins the first other value and reset clears it.
     */
    private int lastRetryCode = -1;

    private RetryHelper() {
    }

    public static RetryHelper getInstance() {
        return InstanceHolder.instance;
    }

    public synchronized void markErrorCode(int errCode, String msg) {
        this.errorCode = errCode;
        this.errorMessage = msg;
        // Only the first non -1 error code is kept, so later errors do not change which code
        // drives the retry.
        if (-1 == this.lastRetryCode && -1 != errCode) {
            Log.info(TAG, "markErrorCode errCode is " + errCode);
            this.lastRetryCode = errCode;
        } else {
            Log.info(TAG, "mLastRetryCode errCode is " + this.lastRetryCode + " current is " + errCode + " no handle");
        }
    }

    /**
     * Holds a single entry, so isServiceBusyCode is true for 5021107 alone.
     */
    private static final List<Integer> serviceBusyCodes = new ArrayList<Integer>() {
        {
            add(CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY);
        }
    };

    /**
     * Returns true when a retry is scheduled by this call or was already pending.
     */
    public synchronized boolean retry() {
        // the retry is driven by the first error code recorded since the last reset
        final int errCode = lastRetryCode;
        // For example, invalid token 100002 waits 500, while heartbeat timeout 110004 waits 3000,
        // as does -1 when nothing was marked.
        final long wait = (errCode == CloudAppConst.CLOUD_APP_RET_CODE_INVALID_TOKEN
                || errCode == CloudAppConst.CLOUD_APP_RET_CODE_INVALID_CONNECTION
                || errCode == CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY)
                ? 500L : 3000L;
        synchronized (RetryHelper.getInstance()) {
            // A pending retry returns early without counting or calling the service again, so
            // repeated calls do not stack retries.
            if (isRetrying()) {
                final String msg = String.format("retrying  last retry errCode is %s and current retry errCode is %s", lastRetryCode, errCode);
                Log.info(TAG, msg);
                return true;
            }
            int count = retryCount.get() + 1;
            final String msg = String.format("retrying  last retry errCode is %s and current retry errCode is %s count is %s", lastRetryCode, errCode, count);
            Log.info(TAG, msg);
            retryCount.set(count);
            lastRetryCode = errCode;
            // The service request and the pending flag are both done inside the lock, so another
            // retry call sees the flag set.
            PlayerService.getInstance().requestRetry(errCode, wait);
            setRetryState(true);
        }
        return true;
    }

    public boolean isRetrying() {
        return this.retrying.get();
    }

    public void setRetryState(boolean retrying) {
        Log.info(TAG, " ===setRetryState=== " + retrying);
        this.retrying.set(retrying);
    }

    public boolean canRetry() {
        final String msg = String.format("retry count is %s ", retryCount.get());
        Log.info(TAG, msg);
        // The count is checked before retry raises it: at counts 0 through 5 this is true, so a
        // caller that checks first gets six retries before it turns false at 6.
        return retryCount.get() <= 5;
    }

    /**
     * A failure is retried only for a service-busy code while the retry budget allows it.
     */
    public boolean canRetry(int code) {
        return isServiceBusyCode(code) && canRetry();
    }

    /**
     * Clearing lastRetryCode lets the next markErrorCode pin a fresh code.
     */
    public synchronized void reset() {
        lastRetryCode = -1;
        retryCount.set(0);
        retrying.set(false);
    }

    public synchronized boolean isServiceBusyCode(int code) {
        return serviceBusyCodes.contains(code);
    }

    public synchronized int getLastRetryCode() {
        return lastRetryCode;
    }
}
