/*
 * Turns a list of body landmarks into the ordered control-point list for one of three view
 * layouts, and supplies the geometry helpers this needs. landmarksForType picks a builder by view
 * type. Each builder appends into one output list in a fixed order, and later steps read earlier
 * results by position in that list, so the call order inside a builder cannot change without
 * moving those indices. Several steps turn points with an android Matrix into a frame where a
 * chosen landmark line is level or vertical, place new points there by fixed ratios, then turn
 * them back. alignUpright and rotatedBounds straighten a landmark list and the source rectangle
 * together, while collectFaceContourPoints and addFacePoints bring face points into the same point
 * type with z set to 0.
 */
package com.evmelio.photo.surgery.uibody.util

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import com.google.mlkit.vision.common.PointF3D
import com.google.mlkit.vision.face.Face
import com.evmelio.photo.surgery.uibody.BodyEditViewModel
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object PoseConversion {

    private val TAG =" [ PoseConversion ] "

    // # ----------------------------------------------------------
    // #
    // # pick points
    // #
    // # ----------------------------------------------------------
    data class RotateInfo(
        val degree: Float,
        val cx: Float,
        val cy: Float,
        val rect: RectF
    )
    /**
     * Copies the x and y of the listed landmarks, in the order given, into one interleaved array
     * for Matrix.mapPoints; z is dropped. pickPoints(l, 1, 3) gives [l[1].x, l[1].y, l[3].x,
     * l[3].y], so the k-th index given is read back at 2k and 2k + 1. An index past the list end
     * throws.
     */
    private fun pickPoints(inputArray: List<PointF3D>, vararg indices: Int): FloatArray {
        // 지정된 배열 생성
        val outputArray = FloatArray(indices.size * 2)
        indices.forEachIndexed{ index, idx ->
            outputArray[index*2] = inputArray[idx].x
            outputArray[index*2+1] = inputArray[idx].y

        }
        return outputArray
    }
    /**
     * Interleaves every point as x, y in list order and drops z; callers keep z separately when
     * they rebuild points from the mapped array.
     */
    private fun flattenPoints(landmark: List<PointF3D>): FloatArray {
        val result = FloatArray(landmark.size * 2)
        for (i in landmark.indices) {
            result[i * 2] = landmark[i].x
            result[i * 2 + 1] = landmark[i].y
        }
        return result
    }

    // calculate rectangular area with flexibility based on scale
    fun computeBounds(
        result: ArrayList<PointF3D>,
        widthScale: Float = 1.2f,   // 기본 120%
        heightScale: Float = 1.2f,   // 기본 120%
        defaultMinX: Float = 0f,
        defaultMaxX: Float = 1f,
        defaultMinY: Float = 0f,
        defaultMaxY: Float = 1f,
        epsilon: Float = 0.01f
    ): RectF {

        // Each bound falls back to its default when the list is empty, so an empty list yields the
        // scaled default range, which clamps to 0.01 to 0.99 on both axes.
        val minX = result.minByOrNull { it.x }?.x ?: defaultMinX
        val maxX = result.maxByOrNull { it.x }?.x ?: defaultMaxX
        val minY = result.minByOrNull { it.y }?.y ?: defaultMinY
        val maxY = result.maxByOrNull { it.y }?.y ?: defaultMaxY

        val centerX = (minX + maxX) / 2f
        val centerY = (minY + maxY) / 2f

        // The box grows about its center, not its corner: x from 0.3 to 0.5 gives center 0.4 and
        // halfWidth 0.2 * 1.2 / 2 = 0.12, so the box spans 0.28 to 0.52.
        val halfWidth  = (maxX - minX) * widthScale / 2f
        val halfHeight = (maxY - minY) * heightScale / 2f

        // Each side is clamped to stay epsilon inside the default range; with the defaults a side
        // at -0.1 becomes 0.01 and one at 1.1 becomes 0.99.
        return RectF(
            max(defaultMinX + epsilon, centerX - halfWidth),
            max(defaultMinY + epsilon, centerY - halfHeight),
            min(defaultMaxX - epsilon, centerX + halfWidth),
            min(defaultMaxY - epsilon, centerY + halfHeight)
        )
    }

    // rotate the landmarks until the nose-hip line stands upright and return rotation information
    fun alignUpright(inout: ArrayList<PointF3D>, sourceWidth: Int, sourceHeight: Int, maxTiltDegree: Int) : RotateInfo {
        // With fewer than 33 points the list is left as is and the result carries a zero angle, a
        // zero pivot and an empty rect.
        if (inout.size < 33)
            return RotateInfo(0f, 0f, 0f, RectF())

        // store nose, center, rotation angle temporarily
        val n = inout[0]
        val c = midpointLandmark(inout[24], inout[23])
        // rotation pivot, halfway between nose and hip center
        val pivot = midpointLandmark(n, c)
        // angleBetween gives the direction from n to c in radians with y pointing down, so 90
        // minus it in degrees is the clockwise turn that puts c straight below n. c directly below
        // n gives atan2 = 90 and degree 0; c directly right gives degree 90; c directly above
        // gives 180. The value runs from -90 up to 270 and is not folded into plus or minus 180.
        val degree = 90 + Math.toDegrees(-angleBetween(n, c).toDouble())

        StringBuilder().append(" ================> getRotatedLandmark degree ").append(degree)
        // Only a tilt whose absolute value exceeds maxTiltDegree is corrected; a smaller tilt
        // takes the early return below, which leaves the points unchanged.
        if (abs(degree) > maxTiltDegree) {
            val matrix = Matrix()
            matrix.postRotate(degree.toFloat(), pivot.x, pivot.y)

            // transform tilted landmark coordinates as if they were stood upright
            val rotatePoints = flattenPoints(inout)
            // mapPoints works in place on the interleaved array, turning every landmark about the
            // pivot by the same angle.
            matrix.mapPoints(rotatePoints)

            // store z-axis values of landmarks
            val zPoints = ArrayList<Float>(inout.size)
            inout.indices.forEach { index ->
                zPoints.add(inout[index].z)
            }

            // The source rectangle (0, 0, sourceWidth, sourceHeight) is turned by the same angle
            // about the same pivot, so its size must be in the same units as the landmark
            // coordinates.
            val bounds = rotatedBounds(sourceWidth, sourceHeight, degree.toFloat(), pivot.x, pivot.y)

            // align top-left corner of rotated rectangle to (0, 0)
            val dx = -bounds.left
            val dy = -bounds.top
            bounds.offset(dx,dy)

            // store upright coordinates to return
            inout.clear()
            for (index in zPoints.indices) {
                val px = rotatePoints[index * 2] + dx
                val py = rotatePoints[index * 2 + 1] + dy
                val z = zPoints[index]
                inout.add(PointF3D.from(px, py, z))
            }

            // The rect's width and height are those of the turned source: 100 by 50 turned 90
            // degrees gives 50 by 100, with left and top at 0.
            return RotateInfo(
                degree.toFloat(),
                pivot.x + dx,      // 중심 X
                pivot.y + dy,      // 중심 Y
                bounds
            )
        }
        // Below the threshold the angle is reported as 0 and the rect is empty, while the pivot is
        // still returned, unshifted.
        return RotateInfo(0f,  pivot.x, pivot.y, RectF())
    }

    // add selected face points (1-based indices) to the landmarks
    fun addFacePoints(listFace: ArrayList<PointF>, landmarks: ArrayList<PointF3D>) {
        // The 28 indices are 1-based and addPointsByIndex subtracts 1, so listFace needs at least
        // 72 entries; the points go after whatever landmarks already holds, with z set to 0.
        addPointsByIndex(
            listFace, landmarks,
            4, 5, 6, 8, 9, 10, 14, 16, 18, 21, 22, 23, 24, 25, 28, 29, 30, 36, 38, 46, 48, 51,
            53, 55, 58, 60, 70, 72
        )


    }

    // get middle point between two points
    fun midpoint(p1: PointF, p2: PointF): PointF = PointF((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f)
    /**
     * Unlike the 2D helpers, this one averages z as well.
     */
    fun midpointLandmark(p1: PointF3D, p2: PointF3D): PointF3D = PointF3D.from((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f, (p1.z + p2.z) / 2f)
    fun averageXOf(p1: PointF3D, p2: PointF3D) = (p1.x + p2.x) / 2f

    // get distance between two points
    fun distancePoints(a: PointF, b: PointF): Float {
        val dx = a.x - b.x    // x 차이
        val dy = a.y - b.y    // y 차이
        return sqrt(dx * dx + dy * dy) // 유클리드 거리 계산
    }

    /**
     * Only x and y count; the landmarks' z is ignored.
     */
    fun distanceLandmarks(p1: PointF3D, p2: PointF3D): Float {
        val dx = p2.x - p1.x    // x 차이
        val dy = p2.y - p1.y    // y 차이
        return sqrt(dx * dx + dy * dy) // 유클리드 거리 계산
    }

    // # ----------------------------------------------------------
    // #
    // # Pose Landmark Selector , Landmark
    // # view type 에 따른 기준점
    // #
    // # ----------------------------------------------------------
    fun getLandmark20(list: ArrayList<PointF3D>, vType: GLPoseData.ViewType): PointF3D {
        // vType is not read here or in the three selectors below; each returns a fixed index, or
        // for the wrist a fixed pair.
        return list[20]
    }
    fun getLandmark13(list: ArrayList<PointF3D>, vType: GLPoseData.ViewType): PointF3D {
        return list[13]
    }
    fun getNoseLandmark(list: ArrayList<PointF3D>, vType: GLPoseData.ViewType): PointF3D {
        return list[0]
    }
    fun getWristCenter(list: ArrayList<PointF3D>, vType: GLPoseData.ViewType): PointF3D {
        // The result's z is the mean of the z values of points 17 and 16.
        return midpointLandmark(list[17], list[16])
    }

    /**
     * atan2 of the vector from p1 to p2, in radians from -pi to pi; with y growing downward, p2
     * directly right of p1 gives 0 and directly below gives pi / 2.
     */
    private fun angleBetween(p1: PointF3D, p2: PointF3D): Float = atan2((p2.y - p1.y).toDouble(), (p2.x - p1.x).toDouble()).toFloat()
    fun getTag() = TAG

    // clamp x to [xMin, xMax] and y to [yMin, yMax]; the max bound wins if the bounds cross
    private fun clampPoint(p: PointF3D, xMin: Float, yMin: Float, xMax: Float, yMax: Float): PointF3D {
        // In the crossing case x = 0.5 with xMin 0.6 and xMax 0.4 is first raised to 0.6, then
        // lowered to 0.4.
        val x = p.x.coerceAtLeast(xMin).coerceAtMost(xMax)
        val y = p.y.coerceAtLeast(yMin).coerceAtMost(yMax)
        // z passes through unchanged, so clamped landmarks keep their depth.
        return PointF3D.from(x, y, p.z)
    }
    private fun sortByX(list: ArrayList<PointF3D>): ArrayList<PointF3D> {
        val copy = ArrayList(list)
        if (copy.size > 1)
            copy.sortWith(compareBy { it.x })
        return copy
    }
    private fun sortByY(list: ArrayList<PointF3D>): ArrayList<PointF3D> {
        val copy = ArrayList(list)
        if (copy.size > 1)
            copy.sortWith(compareBy { it.y })
        return copy
    }


    // # ----------------------------------------------------------
    // #
    // # make Landmark list by GLPoseData.GL_LANDMARK_ View Type
    // #
    // # ----------------------------------------------------------
    fun landmarksForType(
        list: List<PointF3D>,
        type: GLPoseData.ViewType = BodyEditViewModel.currentViewType()
    ) : ArrayList<PointF3D> {

        val outList = ArrayList<PointF3D>()

        // Type1 yields 37 points (11 copied landmarks, 3 head points, 7 center points, 16 face box
        // points), Type2 yields 35 and Type3 yields 43; any other type falls back to the Type1
        // layout. The default type is read from BodyEditViewModel on each call that omits it.
        when (type) {
            GLPoseData.ViewType.Type1 -> buildLayoutType1(list, outList)  // face
            GLPoseData.ViewType.Type2 -> buildLayoutType2(list, outList)  // half body + face
            GLPoseData.ViewType.Type3 -> buildLayoutType3(list, outList)  // full body + face
            else -> buildLayoutType1(list, outList)
        }

        return outList
    }

    // Type1), face box
    private fun buildLayoutType1(
        fullLms: List<PointF3D>,
        out: ArrayList<PointF3D>
    ) {
        // Every builder starts with these 14 points at indices 0 to 13, and later steps read out
        // by position, so this call has to stay first.
        addRotatedBodyPoints(fullLms, out)
        addCenterPoints(fullLms, out)
        // addFaceBoxPoints reads out[11] to out[19], which after the two calls above are the three
        // head points, landmarks 11, 12, 23 and 24, and the two side centers.
        addFaceBoxPoints(fullLms, out)
    }

    // Type2), half body + face landmark
    private fun buildLayoutType2(
        fullLms: List<PointF3D>,
        out: ArrayList<PointF3D>,
    ) {
        addRotatedBodyPoints(fullLms, out)
        addCenterAndLimbPoints(fullLms, out)
        // The bounds taken in addHalfBodyPoints cover all 25 points present here, the clamped
        // elbows and knees included.
        addHalfBodyPoints(out)
    }

    // Type3), full body + face landmark
    private fun buildLayoutType3(
        fullLms: List<PointF3D>,
        out: ArrayList<PointF3D>,
    ) {
        addRotatedBodyPoints(fullLms, out)
        addRotatedHandPoints(fullLms, out)
        addLegPoints(fullLms, out)
        // The list now holds 33 points: 14 from the first call, 4 landmarks and 9 arm points, then
        // 6 leg points; addFullBodyPoints reads the finger points at 23 and 26 and the foot points
        // at 31 and 32.
        addFullBodyPoints(out)
    }

    // copies the first 11 landmarks and adds 3 head points computed in the upright (eye-level) frame
    private fun addRotatedBodyPoints(fullLms: List<PointF3D>, out: ArrayList<PointF3D>) {
        // Rotating about point 0 by minus the direction from point 8 to point 7 makes that line
        // horizontal with 7 on the right, so the vertical offsets below are measured in a level
        // frame; a line tilted down 10 degrees gets a -10 degree turn.
        val angle = -angleBetween(fullLms[8], fullLms[7])
        val matrix = Matrix()
        matrix.postRotate(Math.toDegrees(angle.toDouble()).toFloat(), fullLms[0].x, fullLms[0].y)
        // In pts, landmark 1 sits at 0-1, 3 at 2-3, 7 at 4-5, 9 at 6-7, 10 at 8-9, 8 at 10-11, 6
        // at 12-13 and 4 at 14-15.
        val pts = pickPoints(fullLms, 1, 3, 7, 9, 10, 8, 6, 4)
        matrix.mapPoints(pts)

        val headPoints = ArrayList<PointF>()
        // The first head point goes above landmark 1 by 0.7 times the vertical gap from 1 down to
        // 9: with y 0.30 for 1 and 0.36 for 9 the rise is 0.102 and the point lands at 0.258, at
        // the mean x of 1 and 3.
        val firstRise = (pts[7] - pts[1]) * 1.7f
        val firstX = (pts[0] + pts[2]) / 2f
        headPoints.add(PointF(firstX, pts[7] - firstRise))
        // The second point mirrors this on the other side, from the gap between 4 and 10 and the
        // mean x of 6 and 4.
        val secondRise = (pts[9] - pts[15]) * 1.7f
        val secondX = (pts[12] + pts[14]) / 2f
        headPoints.add(PointF(secondX, pts[9] - secondRise))
        val lowerX = (pts[8] + pts[6]) / 2f
        // The third point sits below the midpoint of 9 and 10 by 0.36 times the mean of the two
        // rises, at their mean x.
        val lowerY = (pts[9] + pts[7]) / 2f + (firstRise + secondRise) / 2f * 0.36f
        headPoints.add(PointF(lowerX, lowerY))

        // rotate the new points back into image space
        val headPts = flattenPointFs(headPoints)
        matrix.reset()
        // The inverse turn about the same center returns the three points to image coordinates;
        // they get z = 0, while the 11 copied landmarks keep their own values and are never
        // rotated.
        matrix.postRotate(Math.toDegrees(-angle.toDouble()).toFloat(), fullLms[0].x, fullLms[0].y)
        matrix.mapPoints(headPts)

        for (i in 0 until 11) {
            out.add(PointF3D.from(fullLms[i].x, fullLms[i].y, fullLms[i].z))
        }
        for (i in 0 until headPts.size / 2) {
            out.add(PointF3D.from(headPts[i * 2], headPts[i * 2 + 1], 0f))
        }
    }

    // shoulders and hips, the two side centers and the torso center
    private fun addCenterPoints(fullLms: List<PointF3D>, out: ArrayList<PointF3D>) {
        // p1 and p2 are the midpoints of 11 with 23 and of 12 with 24, and center is their
        // midpoint, all with z = 0; the list gets 11, 12, 23, 24, then p1, p2 and center.
        val p1 = PointF3D.from((fullLms[11].x + fullLms[23].x) / 2f, (fullLms[11].y + fullLms[23].y) / 2f, 0f)
        val p2 = PointF3D.from((fullLms[12].x + fullLms[24].x) / 2f, (fullLms[12].y + fullLms[24].y) / 2f, 0f)
        val center = PointF3D.from((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f, 0f)
        for (index in intArrayOf(11, 12, 23, 24)) {
            out.add(PointF3D.from(fullLms[index].x, fullLms[index].y, fullLms[index].z))
        }
        out.add(PointF3D.from(p1.x, p1.y, p1.z))
        out.add(PointF3D.from(p2.x, p2.y, p2.z))
        out.add(PointF3D.from(center.x, center.y, center.z))
    }

    // center points plus elbows and knees kept on their side of the body
    private fun addCenterAndLimbPoints(fullLms: List<PointF3D>, out: ArrayList<PointF3D>) {
        val p1 = PointF3D.from((fullLms[11].x + fullLms[23].x) / 2f, (fullLms[11].y + fullLms[23].y) / 2f, 0f)
        val p2 = PointF3D.from((fullLms[12].x + fullLms[24].x) / 2f, (fullLms[12].y + fullLms[24].y) / 2f, 0f)
        val center = PointF3D.from((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f, 0f)
        for (index in intArrayOf(11, 12, 23, 24)) {
            out.add(PointF3D.from(fullLms[index].x, fullLms[index].y, fullLms[index].z))
        }
        out.add(PointF3D.from(p1.x, p1.y, p1.z))
        out.add(PointF3D.from(p2.x, p2.y, p2.z))
        out.add(PointF3D.from(center.x, center.y, center.z))

        val largerXElbow: PointF3D
        val smallerXElbow: PointF3D
        // Elbows 13 and 14 are ordered by x, not by index, with 14 counted as larger on a tie. The
        // larger is kept to x from point 11 up to 1 and y between points 11 and 23; the smaller to
        // x from 0 up to point 12 and y between points 12 and 24.
        if (fullLms[13].x > fullLms[14].x) {
            largerXElbow = fullLms[13]
            smallerXElbow = fullLms[14]
        } else {
            largerXElbow = fullLms[14]
            smallerXElbow = fullLms[13]
        }
        out.add(clampPoint(largerXElbow, fullLms[11].x, fullLms[11].y, 1f, fullLms[23].y))
        out.add(clampPoint(smallerXElbow, 0f, fullLms[12].y, fullLms[12].x, fullLms[24].y))

        val largerXKnee: PointF3D
        val smallerXKnee: PointF3D
        // Knees 25 and 26 are ordered the same way, with 26 counted as larger on a tie.
        if (fullLms[25].x > fullLms[26].x) {
            largerXKnee = fullLms[25]
            smallerXKnee = fullLms[26]
        } else {
            smallerXKnee = fullLms[25]
            largerXKnee = fullLms[26]
        }
        val hipCenterX = averageXOf(fullLms[24], fullLms[23])
        // The knee limits scale with the body: hips at x 0.4 and 0.6 give center 0.5 and range
        // 0.3, so x limits of 0.65 for the larger-x knee and 0.35 for the smaller; point 23 at y
        // 0.6 and point 11 at 0.3 give offset 0.03, so both knees stay at y 0.63 or more.
        val kneeRange = abs(fullLms[23].x - fullLms[24].x) * 1.5f
        val kneeOffsetY = abs(fullLms[23].y - fullLms[11].y) * 0.1f
        val kneeMinY = fullLms[23].y + kneeOffsetY
        val halfRange = kneeRange / 2f
        // The larger-x knee gets only an upper x limit and the smaller-x knee only a lower one;
        // both are capped at y 1.
        out.add(clampPoint(largerXKnee, 0f, kneeMinY, hipCenterX + halfRange, 1f))
        out.add(clampPoint(smallerXKnee, hipCenterX - halfRange, fullLms[23].y + kneeOffsetY, 1f, 1f))
    }

    // shoulders and hips plus arm points computed in the frame where the hips are level
    private fun addRotatedHandPoints(fullLms: List<PointF3D>, out: ArrayList<PointF3D>) {
        val p1 = PointF3D.from((fullLms[11].x + fullLms[23].x) / 2f, (fullLms[11].y + fullLms[23].y) / 2f, 0f)
        val p2 = PointF3D.from((fullLms[12].x + fullLms[24].x) / 2f, (fullLms[12].y + fullLms[24].y) / 2f, 0f)
        val center = PointF3D.from((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f, 0f)
        // The turn is about center and makes the line from p2 to p1, the two side centers,
        // horizontal with p1 on the right, so p1's side becomes the larger-x side.
        val angle = -angleBetween(p2, p1)
        val matrix = Matrix()
        matrix.postRotate(Math.toDegrees(angle.toDouble()).toFloat(), center.x, center.y)
        // landmarks 11 ~ 24
        val pts0 = pickPoints(fullLms, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24)
        // Landmark n sits at pts0[2 * (n - 11)], so 11 is at 0, 13 at 4, 15 at 8, 19 at 16 and 23
        // at 24.
        matrix.mapPoints(pts0)

        val armPoints = ArrayList<PointF>()
        // An elbow or hand whose x falls inside p1's x (the mean of 11 and 23) is moved out to
        // center.x plus 1.2 times the distance from center to point 11: center x 0.5 and point 11
        // at 0.6 put it at 0.62. The moved elbow takes center's y; the hand keeps its own y.
        val rightReach = abs(pts0[0] - center.x) * 1.2f
        val rightLimitX = averageXAt(pts0, 0, 12)
        val rightElbow = if (pts0[4] < rightLimitX)
            PointF3D.from(center.x + rightReach, center.y, 0f)
        else
            PointF3D.from(pts0[4], pts0[5], 0f)
        val rightHand = if (pts0[8] < rightLimitX)
            PointF3D.from(center.x + rightReach, pts0[9], 0f)
        else
            PointF3D.from(pts0[8], pts0[9], 0f)
        // The finger keeps the original offset from point 15 to point 19, added to the hand, moved
        // or not.
        val deltaRightHand = PointF(pts0[16] - pts0[8], pts0[17] - pts0[9])
        val rightFinger = PointF3D.from(rightHand.x + deltaRightHand.x, rightHand.y + deltaRightHand.y, 0f)

        // The other side mirrors this with points 12, 14, 16, 20 and 24, moving points whose x
        // exceeds p2's x to center.x minus the reach.
        val leftReach = abs(pts0[2] - center.x) * 1.2f
        val leftLimitX = averageXAt(pts0, 1, 13)
        val leftElbow = if (pts0[6] > leftLimitX)
            PointF3D.from(center.x - leftReach, center.y, 0f)
        else
            PointF3D.from(pts0[6], pts0[7], 0f)
        val leftHand = if (pts0[10] > leftLimitX)
            PointF3D.from(center.x - leftReach, pts0[11], 0f)
        else
            PointF3D.from(pts0[10], pts0[11], 0f)
        val deltaLeftHand = PointF(pts0[18] - pts0[10], pts0[19] - pts0[11])
        val leftFinger = PointF3D.from(leftHand.x + deltaLeftHand.x, leftHand.y + deltaLeftHand.y, 0f)

        // The nine arm points are the two side centers and center, then elbow, hand and finger for
        // each side; the first three map back onto p1, p2 and center.
        armPoints.add(PointF(averageXAt(pts0, 0, 12), averageYAt(pts0, 0, 12)))
        armPoints.add(PointF(averageXAt(pts0, 1, 13), averageYAt(pts0, 1, 13)))
        armPoints.add(PointF(center.x, center.y))
        armPoints.add(PointF(rightElbow.x, rightElbow.y))
        armPoints.add(PointF(rightHand.x, rightHand.y))
        armPoints.add(PointF(rightFinger.x, rightFinger.y))
        armPoints.add(PointF(leftElbow.x, leftElbow.y))
        armPoints.add(PointF(leftHand.x, leftHand.y))
        armPoints.add(PointF(leftFinger.x, leftFinger.y))

        val armPts = flattenPointFs(armPoints)
        matrix.reset()
        // The inverse turn returns the arm points to image coordinates with z = 0; landmarks 11,
        // 12, 23 and 24 are copied ahead of them unrotated.
        matrix.postRotate(Math.toDegrees(-angle.toDouble()).toFloat(), center.x, center.y)
        matrix.mapPoints(armPts)

        for (index in intArrayOf(11, 12, 23, 24)) {
            out.add(PointF3D.from(fullLms[index].x, fullLms[index].y, fullLms[index].z))
        }
        for (i in 0 until armPts.size / 2) {
            out.add(PointF3D.from(armPts[i * 2], armPts[i * 2 + 1], 0f))
        }
    }

    // knees, ankles and feet kept on their side of the hip center and below each other
    private fun addLegPoints(fullLms: List<PointF3D>, out: ArrayList<PointF3D>) {
        val hipCenter = midpointLandmark(fullLms[24], fullLms[23])
        // Points on the 25, 27, 31 chain stay at least 0.01 right of the hip center x and those on
        // the 26, 28, 32 chain at least 0.01 left of it; each ankle and foot sits at least 0.01
        // below the point above. The caps 0.97, 0.98 and 0.99 keep that order at the bottom: a
        // knee at 0.97 forces its ankle to 0.98 and foot to 0.99. z is kept.
        val rightKnee = clampPoint(fullLms[25], hipCenter.x + 0.01f, hipCenter.y, 1f, 0.97f)
        val leftKnee = clampPoint(fullLms[26], 0f, hipCenter.y, hipCenter.x - 0.01f, 0.97f)
        val rightAnkle = clampPoint(fullLms[27], hipCenter.x + 0.01f, rightKnee.y + 0.01f, 1f, 0.98f)
        val leftAnkle = clampPoint(fullLms[28], 0f, leftKnee.y + 0.01f, hipCenter.x - 0.01f, 0.98f)
        val rightFoot = clampPoint(fullLms[31], hipCenter.x + 0.01f, rightAnkle.y + 0.01f, 1f, 0.99f)
        val leftFoot = clampPoint(fullLms[32], 0f, leftAnkle.y + 0.01f, hipCenter.x - 0.01f, 0.99f)
        out.add(rightKnee)
        out.add(leftKnee)
        out.add(rightAnkle)
        out.add(leftAnkle)
        out.add(rightFoot)
        out.add(leftFoot)
    }

    private fun addGridPoints(fullLms: List<PointF3D>, out: ArrayList<PointF3D>) {

        // bounding box of the current points, enlarged by 120% and kept inside [0, 1]
        val minX = out.minByOrNull { it.x }?.x ?: 0f
        val maxX = out.maxByOrNull { it.x }?.x ?: 1f
        val minY = out.minByOrNull { it.y }?.y ?: 0f
        val maxY = out.maxByOrNull { it.y }?.y ?: 1f

        val centerX = (minX + maxX) / 2f
        val centerY = (minY + maxY) / 2f

        val halfWidth  = (maxX - minX) * 1.2f / 2f
        val halfHeight = (maxY - minY) * 1.2f / 2f

        val ext = RectF(
            max(0f, centerX - halfWidth),
            max(0f, centerY - halfHeight),
            min(1f, centerX + halfWidth),
            min(1f, centerY + halfHeight)
        )

        val width  = ext.width()
        val height = ext.height()

        // number of divisions
        val hdiv = width / 4
        val vdiv = height / 5

        // line = list of vertices
        // vertex = pair of x and y values (x and y have same count)
        val lineVertex = sortByY(out)

        // --------------------------------------------------------------------------------------
        // extract horizontal lines
        // --------------------------------------------------------------------------------------
        for (seg in 0 until 4) {

            // left line
            var segX = ext.centerX()
            // right line
            var segRightX = ext.centerX()

            for(p in lineVertex) {
                if( p.y in (ext.top  + (seg+1) * vdiv  - vdiv)..(ext.top + (seg+1) * vdiv + vdiv)) {
                    if( p.x < segX )
                        segX = p.x - 0.08f
                    if( p.x > segRightX )
                        segRightX = p.x + 0.08f
                }
                // p 는 다음 라인이므로 루프 계속 돌 필요 없다.
                if(p.y > ext.top + vdiv * seg + vdiv)
                    break
            }
            out.add(PointF3D.from(max(ext.left + 0.01f, segX), ext.top + (seg + 1) * vdiv,0f))
            out.add(PointF3D.from(min(ext.right -  0.01f, segRightX),ext.top + (seg + 1) * vdiv, 0f))
        }

        // --------------------------------------------------------------------------------------
        // extract vertical line
        // --------------------------------------------------------------------------------------
        val columnVertex = sortByX(out)
        for (seg in 0 until 3) {
            // left line
            var segY = ext.centerY()
            // right line
            var segRightY = ext.centerY()

            for(p in columnVertex) {
                if( p.x in ext.left + (seg+1) * hdiv - hdiv ..(ext.left + (seg+1) * hdiv + hdiv)) {
                    if( p.y < segY )
                        segY = p.y - 0.08f
                    if( p.y > segRightY )
                        segRightY = p.y + 0.08f
                }
                if(p.x > ext.left + hdiv * seg + hdiv)
                    break
            }
            out.add(PointF3D.from(ext.left + (seg + 1) * hdiv, max(ext.top + 0.01f, segY),0f))
            out.add(PointF3D.from(ext.left + (seg + 1) * hdiv,min(ext.bottom - 0.01f, segRightY), 0f))
        }


        StringBuilder().append(" ======================= makeExt : $minX, $maxX, $minY, $maxY =================")
        StringBuilder().append(" ===== > mod $ext ========")
    }

    private fun addFaceBoxPoints(fullLms: List<PointF3D>, out: ArrayList<PointF3D> ) {
        // bounding box of the current points, enlarged
        val faceExt = computeBounds(out, widthScale = 1.5f, heightScale = 1.35f)

        // The twelve border points run from the top-left corner down the left side, along the
        // bottom, up the right side and back along the top. ML and MR take the y of the third head
        // point, BL the y of p2, RT the y of p1, BR the mean x of out[16] and out[17], TC the mean
        // x of the first two head points, and TCR and TCL halve the top edge on each side of TC.
        val TL = PointF3D.from(faceExt.left, faceExt.top,0f)
        val ML = PointF3D.from(faceExt.left,  out[13].y, 0f)
        val BL = PointF3D.from(faceExt.left,  out[19].y, 0f)

        val BC = PointF3D.from(faceExt.left,  faceExt.bottom, 0f)
        val BR = PointF3D.from(average(out[17].x, out[16].x),  faceExt.bottom, 0f)
        val RC = PointF3D.from(faceExt.right,  faceExt.bottom, 0f)

        val RT = PointF3D.from(faceExt.right,  out[18].y, 0f)
        val MR = PointF3D.from(faceExt.right,  out[13].y, 0f)
        val TR = PointF3D.from(faceExt.right,  faceExt.top, 0f)
        val TC = PointF3D.from(average(out[12].x, out[11].x),  faceExt.top, 0f)
        val TCR = PointF3D.from(average(TC.x, faceExt.right),  faceExt.top, 0f)
        val TCL = PointF3D.from(average(TC.x, faceExt.left),  faceExt.top, 0f)

        out.add( TL )
        out.add( ML )
        out.add( BL )
        out.add( BC )
        out.add( BR )
        out.add( RC )
        out.add( RT )
        out.add( MR )
        out.add( TR )
        out.add( TCR )
        out.add( TC )
        out.add( TCL )

        // Four more points sit halfway between a border point and a landmark: TL with 6, ML with
        // 8, TR with 3 and MR with 7; the list then ends at 37 points.
        out.add( PointF3D.from( average(TL.x, fullLms[6].x), average(TL.y, fullLms[6].y) , 0f ) )
        out.add( PointF3D.from( average(ML.x, fullLms[8].x), average(ML.y, fullLms[8].y) , 0f ) )

        out.add( PointF3D.from( average(TR.x, fullLms[3].x), average(TR.y, fullLms[3].y) , 0f ) )
        out.add( PointF3D.from( average(MR.x, fullLms[7].x), average(MR.y, fullLms[7].y) , 0f ) )
    }

    private fun addHalfBodyPoints(list: ArrayList<PointF3D>) {
        // The bounds use the default 120 percent growth; the ten points appended run from the
        // top-left corner down the left side, along the bottom and up the right side to a top
        // point at the mean x of the first two head points.
        val ext = computeBounds(list)
        list.add(PointF3D.from(ext.left,  ext.top, 0f))
        // Every index read here is below 25, so points appended in this method never shift them;
        // 16 and 17 are landmarks 23 and 24, 23 and 24 the two knees. Type2
        // ends with 35 points.
        list.add(PointF3D.from( ext.left,  average(ext.top, list[17].y), 0f))
        list.add(PointF3D.from( ext.left,  average(list[17].y, ext.bottom), 0f))
        list.add(PointF3D.from(ext.left,  ext.bottom, 0f))
        list.add(PointF3D.from( average(list[24].x, list[23].x), ext.bottom, 0f))
        list.add(PointF3D.from( ext.right,  ext.bottom, 0f))
        list.add(PointF3D.from(ext.right,  average(list[16].y, ext.bottom), 0f))
        list.add(PointF3D.from( ext.right,  average(ext.top, list[16].y), 0f))
        list.add(PointF3D.from( ext.right,  ext.top, 0f))
        list.add(PointF3D.from( average(list[12].x, list[11].x), ext.top, 0f))
    }

    private fun addFullBodyPoints(list: ArrayList<PointF3D>) {
        // Same ten-point loop over all 33 points; the left side splits at the y of the finger
        // point at list[26], the right at list[23], and the bottom point takes the mean x of the
        // foot points. Every index read is below 33, so appended points never shift them.
        val ext = computeBounds(list)
        list.add(PointF3D.from( ext.left,  ext.top, 0f))
        list.add(PointF3D.from( ext.left,  average(ext.top, list[26].y), 0f))
        list.add(PointF3D.from( ext.left,  average(list[26].y, ext.bottom), 0f))
        list.add(PointF3D.from( ext.left,  ext.bottom, 0f))
        list.add(PointF3D.from( average(list[32].x, list[31].x), ext.bottom, 0f))
        list.add(PointF3D.from( ext.right,  ext.bottom, 0f))
        list.add(PointF3D.from( ext.right,  average(list[23].y, ext.bottom), 0f))
        list.add(PointF3D.from( ext.right,  average(ext.top, list[23].y), 0f))
        list.add(PointF3D.from( ext.right,  ext.top, 0f))
        list.add(PointF3D.from( average(list[12].x, list[11].x), ext.top, 0f))
    }

    fun rotatedBounds(w: Int, h: Int, angleDeg: Float, cx: Float, cy: Float): RectF {
        // setRotate replaces any prior state; the four corners of (0, 0, w, h) are mapped and
        // their min and max give the axis-aligned box around the turned rectangle. w = 100, h = 50
        // turned 90 degrees about (0, 0) sends the corners to (0, 0), (0, 100), (-50, 100) and
        // (-50, 0), so the box is left -50, top 0, right 0, bottom 100.
        val m = Matrix().apply { setRotate(angleDeg, cx, cy) }
        val corners = floatArrayOf(
            0f, 0f,
            w.toFloat(), 0f,
            w.toFloat(), h.toFloat(),
            0f, h.toFloat()
        )
        val rot = FloatArray(8)
        m.mapPoints(rot, corners)

        val left   = rot[0].coerceAtMost(rot[2]).coerceAtMost(rot[4]).coerceAtMost(rot[6])
        val top    = rot[1].coerceAtMost(rot[3]).coerceAtMost(rot[5]).coerceAtMost(rot[7])
        val right  = rot[0].coerceAtLeast(rot[2]).coerceAtLeast(rot[4]).coerceAtLeast(rot[6])
        val bottom = rot[1].coerceAtLeast(rot[3]).coerceAtLeast(rot[5]).coerceAtLeast(rot[7])

        return RectF(left, top, right, bottom)
    }

    // rotate around c1 so that the p1-c1 line becomes vertical
    fun rotateHeadToVertical(list: ArrayList<PointF3D>, p1: PointF3D, c1: PointF3D) : ArrayList<PointF3D> {
        // Builds a new list and leaves the input as is; unlike alignUpright it turns at any angle,
        // uses c1 as the pivot and applies no shift afterwards.
        val rotatedPoints = ArrayList<PointF3D>()
        // calculate necessary angle by head tilt
        val angle = 90 + Math.toDegrees(-angleBetween(p1, c1).toDouble())
        StringBuilder().append(" =========> rotateHeadToVertical !! ").append(angle)

        val matrix = Matrix()

        // center point and angle to rotate
        matrix.postRotate(angle.toFloat(), c1.x, c1.y)

        // transform tilted landmark coordinates as if they were stood upright
        val rotatePoints = flattenPoints(list)
        matrix.mapPoints(rotatePoints)

        // z is copied from the input by index; x and y come from the mapped array.
        for (index in list.indices) {
            rotatedPoints.add(
                PointF3D.from(
                    rotatePoints[index * 2],
                    rotatePoints[index * 2 + 1],
                    list[index].z
                )
            )
        }
        return rotatedPoints
    }

    /**
     * Interleaves PointF values as x, y for Matrix.mapPoints, the same layout flattenPoints gives
     * for landmarks.
     */
    private fun flattenPointFs(pairs: List<PointF>) : FloatArray {
        val result = FloatArray(pairs.size * 2)
        for (i in pairs.indices) {
            result[i * 2] = pairs[i].x
            result[i * 2 + 1] = pairs[i].y
        }
        return result
    }

    /**
     * Collects 11 face contour points normalized by the bitmap size; the list is cleared if any is missing.
     */
    fun collectFaceContourPoints(face: Face, bmpSize: PointF, list: ArrayList<PointF3D>) {

        // A null point is skipped, which is what makes the final count drop below 11; each kept
        // point is divided by bmpSize, giving coordinates relative to the bitmap.
        fun addAtomicPoint(p: PointF?) {
            if (p == null) return
            list.add(PointF3D.from(p.x / bmpSize.x, p.y / bmpSize.y, 0f))
        }

        fun Face.contourPoint(
            type: Int,
            pointIndex: Int
        ): PointF? {
            // A contour type with no contour gives null; pointIndex has to lie within that
            // contour's point list.
            return getContour(type)?.points?.get(pointIndex)
        }

        // The eleven reads use raw contour type numbers and point indices; their order fixes the
        // order of the points in list.
        addAtomicPoint(face.contourPoint(12, 1))

        addAtomicPoint(face.contourPoint(7, 0))
        addAtomicPoint(face.contourPoint(7, 4))
        addAtomicPoint(face.contourPoint(7, 8))

        addAtomicPoint(face.contourPoint(6, 8))
        addAtomicPoint(face.contourPoint(6, 4))
        addAtomicPoint(face.contourPoint(6, 0))

        addAtomicPoint(face.contourPoint(1, 9))
        addAtomicPoint(face.contourPoint(1, 27))

        addAtomicPoint(face.contourPoint(8, 10))
        addAtomicPoint(face.contourPoint(8, 0))

        val size = list.size
        StringBuilder().append(" ### detectFace landmark size : ").append(size)
        // All or nothing: if any point was missing the list is emptied. The count includes entries
        // present before the call, so the test only works this way when list starts empty.
        if ( list.size != 11)
            list.clear()
    }

    /**
     * Indices are 1-based; each adds the point at index - 1 with z = 0, so 0 or a value above
     * fullLms.size throws.
     */
    private fun addPointsByIndex(fullLms: ArrayList<PointF>, out: ArrayList<PointF3D>, vararg indices: Int) {
        indices.forEach { index ->
            // 인덱스 조정 위해 -1보정.
            out.add( PointF3D.from(fullLms[index-1].x, fullLms[index-1].y, 0f) )
        }
    }

    private fun average(a: Float, b: Float) =  (a + b) / 2f
    /**
     * Point k of an interleaved array is read at 2k for x and 2k + 1 for y; averageXAt(pts0, 0,
     * 12) is the mean x of the first and thirteenth points.
     */
    private fun averageXAt(fullLms: FloatArray, indexFirst: Int, indexSecond: Int) = average(fullLms[indexFirst * 2],  fullLms[indexSecond * 2])
    private fun averageYAt(fullLms: FloatArray, indexFirst: Int, indexSecond: Int) = average(fullLms[indexFirst * 2 + 1],  fullLms[indexSecond * 2 + 1])
    private fun averageY(a: PointF3D, b: PointF3D) = (a.y + b.y) / 2f
    private fun deltaX(a: PointF3D, b: PointF3D) = a.x - b.x
    private fun deltaY(a: PointF3D, b: PointF3D) = a.y - b.y
}
