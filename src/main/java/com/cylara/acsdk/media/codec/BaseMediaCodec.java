/*
 * Wraps an Android MediaCodec encoder so that subclasses only fill input and handle reset, while
 * lifecycle work runs as numbered messages on the component's looper thread. configure posts
 * message 100 to reset state. start posts 102, which starts the codec and, in forceSyncMode,
 * begins message 110, a drainOutput loop that reposts itself until paused or stopped; otherwise a
 * MediaCodecCallback is registered at configure time. Input reaches the codec through queueInput,
 * which uses indexes held in inputIndexes, or through feedInput, which blocks on a dequeue. Output
 * is split into a config frame, kept in configFrame and sent first, and ordinary samples that go
 * out only once sendReady is true.
 */
package com.cylara.acsdk.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.CodecFilter;
import com.cylara.acsdk.media.MediaCodecHelper;
import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.PerfStats;
import com.cylara.acsdk.media.record.CameraOperateTool;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(21)
public abstract class BaseMediaCodec extends CodecFilter {
    /**
     * Read in configure: true selects polling through buffer arrays and the 110 loop, false
     * selects callback delivery.
     */
    protected boolean forceSyncMode;
    /**
     * One reused sample: every output frame and config frame overwrites it after reset(), so a
     * receiver that keeps it will see later contents.
     */
    protected final StreamSample sample=new StreamSample();
    /**
     * Free input indexes waiting for queueInput; cleared on reset and close, since indexes from a
     * stopped codec are no longer valid.
     */
    protected final BlockingQueue<Integer> inputIndexes=new LinkedBlockingQueue<>();
    /**
     * Reused by every dequeueOutputBuffer call, so its fields hold only until the next drain.
     */
    private final BufferInfo bufferInfo=new BufferInfo();
    protected ByteBuffer[] inputBuffers;
    protected ByteBuffer[] outputBuffers;
    protected Clock clock;
    /**
     * False until the parent accepts a config frame; while false, ordinary output frames trigger a
     * resend of configFrame instead of being forwarded.
     */
    protected boolean sendReady;
    public CameraOperateTool cameraTool;

    public BaseMediaCodec(String name,int mediaType,MediaComponent parent){
        super(name,mediaType,parent);
        sample.trackId=mediaType;
    }

    @Override
    public void configure(Bundle params){
        super.configure(params);
        // A missing key reads as false, so callback mode is the default.
        forceSyncMode=params.getBoolean("mediaCodecForceSyncMode");
        sendWhat(100);
        // For example, reports MediaCodec-sync when forceSyncMode is true.
        AcsConfigEx.nativeSetEncodeType(mediaType,MediaCodec.class.getSimpleName()+(forceSyncMode?"-sync":"-async"));
    }

    @Override
    public final void release(){
        // Setting both flags before super.release stops drainOutput from reposting message 110 and
        // makes onOutputBuffer drop frames.
        paused=true;
        stopped=true;
        super.release();
    }

    @Override
    public final void start(){
        // Only posts message 102, so the codec starts later in onStart on the looper thread, after
        // start has returned.
        sendWhat(102);
    }

    @Override
    public boolean handleEvent(Object event) {
        return false;
    }

    @Override
    protected void onLooperReady(){
        codec=createEncoder(getMime());
    }

    @Override
    protected void onThreadExit(){
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each case catches its own exception and still returns true, so a failure is logged and
        // the message counts as handled.
        switch (msg.what){
            case 100:
               try{
                    resetState();
                }catch(Exception e) {
                   Log.error(tag, e.toString());
                   e.printStackTrace();
               }
                return true;
            case 102:
               try{
                    onStart();
                }catch(Exception e) {
                   Log.error(tag, e.toString());
                   e.printStackTrace();
               }
                return true;
            case 101:
               try{
                    closeCodec();
                }catch(Exception e){
                   Log.error(tag, e.toString());
                   e.printStackTrace();
               }
                return true;
            case 110:
               try{
                    drainOutput(codec);
                }catch(Exception e){
                   Log.error(tag, e.toString());
                   e.printStackTrace();
               }
                return true;
            case 103:
               try{
                    onReset();
                }catch(Exception e) {
                   Log.error(tag, e.toString());
                   e.printStackTrace();
               }
                return true;
        }
        return false;
    }

    protected abstract void onInputBuffer(MediaCodec mediaCodec,int inputBufIndex);

    protected final void queueInput(byte[] data,int size){
        // With no free index or nothing to send, the data is dropped, not buffered.
        if(inputIndexes.isEmpty()||size<=0){
            return;
        }
        // The index leaves the queue here, so fillInputBuffer has to queue that buffer to the
        // codec or the slot stays unused.
        int bufferIndex=inputIndexes.poll();
        ByteBuffer inputBuffer=codec.getInputBuffer(bufferIndex);
        fillInputBuffer(bufferIndex,inputBuffer,data,size);
    }

