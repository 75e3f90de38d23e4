/*
 * Builds a fixed-order list of 75 points from an ML Kit Face. getFaceContour first checks that
 * contour types 1 through 15 are all present. It then appends to one shared list: chosen and
 * blended points from contour 1, averaged points from contours 2 to 5, two rebuilt shapes from
 * contours 6 and 7, a rebuilt shape from contour 13, and picked or averaged points from contours 8
 * to 11, 14 and 15. The two builders level their input by rotating it about a pivot with an
 * android Matrix, place new points at fixed fractions of the measured width and height, rotate the
 * result back and append it in a set order. Because every step appends to the same list, the order
 * of calls fixes each point's index in the result.
 */
package com.evmelio.photo.surgery.uibody.util;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.google.mlkit.vision.face.Face;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers; getFaceContour is the only public entry, and each call builds and
 * returns a new list.
 */
public class FaceContourExtractor {

    private static final String TAG = "[ FaceMLConversion ]";
    /**
     * Lower bound on any height from listHeight and pointsHeight, so a nearly flat set of points
     * still gives a span that later factors can scale; y values 10 and 10.5 give a span of 0.5,
     * which is raised to 2.2.
     */
    private static final float MIN_SPAN = 2.2f;

    /**
     * Appends one new point halfway between two landmarks picked by index; both indices must exist
     * in the list or get throws.
     */
    private static void addMidpoint(
            ArrayList<PointF> contour,
            List<PointF> landmarks,
            int start, int end
    ){
        contour.add(midpoint(
                landmarks.get(start), landmarks.get(end)
        ));
    }

    /**
     * Appends a new copy of each listed landmark in the order the indices are given, so the
     * argument order sets the order of points in the contour.
     */
    private static void addPoints(
            ArrayList<PointF> contour,
            List<PointF> landmarks,
            int... push
    ){
        for (int index : push) {
            contour.add(new PointF(
                    landmarks.get(index).x,
                    landmarks.get(index).y)
            );
        }
    }

    /**
     * Averages each coordinate; (10, 20) and (30, 40) give (20, 30).
     */
    private static PointF midpoint(PointF p1, PointF p2){
        return new PointF(
                (p1.x + p2.x)/2,
                (p1.y + p2.y)/2
        );
    }

    /**
     * Blends with one factor for both axes: f = 0 gives p1, f = 1 gives p2, and values outside 0
     * to 1 extrapolate along the line.
     */
    private static PointF interpolate(PointF p1, PointF p2, float f){
        return new PointF(
                (float) p1.x + ((float) p2.x - p1.x) * f,
                (float) p1.y + ((float) p2.y - p1.y) * f
        );
    }

    /**
     * Returns false as soon as any of contour types 1 through 15 is null, so getFaceContour can
     * fetch each of them and call getPoints without its own null checks.
     */
    private static boolean hasAllLandmarks(Face face) {
        if (face.getContour(1) == null) return false;
        if (face.getContour(2) == null) return false;
        if (face.getContour(3) == null) return false;
        if (face.getContour(4) == null) return false;
        if (face.getContour(5) == null) return false;
        if (face.getContour(6) == null) return false;
        if (face.getContour(7) == null) return false;
        if (face.getContour(12) == null) return false;
        if (face.getContour(13) == null) return false;
        if (face.getContour(8) == null) return false;
        if (face.getContour(9) == null) return false;
        if (face.getContour(10) == null) return false;
        if (face.getContour(11) == null) return false;
        if (face.getContour(14) == null) return false;
        if (face.getContour(15) == null) return false;
        return true;
    }

