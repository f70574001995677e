/*
 * Stand-in for the maker's native streaming library, the one that holds the native methods of
 * com.netease.cc.mlive.stream.CameraRecorder (it can't be had). Built by the Maven build into
 * target/native/libmlivestream.so and loaded by CCMLGlobal.init.
 *
 * It keeps what it is told, pushes to the PC client's receiver over plain TCP instead of RTMP and
 * calls back into CameraRecorder as the real library does:
 * - startStream2Pushurl connects to the rtmp address's host and port; on success it calls
 *   startCameraLiveStream(fps, vbr, width, height), sends a metadata packet, posts 1003 and then
 *   event 3001; on failure it posts 1004.
 * - appendH264Frame / addUserFrame / the metadata send one packet each: a 13-byte header (type
 *   'V', 'U' or 'M', 4-byte big-endian length, 8-byte big-endian timestamp) and the bytes; a
 *   failed send closes the connection and posts 1004.
 * - stopStream closes the connection and posts 3002.
 * - speed, latency and bytes waiting are measured from what was sent (TIOCOUTQ, TCP_INFO).
 * - CC's link server can't be had: the system property mlive.link.url (rtmp://host:port) names a
 *   stand-in for it, a receiver like the push URL's. startApp streams there through the same
 *   connect path as startStream2Pushurl, with the size, fps and bitrate set on the recorder; with
 *   the property unset it posts a stream-create error (1005).
 * - uploadTest sends 'T' packets of test bytes to the link address on a thread of its own for one
 *   second, at most 256 KiB in each tenth of a second. After each tenth it calls
 *   onUploadSpeedTestProgress(speed, ms so far), the speed in kbps from the bytes acknowledged in
 *   that tenth. It ends with onUploadSpeedTested(0, ms taken, max speed, average speed, pushUrlVbr,
 *   classNameVbr, testType): both bitrates are 70% of the average speed, capped at the SDK's
 *   largest push-URL bitrate (10000 kbps) and CC bitrate (4000 kbps). Errors, with zero figures:
 *   11 the property is unset, 13 the address can't be reached, 14 a send failed.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/uio.h>
#include <unistd.h>

#define FN(name) Java_com_netease_cc_mlive_stream_CameraRecorder_##name
#define LIVE_EVENT 1000
#define RING 64

typedef struct {
    jmethodID post3, post4, created, tested, progress, version;
    pthread_mutex_t lock;
    int fd, started;
    char url[512], file_name[128], title[256], user_json[1024], user_info[1024], codec_path[512];
    int new_recorder, udp, dev_mode, log_on, muted, display_mode, audio_source, sndbuf;
    int video_w, video_h, fps, vbr, quality, img_w, img_h, img_fps, img_vbr;
    int sample_rate, samples_per_buf, game_type, link_type, multi_live;
    jlong enc_beg, enc_end, start_ms, sent, win_start, win_bytes;
    int speed;                       /* kbps over the last window */
    jlong video_end[RING];           /* byte offset at which each recent video frame ends */
    int video_n;
} Recorder;

typedef struct {
    JavaVM *vm;
    jobject recorder;                /* global ref */
    jmethodID tested, progress;
    char url[512];
    int sndbuf, test_type;
} UploadTest;

static int g_log2file;
static char g_log_path[512];
static pthread_mutex_t g_log_lock = PTHREAD_MUTEX_INITIALIZER;
/* Held for reading by every call that uses a recorder and for writing by release, so a recorder
 * is not freed while another thread (encoder, screen recorder) is still in a call on it. */
static pthread_rwlock_t g_life = PTHREAD_RWLOCK_INITIALIZER;

static jlong now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static jfieldID field(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeRecorderFields", "J");
}

/* Every get() is paired with one put(). */
static Recorder *get(JNIEnv *env, jobject thiz) {
    pthread_rwlock_rdlock(&g_life);
    return (Recorder *) (intptr_t) (*env)->GetLongField(env, thiz, field(env, thiz));
}

static void put(void) {
    pthread_rwlock_unlock(&g_life);
}

static void copy_str(JNIEnv *env, jstring s, char *dst, size_t n) {
    const char *c;
    dst[0] = 0;
    if (s == NULL) return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* The stand-in link server's address, from the system property mlive.link.url ("" when unset). */
static void link_url(JNIEnv *env, char *dst, size_t n) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    copy_str(env, (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
            (*env)->NewStringUTF(env, "mlive.link.url")), dst, n);
}

