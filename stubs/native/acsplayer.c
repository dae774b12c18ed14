/*
 * Stand-in for the SDK's native "acsplayer" library: the streaming engine
 * (ACS player com.cylara.acsdk.adapter.AcsPlayer, HMTP transfer driver
 * com.huawei.kp.KPCloudTransferDriver) and the cloud phone behind it.
 * Not rebuilt: no network protocol, no media, no video decoding. It keeps the
 * config key/value store and the clock for real, reports a launched session
 * through the Java callbacks the way an engine does, and answers what is sent
 * to the cloud the plain way a cloud would (handshake replies, a reply for each
 * cloud-app request, an echo for any other app message, file transfers done).
 * What reaches it (messages, commands, input) is logged through BSLog.
 * Only the natives that some Java path calls are here.
 *
 * Threading: callbacks into Java run on one native worker thread (a FIFO queue
 * with a small fixed delay standing in for the network), never inside the Java
 * call that caused them. Classes and method IDs are looked up on Java threads
 * (the project's classes are not visible to FindClass on a native thread).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>

#define TAG "acsplayer"
#define CLOUD_USER "cloudphone"
#define CLOUD_VERSION "1.0-standin"
#define SDK_VERSION "1.0.0-standin"
#define NET_DELAY_MS 50
#define SCOPE_CACHE (-1)

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  g_vm = vm;
  return JNI_VERSION_1_6;
}

static long long now_ms(int clk) {
  struct timespec ts;
  clock_gettime(clk, &ts);
  return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static char *jdup(JNIEnv *env, jstring s) {
  const char *c;
  char *r;
  if (s == NULL) return NULL;
  c = (*env)->GetStringUTFChars(env, s, NULL);
  if (c == NULL) return NULL;
  r = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

static jstring jstr(JNIEnv *env, const char *s) {
  return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void clear_exc(JNIEnv *env) {
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
  }
}

static int get_int(JNIEnv *env, jobject o, const char *name) {
  jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I");
  if (f == NULL) { clear_exc(env); return -1; }
  return (*env)->GetIntField(env, o, f);
}

static void set_int(JNIEnv *env, jobject o, const char *name, int v) {
  jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I");
  if (f == NULL) { clear_exc(env); return; }
  (*env)->SetIntField(env, o, f, v);
}

static void set_str(JNIEnv *env, jobject o, const char *name, const char *v) {
  jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
  if (f == NULL) { clear_exc(env); return; }
  (*env)->SetObjectField(env, o, f, jstr(env, v));
}

/* ---- native log lines, delivered through BSLog.jnilog ---- */

static jclass g_bslog;
static jmethodID g_jnilog;
static int g_loglevel = 4;
static pthread_mutex_t g_loglock;
static pthread_once_t g_logonce = PTHREAD_ONCE_INIT;

static void loglock_init(void) {
  pthread_mutexattr_t a;
  pthread_mutexattr_init(&a);
  pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
  pthread_mutex_init(&g_loglock, &a);
}

static void bslog_bind(JNIEnv *env, jclass c) {
  if (g_bslog != NULL) return;
  if (c == NULL) c = (*env)->FindClass(env, "com/cylara/utils/BSLog");
  if (c == NULL) { clear_exc(env); return; }
  g_jnilog = (*env)->GetStaticMethodID(env, c, "jnilog", "(ILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)V");
  if (g_jnilog == NULL) { clear_exc(env); return; }
  g_bslog = (*env)->NewGlobalRef(env, c);
}

/* prio uses android.util.Log levels: 3 debug, 4 info, 5 warn, 6 error */
static void nlog(JNIEnv *env, int prio, const char *fmt, ...) {
  char msg[1024];
  va_list ap;
  jobject t, m;
  if (g_bslog == NULL || prio < g_loglevel) return;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  pthread_once(&g_logonce, loglock_init);
  pthread_mutex_lock(&g_loglock); /* BSLog's shared decoder is not thread-safe */
  t = (*env)->NewDirectByteBuffer(env, (void *)TAG, strlen(TAG));
  m = (*env)->NewDirectByteBuffer(env, msg, strlen(msg));
  if (t && m) (*env)->CallStaticVoidMethod(env, g_bslog, g_jnilog, (jint)prio, t, m);
  clear_exc(env);
  pthread_mutex_unlock(&g_loglock);
  (*env)->DeleteLocalRef(env, t);
  (*env)->DeleteLocalRef(env, m);
}

JNIEXPORT void JNICALL Java_com_cylara_utils_BSLog_nativeSetLevel(JNIEnv *env, jclass c, jint level) {
  bslog_bind(env, c);
  g_loglevel = level;
}

/* ---- config store: (scope, key) -> int or string; scope -1 is the cache map ---- */

typedef struct kv {
  int scope;
  char *key;
  int isstr;
  int ival;
  char *sval;
  struct kv *next;
} kv;

static kv *g_kv;
static pthread_mutex_t g_kvlock = PTHREAD_MUTEX_INITIALIZER;
static pthread_once_t g_kvonce = PTHREAD_ONCE_INIT;

static kv *kv_find(int scope, const char *key, int create) {
  kv *e;
  for (e = g_kv; e; e = e->next)
    if (e->scope == scope && strcmp(e->key, key) == 0) return e;
  if (!create) return NULL;
  e = calloc(1, sizeof *e);
  e->scope = scope;
  e->key = strdup(key);
  e->next = g_kv;
  g_kv = e;
  return e;
}

static void kv_set(int scope, const char *key, int isstr, int ival, const char *sval) {
  kv *e = kv_find(scope, key, 1);
  free(e->sval);
  e->isstr = isstr;
  e->ival = ival;
  e->sval = sval ? strdup(sval) : NULL;
}

/* frame-drop thresholds read by FrameDropper (frames, ms), kept in scope 5 */
static const char *kPerf[] = {"maxCacheFrameCount", "maxCacheCtrlCount", "aDirectDropThreshold",
                              "aPeriodicDropInterval", "aPeriodicDropThreshold", "vDirectDropThreshold"};

static void kv_defaults(void) {
  static const int perfv[] = {30, 16, 12, 500, 6, 10};
  int i;
  kv_set(0, "sdkVersion", 1, 0, SDK_VERSION);
  for (i = 0; i < 6; i++) kv_set(5, kPerf[i], 0, perfv[i], NULL);
}

static void kv_put_int(int scope, const char *key, int v) {
  if (key == NULL) return;
  pthread_once(&g_kvonce, kv_defaults);
  pthread_mutex_lock(&g_kvlock);
  kv_set(scope, key, 0, v, NULL);
  pthread_mutex_unlock(&g_kvlock);
}

static void kv_put_str(int scope, const char *key, const char *v) {
  kv **pp, *e;
  if (key == NULL) return;
  pthread_once(&g_kvonce, kv_defaults);
  pthread_mutex_lock(&g_kvlock);
  if (v) {
    kv_set(scope, key, 1, 0, v);
  } else {
    for (pp = &g_kv; (e = *pp) != NULL; pp = &e->next)
      if (e->scope == scope && strcmp(e->key, key) == 0) {
        *pp = e->next;
        free(e->key);
        free(e->sval);
        free(e);
        break;
      }
  }
  pthread_mutex_unlock(&g_kvlock);
}

static int kv_int(int scope, const char *key) {
  kv *e;
  int v = -1;
  pthread_once(&g_kvonce, kv_defaults);
  pthread_mutex_lock(&g_kvlock);
  if ((e = kv_find(scope, key, 0)) != NULL && !e->isstr) v = e->ival;
  pthread_mutex_unlock(&g_kvlock);
  return v;
}

static char *kv_str(int scope, const char *key) {
  kv *e;
  char *v = NULL;
  pthread_once(&g_kvonce, kv_defaults);
  pthread_mutex_lock(&g_kvlock);
  if ((e = kv_find(scope, key, 0)) != NULL && e->isstr && e->sval) v = strdup(e->sval);
  pthread_mutex_unlock(&g_kvlock);
  return v;
}

