package com.cylara.acsdk.libyuv;

import java.nio.ByteBuffer;

public final class  LibYUV {

    /**
     * Codes are built by fourcc() so they match the byte order of a FOURCC read from memory; do
     * not reorder the letters.
     */
    public static final int FOURCC_I420 = fourcc('I', '4', '2', '0');
    public static final int FOURCC_NV21 = fourcc('N', 'V', '2', '1');
    public static final int FOURCC_NV12 = fourcc('N', 'V', '1', '2');
    public static final int FOURCC_YV12 = fourcc('Y', 'V', '1', '2');

    private static native void nativeClassInit();

    /**
     * Converts NV12 to I420 buffer.
     *
     * @param yuvBufAddr base address of input buffer
     * @param nv12Offset offset of input buffer
     * @param i420BufAddr base address of output buffer
     * @param i420Offset offset of output buffer
     * @param w width of the frame
     * @param h height of the frame
     * @return result code of the native conversion
     */
    public static native int NV12ToI420(ByteBuffer yuvBufAddr, int nv12Offset, ByteBuffer i420BufAddr, int i420Offset, int w, int h);

    /**
     * Converts NV21 to I420 buffer.
     *
     * @param yuvBufAddr base address of input buffer
     * @param nv21Offset  offset of input buffer
     * @param i420BufAddr base address of output buffer
     * @param i420Offset offset of output buffer
     * @param w width of the frame
     * @param h height of the frame
     * @return result code of the native conversion
     */
    public static native int NV21ToI420(ByteBuffer yuvBufAddr, int nv21Offset, ByteBuffer i420BufAddr, int i420Offset, int w, int h);

    /**
     * Converts I420 to NV12 buffer.
     *
     * @param i420BufAddr  base address of input buffer
     * @param i420Offset  offset of input buffer
     * @param nv12BufAddr base address of output buffer
     * @param nv12Offset  offset of output buffer
     * @param w width of the input(I420) buffer
     * @param h height of the input(I420) buffer
     * @return result code of the native conversion
     */
    public static native int I420ToNV12(ByteBuffer i420BufAddr, int i420Offset, ByteBuffer nv12BufAddr, int nv12Offset, int w, int h);

    /**
     * Converts I420 to NV21 buffer.
     *
     * @param i420BufAddr  base address of input buffer
     * @param i420Offset  offset of input buffer
     * @param nv21BufAddr base address of output buffer
     * @param nv21Offset  offset of output buffer
     * @param w width of the input(I420) buffer
     * @param h height of the input(I420) buffer
     * @return result code of the native conversion
     */
    public static native int I420ToNV21(ByteBuffer i420BufAddr, int i420Offset, ByteBuffer nv21BufAddr, int nv21Offset, int w, int h);

    /**
     * Scale a I420 buffer to specific width & height buffer.
     *
     * @param srcBufAddr   base address of source buffer
     * @param w1 width of the source buffer
     * @param h1 height of the source buffer
     * @param srcOffset  first plane offset of the source buffer
     * @param dstBufAddr   base address of destination buffer
     * @param w2 width of the destination buffer
     * @param h2 height of the destination buffer
     * @param dstOffset  first plane offset of the destination buffer
     * @return result code of the native scaling
     */
    public static native int I420Scale(ByteBuffer srcBufAddr, int w1, int h1,int srcOffset, ByteBuffer dstBufAddr, int w2, int h2,int dstOffset);

    /**
     * Rotate a I420 buffer to destination buffer.
     *
     * @param srcBufAddr         base address of source buffer
     * @param w1 width of the source buffer
     * @param h1 height of the source buffer
     * @param srcOffset        first plane offset of the source buffer
     * @param dstBufAddr         base address of destination buffer
     * @param w2 width of the destination buffer
     * @param h2 height of the destination buffer
     * @param dstOffset        first plane offset of the destination buffer
     * @param rotation          rotation angle
     * @return result code of the native rotation
     */
    public static native int I420Rotate(ByteBuffer srcBufAddr, int w1, int h1,int srcOffset, ByteBuffer dstBufAddr, int w2, int h2,int dstOffset, int rotation);

    /**
     * Packs four ASCII chars little-endian, first char in the low byte; 'I','4','2','0' gives
     * 0x30323449.
     */
    private static int fourcc(char a, char b, char c, char d) {
        return (a) | (b << 8) | (c << 16) | (d << 24);
    }

    /**
     * Translate fourcc to readable string.
     *
     * @param fourcc which is a 32-bit unsigned value that is used to uniquely identifies a specific Four Character Code.
     * @return standard FOURCC_XXX types or "UNKNOWN"
     */
    public static String fourccToString(int fourcc) {
        // Compared by value, so the order of checks does not matter.
        if (fourcc == FOURCC_I420) {
            return "I420";
        } else if (fourcc == FOURCC_NV21) {
            return "NV21";
        } else if (fourcc == FOURCC_NV12) {
            return "NV12";
        } else if (fourcc == FOURCC_YV12) {
            return "YV12";
        }
        // Any code not among the four constants maps here, including zero.
        return "UNKNOWN";
    }

    /**
     * Size of a 4:2:0 frame.
     *
     * @param width width of frame
     * @param height height of frame
     * @return 3/2 * width * height
     */
    public static int calcFrameSize(int width, int height) {
        // Y plane is w*h, each chroma plane a quarter of that; 640x480 gives 460800. Odd sizes
        // round chroma down, and large sizes can overflow int.
        return (width * height * 3) >> 1;
    }
}
