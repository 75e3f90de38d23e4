/*
 * native-lib: the image routines behind com.evmelio.photo.surgery.HamProcessing.
 * Pixels are reached through Bitmap.getPixels/setPixels (ARGB ints, not premultiplied) and files are
 * encoded and decoded through Bitmap.compress and BitmapFactory, so no codec is linked and the library
 * runs on any JVM that hosts the Android framework classes.
 */
#include "native-lib.h"

jmethodID method(JNIEnv *env, const char *cls, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->FindClass(env, cls), name, sig);
}

/* *w and *h get the bitmap's size. */
void bitmap_size(JNIEnv *env, jobject bmp, jint *w, jint *h) {
    *w = (*env)->CallIntMethod(env, bmp, method(env, "android/graphics/Bitmap", "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, method(env, "android/graphics/Bitmap", "getHeight", "()I"));
}

/* The bitmap's pixels in a malloc'd array; *w and *h get its size. */
jint *get_pixels(JNIEnv *env, jobject bmp, jint *w, jint *h) {
    bitmap_size(env, bmp, w, h);
    jintArray a = (*env)->NewIntArray(env, *w * *h);
    (*env)->CallVoidMethod(env, bmp, method(env, "android/graphics/Bitmap", "getPixels", "([IIIIIII)V"),
                           a, 0, *w, 0, 0, *w, *h);
    jint *p = malloc(sizeof(jint) * *w * *h);
    (*env)->GetIntArrayRegion(env, a, 0, *w * *h, p);
    (*env)->DeleteLocalRef(env, a);
    return p;
}

/* Writes w x h pixels into bmp with their top left at (x, y). */
void set_region(JNIEnv *env, jobject bmp, const jint *p, jint x, jint y, jint w, jint h) {
    jintArray a = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, a, 0, w * h, p);
    (*env)->CallVoidMethod(env, bmp, method(env, "android/graphics/Bitmap", "setPixels", "([IIIIIII)V"),
                           a, 0, w, x, y, w, h);
    (*env)->DeleteLocalRef(env, a);
}

/* Writes w x h pixels into the top left of bmp. */
void set_pixels(JNIEnv *env, jobject bmp, const jint *p, jint w, jint h) {
    set_region(env, bmp, p, 0, 0, w, h);
}

/* bmp.compress(format, quality, new FileOutputStream(path)), closing the stream. */
void compress(JNIEnv *env, jobject bmp, jstring path, const char *format, jint quality) {
    jclass fc = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jobject fmt = (*env)->GetStaticObjectField(env, fc,
            (*env)->GetStaticFieldID(env, fc, format, "Landroid/graphics/Bitmap$CompressFormat;"));
    jclass oc = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject out = (*env)->NewObject(env, oc, (*env)->GetMethodID(env, oc, "<init>", "(Ljava/lang/String;)V"), path);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallBooleanMethod(env, bmp, method(env, "android/graphics/Bitmap", "compress",
            "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), fmt, quality, out);
    jthrowable t = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, oc, "close", "()V"));
    if (t) (*env)->Throw(env, t);
}

jobject new_bitmap(JNIEnv *env, jint w, jint h) {
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, cc,
            (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    return (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), w, h, argb);
}

int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/*
 * Curves: each of R, G, B goes through its own table, then through the master table (the callers do
 * not state the order; this is the usual one for curves); a table is 256 entries. A null or short table leaves its step unchanged. Alpha is kept.
 */
static void curves(jint *p, int n, const jint *m, const jint *r, const jint *g, const jint *b) {
    for (int i = 0; i < n; i++) {
        int c[3] = { (p[i] >> 16) & 255, (p[i] >> 8) & 255, p[i] & 255 };
        const jint *t[3] = { r, g, b };
        for (int k = 0; k < 3; k++) {
            if (t[k]) c[k] = clamp(t[k][c[k]]);
            if (m) c[k] = clamp(m[c[k]]);
        }
        p[i] = (p[i] & 0xff000000) | (c[0] << 16) | (c[1] << 8) | c[2];
    }
}

static jint *table(JNIEnv *env, jintArray a) {
    return a && (*env)->GetArrayLength(env, a) >= 256 ? (*env)->GetIntArrayElements(env, a, 0) : NULL;
}

static void release(JNIEnv *env, jintArray a, jint *t) {
    if (t) (*env)->ReleaseIntArrayElements(env, a, t, JNI_ABORT);
}

static void apply_tables(JNIEnv *env, jint *p, int n, jintArray m, jintArray r, jintArray g, jintArray b) {
    jint *tm = table(env, m), *tr = table(env, r), *tg = table(env, g), *tb = table(env, b);
    curves(p, n, tm, tr, tg, tb);
    release(env, m, tm); release(env, r, tr); release(env, g, tg); release(env, b, tb);
}

/* The pixels on a new bitmap, written as a JPEG to path. */
void write_copy(JNIEnv *env, const jint *p, jint w, jint h, jstring path) {
    jobject copy = new_bitmap(env, w, h);
    set_pixels(env, copy, p, w, h);
    compress(env, copy, path, "JPEG", 90);
}

/* Bilinear resampling of the sw x sh area at (sx, sy) of s (rows of sstride pixels) into the dw x dh area at
   (dx, dy) of d (rows of dstride pixels); each byte of a pixel is interpolated on its own. */
void resample(const jint *s, int sstride, int sx, int sy, int sw, int sh,
              jint *d, int dstride, int dx, int dy, int dw, int dh) {
    for (int y = 0; y < dh; y++) {
        float fy = (y + 0.5f) * sh / dh - 0.5f;
        int y0 = fy < 0 ? 0 : (int) fy, y1 = y0 + 1 < sh ? y0 + 1 : sh - 1;
        float wy = fy < y0 ? 0 : fy - y0;
        for (int x = 0; x < dw; x++) {
            float fx = (x + 0.5f) * sw / dw - 0.5f;
            int x0 = fx < 0 ? 0 : (int) fx, x1 = x0 + 1 < sw ? x0 + 1 : sw - 1;
            float wx = fx < x0 ? 0 : fx - x0;
            const jint *r0 = s + (sy + y0) * sstride + sx, *r1 = s + (sy + y1) * sstride + sx;
            jint a = r0[x0], b = r0[x1], c = r1[x0], e = r1[x1];
            jint out = 0;
            for (int k = 0; k < 32; k += 8) {
                float top = ((a >> k) & 255) * (1 - wx) + ((b >> k) & 255) * wx;
                float bottom = ((c >> k) & 255) * (1 - wx) + ((e >> k) & 255) * wx;
                out |= (jint) ((unsigned) (top * (1 - wy) + bottom * wy + 0.5f) << k);
            }
            d[(dy + y) * dstride + dx + x] = out;
        }
    }
}

/* The file decoded by BitmapFactory and scaled to w x h, in a malloc'd array; NULL if it does not decode. */
jint *load_scaled(JNIEnv *env, jstring path, jint w, jint h) {
    jclass fc = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jobject decoded = (*env)->CallStaticObjectMethod(env, fc, (*env)->GetStaticMethodID(env, fc, "decodeFile",
            "(Ljava/lang/String;)Landroid/graphics/Bitmap;"), path);
    if (!decoded || w <= 0 || h <= 0) return NULL;
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jobject scaled = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createScaledBitmap",
            "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;"), decoded, w, h, JNI_TRUE);
    jint sw, sh;
    return get_pixels(env, scaled, &sw, &sh);
}

