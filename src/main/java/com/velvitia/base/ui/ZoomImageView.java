/*
 * ImageView that draws through an explicit matrix and supports one-finger drag and two-finger
 * pinch zoom. setImageBitmap records the bitmap size and calls fitToScreen. fitToScreen centres
 * the image, scales it to the view width, and stores that transform as fitMatrix, startMatrix and
 * the current matrix, with its scale as minScale. onTouchEvent snapshots the current matrix into
 * startMatrix when a gesture begins, and rebuilds matrix from that snapshot on every move. When a
 * finger lifts, clampToBounds snaps back to fitMatrix at or below minScale, caps the scale at
 * three times minScale, and otherwise pulls a half-exposed edge back to the view border.
 */
package com.velvitia.base.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvitia.base.util.Logger;

/**
 * 이미지를 줌 가능하게 만들어주는 ImageView
 * 줌이 가능한 최대 한계는 화면에 맞춘 크기의 3배
 */
@SuppressWarnings("unused")
public class ZoomImageView extends ImageView {

    /**
     * Gesture states kept in touchMode; ACTION_MOVE only acts in DRAG or ZOOM.
     */
    static final int MODE_NONE = 0;
    static final int MODE_DRAG = 1;
    static final int MODE_ZOOM = 2;

    String label;
    /**
     * Transform currently applied to the image. clampToBounds and fitToScreen keep it equal to the
     * image matrix, so the next gesture snapshot starts from what is on screen.
     */
    Matrix matrix = new Matrix();
    /**
     * Snapshot taken at gesture start. Moves are applied to it as totals since the start, not as
     * per-event increments.
     */
    Matrix startMatrix = new Matrix();
    int touchMode = MODE_NONE;
    PointF startPoint = new PointF();
    /**
     * Pinch centre fixed at the second finger's ACTION_POINTER_DOWN, used as the pivot for every
     * scale during that pinch.
     */
    PointF midPoint = new PointF();
    /**
     * Finger spacing when zoom started; the pinch scale is newDist divided by this.
     */
    float oldDist = 1F;

    private float[] matrixValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Zero while there is no bitmap, which makes fitToScreen skip its work.
     */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    /**
     * Fit-to-width transform that clampToBounds restores once the image is zoomed out to minScale
     * or below.
     */
    private Matrix fitMatrix = new Matrix();
    /**
     * X scale of fitMatrix. It stays 1 until fitToScreen changes it, and the zoom cap is three
     * times this value.
     */
    private float minScale = 1.0F;

