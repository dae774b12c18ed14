/*
 * AsyncDecoder feeds compressed StreamSamples into an Android MediaCodec running in asynchronous
 * mode and passes decoded output to the parent component. Free input buffer indices wait in
 * inputIndexQueue; handleEvent blocks for one, copies the sample in and queues it. Output comes
 * back through onOutputBuffer and onFormatChanged, which fill the shared frameSample. Lifecycle
 * work runs on a handler: message 100 runs handleSetup, 101 runs handleRelease and 103 runs the
 * subclass's handleResetCodec, while onLooperReady creates the codec and onThreadExit releases it.
 * One AcsPerf record per queued frame travels through perfQueue from input to output. Under
 * HMTP_PLAYER with the native codec flag set, there may be no Java codec, and setup and teardown
 * go through HmtpPlayerWrapper instead.
 */
package com.cylara.acsdk.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.session.HmtpPlayerWrapper;
import com.cylara.acsdk.media.CodecFilter;
import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.MediaCodecHelper;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.acsdk.media.MediaPool;
import com.cylara.acsdk.frame.PlayerEventListener;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The LOLLIPOP target covers the per-index MediaCodec.getInputBuffer(int) call. Subclasses supply
 * setupDecoder and handleResetCodec and build on the config helpers below.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class AsyncDecoder extends CodecFilter {
    /**
     * A single instance is reused for every output buffer and format change. Fields not
     * overwritten keep their old values, so the width and height set by onFormatChanged carry over
     * to later frames.
     */
    protected final FrameSample frameSample = new FrameSample();
    /**
     * Holds pooled perf copies in FIFO order, one per non-config sample handed to the codec.
     * onOutputBuffer takes the head for each output, which pairs records with frames only while
     * output order matches input order.
     */
    protected final Queue<AcsStatistic.AcsPerf> perfQueue = new LinkedBlockingQueue<>();
    /**
     * Holds codec input buffer indices that are ready for use. handleEvent takes them with a timed
     * poll, and stop() may push a placeholder 0 to wake it.
     */
    final BlockingQueue<Integer> inputIndexQueue = new LinkedBlockingQueue<>();
    /**
     * Set by resetCodec to whether a reset message (103) is pending. While it is true, handleEvent
     * refuses input and later non-sync resets are ignored.
     */
    protected boolean resetting;
    /**
     * Cleared here when a key-frame sample (subtype 1) is queued.
     */
    protected boolean keyFramePending;
    /**
     * Reset to 0 in onLooperReady. onOutputBuffer treats the value 1 as the first decoded frame.
     */
    protected long decodedFrameCount;
    boolean syncMode;
    /**
     * Taken at the end of onOutputBuffer and paired with reportNtpTime in reportFrame.
     */
    private long outputNtpTime;
    private long reportNtpTime;
    /**
     * Created in configure only for bit-2 media under HMTP_PLAYER and null otherwise, so every use
     * checks for null first.
     */
    private PlaybackStats playbackStats;

    /**
     * Both counters are zeroed each time the playbackStats timer is started in handleSetup.
     */
    public int displayFpsCount = 0;
    public int decodeFpsCount = 0;

    /**
     * Ensures frameListener.setPaused(true) is called only once while input is refused for lack of
     * a Java codec. onLooperReady clears it after a codec is created.
     */
    protected boolean frameVisible;
    protected PlayerEventListener frameListener;

    public AsyncDecoder(String tag, int type, MediaComponent parent) {
        super(tag, type, parent);
    }

    /**
     * Runs on the caller's thread and only prepares state. The actual codec setup is deferred to
     * message 100.
     */
    @Override
    public final void configure(Bundle config) {
        super.configure(config);

        // Limit 0 leaves configFrame empty (remaining() == 0) until a config sample refills it, so
        // no config data from a previous session survives.
        configFrame.position(0).limit(0);

        // 华为保活通道支持
        if(AcsCore.hasBit2Set(mediaType) && IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
            // The stats helper exists only for bit-2 media on the HMTP_PLAYER feature. handleSetup
            // and handleRelease start and stop its timer.
            playbackStats = new PlaybackStats(this);
        }

        // Posting 100 makes handleSetup run on the handler thread instead of inside configure.
        sendWhat(100);
        // Records the decode type as "MediaCodec-async" for this media type.
        AcsConfigEx.nativeSetDecodeType(mediaType, MediaCodec.class.getSimpleName() + "-async");
        AcsConfigEx.nativeSetRenderType(mediaType, tag);
    }

    /**
     * Intentionally empty: decoding starts from the setup message posted by configure.
     */
    @Override
    public final void start() {
        // ignored
    }

    /**
     * Setting paused and stopped first makes handleEvent refuse input and makes resetCodec stop
     * scheduling resets, unless the native-codec path is active.
     */
    @Override
    public final void release() {
        paused = true;
        stopped = true;
        super.release();
    }

    // input
    @Override
    public boolean handleEvent(Object event) {

        // On the native-codec path with no Java codec, samples are not consumed and false is
        // returned. The first such sample pauses frameListener.
        if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER && KPCloudTransferDriver.getNativeAMediaCodec() && codec == null && AcsCore.hasBit2Set(mediaType)){
            if(!frameVisible){
                Log.info(tag,"-------process mFrameVisiable = true---------");
                frameVisible = true;
                frameListener.setPaused(true);
            }
            return false;
        }

        // The event must be a StreamSample; anything else throws ClassCastException here.
        final StreamSample sample = (StreamSample) event;

        if (syncMode && AcsCore.hasBit2Set(mediaType)) {
            Log.info(tag,"---------- process:  mSyncMode = "
                    + false + " asyncModeHandleInput, asyncModeHandleInput-----------");
        }

        // Config samples are copied into configFrame even when they cannot be queued. mark/reset
        // restores sample.data's position so the same bytes can be copied again below.
        // ByteBuffer.put throws BufferOverflowException if configFrame is smaller than the sample.
        if (sample.isConfigSample()) {
            configFrame.clear();
            sample.data.mark();
            configFrame.put(sample.data).flip();
            sample.data.reset();
        }

        boolean enqueued = false;

        // While paused, stopped or resetting, the sample is dropped without waiting for an index.
        if (!paused && !stopped && !resetting) {
            // dequeue input
            try {
                // Waits up to 2000 ms for a free input buffer. A null result means timeout, which
                // is reported as "asyncInputError-2:" and the sample is dropped.
                Integer index = inputIndexQueue.poll(2000, TimeUnit.MILLISECONDS);

                if (index == null) {
                    onInputError("asyncInputError-2:",sample);
                    Log.info(tag,"queueInputBuffer mQueue.poll error ");
                    enqueued = false;
                }else {
                    // The state is checked again because the wait can last up to two seconds, and
                    // a stop or reset during the wait must prevent queuing, including queuing of
                    // the placeholder index stop() adds.
                    if (!paused && !stopped && !resetting && (index >= 0)) {
                        if (sample.isConfigSample()) {
                            // frameFlags collects bits: 2 means config data was seen, which
                            // hasConfigFlag reads, and 1 means a key frame was seen. Both bits are
                            // cleared in handleSetup and handleRelease.
                            frameFlags |= 2;
                            Log.info(tag, typeTag + "CONFIG_FRAME=" + sample.data.remaining());
                        } else if (sample.subtype == 1) {
                            keyFramePending = false;
                            frameFlags |= 1;
                            Log.info(tag, typeTag + "KEY_FRAME=" + sample.data.remaining());
                        }
                        // do stats
                        if (!sample.isConfigSample()) {
                            // Only media frames count toward frame stats; codec config data does
                            // not.
                            frameStats.recordSample(sample);
                            frameStats.onFrameSent();
                        }
                        // queue input
                        final ByteBuffer codecBuffer = codec.getInputBuffer(index);
                        // After clear, put and flip, the codec buffer spans exactly the sample: a
                        // 1500-byte sample gives position 0 and remaining() 1500, which becomes
                        // the queued size.
                        codecBuffer.clear();
                        sample.data.mark();
                        codecBuffer.put(sample.data).flip();
                        sample.data.reset();
                        if (sample.isConfigSample()) {
                            // Config samples produce no decoded frame, so their perf is dropped at
                            // stage 5 and never enters perfQueue, keeping one queue entry per
                            // expected output.
                            IPlayer.player().perfDrop(mediaType, sample.perf, 5);
                        } else {
                            // A pooled copy goes into perfQueue; sample.perf itself is not kept.
                            final AcsStatistic.AcsPerf perf = MediaPool.obtainPerf();
                            perf.copyFrom(sample.perf);
                            IPlayer.player().perfMarkTab(perf, 5);
                            perfQueue.offer(perf);
                        }
                        // Subtype 3 maps to BUFFER_FLAG_CODEC_CONFIG, subtype 1 to
                        // BUFFER_FLAG_KEY_FRAME and any other subtype to no flag. Presentation
                        // time is always queued as 0.
                        int flags = sample.subtype == 3 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                                : sample.subtype == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                        codec.queueInputBuffer(index, 0, codecBuffer.remaining(), 0, flags);
                        enqueued = true;
                    }
                }
            } catch (Exception e) {
                // Any failure while dequeuing or queuing is reported as "asyncInputError-3:" and
                // triggers a non-sync codec reset.
                onInputError("asyncInputError-3:",sample);
                Log.info(tag, typeTag + "asyncInputError error: " + e.toString());
                if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                    ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_ENQUEUE_ERROR.getValue());
                }
                resetCodec(false);
            }
        }else {
            Log.info(tag,"queueInputBuffer, mPaused || mQuit return!! ");
        }

        // A failed or refused sample drops every pending perf, not only its own, so records of
        // frames still inside the codec are dropped at stage 5 too.
        if (!enqueued) {
            drainPerfQueue();
            IPlayer.player().perfDrop(mediaType, sample.perf, 5);
        }
        return enqueued;

    }

    /**
     * super.stop() runs first, then a blocked input poll is woken.
     */
    @Override
    public void stop() {
        super.stop();
        // unblock a pending input poll
        if (inputIndexQueue.isEmpty()) {
            // 0 is added only when the queue is empty, so a handleEvent blocked in poll returns at
            // once instead of waiting out the 2000 ms. The state check after the poll decides
            // whether the index is used.
            inputIndexQueue.add(0);

        }
    }

    @Override
    protected void onLooperReady() {
        SystemClock.uptimeMillis();

        decodedFrameCount = 0;
        // Tries to create the decoder up to three times, and stops early if the thread is
        // interrupted. On the native-codec path the loop breaks before any codec is created.
        for (int i = 0; i < 3 && !Thread.interrupted(); ++i) {

            if (AcsCore.hasBit2Set(mediaType)) {
                // Cloud Keep Alive
                if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                    if (KPCloudTransferDriver.getNativeAMediaCodec())
                        break;
                    codec = VideoDecoder.createHmtpDecoder(getMime());
                } else {
                    codec = AsyncDecoder.createDecoder(getMime());
                }
            } else {
                codec = AsyncDecoder.createDecoder(getMime());
            }
            if (codec != null) {
                break;
            }
        }
        // Without a codec, paused and stopped refuse all later input. On the native-codec path,
        // handleEvent's first branch still catches samples before these flags are checked.
        if (codec == null) {
            paused = true;
            stopped = true;
        }else{
            // After a codec is created, a listener paused earlier by handleEvent is resumed and
            // frameVisible is cleared so it can pause again.
            if (AcsCore.hasBit2Set(mediaType) && frameListener != null ) {
                frameVisible = false;
                frameListener.setPaused(false);
            }
        }
    }

    @Override
    protected void onThreadExit() {
        // The order matters: handleRelease stops the codec and drops pending perfs before
        // leftovers are returned to the pool and the codec is released and cleared.
        handleRelease();
        MediaPool.recycleFromQueue(perfQueue);
        // release decoder
        if (codec != null) {
            releaseCodec(tag, codec);
            this.codec = null;
        }
    }

    // handler
    @Override
    public boolean handleMessage(Message msg) {
        // Codes 100, 101 and 103 are handled here and return true. Any other code returns false so
        // the caller can handle it.
        final int what = msg.what;

        switch (what) {
            case 100:
                try {
                    // A false setup result and a thrown exception both lead to a non-sync reset.
                    // Only the exception also records a start error under HMTP_PLAYER.
                    if(!handleSetup())
                        resetCodec(false);
                } catch (Exception e) {
                    Log.error(tag, e.toString());
                    e.printStackTrace();
                    if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                        ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_START_ERROR.getValue());
                    }
                    resetCodec(false);
                }
                break;

            case 101:
                try {
                    handleRelease();
                } catch (Exception e) {
                    Log.error(tag, e.toString());
                    e.printStackTrace();
                }
                break;

            case 103:
                try {
                    handleResetCodec();
                } catch (Exception e) {
                    Log.error(tag, e.toString());
                    e.printStackTrace();
                    // An exception while resetting the codec schedules a synchronous reset, which
                    // bypasses the already-resetting guard.
                    resetCodec(true);   // reset again
                }
                break;

                default:
                    return false;
        }
        return true;
    }

    /**
     * Stale indices from an earlier codec session are cleared along with stats and flags. The
     * method then either starts the Java codec configured by setupDecoder or, when that fails on
     * the native-codec path, starts HmtpPlayerWrapper. Both successful branches set running,
     * restart the stats timer and request a key frame for bit-2 media.
     */
    protected boolean handleSetup() {
        Log.info(tag,typeTag + "[handleSetup] enter");
        inputIndexQueue.clear();
        frameStats.reset();
        frameFlags = 0;
        boolean result = false;

            if (setupDecoder(savedBundle)) {

                try {
                    // An exception from startCodec is caught so that result stays false and the
                    // finally block records the start error.
                    result = startCodec(tag, codec);
                    Log.error(tag, typeTag + "==========[handleSetup] try result  " + result);
                } catch (Exception e){
                    Log.error(tag, typeTag + "==========[handleSetup] catch result" + result);
                    if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                        ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_START_ERROR.getValue());
                    }
                } finally{
                    if(result) {
                        running = true;

                        if((IPlayer.getFeature() == IPlayer.HMTP_PLAYER) && playbackStats != null){
                            displayFpsCount = 0;
                            decodeFpsCount = 0;
                            playbackStats.startTimer(); //华为保活
                        }

                        if (AcsCore.hasBit2Set(mediaType)) {
                            IPlayer.player().reqIframe();
                        }
                    }
                    else {
                        Log.error(tag, typeTag + "==========[handleSetup] finally result " + result);

                        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                            ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_START_ERROR.getValue());
                        }
                    }
                }
            }
            else
            {
                if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER && KPCloudTransferDriver.getNativeAMediaCodec()) {
                    // A return value of 0 or more from the wrapper's start counts as success.
                    if (((HmtpPlayerWrapper)IPlayer.player()).start() >= 0) {
                        running = true;
                        result = true;
                        if((IPlayer.getFeature() == IPlayer.HMTP_PLAYER) && playbackStats != null){  // 华为保活
                            displayFpsCount = 0;
                            decodeFpsCount = 0;
                            playbackStats.startTimer();
                        }
                        if(AcsCore.hasBit2Set(mediaType)){
                            Log.info(tag," reqIframe ");
                            IPlayer.player().reqIframe();
                        }
                    }
                }
            }
            Log.info(tag,typeTag + "[handleSetup] leave, result=" + result);
            return result;
    }

    /**
     * Indices are cleared because they belong to the codec being stopped. The codec is only
     * stopped here and kept; onThreadExit releases it.
     */
    protected void handleRelease() {
        Log.info(tag,typeTag + "[handleRelease] enter");
        inputIndexQueue.clear();
        running = false;
        frameFlags = 0;
        if(playbackStats != null)
            playbackStats.stopTimer();

        if (codec != null) {
            stopCodec(tag, codec);
        }
        // Frames still inside the stopped codec will not produce output, so their perf records are
        // dropped now.
        drainPerfQueue();

        // On the native-codec path for bit-2 media, the wrapper player is stopped instead of, or
        // along with, a Java codec.
        if(AcsCore.hasBit2Set(mediaType) && IPlayer.getFeature() == IPlayer.HMTP_PLAYER && KPCloudTransferDriver.getNativeAMediaCodec()){
            ((HmtpPlayerWrapper)IPlayer.player()).stop();
        }
        Log.info(tag, typeTag + "[handleRelease] leave");
    }

    // common
    protected abstract void handleResetCodec();

    /**
     * A false return skips startCodec in handleSetup and falls through to the native-codec check.
     */
    protected abstract boolean setupDecoder(Bundle config);

    /**
     * Empty hook, called with "asyncInputError-2:" on a poll timeout and "asyncInputError-3:" when
     * queuing throws.
     */
    protected void onInputError(String debugInfo, StreamSample sample) {

    }

    /**
     * Each call takes one perf from the head of perfQueue, even when buffer is null, so the queue
     * stays aligned with output order.
     */
    protected void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        //Cloud Keep Alive
        if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {

            final FrameSample sample = frameSample;
            // Under HMTP_PLAYER the perf is marked at stage 6 and copied into the sample for a
            // later reportFrame. The other branch reports it at stage 6 immediately and returns it
            // to the pool.
            final AcsStatistic.AcsPerf perf = perfQueue.poll();
            if (perf != null) {
                IPlayer.player().perfMarkTab(perf, 6);
                sample.perf.copyFrom(perf);
            }
        } else{

            final FrameSample sample = frameSample;
            final AcsStatistic.AcsPerf perf = perfQueue.poll();
            if (perf != null) {
                IPlayer.player().perfReport(mediaType, perf, 6);
                sample.perf.copyFrom(perf);
                MediaPool.recyclePerf(perf);
            }
        }

        if (buffer != null) {
            // Limits the view to the valid bytes: offset 0 and size 3110400 give position 0 and
            // limit 3110400.
            buffer.position(info.offset).limit(info.offset + info.size);

            // packaging & deliver
            final FrameSample sample = frameSample;

            sample.data = buffer;

            parent.handleEvent(sample);

            // Notifies the player once decodedFrameCount reaches exactly 1, for bit-2 media only.
            if (decodedFrameCount==1 && AcsCore.hasBit2Set(mediaType)) {
                IPlayer.player().notifyFirstFrame();
            }
        }

        //Cloud Keep Alive
        if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER && frameSample.perf != null){
            // Records when this output was handled, for the later reportFrame call.
            outputNtpTime = Clock.nativeNtpTime();
        }

    }

    protected void onFormatChanged(MediaFormat format) {

        final FrameSample sample = frameSample;
        // trackId is set from mediaType first, so any other media type keeps that value and its
        // old sample fields. Missing format keys read as 0.
        sample.trackId = mediaType;

        if (mediaType == 1) {// audio
            final String MEDIA_FORMAT_KEY_SAMPLE_RATE = "sample-rate";
            final String MEDIA_FORMAT_KEY_CHANNEL_COUNT = "channel-count";

            sample.trackId = 1;
            sample.type = 101;
            sample.sampleRate = format.containsKey(MEDIA_FORMAT_KEY_SAMPLE_RATE) ? format.getInteger(MEDIA_FORMAT_KEY_SAMPLE_RATE) : 0;
            sample.channels = format.containsKey(MEDIA_FORMAT_KEY_CHANNEL_COUNT) ? format.getInteger(MEDIA_FORMAT_KEY_CHANNEL_COUNT) : 0;

        } else if (mediaType == 2) {//video
            final String MEDIA_FORMAT_KEY_X = "color-format";
            final String MEDIA_FORMAT_KEY_LEFT = "crop-left";
            final String MEDIA_FORMAT_KEY_TOP = "crop-top";
            final String MEDIA_FORMAT_KEY_RIGHT = "crop-right";
            final String MEDIA_FORMAT_KEY_BOTTOM = "crop-bottom";
            final String MEDIA_FORMAT_KEY_WIDTH = "width";
            final String MEDIA_FORMAT_KEY_HEIGHT = "height";
            final String MEDIA_FORMAT_KEY_STRIDE = "stride";
            final String MEDIA_FORMAT_KEY_SLICE_HEIGHT = "slice-height";

            int x = format.containsKey(MEDIA_FORMAT_KEY_X) ? format.getInteger(MEDIA_FORMAT_KEY_X) : 0;
            int left = format.containsKey(MEDIA_FORMAT_KEY_LEFT) ? format.getInteger(MEDIA_FORMAT_KEY_LEFT) : 0;
            int top = format.containsKey(MEDIA_FORMAT_KEY_TOP) ? format.getInteger(MEDIA_FORMAT_KEY_TOP) : 0;
            int right = format.containsKey(MEDIA_FORMAT_KEY_RIGHT) ? format.getInteger(MEDIA_FORMAT_KEY_RIGHT) : 0;
            int bottom = format.containsKey(MEDIA_FORMAT_KEY_BOTTOM) ? format.getInteger(MEDIA_FORMAT_KEY_BOTTOM) : 0;
            int width = format.containsKey(MEDIA_FORMAT_KEY_WIDTH) ? format.getInteger(MEDIA_FORMAT_KEY_WIDTH) : 0;
            int height = format.containsKey(MEDIA_FORMAT_KEY_HEIGHT) ? format.getInteger(MEDIA_FORMAT_KEY_HEIGHT) : 0;
            int stride = format.containsKey(MEDIA_FORMAT_KEY_STRIDE) ? format.getInteger(MEDIA_FORMAT_KEY_STRIDE) : 0;
            int sliceHeight = format.containsKey(MEDIA_FORMAT_KEY_SLICE_HEIGHT) ? format.getInteger(MEDIA_FORMAT_KEY_SLICE_HEIGHT) : 0;

            // Crop edges are inclusive: crop-left 0 and crop-right 1919 give 1920. With height
            // 1088 and crop-bottom 1079, height becomes min(1080, 1088) = 1080.
            if (right > left)
                width = Math.min(right - left + 1, width);
            if (bottom > top)
                height = Math.min(bottom - top + 1, height);

            sample.trackId = 2;
            sample.width = width;
            sample.height = height;
            // Plane dimensions include padding: stride 2048 with width 1920 gives planeWidth 2048,
            // while a missing stride (0) falls back to the width.
            sample.planeWidth = Math.max(width, stride);
            sample.planeHeight = Math.max(height, sliceHeight);

            // Planar YUV420 maps to type 106, semi-planar to 107, and any other color format to
            // 109.
            switch (x) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    sample.type = 106;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    sample.type = 107;
                    break;

                default:
                    sample.type = 109;
                    break;
            }

            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }

        // The raw format goes to the parent for every media type, after frameSample has been
        // updated.
        parent.setParameter("onOutputFormatChanged", format);
    }

    /**
     * Works only with a live codec, or on the native-codec path. sync only decides whether a
     * pending reset blocks this one; either way the reset is posted as message 103 to run 100 ms
     * later. resetting then mirrors whether a 103 message is queued.
     */
    protected final void resetCodec(boolean sync) {

        if ((!stopped && codec != null) || (IPlayer.getFeature() == IPlayer.HMTP_PLAYER && KPCloudTransferDriver.getNativeAMediaCodec())) {
            if (resetting && !sync) {
                Log.warn(tag, "--- already resetting ---");
            } else {
                Log.info(tag, "--- ACTION_RESET_CODEC ---" + sync);

                sendWhatDelayed(103, 100);
                resetting = hasMessage(103);
            }
        }
    }

    /**
     * Same as a non-sync reset, so it is ignored while a reset is pending.
     */
    protected final void requestReset() {
        resetCodec(false);
    }

    /**
     * Reports the perf with two times: when the frame left onOutputBuffer (outputNtpTime) and now.
     * Samples without a perf are skipped.
     */
    protected final void reportFrame(FrameSample s) {
        if (s.perf != null) {
            reportNtpTime = Clock.nativeNtpTime();
            IPlayer.player().perfReport(mediaType, s.perf, outputNtpTime, reportNtpTime);
        }
    }

    /**
     * Every pending record is dropped at stage 5 and returned to the pool, leaving perfQueue
     * empty.
     */
    protected final void drainPerfQueue() {
        AcsStatistic.AcsPerf perf;
        while ((perf = perfQueue.poll()) != null) {
            IPlayer.player().perfDrop(mediaType, perf, 5);
            MediaPool.recyclePerf(perf);
        }
    }

    protected boolean hasConfigFlag() {
        return (frameFlags & 2) == 2;
    }

    /**
     * Only video (mediaType 2) renders; audio does not.
     */
    protected boolean shouldRender() {
        return mediaType == 2;
    }

    protected final boolean configAudioDecoder(MediaInfo mediaInfo, Bundle config) {
        // The async callback is installed before configure, which MediaCodec requires for
        // asynchronous mode.
        setCodecCallback(tag, codec, new DecoderCallback(this));
        boolean success = true;
        try {
            String mime = config.getString("mime");
            if (TextUtils.isEmpty(mime)) {
                // With no mime in the bundle, the codec's first supported type is used.
                mime = codec.getCodecInfo().getSupportedTypes()[0];
            }

            final MediaFormat format = MediaFormat.createAudioFormat(mime, mediaInfo.sampleRate, mediaInfo.channels);
            // For Opus, the requested sample rate must appear in the codec's supported list: 48000
            // passes against 8000,16000,48000, but 44100 throws. The exception is caught below and
            // yields false.
            if (mime.equals("audio/opus")) {
                final MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo().getCapabilitiesForType(mime);
                final MediaCodecInfo.AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();
                final int[] sampleRates = audioCapabilities.getSupportedSampleRates();
                if (sampleRates != null && sampleRates.length > 0) {
                    boolean verifyResult = false;
                    String rates = "";
                    for (int rate : sampleRates) {
                        // Builds the list for the error message, for example "8000,16000,48000,".
                        rates += rate + ",";
                        if (rate == mediaInfo.sampleRate) {
                            verifyResult = true;
                        }
                    }
                    if (!verifyResult) {
                        throw new RuntimeException("[" + mime + "] getSupportedSampleRates=" + rates + " sampleRate=" + mediaInfo.sampleRate);
                    }
                }
                // csd
                format.setByteBuffer("csd-0", MediaInfo.createOpusCsd0(mediaInfo.sampleRate, mediaInfo.channels));
                format.setByteBuffer("csd-1", MediaInfo.createOpusCsd1());
            }

            Log.info("MediaHelper2", "[configAudioDecoder] " + format);
            // Audio is configured without a surface.
            codec.configure(format, null, null, 0);

        } catch (Exception e) {
            Log.error("MediaHelper2", e.toString());
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    protected final boolean configAudio(Bundle config) {
        final MediaInfo mediaInfo = new MediaInfo().readFromBundle(mediaType, config);
        return configAudioDecoder(mediaInfo, config);
    }

    protected final boolean configVideoDecoder(Surface surface, MediaInfo mediaInfo, Bundle config) {
        // MediaCodecHelper.decoderDetected is cleared before configuring so the check at the end
        // reflects only this attempt.
        setCodecCallback(tag, codec, new DecoderCallback(this));
        boolean success = true;
        boolean m_isHuawei = false;
        MediaCodecHelper.decoderDetected = false;
        try {
            Log.info("MediaHelper2", "----------------- configVideoDecoder ---------------");
            Log.info("MediaHelper2", "configVideoDecoder = " + config.toString());
            String sps =config.getString("sps");
            String pps =config.getString("pps");

            String mime = config.getString("mime");

            if (TextUtils.isEmpty(mime)) {
                mime = codec.getCodecInfo().getSupportedTypes()[0];
            }

            MediaFormat format = MediaFormat.createVideoFormat(mime, mediaInfo.width, mediaInfo.height);

            if (!TextUtils.isEmpty(sps)) {
                // sps and pps are passed through as strings into csd-0 and csd-1, and only when
                // non-empty.
                format.setString("csd-0", sps);
            }
            if (!TextUtils.isEmpty(pps)) {
                format.setString("csd-1", pps);
            }

            // Only the presence of the key matters; its value is ignored and no rotation key is
            // set.
            if (!config.containsKey("mediaCodecDisableRotation")) {
                // Rotation code 1 maps to 90, 2 to 180, 4 to 270, and any other code to 0 degrees.
                switch (MediaHelper.nativeGetCodecRotation(mediaInfo, PlayerFragment.activityAutoRotate())) {
                    case 1:
                        format.setInteger("rotation-degrees", 90);
                        break;
                    case 2:
                        format.setInteger("rotation-degrees", 180);
                        break;
                    case 4:
                        format.setInteger("rotation-degrees", 270);
                        break;
                    default:
                        format.setInteger("rotation-degrees", 0);
                        break;
                }
            }
            Log.info("MediaHelper2", "[configVideoDecoder] " + format);

            if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                final int notSupportFlag = ProfileConfig.getDecoderNotSupportFlag();
                KPCloudTransferDriver.nativeISQcom();
                boolean isHisilicon = KPCloudTransferDriver.nativeISHisilicon();
                if( isHisilicon && android.os.Build.VERSION.SDK_INT> 28)
                    m_isHuawei = true;
                else
                    m_isHuawei = false;

                // The vendor low-latency keys are added only when the not-support flag is at most
                // 1, the driver's chip check is true and the SDK is above 28.
                if (notSupportFlag <= 1) {
                    if (isHisilicon && android.os.Build.VERSION.SDK_INT> 28) {
                        Log.info("MediaHelper2", "HMTPKP, MediaFormat: m_isHuawei Setting");
                        format.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
                        format.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1);
                    }
                }

                codec.configure(format, surface, null, 0);

            }else{
                codec.configure(format, surface, null, 0);
            }

            Log.info("ProfileConfig.class", "setConnectFlag: " + false);
            Log.info("MediaHelper2", "-------configVideoDecoder END------");

        } catch (Exception e) {
            // Under HMTP_PLAYER with the vendor low-latency condition, a flag at most 1 records a
            // config error and marks the decoder detected. Without that condition, a flag of
            // exactly 1 records a create error and marks it detected. Every other case, and every
            // non-HMTP failure, goes to MediaCodecHelper.configVideoDecoder.
            Log.error("MediaHelper2", e.toString());
            e.printStackTrace();

            if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                if (m_isHuawei ) {
                    if (ProfileConfig.getDecoderNotSupportFlag() <= 1) {
                        ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_CONFIG_ERROR.getValue());
                        MediaCodecHelper.decoderDetected = true;
                    }else{
                        MediaCodecHelper.configVideoDecoder(mediaInfo);
                    }
                }else if (ProfileConfig.getDecoderNotSupportFlag() == 1) {
                    ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_CREATE_ERROR.getValue());
                    MediaCodecHelper.decoderDetected = true;
                }else{
                    MediaCodecHelper.configVideoDecoder(mediaInfo);
                }
            }else{
                MediaCodecHelper.configVideoDecoder(mediaInfo);
            }

            success = false;
        }

        // A detected decoder posts message 103 directly, bypassing resetCodec's guard and leaving
        // resetting unchanged.
        if (MediaCodecHelper.decoderDetected) {
            sendWhatDelayed(103, 100);
        }
        return success;
    }

    protected final boolean configVideo(Surface surface, Bundle config) {
        final MediaInfo mediaInfo = new MediaInfo().readFromBundle(mediaType, config);
        return configVideoDecoder(surface, mediaInfo, config);
    }

}
