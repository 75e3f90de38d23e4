/*
 * Java entry point to a native image-processing library, reached through one shared instance.
 * Nearly every public method forwards its arguments unchanged to a matching static native method
 * and returns that method's result as is. The Java layer does no checks on bitmaps, paths or
 * arrays, with one exception: resizeBitmap guards its inputs and skips the native call when no
 * scaling is needed. The instance holds no fields, so all state lives in the arguments and in
 * whatever the native side keeps.
 */
package com.evmelio.photo.surgery;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evmelio.photo.surgery.surface.BitmapPair;

public class HamProcessing {

    /**
     * The JVM initializes this holder class on first access, which happens only inside
     * getInstance. The instance is therefore created lazily, and class initialization ensures it
     * is created once even when several threads call getInstance at the same time.
     */
    private static class InstanceHolder {
        public static final HamProcessing INSTANCE = new HamProcessing();
    }

    public static HamProcessing getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Being private, the constructor can only be called from InstanceHolder, so there is only ever
     * one instance.
     */
    private HamProcessing() {
    }

    /**
     * The bitmap comes first and the path second here, the reverse of loadBitmapFromFile; keep
     * this in mind when swapping one call for the other.
     */
    public void loadPPM(Bitmap bmp, String path) {
        nativeLoadPPM(bmp, path);
    }

    /**
     * saveImage and saveImagePNG take the same arguments and differ only in which native entry
     * point they reach.
     */
    public void saveImage(Bitmap bmp, String path) {
        nativeSave(bmp, path);
    }
    public void saveImagePNG(Bitmap bmp, String path) {
        nativeSavePNG(bmp, path);
    }
    /**
     * Declared next to its wrapper rather than in the native block below, but it is static like
     * the rest.
     */
    private static native void nativeSavePNG(Bitmap bmp, String path);
    
    /**
     * The config array goes to the native side as is; its length and contents are not checked in
     * Java.
     */
    public void makeFilterPreview(Bitmap source, String previewPath, int[] config) {
        nativeMakeFilterPreview(source, previewPath, config);
    }

    /**
     * Takes the same four arrays, value, red, green and blue, that applyTable does, plus a preview
     * path and an effect type.
     */
    public void makeEffectFilterPreview(Bitmap source, String previewPath, int effectType, int[] value, int[] red, int[] green, int[] blue) {
        nativeMakeEffectFilterPreview(source, previewPath, effectType, value, red, green, blue);
    }

    /**
     * Unlike most methods here, the input is a path String and the output a Bitmap; a second path,
     * ppmPath, is passed last.
     */
    public void startSketchMultiPattern(String input, Bitmap output, String patternPath, int count, int type, String ppmPath){
        nativeStartSketchMultiPattern(input, output, patternPath, count, type, ppmPath);
    }

    /**
     * If either bitmap is null or recycled, the method returns without doing anything, and the
     * caller gets no sign that nothing happened.
     */
    public void resizeBitmap(BitmapPair pair) {
        if (pair.sourceBitmap != null
                && pair.outputBitmap != null
                && !pair.sourceBitmap.isRecycled()
                && !pair.outputBitmap.isRecycled()) {
            // Compares the source with the requested outputWidth/outputHeight, not with
            // outputBitmap's own size. Example: a 1024x768 source with 1024x768 requested makes no
            // native call; outputBitmap gets a plain copy of the source.
            if (pair.sourceBitmap.getWidth() != pair.outputWidth || pair.sourceBitmap.getHeight() != pair.outputHeight) {
                nativeResize(pair.sourceBitmap, pair.outputBitmap, pair.outputWidth, pair.outputHeight);
            } else {
                // A Canvas can only wrap a mutable bitmap, so outputBitmap must be mutable. The
                // source is drawn at 0,0 with no Paint. If outputBitmap is smaller than the
                // source, the extra pixels are clipped; if it is larger, the pixels outside the
                // source area are left untouched.
                new Canvas(pair.outputBitmap).drawBitmap(pair.sourceBitmap, 0, 0, null);
            }
        }
    }