    /**
     * 줌 가능한 ImageView 생성자
     * @param context context
     * @param attrs 속성
     * @param defStyleAttr 속성 값
     */
    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // setImageMatrix only takes effect on an ImageView whose scale type is MATRIX; the same
        // call is repeated in each constructor.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * 줌 가능한 ImageView 생성자
     * @param context context
     */
    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * 줌 가능한 ImageView 생성자
     * @param context context
     * @param attrs 속성
     */
    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Runs after each gesture ends and picks one of three cases by the current X scale. It then
     * writes the result to both the image matrix and matrix.
     */
    private void clampToBounds() {
        Matrix imageMatrix = getImageMatrix();
        float[] mValues = new float[9];
        imageMatrix.getValues(mValues);
        float translateX = mValues[Matrix.MTRANS_X];
        float translateY = mValues[Matrix.MTRANS_Y];
        float scaleWidth = bitmapWidth * mValues[Matrix.MSCALE_X];
        float scaleHeight = bitmapHeight * mValues[Matrix.MSCALE_Y];

        // At or below the fit scale, the whole transform is reset, translation included, so a
        // zoom-out always ends centred at fit width.
        if (mValues[Matrix.MSCALE_X] <= minScale) {
            imageMatrix.set(fitMatrix);
        }
        else if (mValues[Matrix.MSCALE_X] > minScale * 3){
            float[] startValues = new float[9];
            startMatrix.getValues(startValues);

            float currX = startValues[Matrix.MTRANS_X] + bitmapWidth * startValues[Matrix.MSCALE_X] / 2 - (getWidth() / 2);
            float currY = startValues[Matrix.MTRANS_Y] + bitmapHeight * startValues[Matrix.MSCALE_X] / 2 - (getHeight() / 2);

            float scale = minScale * 3;
            float newTranslateX = currX * scale / startValues[Matrix.MSCALE_X] + (getWidth() / 2) - (bitmapWidth * scale / 2);
            float newTranslateY = currY * scale / startValues[Matrix.MSCALE_X] + (getHeight() / 2) - (bitmapHeight * scale / 2);

            mValues[Matrix.MSCALE_Y] = scale;
            mValues[Matrix.MSCALE_X] = scale;
            mValues[Matrix.MTRANS_X] = newTranslateX;
            mValues[Matrix.MTRANS_Y] = newTranslateY;
            imageMatrix.setValues(mValues);

        }
        else {
            // A gap on the left while the right edge overflows moves the image so its left edge
            // sits at x 0.
            if (translateX > 0 && translateX + scaleWidth > getWidth()) {
                mValues[Matrix.MTRANS_X] = 0;
            }
            // A gap on the right while the left edge overflows aligns the right edge to the view.
            // For example, with a 1000 px view, a 1500 px wide image and translateX -700, the
            // right edge is at 800, so translateX becomes 1000 - 1500 = -500.
            if (translateX < 0 && translateX + scaleWidth < getWidth()) {
                mValues[Matrix.MTRANS_X] = getWidth() - scaleWidth;
            }
            // The top overflows and there is a gap below. An image taller than the view is aligned
            // to the bottom; a shorter one is pinned to the top.
            if (translateY < 0 && translateY + scaleHeight < getHeight()) {
                if (scaleHeight > getHeight()) {
                    mValues[Matrix.MTRANS_Y] = getHeight() - scaleHeight;
                }
                else {
                    mValues[Matrix.MTRANS_Y] = 0;
                }
            }
            // The top is pushed down and the bottom overflows. A shorter image is aligned to the
            // bottom, and a taller one is pinned to the top. A gap on both sides matches none of
            // these checks and is left as is.
            if (translateY > 0 && translateY + scaleHeight > getHeight()) {
                if (scaleHeight < getHeight()) {
                    mValues[Matrix.MTRANS_Y] = getHeight() - scaleHeight;
                }
                else {
                    mValues[Matrix.MTRANS_Y] = 0;
                }
            }

            imageMatrix.setValues(mValues);
        }


        // Keeps matrix equal to the clamped result, so the next ACTION_DOWN snapshot starts from
        // it.
        matrix.set(imageMatrix);
        setImageMatrix(imageMatrix);

        invalidate();
    }

    /**
     * 이 이미지 뷰 크기에 이미지를 맞춥니다.<br>
     * setImageBitmap 메소드 안에서 호출됩니다.
     */
    private void fitToScreen() {

        // Without a bitmap size there is nothing to fit. This runs before super.setImageBitmap, so
        // it reads the image matrix left from before, with the new bitmap's dimensions.
        if ( bitmapHeight != 0 && bitmapWidth != 0 ) {

            // view 크기 얻음
            WindowManager vm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display vd = vm.getDefaultDisplay();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            // Before layout the view reports 0 × 0, so the display size is used instead.
            if (getWidth() == 0 || getHeight() == 0 ) {
                viewWidth = vd.getWidth();
                viewHeight = vd.getHeight();
            }

            Logger.verbose("initial_image_position : " + getWidth() + ", " + getHeight());
            Matrix imageMatrix = getImageMatrix();

            float[] mValues = new float[9];
            imageMatrix.getValues(mValues);

            float translateX = mValues[Matrix.MTRANS_X];
            float translateY = mValues[Matrix.MTRANS_Y];
            float scaleWidth = bitmapWidth * mValues[Matrix.MSCALE_X];
            float scaleHeight = bitmapHeight * mValues[Matrix.MSCALE_Y];
            // Current on-screen centre of the image. The translation below moves it onto the view
            // centre before scaling.
            Point imageCenter = new Point((int) (translateX + scaleWidth / 2F), (int) (translateY + scaleHeight / 2F));
            Point viewCenter = new Point(viewWidth / 2, viewHeight / 2);
            imageMatrix.postTranslate(viewCenter.x - imageCenter.x, viewCenter.y - imageCenter.y);

            // 이미지를 fit to screen 한다.
            if (scaleWidth != viewWidth) {
                float n = viewWidth / scaleWidth;
                minScale = mValues[Matrix.MSCALE_X] * n;
                imageMatrix.postScale(n, n, viewCenter.x, viewCenter.y);
            }

            // All three matrices start from the fitted transform: the first gesture snapshots it,
            // and clampToBounds can fall back to it.
            matrix.set(imageMatrix);
            startMatrix.set(imageMatrix);
            fitMatrix.set(imageMatrix);
            setImageMatrix(matrix);
        }
    }

