/*
 * Keeps per-stage counts of the session's join, format and remote-ready steps in a small int
 * array. The mark methods bump one slot, the query methods test whether a slot is above zero, and
 * reset clears all slots together.
 */
package com.cylara.acsdk.session;

import com.cylara.utils.Log;

// 状态计数器
final class StatusCounter {
    /**
     * Slot indexes into counters must stay below STATUS_SIZE, which is 9, so 8 is the highest
     * usable slot; NBC_STATS, 20, is used as a status code with notifyStatus, not as a slot.
     */
    static final int JOINROOM_START = 1;
    static final int JOINROOM_DO = 2;
    static final int JOINROOM_RSP = 3;
    static final int RSP_FORMAT_NOTIFY = 4;
    static final int RSP_FORMAT_RSP = 5;
    static final int REMOTE_READY_NOTIFY = 6;
    static final int REMOTE_READY_RSP = 7;
    static final int REMOTE_MODULE_READY = 8;
    static final int NBC_STATS = 20;
    private static final int STATUS_SIZE = 9;

    StatusCounter() {
        counters = new int[STATUS_SIZE];
    }

    private void increment(int index) {
        // The log call runs before the increment, so it prints the old counts.
        Log.info("Status", "set(" + index + ") " + this);
        synchronized (this) {
            ++counters[index];
        }
    }

    private boolean hasCount(int index) {
        return counters[index] > 0;
    }

    void reset() {
        Log.info("Status", "reset() " + this);
        synchronized (this) {
            for (int i = 0; i < STATUS_SIZE; ++i) {
                counters[i] = 0;
            }
        }
    }

    @Override
    public String toString() {
        // Prints slots 1 to 7 only; slot 8, which isRemoteReady reads, is not included.
        return "joinRoom:" + counters[JOINROOM_START] + "," + counters[JOINROOM_DO] + "," + counters[JOINROOM_RSP]
                + ", rspFormat:" + counters[RSP_FORMAT_NOTIFY] + "," + counters[RSP_FORMAT_RSP]
                + ", remoteStarting:" + counters[REMOTE_READY_NOTIFY] + "," + counters[REMOTE_READY_RSP];
    }

    void markJoinRoomStart() {
        increment(JOINROOM_DO);
    }

    void markJoinRoomEnd() {
        increment(JOINROOM_RSP);
    }

    void markRspFormat() {
        increment(RSP_FORMAT_NOTIFY);
    }

    void markRspFormatReady() {
        increment(RSP_FORMAT_RSP);
    }

    void markRemoteReady() {
        increment(REMOTE_MODULE_READY);
    }

    boolean isRspFormatSet() {
        return hasCount(RSP_FORMAT_NOTIFY);
    }

    boolean isRemoteStarting() {
        return hasCount(REMOTE_READY_NOTIFY);
    }

    boolean isRemoteReady() {
        return hasCount(REMOTE_MODULE_READY);
    }

    private int[] counters;
}
