/*
 * Keeps an overlay buffer bitmap above the working draw bitmap and paints both through the view
 * model's crop matrix. setBitmapBuffer swaps the overlay, and commitTmpBitmap flattens the draw
 * bitmap plus overlay and copies the result into both base and draw bitmaps. getRefreshDrawBitmap
 * paints the base back over the draw bitmap, and getBufferBitmap hands out a separate copy of the
 * base.
 */
package com.evmelio.photo.surgery.ui.partcolor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import com.evmelio.photo.surgery.ui.BaseSurfaceView

class SurfaceViewPartColor : BaseSurfaceView {
    /**
     * Overlay drawn last, above mBitmapDraw, in both drawContent and the commit composite; it is
     * released through recycleBitmap on replacement and in clearBitmaps.
     */
    var mBitmapBuffer: Bitmap? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    // Draw bitmap with the buffer layered on top, as a new bitmap
    private fun getCommitTmpBitmap(): Bitmap? {
        val drawBitmap = mBitmapDraw ?: return null

        val result = Bitmap.createBitmap(drawBitmap.width, drawBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(drawBitmap, 0f, 0f, null)

        mBitmapBuffer?.let {
            canvas.drawBitmap(it, 0f, 0f, null)
        }

        return result
    }

    fun commitTmpBitmap() {
        // The composite is a separate bitmap, so drawing it into mBitmapDraw never reads and
        // writes the same bitmap at once; it is recycled once both copies are made.
        val commitBitmap = getCommitTmpBitmap() ?: return

        val bitmapBase = mBitmapBase ?: return
        val drawBitmap = mBitmapDraw ?: return
        Canvas(bitmapBase).drawBitmap(commitBitmap, 0f, 0f, null)
        Canvas(drawBitmap).drawBitmap(commitBitmap, 0f, 0f, null)
        commitBitmap.recycle()
    }

    fun replaceDrawBitmap(bmp: Bitmap) {
        val bm = mBitmapDraw ?: return

        Canvas(bm).apply {
            // The white fill stops transparent pixels of bmp from showing the old draw contents.
            drawColor(Color.WHITE)
            drawBitmap(bmp, 0.0f, 0.0f, null)
        }
    }

    override fun clearBitmaps() {
        super.clearBitmaps()

        recycleBitmap(mBitmapBuffer)
        mBitmapBuffer = null
    }

    override fun drawContent(canvas: Canvas) {
        val drawBitmap = mBitmapDraw ?: return
        val model = mViewModel ?: return
        // The save count lets restoreToCount drop the crop matrix once both layers are drawn.
        val save = canvas.save()
        canvas.concat(model.getCropMatrix())
        canvas.drawBitmap(drawBitmap, 0f, 0f, null)
        mBitmapBuffer?.let {
            canvas.drawBitmap(it, 0f, 0f, null)
        }
        canvas.restoreToCount(save)
    }

    override fun onInitialized() {
    }

    override fun updateAnimation() {
    }

    fun getBufferBitmap(): Bitmap? = mBitmapBase?.let {
        val bitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(it, 0f, 0f, null)

        bitmap
    }

    fun getRefreshDrawBitmap(): Bitmap? {
        val base = mBitmapBase ?: return null
        val drawBitmap = mBitmapDraw ?: return null
        val canvas = Canvas(drawBitmap)
        canvas.drawBitmap(base, 0f, 0f, null)
        // Returns the view's own draw bitmap, not a copy as getBufferBitmap does.
        return mBitmapDraw
    }

    fun setBitmapBuffer(bmp: Bitmap) {
        // The previous overlay is recycled before bmp takes its place.
        recycleBitmap(mBitmapBuffer)
        mBitmapBuffer = bmp
    }

}