    /**
     * Reads pointers 0 and 1, so it needs at least two pointers down. It is called only on
     * ACTION_POINTER_DOWN.
     */
    private void calculateMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
        Logger.verbose("midPoint : "+point.x+", "+point.y);
    }

    /**
     * Straight-line distance between the first two pointers, in view pixels.
     */
    private float calculateSpacing(MotionEvent e) {
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index bits, so the second finger arrives as
        // ACTION_POINTER_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The baseline for the drag; each move re-applies the total offset from
                // startPoint.
                startMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                Logger.verbose("mode=DRAG");
                touchMode = MODE_DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                float dist = calculateSpacing(event);
                Logger.verbose("oldDist="+dist);
                // A second finger 10 px or less from the first is ignored and the mode stays DRAG.
                // Such a small oldDist would turn tiny finger movements into large scale changes.
                if (dist > 10f) {
                    // A third finger during a pinch changes nothing; the original pivot and
                    // spacing stay.
                    if (touchMode == MODE_ZOOM ) {
                          // 이미 zoom mode이면 nothing to do
                    }
                    else {
                        oldDist = dist;
                        // Re-snapshotting here makes the pinch start from wherever the drag had
                        // moved the image.
                        startMatrix.set(matrix);
                        calculateMidPoint(midPoint, event);
                        touchMode = MODE_ZOOM;
                        Logger.verbose("mode=ZOOM");
                    }

                }
                break;

            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture, even if another finger stays down. Moves are
            // then ignored until a fresh ACTION_DOWN, and the result is clamped right away.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = MODE_NONE;
                Logger.verbose("mode=NONE");
                clampToBounds();
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == MODE_DRAG ) {
                    // Resetting to the snapshot before translating keeps drift from building up
                    // across many move events.
                    matrix.set(startMatrix);
                    float dx = event.getX() - startPoint.x;
                    float dy = event.getY() - startPoint.y;
                    matrix.postTranslate(dx, dy);
                    setImageMatrix(matrix);
                }
                else if (touchMode == MODE_ZOOM) {
                    float newDist = calculateSpacing(event);
                    // Skips spacings of 1 px or less. Otherwise, for example, spreading the
                    // fingers from 200 px to 300 px apart gives a scale of 1.5 about midPoint.
                    if (newDist > 1f) {
                        matrix.set(startMatrix);
                        float scale = (newDist / oldDist);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        setImageMatrix(matrix);
                    }
                }
                else {
                      // 아무것도 안함
                }
                break;
        }
        // Always consumes the event, so later ACTION_MOVE and ACTION_UP events keep arriving here.
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The size fields are set before fitToScreen because it reads them to compute the fit.
        if ( bitmap != null ) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            fitToScreen();
        }
        else {
            // Clearing the sizes makes later fitting a no-op until a non-null bitmap is set.
            bitmapHeight = 0;
            bitmapWidth = 0;
        }
        super.setImageBitmap(bitmap);
    }
}
