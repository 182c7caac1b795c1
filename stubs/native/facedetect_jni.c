/*
 * STAND-IN for the vendor's face-matching library behind com.GALDETOR.FaceSDK.FaceDetect
 * (built as libFaceMatchV72 and libFaceMatchV811 from this one source). It holds no model and
 * verifies no licence: init always refuses with -10 (THID_COMMON_E_LICENSE), and feature
 * extraction and comparison refuse the same way unless the calling FaceDetect's `initialized`
 * is set, which only a successful init does. Detection, features, similarity, quality and
 * attributes are the plain image rules of face_core.c; the conversions and NV21 rotation are
 * real (image.c).
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#include "face_core.h"

#define FN(name) Java_com_GALDETOR_FaceSDK_FaceDetect_##name
#define THID_COMMON_E_LICENSE (-10)
#define ERR_INVALID_PARAM (-4)
#define MAX_FACES 20

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static char lib_path[1024], lic_path[1024], assets_path[1024];
/* tracker state: the last face seen and its id */
static int track_rect[4], track_id, track_next = 1, track_valid;

static void keep(JNIEnv *env, jstring s, char *dst) {
    dst[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    strncpy(dst, c, 1023);
    dst[1023] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL FN(jniSetFaceDetectLibPath)(JNIEnv *env, jobject o, jstring lib, jstring lic) {
    keep(env, lib, lib_path);
    keep(env, lic, lic_path);
    return 0;
}

JNIEXPORT jint JNICALL FN(jniSetAssetsInfo)(JNIEnv *env, jobject o, jobject assets, jstring path) {
    keep(env, path, assets_path);
    return 0;
}

/* No licence can be verified by the stand-in, and none is made: init always refuses. */
JNIEXPORT jint JNICALL FN(jniInitFaceDetect)(JNIEnv *env, jobject o) { return THID_COMMON_E_LICENSE; }

JNIEXPORT jint JNICALL FN(jniUninitFaceDetect)(JNIEnv *env, jobject o) { return 0; }

/* The licence state is the caller's own: FaceDetect.initialized. */
static int licensed(JNIEnv *env, jobject o) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "initialized", "Z");
    return (*env)->GetBooleanField(env, o, f);
}

JNIEXPORT jint JNICALL FN(jnigetFeatLen)(JNIEnv *env, jobject o) { return FC_FEATURE_LEN; }

JNIEXPORT jint JNICALL FN(jniGetFaceDetectSDKVersion)(JNIEnv *env, jobject o, jlongArray out) {
    static const jlong version[] = {8, 1, 1, 0};
    if (!out) return ERR_INVALID_PARAM;
    jsize n = (*env)->GetArrayLength(env, out);
    (*env)->SetLongArrayRegion(env, out, 0, n < 4 ? n : 4, version);
    return 0;
}

/* Gray frame of at least w*h bytes, or NULL. */
static jbyte *gray_of(JNIEnv *env, jbyteArray a, int w, int h) {
    if (!a || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, a) < (jsize) w * h) return NULL;
    return (*env)->GetByteArrayElements(env, a, NULL);
}

static int run_detect(JNIEnv *env, jbyteArray gray, jintArray data, int w, int h, int tracking) {
    if (!data || (*env)->GetArrayLength(env, data) < 8 * MAX_FACES + 4) return ERR_INVALID_PARAM;
    jbyte *g = gray_of(env, gray, w, h);
    if (!g) return ERR_INVALID_PARAM;
    jint d[8 * MAX_FACES + 4];
    (*env)->GetIntArrayRegion(env, data, 0, 8, d);
    int roi[4] = {d[2], d[3], d[4], d[5]}, face[4];
    int found = fc_detect((unsigned char *) g, w, h, roi, d[6], d[7], face);
    (*env)->ReleaseByteArrayElements(env, gray, g, JNI_ABORT);
    memset(d, 0, sizeof d);
    d[0] = found;
    if (found) {
        int id = 1;
        if (tracking) {
            pthread_mutex_lock(&state_lock);
            int cx = (face[0] + face[2]) / 2, cy = (face[1] + face[3]) / 2;
            if (!(track_valid && cx >= track_rect[0] && cx < track_rect[2] && cy >= track_rect[1] && cy < track_rect[3]))
                track_id = track_next++;
            memcpy(track_rect, face, sizeof face);
            track_valid = 1;
            id = track_id;
            pthread_mutex_unlock(&state_lock);
        }
        d[1] = id;
        memcpy(&d[2], face, sizeof face);
    } else if (tracking) {
        pthread_mutex_lock(&state_lock);
        track_valid = 0;
        pthread_mutex_unlock(&state_lock);
    }
    (*env)->SetIntArrayRegion(env, data, 0, 8 * MAX_FACES + 4, d);
    return 0;
}

