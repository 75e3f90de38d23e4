/*
 * Cuts a photo into bands along a detected body pose and redraws them stretched or shrunk,
 * stacking the bands so the output grows or shrinks along each band's axis. The constructor runs
 * recompute, which derives up to fourteen helper points from ML Kit landmarks. From them it builds
 * segment lengths, full-width or full-height bands in mRects, and a clip box around the body.
 * Callers then set per-band scales. After that, measure reports source and target coordinates and
 * sizes without drawing, while drawOutputs renders up to three passes that alternate between two
 * bitmaps. The body bands run along one axis and the shoulder/face bands along the perpendicular
 * axis; drawOutputs records every drawn band in mark lists that getRectForIndex reads afterwards.
 */
package com.evmelio.photo.surgery.ui.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import com.google.mlkit.vision.pose.Pose
import com.evmelio.photo.surgery.ui.util.PoseLandmark
import kotlin.math.abs
import kotlin.random.Random

/**
 * Holds one pose and one frame size; every coordinate here is in frame pixels, with y growing
 * downward as in Android bitmaps.
 */
class EditTask(data: Pose, width: Int, height: Int) {

    private val mTag = " [ PoseData ] "

    private val mPoseData: Pose

    /**
     * Width and height of the source frame; bands span its full cross size, and band ends are
     * clamped against it.
     */
    private val mFrameSize = Point()

    /**
     * Indices into mExtraPositions, following the order in which recompute calls the add methods:
     * addTorsoPoints fills 0 to 3, addNeckPoint 4, addHipPoints 5 and 6, addFootPoints 7 to 9 and
     * addArmPoints 10 to 13.
     */
    private var POS_HEAD_TOP = 0
    private val POS_FOREHEAD = 1
    private val POS_EYE = 2
    private val POS_CHIN = 3
    private val POS_NECK = 4
    private val POS_WAIST = 5
    private val POS_PELVIS = 6
    private val POS_KNEE = 7
    private val POS_ANKLE = 8
    private val POS_FOOT = 9
    private val POS_LSHOULDER = 10
    private val POS_LFACE = 11
    private val POS_RFACE = 12
    private val POS_RSHOULDER = 13
    /**
     * Fourteen. Each add method appends its fixed count or stops early, so the list reaches this
     * size only when no landmark was missing, and only then do the indices above line up.
     */
    private val POS_COUNT = POS_RSHOULDER + 1

    /**
     * Indices into mDistances, in the order computeDistances appends them.
     */
    private var DIST_HEAD = 0
    private val DIST_FACE = 1
    private val DIST_NECK = 2
    private val DIST_BREAST = 3
    private val DIST_WAIST = 4
    private val DIST_KNEE = 5
    private val DIST_ANKLE = 6
    private val DIST_FOOT = 7
    private val DIST_TOTAL = 8
    /**
     * Nine; getDistancePercent returns 0 until every entry exists.
     */
    private val DIST_COUNT = DIST_TOTAL + 1

    /**
     * Global factor multiplied into every target length in drawOutputs; measure ignores it and
     * works at 1.0.
     */
    private var mScale: Float = 1.0f
    /**
     * Box around the landmarks from computeClipRect, or whatever rect setClipRect stored;
     * getCropSize and getUnionRect read it.
     */
    private var mClipRect = Rect()
    /**
     * Size of the last drawOutputs result, starting at the frame size; getRectForIndex builds its
     * bands against it.
     */
    private val mOutputSize = Point()

    /**
     * Helper points indexed by the POS_ constants; cleared and refilled by recompute.
     */
    private val mExtraPositions = ArrayList<PointF>()
    /**
     * Segment lengths indexed by the DIST_ constants.
     */
    private val mDistances = ArrayList<Float>()

    /**
     * Orientation of the head-to-pelvis chain, set in buildRects from the eye-to-pelvis angle.
     */
    private var mIsUpperVertical = true
    /**
     * Orientation of the pelvis-to-ankle chain; when it differs from the upper one, knees and
     * ankles are drawn in a separate pass along the other axis.
     */
    private var mIsLowerVertical = true
    /**
     * The shoulder/face row always runs perpendicular to the upper chain, as buildRects sets it to
     * the negation of mIsUpperVertical.
     */
    private var mIsShoulderVertical = false
    /**
     * Output bands drawn by drawOutputs, split by orientation and tagged with a rect index or a
     * section marker.
     */
    private val mVerticalMarks = ArrayList<RectEntry>()
    private val mHorizontalMarks = ArrayList<RectEntry>()

    /**
     * Bands indexed by the companion RECT_ constants once buildRects has added all eight.
     */
    private var mRects: ArrayList<RectData> = ArrayList<RectData>()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the lists that
     * recompute fills already exist here.
     */
    init {
        mPoseData = data
        mFrameSize.set(width, height)
        mOutputSize.set(width, height)
        mScale = 1.0f

        recompute()
    }

    /**
     * Grows maxSize in place so that each dimension holds the largest value seen across measure's
     * passes.
     */
    private fun extendToMax(point: Point, maxSize: Point) {
        if (point.x > maxSize.x) maxSize.x = point.x
        if (point.y > maxSize.y) maxSize.y = point.y
    }

    /**
     * Euclidean distance, in pixels.
     */
    private fun distance(from: PointF, to: PointF): Double {
        return Math.sqrt(
            (Math.pow((to.x - from.x).toDouble(), 2.0)
                    + Math.pow((to.y - from.y).toDouble(), 2.0))
        )
    }

    /**
     * Draws one chain of bands from bitmap onto canvas and returns the resulting size. Three
     * pieces go out in order: the area before the first band, each listed band at its own scale,
     * and the area after the last band. They are stacked from offset 0 along the axis. Bands must
     * be listed in increasing position order, so callers reverse the list when the chain is
     * flipped.
     */
    private fun drawRects(
        bitmap: Bitmap,
        canvas: Canvas,
        point: Point,
        isVertical: Boolean,
        adjustShoulders: Boolean,
        vararg idx: Int
    ): Point {
        // A copy, so the caller's point, which is mFrameSize on the first pass, is left unchanged;
        // its cross-axis value becomes the cross size of every target band.
        var result: Point = Point(point)
        var part: RectData
        // First Rect
        part = findFirstRect(isVertical, idx.toList()) ?: return result

        // Only idx[0] is tested, so each chain is treated as all shoulder-row or all body bands.
        // Shoulder-row bands are cut from display rects, which adjustSubRects may have shifted,
        // rather than from their original bands.
        val isShoulder = isShoulderRect(idx[0])
        val rect = if (isShoulder) {
            part.computeDisplayHeadRect(point)
        } else {
            part.computeHeadRect(point)
        }
        // Running output length along the axis; it is also the offset where the next target band
        // starts.
        var n = 0
        if (rect != null) {
            // The head section is copied at its own scale of 1, so only mScale changes its length;
            // it is marked with INDEX_TOP_SECTION.
            val dst = makeScaledRect(rect, part.isVertical, result, 1.0f, 0)
            n += drawSub(canvas, bitmap, rect, dst, part.isVertical)
            addMark(isVertical, dst, INDEX_TOP_SECTION)
        }
        // Sub Rects
        for (index in idx) {
            part = mRects[index]

            // A band that reaches outside the frame is neither drawn nor counted in n.
            if (!part.isInsideSize()) continue
            // Only the lower pass sets this; it shifts the shoulder display rects by how much this
            // band is stretched, so the later shoulder pass finds them in the redrawn image.
            if (adjustShoulders) {
                adjustSubRects(part)
            }
            val src = if (isShoulder) part.computeLayoutRect(point)
            else part.computeRect(point)

            // The target starts where the previous piece ended, and its length is the source
            // length times the band scale times mScale.
            val dst = makeScaledRect(src, part.isVertical, result, part.scale, n)

            n += drawSub(canvas, bitmap, src, dst, part.isVertical)
            addMark(isVertical, dst, index)
        }
        // Last Rect
        part = findLastRect(isVertical, idx.toList()) ?: return result

        // The foot section runs from the last band's end to the frame edge, and is null when the
        // band already reaches that edge.
        val footRect = if (isShoulder) {
            part.computeDisplayFootRect(point)
        } else {
            part.computeFootRect(point)
        }
        if (footRect != null) {
            val dst = makeScaledRect(footRect, part.isVertical, result, 1.0f, n)

            n += drawSub(canvas, bitmap, footRect, dst, part.isVertical)
            addMark(isVertical, dst, INDEX_BOTTOM_SECTION)
        }
        // set for final image size by (width, totalSize)
        if (isVertical) {
            // Keeps the cross size and replaces the axis length with the stacked total; for
            // example, pieces of 200, 600 and 1400 pixels in a 1000-wide vertical chain give
            // (1000, 2200).
            result.set(point.x, n)
        } else {
            result.set(n, point.y)
        }
        return result
    }

    /**
     * Copies src into dst, which Canvas.drawBitmap scales to fit, and returns how much output
     * length that adds.
     */
    private fun drawSub(
        canvas: Canvas, bitmap: Bitmap,
        src: Rect, dst: Rect, isVertical: Boolean
    ): Int {

        var n: Int = if (isVertical) src.height() else src.width()
        // A source with zero length along the axis adds nothing and is not drawn.
        if (n == 0) {
            var s = " drawSub " + src + " now drawn"
            return 0
        }
        canvas.drawBitmap(bitmap, src, dst, null)
        return if (isVertical) dst.height() else dst.width()
    }

