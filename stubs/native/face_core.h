/*
 * STAND-IN for the vendor's native face engine, which can't be had here. Shared by the
 * FaceDetect stand-in (libFaceMatchV72 / libFaceMatchV811) and the THIDFaceSDK stand-in
 * (libTHIDFaceSDK). See face_core.c for what each call computes.
 */
#ifndef FACE_CORE_H
#define FACE_CORE_H

/* Feature length the stand-in reports (jnigetFeatLen, THIDFaceSDK.templateSize). */
#define FC_FEATURE_LEN 512
/* Number of slots of the quality array that FaceDetect.fillQualityScore reads. */
#define FC_QUALITY_SLOTS 17
/* Number of attribute values, in FaceDetect.getFaceAttributes' order. */
#define FC_ATTR_SLOTS 11

/* rect and roi are {left, top, right, bottom}, right and bottom exclusive. */
int fc_detect(const unsigned char *gray, int w, int h, const int roi[4],
              int minSize, int maxSize, int face[4]);
void fc_feature(const unsigned char *gray, int w, int h, const int rect[4],
                signed char *feat, int len);
float fc_similarity(const signed char *a, int alen, const signed char *b, int blen);
int fc_quality(const unsigned char *gray, int w, int h, const int rect[4], float *q);
int fc_attributes(const unsigned char *gray, int w, int h, const int rect[4], float *attr);

/* Pixel conversions and NV21 geometry (image.c), shared with the camera stand-in. */
void img_argb_to_gray(const unsigned char *argb, unsigned char *gray, int n);
void img_rgb565_to_gray(const unsigned char *rgb, unsigned char *gray, int n);
int img_nv21_rotate(unsigned char *buf, int w, int h, int degree);
int img_gray_rotate(unsigned char *buf, int w, int h, int degree);
void img_nv21_mirror(unsigned char *buf, int w, int h, int stride);
void img_nv21_flip(unsigned char *buf, int w, int h);
/* Reverses the order of rows rows of rowBytes bytes each. */
void img_swap_rows(unsigned char *plane, int rowBytes, int rows);

#endif
