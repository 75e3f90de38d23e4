/*
 * A View that turns touch gestures into a Matrix transform. One finger must move more than 10
 * pixels before it pans, and a second finger more than 10 pixels away starts a pinch zoom about
 * the fingers' midpoint, which also rotates when rotateEnabled is set. Every move rebuilds the
 * matrix from savedMatrix, the snapshot taken when the gesture began, so changes never pile up
 * between events. Move updates hold the matrix's own lock, so other code synchronizing on that
 * object sees a complete transform. The view size kept from onSizeChanged is used here only for
 * the bounds log.
 */
package com.evmelio.photo.surgery.surface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvitia.base.util.Logger;

/**
 * 
 * <p>
 * 매트릭스에 기반한 터치를 클래스
 * 
 */
public class MatrixTouchView extends View {

    /**
     * 디폴트 모드(터치없는 경우)
     */
    static final int MODE_NONE = 0;

    /**
     * 드래그 모드
     */
    static final int MODE_DRAG = 1;

    /**
     * 줌 모드
     */
    static final int MODE_ZOOM = 2;
    
    /**
     * 누르고 있는 모드
     */
    static final int MODE_PRESS = 10;

    /**
     * 현재 모드
     */
    int mode = MODE_NONE;

    /**
     * 터치 시작 포인트
     */
    PointF startPoint = new PointF();

    /**
     * 줌 시작 포인트
     */
    PointF midPoint = new PointF();

    /**
     * 줌을 위한 앞선 값
     */
    float lastSpacing = 1f;

    /**
     * 화면에 보여지는 매트릭스
     */
    Matrix matrix = new Matrix();

    /**
     * 저장된 매트릭스
     */
    Matrix savedMatrix = new Matrix();

    /**
     * 회전 지원 여부
     */
    protected boolean rotateEnabled = false;

    /**
     * 시작 시의 회전 값
     */
    protected float startRotation = 0;

    /**
     * 뷰의 너비
     */
    protected int viewWidth = 0;

    /**
     * 뷰의 높이
     */
    protected int viewHeight = 0;

    /**
     * 레이블
     */
    String label;

    public MatrixTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MatrixTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatrixTouchView(Context context) {
        super(context);
    }

    /**
     * Maps the origin (0,0) through the current matrix to log where the content's top-left corner
     * sits on screen. For example, after a pan of (30,-20) it logs [30/-20].
     */
    private void logBounds() {
        float[] src = new float[2];
        float[] dst = new float[2];
        src[0] = 0;
        src[1] = 0;
        matrix.mapPoints(dst, src);
        Logger.logFormatted("checkOutBound [%f/%f] w/h [%d/%d]", dst[0], dst[1], viewWidth, viewHeight);
    }

    /**
     * 두 곳의 좌표들의 거리를 구한다.
     */
    protected float distance(float x1, float y1, float x2, float y2) {
        // Plain Euclidean distance, e.g. (0,0) to (3,4) gives 5.
        return (float) Math.sqrt(Math.pow(x1 - x2, 2f) + Math.pow(y1 - y2, 2f));
    }

