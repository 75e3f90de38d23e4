/*
 * native-lib: the AI colour tool's mask work behind HamProcessing (AIColor*). Masks go through
 * mask_read/mask_write (0 = out, 255 = in); a layer written for the surface to draw over the photo holds
 * its colour with the mask as alpha. Hue is in degrees (0..359), lightness and saturation 0..255.
 */
#include <math.h>
#include <string.h>
#include "native-lib.h"

static float hue_of(float r, float g, float b, float mx, float d) {
    float h = mx == r ? fmodf((g - b) / d + 6, 6) : mx == g ? (b - r) / d + 2 : (r - g) / d + 4;
    return h * 60;
}

/* The pixel's hue and lightness and saturation (HLS), or value and saturation (HSV), each 0..1 but hue. */
static void split(jint p, int hsv, float *h, float *l, float *s) {
    float r = ((p >> 16) & 255) / 255.f, g = ((p >> 8) & 255) / 255.f, b = (p & 255) / 255.f;
    float mx = fmaxf(r, fmaxf(g, b)), mn = fminf(r, fminf(g, b)), d = mx - mn;
    *h = d > 0 ? hue_of(r, g, b, mx, d) : 0;
    *l = hsv ? mx : (mx + mn) / 2;
    *s = d <= 0 ? 0 : hsv ? d / mx : *l > 0.5f ? d / (2 - mx - mn) : d / (mx + mn);
}

/* RGB from hue, lightness (or value) and saturation: chroma c spread by the hue's sector, plus m. */
static jint join(float h, int hsv, float l, float s) {
    float c = hsv ? l * s : (1 - fabsf(2 * l - 1)) * s, x = c * (1 - fabsf(fmodf(h / 60, 2) - 1));
    float m = hsv ? l - c : l - c / 2, rgb[3];
    int sec = (int) (h / 60) % 6;
    rgb[0] = sec == 0 || sec == 5 ? c : sec == 1 || sec == 4 ? x : 0;
    rgb[1] = sec == 1 || sec == 2 ? c : sec == 0 || sec == 3 ? x : 0;
    rgb[2] = sec == 3 || sec == 4 ? c : sec == 2 || sec == 5 ? x : 0;
    return (clamp((int) ((rgb[0] + m) * 255 + 0.5f)) << 16) | (clamp((int) ((rgb[1] + m) * 255 + 0.5f)) << 8)
           | clamp((int) ((rgb[2] + m) * 255 + 0.5f));
}

static float unit(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

/* bitmap recoloured into out with the mask as alpha: hue set to `hue` (kept if negative), lightness or value
   and saturation moved by dl and ds. */
static void recolour(JNIEnv *env, jobject bitmap, jobject mask, jobject out, int hue, int dl, int ds, int hsv) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h);
    unsigned char *m = mask_read(env, mask, w, h);
    for (int i = 0; i < w * h; i++) {
        float H, L, S;
        split(p[i], hsv, &H, &L, &S);
        if (hue >= 0) H = (float) (hue % 360);
        p[i] = (jint) (((unsigned) m[i] << 24) | join(H, hsv, unit(L + dl / 255.f), unit(S + ds / 255.f)));
    }
    set_pixels(env, out, p, w, h);
    free(p);
    free(m);
}

/* (bitmap, mask, out, hue, value change, saturation change): the HSV twin of the HLS recolour. No caller. */
JNIEXPORT void JNICALL FN(nativeGetPartialRegionHSV)(JNIEnv *env, jclass cls, jobject bitmap, jobject mask, jobject out,
                                                     jint hue, jint dv, jint ds) {
    recolour(env, bitmap, mask, out, hue, dv, ds, 1);
}

/* SubHLS in LS mode: lightness and saturation moved, hue kept (the last int is 0 at the caller). */
JNIEXPORT void JNICALL FN(nativeGetPartialRegionLS)(JNIEnv *env, jclass cls, jobject bitmap, jobject mask, jobject out,
                                                    jint dl, jint ds, jint hue) {
    recolour(env, bitmap, mask, out, -1, dl, ds, 0);
}