    // collects source and target coordinates of each part and stores the total size in point
    private fun collectRectCoords(
        point: Point,
        isVertical: Boolean,
        adjustShoulders: Boolean,
        vararg idx: Int
    ): IntArray {
        // Lays out the same pieces as drawRects and emits eight ints for each non-empty target
        // band. For example, take a 1000x2000 vertical frame with one band from 200 to 600 at
        // scale 1.5. The targets become 0..200, 200..800 and 800..2200, and point becomes (1000,
        // 2200).
        val list: ArrayList<Int> = ArrayList<Int>()
        // Copy of the incoming size; its cross value fixes the target width (vertical) or height
        // (horizontal), even after point is overwritten below.
        val bounds = Point(point)
        // First Rect
        var part: RectData = findFirstRect(isVertical, idx.toList()) ?: return ArrayList<Int>().toIntArray()
        val isShoulder = isShoulderRect(idx[0])
        val rect = if (isShoulder) {
            part.computeDisplayHeadRect(point)
        } else {
            part.computeHeadRect(point)
        }
        var n = 0
        if (rect != null) {
            // makeUnitRect ignores mScale, so these coordinates reflect only the per-band scales.
            val dst = makeUnitRect(rect, part.isVertical, bounds, 1.0f, 0)
            // Empty targets are left out of the list and add nothing to n, so the count of
            // eight-int groups can be smaller than the number of pieces.
            if (dst.width() > 0 && dst.height() > 0) {
                // store rect coords on temp-list
                addRectCoords(rect, dst, list)
                // store sum of the size vector
                n += sizeAlong(dst, isVertical)
            }
        }
        // Sub Rects
        for (index in idx) {
            part = mRects[index]
            if (!part.isInsideSize()) continue
            if (adjustShoulders) {
                adjustSubRects(part)
            }
            val src = if (isShoulder) part.computeLayoutRect(point)
            else part.computeRect(point)
            // Offset n places each band right after the previous kept piece.
            val dst = makeUnitRect(src, part.isVertical, bounds, part.scale, n)

            if (dst.width() > 0 && dst.height() > 0) {
                // store rect coords on temp-list
                addRectCoords(src, dst, list)
                // store sum of the size vector
                n += sizeAlong(dst, isVertical)
            }
        }
        // Last Rect
        part = findLastRect(isVertical, idx.toList()) ?: return ArrayList<Int>().toIntArray()
        val footRect = if (isShoulder) {
            part.computeDisplayFootRect(point)
        } else {
            part.computeFootRect(point)
        }
        if (footRect != null) {
            val dst = makeUnitRect(footRect, part.isVertical, bounds, 1.0f, n)

            if (dst.width() > 0 && dst.height() > 0) {
                // store rect coords on temp-list
                addRectCoords(footRect, dst, list)
                // store sum of the size vector
                n += sizeAlong(dst, isVertical)
            }
        }
        // set for final image size by (width, totalSize)
        if (isVertical) {
            // Writes the total into the caller's point; measure relies on this to carry the size
            // from one pass to the next.
            point.set(point.x, n)
        } else {
            point.set(n, point.y)
        }
        // Flat list of groups: source left, top, width, height, then target left, top, width,
        // height.
        return list.toIntArray()
    }

    /**
     * Target band at the band's own scale only.
     */
    private fun makeUnitRect(rect: Rect, isVertical: Boolean, size: Point, scale: Float, offset: Int): Rect {
        return buildRect(rect, isVertical, size, scale, 1.0f, offset)
    }

    /**
     * Target band with mScale applied as well, used for actual drawing.
     */
    private fun makeScaledRect(rect: Rect, isVertical: Boolean, size: Point, scale: Float, offset: Int): Rect {
        return buildRect(rect, isVertical, size, scale, mScale, offset)
    }

    // finding horizontal(or vertical) rect with side(bottom or right) position of given sub-rect list
    private fun findLastRect(isVertical: Boolean, list: List<Int>): RectData? {
        // Returns the non-empty band with the largest end (bottom or right), or null when none of
        // them has an area; an end at 0 never qualifies.
        var found = -1
        var maxPosition = 0.0f

        for (index in list) {
            val part = mRects[index]
            if (part.rectF.width() > 0.0f && part.rectF.height() > 0.0f) {
                val bounds = part.rectF
                val bottom = if (isVertical) bounds.bottom else bounds.right
                if (bottom > maxPosition) {
                    found = index
                    maxPosition = bottom
                }
            }
        }

        if (found < 0 || found > POS_COUNT) return null

        return mRects[found]
    }

    // finding horizontal(or vertical) rect with side(top or left) position of given sub-rect list
    private fun findFirstRect(isVertical: Boolean, list: List<Int>): RectData? {
        // Starts at the frame length so that any non-empty band starting inside the frame can win;
        // returns the band with the smallest start, or null.
        var minPosition = if (isVertical) mFrameSize.y * 1.0f else mFrameSize.x * 1.0f
        var found = -1
        for (index in list) {
            val part = mRects[index]
            if (part.rectF.width() > 0.0f && part.rectF.height() > 0.0f) {
                val bounds = part.rectF
                val top = if (isVertical) bounds.top else bounds.left
                if (top < minPosition) {
                    found = index
                    minPosition = top
                }
            }
        }

        if (found < 0 || found > POS_COUNT) return null

        return mRects[found]
    }

    // finding horizontal or vertical position of extra-points with max value
    private fun maxExtraCoord(useX: Boolean): Int {

        // Truncates each coordinate to int. It starts from 0, so an empty list or all-negative
        // values give 0.
        if (mExtraPositions.isEmpty()) return 0

        var max = 0
        for (position in mExtraPositions) {
            val value = (if (useX) position.x else position.y).toInt()
            if (value > max) {
                max = value
            }
        }
        return max
    }

    // finding horizontal or vertical position of extra-points with min value
    private fun minExtraCoord(useX: Boolean): Int {

        // Starts from the frame size, so values beyond it never win, and it returns that size when
        // every point lies further out.
        if (mExtraPositions.isEmpty()) return 0

        var min = if (useX) mFrameSize.x else mFrameSize.y
        for (position in mExtraPositions) {
            val value = (if (useX) position.x else position.y).toInt()
            if (value < min) {
                min = value
            }
        }
        return min
    }

    /**
     * Direction from one point to the other in radians; with y pointing down, a point straight
     * below gives +π/2 and one straight above gives −π/2.
     */
    private fun angleBetween(from: PointF, to: PointF): Float {
        return Math.atan2((to.y - from.y).toDouble(), (to.x - from.x).toDouble()).toFloat()
    }

    // retrieving rect's height if isVertical is true, otherwise width
    private fun sizeAlong(rect: Rect, isVertical: Boolean): Int {
        return if (isVertical) rect.height() else rect.width()
    }

    /**
     * Flattens the points into x,y pairs, maps them through the matrix, and returns the pairs in
     * the same order.
     */
    private fun mapPoints(matrix: Matrix, vararg points: PointF): FloatArray {
        val src = FloatArray(points.size * 2)
        for (i in 0 until points.size) {
            val offset = i * 2
            src[offset] = points[i].x
            src[offset + 1] = points[i].y
        }
        val dst = FloatArray(points.size * 2)
        matrix.mapPoints(dst, src)
        return dst
    }

    // orientation, target size, rect's scale, global scale, start position
    private fun buildRect(
        rect: Rect, isVertical: Boolean,
        size: Point, scale: Float, globalScale: Float, offset: Int
    ): Rect {
        // For example, a vertical band of height 400 with scale 1.5, global scale 1.0 and offset
        // 200 in a 1000-wide size gives (0, 200, 1000, 800); the product is truncated to int.
        return if (isVertical) {
            Rect(
                0, offset, size.x,
                (rect.height() * scale * globalScale).toInt() + offset
            )
        } else {
            Rect(
                offset, 0,
                (rect.width() * scale * globalScale).toInt() + offset, size.y
            )
        }
    }

    /**
     * Empty rects are not recorded, so a zero-length piece never matches in getRectForIndex.
     */
    private fun addMark(isVertical: Boolean, rect: Rect, index: Int) {
        if (rect.width() > 0 && rect.height() > 0) {
            RectEntry(rect, index).also {
                if (isVertical) {
                    mVerticalMarks.add(it)
                } else {
                    mHorizontalMarks.add(it)
                }
            }
        }
    }

    /**
     * True when all eight bands exist and any shoulder-row band has a non-empty area and a scale
     * other than 1; this decides whether a shoulder pass runs.
     */
    private fun hasShoulderRects(): Boolean {
        if (mRects.size < RECT_COUNT) return false

        if (mRects[RECT_LSHOULDER].isScaled()
            || mRects[RECT_FACE].isScaled()
            || mRects[RECT_RSHOULDER].isScaled()
        ) return true

        return false
    }

    /**
     * Appends one eight-int group in the layout that formatCoords and PoseMatch carry.
     */
    private fun addRectCoords(src: Rect, dst: Rect, list: ArrayList<Int>) {
        list.add(src.left)
        list.add(src.top)
        list.add(src.width())
        list.add(src.height())
        list.add(dst.left)
        list.add(dst.top)
        list.add(dst.width())
        list.add(dst.height())
    }

    /**
     * True when the knee or ankle band is non-empty and scaled; only then does a separate lower
     * pass run when the chains differ in orientation.
     */
    private fun hasKneeRects(): Boolean {
        if (mRects.size < RECT_COUNT) return false

        if (mRects[RECT_KNEE].isScaled()
            || mRects[RECT_ANKLE].isScaled()
        ) return true

        return false
    }

