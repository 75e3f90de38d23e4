/*
 * Shows a base bitmap or a processed input bitmap fitted into the view, and while a finger is down
 * overlays a before/after strip across the top with zoomed crops from both bitmaps around the
 * touch point. setBitmapIn stores the input, fits it with matrixIn, recomputes the scale factors,
 * styles the label paints and loads the watermark images. drawContent reads the view model to pick
 * which bitmap to draw, then adds the compare strip and the watermark. onTouchEvent writes the
 * touch point into start and sets mode, which drawCompareView reads. getWatermarkedBmpIn paints
 * the watermark into the input bitmap itself and sets a flag so later screen draws skip it.
 */
package com.evmelio.photo.surgery.uisr.srprocess

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.content.res.ResourcesCompat
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.uisr.BaseSurfaceView
import java.util.Locale
import kotlin.math.min

class SurfaceViewSRProcess: BaseSurfaceView {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * Fit scale of each bitmap into the view, used to turn a strip size in view pixels into a span
     * of bitmap pixels.
     */
    private var baseScaleFactor = 1.0f
    private var inputScaleFactor = 1.0f

    // Compare views
    private var inputBitmap: Bitmap? = null
    private val matrixIn = Matrix()

    /**
     * setZoomLevel maps level 0 to 2.0, 30 to 3.5 (this default) and 100 to 7.0.
     */
    private val defaultZoom = 3.5f
    private val paintText = Paint()
    private val paintTextShadow = Paint()
    private var zoomModifier = defaultZoom
    /**
     * Label height as a share of view height, so a 2000 px tall view gives 60 px text.
     */
    private val textHeightRatio = 0.03f
    private val textShadowDelta = 4f

    override fun onAnimationStep() {
    }

    override fun onBitmapSet() {}

    /**
     * Uses one scale for both axes, limited by width when the bitmap is relatively wider, and
     * centers the rest. A 4000x3000 bitmap in a 1080x1920 view takes s = 0.27, fills 1080x810 and
     * is shifted down by 555.
     */
    fun computeFitMatrix(
        bmp: Bitmap, viewW: Int, viewH: Int, out: Matrix
    ) {
        val bw = bmp.width.toFloat()
        val bh = bmp.height.toFloat()
        val vw = viewW.toFloat()
        val vh = viewH.toFloat()
        val s = if (bw / bh > vw / vh) vw / bw else vh / bh
        out.setScale(s, s)
        val dx = (vw - bw * s) / 2f
        val dy = (vh - bh * s) / 2f
        out.postTranslate(dx, dy)
    }

    /**
     * Uses the same min-of-ratios scale as computeFitMatrix; inputScaleFactor is left unchanged
     * while there is no input bitmap.
     */
    private fun updateScaleFactors() {
        if (mBitmapBase == null) return
        baseScaleFactor = min(
            width.toFloat() / mBitmapBase!!.width,
            height.toFloat() / mBitmapBase!!.height)
        inputBitmap?.also {
            inputScaleFactor = min(
                width.toFloat() / it.width,
                height.toFloat() / it.height
            )
        }
    }

    fun setZoomLevel(level: Int) {
        zoomModifier = 2.0f + 0.05f * level
    }

    // Watermark
    private var watermarkDrawable: Drawable? = null
    private var signBitmap: Bitmap? = null
    private var removeWatermark = false
    /**
     * True once getWatermarkedBmpIn has painted the watermark into the input bitmap; setBitmapIn
     * clears it for a new input.
     */
    private var watermarkDrawn = false

    fun setRemoveWatermark(bEnable: Boolean) {
        removeWatermark = bEnable
        if(inputBitmap != null) invalidate()
    }

