/*
 * Runs a background-cutting editor on a view in three stages. First the user paints or lassos a
 * selection over a downscaled working copy. The selection is then turned into a full-size mask.
 * Finally the cut-out can be moved over a preview background. The integer stage picks which draw
 * routine and touch handler run, and processToBorder, applyMaskFromBitmap, loadLassoMask and
 * restoreMaskFromCache move between stages while reallocating the bitmaps. Strokes are collected
 * by a CutPathRenderer, rasterised into historyBitmap on commit and reported through callback,
 * while undo and redo share one undoDepth counter.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.cutpa.CutPathRenderer;
import com.evmelio.photo.surgery.cutpa.CutSnapshot;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycles the previous bitmap whenever a setter or stage change replaces one, and recycles all of
 * its own bitmaps in onDetach; the constructor's source bitmap stays as the full-resolution
 * reference size.
 */
public class BackgroundDrawer extends BaseTouchHandler {

	static final String TAG 		= "c";
	
	/**
	 * Tool mode restored by applyMaskFromBitmap and setViewMode; this class only stores it and
	 * returns it from getToolMode.
	 */
	public static final int DEFAULT_MODE 			= 3;
	
	/**
	 * Upper bound on brush-mode history entries; pushHistory drops the oldest once the list passes
	 * it, and historyWriteIndex wraps back to 0 at this value.
	 */
	static final int MAX_HISTORY_SIZE 				= 10;
	/**
	 * Cap for the shorter side of the working copy; fitTargetSize scales larger images so their
	 * shorter side equals this.
	 */
	static final int MAX_BITMAP_DIMENSION 			= 640;
	
	
	/* ---------------------------------- Operation ---------------------------------- */
	public static final int MODE_LASSO 		= 1;

	/**
	 * Shape modes are compared against pathController.getShapeMode(); a literal 4 is handled
	 * throughout alongside MODE_BRUSH as a third shape with the largest radius range.
	 */
	public static final int MODE_BRUSH 		= 2;
	
	/**
	 * Brush sizes are percentages kept in mode; getBrushRadius maps 0..100 onto each shape's
	 * radius range.
	 */
	public static final int DEFAULT_BRUSH_SIZE = 20;
	
	public static final int DEFAULT_BRUSH_ALPHA = 20;
	
	/**
	 * Starting size for shape 4; with its 4..60 range it gives 4 + 56 * 0.40 = 26.4.
	 */
	public static final int LARGE_BRUSH_SIZE 	= 40;
	
	
	
	// 단계: 0 = 마스크 그리기, 1 = border 만들어짐, 2 = 배경 합성
	public static final int STAGE_NONE 			= 0;
	public static final int STAGE_MASKED 		= 1;
	/**
	 * STAGE_FINAL is entered only through applyMaskFromBitmap.
	 */
	public static final int STAGE_FINAL 		= 2;
	
	/**
	 * In VIEW_NORMAL with no preview, drawMaskedLayers shows the original bitmap and onAttach does
	 * nothing.
	 */
	public static final int VIEW_NORMAL 		= 0;
	public static final int VIEW_PREVIEW 		= 1;
	public static final int VIEW_COMPARE 		= 2;
	
	/**
	 * Working image drawn under the mask: at targetSize in STAGE_NONE, later replaced by a
	 * full-size blank, cleared or preview-copy bitmap.
	 */
	Bitmap baseBitmap;
	/**
	 * Selection mask: RGB_565 at targetSize while drawing, later a full-size ARGB mask placed at
	 * maskBounds.
	 */
	Bitmap maskBitmap;
	/**
	 * Raster of committed strokes handed out by getMask(2); cleared to black before each redraw.
	 */
	Bitmap historyBitmap;
	
	/**
	 * Background shown behind the cut-out in STAGE_FINAL, positioned by overlayMatrix; null until
	 * setPreviewBitmap.
	 */
	Bitmap previewBitmap;
	
	Bitmap patternBitmap;
	Paint patternPaint;
	
	
	/**
	 * Reused by drawThumbnail, which resets it before building each frame's transform.
	 */
	Matrix scratchMatrix = new Matrix();
	
	
	/**
	 * Point under the finger in working-bitmap coordinates, on which the magnifier thumbnail is
	 * centred.
	 */
	PointF focusPoint = new PointF();
	
	
	/**
	 * Maps previewBitmap into original-bitmap coordinates; savedOverlayMatrix holds its value at
	 * the start of a pan, so each move applies the total delta to that snapshot.
	 */
	Matrix overlayMatrix 	 	= new Matrix();
	Matrix savedOverlayMatrix 	= new Matrix();
	
	CutPathRenderer 		pathController 		= new CutPathRenderer();
	
	/**
	 * Working-copy size chosen by fitTargetSize; mask, history and, in STAGE_NONE, base bitmaps
	 * are allocated at this size.
	 */
	Point targetSize = new Point();
	
	
	/**
	 * Set by onFocusChanged and cleared by onSelectedChanged; while true, or while the fade
	 * animation runs, the brush cursor is drawn.
	 */
	boolean isInteracting = false;
	
	/* =========================== History stuff =========================== */
	List<CutSnapshot> history = new ArrayList<CutSnapshot>();
	/**
	 * Wrapping counter 0..9 stamped into each snapshot's shapeType.
	 */
	int historyWriteIndex				= 0;
	/**
	 * Number of steps currently undone: history entries in brush modes, committed paths in lasso
	 * mode; new work discards those undone steps.
	 */
	int undoDepth						= 0;
	
	int stage = STAGE_NONE;
	
	Paint maskPaint = new Paint();
	
