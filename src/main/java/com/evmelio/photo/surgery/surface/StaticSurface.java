/*
 * Draws the bitmap unchanged through the shared view matrix and has no editing or touch logic of
 * its own; unlike the other surfaces here, it reports every key event as handled.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

public class StaticSurface extends BaseTouchHandler {

  public StaticSurface(View view, Matrix matrix, Bitmap bitmap) {
    super(view, matrix, bitmap);
  }

  @Override
  public void onReset() {
  }

  @Override
  public void onAttach() {


  }

  @Override
  public void onDetach() {
  }

  @Override
  public void draw(Canvas canvas) {
    // A recycled bitmap cannot be drawn, so drawing is skipped.
    if(bitmap == null || bitmap.isRecycled()){
      return;
    }
    canvas.save();
    canvas.concat(matrix);
    canvas.drawBitmap(bitmap, 0, 0, null);
    canvas.restore();
  }

  @Override
  public boolean onKeyEvent(int encoding) {
    return true;
  }

  @Override
  public void onLayout() {
  }

}
