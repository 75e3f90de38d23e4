/*
 * Shows a bitmap scaled to fit the view and, in crop mode, lets the user move, resize and
 * pinch-scale a crop rectangle drawn over it, then writes the cropped region to a file. setBitmap
 * stores an RGB_565 copy and resets cropRect to the full bitmap. fitImageToView, run from
 * onSizeChanged, builds imageMatrix, and onDraw draws nothing until it has run.
 * setCurrentMode(MODE_CROP) needs the bitmap first, since it creates the overlay bitmap the crop
 * frame is painted on. Touches are converted to bitmap pixels through the inverse of imageMatrix,
 * so cropRect and the overlay live in bitmap coordinates and onDraw draws both under that matrix.
 */
package com.evmelio.photo.surgery.fragment;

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

public class HPhotoView extends View {
    static final String TAG = com.evmelio.photo.surgery.util.AppConfig.buildTag(HPhotoView.class);
    static final int STATE_IDLE = 0;
    static final int STATE_DRAG = 1;
    static final int STATE_FLAG_TWO = 2;
    static final int STATE_FLAG_THREE = 3;
    static final int STATE_ZOOM = 4;

    /**
     * Hit-test results from selectHandle: four corners, four edge midpoints, or none, which means
     * the whole rectangle is moved.
     */
    static final int HANDLE_NONE = 0;
    static final int HANDLE_TOP_LEFT = 1;
    static final int HANDLE_TOP_RIGHT = 2;
    static final int HANDLE_TOP = 3;
    static final int HANDLE_LEFT = 4;
    static final int HANDLE_BOTTOM_LEFT = 5;
    static final int HANDLE_BOTTOM = 6;
    static final int HANDLE_BOTTOM_RIGHT = 7;
    static final int HANDLE_RIGHT = 8;
    /**
     * Half-size, in dp, of the square around each handle point that counts as a hit.
     */
    static final int HANDLE_TOUCH_RADIUS_DP = 25;

    /**
     * Starts idle; a press sets it to PRESS_SLOP (10, distinct from the STATE values), moving past
     * the slop sets STATE_DRAG, and a second finger sets STATE_ZOOM.
     */
    int touchState = STATE_IDLE;
    static final int PRESS_SLOP=10;
    /**
     * pressPoint is the view-space position that drag deltas are measured from; it is reset when a
     * drag starts.
     */
    PointF pressPoint=new PointF();
    PointF midPoint=new PointF();
    /**
     * Finger distance in view pixels at the moment the pinch began.
     */
    float pinchSpan=1.0f;
    int activeHandle = HANDLE_NONE;

    Bitmap bitmap=null;
    /**
     * Maps bitmap pixels to view pixels; every touch conversion inverts it.
     */
    Matrix imageMatrix=new Matrix();
    /**
     * Matrix an animation starts from.
     */
    Matrix startMatrix=new Matrix();
    public static final int MODE_NONE = 0;
    public static final int MODE_CROP = 1;
    public static final int MODE_RESIZE = 2;
    int currentMode = MODE_NONE;
    //bitmap used for drawing overlay
    Bitmap overlayBitmap = null;

    /**
     * Crop area in bitmap pixels, drawn by drawCropOverlay and read by saveCroppedImage.
     */
    RectF cropRect = new RectF();
    /**
     * Copy of cropRect taken when a drag or pinch begins. Each move restores it and reapplies the
     * total delta, so clamping in one step does not build up over later steps.
     */
    RectF startCropRect = new RectF();
    RectF tempCropRect = new RectF();

    /**
     * Animation target and start time; a nonzero startTime means an animation is running.
     */
    TransformState animator = new TransformState();
    boolean animationEnabled = false;
    /**
     * Set by fitImageToView; until then onDraw draws nothing.
     */
    boolean initialized = false;

    /**
     * Stays (-1, -1) until setOriginalSize is called.
     */
    Point originalSize = new Point(-1, -1);

