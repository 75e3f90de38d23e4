/*
 * Extends the base pan and pinch handling to edit a SurgeryGuideView model. A short tap in edit
 * modes 0–2 is mapped to model coordinates through the inverse of imageMatrix, and adds or starts
 * guide points. A release in modes 3 and 4 hit-tests the model and tells the SurfaceListener
 * whether the touch lies in a bottom-right corner area. dragMesh turns screen drags into
 * model-space deltas with the inverse of whichever matrix the current mode draws with. setModel
 * must be called before touches or drags arrive; only draw accepts a null model.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.velvitia.base.util.DensityUtil;
import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.ui.util.SurgeryGuideView;
import com.evmelio.photo.surgery.util.AppConfig;

/**
 * Touch handler for editing a SurgeryGuideView (model) over the image. Outside model mode 4 the editor is drawn
 * through imageMatrix; in mode 4 the warped mesh is rendered under the shared view matrix.
 */
public class WarpTouchHandler extends BaseTouchHandler {
	SurgeryGuideView model = null;
	/**
	 * Offscreen target the size of the source bitmap, into which mode 4 renders the warped mesh.
	 */
	Bitmap meshBitmap = null;
	Bitmap guideBitmap = null;

	/**
	 * Maps model canvas coordinates into view coordinates; set by centerImage.
	 */
	Matrix imageMatrix = new Matrix();

	Paint bitmapPaint, meshPaint;