/* SubHLS: the masked region takes the hue, its lightness and saturation move (level is 0 at the caller). */
JNIEXPORT void JNICALL FN(nativeGetPartialRegionHLS)(JNIEnv *env, jclass cls, jobject bitmap, jobject mask, jobject out,
                                                     jint hue, jint dl, jint ds, jint level) {
    recolour(env, bitmap, mask, out, hue, dl, ds, 0);
}

/* The mask's area in whole pixels (sum of values / 255). */
JNIEXPORT jint JNICALL FN(nativeSumAlphaChannel)(JNIEnv *env, jclass cls, jobject bitmap) {
    jint w, h;
    bitmap_size(env, bitmap, &w, &h);
    unsigned char *m = mask_read(env, bitmap, w, h);
    long sum = 0;
    for (int i = 0; i < w * h; i++) sum += m[i];
    free(m);
    return (jint) (sum / 255);
}

/* Mean hue (circular), lightness and saturation of the masked pixels, weighted by the mask; 0s if empty. */
JNIEXPORT jintArray JNICALL FN(nativeGetHLSMean)(JNIEnv *env, jclass cls, jobject bitmap, jobject mask) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h), out[3] = { 0, 0, 0 };
    unsigned char *m = mask_read(env, mask, w, h);
    double sx = 0, sy = 0, sl = 0, ss = 0, n = 0;
    for (int i = 0; i < w * h; i++) {
        float H, L, S;
        if (!m[i]) continue;
        split(p[i], 0, &H, &L, &S);
        sx += m[i] * cos(H * M_PI / 180); sy += m[i] * sin(H * M_PI / 180);
        sl += m[i] * L; ss += m[i] * S; n += m[i];
    }
    if (n > 0) {
        out[0] = ((int) lround(atan2(sy, sx) * 180 / M_PI) + 360) % 360;
        out[1] = (jint) lround(sl / n * 255);
        out[2] = (jint) lround(ss / n * 255);
    }
    free(p);
    free(m);
    return int_array(env, 3, out);
}

/* The segmentation buffer's mask (bitmap, e.g. 256 x 256 ALPHA_8) whose top left sx x sy holds the photo,
   scaled to width x height. */
static unsigned char *buffer_mask(JNIEnv *env, jobject bitmap, int sx, int sy, int width, int height) {
    jint bw, bh;
    bitmap_size(env, bitmap, &bw, &bh);
    unsigned char *m = mask_read(env, bitmap, bw, bh), *out = malloc((size_t) width * height);
    jint *a = malloc(sizeof(jint) * bw * bh), *d = malloc(sizeof(jint) * width * height);
    for (int i = 0; i < bw * bh; i++) a[i] = m[i];
    resample(a, bw, 0, 0, sx < bw ? sx : bw, sy < bh ? sy : bh, d, width, 0, 0, width, height);
    for (int i = 0; i < width * height; i++) out[i] = (unsigned char) (d[i] & 255);
    free(m); free(a); free(d);
    return out;
}

JNIEXPORT void JNICALL FN(nativeGetMaskFromBuffer)(JNIEnv *env, jclass cls, jobject bitmap, jint sx, jint sy,
                                                   jint width, jint height, jobject mask) {
    unsigned char *m = buffer_mask(env, bitmap, sx, sy, width, height);
    mask_write(env, mask, m, width, height);
    free(m);
}

/* addmask less the buffer's region into mask: the region, blurred over `blur` pixels, removes every pixel
   where it is above `threshold` (SubMask passes 12, 60 for hair less face, skin and ground; 6, 100 for the
   ground less the person). */
JNIEXPORT void JNICALL FN(nativeGetMaskFromBufferWithSubtract)(JNIEnv *env, jclass cls, jobject bitmap, jint sx, jint sy,
        jint width, jint height, jobject mask, jobject addmask, jint blur, jint threshold) {
    unsigned char *sub = buffer_mask(env, bitmap, sx, sy, width, height), *m = mask_read(env, addmask, width, height);
    blur_plane(sub, width, height, blur, 3);
    for (int i = 0; i < width * height; i++) if (sub[i] > threshold) m[i] = 0;
    mask_write(env, mask, m, width, height);
    free(sub);
    free(m);
}

