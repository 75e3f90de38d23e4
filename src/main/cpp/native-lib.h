/* Helpers of native-lib (native-lib.c, grabcut.cpp) shared by its other files and by the stand-ins in stubs/cpp/. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_evmelio_photo_surgery_HamProcessing_##name

jmethodID method(JNIEnv *env, const char *cls, const char *name, const char *sig);
void bitmap_size(JNIEnv *env, jobject bmp, jint *w, jint *h);
jint *get_pixels(JNIEnv *env, jobject bmp, jint *w, jint *h);
jint *pixels_sized(JNIEnv *env, jobject bmp, jint w, jint h);
void set_pixels(JNIEnv *env, jobject bmp, const jint *p, jint w, jint h);
void set_region(JNIEnv *env, jobject bmp, const jint *p, jint x, jint y, jint w, jint h);
jobject new_bitmap(JNIEnv *env, jint w, jint h);
void compress(JNIEnv *env, jobject bmp, jstring path, const char *format, jint quality);
void write_copy(JNIEnv *env, const jint *p, jint w, jint h, jstring path);
jint *load_scaled(JNIEnv *env, jstring path, jint w, jint h);
jstring path_with(JNIEnv *env, jstring base, const char *suffix);
void resample(const jint *s, int sstride, int sx, int sy, int sw, int sh,
              jint *d, int dstride, int dx, int dy, int dw, int dh);
unsigned char *mask_read(JNIEnv *env, jobject bmp, jint w, jint h);
void mask_write(JNIEnv *env, jobject bmp, const unsigned char *m, jint w, jint h);
int bounds_of(const unsigned char *m, int w, int h, int min, int *l, int *t, int *r, int *b);
jintArray int_array(JNIEnv *env, int n, const jint *v);
int clamp(int v);
int lum(jint p);
void blur_plane(unsigned char *a, int w, int h, int r, int passes);
void blur_pixels(jint *p, int w, int h, int r, int passes);
void grow_mask(unsigned char *m, int w, int h, int r);
jintArray cut_merge(JNIEnv *env, jobject src, jobject stroke, jstring undoPath, const unsigned char *labels);
/* grabcut.cpp: cv::grabCut's labels, and its refinement of them over the pixels */
enum { GC_BGD, GC_FGD, GC_PR_BGD, GC_PR_FGD };
void grab_cut(const jint *p, int w, int h, unsigned char *m, int rounds);
void segment_person(const jint *p, int w, int h, unsigned char *out);
