/*
 * Converts a YUV frame from the format and size set by setSource to the format and size set by
 * setDestination, working through I420. YV12, NV12 or NV21 input is first turned into I420. The
 * frame is then rotated if it changes between landscape and portrait, and scaled if its size still
 * differs. Last, it is written into the caller's buffer in the destination format. The three
 * working buffers are kept and reused across calls, so a converter should not serve concurrent
 * calls.
 */
package com.cylara.acsdk.libyuv;

import java.nio.ByteBuffer;

/**
 * YUV格式转换器, 使用libyuv库
 * 可以同时进行格式转换、缩放、旋转
 */
public final class YuvConverter {

    private int srcFormat;
    private int dstFormat;
    private int srcWidth;
    private int srcHeight;
    private int dstWidth;
    private int dstHeight;

    private ByteBuffer tmpBuffer;
    private ByteBuffer scaledBuffer;
    private ByteBuffer rotatedBuffer;

    /**
     * Allocates a direct buffer on first use, sized for the larger of the source and destination
     * frames: 640x480 and 1280x720 give max(460800, 1382400) = 1382400 bytes. clear() sets
     * position 0 and limit to capacity, so the following puts start at the front.
     */
    private ByteBuffer ensureBuffer(ByteBuffer input) {
        if (input == null) {
            int size = Math.max(LibYUV.calcFrameSize(srcWidth, srcHeight),
                    LibYUV.calcFrameSize(dstWidth, dstHeight));
            input = ByteBuffer.allocateDirect(size);
        }
        return (ByteBuffer) input.clear();
    }

    public YuvConverter() {

    }

    public void setSource(int fourcc, int w, int h) {
        srcFormat = fourcc;
      srcWidth = w;
     srcHeight  = h;
    }

    /**
     * Sets destination format & size.
     *
     * @param fourcc destination fourcc
     * @param w destination width
     * @param h destination height
     */
    public void setDestination(int fourcc, int w, int h) {
        dstFormat = fourcc;
    dstWidth  = w;
    dstHeight  = h;

    }

    /**
     * Converts source buffer to destination buffer.
     *
     * @param yuvSrc  source buffer
     * @param yuvDst  destination buffer
     * @param rotation rotation angle
     * @return the yuvDst, with remaining() equal to destination frame size (w * h * 3 / 2)
     */
    public ByteBuffer convert(ByteBuffer yuvSrc, ByteBuffer yuvDst, int rotation) {
        ByteBuffer cache = yuvSrc;
        // I420 frame size: 1280x720 gives 921600 luma bytes plus 460800 chroma bytes, 1382400 in
        // all.
        int srcSize = (srcWidth * srcHeight * 3) >> 1;

        // tmp => I420
        if (srcFormat == LibYUV.FOURCC_YV12) {
            tmpBuffer = ensureBuffer(tmpBuffer);
            int ySize = srcWidth * srcHeight;
            int uvSize = ySize >> 2;
            int y = 0;
            // YV12 stores the V plane before the U plane
            int v = ySize;
            int u = v + uvSize;
            cache.limit(v);
            cache.position(y);
            // Copies Y, then U (read from after V), then V, so tmpBuffer holds the planes in I420
            // order; for a 4x4 frame V starts at 16 and U at 20.
            tmpBuffer.put(cache);
            cache.limit(u + uvSize);
            cache.position(u);
            tmpBuffer.put(cache);
            cache.limit(u);
            cache.position(v);
            tmpBuffer.put(cache);
            cache = tmpBuffer;
        } else if (srcFormat == LibYUV.FOURCC_NV12) {
            tmpBuffer = ensureBuffer(tmpBuffer);
            LibYUV.NV12ToI420(cache, 0, tmpBuffer, 0, srcWidth, srcHeight);
            cache = tmpBuffer;
        } else if (srcFormat == LibYUV.FOURCC_NV21) {
            tmpBuffer = ensureBuffer(tmpBuffer);
            LibYUV.NV21ToI420(cache, 0, tmpBuffer, 0, srcWidth, srcHeight);
            cache = tmpBuffer;
        }

        // rotation => I420
        yuvSrc.limit(srcSize);
        yuvSrc.position(0);
        cache.limit(srcSize);
        cache.position(0);

        int w = srcWidth;
        int h = srcHeight;
        // Rotates only when one frame is landscape and the other portrait, and the swap of width
        // and height is fixed; the rotation argument only gives the angle.
        boolean rotate = srcWidth > srcHeight && dstWidth < dstHeight
                || srcWidth < srcHeight && dstWidth > dstHeight;
        if (rotate) {
            rotatedBuffer = ensureBuffer(rotatedBuffer);
            LibYUV.I420Rotate(cache, srcWidth, srcHeight, 0, rotatedBuffer, srcHeight, srcWidth, 0, rotation);
            cache = rotatedBuffer;
            w = srcHeight;
            h = srcWidth;
        }

        // scale => I420
        if (w != dstWidth || h != dstHeight) {
            scaledBuffer = ensureBuffer(scaledBuffer);
            LibYUV.I420Scale(cache, w, h, 0, scaledBuffer, dstWidth, dstHeight, 0);
            cache = scaledBuffer;
            w = dstWidth;
            h = dstHeight;
        }

        // cache => dst
        int ySize = w * h;
        int dstSize = (ySize * 3) >> 1;
        // The NV12 and NV21 native calls write from offset 0 rather than from the buffer position.
        yuvDst.clear();
        if (dstFormat == LibYUV.FOURCC_I420) {
            cache.limit(dstSize);
            cache.position(0);
            yuvDst.put(cache);
        } else if (dstFormat == LibYUV.FOURCC_YV12) {
            int uvSize = ySize >> 2;
            int y = 0;
            int u = ySize;
            int v = u + uvSize;
            cache.limit(u);
            cache.position(y);
            yuvDst.put(cache);
            cache.limit(v + uvSize);
            cache.position(v);
            yuvDst.put(cache);
            cache.limit(v);
            cache.position(u);
            yuvDst.put(cache);
        } else if (dstFormat == LibYUV.FOURCC_NV12) {
            LibYUV.I420ToNV12(cache, 0, yuvDst, 0, w, h);
        } else if (dstFormat == LibYUV.FOURCC_NV21) {
            LibYUV.I420ToNV21(cache, 0, yuvDst, 0, w, h);
        }
        // Leaves both buffers covering exactly one destination frame, from 0 to dstSize, so the
        // caller reads the result without flipping.
        cache.limit(dstSize);
        cache.position(0);
        yuvDst.limit(dstSize);
        yuvDst.position(0);
        return yuvDst;
    }
}