static jstring kv_jstr(JNIEnv *env, int scope, const char *key) {
  char *s = kv_str(scope, key);
  jstring r = jstr(env, s);
  free(s);
  return r;
}

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_core_AcsConfig_nativeReadInt(JNIEnv *env, jclass c, jint scope, jstring key) {
  char *k = jdup(env, key);
  int v = k ? kv_int(scope, k) : -1;
  free(k);
  return v;
}

JNIEXPORT jstring JNICALL Java_com_cylara_acsdk_core_AcsConfig_nativeReadString(JNIEnv *env, jclass c, jint scope, jstring key) {
  char *k = jdup(env, key);
  jstring r = k ? kv_jstr(env, scope, k) : NULL;
  free(k);
  return r;
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_core_AcsConfig_nativeWriteInt(JNIEnv *env, jclass c, jint scope, jstring key, jint v) {
  char *k = jdup(env, key);
  kv_put_int(scope, k, v);
  free(k);
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_core_AcsConfig_nativeWriteString(JNIEnv *env, jclass c, jint scope, jstring key, jstring v) {
  char *k = jdup(env, key), *s = jdup(env, v);
  kv_put_str(scope, k, s);
  free(k);
  free(s);
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_core_AcsConfig_nativeCacheSet(JNIEnv *env, jclass c, jstring key, jstring v) {
  Java_com_cylara_acsdk_core_AcsConfig_nativeWriteString(env, c, SCOPE_CACHE, key, v);
}

JNIEXPORT jstring JNICALL Java_com_cylara_acsdk_core_AcsConfig_nativeCacheGet(JNIEnv *env, jclass c, jstring key) {
  return Java_com_cylara_acsdk_core_AcsConfig_nativeReadString(env, c, SCOPE_CACHE, key);
}

/* network config: scope 3, same keys as the AcsCfgNetwork fields */
static const char *kNetInts[] = {"audioSockType", "audioPort", "audioExternalPort",
                                 "videoSockType", "videoPort", "videoExternalPort", "mtu"};

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeReadNetwork(JNIEnv *env, jclass c, jobject net) {
  char *addr;
  int i;
  if (net == NULL) return;
  for (i = 0; i < 7; i++) set_int(env, net, kNetInts[i], kv_int(3, kNetInts[i]));
  if ((addr = kv_str(3, "address")) != NULL) set_str(env, net, "address", addr);
  free(addr);
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeWriteNetwork(JNIEnv *env, jclass c, jobject net) {
  jfieldID f;
  char *addr;
  int i;
  if (net == NULL) return;
  for (i = 0; i < 7; i++) kv_put_int(3, kNetInts[i], get_int(env, net, kNetInts[i]));
  f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, net), "address", "Ljava/lang/String;");
  if (f == NULL) { clear_exc(env); return; }
  addr = jdup(env, (*env)->GetObjectField(env, net, f));
  kv_put_str(3, "address", addr);
  free(addr);
  nlog(env, 4, "network: address=%s audio=%d/%d video=%d/%d", addr ? "set" : "none",
       kv_int(3, "audioSockType"), kv_int(3, "audioPort"), kv_int(3, "videoSockType"), kv_int(3, "videoPort"));
}

JNIEXPORT jstring JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeIsockType(JNIEnv *env, jclass c, jint type) {
  char s[24];
  if (type < 0) return (*env)->NewStringUTF(env, "unset");
  snprintf(s, sizeof s, "sock%d", type);
  return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeReadPerformance(JNIEnv *env, jclass c, jobject perf) {
  int i;
  if (perf == NULL) return;
  for (i = 0; i < 6; i++) set_int(env, perf, kPerf[i], kv_int(5, kPerf[i]));
}

/* profile levels: 3 groups of 3, lowest first */
static const int kProfiles[][4] = {
    {480, 270, 15, 300},   {640, 360, 20, 500},   {640, 360, 30, 800},
    {960, 540, 20, 1000},  {960, 540, 30, 1500},  {1280, 720, 20, 2000},
    {1280, 720, 30, 3000}, {1920, 1080, 30, 4000}, {1920, 1080, 60, 6000}};
#define PROFILE_LEVELS 9

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeGetProfileLevels(JNIEnv *env, jclass c) {
  return PROFILE_LEVELS;
}

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeGetProfileInfo(JNIEnv *env, jclass c, jint level, jobject info) {
  if (info == NULL || level < 0 || level >= PROFILE_LEVELS) return -1;
  set_int(env, info, "width", kProfiles[level][0]);
  set_int(env, info, "height", kProfiles[level][1]);
  set_int(env, info, "fps", kProfiles[level][2]);
  set_int(env, info, "bitrate", kProfiles[level][3]);
  return 0;
}

JNIEXPORT jboolean JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeSetProfileGroup(JNIEnv *env, jclass c, jint group) {
  if (group < 0 || group > 3) return JNI_FALSE;
  kv_put_int(5, "profileGroup", group);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeReloadProfileJson(JNIEnv *env, jclass c, jstring json) {
  char *s = jdup(env, json);
  kv_put_str(5, "profileJson", s);
  free(s);
}

static void set_type_label(JNIEnv *env, const char *kind, jint group, jstring id) {
  char k[48], *s = jdup(env, id);
  snprintf(k, sizeof k, "%s.%d", kind, group);
  kv_put_str(9, k, s);
  free(s);
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeSetRecordType(JNIEnv *env, jclass c, jint g, jstring id) {
  set_type_label(env, "recordType", g, id);
}
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeSetEncodeType(JNIEnv *env, jclass c, jint g, jstring id) {
  set_type_label(env, "encodeType", g, id);
}
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeSetDecodeType(JNIEnv *env, jclass c, jint g, jstring id) {
  set_type_label(env, "decodeType", g, id);
}
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeSetRenderType(JNIEnv *env, jclass c, jint g, jstring id) {
  set_type_label(env, "renderType", g, id);
}

/* the stream's current format: audio for type 1, video (current profile level) otherwise */
JNIEXPORT jobject JNICALL Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeReadProfile(JNIEnv *env, jclass c, jint type) {
  jclass mc = (*env)->FindClass(env, "com/cylara/acsdk/core/MediaInfo");
  jmethodID ctor;
  jobject mi;
  int group, level, orient, rot, codec;
  if (mc == NULL || (ctor = (*env)->GetMethodID(env, mc, "<init>", "()V")) == NULL) return NULL;
  if ((mi = (*env)->NewObject(env, mc, ctor)) == NULL) return NULL;
  if (type == 1) {
    set_int(env, mi, "codec", 61);
    set_int(env, mi, "sampleRate", 48000);
    set_int(env, mi, "channels", 2);
    set_int(env, mi, "bitsPerSample", 16);
    set_int(env, mi, "bitrate", 128);
    return mi;
  }
  group = kv_int(5, "profileGroup");
  if (group < 1 || group > 3) group = kv_int(5, "defaultProfileGroup");
  level = (group >= 1 && group <= 3) ? group * 3 - 1 : PROFILE_LEVELS - 1;
  codec = kv_int(1, "vcodec");
  rot = kv_int(7, "displayRotation");
  orient = kProfiles[level][0] > kProfiles[level][1] ? 2 : 1;
  set_int(env, mi, "codec", codec > 0 ? codec : 31);
  set_int(env, mi, "profile", 1);
  set_int(env, mi, "iframeInterval", 86400);
  Java_com_cylara_acsdk_adapter_AcsConfigEx_nativeGetProfileInfo(env, c, level, mi);
  set_int(env, mi, "orientation", orient);
  set_int(env, mi, "frameOrientation", orient);
  set_int(env, mi, "qmax", ((rot < 0 ? 0 : rot) << 8 & 0xFF00) | orient);
  return mi;
}

/* "rootpath" is the config dir (made if missing), else the cache dir */
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_JniNative_nativeInit(JNIEnv *env, jclass c, jstring cfgDir, jstring cacheDir) {
  char *dirs[2], *p;
  struct stat st;
  int i, done = 0;
  bslog_bind(env, NULL);
  dirs[0] = jdup(env, cfgDir);
  dirs[1] = jdup(env, cacheDir);
  for (i = 0; i < 2 && !done; i++) {
    if (dirs[i] == NULL || dirs[i][0] == 0) continue;
    for (p = dirs[i] + 1; *p; p++)
      if (*p == '/') { *p = 0; mkdir(dirs[i], 0755); *p = '/'; }
    mkdir(dirs[i], 0755);
    if (stat(dirs[i], &st) == 0 && S_ISDIR(st.st_mode)) {
      kv_put_str(0, "rootpath", dirs[i]);
      done = 1;
    }
  }
  nlog(env, 4, "init: rootpath %s", done ? "ready" : "missing");
  free(dirs[0]);
  free(dirs[1]);
}

JNIEXPORT jobject JNICALL Java_com_cylara_acsdk_adapter_JniNative_wssKeyStore(JNIEnv *env, jclass c, jstring folder) {
  return NULL; /* no TLS key store: the device channel falls back to ws */
}

/* ---- clock, status texts, media helpers ---- */

static long long g_ntp_base, g_mono_base;
static pthread_once_t g_clockonce = PTHREAD_ONCE_INIT;
static void clock_init(void) {
  g_ntp_base = now_ms(CLOCK_REALTIME);
  g_mono_base = now_ms(CLOCK_MONOTONIC);
}

JNIEXPORT jlong JNICALL Java_com_cylara_acsdk_core_Clock_nativeNtpTime(JNIEnv *env, jclass c) {
  pthread_once(&g_clockonce, clock_init);
  return g_ntp_base + (now_ms(CLOCK_MONOTONIC) - g_mono_base);
}

static const struct { int code; const char *text; } kStatus[] = {
    {2, "connection broken"}, {5, "stream started"}, {6, "session closed by the cloud"},
    {9, "video format changed"}, {10, "display format changed"}, {11, "message from the cloud"},
    {13, "player ready"}, {14, "session terminated"}, {15, "first frame"}, {17, "closed by the user"},
    {18, "key frame requested"}, {1001, "unsupported version"}, {1003, "cloud app failed to start"},
    {1004, "cloud app failed to start"}, {1006, "invalid token"}, {1007, "service error"},
    {1008, "service error"}, {1009, "the room admin left"}, {1011, "user already connected"},
    {1013, "kicked out"}, {1014, "service busy"}, {1015, "invalid video port"},
    {1016, "invalid license"}, {-993, "connection failed"}, {-994, "connection broken"},
    {-995, "connection broken"}, {-996, "platform busy"}, {-999, "network error"},
    {-1000, "invalid parameters"}};

static const char *status_text(int code, char *buf, size_t n) {
  size_t i;
  for (i = 0; i < sizeof kStatus / sizeof kStatus[0]; i++)
    if (kStatus[i].code == code) return kStatus[i].text;
  snprintf(buf, n, "status %d", code);
  return buf;
}

JNIEXPORT jstring JNICALL Java_com_cylara_acsdk_core_AcsCore_nativeStatusDesc(JNIEnv *env, jclass c, jint code) {
  char b[32];
  return (*env)->NewStringUTF(env, status_text(code, b, sizeof b));
}

/* frame aspect codes: 1 16:9, 2 2:1, 3 20:9, 4 4:3 */
static const int kAspect[4][2] = {{16, 9}, {2, 1}, {20, 9}, {4, 3}};

static int aspect_code(int w, int h) {
  double r, best = 1e9;
  int i, code = 1;
  if (w <= 0 || h <= 0) return -1;
  r = w > h ? (double)w / h : (double)h / w;
  for (i = 0; i < 4; i++) {
    double d = r - (double)kAspect[i][0] / kAspect[i][1];
    if (d < 0) d = -d;
    if (d < best) { best = d; code = i + 1; }
  }
  return code;
}

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_core_MediaInfo_nativeTranslateFrameAspect(JNIEnv *env, jclass c, jint w, jint h) {
  int code = aspect_code(w, h);
  return code > 0 ? code : 1;
}

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_core_MediaInfo_nativeTranslateFrameAspect1(JNIEnv *env, jclass c, jstring value) {
  char *s = jdup(env, value);
  int w = 0, h = 0;
  if (s == NULL || sscanf(s, "%d:%d", &w, &h) != 2) w = h = 0;
  free(s);
  return aspect_code(w, h);
}

JNIEXPORT jstring JNICALL Java_com_cylara_acsdk_core_MediaInfo_nativeTranslateFrameAspect2(JNIEnv *env, jclass c, jint code) {
  char s[24];
  if (code >= 1 && code <= 4) snprintf(s, sizeof s, "%d:%d", kAspect[code - 1][0], kAspect[code - 1][1]);
  else snprintf(s, sizeof s, "%d", code);
  return (*env)->NewStringUTF(env, s);
}

static void put_le(unsigned char *p, unsigned long long v, int n) {
  int i;
  for (i = 0; i < n; i++) p[i] = (unsigned char)(v >> (8 * i));
}

#define OPUS_PRESKIP 312 /* samples at 48 kHz */

/* csd-0: the Opus identification header (RFC 7845, 19 bytes) */
JNIEXPORT jint JNICALL Java_com_cylara_acsdk_core_MediaInfo_nativeOpusCsd0(JNIEnv *env, jclass c, jobject buf, jint rate, jint channels) {
  unsigned char *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
  if (p == NULL || (*env)->GetDirectBufferCapacity(env, buf) < 19) return -1;
  memcpy(p, "OpusHead", 8);
  p[8] = 1;
  p[9] = (unsigned char)(channels > 0 ? channels : 1);
  put_le(p + 10, OPUS_PRESKIP, 2);
  put_le(p + 12, (unsigned)(rate > 0 ? rate : 48000), 4);
  put_le(p + 16, 0, 2); /* output gain */
  p[18] = 0;            /* channel mapping family */
  return 19;
}

/* csd-1: the codec delay in nanoseconds, 64-bit little endian */
JNIEXPORT jint JNICALL Java_com_cylara_acsdk_core_MediaInfo_nativeOpusCsd1(JNIEnv *env, jclass c, jobject buf) {
  unsigned char *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
  if (p == NULL || (*env)->GetDirectBufferCapacity(env, buf) < 8) return -1;
  put_le(p, OPUS_PRESKIP * 1000000000ULL / 48000, 8);
  return 8;
}

/* rotation that undoes the peer display rotation (qmax >> 8): codes 0, 1 (90), 2 (180), 4 (270) */
JNIEXPORT jint JNICALL Java_com_cylara_acsdk_media_MediaHelper_nativeGetCodecRotation(JNIEnv *env, jclass c, jobject mi, jboolean hw) {
  static const int codes[4] = {0, 4, 2, 1};
  int qmax = mi ? get_int(env, mi, "qmax") : -1;
  return qmax < 0 ? 0 : codes[(qmax >> 8) & 3];
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_core_AcsStatistic_nativeReport(JNIEnv *env, jclass c, jint type, jobject perf) {
  if (perf) nlog(env, 3, "perf report %d index %d", type, get_int(env, perf, "index"));
}

/* ---- input samples (ACS) ---- */

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsInputEx_nativeReset(JNIEnv *env, jclass c, jint x, jint y) {
  nlog(env, 3, "input reset %d,%d", x, y);
}
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsInputEx_nativeHandleKeyEvent(JNIEnv *env, jclass c, jobject s) {
  if (s) nlog(env, 4, "key action %d code %d", get_int(env, s, "action"), get_int(env, s, "keyCode"));
}
/* logged with the first finger's position, as the cloud gets it (0..1 of the view) */
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsInputEx_nativeHandleTouchEvent(JNIEnv *env, jclass c, jobject s) {
  jfieldID ff;
  jobject f0 = NULL;
  float x = 0, y = 0;
  if (s == NULL) return;
  ff = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, s), "fingers", "[Lcom/cylara/acsdk/core/AcsInput$TouchFinger;");
  if (ff) f0 = (*env)->GetObjectArrayElement(env, (*env)->GetObjectField(env, s, ff), 0);
  clear_exc(env);
  if (f0) {
    x = (*env)->GetFloatField(env, f0, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, f0), "x", "F"));
    y = (*env)->GetFloatField(env, f0, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, f0), "y", "F"));
    clear_exc(env);
  }
  nlog(env, 4, "touch action %d fingers %d at %.3f,%.3f", get_int(env, s, "action"), get_int(env, s, "fingerCount"), x, y);
}
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsInputEx_nativeHandleSensorEvent(JNIEnv *env, jclass c, jobject s) {
  if (s) nlog(env, 4, "sensor type %d values %d", get_int(env, s, "sensorType"), get_int(env, s, "valueCount"));
}