    protected final void feedInput(byte[] data,int size){
        // inputBuffers is set only by onStart in forceSyncMode and cleared by closeCodec, so this
        // path does nothing in callback mode or after close.
        if(inputBuffers==null||data.length<=0){
            return;
        }
        // Blocks up to 2,000,000 microseconds (2 s); a negative index on timeout fails the range
        // check and the data is dropped.
        int bufferIndex=codec.dequeueInputBuffer(2000000);
        if(bufferIndex>=0&&bufferIndex<inputBuffers.length){
            fillInputBuffer(bufferIndex,inputBuffers[bufferIndex],data,size);
        }
    }

    protected abstract void fillInputBuffer(int bufferIndex,ByteBuffer inputBuffer,byte[] data,int size);

    protected final void drainOutput(MediaCodec mediaCodec){
        BufferInfo info=bufferInfo;
        // Waits at most 100 ms, which bounds how long one loop turn holds the looper thread.
        int index=mediaCodec.dequeueOutputBuffer(info,100000);
        if(index==MediaCodec.INFO_TRY_AGAIN_LATER){
        }else if(index==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
            MediaFormat format=codec.getOutputFormat();
            Log.info(tag, typeTag+"INFO_OUTPUT_FORMAT_CHANGED: "+format);
            parent.setParameter("onOutputFormatChanged",format);
        }else if(index==MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
            // Refreshing the array keeps outputBuffers[index] pointing at the codec's current
            // buffers.
            outputBuffers=mediaCodec.getOutputBuffers();
        }else if(index>=0){
            // The buffer is consumed before release, because after releaseOutputBuffer its
            // contents belong to the codec again.
            onOutputBuffer(info,outputBuffers[index]);
            mediaCodec.releaseOutputBuffer(index,false);
        }
        // Each call posts the next one, so setting paused or stopped ends the loop after the
        // current turn.
        if(!paused&&!stopped) {
            sendWhat(110);
        }
    }

    protected void onOutputBuffer(BufferInfo bufferInfo,ByteBuffer outputBuffer){
        // Restricts the view to the valid bytes, e.g. offset 0 and size 1200 give position 0 and
        // limit 1200.
        outputBuffer.position(bufferInfo.offset).limit(bufferInfo.offset+bufferInfo.size);
        int flags=bufferInfo.flags;
        // BUFFER_FLAG_CODEC_CONFIG (2) maps to 3, otherwise BUFFER_FLAG_KEY_FRAME (1) maps to 1,
        // otherwise 0; config is checked first, so flags 3 give 3.
        int sampleType=(flags&2)==2?3:((flags&1)==1)?1:0;
        if(sampleType==3){
            Log.info(tag,"CONFIG_FRAME="+outputBuffer.remaining());
            // 发送Config frame
            configFrame.clear();
            // mark/reset keep the output buffer's position unchanged after copying the config
            // bytes into configFrame.
            outputBuffer.mark();
            configFrame.put(outputBuffer).flip();
            outputBuffer.reset();
            sendConfigFrame(bufferInfo);
        }else{
            if(sampleType==1){
                Log.info(tag,"KEY_FRAME="+outputBuffer.remaining());
            }
            // Until the parent accepts a config frame, the current frame is not forwarded and the
            // stored configFrame is resent in its place.
            if(!sendReady){
                sendConfigFrame(bufferInfo);
            }else{
                // While paused, encoded frames are discarded here.
                if(!paused){
                    sample.reset();
                    sample.data=outputBuffer;
                    sample.subtype=sampleType;
                    markPerf(sample.perf,bufferInfo);
                    if(!sample.isConfigSample()){
                        frameStats.renderedFrames++;
                        frameStats.recordSample(sample);
                    }
                    // With cameraTool set, frames go to the static CameraOperateTool.onCameraFrame
                    // and the parent never receives them.
                    if(cameraTool != null)
                        CameraOperateTool.onCameraFrame(sampleType, outputBuffer);
                    else
                        parent.handleEvent(sample);
                }
            }
        }
    }

    protected boolean resetState(){
        // Runs on message 100: it drops stale indexes and clears the flags so the drain loop can
        // run and the config frame is sent again.
        inputIndexes.clear();
        paused=false;
        stopped=false;
        sendReady=false;
        return true;
    }

    protected void closeCodec(){
        running=false;
        paused=true;
        stopped=true;
        // Empties configFrame so that remaining() is 0 and the old codec's config cannot be
        // resent.
        configFrame.position(0).limit(0);
        inputIndexes.clear();
        // Stop comes before release, and nulling the arrays makes feedInput return early instead
        // of touching buffers of a released codec.
        stopCodec(tag,codec);
        outputBuffers=inputBuffers=null;
        releaseCodec(tag,codec);
        codec=null;
    }

    protected abstract void onReset();

    protected  void onStart(){
        running=true;
        frameStats.reset();
        // markPerf converts timestamps through this clock, so it has to exist before the first
        // output buffer with a positive timestamp.
        clock=Clock.createSynced();
        startCodec(tag,codec);
        // Buffer arrays are fetched after startCodec, since MediaCodec provides them only once
        // started; in callback mode the codec delivers buffers itself.
        if(forceSyncMode){
            inputBuffers=codec.getInputBuffers();
            outputBuffers=codec.getOutputBuffers();
            sendWhat(109);
            sendWhat(110);
        }
    }

