/*
 * Seek bar that paints two shape drawables named by styled attributes: the start drawable fills
 * the padded track and the end drawable covers it from the left up to the current progress.
 * setStartColors and setEndColors give each a linear gradient shader and redraw.
 */
package com.evmelio.photo.surgery.uibody.util.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.evmelio.photo.surgery.R

class GradientSeekBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    private var startDrawable: ShapeDrawable? = null
    private var endDrawable: ShapeDrawable? = null

    init {
        // Attributes are read by index, first for the start drawable and second for the end, and 0
        // means none.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.GradientSeekBar)
        val startDrawableRes = typedArray.getResourceId(0, 0)
        val endDrawableRes = typedArray.getResourceId(1, 0)
        typedArray.recycle()

        startDrawable = loadDrawable(context, startDrawableRes)
        endDrawable = loadDrawable(context, endDrawableRes)
    }

    private fun createShader(startColor: Int, endColor: Int): Shader {
        return createLinearGradient(startColor, endColor)
    }

    private fun loadDrawable(context: Context, drawableRes: Int): ShapeDrawable? {
        if (drawableRes == 0) return null
        return context.getDrawable(drawableRes).let {
            // Anything but a ShapeDrawable is dropped, so that layer is never drawn and its color
            // setter does nothing.
            if (it !is ShapeDrawable) return null
            it.shape = RectShape()
            it
        }
    }

    /**
     * Spans diagonally from the top-left corner to the view's width and height at call time, so
     * the shader doesn't follow later resizes.
     */
    private fun createLinearGradient(startColor: Int, endColor: Int): LinearGradient {
        return LinearGradient(
            0f, 0f, width.toFloat(), height.toFloat(), startColor, endColor, Shader.TileMode.CLAMP
        )
    }

    fun setStartColors(startColor: Int, endColor: Int) {
        startDrawable?.paint?.shader = createShader(startColor, endColor)
        invalidate()
    }

    fun setEndColors(startColor: Int, endColor: Int) {
        endDrawable?.paint?.shader = createShader(startColor, endColor)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Drawing after super puts both layers above the standard seek bar drawing.
        super.onDraw(canvas)

        // The start drawable is drawn first, across the whole padded area.
        startDrawable?.setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        startDrawable?.draw(canvas)
        endDrawable?.let {
            // Integer math with multiplication first: progress 30 of max 100 over a 200 px track
            // gives 6000/100 = 60 px.
            val progressWidth =
                progress * (width - paddingLeft - paddingRight) / max
            it.setBounds(
                paddingLeft,
                paddingTop,
                paddingLeft.plus(progressWidth),
                height - paddingBottom
            )
            it.draw(canvas)
        }
    }
}
