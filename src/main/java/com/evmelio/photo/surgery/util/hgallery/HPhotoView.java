/*
 * Shows one bitmap fitted to the view and, in crop mode, lets the user drag, resize and pinch a
 * crop rectangle over it, then saves that region. setBitmap keeps a mutable RGB_565 copy and
 * resets the crop to the whole bitmap. recomputeMatrix builds the fit-to-view matrix and sets
 * ready, and onDraw waits for that flag. In crop mode, touches go through handleTouch, which maps
 * screen deltas back through the inverse of imageMatrix so cropRect stays in bitmap pixel
 * coordinates, and then redraws the dimmed mask through updateOverlay. onDraw applies imageMatrix,
 * paints the base and the mask, and steps a 250 ms matrix animation when one has been started.
 */
package com.evmelio.photo.surgery.util.hgallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvitia.base.util.DensityUtil;
import com.evmelio.photo.surgery.fragment.BitmapCropper;
import com.evmelio.photo.surgery.fragment.TransformState;
import com.evmelio.photo.surgery.util.AppConfig;

public class HPhotoView extends View {

    // region 멤버 변수


    static final int STATE_IDLE = 0;
    static final int STATE_ALIGN_LEFT = 0x01;
    static final int STATE_ALIGN_RIGHT = 0x02;
    static final int STATE_ALIGN_CENTER = 0x03;

    static final int HANDLE_NONE = 0x04;
    static final int HANDLE_TOUCH_DP = 25;

    static final int HANDLE_TOP_LEFT = 0x01;
    static final int HANDLE_TOP_RIGHT = 0x02;
    static final int HANDLE_TOP_CENTER = 0x03;
    static final int HANDLE_MID_LEFT = 0x04;
    static final int HANDLE_BOTTOM_LEFT = 0x05;
    static final int HANDLE_BOTTOM_CENTER = 0x06;
    static final int HANDLE_BOTTOM_RIGHT = 0x07;
    static final int HANDLE_MID_RIGHT = 0x08;

    static final int ACTION_NONE = 0;

    static final int DRAG_THRESHOLD = 10;
    static final String TAG = AppConfig.buildTag(HPhotoView.class);
    public static final int MODE_VIEW = 0;
    public static final int MODE_CROP = 1;
    public static final int MODE_EDIT = 2;

    /**
     * Gesture state: STATE_IDLE; 10 after a press that has not yet moved; STATE_ALIGN_LEFT during
     * a one-finger drag; HANDLE_NONE during a two-finger pinch.
     */
    int touchState = STATE_IDLE;
    /**
     * Screen position the current drag is measured from; it is re-taken when the drag threshold is
     * crossed.
     */
    PointF touchStartPoint = new PointF();
    PointF midPoint = new PointF();
    float startSpacing = 1.0f;
    /**
     * The HANDLE_* value the press landed on, or ACTION_NONE to move the whole rectangle;
     * setHandlePaint also draws the matching handle in red.
     */
    int activeHandle = ACTION_NONE;

    Bitmap bitmapBase = null;
    /**
     * Maps bitmap pixels to view pixels; the touch helpers invert it to turn screen distances into
     * bitmap distances.
     */
    Matrix imageMatrix = new Matrix();
    /**
     * Start pose that animateMatrix interpolates from.
     */
    Matrix animStartMatrix = new Matrix();

    int mode = MODE_VIEW;

    Bitmap maskBitmap = null;
    /**
     * Crop area in bitmap pixel coordinates; drawCropOverlay draws it, and saveCroppedImage and
     * getRectCrop read it.
     */
    RectF cropRect = new RectF();
    /**
     * Snapshot taken when a drag or pinch begins; each move restores from it and applies the total
     * offset, so changes do not pile up frame by frame.
     */
    RectF cropRectBackup = new RectF();
    RectF tempRect = new RectF();

    TransformState animState = new TransformState();


    boolean animationEnabled = false;
    /**
     * Stays false until recomputeMatrix runs with a sized view and a bitmap; until then onDraw
     * draws nothing.
     */
    boolean ready = false;
    Point originalSize = new Point(-1, -1);

    // endregion

    // region 생성자
    public HPhotoView(Context context) {
        super(context);
    }

