/*
 * Paints a color wheel: a sweep gradient of hues around the centre, overlaid by a radial
 * white-to-transparent gradient, so the centre is white and the rim fully saturated. onSizeChanged
 * computes the geometry and shaders that onDraw uses.
 */
package com.evmelio.photo.surgery.uibody.util.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class ColorWheelView
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    View(context, attrs, defStyleAttr, defStyleRes) {

    private var radius= 0f
    private var centerX= 0f
    private var centerY= 0f
    private val huePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val saturationPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Red at both ends closes the sweep without a seam at the start angle.
    private val hueColors = intArrayOf(
        Color.RED,
        Color.MAGENTA,
        Color.BLUE,
        Color.CYAN,
        Color.GREEN,
        Color.YELLOW,
        Color.RED
    )

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(centerX, centerY, radius, huePaint)
        canvas.drawCircle(centerX, centerY, radius, saturationPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Half the smaller padded side: 300x200 with 10 padding per side gives min(280, 180)/2 =
        // 90.
        radius = 0.5f * min((w - paddingLeft - paddingRight), (h - paddingTop - paddingBottom)).toFloat()
        // Padding larger than the view makes radius negative, and the earlier centre and shaders
        // are then kept.
        if (radius < 0) return
        centerX = 0.5f * w.toFloat()
        centerY = 0.5f * h.toFloat()
        huePaint.shader = SweepGradient(centerX, centerY, hueColors, null)
        // White in the center fading to transparent at the rim
        saturationPaint.shader = RadialGradient(centerX, centerY, radius, Color.WHITE, Color.WHITE and 0x00FFFFFF, Shader.TileMode.CLAMP)
    }
}
