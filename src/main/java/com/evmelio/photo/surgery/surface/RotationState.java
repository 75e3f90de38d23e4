/*
 * Turns an angle and a horizontal flip into a matrix that rotates a fixed-size image about its own
 * center and scales it to fit, centered, inside a view. The width and height passed to the
 * constructor describe that image and are kept in viewWidth and viewHeight, while fitToView
 * receives the size of the target view.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.velvitia.base.util.Logger;

public class RotationState {

  Matrix matrix = new Matrix();
  public double degree = 0;
  public boolean flipped = false;
  public int viewWidth;
  public int viewHeight;

  public RotationState(int width, int height) {
    this.viewWidth = width;
    this.viewHeight = height;
    matrix.reset();
  }

  /**
   * Reads r as x,y pairs and returns the width of their bounding box in x and its height in y.
   */
  private PointF measurePoints(float[] r) {
    float left = 0;
    float right = 0;
    float top = 0;
    float bottom = 0;
    PointF rect = new PointF(0, 0);

    for (int i = 0; i < r.length / 2; i++) {
      int offset = i * 2;
      float px = r[offset];
      float py = r[offset + 1];
      if (i == 0) {
        left = px;
        right = px;
        top = py;
        bottom = py;
      }

      if (left > px) {
        left = px;
      } else if (right < px) {
        right = px;
      }

      if (top > py) {
        top = py;
      } else if (bottom < py) {
        bottom = py;
      }
    }

    rect.x = right - left;
    rect.y = bottom - top;

    return rect;
  }

  public void rotateLeft() {

    // Wraps from -360 back to 0, so degree stays between -270 and 270; rotateRight wraps the same
    // way at 360.
    degree = degree - 90;
    if (degree <= -360) {
      degree = (int) (degree % 360);
    }

    Logger.verbose("Degree--------------> " + degree);

  }

  public void rotateRight() {
    degree = degree + 90;
    if (degree >= 360) {
      degree = (int) (degree % 360);
    }

    Logger.verbose("Degree--------------> " + degree);

  }

  public void toggleFlip() {
    flipped = !flipped;
  }

  public Matrix getMatrix() {
    return matrix;
  }

  public void fitToView(int viewWidth, int viewHeight) {
    matrix.reset();
    matrix.setRotate((float) degree, this.viewWidth / 2.0f, this.viewHeight / 2.0f);
    if (flipped) {
      matrix.postScale(-1, 1, this.viewWidth / 2.0f, this.viewHeight / 2.0f);
    }

    float[] vec = {
        0, 0,
        this.viewWidth, 0,
        this.viewWidth, this.viewHeight,
        0, this.viewHeight };
    matrix.mapPoints(vec);
    PointF rect = measurePoints(vec);
    // centralize
    float dx = viewWidth / 2.0f - this.viewWidth / 2.0f;
    float dy = viewHeight / 2.0f - this.viewHeight / 2.0f;
    matrix.postTranslate(dx, dy);

    // Fits the rotated box inside the view: a 400x300 image turned 90 degrees spans 300x400, so a
    // 1000x800 view gives min(3.33, 2) = 2.
    float fitX = viewWidth / rect.x;
    float fitY = viewHeight / rect.y;
    float scale = Math.min(fitX, fitY);
    matrix.postScale(scale, scale, viewWidth / 2.0f, viewHeight / 2.0f);

  }

}