    public HPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // endregion

    // region 내부 함수

    private void selectHandle(MotionEvent event) {
        // Handles are tested in bitmap coordinates: the touch is mapped through the inverse matrix
        // and checked against the corners first, then the edge midpoints, so a corner wins where a
        // small rectangle makes the boxes overlap. A miss leaves ACTION_NONE, which handleTouch
        // treats as moving the whole rectangle.
        float touchTolerance = getTouchTolerance();
        Matrix inverseMatrix = new Matrix();
        this.imageMatrix.invert(inverseMatrix);
        float[] touchPoint = new float[]{event.getX(), event.getY()};
        inverseMatrix.mapPoints(touchPoint);
        RectF displayCrop = new RectF();
        RectF rect = this.cropRect;
        float rectLeft = rect.left;
        float rectTop = rect.top;
        float rectRight = rect.right;
        float rectBottom = rect.bottom;
        if (isWithinHandle(touchTolerance, rectLeft, rectTop, touchPoint[0], touchPoint[1])) {
            this.activeHandle = HANDLE_TOP_LEFT;
        } else if (isWithinHandle(touchTolerance, rectRight, rectTop, touchPoint[0], touchPoint[1])) {
            this.activeHandle = HANDLE_TOP_RIGHT;
        } else if (isWithinHandle(touchTolerance, rectLeft, rectBottom, touchPoint[0], touchPoint[1])) {
            this.activeHandle = HANDLE_BOTTOM_LEFT;
        } else if (isWithinHandle(touchTolerance, rectRight, rectBottom, touchPoint[0], touchPoint[1])) {
            this.activeHandle = HANDLE_BOTTOM_RIGHT;
        } else {
            float rectCenterX = (rectLeft + rectRight) / 2.0f;
            if (isWithinHandle(touchTolerance, rectCenterX, rectTop, touchPoint[0], touchPoint[1])) {
                this.activeHandle = HANDLE_TOP_CENTER;
            } else {
                float rectCenterY = (rectTop + rectBottom) / 2.0f;
                if (isWithinHandle(touchTolerance, rectLeft, rectCenterY, touchPoint[0], touchPoint[1])) {
                    this.activeHandle = HANDLE_MID_LEFT;
                } else if (isWithinHandle(touchTolerance, rectRight, rectCenterY, touchPoint[0], touchPoint[1])) {
                    this.activeHandle = HANDLE_MID_RIGHT;
                } else if (isWithinHandle(touchTolerance, rectCenterX, rectBottom, touchPoint[0], touchPoint[1])) {
                    this.activeHandle = HANDLE_BOTTOM_CENTER;
                } else {
                    this.activeHandle = ACTION_NONE;
                }
            }
        }
    }

    private float getTouchTolerance() {
        // Converts the 25 dp radius to bitmap pixels by mapping a horizontal segment through the
        // inverse matrix; translation cancels out in the difference. If dpToPx gives 50 and the
        // bitmap is shown at scale 0.5, the result is 100 bitmap pixels, truncated to a whole
        // number.
        float tolerance = (float) DensityUtil.dpToPx(getContext(), HANDLE_TOUCH_DP);
        Matrix inverseMatrix = new Matrix();
        this.imageMatrix.invert(inverseMatrix);
        float[] points = {0.0f, 0.0f, tolerance, 0.0f};
        inverseMatrix.mapPoints(points);
        return ((int) Math.abs(points[2] - points[0]));
    }


    private void resetCropRect() {
        if (this.bitmapBase == null) {
            return;
        }
        // Covers the whole bitmap and syncs the backup, so a drag made before any other change
        // starts from this rectangle.
        this.cropRect.set(0.0f, 0.0f, this.bitmapBase.getWidth() - 1, this.bitmapBase.getHeight());
        this.cropRectBackup.set(this.cropRect);
    }


    private boolean isWithinHandle(float tolerance, float handleX, float handleY, float touchX, float touchY) {
        // Inclusive square test, so a touch exactly tolerance away on either axis still counts.
        return touchX >= handleX - tolerance && touchX <= handleX + tolerance &&
                touchY >= handleY - tolerance && touchY <= handleY + tolerance;
    }


