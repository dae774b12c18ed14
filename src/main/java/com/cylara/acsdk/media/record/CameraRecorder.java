/*
 * Captures camera preview frames with the legacy android.hardware.Camera API and mirrors them
 * horizontally in place when enabled. It then converts and rotates them with a YuvConverter into
 * the encoder's color format and queues them into a MediaCodec video encoder through
 * BaseMediaCodec. Setup runs in resetState: selectCamera picks a camera id and preview size,
 * adjustMediaInfo snaps fps and fills defaults, then the encoder is configured and the camera
 * opened with one callback buffer. External requests arrive through named listeners that post Msg
 * codes, handled in handleMessage before the base handler sees them. Frames travel onPreviewFrame,
 * then queueInput, then fillInputBuffer, and closeCodec releases the camera and texture.
 */
package com.cylara.acsdk.media.record;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.frame.CameraListener;
import com.cylara.acsdk.libyuv.LibYUV;
import com.cylara.acsdk.libyuv.YuvConverter;
import com.cylara.acsdk.media.CodecFilter;
import com.cylara.acsdk.media.MediaCodecHelper;
import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.MediaConstants;
import com.cylara.acsdk.media.ValueCallback;
import com.cylara.acsdk.media.ViewTouchEvent;
import com.cylara.acsdk.media.codec.BaseMediaCodec;
import com.cylara.acsdk.media.sender.SenderFilter;
import com.cylara.acsdk.PerfConfig.CameraPerf;
import com.cylara.utils.AppContextHolder;
import com.cylara.utils.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implements the camera error, preview-frame and autofocus callbacks itself, so this instance is
 * what resetState, onPreviewFrame and the touch handler pass to the Camera for each of them.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class CameraRecorder
        extends BaseMediaCodec
        implements Camera.ErrorCallback,
        Camera.PreviewCallback,
        Camera.AutoFocusCallback {
    /**
     * Re-read from the "cameraIsMirror" preference on every resetState; together with
     * mCameraOpened it gates the in-place horizontal flip in onPreviewFrame.
     */
    private boolean mirrorEnabled = true;
    private final YuvConverter yuvConverter = new YuvConverter();
    /**
     * True only when resetState opened the selected cameraId on the first try; after the fallback
     * to id 0 it is false, which turns mirroring off.
     */
    private boolean mCameraOpened = false;
    /**
     * Set by onStart so that only the first preview frame after a start is logged.
     */
    private boolean logNextPreviewFrame = false;
    private SurfaceView previewView;
    /**
     * Bound to the Looper of the thread that constructs the recorder; onThreadExit posts its
     * cleanup there.
     */
    Handler uiHandler = new Handler();
    /**
     * The ImageFormat picked in resetState, NV21 or YV12, whichever the camera lists first.
     */
    private int pv_format;
    /**
     * The preview size is held long side first, then replaced in selectCamera by the closest
     * supported preview size.
     */
    private int pictureWidth;
    private int pictureHeight;
    /**
     * The encoder color format from findColorFormat; resetState maps it to the converter's
     * destination fourcc.
     */
    private int transferFormat;
    /**
     * The encoder frame size, long side first, written into MediaInfo; it keeps the requested size
     * even when the preview size was snapped to a different one.
     */
    private int transferWidth;
    private int transferHeight;
    /**
     * The rotation passed to the converter: 270 for the front camera, 90 otherwise.
     */
    private int yuvRotation;
    private int cameraId;
    private Camera camera;
    private boolean continuousFocus;
    private SurfaceTexture surfaceTexture;
    private Surface inputSurface;
    /**
     * Direct staging buffer for a raw preview frame, allocated only when a preview frame is larger
     * than an encoder frame; when null, fillInputBuffer stages in the codec input buffer itself.
     */
    private ByteBuffer yuvBuffer;
    /**
     * Updated on every pinch move, so each zoom step compares against the previous sample rather
     * than the initial touch.
     */
    private float mDis; //多点触控的距离
    /**
     * Set through the "setRecordCallback" listener; told about the camera in onStart and on
     * release in closeCodec.
     */
    private CameraListener mCameraListener;

    /**
     * Registers the named listeners, then asks findColorFormat for an AVC input color format; if
     * that returns COLOR_FormatSurface, createPreviewSurface later throws.
     */
    public CameraRecorder(MediaComponent component, CameraOperateTool cameraTool) {
        super("CameraRecorder", 2, component);
        this.registerCallbacks();
        transferFormat = findColorFormat("video/avc");
        inputSurface = null;
    }

    /**
     * Attaching a new SurfaceView detaches the old one, adds the holder callback and posts
     * CAMERA_LIFECYCLE_RESUMED. Passing the same view again does nothing, and null or any
     * non-SurfaceView detaches.
     */
    private void setPreviewView(View view) {
        if (view instanceof SurfaceView) {
            if (view != previewView) {
                // The recursive call with null takes the else branch, removing the holder callback
                // from the previous view before it is replaced.
                setPreviewView(null);
                previewView = (SurfaceView) view;
                previewView.getHolder().addCallback(surfaceCallback);
                sendWhat(Msg.CAMERA_LIFECYCLE_RESUMED);
            }
        } else if (previewView != null) {
            previewView.getHolder().removeCallback(surfaceCallback);
            previewView = null;
        }
    }

    /**
     * Returns the attached view's SurfaceHolder if there is one. Otherwise it creates a
     * SurfaceTexture and keeps it in the field, so resetState routes frames through the callback
     * buffer and closeCodec releases it.
     */
    private Object createPreviewSurface() {
        if (transferFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
            throw new RuntimeException("Unsupported operation");
        } else if (previewView != null) {
            Log.info(tag, "[createPreviewSurface] = previewView");
            return previewView.getHolder();
        } else {
            surfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            Log.info(tag, "[createPreviewSurface] = surfaceTexture");
            return surfaceTexture;
        }
    }

    /**
     * Treats a camera id equal to the CAMERA_FACING_FRONT constant as the front camera; no
     * CameraInfo is queried.
     */
    private static boolean isFrontCamera(int cameraId) {
        return cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Probes the requested id by opening and releasing it, falls back to the first index that
     * opens, and writes the chosen id back into extras. It then derives the preview and encoder
     * sizes. For a 1280x720 request (aspect 1.778) with supported 640x480 and 1920x1080, 640x480
     * is taken first with a diff of 0.444. 1920x1080 then replaces it with a diff of 0, so
     * 1920x1080 wins without an exact match.
     */
    private void selectCamera(Bundle extras) {
        int id = extras.getInt("cameraId");
        int cameraId = id;
        Camera camera = null;

        try {
            camera = Camera.open(id);
        } catch (Exception ee) {
            Log.error("MediaHelper2", "Camera.open(" + id + ") " + ee.toString());
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        // requested camera unavailable: take the first one that opens
        if (camera == null) {
            // -1 marks that no index has opened yet. If none opens, -1 is stored and written back,
            // and the open below then falls back to id 0.
            cameraId = -1;
            int maxCamera = Camera.getNumberOfCameras();
            for (int n = 0; n < maxCamera; ++n) {
                try {
                    camera = Camera.open(n);
                    if (camera != null) {
                        cameraId = n;
                    }
                } catch (Exception ee) {
                    Log.error("MediaHelper2", "Camera.open(" + n + ") " + ee.toString());
                } finally {
                    if (camera != null) {
                        camera.release();
                    }
                }
                // Stops at the first index that opens; each probed camera is released in finally
                // either way.
                if (cameraId != -1) {
                    break;
                }
            }
        }
        this.cameraId = cameraId;
        Log.info(tag, "preferCameraId(" + id + ") = " + this.cameraId);
        extras.putInt("cameraId", this.cameraId);

        int w = extras.getInt("width");
        int h = extras.getInt("height");
        CameraPerf cameraPerf = SystemHelper.getPerfConfig().getCameraPerf();
        int x;
        int y;
        Point pp;
        // The front camera uses the perf previewSize and any other uses captureSize. A size with a
        // non-positive component falls back to the bundle's width and height.
        if (isFrontCamera(this.cameraId)) {
            pp = cameraPerf.previewSize;
            if (pp.x > 0 && pp.y > 0) {
                x = pp.x;
                y = pp.y;
                Log.info(tag, "frontPreviewSize=" + x + "," + y);
            } else {
                x = w;
                y = h;
            }
        } else {
            pp = cameraPerf.captureSize;
            if (pp.x > 0 && pp.y > 0) {
                x = pp.x;
                y = pp.y;
                Log.info(tag, "backPreviewSize=" + x + "," + y);
            } else {
                x = w;
                y = h;
            }
        }
        // Decides between continuous-video and other focus modes in resetState and onAutoFocus.
        continuousFocus = cameraPerf.videoEnabled;
        // Normalizes to landscape, so a portrait 720x1280 becomes 1280x720.
        pictureWidth = Math.max(x, y);
        pictureHeight = Math.min(x, y);
        int camera_id = this.cameraId;
        float preferAspect = pictureWidth / (float) pictureHeight;

        int[] preferSize = new int[]{pictureWidth, pictureHeight};
        // -1 means no candidate yet, so the first listed size is always accepted before any
        // comparison.
        float diffAspect = -1;

        // The camera is opened here only to read supported sizes and is released in finally. If
        // the retry with id 0 also throws, the exception reaches resetState's catch and setup
        // fails.
        try {
            Log.info("MediaHelper2", "open camara " + camera_id + " begin");
            camera = Camera.open(camera_id);
            Log.info("MediaHelper2", "open camara " + camera_id + " end");
        } catch (Throwable e) {
            camera_id = 0;
            Log.info("MediaHelper2", "open camara " + camera_id + " begin");
            camera = Camera.open(camera_id);
            Log.info("MediaHelper2", "open camara " + camera_id + " end");
        }

        try {
            List<Camera.Size> sizes =
                    camera.getParameters().getSupportedPreviewSizes();
            if (sizes != null && !sizes.isEmpty()) {
                for (Camera.Size size : sizes) {
                    int sizeWidth = size.width;
                    int sizeHeight = size.height;
                    // An exact size match overrides any earlier aspect-based pick and ends the
                    // search.
                    if (sizeWidth == pictureWidth && sizeHeight == pictureHeight) {
                        preferSize[0] = sizeWidth;
                        preferSize[1] = sizeHeight;
                        break;
                    }
                    float diff = Math.abs((sizeWidth / (float) sizeHeight) - preferAspect);
                    if ((diffAspect < 0) || (diff < diffAspect)) {
                        diffAspect = diff;
                        preferSize[0] = size.width;
                        preferSize[1] = size.height;
                    }
                }
            }
        } finally {
            camera.release();
        }

        Log.info(tag, "preferPreviewSize (%dx%d) = %dx%d",
                pictureWidth, pictureHeight, preferSize[0], preferSize[1]);

        pictureWidth = preferSize[0];
        pictureHeight = preferSize[1];

        // Uses the pre-snap x and y, so the encoder size can differ from the preview size; the
        // converter is given both.
        transferWidth = Math.max(x, y);
        transferHeight = Math.min(x, y);

        // A preview frame larger than an encoder frame gets its own direct buffer. Otherwise
        // fillInputBuffer copies the raw frame straight into the codec input buffer.
        int i1 = LibYUV.calcFrameSize(pictureWidth, pictureHeight);
        int i2 = LibYUV.calcFrameSize(transferWidth, transferHeight);
        yuvBuffer = i1 > i2 ? ByteBuffer.allocateDirect(i1) : null;

        Log.info(tag, "i1="+i1+", i2="+i2+", yuvBuffer="+yuvBuffer);
    }

    /**
     * Defaults fps to 15 and snaps it to the nearest fixed range (min equal to max), working in
     * fps times 1000. For fps 24 (24000) with ranges [15000,15000], [30000,30000] and
     * [7000,30000], the diffs are 9000 and 6000 and the variable range is skipped, so the result
     * is 30. If the open fails or no fixed range is closer than fps*1000, fps stays unchanged.
     */
    private void adjustMediaInfo(MediaInfo mediaInfo) {
        if (mediaInfo.fps <= 0) {
            mediaInfo.fps = 15;
        }

        Camera camera = null;
        int fps = mediaInfo.fps * 1000;
        int id = this.cameraId;
        int ret = fps;
        int diff = fps;

        // Open failures are swallowed here, leaving ret equal to the requested fps.
        try {
            camera = Camera.open(id);
            for (int[] r : camera.getParameters().getSupportedPreviewFpsRange()) {
                if (r[0] == r[1]) {
                    int n = Math.abs(fps - r[0]);
                    if (n < diff) {
                        diff = n;
                        ret = r[0];
                    }
                }
            }
        } catch (Exception ee) {
        } finally {
            if (camera != null) {
                camera.release();
            }
        }

        mediaInfo.fps = ret / 1000;

        // Bitrate and I-frame interval get defaults only when unset or non-positive; the encoder
        // size always comes from the transfer size.
        if (mediaInfo.bitrate <= 0) {
            mediaInfo.bitrate = 1200;
        }

        if (mediaInfo.iframeInterval <= 0) {
            mediaInfo.iframeInterval = 3;
        }

        mediaInfo.width = transferWidth;
        mediaInfo.height = transferHeight;
        mediaInfo.codec = 31;
    }

    /**
     * Each key maps to a Msg code posted to this recorder, except setRecordCallback, which stores
     * the listener directly. Objects of the wrong type are dropped for onKey, onTouch,
     * setRecordCallback and handleFlashlight.
     */
    private void registerCallbacks() {
        listeners.put("reqIframe", new ValueCallback() {
            @Override
            public void accept(Object obj) {
                CameraRecorder.this.sendWhat(Msg.CAMERA_REQUEST_IFRAME);
            }
        });
        listeners.put("bindCameraView", new ValueCallback() {
            @Override
            public void accept(Object obj) {
                // The object is forwarded unchecked; setPreviewView treats null or any
                // non-SurfaceView as a request to detach.
                CameraRecorder.this.send(Message.obtain(null,
                        Msg.CAMERA_ATTACH_SURFACE, obj));
            }
        });
        listeners.put("onKey", new ValueCallback() {
            @Override
            public void accept(Object obj) {
                if (obj instanceof KeyEvent) {
                    CameraRecorder.this.send(Message.obtain(null,
                            Msg.CAMERA_ONKEY, obj));
                }
            }
        });
        listeners.put("onTouch", new ValueCallback() {
            @Override
            public void accept(Object obj) {
                if (obj instanceof ViewTouchEvent) {
                    CameraRecorder.this.send(Message.obtain(null,
                            Msg.CAMERA_ONTOUCH, obj));
                }
            }
        });
        listeners.put("setRecordCallback", new ValueCallback() {
            @Override
            public void accept(Object obj) {
                if (obj instanceof CameraListener) {
                    mCameraListener = (CameraListener) obj;
                }
            }
        });
        // 闪光灯
        listeners.put("handleFlashlight", new ValueCallback() {
            @Override
            public void accept(Object obj) {
                android.util.Log.e(CameraRecorder.class.getSimpleName(), "execute flashlight");
                // Only MediaConstants instances are forwarded to the handler.
                if (obj instanceof MediaConstants) {
                    CameraRecorder.this.send(Message.obtain(null,
                            Msg.CAMERA_HANDLE_FLASH_LIGHT, obj));
                }
            }
        });
    }

    @Override
    public void configure(Bundle bundle) {
        super.configure(bundle);
        // Runs after the base configure and passes this recorder's mediaType and tag to the native
        // side.
        AcsConfigEx.nativeSetRecordType(mediaType, tag);
    }

    @Override
    public void setPaused(boolean paused) {
        // Only a real change is forwarded; arg1 carries 1 for paused and 0 for resumed.
        if (this.paused != paused) {
            super.setPaused(paused);
            send(Message.obtain(null, Msg.CAMERA_LIFECYCLE_PAUSED, paused ? 1 : 0, 0));
        }
    }

    @Override
    protected void onThreadExit() {
        // Cleanup is posted to uiHandler, so closeCodec and the holder-callback removal run on the
        // thread that created the recorder.
        uiHandler.post(
                () -> {
                    closeCodec();
                    setPreviewView(null);
                });
    }

    /**
     * Runs selectCamera, then adjustMediaInfo, then configures the encoder and finally opens and
     * sets up the camera. It returns true only at the end of the format loop; any exception is
     * logged and yields false.
     */
    @Override
    protected boolean resetState() {
        int i;
        try {
            selectCamera(savedBundle);

            MediaInfo mi = new MediaInfo().readFromBundle(mediaType, savedBundle);
            adjustMediaInfo(mi);
            // MediaInfo is written back before the reads below, so those reads see the adjusted
            // values, and the defaults apply only when a key is absent.
            mi.writeToBundle(mediaType, savedBundle);
            savedBundle.putInt("colorFormat", transferFormat);
            int width = savedBundle.getInt("width", 1280);
            int height = savedBundle.getInt("height", 720);
            int fps = savedBundle.getInt("fps", 30);
            Log.info(tag, " -----------------handleSetup width = " + width + ", height = "
                    + height + ", fps = " +fps+ "-------------------");

            if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                SenderFilter.setVideoSize(width,height,fps);
            }

            // A failed encoder configuration returns before any camera is opened for preview.
            if (!configureEncoder(savedBundle)) {
                return false;
            }

            mirrorEnabled = SystemHelper.getPrefs().getBoolean("cameraIsMirror", true);
            Object obj = createPreviewSurface();

            // If the selected id fails to open, id 0 is opened with mCameraOpened false, which
            // disables mirroring; a second failure goes to the outer catch.
            try {
                camera = Camera.open(cameraId);
                mCameraOpened = true;
                Log.info(tag, " -----------------camera 正常打开 -------------------");
            } catch (Throwable e) {
                e.printStackTrace();
                cameraId = 0;
                camera = Camera.open(cameraId);
                mCameraOpened = false;
            }

            // The first supported format that is NV21 or YV12 is used and the method returns
            // inside the loop. If neither is listed, the throw after the loop makes it return
            // false.
            for (Object format : camera.getParameters().getSupportedPreviewFormats()) {
                if ((Integer) format == ImageFormat.NV21 || (Integer) format == ImageFormat.YV12) {
                    pv_format = (Integer) format;
                    int srcFormat;
                    if (pv_format == ImageFormat.NV21) {
                        srcFormat = LibYUV.FOURCC_NV21;
                    } else if (pv_format == ImageFormat.YV12) {
                        srcFormat = LibYUV.FOURCC_YV12;
                    } else {
                        throw new RuntimeException("Not match any format");
                    }
                    int dstFormat;
                    // A planar encoder gets I420 and a semi-planar one gets NV12; any other color
                    // format throws and setup fails.
                    if (transferFormat == MediaCodecInfo.
                            CodecCapabilities.COLOR_FormatYUV420Planar) {
                        dstFormat = LibYUV.FOURCC_I420;
                    } else if (transferFormat == MediaCodecInfo.
                            CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        dstFormat = LibYUV.FOURCC_NV12;
                    } else {
                        throw new RuntimeException("Not match any format");
                    }
                    yuvConverter.setSource(srcFormat, pictureWidth, pictureHeight);
                    yuvConverter.setDestination(dstFormat, transferWidth, transferHeight);
                    yuvRotation = isFrontCamera(cameraId) ? 270 : 90;
                    Log.info(tag, "YUVHelper: %s(%dx%d) -> %s(%dx%d) yuvRotation: %d",
                            LibYUV.fourccToString(srcFormat), pictureWidth, pictureHeight,
                            LibYUV.fourccToString(dstFormat), transferWidth, transferHeight,
                            yuvRotation);
                    Log.info(tag, "mCameraId = %d, pv_format = %d, pv_width = %d," +
                                    " pv_height = %d, info.fps = %d",
                            cameraId, pv_format, pictureWidth, pictureHeight, mi.fps);
                    Camera.Parameters cparam = camera.getParameters();
                    cparam.setPreviewFormat(pv_format);
                    cparam.setPreviewSize(pictureWidth, pictureHeight);
                    // Fixes both ends of the fps range at the same value, matching the fixed
                    // ranges adjustMediaInfo chooses from.
                    cparam.setPreviewFpsRange(mi.fps * 1000, mi.fps * 1000);
                    // A single callback buffer sized for one preview frame is queued;
                    // onPreviewFrame hands it back after each frame. Frame callbacks are
                    // registered for the texture path, or for a view only when one is attached.
                    if (surfaceTexture != null) {
                        camera.addCallbackBuffer(new byte[LibYUV.calcFrameSize(
                                pictureWidth, pictureHeight)]);
                        camera.setPreviewCallbackWithBuffer(this);
                        camera.setPreviewTexture(surfaceTexture);
                    } else {
                        if (previewView != null) {
                            camera.addCallbackBuffer(new byte[LibYUV.calcFrameSize(
                                    pictureWidth, pictureHeight)]);
                            camera.setPreviewCallbackWithBuffer(this);
                        }
                        if (obj instanceof SurfaceHolder) {
                            camera.setPreviewDisplay((SurfaceHolder) obj);
                        } else if (obj instanceof SurfaceTexture) {
                            camera.setPreviewTexture((SurfaceTexture) obj);
                        }
                    }
                    String focusMode;
                    // Focus mode is set only for a non-front camera and only when chooseFocusMode
                    // returns a non-empty mode.
                    if (!isFrontCamera(cameraId) && !(focusMode =
                            MediaCodecHelper.chooseFocusMode(camera,
                                    continuousFocus)).isEmpty()) {
                        cparam.setFocusMode(focusMode);
                    }
                    // Format, size, fps and focus are applied together in this one setParameters
                    // call.
                    camera.setParameters(cparam);
                    camera.setErrorCallback(this);
                    int rotation = MediaCodecHelper.getCameraDisplayOrientation(
                            AppContextHolder.getContext(), cameraId);

                    camera.setDisplayOrientation(rotation);
                    IPlayer.player().cameraOpen(cameraId, mi);
                    // The base reset runs only after the camera is fully configured and the player
                    // has been told it is open.
                    super.resetState();
                    return true;
                }
            }
            throw new RuntimeException("Preview format not found");
        } catch (Exception ee) {
            // i is only assigned here, so the final comparison returns false after any exception.
            i = 0;
            Log.info(tag, ee.toString());
            ee.printStackTrace();
        }
        return i == 1;
    }

    @Override
    protected void closeCodec() {
        // Base cleanup runs first, then preview stops and the camera is released. The listener's
        // onCameraError is called whenever a camera was released, on a normal close as well.
        super.closeCodec();

        if (camera != null) {
            CodecFilter.stopCameraPreview(tag, camera);
            try {
                long start = SystemClock.elapsedRealtime();
                Log.info(tag, "camera.release()");
                camera.release();
                Log.info(tag, "camera.release(), t=" + (SystemClock.elapsedRealtime() - start));
            } catch (Exception ee) {
                Log.error(tag, ee.toString());
                ee.printStackTrace();
            }
            camera = null;

            if (mCameraListener != null) {
                mCameraListener.onCameraError(cameraId);
            }
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        // Dropped here; the next resetState reallocates it through selectCamera.
        yuvBuffer = null;
    }

    @Override
    protected void onStart() {
        // Already running means preview has been started, so a repeated start does nothing.
        if (running) {
            return;
        }
        super.onStart();

        logNextPreviewFrame = true;

        try {
            long start = SystemClock.elapsedRealtime();
            Log.info(tag, "camera.startPreview()");
            // A startPreview failure is only logged; the listener below is still notified.
            camera.startPreview();
            Log.info(tag, "camera.startPreview(), t=" + (SystemClock.elapsedRealtime() - start));
        } catch (Exception ee) {
            Log.error(tag, ee.toString());
            ee.printStackTrace();
        }

        if (mCameraListener != null) {
            // The listener gets a weak reference, so it does not keep the camera object reachable
            // after closeCodec clears the field.
            mCameraListener.onCameraOpened(cameraId, new WeakReference<>(camera));
        }
    }

    @Override
    protected void onReset() {
        // Closes the camera, releases the codec and creates a fresh encoder for the same mime. It
        // then posts CAMERA_SETUP followed by CAMERA_START.
        closeCodec();
        Log.info(tag, "re-create MediaCodec");
        CodecFilter.releaseCodec(tag, codec);
        codec = CodecFilter.createEncoder(getMime());
        sendWhat(Msg.CAMERA_SETUP);
        sendWhat(Msg.CAMERA_START);
    }

    /**
     * Every message is also passed to super.handleMessage, so codes with no case here, such as
     * CAMERA_SETUP, CAMERA_START and CAMERA_LIFECYCLE_RESUMED, reach the base handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int n;
        switch (msg.what) {
            case Msg.CAMERA_LIFECYCLE_PAUSED:
                boolean paused = msg.arg1 != 0;
                // Pausing stops preview and the codec at once, while resuming is posted 100 ms
                // later as CAMERA_LIFECYCLE_RESUMED; nothing happens without a camera.
                if (camera != null) {
                    if (paused) {
                        CodecFilter.stopCameraPreview(tag, camera);
                        CodecFilter.stopCodec(tag, codec);
                    } else {
                        sendWhatDelayed(Msg.CAMERA_LIFECYCLE_RESUMED, 100);
                    }
                }
                break;
            case Msg.CAMERA_ATTACH_SURFACE:
                setPreviewView((View) msg.obj);
                break;
            case Msg.CAMERA_REQUEST_IFRAME:
                Bundle params = new Bundle();
                // Asks the running encoder for a sync frame; a failure is only logged.
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                try {
                    Log.info(tag, "codec.setParameters() " + params);
                    codec.setParameters(params);
                } catch (Exception ee) {
                    Log.error(tag, ee.toString());
                    ee.printStackTrace();
                }
                break;
            case Msg.CAMERA_ONKEY:
                KeyEvent keyEvent = (KeyEvent) msg.obj;
                // Key code 1000 calls adjustZoom with true and 1001 with false; other keys are
                // ignored.
                if ((n = keyEvent.getKeyCode()) == 1000) {
                    MediaCodecHelper.adjustZoom(camera, true);
                } else if (n == 1001) {
                    MediaCodecHelper.adjustZoom(camera, false);
                }
                break;
            case Msg.CAMERA_ONTOUCH:
                ViewTouchEvent vto = (ViewTouchEvent) msg.obj;
                // Touch is ignored for the front camera, and only on other cameras is the event
                // recycled in finally. One pointer cancels autofocus, sets focus and metering from
                // the touch and refocuses with this as callback.
                if (!isFrontCamera(cameraId)) {
                    try {
                        if (vto.event.getPointerCount() == 1) {
                            camera.cancelAutoFocus();
                            Camera.Parameters cp = camera.getParameters();
                            cp = MediaCodecHelper.setFocusAndMetering(vto.view, vto.event, cp);
                            camera.setParameters(cp);
                            camera.autoFocus(this);
                        } else {
                            switch (vto.event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_POINTER_DOWN:
                                    mDis = MediaCodecHelper.getPointerDistance(vto.event);
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    float dis = MediaCodecHelper.getPointerDistance(vto.event);
                                    // If mDis is 200 and a move measures 230, adjustZoom(true)
                                    // runs and mDis becomes 230; a next move at 210 calls
                                    // adjustZoom(false).
                                    if (dis > mDis) {
                                        MediaCodecHelper.adjustZoom(camera, true);
                                    } else if (dis < mDis) {
                                        MediaCodecHelper.adjustZoom(camera, false);
                                    }
                                    mDis = dis;
                                    break;
                            }
                        }
                    } catch (Exception ee) {
                        Log.error(this.tag, ee.toString());
                        ee.printStackTrace();
                    } finally {
                        vto.event.recycle();
                    }
                }
                break;
            case Msg.CAMERA_HANDLE_FLASH_LIGHT:
                MediaConstants constants = (MediaConstants) msg.obj;
                android.util.Log.e(CameraRecorder.class.getSimpleName(), "handleFlashlight");
                String requestCamera = null;
                boolean frontCamera = !TextUtils.isEmpty(requestCamera)
                        && Integer.parseInt(requestCamera) != cameraId;
                if (frontCamera) {
                    cameraId = Integer.parseInt(requestCamera);
                    resetState();
                }

                String flashlight = null;
                if (!TextUtils.isEmpty(flashlight)) {
                    try {
                        android.util.Log.e(CameraRecorder.class.getSimpleName(), "enabledFlashlight: " + flashlight);
                        if (camera == null) {
                            resetState();
                        }
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFlashMode(flashlight);
                        camera.setParameters(parameters);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    public void onError(int n, Camera camera) {
        // Camera errors are only logged; nothing is closed or reset here.
        Log.error(tag, "[Camera.onError] error=" + n);
    }

    /**
     * Runs for every preview frame delivered into the callback buffer. When mirroring applies, it
     * flips the frame horizontally in place before queueInput. The array is handed back to the
     * camera even while stopped, so preview keeps running.
     */
    public void onPreviewFrame(byte[] array, Camera camera) {
        if (logNextPreviewFrame) {
            logNextPreviewFrame = false;
            Log.info(tag, "onPreviewFrame, mSyncMode = " + forceSyncMode + ", mQuit " + stopped);
        }

        try {
            if (!stopped) {
                if (mirrorEnabled && mCameraOpened) {
                    int width = pictureWidth;
                    int height = pictureHeight;

                    // mirror each luma row
                    for (int n = 0; n < height; ++n) {
                        // Swaps bytes from both row ends inward: with width 4, row 1 swaps index 4
                        // with 7, then 5 with 6.
                        int i = n * width;
                        int j = (n + 1) * width - 1;
                        while (i < j) {
                            byte t = array[i];
                            array[i++] = array[j];
                            array[j--] = t;
                        }
                    }
                    // mirror each interleaved chroma row, two bytes at a time
                    int look = width * height;
                    for (int n = 0; n < height / 2; ++n) {
                        int i = n * width;
                        // Moves two-byte pairs as units: with width 4, the pair at offsets 0 and 1
                        // is swapped with the pair at 2 and 3.
                        int j = (n + 1) * width - 2;
                        while (i < j) {
                            byte t = array[look + i];
                            array[look + i] = array[look + j];
                            array[look + j] = t;
                            t = array[look + i + 1];
                            array[look + i + 1] = array[look + j + 1];
                            array[look + j + 1] = t;
                            i += 2;
                            j -= 2;
                        }
                    }
                }
                queueInput(array, array.length);
            }
            // Returning the buffer is what lets the camera deliver the next frame, since only one
            // buffer was queued.
            camera.addCallbackBuffer(array);
        } catch (Exception ee) {
            Log.error(tag, ee.toString());
            ee.printStackTrace();
        }
    }

    @Override
    protected void onInputBuffer(MediaCodec codec, int inputIndex) {
        // Records the free encoder index for later filling instead of filling it here.
        inputIndexes.add(inputIndex);
    }

    @Override
    protected void fillInputBuffer(int inputIndex, ByteBuffer inputBuffer,
                                   byte[] userData, int dataSize) {
        // The raw frame is copied into the staging buffer and flipped, then converted with
        // rotation into the codec input buffer.
        ByteBuffer internalBuffer = yuvBuffer != null ? yuvBuffer : inputBuffer;
        internalBuffer.clear();
        internalBuffer.put(userData, 0, dataSize).flip();
        yuvConverter.convert(internalBuffer, inputBuffer, yuvRotation);
        frameStats.onFrameSent();
        // The presentation time is the uptime in microseconds, so 1000 ms becomes 1,000,000 µs;
        // the size is the converter's output limit.
        codec.queueInputBuffer(inputIndex,
                0,
                inputBuffer.limit(),
                SystemClock.uptimeMillis() * 1000L,
                0);
    }

    /**
     * After a touch autofocus, whatever the result, this restores continuous-video focus when
     * continuousFocus is set and macro focus otherwise.
     */
    public void onAutoFocus(boolean res, Camera camera) {
        String focusMode;
        Camera.Parameters cparam = camera.getParameters();
        if (continuousFocus) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else {
            focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
        }
        cparam.setFocusMode(focusMode);
        camera.setParameters(cparam);
        Log.info(tag, "onAutoFocus=" + res + ", currentFocusMode=" + cparam.getFocusMode());
    }

    /**
     * Both surface creation and destruction post CAMERA_LIFECYCLE_RESUMED for the base handler;
     * size changes are ignored.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            sendWhat(Msg.CAMERA_LIFECYCLE_RESUMED);
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            sendWhat(Msg.CAMERA_LIFECYCLE_RESUMED);
        }
    };

    /**
     * Codes posted by this recorder; SETUP, START and LIFECYCLE_RESUMED have no case in
     * handleMessage and are left to the base handler.
     */
    private static class Msg {
        private static final int CAMERA_LIFECYCLE_PAUSED = 106;
        private static final int CAMERA_ATTACH_SURFACE = 104;
        private static final int CAMERA_SETUP = 100;
        private static final int CAMERA_START = 102;
        private static final int CAMERA_REQUEST_IFRAME = 105;
        private static final int CAMERA_LIFECYCLE_RESUMED = 103;
        private static final int CAMERA_ONTOUCH = 108;
        private static final int CAMERA_ONKEY = 107;
        private static final int CAMERA_HANDLE_FLASH_LIGHT = 111;
    }
}
