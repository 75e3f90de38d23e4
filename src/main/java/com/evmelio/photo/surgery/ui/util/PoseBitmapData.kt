/*
 * Sizes, fills and draws bitmaps for an EditTask whose rectangles mark body regions (head, breast,
 * waist, knee, ankle). allocateBitmaps creates two equal RGB_565 buffers big enough for the
 * rectangles at EditTask.MAX_SCALE. updateSwapState then lets the task draw into them, and its
 * result picks which buffer outputBitmap returns. renderPose instead builds a separate ARGB_8888
 * result by chaining up to three labsResize passes between two temporary buffers, and it recycles
 * the shared buffers first. The draw*Guides methods and drawSelectedBox overlay rectangles, edge
 * lines and percentage labels on a canvas, using the task's vertical flags to choose which edges
 * are drawn.
 */
package com.evmelio.photo.surgery.ui.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import com.evmelio.photo.surgery.util.AppConfig
import kotlin.math.min

class PoseBitmapData(val pose: EditTask){
    val tag = " [ PoseBitmapData ] "

    companion object {
        private val displayScale = 1.1f
        fun getDisplayScale(): Float{
            return displayScale
        }
    }

    /**
     * bitmap and scratchBitmap are created together by allocateBitmaps and released together by
     * recycleBitmaps.
     */
    var bitmap: Bitmap? = null
    var scratchBitmap: Bitmap? = null
    var swapped = false

    val outputBitmap: Bitmap?
        get() {
            // swapped comes from the last drawOutputs call and tells which of the two buffers
            // holds the finished image.
            return if (swapped) scratchBitmap else bitmap
        }

    /**
     * Maps the point (x, 0) through the inverse of m and truncates the result toward zero. If m
     * cannot be inverted, inverse stays the identity and x comes back unchanged.
     */
    fun invertMapX(m: Matrix, x: Int): Int {
        val arr = floatArrayOf(x.toFloat(), 0f)
        val inverse = Matrix()
        m.invert(inverse)

        inverse.mapPoints(arr)

        return arr[0].toInt()
    }

    fun allocateBitmaps(): Boolean{
        val minPoses = pose.getRects()
        // Returns false without touching the existing buffers when the task has fewer than
        // RECT_COUNT rectangles.
        if (minPoses.size < EditTask.RECT_COUNT) return false

        var summaryWidth = 0f
        var summaryHeight = 0f

        // Vertical rectangles add to the height they cover, and the others add to the width.
        minPoses.forEach{ info ->
            if(info.isVertical) summaryHeight += info.rect.height()
            else summaryWidth += info.rect.width()
        }

        var totalHeight = pose.getFrameSize().y - summaryHeight
        // The covered span is swapped for its span at MAX_SCALE and the total is multiplied by
        // pose.scale. For example, frame width 1000, horizontal widths summing to 100, MAX_SCALE 2
        // and scale 1 give (1000 - 100 + 200) * 1 = 1100.
        val totalWidth = (pose.getFrameSize().x - summaryWidth + summaryWidth * EditTask.MAX_SCALE) * pose.scale
        totalHeight = (totalHeight + summaryHeight * EditTask.MAX_SCALE) * pose.scale

        // The check runs on truncated sizes, so a size below 1 pixel also returns false before
        // anything is recycled.
        if(totalWidth.toInt() <= 0 || totalHeight.toInt() <= 0) return false

        val config = Bitmap.Config.RGB_565
        // Old buffers are released only once the new size is known to be valid.
        recycleBitmaps()

        bitmap = Bitmap.createBitmap(totalWidth.toInt(), totalHeight.toInt(), config)
        scratchBitmap = Bitmap.createBitmap(totalWidth.toInt(), totalHeight.toInt(), config)
        " size : ${bitmap?.width}, ${bitmap?.height}".logi()

        return true
    }

    fun recycleBitmaps(){
        if (bitmap != null && !bitmap!!.isRecycled) bitmap!!.recycle()
        bitmap = null
        if (scratchBitmap != null && !scratchBitmap!!.isRecycled) scratchBitmap!!.recycle()
        scratchBitmap = null
    }

