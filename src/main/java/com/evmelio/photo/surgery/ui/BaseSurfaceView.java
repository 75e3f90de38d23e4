package com.evmelio.photo.surgery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view of a tool fragment (BaseFragment): it draws the editor's photo through the model's crop matrix (bitmap to
 * view). mBitmapBase is the host's committed photo (ProcessN.getSourceBitmap), mBitmapDraw its working photo
 * (ProcessN.getBitmap); both belong to the host. One finger pans the photo, two fingers zoom it (handleTouch).
 * The model's inverseMatrix holds the crop matrix as it was when the current gesture or move began.
 */
public abstract class BaseSurfaceView extends View {
    public static final int MODE_NONE = 0;
    public static final int MODE_DRAG = 1;
    public static final int MODE_ZOOM = 4;
    /** Touch is down but has not moved far enough to start a drag. */
    public static final int MODE_PENDING_DRAG = 10;

    public final String TAG = "[ BaseSurfaceView ]";
    public Bitmap mBitmapBase;
    public Bitmap mBitmapDraw;
    public BaseFragment mFragment;
    public ViewModelMain mViewModel;

    public int mode = MODE_NONE;
    public PointF start = new PointF();
    public PointF mid = new PointF();
    public float oldDist = 1f;

    /** The move animateMatrix runs; startTime 0 when none. */
    private final MatrixAnimState mMove = new MatrixAnimState();
    private boolean mAnimating;
    private long mAnimationStart;
    private long mAnimationDuration;

    public BaseSurfaceView(Context context) {
        super(context);
    }

    public BaseSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Binds the fragment, its model and the host's photos (BaseFragment.inflateLayout), then onInitialized. */
    public void bind(BaseFragment fragment) {
        mFragment = fragment;
        mViewModel = fragment.getModel();
        mBitmapBase = fragment.getProcess().getSourceBitmap();
        mBitmapDraw = fragment.getProcess().getBitmap();
        onInitialized();
    }

    /** The bound fragment, as the caller's fragment type. */
    @SuppressWarnings("unchecked")
    public <T> T getFragment() {
        return (T) mFragment;
    }

    public abstract void drawContent(Canvas canvas);

    /** Each frame of a timed animation (startAnimation) and the frame it ends on; also BaseFragment.refreshSurfaceView. */
    public abstract void updateAnimation();

    /** The bitmaps are bound. */
    public abstract void onInitialized();

    /** The view has its first non-zero size (after resetFit). */
    public void onEmptySize() {
    }

    /** Hooks for the tool fragments. */
    public void onFitChanged(boolean isNormal) {
    }

    public void onPositionChanged(int progress) {
    }