    static {
        // A missing library is only printed, so the class still loads.
        try {
            System.loadLibrary("native-lib");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public HPhotoView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the overlay is released here; the base bitmap stays until recycleBitmaps.
        recycleBitmap(overlayBitmap);
    }

    public HPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Converts the 25 dp touch radius to view pixels, then to bitmap pixels by mapping a
     * horizontal segment through the inverse matrix; the result is truncated to whole pixels.
     * Example: density 2 gives 50 px, and with the bitmap drawn at scale 0.5 that is 100 bitmap
     * pixels.
     */
    private float getHandleRadius() {
        final float radius = DensityUtil.dpToPx(getContext(), HANDLE_TOUCH_RADIUS_DP);
        Matrix invItem = new Matrix();
        imageMatrix.invert(invItem);
        float[] handleMapped = new float[]{0, 0, radius, 0};
        invItem.mapPoints(handleMapped);
        return (int) Math.abs(handleMapped[2] - handleMapped[0]);
    }

    /**
     * Makes the crop cover the whole bitmap; with no bitmap the rect keeps its old value.
     */
    private void resetCropRect() {
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            return;
        }

        cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        startCropRect.set(cropRect);
    }

    /**
     * A square hit box rather than a circle: a point is in range when both axis distances are at
     * most radius.
     */
    private boolean isWithinRange(float radius, float x, float y, float px, float py) {
        return px >= (x - radius) && px <= (x + radius) && py >= (y - radius) && py <= (y + radius);
    }

    /**
     * Picks the handle under a touch, in bitmap coordinates. Corners are tested before edge
     * midpoints, so a corner wins when a small rectangle makes the boxes overlap. A point near no
     * handle leaves HANDLE_NONE, which handleTouch treats as a move.
     */
    private void selectHandle(MotionEvent event) {
        final float radius = getHandleRadius();
        Matrix invItem = new Matrix();
        imageMatrix.invert(invItem);
        float[] ipoint = new float[]{event.getX(), event.getY()};
        invItem.mapPoints(ipoint);
        int cropHand = HANDLE_NONE;
        RectF selection = new RectF();
        selection = cropRect;
        float left = selection.left;
        float top = selection.top;
        float right = selection.right;
        float bottom = selection.bottom;

        if(isWithinRange(radius, left, top, ipoint[0],ipoint[1])==true)
        {
            cropHand = HANDLE_TOP_LEFT;
        }else if(isWithinRange(radius,right,top,ipoint[0],ipoint[1])==true)
        {
            cropHand = HANDLE_TOP_RIGHT;
        }else if(isWithinRange(radius,left,bottom,ipoint[0],ipoint[1])==true)
        {
            cropHand = HANDLE_BOTTOM_LEFT;
        }else if(isWithinRange(radius,right,bottom,ipoint[0],ipoint[1])==true)
        {
            cropHand = HANDLE_BOTTOM_RIGHT;
        }else{
            float centerX = (left + right) / 2;
            //top mid point
            if(isWithinRange(radius,centerX,top,ipoint[0],ipoint[1])==true)
            {
                cropHand = HANDLE_TOP;
            }else{
                float centerY = (top + bottom) / 2;
                //left mid point
                if(isWithinRange(radius,left,centerY,ipoint[0],ipoint[1])==true)
                {
                    cropHand = HANDLE_LEFT;
                }else if(isWithinRange(radius,right,centerY,ipoint[0],ipoint[1])==true)
                {
                    cropHand = HANDLE_RIGHT;
                }else if(isWithinRange(radius,centerX,bottom,ipoint[0],ipoint[1])==true)
                {
                    cropHand = HANDLE_BOTTOM;
                }
            }
        }
        activeHandle  = cropHand;
    }

