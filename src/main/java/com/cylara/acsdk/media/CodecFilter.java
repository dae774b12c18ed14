package com.cylara.acsdk.media;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Build;
import android.os.SystemClock;

import com.cylara.utils.Log;

import java.nio.ByteBuffer;

/**
 * Bộ lọc MediaCodec.
 */
@TargetApi(21)
public abstract class CodecFilter extends HandlerThreadWorker {
    /**
     * Direct buffer of 4096 bytes.
     */
    public final ByteBuffer configFrame = ByteBuffer.allocateDirect(4096);
    public final PerfStats frameStats;
    public int frameFlags;
    public MediaCodec codec;
    protected boolean running;

    /**
     * Bộ lọc MediaCodec.
     *
     * @param tag tên tag
     * @param mediaType loại luồng, 1 là audio
     * @param next bộ lọc tiếp theo
     */
    public CodecFilter(String tag, int mediaType, MediaComponent next) {
        super(tag, mediaType, next);
        // The stats tag is the module tag prefixed with "a" for audio or "v" for video, e.g. "a" +
        // "enc" gives "aenc".
        frameStats = new PerfStats(((mediaType == 1) ? "a" : "v") + tag,
                mediaType);
    }

    /**
     * Khởi động codec.
     *
     * @param tag tag ghi log
     * @param codec codec cần khởi động
     *
     * @return true=khởi động thành công
     */
    public static boolean startCodec(String tag, MediaCodec codec) {
        // Each helper below logs the elapsed milliseconds and turns any exception into a false
        // return instead of throwing.
        try {
            long t = SystemClock.elapsedRealtime();
            Log.info(tag, "codec.start()");
            codec.start();
            Log.info(tag, "codec.start(), t=" + (SystemClock.elapsedRealtime() - t));
            return true;
        } catch (Exception e) {
            Log.error(tag, e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Dừng codec.
     *
     * @param tag tag ghi log
     * @param codec codec cần dừng
     *
     * @return true=dừng thành công
     */
    public static boolean stopCodec(String tag, MediaCodec codec) {
        try {
            long t = SystemClock.elapsedRealtime();
            Log.info(tag, "codec.stop()");
            codec.stop();
            Log.info(tag, "codec.stop(), t=" + (SystemClock.elapsedRealtime() - t));
            return true;
        } catch (Exception e) {
            Log.error(tag, e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Giải phóng codec.
     *
     * @param tag tag ghi log
     * @param codec codec cần giải phóng
     *
     * @return true=giải phóng thành công
     */
    public static boolean releaseCodec(String tag, MediaCodec codec) {
        try {
            long t = SystemClock.elapsedRealtime();
            Log.info(tag, "codec.release()");
            codec.release();
            Log.info(tag, "codec.release(), t=" + (SystemClock.elapsedRealtime() - t));
            return true;
        } catch (Exception e) {
            Log.error(tag, e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gán đối tượng nghe vào codec.
     *
     * @param tag tag ghi log
     * @param codec đối tượng codec
     * @param listener thông báo condec
     *
     * @return true=gán thành công
     */
    public static boolean setCodecCallback(String tag, MediaCodec codec,
                                           MediaCodec.Callback listener) {
        try {
            Log.info(tag, "codec.setCallback()");
            codec.setCallback(listener);
            return true;
        } catch (Exception e) {
            Log.error(tag, e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Dừng hiển thị camera.
     *
     * @param tag tag ghi log
     * @param camera đối tượng camera
     *
     * @return true=dừng thành công
     */
    public static boolean stopCameraPreview(String tag, Camera camera) {
        try {
            long t = SystemClock.elapsedRealtime();
            Log.info(tag, "camera.stopPreview()");
            camera.stopPreview();
            Log.info(tag, "camera.stopPreview(), t=" + (SystemClock.elapsedRealtime() - t));
            return true;
        } catch (Exception e) {
            Log.error(tag, e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Khởi động thu thập audio.
     *
     * @param tag tag ghi log
     * @param audioRecord đối tượng thu thập audio
     *
     * @return true=khởi động thành công
     */
    public static boolean startAudioRecord(String tag, AudioRecord audioRecord) {
        try {
            long t = SystemClock.elapsedRealtime();
            Log.info(tag, "audioRecord.startRecording()");
            audioRecord.startRecording();
            Log.info(tag, "audioRecord.startRecording(), t=" + (SystemClock.elapsedRealtime() - t));
            return true;
        } catch (Exception e) {
            Log.error(tag, e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Dừng thu thập audio.
     *
     * @param tag tag ghi log
     * @param audioRecord đối tượng thu thập audio
     *
     * @return true=dừng thành công
     */
    public static boolean stopAudioRecord(String tag, AudioRecord audioRecord) {
        try {
            long t = SystemClock.elapsedRealtime();
            Log.info(tag, "audioRecord.stop()");
            audioRecord.stop();
            Log.info(tag, "audioRecord.stop(), t=" + (SystemClock.elapsedRealtime() - t));
            return true;
        } catch (Exception e) {
            Log.error(tag, e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Giải phóng thu thập audio.
     *
     * @param tag tag ghi log
     * @param audioRecord đối tượng thu thập audio
     *
     * @return true=giải phóng thành công
     */
    public static boolean releaseAudioRecord(String tag, AudioRecord audioRecord) {
        try {
            long t = SystemClock.elapsedRealtime();
            Log.info(tag, "audioRecord.release()");
            audioRecord.release();
            Log.info(tag, "audioRecord.release(), t=" + (SystemClock.elapsedRealtime() - t));
            return true;
        } catch (Exception e) {
            Log.error(tag, e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lấy mime type của dạng mã hoá.
     *
     * @param codecType loại codec
     *
     * @return mime type, null nếu kiểu codec không đúng
     */
    public static String getMimeType(int codecType) {
        // Codec type codes map to MIME types; any other code returns null.
        switch (codecType) {
            case 31:
                return "video/avc";
            case 32:
                return "video/hevc";
            case 61:
                return "audio/mp4a-latm";
            case 62:
                return "audio/opus";
        }
        return null;
    }

    /**
     * Tạo codec mã hoá.
     *
     * @param mime kiểu mime
     *
     * @return codec, null nếu có lỗi
     */
    public static MediaCodec createEncoder(String mime) {
        try {
            MediaCodec codec = MediaCodec.createEncoderByType(mime);
            // getName needs API level 18, so earlier levels log an empty name.
            Log.info("MCFilter",
                    "createEncoderByType(" + ((Build.VERSION.SDK_INT < 18) ? "" : codec.getName())
                            + ", " + mime + ") = " + codec);
            return codec;
        } catch (Exception e) {
            Log.error("MCFilter", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tạo codec giải mã.
     *
     * @param mime kiểu mime
     *
     * @return codec, null nếu có lỗi
     */
    public static MediaCodec createDecoder(String mime) {
        try {
            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            Log.info("MCFilter",
                    "createDecoderByType(" + ((Build.VERSION.SDK_INT < 18) ? "" : codec.getName())
                            + ", " + mime + ") = " + codec);
            return codec;
        } catch (Exception e) {
            Log.error("MCFilter", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the "mime" key from the saved bundle of this module.
     */
    protected String getMime() {
        return savedBundle.getString("mime");
    }
}
