/*
 * STAND-IN for the vendor's native face engine (no model, no licence; plain image rules).
 * What it computes, on an 8-bit gray frame:
 * - detection: the background level is the mean of a 2-pixel ring at the search rect's edge; a
 *   face is the bounding box of the pixels farther from it than max(32, 3 * the ring's spread),
 *   kept when those pixels fill at least a quarter of the box and its width lies in min..max.
 * - feature: the inner 60% of the face rect (the outline left out) averaged down to a square grid
 *   of gray cells (the largest that fits the feature length, at most 32x32), normalised to zero
 *   mean and unit spread, 40 per unit.
 * - similarity: the correlation of two features, negative values taken as 0; a missing feature
 *   scores 0.
 * - quality and attributes: statistics of the face rect, as written beside each slot below.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "face_core.h"

static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
static float clampf(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

/* Clamps rect to the image; returns 0 when nothing of it is left. */
static int clip(const int in[4], int w, int h, int out[4]) {
    out[0] = clampi(in[0], 0, w);
    out[1] = clampi(in[1], 0, h);
    out[2] = clampi(in[2], 0, w);
    out[3] = clampi(in[3], 0, h);
    return out[2] > out[0] && out[3] > out[1];
}

/* Mean and standard deviation of the rows y0..y1 (exclusive) of rect r. */
static void band_stats(const unsigned char *g, int w, const int r[4], int y0, int y1,
                       float *mean, float *std) {
    double s = 0, s2 = 0;
    long n = 0;
    for (int y = y0; y < y1; y++)
        for (int x = r[0]; x < r[2]; x++) {
            int p = g[y * w + x];
            s += p;
            s2 += (double) p * p;
            n++;
        }
    if (n == 0) { *mean = 0; *std = 0; return; }
    *mean = (float) (s / n);
    *std = (float) sqrt(fmax(0, s2 / n - (s / n) * (s / n)));
}

