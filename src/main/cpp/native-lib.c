/*
 * native-lib: the image routines behind com.evmelio.photo.surgery.HamProcessing.
 * Pixels are reached through Bitmap.getPixels/setPixels (ARGB ints, not premultiplied) and files are
 * encoded and decoded through Bitmap.compress and BitmapFactory, so no codec is linked and the library
 * runs on any JVM that hosts the Android framework classes.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_evmelio_photo_surgery_HamProcessing_##name

static jmethodID method(JNIEnv *env, const char *cls, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->FindClass(env, cls), name, sig);
}

/* The bitmap's pixels in a malloc'd array; *w and *h get its size. */
static jint *get_pixels(JNIEnv *env, jobject bmp, jint *w, jint *h) {
    *w = (*env)->CallIntMethod(env, bmp, method(env, "android/graphics/Bitmap", "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, method(env, "android/graphics/Bitmap", "getHeight", "()I"));
    jintArray a = (*env)->NewIntArray(env, *w * *h);
    (*env)->CallVoidMethod(env, bmp, method(env, "android/graphics/Bitmap", "getPixels", "([IIIIIII)V"),
                           a, 0, *w, 0, 0, *w, *h);
    jint *p = malloc(sizeof(jint) * *w * *h);
    (*env)->GetIntArrayRegion(env, a, 0, *w * *h, p);
    (*env)->DeleteLocalRef(env, a);
    return p;
}

/* Writes w x h pixels into the top left of bmp. */
static void set_pixels(JNIEnv *env, jobject bmp, const jint *p, jint w, jint h) {
    jintArray a = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, a, 0, w * h, p);
    (*env)->CallVoidMethod(env, bmp, method(env, "android/graphics/Bitmap", "setPixels", "([IIIIIII)V"),
                           a, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, a);
}

/* bmp.compress(format, quality, new FileOutputStream(path)), closing the stream. */
static void compress(JNIEnv *env, jobject bmp, jstring path, const char *format, jint quality) {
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

static jobject new_bitmap(JNIEnv *env, jint w, jint h) {
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, cc,
            (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    return (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), w, h, argb);
}

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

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
static void write_copy(JNIEnv *env, const jint *p, jint w, jint h, jstring path) {
    jobject copy = new_bitmap(env, w, h);
    set_pixels(env, copy, p, w, h);
    compress(env, copy, path, "JPEG", 90);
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
    jclass fc = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jobject decoded = (*env)->CallStaticObjectMethod(env, fc, (*env)->GetStaticMethodID(env, fc, "decodeFile",
            "(Ljava/lang/String;)Landroid/graphics/Bitmap;"), path);
    if (!decoded) return;
    jint w, h;
    free(get_pixels(env, bitmap, &w, &h));
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jobject scaled = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createScaledBitmap",
            "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;"), decoded, w, h, JNI_TRUE);
    jint sw, sh, *p = get_pixels(env, scaled, &sw, &sh);
    set_pixels(env, bitmap, p, w, h);
    free(p);
}

/* Bilinear resampling of the whole source into the top left width x height of target. */
JNIEXPORT void JNICALL FN(nativeResize)(JNIEnv *env, jclass cls, jobject source, jobject target, jint width, jint height) {
    jint sw, sh, *s = get_pixels(env, source, &sw, &sh);
    jint *d = malloc(sizeof(jint) * width * height);
    for (int y = 0; y < height; y++) {
        float fy = (y + 0.5f) * sh / height - 0.5f;
        int y0 = fy < 0 ? 0 : (int) fy, y1 = y0 + 1 < sh ? y0 + 1 : sh - 1;
        float wy = fy < y0 ? 0 : fy - y0;
        for (int x = 0; x < width; x++) {
            float fx = (x + 0.5f) * sw / width - 0.5f;
            int x0 = fx < 0 ? 0 : (int) fx, x1 = x0 + 1 < sw ? x0 + 1 : sw - 1;
            float wx = fx < x0 ? 0 : fx - x0;
            jint a = s[y0 * sw + x0], b = s[y0 * sw + x1], c = s[y1 * sw + x0], e = s[y1 * sw + x1];
            jint out = 0;
            for (int k = 0; k < 32; k += 8) {
                float top = ((a >> k) & 255) * (1 - wx) + ((b >> k) & 255) * wx;
                float bottom = ((c >> k) & 255) * (1 - wx) + ((e >> k) & 255) * wx;
                out |= (jint) ((unsigned) (top * (1 - wy) + bottom * wy + 0.5f) << k);
            }
            d[y * width + x] = out;
        }
    }
    set_pixels(env, target, d, width, height);
    free(s);
    free(d);
}

/* Curves (master, red, green, blue) on source's pixels, written to preview; the callers pass one bitmap for both. */
JNIEXPORT void JNICALL FN(nativeApplyTable)(JNIEnv *env, jclass cls, jobject source, jobject preview,
                                            jintArray alpha, jintArray red, jintArray green, jintArray blue) {
    jint w, h, *p = get_pixels(env, source, &w, &h);
    apply_tables(env, p, w * h, alpha, red, green, blue);
    set_pixels(env, preview, p, w, h);
    free(p);
}

/* The callers pass the master, red, green and blue curves in a, b, merge, opacity; the curves go on a copy of
   source (left as it is), written as previewPath + effectType + ".jpg". */
JNIEXPORT void JNICALL FN(nativeMakeEffectFilterPreview)(JNIEnv *env, jclass cls, jobject source, jstring previewPath,
        jint effectType, jintArray a, jintArray b, jintArray merge, jintArray opacity) {
    const char *dir = (*env)->GetStringUTFChars(env, previewPath, 0);
    char name[4096];
    snprintf(name, sizeof name, "%s%d.jpg", dir, effectType);
    (*env)->ReleaseStringUTFChars(env, previewPath, dir);
    jint w, h, *p = get_pixels(env, source, &w, &h);
    apply_tables(env, p, w * h, a, b, merge, opacity);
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
