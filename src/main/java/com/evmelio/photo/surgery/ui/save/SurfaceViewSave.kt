/*
 * Builds and shows the image for a save screen: a before/after comparison with a language-specific
 * sign, or a plain copy of the base bitmap. Each builder puts its result into the process object
 * of a FragmentSave, points mBitmapDraw at it and calls resetFit. Both builders return without
 * doing anything unless mBitmapBase is set and mFragment is a FragmentSave. drawContent then
 * paints mBitmapDraw through the view model's crop matrix.
 */
package com.evmelio.photo.surgery.ui.save

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.util.AttributeSet
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.BaseSurfaceView
import java.util.Locale

class SurfaceViewSave : BaseSurfaceView {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onInitialized() {

    }

    override fun updateAnimation() {

    }

    // Draws the given bitmap and the base bitmap side by side (stacked when landscape) with a localized sign
    fun composeWithSign(context: Context, bitmap: Bitmap?) {
        if (bitmap == null)
            return

        if (mBitmapBase == null)
            return

        val fragment = mFragment as? FragmentSave ?: return

        val isLandscape = (mBitmapBase!!.width > mBitmapBase!!.height)

        // Both images are cut to the smaller width and smaller height. For example, a 800x600
        // bitmap with a 1000x500 base gives 800x500, and because the base is landscape the canvas
        // is 820x1030.
        val otherWidth = minOf(bitmap.width, mBitmapBase!!.width)
        val otherHeight = minOf(bitmap.height, mBitmapBase!!.height)

        // The margin is 10px on every side and 10px between the two images. That makes +20 along
        // the axis with one image and +30 along the stacking axis.
        val destWidth = if (isLandscape) otherWidth + 20 else otherWidth * 2 + 30
        val destHeight = if (isLandscape) otherHeight * 2 + 30 else otherHeight + 20

        val srcRect = Rect()
        val dstRect = Rect()

        // Center crop: with a bitmap height of 600 and otherHeight 500, the rows run from 50 to
        // 550.
        srcRect.set(
            bitmap.width / 2 - otherWidth / 2,
            bitmap.height / 2 - otherHeight / 2,
            bitmap.width / 2 - otherWidth / 2 + otherWidth,
            bitmap.height / 2 - otherHeight / 2 + otherHeight)
        dstRect.set(10, 10, otherWidth + 10, otherHeight + 10)

        // RGB_565 has no alpha channel, and the white fill shows in the margins.
        val compareBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.RGB_565)
        val compareCanvas = Canvas(compareBitmap)
        compareCanvas.drawColor(Color.WHITE)
        compareCanvas.drawBitmap(bitmap, srcRect, dstRect, null)

        if (isLandscape) {
            srcRect.set(
                mBitmapBase!!.width / 2 - otherWidth / 2,
                mBitmapBase!!.height / 2 - otherHeight / 2,
                mBitmapBase!!.width / 2 - otherWidth / 2 + otherWidth,
                mBitmapBase!!.height / 2 - otherHeight / 2 + otherHeight)

            // The base image goes under the first one, starting 10px below its bottom edge at
            // otherHeight + 20.
            dstRect.set(10, otherHeight + 20, otherWidth + 10, otherHeight + 20 + otherHeight)
        }
        else {
            srcRect.set(
                mBitmapBase!!.width / 2 - otherWidth / 2,
                mBitmapBase!!.height / 2 - otherHeight / 2,
                mBitmapBase!!.width / 2 - otherWidth / 2 + otherWidth,
                mBitmapBase!!.height / 2 - otherHeight / 2 + otherHeight)

            // The base image goes to the right of the first one, starting 10px past its right edge
            // at otherWidth + 20.
            dstRect.set(otherWidth + 20, 10, otherWidth + 20 + otherWidth, otherHeight + 10)
        }

        compareCanvas.drawBitmap(mBitmapBase!!, srcRect, dstRect, null)

        val locale = context.resources.configuration.locale
        // The sign drawable is chosen by the configuration language: Korean, Japanese, or English
        // for any other language.
        val signBitmap = if (locale.language == Locale("ko").language) {
            BitmapFactory.decodeResource(context.resources, R.drawable.sign_kr)
        } else if (locale.language == Locale("ja").language) {
            BitmapFactory.decodeResource(context.resources, R.drawable.sign_ja)
        } else {
            BitmapFactory.decodeResource(context.resources, R.drawable.sign_en)
        }

        // The sign's bottom-right corner sits 20px in from the canvas corner. The sign is recycled
        // right after, since its pixels are already drawn into the canvas.
        compareCanvas.drawBitmap(signBitmap, (compareBitmap.width - 20 - signBitmap.width).toFloat(), (compareBitmap.height - 20 - signBitmap.height).toFloat(), null)
        recycleBitmap(signBitmap)

        // The old process bitmap is recycled before it is replaced, and mBitmapDraw is then
        // re-read from the process.
        recycleBitmap(fragment.getProcess().getBitmap())
        fragment.getProcess().setBitmap(null)
        fragment.getProcess().setBitmap(compareBitmap)
        mBitmapDraw = fragment.getProcess().getBitmap()

        resetFit()
    }

    fun copyBaseToDraw() {
        if (mBitmapBase == null)
            return
        val fragment = mFragment as? FragmentSave ?: return

        // A new ARGB_8888 copy, so later changes to the draw bitmap leave mBitmapBase unchanged.
        val newBitmap = Bitmap.createBitmap(mBitmapBase!!.width, mBitmapBase!!.height, Bitmap.Config.ARGB_8888)
        val newBitmapCanvas = Canvas(newBitmap)
        newBitmapCanvas.drawBitmap(mBitmapBase!!, 0f, 0f, null)

        recycleBitmap(fragment.getProcess().getBitmap())
        fragment.getProcess().setBitmap(newBitmap)
        mBitmapDraw = fragment.getProcess().getBitmap()

        resetFit()
    }

    override fun drawContent(canvas: Canvas) {
        mViewModel ?: return
        mBitmapBase ?: return
        mBitmapDraw ?: return

        // Restoring to the saved count keeps the crop matrix from affecting anything drawn on this
        // canvas afterwards.
        val sc = canvas.save()
        canvas.concat(mViewModel!!.getCropMatrix())
        canvas.drawBitmap(mBitmapDraw!!, 0f, 0f, null)
        canvas.restoreToCount(sc)
    }

    // Centers the drawn bitmap in the view and scales it to fit
    override fun resetFit() {
        // Before layout the size is zero, and dividing by it would give an infinite scale.
        if (width == 0 || height == 0)
            return
        mBitmapDraw ?: return

        val initialTransform = Matrix()
        initialTransform.reset()

        initialTransform.postTranslate(width / 2f - mBitmapDraw!!.width / 2f, height / 2f - mBitmapDraw!!.height / 2f)

        // The scale is applied around the view center after centering. For example, a 1080x1920
        // view with an 820x1030 bitmap gives min(1.317, 1.864) = 1.317.
        val scale = minOf(width.toFloat() / mBitmapDraw!!.width, height.toFloat() / mBitmapDraw!!.height)
        initialTransform.postScale(scale, scale, width / 2f, height / 2f)

        animateMatrix(initialTransform)
    }
}
