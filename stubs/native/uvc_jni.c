/*
 * STAND-IN for the USB camera library behind com.MiraVel.USBCamCtrl (libinputuvc_jni); the camera
 * device itself is not rebuilt. The device node named by the command ("-d /dev/<name> -r WxH
 * -f FPS -n") is read as a file that holds the camera's current picture as one JPEG: each frame is
 * that file's bytes, delivered at most FPS times a second. The image calls are real and in place.
 * The stand-in camera has no lens distortion, so the correction writes its input unchanged.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "face_core.h"

#define FN(name) Java_com_MiraVel_USBCamCtrl_##name
#define ERR_STATE (-1)
#define ERR_DEVICE (-2)
#define ERR_PARAM (-4)

static pthread_mutex_t cam_lock = PTHREAD_MUTEX_INITIALIZER;
static char dev_path[1024];
static int cam_width, cam_height, cam_fps = 25, inited, running, paused;
static struct timespec last_frame;
static int distortion_width, distortion_height;

/* Applies the options of cmd (-d, -r, -f); returns 0, or ERR_PARAM without a device. */
static int apply_cmd(JNIEnv *env, jstring cmd) {
    if (!cmd) return ERR_PARAM;
    const char *c = (*env)->GetStringUTFChars(env, cmd, NULL);
    char *copy = strdup(c), *save = NULL;
    (*env)->ReleaseStringUTFChars(env, cmd, c);
    for (char *tok = strtok_r(copy, " ", &save); tok; tok = strtok_r(NULL, " ", &save)) {
        char *arg = strcmp(tok, "-n") ? strtok_r(NULL, " ", &save) : NULL;
        if (!strcmp(tok, "-d") && arg) snprintf(dev_path, sizeof dev_path, "%s", arg);
        else if (!strcmp(tok, "-r") && arg) sscanf(arg, "%dx%d", &cam_width, &cam_height);
        else if (!strcmp(tok, "-f") && arg && atoi(arg) > 0) cam_fps = atoi(arg);
    }
    free(copy);
    return dev_path[0] ? 0 : ERR_PARAM;
}