/* The bitmap's pixels resampled to w x h (as they are when it has that size already). */
jint *pixels_sized(JNIEnv *env, jobject bmp, jint w, jint h) {
    jint bw, bh, *p = get_pixels(env, bmp, &bw, &bh);
    if (bw == w && bh == h) return p;
    jint *d = malloc(sizeof(jint) * w * h);
    resample(p, bw, 0, 0, bw, bh, d, w, 0, 0, w, h);
    free(p);
    return d;
}

static int config_is(JNIEnv *env, jobject bmp, const char *name) {
    jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject c = (*env)->GetStaticObjectField(env, cc,
            (*env)->GetStaticFieldID(env, cc, name, "Landroid/graphics/Bitmap$Config;"));
    return (*env)->IsSameObject(env, c, (*env)->CallObjectMethod(env, bmp,
            method(env, "android/graphics/Bitmap", "getConfig", "()Landroid/graphics/Bitmap$Config;")));
}

/*
 * A mask's values (0 = out, 255 = in) at w x h: an ALPHA_8 mask holds them in its alpha, an opaque one
 * (RGB_565, or black and white ARGB) in its brightest channel, and an ARGB one drawn in white on
 * transparent in its alpha, so the value is alpha x brightest channel / 255.
 */
unsigned char *mask_read(JNIEnv *env, jobject bmp, jint w, jint h) {
    int a8 = config_is(env, bmp, "ALPHA_8");
    jint *p = pixels_sized(env, bmp, w, h);
    unsigned char *m = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) {
        int a = (p[i] >> 24) & 255, r = (p[i] >> 16) & 255, g = (p[i] >> 8) & 255, b = p[i] & 255;
        int v = r > g ? r : g;
        v = v > b ? v : b;
        m[i] = a8 ? a : a * v / 255;
    }
    free(p);
    return m;
}

/* Writes w x h mask values into bmp (resampled to its size) so that mask_read gives them back: as the alpha
   of ALPHA_8, as white with that alpha on ARGB_8888, as grey on RGB_565. */