    /**
     * Appends the knee, ankle and foot points (POS_KNEE, POS_ANKLE, POS_FOOT). Each is a landmark
     * of the longer leg, projected onto the line that runs from the hip center toward the ankle
     * center. A missing hip, ankle or knee landmark adds nothing.
     */
    private fun addFootPoints() {
        val leftHip = mPoseData.getPoseLandmark(PoseLandmark.LEFT_HIP)?.position ?: return // 23
        val leftAnkle = mPoseData.getPoseLandmark(PoseLandmark.LEFT_ANKLE)?.position ?: return // 27
        val rightHip = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_HIP)?.position ?: return // 24
        val rightAnkle = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_ANKLE)?.position ?: return // 28

        val matrix = Matrix()
        val projected = PointF()

        // rotation that aligns the hip-to-ankle direction with the y axis
        val angle = -90.0 - Math.toDegrees(
            angleBetween(midpoint(leftHip, rightHip), midpoint(leftAnkle, rightAnkle)).toDouble()
        )
        // Rotation pivot; the projection line passes through it.
        val center = midpoint(leftHip, rightHip)

        val leftKnee = mPoseData.getPoseLandmark(PoseLandmark.LEFT_KNEE)?.position ?: return // 25
        val rightKnee = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_KNEE)?.position ?: return // 26

        // The leg with the longer hip-to-ankle distance supplies the landmarks; on a tie the right
        // leg is used.
        val leftLength = distance(leftHip, leftAnkle)
        val rightLength = distance(rightHip, rightAnkle)

        // points of the longer leg are projected onto the axis through the hip center
        val knee = if (leftLength > rightLength) leftKnee else rightKnee
        // Rotate, move x onto the pivot's x, then rotate back: this drops the landmark
        // perpendicularly onto the leg axis. For example, with legs straight down the angle is
        // −180; a knee at (cx+20, cy+400) maps to (cx−20, cy−400), snaps to (cx, cy−400) and
        // returns as (cx, cy+400).
        matrix.reset()
        matrix.postRotate(angle.toFloat(), center.x, center.y)
        var fs = mapPoints(matrix, knee)
        projected.set(center.x, fs[1])

        matrix.reset()
        matrix.postRotate(-angle.toFloat(), center.x, center.y)
        fs = mapPoints(matrix, projected)
        mExtraPositions.add(PointF(fs[0], fs[1])) // POS_KNEE

        val ankle = if (leftLength > rightLength) leftAnkle else rightAnkle
        matrix.reset()
        matrix.postRotate(angle.toFloat(), center.x, center.y)
        fs = mapPoints(matrix, ankle)
        projected.set(center.x, fs[1])

        matrix.reset()
        matrix.postRotate(-angle.toFloat(), center.x, center.y)
        fs = mapPoints(matrix, projected)
        mExtraPositions.add(PointF(fs[0], fs[1])) // POS_ANKLE

        // Knee and ankle points are already stored, so a missing foot landmark leaves thirteen
        // points and every later computation that needs fourteen is skipped.
        val leftFoot = mPoseData.getPoseLandmark(PoseLandmark.LEFT_FOOT_INDEX)?.position ?: return // 31
        val rightFoot = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_FOOT_INDEX)?.position ?: return // 32

        val foot = if (leftLength > rightLength) leftFoot else rightFoot
        matrix.reset()
        matrix.postRotate(angle.toFloat(), center.x, center.y)
        fs = mapPoints(matrix, foot)
        projected.set(center.x, fs[1])

        matrix.reset()
        matrix.postRotate(-angle.toFloat(), center.x, center.y)
        fs = mapPoints(matrix, projected)
        mExtraPositions.add(PointF(fs[0], fs[1])) // POS_FOOT
    }

    /**
     * Rebuilds every derived value from the pose. Order matters: distances and bands read the
     * helper points by index, so the points must be complete first, and both steps do nothing if
     * any point is missing.
     */
    private fun recompute() {

        // Clearing first keeps repeated calls from appending after old entries.
        mExtraPositions.clear()
        mDistances.clear()
        mRects.clear()

        // This call order fixes the POS_ indices.
        addTorsoPoints()
        addNeckPoint()
        addHipPoints()
        addFootPoints()
        addArmPoints()

        computeDistances()

        buildRects()

        // Uses the raw landmarks, so the clip rect is set even when helper points are missing.
        computeClipRect()
    }

    /**
     * The three shoulder-row bands, which use display rects instead of their original bands.
     */
    private fun isShoulderRect(index: Int): Boolean {
        return (index == RECT_LSHOULDER
                || index == RECT_FACE
                || index == RECT_RSHOULDER)
    }

    /**
     * Bounding box of all landmarks, clamped to the frame, enlarged 1.8 times about its center,
     * then clipped to the frame again.
     */
    private fun computeClipRect() {
        // Starts inverted (left at the frame width, right at 0) so that the first landmark sets
        // every edge.
        val bounds = RectF(mFrameSize.x * 1.0f, mFrameSize.y * 1.0f, 0.0f, 0.0f)
        for (poseLandmark in mPoseData.getAllPoseLandmarks()) {
            val position = poseLandmark.position

            if (position.x < bounds.left) {
                bounds.left = position.x
            }

            if (position.y < bounds.top) {
                bounds.top = position.y
            }

            if (position.x > bounds.right) {
                bounds.right = position.x
            }

            if (position.y > bounds.bottom) {
                bounds.bottom = position.y
            }

        }

        // Landmarks may lie outside the image, so the box is pulled back inside before it is
        // enlarged.
        if (bounds.left < 0.0f) bounds.left = 0.0f
        if (bounds.right > mFrameSize.x) bounds.right = mFrameSize.x * 1.0f
        if (bounds.top < 0.0f) bounds.top = 0.0f
        if (bounds.bottom > mFrameSize.y) bounds.bottom = mFrameSize.y * 1.0f

        val centerX = bounds.centerX()
        val centerY = bounds.centerY()

        // Half-extent is 0.9 times the size; for example, landmarks spanning x 200..600 give
        // center 400 and half-width 360, so x runs 40..760 before clipping.
        val scaleX = bounds.width() * 1.8f / 2.0f
        val scaleY = bounds.height() * 1.8f / 2.0f

        bounds.left = centerX - scaleX
        bounds.right = centerX + scaleX
        bounds.top = centerY - scaleY
        bounds.bottom = centerY + scaleY

        val rectA = Rect(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
        val rectC = Rect()
        // When the two rects do not overlap, which happens with no landmarks because the box stays
        // inverted, setIntersect leaves rectC at (0, 0, 0, 0).
        rectC.setIntersect(rectA, Rect(0, 0, mFrameSize.x, mFrameSize.y))

        mClipRect.set(rectC)
    }

    /**
     * Appends four points across the shoulder/face row at indices 10 to 13. Two face-edge points
     * come from the extreme face landmarks measured along the ear line, and two outer points lie
     * 0.75 shoulder widths from the shoulder center along the shoulder line. Any missing landmark
     * adds none of them.
     */
    private fun addArmPoints() {
        val rightEyeOuter = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_EYE_OUTER)?.position ?: return // 6
        val rightEar = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_EAR)?.position ?: return // 8
        val rightMouth = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_MOUTH)?.position ?: return // 10
        val rightShoulder = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER)?.position ?: return // 12
        val leftEyeOuter = mPoseData.getPoseLandmark(PoseLandmark.LEFT_EYE_OUTER)?.position ?: return // 3
        val leftEar = mPoseData.getPoseLandmark(PoseLandmark.LEFT_EAR)?.position ?: return // 7
        val leftMouth = mPoseData.getPoseLandmark(PoseLandmark.LEFT_MOUTH)?.position ?: return // 9
        val leftShoulder = mPoseData.getPoseLandmark(PoseLandmark.LEFT_SHOULDER)?.position ?: return // 11

        val matrix = Matrix()
        var center = midpoint(rightEar, leftEar)
        // Rotating by minus the ear-line angle about the ear midpoint makes that line horizontal,
        // so x measures the position across the face.
        var angle = Math.toDegrees(angleBetween(rightEar, leftEar).toDouble()).toFloat()
        matrix.reset()
        matrix.postRotate(-angle, center.x, center.y)

        val fs = mapPoints(matrix, rightEyeOuter, rightEar, rightMouth, leftEyeOuter, leftEar, leftMouth)

        var minX = mFrameSize.x * 1.0f
        var maxX = 0.0f
        var maxY = 0.0f
        // minX and maxX are the face extremes across the ear line and maxY the lowest face
        // landmark in the rotated frame; minX starts at the frame width and maxX and maxY at 0.
        for (i in 0 until fs.size / 2) {
            val offset = i * 2
            if (fs[offset] < minX) {
                minX = fs[offset]
            }
            if (fs[offset] > maxX) {
                maxX = fs[offset]
            }
            if (fs[offset + 1] > maxY) {
                maxY = fs[offset + 1]
            }
        }

        // Each side's offset from the ear midpoint is widened by 1.22, and the points sit at maxY
        // before being rotated back into the frame.
        var leftDistance = distance(PointF(minX, 0.0f), PointF(center.x, 0.0f))
        val rightDistance = distance(PointF(center.x, 0.0f), PointF(maxX, 0.0f))
        matrix.reset()
        matrix.postRotate(angle, center.x, center.y)
        val facePoints = mapPoints(
            matrix,
            PointF((center.x - leftDistance * 1.22f).toFloat(), maxY),
            PointF((center.x + rightDistance * 1.22f).toFloat(), maxY)
        )

        // leftDistance is reused here to hold the full shoulder-to-shoulder distance.
        center = midpoint(rightShoulder, leftShoulder)
        angle = Math.toDegrees(angleBetween(rightShoulder, leftShoulder).toDouble()).toFloat()
        leftDistance = distance(rightShoulder, leftShoulder)
        matrix.reset()
        matrix.postRotate(angle, center.x, center.y)
        // Offsets of ±0.75 times that distance along the right-to-left shoulder direction put each
        // point a quarter of the shoulder width beyond its shoulder.
        val shoulderPoints = mapPoints(
            matrix,
            PointF((center.x - leftDistance * 0.75f).toFloat(), center.y),
            PointF((center.x + leftDistance * 0.75f).toFloat(), center.y)
        )

        // The order is: the point beyond rightShoulder, the face edge on the rightEar side, the
        // face edge on the leftEar side, the point beyond leftShoulder; buildRects chains them in
        // this order.
        mExtraPositions.add(PointF(shoulderPoints[0], shoulderPoints[1]))
        mExtraPositions.add(PointF(facePoints[0], facePoints[1]))
        mExtraPositions.add(PointF(facePoints[2], facePoints[3]))
        mExtraPositions.add(PointF(shoulderPoints[2], shoulderPoints[3]))
    }

    /**
     * Appends head top, forehead, eye and chin (indices 0 to 3) along the face's vertical axis,
     * measured in face lengths from a center between the eyes and mouth; a missing landmark adds
     * none of them.
     */
    private fun addTorsoPoints() {
        val leftEyeOuter = mPoseData.getPoseLandmark(PoseLandmark.LEFT_EYE_OUTER)?.position ?: return // 3
        val rightEyeOuter = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_EYE_OUTER)?.position ?: return // 6
        val leftMouth = mPoseData.getPoseLandmark(PoseLandmark.LEFT_MOUTH)?.position ?: return // 9
        val rightMouth = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_MOUTH)?.position ?: return // 10
        val leftEyeInner = mPoseData.getPoseLandmark(PoseLandmark.LEFT_EYE_INNER)?.position ?: return // 1
        val rightEyeInner = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_EYE_INNER)?.position ?: return // 4

        // Pivot halfway between the outer-eye midpoint and the mouth midpoint.
        val center = midpoint(midpoint(leftEyeOuter, rightEyeOuter), midpoint(leftMouth, rightMouth))

        // Tilt of the right-outer to left-outer eye line, so offsets straight up or down from the
        // center follow the face's own vertical axis.
        val angle = Math.toDegrees(
            Math.atan2(
                (leftEyeOuter.y - rightEyeOuter.y).toDouble(),
                (leftEyeOuter.x - rightEyeOuter.x).toDouble()
            )
        ).toFloat()

        val matrix1 = Matrix()
        matrix1.postRotate(angle, center.x, center.y)

        // Average of the two inner-eye-to-mouth-corner distances.
        val faceLength = ((distance(rightEyeInner, rightMouth) + distance(leftEyeInner, leftMouth)) / 2.0).toFloat()
        // With eyes level, center (500, 300) and face length 50, the head top lands at (500, 180),
        // the forehead at (500, 226) and the chin at (500, 360).
        var fs = mapPoints(matrix1, PointF(center.x, center.y - 2.4f * faceLength))
        mExtraPositions.add(PointF(fs[0], fs[1])) // head top
        fs = mapPoints(matrix1, PointF(center.x, center.y - 1.48f * faceLength))
        mExtraPositions.add(PointF(fs[0], fs[1])) // forehead
        // The eye point is the plain inner-eye midpoint, with no rotation.
        val eye = midpoint(rightEyeInner, leftEyeInner)
        mExtraPositions.add(PointF(eye.x, eye.y)) // eye
        fs = mapPoints(matrix1, PointF(center.x, center.y + faceLength * 1.2f))
        mExtraPositions.add(PointF(fs[0], fs[1])) // chin
    }

    // moves the display bounds of the shoulder rects along with the scaling of the given rect
    private fun adjustSubRects(scaled: RectData) {
        // Uses the scaled band's original bounds, before scaling, as the reference range.
        val vertical = scaled.isVertical
        val rect = scaled.rect

        val top = if (vertical) rect.top else rect.left
        val bottom = if (vertical) rect.bottom else rect.right
        // Only the three shoulder-row entries are changed, and only along the scaled band's axis.
        for (i in 0 until mRects.size) {
            if (i != RECT_LSHOULDER
                && i != RECT_FACE
                && i != RECT_RSHOULDER
            ) continue

            val shoulder = mRects[i]
            val layoutRect = shoulder.getLayoutRect()

            var start = if (vertical) layoutRect.top else layoutRect.left
            var end = if (vertical) layoutRect.bottom else layoutRect.right
            val topPosition = top
            val bottomPosition = bottom

            // Positions inside the band stretch from its start, and positions past it shift by the
            // change in length. For example, with a band from 400 to 600 at scale 1.5, 500 becomes
            // 550 and 700 becomes 800; positions before 400 stay put.
            if (topPosition <= start && start <= bottomPosition) {
                start = topPosition + ((start - topPosition) * scaled.scale).toInt()
            } else if (start > bottomPosition) {
                start = topPosition + (start - bottomPosition) + ((bottomPosition - topPosition) * scaled.scale).toInt()
            }
            if (topPosition <= end && end <= bottomPosition) {
                end = topPosition + ((end - topPosition) * scaled.scale).toInt()
            } else if (end > bottomPosition) {
                end = topPosition + (end - bottomPosition) + ((bottomPosition - topPosition) * scaled.scale).toInt()
            }

            // The display rect is changed in place, and the next measure or drawOutputs resets it
            // through updateDisplayRect.
            if (vertical) {
                shoulder.displayRect.top = start
                shoulder.displayRect.bottom = end
            } else {
                shoulder.displayRect.left = start
                shoulder.displayRect.right = end
            }
        }
    }

    /**
     * Appends segment lengths in DIST_ order, then their total; missing landmarks stop it partway,
     * which leaves getDistancePercent returning 0.
     */
    private fun computeDistances() {
        if (mExtraPositions.size < POS_COUNT) return

        // Head: head top to neck.
        var dist = distance(
            mExtraPositions[POS_HEAD_TOP],
            mExtraPositions[POS_NECK]
        ).toFloat()
        mDistances.add(dist)

        // Forehead to chin; getDistancePercent uses this one for the head band.
        dist = distance(
            mExtraPositions[POS_FOREHEAD],
            mExtraPositions[POS_CHIN]
        ).toFloat()
        mDistances.add(dist)

        // Eye to chin.
        dist = distance(
            mExtraPositions[POS_EYE],
            mExtraPositions[POS_CHIN]
        ).toFloat()
        mDistances.add(dist)

        // Neck to waist, then waist to pelvis below.
        dist = distance(
            mExtraPositions[POS_NECK],
            mExtraPositions[POS_WAIST]
        ).toFloat()
        mDistances.add(dist)

        dist = distance(
            mExtraPositions[POS_WAIST],
            mExtraPositions[POS_PELVIS]
        ).toFloat()
        mDistances.add(dist)

        val leftHip = mPoseData.getPoseLandmark(PoseLandmark.LEFT_HIP)?.position ?: return // 23
        val leftKnee = mPoseData.getPoseLandmark(PoseLandmark.LEFT_KNEE)?.position ?: return // 25
        val leftAnkle = mPoseData.getPoseLandmark(PoseLandmark.LEFT_ANKLE)?.position ?: return // 27
        val rightHip = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_HIP)?.position ?: return // 24
        val rightKnee = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_KNEE)?.position ?: return // 26
        val rightAnkle = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_ANKLE)?.position ?: return // 28

        // Thigh and shin lengths are the average of both legs.
        var average = (distance(leftHip, leftKnee) + distance(rightHip, rightKnee)) / 2.0
        mDistances.add(average.toFloat())

        average = (distance(leftKnee, leftAnkle) + distance(rightKnee, rightAnkle)) / 2.0
        mDistances.add(average.toFloat())

        val leftHeel = mPoseData.getPoseLandmark(PoseLandmark.LEFT_HEEL)?.position ?: return // 29
        val rightHeel = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_HEEL)?.position ?: return // 30

        // Ankle to heel, averaged over both legs.
        dist = (distance(leftAnkle, leftHeel) + distance(rightAnkle, rightHeel)).toFloat() / 2.0f
        mDistances.add(dist)

        // Sum of head, breast, waist, knee, ankle and foot; the two face entries are not included.
        val total = mDistances[DIST_HEAD] + mDistances[DIST_BREAST] + mDistances[DIST_WAIST] + mDistances[DIST_KNEE] + mDistances[DIST_ANKLE] + mDistances[DIST_FOOT]
        mDistances.add(total)
    }

    /**
     * Neck point (index 4): halfway between the mouth center and the shoulder center.
     */
    private fun addNeckPoint() {
        val rightMouth = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_MOUTH)?.position ?: return // 10
        val leftMouth = mPoseData.getPoseLandmark(PoseLandmark.LEFT_MOUTH)?.position ?: return // 9
        val rightShoulder = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER)?.position ?: return // 12
        val leftShoulder = mPoseData.getPoseLandmark(PoseLandmark.LEFT_SHOULDER)?.position ?: return // 11

        val midpoint = midpoint(midpoint(rightMouth, leftMouth), midpoint(rightShoulder, leftShoulder))
        mExtraPositions.add(PointF(midpoint.x, midpoint.y)) // POS_NECK 4
    }

    /**
     * Waist is halfway between the shoulder and hip centers (index 5); pelvis is the hip center
     * (index 6).
     */
    private fun addHipPoints() {
        val rightShoulder = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER)?.position ?: return // 12
        val leftShoulder = mPoseData.getPoseLandmark(PoseLandmark.LEFT_SHOULDER)?.position ?: return // 11
        val rightHip = mPoseData.getPoseLandmark(PoseLandmark.RIGHT_HIP)?.position ?: return // 24
        val leftHip = mPoseData.getPoseLandmark(PoseLandmark.LEFT_HIP)?.position ?: return // 23
        val hipCenter = midpoint(rightHip, leftHip)
        val midpoint = midpoint(midpoint(rightShoulder, leftShoulder), hipCenter)
        mExtraPositions.add(PointF(midpoint.x, midpoint.y)) // POS_WAIST 5
        mExtraPositions.add(PointF(hipCenter.x, hipCenter.y)) // POS_PELVIS 6
    }

    private fun midpoint(first: PointF, second: PointF): PointF {
        return PointF((first.x + second.x) / 2.0f, (first.y + second.y) / 2.0f)
    }

    /**
     * Trims a new band so it does not overlap the trailing run of bands with the same orientation.
     * When the flips differ, attachTo collapses the band onto the run's first member; otherwise it
     * is merged past each member of the run. buildRects always adds the head band first, so the
     * list is never empty here.
     */
    private fun linkRect(target: RectData) {
        val size = mRects.size
        var index = size - 1
        var lastSame = size - 1
        // find the first rect of the trailing run with the same orientation
        while ((index > -1
                    && mRects[index].isVertical == target.isVertical)) {
            // lastSame ends at the first index of the run; if the last band has the other
            // orientation it stays on that band, attachTo and mergeWith then both return at once,
            // and the new band is kept as built.
            lastSame = index
            index--
        }
        // merge and cut with previous rect
        if (!target.attachTo(mRects[lastSame])) {
            // Each merge pushes the band past one earlier band, so after the loop it begins where
            // the run ends.
            for (i in lastSame until size) {
                target.mergeWith(mRects[i])
            }
        }
    }

    /**
     * Builds the eight bands from the fourteen helper points. Head, breast and waist share the
     * upper orientation, knee and ankle the lower one, and the three shoulder-row bands the
     * perpendicular one.
     */
    private fun buildRects() {
        if (mExtraPositions.size < POS_COUNT) return

        var start = mExtraPositions[POS_EYE]

        // Absolute angle from eye to pelvis in whole degrees; 40 to 140 means the body runs mostly
        // up or down (90 either way), while values near 0 or 180 mean it lies sideways.
        val angle =
            abs(Math.toDegrees(angleBetween(start, mExtraPositions[POS_PELVIS]).toDouble()))
                .toInt()

        mIsUpperVertical = (40 <= angle && angle < 141)
        mIsShoulderVertical = !mIsUpperVertical

        start = mExtraPositions[POS_HEAD_TOP]
        var end = mExtraPositions[POS_NECK]

        // Head top to neck; it is clamped into the frame and, as the first band, never linked.
        val head = RectData(start, end, mFrameSize, mIsUpperVertical)
        head.clampBounds()
        mRects.add(head)

        start = mExtraPositions[POS_NECK]
        end = mExtraPositions[POS_WAIST]
        val breast = RectData(start, end, mFrameSize, mIsUpperVertical)
        // Linking happens before the add, so the run that linkRect scans holds only earlier bands.
        linkRect(breast)
        mRects.add(breast)

        start = mExtraPositions[POS_WAIST]
        end = mExtraPositions[POS_PELVIS]
        val waist = RectData(start, end, mFrameSize, mIsUpperVertical)
        linkRect(waist)
        mRects.add(waist)

        start = mExtraPositions[POS_PELVIS]
        end = mExtraPositions[POS_ANKLE]
        // The lower chain gets its own orientation test from pelvis to ankle, with the same
        // 40..140 range.
        val angle2 =
            abs(Math.toDegrees(angleBetween(start, end).toDouble())).toInt()

        mIsLowerVertical = (40 <= angle2 && angle2 < 141)

        start = mExtraPositions[POS_PELVIS]
        end = mExtraPositions[POS_KNEE]
        val knee = RectData(start, end, mFrameSize, mIsLowerVertical)
        linkRect(knee)
        mRects.add(knee)

        start = mExtraPositions[POS_KNEE]
        end = mExtraPositions[POS_ANKLE]
        val ankle = RectData(start, end, mFrameSize, mIsLowerVertical)
        linkRect(ankle)
        mRects.add(ankle)

        // Shoulder-row bands are not linked to the body chain; they only attach to the
        // left-shoulder band, which collapses them when their flip differs from it.
        start = mExtraPositions[POS_LSHOULDER]
        end = mExtraPositions[POS_LFACE]
        val leftShoulder = RectData(start, end, mFrameSize, mIsShoulderVertical)
        mRects.add(leftShoulder)

        start = mExtraPositions[POS_LFACE]
        end = mExtraPositions[POS_RFACE]
        val face = RectData(start, end, mFrameSize, mIsShoulderVertical)
        face.attachTo(leftShoulder)
        mRects.add(face)

        start = mExtraPositions[POS_RFACE]
        end = mExtraPositions[POS_RSHOULDER]
        val rightShoulder = RectData(start, end, mFrameSize, mIsShoulderVertical)
        rightShoulder.attachTo(leftShoulder)
        mRects.add(rightShoulder)
    }

    /**
     * Debug overlay: a cyan dot of radius 4 at each helper point.
     */
    fun drawPoints(canvas: Canvas) {
        val paint = Paint()
        paint.color = Color.CYAN
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = 4.0f
        for (position in mExtraPositions) {
            canvas.drawCircle(position.x, position.y, 4.0f, paint)
        }
    }

    /**
     * Stores the given Rect itself, so later changes to it by the caller show up here.
     */
    public fun setClipRect(rect: Rect) {
        mClipRect = rect
    }

    /**
     * Debug overlay filling each band with a translucent color.
     */
    fun drawRandomRects(canvas: Canvas) {
        val paint = Paint()
        // Fixed seed, so each call produces the same color sequence.
        val random = Random(255)
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.alpha = 80
        for (rect in mRects) {
            paint.color = Color.argb(80, random.nextInt(), random.nextInt(), random.nextInt())
            paint.alpha = 80
            canvas.drawRect(rect.rect, paint)
        }
    }

    // if progress value is more than 50, increase scale of current rect(index) up to MAX_SCALE,
    // otherwise decrease scale of current rect down to MIN_SCALE
    // Default value is 50->1.0
    fun setScaleByPercent(index: Int, progress: Int) {
        // Maps a 0..100 slider to a scale. For example, 100 gives MAX_SCALE 1.5, 75 gives 1.25, 25
        // gives 0.75 and 0 gives MIN_SCALE 0.5; indices past the list are ignored.
        if (index >= mRects.size) return

        var scale = 1.0f
        if (progress > 50) {
            // The guards return without changing the scale when the configured limits would not
            // give a real range.
            if (MAX_SCALE <= 1.0f) return
            scale = 1 + (MAX_SCALE - 1.0f) * ((progress - 50) / 50.0f)
        } else if (progress != 50) {
            if (MIN_SCALE >= 1.0f || MIN_SCALE < 0.0f)
                return
            scale = MIN_SCALE + (1.0f - MIN_SCALE) * (progress / 50.0f)
        }
        mRects[index].setScale(scale)
    }

    /**
     * Prints groups of four ints; a trailing remainder shorter than four is left out.
     */
    fun formatCoords(coords: IntArray?): String {
        var str = ""

        if (coords == null) return ""

        val count = coords.size / 4
        for (i in 0 until count) {
            val offset = i * 4
            str += "[" + coords[offset] + ", " + coords[offset + 1] + ", " + coords[offset + 2] + ", " + coords[offset + 3] + "], "
        }
        return str
    }

    // scales the rect(index) by the ratio of length to its current distance percent,
    // clamped to MIN_SCALE..MAX_SCALE
    fun setScaleByLength(index: Int, length: Float) {
        // Turns a target share of the body length into a scale. For a non-empty band the size
        // cancels, so the scale is length over the current percent; for example, a length of 25
        // against 20 percent gives 1.25, and the result is clamped to 0.5..1.5.
        if (index >= mRects.size) return

        val distancePercent = getDistancePercent(index)
        val rect = mRects[index]
        val size =
            if (rect.isVertical) rect.rect
                .height().toFloat()
            else rect.rect.width().toFloat()
        var scale = size * length / distancePercent / size
        if (scale > MAX_SCALE) scale = MAX_SCALE
        if (scale < MIN_SCALE) scale = MIN_SCALE
        rect.setScale(scale)
    }

    /**
     * Reads every scale and distance percent; it indexes through RECT_RSHOULDER, so it needs all
     * eight bands.
     */
    fun logState() {
        val headScale = mRects[RECT_HEAD].scale
        val breastScale = mRects[RECT_BREAST].scale
        val waistScale = mRects[RECT_WAIST].scale
        val kneeScale = mRects[RECT_KNEE].scale
        val ankleScale = mRects[RECT_ANKLE].scale
        val leftShoulderScale = mRects[RECT_LSHOULDER].scale
        val faceScale = mRects[RECT_FACE].scale
        val rightShoulderScale = mRects[RECT_RSHOULDER].scale
        val strRect = "{" + headScale + "f, " + breastScale + "f, " + waistScale + "f, " + kneeScale + "f, " + ankleScale + "f, " + leftShoulderScale + "f, " + faceScale + "f, " + rightShoulderScale + "f}"

        var headDist = getDistancePercent(RECT_HEAD)
        var breastDist = getDistancePercent(RECT_BREAST)
        var waistDist = getDistancePercent(RECT_WAIST)
        var kneeDist = getDistancePercent(RECT_KNEE)
        var ankleDist = getDistancePercent(RECT_ANKLE)
        val strDist =
            " percent : Head : $headDist, Breast : $breastDist, Waist : $waistDist, Knee : $kneeDist, Ankle : $ankleDist"
        val rt = mRects[RECT_LSHOULDER].displayRect
        val test = " ==>test " + rt
    }

    /**
     * Clears the derived lists and marks without recomputing; drawOutputs then returns early until
     * recompute runs again.
     */
    fun reset() {
        mRects.clear()
        mDistances.clear()
        mExtraPositions.clear()
        mHorizontalMarks.clear()
        mVerticalMarks.clear()
    }

    // calculate final image size (vertical or horizontal)
    // and collect the source and target coordinates of the selected sub-rects
    fun measure(bmpSrc: Bitmap): PoseMatch {

        // size carries the running layout size between passes, since collectRectCoords overwrites
        // its axis value; maxSize keeps the largest of each dimension.
        val size = Point(mFrameSize.x, mFrameSize.y)
        val maxSize = Point(mFrameSize.x, mFrameSize.y)

        val head = mRects[RECT_HEAD]

        // Update DisplayRect as same as Rect
        for (rect in mRects) {
            // Resets the display rects so that adjustSubRects shifts from the original bands and
            // not from a previous call's results.
            rect.updateDisplayRect()
        }

        var upperRect: IntArray
        var lowerRect: IntArray? = null
        var shoulderRect: IntArray? = null

        // With both chains on one axis, all five body bands form one pass, ordered by the head's
        // flip so that they run in increasing position.
        if (mIsUpperVertical == mIsLowerVertical) {

            upperRect = if (head.isFlipped) {

                collectRectCoords(
                    size,
                    mIsUpperVertical,
                    false,
                    RECT_ANKLE,
                    RECT_KNEE,
                    RECT_WAIST,
                    RECT_BREAST,
                    RECT_HEAD
                )

            } else {

                collectRectCoords(
                    size,
                    mIsUpperVertical,
                    false,
                    RECT_HEAD,
                    RECT_BREAST,
                    RECT_WAIST,
                    RECT_KNEE,
                    RECT_ANKLE
                )
            }

            // After the first pass, size holds the output size along the upper axis and the frame
            // size across it.
            extendToMax(size, maxSize)

        } else {

            upperRect = if (head.isFlipped) {
                collectRectCoords(
                    size,
                    mIsUpperVertical,
                    false,
                    RECT_WAIST,
                    RECT_BREAST,
                    RECT_HEAD
                )
            } else {

                collectRectCoords(
                    size,
                    mIsUpperVertical,
                    false,
                    RECT_HEAD,
                    RECT_BREAST,
                    RECT_WAIST
                )
            }

            extendToMax(size, maxSize)

            // The lower pass runs along the other axis only when knees or ankles are scaled; it
            // also shifts the shoulder display rects so the shoulder pass matches the stretched
            // image.
            if (hasKneeRects()) {

                lowerRect = if (mRects[RECT_KNEE].isFlipped) {

                    collectRectCoords(
                        size,
                        mIsLowerVertical,
                        true,
                        RECT_ANKLE,
                        RECT_KNEE
                    )
                } else {
                    collectRectCoords(
                        size,
                        mIsLowerVertical,
                        true,
                        RECT_KNEE,
                        RECT_ANKLE
                    )
                }
                extendToMax(size, maxSize)
            }
        }

        // The shoulder pass runs on top of whatever size the earlier passes produced.
        if (hasShoulderRects()) {

            shoulderRect = if (mRects[RECT_LSHOULDER].isFlipped) {
                collectRectCoords(
                    size,
                    mIsShoulderVertical,
                    false,
                    RECT_RSHOULDER,
                    RECT_FACE,
                    RECT_LSHOULDER
                )
            } else {
                collectRectCoords(
                    size,
                    mIsShoulderVertical,
                    false,
                    RECT_LSHOULDER,
                    RECT_FACE,
                    RECT_RSHOULDER
                )
            }
            extendToMax(size, maxSize)
        }

        val s = formatCoords(upperRect)
        val s4 = formatCoords(lowerRect)
        val s7 = formatCoords(shoulderRect)

        // cropSize is the size after the last pass; measureSize is the per-dimension maximum
        // across passes.
        return PoseMatch(upperRect, lowerRect, shoulderRect, size, maxSize)
    }

    /**
     * Result of measure: up to three coordinate arrays (upper always, lower and shoulder only when
     * those passes ran) plus the two sizes.
     */
    class PoseMatch(
        val upperRect: IntArray,
        var lowerRect: IntArray?,
        var shoulderRect: IntArray?,
        cSize: Point,
        mSize: Point
    ) {
        var cropSize: Point = Point()
        var measureSize: Point = Point()

        /**
         * Copies the coordinates, so later changes to the caller's Points do not reach this
         * object.
         */
        init {
            cropSize.set(cSize.x, cSize.y)
            measureSize.set(mSize.x, mSize.y)
        }
    }

    // draws the scaled parts; returns true if the result is in bmpFinal, false if it is in bmpDraw
    fun drawOutputs(bmpSrc: Bitmap, bmpDraw: Bitmap, bmpFinal: Bitmap): Boolean {

        // Without all eight bands nothing is drawn and false is returned, pointing at bmpDraw.
        if (mRects.size < RECT_COUNT) return false

        // Marks are rebuilt on every draw, so getRectForIndex always reflects the latest output.
        mVerticalMarks.clear()
        mHorizontalMarks.clear()

        // Passes alternate: the first draws bmpSrc into bmpDraw, the lower pass draws bmpDraw into
        // bmpFinal, and the shoulder pass reads whichever bitmap was written last and writes to
        // the other one.
        var canvas = Canvas(bmpDraw)
        var canvas1 = Canvas(bmpFinal)

        // Update DisplayRect as same as Rect
        for (rect in mRects) {
            rect.updateDisplayRect()
        }

        val head = mRects[RECT_HEAD]

        var point: Point

        var isLowerVisible = false

        // The upper pass always runs from bmpSrc; the point it returns feeds the next pass as the
        // region to read.
        if (mIsUpperVertical == mIsLowerVertical) {
            point = if (head.isFlipped) {

                drawRects(
                    bmpSrc,
                    canvas,
                    mFrameSize,
                    mIsUpperVertical,
                    false,
                    RECT_ANKLE,
                    RECT_KNEE,
                    RECT_WAIST,
                    RECT_BREAST,
                    RECT_HEAD
                )

            } else {

                drawRects(
                    bmpSrc,
                    canvas,
                    mFrameSize,
                    mIsUpperVertical,
                    false,
                    RECT_HEAD,
                    RECT_BREAST,
                    RECT_WAIST,
                    RECT_KNEE,
                    RECT_ANKLE
                )
            }

        } else {

            point = if (head.isFlipped) {

                drawRects(
                    bmpSrc,
                    canvas,
                    mFrameSize,
                    mIsUpperVertical,
                    false,
                    RECT_WAIST,
                    RECT_BREAST,
                    RECT_HEAD
                )

            } else {

                drawRects(
                    bmpSrc,
                    canvas,
                    mFrameSize,
                    mIsUpperVertical,
                    false,
                    RECT_HEAD,
                    RECT_BREAST,
                    RECT_WAIST
                )
            }

            // The first pass stretched only along the upper axis, and bands span the full cross
            // size, so along this perpendicular axis bmpDraw still matches the frame positions
            // stored in mRects.
            if (hasKneeRects()) {
                val knee = mRects[RECT_KNEE]

                point = if (knee.isFlipped) {

                    drawRects(
                        bmpDraw,
                        canvas1,
                        point,
                        mIsLowerVertical,
                        true,
                        RECT_ANKLE,
                        RECT_KNEE
                    )

                } else {

                    drawRects(
                        bmpDraw,
                        canvas1,
                        point,
                        mIsLowerVertical,
                        true,
                        RECT_KNEE,
                        RECT_ANKLE
                    )
                }

                isLowerVisible = true
            }
        }

        if (hasShoulderRects()) {
            var leftShoulder = mRects[RECT_LSHOULDER]
            // The source is the bitmap that holds the latest result and the target is the other
            // one; with a lower pass that means reading bmpFinal and writing bmpDraw.
            var b = if (isLowerVisible) bmpFinal else bmpDraw
            var c = if (isLowerVisible) canvas else canvas1

            point = if (leftShoulder.isFlipped) {
                drawRects(
                    b,
                    c,
                    point,
                    mIsShoulderVertical,
                    false,
                    RECT_RSHOULDER,
                    RECT_FACE,
                    RECT_LSHOULDER
                )
            } else {
                drawRects(
                    b,
                    c,
                    point,
                    mIsShoulderVertical,
                    false,
                    RECT_LSHOULDER,
                    RECT_FACE,
                    RECT_RSHOULDER
                )
            }
            // The flag now tracks where the result lies: lower only or shoulders only gives
            // bmpFinal, both or neither gives bmpDraw.
            isLowerVisible = !isLowerVisible
        }
        // set for final image size by (width, totalSize)
        mOutputSize.set(point.x, point.y)

        // The output size has already been stored from the last pass, for outputWidth,
        // outputHeight and getRectForIndex.
        return isLowerVisible
    }

    /**
     * Returns the clip rect's width and height in both branches.
     */
    fun getCropSize(): Point {
        var point = Point()
        var width = mClipRect.width()
        var height = mClipRect.height()
        point.x = if (mIsUpperVertical || mIsLowerVertical) mClipRect.width() else mClipRect.width()
        point.y = if (mIsUpperVertical && mIsLowerVertical) mClipRect.height() else mClipRect.height()
        return point
    }

    /**
     * Sets the same field as setScale; it affects drawOutputs only.
     */
    fun setScaleFactor(factor: Float) {
        mScale = factor
    }

    /**
     * Union of the listed bands, clipped to mClipRect and optionally moved into clip-relative
     * coordinates; idx needs at least one index, and with no overlap the result stays (0, 0, 0,
     * 0).
     */
    fun getUnionRect(relative: Boolean, vararg idx: Int): Rect {
        val rect = Rect(mRects[idx[0]].rect)

        for (elem in idx) {
            rect.union(mRects[elem].rect)
        }
        val rect2 = Rect()
        rect2.setIntersect(mClipRect, rect)
        if (relative) {
            rect2.offset(-mClipRect.left, -mClipRect.top)
        }
        return rect2
    }

    // return output rect of the given part
    fun getRectForIndex(i: Int): Rect {
        // Finds where a band landed in the last drawOutputs output, spanning the full output cross
        // size; an empty output or an index out of range gives an empty rect.
        val point = mOutputSize
        if (point.x <= 0 || point.y <= 0) return Rect(0, 0, 0, 0)
        if (i < 0 || i >= mRects.size) return Rect(0, 0, 0, 0)

        // Vertical marks are searched first, and the first entry with a matching index wins.
        for (entry in mVerticalMarks) {
            if (entry.index == i) {
                return Rect(0, entry.rect.top, mOutputSize.x, entry.rect.bottom)
            }
        }

        for (entry in mHorizontalMarks) {
            if (entry.index == i) {
                return Rect(entry.rect.left, 0, entry.rect.right, mOutputSize.y)
            }
        }

        // A band that was not drawn falls back to its original position, stretched across the
        // output size when visible.
        val part = mRects[i]
        val rect = part.computeRect(mOutputSize)
        return if (part.isVisible()) {
            if (part.isVertical) {
                Rect(0, rect.top, mOutputSize.x, rect.bottom)
            } else {
                Rect(rect.left, 0, rect.right, mOutputSize.y)
            }
        } else {
            Rect(0, 0, 0, 0)
        }
    }

    /**
     * Pairs an output band with its rect index, or with INDEX_TOP_SECTION/INDEX_BOTTOM_SECTION for
     * the outer pieces.
     */
    class RectEntry(private val mRect: Rect, private val mIndex: Int) {
        val rect: Rect
            get() = mRect
        val index: Int
            get() = mIndex
        override public fun toString(): String {
            return "  " + mIndex + " : " + mRect
        }
    }

    /**
     * A band between two points along one axis that covers the frame's full cross size. The point
     * order is normalised to increasing position, a swap is recorded as flipped, and a start at or
     * past the far edge makes the band invisible.
     */
    class RectData(r1Arg: PointF, r2Arg: PointF, private val mSize: Point, private val mIsVertical: Boolean) {

        private val mTag = " [ RectData ] "

        /**
         * Band bounds in frame coordinates; linkRect and attachTo trim them after construction.
         */
        private val mRectF: RectF

        private var mVisible = true

        private var mScale = 1.0f

        /**
         * Integer copy of the band used for shoulder-row layout; adjustSubRects shifts it and
         * updateDisplayRect resets it.
         */
        private var mDisplayRect = Rect()

        /**
         * True when the second point came first along the axis; callers reverse draw order for
         * such chains.
         */
        private var mFlipped = false

        init {
            var r1 = r1Arg
            var r2 = r2Arg
            // For example, in a 1000x2000 frame, points at y 900 and y 400 swap and set flipped,
            // giving a band from 400 to 900 across the full width.
            if (mIsVertical) {
                if (r1.y < r2.y) {

                } else {
                    val cPt: PointF = r2
                    r2 = r1
                    r1 = cPt
                    mFlipped = true
                }
                // Only the start is checked against the far edge; the start is raised to 0 and the
                // end capped at the frame size.
                mRectF = if (r1.y >= mSize.y) {
                    mVisible = false
                    RectF(0f, 0f, 0f, 0f)
                } else {
                    RectF(0f, if (r1.y < 0) 0f else r1.y,
                        (mSize.x * 1.0f), (if (r2.y < mSize.y) r2.y else (mSize.y * 1.0f)))
                }

            } else {
                if (r1.x < r2.x) {

                } else {
                    val cPt: PointF = r2
                    r2 = r1
                    r1 = cPt
                    mFlipped = true
                }

                mRectF = if (r1.x >= mSize.x) {
                    mVisible = false
                    RectF(0f, 0f, 0f, 0f)
                } else {
                    RectF(if (r1.x < 0) 0f else r1.x, 0f,
                        (if (r2.x < mSize.x) r2.x else (mSize.x * 1.0f)), (mSize.y * 1.0f))
                }
            }
            // Both branches assign mRectF before this line, which computeRect needs.
            mDisplayRect.set(rect)
        }

        /**
         * Trims this band so it does not overlap rectCompare; it acts only when orientation and
         * flip match. Unflipped, both ends are raised to at least compare's end; for example,
         * 700..1200 after 300..800 becomes 800..1200, and 500..700 collapses to 800..800. Flipped,
         * both ends are lowered to at most compare's start.
         */
        public fun mergeWith(rectCompare: RectData) {

            if (rectCompare.mIsVertical != mIsVertical
                || rectCompare.mFlipped != mFlipped
            ) return

            val src = rectCompare.mRectF

            val compareTop = if (mIsVertical) src.top else src.left
            val compareBottom = if (mIsVertical) src.bottom else src.right
            var top = if (mIsVertical) mRectF.top else mRectF.left
            var bottom = if (mIsVertical) mRectF.bottom else mRectF.right

            if (mFlipped) {
                if (top > compareTop) top = compareTop
                if (bottom > compareTop) bottom = compareTop
            } else {
                if (top < compareBottom) top = compareBottom
                if (bottom < compareBottom) bottom = compareBottom
            }

            if (mIsVertical) {
                mRectF.top = top
                mRectF.bottom = bottom
            } else {
                mRectF.left = top
                mRectF.right = bottom
            }
        }

        /**
         * For a band with the same orientation but the opposite flip, collapses this band to zero
         * length, at its start when rectStart is unflipped and at its end otherwise, and returns
         * true. For example, 400..900 next to an unflipped start becomes 900..900. Any other case
         * changes nothing and returns false.
         */
        public fun attachTo(rectStart: RectData): Boolean {

            if (rectStart.mIsVertical != mIsVertical
                || rectStart.mFlipped == mFlipped) return false

            if (mIsVertical) {
                if (rectStart.mFlipped)
                    mRectF.bottom = mRectF.top
                else
                    mRectF.top = mRectF.bottom
            } else {
                if (rectStart.mFlipped)
                    mRectF.right = mRectF.left
                else
                    mRectF.left = mRectF.right
            }

            return true
        }

        public val footRect: Rect?
            get() = computeFootRect(mSize)

        /**
         * Region from the band's end to the edge of size; null when the band ends within half a
         * pixel of that edge.
         */
        fun computeFootRect(size: Point): Rect? {
            if (mIsVertical) {
                if (mRectF.bottom > (size.y - 0.5f)) return null

                return Rect(
                    0,
                    mRectF.bottom.toInt(),
                    size.x,
                    size.y
                )
            }
            if (mRectF.right > (size.x - 0.5f)) return null

            return Rect(
                mRectF.right.toInt(),
                0,
                size.x,
                size.y
            )
        }

        public val headRect: Rect?
            get() = computeHeadRect(mSize)

        /**
         * Region from 0 to the band's start; null when the band starts within half a pixel of 0.
         */
        fun computeHeadRect(size: Point): Rect? {
            if (mIsVertical) {
                if (mRectF.top < 0.5f) return null
                return Rect(0, 0, size.x, mRectF.top.toInt())
            }

            if (mRectF.left < 0.5f) return null

            return Rect(0, 0, mRectF.left.toInt(), size.y)
        }

        fun isVisible(): Boolean {
            return mVisible
        }

        val rectF: RectF
            get() = mRectF

        val isFlipped: Boolean
            get() = mFlipped

        val scale: Float
            get() = mScale

        val displayRect: Rect
            get() = mDisplayRect

        val size: Point
            get() = mSize

        val isVertical: Boolean
            get() = mIsVertical

        val rect: Rect
            get() = computeRect(mSize)

        /**
         * Band truncated to ints and stretched across the given cross size.
         */
        fun computeRect(size: Point): Rect {

            val bounds = mRectF
            return if (mIsVertical) {
                Rect(0, bounds.top.toInt(), size.x, bounds.bottom.toInt())
            } else {
                Rect(bounds.left.toInt(), 0, bounds.right.toInt(), size.y)
            }
        }

        fun getDisplayFootRect(): Rect? {
            return computeDisplayFootRect(mSize)
        }

        /**
         * Same as computeFootRect but from the integer display rect; null at or past the edge.
         */
        fun computeDisplayFootRect(size: Point): Rect? {
            if (mIsVertical) {
                if (mDisplayRect.bottom >= size.y) return null

                return Rect(
                    0,
                    mDisplayRect.bottom,
                    size.x,
                    size.y
                )
            }
            if (mDisplayRect.right >= size.x) return null

            return Rect(
                mDisplayRect.right,
                0,
                size.x,
                size.y
            )
        }

        fun getDisplayHeadRect(): Rect? {
            return computeDisplayHeadRect(mSize)
        }

        /**
         * Same as computeHeadRect but from the display rect; null when it starts at or before 0.
         */
        fun computeDisplayHeadRect(size: Point): Rect? {
            if (mIsVertical) {
                if (mDisplayRect.top <= 0) {
                    return null
                }
                return Rect(0, 0, size.x, mDisplayRect.top)
            }

            if (mDisplayRect.left <= 0) return null

            return Rect(0, 0, mDisplayRect.left, size.y)
        }

        fun getLayoutRect(): Rect {
            return computeLayoutRect(mSize)
        }

        /**
         * Display band stretched across the given cross size; the shoulder row reads its sources
         * from this.
         */
        fun computeLayoutRect(size: Point): Rect {
            val display = mDisplayRect
            return if (mIsVertical) {
                Rect(0, display.top, size.x, display.bottom)
            } else {
                Rect(display.left, 0, display.right, size.y)
            }
        }

        fun getTag(): String {
            return mTag
        }

        // whether the rect lies inside the frame
        fun isInsideSize(): Boolean {
            val bound = Rect(0, 0, mSize.x, mSize.y)
            // Compares against the full frame, so a band whose float bounds were capped at the
            // frame edges passes.
            return bound.contains(rect)
        }

        // rect is not empty and its scale was changed
        fun isScaled(): Boolean {
            // An empty band counts as not scaled whatever its scale, so the pass checks skip it.
            val r: Rect = rect
            if (r.width() <= 0 || r.height() <= 0)
                return false

            if (mScale != 1.0f)
                return true

            return false
        }

        fun setVisible(visible: Boolean) {
            mVisible = visible
        }

        fun setFlipped(flipped: Boolean) {
            mFlipped = flipped
        }

        fun setScale(scale: Float) {
            mScale = scale
        }

        /**
         * Stores the given Rect itself, so later updateDisplayRect calls write into the caller's
         * object.
         */
        fun setDisplayRect(rect: Rect) {
            mDisplayRect = rect
        }

        fun updateDisplayRect() {
            // Copies the current band into the existing display rect object in place.
            mDisplayRect.set(rect)
        }

        /**
         * Pulls every edge into 0..frame size; buildRects applies this only to the head band.
         */
        fun clampBounds() {
            val bounds = mRectF
            if (bounds.left < 0) bounds.left = 0f
            if (bounds.left > mSize.x) bounds.left = mSize.x * 1.0f
            if (bounds.top < 0) bounds.top = 0f
            if (bounds.top > mSize.y) bounds.top = mSize.y * 1.0f
            if (bounds.right < 0) bounds.right = 0f
            if (bounds.right > mSize.x) bounds.right = mSize.x * 1.0f
            if (bounds.bottom < 0) bounds.bottom = 0f
            if (bounds.bottom > mSize.y) bounds.bottom = mSize.y * 1.0f
        }

        /**
         * Builds headRect and footRect only for visible bands.
         */
        override public fun toString(): String {

            val info: String
            if (mVisible) {
                info = "rect : " + mRectF + ", isVertical : " + mIsVertical + ", head : " + headRect + ", foot : " + footRect
            } else {
                info = " rect: Not Visible"
            }
            return info
        }
    }

    /**
     * Size of the last drawOutputs result.
     */
    val outputWidth: Int
        get() = mOutputSize.x
    val outputHeight: Int
        get() = mOutputSize.y

    val isUpperVertical: Boolean
        get() = mIsUpperVertical

    /**
     * These setters only change the stored flags; the bands keep the orientation they were built
     * with.
     */
    fun setUpperVertical(upperVertical: Boolean) {
        mIsUpperVertical = upperVertical
    }

    val isLowerVertical: Boolean
        get() = mIsLowerVertical

    fun setLowerVertical(lowerVertical: Boolean) {
        mIsLowerVertical = lowerVertical
    }

    val isShoulderVertical: Boolean
        get() = mIsShoulderVertical

    fun setShoulderVertical(shoulderVertical: Boolean) {
        mIsShoulderVertical = shoulderVertical
    }

    /**
     * Returns the live list, so changes by the caller act on this object's bands.
     */
    fun getRects(): ArrayList<RectData> {
        return mRects
    }

    fun setRects(rects: ArrayList<RectData>) {
        mRects = rects
    }

    fun getClipRect(): Rect {
        return mClipRect
    }

    fun getFrameSize(): Point {
        return mFrameSize
    }

    /**
     * Share of the body total taken by one band, in percent; the head band uses the
     * forehead-to-chin length, and any index other than 0 to 4 uses the foot length. For example,
     * 100 out of a total of 1000 gives 10.
     */
    fun getDistancePercent(index: Int): Float {
        if (mDistances.size < DIST_COUNT) return 0.0f

        var total = mDistances[DIST_TOTAL]
        var part = when (index) {
            RECT_HEAD -> mDistances[DIST_FACE]
            RECT_BREAST -> mDistances[DIST_BREAST]
            RECT_WAIST -> mDistances[DIST_WAIST]
            RECT_KNEE -> mDistances[DIST_KNEE]
            RECT_ANKLE -> mDistances[DIST_ANKLE]
            else -> mDistances[DIST_FOOT]
        }

        return part * 100.0f / total
    }

    /**
     * Sums the percents of the given bands and formats them with one decimal, for example "37.5%";
     * the decimal separator follows the default locale.
     */
    fun formatPercent(vararg posIdx: Int): String {
        var sum = 0.0f
        for (i in posIdx) {
            sum += getDistancePercent(i)
        }
        return String.format("%.1f%%", sum)
    }

    /**
     * Inverse of setScaleByPercent, truncated: scale 1.25 gives 75 and 0.75 gives 25; indices past
     * the list and unscaled bands give 50.
     */
    fun getRectPercent(index: Int): Int {
        if (index >= mRects.size) return 50

        val scale = mRects[index].scale
        if (scale == 1.0f) return 50

        var percent: Float
        if (scale < 1.0f) {
            val minScale = MIN_SCALE
            percent = ((scale - minScale) * 50.0f / (1.0f - minScale))
        } else {
            percent = ((scale - 1.0f) * 50.0f / (MAX_SCALE - 1.0f) + 50)
        }

        return percent.toInt()
    }

    /**
     * Scale as a whole percent with a space, for example "150 %"; indices past the list give
     * "100%".
     */
    fun formatScale(index: Int): String {
        if (index >= mRects.size) return "100%"
        return "" + (mRects[index].scale * 100.0f).toInt() + " %"
    }

    val tag: String
        get() = mTag

    /**
     * True when any band's scale differs from 1, even an empty band.
     */
    fun hasScaledRects(): Boolean {
        for (rect in mRects) {
            if (rect.scale == 1.0f) continue
            return true
        }
        return false
    }

    /**
     * Any out-of-range index counts as not visible.
     */
    fun isRectVisible(index: Int): Boolean {
        if (index < 0 || index >= mRects.size) return false

        return mRects[index].isVisible()
    }

    /**
     * Scales in mRects order, one per band.
     */
    val rectScales: FloatArray
        get() {
            val list: ArrayList<Float> = ArrayList<Float>()
            for (rect in mRects) {
                list.add(rect.scale)
            }
            return list.toFloatArray()
        }

    /**
     * Puts every band back to scale 1; the bands and mScale are left as they are.
     */
    fun resetScales() {
        for (rect in mRects) {
            rect.setScale(1.0f)
        }
    }

    /**
     * Global draw factor, the same field that setScaleFactor sets.
     */
    val scale: Float
        get() = mScale

    fun setScale(f: Float) {
        mScale = f
    }

    /**
     * RECT_ values index mRects in the order buildRects adds the bands.
     */
    companion object {
        val RECT_HEAD = 0
        val RECT_BREAST = 1
        val RECT_WAIST = 2
        val RECT_KNEE = 3
        val RECT_ANKLE = 4
        val RECT_LSHOULDER = 5
        val RECT_FACE = 6
        val RECT_RSHOULDER = 7
        val RECT_COUNT = 8
        /**
         * Mark indices for the pieces before the first and after the last band; they lie outside 0
         * to 7, so they never clash with a band index, and getRectForIndex rejects them.
         */
        val INDEX_TOP_SECTION = 10
        val INDEX_BOTTOM_SECTION = 11
        /**
         * Limits shared by the slider mapping, length scaling and getRectPercent.
         */
        val MAX_SCALE = 1.5f
        val MIN_SCALE = 0.5f
    }
}