JNIEXPORT jint JNICALL FN(jniFaceDetect)(JNIEnv *env, jobject o, jbyteArray gray, jintArray data, jint w, jint h) {
    return run_detect(env, gray, data, w, h, 0);
}

JNIEXPORT jint JNICALL FN(jniFaceTracking)(JNIEnv *env, jobject o, jbyteArray gray, jintArray data, jint w, jint h) {
    return run_detect(env, gray, data, w, h, 1);
}

static int rect_of(JNIEnv *env, jintArray a, int r[4]) {
    if (!a || (*env)->GetArrayLength(env, a) < 4) return 0;
    (*env)->GetIntArrayRegion(env, a, 0, 4, r);
    return 1;
}

JNIEXPORT jint JNICALL FN(jniFaceFeatureExtrat)(JNIEnv *env, jobject o, jbyteArray gray, jint w, jint h,
                                                jintArray region, jbyteArray feature) {
    int r[4];
    if (!licensed(env, o)) return THID_COMMON_E_LICENSE;
    if (!feature || !rect_of(env, region, r)) return ERR_INVALID_PARAM;
    jbyte *g = gray_of(env, gray, w, h);
    if (!g) return ERR_INVALID_PARAM;
    jbyte *f = (*env)->GetByteArrayElements(env, feature, NULL);
    fc_feature((unsigned char *) g, w, h, r, (signed char *) f, (*env)->GetArrayLength(env, feature));
    (*env)->ReleaseByteArrayElements(env, gray, g, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, feature, f, 0);
    return 0;
}