    /**
     * Vertical span of a list of points, never less than MIN_SPAN; a null or empty list also gives
     * MIN_SPAN. buildNoseContour uses it on the leveled points.
     */
    private static float listHeight(ArrayList<PointF> list){

        if (list == null || list.isEmpty()) return MIN_SPAN;

        float min = list.get(0).y;
        float max = list.get(0).y;

        for (int i = 0; i < list.size(); i++) {
            final float value = list.get(i).y;
            if (min > value) min = value;
            if (max < value) max = value;
        }

        final float span = Math.abs(max - min);
        // For y values 3, 9 and 5 the span is 6 and is returned as is; any span under 2.2 comes
        // back as 2.2.
        final float result = Math.max(span, MIN_SPAN);

        return (result == 0) ? 1 : result;
    }

    /**
     * Same computation as listHeight over a varargs array, letting buildCheekContour measure a
     * chosen subset of points without building a list.
     */
    private static float pointsHeight(PointF... points){

        if (points == null || points.length == 0) return MIN_SPAN;

        float min = points[0].y;
        float max = points[0].y;

        for (int i = 0; i < points.length; i++) {
            final float value = points[i].y;
            if (min > value) min = value;
            if (max < value) max = value;
        }

        final float span = Math.abs(max - min);
        final float result = Math.max(span, MIN_SPAN);

        return (result == 0) ? 1 : result;
    }

    /**
     * Horizontal distance with 0 replaced by 1 so the result can serve as a divisor; (5, 0) and
     * (2, 9) give 3.
     */
    private static float computeWidth(PointF p1, PointF p2){
        final float value = Math.abs(p1.x - p2.x);
        return (value == 0) ? 1 : value;
    }

    /**
     * Direction from p1 to p2 in degrees, from -180 to 180 as atan2 gives it; (0, 0) to (10, 10)
     * gives 45. Rotating by the negative of this angle with Matrix.postRotate lays the direction
     * from p1 to p2 along the positive x axis, which both builders rely on.
     */
    private static double angleDegrees(PointF p1, PointF p2) {
        return Math.atan2(
                p2.y - p1.y,
                p2.x - p1.x
        ) * 180.0 / Math.PI;
    }

    /**
     * Mean of center.y minus each point's y; center y 50 with points at y 40 and 70 gives (10 -
     * 20) / 2 = -5. No points gives 0.
     */
    private static float averageYOffset(PointF center, PointF... around){

        float sum = 0f;

        if (around == null || around.length == 0) return sum;

        for (int i = 0; i < around.length; i++) {
            final PointF point = around[i];
            sum += center.y - point.y;
        }

        sum /= around.length;

        return sum;
    }

    /**
     * Position of pointToNormalize within the box from firstPoint to lastPoint, as a fraction per
     * axis; first (0, 0), last (10, 20) and point (5, 5) give (0.5, 0.25). A zero extent on either
     * axis is replaced by 1 so the division never divides by zero, and negative extents keep their
     * sign.
     */
    private static PointF scaleRatio(
            PointF firstPoint,
            PointF pointToNormalize,
            PointF lastPoint
    ){
        float first;
        float last;

        PointF result = new PointF();
        
        first = lastPoint.x - firstPoint.x;
        first = (first == 0) ? 1 : first;
        
        last = lastPoint.y - firstPoint.y;
        last = (last == 0) ? 1 : last;

        result.x = (pointToNormalize.x - firstPoint.x) / first;
        result.y = (pointToNormalize.y - firstPoint.y) / last;
        
        return result;
    }
    
    /**
     * p1.y minus p2.y with 0 replaced by 1, keeping the sign for use as a divisor; y 4 and 7 give
     * -3.
     */
    private static float safeDeltaY(PointF p1, PointF p2){
        final float value = p1.y - p2.y;
        return (value == 0) ? 1 : value;
    }

    /**
     * Like interpolate but with one factor per axis; (100, 200) towards (110, 190) with both
     * factors 0.6 gives (106, 194).
     */
    private static PointF interpolateXY(PointF p1, PointF p2, float factorX, float factorY){
        return new PointF(
                (float) p1.x + ((float) p2.x - p1.x) * factorX,
                (float) p1.y + ((float) p2.y - p1.y) * factorY
        );
    }