    private boolean handleTouch(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // pressed; becomes a drag once the pointer moves past the slop
                touchState=PRESS_SLOP;
                pressPoint.set(event.getX(), event.getY());
                // The handle is fixed at press time and kept for the whole gesture.
                selectHandle(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchState=STATE_IDLE;
                // Releasing the last finger ends any gesture and clears the highlighted handle.
                activeHandle = HANDLE_NONE;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger starts zoom only when the fingers are more than 10 view pixels
                // apart. The crop at that moment becomes the base for every later scale step.
                pinchSpan=getPinchSpan(event);
                if (pinchSpan>10 && touchState!=STATE_ZOOM) {
                    startCropRect.set(cropRect);
                    computeMidpoint(midPoint,event);
                    touchState=STATE_ZOOM;
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting one of two fingers ends the gesture; the remaining finger does nothing
                // until a new press.
                touchState=STATE_IDLE;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                synchronized(imageMatrix) {
                    if (touchState==PRESS_SLOP){
                        // The distance is in view pixels. pressPoint is rebased to the current
                        // position, so the movement inside the slop is not applied to the crop.
                        if (distance(pressPoint.x, pressPoint.y, event.getX(), event.getY())>PRESS_SLOP) {
                            touchState=STATE_DRAG;
                            pressPoint.set(event.getX(), event.getY());
                            startCropRect.set(cropRect);
                        }
                    }
                    else if (touchState==STATE_DRAG){
                        // Each move starts from the rect saved when the drag began and applies the
                        // full offset since then.
                        cropRect.set(startCropRect);
                        if (activeHandle == HANDLE_NONE) {
                            moveCrop(event.getX() - pressPoint.x, event.getY() - pressPoint.y);
                        } else {
                            resizeCrop(event.getX() - pressPoint.x, event.getY() - pressPoint.y);
                        }
                    } else  if (touchState==STATE_ZOOM){
                        float _pinchSpan = getPinchSpan(event);
                        // The crop grows by the change in finger span since the pinch began and
                        // shrinks when the span narrows.
                        if (_pinchSpan > 1.0f) {
                            cropRect.set(startCropRect);
                            scaleCrop(_pinchSpan - pinchSpan);
                        }
                    }
                }
                break;
            }
        }
        // The overlay is redrawn and the view invalidated after every event, including events that
        // change nothing.
        updateOverlay();
        invalidate();
        return true;
    }