/* Scores feature against each entry of features; a null entry scores 0. */
static int score_all(JNIEnv *env, jbyteArray feature, jobjectArray features, jfloatArray scores) {
    if (!feature || !features || !scores) return ERR_INVALID_PARAM;
    jsize n = (*env)->GetArrayLength(env, features);
    if ((*env)->GetArrayLength(env, scores) < n) return ERR_INVALID_PARAM;
    jsize alen = (*env)->GetArrayLength(env, feature);
    jbyte *a = (*env)->GetByteArrayElements(env, feature, NULL);
    for (jsize i = 0; i < n; i++) {
        jbyteArray other = (jbyteArray) (*env)->GetObjectArrayElement(env, features, i);
        float s = 0;
        if (other) {
            jbyte *b = (*env)->GetByteArrayElements(env, other, NULL);
            s = fc_similarity((signed char *) a, alen, (signed char *) b, (*env)->GetArrayLength(env, other));
            (*env)->ReleaseByteArrayElements(env, other, b, JNI_ABORT);
            (*env)->DeleteLocalRef(env, other);
        }
        (*env)->SetFloatArrayRegion(env, scores, i, 1, &s);
    }
    (*env)->ReleaseByteArrayElements(env, feature, a, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL FN(jniOneFeatVerifyToNFeat)(JNIEnv *env, jobject o, jbyteArray feature,
                                                   jobjectArray features, jfloatArray scores) {
    if (!licensed(env, o)) return THID_COMMON_E_LICENSE;
    return score_all(env, feature, features, scores);
}

JNIEXPORT jint JNICALL FN(jniFaceVerifyFeat)(JNIEnv *env, jobject o, jbyteArray feature, jobjectArray features,
                                             jint flen1, jint flen2, jintArray randCode, jfloatArray scores) {
    if (!licensed(env, o)) return THID_COMMON_E_LICENSE;
    return score_all(env, feature, features, scores);
}

/* fc_quality or fc_attributes of the frame's face rect into out. */
static int face_stats(JNIEnv *env, jbyteArray gray, int w, int h, jintArray faceRect, int attributes, float *out) {
    int r[4];
    if (!rect_of(env, faceRect, r)) return ERR_INVALID_PARAM;
    jbyte *g = gray_of(env, gray, w, h);
    if (!g) return ERR_INVALID_PARAM;
    int ret = attributes ? fc_attributes((unsigned char *) g, w, h, r, out) : fc_quality((unsigned char *) g, w, h, r, out);
    (*env)->ReleaseByteArrayElements(env, gray, g, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL FN(jniGetFaceQuality)(JNIEnv *env, jobject o, jbyteArray gray, jbyteArray faceData,
                                             jint w, jint h, jintArray faceRect, jfloatArray quality, jbyteArray extra) {
    float q[FC_QUALITY_SLOTS];
    if (!quality || (*env)->GetArrayLength(env, quality) < FC_QUALITY_SLOTS) return ERR_INVALID_PARAM;
    int ret = face_stats(env, gray, w, h, faceRect, 0, q);
    if (ret == 0) (*env)->SetFloatArrayRegion(env, quality, 0, FC_QUALITY_SLOTS, q);
    return ret;
}

JNIEXPORT jint JNICALL FN(jniGetFaceAttr)(JNIEnv *env, jobject o, jbyteArray gray, jint w, jint h,
                                          jintArray faceRect, jfloatArray attr) {
    float a[FC_ATTR_SLOTS];
    if (!attr || (*env)->GetArrayLength(env, attr) < FC_ATTR_SLOTS) return ERR_INVALID_PARAM;
    int ret = face_stats(env, gray, w, h, faceRect, 1, a);
    if (ret == 0) (*env)->SetFloatArrayRegion(env, attr, 0, FC_ATTR_SLOTS, a);
    return ret;
}

JNIEXPORT jint JNICALL FN(jniInitFaceExpression)(JNIEnv *env, jobject o, jstring modelPath) {
    return modelPath ? 0 : ERR_INVALID_PARAM;
}

/* ageGender[0] the age, [1] the gender (1 male), from the attribute rules. */
JNIEXPORT jint JNICALL FN(jniGetFaceExpressionEx)(JNIEnv *env, jobject o, jbyteArray gray, jintArray faceRect,
                                                  jintArray ageGender, jint w, jint h) {
    float a[FC_ATTR_SLOTS];
    if (!ageGender || (*env)->GetArrayLength(env, ageGender) < 2) return ERR_INVALID_PARAM;
    int ret = face_stats(env, gray, w, h, faceRect, 1, a);
    if (ret == 0) {
        jint out[2] = {(jint) (a[2] + 0.5f), a[0] > 0.5f};
        (*env)->SetIntArrayRegion(env, ageGender, 0, 2, out);
    }
    return ret;
}

static int convert(JNIEnv *env, jbyteArray in, jbyteArray out, int w, int h, int bpp) {
    if (!in || !out || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, in) < (jsize) w * h * bpp
        || (*env)->GetArrayLength(env, out) < (jsize) w * h)
        return ERR_INVALID_PARAM;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    if (bpp == 4) img_argb_to_gray((unsigned char *) src, (unsigned char *) dst, w * h);
    else img_rgb565_to_gray((unsigned char *) src, (unsigned char *) dst, w * h);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return 0;
}

JNIEXPORT jint JNICALL FN(jniARGBtoGray)(JNIEnv *env, jobject o, jbyteArray in, jbyteArray out, jint w, jint h) {
    return convert(env, in, out, w, h, 4);
}

JNIEXPORT jint JNICALL FN(jniRGB565toGray)(JNIEnv *env, jobject o, jbyteArray in, jbyteArray out, jint w, jint h) {
    return convert(env, in, out, w, h, 2);
}

/* Rotates an NV21 frame clockwise by nRotate degrees, then mirrors it left-right if nFlip is set. */
JNIEXPORT jint JNICALL FN(jniYUVRoate)(JNIEnv *env, jobject o, jbyteArray frame, jint w, jint h,
                                       jint nRotate, jint nFlip) {
    if (!frame || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, frame) < (jsize) w * h * 3 / 2)
        return ERR_INVALID_PARAM;
    jbyte *buf = (*env)->GetByteArrayElements(env, frame, NULL);
    int ret = img_nv21_rotate((unsigned char *) buf, w, h, nRotate);
    if (ret == 0 && nFlip) {
        int quarter = ((nRotate % 360) + 360) % 360 % 180 != 0;
        img_nv21_mirror((unsigned char *) buf, quarter ? h : w, quarter ? w : h, quarter ? h : w);
    }
    (*env)->ReleaseByteArrayElements(env, frame, buf, 0);
    return ret;
}