static void post(JNIEnv *env, jobject thiz, Recorder *r, int code, const char *msg) {
    (*env)->CallVoidMethod(env, thiz, r->post3, LIVE_EVENT, code, (*env)->NewStringUTF(env, msg));
}

static void post_msg(JNIEnv *env, jobject thiz, Recorder *r, int code, const char *msg) {
    (*env)->CallVoidMethod(env, thiz, r->post4, LIVE_EVENT, code, 0, (*env)->NewStringUTF(env, msg));
}

/* Bytes handed to the socket that the receiver has not acknowledged yet. */
static jlong outq(Recorder *r) {
    int n = 0;
    if (r->fd < 0 || ioctl(r->fd, TIOCOUTQ, &n) < 0) return 0;
    return n;
}

static void measure(Recorder *r, jlong now) {
    if (r->win_start == 0) r->win_start = now;
    if (now - r->win_start >= 1000) {
        r->speed = (int) ((r->win_bytes - outq(r)) * 8 / (now - r->win_start));
        if (r->speed < 0) r->speed = 0;
        r->win_bytes = outq(r);
        r->win_start = now;
    }
}

/* Sends one packet under the lock; returns 0, or -1 after closing a connection that failed. */
static int send_packet(Recorder *r, char type, const void *data, int len, jlong ts) {
    unsigned char h[13];
    struct iovec iov[2];
    struct msghdr m;
    size_t left = sizeof(h) + (size_t) len;
    int i;
    if (r->fd < 0) return -1;
    h[0] = (unsigned char) type;
    for (i = 0; i < 4; i++) h[1 + i] = (unsigned char) ((unsigned) len >> (24 - 8 * i));
    for (i = 0; i < 8; i++) h[5 + i] = (unsigned char) ((unsigned long long) ts >> (56 - 8 * i));
    iov[0].iov_base = h;
    iov[0].iov_len = sizeof(h);
    iov[1].iov_base = (void *) data;
    iov[1].iov_len = (size_t) len;
    memset(&m, 0, sizeof(m));
    m.msg_iov = iov;
    m.msg_iovlen = 2;
    while (left > 0) {
        ssize_t n = sendmsg(r->fd, &m, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) {
            close(r->fd);
            r->fd = -1;
            return -1;
        }
        left -= (size_t) n;
        while (n > 0 && m.msg_iovlen > 0) {
            size_t k = (size_t) n < m.msg_iov->iov_len ? (size_t) n : m.msg_iov->iov_len;
            m.msg_iov->iov_base = (char *) m.msg_iov->iov_base + k;
            m.msg_iov->iov_len -= k;
            n -= (ssize_t) k;
            if (m.msg_iov->iov_len == 0) { m.msg_iov++; m.msg_iovlen--; }
        }
    }
    r->sent += (jlong) sizeof(h) + len;
    r->win_bytes += (jlong) sizeof(h) + len;
    measure(r, now_ms());
    return 0;
}