    /**
     * Rotates each point by degrees about the pivot and returns new points in the same order and
     * count, leaving the input list as it was; an empty list gives an empty list.
     */
    private static ArrayList<PointF> rotatePoints(
            float degrees,
            PointF rotatePivot,
            ArrayList<PointF> points
    ){

        ArrayList<PointF> rotated = new ArrayList<>();
        float[] floatCoords = new float[points.size() * 2];

        // Turn PointF array into float array, since only float[] works with
        // mapPoints
        for (int i = 0; i < points.size(); i++) {
            floatCoords[i * 2] = points.get(i).x;
            floatCoords[i * 2 + 1] = points.get(i).y;
        }

        final Matrix matrix = new Matrix();

        // postRotate on a new identity matrix gives a pure rotation about the pivot.
        matrix.postRotate(degrees, rotatePivot.x, rotatePivot.y);
        // mapPoints rewrites the array in place, reading it as x, y pairs.
        matrix.mapPoints(floatCoords);

        // Stride of 2 matches the x, y packing used when the array was filled.
        final int indexAdvancer = 2;

        // Turn back into PointF list
        for (int i = 0; i < points.size(); i++) {
            rotated.add(new PointF(
                    floatCoords[i * indexAdvancer],
                    floatCoords[i * indexAdvancer + 1]
            ));
        }

        return rotated;
    }

    private static float safeDeltaX(PointF p1, PointF p2){
        final float value = p1.x - p2.x;
        return (value == 0) ? 1 : value;
    }

