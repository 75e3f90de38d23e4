/*
 * Shows the bitmap rotated in 90-degree steps and optionally mirrored, drawing with its own
 * RotationState matrix instead of the shared view matrix. applyOperation only changes the angle or
 * flip flag; the drawn matrix changes when onReset recomputes it for the current view size.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

public class RotatableSurface extends BaseTouchHandler {

  public static final int ROTATE_RIGHT = 1;
  public static final int ROTATE_LEFT = 2;
  public static final int FLIP = 3;
  RotationState rotation = null;

  public RotatableSurface(View view, Matrix matrix, Bitmap bitmap) {
    super(view, matrix, bitmap);
    rotation = new RotationState(this.bitmap.getWidth(), this.bitmap.getHeight());
  }

  @Override
  public void onReset() {
    // Skipped until the view has been laid out, since a zero view size would give a zero fit
    // scale.
    if (rotation != null && view.getWidth() != 0 && view.getHeight() != 0) {
      rotation.fitToView(view.getWidth(), view.getHeight());
    }
  }

  public double getDegree() {
    return rotation.degree;
  }

  public boolean isFlipped() {
    return rotation.flipped;
  }

  /**
   * Unknown codes are ignored, and onReset has to run afterwards for the change to reach the
   * matrix.
   */
  public void applyOperation(int op) {
    if (rotation == null) {
      return;
    }
    switch (op) {
    case ROTATE_RIGHT:
      rotation.rotateRight();
      break;
    case ROTATE_LEFT:
      rotation.rotateLeft();
      break;
    case FLIP:
      rotation.toggleFlip();
      break;
    default:
      break;
    }

  }

  @Override
  public void onAttach() {

  }

  @Override
  public void onDetach() {
  }

  @Override
  public void draw(Canvas canvas) {
    if (bitmap == null || bitmap.isRecycled()) {
      return;
    }
    int count = canvas.save();
    canvas.concat(rotation.getMatrix());
    canvas.drawBitmap(bitmap, 0, 0, null);
    canvas.restoreToCount(count);
  }

  @Override
  public boolean onKeyEvent(int encoding) {
    return false;
  }

  @Override
  public void onLayout() {
  }

}