    public void effectFilter(Bitmap bitmap, int denoise, int detail, int gaussian) {
        nativeEffectFilter(bitmap, denoise, detail, gaussian);
    }

    public void blurImage(Bitmap bitmap, int shape, int level) {
        nativeBlurImage(bitmap, shape, level);
    }

    public void borderProcess(Bitmap bitmap, Bitmap mask, Bitmap preview, int style, int intense, int grow, int outline) {
        nativeBorderProcess(bitmap, mask, preview, style, intense, grow, outline);
    }

    /**
     * The array comes straight from the native side, with no check on null or length.
     */
    public int[] borderCheckBound(Bitmap bitmap) {
        return nativeBorderCheckBound(bitmap);
    }

    public void edgeGradient(Bitmap bitmap, int edge, int gradient) {
        nativeEdgeGradient(bitmap, edge, gradient);
    }

    public void colorEnhance(Bitmap bitmap, int preset, String skinPath, int gradient, int brightness) {
        nativeColorEnhance(bitmap, preset, skinPath, gradient, brightness);
    }

    public void applyTable(Bitmap source, Bitmap preview, int[] value, int[] red, int[] green, int[] blue) {
        nativeApplyTable(source, preview, value, red, green, blue);
    }

    /**
     * The public name differs from the native it calls, nativeProcessSelfieSegment.
     */
    public void processNativeSegment(Bitmap bitmap, Bitmap mask) {
        nativeProcessSelfieSegment(bitmap, mask);
    }

    /**
     * The int result is the native return value, unchanged.
     */
    public int processMask(Bitmap bitmap, int threshold, int alpha, Bitmap mask) {
        return nativeProcessMask(bitmap, threshold, alpha, mask);
    }

    /**
     * maxWidth and maxHeight are passed to the native parameters named width and height.
     */
    public int[] resizeMaskAndCheck(Bitmap src, Bitmap mask, String maskPath, int maxWidth, int maxHeight) {
        return nativeResizeMaskAndCheck(src, mask, maskPath, maxWidth, maxHeight);
    }
    public int backgroundLoadMaskCache(Bitmap resource, String cache, int width, int height) {
        return nativeBackgroundLoadMaskCache(resource, cache, width, height);
    }
    public void backgroundProcess(Bitmap bitmap, Bitmap result, int type, int strength, int extra, int centerX, int centerY){
        nativeBackgroundProcess(bitmap, result, type, strength, extra, centerX, centerY);
    }
    public void backgroundUndo(Bitmap bitmap, String path, int left, int top, int right, int bottom){
        nativeBackgroundUndo(bitmap, path, left, top, right, bottom);
    }
    public void backgroundSmartCut(Bitmap work, Bitmap source, String cache, int sensitivity) {
        nativeBackgroundSmartCut(work, source, cache, sensitivity);
    }

    /**
     * cutManual and cutAuto share their first three arguments. cutAuto also passes maskPath before
     * penType. Both return the native array without checking it.
     */
    public int[] cutManual(Bitmap src, Bitmap mask, String cache, int penType) {
        return nativeCutManual(src, mask, cache, penType);
    }
    public int[] cutAuto(Bitmap src, Bitmap mask, String cache, String maskPath, int penType) {
        return nativeCutAuto(src, mask, cache, maskPath, penType);
    }

    public void makeBackgroundCache(Bitmap resource, String cache) {
        nativeMakeBackgroundCache(resource, cache);

    }

    public void partialColorBackground(Bitmap resource, int percent) {
        nativePartialColorBackground(resource, percent);
    }

    /**
     * The public name differs from the native it calls, nativeProcessPartialColor.
     */
    public void partialColorMergeMask(Bitmap resource, Bitmap mask) {
        nativeProcessPartialColor(resource, mask);
    }

    public void stamp(Bitmap source, Bitmap stamp, Bitmap work, int xx, int yy, int edge) {
        nativeProcessStamp(source, stamp, work, xx, yy, edge);
    }

    /**
     * The path comes first and the bitmap second, the reverse of loadPPM.
     */
    public void loadBitmapFromFile(String path, Bitmap bitmap) {
        nativeLoadBitmapFromFile(path, bitmap);
    }

