/*
 * STAND-IN, linked into native-lib by build-tools/aar-build.sh: selfie segmentation behind HamProcessing
 * (segment_person, nativeProcessSelfieSegment), which needs a learned person model that can't be had here.
 * Marks as the person every pixel whose colour is far from the picture's mean border colour (a figure on a plain
 * ground), no learned model. (The smart cut, the edge-snapping cut and the GrabCut test are OpenCV's GrabCut, in
 * src/main/cpp/grabcut.cpp.)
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
