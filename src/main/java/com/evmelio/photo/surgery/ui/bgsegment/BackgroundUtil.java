/*
 * Static helpers that compose bitmaps on a Canvas. The overlay, confetti and glow methods copy
 * srcBitmap into dstBitmap and paint a freshly decoded resource on top, recycling it before
 * returning. drawCentered, centeredMatrix, getCoverScale and fitSize handle cover-style centring
 * and aspect fitting.
 */
package com.evmelio.photo.surgery.ui.bgsegment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

public class BackgroundUtil {
    static final String TAG  = " [ BackgroundUtil ] ";

    static public void drawOverlay(Resources resources, Bitmap srcBitmap, Bitmap dstBitmap, int resId, int alpha, Rect bounds) {
        Bitmap overlayBitmap = BitmapFactory.decodeResource(resources, resId);
        Matrix overlayMatrix = new Matrix();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // Translating first centres the overlay, and the scale about the source centre then
        // stretches it to exactly the source size. Example: a 1000x800 source and a 500x500
        // overlay move by (250,150) and scale by 2 and 1.6, spanning 0..1000 by 0..800.
        overlayMatrix.postTranslate(srcBitmap.getWidth() / 2.0f - overlayBitmap.getWidth() / 2.0f, srcBitmap.getHeight() / 2.0f - overlayBitmap.getHeight() / 2.0f );

        float scaleX = (float) srcBitmap.getWidth() / overlayBitmap.getWidth();
        float scaleY = (float) srcBitmap.getHeight() / overlayBitmap.getHeight();

        overlayMatrix.postScale(scaleX,
                scaleY,
                srcBitmap.getWidth() / 2.0f, srcBitmap.getHeight() / 2.0f);

        paint.setAlpha(alpha);

        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, null);
        canvas.drawBitmap(overlayBitmap, overlayMatrix, paint);
        overlayBitmap.recycle();
    }

    static public void drawConfetti(Resources resources, Bitmap srcBitmap, Bitmap dstBitmap, int resId, int depth, Rect bounds) {
        Bitmap overlayBitmap = BitmapFactory.decodeResource(resources, resId);
        Matrix overlayMatrix = new Matrix();
        // A depth of 3 gives 60 pieces; a depth of 0 or below draws none.
        int maxConfettiCount = 20 * depth;

        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        Random rand = new Random();
        // The smallest piece is 9% of the longer source side. A 2000-pixel side with a 100-pixel
        // overlay gives 1.8, and the pieces then scale from 1.8 up to just under 1.8 * 2.6 = 4.68.
        float minScale = Math.max(srcBitmap.getWidth(), srcBitmap.getHeight()) * 0.09f / Math.max(overlayBitmap.getWidth(), overlayBitmap.getHeight());

        String[] colors = new String[] {"#ffb6b6", "#fffcb6", "#ff7979", "#fd79ff", "#ffeeac", "#ff5432"};

        for (int i = 0; i < maxConfettiCount; ++i) {
            // The range starts at minus the overlay size, so pieces can hang off the left and top
            // edges.
            int left = rand.nextInt(srcBitmap.getWidth()  + overlayBitmap.getWidth()) - overlayBitmap.getWidth();
            int top = rand.nextInt(srcBitmap.getHeight()  + overlayBitmap.getHeight()) - overlayBitmap.getHeight();
            float scaleX = minScale + (rand.nextFloat() * 1.6f) * minScale;

            int iColor = Color.parseColor(colors[rand.nextInt(6)]);

            overlayMatrix.reset();
            overlayMatrix.postTranslate(left, top);
            // Scale and rotation pivot on the unscaled overlay centre, so each piece grows and
            // turns about where it was placed.
            overlayMatrix.postScale(scaleX, scaleX, left + overlayBitmap.getWidth() / 2,  top + overlayBitmap.getHeight() / 2);
            overlayMatrix.postRotate(rand.nextInt(360), left + overlayBitmap.getWidth() / 2,  top + overlayBitmap.getHeight() / 2);

            // The filter multiplies each channel by the chosen colour and adds 1, tinting the
            // piece. Alpha runs from 70 to 159, and the unseeded Random changes the layout on
            // every call.
            paint.setColorFilter(new LightingColorFilter(iColor, 1));
            paint.setAlpha(70 + rand.nextInt(90));

            canvas.drawBitmap(overlayBitmap, overlayMatrix, paint);
        }

        overlayBitmap.recycle();
    }

    static public void drawCentered(Bitmap dstBitmap, Bitmap srcBitmap) {

        Matrix srcMatrix = new Matrix();

        float postX = dstBitmap.getWidth() / 2.0f - srcBitmap.getWidth() / 2.0f;
        float postY = dstBitmap.getHeight() / 2.0f - srcBitmap.getHeight() / 2.0f;

        srcMatrix.reset();
        srcMatrix.postTranslate(postX, postY);
        // zoom scale fit
        float scale = Math.max(dstBitmap.getWidth() / (float)srcBitmap.getWidth(), dstBitmap.getHeight() / (float)srcBitmap.getHeight());
        srcMatrix.postScale(scale, scale, dstBitmap.getWidth() / 2.0f, dstBitmap.getHeight() / 2.0f);

        Canvas canvas = new Canvas(dstBitmap);
        canvas.save();
        canvas.concat(srcMatrix);
        canvas.drawBitmap(srcBitmap, 0, 0, null);
        canvas.restore();

    }

    static public void drawGlow(Resources resources, Bitmap srcBitmap, Bitmap dstBitmap,  int resId, int depth, Rect bounds) {
        Bitmap overlayBitmap = BitmapFactory.decodeResource(resources, resId);
        Matrix overlayMatrix = new Matrix();

        // Example bounds (100,50,400,300) give boundsSize 400, centerX 100 + 200 = 300 and centerY
        // 50 + 150 = 200, with the halves using integer division.
        float boundsSize = Math.max(bounds.right, bounds.bottom);
        float centerX = bounds.left + bounds.right / 2;
        float centerY = bounds.top + bounds.bottom / 2;

        float scale = 2.3f * boundsSize / overlayBitmap.getWidth();

        overlayMatrix.postTranslate(centerX - overlayBitmap.getWidth() / 2,
                centerY - overlayBitmap.getHeight() / 2);
        overlayMatrix.postScale(scale, scale, centerX, centerY);

        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, null);

        // The canvas is local to this call, so the concat needs no restore.
        canvas.concat(overlayMatrix);

        // A depth of 5 gives 255, each step below removes 20 (depth 3 gives 215), and depths above
        // 5 are capped at 255.
        int iAlpha = 255- ((5 - depth) * 20);
        if ( iAlpha > 255 ) iAlpha = 255;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setAlpha(iAlpha);

        canvas.drawBitmap(overlayBitmap, 0, 0, paint);

        overlayBitmap.recycle();
    }

    /**
     * Returns the drawCentered transform instead of drawing: otherBitmap is centred over srcBitmap
     * and scaled by getCoverScale to fill it.
     */
    static public Matrix centeredMatrix(Bitmap srcBitmap, Bitmap otherBitmap) {

        Matrix matrix = new Matrix();

        float postX = srcBitmap.getWidth() / 2.0f - otherBitmap.getWidth() / 2.0f;
        float postY = srcBitmap.getHeight() / 2.0f - otherBitmap.getHeight() / 2.0f;

        matrix.reset();
        matrix.postTranslate(postX, postY);
        float scale = getCoverScale(srcBitmap, otherBitmap);

        matrix.postScale(scale, scale, srcBitmap.getWidth() / 2.0f, srcBitmap.getHeight() / 2.0f);

        return  matrix;
    }

    /**
     * Grows one side until the size has the dst aspect ratio. An 800x600 source with a 1920x1080
     * target has 1.33 < 1.78, so the width becomes (int)(600 * 1.78) = 1066.
     */
    static public Point fitSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int newWidth = srcWidth;
        int newHeight = srcHeight;
        float srcRatio = srcWidth / (float) srcHeight;
        float dstRatio = dstWidth / (float) dstHeight;

        if (srcRatio < dstRatio) {
            newWidth = (int) (newHeight * dstRatio);
        }
        else {
            newHeight = (int) (newWidth / dstRatio);
        }

        return new Point(newWidth, newHeight);
    }

    /**
     * Factor that makes dstBitmap cover srcBitmap in both directions: 1000x500 over 100x100 gives
     * max(10, 5) = 10.
     */
    static public float getCoverScale(Bitmap srcBitmap, Bitmap dstBitmap) {
        return Math.max(srcBitmap.getWidth() / (float)dstBitmap.getWidth(), srcBitmap.getHeight() / (float)dstBitmap.getHeight());
    }
}
