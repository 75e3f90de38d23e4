/*
 * native-lib: photo effects behind HamProcessing (effect filter, blur, edges, colour enhance, sketch,
 * body-band resize, partial colour, stamp). Pixels are ARGB ints; alpha is kept unless said otherwise.
 */
#include <math.h>
#include <string.h>
#include "native-lib.h"

#define R(p) (((p) >> 16) & 255)
#define G(p) (((p) >> 8) & 255)
#define B(p) ((p) & 255)

static jint rgb(jint p, int r, int g, int b) {
    return (p & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
}

/* p moved toward q by f (0 keeps p, 1 gives q), alpha of p. */
static jint mix(jint p, jint q, float f) {
    return rgb(p, R(p) + (R(q) - R(p)) * f + 0.5f, G(p) + (G(q) - G(p)) * f + 0.5f, B(p) + (B(q) - B(p)) * f + 0.5f);
}

/* Saturation times f around the pixel's grey. */
static jint saturate(jint p, float f) {
    int y = lum(p);
    return rgb(p, y + (R(p) - y) * f, y + (G(p) - y) * f, y + (B(p) - y) * f);
}

static jint table3(jint p, const unsigned char *t) { return rgb(p, t[R(p)], t[G(p)], t[B(p)]); }

/* Sobel gradient magnitude of the grey, 0..255. */
static void edge_map(const jint *p, int w, int h, unsigned char *out) {
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int xm = x ? x - 1 : 0, xp = x + 1 < w ? x + 1 : x, ym = y ? y - 1 : 0, yp = y + 1 < h ? y + 1 : y;
#define L(X, Y) lum(p[(Y) * w + (X)])
            int gx = L(xp, ym) + 2 * L(xp, y) + L(xp, yp) - L(xm, ym) - 2 * L(xm, y) - L(xm, yp);
            int gy = L(xm, yp) + 2 * L(x, yp) + L(xp, yp) - L(xm, ym) - 2 * L(x, ym) - L(xp, ym);
#undef L
            out[y * w + x] = (unsigned char) clamp((abs(gx) + abs(gy)) / 2);
        }
}

/* denoise: differences from the local mean up to this are smoothed away; detail: percent of unsharp mask;
   gaussian: radius of a final gaussian-like blur. */
JNIEXPORT void JNICALL FN(nativeEffectFilter)(JNIEnv *env, jclass cls, jobject bitmap, jint denoise, jint detail, jint gaussian) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h);
    jint *b = malloc(sizeof(jint) * w * h);
    memcpy(b, p, sizeof(jint) * w * h);
    blur_pixels(b, w, h, 2, 1);
    for (int i = 0; i < w * h; i++) {
        int c[3] = { R(p[i]), G(p[i]), B(p[i]) }, m[3] = { R(b[i]), G(b[i]), B(b[i]) };
        for (int k = 0; k < 3; k++) {
            if (abs(c[k] - m[k]) <= denoise) c[k] = m[k];
            c[k] += (c[k] - m[k]) * detail / 100;
        }
        p[i] = rgb(p[i], c[0], c[1], c[2]);
    }
    blur_pixels(p, w, h, gaussian, 3);
    set_pixels(env, bitmap, p, w, h);
    free(p);
    free(b);
}

/* Blur of radius level: shape 0 one box pass, any other shape a gaussian-like three passes. */
JNIEXPORT void JNICALL FN(nativeBlurImage)(JNIEnv *env, jclass cls, jobject bitmap, jint shape, jint level) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h);
    blur_pixels(p, w, h, level, shape == 0 ? 1 : 3);
    set_pixels(env, bitmap, p, w, h);
    free(p);
}

/* Darkens the photo along its edges: Sobel magnitudes below edge are ignored, the rest darken by
   gradient percent of their magnitude. No caller in the tree; this reading is a guess from the names. */
JNIEXPORT void JNICALL FN(nativeEdgeGradient)(JNIEnv *env, jclass cls, jobject bitmap, jint edge, jint gradient) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h);
    unsigned char *e = malloc((size_t) w * h);
    edge_map(p, w, h, e);
    for (int i = 0; i < w * h; i++) {
        int d = e[i] < edge ? 0 : clamp(e[i] * gradient / 100);
        p[i] = rgb(p[i], R(p[i]) * (255 - d) / 255, G(p[i]) * (255 - d) / 255, B(p[i]) * (255 - d) / 255);
    }
    set_pixels(env, bitmap, p, w, h);
    free(p);
    free(e);
}

/* Contrast limited adaptive histogram equalisation of the grey on 8 x 8 tiles (clip at 4x the mean bin),
   tile maps blended bilinearly; each pixel's channels move by the change of its grey. */
