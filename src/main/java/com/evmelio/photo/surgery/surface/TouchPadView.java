/*
 * Acts as a touch pad View that reports finger movement to a PointListener in one of two modes. In
 * crosshair mode it draws a border and a centre cross. While a single finger is down, each move
 * sends the offset from the down point, and release sends onClear. In arrow mode the view is split
 * into four regions. The region under the down is highlighted, and release sends one ±5 step
 * followed by onClear. Arrow mode needs setTouchPadMode(MODE_ARROWS), since that call loads the
 * bitmaps that drawArrows draws.
 */
package com.evmelio.photo.surgery.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvitia.base.util.Logger;
import com.evmelio.photo.surgery.R;

public class TouchPadView extends View {
	public static final int MODE_CROSSHAIR = 0;
	public static final int MODE_ARROWS = 1;
	/**
	 * The REGION_ values index the four arrow areas; pressedRegion holds one of them, or -1 when
	 * none is pressed.
	 */
	static final int REGION_LEFT = 0;
	static final int REGION_RIGHT = 1;
	static final int REGION_UP = 2;
	static final int REGION_DOWN = 3;

	/**
	 * Crosshair state: PRESSED means one finger is reporting offsets; MOVE, set by a second
	 * finger, stops both the reporting and the onClear on release.
	 */
	static final int STATE_IDLE = 0;
	static final int STATE_PRESSED = 1;
	static final int STATE_MOVE = 2;

	Paint paint = null;
	Path path = null;

	PointListener listener = null;
	PointF startPoint = new PointF();
	int touchState = STATE_IDLE;
	int mode = MODE_CROSSHAIR, pressedRegion;

	Bitmap arrowLeftBitmap = null;
	Bitmap arrowRightBitmap = null;
	Bitmap arrowUpBitmap = null;
	Bitmap arrowDownBitmap = null;

