package com.cylara.acsdk.media.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Bundle;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.frame.CameraListener;
import com.cylara.acsdk.media.AbstractMediaModule;
import com.cylara.acsdk.media.MediaFilterManager;
import com.telribex.client.SdkTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The microphone uplink as PlayerDaemon.onOutmediaInit and onOutmediaStart build and start it; the
 * session's own record callback ignores the frames, so the test hands in its own.
 */
public class MicrophoneRecorderTest extends SdkTestBase {

    private final MediaFilterManager recorders = new MediaFilterManager();

    @After
    public void release() {
        // Filters are released before they are cleared and the shadow source and codecs are reset,
        // so each test starts with none.
        recorders.releaseFilters(1);
        recorders.clearFilters(1);
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * offer drops frames once 100 are waiting, rather than blocking the callback.
     */
    private final BlockingQueue<byte[][]> frames = new ArrayBlockingQueue<>(100);
    /**
     * Holds the latest PCM read; onFrame pairs it with each frame, so the equality check needs
     * every frame to arrive before the next read replaces it.
     */
    private final byte[][] read = new byte[1][];

    /** Registers an encoder whose input buffers hold a whole read, as device encoders do. */
    @Before
    public void encoder() {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** Reads fail with ERROR_INVALID_OPERATION for the first failures reads, then give PCM. */
    private void microphone(int failures) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private byte next = 1;
            private int reads;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Failed reads count towards reads as well, so with failures = 20 the 21st call is
                // the first one that returns PCM.
                if (reads++ < failures) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                // Each read has its own byte value (all 1s, then all 2s...), so a frame can only
                // match the read it came from.
                Arrays.fill(buffer, offset, offset + size, next++);
                read[0] = Arrays.copyOfRange(buffer, offset, offset + size);
                return size;
            }
        });
    }

    /** Configures and starts the uplink as onOutmediaInit and onOutmediaStart do. */
    private void record() {
        CameraListener callback = new CameraListener() {
            public void onCameraOpened(int id, WeakReference<Camera> camera) {}
            public void onCameraClosed(int id) {}
            public void onCameraStateChanged(int id) {}
            public void onCameraError(int id) {}

            public void onFrame(int id, FrameSample frame) {
                byte[] got = new byte[frame.data.remaining()];
                // duplicate leaves frame.data's position alone for whoever reads the buffer after
                // this callback.
                frame.data.duplicate().get(got);
                frames.offer(new byte[][]{read[0], got});
            }
        };
        Bundle format = new Bundle();
        format.putInt("codec", 61);
        format.putInt("sampleRate", 48000);
        format.putInt("channels", 1);
        format.putInt("bitrate", 32);
        format.putString("mime", "audio/mp4a-latm");

        // The same order as onOutmediaInit and onOutmediaStart: callback, then format, then start.
        recorders.setRecordCallback(1, callback);
        recorders.propagateBundle(1, format);
        recorders.startFilters(1);
    }

    /** Waits for count callback frames that carry PCM; each codec input buffer gives one frame. */
    private void awaitPcm(int count) throws InterruptedException {
        for (int i = 0; i < count; ) {
            byte[][] frame = frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame);
            // Frames without PCM are skipped and do not count towards the total.
            if (frame[1].length > 0) {
                assertArrayEquals(frame[0], frame[1]);
                i++;
            }
        }
    }

    @Test
    public void recordCallbackGetsThePcmJustRead() throws Exception {
        microphone(0);
        recorders.handleAction(200);
        record();
        awaitPcm(3);
    }

    @Test
    public void failedReadsAndAFailedSendLeaveTheEncoderRunning() throws Exception {
        // more failed reads than the encoder has input buffers
        microphone(20);
        recorders.handleAction(200);
        record();
        awaitPcm(3);
        // The first uplink is torn down and its queued frames are dropped, so the second part
        // counts only frames of its own.
        recorders.releaseFilters(1);
        recorders.clearFilters(1);
        frames.clear();

        // a sender that fails on every encoded frame, more frames than the encoder has output buffers
        microphone(0);
        // Added before record so the uplink sends through this sender, which throws on every
        // encoded frame.
        recorders.addFilter(1, new AacMicrophoneRecorder(new AbstractMediaModule("FailingSender", 0, null) {
            @Override
            public boolean handleEvent(Object e) {
                throw new IllegalStateException("send failed");
            }
        }));
        record();
        // Twenty frames means PCM keeps arriving long after the sender has begun to fail.
        awaitPcm(20);
    }
}
