/*
 * Captures microphone PCM with AudioRecord and feeds it into the AAC MediaCodec pipeline of its
 * base class, with echo cancellation and noise suppression attached to the recording session. When
 * the pull-audio flag is set, configure hands the microphone straight to the player; otherwise the
 * base class configures, and resetState builds the AudioRecord, the PCM buffers and the codec
 * format. Reads happen either in a self-rescheduling message loop when forceSyncMode is set, or
 * each time the codec offers an input buffer. Each block can be copied to a registered record
 * callback before it is queued with an uptime-based timestamp, and closeCodec stops and releases
 * the recorder after the codec is closed.
 */
package com.cylara.acsdk.media.record;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.frame.CameraListener;
import com.cylara.acsdk.media.CodecFilter;
import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.ValueCallback;
import com.cylara.acsdk.media.codec.BaseMediaCodec;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

/**
 * Needs Lollipop because MediaCodec.getInputBuffer(int), used in onInputBuffer, is an API 21
 * method.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class AacMicrophoneRecorder extends BaseMediaCodec {
    private AudioRecord audioRecord;
    /**
     * Shared by both read paths and sized in resetState to one block of 1024 frames of 16-bit PCM.
     */
    private byte[] pcmBuffer;
    private int bufferSize;
    /**
     * Reused for every callback frame; resetState gives it a new direct buffer each time it runs.
     */
    private final FrameSample frameSample = new FrameSample();
    private final AudioSessionHelper audioSessionHelper = new AudioSessionHelper();
    /**
     * Set or cleared through the setRecordCallback listener; while it is null, PCM goes only to
     * the codec.
     */
    private CameraListener recordCallback;

    public AacMicrophoneRecorder(MediaComponent mediaComponent) {
        super("MicrophoneRecorder", 1, mediaComponent);
        registerCallback();
    }

    /**
     * Defaults a non-positive bitrate to 16 and always overwrites the codec field, while the
     * sample rate and channel count stay as read from the bundle.
     */
    private void fillFormat(MediaInfo mediaInfo) {
        SystemHelper.getPerfConfig().getMicrophonePerf();
        if (mediaInfo.bitrate <= 0) {
            mediaInfo.bitrate = 16;
        }
        mediaInfo.codec = 61;
        Log.info(tag, "sampleRate=" + 0 + "," + mediaInfo.sampleRate
                + " channels=" + 0 + "," + mediaInfo.channels
                + " bitrate=" + 0 + "," + mediaInfo.bitrate);
    }

    private void registerCallback() {
        listeners.put("setRecordCallback", new ValueCallback() {
            @Override
            public void accept(Object value) {
                // Any value that is not a CameraListener, null included, clears the callback.
                if (value instanceof CameraListener) {
                    recordCallback = (CameraListener) value;
                } else {
                    recordCallback = null;
                }
            }
        });
    }

    @Override
    public void configure(Bundle savedBundle) {
        AcsConfigEx.nativeSetRecordType(mediaType, tag);
        // With the pull-audio flag, the player opens the microphone itself, so no AudioRecord or
        // codec is built on this path.
        if (savedBundle.getBoolean("szmg_pullAudio")) {
            Log.info(tag, "szmg_pullAudio call AcsPlayer.openMicrophone() directly.");
            MediaInfo mediaInfo = new MediaInfo().readFromBundle(mediaType, savedBundle);
            fillFormat(mediaInfo);
            IPlayer.player().microphoneOpen(mediaInfo);
        } else {
            super.configure(savedBundle);
        }
    }

    @Override
    protected boolean resetState() {
        MediaInfo mediaInfo = new MediaInfo().readFromBundle(mediaType, savedBundle);
        fillFormat(mediaInfo);
        // Returns before any AudioRecord is created if the AAC format cannot be set up.
        if (!configureAac(mediaInfo, savedBundle)) {
            return false;
        }

        int channelConfig = mediaInfo.channels == 1 ?
                AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBuffer = AudioRecord.getMinBufferSize(mediaInfo.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // Multiplication binds before the shift, so this is 1024 frames of 2-byte samples: mono
        // gives 2048 bytes and stereo gives 4096.
        bufferSize = 1024 * mediaInfo.channels << 1;
        pcmBuffer = new byte[bufferSize];
        frameSample.data = ByteBuffer.allocateDirect(bufferSize);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                mediaInfo.sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, minBuffer);
        // A recorder that fails to initialise is released and dropped, and the reset reports
        // failure.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            CodecFilter.releaseAudioRecord(tag, audioRecord);
            audioRecord = null;
            Log.error(tag, "AudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
            return false;
        }
        audioSessionHelper.enableEchoCanceler(true);
        audioSessionHelper.enableNoiseSuppressor(true);
        audioSessionHelper.attachSession(audioRecord.getAudioSessionId());
        // The player learns the microphone format only once the recorder and its effects session
        // are ready.
        IPlayer.player().microphoneOpen(mediaInfo);

        super.resetState();
        return true;
    }

    @Override
    protected void closeCodec() {
        super.closeCodec();
        audioSessionHelper.release();
        CodecFilter.stopAudioRecord(tag, audioRecord);
        CodecFilter.releaseAudioRecord(tag, audioRecord);
    }

    @Override
    protected void onStart() {
        // Stops a second start from restarting the recorder or the base class.
        if (running) {
            return;
        }
        super.onStart();
        CodecFilter.startAudioRecord(tag, audioRecord);
    }

    @Override
    protected void onReset() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 109 drives a read loop when forceSyncMode is set: each pass reads one block,
        // feeds it, and posts 109 again until paused or stopped.
        if (msg.what == 109 && !stopped && forceSyncMode) {
            try {
                int reads = Math.max(0, audioRecord.read(pcmBuffer, 0, pcmBuffer.length));
                feedInput(pcmBuffer, reads);
                if (!paused && !stopped) {
                    sendWhat(109);
                }
            } catch (Exception e) {
                Log.error(tag, e.toString());
                e.printStackTrace();
            }
        }
        // Every message, 109 included, still goes on to the base handler.
        return super.handleMessage(msg);
    }

    @Override
    protected void onInputBuffer(MediaCodec mediaCodec, int inputBufferIndex) {
        ByteBuffer buffer = mediaCodec.getInputBuffer(inputBufferIndex);
        // A failed read (a negative error code) counts as no bytes, so the input buffer still goes
        // back to the codec.
        int reads = Math.max(0, audioRecord.read(pcmBuffer, 0, pcmBuffer.length));
        if (recordCallback != null) {
            // Positions captured before the copy, so they can be logged beside the positions after
            // a failure.
            int bufferpos1 = buffer.position();
            int bufferlimit1 = buffer.limit();
            int buffercapacity1 = buffer.capacity();

            int datapos1 = frameSample.data.position();
            int datalimit1 = frameSample.data.limit();
            int datacapacity1 = frameSample.data.capacity();
            try {
                // Hand a copy of the raw PCM to the record callback without moving the input buffer
                buffer.position(0).limit(reads);
                // Limits the sample to exactly the bytes read; a full stereo read of 4096 bytes
                // fits because data was allocated at bufferSize.
                frameSample.data.clear().limit(buffer.remaining());
                // The copy is taken from pcmBuffer, which holds what was just read; mark and reset
                // leave the input buffer's position as it was.
                buffer.mark();
                frameSample.data.put(pcmBuffer, 0, reads).flip();
                buffer.reset();
                recordCallback.onFrame(mediaType, frameSample);
            } catch (Exception e) {
                Log.error(tag, e.toString());
                e.printStackTrace();
                int bufferpos2 = buffer.position();
                int bufferlimit2 = buffer.limit();
                int buffercapacity2 = buffer.capacity();

                int datapos2 = frameSample.data.position();
                int datalimit2 = frameSample.data.limit();
                int datacapacity2 = frameSample.data.capacity();

                // Each triple is position, limit and capacity, before and after, which shows which
                // buffer call threw.
                Log.info(tag, "buffer=(%d,%d,%d), (%d,%d,%d)",
                        bufferpos1, bufferlimit1, buffercapacity1,
                        bufferpos2, bufferlimit2, buffercapacity2);
                Log.info(tag, "data=(%d,%d,%d), (%d,%d,%d)",
                        datapos1, datalimit1, datacapacity1,
                        datapos2, datalimit2, datacapacity2);
            }
        }
        // The codec gets the PCM whether or not the callback path threw.
        fillInputBuffer(inputBufferIndex, buffer, pcmBuffer, reads);
    }

    @Override
    protected void fillInputBuffer(int inputBufferIndex, ByteBuffer buffer, byte[] pcm, int bufferBytes) {
        // Clearing first resets whatever position and limit the callback path left on the buffer.
        buffer.clear();
        buffer.put(pcm, 0, bufferBytes).flip();
        frameStats.onFrameSent();
        // MediaCodec takes microseconds, so an uptime of 5000 ms is queued as 5000000; flags 0
        // marks an ordinary frame.
        codec.queueInputBuffer(inputBufferIndex, 0,
                buffer.limit(), SystemClock.uptimeMillis() * 1000, 0);
    }
}
