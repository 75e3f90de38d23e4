/*
 * Holds the touch, pinch and animation state shared by handlers that draw a bitmap through a
 * Matrix they change in place. onTouch first passes each event to handlePinch, which owns the
 * two-finger gesture; single-finger logic runs only when no pinch is active. A finger must move
 * more than 10 px before a drag starts. startTween and applyTween move the matrix toward a target
 * over 250 ms, and AnimationTimer supplies a progress value that updateTimer turns into an
 * onAnimationEnd call once it times out. Subclasses supply drawing, layout, key and lifecycle
 * hooks.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

public abstract class BaseTouchHandler {
	final static String TAG = "d";

	static final int MODE_NONE = 0, MODE_DRAG = 1, MODE_TWO = 2, MODE_THREE = 3, MODE_MESH = 4, MODE_ZOOM = 5;

	/**
	 * Lies outside the MODE_ range, so touchState can tell a finger that is down but has not moved
	 * yet from every mode.
	 */
	static final int TOUCH_DOWN = 10;

	/**
	 * Tracks the pinch on its own, separate from touchState, so a pinch and the single-finger
	 * states do not overwrite each other.
	 */
	GestureState gestureState = new GestureState();

	/**
	 * startPoint is the finger midpoint when the pinch began, currentPoint the latest midpoint,
	 * and savedMatrix the matrix at pinch start.
	 */
	private static class GestureState {
		public static final int STATE_NONE = 0;
		public static final int STATE_ZOOM = 1;
		public int state = STATE_NONE;
		public PointF startPoint = new PointF();
		public PointF currentPoint = new PointF();
		public float startDistance = 1.0f;
		public Matrix savedMatrix = new Matrix();

		/**
		 * Example: the midpoint moved from x 100 to x 140 with scale 0.9, which gives 36.
		 */
		public float scaledDeltaX(float scale) {
			return (currentPoint.x - startPoint.x) * scale;
		}

		public float scaledDeltaY(float scale) {
			return (currentPoint.y - startPoint.y) * scale;
		}
	}
	SurfaceListener callback = null;
	View view = null;

	int touchState = MODE_NONE;
	PointF downPoint = new PointF();
	PointF lastPoint = new PointF();
	PointF midPoint = new PointF();
	float startDistance = 1.0f;

	// timers
	public static class AnimationTimer {
		/**
		 * While idle, running is false and startTime is 0; duration is in milliseconds.
		 */
		public long startTime = 0;
		public long duration = 400;
		public boolean running = false;

		public void start(long duration) {
			startTime = System.currentTimeMillis();
			running = true;
			this.duration = duration;
		}

		public void stop() {
			running = false;
			startTime = 0;
		}

		/**
		 * Returns true only on the first call after the duration has passed, because stop() clears
		 * running.
		 */
		public boolean checkTimeout() {
			if (running && (System.currentTimeMillis() - startTime) > duration) {
				stop();
				return true;
			}
			return false;
		}

		/**
		 * Elapsed time over duration, clamped to [0, 1]; for example, 100 ms into a 400 ms run
		 * gives 0.25. A timer that is not running reports 1.0, as if finished.
		 */
		public double getProgress() {
			if (!running) {
				return 1.0;
			}
			double p = (double) (System.currentTimeMillis() - startTime) / duration;
			p = (p > 1.0 ? 1.0 : p);
			return (p < 0.0 ? 0.0 : p);
		}
	}

	/**
	 * matrix is the caller's object, kept by reference; savedMatrix is the snapshot that drags and
	 * tweens start from.
	 */
	Matrix matrix = null, savedMatrix = new Matrix();
	Matrix initialMatrix = new Matrix();

	protected AnimationTimer animator = new AnimationTimer();

	TransformAnimation tween = new TransformAnimation();

	int mode = MODE_NONE;
	int frameCount = 0;

	Bitmap bitmap = null;
	Paint paint = null;

	protected boolean useCachedVertices = false;

	/**
	 * 이미지 확대, 축소하기 위한 기능 지원
	 *
	 * @param view
	 * @param matrix
	 * @param bitmap
	 */
	public BaseTouchHandler(View view, Matrix matrix, Bitmap bitmap) {
		this.view = view;
		this.matrix = matrix;
		savedMatrix.set(matrix);

		// Captured once here so that resetMatrix can return to the starting transform.
		initialMatrix.set(this.matrix);

		this.bitmap = bitmap;
	}

	/**
	 * 캐시된 메쉬를 사용할지, 현재 상태로 메쉬를 구축할지 설정한다.
	 *
	 * @param useCache
	 */
	public void setUseCachedVertices(boolean useCache) {
		useCachedVertices = useCache;
	}

	/**
	 * Copies into the existing objects rather than replacing the reference, so whoever shares the
	 * matrix sees the change.
	 */
	public void setMatrix(Matrix m) {
		this.matrix.set(m);
		this.savedMatrix.set(m);
	}

	public void setCallback(SurfaceListener listener) {
		callback = listener;
	}

	/**
	 * 두 손가락 거리 계산
	 *
	 * @param event
	 * @return distance
	 */
	protected float getPinchDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 애니메이션 기간을 설정하고 시작합니다.
	 *
	 * @param duration ミリ秒
	 */
	public void startAnimation(long duration) {
		animator.start(duration);
	}

	/**
	 * A non-zero tween.startTime is what marks a tween as active in hasTween.
	 */
	public void startTween(Matrix target) {
		savedMatrix.set(matrix);
		tween.startTime = System.currentTimeMillis();
		tween.matrix.set(target);
	}

	// タイマー停止
	public void stopAnimation() {
		// onAnimationEnd fires only if the timer was actually running.
		if (!isAnimating()) {
			return;
		}
		animator.stop();
		onAnimationEnd();
	}

	/**
	 * Only the translation (indexes 2 and 5) and the scale (indexes 0 and 4) are blended linearly
	 * from savedMatrix; the other entries keep their start values. Example: 125 ms into a move of
	 * translate-x from 0 to 100 gives 50. Past 250 ms the matrix snaps to the target. The caller
	 * must call this every frame while hasTween is true.
	 */
	public void applyTween() {
		long elapsedTime = System.currentTimeMillis() - tween.startTime;
		if (elapsedTime > 250) {
			matrix.set(tween.matrix);
			tween.reset();
			return;
		}

		float start[] = new float[9], end[] = new float[9];
		savedMatrix.getValues(start);
		tween.matrix.getValues(end);
		start[2] += (end[2] - start[2]) * elapsedTime / 250;
		start[5] += (end[5] - start[5]) * elapsedTime / 250;
		start[0] += (end[0] - start[0]) * elapsedTime / 250;
		start[4] += (end[4] - start[4]) * elapsedTime / 250;
		matrix.setValues(start);
	}

	public abstract void onReset();

	public void updateTimer() {
		if (animator.checkTimeout()) {
			onAnimationEnd();
		}
	}

	protected void onAnimationEnd() {
	}

	public abstract void onAttach();

	public abstract void onDetach();

	protected void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public abstract void onLayout();

	public void onFocusChanged(boolean gainFocus) {
	}

	public void onSelectedChanged(boolean selected) {
	}

	protected float distance(float x1, float y1, float x2, float y2) {
		float dist = (float) Math.sqrt(Math.pow(x1 - x2, 2.0f) + Math.pow(y1 - y2, 2.0f));
		return dist;
	}

	protected float distanceFromDown(MotionEvent event) {
		float dx = downPoint.x - event.getX();
		float dy = downPoint.y - event.getY();
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public abstract void draw(Canvas canvas);

	/**
	 * acos of dx over the pinch distance gives 0–180 degrees; the sign of dy picks the half
	 * circle, so the result covers 0–360. Example: dx 0 with dy negative gives 90; dx 0 with dy
	 * positive gives 270.
	 */
	protected float getRotationAngle(MotionEvent event, float distance) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);

		float rad = (float) Math.acos(dx / distance);    // 회전하는 각도 구하는 방법
		float degrees = (float) (-dy > 0 ? Math.toDegrees(rad) : Math.toDegrees(2 * Math.PI - rad));

		return degrees;
	}

	public double getAnimationProgress() {
		return animator.getProgress();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public abstract boolean onKeyEvent(int keyCode);

	/**
	 * Horizontal move since down, as a percent of the view width, times 1.75. Example: a 100 px
	 * move in a 1000 px view gives 17.5.
	 */
	protected float deltaXPercent(MotionEvent event) {
		return 100.f * (event.getX() - downPoint.x) / view.getWidth() * 3.5f / 2.f;
	}

	public int getMode() {
		return mode;
	}

	protected float deltaYPercent(MotionEvent event) {
		return 100.f * (event.getY() - downPoint.y) / view.getHeight() * 3.5f / 2.f;
	}

	public boolean isAnimating() {
		return animator.running;
	}

	public boolean hasTween() {
		return (tween == null ? false : tween.startTime != 0);
	}

	/**
	 * Builds a new Paint each call, with a REPEAT-tiled shader; a null bitmap leaves the current
	 * paint unchanged.
	 */
	protected void initShader(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		paint = new Paint();

		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		paint.setShader(shader);
		paint.setFilterBitmap(true);
		paint.setAntiAlias(false);
	}

	/**
	 * 두 손가락 중간 지점 계산
	 *
	 * @param point
	 * @param event
	 */
	protected void computeMidpoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	/**
	 * 핀치 작업을 처리합니다.
	 *
	 * @param event 터치 이벤트
	 * @return 두 손가락 동작인 경우 true, 그렇지 않으면 false
	 */
	protected boolean handlePinch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// A second finger starts the pinch: the midpoint, the distance and the matrix are all
			// saved so that later moves are measured against them.
			case MotionEvent.ACTION_POINTER_DOWN:
				gestureState.state = GestureState.STATE_ZOOM;
				computeMidpoint(gestureState.startPoint, event);
				gestureState.startDistance = getPinchDistance(event);
				gestureState.savedMatrix.set(matrix);
				break;
			// Any first-finger down, any release or any lifted second finger ends the pinch.
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				gestureState.state = GestureState.STATE_NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (gestureState.state == GestureState.STATE_ZOOM) {
					float newDist = getPinchDistance(event);
					computeMidpoint(gestureState.currentPoint, event);
					// Below 5 px the fingers nearly coincide, so the move is ignored.
					if (newDist > 5f) {
						// Scale is relative to the starting spread; fingers going from 200 px to
						// 300 px apart give 1.5.
						float scale = newDist / gestureState.startDistance;
						float dx = gestureState.scaledDeltaX(0.9f);
						float dy = gestureState.scaledDeltaY(0.9f);
						// Each move rebuilds from the saved snapshot, so the translation and scale
						// do not compound across events.
						matrix.set(gestureState.savedMatrix);
						matrix.postTranslate(dx, dy);
						matrix.postScale(scale, scale, gestureState.startPoint.x, gestureState.startPoint.y);
					}
				}
				break;
		}
		// True for the whole pinch, including the event that starts it, so onTouch skips its
		// single-finger handling then.
		return gestureState.state == GestureState.STATE_ZOOM;
	}

	public boolean onSpecialKey(int keyCode, int repeatCount) {
		return false;
	}

	public boolean onTouch(MotionEvent event) {
		if (handlePinch(event)) {
			return true;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Records where the finger went down and snapshots the matrix that a later drag
				// will offset.
				touchState = TOUCH_DOWN;
				downPoint.set(event.getX(), event.getY());
				savedMatrix.set(matrix);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				startDistance = getPinchDistance(event);
				touchState = MODE_ZOOM;
				break;
			case MotionEvent.ACTION_UP:
				touchState = MODE_NONE;
				break;
			// When one of two fingers lifts, the remaining finger does not drag until a new down.
			case MotionEvent.ACTION_POINTER_UP:
				touchState = MODE_NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				// Code that locks the same Matrix object cannot run in the middle of this update.
				synchronized (matrix) {
					if (touchState == TOUCH_DOWN) {
						// downPoint and savedMatrix are reset at the point where the drag begins,
						// so the image does not jump by the 10 px slop.
						if (distance(downPoint.x, downPoint.y, event.getX(), event.getY()) > 10f) {
							touchState = MODE_DRAG;
							downPoint.set(event.getX(), event.getY());
							savedMatrix.set(matrix);
						}
					} else if (touchState == MODE_DRAG) {
						// Example: with downPoint at (100,100), a move to (130,90) translates the
						// snapshot by (30,-10).
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
					}
				}

				break;
		}
		// Every event is reported as consumed.
		return true;
	}

	public void resetMatrix() {
		matrix.set(initialMatrix);
	}
}