    /**
     * Returns the 75-point list, or null when face is null, any of contour types 1 to 15 is
     * missing, or contour 1 has no points. A contour that is present but shorter than the indices
     * read below makes get throw IndexOutOfBoundsException.
     */
    public static ArrayList<PointF> getFaceContour(Face face) {

        if (face == null || !hasAllLandmarks(face)) return null;
        List<PointF> faceLandmarksAll = face.getContour(1).getPoints();
        if (faceLandmarksAll.isEmpty()) return null;

        // Output order: 18 points from contour 1, 6 from contours 2 and 3, 6 from contours 4 and
        // 5, 9 for each of contours 6 and 7, 7 from contour 13, then 7, 3, 3, 5, 1 and 1 from
        // contours 8, 9, 10, 11, 14 and 15.
        ArrayList<PointF> contour = new ArrayList<>();

        // Outline points, partly pulled towards their neighbours

        contour.add(interpolateXY(
                faceLandmarksAll.get(30), faceLandmarksAll.get(29),
                0.6f, 0.6f
        ));

        // Contour 1 is walked in falling index order from 30 down to 3, then 35 and 0 averaged,
        // then 33 and 31; the highest index read is 35, so contour 1 needs at least 36 points.
        addPoints( contour, faceLandmarksAll, 28 );

        // Factor 0.35 keeps this point nearer to point 27 than the 0.6 and 0.7 blends keep theirs;
        // with 27 at x 100 and 26 at x 120 the new x is 107.
        contour.add(interpolateXY(
                faceLandmarksAll.get(27), faceLandmarksAll.get(26),
                0.35f, 0.35f
        ));

        contour.add(interpolateXY(
                faceLandmarksAll.get(26), faceLandmarksAll.get(25),
                0.7f, 0.7f
        ));
        addPoints(contour, faceLandmarksAll, 23);

        contour.add(interpolateXY(
                faceLandmarksAll.get(21), faceLandmarksAll.get(20),
                0.7f, 0.7f
        ));
        addPoints(contour, faceLandmarksAll, 18);

        contour.add(interpolateXY(
                faceLandmarksAll.get(15), faceLandmarksAll.get(16),
                0.7f, 0.7f
        ));
        addPoints(contour, faceLandmarksAll, 13);

        contour.add(interpolateXY(
                faceLandmarksAll.get(10), faceLandmarksAll.get(11),
                0.7f, 0.7f
        ));
        contour.add(interpolateXY(
                faceLandmarksAll.get(9), faceLandmarksAll.get(10),
                0.35f, 0.35f
        ));
        addPoints(contour, faceLandmarksAll, 8);

        contour.add(interpolateXY(
                faceLandmarksAll.get(6), faceLandmarksAll.get(7),
                0.6f, 0.6f
        ));

        addPoints(contour, faceLandmarksAll, 5, 3);

        // Averages contour 1 points 35 and 0 into a single point.
        addMidpoint(contour, faceLandmarksAll, 35, 0);

        addPoints(contour, faceLandmarksAll, 33, 31);

        // Contours 2 and 3 are read up to index 4, so each needs at least five points; their
        // points 0 and 4 are paired across the two contours and averaged.
        List<PointF> faceLandmarksAll2 = face.getContour(2).getPoints();

        List<PointF> faceLandmarksAll3 = face.getContour(3).getPoints();

        addPoints(contour, faceLandmarksAll2, 3);
        addMidpoint(contour, faceLandmarksAll2, 1, 2);
        contour.add(midpoint(
                faceLandmarksAll2.get(0), faceLandmarksAll3.get(0)
        ));

        addMidpoint(contour, faceLandmarksAll3, 1, 2);
        addPoints(contour, faceLandmarksAll3, 3);
        contour.add(midpoint(
                faceLandmarksAll2.get(4), faceLandmarksAll3.get(4)
        ));


        // Contours 4 and 5 are walked the other way round from contours 2 and 3: the averaged pair
        // at index 4 comes first and the pair at index 0 in the middle.
        List<PointF> faceLandmarksAll4 = face.getContour(4).getPoints();

        List<PointF> faceLandmarksAll5 = face.getContour(5).getPoints();

        contour.add(midpoint(
                faceLandmarksAll4.get(4), faceLandmarksAll5.get(4)
        ));
        addPoints(contour, faceLandmarksAll4, 3);
        // Argument order 2, 1 gives the same point as 1, 2; only its place in the list matters.
        addMidpoint(contour, faceLandmarksAll4, 2, 1);
        contour.add(midpoint(
                faceLandmarksAll4.get(0), faceLandmarksAll5.get(0)
        ));


        addMidpoint(contour, faceLandmarksAll5, 2, 1);
        addPoints(contour, faceLandmarksAll5, 3);


        // Contours 6 and 7 each need at least 16 points; all 16 are passed in order, the flag
        // picks the factor set and output order, and each call appends 9 points.
        buildCheekContour(
                true, contour, face.getContour(6).getPoints(),
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
        );
        buildCheekContour(
                false, contour, face.getContour(7).getPoints(),
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
        );


        List<PointF> faceLandmarksAll12 = face.getContour(12).getPoints();
        List<PointF> faceLandmarksAll13 = face.getContour(13).getPoints();
        // The two extra points are halfway between contour 13 point 1 and contour 7 point 0, and
        // between contour 13 point 1 and contour 6 point 8; the call appends 7 points.
        buildNoseContour(
                contour, faceLandmarksAll13,
                midpoint(faceLandmarksAll13.get(1), face.getContour(7).getPoints().get(0)),
                midpoint(faceLandmarksAll13.get(1), face.getContour(6).getPoints().get(8))
        );


        List<PointF> faceLandmarksAll8 = face.getContour(8).getPoints();


        List<PointF> faceLandmarksAll9 = face.getContour(9).getPoints();


        // Contour 8 is read up to index 10, so it needs at least 11 points; its points 1 and 9 are
        // not taken.
        addPoints(contour, faceLandmarksAll8, 0);
        addMidpoint(contour, faceLandmarksAll8, 2, 3);
        addPoints(contour, faceLandmarksAll8, 4, 5, 6);
        addMidpoint(contour, faceLandmarksAll8, 7, 8);
        addPoints(contour, faceLandmarksAll8, 10);


        // Contour 9 and then contour 10 are read at falling indices 6, 4 and 2, so each needs at
        // least seven points.
        addPoints(contour, faceLandmarksAll9, 6, 4, 2);


        List<PointF> faceLandmarksAll10 = face.getContour(10).getPoints();
        List<PointF> faceLandmarksAll11 = face.getContour(11).getPoints();


        addPoints(contour, faceLandmarksAll10, 6, 4, 2);
        // Contour 11 gives five points from 1 to 7, with pairs 3 and 2 and 6 and 5 averaged; it
        // needs at least eight points.
        addPoints(contour, faceLandmarksAll11, 1);
        addMidpoint(contour, faceLandmarksAll11, 3, 2);

        addPoints(contour, faceLandmarksAll11, 4);

        addMidpoint(contour, faceLandmarksAll11, 6, 5);
        addPoints(contour, faceLandmarksAll11, 7);


        // Only the first point of contours 14 and 15 is taken, as the last two entries of the
        // list.
        addPoints(contour, face.getContour(14).getPoints(), 0);

        addPoints(contour, face.getContour(15).getPoints(), 0);

        return contour;
    }