    /**
     * Moves the edges named by activeHandle by a view-space delta converted to bitmap pixels.
     * Mapping both the origin and the delta and subtracting cancels the matrix translation,
     * leaving only scale. Each moved edge is held so the rect stays at least 15% of the bitmap in
     * that direction, and then all edges are clamped into the bitmap.
     */
    private void resizeCrop(float x, float y) {
        Matrix invItem = new Matrix();
        imageMatrix.invert(invItem);
        float[] ipoint = new float[4];
        ipoint[0] = 0;
        ipoint[1] = 0;
        ipoint[2] = x;
        ipoint[3] = y;

        invItem.mapPoints(ipoint);
        float _x = ipoint[2] - ipoint[0];
        float _y = ipoint[3] - ipoint[1];
        // Example: a 1000 x 800 bitmap gives a minimum of 150 x 120. Dragging the left edge to
        // within 100 px of the right edge puts it back at right - 150.
        final float minWidth = this.bitmap.getWidth() * 0.15f;
        final float minHeight = this.bitmap.getHeight() * 0.15f;
        boolean left = false, right = false, top = false, bottom = false;

        switch (activeHandle) {
            case HANDLE_NONE: {
                return;
            }

            case HANDLE_LEFT: {
                left = true;
                break;
            }

            case HANDLE_RIGHT: {
                right = true;
                break;
            }

            case HANDLE_BOTTOM: {
                bottom = true;
                break;
            }

            case HANDLE_TOP: {
                top = true;
                break;
            }

            case HANDLE_TOP_RIGHT: {
                top = true;
                right = true;
                break;
            }

            case HANDLE_BOTTOM_RIGHT: {
                right = true;
                bottom = true;
                break;
            }

            case HANDLE_TOP_LEFT: {
                top = true;
                left = true;
                break;
            }

            case HANDLE_BOTTOM_LEFT: {
                left = true;
                bottom = true;
                break;
            }
        }
        

        if (left) {
            cropRect.left += _x;
            if (cropRect.width() < minWidth) {
                cropRect.left = cropRect.right - minWidth;
            }
        }

        if (top) {
            cropRect.top += _y;
            if (cropRect.height() < minHeight) {
                cropRect.top = cropRect.bottom - minHeight;
            }
        }

        if (right) {
            cropRect.right += _x;
            if (cropRect.width() < minWidth) {
                cropRect.right = cropRect.left + minWidth;
            }
        }

        if (bottom) {
            cropRect.bottom += _y;
            if (cropRect.height() < minHeight) {
                cropRect.bottom = cropRect.top + minHeight;
            }
        }

        // Clamping runs after the minimum-size step, so near the bitmap border the rect can end up
        // smaller than the minimum.
        if (cropRect.left < 0) {
            cropRect.left = 0;
        }

        if (cropRect.top < 0) {
            cropRect.top = 0;
        }

        // Right and bottom are capped at the last pixel index, width - 1 or height - 1.
        if (cropRect.right >= this.bitmap.getWidth()) {
            cropRect.right = this.bitmap.getWidth() - 1;
        }

        if (cropRect.bottom >= this.bitmap.getHeight()) {
            cropRect.bottom = this.bitmap.getHeight() - 1;
        }
    }

    /**
     * Shifts the whole rect by the drag delta converted to bitmap pixels, then pushes it back
     * inside the bitmap without changing its size. Example: a rect moved to left = -20 is shifted
     * 20 px right.
     */
    private void moveCrop(float x, float y) {
        Matrix invItem = new Matrix();
        imageMatrix.invert(invItem);
        float[] ipoint = new float[4];
        ipoint[0] = 0;
        ipoint[1] = 0;
        ipoint[2] = x;
        ipoint[3] = y;

        invItem.mapPoints(ipoint);

        x = ipoint[2] - ipoint[0];
        y = ipoint[3] - ipoint[1];

        cropRect.offset(x, y);

        shiftRectInside(cropRect);
    }

    /**
     * Grows or shrinks the rect by a finger-span change converted to bitmap pixels along x only
     * and halved per side; both axes use the same amount, so the aspect is not kept. Example: a
     * span 100 view px wider at scale 0.5 gives 200 bitmap px, so each side moves 100. The minimum
     * size is then restored about the center, and the rect is clamped into the bitmap.
     */
    private void scaleCrop(float scaleSpan) {
        Matrix invItem = new Matrix();
        imageMatrix.invert(invItem);
        float[] ipoint = new float[4];
        ipoint[0] = 0;
        ipoint[1] = 0;
        ipoint[2] = scaleSpan;
        ipoint[3] = 0;

        invItem.mapPoints(ipoint);

        scaleSpan = (ipoint[2] - ipoint[0]) / 2;

        cropRect.left -= scaleSpan;
        cropRect.top -= scaleSpan;
        cropRect.right += scaleSpan;
        cropRect.bottom += scaleSpan;
        
        
        
        final float minWidth = this.bitmap.getWidth() * 0.15f;
        final float minHeight = this.bitmap.getHeight() * 0.15f;

        float cx = cropRect.centerX();
        float cy = cropRect.centerY();

        if (cropRect.width() < minWidth) {
            cropRect.left = cx - minWidth / 2;
            cropRect.right = cx + minWidth / 2;
        }

        if (cropRect.height() < minHeight) {
            cropRect.top = cy - minHeight / 2;
            cropRect.bottom = cy + minHeight / 2;
        }

        if (cropRect.left < 0) {
            cropRect.left = 0;
        }

        if (cropRect.top < 0) {
            cropRect.top = 0;
        }

        if (cropRect.right >= (float) this.bitmap.getWidth()) {
            cropRect.right = this.bitmap.getWidth() - 1;
        }

        if (cropRect.bottom >= (float) this.bitmap.getHeight()) {
            cropRect.bottom = this.bitmap.getHeight() - 1;
        }
    }