/* ---- a little JSON: find a key, read a string, write escaped text ---- */

typedef struct { char *p; size_t n, cap; } sbuf;

static void sb_add(sbuf *b, const char *s, size_t len) {
  if (b->n + len + 1 > b->cap) {
    b->cap = (b->n + len + 1) * 2;
    b->p = realloc(b->p, b->cap);
  }
  memcpy(b->p + b->n, s, len);
  b->n += len;
  b->p[b->n] = 0;
}

static void sb_s(sbuf *b, const char *s) { sb_add(b, s, strlen(s)); }

static void sb_q(sbuf *b, const char *s) { /* s as a quoted JSON string */
  char u[8];
  sb_s(b, "\"");
  for (; *s; s++) {
    if (*s == '"' || *s == '\\') { sb_s(b, "\\"); sb_add(b, s, 1); }
    else if ((unsigned char)*s < 0x20) { snprintf(u, sizeof u, "\\u%04x", *s); sb_s(b, u); }
    else sb_add(b, s, 1);
  }
  sb_s(b, "\"");
}

static const char *j_ws(const char *p) {
  while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
  return p;
}

static const char *j_skip(const char *p) { /* past one value, or NULL */
  int depth = 0;
  p = j_ws(p);
  do {
    if (*p == '"') {
      for (p++; *p && *p != '"'; p++)
        if (*p == '\\' && p[1]) p++;
      if (!*p) return NULL;
    } else if (*p == '{' || *p == '[') {
      depth++;
    } else if (*p == '}' || *p == ']') {
      depth--;
    } else if (depth == 0) {
      while (*p && *p != ',' && *p != '}' && *p != ']' && *p != ' ' && *p != '\n' && *p != '\r' && *p != '\t') p++;
      return p;
    }
    if (!*p) return NULL;
    p++;
  } while (depth > 0);
  return p;
}

