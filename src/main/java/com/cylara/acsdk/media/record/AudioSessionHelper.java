package com.cylara.acsdk.media.record;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.cylara.utils.Log;

/**
 * Puts the platform's echo canceler and noise suppressor on a recorder's audio session. Each one
 * is attached only when it was enabled first and the device has it.
 */
final class AudioSessionHelper {
    private static final String TAG = "AudioSessionHelper";
    /**
     * The two flags are read only by attachSession; changing them leaves effects already attached
     * as they are.
     */
    private boolean echoCancelerEnabled;
    private boolean noiseSuppressorEnabled;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;

    void enableEchoCanceler(boolean enabled) {
        echoCancelerEnabled = enabled;
    }

    void enableNoiseSuppressor(boolean enabled) {
        noiseSuppressorEnabled = enabled;
    }

    /**
     * The effects of an earlier session are released first.
     */
    void attachSession(int sessionId) {
        // Releasing first means a repeated call, even with the same id, never leaves an earlier
        // effect open.
        release();
        // When a check fails, the field stays null after release, so the log below shows null for
        // it.
        if (echoCancelerEnabled && AcousticEchoCanceler.isAvailable()) {
            // create returns null when the effect cannot be made for this session.
            echoCanceler = AcousticEchoCanceler.create(sessionId);
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
            }
        }
        if (noiseSuppressorEnabled && NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(sessionId);
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        }
        Log.info(TAG, "attachSession(" + sessionId + ") echoCanceler=" + echoCanceler
                + " noiseSuppressor=" + noiseSuppressor);
    }

    /**
     * Each field is nulled after release, so a second call does nothing.
     */
    void release() {
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }
}