    /**
     * 시작 포인트와 현재 포인트의 거리를 구한다.
     */
    protected float distanceFromStart(MotionEvent event) {
        // Measures from the first pointer only, which is what the drag threshold needs.
        float x = startPoint.x - event.getX();
        float y = startPoint.y - event.getY();
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 줌, 회전의 중심점을 구한다.
     */
    protected void computeMidPoint(PointF pt, MotionEvent event) {
        // Averages pointers 0 and 1, so the event must carry at least two pointers.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        pt.set(x / 2, y / 2);
    }

    /**
     * 이미지를 화면에 다시 그린다.
     */
    protected void redraw() {
        invalidate();
    }

    /**
     * 줌, 회전을 위한 두 터치 포인트의 거리를 구한다.
     */
    protected float spacing(MotionEvent event) {
        // Zoom uses the ratio of this value at the start of the gesture and now.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 두개의 터치 포인트로부터 회전 각도를 구한다.
     * @param event
     * @param spacing 서로 터치한 축의 길이
     * @return 회전 각도
     */
    protected float rotationAngle(MotionEvent event, float spacing) {
        // acos gives only 0..180 degrees and cannot tell above from below, so the sign of dy
        // chooses the half. Screen y grows downward, so -dy > 0 means pointer 0 is higher. For
        // example, dx=0 and dy=-10 give 90, while dx=0 and dy=10 give 270. Callers pass a spacing
        // above 1, which keeps the division defined.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        float angle = (float) Math.acos(dx / spacing);

        // With dy=0 the result is 360 when dx>0 and 180 when dx<0, so the range is (0,360].
        float rotation = (float) (-dy > 0 ? Math.toDegrees(angle) : Math.toDegrees(Math.PI * 2 - angle));
        return rotation;
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An unchanged size returns early. Zero sizes are skipped, so viewWidth and viewHeight
        // keep their last non-zero values.
        if (oldw == w && oldh == h)
            return;

        if (w != 0 && h != 0) {
            viewWidth = w;
            viewHeight = h;
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match
        // whichever finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            // Starts in PRESS rather than DRAG so that small finger jitter does not move the
            // image.
            mode = MODE_PRESS;
            startPoint.set(event.getX(), event.getY());
            savedMatrix.set(matrix);
            break;
        }

        case MotionEvent.ACTION_UP: {
        	logBounds();
            mode = MODE_NONE;
            break;
        }

        case MotionEvent.ACTION_POINTER_UP: {
            // Lifting either finger ends the zoom. The finger still down does nothing until a new
            // ACTION_DOWN, because MOVE ignores MODE_NONE.
            mode = MODE_NONE;
            break;
        }

        case MotionEvent.ACTION_POINTER_DOWN: {
            lastSpacing = spacing(event);
            // The 10-pixel floor keeps the later scale ratio from dividing by a near-zero spacing.
            // The mode check stops a third finger from re-snapshotting the matrix or moving the
            // midpoint.
            if (lastSpacing > 10f && mode != MODE_ZOOM) {
                savedMatrix.set(matrix);
                computeMidPoint(midPoint, event);
                mode = MODE_ZOOM;

                // Baseline angle; the rotation applied later is measured against it.
                startRotation = rotationAngle(event, spacing(event));
            }
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            // Locks the matrix, the object that OpacityLayer and VignetteLayer also synchronize
            // on.
            synchronized (matrix) {
                if (mode == MODE_PRESS) {
                    // press 상태에서 어느 정도 이상 이동하면서 드래그 모드로 바뀐다.
                    if (distance(startPoint.x, startPoint.y, event.getX(), event.getY()) > 10) {
                        // Resetting the start point here means the pan starts from zero instead of
                        // jumping by the 10 pixels already moved.
                        mode = MODE_DRAG;
                        startPoint.set(event.getX(), event.getY());
                        savedMatrix.set(matrix);
                    }
                }
                else if (mode == MODE_DRAG) {
                    // The total offset is applied to the snapshot. For example, a start at
                    // (100,100) and a move to (130,90) translate the snapshot by (30,-10).
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                }
                else if (mode == MODE_ZOOM) {
                    float newSpacing = spacing(event);
                    if (newSpacing > 1f) {
                        // Scale is relative to the spacing at the second finger's down event. A
                        // spacing going from 100 to 150 gives 1.5x about the midpoint.
                        float scale = newSpacing / lastSpacing;
                        matrix.set(savedMatrix);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        
                        if (rotateEnabled) {
                            float currentAngle = rotationAngle(event, newSpacing);
                            // Start minus current maps the y-up angle onto postRotate's on-screen
                            // direction. Fingers turning from 90 to 100 degrees give -10.
                            float deltaAngle = startRotation - currentAngle;
                            matrix.postRotate(deltaAngle, midPoint.x, midPoint.y);
                        }
                    }
                }
            }
            break;
        }
        }

        // Redraws after every event and returns true, so the rest of the gesture keeps arriving at
        // this view.
        invalidate();
        return true;
    }
}