/* rtmp://host[:port][/path][?query] -> connected socket, or -1. */
static int open_push(const char *url, int sndbuf) {
    char host[256], port[16] = "1935";
    const char *p = strstr(url, "://");
    size_t n;
    struct addrinfo hints, *res, *ai;
    struct timeval tv = {3, 0};
    int fd = -1;
    p = p ? p + 3 : url;
    n = strcspn(p, ":/?");
    if (n == 0 || n >= sizeof(host)) return -1;
    memcpy(host, p, n);
    host[n] = 0;
    if (p[n] == ':') snprintf(port, sizeof(port), "%.*s", (int) strcspn(p + n + 1, "/?"), p + n + 1);
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        if (sndbuf > 0) setsockopt(fd, SOL_SOCKET, SO_SNDBUF, &sndbuf, sizeof(sndbuf));
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Connects and announces the stream; shared by startStream2Pushurl and restartStream. */
static int connect_stream(JNIEnv *env, jobject thiz, Recorder *r) {
    char meta[256];
    jstring ver;
    const char *v;
    int fd = open_push(r->url, r->sndbuf), ok;
    if (fd < 0) {
        post(env, thiz, r, 1004, "push server connect failed");
        return -1;
    }
    pthread_mutex_lock(&r->lock);
    r->fd = fd;
    r->started = 1;
    r->start_ms = now_ms();
    r->sent = r->win_bytes = r->win_start = 0;
    r->speed = r->video_n = 0;
    pthread_mutex_unlock(&r->lock);

    (*env)->CallVoidMethod(env, thiz, r->created, r->fps, r->vbr, r->video_w, r->video_h);
    if ((*env)->ExceptionCheck(env)) return -1;
    ver = (jstring) (*env)->CallObjectMethod(env, thiz, r->version);
    v = ver ? (*env)->GetStringUTFChars(env, ver, NULL) : "";
    snprintf(meta, sizeof(meta), "version=%s width=%d height=%d fps=%d vbr=%d", v,
            r->img_w, r->img_h, r->img_fps, r->img_vbr);
    if (ver) (*env)->ReleaseStringUTFChars(env, ver, v);
    pthread_mutex_lock(&r->lock);
    ok = send_packet(r, 'M', meta, (int) strlen(meta), 0) == 0;
    pthread_mutex_unlock(&r->lock);
    if (!ok) {
        post(env, thiz, r, 1004, "push server disconnected");
        return -1;
    }
    post(env, thiz, r, 1003, "metadata sent");
    post_msg(env, thiz, r, 3001, "stream started");
    return 0;
}

static void send_frame(JNIEnv *env, jobject thiz, char type, jbyteArray data, jint size, jlong ts) {
    Recorder *r = get(env, thiz);
    jint len;
    jbyte *bytes;
    int failed;
    if (r == NULL || data == NULL) {
        put();
        return;
    }
    len = (*env)->GetArrayLength(env, data);
    if (size < 0 || size > len) size = len;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&r->lock);
    failed = r->fd >= 0 && send_packet(r, type, bytes, size, ts) != 0;
    if (!failed && type == 'V' && r->fd >= 0) r->video_end[r->video_n++ % RING] = r->sent;
    pthread_mutex_unlock(&r->lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (failed) post(env, thiz, r, 1004, "push server disconnected");
    put();
}

JNIEXPORT void JNICALL FN(enableLog2File)(JNIEnv *env, jclass cls, jboolean enable) {
    g_log2file = enable;
}

JNIEXPORT void JNICALL FN(log2File)(JNIEnv *env, jclass cls, jstring log) {
    char line[2048];
    FILE *f;
    if (!g_log2file || g_log_path[0] == 0) return;
    copy_str(env, log, line, sizeof(line));
    pthread_mutex_lock(&g_log_lock);
    if ((f = fopen(g_log_path, "a")) != NULL) {
        fprintf(f, "%lld %s\n", (long long) now_ms(), line);
        fclose(f);
    }
    pthread_mutex_unlock(&g_log_lock);
}

JNIEXPORT jint JNICALL FN(regist)(JNIEnv *env, jobject thiz, jboolean useNew, jobject context) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    Recorder *r = calloc(1, sizeof(Recorder));
    if (r == NULL) return -1;
    r->post3 = (*env)->GetMethodID(env, cls, "onPostEvent", "(IILjava/lang/String;)V");
    r->post4 = (*env)->GetMethodID(env, cls, "onPostEvent", "(IIILjava/lang/String;)V");
    r->created = (*env)->GetMethodID(env, cls, "startCameraLiveStream", "(IIII)V");
    r->tested = (*env)->GetMethodID(env, cls, "onUploadSpeedTested", "(IIIIIII)V");
    r->progress = (*env)->GetMethodID(env, cls, "onUploadSpeedTestProgress", "(II)V");
    r->version = (*env)->GetMethodID(env, cls, "getVersion", "()Ljava/lang/String;");
    pthread_mutex_init(&r->lock, NULL);
    r->fd = -1;
    r->new_recorder = useNew;
    if (context != NULL) {
        /* the log file goes into the app's files folder */
        jobject dir = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env,
                (*env)->GetObjectClass(env, context), "getFilesDir", "()Ljava/io/File;"));
        if (dir != NULL) {
            char path[480];
            copy_str(env, (jstring) (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env,
                    (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;")),
                    path, sizeof(path));
            pthread_mutex_lock(&g_log_lock);
            snprintf(g_log_path, sizeof(g_log_path), "%s/mlive_sdk.log", path);
            pthread_mutex_unlock(&g_log_lock);
        }
    }
    (*env)->SetLongField(env, thiz, field(env, thiz), (jlong) (intptr_t) r);
    return 0;
}