    /**
     * Offsets the rect instead of clipping it, so its size is kept. A rect larger than the bitmap
     * ends aligned to the right and bottom edges.
     */
    private void shiftRectInside(RectF rc) {
        if (rc.left < 0) {
            rc.offset(-rc.left, 0);
        }

        if (rc.top < 0) {
            rc.offset(0, -rc.top);
        }

        if (rc.right > this.bitmap.getWidth()) {
            rc.offset(this.bitmap.getWidth() - rc.right, 0);
        }

        if (rc.bottom > this.bitmap.getHeight()) {
            rc.offset(0, this.bitmap.getHeight() - rc.bottom);
        }
    }

    /**
     * Cuts the edges back into the bitmap instead of shifting the rect, so it can shrink; does
     * nothing without a bitmap.
     */
    private void clampRectToBitmap(RectF rc) {
        if (this.bitmap == null) {
            return;
        }

        if (rc.left < 0) {
            rc.left = 0;
        }

        if (rc.top < 0) {
            rc.top = 0;
        }

        if (rc.right >= (float) this.bitmap.getWidth()) {
            rc.right = this.bitmap.getWidth() - 1;
        }

        if (rc.bottom >= (float) this.bitmap.getHeight()) {
            rc.bottom = this.bitmap.getHeight() - 1;
        }
    }

    /**
     * The handle being dragged is painted red and the others white.
     */
    private void setHandlePaint(int hand, Paint paint) {
        if (hand == activeHandle) {
            paint.setColor(Color.RED);
        } else {
            paint.setColor(Color.WHITE);
        }
    }