static const char *j_find(const char *obj, const char *key) { /* value of a top-level key */
  const char *p = obj ? j_ws(obj) : NULL, *k, *e;
  size_t klen = strlen(key);
  if (p == NULL || *p != '{') return NULL;
  for (p = j_ws(p + 1); *p == '"'; p = j_ws(p + 1)) {
    k = p + 1;
    if ((e = j_skip(p)) == NULL) return NULL;
    p = j_ws(e);
    if (*p != ':') return NULL;
    p = j_ws(p + 1);
    if ((size_t)(e - 1 - k) == klen && strncmp(k, key, klen) == 0) return p;
    if ((p = j_skip(p)) == NULL) return NULL;
    p = j_ws(p);
    if (*p != ',') return NULL;
  }
  return NULL;
}

static char *j_raw(const char *v) { /* copy of the value's text */
  const char *e = v ? j_skip(v) : NULL;
  return e ? strndup(v, e - v) : NULL;
}

static void put_utf8(sbuf *b, unsigned u) { /* as Java's modified UTF-8 */
  char c[3];
  if (u != 0 && u < 0x80) { c[0] = (char)u; sb_add(b, c, 1); }
  else if (u < 0x800) { c[0] = (char)(0xC0 | u >> 6); c[1] = (char)(0x80 | (u & 0x3F)); sb_add(b, c, 2); }
  else { c[0] = (char)(0xE0 | u >> 12); c[1] = (char)(0x80 | (u >> 6 & 0x3F)); c[2] = (char)(0x80 | (u & 0x3F)); sb_add(b, c, 3); }
}

static char *j_str(const char *v) { /* unescaped string value, or NULL */
  sbuf b = {0};
  unsigned u;
  if (v == NULL || *v != '"') return NULL;
  sb_s(&b, "");
  for (v++; *v && *v != '"'; v++) {
    if (*v != '\\') { sb_add(&b, v, 1); continue; }
    switch (*++v) {
      case 'n': sb_s(&b, "\n"); break;
      case 't': sb_s(&b, "\t"); break;
      case 'r': sb_s(&b, "\r"); break;
      case 'b': sb_s(&b, "\b"); break;
      case 'f': sb_s(&b, "\f"); break;
      case 'u':
        if (sscanf(v + 1, "%4x", &u) == 1 && strlen(v + 1) >= 4) { put_utf8(&b, u); v += 4; }
        break;
      case 0: v--; break;
      default: sb_add(&b, v, 1);
    }
  }
  return b.p;
}

/* the app message inside {"action":"_sdk2cloudapp","message":...}: a string or an object */
static char *app_message(const char *ext) {
  const char *m = j_find(ext, "message");
  if (m == NULL) return NULL;
  return *m == '"' ? j_str(m) : *m == '{' ? j_raw(m) : NULL;
}

/*
 * The cloud app's answer to an app message: a cloud-app request ("funcName":"CA_...")
 * gets its reply with the same funcName, error_code 0 and an empty result (the
 * package the request named, if any); any other message is echoed.
 */
static char *cloud_app_answer(const char *msg) {
  char *fn = j_str(j_find(msg, "funcName")), *pkg;
  sbuf r = {0}, o = {0};
  if (fn == NULL || strncmp(fn, "CA_", 3) != 0) { free(fn); return strdup(msg); }
  pkg = j_str(j_find(j_find(msg, "params"), "packageName"));
  sb_s(&r, "{\"error_code\":0,\"error_msg\":\"\",\"result_data\":{");
  if (pkg) { sb_s(&r, "\"packageName\":"); sb_q(&r, pkg); }
  sb_s(&r, "}}");
  sb_s(&o, "{\"funcName\":");
  sb_q(&o, fn);
  sb_s(&o, ",\"params\":");
  sb_q(&o, r.p);
  sb_s(&o, "}");
  free(fn);
  free(pkg);
  free(r.p);
  return o.p;
}

/* {"action":"cloudapp2sdk","message":"<answer>"} for an outgoing _sdk2cloudapp message */
static char *cloud_app_reply(const char *ext) {
  char *msg = app_message(ext), *ans;
  sbuf o = {0};
  if (msg == NULL) return NULL;
  ans = cloud_app_answer(msg);
  sb_s(&o, "{\"action\":\"cloudapp2sdk\",\"message\":");
  sb_q(&o, ans);
  sb_s(&o, "}");
  free(msg);
  free(ans);
  return o.p;
}

/* ---- callback queue and worker thread ---- */

enum { EV_STATUS, EV_JOINED, EV_ONLINE, EV_CMD, EV_EXT, EV_FIRST_FRAME, EV_FILE, EV_FILE_ASYNC, EV_VIDEO };

typedef struct ev {
  int kind, a, b;
  jobject obj; /* global ref, kept for the object's life */
  char *s1, *s2, *s3;
  long long due;
  struct ev *next;
} ev;

static ev *g_head, *g_tail;
static pthread_mutex_t g_qlock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_qcond = PTHREAD_COND_INITIALIZER;
static int g_worker_started;

/* ACS: the player object and the launched session */
static struct {
  jobject player;
  jclass args_cls;
  jmethodID status, args_ctor;
  jfieldID code, value, msg;
  int active;
  char *user, *method, *token;
} acs;

/* HMTP: callback IDs of KPCloudTransferDriver; one state per driver object */
static struct {
  jfieldID handle;
  jmethodID joined, online, cmd, ext, first, file, file_async, video, sample_ctor;
  jclass sample_cls;
  jfieldID track, subtype, data;
} kpid;

/* the payload of the one I-frame the stand-in cloud streams (no real video) */
static unsigned char g_iframe[] = {0, 0, 0, 1, 0x65, 0x88, 0x84, 0x00};

typedef struct {
  jobject obj;
  int joined, streaming, first_frame, muted;
} kp;

static void dispatch(JNIEnv *env, ev *e);

/* the worker runs Java code with the project's class loader as its context loader,
   like a thread the project starts itself */