    /**
     * Turns 16 raw points into a loop of 8 new points and appends 9 points to mainContour: the
     * loop plus the midpoint of raw points 0 and 8. Points up to index 15 of the picked list are
     * read, so sixteen indices must be passed; leftOrRight true uses one factor set and a reversed
     * output order, false the mirrored set.
     */
    private static void buildCheekContour(
            boolean leftOrRight,
            ArrayList<PointF> mainContour,
            List<PointF> rawCheekContour,
            int... pushIndices
    ) {
        // Points are copied in pushIndices order, so every index below refers to a position in
        // pushIndices rather than in the raw list.
        ArrayList<PointF> cheek = new ArrayList<>();

        for (int index : pushIndices) {
            cheek.add(new PointF(
                    rawCheekContour.get(index).x,
                    rawCheekContour.get(index).y)
            );
        }

        // Rotate so that points 0 and 8 lie level, rebuild an 8-point outline
        // from the measured width and heights, then rotate it back
        final PointF center = midpoint(cheek.get(0), cheek.get(8));
        // Center and angle are kept for the second rotation, which must use the same pivot and the
        // opposite angle to bring the new points back to the face's orientation.
        final float angle= (float) angleDegrees(cheek.get(0), cheek.get(8));

        ArrayList<PointF> rotated = rotatePoints(-angle, center, cheek);

        // Span over points 0 and 2 to 8, leaving out point 1, sets how far the smaller-y side of
        // the new loop reaches; since 0 and 8 sit at center.y after leveling, it measures that
        // side's deepest point.
        final float cheekHeight = pointsHeight(
                rotated.get(0), rotated.get(2), rotated.get(3), rotated.get(4),
                rotated.get(5), rotated.get(6), rotated.get(7), rotated.get(8)
        );

        // Span over 0 and 15 down to 8 sets the reach of the larger-y side; both spans are at
        // least MIN_SPAN.
        final float cheekHeightOther = pointsHeight(
                rotated.get(0), rotated.get(15), rotated.get(14), rotated.get(13),
                rotated.get(12), rotated.get(11), rotated.get(10), rotated.get(9),
                rotated.get(8)
        );

        // After leveling, point 8 lies on the positive x side of point 0, so adding fractions of
        // this width to point 0's x walks towards point 8; with x 100 and width 40 the new x
        // values are 110, 120 and 130.
        final float cheekWidth = Math.abs(rotated.get(8).x - rotated.get(0).x);

        // The list is reused for the 8 new points, while the leveled copy in rotated is still read
        // for positions.
        cheek.clear();

        // Left order: point 0, three smaller-y points at 1/4, 1/2 and 3/4 of the width with 0.72,
        // 1 and 0.81 of cheekHeight, point 8, then three larger-y points back at 3/4, 1/2 and 1/4
        // with 0.62, 1 and 0.73 of cheekHeightOther. With center.y 200 and cheekHeight 30 the
        // smaller-y points sit at y 178.4, 170 and 175.7.
        if (leftOrRight){

            // left
            cheek.add(new PointF(
                    rotated.get(0).x, rotated.get(0).y
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 1/4f * cheekWidth,
                    center.y - 0.72f * cheekHeight
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 1/2f * cheekWidth,
                    center.y - cheekHeight
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 3/4f * cheekWidth,
                    center.y - 0.81f * cheekHeight
            ));
            cheek.add(new PointF(
                    rotated.get(8).x,
                    rotated.get(8).y
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 3/4f * cheekWidth,
                    center.y + 0.62f * cheekHeightOther
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 1/2f * cheekWidth,
                    center.y + cheekHeightOther
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 1/4f * cheekWidth,
                    center.y + 0.73f * cheekHeightOther
            ));

        } else{

            // right
            cheek.add(new PointF(
                    rotated.get(0).x, rotated.get(0).y
            ));
            // The right side mirrors the factors, 0.81, 1 and 0.72 on the smaller-y side and 0.73,
            // 1 and 0.62 on the larger-y side, so the shape leans the other way along the width.
            cheek.add(new PointF(
                    rotated.get(0).x + 1/4f * cheekWidth,
                    center.y - 0.81f * cheekHeight
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 1/2f * cheekWidth,
                    center.y - cheekHeight
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 3/4f * cheekWidth,
                    center.y - 0.72f * cheekHeight
            ));
            cheek.add(new PointF(
                    rotated.get(8).x,
                    rotated.get(8).y
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 3/4f * cheekWidth,
                    center.y + 0.73f * cheekHeightOther
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 1/2f * cheekWidth,
                    center.y + cheekHeightOther
            ));
            cheek.add(new PointF(
                    rotated.get(0).x + 1/4f * cheekWidth,
                    center.y + 0.62f * cheekHeightOther
            ));


        }

        // Center lies on the pivot, so it keeps its position through both rotations.
        rotated = rotatePoints(angle, center, cheek);

        // Left appends 4, 3, 2, 1, 0, 7, 6, 5 and then center; right appends center and then 0 to
        // 7, so the two loops run in opposite directions and center sits at opposite ends of their
        // 9-point blocks.
        if (leftOrRight){

            mainContour.add(new PointF(
                    rotated.get(4).x,
                    rotated.get(4).y
            ));
            mainContour.add(new PointF(
                    rotated.get(3).x,
                    rotated.get(3).y
            ));
            mainContour.add(new PointF(
                    rotated.get(2).x,
                    rotated.get(2).y
            ));
            mainContour.add(new PointF(
                    rotated.get(1).x,
                    rotated.get(1).y
            ));
            mainContour.add(new PointF(
                    rotated.get(0).x,
                    rotated.get(0).y
            ));
            mainContour.add(new PointF(
                    rotated.get(7).x,
                    rotated.get(7).y
            ));
            mainContour.add(new PointF(
                    rotated.get(6).x,
                    rotated.get(6).y
            ));
            mainContour.add(new PointF(
                    rotated.get(5).x,
                    rotated.get(5).y
            ));
            mainContour.add(new PointF(
                    center.x, center.y
            ));
        } else{

            mainContour.add(new PointF(
                    center.x, center.y
            ));
            mainContour.add(new PointF(
                    rotated.get(0).x,
                    rotated.get(0).y
            ));
            mainContour.add(new PointF(
                    rotated.get(1).x,
                    rotated.get(1).y
            ));
            mainContour.add(new PointF(
                    rotated.get(2).x,
                    rotated.get(2).y
            ));
            mainContour.add(new PointF(
                    rotated.get(3).x,
                    rotated.get(3).y
            ));
            mainContour.add(new PointF(
                    rotated.get(4).x,
                    rotated.get(4).y
            ));
            mainContour.add(new PointF(
                    rotated.get(5).x,
                    rotated.get(5).y
            ));
            mainContour.add(new PointF(
                    rotated.get(6).x,
                    rotated.get(6).y
            ));
            mainContour.add(new PointF(
                    rotated.get(7).x,
                    rotated.get(7).y
            ));
        }

    }