int fc_detect(const unsigned char *g, int w, int h, const int roi[4],
              int minSize, int maxSize, int face[4]) {
    int r[4];
    if (!g || !clip(roi, w, h, r) || r[2] - r[0] < 5 || r[3] - r[1] < 5) return 0;
    double s = 0, s2 = 0;
    long n = 0;
    for (int y = r[1]; y < r[3]; y++)
        for (int x = r[0]; x < r[2]; x++) {
            if (x >= r[0] + 2 && x < r[2] - 2 && y >= r[1] + 2 && y < r[3] - 2) continue;
            int p = g[y * w + x];
            s += p;
            s2 += (double) p * p;
            n++;
        }
    double mean = s / n;
    double thr = fmax(32, 3 * sqrt(fmax(0, s2 / n - mean * mean)));
    int x0 = w, y0 = h, x1 = -1, y1 = -1;
    long far = 0;
    for (int y = r[1]; y < r[3]; y++)
        for (int x = r[0]; x < r[2]; x++)
            if (fabs(g[y * w + x] - mean) > thr) {
                far++;
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
    if (far == 0) return 0;
    int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
    if (far * 4 < (long) bw * bh || bw < minSize || bw > maxSize) return 0;
    face[0] = x0;
    face[1] = y0;
    face[2] = x1 + 1;
    face[3] = y1 + 1;
    return 1;
}

void fc_feature(const unsigned char *g, int w, int h, const int rect[4],
                signed char *feat, int len) {
    int r[4], inner[4] = {rect[0] + (rect[2] - rect[0]) / 5, rect[1] + (rect[3] - rect[1]) / 5,
                          rect[2] - (rect[2] - rect[0]) / 5, rect[3] - (rect[3] - rect[1]) / 5};
    memset(feat, 0, len);
    int grid = (int) sqrt((double) len);
    if (grid > 32) grid = 32;
    if (!g || grid < 2 || !clip(inner, w, h, r)) return;
    int rw = r[2] - r[0], rh = r[3] - r[1];
    float *cells = malloc(sizeof(float) * grid * grid);
    double s = 0, s2 = 0;
    for (int cy = 0; cy < grid; cy++)
        for (int cx = 0; cx < grid; cx++) {
            int xa = r[0] + cx * rw / grid, xb = r[0] + (cx + 1) * rw / grid;
            int ya = r[1] + cy * rh / grid, yb = r[1] + (cy + 1) * rh / grid;
            if (xb <= xa) xb = xa + 1;
            if (yb <= ya) yb = ya + 1;
            double sum = 0;
            for (int y = ya; y < yb; y++)
                for (int x = xa; x < xb; x++) sum += g[y * w + x];
            float c = (float) (sum / ((xb - xa) * (yb - ya)));
            cells[cy * grid + cx] = c;
            s += c;
            s2 += (double) c * c;
        }
    int n = grid * grid;
    double mean = s / n, std = sqrt(fmax(0, s2 / n - mean * mean));
    if (std > 1e-3)
        for (int i = 0; i < n; i++)
            feat[i] = (signed char) clampi((int) lround((cells[i] - mean) / std * 40), -127, 127);
    free(cells);
}

float fc_similarity(const signed char *a, int alen, const signed char *b, int blen) {
    if (!a || !b) return 0;
    int n = alen < blen ? alen : blen;
    double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
    for (int i = 0; i < n; i++) {
        sa += a[i];
        sb += b[i];
        saa += (double) a[i] * a[i];
        sbb += (double) b[i] * b[i];
        sab += (double) a[i] * b[i];
    }
    if (n == 0) return 0;
    double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
    if (va <= 0 || vb <= 0) return 0;
    double corr = (sab - sa * sb / n) / sqrt(va * vb);
    return (float) clampf((float) corr, 0, 1);
}

/* Mean squared gradient over the rect: falls when a picture is blurred. */
static float gradient_energy(const unsigned char *g, int w, const int r[4]) {
    double e = 0;
    long n = 0;
    for (int y = r[1]; y < r[3] - 1; y++)
        for (int x = r[0]; x < r[2] - 1; x++) {
            int gx = g[y * w + x + 1] - g[y * w + x];
            int gy = g[(y + 1) * w + x] - g[y * w + x];
            e += gx * gx + gy * gy;
            n++;
        }
    return n ? (float) (e / n) : 0;
}

static float pack4(int b0, int b1, int b2, int b3) {
    unsigned int v = (b0 & 255) | (b1 & 255) << 8 | (b2 & 255) << 16 | (unsigned int) (b3 & 255) << 24;
    float f;
    memcpy(&f, &v, sizeof f);
    return f;
}

int fc_quality(const unsigned char *g, int w, int h, const int rect[4], float *q) {
    int r[4];
    if (!g || !q || !clip(rect, w, h, r)) return -4;
    int rw = r[2] - r[0], rh = r[3] - r[1];
    float mean, std, topMean, lowMean, eyeStd, mouthStd, unused;
    band_stats(g, w, r, r[1], r[3], &mean, &std);
    band_stats(g, w, r, r[1], r[1] + rh / 2, &topMean, &unused);
    band_stats(g, w, r, r[1] + rh / 2, r[3], &lowMean, &unused);
    band_stats(g, w, r, r[1] + rh * 3 / 10, r[1] + rh / 2, &unused, &eyeStd);
    band_stats(g, w, r, r[1] + rh * 7 / 10, r[1] + rh * 9 / 10, &unused, &mouthStd);
    long over = 0, under = 0, dark = 0, eyePixels = 0, nLeft = 0;
    int lo = 255, hi = 0;
    double asym = 0, left = 0, right = 0;
    for (int y = r[1]; y < r[3]; y++)
        for (int x = r[0]; x < r[2]; x++) {
            int p = g[y * w + x];
            over += p > 240;
            under += p < 15;
            if (p < lo) lo = p;
            if (p > hi) hi = p;
            asym += abs(p - g[y * w + (r[0] + r[2] - 1 - x)]);
            if (x - r[0] < rw / 2) {
                left += p;
                nLeft++;
            } else {
                right += p;
            }
            if (y >= r[1] + rh * 3 / 10 && y < r[1] + rh / 2) {
                eyePixels++;
                dark += p < 40;
            }
        }
    long n = (long) rw * rh;
    /* spread of the means of a 4x4 grid of blocks: 0 for an even region */
    double bs = 0, bs2 = 0;
    for (int by = 0; by < 4; by++)
        for (int bx = 0; bx < 4; bx++) {
            int b[4] = {r[0] + bx * rw / 4, r[1] + by * rh / 4, r[0] + (bx + 1) * rw / 4, r[1] + (by + 1) * rh / 4};
            float m = 0, s = 0;
            if (b[2] > b[0]) band_stats(g, w, b, b[1], b[3], &m, &s);
            bs += m;
            bs2 += (double) m * m;
        }
    float e = gradient_energy(g, w, r);
    float sharp = e / (e + 200);
    float overF = (float) over / n, underF = (float) under / n;
    int position = rw < 20 ? 4 : (rect[0] < 0 ? 2 : (rect[2] > w ? 3 : 1));
    float leftMean = nLeft ? (float) (left / nLeft) : mean, rightMean = n > nLeft ? (float) (right / (n - nLeft)) : mean;
    float yaw = clampf((leftMean - rightMean) / 255 * 90, -45, 45);
    float pitch = clampf((topMean - lowMean) / 255 * 90, -45, 45);
    q[0] = 100 * sharp * clampf(1 - overF - underF, 0, 1) * (position == 1 ? 1.0f : 0.5f); /* score */
    q[1] = (float) (asym / n / 255 * 3);                            /* symmetry, 0 = mirror-even */
    q[2] = mean;                                                    /* brightness mean */
    q[3] = std;                                                     /* brightness spread */
    q[4] = overF;                                                   /* share over 240 */
    q[5] = underF;                                                  /* share under 15 */
    q[6] = (float) (hi - lo);                                       /* contrast */
    q[7] = sharp;                                                   /* e / (e + 200) */
    q[8] = clampf((float) sqrt(fmax(0, bs2 / 16 - (bs / 16) * (bs / 16))) / 128, 0, 1); /* homogeneity */
    q[9] = 1 - sharp;                                               /* blur */
    q[10] = pack4(position, eyeStd < 8, hi - lo,                     /* eyes closed: even eye band */
                  eyePixels && dark * 10 > eyePixels * 3);          /* glasses: dark eye band */
    q[11] = 0.4f * rw;                                              /* eye distance */
    q[12] = yaw;                                                    /* left half vs right half */
    q[13] = pitch;                                                  /* upper half vs lower half */
    q[14] = 255 * (1 - (fabsf(yaw) + fabsf(pitch)) / 90);           /* frontality */
    q[15] = (float) rh;                                             /* face height */
    q[16] = pack4(overF + underF > 0.5f, mouthStd < 8, 0, 0);       /* recaptured photo, mouth closed */
    return 0;
}

int fc_attributes(const unsigned char *g, int w, int h, const int rect[4], float *a) {
    float q[FC_QUALITY_SLOTS];
    int r[4];
    if (fc_quality(g, w, h, rect, q) != 0 || !clip(rect, w, h, r)) return -4;
    int rh = r[3] - r[1];
    float lowMean, eyeStd, mouthStd, unused;
    band_stats(g, w, r, r[1] + rh * 2 / 3, r[3], &lowMean, &unused);
    band_stats(g, w, r, r[1] + rh * 3 / 10, r[1] + rh / 2, &unused, &eyeStd);
    band_stats(g, w, r, r[1] + rh * 7 / 10, r[1] + rh * 9 / 10, &unused, &mouthStd);
    unsigned int packed;
    memcpy(&packed, &q[10], sizeof packed);
    float eye = clampf(eyeStd / 64, 0, 1), mouth = clampf(mouthStd / 64, 0, 1);
    a[0] = 1 - lowMean / 255;                    /* male: darkness of the lower third */
    a[1] = (float) (packed >> 24 & 255);         /* glasses: dark eye band */
    a[2] = 10 + 60 * q[7];                       /* age: 10 + 60 * sharpness (texture) */
    /* expressions from the eye and mouth bands' contrast, normalised to sum 1 */
    float ex[7] = {eye * (1 - mouth), fabsf(q[13]) / 45, eye * mouth * 0.5f, mouth,
                   1 - (eye + mouth) / 2, (1 - mouth) * 0.5f, eye * mouth};
    float sum = 0;
    for (int i = 0; i < 7; i++) sum += ex[i];
    for (int i = 0; i < 7; i++) a[3 + i] = sum > 0 ? ex[i] / sum : 1.0f / 7;
    a[10] = q[3] / 255;                          /* uigur: brightness spread */
    return 0;
}