JNIEXPORT jint JNICALL FN(UVCInit)(JNIEnv *env, jclass c, jobject context, jstring cmd) {
    pthread_mutex_lock(&cam_lock);
    dev_path[0] = 0;
    int ret = apply_cmd(env, cmd);
    FILE *f = ret == 0 ? fopen(dev_path, "rb") : NULL;
    if (ret == 0 && !f) ret = ERR_DEVICE;
    if (f) fclose(f);
    inited = ret == 0;
    running = paused = 0;
    pthread_mutex_unlock(&cam_lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(UVCRun)(JNIEnv *env, jclass c, jstring dev) {
    pthread_mutex_lock(&cam_lock);
    int ret = inited ? 0 : ERR_STATE;
    running = inited;
    paused = 0;
    pthread_mutex_unlock(&cam_lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(UVCStop)(JNIEnv *env, jclass c, jstring cmd) {
    pthread_mutex_lock(&cam_lock);
    inited = running = paused = 0;
    pthread_mutex_unlock(&cam_lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(UVCCmd)(JNIEnv *env, jclass c, jstring cmd) {
    pthread_mutex_lock(&cam_lock);
    int ret = inited ? apply_cmd(env, cmd) : ERR_STATE;
    pthread_mutex_unlock(&cam_lock);
    return ret;
}

static jint set_paused(int value) {
    pthread_mutex_lock(&cam_lock);
    int ret = running ? 0 : ERR_STATE;
    if (running) paused = value;
    pthread_mutex_unlock(&cam_lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(UVCPthreadSleep)(JNIEnv *env, jclass c, jstring dev) { return set_paused(1); }

JNIEXPORT jint JNICALL FN(UVCPthreadContinue)(JNIEnv *env, jclass c, jstring dev) { return set_paused(0); }

/* Waits for the next frame time at the camera's rate, then copies the device file's bytes. */
JNIEXPORT jint JNICALL FN(UVCGetFrame)(JNIEnv *env, jclass c, jbyteArray data, jstring devName) {
    if (!data) return ERR_PARAM;
    pthread_mutex_lock(&cam_lock);
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long wait = 1000000000L / cam_fps - ((now.tv_sec - last_frame.tv_sec) * 1000000000L + now.tv_nsec - last_frame.tv_nsec);
    pthread_mutex_unlock(&cam_lock);
    if (wait > 0) {
        struct timespec pause = {wait / 1000000000L, wait % 1000000000L};
        nanosleep(&pause, NULL);
    }
    pthread_mutex_lock(&cam_lock);
    clock_gettime(CLOCK_MONOTONIC, &last_frame);
    int ret = running ? 0 : ERR_STATE;
    FILE *f = running && !paused ? fopen(dev_path, "rb") : NULL;
    if (running && !paused && !f) ret = ERR_DEVICE;
    pthread_mutex_unlock(&cam_lock);
    if (!f) return ret;
    jsize cap = (*env)->GetArrayLength(env, data);
    jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
    size_t n = fread(buf, 1, cap, f);
    int more = fgetc(f) != EOF;
    fclose(f);
    (*env)->ReleaseByteArrayElements(env, data, buf, 0);
    return more ? ERR_PARAM : (jint) n;
}

static unsigned char *bytes(JNIEnv *env, jbyteArray a, jsize need) {
    if (!a || need <= 0 || (*env)->GetArrayLength(env, a) < need) return NULL;
    return (unsigned char *) (*env)->GetByteArrayElements(env, a, NULL);
}

static void done(JNIEnv *env, jbyteArray a, unsigned char *p) {
    (*env)->ReleaseByteArrayElements(env, a, (jbyte *) p, 0);
}

JNIEXPORT jint JNICALL FN(RGB565toGray)(JNIEnv *env, jclass c, jbyteArray out, jbyteArray in, jint w, jint h) {
    unsigned char *src = bytes(env, in, w * h * 2), *dst = src ? bytes(env, out, w * h) : NULL;
    if (!dst) {
        if (src) done(env, in, src);
        return ERR_PARAM;
    }
    img_rgb565_to_gray(src, dst, w * h);
    done(env, in, src);
    done(env, out, dst);
    return 0;
}

static unsigned char clamp255(int v) { return (unsigned char) (v < 0 ? 0 : (v > 255 ? 255 : v)); }

/* NV21 to 3 bytes a pixel in B,G,R order. */
JNIEXPORT jint JNICALL FN(UVCYuvtoRgb)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray yuv, jbyteArray out) {
    unsigned char *src = bytes(env, yuv, w * h * 3 / 2), *dst = src ? bytes(env, out, w * h * 3) : NULL;
    if (!dst) {
        if (src) done(env, yuv, src);
        return ERR_PARAM;
    }
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int Y = src[y * w + x];
            const unsigned char *vu = src + w * h + (y / 2) * w + (x & ~1);
            int V = vu[0] - 128, U = vu[1] - 128;
            unsigned char *p = dst + 3 * (y * w + x);
            p[0] = clamp255(Y + (1814 * U >> 10));
            p[1] = clamp255(Y - ((352 * U + 731 * V) >> 10));
            p[2] = clamp255(Y + (1436 * V >> 10));
        }
    done(env, yuv, src);
    done(env, out, dst);
    return 0;
}

JNIEXPORT jint JNICALL FN(UVCYuvFlip)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray frame) {
    unsigned char *buf = bytes(env, frame, w * h * 3 / 2);
    if (!buf) return ERR_PARAM;
    img_nv21_flip(buf, w, h);
    done(env, frame, buf);
    return 0;
}

JNIEXPORT jint JNICALL FN(UVCYuvSPMirror)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray frame,
                                          jint stride, jint len) {
    if (stride < w || len < stride * h * 3 / 2) return ERR_PARAM;
    unsigned char *buf = bytes(env, frame, len);
    if (!buf) return ERR_PARAM;
    img_nv21_mirror(buf, w, h, stride);
    done(env, frame, buf);
    return 0;
}

static jint rotate(JNIEnv *env, jbyteArray frame, int w, int h, int degree, int gray) {
    unsigned char *buf = bytes(env, frame, gray ? w * h : w * h * 3 / 2);
    if (!buf) return ERR_PARAM;
    int ret = gray ? img_gray_rotate(buf, w, h, degree) : img_nv21_rotate(buf, w, h, degree);
    done(env, frame, buf);
    return ret;
}

/* An NV21 frame turned 90 degrees clockwise. */
JNIEXPORT jint JNICALL FN(Rotation90)(JNIEnv *env, jclass c, jbyteArray frame, jint w, jint h) {
    return rotate(env, frame, w, h, 90, 0);
}

JNIEXPORT jint JNICALL FN(Rotation)(JNIEnv *env, jclass c, jbyteArray frame, jint w, jint h, jint degree, jint gray) {
    return rotate(env, frame, w, h, degree, gray == 1);
}

/* B,G,R rows upside down. */
JNIEXPORT jint JNICALL FN(bmpFlip)(JNIEnv *env, jclass c, jbyteArray bgr, jint w, jint h) {
    unsigned char *buf = bytes(env, bgr, w * h * 3);
    if (!buf) return ERR_PARAM;
    img_swap_rows(buf, w * 3, h);
    done(env, bgr, buf);
    return 0;
}

JNIEXPORT jint JNICALL FN(ImageDistortionInit)(JNIEnv *env, jclass c, jint w, jint h) {
    if (w <= 0 || h <= 0) return ERR_PARAM;
    distortion_width = w;
    distortion_height = h;
    return 0;
}

JNIEXPORT jint JNICALL FN(ImageDistortionDeInit)(JNIEnv *env, jclass c) {
    distortion_width = distortion_height = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(ImageDistortionCorrection)(JNIEnv *env, jclass c, jstring inFile, jstring outFile) {
    if (!distortion_width) return ERR_STATE;
    if (!inFile || !outFile) return ERR_PARAM;
    const char *in = (*env)->GetStringUTFChars(env, inFile, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outFile, NULL);
    FILE *src = fopen(in, "rb"), *dst = src ? fopen(out, "wb") : NULL;
    int ret = dst ? 0 : ERR_DEVICE;
    char buf[8192];
    size_t n;
    while (dst && (n = fread(buf, 1, sizeof buf, src)) > 0) fwrite(buf, 1, n, dst);
    if (src) fclose(src);
    if (dst) fclose(dst);
    (*env)->ReleaseStringUTFChars(env, inFile, in);
    (*env)->ReleaseStringUTFChars(env, outFile, out);
    return ret;
}
