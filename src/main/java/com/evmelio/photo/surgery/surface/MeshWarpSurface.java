/*
 * Lets the user warp the photo by touch through an attached SurgeryGuideView and renders each
 * result into workingBitmap. attachWarper must run first: it builds a mesh the size of the bitmap
 * and sets the brush radius, which onKeyEvent later rescales from the strength stored in mode. A
 * press picks the warp point and a drag feeds offsets to the warper, redrawing only the area near
 * the brush. Lifting the finger snapshots the step and redraws the whole image, and onAttach
 * copies the warped result back into bitmap.
 */
package com.evmelio.photo.surgery.surface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.velvitia.base.util.DensityUtil;
import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.ui.util.SurgeryGuideView;
import com.evmelio.photo.surgery.util.AppConfig;

/**
 * Warps the image through a SurgeryGuideView (warper). The source bitmap is only ever read, and each warp is
 * rendered into workingBitmap.
 */
public class MeshWarpSurface extends BaseTouchHandler {
  static final String TAG = AppConfig.buildTag(MeshWarpSurface.class);
  SurgeryGuideView warper = null;
  Bitmap helpIcon = null;
  /**
   * Bitmap-sized render target for the warped image; draw shows it unless useCachedVertices is
   * set.
   */
  Bitmap workingBitmap = null;
  Paint paint2 = null;
  float brushRadius = 20;
  float baseRadius = brushRadius;
  public boolean mirrored = false;

  public MeshWarpSurface(View view, Matrix matrix, Bitmap bitmap) {
    super(view, matrix, bitmap);
    paint2 = new Paint();
    paint2.setFilterBitmap(true);
    paint2.setAntiAlias(false);
    workingBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(workingBitmap);
    canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
    mode = 50;
  }

  /**
   * Redraws into workingBitmap, limited to clip when one is given. A 64x64 grid needs 65*65 vertex
   * pairs in warped; with no mesh yet, the plain bitmap is copied.
   */
  private void redrawMesh(Rect clip) {
    if (workingBitmap == null) {
      return;
    }
    Canvas canvas = new Canvas(workingBitmap);
    if (clip != null) {
      canvas.clipRect(clip);
    }
    float warped[] = warper.getWarpedMesh();
    if (warped != null) {
      canvas.drawBitmapMesh(bitmap, 64, 64, warped, 0, null, 0, paint2);
    } else {
      canvas.drawBitmap(bitmap, 0, 0, null);
    }
  }

  /**
   * Maps a screen touch through the inverted view matrix into bitmap pixels, then starts and
   * commits a warp there while holding the matrix lock that touch moves and setHelpMode also take.
   */
  private void applyTouchPoint(float touchX, float touchY) {
    if (warper == null) {
      return;
    }
    Matrix inverse = new Matrix();
    matrix.invert(inverse);
    float[] pts = {
        touchX, touchY
    };
    inverse.mapPoints(pts);
    synchronized (matrix) {
      warper.startWarpAt(pts[0], pts[1], bitmap.getWidth(), bitmap.getHeight());
      warper.commitWarp();
    }
  }

  Rect touchRect = null;

  /**
   * Builds the redraw area in bitmap pixels as a square 10% larger than the brush around the last
   * touch, clamped to the bitmap; radius 100 at (50, 300) gives left 50-110 = -60, clamped to 0,
   * and right 160.
   */
  private void updateTouchRect() {
    if (!warper.hasSelection()) {
      touchRect = null;
      return;
    }
    float touchRadius = warper.brushRadius;
    float factor = 1.1f;
    touchRadius = touchRadius * factor;
    PointF pt = warper.lastTouch;
    touchRect = new Rect();
    touchRect.left = (int) (pt.x - touchRadius);
    touchRect.top = (int) (pt.y - touchRadius);
    touchRect.right = (int) (pt.x + touchRadius);
    touchRect.bottom = (int) (pt.y + touchRadius);

    if (touchRect.left < 0) {
      touchRect.left = 0;
    }
    if (touchRect.top < 0) {
      touchRect.top = 0;
    }
    if (touchRect.right >= bitmap.getWidth()) {
      touchRect.right = bitmap.getWidth();
    }
    if (touchRect.bottom >= bitmap.getHeight()) {
      touchRect.bottom = bitmap.getHeight();
    }
  }