static void set_context_loader(JNIEnv *env, jobject obj) {
  jclass cc = (*env)->FindClass(env, "java/lang/Class"), tc = (*env)->FindClass(env, "java/lang/Thread");
  jmethodID gl, ct, sl;
  jobject loader, thread;
  if (cc == NULL || tc == NULL) { clear_exc(env); return; }
  gl = (*env)->GetMethodID(env, cc, "getClassLoader", "()Ljava/lang/ClassLoader;");
  ct = (*env)->GetStaticMethodID(env, tc, "currentThread", "()Ljava/lang/Thread;");
  sl = (*env)->GetMethodID(env, tc, "setContextClassLoader", "(Ljava/lang/ClassLoader;)V");
  if (!gl || !ct || !sl) { clear_exc(env); return; }
  loader = (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, obj), gl);
  clear_exc(env);
  thread = (*env)->CallStaticObjectMethod(env, tc, ct);
  clear_exc(env);
  if (loader && thread) (*env)->CallVoidMethod(env, thread, sl, loader);
  clear_exc(env);
}

static void *worker(void *arg) {
  JavaVMAttachArgs aa = {JNI_VERSION_1_6, "acsplayer-callbacks", NULL};
  JNIEnv *env;
  ev *e;
  long long wait;
  int loader_set = 0;
  if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &aa) != JNI_OK) return NULL;
  for (;;) {
    pthread_mutex_lock(&g_qlock);
    while (g_head == NULL) pthread_cond_wait(&g_qcond, &g_qlock);
    e = g_head;
    g_head = e->next;
    if (g_head == NULL) g_tail = NULL;
    pthread_mutex_unlock(&g_qlock);
    wait = e->due - now_ms(CLOCK_MONOTONIC);
    if (wait > 0) {
      struct timespec ts = {wait / 1000, (wait % 1000) * 1000000};
      while (nanosleep(&ts, &ts) != 0 && errno == EINTR) {}
    }
    if ((*env)->PushLocalFrame(env, 16) == 0) {
      if (!loader_set) { set_context_loader(env, e->obj); loader_set = 1; }
      dispatch(env, e);
      clear_exc(env);
      (*env)->PopLocalFrame(env, NULL);
    }
    free(e->s1);
    free(e->s2);
    free(e->s3);
    free(e);
  }
  return NULL;
}

/* queues a callback; takes the strings */
static void post(int kind, jobject obj, int a, int b, char *s1, char *s2, char *s3) {
  pthread_t t;
  ev *e = calloc(1, sizeof *e);
  e->kind = kind; e->obj = obj; e->a = a; e->b = b;
  e->s1 = s1; e->s2 = s2; e->s3 = s3;
  e->due = now_ms(CLOCK_MONOTONIC) + NET_DELAY_MS;
  pthread_mutex_lock(&g_qlock);
  if (!g_worker_started && pthread_create(&t, NULL, worker, NULL) == 0) {
    pthread_detach(t);
    g_worker_started = 1;
  }
  if (g_tail) g_tail->next = e; else g_head = e;
  g_tail = e;
  pthread_cond_signal(&g_qcond);
  pthread_mutex_unlock(&g_qlock);
}

static void dispatch(JNIEnv *env, ev *e) {
  jobject args;
  jbyteArray bytes;
  switch (e->kind) {
    case EV_STATUS:
      args = (*env)->NewObject(env, acs.args_cls, acs.args_ctor);
      if (args == NULL) return;
      (*env)->SetIntField(env, args, acs.code, e->a);
      (*env)->SetIntField(env, args, acs.value, e->b);
      (*env)->SetObjectField(env, args, acs.msg, jstr(env, e->s1));
      (*env)->CallVoidMethod(env, e->obj, acs.status, 0, 0, args);
      break;
    case EV_JOINED:
      (*env)->CallVoidMethod(env, e->obj, kpid.joined, jstr(env, e->s1), jstr(env, e->s2), 0);
      break;
    case EV_ONLINE:
      (*env)->CallVoidMethod(env, e->obj, kpid.online, jstr(env, CLOUD_USER));
      break;
    case EV_CMD:
      (*env)->CallVoidMethod(env, e->obj, kpid.cmd, jstr(env, CLOUD_USER), jstr(env, e->s1), (jint)strlen(e->s1));
      break;
    case EV_EXT:
      bytes = (*env)->NewByteArray(env, (jsize)strlen(e->s1));
      if (bytes == NULL) return;
      (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)strlen(e->s1), (const jbyte *)e->s1);
      (*env)->CallVoidMethod(env, e->obj, kpid.ext, jstr(env, CLOUD_USER), bytes, (jint)strlen(e->s1));
      break;
    case EV_FIRST_FRAME:
      (*env)->CallVoidMethod(env, e->obj, kpid.first);
      break;
    case EV_VIDEO: /* one video I-frame: track 2, subtype 1 */
      args = (*env)->NewObject(env, kpid.sample_cls, kpid.sample_ctor);
      if (args == NULL) return;
      (*env)->SetIntField(env, args, kpid.track, 2);
      (*env)->SetIntField(env, args, kpid.subtype, 1);
      (*env)->SetObjectField(env, args, kpid.data, (*env)->NewDirectByteBuffer(env, g_iframe, sizeof g_iframe));
      (*env)->CallVoidMethod(env, e->obj, kpid.video, jstr(env, CLOUD_USER), 0, args);
      break;
    case EV_FILE: /* (dstRemoteFile, jobId, customField, state) as HmtpConsumer reads them */
      (*env)->CallVoidMethod(env, e->obj, kpid.file, jstr(env, e->s1), jstr(env, e->s2), jstr(env, e->s3), e->a);
      break;
    case EV_FILE_ASYNC: /* (jobId, customField, state) */
      (*env)->CallVoidMethod(env, e->obj, kpid.file_async, jstr(env, e->s2), jstr(env, e->s3), e->a);
      break;
  }
}

/* ---- ACS player ---- */

static int acs_bind(JNIEnv *env) { /* on a Java thread */
  jclass pc, ac;
  if (acs.args_cls != NULL) return 1;
  pc = (*env)->FindClass(env, "com/cylara/acsdk/adapter/AcsPlayer");
  ac = (*env)->FindClass(env, "com/cylara/acsdk/adapter/AcsPlayer$AcsArgs");
  if (pc == NULL || ac == NULL) { clear_exc(env); return 0; }
  acs.status = (*env)->GetMethodID(env, pc, "statusCallback", "(IILcom/cylara/acsdk/adapter/AcsPlayer$AcsArgs;)V");
  acs.args_ctor = (*env)->GetMethodID(env, ac, "<init>", "()V");
  acs.code = (*env)->GetFieldID(env, ac, "code", "I");
  acs.value = (*env)->GetFieldID(env, ac, "value", "I");
  acs.msg = (*env)->GetFieldID(env, ac, "msg", "Ljava/lang/String;");
  if (!acs.status || !acs.args_ctor || !acs.code || !acs.value || !acs.msg) { clear_exc(env); return 0; }
  acs.args_cls = (*env)->NewGlobalRef(env, ac);
  return 1;
}

