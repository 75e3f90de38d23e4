/*
 * native-lib: the background tool's masks, cuts, borders and effects behind HamProcessing.
 * Masks are read and written through mask_read/mask_write (0 = ground, 255 = figure). The mask being edited
 * is RGB_565, black with the figure in white; a stroke bitmap is black with the latest stroke drawn in a
 * light colour (white, or 250 grey) to add or in red or 120 grey to erase, as CutPathRenderer draws them.
 */
#include <string.h>
#include "native-lib.h"

/* Pixels whose mask value is at least threshold get the value alpha in mask, the others 0; returns how many
   got it. No caller in the tree; a reading of the names. */
JNIEXPORT jint JNICALL FN(nativeProcessMask)(JNIEnv *env, jclass cls, jobject bitmap, jint threshold, jint alpha, jobject mask) {
    jint w, h, count = 0;
    bitmap_size(env, bitmap, &w, &h);
    unsigned char *m = mask_read(env, bitmap, w, h);
    for (int i = 0; i < w * h; i++) {
        int in = m[i] >= threshold;
        m[i] = in ? (unsigned char) alpha : 0;
        count += in;
    }
    mask_write(env, mask, m, w, h);
    free(m);
    return count;
}

/*
 * Saves the edited mask src to maskPath (JPEG, reloaded by backgroundLoadMaskCache), scales it to
 * width x height into mask, and returns the figure's bounds there as left, top, width, height, or
 * -1s when the figure is missing or under 8 pixels wide or high.
 */
JNIEXPORT jintArray JNICALL FN(nativeResizeMaskAndCheck)(JNIEnv *env, jclass cls, jobject src, jobject mask,
                                                         jstring maskPath, jint width, jint height) {
    compress(env, src, maskPath, "JPEG", 100);
    unsigned char *m = mask_read(env, src, width, height);
    mask_write(env, mask, m, width, height);
    int l, t, r, b;
    jint box[4] = { -1, -1, -1, -1 };
    if (bounds_of(m, width, height, 127, &l, &t, &r, &b) && r - l >= 8 && b - t >= 8) {
        box[0] = l; box[1] = t; box[2] = r - l; box[3] = b - t;
    }
    free(m);
    return int_array(env, 4, box);
}

/* Loads the saved mask file into resource at width x height; 1 if it loaded, 0 if not. */
JNIEXPORT jint JNICALL FN(nativeBackgroundLoadMaskCache)(JNIEnv *env, jclass cls, jobject resource, jstring cache,
                                                         jint width, jint height) {
    jint *p = load_scaled(env, cache, width, height);
    if (!p) return 0;
    set_pixels(env, resource, p, width, height);
    free(p);
    return 1;
}

/* What a stroke pixel says: 0 not drawn (black), 1 figure (light: green 185 or more), 2 ground (red or mid grey). */
static int stroke_at(jint p) {
    int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
    return !(r > 24 || g > 24 || b > 24) ? 0 : g >= 185 ? 1 : 2;
}

/*
 * Merges the stroke into the mask src: light stroke pixels become figure, red or mid-grey ones ground; with
 * labels (grab_cut's), only the stroke pixels labelled figure. The part of src that changes is first saved as a
 * PNG to undoPath, for backgroundUndo. Returns that part's bounds as left, top, right, bottom (0s for an empty
 * stroke, which changes nothing).
 */
jintArray cut_merge(JNIEnv *env, jobject src, jobject stroke, jstring undoPath, const unsigned char *labels) {
    jint w, h, *s = get_pixels(env, src, &w, &h), *st = pixels_sized(env, stroke, w, h);
    unsigned char *drawn = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) drawn[i] = stroke_at(st[i]) && (!labels || labels[i] & 1);
    int l, t, r, b;
    jint box[4] = { 0, 0, 0, 0 };
    if (bounds_of(drawn, w, h, 0, &l, &t, &r, &b)) {
        jint *before = malloc(sizeof(jint) * (r - l) * (b - t));
        for (int y = t; y < b; y++) memcpy(before + (y - t) * (r - l), s + y * w + l, sizeof(jint) * (r - l));
        jobject cache = new_bitmap(env, r - l, b - t);
        set_pixels(env, cache, before, r - l, b - t);
        compress(env, cache, undoPath, "PNG", 100);
        free(before);
        for (int i = 0; i < w * h; i++)
            if (drawn[i]) s[i] = stroke_at(st[i]) == 1 ? (jint) 0xffffffff : (jint) 0xff000000;
        set_pixels(env, src, s, w, h);
        box[0] = l; box[1] = t; box[2] = r; box[3] = b;
    }
    free(s); free(st); free(drawn);
    return int_array(env, 4, box);
}

