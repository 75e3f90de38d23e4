/*
 * Draws a half-transparent ring at a point that the caller moves with setCurrentPoint, which
 * stores the point and redraws.
 */
package com.evmelio.photo.surgery.uibody.util.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.evmelio.photo.surgery.R

class ColorPointerView
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    View(context, attrs, defStyleAttr, defStyleRes) {

    private var currentPoint: PointF = PointF()
    private val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pointerRadius = 8f

    init {
        alpha = 0.5f

        pointerPaint.color = ContextCompat.getColor(context, R.color.colorPointer)
        pointerPaint.style = Paint.Style.STROKE
        // Stroke width is taken from pointerRadius once here, so later setPointerRadius calls
        // don't change it.
        pointerPaint.strokeWidth = pointerRadius
    }

    override fun onDraw(canvas: Canvas) {
        // Circle radius is two thirds of pointerRadius: 8 gives 5.28, with the 8-wide stroke
        // centred on it.
        canvas.drawCircle(currentPoint.x, currentPoint.y, pointerRadius * 0.66f, pointerPaint)
    }

    fun setCurrentPoint(point: PointF) {
        this.currentPoint = point
        invalidate()
    }

    // Not followed by invalidate, so the new size shows at the next redraw.
    fun setPointerRadius(radius: Float) {
        this.pointerRadius = radius
    }
}
