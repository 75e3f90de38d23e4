package com.evmelio.photo.surgery.ui.filter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import com.evmelio.photo.surgery.ui.BaseSurfaceView

/**
 * The filter tool's view. mBitmapBase is the photo and mBitmapDraw the editor's working photo, which it shows: the
 * photo with the filtered picture (getWorkingBitmap, or a sketch through setNewBitmapBuffer) laid over it at the
 * fragment's strength (FragmentFilter.mProgress, 0 to 100). commitFilter makes that the photo; copyBaseToDraw
 * puts the photo back. A fling over it goes to the next or previous item of the list (FragmentFilter.onFling).
 */
class SurfaceViewFilter : BaseSurfaceView {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var filtered: Bitmap? = null
    private var filterApplied = false
    private var filterName = ""
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val strengthPaint = Paint()
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 16 * resources.displayMetrics.density
        setShadowLayer(2f, 1f, 1f, Color.BLACK)
    }

    private val flings = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            getFragment<FragmentFilter>().onFling(velocityX, velocityY)
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        flings.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    override fun onInitialized() {}

    override fun updateAnimation() {}

    override fun drawContent(canvas: Canvas) {
        val draw = mBitmapDraw ?: return
        canvas.drawBitmap(draw, mViewModel.getCropMatrix(), bitmapPaint)
        if (filterApplied) canvas.drawText(filterName, width / 2f, namePaint.textSize * 2, namePaint)
    }

    fun setCurrentFilterName(name: String) {
        filterName = name
    }

    /** Off: the view shows the photo. */
    fun setFilterApplied(applied: Boolean) {
        filterApplied = applied
        updateFilterStrength()
    }

    /** The filtered picture at full strength, the photo's size; reset puts the photo in it first. */
    fun getWorkingBitmap(reset: Boolean): Bitmap? {
        val base = mBitmapBase ?: return null
        val bmp = filtered
        if (bmp == null) filtered = base.copy(Bitmap.Config.ARGB_8888, true)
        else if (reset) copy(base, bmp)
        return filtered
    }

    /** A filtered picture made elsewhere (a sketch), of the photo's size. */
    fun setNewBitmapBuffer(bitmap: Bitmap) {
        copy(bitmap, getWorkingBitmap(false) ?: return)
    }

    fun refreshFiltered() {
        updateFilterStrength()
        invalidate()
    }

    /** The working photo: the photo, with the filtered picture over it at the strength's opacity. */
    fun updateFilterStrength() {
        val base = mBitmapBase ?: return
        val draw = mBitmapDraw ?: return
        copy(base, draw)
        val bmp = filtered ?: return
        if (!filterApplied) return
        strengthPaint.alpha = getFragment<FragmentFilter>().mProgress * 255 / 100
        Canvas(draw).drawBitmap(bmp, 0f, 0f, strengthPaint)
    }

    /** OK: the working photo becomes the photo. */
    fun commitFilter() {
        updateFilterStrength()
        copy(mBitmapDraw ?: return, mBitmapBase ?: return)
    }

    /** Cancel: the working photo goes back to the photo. */
    fun copyBaseToDraw() {
        copy(mBitmapBase ?: return, mBitmapDraw ?: return)
        invalidate()
    }

    private fun copy(from: Bitmap, to: Bitmap) {
        Canvas(to).drawBitmap(from, 0f, 0f, null)
    }
}