    /**
     * Coordinates are in input-bitmap pixels; the optional matrix maps them onto the view, and
     * without it they land directly on a canvas over the bitmap.
     */
    private fun drawWatermark(canvas: Canvas, matrix: Matrix? = null){
        if(removeWatermark) return
        val bmp = inputBitmap ?: return
        val dw = watermarkDrawable ?: return
        val wm = signBitmap ?: return
        if(watermarkDrawn) return

        // The icon is capped at 7.5% of bitmap height, and the sign is drawn at 70% of the icon's
        // scale. A 2000 px tall bitmap, a 100 px tall sign and a large icon give wm_size 150,
        // scaleWM 1.5 and signHeight 105.
        val wm_size = min(dw.intrinsicHeight, (bmp.height * 0.075f).toInt())
        val scaleWM = wm_size.toFloat() / wm.height
        val signWidth = wm.width * scaleWM * 0.7f
        val signHeight = wm.height * scaleWM * 0.7f

        // Restoring afterwards keeps the concatenated matrix from affecting later draws.
        val count = canvas.save()
        matrix?.apply { canvas.concat(this) }

        dw.alpha = 170 // 0~255
        val offset = 8
        // The icon sits bottom right, 8 px from the edge and above the sign with a 16 px gap.
        dw.setBounds(
            bmp.width - offset - wm_size,
            bmp.height - wm_size - offset * 2 - signHeight.toInt(),
            bmp.width - offset,
            bmp.height - offset * 2 - signHeight.toInt()
        )
        dw.draw(canvas)

        canvas.drawBitmap(
            wm, Rect(0, 0, wm.width, wm.height),
            RectF(bmp.width - offset - signWidth, bmp.height - offset - signHeight,
                (bmp.width - offset).toFloat(), (bmp.height - offset).toFloat()),
            null)
        canvas.restoreToCount(count)
    }

    override fun onPrepare() {
        super.onPrepare()
        // Releases the input and sign bitmaps and drops the icon drawable.
        recycleBitmap(inputBitmap)
        watermarkDrawable = null
        recycleBitmap(signBitmap)
    }

    override fun drawContent(canvas: Canvas) {
        val vm = mViewModel ?: return
        val bb = mBitmapBase ?: return

        // The base bitmap is drawn only when there is no input or the original is requested;
        // otherwise the input covers the view.
        if(inputBitmap == null || vm.isShowingOriginal()) canvas.drawBitmap(bb, matrixBG, null)
        if(!vm.isShowingOriginal()) {
            inputBitmap?.also {
                canvas.drawBitmap(it, matrixIn, null)
            }

            drawCompareView(canvas)
        }

        // Called on every draw; drawWatermark's own checks decide whether anything appears.
        drawWatermark(canvas, matrixIn)
    }

    fun getWatermarkedBmpIn(): Bitmap? {
        inputBitmap?.also {
            // Draws into the input bitmap in place, so the flag is set right after to stop
            // drawContent adding a second watermark.
            drawWatermark(Canvas(it))
            watermarkDrawn = true
            return it
        }
        return null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Down and move both record the point and show the strip, up hides it; other actions keep
        // mode as is, and every event is consumed.
        when(event.action){
            MotionEvent.ACTION_DOWN -> {
                mode = 10
                start[event.x] = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                mode = 10
                start[event.x] = event.y
            }
            MotionEvent.ACTION_UP -> mode = 0
        }
        invalidate()
        return true
    }