    fun renderPose(bmpSrc: Bitmap): Bitmap? {
        val head = pose.measure(bmpSrc)

        if(head.measureSize.x > 0 && head.measureSize.y > 0){
            // This releases the buffers from allocateBitmaps as well, so updateSwapState does
            // nothing until allocateBitmaps runs again.
            recycleBitmaps()

            val config = Bitmap.Config.ARGB_8888
            var fromOriginal = true
            val firstBuffer: Bitmap? = Bitmap.createBitmap(head.measureSize.x, head.measureSize.y, config)
            if(firstBuffer == null) return null

            val secondBuffer = Bitmap.createBitmap(head.measureSize.x, head.measureSize.y, config)
            if(secondBuffer == null) return null

            // The upper pass always reads the source and writes firstBuffer. Each later pass reads
            // whichever buffer holds the latest result and writes the other one.
            AppConfig.processor.labsResize(bmpSrc, firstBuffer, head.upperRect)

            if(head.lowerRect != null)
            {
                AppConfig.processor.labsResize(firstBuffer, secondBuffer, head.lowerRect!!)
                fromOriginal = false
            }

            if(head.shoulderRect != null)
            {
                if( fromOriginal ) AppConfig.processor.labsResize(firstBuffer, secondBuffer, head.shoulderRect!!)
                else AppConfig.processor.labsResize(secondBuffer, firstBuffer, head.shoulderRect!!)
                // After the passes, fromOriginal is true when the newest image is in firstBuffer.
                // With all three passes: upper goes to first, lower goes to second, shoulder goes
                // back to first.
                fromOriginal = !fromOriginal
            }

            // cropSize can differ from measureSize. The buffer is drawn unscaled at the origin, so
            // extra pixels are cut off and missing ones stay transparent.
            var outputBmp = Bitmap.createBitmap(head.cropSize.x, head.cropSize.y, config)
            val canvas = Canvas(outputBmp)

            // Only the buffer holding the newest image is drawn; both temporary buffers are
            // recycled, and only the new output bitmap survives.
            if( !fromOriginal ) {
                firstBuffer.recycle()
                canvas.drawBitmap(secondBuffer, 0f, 0f, null)
                secondBuffer.recycle()
            }
            else {
                secondBuffer.recycle()
                canvas.drawBitmap(firstBuffer, 0f, 0f, null)
                firstBuffer.recycle()
            }

            return outputBmp
        }

        return null
    }

    /**
     * Outlines the head rectangle and draws two lines on opposite edges. When isUpperVertical is
     * false these are the left and right edges; otherwise they are the top and bottom edges.
     */
    fun drawFirstGuides(canvas: Canvas, paintLine: Paint, paintRect: Paint,
                        paintText: Paint, paintTextStroke: Paint){

        val r0 = pose.getUnionRect(true, *intArrayOf(EditTask.RECT_HEAD))
        canvas.drawRect(r0, paintRect)

        var p0 = PointF(r0.left.toFloat(), r0.top.toFloat())
        var p1: PointF

        if(pose.isUpperVertical == false) p1 = PointF(r0.left.toFloat(), r0.bottom.toFloat())
        else p1 = PointF(r0.right.toFloat(), r0.top.toFloat())

        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paintLine)

        p0 = PointF(r0.right.toFloat(), r0.bottom.toFloat())