	public TouchPadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		logInit();
		pressedRegion = -1;
	}

	public TouchPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		logInit();
		pressedRegion = -1;
	}

	public TouchPadView(Context context) {
		super(context);
		logInit();
		pressedRegion = -1;
	}

	/**
	 * Creates the paint and path on first need; both drawCrosshair and setTouchPadMode call it.
	 */
	private void ensurePaintAndPath() {
		if (paint == null) {
			initPaint();
		}
		if (path == null) {
			path = new Path();
		}
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	private void initPaint() {
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3.0f);
	}

	/**
	 * For each region, a grey mask at alpha 170 is drawn if that region is pressed, then its arrow
	 * bitmap is centred in the region.
	 */
	private void drawArrows(Canvas canvas) {
		Rect rect = new Rect();
		Paint maskPaint = new Paint();

		maskPaint.setColor(Color.GRAY);
		maskPaint.setAlpha(170);

		computeRegionRect(REGION_LEFT, rect);
		if (pressedRegion == REGION_LEFT) {
			canvas.drawRect(rect, maskPaint);
		}
		canvas.drawBitmap(
				arrowLeftBitmap,
				rect.centerX() - arrowLeftBitmap.getWidth() / 2,
				rect.centerY() - arrowLeftBitmap.getHeight() / 2, null);

		computeRegionRect(REGION_RIGHT, rect);
		if (pressedRegion == REGION_RIGHT) {
			canvas.drawRect(rect, maskPaint);
		}
		canvas.drawBitmap(
				arrowRightBitmap,
				rect.centerX() - arrowRightBitmap.getWidth() / 2,
				rect.centerY() - arrowRightBitmap.getHeight() / 2, null);

		computeRegionRect(REGION_UP, rect);
		if (pressedRegion == REGION_UP) {
			canvas.drawRect(rect, maskPaint);
		}
		canvas.drawBitmap(arrowUpBitmap,
				rect.centerX() - arrowUpBitmap.getWidth() / 2,
				rect.centerY() - arrowUpBitmap.getHeight() / 2, null);

		computeRegionRect(REGION_DOWN, rect);
		if (pressedRegion == REGION_DOWN) {
			canvas.drawRect(rect, maskPaint);
		}
		canvas.drawBitmap(arrowDownBitmap,
				rect.centerX() - arrowDownBitmap.getWidth() / 2,
				rect.centerY() - arrowDownBitmap.getHeight() / 2, null);
	}

	private void drawCrosshair(Canvas canvas) {
		ensurePaintAndPath();
		// The paint is STROKE, so this draws only the outline of the view.
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		path.reset();
		// The arms reach 3% of the width and 5% of the height from the centre. Example: a 400x300
		// view gives a horizontal line from 188 to 212 at y 150 and a vertical line from 135 to
		// 165 at x 200.
		float sizeWidthHalf = getWidth() * 0.03f;
		float sizeHeightHalf = getHeight() * 0.05f;
		path.moveTo(getWidth() / 2 - sizeWidthHalf, getHeight() / 2);
		path.lineTo(getWidth() / 2 + sizeWidthHalf, getHeight() / 2);
		path.moveTo(getWidth() / 2, getHeight() / 2 - sizeHeightHalf);
		path.lineTo(getWidth() / 2, getHeight() / 2 + sizeHeightHalf);
		canvas.drawPath(path, paint);
	}

	/**
	 * Example for a 300x400 view: left is (0,100)-(100,300), right is (200,100)-(300,300), up is
	 * (100,0)-(200,200) and down is (100,200)-(200,400). An unknown region leaves rect unchanged.
	 */
	private void computeRegionRect(int region, Rect rect) {
		float sizeWidthThird = getWidth() / 3.f;
		float sizeHeightHalf = getHeight() / 2.f;
		float sizeHeightHalfHalf = (sizeHeightHalf / 2.f);
		switch (region) {
		case REGION_LEFT:
			rect.set(0, (int) (getHeight() / 2 - sizeHeightHalfHalf),
					(int) sizeWidthThird,
					(int) (getHeight() / 2 + sizeHeightHalfHalf));
			break;
		case REGION_RIGHT:
			rect.set((int) (sizeWidthThird * 2),
					(int) (getHeight() / 2 - sizeHeightHalfHalf), getWidth(),
					(int) (getHeight() / 2 + sizeHeightHalfHalf));
			break;
		case REGION_UP:
			rect.set((int) sizeWidthThird, 0, (int) (sizeWidthThird * 2),
					(int) (sizeHeightHalf));
			break;
		case REGION_DOWN:
			rect.set((int) sizeWidthThird, (int) sizeHeightHalf,
					(int) (sizeWidthThird * 2), getHeight());
			break;
		default:
			break;
		}
	}

	/**
	 * Regions are tested in the order left, right, up, down, and the first hit wins. Rect.contains
	 * excludes the right and bottom edges, so x 100 in the example above falls into up or down. A
	 * miss leaves pressedRegion as it was.
	 */
	private void hitTestRegion(MotionEvent event) {
		Rect rect = new Rect();

		computeRegionRect(REGION_LEFT, rect);
		if (rect.contains((int) event.getX(), (int) event.getY())) {
			pressedRegion = REGION_LEFT;
			return;
		}

		computeRegionRect(REGION_RIGHT, rect);
		if (rect.contains((int) event.getX(), (int) event.getY())) {
			pressedRegion = REGION_RIGHT;
			return;
		}

		computeRegionRect(REGION_UP, rect);
		if (rect.contains((int) event.getX(), (int) event.getY())) {
			pressedRegion = REGION_UP;
			return;
		}

		computeRegionRect(REGION_DOWN, rect);
		if (rect.contains((int) event.getX(), (int) event.getY())) {
			pressedRegion = REGION_DOWN;
			return;
		}
	}

	private void logInit() {
		Logger.verbose("TouchPadView : init ");
	}

	/**
	 * Old bitmaps are recycled before new ones are decoded, so repeated switches to arrow mode
	 * free the earlier pixels.
	 */
	private void loadArrowBitmaps() {
		recycleBitmap(arrowLeftBitmap);
		recycleBitmap(arrowRightBitmap);
		recycleBitmap(arrowUpBitmap);
		recycleBitmap(arrowDownBitmap);
		arrowLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_left_w);
		arrowRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_right_w);
		arrowUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_up_w);
		arrowDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_down_w);
	}

	private boolean handleArrowTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				hitTestRegion(event);
				break;
			case MotionEvent.ACTION_UP:
				float dx = 0.f;
				float dy = 0.f;
				// Each release moves one step of 5 in the direction of the pressed region.
				switch (pressedRegion) {
					case REGION_LEFT:
						dx = -5.f;
						break;
					case REGION_RIGHT:
						dx = 5.f;
						break;
					case REGION_UP:
						dy = -5.f;
						break;
					case REGION_DOWN:
						dy = 5.f;
						break;
					default:
						break;
				}
				// A release that began outside every region sends nothing.
				if (pressedRegion >= 0) {
					if (listener != null) {
						listener.onPoint(dx, dy);
						listener.onClear();
					}
				}
				clearPressedRegion();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves return early without invalidate, so the highlight stays on the region
				// picked at down.
				return super.onTouchEvent(event);
			case MotionEvent.ACTION_CANCEL:
			// A cancel or a second finger clears the region, so the next release sends no step.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				clearPressedRegion();
			default:
				break;
		}
		// Redraws so that the highlight appears on down and disappears on release.
		invalidate();
		return super.onTouchEvent(event);
	}

	private boolean handleCrosshairTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				startPoint.set(event.getX(), event.getY());
				touchState = STATE_PRESSED;
				break;
			case MotionEvent.ACTION_UP:
				// onClear goes out only if the gesture stayed single-finger; after a second
				// finger, touchState is MOVE.
				if (touchState == STATE_PRESSED) {
					if (listener != null) {
						listener.onClear();
					}
				}
				touchState = STATE_IDLE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchState == STATE_PRESSED) {
					if (listener != null) {
						// The offset is the total from the down point, not from the last move.
						// Example: down at (50,50), a move to (60,45) sends (10,-5), and a later
						// move to (70,45) sends (20,-5).
						listener.onPoint(event.getX() - startPoint.x, event.getY() - startPoint.y);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				touchState = STATE_MOVE;
				break;
			// The remaining finger stops reporting until a new down.
			case MotionEvent.ACTION_POINTER_UP:
				touchState = STATE_IDLE;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}

	private void clearPressedRegion() {
		pressedRegion = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		switch (mode) {
			case MODE_CROSSHAIR:
				drawCrosshair(canvas);
				break;
			case MODE_ARROWS:
				drawArrows(canvas);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any mode other than arrows is handled as crosshair.
		if (mode != MODE_ARROWS) {
			return handleCrosshairTouch(event);
		}
		return handleArrowTouch(event);
	}

	public void setCallbackOnDrag(PointListener callback) {
		listener = callback;
	}

	public void setTouchPadMode(int mode) {
		this.mode = mode;
		switch (mode) {
			case MODE_ARROWS:
				loadArrowBitmaps();
				break;
			case MODE_CROSSHAIR:
				ensurePaintAndPath();
				break;
			default:
				break;
		}
	}
}