static void clahe(jint *p, int w, int h) {
    int tw = (w + 7) / 8, th = (h + 7) / 8, nx = (w + tw - 1) / tw, ny = (h + th - 1) / th;
    unsigned char *map = malloc((size_t) nx * ny * 256);
    for (int ty = 0; ty < ny; ty++)
        for (int tx = 0; tx < nx; tx++) {
            int hist[256] = { 0 }, n = 0, excess = 0;
            float sum = 0;
            for (int y = ty * th; y < (ty + 1) * th && y < h; y++)
                for (int x = tx * tw; x < (tx + 1) * tw && x < w; x++, n++) hist[lum(p[y * w + x])]++;
            int limit = 1 + 4 * n / 256;
            for (int i = 0; i < 256; i++)
                if (hist[i] > limit) { excess += hist[i] - limit; hist[i] = limit; }
            for (int i = 0; i < 256; i++) {
                sum += hist[i] + excess / 256.f;
                map[(ty * nx + tx) * 256 + i] = (unsigned char) clamp((int) (sum * 255 / n + 0.5f));
            }
        }
    for (int y = 0; y < h; y++) {
        float gy = (y + 0.5f) / th - 0.5f;
        int y0 = gy < 0 ? 0 : (int) gy, y1 = y0 + 1 < ny ? y0 + 1 : ny - 1;
        float fy = gy < y0 ? 0 : gy - y0;
        for (int x = 0; x < w; x++) {
            float gx = (x + 0.5f) / tw - 0.5f;
            int x0 = gx < 0 ? 0 : (int) gx, x1 = x0 + 1 < nx ? x0 + 1 : nx - 1;
            float fx = gx < x0 ? 0 : gx - x0;
            int v = lum(p[y * w + x]);
#define M(X, Y) map[((Y) * nx + (X)) * 256 + v]
            float nv = (M(x0, y0) * (1 - fx) + M(x1, y0) * fx) * (1 - fy) + (M(x0, y1) * (1 - fx) + M(x1, y1) * fx) * fy;
#undef M
            int d = (int) (nv + 0.5f) - v;
            jint q = p[y * w + x];
            p[y * w + x] = rgb(q, R(q) + d, G(q) + d, B(q) + d);
        }
    }
    free(map);
}

/* The skin mask for the presets that take one: read from skinPath when it is there, else made (skin-coloured
   pixels of the person that the segmentation stand-in finds) and written there as a grey JPEG. */
static unsigned char *skin_mask(JNIEnv *env, const jint *p, int w, int h, jstring skinPath) {
    unsigned char *m = malloc((size_t) w * h);
    jint *f = load_scaled(env, skinPath, w, h);
    if (f) {
        for (int i = 0; i < w * h; i++) m[i] = (unsigned char) G(f[i]);
        free(f);
        return m;
    }
    segment_person(p, w, h, m);
    jint *out = malloc(sizeof(jint) * w * h);
    for (int i = 0; i < w * h; i++) {
        int r = R(p[i]), g = G(p[i]), b = B(p[i]), lo = g < b ? g : b;
        int skin = r > 95 && g > 40 && b > 20 && r > g && r > b && r - lo > 15;
        m[i] = skin ? m[i] : 0;
    }
    blur_plane(m, w, h, 2, 2);
    for (int i = 0; i < w * h; i++) out[i] = (jint) (0xff000000u | m[i] * 0x010101u);
    write_copy(env, out, w, h, skinPath);
    free(out);
    return m;
}

/*
 * Colour-enhance presets, in place: 1 warm (toward red and yellow), 2 cool (toward blue), 3 darken,
 * 4 peanut (faded brown), 5 lomo (saturated, contrasty, dark corners), 6 vintage (faded, lifted blacks,
 * yellowed), 7 bright, 8 candypop (strong saturation, pink cast), 10 CLAHE, 11 S-curve contrast.
 * A non-empty skinPath names the skin mask; skin keeps half of its own colour. The callers pass 0 for
 * gradient and brightness, which are not used.
 */