    public void labsResize(Bitmap source, Bitmap target, int[] snapshot) {
        nativeLabsResize(source, target, snapshot);
    }

    public void grabTest(Bitmap source, Bitmap work, Bitmap target, int left, int top, int width, int height) {
        nativeGrabTest(source, work, target, left, top, width, height);
    }

    /**
     * Forwards to nativeLayerFilter and returns its int as is.
     */
    public int AIColorLayerFilter(Bitmap bitmap, Bitmap layer, Bitmap mask, int level) {
        return nativeLayerFilter(bitmap, layer, mask, level);
    }
    public void AIColorRefineMask (Bitmap bitmap, Bitmap layer, int dilate, int blur, int mean, Bitmap mask) {
        nativeRefineMask(bitmap, layer, dilate, blur, mean, mask);
    }
    /**
     * xx, yy and zz bind, in that order, to the native parameters hotH, hotW and hot.
     */
    public void AIColorGetPartialRegionHSV(Bitmap bitmap, Bitmap layer, Bitmap mask, int xx, int yy, int zz) {
        nativeGetPartialRegionHSV(bitmap, layer, mask, xx, yy, zz);
    }
    /**
     * The LS variant takes lightDelta, satDelta, hue, while the HLS variant below takes hue,
     * lightDelta, satDelta, level. The argument order differs, so check it when moving between the
     * two.
     */
    public void AIColorGetPartialRegionLS(Bitmap bitmap, Bitmap mask, Bitmap preview, int lightDelta, int satDelta, int hue) {
        nativeGetPartialRegionLS(bitmap, mask, preview, lightDelta, satDelta, hue);
    }
    /**
     * Has the same signature as AIColorMergeAlpha; only the native entry point differs.
     */
    public void AIColorInverseMergeAlpha(Bitmap bitmap, Bitmap layer, Bitmap mask) {
        nativeInverseMergeAlpha(bitmap, layer, mask);
    }
    public void AIColorMergeAlpha(Bitmap bitmap, Bitmap layer, Bitmap mask) {
        nativeMergeAlpha(bitmap, layer, mask);
    }
    /**
     * Forwards to nativeSumAlphaChannel, which takes a single bitmap and returns an int.
     */
    public int AIColorSumMask(Bitmap bitmap) { return nativeSumAlphaChannel(bitmap);}
    public int[] AIColorGetHLSMean(Bitmap bitmap, Bitmap mask) {
        return nativeGetHLSMean(bitmap, mask);
    }
    public void AIColorGetMaskFromBuffer(Bitmap bitmap, int s_x, int s_y, int wid, int hei, Bitmap mask) {
        nativeGetMaskFromBuffer(bitmap, s_x, s_y, wid, hei, mask);
    }
    /**
     * Identical to AIColorGetMaskFromBuffer, except that addmask and a seed point are passed after
     * mask.
     */
    public void AIColorGetMaskFromBufferWithSubtract(Bitmap bitmap, int s_x, int s_y, int wid, int hei, Bitmap mask, Bitmap addmask, int seedX, int seedY) {
        nativeGetMaskFromBufferWithSubtract(bitmap, s_x, s_y, wid, hei, mask, addmask, seedX, seedY);
    }

    public void AIColorGetPartialRegionHLS(Bitmap bitmap, Bitmap mask, Bitmap preview, int hue, int lightDelta, int satDelta, int level) {
        nativeGetPartialRegionHLS(bitmap, mask, preview, hue, lightDelta, satDelta, level);
    }