    private fun drawCompareView(canvas: Canvas) {
        val bg = mBitmapBase ?: return
        val fg = inputBitmap ?: return
        if(mode == 0) return

        // Touch point
        val mapPoints = floatArrayOf(start.x, start.y)

        val inverseMatrix = Matrix()
        val alpha = 77

        // Dims the whole view, then a white band over the top 35% holds the two crops.
        canvas.drawColor(Color.argb(alpha, 0, 0, 0))

        val paint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawRect(Rect(0, 0, this.width, (this.height * 0.35f).toInt()), paint)

        // Left view
        val dstW = this.width * 0.5f        //half
        val dstH = this.height * 0.35f
        matrixBG.invert(inverseMatrix)
        // Converts the touch point from view coordinates into base-bitmap pixels.
        inverseMatrix.mapPoints(mapPoints)

        val srcRect = Rect()
        val dstRect = RectF(0f, 0f, dstW, dstH)
        // Each side spans dstW/(scale*zoom) around the point. With dstW 540, scale 0.27 and zoom
        // 3.5 that is about 571 px either side, so 1142 source pixels fill 540, showing the crop
        // at zoom/2 times the fitted size.
        srcRect.set(mapPoints[0].toInt() - (dstW / (baseScaleFactor * zoomModifier)).toInt(),
            mapPoints[1].toInt() - (dstH / (baseScaleFactor * zoomModifier)).toInt(),
            mapPoints[0].toInt() + (dstW / (baseScaleFactor * zoomModifier)).toInt(),
            mapPoints[1].toInt() + (dstH / (baseScaleFactor * zoomModifier)).toInt())
        canvas.drawBitmap(bg, srcRect, dstRect, null)

        // Right view
        mapPoints[0] = start.x
        // mapPoints was overwritten by the first mapping, so the raw touch point is loaded again
        // before mapping it through the input matrix.
        mapPoints[1] = start.y

        matrixIn.invert(inverseMatrix)
        inverseMatrix.mapPoints(mapPoints)

        dstRect.set(0f + this.width / 2f, 0f, dstW + this.width / 2f, dstH)
        srcRect.set(mapPoints[0].toInt() - (dstW / (inputScaleFactor * zoomModifier)).toInt(),
            mapPoints[1].toInt() - (dstH / (inputScaleFactor * zoomModifier)).toInt(),
            mapPoints[0].toInt() + (dstW / (inputScaleFactor * zoomModifier)).toInt(),
            mapPoints[1].toInt() + (dstH / (inputScaleFactor * zoomModifier)).toInt())

        canvas.drawBitmap(fg, srcRect, dstRect, null)

        // Draw borders
        paint.color = Color.LTGRAY
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 8f
        canvas.drawRect(Rect(0, 0, this.width, (this.height * 0.35f).toInt()), paint)
        canvas.drawLine(this.width / 2f, 0f, this.width / 2f, this.height * 0.35f, paint)

        // Draw text
        val text1 = resources.getString(R.string.before)
        val text2 =resources.getString(R.string.after)

        // Each label is drawn twice, the shadow first and shifted by textShadowDelta; the baseline
        // at textSize keeps the text inside the strip.
        val offset = canvas.width * 0.015f
        canvas.drawText(text1, offset + textShadowDelta,
            paintText.textSize + textShadowDelta, paintTextShadow)
        canvas.drawText(text1, offset,
            paintText.textSize, paintText)

        // The right label is right-aligned by subtracting its measured width.
        val offsetReverse = paintText.measureText(text2)
        canvas.drawText(text2, canvas.width - offsetReverse - offset + textShadowDelta,
            paintText.textSize + textShadowDelta, paintTextShadow)
        canvas.drawText(text2, canvas.width - offsetReverse - offset,
            paintText.textSize, paintText)
    }

    fun setBitmapIn(bmp: Bitmap?) {
        // A null bitmap leaves the current input in place; any other replaces and recycles the
        // previous one.
        if(bmp == null) return
        recycleBitmap(inputBitmap)

        inputBitmap = bmp
        watermarkDrawn = false
        // Uses the view's current width and height, so the fit matrix and text size depend on the
        // view being laid out.
        computeFitMatrix(bmp, width, height, matrixIn)
        updateScaleFactors()

        paintText.color = Color.argb(240, 222, 222, 222)
        paintText.textSize = height * textHeightRatio
        paintText.isAntiAlias = true

        paintTextShadow.color = Color.argb(150, 90, 90, 90)
        paintTextShadow.textSize = height * textHeightRatio
        paintTextShadow.isAntiAlias = true
        paintTextShadow.setShadowLayer(textShadowDelta * 2, textShadowDelta,
            textShadowDelta, Color.argb(180, 0, 0, 0))

        // The device language picks the sign image: Korean, Japanese, or the English one for all
        // others.
        val language = Locale.getDefault().language
        signBitmap = when (language) {
            Locale("ko").language -> { BitmapFactory.decodeResource(context.resources, R.drawable.sign_kr) }
            Locale("ja").language -> { BitmapFactory.decodeResource(context.resources, R.drawable.sign_ja) }
            else -> { BitmapFactory.decodeResource(context.resources, R.drawable.sign_en) }
        }

        watermarkDrawable = ResourcesCompat.getDrawable(resources, R.mipmap.ic_launcher, null)
    }
}