void mask_write(JNIEnv *env, jobject bmp, const unsigned char *m, jint w, jint h) {
    int a8 = config_is(env, bmp, "ALPHA_8"), argb = config_is(env, bmp, "ARGB_8888");
    jint bw, bh, *p = malloc(sizeof(jint) * w * h);
    bitmap_size(env, bmp, &bw, &bh);
    for (int i = 0; i < w * h; i++)
        p[i] = (jint) (a8 ? (unsigned) m[i] << 24 : argb ? ((unsigned) m[i] << 24) | 0xffffff : 0xff000000u | m[i] * 0x010101u);
    if (bw != w || bh != h) {
        jint *d = malloc(sizeof(jint) * bw * bh);
        resample(p, w, 0, 0, w, h, d, bw, 0, 0, bw, bh);
        free(p);
        p = d;
    }
    set_pixels(env, bmp, p, bw, bh);
    free(p);
}

/* A new string: the text of base followed by suffix. */
jstring path_with(JNIEnv *env, jstring base, const char *suffix) {
    const char *b = (*env)->GetStringUTFChars(env, base, 0);
    char name[4096];
    snprintf(name, sizeof name, "%s%s", b, suffix);
    (*env)->ReleaseStringUTFChars(env, base, b);
    return (*env)->NewStringUTF(env, name);
}

/* Bounds (left, top, right, bottom; right and bottom exclusive) of the values above min; 0 if there is none. */
int bounds_of(const unsigned char *m, int w, int h, int min, int *l, int *t, int *r, int *b) {
    *l = w; *t = h; *r = *b = 0;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (m[y * w + x] > min) {
                if (x < *l) *l = x;
                if (x >= *r) *r = x + 1;
                if (y < *t) *t = y;
                *b = y + 1;
            }
    return *r > *l;
}

