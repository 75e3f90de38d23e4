package com.evmelio.photo.surgery.ui.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import com.evmelio.photo.surgery.surface.BackgroundDrawer
import com.evmelio.photo.surgery.ui.BaseSurfaceView

/**
 * The background tool's view. Its steps (the mask drawn with lasso, smart strokes or brush; the bordered cut-out;
 * the cut-out over a background) are drawn and touched by the all-in-one editor's BackgroundDrawer, over the
 * host's working photo, which the drawer paints the result into on OK (commit).
 */
class SurfaceViewBackground @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseSurfaceView(context, attrs) {

    /** Bitmap to view, the drawer's own: it fits the image of each step into the view. */
    private val drawMatrix = Matrix()
    lateinit var drawer: BackgroundDrawer

    /** The background picture picked from the gallery; the effects work on it instead of the photo. */
    var backgroundImage: Bitmap? = null

    override fun onInitialized() {
        drawer = BackgroundDrawer(this, drawMatrix, mBitmapDraw)
        drawer.setCallback(getFragment<FragmentBackground>())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (::drawer.isInitialized) drawer.onSpecialKey(w, h)
    }

    override fun drawContent(canvas: Canvas) {
        if (::drawer.isInitialized) drawer.draw(canvas)
    }

    override fun updateAnimation() {
    }

    /** While the tool is busy (a cut, border or effect runs) touches are dropped. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mViewModel == null || mViewModel.processing || !::drawer.isInitialized) return true
        drawer.onTouch(event)
        invalidate()
        return true
    }

    fun setBitmapMask(mask: Bitmap) = drawer.setMaskBitmap(mask)

    /** The bordered cut-out of the border step. */
    fun setBitmapDraw(border: Bitmap) = drawer.setBaseBitmap(border)

    fun setBackgroundLoadImage(bitmap: Bitmap) {
        recycleBitmap(backgroundImage)
        backgroundImage = bitmap
        drawer.setPreviewBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, false))
    }

    /** Paints the cut-out over its background into the host's working photo. */
    fun commit() = drawer.onAttach()

    override fun clearBitmaps() {
        if (::drawer.isInitialized) drawer.onDetach()
        recycleBitmap(backgroundImage)
        backgroundImage = null
        super.clearBitmaps()
    }
}