    /**
     * Repaints the overlay in bitmap coordinates. The whole image is dimmed, the crop area is cut
     * back to clear, then the border, a rule-of-thirds grid and four corner marks are drawn. Line
     * widths are scaled by the bitmap length of 2 view pixels, so they keep the same thickness on
     * screen at any zoom.
     */
    private void drawCropOverlay() {
        if (this.bitmap == null || this.overlayBitmap == null || this.overlayBitmap.isRecycled()) {
            return;
        }

        Canvas canvas = new Canvas(this.overlayBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        float[] _one = new float[] {0,0,2,0};
        
        Matrix invItem = new Matrix();
        imageMatrix.invert(invItem);
        invItem.mapPoints(_one);
        // Example: at scale 0.5, two view pixels are 4 bitmap pixels, so one = 4 and the border is
        // 6 bitmap (3 view) pixels wide. Values below 1 are raised to 1.
        float one = Math.abs(_one[2] - _one[0]);
        
        if (one < 1) {
            one = 1;
        }

        Paint pt = new Paint();
        pt.setColor(Color.BLACK);
        pt.setAlpha(150);

        canvas.drawPaint(pt);

        // DST_OUT with an opaque paint erases the dimming inside cropRect, leaving the image there
        // undimmed.
        pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        pt.setColor(Color.WHITE);
        pt.setStyle(Paint.Style.FILL);

        canvas.drawRect(cropRect, pt);

        pt.setXfermode(null);
        // The border reuses the opaque white left over from the fill.
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeWidth(1.5f * one);

        canvas.drawRect(cropRect, pt);

        pt.setStrokeWidth(1f * one);
        pt.setColor(Color.argb(150, 255, 255, 255));
        canvas.drawLine(cropRect.left, cropRect.top + cropRect.height() / 3, cropRect.right, cropRect.top + cropRect.height() / 3, pt);
        canvas.drawLine(cropRect.left, cropRect.top + cropRect.height() * 2 / 3, cropRect.right, cropRect.top + cropRect.height() * 2 / 3, pt);
        canvas.drawLine(cropRect.left + cropRect.width() / 3, cropRect.top, cropRect.left + cropRect.width() / 3, cropRect.bottom, pt);
        canvas.drawLine(cropRect.left + cropRect.width() * 2 / 3, cropRect.top, cropRect.left + cropRect.width() * 2 / 3, cropRect.bottom, pt);

        // Corner marks run 8% of the rect's width and height along each edge.
        float hx = cropRect.width() * 0.08f;
        float hy = cropRect.height() * 0.08f;

        float offset = one * 3f;
        pt.setStrokeWidth(offset);

        // Only the corners get marks; edge midpoints are hit-tested but drawn nowhere, so an
        // active edge handle shows no red.
        setHandlePaint(HANDLE_TOP_LEFT, pt);
        // The horizontal arm starts half a stroke beyond the corner, covering the end of the thick
        // vertical arm so the corner looks square.
        canvas.drawLine(cropRect.left - offset / 2, cropRect.top, cropRect.left + hx, cropRect.top, pt);
        canvas.drawLine(cropRect.left, cropRect.top, cropRect.left, cropRect.top + hy, pt);

        setHandlePaint(HANDLE_TOP_RIGHT, pt);
        canvas.drawLine(cropRect.right + offset / 2, cropRect.top, cropRect.right - hx, cropRect.top, pt);
        canvas.drawLine(cropRect.right, cropRect.top, cropRect.right, cropRect.top + hy, pt);

        setHandlePaint(HANDLE_BOTTOM_LEFT, pt);
        canvas.drawLine(cropRect.left - offset / 2, cropRect.bottom, cropRect.left + hx, cropRect.bottom, pt);
        canvas.drawLine(cropRect.left, cropRect.bottom, cropRect.left, cropRect.bottom - hy, pt);

        setHandlePaint(HANDLE_BOTTOM_RIGHT, pt);
        canvas.drawLine(cropRect.right + offset / 2, cropRect.bottom, cropRect.right - hx, cropRect.bottom, pt);
        canvas.drawLine(cropRect.right, cropRect.bottom, cropRect.right, cropRect.bottom - hy, pt);
    }

    /**
     * Replaces the bitmap with a fresh RGB_565 redraw of itself, recycling the previous one, and
     * allocates an ARGB_8888 overlay of the same size, since the dimming mask needs alpha. Any
     * earlier overlay is recycled first.
     */
    private void prepareBitmaps() {
        if (this.bitmap == null) {
            return;
        }

        recycleBitmap(overlayBitmap);

        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(old.getWidth(), old.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmap);
        c.drawBitmap(old, 0, 0, null);
        old.recycle();

        overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private void recycleBitmap(Bitmap b) {
        if (b != null && b.isRecycled() == false) {
            b.recycle();
        }
    }

    /**
     * The caller has concatenated imageMatrix, so bitmap and overlay are both drawn at 0,0 in
     * bitmap coordinates and line up.
     */
    private void drawBitmaps(Canvas canvas) {
        if (this.bitmap == null) {
            return;
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
        if (overlayBitmap != null && overlayBitmap.isRecycled() == false) {
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }
    }

    private void drawBaseBitmap(Canvas canvas) {
        if (this.bitmap != null && this.bitmap.isRecycled() == false) {
            canvas.drawBitmap(this.bitmap, 0, 0, null);
        }
    }

    /**
     * Only MODE_CROP has an overlay to redraw; the other modes leave it as it is.
     */
    public void updateOverlay() {
        switch (this.currentMode) {
            case HPhotoView.MODE_CROP: {
                drawCropOverlay();
                break;
            }
        }
    }

    public void refreshView() {
        updateOverlay();
        invalidate();
    }

    /**
     * Returns the live rect, so changes made by the caller move the crop that is shown and saved.
     */
    public RectF getRectCrop() {
        return cropRect;
    }

    public void recycleBitmaps() {
        recycleBitmap(bitmap);
        recycleBitmap(overlayBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until fitImageToView has run once. Drawing also requires the bitmap;
        // the overlay is drawn only in MODE_CROP, where it exists.
        if (initialized == false) {
            return;
        }

        if (this.bitmap != null) {
            int restoreCount = canvas.save();
            canvas.concat(imageMatrix);

            boolean animating = false;
            // animateStep moves imageMatrix before drawing, and the view invalidates again
            // afterwards so the next frame continues until the animation ends.
            if (isAnimating()) {
                animateStep();
                animating = true;
            }

            // MODE_RESIZE draws nothing here.
            switch (this.currentMode) {
                case MODE_CROP: {
                    drawBitmaps(canvas);
                    break;
                }

                case MODE_NONE: {
                    drawBaseBitmap(canvas);
                }
            }

            canvas.restoreToCount(restoreCount);
            if (animating) {
                invalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits only on a real change to a nonzero size; otherwise the current matrix is kept.
        if ((oldw != w || oldh != h) && w != 0 && h != 0) {
            fitImageToView();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Events are consumed in every mode but change the crop only in MODE_CROP.
        if (this.currentMode == HPhotoView.MODE_CROP) {
            handleTouch(event);
        }
        return true;
    }

    protected float distance(float x0, float y0, float x1, float y1) {
        return (float)Math.sqrt(Math.pow(x0-x1, 2) + Math.pow(y0-y1, 2));
    }

    /**
     * Keeps a mutable RGB_565 copy and resets the crop to the full new image. A bitmap of a new
     * size needs fitImageToView before the matrix matches it.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        resetCropRect();
    }

    /**
     * Entering MODE_CROP rebuilds the bitmaps and paints the overlay, and MODE_NONE frees the
     * overlay; in either case the view is redrawn.
     */
    public void setCurrentMode(int mode) {
        this.currentMode = mode;
        switch (mode) {
            case MODE_CROP: {
                prepareBitmaps();
                updateOverlay();
                break;
            }

            case MODE_NONE: {
                recycleBitmap(overlayBitmap);
                break;
            }
        }

        invalidate();
    }

    /**
     * Same bitmap handling as setCurrentMode, but without painting the overlay or invalidating;
     * refreshView does both when the caller is ready.
     */
    public void setCurrentModeForCropEdit(int mode) {
        this.currentMode = mode;
        switch (mode) {
            case MODE_CROP: {
                prepareBitmaps();
                break;
            }

            case MODE_NONE: {
                recycleBitmap(overlayBitmap);
                break;
            }
        }
    }

    public void setEnableAnimation(boolean flag) {
        animationEnabled = flag;
    }

    public void setOriginalSize(Point sz) {
        originalSize.set(sz.x, sz.y);
    }

    /**
     * True while animator.startTime is nonzero, which startAnimation sets.
     */
    public boolean isAnimating() {
        if (animator == null) {
            return false;
        }

        return (animator.startTime != 0);
    }

    protected void computeMidpoint(PointF result, MotionEvent event) {
        float x1=event.getX(0);
        float y1=event.getY(0);
        float x2=event.getX(1);
        float y2=event.getY(1);
        result.set((x1+x2)/2f, (y1+y2)/2f);
    }

    /**
     * Truncates cropRect to whole pixels and hands it to BitmapCropper.crop together with the size
     * of the bitmap it refers to, the source file path and the preview width limit. Returns false
     * when an argument or the bitmap is null or when cropping yields nothing. Returns true after
     * the result has been saved and recycled.
     */
    public boolean saveCroppedImage(Activity actv, String srcFilePath, String destFilePath) {
        if (actv == null || srcFilePath == null || this.bitmap == null || destFilePath == null) {
            return false;
        }

        int maxWidth = com.evmelio.photo.surgery.util.AppConfig.getMaxPreviewWidth(actv);
        RectF rc = this.cropRect;
        Rect cropRect = new Rect();
        cropRect.set((int) rc.left, (int) rc.top, (int) rc.right, (int) rc.bottom);

        Bitmap cropBitmap = BitmapCropper.crop(srcFilePath, this.bitmap.getWidth(), this.bitmap.getHeight(), cropRect, maxWidth);
        if (cropBitmap == null) {
            return false;
        }

        com.evmelio.photo.surgery.util.AppConfig.getProcessor().saveImage(cropBitmap, destFilePath);
        cropBitmap.recycle();

        return true;
    }

    /**
     * Centers the bitmap in the view, then scales it about the view center by the smaller of the
     * two ratios, so the whole image is visible with its aspect kept. Example: a 2000 x 1500
     * bitmap in a 1080 x 1920 view is translated by (-460, 210) and scaled by 0.54, giving 1080 x
     * 810 in the middle. Does nothing until the view has a size and a bitmap.
     */
    public void fitImageToView() {
        if (this.getWidth()==0 || this.getHeight()==0 || this.bitmap == null) {
            return;
        }

        int bW=this.bitmap.getWidth();
        int bH=this.bitmap.getHeight();

        new StringBuilder().append("recompute Matrix ")
                .append("mBitmapBase : ").append(bW).append(", ").append(bH).append(", ")
                .append("view : ").append(this.getWidth()).append(", ").append(this.getHeight()).toString() ;
        Matrix matrix=new Matrix();
        matrix.reset();
        matrix.postTranslate(this.getWidth()/2 - this.bitmap.getWidth()/2, this.getHeight()/2 - this.bitmap.getHeight()/2);
        float scaleX = (float)this.getWidth() / (float)bW;
        float scaleY = (float)this.getHeight() / (float) bH;
        float scale = Math.min(scaleX, scaleY);
        matrix.postScale(scale, scale , this.getWidth()/2, this.getHeight()/2);

        // With animation on, the view eases from its current matrix to the new fit instead of
        // jumping.
        if (animationEnabled) {
            startAnimation(matrix);
        } else {
            imageMatrix.set(matrix);
            startMatrix.set(matrix);
        }

        initialized = true;
    }

    /**
     * Distance between the first two pointers in view pixels; needs at least two pointers.
     */
    protected float getPinchSpan(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Stores the current matrix as the start and records the target; onDraw then advances the
     * animation frame by frame.
     */
    public void startAnimation(Matrix target) {
        startMatrix.set(imageMatrix);
        animator.startTime = System.currentTimeMillis();
        animator.matrix.set(target);
    }

    /**
     * Interpolates linearly over 250 ms between startMatrix and the target, only for x and y scale
     * (elements 0 and 4) and translation (elements 2 and 5); the other elements come from
     * startMatrix. Example: at 125 ms each value is halfway. Past 250 ms the target is applied and
     * the animator is reset.
     */
    public void animateStep() {
        long elapsed = System.currentTimeMillis() - animator.startTime;
        if (elapsed > 250) {
            imageMatrix.set(animator.matrix);
            animator.reset();
            return;
        }

        float[] startElements=new float[9];
        float[] targetElements=new float[9];

        startMatrix.getValues(startElements);
        animator.matrix.getValues(targetElements);

        startElements[2] = startElements[2] + (targetElements[2] - startElements[2]) * elapsed / 250;
        startElements[5] = startElements[5] + (targetElements[5] - startElements[5]) * elapsed / 250;
        startElements[0] = startElements[0] + (targetElements[0] - startElements[0]) * elapsed / 250;
        startElements[4] = startElements[4] + (targetElements[4] - startElements[4]) * elapsed / 250;
        imageMatrix.setValues(startElements);
    }
}