  private void updateBrushRadius() {
    if (warper == null) {
      return;
    }
    if (bitmap == null || bitmap.isRecycled()) {
      return;
    }
    // Strength maps linearly from mode: 0 gives 0.06, the default 50 gives 0.53 and 100 gives 1.0,
    // and anything outside is clamped.
    float pressure = (float) mode;
    pressure = 6 + pressure * 0.94f;
    pressure = pressure * 0.01f;
    if (pressure > 1) {
      pressure = 1;

    }
    if (pressure < 0) {
      pressure = 0;
    }

    // Full-strength radius is 35% of the view's shorter side, so a 1080x1920 view gives 378 and
    // mode 50 gives about 200.
    baseRadius = Math.min(view.getWidth(), view.getHeight()) * 0.35f;
    brushRadius = baseRadius * pressure;
    pushRadius();
  }

  private void pushRadius() {
    warper.brushRadius = brushRadius;
  }

  @Override
  public void onReset() {
    if (!isAnimating()) {
      redrawMesh(null);
    }
  }

  public void dragBy(float dx, float dy) {
    // map the screen delta into bitmap space
    Matrix inverse = new Matrix();
    matrix.invert(inverse);

    float[] pts = {
        0, 0,
        dx, dy };
    inverse.mapPoints(pts);

    // Subtracting the mapped origin drops the view's translation, so only zoom and rotation change
    // the delta: at 2x zoom a (20, 10) screen drag becomes (10, 5) bitmap pixels.
    dx = pts[2] - pts[0];
    dy = pts[3] - pts[1];

    warper.onDrag(6, dx, dy);
  }

  public void resetWarp() {
    warper.selectPointForEdit(6);
  }

