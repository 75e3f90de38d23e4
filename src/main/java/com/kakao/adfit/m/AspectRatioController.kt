/*
 * Sizes a host view to a width-to-height ratio. measure caps the incoming specs by maxWidth and
 * maxHeight, then takes a width from the shorter screen side and the width limit and derives the
 * height from the ratio. The result is stored as specs in measuredWidth and measuredHeight.
 * Setters and a layout listener request a new layout when the ratio or limits change.
 */
package com.kakao.adfit.m

import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import kotlin.math.min

internal class AspectRatioController(
    private val view: View,
    ratio: Float = 16f / 9f,
    maxWidth: Int = 0,
    maxHeight: Int = 0,
) {
    /**
     * Layout is requested only on an actual change, so re-assigning the same value costs nothing.
     */
    var ratio: Float = ratio
        set(value) {
            if (field != value) {
                field = value
                view.requestLayout()
            }
        }

    var maxWidth: Int = maxWidth
        set(value) {
            if (field != value) {
                field = value
                view.requestLayout()
            }
        }

    var maxHeight: Int = maxHeight
        set(value) {
            if (field != value) {
                field = value
                view.requestLayout()
            }
        }

    private val metrics = DisplayMetrics()
    private var display: Display? = null
    /**
     * Ratio used by the latest measure; compared with ratio after each layout to catch changes
     * made after measuring.
     */
    private var lastRatio: Float = 0f

    /**
     * These hold full MeasureSpec values (mode plus size), not plain pixel sizes.
     */
    var measuredWidth = 0
        private set
    var measuredHeight = 0
        private set

    init {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                display = view.display
            }

            override fun onViewDetachedFromWindow(view: View) {
                display = null
            }
        })
        view.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (isRatioChanged()) {
                // Posted so the request runs after the current layout pass instead of during it.
                v.post { v.requestLayout() }
            }
        }
    }

    private fun storeMeasured(ratio: Float, width: Int, height: Int) {
        lastRatio = ratio
        measuredWidth = width
        measuredHeight = height
    }

    private fun isRatioChanged(): Boolean {
        return lastRatio != ratio
    }

    fun setRatioFromSize(width: Float, height: Float) {
        // Non-positive inputs give 0, which makes measure skip ratio sizing; 320 x 50 gives 6.4.
        ratio = if (width > 0 && height > 0) {
            width / height
        } else {
            0f
        }
    }

    fun setRatioFromInts(width: Int, height: Int) {
        setRatioFromSize(width.toFloat(), height.toFloat())
    }

    fun setMaxSize(width: Int, height: Int) {
        maxWidth = width
        maxHeight = height
    }

    private fun resolveMeasureSpec(spec: Int, mode: Int, max: Int): Int {
        // A limit of 0 or less means no cap, and EXACTLY specs are kept. AT_MOST 1080 or
        // UNSPECIFIED with max 720 both become AT_MOST 720.
        if (max <= 0) return spec
        if (mode == View.MeasureSpec.EXACTLY) return spec
        val size = when (mode) {
            View.MeasureSpec.UNSPECIFIED -> max
            else -> min(max, View.MeasureSpec.getSize(spec))
        }
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST)
    }

    fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
            storeMeasured(
                ratio = ratio,
                width = widthMeasureSpec,
                height = heightMeasureSpec,
            )
            return
        }

        val effectiveWidthMeasureSpec = resolveMeasureSpec(widthMeasureSpec, widthMode, maxWidth)
        val effectiveHeightMeasureSpec = resolveMeasureSpec(heightMeasureSpec, heightMode, maxHeight)

        var width = 0
        val ratio = ratio
        if (ratio <= 0f) {
            storeMeasured(ratio, effectiveWidthMeasureSpec, effectiveHeightMeasureSpec)
            return
        }

        val display = display
        if (display == null) {
            storeMeasured(ratio, effectiveWidthMeasureSpec, effectiveHeightMeasureSpec)
            return
        }

        display.getMetrics(metrics)
        // The shorter screen side keeps width equal across orientations; a 1080 x 2340 screen with
        // AT_MOST 1000 gives 1000.
        width = min(metrics.widthPixels, metrics.heightPixels)
        if (View.MeasureSpec.getMode(effectiveWidthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            width = min(width, View.MeasureSpec.getSize(effectiveWidthMeasureSpec))
        }
        if (width <= 0) {
            width = View.MeasureSpec.getSize(effectiveWidthMeasureSpec)
            if (width <= 0) {
                storeMeasured(ratio, effectiveWidthMeasureSpec, effectiveHeightMeasureSpec)
                return
            }
        }
        // 1000 at 16:9 gives 562.5 + 0.5 = 563. Over a height limit of 400, height becomes 400 and
        // width 400 x 1.778 + 0.5 = 711.
        var height = (width / ratio + 0.5f).toInt()
        if (View.MeasureSpec.getMode(effectiveHeightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            val maxHeight = View.MeasureSpec.getSize(effectiveHeightMeasureSpec)
            if (height > maxHeight) {
                height = maxHeight
                width = (height * ratio + 0.5f).toInt()
            }
        }
        storeMeasured(
            ratio = ratio,
            width = if (widthMode != View.MeasureSpec.EXACTLY) {
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            } else {
                effectiveWidthMeasureSpec
            },
            height = if (heightMode != View.MeasureSpec.EXACTLY) {
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            } else {
                effectiveHeightMeasureSpec
            },
        )
    }
}
