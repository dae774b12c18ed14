/*
 * Base for video decoders that send MediaCodec output to a Surface, which subclasses supply
 * through getSurface and bindView. String commands registered in listeners change orientation,
 * codec id, view and drawing state, and several of them end in a codec reset. In the HMTP player
 * with a native codec, setup hands the surface, frame type, rotation and size to HmtpPlayerWrapper
 * instead of configuring a Java codec. Otherwise setup goes through configVideo, and a failed
 * reset schedules another one. Rendering needs running, ready and drawable all at once.
 */
package com.cylara.acsdk.media.codec;

import android.graphics.Point;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;

import com.telribex.client.player.TelriBexClientInternal;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.frame.PlayerEventListener;
import com.cylara.acsdk.session.HmtpPlayerWrapper;
import com.cylara.acsdk.media.CodecFilter;
import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.acsdk.media.ValueCallback;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

/**
 * Generic Video Decoder.
 */
public abstract class VideoDecoder extends AsyncDecoder {

    /**
     * These are static, so surface, mediaInfo and lastTag are shared by all VideoDecoder instances
     * and hold whatever the most recent one set.
     */
    protected static Surface surface;
    protected static MediaInfo mediaInfo;
    protected static String lastTag = null;
    /**
     * Holds the last frame orientation applied; it is -1 until onLooperReady copies it from
     * savedBundle.
     */
    protected int orientation = -1;
    /**
     * ready holds the last handleSetup result and is also set by changeOrientation; together with
     * running and drawable it gates shouldRender.
     */
    protected boolean ready;
    protected boolean drawable;
    protected boolean firstFrameShown;
    protected boolean surfaceValid;
    /**
     * Counts handleResetCodec entries since the last successful setup.
     */
    protected int resetCount = 0;

    public VideoDecoder(String tag, MediaComponent parent) {
        super(tag, 2, parent);
        lastTag = tag;
        registerCommands();
    }

