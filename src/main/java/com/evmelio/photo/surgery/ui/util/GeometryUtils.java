package com.evmelio.photo.surgery.ui.util;

import android.graphics.Matrix;
import android.graphics.PointF;

public class GeometryUtils {

    /**
     * compute a point from the up to four grid points around the normalized position x,y.
     * the distance-weighted sum of the grid values is divided by the sum of the distance weights
     * @param out receives the result
     * @param points x,y pairs of a (width + 1) x (height + 1) grid
     * @param radius distance at which a corner's weight reaches zero
     */
    public static void interpolatePoint(PointF out, float[] points, int width, int height,
                                        float x, float y, float radius){
        float w = width;
        float h = height;

        double scaledX = x * w;
        int left = (int) Math.floor(scaledX);
        // When x * width is a whole number, left and right coincide, and that corner is counted
        // twice. On an exact grid point all four entries coincide, each with weight 1, so
        // totalWeight is 4, the sums are 4 times the value, and the result is that point.
        int right = (int) Math.ceil(scaledX);

        double scaledY = y * h;
        int top = (int) Math.floor(scaledY);
        int bottom = (int) Math.ceil(scaledY);

        final int[] cornerX = {left, left, right, right};
        final int[] cornerY = {top, bottom, top, bottom};

        float sumX = 0;
        float sumY = 0;
        float totalWeight = 0;

        for(int i=0; i<4; i++){
            int cx = cornerX[i];
            if(cx < 0 || cx > width){
                continue;
            }

            int cy = cornerY[i];
            if(cy < 0 || cy > height){
                continue;
            }

            float dx = x - cx / w;
            float dy = y - cy / h;
            // Distances are in normalized units, so radius is too. Corners farther away than
            // radius add negative weight.
            float weight = (radius - (float) Math.sqrt(dx * dx + dy * dy)) / radius;
            totalWeight += weight;

            // Points are stored as x,y pairs row by row, with width + 1 points per row.
            int offset = cornerY[i] * (width + 1) * 2 + cornerX[i] * 2;
            sumX += weight * points[offset];
            sumY += weight * points[offset + 1];
        }

        // If every corner lies off the grid (x or y outside 0..1), the sums and totalWeight are
        // all 0 and both results are NaN.
        out.x = sumX / totalWeight;
        out.y = sumY / totalWeight;
    }

    /**
     * Scans in index order and marks each filled point known at once, so later gaps also average
     * over earlier fills. A gap with no known neighbor at that moment becomes (0,0). known holds
     * (width + 1) * (height + 1) flags, and points holds twice as many floats.
     */
    public static void fillMissingPoints(float[] points, boolean[] known, int width, int height){
        PointF out = new PointF();

        for(int i=0; i<known.length; i++){
            if(!known[i]){
                // Example: width 2 gives rows of 3, so index 4 is column 1, row 1.
                final int x = i % (width + 1);
                final int y = i / (width + 1);

                averageNeighbors(out, points, known, x, y,
                        width, height);
                final int offset = i * 2;
                points[offset] = out.x;
                points[offset+1] = out.y;
                known[i] = true;
            }
        }
    }

    /**
     * The bounds are inclusive because the grid has width + 1 columns and height + 1 rows. -1
     * marks a neighbor that is off the grid.
     */
    private static int indexOf(int x, int y, int width, int height){
        if(x < 0 || x > width){
            return -1;
        }

        if(y < 0 || y > height){
            return -1;
        }

        return y * (width + 1) + x;
    }

    /**
     * get the average x,y of all known neighbor points
     */
    private static void averageNeighbors(PointF out, float[] points, boolean[] known,
                                  int x, int y,
                                  int width, int height){
        // The eight surrounding cells; the point itself is not included.
        final int[] OFFSET_X = {-1,   0,  1, -1, 1, -1,  0,  1};
        final int[] OFFSET_Y = {-1,  -1, -1, 0,  0, 1,  1,  1};

        int total = 0;

        float sumX = 0;
        float sumY = 0;

        for(int i=0; i<OFFSET_X.length; i++){
            int index = indexOf(x + OFFSET_X[i], y + OFFSET_Y[i],
                    width, height);

            if(index < 0){
                continue;
            }

            if(!known[index]){
                continue;
            }else{
                sumX += points[index * 2];
                sumY += points[index * 2 + 1];
                total++;
            }
        }

        if(total > 0){
            sumX /= total;
            sumY /= total;

            out.set(sumX, sumY);
        }else{
            out.set(0, 0);
        }
    }

    /**
     * get the x,y of this point after being rotated by some radians around 0,0
     * the rotation center is automatically 0,0
     * @param x x value of point
     * @param y y value of point
     * @param rotateRadians the radians by which this point should be rotated
     * @return a newly created PointF representing the newly rotated point
     */
    public static PointF rotatePoint(float x, float y, float rotateRadians){
        // With y pointing down, as on screen, positive radians turn clockwise: (1,0) rotated by
        // π/2 gives about (0,1).
        return new PointF(
                (float) (x * Math.cos(rotateRadians) - y * Math.sin(rotateRadians)),
                (float) (x * Math.sin(rotateRadians) + y * Math.cos(rotateRadians))
        );
    }

    /**
     * rotate a point some degrees around some point
     * @return a newly created PointF representing the rotated point
     */
    public static PointF rotateAroundPivot(float x, float y, float pivotX, float pivotY, float rotateDegrees){
        Matrix m = new Matrix();
        m.reset();
        // Example: (2,0) rotated 90 degrees around (1,0) gives (1,1).
        m.postRotate(rotateDegrees, pivotX, pivotY);
        float[] mappedValues = {x, y};
        m.mapPoints(mappedValues);
        return new PointF(mappedValues[0], mappedValues[1]);
    }


    /**
     * rotate a point by a given amount of radians around (0,0)
     * the point argument will be in-place rotated by the method
     * @param p the point to rotate PointF
     * @param rotateRadians how many radians to rotate the point
     */
    public static void rotatePointInPlace(PointF p, float rotateRadians){
        // Both new coordinates come from the old p.x and p.y, because the arguments are evaluated
        // before set runs.
        p.set((float) (p.x * Math.cos(rotateRadians) - p.y * Math.sin(rotateRadians)),
                (float) (p.x * Math.sin(rotateRadians) + p.y * Math.cos(rotateRadians)));
    }

}
