/*
 * Shows the photo either plain or composed into a signed card, keeping the displayed image in
 * signedBitmap while bitmap stays the input. composeWithSign builds the card from a sign image, a
 * center crop of the photo and a stamp chosen by language, and captureOriginal swaps back to a
 * plain copy. Both then pass a fit-to-view matrix to startTween. The signed flag is only toggled
 * by callers and does not change what is drawn.
 */
package com.evmelio.photo.surgery.surface;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.BitmapUtil2;

import java.util.Locale;

public class SignedSurface extends BaseTouchHandler {

  Bitmap signedBitmap = null;
  boolean signed = false;

  public SignedSurface(View view, Matrix matrix, Bitmap bitmap) {
    super(view, matrix, bitmap);
    signedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(signedBitmap);
    canvas.drawBitmap(bitmap, 0, 0, null);
  }

  /**
   * Loads at most the preview width; a result without a known config is redrawn into ARGB_8888 and
   * the first copy recycled, so a non-null result always has a config.
   */
  private Bitmap loadSignBitmap(Activity activity, Context context, String path) {
    Bitmap bitmap = BitmapUtil2.loadBitmap(context, path, AppConfig.getMaxPreviewWidth(activity), Bitmap.Config.ARGB_8888);

    if (bitmap == null) {
      return null;
    }
    if (bitmap.getConfig() == null) {
      Bitmap.Config config = Bitmap.Config.ARGB_8888;
      Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
      Canvas newCanvas = new Canvas(newBitmap);
      newCanvas.drawBitmap(bitmap, 0, 0, null);
      bitmap.recycle();
      bitmap = newBitmap;
    }
    return bitmap;
  }

  @Override
  public void onReset() {
  }

  public boolean isSigned() {
    return signed;
  }

  public void composeWithSign(Context context, Bitmap sign) {

    // Landscape photos stack the two panels vertically, and portrait photos place them side by
    // side.
    boolean landscapeMode = (bitmap.getWidth() > bitmap.getHeight()) ? true : false;

    int margin = 20;
    int half_margin = margin / 2;
    // Each panel is the overlap of the sign and photo sizes, so neither crop can exceed its
    // source.
    int srcWidth = Math.min(sign.getWidth(), bitmap.getWidth());
    int srcHeight = Math.min(sign.getHeight(), bitmap.getHeight());
    int destWidth;
    int destHeight;
    
    // For an 800x600 photo and a 500x700 sign the panels are 500x600, and the card is 520 wide and
    // 500*2+20+10 = 1230 high.
    if(landscapeMode){
      destWidth = srcWidth + half_margin * 2;
      destHeight = srcHeight * 2 + margin + half_margin;
    }else{
      destWidth = srcWidth * 2 + margin + half_margin;
      destHeight = srcHeight + half_margin * 2;
    }

    Rect src = new Rect();
    Rect dest = new Rect();

    float halfRate = 1 / 2.0f;
    int half_dx = (int) (srcWidth * halfRate);
    int half_dy = (int) (srcHeight * halfRate);

    // Center crop of the sign; in that example it runs from (0, 50) to (500, 650).
    src.set(sign.getWidth() / 2 - half_dx, sign.getHeight() / 2 - half_dy, sign.getWidth() / 2 - half_dx + srcWidth, sign.getHeight() / 2 - half_dy + srcHeight);
    dest.set(half_margin, half_margin, half_margin + srcWidth, half_margin + srcHeight);

    // RGB_565 has no alpha, so the white fill below is the card's background.
    Bitmap image = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(image);

    // background
    canvas.drawColor(Color.WHITE);
    // draw sign country
    canvas.drawBitmap(sign, src, dest, null);

    // custom photo
    if (landscapeMode) {
      // The second panel sits below the first with a 10-pixel gap; for the 800x600 photo the crop
      // (150, 0)-(650, 600) lands at (10, 620)-(510, 1220).
      src.set(bitmap.getWidth() / 2 - half_dx, bitmap.getHeight() / 2 - half_dy, bitmap.getWidth() / 2 - half_dx + srcWidth, bitmap.getHeight() / 2 - half_dy + srcHeight);
      dest.set(half_margin, half_margin + srcHeight + half_margin, half_margin + srcWidth, half_margin + srcHeight + half_margin + srcHeight);
    } else {
      src.set(bitmap.getWidth() / 2 - half_dx, bitmap.getHeight() / 2 - half_dy, bitmap.getWidth() / 2 - half_dx + srcWidth, bitmap.getHeight() / 2 - half_dy + srcHeight);
      dest.set(half_margin + srcWidth + half_margin, half_margin, half_margin + srcWidth + half_margin + srcWidth, half_margin + srcHeight);
    }
    canvas.drawBitmap(bitmap, src, dest, null);

    // sign
    Resources resource = context.getResources();
    Locale locale = resource.getConfiguration().locale;
    Bitmap signBitmap = null;
    // Only the language part of the locale is compared, so Korean or Japanese in any region
    // matches.
    if (locale.getLanguage().equals(new Locale("ko").getLanguage())) {
      // Locale = Korean
      signBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sign_kr);
    } else if (locale.getLanguage().equals(new Locale("ja").getLanguage())) {
      // Locale = Japan
      signBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sign_ja);
    } else {
      // Locale = English
      signBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sign_en);
    }
    // The stamp is anchored 20 pixels in from the card's bottom-right corner.
    canvas.drawBitmap(signBitmap, image.getWidth() - margin - signBitmap.getWidth(), image.getHeight() - margin - signBitmap.getHeight(), null);

    // The stamp and the previous displayed image are recycled only after drawing, and the card
    // becomes the displayed image.
    recycleBitmap(signBitmap);
    recycleBitmap(signedBitmap);
    signedBitmap = image;
    fitToView(image.getWidth(), signedBitmap.getHeight());
  }

  public void captureOriginal() {
    Bitmap.Config config = Bitmap.Config.ARGB_8888;
    Bitmap image = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
    Canvas canvas = new Canvas(image);
    canvas.drawBitmap(bitmap, 0, 0, null);

    recycleBitmap(signedBitmap);
    signedBitmap = image;
    fitToView(image.getWidth(), signedBitmap.getHeight());
  }

  public void fitToView(int w, int h) {
    if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
      return;
    }
    Matrix m = new Matrix();
    m.reset();
    // Centers a w x h image in the view, then scales it about the view center by the smaller fit
    // ratio; a 520x1230 card in a 1080x1920 view gets min(2.08, 1.56) = 1.56.
    m.postTranslate(view.getWidth() / 2 - w / 2, view.getHeight() / 2 - h / 2);
    float fitX = (float) view.getWidth() / (float) w;
    float fitY = (float) view.getHeight() / (float) h;
    float scale = Math.min(fitX, fitY);
    m.postScale(scale, scale, view.getWidth() / 2, view.getHeight() / 2);
    startTween(m);
  }

  public void toggleSigned() {
    signed = !signed;
  }

  @Override
  public void onAttach() {

  }

  @Override
  public void onDetach() {
    recycleBitmap(signedBitmap);
  }

  @Override
  public void draw(Canvas canvas) {
    if (bitmap == null) {
      return;
    }
    int count = canvas.save();
    canvas.concat(matrix);
    if (signedBitmap != null) {
      canvas.drawBitmap(signedBitmap, 0, 0, null);
    } else {
      canvas.drawBitmap(bitmap, 0, 0, null);
    }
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