    public static MediaCodec createHmtpDecoder(String mime) {
        MediaCodec codec = null;

        try {

            boolean m_isHisi = KPCloudTransferDriver.nativeISHisilicon();
            int decoderNotSupportFlag = ProfileConfig.getDetectDecoderFlag();
            int flagStates = ProfileConfig.getDecoderNotSupportFlag();
            Log.info("MCFilter", "HMTPKP m_isHisi = " + m_isHisi + ", Build.VERSION.SDK_INT = "
                    + Build.VERSION.SDK_INT + ", detectDecoderFlag = " + decoderNotSupportFlag
                    + ", flagStates = " + flagStates);

            // The named codec is tried only when nativeISHisilicon() is true, the API level is
            // above 28 and the stored not-support flag is at most 1. Success or failure is saved
            // back with putDecoderNotSupportFlag, and a failure falls back to createDecoderByType.
            if (m_isHisi && Build.VERSION.SDK_INT > 28 && flagStates <= 1) {
                Log.info("MCFilter", "HMTPKP createDecoder -> OMX.hisi.video.decoder.hevc");
                try {
                    codec = MediaCodec.createByCodecName("OMX.hisi.video.decoder.hevc");
                    ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_CREATE_OK.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.info("MCFilter", "HMTPKP createByCodecName -> createDecoderByType");
                    ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_CREATE_ERROR.getValue());
                    codec = MediaCodec.createDecoderByType(mime);
                }
            } else {
                codec = MediaCodec.createDecoderByType(mime);
            }

            // getName() is only called from API 18 on; any exception during creation makes the
            // method return null.
            Log.info("MCFilter", "createDecoderByType(" + (Build.VERSION.SDK_INT < 18 ? "" : codec.getName()) + ", " + mime + ") = " + codec);
        } catch (Exception e) {
            Log.error("MCFilter", e.toString());
            e.printStackTrace();
            return null;
        }
        return codec;
    }

    private void registerCommands() {
        listeners.put("setPlayCallback",
                new ValueCallback() {
                    @Override
                    public void accept(Object value) {
                        if (value instanceof PlayerEventListener) {
                            frameListener = (PlayerEventListener) value;
                        } else {
                            frameListener = null;
                        }
                    }
                });
        listeners.put("changeOrientation",
                new ValueCallback() {
                    @Override
                    public void accept(Object value) {
                        if (value instanceof Point) {
                            Point point = (Point) value;
                            int so = point.x;    // Screen orientation
                            int fo = point.y;    // Frame orientation
                            // This acts only when the frame orientation is positive, differs from
                            // the current one and savedBundle exists. ready is set only if the
                            // screen orientation is positive and the activity does not
                            // auto-rotate.
                            if (fo > 0 && orientation != fo && savedBundle != null) {
                                orientation = fo;
                                ready = (so > 0 && !PlayerFragment.activityAutoRotate());
                                // Only the low 8 bits are stored. A value of 2 makes the bundle
                                // size landscape and 1 makes it portrait: width 720 and height
                                // 1280 with fo 2 become 1280 by 720. Other values keep the size.
                                fo = orientation & 0xFF;
                                Log.info(tag, "orientation = " + fo + ", mDrawable = " + ready);
                                savedBundle.putInt("orientation", fo);
                                int w = savedBundle.getInt("width");
                                int h = savedBundle.getInt("height");
                                if (fo == 2) {
                                    savedBundle.putInt("width", Math.max(w, h));
                                    savedBundle.putInt("height", Math.min(w, h));
                                } else if (fo == 1) {
                                    savedBundle.putInt("width", Math.min(w, h));
                                    savedBundle.putInt("height", Math.max(w, h));
                                }
                                // The HMTP player posts message 103 with delay 100 and marks
                                // resetting while that message is queued; other players reset the
                                // codec directly.
                                if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                                    sendWhatDelayed(103, 100L);
                                    resetting = hasMessage(103);
                                } else {
                                    resetCodec(false);
                                }
                            }
                        }
                    }
                });
        listeners.put("ResetCodec",
                new ValueCallback() {
                    @Override
                    public void accept(Object value) {
                        Log.info(tag, "---------- ResetCodec ----------");
                        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                            sendWhatDelayed(103, 100L);
                            resetting = hasMessage(103);
                        }
                    }
                });
        listeners.put("bindVideoView",
                new ValueCallback() {
                    @Override
                    public void accept(Object value) {
                        if (value instanceof View) {
                            bindView((View) value);
                        } else {
                            bindView(null);
                        }
                    }
                });
        listeners.put("changeCodecId",
                new ValueCallback() {
                    @Override
                    public void accept(Object value) {
                        // A changed id also rewrites the mime from CodecFilter and then resets.
                        // The same id, a non-Integer value or a missing savedBundle does nothing.
                        if (savedBundle != null && value instanceof Integer) {
                            int id = (int) value;
                            if (savedBundle.getInt("codec") != id) {
                                savedBundle.putInt("codec", id);
                                savedBundle.putString("mime", CodecFilter.getMimeType(id));
                                resetCodec(false);
                            }
                        }
                    }
                });
        listeners.put("buffering",
                new ValueCallback() {
                    @Override
                    public void accept(Object value) {
                        // Buffering hides the frame and unpauses the frame listener, the same
                        // steps handleResetCodec takes.
                        if (frameListener != null) {
                            frameVisible = false;
                            frameListener.setPaused(false);
                        }
                    }
                });
        listeners.put("setDrawable",
                new ValueCallback() {
                    @Override
                    public void accept(Object value) {
                        // drawable is one of the three shouldRender conditions, and onLooperReady
                        // sets it back to true.
                        drawable = (boolean) value;
                        Log.info(tag, "setDrawable = " + drawable);
                    }
                });
    }

    @Override
    public void setPaused(boolean value) {
        super.setPaused(value);
        // Only resuming clears frameVisible; pausing leaves it as it is.
        if (!value) {
            frameVisible = false;
        }
    }

    @Override
    protected void onLooperReady() {
        // Per-looper state is reset here: drawing is enabled, the first frame is not yet reported,
        // the surface is unchecked and orientation is reloaded from savedBundle, which must
        // already be set.
        super.onLooperReady();
        drawable = true;
        firstFrameShown = false;
        surfaceValid = false;
        orientation = savedBundle.getInt("orientation");
        savedBundle.getInt("frameOrientation");
    }

    protected abstract Surface getSurface();

    protected abstract void bindView(View view);

    @Override
    protected boolean setupDecoder(Bundle params) {
        Surface surf = getSurface();
        // surfaceValid feeds the first-frame report in onOutputBuffer. An invalid surface is
        // passed to configVideo as null.
        surfaceValid = surf != null && surf.isValid();
        if (surf == null) {
            Log.info(tag, "Surface=" + surf);
        } else {
            Log.info(tag, "Surface=" + surf + ", isValid()=" + surfaceValid);
        }
        Log.info(tag, params.toString());
        boolean result = false;

        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER && KPCloudTransferDriver.getNativeAMediaCodec()) {
            surface = surf;
            mediaInfo = new MediaInfo().readFromBundle(mediaType, params);

            int degree = 0;
            int rotationCode = 0;
            // When mediaCodecDisableRotation is present, degree stays 0. Otherwise rotation codes
            // 1, 2 and 4 map to 90, 180 and 270 degrees. With auto-rotate on and orientation 2, a
            // peerDisplayRotation of 1 gives code 4 (270 degrees) and 3 gives code 1 (90 degrees).
            // A peerDisplayRotation of -1 replaces the code with nativeGetCodecRotation's value.
            // Without auto-rotate the code stays 0.
            if (!params.containsKey("mediaCodecDisableRotation")) {
                int rotation = (int) IPlayer.player().getConfig("peerDisplayRotation");
                if ( PlayerFragment.activityAutoRotate() ) {
                    if (mediaInfo.orientation == 2) {
                        if (rotation == 1) {
                            rotationCode = 4;
                        } else if (rotation == 3) {
                            rotationCode = 1;
                        }
                    }

                    if (rotation == -1) {
                        int peerOrientation = MediaHelper.nativeGetCodecRotation(mediaInfo, PlayerFragment.activityAutoRotate());
                        rotationCode = peerOrientation;
                    }
                }

                switch (rotationCode) {
                    case 1:
                        degree = 90;
                        break;
                    case 2:
                        degree = 180;
                        break;
                    case 4:
                        degree = 270;
                        break;
                    default:
                        degree = 0;
                }

                Log.info(tag,
                        " activityAutoRotate = " + PlayerFragment.activityAutoRotate() + ", rotationDegrees = " + degree
                                + ", result = " + rotationCode + ", rotation =" + rotation
                                + ", orientation = " + mediaInfo.orientation);
            }

            String mime = getMime();
            // The frame type is H264 unless the mime contains "hevc"; a null mime keeps H264.
            KPCloudTransferDriver.FrameType frameType = KPCloudTransferDriver.FrameType.H264;
            if (mime != null && mime.contains("hevc")) {
                frameType = KPCloudTransferDriver.FrameType.H265;
            }

            // Without a surface the wrapper is not given one, and only a log line is written.
            if( surface != null){
                Log.info(lastTag, "--------------------createDecoderByCasDecoder---------------------");
                ((HmtpPlayerWrapper)IPlayer.player()).setSurface(surface, frameType, degree, mediaInfo.width, mediaInfo.height);
            }else{
                Log.info(lastTag,"createDecoderByCasDecoder mSurface == null");
            }
            return result;
        } else {
            Log.info(tag, " --------initCodec -> configVideoDecoder------- ");
            Surface pSurface = surfaceValid ? surf : null;
            return configVideo(pSurface, params);
        }
    }

    @Override
    protected boolean handleSetup() {
        // Caches the setup result in ready, so a failed setup stops rendering through
        // shouldRender.
        return ready = super.handleSetup();
    }

    @Override
    protected void handleResetCodec() {
        Log.info(tag, "[handleResetCodec] enter. times=" + (++resetCount));
        resetting = true;
        // frameListener is read once into a local so that the null check and the call use the same
        // object.
        PlayerEventListener fl = frameListener;
        if (fl != null) {
            frameVisible = false;
            fl.setPaused(false);
        }

        // The current codec is released. It is replaced unless this is the HMTP player with a
        // native codec, where handleSetup passes the surface to the player wrapper instead.
        handleRelease();
        Log.info(tag, "re-create MediaCodec");

        if (codec != null) {
            releaseCodec(tag, codec);
        }

        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {

            if (!KPCloudTransferDriver.getNativeAMediaCodec()) {
                codec = createHmtpDecoder(getMime());
            }

        } else {
            codec = createDecoder(getMime());
        }
        Log.info(tag, "handleResetCodec,streamType: " + TelriBexClientInternal.streamType);

        // A failed setup schedules another reset through resetCodec(true) unless streamType is
        // DATA or AUDIO, so resetCount grows by one per failed attempt. A successful setup zeroes
        // it.
        boolean result = handleSetup();
        if (!result) {
            if (!(TelriBexClientInternal.streamType.equals("DATA") || TelriBexClientInternal.streamType.equals("AUDIO"))) {
                resetCodec(true);
            }
        } else {
            resetCount = 0;
        }

        resetting = false;
        Log.info(tag, "[handleResetCodec] leave.");
    }

    @Override
    protected void onInputError(String message, StreamSample sample) {
        Log.warn(tag, message + sample);
        // A key frame is requested only when none is pending, so repeated input errors call
        // reqIframe once until keyFramePending is cleared.
        if (keyFramePending == false) {
            keyFramePending = true;
            IPlayer.player().reqIframe();
        }
    }

    @Override
    protected void onOutputBuffer(ByteBuffer buf, MediaCodec.BufferInfo info) {
        super.onOutputBuffer(buf, info);
        // Reports the first frame once per looper start, and only when setup saw a valid surface.
        if (surfaceValid && !firstFrameShown) {
            firstFrameShown = true;
            IPlayer.player().notifyFirstFrame();
        }
    }

    @Override
    protected boolean shouldRender() {
        return running && ready && drawable;
    }
}