/* layer laid over bitmap through the mask at level percent; returns how many pixels the mask touches.
   No caller in the tree; a reading of the names. */
JNIEXPORT jint JNICALL FN(nativeLayerFilter)(JNIEnv *env, jclass cls, jobject bitmap, jobject layer, jobject mask, jint level) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h), *q = pixels_sized(env, layer, w, h), count = 0;
    unsigned char *m = mask_read(env, mask, w, h);
    for (int i = 0; i < w * h; i++) {
        int f = m[i] * level / 100, c = p[i] & (jint) 0xff000000;
        count += m[i] > 0;
        for (int k = 0; k < 24; k += 8) c |= ((((p[i] >> k) & 255) * (255 - f) + ((q[i] >> k) & 255) * f) / 255) << k;
        p[i] = c;
    }
    set_pixels(env, bitmap, p, w, h);
    free(p); free(q); free(m);
    return count;
}

/*
 * The base mask (layer) refined into mask: grown (dilate > 0) or shrunk by |dilate| pixels, blurred over
 * `blur` pixels, then its soft edge snapped to the photo: each edge value becomes the mean of the mask
 * within `mean` pixels over the pixels of like colour.
 */
JNIEXPORT void JNICALL FN(nativeRefineMask)(JNIEnv *env, jclass cls, jobject bitmap, jobject layer, jint dilate,
                                            jint blur, jint mean, jobject mask) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h);
    unsigned char *m = mask_read(env, layer, w, h), *o = malloc((size_t) w * h);
    grow_mask(m, w, h, dilate);
    blur_plane(m, w, h, blur, 3);
    memcpy(o, m, (size_t) w * h);
    int step = mean / 4 + 1, start = mean > 0 ? -(mean / step) * step : 0;
    for (int y = 0; y < h && mean > 0; y++)
        for (int x = 0; x < w; x++) {
            int i = y * w + x, sum = 0, n = 0;
            if (m[i] == 0 || m[i] == 255) continue;
            for (int dy = start; dy <= mean; dy += step)
                for (int dx = start; dx <= mean; dx += step) {
                    int X = x + dx, Y = y + dy, j = Y * w + X;
                    if (X < 0 || Y < 0 || X >= w || Y >= h) continue;
                    int d = abs(((p[i] >> 16) & 255) - ((p[j] >> 16) & 255)) + abs(((p[i] >> 8) & 255) - ((p[j] >> 8) & 255))
                            + abs((p[i] & 255) - (p[j] & 255));
                    if (d < 48) { sum += m[j]; n++; }
                }
            o[i] = (unsigned char) (sum / n);
        }
    mask_write(env, mask, o, w, h);
    free(p); free(m); free(o);
}

/* bitmap's colours into out with the mask as alpha (inverse: with the rest of the picture as alpha). */
static void merge_alpha(JNIEnv *env, jobject bitmap, jobject mask, jobject out, int inverse) {
    jint w, h;
    bitmap_size(env, out, &w, &h);
    jint *p = pixels_sized(env, bitmap, w, h);
    unsigned char *m = mask_read(env, mask, w, h);
    for (int i = 0; i < w * h; i++) p[i] = (jint) (((unsigned) (inverse ? 255 - m[i] : m[i]) << 24) | (p[i] & 0xffffff));
    set_pixels(env, out, p, w, h);
    free(p);
    free(m);
}

JNIEXPORT void JNICALL FN(nativeMergeAlpha)(JNIEnv *env, jclass cls, jobject bitmap, jobject mask, jobject out) {
    merge_alpha(env, bitmap, mask, out, 0);
}

JNIEXPORT void JNICALL FN(nativeInverseMergeAlpha)(JNIEnv *env, jclass cls, jobject bitmap, jobject mask, jobject out) {
    merge_alpha(env, bitmap, mask, out, 1);
}