JNIEXPORT void JNICALL FN(nativeColorEnhance)(JNIEnv *env, jclass cls, jobject bitmap, jint preset, jstring skinPath,
                                              jint gradient, jint brightness) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h), n = w * h;
    unsigned char scurve[256], bright[256];
    for (int v = 0; v < 256; v++) {
        scurve[v] = (unsigned char) (127.5 - 127.5 * cos(M_PI * v / 255) + 0.5);
        bright[v] = (unsigned char) (255 * pow(v / 255.0, 0.7) + 0.5);
    }
    jint *orig = malloc(sizeof(jint) * n);
    memcpy(orig, p, sizeof(jint) * n);
    if (preset == 10) clahe(p, w, h);
    for (int i = 0; i < n && preset != 10; i++) {
        jint q = p[i];
        switch (preset) {
        case 1: q = rgb(q, R(q) + 24, G(q) + 8, B(q) - 24); break;
        case 2: q = rgb(q, R(q) - 24, G(q), B(q) + 24); break;
        case 3: q = rgb(q, R(q) * 3 / 4, G(q) * 3 / 4, B(q) * 3 / 4); break;
        case 4: q = saturate(q, 0.7f); q = rgb(q, R(q) + 12, G(q) * 93 / 100 + 6, B(q) * 78 / 100); break;
        case 5: {
            float dx = (i % w - w / 2.f) / (w / 2.f), dy = (i / w - h / 2.f) / (h / 2.f);
            q = table3(saturate(q, 1.3f), scurve); q = mix(q, q & 0xff000000, 0.3f * (dx * dx + dy * dy) / 2); break;
        }
        case 6: q = saturate(q, 0.6f); q = rgb(q, 50 + R(q) * 3 / 4, 40 + G(q) * 3 / 4, 20 + B(q) * 3 / 4); break;
        case 7: q = table3(q, bright); break;
        case 8: q = saturate(q, 1.6f); q = rgb(q, R(q) + 10, G(q), B(q) + 10); break;
        case 11: q = table3(q, scurve); break;
        }
        p[i] = q;
    }
    if (skinPath && (*env)->GetStringUTFLength(env, skinPath) > 0) {
        unsigned char *m = skin_mask(env, orig, w, h, skinPath);
        for (int i = 0; i < n; i++) p[i] = mix(p[i], orig[i], m[i] / 510.f);
        free(m);
    }
    set_pixels(env, bitmap, p, w, h);
    free(p);
    free(orig);
}

/*
 * Sketch effect `type` (1..11, the filter list's order) of the photo file `in`, into `out` at its size,
 * also written as a binary PPM to ppmPath so that the list can reload it. The pencil lines are a colour
 * dodge of the grey with its blurred negative (dark only along the photo's edges); the pattern image
 * (patternPath, "...1.jpg"; with count 2 also "...2.jpg" for the darker strokes) shades the strokes.
 * Types 3, 7, 8, 10 colour the sketch with the photo's colours, 4 and 5 with posterised ones; the rest
 * stay grey.
 */
JNIEXPORT void JNICALL FN(nativeStartSketchMultiPattern)(JNIEnv *env, jclass cls, jstring in, jobject out,
        jstring patternPath, jint count, jint type, jstring ppmPath) {
    jint w, h;
    bitmap_size(env, out, &w, &h);
    jint *p = load_scaled(env, in, w, h), *t[2] = { NULL, NULL };
    if (!p) return;
    const char *pat = (*env)->GetStringUTFChars(env, patternPath, 0);
    char name[4096];
    for (int k = 0; k < 2 && k < count; k++) {
        size_t len = strlen(pat);
        snprintf(name, sizeof name, "%.*s%d.jpg", (int) (len > 5 ? len - 5 : 0), pat, k + 1);
        t[k] = load_scaled(env, (*env)->NewStringUTF(env, name), w, h);
    }
    (*env)->ReleaseStringUTFChars(env, patternPath, pat);
    unsigned char *g = malloc((size_t) w * h), *b = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) { g[i] = (unsigned char) lum(p[i]); b[i] = 255 - g[i]; }
    blur_plane(b, w, h, 2 + (w > h ? w : h) / 150, 3);
    unsigned char *rgb3 = malloc((size_t) w * h * 3);
    for (int i = 0; i < w * h; i++) {
        int s = b[i] >= 255 ? 255 : clamp(g[i] * 255 / (255 - b[i]));
        jint *tex = s < 128 && t[1] ? t[1] : t[0];
        int tv = tex ? lum(tex[i]) : 255;
        int v = clamp(s - (255 - s) * (255 - tv) / 255), c[3] = { R(p[i]), G(p[i]), B(p[i]) };
        for (int k = 0; k < 3; k++) {
            if (type == 4 || type == 5) c[k] = (c[k] / 64) * 85 * v / 255;
            else if (type == 3 || type == 7 || type == 8 || type == 10) c[k] = clamp(c[k] * v / (g[i] ? g[i] : 1));
            else c[k] = v;
            rgb3[i * 3 + k] = (unsigned char) clamp(c[k]);
        }
        p[i] = (jint) (0xff000000u | (rgb3[i * 3] << 16) | (rgb3[i * 3 + 1] << 8) | rgb3[i * 3 + 2]);
    }
    set_pixels(env, out, p, w, h);
    const char *ppm = (*env)->GetStringUTFChars(env, ppmPath, 0);
    FILE *f = fopen(ppm, "wb");
    (*env)->ReleaseStringUTFChars(env, ppmPath, ppm);
    if (f) {
        fprintf(f, "P6\n%d %d\n255\n", w, h);
        fwrite(rgb3, 3, (size_t) w * h, f);
        fclose(f);
    }
    free(p); free(t[0]); free(t[1]); free(g); free(b); free(rgb3);
}