/* The int (the stroke's kind, by its callers) is not needed: the stroke's colours say add or erase. */
JNIEXPORT jintArray JNICALL FN(nativeCutManual)(JNIEnv *env, jclass cls, jobject src, jobject mask, jstring cache, jint kind) {
    return cut_merge(env, src, mask, cache, NULL);
}

/* The photo as nativeMakeBackgroundCache keeps it next to the cache prefix, at w x h; NULL if it is not there. */
static jint *cached_photo(JNIEnv *env, jstring cache, jint w, jint h) {
    return load_scaled(env, path_with(env, cache, "_cb.jpg"), w, h);
}

/*
 * The cut that snaps to edges: inside the latest stroke the photo is probably figure, outside it sure ground;
 * grabCut on the cached photo keeps the part of the stroke that holds the figure, and that part is merged as
 * cutManual merges a stroke (added or erased by the stroke's colour, undo cache to maskPath, bounds returned).
 * Without the cached photo the stroke is merged as drawn.
 */
JNIEXPORT jintArray JNICALL FN(nativeCutAuto)(JNIEnv *env, jclass cls, jobject src, jobject mask, jstring cache,
                                              jstring maskPath, jint kind) {
    jint w, h;
    bitmap_size(env, src, &w, &h);
    jint *photo = cached_photo(env, cache, w, h), *st = pixels_sized(env, mask, w, h);
    unsigned char *labels = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) labels[i] = stroke_at(st[i]) ? GC_PR_FGD : GC_BGD;
    if (photo) grab_cut(photo, w, h, labels, 3);
    jintArray box = cut_merge(env, src, mask, maskPath, labels);
    free(photo); free(st); free(labels);
    return box;
}

/*
 * The smart cut: work holds the smart strokes. The keep strokes are sure figure, the ground strokes sure ground,
 * the rest probably ground; grabCut on the cached photo, 3 + sensitivity rounds (the callers pass 0), makes the
 * mask, written to source white on black. Without the cached photo the mask is the keep strokes as drawn.
 */
JNIEXPORT void JNICALL FN(nativeBackgroundSmartCut)(JNIEnv *env, jclass cls, jobject work, jobject source, jstring cache,
                                                    jint sensitivity) {
    static const unsigned char label[] = { GC_PR_BGD, GC_FGD, GC_BGD };
    jint w, h;
    bitmap_size(env, source, &w, &h);
    jint *photo = cached_photo(env, cache, w, h), *st = pixels_sized(env, work, w, h);
    unsigned char *m = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) m[i] = label[stroke_at(st[i])];
    if (photo) grab_cut(photo, w, h, m, 3 + sensitivity);
    for (int i = 0; i < w * h; i++) m[i] = m[i] & 1 ? 255 : 0;
    mask_write(env, source, m, w, h);
    free(photo); free(st); free(m);
}

/* GrabCut of source from the rectangle (left, top, width, height) of it; the mask is written to target. */
JNIEXPORT void JNICALL FN(nativeGrabTest)(JNIEnv *env, jclass cls, jobject source, jobject work, jobject target,
                                          jint x, jint y, jint rw, jint rh) {
    jint w, h, *p = get_pixels(env, source, &w, &h);
    unsigned char *m = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) m[i] = i % w >= x && i % w < x + rw && i / w >= y && i / w < y + rh ? GC_PR_FGD : GC_BGD;
    grab_cut(p, w, h, m, 3);
    for (int i = 0; i < w * h; i++) m[i] = m[i] & 1 ? 255 : 0;
    mask_write(env, target, m, w, h);
    free(p);
    free(m);
}

/* Puts back the part (left, top, right, bottom) of the mask that cutManual/cutAuto saved to path. */
JNIEXPORT void JNICALL FN(nativeBackgroundUndo)(JNIEnv *env, jclass cls, jobject bitmap, jstring path,
                                                jint left, jint top, jint right, jint bottom) {
    if (right <= left || bottom <= top) return;
    jint *p = load_scaled(env, path, right - left, bottom - top);
    if (!p) return;
    set_region(env, bitmap, p, left, top, right - left, bottom - top);
    free(p);
}

/* The photo's cache file next to the cache prefix: the photo itself (_cb.jpg), which the smart and
   edge-snapping cuts segment. */
JNIEXPORT void JNICALL FN(nativeMakeBackgroundCache)(JNIEnv *env, jclass cls, jobject resource, jstring cache) {
    jint w, h, *p = get_pixels(env, resource, &w, &h);
    write_copy(env, p, w, h, path_with(env, cache, "_cb.jpg"));
    free(p);
}