	boolean isHidden = false;
	
	
	int toolMode 	= DEFAULT_MODE;
	
	
	int maskStyle = 1;
	
	
	int viewMode = VIEW_NORMAL;
	
	
	/**
	 * Position and size of the full-size mask: left and top are the offset, while right and bottom
	 * are read as width and height by the hit test, the clamping and fitMaskToView.
	 */
	Rect maskBounds = new Rect();
	
	
	/**
	 * Mask top-left when dragging the selection, or the touch point when panning the preview.
	 */
	PointF panOrigin = new PointF();
	boolean isMovingSelection = false;
	
	
	/**
	 * Last screen-space touch, used to move the thumbnail away from the finger.
	 */
	PointF lastTouchPoint = new PointF();
	
	
	/**
	 * Which top corner the thumbnail sits in; reset to left on every new stroke.
	 */
	boolean thumbOnLeft = true;
	Bitmap thumbnail;
	
	
	public BackgroundDrawer(View view, Matrix matrix, Bitmap bitmap) {
		super(view, matrix, bitmap);

		
		// Must run first, since every working bitmap below is sized from targetSize.
		fitTargetSize(bitmap);
		
		// 백그라운드, 마스크 Bitmap size 를 targetSize 와 같게 한다.
		if (!(targetSize.x == bitmap.getWidth() && targetSize.y == bitmap.getHeight())) {
			// 크기가 다르면
			// baseFitBitmap 은 전체화면크기로 표시할 base bitmap 이다.
			
			baseBitmap = Bitmap.createScaledBitmap(bitmap, targetSize.x, targetSize.y, true);
			
		} else {
			// Same size: draw into a new ARGB bitmap so baseBitmap is its own mutable copy of the
			// source.
			baseBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(baseBitmap);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}

		// maskBitmap
		maskBitmap = Bitmap.createBitmap(targetSize.x, targetSize.y, Bitmap.Config.RGB_565);
		
		
		
		historyBitmap = Bitmap.createBitmap(targetSize.x, targetSize.y, Bitmap.Config.RGB_565);
		
		// maskBitmap 배경을 검정으로 하고 유지한다.
		Canvas c = new Canvas(maskBitmap);
		// The mask starts fully black; restoreMaskFromCache resets it to the same colour.
		c.drawColor(Color.BLACK);
		
		
		// 매트릭스 계산
		recomputeMatrix(view.getWidth(), view.getHeight());
		
		// pattern
		initPattern();
		
		
		
		// Size is set before the stroke width because getBrushRadius reads it: 20 gives 2 + 18 *
		// 0.20 = 5.6 for shapes 1 and 2, or 9.2 for shapes other than 4.
		mode = DEFAULT_BRUSH_SIZE;
		pathController.setStrokeWidth(getBrushRadius());
		pathController.setInverted(true);
		
		// Centres the magnifier on the middle of the source bitmap's dimensions until the first
		// touch.
		focusPoint.set(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		// Partial alpha lets the base image show through the mask overlay in drawMainLayer and the
		// thumbnail.
		maskPaint.setAlpha(110);
		
		isHidden = false;
	}

	/**
	 * Inverts the view matrix to turn a screen touch into bitmap coordinates; with scale 2 and
	 * translation (100, 50), screen (300, 250) maps to (100, 100).
	 */
	private void setFocusPoint(float x, float y) {
		Matrix m= new Matrix();
		matrix.invert(m);
		
		float[] pts = new float[]{x, y};
		m.mapPoints(pts);
		
		focusPoint.set(pts[0], pts[1]);
	}
	

	private void drawThumbnail() {
		// The magnifier is only repainted while touchState is 10, set on a brush press; otherwise
		// the last frame stays in the bitmap.
		if (baseBitmap == null) return;
		
		
		
		// 그리는 중일 때만
		if (touchState == 10) {
			
			// 확대상태에서 썸네일을 그린다.
			if (thumbnail == null) createThumbnail();
			if (thumbnail == null) return;
			
			
			scratchMatrix.reset();
			
			Canvas thumbCanvas = new Canvas(thumbnail);
			thumbCanvas.drawColor(Color.parseColor("#efefef"));
			
			float scale = computeZoomScale();

			// Moves the focus point to the thumbnail centre, then zooms about that centre, so the
			// area under the finger is magnified by computeZoomScale.
			scratchMatrix.postTranslate(-focusPoint.x + thumbnail.getWidth() / 2, -focusPoint.y + thumbnail.getHeight() / 2);
			scratchMatrix.postScale(scale, scale, thumbnail.getWidth() / 2f, thumbnail.getHeight() / 2f);
			
			
			int count = thumbCanvas.save();
			{
				thumbCanvas.concat(scratchMatrix);
				// Repeats the main layer's base, mask and stroke preview in thumbnail space.
				thumbCanvas.drawBitmap(baseBitmap, 0, 0, null);
				
				// 마스크 그리기..
				thumbCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
				
				pathController.drawPreview(thumbCanvas, undoDepth, true);
			}
			
			thumbCanvas.restoreToCount(count);
			
			
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2f);
			
			
			Rect r = new Rect();
			// Frames the thumbnail with a white 2 px border.
			r.set(0, 0, thumbnail.getWidth() - 1, thumbnail.getHeight() - 1);
			thumbCanvas.drawRect(r, paint);
			
		}
		
	}
	
	
	
	
	/**
	 * Allocates a magnifier 37% of the view width at 4:3, e.g. a 1080 px wide view gives 399 x
	 * 299; nothing is allocated before the view has a size.
	 */
	private void createThumbnail() {
		if (view == null || view.getWidth() == 0 || view.getHeight() == 0) return;
		if (thumbnail != null) {
			if (!thumbnail.isRecycled()) thumbnail.recycle();
			thumbnail = null;
		}
		
		int tw = (int) (view.getWidth() * 0.37f);
		int th = (int) (tw * 0.75f);  // 4:3
		
		
		thumbnail = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
	}
	
	
	/**
	 * Draws at the view centre mapped into bitmap space, because it is called after the view
	 * matrix is concatenated; the circles therefore scale with the image.
	 */
	private void drawBrushCursor(Canvas canvas) {
		
		
		
		Matrix m= new Matrix();
		matrix.invert(m);
		
		float[] pts = new float[]{view.getWidth() / 2, view.getHeight() / 2};
		m.mapPoints(pts);
		
		float x = pts[0];
		float y = pts[1];
		
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1.5f);
		
		
		// 알파값 계산
		int alpha = 255;
		// While the fade animation runs, alpha falls with progress through AppConfig.computeAlpha;
		// otherwise the cursor is fully opaque.
		if (isAnimating()) {
			double animProgress = getAnimationProgress();
			
			alpha = AppConfig.computeAlpha(animProgress, 0.55);
		}
		
		
		new StringBuilder().append("============background drawBrushSize : ").append(alpha);
		
		float r = getBrushRadius();

		paint.setColor(Color.BLACK);
		paint.setAlpha(alpha);
		// A black disc one unit larger under a white disc of the brush radius leaves a thin dark
		// rim around the cursor.
		canvas.drawCircle(x, y, r + 1f, paint);
		