    /**
     * Rebuilds 7 points from the raw points plus two extra points and appends them to mainContour.
     * At least three raw points are needed; indices 3 and 4 refer to the combined list, so whether
     * they are raw or extra points depends on how many raw points there are.
     */
    private static void buildNoseContour(
            ArrayList<PointF> mainContour,
            List<PointF> rawNoseContour,
            PointF additionalLeft,
            PointF additionalRight
    ) {
        ArrayList<PointF> nose = new ArrayList<>();

        for (int i = 0; i < rawNoseContour.size(); i++) {
            nose.add(new PointF(
                    rawNoseContour.get(i).x,
                    rawNoseContour.get(i).y)
            );
        }


        nose.add(new PointF(
                additionalLeft.x,
                additionalLeft.y
        ));
        nose.add(new PointF(
                additionalRight.x,
                additionalRight.y
        ));

        // Rotate around point 1 so that points 0 and 2 lie level, rebuild
        // the outline, then rotate it back
        float angle;
        PointF pivot;

        pivot = new PointF(nose.get(1).x, nose.get(1).y);
        // Rotating about point 1 rather than the midpoint of 0 and 2 still levels 0 and 2, but
        // their shared y generally differs from point 1's y.
        angle = (float) angleDegrees(nose.get(0), nose.get(2));


        ArrayList<PointF> rotated = rotatePoints(-angle, pivot, nose);

        // Width between the leveled points 0 and 2; height is the y span of all leveled points,
        // extra points included, and at least MIN_SPAN.
        final float noseWidth = Math.abs(rotated.get(2).x - rotated.get(0).x);
        final float noseHeight = listHeight(rotated);

        nose.clear();

        // Both ends are pulled 15 percent towards point 1; with point 0 at (100, 50) and point 1
        // at (140, 70) the new point is (106, 53).
        nose.add(interpolateXY(
                rotated.get(0), rotated.get(1),
                0.15f, 0.15f
        ));
        nose.add(new PointF(
                rotated.get(1).x, rotated.get(1).y
        ));
        nose.add(interpolateXY(
                rotated.get(2), rotated.get(1),
                0.15f, 0.15f
        ));
        // Each added point beside an end is moved 3 percent of the width away from the other end
        // and 30 percent of the height towards smaller y; a width of 50 and height of 30 give
        // moves of 1.5 in x and 9 in y.
        nose.add(new PointF(
                rotated.get(2).x + 0.03f * noseWidth,
                rotated.get(2).y - 0.30f * noseHeight
        ));

        nose.add(new PointF(
                rotated.get(3).x, rotated.get(3).y
        ));
        nose.add(new PointF(
                rotated.get(4).x, rotated.get(4).y
        ));
        nose.add(new PointF(
                rotated.get(0).x - 0.03f * noseWidth,
                rotated.get(0).y - 0.30f * noseHeight
        ));

        rotated = rotatePoints(angle, pivot, nose);


        // Appended order 4, 5, 3, 2, 1, 0, 6: the points from combined indices 3 and 4, the added
        // point beside end 2, the pulled-in end 2, point 1, the pulled-in end 0, and the added
        // point beside end 0.
        mainContour.add(new PointF(
                rotated.get(4).x, rotated.get(4).y
        ));
        mainContour.add(new PointF(
                rotated.get(5).x, rotated.get(5).y
        ));
        mainContour.add(new PointF(
                rotated.get(3).x, rotated.get(3).y
        ));
        mainContour.add(new PointF(
                rotated.get(2).x, rotated.get(2).y
        ));
        mainContour.add(new PointF(
                rotated.get(1).x, rotated.get(1).y
        ));
        mainContour.add(new PointF(
                rotated.get(0).x, rotated.get(0).y
        ));
        mainContour.add(new PointF(
                rotated.get(6).x, rotated.get(6).y
        ));
    }

}