/*
 * The cut-out of bitmap through the full-size mask into preview, transparent outside. The mask first grows
 * (grow > 0) or shrinks by grow pixels. Style 0 feathers the edge over intense / 2 pixels, style 1 (soft)
 * over intense pixels; style 2 keeps a crisp edge and adds a white outline intense / 2 pixels wide,
 * feathered over `outline` pixels. BorderProcessTask gives intense, grow and outline per style and step.
 */
JNIEXPORT void JNICALL FN(nativeBorderProcess)(JNIEnv *env, jclass cls, jobject bitmap, jobject mask, jobject preview,
                                               jint style, jint intense, jint grow, jint outline) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h);
    unsigned char *m = mask_read(env, mask, w, h);
    grow_mask(m, w, h, grow);
    if (style == 2) {
        unsigned char *ring = malloc((size_t) w * h);
        memcpy(ring, m, (size_t) w * h);
        grow_mask(ring, w, h, intense / 2);
        blur_plane(ring, w, h, outline, 3);
        blur_plane(m, w, h, 1, 1);
        for (int i = 0; i < w * h; i++) {
            int a = m[i] > ring[i] ? m[i] : ring[i], f = a ? m[i] * 255 / a : 0, c = 0;
            for (int k = 0; k < 24; k += 8) c |= (255 + ((((p[i] >> k) & 255) - 255) * f) / 255) << k;
            p[i] = (jint) (((unsigned) a << 24) | c);
        }
        free(ring);
    } else {
        blur_plane(m, w, h, style == 1 ? intense : intense / 2, 3);
        for (int i = 0; i < w * h; i++) p[i] = (jint) (((unsigned) m[i] << 24) | (p[i] & 0xffffff));
    }
    set_pixels(env, preview, p, w, h);
    free(p);
    free(m);
}

/* Bounds of the pixels that are not fully transparent as left, top, width, height; an empty array if none. */
JNIEXPORT jintArray JNICALL FN(nativeBorderCheckBound)(JNIEnv *env, jclass cls, jobject bitmap) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h);
    unsigned char *a = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) a[i] = (p[i] >> 24) & 255;
    int l, t, r, b, found = bounds_of(a, w, h, 0, &l, &t, &r, &b);
    jint box[4] = { l, t, r - l, b - t };
    free(p);
    free(a);
    return int_array(env, found ? 4 : 0, box);
}

/*
 * Background effect `type` of the whole bitmap into result (the figure is laid over it by the callers, or
 * the result goes through a mask): 1 blur (radius strength / 2), 2 gray and 7 sepia (step `strength`
 * 1..5 from lighter to darker, 3 plain), 8 mosaic (cells of `strength` pixels), 9 blur more (radius
 * `strength`, `extra` passes); any other type copies. The centre (cx, cy) the callers pass is not needed.
 */
JNIEXPORT void JNICALL FN(nativeBackgroundProcess)(JNIEnv *env, jclass cls, jobject bitmap, jobject result, jint type,
                                                   jint strength, jint extra, jint cx, jint cy) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h);
    if (type == 1) blur_pixels(p, w, h, strength / 2, 3);
    if (type == 9) blur_pixels(p, w, h, strength, extra > 0 ? extra : 1);
    if (type == 2 || type == 7) {
        float f = (13 - (strength < 0 ? 0 : strength > 10 ? 10 : strength)) / 10.f;
        for (int i = 0; i < w * h; i++) {
            int y = (int) (lum(p[i]) * f + 0.5f);
            int r = type == 7 ? y * 107 / 100 + 20 : y, g = type == 7 ? y * 95 / 100 + 8 : y, b = type == 7 ? y * 75 / 100 : y;
            p[i] = (p[i] & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
        }
    }
    if (type == 8) {
        int c = strength < 2 ? 2 : strength;
        for (int y0 = 0; y0 < h; y0 += c)
            for (int x0 = 0; x0 < w; x0 += c) {
                long sum[4] = { 0 }, n = 0;
                for (int y = y0; y < y0 + c && y < h; y++)
                    for (int x = x0; x < x0 + c && x < w; x++, n++)
                        for (int k = 0; k < 4; k++) sum[k] += (p[y * w + x] >> (k * 8)) & 255;
                jint avg = 0;
                for (int k = 0; k < 4; k++) avg |= (jint) ((unsigned) (sum[k] / n) << (k * 8));
                for (int y = y0; y < y0 + c && y < h; y++)
                    for (int x = x0; x < x0 + c && x < w; x++) p[y * w + x] = avg;
            }
    }
    set_pixels(env, result, p, w, h);
    free(p);
}
