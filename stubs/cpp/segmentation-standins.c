/*
 * STAND-INS, linked into native-lib by build-tools/aar-build.sh: plain replacements for the segmentation
 * algorithms behind HamProcessing that no served package does. Each does the least that lets its tool run:
 *   - segment_person / nativeProcessSelfieSegment: selfie segmentation. Marks as the person every pixel whose
 *     colour is far from the picture's mean border colour (a figure on a plain ground), no learned model.
 *   - nativeCutAuto: the edge-snapping cut. Merges the stroke exactly as drawn, as cutManual does (no snapping).
 *   - nativeBackgroundSmartCut: the smart cut. The new mask is the drawn strokes' "keep" part as drawn.
 *   - nativeGrabTest: the GrabCut test. The mask is the given rectangle.
 */
#include "native-lib.h"

void segment_person(const jint *p, int w, int h, unsigned char *out) {
    double sum[3] = { 0, 0, 0 };
    int n = 0;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x += (y == 0 || y == h - 1) ? 1 : (w > 1 ? w - 1 : 1), n++)
            for (int k = 0; k < 3; k++) sum[k] += (p[y * w + x] >> (16 - 8 * k)) & 255;
    for (int i = 0; i < w * h; i++) {
        int d = 0;
        for (int k = 0; k < 3; k++) d += abs(((p[i] >> (16 - 8 * k)) & 255) - (int) (sum[k] / n));
        out[i] = d > 60 ? 255 : 0;
    }
}

JNIEXPORT void JNICALL FN(nativeProcessSelfieSegment)(JNIEnv *env, jclass cls, jobject bitmap, jobject mask) {
    jint w, h, *p = get_pixels(env, bitmap, &w, &h);
    unsigned char *m = malloc((size_t) w * h);
    segment_person(p, w, h, m);
    mask_write(env, mask, m, w, h);
    free(p);
    free(m);
}

/* The stroke is merged as drawn; the undo cache goes to maskPath, the bounds come back as cutManual's. */
JNIEXPORT jintArray JNICALL FN(nativeCutAuto)(JNIEnv *env, jclass cls, jobject src, jobject mask, jstring cache,
                                              jstring maskPath, jint kind) {
    return cut_merge(env, src, mask, maskPath);
}

/* work holds the strokes (light = keep, red or mid grey = ground); source gets them as a white-on-black mask. */
JNIEXPORT void JNICALL FN(nativeBackgroundSmartCut)(JNIEnv *env, jclass cls, jobject work, jobject source, jstring cache,
                                                    jint sensitivity) {
    jint w, h;
    free(get_pixels(env, source, &w, &h));
    jint *p = pixels_sized(env, work, w, h);
    for (int i = 0; i < w * h; i++) p[i] = ((p[i] >> 8) & 255) >= 185 ? (jint) 0xffffffff : (jint) 0xff000000;
    set_pixels(env, source, p, w, h);
    free(p);
}

/* The rectangle (left, top, width, height) as the mask, written to target. */
JNIEXPORT void JNICALL FN(nativeGrabTest)(JNIEnv *env, jclass cls, jobject source, jobject work, jobject target,
                                          jint x, jint y, jint rw, jint rh) {
    jint w, h;
    free(get_pixels(env, target, &w, &h));
    unsigned char *m = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) m[i] = i % w >= x && i % w < x + rw && i / w >= y && i / w < y + rh ? 255 : 0;
    mask_write(env, target, m, w, h);
    free(m);
}
