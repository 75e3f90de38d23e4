package com.evmelio.photo.surgery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Each override only casts the parent's result, so chained calls keep the AppRequestOptions type.
 * Every cast relies on the parent returning an instance of this class; any other RequestOptions
 * fails with ClassCastException at the cast.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {
  /**
   * Unlike the factories that take arguments, the no-argument factories hand the same instance to
   * every caller. Anything a caller does to that object in place is seen by all later callers.
   */
  @CheckResult
  @NonNull
  public static AppRequestOptions withCenterCrop(){
    // Built once on first use and shared afterwards.
    if(centerCropOptions == null)
      centerCropOptions = new AppRequestOptions().d().b();
    return centerCropOptions;
  }
  private static AppRequestOptions centerCropOptions = null;

  /**
   * Same build-once pattern as withCenterCrop. Each cached factory keeps its own static field, so
   * none returns another's instance.
   */
  @CheckResult
  @NonNull
  public static AppRequestOptions withCenterInside(){
    if(centerInsideOptions == null)
      centerInsideOptions = new AppRequestOptions().e().b();
    return centerInsideOptions;
  }
  private static AppRequestOptions centerInsideOptions = null;

  @CheckResult
  @NonNull
  public static AppRequestOptions withFitCenter(){
    if(fitCenterOptions == null)
      fitCenterOptions = new AppRequestOptions().E().b();
    return fitCenterOptions;
  }
  private static AppRequestOptions fitCenterOptions = null;

  @CheckResult
  @NonNull
  public static AppRequestOptions withDontTransform() {
    if(dontTransformOptions == null)
      dontTransformOptions = new AppRequestOptions().v().b();
    return dontTransformOptions;
  }
  private static AppRequestOptions dontTransformOptions = null;

  @CheckResult
  @NonNull
  public static AppRequestOptions withDontAnimate() {
    if(dontAnimateOptions == null)
      dontAnimateOptions = new AppRequestOptions().u().b();
    return dontAnimateOptions;
  }
  private static AppRequestOptions dontAnimateOptions = null;

  @CheckResult
  @NonNull
  public static AppRequestOptions withCircleCrop() {
    if(circleCropOptions == null)
      circleCropOptions = new AppRequestOptions().o().b();
    return circleCropOptions;
  }
  private static AppRequestOptions circleCropOptions = null;

  @CheckResult
  @NonNull
  public static AppRequestOptions withFrame(@IntRange(from = 0) long frameTimeMicros) {
    return new AppRequestOptions().frame(frameTimeMicros);
  }

  @CheckResult
  @NonNull
  public static <T> AppRequestOptions withOption(@NonNull Option<T> option, @NonNull T value) {
    return new AppRequestOptions().set(option, value);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withOverrideSize(int size) {
    return new AppRequestOptions().B0(size);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withOverrideSizeXY(int width, int height) {
    return new AppRequestOptions().override(width, height);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withTransform(@NonNull Transformation<Bitmap> transformation) {
    return new AppRequestOptions().X0(transformation);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withPlaceholder(@DrawableRes int resourceId) {
    return new AppRequestOptions().D0(resourceId);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withPlaceholderDrawable(@Nullable Drawable drawable) {
    return new AppRequestOptions().E0(drawable);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withPriority(@NonNull Priority priority) {
    return new AppRequestOptions().priority(priority);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withSignatureKey(@NonNull Key signature) {
    return new AppRequestOptions().signature(signature);
  }

  /**
   * The allowed range is 0.0 to 1.0 inclusive.
   */
  @CheckResult
  @NonNull
  public static AppRequestOptions withSizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
    return new AppRequestOptions().sizeMultiplier(sizeMultiplier);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withSkipMemoryCache(boolean skip) {
    return new AppRequestOptions().U0(skip);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withDecodeType(@NonNull Class<?> resourceClass) {
    return new AppRequestOptions().decode(resourceClass);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withTimeout(@IntRange(from = 0) int value) {
    return new AppRequestOptions().W0(value);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withDiskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    return new AppRequestOptions().diskCacheStrategy(strategy);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withDownsample(@NonNull DownsampleStrategy strategy) {
    return new AppRequestOptions().downsample(strategy);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withEncodeFormat(@NonNull Bitmap.CompressFormat compressFormat) {
    return new AppRequestOptions().encodeFormat(compressFormat);
  }

  /**
   * Quality must be between 0 and 100 inclusive.
   */
  @CheckResult
  @NonNull
  public static AppRequestOptions withEncodeQuality(@IntRange(from = 0, to = 100) int encodeQuality) {
    return new AppRequestOptions().z(encodeQuality);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withError(@DrawableRes int resourceId) {
    return new AppRequestOptions().A(resourceId);
  }

  /**
   * Null is accepted here as well, the same as in withPlaceholderDrawable.
   */
  @CheckResult
  @NonNull
  public static AppRequestOptions withErrorDrawable(@Nullable Drawable drawable) {
    return new AppRequestOptions().B(drawable);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withFormat(@NonNull DecodeFormat decodeFormat) {
    return new AppRequestOptions().format(decodeFormat);
  }

  /**
   * This override and all the ones below only narrow the return type. Behaviour comes entirely
   * from the parent.
   */
  @Override
  @NonNull
  public AppRequestOptions r0() {
    return (AppRequestOptions) super.r0();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions s0(boolean enabled) {
    return (AppRequestOptions) super.s0(enabled);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions t0() {
    return (AppRequestOptions) super.t0();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions u0() {
    return (AppRequestOptions) super.u0();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions v0() {
    return (AppRequestOptions) super.v0();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions w0() {
    return (AppRequestOptions) super.w0();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions y0(@NonNull Transformation<Bitmap> transformation) {
    return (AppRequestOptions) super.y0(transformation);
  }

  /**
   * The type parameter Y ties resourceClass to the transformation's type, so a mismatched pair
   * does not compile.
   */
  @Override
  @CheckResult
  @NonNull
  public <Y> AppRequestOptions A0(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
    return (AppRequestOptions) super.A0(resourceClass, transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions apply(@NonNull BaseRequestOptions<?> options) {
    return (AppRequestOptions) super.apply(options);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions B0(int size) {
    return (AppRequestOptions) super.B0(size);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions override(int width, int height) {
    return (AppRequestOptions) super.override(width, height);
  }

  /**
   * b() ends every cached factory chain above, and its result is what gets stored in the static
   * fields.
   */
  @Override
  @NonNull
  public AppRequestOptions b() {
    return (AppRequestOptions) super.b();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions D0(@DrawableRes int resourceId) {
    return (AppRequestOptions) super.D0(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions E0(@Nullable Drawable drawable) {
    return (AppRequestOptions) super.E0(drawable);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions d() {
    return (AppRequestOptions) super.d();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions e() {
    return (AppRequestOptions) super.e();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions priority(@NonNull Priority priority) {
    return (AppRequestOptions) super.priority(priority);
  }

  @Override
  @CheckResult
  @NonNull
  public <Y> AppRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
    return (AppRequestOptions) super.set(option, value);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions signature(@NonNull Key signature) {
    return (AppRequestOptions) super.signature(signature);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions o() {
    return (AppRequestOptions) super.o();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions sizeMultiplier(@FloatRange(from = 0f, to = 1f) float sizeMultiplier) {
    return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  /**
   * The cast relies on super.clone() keeping the runtime class, as copies made by Object.clone do.
   */
  @Override
  @CheckResult
  public AppRequestOptions clone() {
    return (AppRequestOptions) super.clone();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions U0(boolean enabled) {
    return (AppRequestOptions) super.U0(enabled);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions decode(@NonNull Class<?> resourceClass) {
    return (AppRequestOptions) super.decode(resourceClass);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions theme(@Nullable Resources.Theme theme) {
    return (AppRequestOptions) super.theme(theme);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions r() {
    return (AppRequestOptions) super.r();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions W0(@IntRange(from = 0) int value) {
    return (AppRequestOptions) super.W0(value);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
    return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions X0(@NonNull Transformation<Bitmap> transformation) {
    return (AppRequestOptions) super.X0(transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions u() {
    return (AppRequestOptions) super.u();
  }

  @Override
  @CheckResult
  @NonNull
  public <Y> AppRequestOptions c1(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
    return (AppRequestOptions) super.c1(resourceClass, transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions v() {
    return (AppRequestOptions) super.v();
  }

  @Override
  @SafeVarargs
  @CheckResult
  @NonNull
  public final AppRequestOptions e1(@NonNull Transformation<Bitmap>... transformations) {
    return (AppRequestOptions) super.e1(transformations);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
    return (AppRequestOptions) super.downsample(strategy);
  }

  @Override
  @Deprecated
  @SafeVarargs
  @CheckResult
  @NonNull
  public final AppRequestOptions f1(
          @NonNull Transformation<Bitmap>... transformations) {
    return (AppRequestOptions) super.f1(transformations);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions g1(boolean enabled) {
    return (AppRequestOptions) super.g1(enabled);
  }

  @Override
  @CheckResult @NonNull
  public AppRequestOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
    return (AppRequestOptions) super.encodeFormat(format);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions h1(boolean enabled) {
    return (AppRequestOptions) super.h1(enabled);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions z(@IntRange(from = 0, to = 100) int value) {
    return (AppRequestOptions) super.z(value);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions A(@DrawableRes int resourceId) {
    return (AppRequestOptions) super.A(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions B(@Nullable Drawable drawable) {
    return (AppRequestOptions) super.B(drawable);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions C(@DrawableRes int resourceId) {
    return (AppRequestOptions) super.C(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions D(@Nullable Drawable drawable) {
    return (AppRequestOptions) super.D(drawable);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions E() {
    return (AppRequestOptions) super.E();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions format(@NonNull DecodeFormat decodeFormat) {
    return (AppRequestOptions) super.format(decodeFormat);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions frame(@IntRange(from = 0) long frameTimeMicros) {
    return (AppRequestOptions) super.frame(frameTimeMicros);
  }

}
