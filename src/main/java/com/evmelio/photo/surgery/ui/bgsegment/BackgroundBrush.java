/*
 * Paints a white mask one stroke at a time. addPoint maps touch points through the inverse image
 * matrix into bitmap space and gathers them into path. draw previews that path over the mask.
 * commitStroke burns it into the mask bitmap, records a copy under a fresh id and clears it. Ids
 * cycle 1 to 15 and then 0, the history holds at most 15 strokes, and undo only edits the history,
 * never the bitmap.
 */
package com.evmelio.photo.surgery.ui.bgsegment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.velvitia.base.util.DensityUtil;

import java.util.ArrayList;

public class BackgroundBrush {
    private static final String TAG = "[BackgroundBrushInfo]";
    private static final int MAX_STROKES = 15;
    public static final int MODE_NONE = 0;
    public static final int MODE_DRAW = 1;
    public static final int MODE_ERASE = 2;
    Paint paint;
    ArrayList<Stroke> strokes = new ArrayList<>();
    /**
     * The stroke in progress, in bitmap coordinates.
     */
    Path path = new Path();
    int mode = 1;
    PointF lastPoint = new PointF();

    final static public int DEFAULT_STROKE_WIDTH = 30;

    float strokeWidth = (float) DEFAULT_STROKE_WIDTH;
    private int strokeIndex = 0;


    public Paint getPaint() {
        return paint;
    }

    public int getLastStrokeId() {
        // Returns -1 when no stroke is recorded.
        if (strokes.isEmpty()) return -1;

        return strokes.get(strokes.size() - 1).id;
    }

    public class Stroke {
        int id;
        int mode;
        Path path;

        public Stroke(int id, int mode, Path path) {
            this.id = id;
            this.mode = mode;
            this.path = path;
        }
    }

    public BackgroundBrush() {
        init();
    }

    public void init() {
        strokeIndex = 0;
        path.reset();
        strokes.clear();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(30.0f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Linear scan; ids wrap after 15, so an old id can match a newer stroke that reused it.
     */
    public boolean hasStroke(int id) {
        for (Stroke stroke : strokes) {
            if (stroke.id == id) return true;
        }

        return false;
    }

    public void addPoint(float x, float y, Matrix imageMatrix) {

        PointF p = mapPoint(x, y, imageMatrix);

        // The first point opens the contour; each later point ends a quadratic segment whose
        // control point is the previous point.
        if (path.isEmpty()) {
            path.moveTo(p.x, p.y);
        }
        else {
            // draw quadratic line
            path.quadTo(lastPoint.x, lastPoint.y, p.x, p.y);
        }

        lastPoint.set(p);
    }

    /**
     * With removeAll set, a non-empty history returns -1 and adds nothing. Otherwise an empty
     * stroke with mode 0 is recorded under a new id.
     */
    public int addStroke(boolean removeAll) {

        if (removeAll && !strokes.isEmpty()) {
            return -1;
        }

        int currId = nextStrokeIndex();
        strokes.add(new Stroke(currId, 0, new Path()));

        trimStrokes();

        return currId;
    }

    /**
     * Sequence from a fresh brush: 1, 2, ..., 15, then 0, 1 again.
     */
    private int nextStrokeIndex() {
        strokeIndex += 1;
        if (strokeIndex > MAX_STROKES)
            strokeIndex = 0;

        return strokeIndex;
    }

    private void trimStrokes() {
        if (strokes.isEmpty())
            return;

        // Strokes arrive one at a time, so dropping the single oldest entry holds the list at 15.
        if (strokes.size() > MAX_STROKES) {
            strokes.remove(0);
        }
    }

    public void cancelPath() {
        path.reset();
    }

    public int commitStroke(float x, float y, Matrix imageMatrix, Bitmap bitmap) {
        PointF p = mapPoint(x, y, imageMatrix);
        // If addPoint was never called, the contour starts at (0,0), as lineTo does on an empty
        // path.
        path.lineTo(p.x, p.y);

        Canvas canvas = new Canvas(bitmap);

        Paint pathPaint = getPaintForMode();
        canvas.drawPath(path, pathPaint);
        int currId = nextStrokeIndex();
        // A copy is stored because path is reset just below.
        strokes.add(new Stroke(currId, mode, new Path(path)));

        trimStrokes();

        path.reset();

        return currId;
    }

    public void draw(Canvas canvas, Bitmap bitmap, int alpha) {
        if (bitmap == null)
            return;

        boolean drawPath = !path.isEmpty();

        Paint paint = new Paint();
        // alpha dims only the mask bitmap; the stroke preview keeps its own paint.
        paint.setAlpha(alpha);

        // draw background
        if (drawPath) {
            if (mode == MODE_ERASE) {
                RectF bounds = new RectF();
                Paint pathPaint = getPaintForMode();
                path.computeBounds(bounds, true);

                // The CLEAR path must cut only the bitmap just drawn, so both go into an offscreen
                // layer; without it CLEAR would also wipe what the canvas held beneath.
                int saveCount = canvas.saveLayer(0, 0, bitmap.getWidth(), bitmap.getHeight(), new Paint());
                canvas.drawBitmap(bitmap, 0, 0, paint);
                canvas.drawPath(path, pathPaint);

                canvas.restoreToCount(saveCount);
            }
            else {
                Paint pathPaint = getPaintForMode();
                canvas.drawBitmap(bitmap, 0, 0, paint);
                canvas.drawPath(path, pathPaint);
            }
        }
        else {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    private Paint getPaintForMode() {
        if (mode == MODE_DRAW) {
            return paint;
        }
        else if (mode == MODE_ERASE) {
            // A copy keeps the CLEAR transfer mode off the shared paint that draw mode returns.
            Paint pathPaint = new Paint(paint);
            pathPaint.setColor(Color.WHITE);
            pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            return pathPaint;
        }

        return paint;
    }

    /**
     * If m cannot be inverted, inverse stays identity and the point passes through unchanged.
     */
    private PointF mapPoint(float x, float y, Matrix m) {
        Matrix inverse = new Matrix();
        m.invert(inverse);

        float[] p = {x, y};
        inverse.mapPoints(p);

        return new PointF(p[0], p[1]);
    }

    public void setStrokeSize(Context context, int sizeProgress) {
        // Progress maps linearly onto 5 to 55 before DensityUtil.dpToPx: 50 gives 30, and 33 gives
        // 21.5, truncated to 21.
        strokeWidth = DensityUtil.dpToPx(context, (int) (50.0f * (sizeProgress * 0.01f) + 5.0f));
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * The oldest entry is never removed here. strokeIndex is rewound to the last remaining id so
     * the next stroke continues from it. Returns -1 only when the history was empty.
     */
    public int undo() {
        if (strokes.size() > 1) {
            strokes.remove(strokes.size() - 1);
        }

        if (strokes.isEmpty())
            return -1;

        strokeIndex = strokes.get(strokes.size() - 1).id;

        return strokeIndex;
    }
}