    /** Lets go of the host's photos (the host owns them); subclasses recycle their own bitmaps. */
    public void clearBitmaps() {
        mBitmapBase = null;
        mBitmapDraw = null;
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) bitmap.recycle();
    }

    /** Fits the base photo into the view, centred: at once the first time (model.previewReady false), else animated. */
    public void resetFit() {
        if (getWidth() == 0 || getHeight() == 0 || mBitmapBase == null || mViewModel == null) return;
        Matrix m = new Matrix();
        m.postTranslate(getWidth() / 2f - mBitmapBase.getWidth() / 2f, getHeight() / 2f - mBitmapBase.getHeight() / 2f);
        float scale = Math.min((float) getWidth() / mBitmapBase.getWidth(), (float) getHeight() / mBitmapBase.getHeight());
        m.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        if (mViewModel.getPreviewReady()) {
            animateMatrix(m);
        } else {
            mViewModel.getCropMatrix().set(m);
            mViewModel.getInverseMatrix().set(m);
            mViewModel.setPreviewReady(true);
            invalidate();
        }
    }

    /** Moves the crop matrix to target over MatrixAnimState.duration ms, one step each frame. */
    public void animateMatrix(Matrix target) {
        if (mViewModel == null) return;
        endMove();
        mViewModel.getInverseMatrix().set(mViewModel.getCropMatrix());
        mMove.matrix.set(target);
        mMove.startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /** A running move jumps to its target. */
    private void endMove() {
        if (mMove.startTime == 0) return;
        mViewModel.getCropMatrix().set(mMove.matrix);
        mViewModel.getInverseMatrix().set(mMove.matrix);
        mMove.reset();
    }

    private void stepMove() {
        float t = (SystemClock.uptimeMillis() - mMove.startTime) / (float) mMove.duration;
        if (t >= 1f) {
            endMove();
            return;
        }
        float[] from = new float[9];
        float[] to = new float[9];
        mViewModel.getInverseMatrix().getValues(from);
        mMove.matrix.getValues(to);
        for (int i = 0; i < 9; i++) from[i] += (to[i] - from[i]) * t;
        mViewModel.getCropMatrix().setValues(from);
    }

    /** Starts a timed animation: updateAnimation runs each frame until duration ms have passed. */
    public void startAnimation(long duration) {
        mAnimationStart = SystemClock.uptimeMillis();
        mAnimationDuration = duration;
        mAnimating = true;
        invalidate();
    }

    public void stopAnimation() {
        mAnimating = false;
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    /** 0 to 1 through the timed animation; 1 when none runs. */
    public double getAnimationPercent() {
        if (!mAnimating) return 1.0;
        return Math.min(1.0, (SystemClock.uptimeMillis() - mAnimationStart) / (double) mAnimationDuration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewModel == null) return;
        if (mMove.startTime != 0) {
            stepMove();
        } else if (mAnimating) {
            if (SystemClock.uptimeMillis() - mAnimationStart >= mAnimationDuration) mAnimating = false;
            updateAnimation();
        }
        drawContent(canvas);
        if (mMove.startTime != 0 || mAnimating) invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) return;
        resetFit();
        if (oldw == 0 || oldh == 0) onEmptySize();
    }

    /** One finger pans the photo once it has moved past 10 px (until then mode stays MODE_PENDING_DRAG). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewModel == null) return true;
        if (!handleTouch(event)) {
            Matrix crop = mViewModel.getCropMatrix();
            Matrix saved = mViewModel.getInverseMatrix();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    endMove();
                    mode = MODE_PENDING_DRAG;
                    start.set(event.getX(), event.getY());
                    saved.set(crop);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == MODE_PENDING_DRAG && getDistanceFromStart(event) > 10f) {
                        mode = MODE_DRAG;
                        start.set(event.getX(), event.getY());
                        saved.set(crop);
                    } else if (mode == MODE_DRAG) {
                        crop.set(saved);
                        crop.postTranslate(event.getX() - start.x, event.getY() - start.y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mode = MODE_NONE;
                    break;
            }
        }
        invalidate();
        return true;
    }

    /** Two fingers zoom the photo about their midpoint. True for the events of that gesture, which it takes. */
    public boolean handleTouch(MotionEvent event) {
        if (mViewModel == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointerDistance(event) < 10f) return false;
                endMove();
                oldDist = pointerDistance(event);
                calculateMidpoint(mid, event);
                mViewModel.getInverseMatrix().set(mViewModel.getCropMatrix());
                mode = MODE_ZOOM;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode != MODE_ZOOM || event.getPointerCount() < 2) return false;
                float scale = pointerDistance(event) / oldDist;
                mViewModel.getCropMatrix().set(mViewModel.getInverseMatrix());
                mViewModel.getCropMatrix().postScale(scale, scale, mid.x, mid.y);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode != MODE_ZOOM) return false;
                mode = MODE_NONE;
                return true;
        }
        return false;
    }

    /** Needs two pointers. */
    protected float pointerDistance(MotionEvent event) {
        return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }

    protected void calculateMidpoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    protected float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }

    protected float getDistanceFromStart(MotionEvent event) {
        return distance(start.x, start.y, event.getX(), event.getY());
    }
}