  /**
   * Types 0 and 1 get the move hint and 2 and 3 the zoom hint; for other types the old icon is
   * recycled but kept as a reference, and draw skips it through isRecycled.
   */
  public void setHelpMode(Resources resources, int warpType) {
    warper.setShapeType(warpType);
    synchronized (matrix) {
      recycleBitmap(helpIcon);
      switch (warpType) {
      case 0:
      case 1:
        helpIcon = BitmapFactory.decodeResource(resources, R.drawable.icon40_fe_move_help_w);
        break;
      case 2:
      case 3:
        helpIcon = BitmapFactory.decodeResource(resources, R.drawable.icon40_fe_zoom_help_w);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Call before drawing or touch input, since draw and onAttach use warper without a null check.
   */
  public void attachWarper(SurgeryGuideView warper) {
    this.warper = warper;
    warper.reset();
    warper.resetSelection();
    warper.initMesh(bitmap.getWidth(), bitmap.getHeight());
    updateBrushRadius();
  }

  public void toggleMirrored() {
    mirrored = !mirrored;
    if (!mirrored) {
      warper.clearSelection();
    }
  }

  @Override
  public void onAttach() {
    // Writes the warped result into bitmap only when the warper holds an undo step.
    if (warper.canUndo()) {
      Canvas canvas = new Canvas(bitmap);
      canvas.drawBitmap(workingBitmap, 0, 0, null);
    }
  }

  @Override
  public void onDetach() {
    if (warper != null) {
      warper.reset();
    }
    recycleBitmap(helpIcon);
    recycleBitmap(workingBitmap);
  }

  @Override
  public void draw(Canvas canvas) {
    int count = canvas.save();
    canvas.concat(matrix);
    if (useCachedVertices) {
      canvas.drawBitmap(bitmap, 0, 0, null);
    } else {
      canvas.drawBitmap(workingBitmap, 0, 0, null);
    }

    // The returned rect's right value picks the icon placement: 0 or less means no icon, 1 or 2
    // shifts it left by half its width, and other values leave it at the corner.
    RectF handleRect = warper.drawBrushCursor(canvas, matrix, view.getWidth() / 2, view.getHeight() / 2, bitmap.getWidth(), helpIcon, isAnimating(),
        getAnimationProgress());

    canvas.restoreToCount(count);

    if (handleRect.right <= 0) {
      return;
    }
    if (helpIcon == null || helpIcon.isRecycled()) {
      return;
    }
    // The icon is drawn after the matrix is restored, so the handle corner is mapped to screen
    // pixels here and the icon keeps its size at any zoom.
    PointF point = new PointF();
    float[] pts = {
        handleRect.left, handleRect.top };
    matrix.mapPoints(pts);
    point.x = pts[0];
    point.y = pts[1];
    Paint alpha = new Paint();
    float depth = 0;
    int pixel = 255;
    if (isAnimating()) {
      if (getAnimationProgress() > 0.55) {
        pixel = AppConfig.computeAlpha(getAnimationProgress(), 0.55);
      }
    }
    alpha.setAlpha(pixel);

    if (handleRect.right == 1) {
      depth = 0 - (helpIcon.getWidth() / 2.0f);
    } else if (handleRect.right == 2) {
      depth = 0 - (helpIcon.getWidth() / 2.0f);
    }
    canvas.drawBitmap(helpIcon, point.x + depth, point.y - (helpIcon.getHeight() / 2.0f), alpha);
  }

  @Override
  protected void onAnimationEnd() {
    super.onAnimationEnd();
    warper.clearSelection();
  }

  @Override
  public boolean onKeyEvent(int encoding) {
    mode = encoding;
    updateBrushRadius();
    return false;
  }

  @Override
  public void onLayout() {
  }

  @Override
  public void onFocusChanged(boolean b) {
    super.onFocusChanged(b);
    warper.showCursor = true;
  }

  /**
   * Hides the cursor, computes the redraw area and starts an animation of 800; onAnimationEnd then
   * clears the selection.
   */
  @Override
  public void onSelectedChanged(boolean b) {
    super.onSelectedChanged(b);
    warper.showCursor = false;
    updateTouchRect();
    startAnimation(800);
    view.invalidate();
  }

  // ---------------------------------------------------------------------------------------------------------------
  // touch input
  // ---------------------------------------------------------------------------------------------------------------

  @Override
  public boolean onTouch(MotionEvent event) {
    if (bitmap == null) {
      return true;
    }
    if (warper == null) {
      return true;
    }
    if (isAnimating()) {
      stopAnimation();
    }

    do {
      // A handled pinch ends the current warp, so an active selection is snapshotted and cleared.
      if (handlePinch(event)) {
        if (warper.hasSelection()) {
          warper.pushSnapshot();
          warper.clearSelection();
        }
        return true;
      }

      if (mirrored) {
        return super.onTouch(event);
      }

      switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN: {
        // pending: becomes a drag once the finger moves far enough
        touchState = 10;
        downPoint.set(event.getX(), event.getY());
        savedMatrix.set(matrix);
        // Only a fresh touch picks a warp point; when a selection is already active, the press can
        // start dragging it instead.
        if (!warper.hasSelection()) {
          applyTouchPoint(event.getX(), event.getY());
          updateTouchRect();
        }
        break;
      }
      case MotionEvent.ACTION_UP: {
        // A tap that never passed the drag threshold warps at the lift point; a finished drag is
        // snapshotted, its selection cleared and the whole image re-rendered.
        if (touchState == 10) {
          applyTouchPoint(event.getX(), event.getY());
          updateTouchRect();
        } else {
          warper.pushSnapshot();
          warper.clearSelection();
          onReset();
        }
        touchState = 0;
        break;
      }
      case MotionEvent.ACTION_POINTER_DOWN: {
        touchState = 5;
        startDistance = getPinchDistance(event);
        computeMidpoint(lastPoint, event);
        break;
      }

      case MotionEvent.ACTION_POINTER_UP: {
        touchState = 0;
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        synchronized (matrix) {
          if (touchState == 10) {
            // Leaving the pending state takes more than 9 screen pixels of travel, and the drag is
            // then measured from this point.
            if (distance(downPoint.x, downPoint.y, event.getX(), event.getY()) > 9.0f) {
              touchState = 1;
              downPoint.set(event.getX(), event.getY());
              savedMatrix.set(matrix);
            }
          } else if (touchState == 1) {
            // These offsets are totals since the drag began, not per-event steps, because
            // downPoint is not moved again during the drag.
            float dx = event.getX() - downPoint.x;
            float dy = event.getY() - downPoint.y;

            // convert dx, dy according to the device density
            float distance = DensityUtil.dpToPx(view.getContext(), 10);
            // Dividing by a tenth of 10 dp turns pixels into dp units, so at density 3 a 30 px
            // move becomes 10.
            float sensitive = 10;
            float sensitiveX = distance / sensitive;
            float sensitiveY = distance / sensitive;
            dx = dx / sensitiveX;
            dy = dy / sensitiveY;

            // Move shapes (0, 1) use both axes damped by 0.7, while zoom shapes (2, 3) use only
            // the vertical offset.
            switch (warper.getShapeType()) {
            case 0:
            case 1:
              dx = dx * 0.7f;
              dy = dy * 0.7f;
              warper.onDrag(6, dx, dy);
              break;
            case 2:
            case 3:
              warper.nudgeSelected(dy);
              break;
            }
            if (callback != null) {
              callback.onVisibilityChanged(true);
            }
            redrawMesh(touchRect);
          }
        }
        break;
      }
      }
      return true;
    } while (false);
  }

}