		paint.setColor(Color.WHITE);
		paint.setAlpha(alpha);
		canvas.drawCircle(x, y, r, paint);
		
	}
	

	/**
	 * Paints the tiled pattern in screen space before the matrix is applied, so tiles keep their
	 * size at any zoom, then draws the image over it, falling back to the original when baseBitmap
	 * is gone.
	 */
	private void drawPatternLayer(Canvas canvas) {
		int count = canvas.save();
		{
			
			if (patternPaint != null)
				canvas.drawPaint(patternPaint);
		
			canvas.concat(matrix);		
			
			// 이미지가 그려진 base
			if (baseBitmap != null && !baseBitmap.isRecycled()) {
				canvas.drawBitmap(baseBitmap, 0, 0, null);
			} else {
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
			
		}
		canvas.restoreToCount(count);
	}

	/**
	 * 마스킹된 이미지를 그리는데
	 * 미리보기이면 미리보기이미지와 움직인 마스크를 계산하면서 그린다.
	 */
	private void drawMaskedLayers(Canvas canvas) {
		
		// 먼저 기본설정을 한다 (확대,축소,위치변화)
		int count = canvas.save();
		// STAGE_FINAL renderer, all in original-bitmap space: either the plain original, or the
		// preview-positioned base followed by the mask at its bounds.
		canvas.concat(matrix);
		
		
		// 전체보기상태이고 preview 이미지가 없을때는 원본을 출력한다.
		if (viewMode == VIEW_NORMAL && previewBitmap == null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
			
		} else {
			// 미리보기가 있을때 mBitmapPreview 를 출력하고 보이는 부분의 mBitmapMask 를 출력한다.
			if (previewBitmap != null && !previewBitmap.isRecycled()) {
				
				int clipCount = canvas.save();
				{
					// Clipping to the source rectangle before applying overlayMatrix keeps the
					// overhang of a scaled preview from drawing outside the image.
					canvas.clipRect(0, 0, this.bitmap.getWidth(), bitmap.getHeight());
					canvas.concat(overlayMatrix);
					
					// 미리보기이미지를 출력
					canvas.drawBitmap(baseBitmap, 0, 0, null);
					
				}
				canvas.restoreToCount(clipCount);
			} else {
				// 미리보기 이미지가 없으면 baseFitBitmap을 출력
				canvas.drawBitmap(baseBitmap, 0, 0, null);
			}
			
			// mBitmapMask 계산하면서 출력하기
			if (maskBitmap != null) {
				int clipCount = canvas.save();
				{
					// The mask is drawn at the maskBounds offset, so dragging the selection only
					// changes this translation.
					canvas.translate(maskBounds.left, maskBounds.top);
					
					// border rendering
					canvas.drawBitmap(maskBitmap, 0, 0, null);
				}
				canvas.restoreToCount(clipCount);
			}
		}
		
		canvas.restoreToCount(count);
	}

	/**
	 * STAGE_NONE renderer: working image, translucent mask, live stroke preview unless hidden, and
	 * cursor in bitmap space, then the magnifier in screen space.
	 */
	private void drawMainLayer(Canvas canvas) {
		
		int count = canvas.save();
		canvas.concat(matrix);
		
		// 이미지
		canvas.drawBitmap(baseBitmap, 0, 0, null);
		
		// 마스크
		canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
		
		// 마스킹통로
		if (!isHidden)
			pathController.drawPreview(canvas, undoDepth, touchState == 10);
		
		
		// 브라슈 사이즈
		if (isInteracting || isAnimating()) {
			drawBrushCursor(canvas);
		}
		
		// Restored before the thumbnail so it is placed in screen pixels and not scaled with the
		// image.
		canvas.restoreToCount(count);
		
		
		// 화면확대내용창을 그려준다.
		if (touchState == 10 && thumbnail != null) {
			
			if (!isHidden) {
				// true 이면 왼쪽에 그린다.
				boolean draw = false;
				// Moves the thumbnail to the other top corner when the finger enters its area plus
				// a 10 px margin: a 399 x 299 thumbnail on the left flips right for a touch at
				// (200, 150), and returns left only when the finger reaches the top-right zone.
				if (thumbOnLeft) {
					if (lastTouchPoint.x < thumbnail.getWidth() + 10 && lastTouchPoint.y < thumbnail.getHeight() + 10) {
						draw = false;
						thumbOnLeft = false;
					} else {
						draw = true;
					}
					
				} else {
					if (lastTouchPoint.x > view.getWidth() - thumbnail.getWidth() - 10 && lastTouchPoint.y < thumbnail.getHeight() + 10) {
						draw = true;
						thumbOnLeft = true;
					} else {
						draw = false;
					}
				}
				
				// draw false places the thumbnail in the top-right corner, true in the top-left,
				// both 10 px from the edges.
				if (view != null && !draw) {
					canvas.drawBitmap(thumbnail, view.getWidth() - thumbnail.getWidth() - 10, 10, null);
				} else {
					canvas.drawBitmap(thumbnail, 10, 10, null);
				}
			}
			
		}
		
	}

	
	/**
	 * Interpolates linearly between a per-shape minimum and maximum radius, with mode as a
	 * percentage: shapes 1 and 2 span 2..20, shape 4 spans 4..60, others 4..30; mode 50 on shape 4
	 * gives 4 + 56 * 0.5 = 32.
	 */
	private float getBrushRadius() {
		int sm = pathController.getShapeMode();
		float r1, r2;
		
		if (sm == 1 || sm == 2) {
	
			r1 = 2f;
			r2 = 20f;
			
		} else if (sm == 4) {
			
			r1 = 4f;
			r2 = 60f;
			
		} else {
			r1 = 4f;
			r2 = 30f;
		}
		
		float brush = r1 + (r2 - r1) * (mode * 0.01f);
		
		return brush;
	}
	
	
	/**
	 * Scales only when both sides exceed 640, keeping the aspect ratio with the shorter side at
	 * 640 and truncating the longer: 1280 x 960 becomes 853 x 640, while 500 x 800 stays as is.
	 */
	private void fitTargetSize(Bitmap bmp) {
    	int size = MAX_BITMAP_DIMENSION;
    	
    	if (Math.min(bmp.getWidth(), bmp.getHeight()) > size) {
    		
    		// 짧은변을 640 에 맞춘다.
    		if (bmp.getWidth() > bmp.getHeight()) {
    			
    			int w = (int) (bmp.getWidth() * (size / (double)bmp.getHeight()));
    			int h = size;
    			
    			targetSize.set(w, h);
    			
    			
    		} else {
    			int w = size;
    			int h = (int) (bmp.getHeight() * (size / (double)bmp.getWidth()));
    			
    			targetSize.set(w, h);
    			
    		}
    		
    		
    	} else {
    		targetSize.set(bmp.getWidth(), bmp.getHeight());
    	}		
	}
	
	
	

	/**
	 * Zoom is 1.5 plus how far the matrix's x-scale entry exceeds the fit-to-width scale: view
	 * 1080 over base 853 gives 1.266, so a scale of 2.0 yields 1.5 + 0.734 = 2.234; before layout
	 * it returns 1.5.
	 */
	private float computeZoomScale() {
		if (view == null || view.getWidth() == 0 || view.getHeight() == 0) return 1.5f;
		
		float max = view.getWidth() / (float)baseBitmap.getWidth();
		
		float[] mtv = new float[9];
		matrix.getValues(mtv);
		
		float diff = mtv[0] - max;
		
		return 1.5f + diff;
	}
	
	
	/**
	 * BackgroundDrawer 전용 pattern
	 */
	private void initPattern() {
		
		// Builds a fill paint that repeats the pattern drawable in both directions;
		// drawPatternLayer covers the whole canvas with it.
		patternPaint = new Paint();
		
		patternBitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.background_pattern);
		BitmapShader patternShader = new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		patternPaint.setStyle(Paint.Style.FILL);
		patternPaint.setShader(patternShader);
	}
	
	
	/**
	 * Packs the current stroke into a history record: selected carries the redo flag pushHistory
	 * checks, shapeType the wrapping write index, visible the renderer's inverted flag.
	 */
	private CutSnapshot snapshotPath(boolean isRedo) {
		CutSnapshot action = new CutSnapshot();
		action.selected = isRedo;
		action.path = pathController.toPathEntry();
		action.shapeType = historyWriteIndex;
		action.visible = pathController.isInverted();
		
		return action;
	}
	
	
	
	
	
	
	/**
	 * mask 와 미리보기 이동 처리
	 */
	private boolean handleMaskTouch(MotionEvent event) {
		// STAGE_FINAL handler: a press becomes a drag after 10 px, which then either moves the
		// mask inside the image or pans the preview; every event is reported as consumed.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				
				
				downPoint.set(event.getX(), event.getY());
				touchState = 10;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				
				startDistance = getPinchDistance(event);
				touchState = 5;
				
				
				break;
			case MotionEvent.ACTION_MOVE : {
					if (touchState == 10) {
						
						
						// The first move beyond 10 px decides what the drag targets; smaller
						// jitter keeps touchState at 10.
						if (distance(downPoint.x, downPoint.y, event.getX(), event.getY()) > 10f) {
							// Figure out if they're pressing inside the mask
							touchState = 1;
							
							
							
							// Without a live preview nothing is set up, so touchState becomes 1
							// but later moves change nothing.
							if (previewBitmap != null && !previewBitmap.isRecycled()) {
								float[] points = new float[2];
								Matrix m = new Matrix();
								points[0] = downPoint.x;
								points[1] = downPoint.y;
								
								// mapping matrix
								matrix.invert(m);
								// The hit test runs in original-bitmap coordinates, using the
								// press point before downPoint is moved below.
								m.mapPoints(points);
								
								
								// From here on, move deltas are measured from where the drag was
								// recognised, not from the original press.
								downPoint.set(event.getX(), event.getY());
								
								// hit test against the mask bounds in bitmap coordinates
								if (points[0] >= maskBounds.left && points[1] >= maskBounds.top && 
										points[0] < maskBounds.left + maskBounds.right && points[1] < maskBounds.top + maskBounds.bottom) {
									
									// yup, in bounds
									panOrigin.set(maskBounds.left, maskBounds.top);
									isMovingSelection = true;
									
									// Leaves the switch, skipping the preview-pan setup below.
									break;
								}
								
								// nope
								panOrigin.set(downPoint.x, downPoint.y);
								savedOverlayMatrix.set(overlayMatrix);
								
								isMovingSelection = false;
							
								
							}
						}
					} else if (touchState == 1) {

						// Drag the selection or the preview around
						if (previewBitmap != null && !previewBitmap.isRecycled()) {
							
							if (isMovingSelection) {
								// Need to check bounds
								int newX = (int) (panOrigin.x + (event.getX() - downPoint.x));
								int newY = (int) (panOrigin.y + (event.getY() - downPoint.y));
								
								// Clamps so the mask stays inside the image: with image width 1000
								// and mask width 300, a new x of 800 becomes 699 and -5 becomes 0;
								// y works the same way.
								if (newX + maskBounds.right >= bitmap.getWidth()) newX = bitmap.getWidth() - maskBounds.right - 1;
								if (newX < 0) newX = 0;
								if (newY + maskBounds.bottom >= bitmap.getHeight()) newY = bitmap.getHeight() - maskBounds.bottom - 1;
								if (newY < 0) newY = 0;
								
								
								maskBounds.left = newX;
								maskBounds.top = newY;
								
							} else {
								
								
								// Preview pan: the total delta is applied to the snapshot matrix
								// and trimmed so the preview keeps covering the image; if its left
								// edge would land at x = 12, deltaX drops by 12 to bring it back
								// to 0.
								float deltaX = event.getX() - downPoint.x;
								float deltaY = event.getY() - downPoint.y;
								
								// check bounds
								RectF bounds = new RectF(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
								Matrix mat = new Matrix();
								mat.set(savedOverlayMatrix);
								mat.postTranslate(deltaX, deltaY);
								mat.mapRect(bounds);
								
								
								if (bounds.left > 0) {
									deltaX -= bounds.left;
								}
								if (bounds.right < bitmap.getWidth()) {
									deltaX += bitmap.getWidth() - bounds.right;
								}
								if (bounds.top > 0) {
									deltaY -= bounds.top;
								}
								if (bounds.bottom < bitmap.getHeight()) {
									deltaY += bitmap.getHeight() - bounds.bottom;
								}
								
								
								overlayMatrix.set(savedOverlayMatrix); // 즉 처음 눌러진 위치에서 image matrix 를 가져와서
																				// 새로 변한 수값을 적용한다.
								overlayMatrix.postTranslate(deltaX, deltaY);
								
							}
						}						
					}
				}
				break;
			// Lifting a second finger ends the gesture; moves are ignored until the next press.
			case MotionEvent.ACTION_POINTER_UP:
				touchState = 0;
				break;
			case MotionEvent.ACTION_UP:
				// Commit
				touchState = 0;
				break;
		}
		
		return true;
	}
	
	

	/**
	 * STAGE_NONE handler: a pinch takes priority and discards the partial stroke; otherwise one
	 * finger builds a stroke point by point and commits it on release, and the magnifier is
	 * repainted after every event.
	 */
	private boolean handleBrushTouch(MotionEvent event) {
		
		if (handlePinch(event)) {
			pathController.resetPoints();
			touchState = 0;
			
			return true;
		}
		
		// While the overlay is hidden, touches go to super.onTouch and no stroke is recorded.
		if (isHidden) return super.onTouch(event);
		

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchState = 10;
				{

					downPoint.set(event.getX(), event.getY());
					lastTouchPoint.set(event.getX(), event.getY());
					
					
					
					setFocusPoint(event.getX(), event.getY());
					
					savedMatrix.set(matrix);
					
					// set default thumbnail position
					thumbOnLeft = true;
					
					
					pathController.resetPoints();
					// Each point is passed in screen coordinates together with the current matrix.
					pathController.addPoint(event.getX(), event.getY(), matrix);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				
				startDistance = getPinchDistance(event);
				touchState = 5;
				
				
				
				break;
				
			case MotionEvent.ACTION_MOVE: 
				if (touchState == 10) {
					
					// add the point to the current stroke
					pathController.addPoint(event.getX(), event.getY(), matrix);
					setFocusPoint(event.getX(), event.getY());
					lastTouchPoint.set(event.getX(), event.getY());
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				touchState = 0;
				break;
			case MotionEvent.ACTION_UP: {
				
				// A stroke is committed only if no second finger changed touchState since the
				// press.
				if (touchState == 10) {
					
					commitStroke();
					
				}
				
				touchState = 0;
				}
				break;
		}
		
		
		// handle base fitBitmap
		drawThumbnail();
		
		return true;
	
	}
	
	
	
	
	
	
	/**
	 * Centres the image in width x height, then scales it about the centre by the smaller ratio;
	 * STAGE_NONE fits the working copy, later stages the original, e.g. 853 x 640 in 1080 x 1920
	 * translates by (114, 640) and scales by 1.266. Returns false before layout.
	 */
	private boolean recomputeMatrix(int width, int height) {
		if (view == null) return false;
		if (width == 0 || height == 0 || baseBitmap == null) return false;
		
		
		int w = baseBitmap.getWidth(), h = baseBitmap.getHeight();
		
		if (stage == STAGE_NONE) {
			w = baseBitmap.getWidth();
			h = baseBitmap.getHeight();
		} else if (stage == STAGE_MASKED || stage == STAGE_FINAL) {
			w = bitmap.getWidth();
			h = bitmap.getHeight();
		}
		
		matrix.reset();
		
		
		
		matrix.postTranslate((width / 2) - w / 2, (height / 2) - h / 2);
		
		
		float max = Math.min(width / (float)w, height / (float) h);
		matrix.postScale(max, max, width / 2, height / 2);
		
		
		savedMatrix.set(matrix);
		
		new StringBuilder().append("===> recomputeMatrix[Background] matrix : ").append(matrix.toString());
		new StringBuilder().append("===> recomputeMatrix[Background] mMatrixBG : ").append(matrix.toString());
		
		
		return true;
		
	}
	
	
	
	/**
	 * Centres the mask rectangle, with right and bottom read as width and height, in the view and
	 * scales it to fit by the smaller ratio, also updating savedMatrix.
	 */
	private void fitMaskToView(int width, int height) {
		if (view == null) return;
		if (width == 0 || height == 0 || baseBitmap == null) return;
		
		int w = maskBounds.right;
		int h = maskBounds.bottom;
		float offX = maskBounds.left + w / 2f;
		float offY = maskBounds.top + h / 2f;
		
		
		matrix.reset();
		// orig size cetner 를 구한다.
		matrix.postTranslate(width / 2 - offX, height / 2 - offY);
		
		
		float max = Math.min(width / (float)w, height / (float) h);
		matrix.postScale(max, max, width / 2f, height / 2f);
		
		savedMatrix.set(matrix);
	}
	
	

	/**
	 * Drops up to count newest entries, which are the undone ones, stopping early if the list
	 * empties.
	 */
	private void trimHistory(int count) {
		for (int i = 0; i < count; i++) {
			if (history.size() == 0) return;
			history.remove(history.size() - 1);
		}
	}
	
	
	
	/*--------------------------------------------------------------------------------*/
	
	

	public void setToolMode(int toolMode) {
		this.toolMode = toolMode;
	}
	
	
	/**
	 * 펜 모양 선택
	 */
	public void setBrushMode(int type) {
		// Switching to lasso always wipes the history bitmap, brush history and lasso paths; brush
		// or shape 4 wipe them only when leaving lasso, since undoDepth counts different things in
		// the two models. Other types change the shape but keep the size.
		int preMode = pathController.getShapeMode();
		
		pathController.setShapeMode(type);
		
		if (type == MODE_LASSO) {
			
			mode = DEFAULT_BRUSH_SIZE;
			
			// clear history bitmap
			if (historyBitmap != null) {
				Canvas c = new Canvas(historyBitmap);
				c.drawColor(Color.BLACK);
			}
			
			clearHistory();
			
		} else if (type == MODE_BRUSH) {
			mode = DEFAULT_BRUSH_SIZE;
			
			// clear history
			if (preMode == MODE_LASSO) clearHistory();
			
		} else if (type == 4) {
			
			mode = LARGE_BRUSH_SIZE;
			
			if (preMode == MODE_LASSO) clearHistory();
			
		}
		
		// Recomputed last because the radius depends on both the new shape and the new size.
		pathController.setStrokeWidth(getBrushRadius());
	}
	
	
	public void setPathType(int type) {
		pathController.setPenType(type);		
	}
	
	
	
	/**
	 * Times one processor grab call on the original bitmap with a 20 px inset rectangle, passing
	 * maskBitmap for both bitmap arguments.
	 */
	public void testGrab() {
		long t = System.currentTimeMillis();
		
		AppConfig.getProcessor().grabTest(bitmap, maskBitmap, maskBitmap, 20, 20, bitmap.getWidth() - 40, bitmap.getHeight() - 40);

		t = System.currentTimeMillis() - t;
		
		new StringBuilder().append("testGrab time : ").append(t).append(", bmp_size : ").append(bitmap.getWidth()).append(", ").append(bitmap.getHeight());
	}

	
	public void resetPath() {
		pathController.toggleInverted();
	}
	
	
	public void toggleHidden() {
		isHidden = !isHidden;
	}
	
	/**
	 * Brush modes revert the newest entry not yet undone through the processor, using its label
	 * and bounds; with 3 entries and undoDepth 0 it takes index 2, then 1. Lasso mode redraws the
	 * history bitmap through drawSmartHistory at the new depth.
	 */
	public void undo() {
		
		new StringBuilder().append("undo start ---------------- : ").append(undoDepth);
		
		if (pathController.getShapeMode() != MODE_LASSO) {
			
			if (undoDepth < history.size()) {
				
				
				CutSnapshot action = history.get(history.size() - 1 - undoDepth);
				
				
				new StringBuilder().append(" => undo_lasso_brush : path : ").append(action.label).append(", mBitmapMask : ").append(maskBitmap);
				
				AppConfig.getProcessor().backgroundUndo(maskBitmap
						, action.label
						
						, action.bounds.left
						, action.bounds.top
						, action.bounds.right
						, action.bounds.bottom
						
				);
				
				
				undoDepth += 1;
			}
			
		} else {
			
			if (undoDepth < pathController.getPaths().size()) {
				Canvas c = new Canvas(historyBitmap);
				c.drawColor(Color.BLACK);
				
				pathController.drawSmartHistory(c, undoDepth + 1);
				
				if (callback != null) {
					callback.onCancel();
				}
				
				undoDepth += 1;
			}
			
		}
		
	}
	
	

	@Override
	public void onReset() {
		
		
	}
	
	
	/**
	 * With steps undone, a record flagged selected is a redo of an existing entry, so it only
	 * lowers undoDepth; any other record first discards the undone entries. Beyond 10 the oldest
	 * is dropped: 3 entries with undoDepth 1 plus a new stroke become 2, then 3.
	 */
	public void pushHistory(CutSnapshot action) {
		
		if (undoDepth > 0) {
			
			if (action.selected) {
				
				// redo 필요
				
				undoDepth -= 1;
				return;
			} else {
				
				trimHistory(undoDepth);
				undoDepth = 0;
			}
		}
		
		history.add(action);
		
		if (history.size() > MAX_HISTORY_SIZE) {
			// remove element at first
			history.remove(0);
		}
		
		historyWriteIndex += 1;
		if (historyWriteIndex >= MAX_HISTORY_SIZE) historyWriteIndex = 0;
		
		
		
	}

	/**
	 * Valid only in STAGE_FINAL: reads the cached mask at working size, scales it to full size
	 * through resizeMaskAndCheck and returns to STAGE_MASKED with a blank full-size base. A -1 in
	 * result slot 0 or 1 means failure and leaves all state as it was.
	 */
	public boolean loadLassoMask(String path) {
		
		if (!FileUtil.fileExists(path)) return false;
		if (targetSize.x <= 0 || targetSize.y <= 0) return false;
		if (stage != STAGE_FINAL) return false;
		
		// 캐쉬된마스크화상을 편집용바탕화상크기에맞게 읽어들인다.
		Bitmap bmpMaskForDraw = Bitmap.createBitmap(targetSize.x, targetSize.y, Bitmap.Config.RGB_565);

		AppConfig.getProcessor().backgroundLoadMaskCache(bmpMaskForDraw, path, targetSize.x, targetSize.y);
		
		
		Bitmap bmpMask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		int[] release_mask_arr = AppConfig.getProcessor().resizeMaskAndCheck(bmpMaskForDraw, bmpMask, path, bitmap.getWidth(), bitmap.getHeight());
		
		// 쓰고나서는 지워버린다.
		recycleBitmap(bmpMaskForDraw);
		
		
		if (release_mask_arr[0] == -1 || release_mask_arr[1] == -1) {
			
			recycleBitmap(bmpMask);
			
			return false;
		}
		
		
		// Slots 0..3 become left, top and, by this class's convention, width and height.
		maskBounds.set(release_mask_arr[0], release_mask_arr[1], release_mask_arr[2], release_mask_arr[3]);
		
		
		
		/**********************************
		 * 모든 bitmap 을 다시 초기화한다. *
		 **********************************/
		stage = STAGE_MASKED;
		
		
		recycleBitmap(maskBitmap);
		maskBitmap = null;
		
		recycleBitmap(historyBitmap);
		historyBitmap = null;
		
		recycleBitmap(baseBitmap);
		baseBitmap = null;
		
		recycleBitmap(previewBitmap);
		previewBitmap = null;
		
		maskBitmap = bmpMask;
		
		
		baseBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		
		
		recomputeMatrix(view.getWidth(), view.getHeight());
		
		
		return true;
	
	}
	

	/**
	 * 캐쉬된 마스크를 읽는다.
	 */
	public boolean restoreMaskFromCache(String path) {
		// Valid only in STAGE_MASKED: rebuilds base, mask and history bitmaps at working size as
		// the constructor does, fills the mask from the cache file and returns to STAGE_NONE.
		if (!FileUtil.fileExists(path)) return false;
		if (targetSize.x <= 0 || targetSize.y <= 0) return false;
		if (stage != STAGE_MASKED) return false;
		
		
		
		/***********************************
		 * 모든 bitmap 을 다시 새롭게 만든다. *
		 ***********************************/
		
		recycleBitmap(baseBitmap);
		baseBitmap = null;
		
		recycleBitmap(maskBitmap);
		maskBitmap = null;
		
		recycleBitmap(historyBitmap);
		historyBitmap = null;
		
		if (targetSize.x == bitmap.getWidth() && targetSize.y == bitmap.getHeight()) {
			baseBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(baseBitmap);
			canvas.drawBitmap(bitmap, 0, 0, null);
			
		} else {
			
			baseBitmap = Bitmap.createScaledBitmap(bitmap, targetSize.x, targetSize.y, true);
		}
		
		// maskBitmap
		maskBitmap = Bitmap.createBitmap(targetSize.x, targetSize.y, Bitmap.Config.RGB_565);
		
		
		historyBitmap = Bitmap.createBitmap(targetSize.x, targetSize.y, Bitmap.Config.RGB_565);
		
		
		// 캐쉬된마스크화상을 편집용바탕화상크기에맞게 읽어들인다.
		AppConfig.getProcessor().backgroundLoadMaskCache(maskBitmap, path, targetSize.x, targetSize.y);
		
		
		/////////////////////////////////////////////////////
		// clear history bitmap & set pen type another
		stage = STAGE_NONE;
		setPathType(1);
		
		// history 에 기록된 pen-line 을 다시 bitmap 에 기록한다.
		if (pathController.getShapeMode() == MODE_LASSO && undoDepth < pathController.getPaths().size()) {
			// In lasso mode with paths remaining, the history raster is redrawn from the paths and
			// the mask is cleared to black again, replacing the loaded cache.
			Canvas c = new Canvas(historyBitmap);
			c.drawColor(Color.BLACK);
			
			pathController.drawSmartHistory(c, undoDepth);
			
			Canvas c2 = new Canvas(maskBitmap);
			c2.drawColor(Color.BLACK);
			if (callback != null) {
				callback.onCancel();
			}
				
		}
		
		
		
		recomputeMatrix(view.getWidth(), view.getHeight());
		
		return true;
	}
	
	
	
	/**
	 * item type 에 따라 redo 가능한지 검사한다.
	 */
	public boolean canRedo() {
		
		// Lasso counts committed paths, brush and shape 4 count history entries; redo needs at
		// least one undone step, and any other shape returns false.
		boolean ret = false;
		
		int type = pathController.getShapeMode();
		if (type == MODE_LASSO) {
			
			if (undoDepth > 0 && undoDepth - 1 < pathController.getPaths().size()) {
				ret = true;
			}
			
		} else if (type == MODE_BRUSH || type == 4) {
			
			if (undoDepth > 0 && undoDepth - 1 < history.size()) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * item type 에 따라 undo 가능한지 검사한다.
	 */
	public boolean canUndo() {
		// Undo is possible while more steps exist than are already undone; shapes other than 1, 2
		// and 4 return false.
		boolean ret = false;
		
		int type = pathController.getShapeMode();
		if (type == MODE_LASSO) {
			if (pathController.getPaths().size() > undoDepth) {
				ret = true;
			}
			
		} else if (type == MODE_BRUSH || type == 4) {
			
			if (history.size() > undoDepth) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	
	
	
	
	
	/**
	 * Resets both undo models together: brush history and lasso paths.
	 */
	public void clearHistory() {
		undoDepth = 0;
		history.clear();
		
		pathController.clearPaths();
	}
	
	
	/**
	 * 현재 stroke 를 history bitmap 에 반영한다.
	 */
	public void commitStroke() {
		
		// Brush modes replace the history raster with just the current stroke and report it as a
		// new, non-redo snapshot; lasso draws over the accumulated raster, drops undone paths so
		// the new one starts a fresh branch, then stores it.
		Canvas canvas = new Canvas(historyBitmap);
		
		// 펜 모양별로 처리하는것이 나눠진다.
		
		int type = pathController.getShapeMode();
		if (type != MODE_LASSO) {
			canvas.drawColor(Color.BLACK);
			
			
			pathController.drawCurrentStroke(canvas);
			
			if (callback != null) {
				callback.onSelect(snapshotPath(false));
			}
			
		} else {
			
			pathController.drawCurrentStroke(canvas);
			
			if (undoDepth > 0) {
				pathController.removeLastPaths(undoDepth);
				undoDepth = 0;
			}
			pathController.commitPath();
			
			if (callback != null) {
				callback.onCancel();
			}
		}
		
		
	}

	public Bitmap getBaseBitmap() {
		return baseBitmap;
	}

	/**
	 * Type 2 returns the stroke history raster, any other value the mask.
	 */
	public Bitmap getMask(int type) {
		
		if (type == 2)
			return historyBitmap;
		else return maskBitmap;
		
	}


	public int getMaskStyle() {
		return maskStyle;
	}


	public int getViewMode() {
		return viewMode;
	}


	public int getToolMode() {
		return toolMode;
	}
	
	
	
	@Override
	public void onAttach() {
		
		// Draws the current composition into the original bitmap itself: the preview-positioned
		// base clipped to the image, then the mask at maskBounds. Does nothing in normal view
		// without a preview.
		Canvas c = new Canvas(bitmap);
		
		// 전체보기상태이고 미리보기 이미지가 없으면 아무것도 하지 않는다.
		if (viewMode == VIEW_NORMAL && previewBitmap == null) {
			return;
		}

		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			int clipCount = c.save();
			{
				c.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				c.concat(overlayMatrix);
				
				// 미리보기이미지를 출력
				c.drawBitmap(baseBitmap, 0, 0, null);
				
			}
			c.restoreToCount(clipCount);
		} else {
			c.drawBitmap(baseBitmap, 0, 0, null);
		}
		
		// mBitmapMask 계산하면서 출력하기
		if (maskBitmap != null) {
			int clipCount = c.save();
			{
				c.translate(maskBounds.left, maskBounds.top);
				
				// border rendering
				c.drawBitmap(maskBitmap, 0, 0, null);
			}
			c.restoreToCount(clipCount);
		}
		
	}


	public int getPathType() {
		return pathController.getShapeMode();
	}


	@Override
	public void onDetach() {

		// Recycles every bitmap this class allocated or was handed and nulls the fields; the
		// constructor's source bitmap is left alone.
		recycleBitmap(baseBitmap);
		baseBitmap = null;
		
		recycleBitmap(maskBitmap);
		maskBitmap = null;
		
		recycleBitmap(historyBitmap);
		historyBitmap = null;
		
		recycleBitmap(patternBitmap);
		patternBitmap = null;
		
		recycleBitmap(thumbnail);
		thumbnail = null;
		
		recycleBitmap(previewBitmap);
		previewBitmap = null;
		
		
		System.gc();
		
	}


	/**
	 * Falls back to the original bitmap when no live preview exists.
	 */
	public Bitmap getPreviewBitmap() {
		if (previewBitmap != null && !(previewBitmap.isRecycled()))
			return previewBitmap;
		else return bitmap;
	}


	public Rect getMaskBounds() {
		return maskBounds;
	}
	
	
	


	@Override
	public void onLayout() {
		
	}


	@Override
	public void draw(Canvas canvas) {
		
		// The stage picks the renderer: drawing, bordered (pattern plus image) or final
		// composition.
		if (stage == STAGE_NONE) {
			// maskBitmap 을 그리는 단계
			drawMainLayer(canvas);
			
		} else if (stage == STAGE_MASKED) {
			drawPatternLayer(canvas);
			
		} else if (stage == STAGE_FINAL) {
			drawMaskedLayers(canvas);
		}
		
	}

	/**
	 * Returns the renderer's inverted flag, the value setPathClosed sets and resetPath toggles.
	 */
	public boolean hasPathPoints() {
		return pathController.isInverted();
	}


	public boolean isHiddenState() {
		return isHidden;
	}


	/**
	 * Fills the current mask from the cached file at working size; a missing file is ignored.
	 */
	public void loadMaskCache(String maskPath) {
		if (!FileUtil.fileExists(maskPath)) return;		
		AppConfig.getProcessor().backgroundLoadMaskCache(maskBitmap, maskPath, targetSize.x, targetSize.y);
	}


	public boolean canSwitchTo(int switchMode) {
		
		// Lasso is reachable only with at least one brush history entry, brush or shape 4 only
		// from lasso with at least one path; the same mode, or brush to shape 4 and back, returns
		// false.
		int mode = pathController.getShapeMode();
		if (mode == switchMode) return false;
		
		
		if (switchMode == 1) {
			return history.size() != 0;
			
		} else if (switchMode == 2 || switchMode == 4) {
			if (mode == 1) {
				
				if (pathController.getPaths().size() == 0) return false;
				else return true;
						
			}
		}
		
		return false;
	}
	
	

	public boolean processToBorder(String path) {
		// Leaves STAGE_NONE by scaling the working mask to full size through resizeMaskAndCheck;
		// failure (-1 in slot 0 or 1) keeps the drawing state, while success stores the bounds,
		// frees the working bitmaps and refits the matrix to the original size.
		if (stage != STAGE_NONE) return false;
		
		
		Bitmap bmpMask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		new StringBuilder().append("======BackgroundDrawer processToBorderStep mask path : ").append(path);
		
		
		int[] release_mask_arr = AppConfig.getProcessor().resizeMaskAndCheck(maskBitmap, bmpMask, path, bitmap.getWidth(), bitmap.getHeight());
		
		if (release_mask_arr[0] == -1 || release_mask_arr[1] == -1) {
			
			recycleBitmap(bmpMask);
			
			return false;
		}
		
		
		maskBounds.set(release_mask_arr[0], release_mask_arr[1], release_mask_arr[2], release_mask_arr[3]);
		
		
		
		stage = STAGE_MASKED;
		recycleBitmap(maskBitmap);
		maskBitmap = null;
		
		
		recycleBitmap(historyBitmap);
		historyBitmap = null;
		
		
		recycleBitmap(baseBitmap);
		baseBitmap = null;
		

		
		maskBitmap = bmpMask;
		// Blank full-size base shown by drawPatternLayer in STAGE_MASKED.
		baseBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		
		
		recomputeMatrix(view.getWidth(), view.getHeight());
		
		return true;
		
	}


	/**
	 * Enters STAGE_FINAL with grabBitmap as the mask placed at rc, clearing baseBitmap to
	 * transparent until setPreviewBitmap fills it.
	 */
	public boolean applyMaskFromBitmap(Bitmap grabBitmap, Rect rc) {
		if (stage != STAGE_MASKED) return false;
		stage = STAGE_FINAL;
		viewMode = VIEW_NORMAL;
		
		maskBounds.set(rc);
		
		
		// The swap happens under the matrix monitor, the same lock the other bitmap setters use.
		synchronized (matrix) {
			recycleBitmap(maskBitmap);
			maskBitmap = grabBitmap;
		}
		
		
		if (baseBitmap != null && !baseBitmap.isRecycled()) {
			// 화면에 그리기를 할 baseBitmap 을 초기화한다.
			Canvas canvas = new Canvas(baseBitmap);
			// 투명하게 한다.
			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		}
		
		setToolMode(DEFAULT_MODE);
		
		
		recomputeMatrix(view.getWidth(), view.getHeight());
		
		return true;
		
	}


	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
	}
	
	// -----------------------------------------------------------
	public void redo() {
		
		new StringBuilder().append("redo start ---------------- : ").append(undoDepth);
		
		
		// Brush modes redraw only the most recently undone entry and hand it to callback marked
		// selected, e.g. 3 entries with undoDepth 2 give index 1; undoDepth is left to
		// pushHistory, which lowers it for selected records. Lasso lowers it here.
		if (pathController.getShapeMode() != MODE_LASSO) {
			
			if (undoDepth >= 1 && undoDepth - 1 < history.size()) {
				CutSnapshot action = history.get(history.size() - 1 - (undoDepth - 1));
				
				
				Canvas c = new Canvas(historyBitmap);
				c.drawColor(Color.BLACK);
				
				
				pathController.drawPath(c, action.path, true);
				
				if (callback != null) {
					action.selected = true;
					callback.onSelect(action);
				}
			}
		} else {
			
			if (undoDepth >= 1 && undoDepth - 1 < pathController.getPaths().size()) {
				Canvas c = new Canvas(historyBitmap);
				c.drawColor(Color.BLACK);
				
				
				pathController.drawSmartHistory(c, undoDepth - 1);
				
				
				if (callback != null) {
					
					callback.onCancel();
				}
				
				undoDepth -= 1;
			}
		}
	}


	@Override
	public boolean onKeyEvent(int keyCode) {
		// Takes keyCode as the new brush size percentage and recomputes the stroke width; returns
		// false.
		this.mode = keyCode;
		
		pathController.setStrokeWidth(getBrushRadius());
		
		return false;
	}


	@Override
	public void onFocusChanged(boolean has) {
		super.onFocusChanged(has);
		
		// Shows the brush cursor while the control has focus.
		isInteracting = true;
	}


	public void setPathClosed(boolean b) {
		pathController.setInverted(b);
	}


	@Override
	public void onSelectedChanged(boolean isSelected) {
		super.onSelectedChanged(isSelected);
		
		isInteracting = false;
		
		
		// The cursor then fades over 800 ms, because drawMainLayer keeps drawing it while the
		// animation runs.
		startAnimation(800L);
		
		
		view.invalidate();
		
	}

	/**
	 * STAGE_FINAL only; the new preview replaces the old one, which is recycled.
	 */
	public void setPreviewBitmap(Bitmap previewBitmap) {
		if (stage != STAGE_FINAL) return;
		
		synchronized (matrix) {
			recycleBitmap(this.previewBitmap);
			this.previewBitmap = previewBitmap;
			
			final int orgW = bitmap.getWidth();
			final int orgH = bitmap.getHeight();
			
			
			overlayMatrix.reset();
			overlayMatrix.postTranslate(orgW / 2 - previewBitmap.getWidth() / 2, orgH / 2 - previewBitmap.getHeight() / 2);
			
			// The larger ratio makes the preview cover the image: a 500 x 500 preview on 1000 x
			// 800 translates by (250, 150) and scales by 2 about (500, 400), overhanging 100 px at
			// top and bottom, which the clip hides.
			float max = Math.max(orgW / (float)previewBitmap.getWidth(), orgH / (float) previewBitmap.getHeight());
			overlayMatrix.postScale(max, max, orgW / 2, orgH / 2);

			
			savedOverlayMatrix.set(overlayMatrix);
			
			
			
			// baseFitBitmap을 미리보기 화상으로 대신한다.
			recycleBitmap(baseBitmap);
			baseBitmap = null;
			
			// baseBitmap becomes a mutable ARGB copy, so the drawn base and the kept preview are
			// separate bitmaps.
			baseBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
	}


	@Override
	public boolean onSpecialKey(int keyCode, int level) {
		// Passes the two ints as the width and height to fit the image into.
		return recomputeMatrix(keyCode, level);
	}


	public void setBaseBitmap(Bitmap baseBitmap) {
		synchronized (matrix) {
			recycleBitmap(this.baseBitmap);
			this.baseBitmap = baseBitmap;
		}
	}


	@Override
	public boolean onTouch(MotionEvent event) {
		// 애니메이션중이면 멈춘다.
		if (isAnimating()) {
			stopAnimation();
			
		} 
	
		boolean result;
		
		// STAGE_MASKED has no handler of its own and falls through to super.onTouch.
		if (stage == STAGE_NONE) {
			result = handleBrushTouch(event);
			
		} else if (stage == STAGE_FINAL) {
			result = handleMaskTouch(event);
			
		} else {
			result = super.onTouch(event);
		}
		
		return result;
		
	}


	public void setMaskBitmap(Bitmap bitmap) {
		
		// Accepts only a bitmap the size of the history raster, i.e. the working size, and does
		// nothing once that raster has been freed by a stage change.
		if (historyBitmap == null) return;
		
		new StringBuilder().append("--> setBitmapMask : ").append(bitmap.getWidth()).append(", ").append(bitmap.getHeight()).append(", maskAdd : ").append(historyBitmap.getWidth()).append(", ").append(historyBitmap.getHeight());
		
		
		if (bitmap.getWidth() != historyBitmap.getWidth() || bitmap.getHeight() != historyBitmap.getHeight()) return;
		
		
		synchronized (matrix) {
			recycleBitmap(maskBitmap);
			
			maskBitmap = bitmap;
		}
		
	}


	public void setMaskStyle(int maskStyle) {
		this.maskStyle = maskStyle;
	}


	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		
		// Changing the view mode also resets the tool mode to DEFAULT_MODE.
		setToolMode(BackgroundDrawer.DEFAULT_MODE);
	}


}