JNIEXPORT jint JNICALL FN(release)(JNIEnv *env, jobject thiz) {
    Recorder *r;
    pthread_rwlock_wrlock(&g_life);
    r = (Recorder *) (intptr_t) (*env)->GetLongField(env, thiz, field(env, thiz));
    if (r != NULL) {
        (*env)->SetLongField(env, thiz, field(env, thiz), 0);
        if (r->fd >= 0) close(r->fd);
        pthread_mutex_destroy(&r->lock);
        free(r);
    }
    pthread_rwlock_unlock(&g_life);
    return r != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(startStream2Pushurl)(JNIEnv *env, jobject thiz, jstring url, jint w, jint h,
        jint fps, jint vbr) {
    Recorder *r = get(env, thiz);
    int ret = -1;
    if (r != NULL && r->fd < 0) {
        copy_str(env, url, r->url, sizeof(r->url));
        r->video_w = w;
        r->video_h = h;
        r->fps = fps;
        r->vbr = vbr;
        ret = connect_stream(env, thiz, r);
    }
    put();
    return ret;
}

JNIEXPORT jint JNICALL FN(restartStream)(JNIEnv *env, jobject thiz) {
    Recorder *r = get(env, thiz);
    int ret = -1;
    if (r != NULL && r->url[0] != 0) {
        pthread_mutex_lock(&r->lock);
        if (r->fd >= 0) close(r->fd);
        r->fd = -1;
        pthread_mutex_unlock(&r->lock);
        ret = connect_stream(env, thiz, r);
    }
    put();
    return ret;
}

JNIEXPORT jint JNICALL FN(stopStream)(JNIEnv *env, jobject thiz) {
    Recorder *r = get(env, thiz);
    int was = 0;
    if (r != NULL) {
        pthread_mutex_lock(&r->lock);
        was = r->started;
        if (r->fd >= 0) close(r->fd);
        r->fd = -1;
        r->started = 0;
        pthread_mutex_unlock(&r->lock);
        if (was) post_msg(env, thiz, r, 3002, "stream stopped");
    }
    put();
    return r != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(startApp)(JNIEnv *env, jobject thiz) {
    Recorder *r = get(env, thiz);
    int ret = -1;
    if (r != NULL && r->fd < 0) {
        link_url(env, r->url, sizeof(r->url));
        if (r->url[0] == 0) {
            post(env, thiz, r, 1005, "no link server");
        } else {
            ret = connect_stream(env, thiz, r);
        }
    }
    put();
    return ret;
}

JNIEXPORT void JNICALL FN(appendH264Frame)(JNIEnv *env, jobject thiz, jbyteArray data, jint size, jlong ts) {
    send_frame(env, thiz, 'V', data, size, ts);
}

JNIEXPORT void JNICALL FN(addUserFrame)(JNIEnv *env, jobject thiz, jbyteArray data, jint size, jlong ts) {
    send_frame(env, thiz, 'U', data, size, ts);
}

JNIEXPORT jboolean JNICALL FN(isLiveStreaming)(JNIEnv *env, jobject thiz) {
    Recorder *r = get(env, thiz);
    jboolean live = r != NULL && r->fd >= 0;
    put();
    return live;
}

JNIEXPORT jint JNICALL FN(getUploadSpeed)(JNIEnv *env, jobject thiz) {
    Recorder *r = get(env, thiz);
    int s = 0;
    if (r != NULL) {
        pthread_mutex_lock(&r->lock);
        measure(r, now_ms());
        s = r->speed;
        pthread_mutex_unlock(&r->lock);
    }
    put();
    return s;
}

/* Round trip time plus the time the bytes still waiting need at the measured speed, in ms. */
JNIEXPORT jint JNICALL FN(getUploadLatency)(JNIEnv *env, jobject thiz) {
    Recorder *r = get(env, thiz);
    struct tcp_info ti;
    socklen_t n = sizeof(ti);
    jlong ms = 0;
    if (r != NULL) {
        pthread_mutex_lock(&r->lock);
        if (r->fd >= 0 && getsockopt(r->fd, IPPROTO_TCP, TCP_INFO, &ti, &n) == 0) ms = ti.tcpi_rtt / 1000;
        if (r->speed > 0) ms += outq(r) * 8 / r->speed;
        pthread_mutex_unlock(&r->lock);
    }
    put();
    return (jint) ms;
}

JNIEXPORT jlong JNICALL FN(getWaitSend)(JNIEnv *env, jobject thiz) {
    Recorder *r = get(env, thiz);
    jlong q = 0;
    if (r != NULL) {
        pthread_mutex_lock(&r->lock);
        q = outq(r);
        pthread_mutex_unlock(&r->lock);
    }
    put();
    return q;
}

/* Video frames whose bytes are not all acknowledged yet. */
JNIEXPORT jint JNICALL FN(getVideoWaitSend)(JNIEnv *env, jobject thiz) {
    Recorder *r = get(env, thiz);
    int i, k = 0;
    jlong acked;
    if (r != NULL) {
        pthread_mutex_lock(&r->lock);
        acked = r->sent - outq(r);
        for (i = 0; i < RING && i < r->video_n; i++) {
            if (r->video_end[(r->video_n - 1 - i) % RING] > acked) k++;
        }
        pthread_mutex_unlock(&r->lock);
    }
    put();
    return k;
}

JNIEXPORT jlong JNICALL FN(getAudioStartTime)(JNIEnv *env, jobject thiz) {
    Recorder *r = get(env, thiz);
    jlong t = r != NULL ? r->start_ms : 0;
    put();
    return t;
}

static void *upload_test(void *arg) {
    UploadTest *t = arg;
    JavaVM *vm;
    JNIEnv *env;
    JavaVMAttachArgs attach = {JNI_VERSION_1_6, "MLiveUploadTest", NULL};
    static char chunk[16384];
    Recorder conn;
    jlong start, now, slice_end, acked, last_acked = 0, last_ms = 0;
    int err = 0, speed, max = 0, avg = 0, vbr;
    memset(&conn, 0, sizeof(conn));
    conn.fd = -1;
    (*t->vm)->AttachCurrentThread(t->vm, (void **) &env, &attach);
    if (t->url[0] == 0) err = 11;
    else if ((conn.fd = open_push(t->url, t->sndbuf)) < 0) err = 13;
    start = now_ms();
    for (slice_end = start + 100; err == 0 && slice_end <= start + 1000; slice_end += 100) {
        jlong slice_sent = 0;
        while (slice_sent < 256 * 1024 && now_ms() < slice_end) {
            if (send_packet(&conn, 'T', chunk, sizeof(chunk), now_ms() - start) != 0) {
                err = 14;
                break;
            }
            slice_sent += sizeof(chunk);
        }
        while (err == 0 && (now = now_ms()) < slice_end) usleep((useconds_t) (slice_end - now) * 1000);
        now = now_ms() - start;
        acked = conn.sent - outq(&conn);
        speed = (int) ((acked - last_acked) * 8 / (now - last_ms));
        if (speed > max) max = speed;
        last_acked = acked;
        last_ms = now;
        if (err == 0) (*env)->CallVoidMethod(env, t->recorder, t->progress, speed, (jint) now);
    }
    if (conn.fd >= 0) close(conn.fd);
    if (err == 0) avg = (int) (last_acked * 8 / last_ms);
    vbr = avg * 7 / 10;
    if (err != 0) {
        (*env)->CallVoidMethod(env, t->recorder, t->tested, err, 0, 0, 0, 0, 0, t->test_type);
    } else {
        (*env)->CallVoidMethod(env, t->recorder, t->tested, 0, (jint) last_ms, max, avg,
                vbr < 10000 ? vbr : 10000, vbr < 4000 ? vbr : 4000, t->test_type);
    }
    (*env)->DeleteGlobalRef(env, t->recorder);
    vm = t->vm;
    free(t);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL FN(uploadTest)(JNIEnv *env, jobject thiz, jint testType) {
    Recorder *r = get(env, thiz);
    UploadTest *t = r != NULL ? calloc(1, sizeof(UploadTest)) : NULL;
    pthread_t thread;
    if (t != NULL) {
        (*env)->GetJavaVM(env, &t->vm);
        t->recorder = (*env)->NewGlobalRef(env, thiz);
        t->tested = r->tested;
        t->progress = r->progress;
        t->sndbuf = r->sndbuf;
        t->test_type = testType;
        link_url(env, t->url, sizeof(t->url));
        if (pthread_create(&thread, NULL, upload_test, t) == 0) {
            pthread_detach(thread);
        } else {
            (*env)->DeleteGlobalRef(env, t->recorder);
            free(t);
        }
    }
    put();
}

JNIEXPORT jint JNICALL FN(onImageSize)(JNIEnv *env, jobject thiz, jint w, jint h, jint fps, jint vbr) {
    Recorder *r = get(env, thiz);
    if (r != NULL) {
        r->img_w = w;
        r->img_h = h;
        r->img_fps = fps;
        r->img_vbr = vbr;
    }
    put();
    return r != NULL ? 0 : -1;
}

JNIEXPORT void JNICALL FN(setUserInfoByJson)(JNIEnv *env, jobject thiz, jstring json) {
    Recorder *r = get(env, thiz);
    const char *p;
    if (r != NULL) {
        copy_str(env, json, r->user_json, sizeof(r->user_json));
        if ((p = strstr(r->user_json, "\"tcp_send_buffer\":")) != NULL) r->sndbuf = atoi(p + 18);
    }
    put();
}

JNIEXPORT void JNICALL FN(setUserInfo)(JNIEnv *env, jobject thiz, jint userId, jint liveId, jint liveType,
        jint streamFormat, jstring nickName, jint terminal, jint osType, jint liveKey, jint appId, jint liveMold,
        jstring liveTitle, jstring devId, jstring extInfo) {
    Recorder *r = get(env, thiz);
    char nick[128], dev[128], ext[512];
    if (r != NULL) {
        copy_str(env, nickName, nick, sizeof(nick));
        copy_str(env, devId, dev, sizeof(dev));
        copy_str(env, extInfo, ext, sizeof(ext));
        copy_str(env, liveTitle, r->title, sizeof(r->title));
        snprintf(r->user_info, sizeof(r->user_info), "%d %d %d %d %s %d %d %d %d %d %s %s", userId, liveId,
                liveType, streamFormat, nick, terminal, osType, liveKey, appId, liveMold, dev, ext);
    }
    put();
}

/* Settings kept for the stream. */
#define KEEP_STR(name, field) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject thiz, jstring v) { \
        Recorder *r = get(env, thiz); if (r != NULL) copy_str(env, v, r->field, sizeof(r->field)); put(); }
#define KEEP_STR_RET(name, field) \
    JNIEXPORT jint JNICALL FN(name)(JNIEnv *env, jobject thiz, jstring v) { \
        Recorder *r = get(env, thiz); if (r != NULL) copy_str(env, v, r->field, sizeof(r->field)); put(); \
        return r != NULL ? 0 : -1; }
#define KEEP_INT(name, field) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject thiz, jint v) { \
        Recorder *r = get(env, thiz); if (r != NULL) r->field = v; put(); }
#define KEEP_INT_RET(name, field) \
    JNIEXPORT jint JNICALL FN(name)(JNIEnv *env, jobject thiz, jint v) { \
        Recorder *r = get(env, thiz); if (r != NULL) r->field = v; put(); return r != NULL ? 0 : -1; }
#define KEEP_BOOL(name, field) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject thiz, jboolean v) { \
        Recorder *r = get(env, thiz); if (r != NULL) r->field = v; put(); }