jintArray int_array(JNIEnv *env, int n, const jint *v) {
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

int lum(jint p) { return (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8; }

/* One box blur of radius r over a w x h plane (rows then columns, edges repeated). */
static void box_pass(unsigned char *a, int w, int h, int r) {
    int n = w > h ? w : h;
    unsigned char *line = malloc(n);
    for (int dir = 0; dir < 2; dir++) {
        int len = dir ? h : w, count = dir ? w : h, step = dir ? w : 1, next = dir ? 1 : w;
        for (int k = 0; k < count; k++) {
            unsigned char *s = a + k * next;
            for (int i = 0; i < len; i++) line[i] = s[i * step];
            int sum = 0;
            for (int i = -r; i <= r; i++) sum += line[i < 0 ? 0 : i >= len ? len - 1 : i];
            for (int i = 0; i < len; i++) {
                s[i * step] = (unsigned char) (sum / (2 * r + 1));
                int out = i - r < 0 ? 0 : i - r, in = i + r + 1 >= len ? len - 1 : i + r + 1;
                sum += line[in] - line[out];
            }
        }
    }
    free(line);
}

/* passes box blurs of radius r over a plane; three come close to a gaussian. */
void blur_plane(unsigned char *a, int w, int h, int r, int passes) {
    if (r <= 0) return;
    for (int i = 0; i < passes; i++) box_pass(a, w, h, r);
}

/* The same blur on each channel (alpha too) of w x h pixels. */
void blur_pixels(jint *p, int w, int h, int r, int passes) {
    if (r <= 0) return;
    unsigned char *a = malloc((size_t) w * h);
    for (int k = 0; k < 32; k += 8) {
        for (int i = 0; i < w * h; i++) a[i] = (p[i] >> k) & 255;
        blur_plane(a, w, h, r, passes);
        for (int i = 0; i < w * h; i++) p[i] = (jint) (((unsigned) p[i] & ~(255u << k)) | ((unsigned) a[i] << k));
    }
    free(a);
}

/* Grows (r > 0) or shrinks (r < 0) a mask by |r| pixels: the largest or smallest value in a square around each. */
void grow_mask(unsigned char *m, int w, int h, int r) {
    int d = r < 0 ? -r : r, n = w > h ? w : h;
    unsigned char *line = malloc(n);
    for (int dir = 0; d && dir < 2; dir++) {
        int len = dir ? h : w, count = dir ? w : h, step = dir ? w : 1, next = dir ? 1 : w;
        for (int k = 0; k < count; k++) {
            unsigned char *s = m + k * next;
            for (int i = 0; i < len; i++) line[i] = s[i * step];
            for (int i = 0; i < len; i++) {
                int v = line[i];
                for (int j = i - d < 0 ? 0 : i - d; j <= i + d && j < len; j++)
                    v = r > 0 ? (line[j] > v ? line[j] : v) : (line[j] < v ? line[j] : v);
                s[i * step] = (unsigned char) v;
            }
        }
    }
    free(line);
}

JNIEXPORT void JNICALL FN(nativeSave)(JNIEnv *env, jclass cls, jobject bmp, jstring path) {
    compress(env, bmp, path, "JPEG", 100);
}

JNIEXPORT void JNICALL FN(nativeSavePNG)(JNIEnv *env, jclass cls, jobject bmp, jstring path) {
    compress(env, bmp, path, "PNG", 100);
}

/* Reads a binary PPM (P6, maxval <= 255) into the top left of bmp. */
JNIEXPORT void JNICALL FN(nativeLoadPPM)(JNIEnv *env, jclass cls, jobject bmp, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, 0);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    int pw, ph, max;
    if (!f) return;
    if (fscanf(f, "P6 %d %d %d", &pw, &ph, &max) == 3 && max <= 255 && fgetc(f) != EOF) {
        unsigned char *rgb = malloc((size_t) pw * ph * 3);
        size_t got = fread(rgb, 3, (size_t) pw * ph, f);
        jint w, h, *p = get_pixels(env, bmp, &w, &h);
        for (int y = 0; y < h && y < ph; y++)
            for (int x = 0; x < w && x < pw; x++) {
                size_t i = (size_t) y * pw + x;
                if (i < got) p[y * w + x] = 0xff000000 | (rgb[i * 3] << 16) | (rgb[i * 3 + 1] << 8) | rgb[i * 3 + 2];
            }
        set_pixels(env, bmp, p, w, h);
        free(p);
        free(rgb);
    }
    fclose(f);
}

/* Decodes the file and draws it into bitmap, scaled to bitmap's size. */
JNIEXPORT void JNICALL FN(nativeLoadBitmapFromFile)(JNIEnv *env, jclass cls, jstring path, jobject bitmap) {
    jint w, h;
    bitmap_size(env, bitmap, &w, &h);
    jint *p = load_scaled(env, path, w, h);
    if (!p) return;
    set_pixels(env, bitmap, p, w, h);
    free(p);
}

/* Bilinear resampling of the whole source into the top left width x height of target. */
JNIEXPORT void JNICALL FN(nativeResize)(JNIEnv *env, jclass cls, jobject source, jobject target, jint width, jint height) {
    jint sw, sh, *s = get_pixels(env, source, &sw, &sh);
    jint *d = malloc(sizeof(jint) * width * height);
    resample(s, sw, 0, 0, sw, sh, d, width, 0, 0, width, height);
    set_pixels(env, target, d, width, height);
    free(s);
    free(d);
}

/* Curves (value, red, green, blue) on source's pixels, written to preview; the callers pass one bitmap for both. */
JNIEXPORT void JNICALL FN(nativeApplyTable)(JNIEnv *env, jclass cls, jobject source, jobject preview,
                                            jintArray value, jintArray red, jintArray green, jintArray blue) {
    jint w, h, *p = get_pixels(env, source, &w, &h);
    apply_tables(env, p, w * h, value, red, green, blue);
    set_pixels(env, preview, p, w, h);
    free(p);
}

/* The value, red, green and blue curves go on a copy of source (left as it is), written as previewPath +
   effectType + ".jpg". */
JNIEXPORT void JNICALL FN(nativeMakeEffectFilterPreview)(JNIEnv *env, jclass cls, jobject source, jstring previewPath,
        jint effectType, jintArray value, jintArray red, jintArray green, jintArray blue) {
    const char *dir = (*env)->GetStringUTFChars(env, previewPath, 0);
    char name[4096];
    snprintf(name, sizeof name, "%s%d.jpg", dir, effectType);
    (*env)->ReleaseStringUTFChars(env, previewPath, dir);
    jint w, h, *p = get_pixels(env, source, &w, &h);
    apply_tables(env, p, w * h, value, red, green, blue);
    write_copy(env, p, w, h, (*env)->NewStringUTF(env, name));
    free(p);
}

/* config holds the master, red, green and blue curves back to back (256 each); the curves go on a copy of
   source (left as it is), written to path. */
JNIEXPORT void JNICALL FN(nativeMakeFilterPreview)(JNIEnv *env, jclass cls, jobject source, jstring path, jintArray config) {
    jint n = config ? (*env)->GetArrayLength(env, config) : 0;
    jint *c = n >= 256 ? (*env)->GetIntArrayElements(env, config, 0) : NULL;
    jint w, h, *p = get_pixels(env, source, &w, &h);
    curves(p, w * h, c, n >= 512 ? c + 256 : NULL, n >= 768 ? c + 512 : NULL, n >= 1024 ? c + 768 : NULL);
    release(env, config, c);
    write_copy(env, p, w, h, path);
    free(p);
}