    private boolean handleTouch(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // touch down: waits until the finger moves past the drag threshold
                this.touchState = 10;
                this.touchStartPoint.set(event.getX(), event.getY());
                selectHandle(event);
                break;
            case MotionEvent.ACTION_UP:
                this.touchState = STATE_IDLE;
                this.activeHandle = ACTION_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Holds the imageMatrix lock while the rectangle is recomputed through it.
                synchronized (this.imageMatrix) {
                    if (this.touchState == 10) {
                        if (distance(this.touchStartPoint.x, this.touchStartPoint.y, event.getX(), event.getY()) > DRAG_THRESHOLD) {
                            // Crossing 10 screen pixels starts the drag. The start point and
                            // backup are re-taken here so the rectangle moves from where the
                            // finger is now instead of jumping by the threshold.
                            this.touchState = STATE_ALIGN_LEFT;
                            this.touchStartPoint.set(event.getX(), event.getY());
                            this.cropRectBackup.set(this.cropRect);
                        }
                    } else if (this.touchState == STATE_ALIGN_LEFT) {
                        // Restore first, then apply the full offset from touchStartPoint; without
                        // the restore each move would add the whole offset again.
                        this.cropRect.set(this.cropRectBackup);
                        if (this.activeHandle == ACTION_NONE) {
                            moveCropRect(event.getX() - this.touchStartPoint.x, event.getY() - this.touchStartPoint.y);
                        } else {
                            resizeCropRect(event.getX() - this.touchStartPoint.x, event.getY() - this.touchStartPoint.y);
                        }
                    } else if (this.touchState == HANDLE_NONE) {
                        // Pinch: the change in finger spacing since ACTION_POINTER_DOWN grows or
                        // shrinks the rectangle from the backup; a spacing of 1 pixel or less is
                        // ignored.
                        float spacing = getSpacing(event);
                        if (spacing > 1.0f) {
                            this.cropRect.set(this.cropRectBackup);
                            scaleCropRect(spacing - this.startSpacing);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch only when the fingers are more than 10 pixels
                // apart and no pinch is already running.
                this.startSpacing = getSpacing(event);
                if (this.startSpacing > DRAG_THRESHOLD && this.touchState != HANDLE_NONE) {
                    this.cropRectBackup.set(this.cropRect);
                    computeMidpoint(this.midPoint, event);
                    this.touchState = HANDLE_NONE;
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture; further moves do nothing until the next
                // ACTION_DOWN.
                this.touchState = STATE_IDLE;
                break;
        }
        // Every event redraws the mask and invalidates, even one that changed nothing.
        updateOverlay();
        invalidate();
        return true;
    }


    private void resizeCropRect(float dx, float dy) {
        // The screen delta is mapped to bitmap pixels, and the active handle then decides which
        // edges follow it.
        Matrix matrix = new Matrix();
        this.imageMatrix.invert(matrix);
        float[] points = {0.0f, 0.0f, dx, dy};
        matrix.mapPoints(points);
        float imageDx = points[2] - points[0];
        float imageDy = points[3] - points[1];
        // Minimum crop size is 15% of each bitmap side: a 1000x800 bitmap gives 150x120.
        float width = this.bitmapBase.getWidth() * 0.15f;
        float height = this.bitmapBase.getHeight() * 0.15f;
        int handle = this.activeHandle;
        boolean moveRight = false;
        boolean moveTop = false;
        boolean moveLeft = false;
        boolean moveBottom = false;
        switch (handle) {
            case ACTION_NONE /*0*/:
                return;
            case HANDLE_TOP_LEFT /*1*/:
                moveTop = true;
                moveLeft = true;
                break;
            case HANDLE_TOP_RIGHT /*2*/:
                moveRight = true;
                moveTop = true;
                break;
            case HANDLE_TOP_CENTER /*3*/:
                moveTop = true;
                break;
            case HANDLE_MID_LEFT /*4*/:
                moveLeft = true;
                break;
            case HANDLE_BOTTOM_LEFT /*5*/:
                moveLeft = true;
                moveBottom = true;
                break;
            case HANDLE_BOTTOM_CENTER /*6*/:
                moveBottom = true;
                break;
            case HANDLE_BOTTOM_RIGHT /*7*/:
                moveRight = true;
                moveBottom = true;
                break;
            case HANDLE_MID_RIGHT /*8*/:
                moveRight = true;
                break;
            default:
                break;
        }
        if (moveLeft) {
            RectF rect = this.cropRect;
            rect.left += imageDx;
            // If moving the left edge makes the rectangle too narrow, that edge is pinned at right
            // minus the minimum, so the opposite edge does not move. Example: right 500, left
            // dragged to 420 gives width 80, so left becomes 350. The other three edges follow the
            // same pattern.
            if (this.cropRect.width() < width) {
                RectF adjusted = this.cropRect;
                adjusted.left = adjusted.right - width;
            }
        }
        if (moveTop) {
            RectF rect = this.cropRect;
            rect.top += imageDy;
            if (this.cropRect.height() < height) {
                RectF adjusted = this.cropRect;
                adjusted.top = adjusted.bottom - height;
            }
        }
        if (moveRight) {
            RectF rect = this.cropRect;
            rect.right += imageDx;
            if (this.cropRect.width() < width) {
                RectF adjusted = this.cropRect;
                adjusted.right = adjusted.left + width;
            }
        }
        if (moveBottom) {
            RectF rect = this.cropRect;
            rect.bottom += imageDy;
            if (this.cropRect.height() < height) {
                RectF adjusted = this.cropRect;
                adjusted.bottom = adjusted.top + height;
            }
        }
        // The edges are then trimmed to 0 and to width or height minus 1; this runs after the
        // minimum-size step, so at the bitmap border the trim decides the final edge.
        if (this.cropRect.left < 0.0f) {
            this.cropRect.left = 0.0f;
        }
        if (this.cropRect.top < 0.0f) {
            this.cropRect.top = 0.0f;
        }
        if (this.cropRect.right >= ((float) this.bitmapBase.getWidth())) {
            this.cropRect.right = (float) (this.bitmapBase.getWidth() - 1);
        }
        if (this.cropRect.bottom >= ((float) this.bitmapBase.getHeight())) {
            this.cropRect.bottom = (float) (this.bitmapBase.getHeight() - 1);
        }
    }

    private void moveCropRect(float dx, float dy) {
        // Translates the whole rectangle by the mapped delta, then clampRectOffset slides it back
        // inside without changing its size.
        Matrix matrix = new Matrix();
        this.imageMatrix.invert(matrix);
        float[] points = {0.0f, 0.0f, dx, dy};
        matrix.mapPoints(points);
        float imageDx = points[2] - points[0];
        float imageDy = points[3] - points[1];
        this.cropRect.offset(imageDx, imageDy);
        clampRectOffset(this.cropRect);
    }

    private void scaleCropRect(float spacingDelta) {
        // Only the horizontal spacing change is mapped, and half of it goes to each side, so width
        // and height both change by the full mapped delta. Example: fingers 40 px further apart at
        // display scale 0.5 give 80 bitmap pixels, 40 per side.
        Matrix matrix = new Matrix();
        this.imageMatrix.invert(matrix);
        float[] points = {0.0f, 0.0f, spacingDelta, 0.0f};
        matrix.mapPoints(points);
        float halfDelta = (points[2] - points[0]) / 2.0f;
        this.cropRect.left -= halfDelta;
        this.cropRect.top -= halfDelta;
        this.cropRect.right += halfDelta;
        this.cropRect.bottom += halfDelta;
        float minWidth = this.bitmapBase.getWidth() * 0.15f;
        float height = ((float) this.bitmapBase.getHeight()) * 0.15f;
        float centerX = this.cropRect.centerX();
        float centerY = this.cropRect.centerY();
        // Below the 15% minimum, that side is rebuilt around the current centre, so the pinch
        // stays symmetric.
        if (this.cropRect.width() < minWidth) {
            this.cropRect.left = centerX - (minWidth / 2.0f);
            this.cropRect.right = (minWidth / 2.0f) + centerX;
        }
        if (this.cropRect.height() < height) {
            this.cropRect.top = centerY - (height / 2.0f);
            this.cropRect.bottom = centerY + (height / 2.0f);
        }
        if (this.cropRect.left < 0.0f) {
            this.cropRect.left = 0.0f;
        }
        if (this.cropRect.top < 0.0f) {
            this.cropRect.top = 0.0f;
        }
        if (this.cropRect.right >= ((float) this.bitmapBase.getWidth())) {
            this.cropRect.right = (float) (this.bitmapBase.getWidth() - 1);
        }
        if (this.cropRect.bottom >= ((float) this.bitmapBase.getHeight())) {
            this.cropRect.bottom = (float) (this.bitmapBase.getHeight() - 1);
        }
    }

    private void clampRectOffset(RectF offsetRect) {
        // Shifts rather than trims: a rectangle past an edge is offset back by the overshoot,
        // keeping its size. The limits here are the full width and height, and left and top are
        // checked before right and bottom.
        if (offsetRect.left < 0.0f) {
            offsetRect.offset(-offsetRect.left, 0.0f);
        }
        if (offsetRect.top < 0.0f) {
            offsetRect.offset(0.0f, -offsetRect.top);
        }
        if (offsetRect.right > ((float) this.bitmapBase.getWidth())) {
            offsetRect.offset(((float) this.bitmapBase.getWidth()) - offsetRect.right, 0.0f);
        }
        if (offsetRect.bottom > ((float) this.bitmapBase.getHeight())) {
            offsetRect.offset(0.0f, ((float) this.bitmapBase.getHeight()) - offsetRect.bottom);
        }
    }

    private void clampRectToBitmap(RectF rectToClamp) {
        // Trims the edges in place to the bitmap's pixel range, so unlike clampRectOffset it can
        // shrink the rectangle; it does nothing without a bitmap.
        if (this.bitmapBase == null) {
            return;
        }
        if (rectToClamp.left < 0.0f) {
            rectToClamp.left = 0.0f;
        }
        if (rectToClamp.top < 0.0f) {
            rectToClamp.top = 0.0f;
        }
        if (rectToClamp.right >= ((float) this.bitmapBase.getWidth())) {
            rectToClamp.right = (float) (this.bitmapBase.getWidth() - 1);
        }
        if (rectToClamp.bottom >= ((float) this.bitmapBase.getHeight())) {
            rectToClamp.bottom = (float) (this.bitmapBase.getHeight() - 1);
        }
    }

    private void setHandlePaint(int handle, Paint paint) {
        if (handle == this.activeHandle) {
            paint.setColor(Color.RED);
        } else {
            paint.setColor(Color.WHITE);
        }
    }

    private void drawCropOverlay() {
        // Repaints maskBitmap in bitmap coordinates. onDraw then draws it under imageMatrix on top
        // of the base, which needs the same size as the base, as rebuildBitmaps provides.
        if (bitmapBase == null || maskBitmap == null || maskBitmap.isRecycled()) {
            return;
        }
        Canvas mCanvas = new Canvas(maskBitmap);
        // Clears to transparent first so lines from the previous frame do not remain under the new
        // dim fill.
        mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // inset is 2 screen pixels expressed in bitmap pixels, at least 1. At display scale 0.25
        // it is 8, so strokes look about the same width at any zoom.
        float[] displayPoints = new float[]{0.0f, 0.0f, 2.0f, 0.0f};
        Matrix inverseMatrix = new Matrix();
        this.imageMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(displayPoints);
        float inset = Math.abs(displayPoints[2] - displayPoints[0]);
        if (inset < 1.0f) {
            inset = 1.0f;
        }
        Paint mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setAlpha(150);
        mCanvas.drawPaint(mPaint);
        // DST_OUT removes destination alpha where the rectangle is filled, cutting a clear window
        // through the dim layer over the crop area.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mCanvas.drawRect(cropRect, mPaint);
        mPaint.setXfermode(null);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1.5f * inset);
        mCanvas.drawRect(cropRect, mPaint);
        mPaint.setStrokeWidth(inset);
        mPaint.setColor(Color.argb(150, 255, 255, 255));
        // Rule-of-thirds grid: two horizontal and two vertical lines at 1/3 and 2/3 of the
        // rectangle.
        mCanvas.drawLine(cropRect.left, cropRect.top + (cropRect.height() / 3.0f), cropRect.right, cropRect.top + (cropRect.height() / 3.0f), mPaint);
        mCanvas.drawLine(cropRect.left, cropRect.top + ((cropRect.height() * 2.0f) / 3.0f), cropRect.right, cropRect.top + ((cropRect.height() * 2.0f) / 3.0f), mPaint);
        mCanvas.drawLine(cropRect.left + (cropRect.width() / 3.0f), cropRect.top, cropRect.left + (cropRect.width() / 3.0f), cropRect.bottom, mPaint);
        mCanvas.drawLine(cropRect.left + ((cropRect.width() * 2.0f) / 3.0f), cropRect.top, cropRect.left + ((cropRect.width() * 2.0f) / 3.0f), cropRect.bottom, mPaint);
        // Corner handles are L shapes whose arms are 8% of the rectangle's width and height. Each
        // horizontal arm starts half a stroke outside the corner so it covers the join with the
        // vertical arm.
        float handleLen = cropRect.width() * 0.08f;
        float handleHeight = cropRect.height() * 0.08f;
        float handleStroke = inset * 3.0f;
        mPaint.setStrokeWidth(handleStroke);
        setHandlePaint(HANDLE_TOP_LEFT, mPaint);
        mCanvas.drawLine(cropRect.left - (handleStroke / 2.0f), cropRect.top, cropRect.left + handleLen, cropRect.top, mPaint);
        mCanvas.drawLine(cropRect.left, cropRect.top, cropRect.left, cropRect.top + handleHeight, mPaint);
        setHandlePaint(HANDLE_TOP_RIGHT, mPaint);
        mCanvas.drawLine(cropRect.right + (handleStroke / 2.0f), cropRect.top, cropRect.right - handleLen, cropRect.top, mPaint);
        mCanvas.drawLine(cropRect.right, cropRect.top, cropRect.right, cropRect.top + handleHeight, mPaint);
        setHandlePaint(HANDLE_BOTTOM_LEFT, mPaint);
        mCanvas.drawLine(cropRect.left - (handleStroke / 2.0f), cropRect.bottom, cropRect.left + handleLen, cropRect.bottom, mPaint);
        mCanvas.drawLine(cropRect.left, cropRect.bottom, cropRect.left, cropRect.bottom - handleHeight, mPaint);
        setHandlePaint(HANDLE_BOTTOM_RIGHT, mPaint);
        mCanvas.drawLine(cropRect.right + (handleStroke / 2.0f), cropRect.bottom, cropRect.right - handleLen, cropRect.bottom, mPaint);
        mCanvas.drawLine(cropRect.right, cropRect.bottom, cropRect.right, cropRect.bottom - handleHeight, mPaint);
    }

    // endregion

    public void updateOverlay() {
        // The mask is only redrawn in MODE_CROP.
        if (this.mode == 1) {
            drawCropOverlay();
        }
    }

    public void refresh() {
        updateOverlay();
        invalidate();
    }

    private void rebuildBitmaps() {
        // Re-copies the base into an opaque RGB_565 bitmap, recycles the previous base, and
        // allocates a same-size ARGB_8888 mask, whose alpha the dim layer and the cut-out need.
        // The old mask is recycled first, so two masks are not held at once.
        if (this.bitmapBase == null) {
            return;
        }
        recycleBitmap(this.maskBitmap);
        Bitmap opaqueCopy = Bitmap.createBitmap(this.bitmapBase.getWidth(), this.bitmapBase.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(opaqueCopy).drawBitmap(this.bitmapBase, 0.0f, 0.0f, null);
        this.bitmapBase.recycle();
        this.bitmapBase = opaqueCopy;
        this.maskBitmap = Bitmap.createBitmap(this.bitmapBase.getWidth(), this.bitmapBase.getHeight(), Bitmap.Config.ARGB_8888);
    }


    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void drawCropMode(Canvas canvas) {
        if (this.bitmapBase == null) {
            return;
        }
        // Base first, then mask, both at the origin; onDraw has already applied imageMatrix.
        canvas.drawBitmap(this.bitmapBase, 0.0f, 0.0f, null);
        if (this.maskBitmap != null && !this.maskBitmap.isRecycled()) {
            canvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, null);
        }
    }

    private void drawBase(Canvas canvas) {
        if (this.bitmapBase != null && !this.bitmapBase.isRecycled()) {
            canvas.drawBitmap(this.bitmapBase, 0.0f, 0.0f, null);
        }
    }


    public RectF getRectCrop() {
        return this.cropRect;
    }

    public void releaseBitmaps() {
        // Recycles without clearing the fields; drawBase and drawCropOverlay check isRecycled
        // before using them.
        recycleBitmap(this.bitmapBase);
        recycleBitmap(this.maskBitmap);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the mask is recycled on detach; the base bitmap is kept.
        recycleBitmap(this.maskBitmap);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.ready) {
            return;
        }
        if (this.bitmapBase != null) {
            int save = canvas.save();
            // The matrix is concatenated before animateMatrix updates it, so each frame shows the
            // previous step and the new value takes effect on the next invalidate.
            canvas.concat(this.imageMatrix);
            boolean isAnimating = isAnimating();
            if (isAnimating) {
                animateMatrix();
            }
            // MODE_EDIT and any other value draw nothing here.
            switch (this.mode) {
                case MODE_VIEW:
                    drawBase(canvas);
                    break;
                case MODE_CROP:
                    drawCropMode(canvas);
                    break;
            }
            canvas.restoreToCount(save);
            // While an animation runs, invalidate schedules the next frame until animateMatrix
            // finishes it.
            if (isAnimating) {
                invalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits only when the size really changed and is not zero.
        if ((oldw != w || oldh != h) && w != 0 && h != 0) {
            recomputeMatrix();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside crop mode, events are ignored but still consumed by returning true.
        if (this.mode == MODE_CROP) {
            handleTouch(event);
        }
        return true;
    }

    protected float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.sqrt(Math.pow((double) (x0 - x1), 2.0) + Math.pow((double) (y0 - y1), 2.0));
    }

    public void setBitmap(Bitmap bitmap) {
        // Keeps a mutable RGB_565 copy rather than the caller's bitmap. It sets neither ready nor
        // the matrix, so recomputeMatrix must run, directly or from onSizeChanged, before anything
        // is drawn.
        this.bitmapBase = bitmap.copy(Bitmap.Config.RGB_565, true);
        resetCropRect();
    }

    public void setCurrentMode(int modeType) {
        // Entering MODE_CROP rebuilds the mask and draws the overlay at once; entering MODE_VIEW
        // recycles the mask.
        this.mode = modeType;
        switch (modeType) {
            case MODE_VIEW:
                recycleBitmap(this.maskBitmap);
                break;
            case MODE_CROP:
                rebuildBitmaps();
                updateOverlay();
                break;
        }
        invalidate();
    }

    public void setCurrentModeForCropEdit(int modeType) {
        // Same switch as setCurrentMode but without drawing the overlay or invalidating, so the
        // caller needs refresh() to show the crop frame.
        this.mode = modeType;
        switch (modeType) {
            case MODE_VIEW:
                recycleBitmap(this.maskBitmap);
                break;
            case MODE_CROP:
                rebuildBitmaps();
                break;
        }
    }

    public void setEnableAnimation(boolean isEnable) {
        this.animationEnabled = isEnable;
    }

    public void setOriginalSize(Point point) {
        // Copies the coordinates instead of keeping the caller's Point.
        this.originalSize.set(point.x, point.y);
    }

    public boolean isAnimating() {
        // An animation counts as running while animState.startTime is non-zero; startAnimation
        // sets it, and animateMatrix calls reset when it finishes.
        return this.animState != null && this.animState.startTime != 0;
    }

    protected void computeMidpoint(PointF mid, MotionEvent event) {
        // Reads pointers 0 and 1, so at least two fingers must be down.
        mid.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
    }

    public boolean saveCroppedImage(Activity activity, String imagePath, String fileName) {
        // Returns false when any argument or the bitmap is missing, or when the cropper returns
        // null. The float crop is truncated to whole pixels and passed to BitmapCropper.cropBitmap
        // with the file path, the shown bitmap size and AppConfig's max preview width. The result
        // is saved through AppConfig's processor and then recycled.
        if (activity != null && imagePath != null && this.bitmapBase != null && fileName != null) {
            int maxPreviewWidth = AppConfig.getMaxPreviewWidth(activity);
            RectF crop = this.cropRect;
            Rect cropRect = new Rect();
            cropRect.set((int) crop.left, (int) crop.top, (int) crop.right, (int) crop.bottom);
            Bitmap cropped = BitmapCropper.cropBitmap(imagePath, this.bitmapBase.getWidth(), this.bitmapBase.getHeight(), cropRect, maxPreviewWidth);
            if (cropped == null) {
                return false;
            }
            AppConfig.getProcessor().saveImage(cropped, fileName);
            cropped.recycle();
            return true;
        }
        return false;
    }


    public void recomputeMatrix() {
        float scaleToWidth;
        float scaleToHeight;
        // Fit-centre: translate the bitmap centre onto the view centre, then scale uniformly about
        // it by the smaller ratio. Example: a 1080x1920 view and a 2000x1500 bitmap give a
        // translate of (-460, 210) and a scale of min(0.54, 1.28) = 0.54, so the image is 1080x810
        // and centred vertically.
        if (getWidth() != 0 && getHeight() != 0 && this.bitmapBase != null) {
            int width = this.bitmapBase.getWidth();
            int height = this.bitmapBase.getHeight();

            new StringBuilder().append("recompute Matrix mBitmapBase : ").append(width).append(", ").append(height)
                    .append(", view : ").append(getWidth()).append(", ").append(getHeight());

            Matrix matrix2 = new Matrix();
            matrix2.reset();
            matrix2.postTranslate((float) ((getWidth() / 2) - (this.bitmapBase.getWidth() / 2)), (float) ((getHeight() / 2) - (this.bitmapBase.getHeight() / 2)));
            scaleToWidth = ((float) getWidth()) / ((float) width);
            scaleToHeight = ((float) getHeight()) / ((float) height);
            float scale = Math.min(scaleToWidth, scaleToHeight);
            matrix2.postScale(scale, scale, (float) (getWidth() / 2), (float) (getHeight() / 2));
            // With animation on, the view glides from the current matrix to the fit; otherwise
            // both matrices jump to it at once, so animStartMatrix also matches.
            if (this.animationEnabled) {
                startAnimation(matrix2);
            } else {
                this.imageMatrix.set(matrix2);
                this.animStartMatrix.set(matrix2);
            }
            this.ready = true;
        }
    }

    protected float getSpacing(MotionEvent event) {
        // Distance in screen pixels between pointers 0 and 1.
        float diffX = event.getX(0) - event.getX(1);
        float diffY = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((double) ((diffX * diffX) + (diffY * diffY)));
    }

    public void startAnimation(Matrix m) {
        // Starts from whatever imageMatrix is now, so a restart mid-animation continues from the
        // current pose.
        this.animStartMatrix.set(this.imageMatrix);
        this.animState.startTime = System.currentTimeMillis();
        this.animState.matrix.set(m);
    }

    static {
        // A missing native library is printed and swallowed, so the class still loads.
        try {
            System.loadLibrary("native-lib");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public void animateMatrix() {
        // Linear interpolation over 250 ms of only translate x and y (indices 2 and 5) and scale x
        // and y (indices 0 and 4); the other entries come from the start matrix. At 125 ms each
        // value is halfway. Past 250 ms it snaps to the target and resets the state, which ends
        // the animation.
        long ctime = System.currentTimeMillis();
        long elapsedTime = ctime - this.animState.startTime;
        if (elapsedTime > 250) {
            this.imageMatrix.set(this.animState.matrix);
            this.animState.reset();
            return;
        }
        float[] values = new float[9];
        float[] destValues = new float[9];
        this.animStartMatrix.getValues(values);
        this.animState.matrix.getValues(destValues);
        values[2] = values[2] + (((destValues[2] - values[2]) * ((float) elapsedTime)) / 250.0f);
        values[5] = values[5] + (((destValues[5] - values[5]) * ((float) elapsedTime)) / 250.0f);
        values[0] = values[0] + (((destValues[0] - values[0]) * ((float) elapsedTime)) / 250.0f);
        values[4] = values[4] + (((destValues[4] - values[4]) * ((float) elapsedTime)) / 250.0f);
        this.imageMatrix.setValues(values);
    }
}
