/*
 * Stand-in for the SDK's native "yuv1" library (the JNI side of
 * com.cylara.acsdk.libyuv.LibYUV). Each native hands the direct buffers on to
 * Debian's libyuv, so the conversions, scaling and rotation are real.
 * Frames are tightly packed 4:2:0 (Y plane w*h, chroma planes (w+1)/2 wide).
 * Every call returns libyuv's result (0 on success) or -1 for a null or too
 * small buffer.
 */
#include <jni.h>
#include <stdint.h>
#include <libyuv.h>

static uint8_t *plane(JNIEnv *env, jobject buf, jint off, jint w, jint h) {
  uint8_t *p;
  if (buf == NULL || off < 0 || w <= 0 || h <= 0) return NULL;
  p = (*env)->GetDirectBufferAddress(env, buf);
  if (p == NULL) return NULL;
  /* room for one whole 4:2:0 frame after the offset */
  if ((*env)->GetDirectBufferCapacity(env, buf) <
      (jlong)off + (jlong)w * h + 2LL * ((w + 1) / 2) * ((h + 1) / 2)) return NULL;
  return p + off;
}

#define HW(w) (((w) + 1) / 2)
#define CH(w, h) (HW(w) * HW(h))

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_libyuv_LibYUV_NV12ToI420(
    JNIEnv *env, jclass c, jobject src, jint so, jobject dst, jint doff, jint w, jint h) {
  uint8_t *s = plane(env, src, so, w, h), *d = plane(env, dst, doff, w, h);
  if (!s || !d) return -1;
  return NV12ToI420(s, w, s + w * h, HW(w) * 2, d, w, d + w * h, HW(w),
                    d + w * h + CH(w, h), HW(w), w, h);
}

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_libyuv_LibYUV_NV21ToI420(
    JNIEnv *env, jclass c, jobject src, jint so, jobject dst, jint doff, jint w, jint h) {
  uint8_t *s = plane(env, src, so, w, h), *d = plane(env, dst, doff, w, h);
  if (!s || !d) return -1;
  return NV21ToI420(s, w, s + w * h, HW(w) * 2, d, w, d + w * h, HW(w),
                    d + w * h + CH(w, h), HW(w), w, h);
}

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_libyuv_LibYUV_I420ToNV12(
    JNIEnv *env, jclass c, jobject src, jint so, jobject dst, jint doff, jint w, jint h) {
  uint8_t *s = plane(env, src, so, w, h), *d = plane(env, dst, doff, w, h);
  if (!s || !d) return -1;
  return I420ToNV12(s, w, s + w * h, HW(w), s + w * h + CH(w, h), HW(w),
                    d, w, d + w * h, HW(w) * 2, w, h);
}

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_libyuv_LibYUV_I420ToNV21(
    JNIEnv *env, jclass c, jobject src, jint so, jobject dst, jint doff, jint w, jint h) {
  uint8_t *s = plane(env, src, so, w, h), *d = plane(env, dst, doff, w, h);
  if (!s || !d) return -1;
  return I420ToNV21(s, w, s + w * h, HW(w), s + w * h + CH(w, h), HW(w),
                    d, w, d + w * h, HW(w) * 2, w, h);
}

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_libyuv_LibYUV_I420Scale(
    JNIEnv *env, jclass c, jobject src, jint w1, jint h1, jint so,
    jobject dst, jint w2, jint h2, jint doff) {
  uint8_t *s = plane(env, src, so, w1, h1), *d = plane(env, dst, doff, w2, h2);
  if (!s || !d) return -1;
  return I420Scale(s, w1, s + w1 * h1, HW(w1), s + w1 * h1 + CH(w1, h1), HW(w1), w1, h1,
                   d, w2, d + w2 * h2, HW(w2), d + w2 * h2 + CH(w2, h2), HW(w2), w2, h2,
                   kFilterBox);
}

/* w1 x h1 is the source; w2 x h2 the destination (swapped for 90 and 270). */
JNIEXPORT jint JNICALL Java_com_cylara_acsdk_libyuv_LibYUV_I420Rotate(
    JNIEnv *env, jclass c, jobject src, jint w1, jint h1, jint so,
    jobject dst, jint w2, jint h2, jint doff, jint rotation) {
  uint8_t *s = plane(env, src, so, w1, h1), *d = plane(env, dst, doff, w2, h2);
  if (!s || !d || (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270))
    return -1;
  return I420Rotate(s, w1, s + w1 * h1, HW(w1), s + w1 * h1 + CH(w1, h1), HW(w1),
                    d, w2, d + w2 * h2, HW(w2), d + w2 * h2 + CH(w2, h2), HW(w2),
                    w1, h1, (enum RotationMode)rotation);
}
