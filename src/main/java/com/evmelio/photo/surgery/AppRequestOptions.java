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
      centerCropOptions = new AppRequestOptions().centerCrop().autoClone();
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
      centerInsideOptions = new AppRequestOptions().centerInside().autoClone();
    return centerInsideOptions;
  }
  private static AppRequestOptions centerInsideOptions = null;

  @CheckResult
  @NonNull
  public static AppRequestOptions withFitCenter(){
    if(fitCenterOptions == null)
      fitCenterOptions = new AppRequestOptions().fitCenter().autoClone();
    return fitCenterOptions;
  }
  private static AppRequestOptions fitCenterOptions = null;

  @CheckResult
  @NonNull
  public static AppRequestOptions withDontTransform() {
    if(dontTransformOptions == null)
      dontTransformOptions = new AppRequestOptions().dontTransform().autoClone();
    return dontTransformOptions;
  }
  private static AppRequestOptions dontTransformOptions = null;

  @CheckResult
  @NonNull
  public static AppRequestOptions withDontAnimate() {
    if(dontAnimateOptions == null)
      dontAnimateOptions = new AppRequestOptions().dontAnimate().autoClone();
    return dontAnimateOptions;
  }
  private static AppRequestOptions dontAnimateOptions = null;

  @CheckResult
  @NonNull
  public static AppRequestOptions withCircleCrop() {
    if(circleCropOptions == null)
      circleCropOptions = new AppRequestOptions().circleCrop().autoClone();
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
    return new AppRequestOptions().override(size);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withOverrideSizeXY(int width, int height) {
    return new AppRequestOptions().override(width, height);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withTransform(@NonNull Transformation<Bitmap> transformation) {
    return new AppRequestOptions().transform(transformation);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withPlaceholder(@DrawableRes int resourceId) {
    return new AppRequestOptions().placeholder(resourceId);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withPlaceholderDrawable(@Nullable Drawable drawable) {
    return new AppRequestOptions().placeholder(drawable);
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
    return new AppRequestOptions().skipMemoryCache(skip);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withDecodeType(@NonNull Class<?> resourceClass) {
    return new AppRequestOptions().decode(resourceClass);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withTimeout(@IntRange(from = 0) int value) {
    return new AppRequestOptions().timeout(value);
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
    return new AppRequestOptions().encodeQuality(encodeQuality);
  }

  @CheckResult
  @NonNull
  public static AppRequestOptions withError(@DrawableRes int resourceId) {
    return new AppRequestOptions().error(resourceId);
  }

  /**
   * Null is accepted here as well, the same as in withPlaceholderDrawable.
   */
  @CheckResult
  @NonNull
  public static AppRequestOptions withErrorDrawable(@Nullable Drawable drawable) {
    return new AppRequestOptions().error(drawable);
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
  public AppRequestOptions lock() {
    return (AppRequestOptions) super.lock();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions onlyRetrieveFromCache(boolean enabled) {
    return (AppRequestOptions) super.onlyRetrieveFromCache(enabled);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions optionalCenterCrop() {
    return (AppRequestOptions) super.optionalCenterCrop();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions optionalCenterInside() {
    return (AppRequestOptions) super.optionalCenterInside();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions optionalCircleCrop() {
    return (AppRequestOptions) super.optionalCircleCrop();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions optionalFitCenter() {
    return (AppRequestOptions) super.optionalFitCenter();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
    return (AppRequestOptions) super.optionalTransform(transformation);
  }

  /**
   * The type parameter Y ties resourceClass to the transformation's type, so a mismatched pair
   * does not compile.
   */
  @Override
  @CheckResult
  @NonNull
  public <Y> AppRequestOptions optionalTransform(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
    return (AppRequestOptions) super.optionalTransform(resourceClass, transformation);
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
  public AppRequestOptions override(int size) {
    return (AppRequestOptions) super.override(size);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions override(int width, int height) {
    return (AppRequestOptions) super.override(width, height);
  }

  /**
   * autoClone() ends every cached factory chain above, and its result is what gets stored in the static
   * fields.
   */
  @Override
  @NonNull
  public AppRequestOptions autoClone() {
    return (AppRequestOptions) super.autoClone();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions placeholder(@DrawableRes int resourceId) {
    return (AppRequestOptions) super.placeholder(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions placeholder(@Nullable Drawable drawable) {
    return (AppRequestOptions) super.placeholder(drawable);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions centerCrop() {
    return (AppRequestOptions) super.centerCrop();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions centerInside() {
    return (AppRequestOptions) super.centerInside();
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
  public AppRequestOptions circleCrop() {
    return (AppRequestOptions) super.circleCrop();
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
  public AppRequestOptions skipMemoryCache(boolean enabled) {
    return (AppRequestOptions) super.skipMemoryCache(enabled);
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
  public AppRequestOptions disallowHardwareConfig() {
    return (AppRequestOptions) super.disallowHardwareConfig();
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions timeout(@IntRange(from = 0) int value) {
    return (AppRequestOptions) super.timeout(value);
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
  public AppRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
    return (AppRequestOptions) super.transform(transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions dontAnimate() {
    return (AppRequestOptions) super.dontAnimate();
  }

  @Override
  @CheckResult
  @NonNull
  public <Y> AppRequestOptions transform(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
    return (AppRequestOptions) super.transform(resourceClass, transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions dontTransform() {
    return (AppRequestOptions) super.dontTransform();
  }

  @Override
  @SafeVarargs
  @CheckResult
  @NonNull
  public final AppRequestOptions transform(@NonNull Transformation<Bitmap>... transformations) {
    return (AppRequestOptions) super.transform(transformations);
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
  public final AppRequestOptions transforms(
          @NonNull Transformation<Bitmap>... transformations) {
    return (AppRequestOptions) super.transforms(transformations);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions useAnimationPool(boolean enabled) {
    return (AppRequestOptions) super.useAnimationPool(enabled);
  }

  @Override
  @CheckResult @NonNull
  public AppRequestOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
    return (AppRequestOptions) super.encodeFormat(format);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions useUnlimitedSourceGeneratorsPool(boolean enabled) {
    return (AppRequestOptions) super.useUnlimitedSourceGeneratorsPool(enabled);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions encodeQuality(@IntRange(from = 0, to = 100) int value) {
    return (AppRequestOptions) super.encodeQuality(value);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions error(@DrawableRes int resourceId) {
    return (AppRequestOptions) super.error(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions error(@Nullable Drawable drawable) {
    return (AppRequestOptions) super.error(drawable);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions fallback(@DrawableRes int resourceId) {
    return (AppRequestOptions) super.fallback(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions fallback(@Nullable Drawable drawable) {
    return (AppRequestOptions) super.fallback(drawable);
  }

  @Override
  @CheckResult
  @NonNull
  public AppRequestOptions fitCenter() {
    return (AppRequestOptions) super.fitCenter();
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
