/*
 * STAND-IN natives of the vendor's com.dravelin.thid.THIDFaceSDK (libTHIDFaceSDK): the same
 * plain detector, feature and similarity as the FaceDetect stand-in (face_core.c), called by the
 * stand-in Java class, which does the marshalling.
 */
#include <jni.h>

#include "face_core.h"

#define FN(name) Java_com_dravelin_thid_THIDFaceSDK_##name

JNIEXPORT jint JNICALL FN(nativeTemplateSize)(JNIEnv *env, jclass c) { return FC_FEATURE_LEN; }

/* area: left, top, right, bottom, min size, max size; face receives the rect found. Returns the count. */
JNIEXPORT jint JNICALL FN(nativeDetect)(JNIEnv *env, jclass c, jbyteArray gray, jint w, jint h,
                                        jintArray area, jintArray face) {
    jint a[6], f[4];
    (*env)->GetIntArrayRegion(env, area, 0, 6, a);
    jbyte *g = (*env)->GetByteArrayElements(env, gray, NULL);
    int found = fc_detect((unsigned char *) g, w, h, a, a[4], a[5], f);
    (*env)->ReleaseByteArrayElements(env, gray, g, JNI_ABORT);
    if (found) (*env)->SetIntArrayRegion(env, face, 0, 4, f);
    return found;
}

JNIEXPORT void JNICALL FN(nativeExtract)(JNIEnv *env, jclass c, jbyteArray gray, jint w, jint h,
                                         jintArray rect, jbyteArray feature) {
    jint r[4];
    (*env)->GetIntArrayRegion(env, rect, 0, 4, r);
    jbyte *f = (*env)->GetByteArrayElements(env, feature, NULL);
    jbyte *g = (*env)->GetByteArrayElements(env, gray, NULL);
    fc_feature((unsigned char *) g, w, h, r, (signed char *) f, (*env)->GetArrayLength(env, feature));
    (*env)->ReleaseByteArrayElements(env, gray, g, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, feature, f, 0);
}

JNIEXPORT jfloat JNICALL FN(nativeVerify)(JNIEnv *env, jclass c, jbyteArray f1, jbyteArray f2) {
    if (!f1 || !f2) return 0;
    jbyte *a = (*env)->GetByteArrayElements(env, f1, NULL);
    jbyte *b = (*env)->GetByteArrayElements(env, f2, NULL);
    float s = fc_similarity((signed char *) a, (*env)->GetArrayLength(env, f1),
                            (signed char *) b, (*env)->GetArrayLength(env, f2));
    (*env)->ReleaseByteArrayElements(env, f1, a, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, f2, b, JNI_ABORT);
    return s;
}

JNIEXPORT void JNICALL FN(nativeToGray)(JNIEnv *env, jclass c, jbyteArray argb, jbyteArray gray, jint n) {
    jbyte *src = (*env)->GetByteArrayElements(env, argb, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, gray, NULL);
    img_argb_to_gray((unsigned char *) src, (unsigned char *) dst, n);
    (*env)->ReleaseByteArrayElements(env, argb, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, gray, dst, 0);
}