	public WarpTouchHandler(View view, Matrix matrix, Bitmap bitmap) {
		super(view, matrix, bitmap);

		// bitmap must be non-null, since its size is read here.
		meshBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		// MIRROR tiling makes texture coordinates outside the bitmap sample a mirrored copy of the
		// image.
		BitmapShader shader = new BitmapShader(bitmap,
				Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
		meshPaint = null;
		meshPaint = new Paint();
		meshPaint.setShader(shader);
		meshPaint.setAntiAlias(false);
		meshPaint.setFilterBitmap(true);

		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(false);

		// Uses the view size at construction time to fit the model canvas.
		centerImage();
	}

	private void handleTapAt(float x, float y) {
		Matrix inverse = new Matrix();
		imageMatrix.invert(inverse);
		float[] mappedPoints = new float[] { x, y };
		inverse.mapPoints(mappedPoints);

		switch (model.getEditMode()) {
			case 2:
				model.addGuidePoint(mappedPoints[0], mappedPoints[1]);
				break;
			case 1:
				model.addSnappedPoint(mappedPoints[0], mappedPoints[1]);
				break;
			case 0:
				model.beginGuideLine(mappedPoints[0], mappedPoints[1]);
				// Starting a line moves the model into mode 2, so the following taps add guide
				// points.
				setMode(2);
				break;
			default:
				break;
		}

		if (callback != null) {
			callback.onEnabledChanged(true);
		}
	}

	/**
	 * The corner area is 170 by 130 dp at the bottom-right of the view. Negative coordinates skip
	 * the test and report that the point is not in the corner.
	 */
	private void updateCornerState(boolean enable, float x, float y) {
		if (callback == null) {
			return;
		}
		boolean inCorner = false;
		if (x >= 0 && y >= 0) {
			int wd = DensityUtil.dpToPx(view.getContext(), 170);
			int hd = DensityUtil.dpToPx(view.getContext(), 130);
			Rect rectCorner = new Rect(view.getWidth() - wd, view.getHeight() - hd,
					view.getWidth(),
					view.getHeight());
			inCorner = rectCorner.contains((int) x, (int) y);
		}

		callback.onStateChanged(enable, inCorner);
	}

	/**
	 * Maps the point through the inverse of the matrix the current mode draws with. The zoom
	 * passed on is the mean of the two scale entries; scales of 2 and 2 give 2.
	 */
	private boolean hitTestMesh(float x, float y) {
		Matrix imageInverse = new Matrix();
		Matrix targetMatrix = model.getEditMode() !=
				4 ? imageMatrix : matrix;
		targetMatrix.invert(imageInverse);
		float[] mappedPoints = new float[] { x, y };
		imageInverse.mapPoints(mappedPoints);
		float[] values = new float[9];
		targetMatrix.getValues(values);
		float zoomLevel = (values[Matrix.MSCALE_X] + values[Matrix.MSCALE_Y]) / 2.0f;
		boolean hitTouch = model.hitTest(view.getContext(), mappedPoints[0],
				mappedPoints[1], zoomLevel);
		return hitTouch;
	}

	/**
	 * Moves the canvas centre onto the view centre, then scales about the view centre by the
	 * smaller ratio so the whole canvas fits. Example: ratios of 0.5 in width and 0.8 in height
	 * give a scale of 0.5.
	 */
	private void centerImage() {
		imageMatrix.reset();
		float dx = (view.getWidth() / 2) - (SurgeryGuideView.CANVAS_WIDTH / 2);
		float dy = (view.getHeight() / 2) - (SurgeryGuideView.CANVAS_HEIGHT / 2);
		imageMatrix.postTranslate(dx, dy);
		float sx = view.getWidth() / (float) SurgeryGuideView.CANVAS_WIDTH;
		float sy = view.getHeight() / (float) SurgeryGuideView.CANVAS_HEIGHT;
		float scale = Math.min(sx, sy);
		imageMatrix.postScale(scale, scale, view.getWidth() / 2, view.getHeight() / 2);
	}

	private void finishEdit() {
		model.resetSelection();
		updateCornerState(false, -1.0f, -1.0f);
	}

	@Override
	public void onAttach() {}

	@Override
	public void onDetach() {
		// guideBitmap is decoded lazily in draw, so clearing it here lets the next draw decode it
		// again.
		recycleBitmap(guideBitmap);
		guideBitmap = null;
	}

	@Override
	public void onReset() {}

	@Override
	public void draw(Canvas canvas) {
		if (bitmap == null || bitmap.isRecycled() || model == null) {
			return;
		}

		int saveCount = canvas.save();
		canvas.concat(matrix);

		// Outside mode 4 the bitmap is drawn under matrix, which is then restored, so the overlay
		// uses imageMatrix alone rather than both matrices combined.
		if (model.getEditMode() != 4) {
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
			canvas.restoreToCount(saveCount);

			saveCount = canvas.save();
			canvas.concat(imageMatrix);

			model.drawGuideOverlay(canvas);

			// The guide image is drawn only after AppConfig.configLoaded; it is decoded once and
			// kept until onDetach.
			if (AppConfig.configLoaded) {
				if (guideBitmap == null) {
					guideBitmap = BitmapFactory.decodeResource(view.getResources(),
							R.drawable.guide_waist);
				}
				if (guideBitmap != null) {
					canvas.drawBitmap(guideBitmap, 0, 0, null);
				}
			}

			canvas.restoreToCount(saveCount);
		} else {
			// A new Canvas wraps meshBitmap on every draw. useCachedVertices chooses between the
			// stored mesh and one rebuilt from the guides.
			Canvas meshCanvas = new Canvas(meshBitmap);
			float[] warpedMesh = useCachedVertices ? model.meshOriginal : model.buildMeshFromGuides();

			// vertexCount is the number of floats in the array, not of points. model.meshOriginal
			// supplies the texture coordinates.
			meshCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, warpedMesh.length,
					warpedMesh, 0, model.meshOriginal, 0, null, 0, null, 0, 0, meshPaint);

			model.drawTriangleMesh(warpedMesh, meshCanvas, -1);
			model.drawHandles(meshCanvas);

			// The result is composited under matrix, which is still concatenated from the save
			// above.
			canvas.drawBitmap(meshBitmap, 0, 0, bitmapPaint);
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	public boolean onKeyEvent(int keyCode) {
		return false;
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				// Runs before super.onTouch, so touchState still reflects the earlier events:
				// TOUCH_DOWN means the finger never started a drag.
				if (touchState == TOUCH_DOWN) {
					switch (model.getEditMode()) {
						case 0:
						case 1:
						case 2:
							// The tap threshold is 2% of the view width; a 1080 px view gives 21.6
							// px.
							if (distanceFromDown(event) < (view.getWidth() * 0.02f)) {
								handleTapAt(event.getX(), event.getY());
							}
							// Modes 0–2 clear the selection after every qualifying release,
							// whether or not it counted as a tap.
							finishEdit();
							break;
						case 4:
						case 3:
							boolean inEditor = hitTestMesh(event.getX(), event.getY());
							if (inEditor) {
								updateCornerState(inEditor, event.getX(), event.getY());
							} else {
								finishEdit();
							}
							break;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}

		// The base class still processes every event, so panning and pinching keep working in all
		// modes.
		return super.onTouch(event);
	}

	@Override
	public void onLayout() {}

	/**
	 * Maps two points and subtracts them, so translation cancels and only scale and rotation
	 * apply. Example: under a scale of 2, a screen drag of (10,4) becomes (5,2).
	 */
	public void dragMesh(float dx, float dy) {
		Matrix inverse = new Matrix();
		if (model.getEditMode() != 4) {
			imageMatrix.invert(inverse);
		} else {
			matrix.invert(inverse);
		}
		float[] mappedPoints = new float[] { 0.0f, 0.0f, dx, dy };
		inverse.mapPoints(mappedPoints);
		dx = mappedPoints[2] - mappedPoints[0];
		dy = mappedPoints[3] - mappedPoints[1];
		model.onDrag(5, dx, dy);
	}

	public void cancelEdit() {
		model.selectPointForEdit(5);
	}

	/**
	 * Notifies the listener of every change; entering mode 4 also resets the model's screen state.
	 */
	public void setMode(int newMode) {
		model.setEditMode(newMode);
		if (callback != null) {
			callback.onLevelChanged(newMode);
		}
		if (newMode == 4) {
			model.resetScreenState();
		}
	}

	public void setModel(SurgeryGuideView model) {
		this.model = model;
	}
}
