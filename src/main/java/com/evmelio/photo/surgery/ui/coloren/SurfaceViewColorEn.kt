/*
 * Shows a color layer over a photo at an adjustable strength. onInitialized keeps a mutable copy
 * of the base bitmap as a buffer. drawBufferOnto paints that buffer into the draw bitmap, and
 * drawContent shows the draw bitmap over the base at the alpha taken from the fragment's percent.
 * applyColorLayer then writes the blended result into the base. Until onInitialized creates the
 * buffer, every method that needs it returns without drawing.
 */
package com.evmelio.photo.surgery.ui.coloren

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.util.AttributeSet
import com.evmelio.photo.surgery.ui.BaseSurfaceView

class SurfaceViewColorEn : BaseSurfaceView {
    private var mBitmapBuffer: Bitmap? = null

    /**
     * One paint serves both the on-screen preview in drawContent and the merge in applyColorLayer,
     * so the merged result uses the same strength as the preview.
     */
    var mPaintAlpha: Paint = Paint()

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun updateAnimation() {}

    // Blends the buffer over the base with the paint's alpha and writes the result back into the base.
    fun applyColorLayer() {
        val bitmapBase = mBitmapBase ?: return
        val bitmapDraw = mBitmapDraw ?: return
        val bmBuffer = mBitmapBuffer ?: return
        val canvas = Canvas(bitmapDraw)

        // The draw bitmap is cleared first so no earlier content stays where the base is
        // transparent.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawBitmap(bitmapBase, 0f, 0f, null)
        canvas.drawBitmap(bmBuffer, 0f, 0f, mPaintAlpha)

        val canvasBitmap = Canvas(bitmapBase)
        canvasBitmap.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvasBitmap.drawBitmap(bitmapDraw, 0f, 0f, null)
    }

    fun drawBufferOnto() {
        val bitmapDraw = mBitmapDraw ?: return
        val bmBuffer = mBitmapBuffer ?: return
        val canvas = Canvas(bitmapDraw)
        canvas.drawBitmap(bmBuffer, 0f, 0f, null)
        updatePaintAlpha()
    }

    fun updatePaintAlpha() {
        (mFragment as? FragmentColorEn)?.let {
            // The percent becomes an alpha through integer math. For example, 40 gives 255 * 40 /
            // 100 = 102. Values outside 0..255 are clamped.
            mPaintAlpha.alpha = (255 * it.percent / 100).coerceIn(0..255)
        }
    }

    override fun clearBitmaps() {
        super.clearBitmaps()
        recycleBitmap(mBitmapBuffer)
    }

    override fun drawContent(canvas: Canvas) {
        val bitmapBase = mBitmapBase ?: return
        val bitmapDraw = mBitmapDraw ?: return
        val viewModel = mViewModel ?: return
        val save = canvas.save()
        canvas.concat(viewModel.getCropMatrix())
        canvas.drawBitmap(bitmapBase, 0f, 0f, null)
        // While the guide is shown, only the base is drawn.
        if (!viewModel.isGuideShown) {
            canvas.drawBitmap(bitmapDraw, 0f, 0f, mPaintAlpha)
        }
        canvas.restoreToCount(save)
    }

    // Copies the base bitmap into the buffer and returns the buffer.
    fun getBitmapBuffer(): Bitmap? {
        val bitmapBase = mBitmapBase ?: return null
        val bmBuffer = mBitmapBuffer ?: return null
        Canvas(bmBuffer).drawBitmap(bitmapBase, 0f, 0f, null)
        return mBitmapBuffer
    }

    override fun onInitialized() {
        val bitmapBase = mBitmapBase ?: return
        // The copy is made mutable because Canvas can only draw into a mutable bitmap.
        mBitmapBuffer = bitmapBase.copy(Bitmap.Config.ARGB_8888, true)
    }
}