        if(pose.isUpperVertical == false) p1 = PointF(r0.right.toFloat(), r0.top.toFloat())
        else p1 = PointF(r0.left.toFloat(), r0.bottom.toFloat())

        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paintLine)

        val text = pose.formatPercent(EditTask.RECT_HEAD)
        val rectText = Rect()
        paintText.getTextBounds(text, 0, text.length, rectText)
        // The label is right-aligned 20 px inside the rectangle's right edge. The stroke paint is
        // drawn first so the fill paint lands on top of the outline.
        canvas.drawText(text, r0.right - rectText.width() - 20f, r0.bottom - rectText.height() - 1f, paintTextStroke)
        canvas.drawText(text, r0.right - rectText.width() - 20f, r0.bottom - rectText.height() - 1f, paintText)
    }

    fun drawSecondGuides(canvas: Canvas, paintLine: Paint, paintRect: Paint,
                         paintText: Paint, paintTextStroke: Paint){

        val r0 = pose.getUnionRect(true, *intArrayOf(EditTask.RECT_KNEE, EditTask.RECT_ANKLE))
        canvas.drawRect(r0, paintRect)

        // The near-edge line is drawn only when the upper and lower parts differ in orientation,
        // while the far-edge line below is always drawn.
        if(pose.isUpperVertical != pose.isLowerVertical){
            val p0 = PointF(r0.left.toFloat(), r0.top.toFloat())
            val p1: PointF

            if(pose.isLowerVertical == false) p1 = PointF(r0.left.toFloat(), r0.bottom.toFloat())
            else p1 = PointF(r0.right.toFloat(), r0.top.toFloat())

            canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paintLine)
        }

        val p0 = PointF(r0.right.toFloat(), r0.bottom.toFloat())
        val p1: PointF

        if(pose.isLowerVertical == false) p1 = PointF(r0.right.toFloat(), r0.top.toFloat())
        else p1 = PointF(r0.left.toFloat(), r0.bottom.toFloat())

        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paintLine)

        val text = pose.formatPercent(EditTask.RECT_KNEE, EditTask.RECT_ANKLE)
        val rectText = Rect()
        paintText.getTextBounds(text, 0, text.length, rectText)
        canvas.drawText(text, r0.right - rectText.width() - 20f, r0.bottom - rectText.height() - 1f, paintTextStroke)
        canvas.drawText(text, r0.right - rectText.width() - 20f, r0.bottom - rectText.height() - 1f, paintText)
    }

    fun drawThirdGuides(canvas: Canvas, paintLine: Paint, paintRect: Paint,
                        paintText: Paint, paintTextStroke: Paint){

        val r0 = pose.getUnionRect(true, *intArrayOf(EditTask.RECT_BREAST, EditTask.RECT_WAIST))
        canvas.drawRect(r0, paintRect)

        // Only the far edge gets a line here, chosen by isUpperVertical as in drawFirstGuides.
        val p0 = PointF(r0.right.toFloat(), r0.bottom.toFloat())
        val p1: PointF

        if(pose.isUpperVertical == false) p1 = PointF(r0.right.toFloat(), r0.top.toFloat())
        else p1 = PointF(r0.left.toFloat(), r0.bottom.toFloat())

        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paintLine)

        val text = pose.formatPercent(EditTask.RECT_BREAST, EditTask.RECT_WAIST)
        val rectText = Rect()
        paintText.getTextBounds(text, 0, text.length, rectText)
        canvas.drawText(text, r0.right - rectText.width() - 20f, r0.bottom - rectText.height() - 1f, paintTextStroke)
        canvas.drawText(text, r0.right - rectText.width() - 20f, r0.bottom - rectText.height() - 1f, paintText)
    }

    /**
     * Fills the rectangle at index with translucent pink and strokes two opposite edges: top and
     * bottom when that rectangle is vertical, left and right otherwise. New Paint objects are
     * built on every call.
     */
    fun drawSelectedBox(canvas: Canvas, index: Int){
        val paint = Paint().apply {
            color = Color.argb(40, 255, 40, 255) // 반투명 형광 핑크
            style = Paint.Style.FILL_AND_STROKE
        }
        var strokePaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f
            color = Color.argb(150, 233, 233, 233)
        }

        val rectMin = pose.getRectForIndex(index)
        val minVertical = pose.getRects()[index].isVertical

        canvas.drawRect(rectMin, paint)

        var p0 = PointF(rectMin.left.toFloat(), rectMin.top.toFloat())
        var p1: PointF

        if(minVertical == true) p1 = PointF(rectMin.right.toFloat(), rectMin.top.toFloat())
        else p1 = PointF(rectMin.left.toFloat(), rectMin.bottom.toFloat())

        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, strokePaint)

        p0 = PointF(rectMin.right.toFloat(), rectMin.bottom.toFloat())

        if(minVertical == true) p1 = PointF(rectMin.left.toFloat(), rectMin.bottom.toFloat())
        else p1 = PointF(rectMin.right.toFloat(), rectMin.top.toFloat())

        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, strokePaint)
    }

    /**
     * Needs the buffers from allocateBitmaps; without them swapped keeps its last value.
     */
    fun updateSwapState(bmpSrc: Bitmap){
        val buffer = bitmap
        val scratch = scratchBitmap
        if(buffer == null || scratch == null) return

        swapped = pose.drawOutputs(bmpSrc, buffer, scratch)
    }

    /**
     * Returns the smallest of the three group extents, each measured along its own axis. Head and
     * breast-waist follow isUpperVertical, and knee-ankle follows isLowerVertical. For example,
     * extents 120, 300 and 80 give 80.
     */
    fun computeMinSize(): Float {
        val r0 = pose.getUnionRect(true, *intArrayOf(EditTask.RECT_HEAD))
        val r1 = pose.getUnionRect(true, *intArrayOf(EditTask.RECT_BREAST, EditTask.RECT_WAIST))
        val r2 = pose.getUnionRect(true, *intArrayOf(EditTask.RECT_KNEE, EditTask.RECT_ANKLE))

        val v0 = if(pose.isUpperVertical == true) r0.height() else r0.width()
        val v1 = if(pose.isUpperVertical == true) r1.height() else r1.width()
        val v2 = if(pose.isLowerVertical == true) r2.height() else r2.width()

        val minZoom = min(min(v0, v1).toFloat(), v2.toFloat())

        return minZoom
    }
}