    protected final void sendConfigFrame(BufferInfo bufferInfo){
        sample.reset();
        sample.data=configFrame;
        sample.subtype=3;
        // With presentationTimeUs of 0 or less, only the wall-clock tick is set and no clock
        // conversion is done.
        if(bufferInfo.presentationTimeUs>0){
            markPerf(sample.perf,bufferInfo);
        }else{
            sample.perf.ticks[0]= System.currentTimeMillis();
            IPlayer.player().perfMarkTab(sample.perf,1);
            IPlayer.player().perfMarkTab(sample.perf,2);
        }
        // Camera delivery always counts as accepted; parent delivery takes sendReady from
        // handleEvent, so a false return makes the next ordinary frame retry.
        if(cameraTool != null) {
            CameraOperateTool.onCameraFrame(3, configFrame);
            sendReady = true;
        }
        else
            sendReady=parent.handleEvent(sample);
        if(!sendReady){
            Log.error(tag,"AcsPlayer.send(CONFIG_FRAME) failed");
        }
    }

    protected final void markPerf(AcsStatistic.AcsPerf perf, BufferInfo bufferInfo){
        if(bufferInfo.presentationTimeUs>0){
            // Integer division turns microseconds into milliseconds, e.g. 33,366 µs gives 33 ms,
            // which the synced clock then maps to its own time.
            long tsMillis=bufferInfo.presentationTimeUs/1000;
            perf.ticks[0]= System.currentTimeMillis();
            perf.ticks[1]=clock.toClockTime(tsMillis);
            IPlayer.player().perfMarkTab(perf,2);
        }else{
            perf.ticks[0]= System.currentTimeMillis();
            IPlayer.player().perfMarkTab(perf,1);
            IPlayer.player().perfMarkTab(perf,2);
        }
    }

    // Returns the first YUV420 planar or semi-planar format of the first encoder for mime
    @SuppressWarnings("deprecation")
    protected int findColorFormat(String mime) {
        // Stays null when no encoder supports mime, which leads to the semi-planar default below.
        MediaCodecInfo.CodecCapabilities capabilities = null;
        // break search leaves the whole if/else at the first encoder that matches, so only that
        // encoder's formats are examined.
        search:
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (codecInfo.isEncoder()) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (String type : types) {
                        if (type.equals(mime)) {
                            capabilities = codecInfo.getCapabilitiesForType(mime);
                            break search;
                        }
                    }
                }
            }
        } else {
            MediaCodecList mlist = new  MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo[] codecInfoList = mlist.getCodecInfos();
            for(MediaCodecInfo codecInfo :codecInfoList){
                if (codecInfo.isEncoder()) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (String type : types) {
                        if (type.equals(mime)) {
                            capabilities = codecInfo.getCapabilitiesForType(mime);
                            break search;
                        }
                    }
                }
            }
        }

        if (capabilities == null)
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

        String cf = "colorFormats = ";
        for (int i = 0; i < capabilities.colorFormats.length; i++)
            cf += capabilities.colorFormats[i] + ", ";
        // Drops the trailing comma and space, e.g. formats 21 and 19 log as "colorFormats = 21,
        // 19".
        Log.info(tag, cf.substring(0, cf.length() - 2));
        // Whichever of planar (19) or semi-planar (21) appears first wins, e.g. [21, 19] returns
        // semi-planar.
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            if (capabilities.colorFormats[i] ==
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            else if (capabilities.colorFormats[i] ==
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        // Also returned when the encoder lists neither YUV420 layout.
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    protected final boolean configureAac(MediaInfo mediaInfo, Bundle params) {
        // The callback is registered before configure, the order MediaCodec requires for
        // asynchronous mode.
        if(!forceSyncMode) {
            setCodecCallback(tag, codec, new MediaCodecCallback(this));
        }
        boolean res = false;
        MediaCodec mediaCodec = codec;
        try {
            String mime=params.getString("mime");
            if(TextUtils.isEmpty(mime)){
                mime=mediaCodec.getCodecInfo().getSupportedTypes()[0];
            }
            MediaFormat format = MediaFormat.createAudioFormat(mime,
                    mediaInfo.sampleRate,mediaInfo.channels);
            // bitrate is scaled by 1000, e.g. 128 becomes 128000 bits per second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, mediaInfo.bitrate*1000);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            Log.info("MediaHelper2", "[configAacEncoder] " + format);
            mediaCodec.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            // res becomes true only if configure returned; any exception is logged and false is
            // returned.
            res = true;
        } catch (Exception e) {
            Log.error("MediaHelper2",e.toString());
            e.printStackTrace();
        }
        return res;
    }

    protected final boolean configureEncoder(Bundle params){
        MediaInfo mediaInfo=new MediaInfo().readFromBundle(mediaType,params);
        if(!forceSyncMode) {
            setCodecCallback(tag, codec, new MediaCodecCallback(this));
        }
        return MediaCodecHelper.configureAvcEncoder(codec,mediaInfo,params);
    }
}
