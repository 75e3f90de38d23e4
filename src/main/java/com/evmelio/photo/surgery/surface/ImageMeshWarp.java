/*
 * Warps a rectangular window of an image with Canvas.drawBitmapMesh. The constructor copies that
 * window out of the bitmap into meshBitmap, and loadMesh takes the matching part of a full-image
 * vertex grid and shifts it into window-local pixels. warpAt rebuilds the window's vertices from
 * an even grid with a radial push. draw renders the warped window into outBitmap and paints it
 * back at origin. imgWidth and imgHeight count grid cells across the whole image, so bitmapWidth /
 * srcWidth is the pixel width of one cell. release frees both bitmaps, so it belongs after the
 * last draw or warpAt.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class ImageMeshWarp {
    static final String TAG = "z";

    /**
     * Crop of the source bitmap covering the bounds window; the unwarped texture for every draw.
     */
    Bitmap meshBitmap;
    /**
     * Same size as meshBitmap; cleared and redrawn with the warped mesh on each draw.
     */
    Bitmap outBitmap;

    Paint paint;

    /**
     * Interleaved x,y pairs in row-major order, (cols + 1) * (rows + 1) vertices, in meshBitmap
     * pixel space.
     */
    float[] meshVerts; // x, y point

    int srcWidth, srcHeight;
    Rect bounds;
    /**
     * Pixel position of the window's top-left corner in the source bitmap, used to map touches in
     * and to place the output.
     */
    Point origin = new Point(0, 0);

    float bitmapWidth, bitmapHeight;

    public ImageMeshWarp(Rect bounds, float[] meshRowCol, int imgWidth, int imgHeight, Bitmap bitmap) {
        // Copied so later edits to the caller's Rect do not move the window.
        this.bounds = new Rect(bounds);
        this.srcWidth = imgWidth;
        this.srcHeight = imgHeight;

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        meshVerts = new float[(getMeshCols() + 1) * (getMeshRows() + 1) * 2];

        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(false);

        // Example: a 1000-pixel-wide bitmap, a 10-cell grid and bounds.left 2 give origin.x = 1000
        // * 2 / 10 = 200.
        origin.set((int)(bitmapWidth * this.bounds.left / srcWidth),
                (int)(bitmapHeight* this.bounds.top / srcHeight));

        // With bounds running from 2 to 5 the window is 3 cells, so meshBitmap is 1000 * 3 / 10 =
        // 300 pixels wide.
        int meshBitmapWidth = (int)(bitmapWidth * getMeshCols() / imgWidth);
        int meshBitmapHeight = (int)(bitmapHeight * getMeshRows() / imgHeight);
        meshBitmap = Bitmap.createBitmap(meshBitmapWidth, meshBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas meshCanvas = new Canvas(meshBitmap);
        meshCanvas.save();

        // Shifting by -origin lands the window's corner at (0,0); the rest falls outside the
        // crop-sized canvas.
        meshCanvas.translate(-origin.x, -origin.y);
        meshCanvas.drawBitmap(bitmap, 0, 0, null);
        meshCanvas.restore();

        outBitmap = Bitmap.createBitmap(meshBitmap.getWidth(), meshBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        loadMesh(meshRowCol);
    }

    /**
     * Lays an even grid over meshBitmap, the same rest positions that warpAt starts from.
     */
    private void initMesh() {
        int index = 0;

        float width = meshBitmap.getWidth();
        float height = meshBitmap.getHeight();

        for (int row = 0; row <= getMeshRows(); ++row) {
            float fy = height * row / getMeshRows();
            for (int col = 0; col <= getMeshCols(); ++col) {
                float fx = width * col / getMeshCols();
                meshVerts[index * 2 + 0] = fx;
                meshVerts[index * 2 + 1] = fy;
                index += 1;
            }
        }
    }

    /**
     * Rows and columns count cells, so the vertex grid has one more of each; inverted bounds give
     * 0.
     */
    private int getMeshRows() {
        if (bounds == null) return 0;

        int val = bounds.bottom - bounds.top;
        return val < 0 ? 0 : val;
    }

    private int getMeshCols() {
        if (bounds == null) return 0;

        int val = bounds.right - bounds.left;
        return val < 0 ? 0 : val;
    }

    public void loadMesh(float[] meshRowCol) {

        // The source grid holds srcWidth + 1 vertices per row, two floats each. With srcWidth 10 a
        // row is 22 floats, bounds.left 2 starts each copy 4 floats in, and a 3-cell window copies
        // (3 + 1) * 2 = 8 floats.
        int srcMeshLineSize = (srcWidth + 1) * 2;
        int targetMeshLineSize = (getMeshCols() + 1) * 2;
        for (int row = 0; row <= getMeshRows(); ++row) {
            System.arraycopy(meshRowCol,
                    srcMeshLineSize * (bounds.top + row) + bounds.left * 2,
                    meshVerts,
                    targetMeshLineSize * row,
                    targetMeshLineSize);
        }

        // Source vertices are in full-bitmap pixels; subtracting this offset, origin without the
        // rounding, makes them relative to meshBitmap.
        float offsetX = bitmapWidth * bounds.left / srcWidth ;
        float offsetY = bitmapHeight * bounds.top / srcHeight;

        int index = 0;
        for (int row = 0; row <= getMeshRows(); ++row) {
            for (int col = 0; col <= getMeshCols(); ++col) {
                meshVerts[index * 2 + 0] -= offsetX;
                meshVerts[index * 2 + 1] -= offsetY;
                index += 1;
            }
        }
    }

    public void drawPoints(Canvas canvas, int color) {
        if (meshVerts == null) return;

        Paint pointPaint = new Paint();
        pointPaint.setColor(color);
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointPaint.setStrokeWidth(1.0f);

        // Adding the offset back lines the dots up with the full image on the canvas.
        float offsetX = bitmapWidth * bounds.left / srcWidth;
        float offsetY = bitmapHeight * bounds.top / srcHeight;

        for (int i = 0; i < meshVerts.length / 2; ++i) {
            canvas.drawCircle(meshVerts[i * 2 + 0] + offsetX, meshVerts[i * 2 + 1] + offsetY,
                    2.0f, pointPaint);
        }
    }

    public void release() {
        if (meshBitmap != null) {
            if (!meshBitmap.isRecycled()) meshBitmap.recycle();
            meshBitmap = null;
        }
        if (outBitmap != null) {
            if (!outBitmap.isRecycled()) outBitmap.recycle();
            outBitmap = null;
        }
    }

    /**
     * The save/restore pair keeps the translation to origin from leaking into the caller's canvas.
     */
    public void draw(Canvas canvas) {
        outBitmap.eraseColor(Color.TRANSPARENT);
        Canvas meshCanvas = new Canvas(outBitmap);
        meshCanvas.drawBitmapMesh(meshBitmap, getMeshCols(),getMeshRows(), meshVerts, 0,
                null, 0, paint);

        int saveCount = canvas.save();
        canvas.translate(origin.x, origin.y);
        canvas.drawBitmap(outBitmap, 0, 0, null);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Positions are rebuilt from the even grid on each call, so a new warp replaces the previous
     * one instead of adding to it. touchPoint is in source-bitmap pixels and is shifted into
     * window space, and dx and dy are multiplied by scale first.
     */
    public void warpAt(PointF touchPoint, float radius, float dx, float dy, float scale) {
        PointF postMapped = new PointF(touchPoint.x - origin.x, touchPoint.y - origin.y);
        dx *= scale;
        dy *= scale;

        int index = 0;

        float width = meshBitmap.getWidth();
        float height = meshBitmap.getHeight();

        for (int row = 0; row <= getMeshRows(); ++row) {
            float fy = height * row / getMeshRows();
            for (int col = 0; col <= getMeshCols(); ++col) {
                float fx = width * col / getMeshCols();
                float dist = (float) Math.sqrt((postMapped.x - fx) * (postMapped.x - fx)
                    +  (postMapped.y - fy) * (postMapped.y - fy));
                if (dist > radius) {
                     // keep position
                    meshVerts[index * 2 + 0] = fx;
                    meshVerts[index * 2 + 1] = fy;
                }
                else {
                    // Linear falloff: with radius 50, a vertex 25 away gets depth 0.5 and moves
                    // half of the scaled dx and dy, while a vertex at the centre moves fully.
                    float depth = 1.0f - dist / radius;
                    if (depth < 0) depth = 0;
                    if (depth > 1) depth = 1;

                    meshVerts[index * 2 + 0] = fx + dx * depth;
                    meshVerts[index * 2 + 1] = fy + dy * depth;
                }

                index += 1;
            }
        }
    }
}