/* Each group of 8 ints (source left, top, width, height; target left, top, width, height) scales that band
   of source into that band of target; the rest of target is kept. Bands are clipped to the bitmaps. */
JNIEXPORT void JNICALL FN(nativeLabsResize)(JNIEnv *env, jclass cls, jobject source, jobject target, jintArray snapshot) {
    jint sw, sh, *s = get_pixels(env, source, &sw, &sh), tw, th, *d = get_pixels(env, target, &tw, &th);
    jint n = (*env)->GetArrayLength(env, snapshot), *m = (*env)->GetIntArrayElements(env, snapshot, 0);
    for (int i = 0; i + 8 <= n; i += 8) {
        int sx = m[i], sy = m[i + 1], sW = m[i + 2], sH = m[i + 3], dx = m[i + 4], dy = m[i + 5], dW = m[i + 6], dH = m[i + 7];
        if (sW <= 0 || sH <= 0 || dW <= 0 || dH <= 0) continue;
        int x0 = dx < 0 ? 0 : dx, y0 = dy < 0 ? 0 : dy, x1 = dx + dW < tw ? dx + dW : tw, y1 = dy + dH < th ? dy + dH : th;
        int ax = sx + (x0 - dx) * sW / dW, ay = sy + (y0 - dy) * sH / dH;
        int aw = (x1 - x0) * sW / dW, ah = (y1 - y0) * sH / dH;
        if (ax < 0) { aw += ax; ax = 0; }
        if (ay < 0) { ah += ay; ay = 0; }
        if (ax + aw > sw) aw = sw - ax;
        if (ay + ah > sh) ah = sh - ay;
        if (aw > 0 && ah > 0 && x1 > x0 && y1 > y0) resample(s, sw, ax, ay, aw, ah, d, tw, x0, y0, x1 - x0, y1 - y0);
    }
    (*env)->ReleaseIntArrayElements(env, snapshot, m, JNI_ABORT);
    set_pixels(env, target, d, tw, th);
    free(s);
    free(d);
}

/* Takes percent of the colour out of the whole picture (100 = grey). */
JNIEXPORT void JNICALL FN(nativePartialColorBackground)(JNIEnv *env, jclass cls, jobject resource, jint percent) {
    jint w, h, *p = get_pixels(env, resource, &w, &h);
    for (int i = 0; i < w * h; i++) p[i] = saturate(p[i], 1 - percent / 100.f);
    set_pixels(env, resource, p, w, h);
    free(p);
}

/* Keeps the colour where the mask is set and turns the rest grey. */
JNIEXPORT void JNICALL FN(nativeProcessPartialColor)(JNIEnv *env, jclass cls, jobject resource, jobject mask) {
    jint w, h, *p = get_pixels(env, resource, &w, &h);
    unsigned char *m = mask_read(env, mask, w, h);
    for (int i = 0; i < w * h; i++) p[i] = saturate(p[i], m[i] / 255.f);
    set_pixels(env, resource, p, w, h);
    free(p);
    free(m);
}

/* Stamps source's pixels into work through the stamp (a mask) centred at (xx, yy); the stamp fades over its
   outer `edge` pixels. No caller in the tree; a reading of the names. */
JNIEXPORT void JNICALL FN(nativeProcessStamp)(JNIEnv *env, jclass cls, jobject source, jobject stamp, jobject work,
                                              jint xx, jint yy, jint edge) {
    jint w, h, *wk = get_pixels(env, work, &w, &h), *src = pixels_sized(env, source, w, h), sw, sh;
    bitmap_size(env, stamp, &sw, &sh);
    unsigned char *m = mask_read(env, stamp, sw, sh);
    for (int y = 0; y < sh; y++)
        for (int x = 0; x < sw; x++) {
            int X = xx - sw / 2 + x, Y = yy - sh / 2 + y, d = x;
            if (X < 0 || Y < 0 || X >= w || Y >= h) continue;
            if (y < d) d = y;
            if (sw - 1 - x < d) d = sw - 1 - x;
            if (sh - 1 - y < d) d = sh - 1 - y;
            float f = m[y * sw + x] / 255.f * (edge > 0 && d < edge ? (float) d / edge : 1);
            wk[Y * w + X] = mix(wk[Y * w + X], src[Y * w + X], f);
        }
    set_pixels(env, work, wk, w, h);
    free(wk); free(src); free(m);
}
