/*
 * Captures 16-bit PCM from the voice-communication source on the component's worker thread and
 * passes fixed 10 ms frames to the parent. onThreadStart builds the AudioRecord from the saved
 * bundle's sample rate and channel count, attaches echo cancelling and noise suppression to its
 * session and notifies the player. start() begins recording only once that record exists, doWork
 * reads one frame per call while recording, and onThreadExit releases the effects and the record.
 */
package com.cylara.acsdk.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.CodecFilter;
import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.ThreadedMediaComponent;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

/**
 * Microphone Recorder
 */
public final class MicrophoneRecorder extends ThreadedMediaComponent
{
    private final FrameSample frame = new FrameSample();
    private final AudioSessionHelper audioProcessor = new AudioSessionHelper();

    private AudioRecord audioRecord;
    private int frameSize;

    public MicrophoneRecorder(MediaComponent parent) {
        super("MicrophoneRecorder2", 1, parent);
    }

    @Override
    public void configure(Bundle extras)
    {
        super.configure(extras);
        AcsConfigEx.nativeSetRecordType(mediaType, tag);
    }

    @Override
    public void start()
    {
        // start() has no effect until onThreadStart has created a working record.
        if(audioRecord != null) {
            CodecFilter.startAudioRecord(tag, audioRecord);
        }
    }

    //=================================================================

    @Override
    protected void onThreadStart()
    {
        MediaInfo info = new MediaInfo().readFromBundle(mediaType, savedBundle);
        info.codec = 101;

        Log.error(tag, "AudioRecord codec = " + info.codec + ", sampleRate = " + info.sampleRate + ", channels = " + info.channels);

        int channelConfig = (info.channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBufferSize = AudioRecord.getMinBufferSize(info.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        // Bytes per 10 ms are 2 bytes per sample per channel times a hundredth of the rate, so
        // 48000 Hz stereo gives 4 x 480 = 1920 and 16000 Hz mono gives 2 x 160 = 320.
        frameSize = (info.channels << 1) * (info.sampleRate / 100);
        frame.trackId = mediaType;
        frame.type = info.codec;
        frame.sampleRate = info.sampleRate;
        frame.channels = info.channels;
        frame.data = ByteBuffer.allocateDirect(frameSize);

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                info.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

        // On failed initialization the record is released and left null, so start() then does
        // nothing.
        if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            CodecFilter.releaseAudioRecord(tag, audioRecord);
            audioRecord = null;

            Log.error(tag, "AudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
            return;
        }

        audioProcessor.enableEchoCanceler(true);
        audioProcessor.enableNoiseSuppressor(true);
        audioProcessor.attachSession(audioRecord.getAudioSessionId());

        IPlayer.player().microphoneOpen(info);
    }

    @Override
    protected void onThreadExit()
    {
        audioProcessor.release();

        CodecFilter.stopAudioRecord(tag, audioRecord);
        CodecFilter.releaseAudioRecord(tag, audioRecord);
    }

    @Override
    protected void doWork()
    {
        if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
        {
            // read leaves the buffer's position unchanged, so position and limit are set
            // afterwards to expose exactly the bytes read.
            frame.data.clear();
            int read = audioRecord.read(frame.data, frameSize);
            if(read > 0) {
                frame.data.position(0).limit(read);

                // The same FrameSample and buffer are reused for every frame, so the next read
                // overwrites the data the parent was handed.
                parent.handleEvent(frame);
            }
        }
    }
}