KEEP_STR(resetLiveTitle, title)
KEEP_STR(setLiveTitle, title)
KEEP_STR_RET(loadCodec, codec_path)
KEEP_STR_RET(setFileName, file_name)
KEEP_BOOL(setDevMode, dev_mode)
KEEP_BOOL(enableUdpStream, udp)
KEEP_BOOL(enableLog, log_on)
KEEP_BOOL(muteAudio, muted)
KEEP_INT(setVideoFrameRate, fps)
KEEP_INT(setVideoBitRate, vbr)
KEEP_INT(setVideoQuality, quality)
KEEP_INT(resetGameType, game_type)
KEEP_INT(accessVideoLink, link_type)
KEEP_INT(setMultiLiveFlag, multi_live)
KEEP_INT_RET(setAudioSource, audio_source)
KEEP_INT_RET(setDisplayMode, display_mode)

JNIEXPORT void JNICALL FN(exitVideoLink)(JNIEnv *env, jobject thiz) {
    Recorder *r = get(env, thiz);
    if (r != NULL) r->link_type = 0;
    put();
}

JNIEXPORT void JNICALL FN(setVideoSize)(JNIEnv *env, jobject thiz, jint w, jint h) {
    Recorder *r = get(env, thiz);
    if (r != NULL) {
        r->video_w = w;
        r->video_h = h;
    }
    put();
}

JNIEXPORT void JNICALL FN(setEncodeLatency)(JNIEnv *env, jobject thiz, jlong beg, jlong end) {
    Recorder *r = get(env, thiz);
    if (r != NULL) {
        r->enc_beg = beg;
        r->enc_end = end;
    }
    put();
}

JNIEXPORT void JNICALL FN(setAudioLiveParameter)(JNIEnv *env, jobject thiz, jint rate, jint samples) {
    Recorder *r = get(env, thiz);
    if (r != NULL) {
        r->sample_rate = rate;
        r->samples_per_buf = samples;
    }
    put();
}
