/*
 * Routes asynchronous MediaCodec decoder events into an AsyncDecoder, reading and updating its
 * codec, flags and counters. Each input slot either carries the stored config frame, marked as
 * codec config, or is queued in sink.inputIndexQueue for regular data. Each decoded buffer is
 * counted, passed to the sink, then released with the sink's render decision. It may also trigger
 * frame reporting and a single setPaused call on the frame listener. Errors hand recovery to
 * sink.resetCodec, and format changes go to sink.onFormatChanged.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.frame.PlayerEventListener;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

class DecoderCallback extends MediaCodec.Callback{
    final AsyncDecoder sink;
    DecoderCallback(AsyncDecoder sink){
        this.sink=sink;
    }
    public void onInputBufferAvailable(MediaCodec mediaCodec, int inputBufIndex) {
        try{
            // Once the config flag is set, or no config bytes remain, the slot is saved for
            // regular input; otherwise this slot carries the config frame.
            if(sink.hasConfigFlag() || sink.configFrame.remaining()<=0){
                sink.inputIndexQueue.add(inputBufIndex);
                return;
            }
            // Inject the stored config frame before any regular input
            ByteBuffer inputBuffer=sink.codec.getInputBuffer(inputBufIndex);
            inputBuffer.clear();
            inputBuffer.put(sink.configFrame);
            // Flipping after put leaves sink.configFrame readable again from zero, so the same config
            // bytes can be resent after a reset.
            sink.configFrame.flip();
            // After clear and put, the position equals the config length, e.g. putting 38 bytes
            // gives length 38.
            int length=inputBuffer.position();
            // Setting the flag makes later callbacks queue their indexes, so the config frame is
            // injected only once until the flag is cleared.
            sink.frameFlags|=MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            Log.info(sink.tag, sink.typeTag+"injectConfigFrame "+length);
            sink.codec.queueInputBuffer(inputBufIndex,0,length,0,MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }catch (Exception e){
            Log.error(sink.tag, e.toString());
            e.printStackTrace();
        }
    }

    public void onOutputBufferAvailable(MediaCodec mediaCodec, int outputBufIndex, MediaCodec.BufferInfo bufferInfo) {
        try{
            // After stop, the output buffer is neither read nor released here.
            if(sink.stopped){
                return;
            }
            if(AcsCore.hasBit2Set(sink.mediaType)) {
                if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER)
                    sink.decodeFpsCount++;
            }
            ByteBuffer outputBuffer=mediaCodec.getOutputBuffer(outputBufIndex);
            sink.frameStats.renderedFrames++;
            sink.decodedFrameCount++;
            sink.onOutputBuffer(outputBuffer,bufferInfo);
            // Release comes after onOutputBuffer so the sink reads the data first; shouldRender
            // decides whether the buffer is drawn.
            mediaCodec.releaseOutputBuffer(outputBufIndex,sink.shouldRender());
            if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                if (AcsCore.hasBit2Set(sink.mediaType)) {
                    sink.displayFpsCount++;

                }
                sink.reportFrame(sink.frameSample);
            }
                if(sink.syncMode && AcsCore.hasBit2Set(sink.mediaType)){
                    sink.syncMode = false;
                    Log.info(sink.tag,"---------- onOutputBufferAvailable -----------");
                }
            // frameVisible latches on the first qualifying frame, so setPaused(true) runs once,
            // and never while resetting or with no listener.
            if(!sink.frameVisible && !sink.resetting && AcsCore.hasBit2Set(sink.mediaType)) {
                PlayerEventListener cb = sink.frameListener;
                if (cb != null) {
                    sink.frameVisible = true;
                    cb.setPaused(true);
                }
            }
        }catch (Exception e){
            Log.error(sink.tag, e.toString());
            e.printStackTrace();
        }
    }

    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
        Log.info(sink.tag, sink.typeTag+"onError: "+e.toString());
        if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER)
            ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_DECODE_ERROR.getValue());
        // The error is logged at info level and the sink's reset path takes over.
        sink.resetCodec(false);
    }

    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
        Log.info(sink.tag, sink.typeTag+"INFO_OUTPUT_FORMAT_CHANGED: "+mediaFormat);
        sink.onFormatChanged(mediaFormat);
    }
}