static void acs_status(int code, int value) {
  char b[32];
  post(EV_STATUS, acs.player, code, value, strdup(status_text(code, b, sizeof b)), NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeClassInit(JNIEnv *env, jclass c) {
  acs_bind(env);
}
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_00024AcsArgs_nativeClassInit(JNIEnv *env, jclass c) {
  acs_bind(env);
}

JNIEXPORT jlong JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeAlloc(JNIEnv *env, jobject thiz) {
  acs_bind(env);
  pthread_mutex_lock(&g_qlock);
  acs.player = (*env)->NewGlobalRef(env, thiz); /* older refs stay valid for queued callbacks */
  pthread_mutex_unlock(&g_qlock);
  return (jlong)(intptr_t)&acs;
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeInit(JNIEnv *env, jobject thiz) {
  if (acs.player == NULL || !(*env)->IsSameObject(env, acs.player, thiz))
    Java_com_cylara_acsdk_adapter_AcsPlayer_nativeAlloc(env, thiz);
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeDeinit(JNIEnv *env, jobject thiz) {
  nlog(env, 4, "player deinit");
}

static char *bundle_str(JNIEnv *env, jobject b, const char *key) {
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, b), "getString", "(Ljava/lang/String;)Ljava/lang/String;");
  jobject s;
  if (m == NULL) { clear_exc(env); return NULL; }
  s = (*env)->CallObjectMethod(env, b, m, (*env)->NewStringUTF(env, key));
  clear_exc(env);
  return jdup(env, s);
}

JNIEXPORT jboolean JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeLaunch(JNIEnv *env, jclass c, jobject bundle) {
  char *addr, *user, *method, *token, *box;
  if (bundle == NULL || acs.player == NULL || !acs_bind(env)) return JNI_FALSE;
  box = bundle_str(env, bundle, "instanceId");
  kv_put_str(0, "boxid", box); /* the id of the cloud phone the session reaches */
  free(box);
  addr = bundle_str(env, bundle, "address");
  user = bundle_str(env, bundle, "userId");
  method = bundle_str(env, bundle, "method");
  token = bundle_str(env, bundle, "token");
  pthread_mutex_lock(&g_qlock);
  free(acs.user); free(acs.method); free(acs.token);
  acs.user = user;
  acs.method = method;
  acs.token = token;
  acs.active = 1;
  pthread_mutex_unlock(&g_qlock);
  nlog(env, 4, "launch %s, method %s", addr ? addr : "(no address)", method ? method : "-");
  free(addr);
  acs_status(13, 0); /* ready */
  acs_status(15, 1); /* connected */
  acs_status(5, 0);  /* stream started */
  acs_status(15, 0); /* the first frame is shown */
  return JNI_TRUE;
}

static void acs_end(JNIEnv *env, const char *why) {
  int was;
  pthread_mutex_lock(&g_qlock);
  was = acs.active;
  acs.active = 0;
  pthread_mutex_unlock(&g_qlock);
  if (was) {
    nlog(env, 4, "session end (%s)", why);
    acs_status(14, 0);
  }
}

/* a stop with a reason (17: closed by the user) is reported as that status before the end */
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeStop(JNIEnv *env, jclass c, jint code, jstring msg) {
  if (acs.active && code > 0) acs_status(code, 0);
  acs_end(env, "stop");
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeQuit(JNIEnv *env, jclass c) {
  acs_end(env, "quit");
}

JNIEXPORT jboolean JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativePauseByTrackId(JNIEnv *env, jclass c, jboolean pause, jint track) {
  nlog(env, 4, "%s track %d", pause ? "pause" : "resume", track);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeRequestIframe(JNIEnv *env, jclass c) {
  nlog(env, 3, "key frame requested");
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeReqProfile(JNIEnv *env, jclass c, jint p) {
  nlog(env, 3, "profile requested %d", p);
}

JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeNotifyFirstFrame(JNIEnv *env, jclass c) {
  nlog(env, 3, "first frame shown");
}

/* extend messages to the cloud; the cloud's answer comes back as status 11 */
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeExtend2(JNIEnv *env, jclass c, jstring data) {
  char *json = jdup(env, data), *action, *reply = NULL;
  if (json == NULL) return;
  action = j_str(j_find(json, "action"));
  nlog(env, 4, "extend %s", json);
  if (action && strcmp(action, "_sdk2cloudapp") == 0 && acs.active) reply = cloud_app_reply(json);
  if (reply) post(EV_STATUS, acs.player, 11, 0, reply, NULL, NULL);
  free(action);
  free(json);
}

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeSubmitFile(JNIEnv *env, jclass c, jint type, jstring path, jstring name, jint flags) {
  char *p = jdup(env, path);
  int ok = p != NULL && access(p, R_OK) == 0;
  nlog(env, 4, "submit file %s: %s", p ? p : "-", ok ? "sent" : "unreadable");
  free(p);
  return ok ? 0 : -1;
}

/* the launched session's slot; null without a session */
JNIEXPORT jobject JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeSlotinfo(JNIEnv *env, jclass c) {
  jclass sc;
  jmethodID ctor;
  jobject s;
  jfieldID f;
  char *v;
  int admin;
  if (!acs.active) return NULL;
  sc = (*env)->FindClass(env, "com/cylara/acsdk/core/Slot");
  if (sc == NULL || (ctor = (*env)->GetMethodID(env, sc, "<init>", "()V")) == NULL) { clear_exc(env); return NULL; }
  if ((s = (*env)->NewObject(env, sc, ctor)) == NULL) return NULL;
  pthread_mutex_lock(&g_qlock);
  admin = !(acs.method && strcmp(acs.method, "join") == 0); /* who starts the session owns the room */
  set_int(env, s, "id", admin ? 0 : 1);
  set_str(env, s, "uid", acs.user);
  set_str(env, s, "token", acs.token);
  pthread_mutex_unlock(&g_qlock);
  if ((f = (*env)->GetFieldID(env, sc, "admin", "Z")) != NULL) (*env)->SetBooleanField(env, s, f, admin ? JNI_TRUE : JNI_FALSE);
  clear_exc(env);
  v = kv_str(0, "sdkVersion"); set_str(env, s, "version", v); free(v);
  v = kv_str(0, "devType"); set_str(env, s, "devType", v); free(v);
  v = kv_str(SCOPE_CACHE, "_auth_feature"); set_str(env, s, "authFeature", v); free(v);
  v = kv_str(SCOPE_CACHE, "_auth_args"); set_str(env, s, "authArgs", v); free(v);
  set_int(env, s, "permissions", admin ? 1 : 0);
  return s;
}

static void room_log(JNIEnv *env, const char *what, jintArray ids) {
  nlog(env, 4, "room %s (%d users)", what, ids ? (int)(*env)->GetArrayLength(env, ids) : 0);
}
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeRoomAcquireCtrl(JNIEnv *env, jclass c) {
  room_log(env, "acquire control", NULL);
}
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeRoomGrantCtrl(JNIEnv *env, jclass c, jintArray ids) {
  room_log(env, "grant control", ids);
}
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeRoomTransferAdmin(JNIEnv *env, jclass c, jboolean allow) {
  room_log(env, allow ? "transfer admin on" : "transfer admin off", NULL);
}
JNIEXPORT void JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeRoomKickOut(JNIEnv *env, jclass c, jintArray ids) {
  room_log(env, "kick out", ids);
}

JNIEXPORT jint JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeMicrophoneOpen(JNIEnv *env, jclass c, jobject mi, jint flags) {
  nlog(env, 4, "microphone open");
  return acs.active ? 0 : -1;
}
JNIEXPORT jint JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeCameraOpen(JNIEnv *env, jclass c, jint id, jobject mi, jint flags) {
  nlog(env, 4, "camera %d open", id);
  return acs.active ? 0 : -1;
}

/* uplink sample: the number of bytes taken */
JNIEXPORT jint JNICALL Java_com_cylara_acsdk_adapter_AcsPlayer_nativeSendStream(JNIEnv *env, jclass c, jint track, jobject frame) {
  jfieldID f;
  jobject data;
  jmethodID rem;
  jint n;
  if (frame == NULL || !acs.active) return -1;
  f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, frame), "data", "Ljava/nio/ByteBuffer;");
  if (f == NULL || (data = (*env)->GetObjectField(env, frame, f)) == NULL) { clear_exc(env); return -1; }
  rem = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, data), "remaining", "()I");
  n = rem ? (*env)->CallIntMethod(env, data, rem) : -1;
  clear_exc(env);
  nlog(env, 3, "uplink track %d: %d bytes", track, n);
  return n > 0 ? n : -1;
}

/* ---- HMTP transfer driver and the cloud behind it ---- */

static int kp_bind(JNIEnv *env) { /* on a Java thread */
  jclass c, sc;
  if (kpid.handle != NULL) return 1;
  c = (*env)->FindClass(env, "com/huawei/kp/KPCloudTransferDriver");
  if (c == NULL) { clear_exc(env); return 0; }
  kpid.joined = (*env)->GetMethodID(env, c, "onJoinRoomSuccess", "(Ljava/lang/String;Ljava/lang/String;I)V");
  kpid.online = (*env)->GetMethodID(env, c, "onRemoteUserOnline", "(Ljava/lang/String;)V");
  kpid.cmd = (*env)->GetMethodID(env, c, "onRemoteCommandPacket", "(Ljava/lang/String;Ljava/lang/String;I)V");
  kpid.ext = (*env)->GetMethodID(env, c, "onRemoteExtendData", "(Ljava/lang/String;[BI)V");
  kpid.first = (*env)->GetMethodID(env, c, "OnFirstFrame", "()V");
  kpid.file = (*env)->GetMethodID(env, c, "onLocalFileTransferState", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
  kpid.file_async = (*env)->GetMethodID(env, c, "onSendFileTransferAsyncState", "(Ljava/lang/String;Ljava/lang/String;I)V");
  kpid.video = (*env)->GetMethodID(env, c, "onRemoteVideoStream", "(Ljava/lang/String;ILcom/cylara/acsdk/core/StreamSample;)V");
  sc = (*env)->FindClass(env, "com/cylara/acsdk/core/StreamSample");
  if (!kpid.joined || !kpid.online || !kpid.cmd || !kpid.ext || !kpid.first || !kpid.file || !kpid.file_async
      || !kpid.video || sc == NULL) {
    clear_exc(env);
    return 0;
  }
  kpid.sample_ctor = (*env)->GetMethodID(env, sc, "<init>", "()V");
  kpid.track = (*env)->GetFieldID(env, sc, "trackId", "I");
  kpid.subtype = (*env)->GetFieldID(env, sc, "subtype", "I");
  kpid.data = (*env)->GetFieldID(env, sc, "data", "Ljava/nio/ByteBuffer;");
  if (!kpid.sample_ctor || !kpid.track || !kpid.subtype || !kpid.data) { clear_exc(env); return 0; }
  kpid.sample_cls = (*env)->NewGlobalRef(env, sc);
  kpid.handle = (*env)->GetFieldID(env, c, "mNativeHandle", "J");
  if (kpid.handle == NULL) clear_exc(env);
  return kpid.handle != NULL;
}

static kp *kp_of(JNIEnv *env, jobject thiz) {
  if (!kp_bind(env)) return NULL;
  return (kp *)(intptr_t)(*env)->GetLongField(env, thiz, kpid.handle);
}

JNIEXPORT void JNICALL Java_com_huawei_kp_KPCloudTransferDriver_nativeClassInit(JNIEnv *env, jclass c) {
  kp_bind(env);
}

JNIEXPORT jlong JNICALL Java_com_huawei_kp_KPCloudTransferDriver_nativeAlloc(JNIEnv *env, jobject thiz) {
  kp *k;
  if (!kp_bind(env)) return 0;
  k = calloc(1, sizeof *k);
  k->obj = (*env)->NewGlobalRef(env, thiz);
  return (jlong)(intptr_t)k;
}

JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_joinRoom(JNIEnv *env, jobject thiz, jobject init,
    jobject params, jobject p2p, jstring room, jstring user, jstring pkgs, jlong ctime, jstring logPath, jboolean p2pEnabled) {
  kp *k = kp_of(env, thiz);
  if (k == NULL) return -1;
  pthread_mutex_lock(&g_qlock);
  k->joined = 1;
  k->streaming = 0;
  k->first_frame = 0;
  pthread_mutex_unlock(&g_qlock);
  nlog(env, 4, "join room");
  post(EV_JOINED, k->obj, 0, 0, jdup(env, room), jdup(env, user), NULL);
  post(EV_ONLINE, k->obj, 0, 0, NULL, NULL, NULL); /* the cloud phone is in the room */
  return 0;
}

JNIEXPORT void JNICALL Java_com_huawei_kp_KPCloudTransferDriver_leaveRoom(JNIEnv *env, jobject thiz) {
  kp *k = kp_of(env, thiz);
  if (k == NULL) return;
  pthread_mutex_lock(&g_qlock);
  k->joined = 0;
  k->streaming = 0;
  pthread_mutex_unlock(&g_qlock);
  nlog(env, 4, "leave room");
}

JNIEXPORT jboolean JNICALL Java_com_huawei_kp_KPCloudTransferDriver_isOnline(JNIEnv *env, jobject thiz) {
  kp *k = kp_of(env, thiz);
  return k && k->joined ? JNI_TRUE : JNI_FALSE;
}

/* the direct link to the stand-in cloud counts as peer to peer */
JNIEXPORT jboolean JNICALL Java_com_huawei_kp_KPCloudTransferDriver_isP2pMode(JNIEnv *env, jobject thiz) {
  return Java_com_huawei_kp_KPCloudTransferDriver_isOnline(env, thiz);
}

/* {"action":<action>,"data":{"error":1000,<the requested format>}}: the cloud takes the format */
static char *format_reply(const char *action, const char *req) {
  const char *d = j_find(req, "data");
  char *raw = d && *d == '{' ? j_raw(d) : NULL, *inner = NULL;
  sbuf o = {0};
  sb_s(&o, "{\"action\":\"");
  sb_s(&o, action);
  sb_s(&o, "\",\"data\":{\"error\":1000");
  if (raw) {
    inner = raw + 1;
    inner[strlen(inner) - 1] = 0;
    if (*j_ws(inner)) { sb_s(&o, ","); sb_s(&o, inner); }
  }
  sb_s(&o, "}}");
  free(raw);
  return o.p;
}

/* the cloud's side of the signalling */
static char *cloud_command(kp *k, const char *json) {
  char *action = j_str(j_find(json, "action")), *reply = NULL, *data;
  sbuf o = {0};
  if (action == NULL) return NULL;
  if (strcmp(action, "auth") == 0) {
    reply = strdup("{\"action\":\"_auth\",\"data\":{\"version\":\"" CLOUD_VERSION "\",\"rtsa\":{\"p2pMode\":true}}}");
  } else if (strcmp(action, "audioFormat") == 0) {
    reply = format_reply("_audioFormat", json);
  } else if (strcmp(action, "videoFormat") == 0) {
    reply = format_reply("_videoFormat", json);
  } else if (strcmp(action, "startStreaming") == 0) {
    pthread_mutex_lock(&g_qlock);
    if (!k->streaming) reply = strdup("{\"action\":\"_startStreaming\",\"data\":{}}");
    k->streaming = 1;
    pthread_mutex_unlock(&g_qlock);
  } else if (strcmp(action, "stopStreaming") == 0) {
    pthread_mutex_lock(&g_qlock);
    k->streaming = 0;
    pthread_mutex_unlock(&g_qlock);
    data = j_raw(j_find(json, "data"));
    sb_s(&o, "{\"action\":\"stopStreaming\",\"data\":");
    sb_s(&o, data && *data == '{' ? data : "{}");
    sb_s(&o, "}");
    reply = o.p;
    free(data);
  } else if (strcmp(action, "_sdk2cloudapp") == 0) {
    reply = cloud_app_reply(json);
  }
  free(action);
  return reply;
}

JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_sendCmdData(JNIEnv *env, jobject thiz, jstring user, jstring data, jint len) {
  kp *k = kp_of(env, thiz);
  char *json, *reply;
  if (k == NULL || !k->joined) return -1;
  if ((json = jdup(env, data)) == NULL) return -1;
  reply = cloud_command(k, json);
  nlog(env, 4, "command %s%s", json, reply ? " (answered)" : "");
  if (reply) post(EV_CMD, k->obj, 0, 0, reply, NULL, NULL);
  free(json);
  return 0;
}

static int be32(const unsigned char *p) { return (int)((unsigned)p[0] << 24 | (unsigned)p[1] << 16 | (unsigned)p[2] << 8 | p[3]); }

/* input packets (key, touch, sensor, joypad); a touch packet (type 5: id, down and event
 * times, action, finger count, then id, x, y per finger, big-endian) is read like the cloud
 * reads it and logged with its fingers' ids */
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_sendCmdBuffer(JNIEnv *env, jobject thiz, jstring user, jbyteArray data, jint len) {
  kp *k = kp_of(env, thiz);
  unsigned char b[256];
  char ids[128] = "";
  jsize n;
  int i, fingers;
  if (k == NULL || !k->joined || data == NULL) return -1;
  n = (*env)->GetArrayLength(env, data);
  if (n > (jsize)sizeof b) n = sizeof b;
  (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
  nlog(env, 4, "input packet type %d, %d bytes", n >= 2 ? (b[0] << 8 | b[1]) : 0, len);
  if (n >= 33 && b[0] == 0 && b[1] == 5) {
    fingers = be32(b + 29);
    for (i = 0; i < fingers && 37 + 12 * i <= n && strlen(ids) < sizeof ids - 16; i++)
      snprintf(ids + strlen(ids), sizeof ids - strlen(ids), i ? ",%d" : "%d", be32(b + 33 + 12 * i));
    nlog(env, 3, "touch action %d fingers %d ids %s", be32(b + 25), fingers, ids);
  }
  return 0;
}

/* an app message to the cloud app; the answer comes back as extend data */
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_sendExtendData(JNIEnv *env, jobject thiz, jstring user, jbyteArray data, jint len) {
  kp *k = kp_of(env, thiz);
  jsize n;
  char *msg;
  if (k == NULL || !k->joined || data == NULL) return -1;
  n = (*env)->GetArrayLength(env, data);
  if (len >= 0 && len < n) n = len;
  msg = calloc(1, n + 1);
  (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)msg);
  post(EV_EXT, k->obj, 0, 0, cloud_app_answer(msg), NULL, NULL);
  free(msg);
  return 0;
}

/* a file to the cloud: state 2 is done, -1 a source that cannot be read */
static jint send_file(JNIEnv *env, jobject thiz, jstring src, jstring dst, jstring job, jstring custom, int async) {
  kp *k = kp_of(env, thiz);
  char *s;
  int state;
  if (k == NULL || !k->joined) return -1;
  s = jdup(env, src);
  state = s && access(s, R_OK) == 0 ? 2 : -1;
  nlog(env, 4, "file %s -> cloud: %s", s ? s : "-", state == 2 ? "done" : "unreadable");
  free(s);
  post(EV_FILE, k->obj, state, 0, jdup(env, dst), jdup(env, job), custom ? jdup(env, custom) : strdup(""));
  if (async) post(EV_FILE_ASYNC, k->obj, state, 0, NULL, jdup(env, job), custom ? jdup(env, custom) : strdup(""));
  return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_sendFile(JNIEnv *env, jobject thiz, jstring src, jstring dst, jstring job) {
  return send_file(env, thiz, src, dst, job, NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_sendFileAsync(JNIEnv *env, jobject thiz, jstring src, jstring dst, jstring job, jstring custom) {
  return send_file(env, thiz, src, dst, job, custom, 1);
}

/* the cloud streams once asked: its first I-frame arrives, then the engine reports the first frame */
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_startRemoteVideoStream(JNIEnv *env, jobject thiz, jstring user, jint type) {
  kp *k = kp_of(env, thiz);
  int first;
  if (k == NULL || !k->joined) return -1;
  pthread_mutex_lock(&g_qlock);
  first = k->streaming && !k->first_frame;
  if (first) k->first_frame = 1;
  pthread_mutex_unlock(&g_qlock);
  if (first) {
    post(EV_VIDEO, k->obj, 0, 0, NULL, NULL, NULL);
    post(EV_FIRST_FRAME, k->obj, 0, 0, NULL, NULL, NULL);
  }
  return 0;
}

static jint kp_ok(JNIEnv *env, jobject thiz) {
  kp *k = kp_of(env, thiz);
  return k && k->joined ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_sendVideoStream(JNIEnv *env, jobject thiz, jobject s, jint w, jint h, jint fmt) {
  return s ? kp_ok(env, thiz) : -1;
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_sendAudioFrame(JNIEnv *env, jobject thiz, jobject f) {
  return f ? kp_ok(env, thiz) : -1;
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_startLocalVideoStream(JNIEnv *env, jobject thiz, jint t) {
  return kp_ok(env, thiz);
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_stopLocalVideoStream(JNIEnv *env, jobject thiz, jint t) {
  return 0;
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_startLocalAudioStream(JNIEnv *env, jobject thiz) {
  return kp_ok(env, thiz);
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_stopLocalAudioStream(JNIEnv *env, jobject thiz) {
  return 0;
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_KPSetParams(JNIEnv *env, jobject thiz, jstring json) {
  return 0;
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_KPSetTraceInfoPerf(JNIEnv *env, jobject thiz, jint id, jobject perf, jlong t, jlong ts) {
  return 0;
}

/* no decoding here: the decoder calls succeed and show nothing */
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_nativeDecodeInitDegree(JNIEnv *env, jobject thiz,
    jobject surface, jint type, jint degree, jint w, jint h) {
  nlog(env, 4, "decoder %s %dx%d, %d degrees", type == 1 ? "H265" : "H264", w, h, degree);
  return 0;
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_nativeDecodeStart(JNIEnv *env, jobject thiz) {
  return 0;
}
JNIEXPORT void JNICALL Java_com_huawei_kp_KPCloudTransferDriver_nativeDecodeDestory(JNIEnv *env, jobject thiz) {
}
JNIEXPORT void JNICALL Java_com_huawei_kp_KPCloudTransferDriver_nativeAudioSetMute(JNIEnv *env, jobject thiz, jboolean muted) {
  kp *k = kp_of(env, thiz);
  if (k) k->muted = muted;
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_getDisplayFps(JNIEnv *env, jclass c) {
  return 0; /* nothing is displayed */
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_getDisplayDelay(JNIEnv *env, jclass c) {
  return 0;
}
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_getDecodeDisplayDelay(JNIEnv *env, jclass c) {
  return 0;
}
JNIEXPORT jboolean JNICALL Java_com_huawei_kp_KPCloudTransferDriver_nativeISQcom(JNIEnv *env, jclass c) {
  return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_com_huawei_kp_KPCloudTransferDriver_nativeISHisilicon(JNIEnv *env, jclass c) {
  return JNI_FALSE;
}

/* ActivityInfo screen orientation showing the cloud's display upright:
   0 landscape, 1 portrait, 8 reverse landscape, 9 reverse portrait */
JNIEXPORT jint JNICALL Java_com_huawei_kp_KPCloudTransferDriver_nativeGetActivityOrientation(JNIEnv *env, jclass c, jint orient, jint rot) {
  if (orient == 2) return rot == 3 ? 8 : 0;
  if (orient == 1) return rot == 2 ? 9 : 1;
  switch (rot & 3) {
    case 1: return 0;
    case 2: return 9;
    case 3: return 8;
    default: return 1;
  }
}

/* ---- class registration: nothing to cache beyond the above ---- */

#define CLASS_INIT(cls) \
  JNIEXPORT void JNICALL Java_##cls##_nativeClassInit(JNIEnv *env, jclass c) { bslog_bind(env, NULL); }

CLASS_INIT(com_cylara_acsdk_adapter_JniNative)
CLASS_INIT(com_cylara_acsdk_core_AcsStatistic)
CLASS_INIT(com_cylara_acsdk_core_MediaInfo)
CLASS_INIT(com_cylara_acsdk_core_AcsInput)
CLASS_INIT(com_cylara_acsdk_media_MediaHelper)
CLASS_INIT(com_cylara_acsdk_core_Slot)
CLASS_INIT(com_cylara_acsdk_core_FrameSample)
CLASS_INIT(com_cylara_acsdk_core_StreamSample)
CLASS_INIT(com_huawei_kp_KPCloudStat)
CLASS_INIT(com_huawei_kp_KPClientStat)
CLASS_INIT(com_cylara_acsdk_adapter_AcsConfigEx)
CLASS_INIT(com_cylara_acsdk_adapter_AcsConfigEx_00024AcsCfgNetwork)
CLASS_INIT(com_cylara_acsdk_adapter_AcsConfigEx_00024AcsCfgPerformance)
CLASS_INIT(com_huawei_kp_KPCloudTransferCommon_00024RtsaInitConfig)
CLASS_INIT(com_huawei_kp_KPCloudTransferCommon_00024KPJoinParams)
CLASS_INIT(com_huawei_kp_KPCloudTransferCommon_00024P2pInitConfig)