    /**
     * Every native here is static, so the singleton only serves as an access point; the
     * implementations are not written in Java.
     */
    private static native void nativeLoadPPM(Bitmap bmp, String path);
    private static native void nativeSave(Bitmap bmp, String path);
    private static native void nativeResize(Bitmap source, Bitmap target, int width, int height);
    private static native void nativeMakeFilterPreview(Bitmap source, String path, int[] config);
    private static native void nativeStartSketchMultiPattern(String in, Bitmap out, String patternPath, int count, int type, String ppmPath);
    private static native void nativeMakeEffectFilterPreview(Bitmap source, String previewPath, int effectType, int[] value, int[] red, int[] green, int[] blue);
    private static native void nativeEffectFilter(Bitmap bitmap, int denoise, int detail, int gaussian);
    private static native void nativeBlurImage(Bitmap bitmap, int shape, int level);
    private static native void nativeBorderProcess(Bitmap bitmap, Bitmap mask, Bitmap preview, int style, int intense, int grow, int outline);
    private static native int[] nativeBorderCheckBound(Bitmap bitmap);
    private static native void nativeEdgeGradient(Bitmap bitmap, int edge, int gradient);
    private static native void nativeColorEnhance(Bitmap bitmap, int preset, String skinPath, int gradient, int brightness);
    private static native void nativeApplyTable(Bitmap source, Bitmap preview, int[] value, int[] red, int[] green, int[] blue);
    private static native void nativeProcessSelfieSegment(Bitmap bitmap, Bitmap mask);
    private static native int nativeProcessMask(Bitmap bitmap, int threshold, int alpha, Bitmap mask);
    private static native int[] nativeResizeMaskAndCheck(Bitmap bitmap, Bitmap mask, String maskPath, int width, int height);
    private static native int[] nativeCutAuto(Bitmap src, Bitmap mask, String cache, String maskPath, int penType);
    private static native int[] nativeCutManual(Bitmap src, Bitmap mask, String cache, int penType);
    private static native void nativeBackgroundSmartCut(Bitmap work, Bitmap source, String cache, int sensitivity);

    private static native void nativeMakeBackgroundCache(Bitmap resource, String cache);
    private static native int nativeBackgroundLoadMaskCache(Bitmap resource, String cache, int width, int height);
    private static native void nativeBackgroundUndo(Bitmap bitmap, String path, int left, int top, int right, int bottom);
    private static native void nativeBackgroundProcess(Bitmap bitmap, Bitmap result, int type, int strength, int extra, int centerX, int centerY);

    private static native void nativePartialColorBackground(Bitmap resource, int percent);
    private static native void nativeProcessPartialColor(Bitmap resource, Bitmap mask);
    private static native void nativeProcessStamp(Bitmap source, Bitmap stamp, Bitmap work, int xx, int yy, int edge);

    private static native void nativeLoadBitmapFromFile(String path, Bitmap bitmap);
    private static native void nativeLabsResize(Bitmap source, Bitmap target, int[] snapshot);
    private static native void nativeGrabTest(Bitmap source, Bitmap work, Bitmap target, int left, int top, int width, int height);


    private static native void nativeGetPartialRegionHSV(Bitmap bitmap, Bitmap layer, Bitmap mask, int hotH, int hotW, int hot);
    private static native void nativeGetPartialRegionLS(Bitmap bitmap, Bitmap mask, Bitmap preview, int lightDelta, int satDelta, int hue);
    private static native void nativeGetPartialRegionHLS(Bitmap bitmap, Bitmap mask, Bitmap preview, int hue, int lightDelta, int satDelta, int level);
    private static native int nativeSumAlphaChannel(Bitmap bitmap);
    private static native int[] nativeGetHLSMean(Bitmap bitmap, Bitmap mask);
    private static native void nativeGetMaskFromBuffer(Bitmap bitmap, int s_x, int s_y, int wid, int hei, Bitmap mask);
    private static native void nativeGetMaskFromBufferWithSubtract(Bitmap bitmap, int s_x, int s_y, int wid, int hei, Bitmap mask, Bitmap addmask, int seedX, int seedY);
    private static native int nativeLayerFilter(Bitmap bitmap, Bitmap layer, Bitmap mask, int level);
    private static native void nativeRefineMask(Bitmap bitmap, Bitmap layer, int dilate, int blur, int mean, Bitmap mask);
    private static native void nativeMergeAlpha(Bitmap bitmap, Bitmap layer, Bitmap mask);
    private static native void nativeInverseMergeAlpha(Bitmap bitmap, Bitmap layer, Bitmap mask);
}
