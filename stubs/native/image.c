/*
 * STAND-IN helpers for the vendor's native libraries: pixel conversions and NV21 geometry, real
 * and in place. NV21 is a Y plane of w*h bytes followed by h/2 rows of w bytes of V,U pairs.
 */
#include <stdlib.h>
#include <string.h>

#include "face_core.h"

static unsigned char luma(int r, int g, int b) { return (unsigned char) ((77 * r + 150 * g + 29 * b) >> 8); }

/* Bytes as Bitmap.copyPixelsToBuffer gives ARGB_8888 on this host: A,R,G,B per pixel. */
void img_argb_to_gray(const unsigned char *argb, unsigned char *gray, int n) {
    for (int i = 0; i < n; i++) gray[i] = luma(argb[4 * i + 1], argb[4 * i + 2], argb[4 * i + 3]);
}

/* RGB_565 as little-endian 16-bit pixels. */
void img_rgb565_to_gray(const unsigned char *rgb, unsigned char *gray, int n) {
    for (int i = 0; i < n; i++) {
        int v = rgb[2 * i] | rgb[2 * i + 1] << 8;
        gray[i] = luma((v >> 11 & 31) * 255 / 31, (v >> 5 & 63) * 255 / 63, (v & 31) * 255 / 31);
    }
}

/* Rotates a plane of w x h elements of es bytes clockwise by degree (90, 180 or 270). */
static void rotate_plane(unsigned char *p, int w, int h, int es, int degree, unsigned char *tmp) {
    memcpy(tmp, p, (size_t) w * h * es);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int nx = w - 1 - x, ny = h - 1 - y, nw = w;
            if (degree == 90) { nx = h - 1 - y; ny = x; nw = h; }
            else if (degree == 270) { nx = y; ny = w - 1 - x; nw = h; }
            memcpy(p + ((size_t) ny * nw + nx) * es, tmp + ((size_t) y * w + x) * es, es);
        }
}

static int rotate(unsigned char *buf, int w, int h, int degree, int nv21) {
    degree = ((degree % 360) + 360) % 360;
    if (degree == 0) return 0;
    if (degree % 90 != 0) return -4;
    unsigned char *tmp = malloc((size_t) w * h);
    if (!tmp) return -5;
    rotate_plane(buf, w, h, 1, degree, tmp);
    if (nv21) rotate_plane(buf + (size_t) w * h, w / 2, h / 2, 2, degree, tmp);
    free(tmp);
    return 0;
}

int img_nv21_rotate(unsigned char *buf, int w, int h, int degree) { return rotate(buf, w, h, degree, 1); }

int img_gray_rotate(unsigned char *buf, int w, int h, int degree) { return rotate(buf, w, h, degree, 0); }

/* Reverses the n elements of es bytes that start at p. */
static void reverse(unsigned char *p, int n, int es) {
    unsigned char t[2];
    for (int i = 0, j = n - 1; i < j; i++, j--) {
        memcpy(t, p + i * es, es);
        memcpy(p + i * es, p + j * es, es);
        memcpy(p + j * es, t, es);
    }
}

/* Left-right mirror of a semi-planar frame whose rows are stride bytes apart. */
void img_nv21_mirror(unsigned char *buf, int w, int h, int stride) {
    for (int y = 0; y < h; y++) reverse(buf + (size_t) y * stride, w, 1);
    for (int y = 0; y < h / 2; y++) reverse(buf + (size_t) stride * h + (size_t) y * stride, w / 2, 2);
}

void img_swap_rows(unsigned char *plane, int rowBytes, int rows) {
    unsigned char *t = malloc(rowBytes);
    for (int i = 0, j = rows - 1; i < j; i++, j--) {
        memcpy(t, plane + (size_t) i * rowBytes, rowBytes);
        memcpy(plane + (size_t) i * rowBytes, plane + (size_t) j * rowBytes, rowBytes);
        memcpy(plane + (size_t) j * rowBytes, t, rowBytes);
    }
    free(t);
}

/* Upside down: Y rows and V,U rows each in reverse order. */
void img_nv21_flip(unsigned char *buf, int w, int h) {
    img_swap_rows(buf, w, h);
    img_swap_rows(buf + (size_t) w * h, w, h / 2);
}
