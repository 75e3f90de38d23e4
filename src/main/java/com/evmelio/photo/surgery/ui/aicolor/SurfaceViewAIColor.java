package com.evmelio.photo.surgery.ui.aicolor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evmelio.photo.surgery.ui.BaseSurfaceView;

/**
 * The AI colour tool's view. Masks are ALPHA_8 bitmaps of the photo's size: baseMask is the region as picked
 * (segmentation, then the brush strokes of the current edit on top of maskOrigin), refineMask the region refined
 * from it (SubMask: dilate, blur, edge) that the recolour and the effects go through. mBitmapDraw is this view's own
 * result layer (the natives write the recoloured or effect pixels into it with the mask as alpha); an effect scene
 * (setEffectImage with scene true) lies under it at the intensity. While the tool is not editing, the region is
 * shown tinted over the photo; in MaskEdit one finger brushes (SubMask's draw or erase mode), two fingers zoom.
 */
public class SurfaceViewAIColor extends BaseSurfaceView {
    public Bitmap bitmapBase565;
    public Bitmap baseMask;
    public Bitmap refineMask;
    private Bitmap maskOrigin;
    private Bitmap effectImage;
    private boolean effectScene;
    private int intensity = 100;
    private final BrushCanvas brush = new BrushCanvas();
    private boolean stroking, touchBlocked, batch;
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint scenePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix sceneMatrix = new Matrix();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SurfaceViewAIColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(Color.argb(150, 255, 64, 129));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3f);
        ringPaint.setColor(Color.WHITE);
    }

    @Override
    public void onInitialized() {
        setBase(mBitmapBase);
        int w = mBitmapBase.getWidth(), h = mBitmapBase.getHeight();
        baseMask = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        refineMask = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        maskOrigin = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        mBitmapDraw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /** The photo the tool works on (and its RGB_565 copy for the natives). */
    void setBase(Bitmap base) {
        mBitmapBase = base;
        recycleBitmap(bitmapBase565);
        bitmapBase565 = base.copy(Bitmap.Config.RGB_565, false);
    }

    @Override
    public void clearBitmaps() {
        for (Bitmap b : new Bitmap[]{bitmapBase565, baseMask, refineMask, maskOrigin, mBitmapDraw}) recycleBitmap(b);
        bitmapBase565 = baseMask = refineMask = maskOrigin = effectImage = null;
        super.clearBitmaps();
    }

    @Override
    public void updateAnimation() {
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (mBitmapBase == null) return;
        AIColorFragment fragment = getFragment();
        canvas.save();
        canvas.concat(mViewModel.getCropMatrix());
        canvas.drawBitmap(mBitmapBase, 0, 0, null);
        if (fragment.isEditing()) {
            drawResult(canvas);
        } else {
            boolean edit = fragment.getMode() == AIColorFragment.EditMode.MaskEdit;
            canvas.drawBitmap(edit ? baseMask : refineMask, 0, 0, maskPaint);
            if (stroking) brush.drawStroke(brush.buildPath(), strokeWidth(), fragment.getSubMask().getEditMode(), canvas, false);
        }
        canvas.restore();
        if (touchBlocked) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, fragment.getSubMask().computeBrushRadius(), ringPaint);
        }
    }

    /** The scene (fitted over the photo, at the intensity) and the result layer. */
    private void drawResult(Canvas canvas) {
        if (effectScene && effectImage != null) {
            float scale = Math.max(mBitmapBase.getWidth() / (float) effectImage.getWidth(),
                    mBitmapBase.getHeight() / (float) effectImage.getHeight());
            sceneMatrix.setScale(scale, scale);
            scenePaint.setAlpha(intensity * 255 / 100);
            canvas.drawBitmap(effectImage, sceneMatrix, scenePaint);
        }
        canvas.drawBitmap(mBitmapDraw, 0, 0, null);
    }

    /** The photo with the result drawn over it, as a new bitmap. */
    Bitmap composeResult() {
        Bitmap result = mBitmapBase.copy(Bitmap.Config.ARGB_8888, true);
        drawResult(new Canvas(result));
        return result;
    }

    /** Brush width in bitmap pixels: SubMask's radius on screen, twice, at the current zoom. */
    private float strokeWidth() {
        AIColorFragment fragment = getFragment();
        return 2 * fragment.getSubMask().computeBrushRadius() / mViewModel.getCropMatrix().mapRadius(1f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AIColorFragment fragment = getFragment();
        if (touchBlocked || mViewModel == null) return true;
        if (fragment.getMode() != AIColorFragment.EditMode.MaskEdit || mViewModel.isRetouchEnabled()) {
            return super.onTouchEvent(event);
        }
        Matrix crop = mViewModel.getCropMatrix();
        if (handleTouch(event) || event.getPointerCount() > 1) {
            stroking = false;
            brush.clearPoints();
        } else {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    brush.clearPoints();
                    stroking = true;
                    brush.addPoint(event.getX(), event.getY(), crop);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (stroking) brush.addPoint(event.getX(), event.getY(), crop);
                    break;
                case MotionEvent.ACTION_UP:
                    if (stroking) {
                        brush.addPoint(event.getX(), event.getY(), crop);
                        brush.commitStroke(fragment.getSubMask().getEditMode(), strokeWidth());
                        drawStrokes();
                        fragment.getSubMask().updateUndoVisibility();
                    }
                    stroking = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    stroking = false;
                    brush.clearPoints();
                    break;
            }
        }
        invalidate();
        return true;
    }

    /** baseMask = maskOrigin with the strokes over it. */
    private void drawStrokes() {
        baseMask.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(baseMask);
        canvas.drawBitmap(maskOrigin, 0, 0, null);
        brush.drawStrokes(canvas, true);
    }

    /** The brush size moved (the ring drawn while its slider is held shows SubMask's radius). */
    public void setBrushSize(int size) {
        invalidate();
    }

    /** While the brush size slider is held: no touches, the brush ring shown. */
    public void setTouchBlocked(boolean blocked) {
        touchBlocked = blocked;
        invalidate();
    }

    /** No region: masks and strokes emptied. */
    public void clearSelection() {
        brush.reset();
        for (Bitmap b : new Bitmap[]{baseMask, refineMask, maskOrigin}) b.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /** Between beginEdit and endEdit the masks change in steps; the view is redrawn once, at endEdit. */
    public void beginEdit() {
        batch = true;
    }

    public void endEdit() {
        batch = false;
        invalidate();
    }

    /** Drops the strokes of the current edit: baseMask goes back to maskOrigin. */
    public void resetPaths() {
        brush.reset();
        drawStrokes();
    }

    /** Ends the edit: baseMask as it is becomes maskOrigin, the strokes (and their undo) are dropped. */
    public void finishEdit() {
        brush.reset();
        maskOrigin.eraseColor(Color.TRANSPARENT);
        new Canvas(maskOrigin).drawBitmap(baseMask, 0, 0, null);
    }

    /** The refined mask changed. */
    public void syncMasks() {
        if (!batch) updateOverlay();
    }

    public void updateOverlay() {
        invalidate();
    }

    public boolean canUndo() {
        return brush.canUndo();
    }

    /** Undo: drops the last stroke and redraws baseMask; false when there was none. */
    public boolean canEdit() {
        if (!brush.reverseStrokes()) return false;
        drawStrokes();
        return true;
    }

    /** The effect's picture; a scene lies under the result layer at the intensity. */
    public void setEffectImage(Bitmap image, boolean scene) {
        effectImage = image;
        effectScene = scene;
        invalidate();
    }

    /** The scene's strength, 0..100. */
    public void setIntensity(int progress) {
        intensity = progress;
        invalidate();
    }

    /** Drops the result: the layer emptied, no effect picture. */
    public void resetMask() {
        effectImage = null;
        mBitmapDraw.eraseColor(Color.TRANSPARENT);
        invalidate();
    }
}
