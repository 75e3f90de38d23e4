/*
 * Draws an editing canvas in two modes. While a guide is shown, it compares the original bitmap
 * with the pose output; otherwise it draws the output, or the original when no output exists,
 * through the view model's crop matrix. Two fit-centering matrices back this. baseBitmapMatrix
 * fits the original bitmap to the view and is set when the size is first known. fitMatrix fits the
 * edit task's output size and is the target of matrix animations.
 */
package com.evmelio.photo.surgery.ui.labstemplate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import com.evmelio.photo.surgery.ui.BaseSurfaceView

class SurfaceViewLabsTemplate : BaseSurfaceView {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)


    private val fitMatrix = Matrix()
    private var baseBitmapMatrix: Matrix? = null

    /**
     * While animating, a vertical sweep at waveX splits the view: the original is drawn left of it
     * and the output right of it. Each side is clipped in its own bitmap coordinates by passing
     * waveX through invertMapX with the matrix in use. Without animation, the whole original is
     * drawn.
     */
    private fun drawComparison(canvas: Canvas) {
        if (baseBitmapMatrix == null) return
        val bmpBase = mBitmapBase ?: return
        val fragment = mFragment as? FragmentLabsTemplate ?: return
        val poseData = fragment.getPoseData() ?: return
        if (bmpBase.isRecycled) return

        var save = canvas.save()
        if (isAnimating()) {
            val bmpOutput = poseData.outputBitmap ?: return
            canvas.concat(baseBitmapMatrix)
            // 원본이미지 출력
            val waveX = (width * animationPercent).toInt()
            val left = poseData.invertMapX(baseBitmapMatrix!!, waveX)
            canvas.drawBitmap(bmpBase,
                Rect(0, 0, left, bmpBase.height),
                Rect(0, 0, left, bmpBase.height), null)
            canvas.restoreToCount(save)

            // 보정이미지 출력
            save = canvas.save()
            canvas.concat(fitMatrix)
            val right = poseData.invertMapX(fitMatrix, waveX)
            poseData.pose.outputWidth
            val rect = Rect(
                right,
                0,
                poseData.pose.outputWidth,
                poseData.pose.outputHeight,
            )
            canvas.drawBitmap(bmpOutput, rect, rect, null)
            canvas.restoreToCount(save)

            // 두 이미지 사이에 선을 그어주기
            val whitePaint = Paint().apply {
                style = Paint.Style.FILL
                color = Color.WHITE
            }
            canvas.drawRect(
                waveX - 3f,
                0f,
                waveX + 3f,
                height.toFloat(),
                whitePaint
            )
        } else {
            canvas.concat(baseBitmapMatrix)
            canvas.drawBitmap(bmpBase, 0f, 0f, null)
        }
        canvas.restoreToCount(save)
    }

    override fun updateAnimation() {
    }

    /**
     * 편집뷰에 맞는 Bitmap을 보여주기 위한 Matrix를 구한다.
     * Canvas에 Bitmap을 그려주기 위해 사용된다.
     */
    private fun getBaseBitmapMatrix(): Matrix? {
        // Translates the bitmap center onto the view center, then scales about that center by the
        // smaller ratio so the whole bitmap fits. Example: a 1080x1920 view and a 2160x2160 bitmap
        // give a translation of (-540, -120) and a scale of 0.5, so the bitmap covers x 0 to 1080
        // and y 420 to 1500.
        val matrix = Matrix()
        matrix.reset()
        if (this.width == 0 || this.height == 0) return null
        val bmp = mBitmapBase ?: return null
        val bitmapWidth = bmp.width
        val bitmapHeight = bmp.height

        // draw center
        matrix.postTranslate(
            width / 2f - bitmapWidth / 2f,
            height / 2f - bitmapHeight / 2f
        )
        val scale = (width.toFloat() / bitmapWidth.toFloat()).coerceAtMost(
            height.toFloat() / bitmapHeight.toFloat()
        )
        matrix.postScale(scale, scale, width / 2f, height / 2f)
        return matrix
    }

    fun updateFitMatrix() {
        if (this.width == 0 || this.height == 0 || mBitmapBase == null) return
        mBitmapBase ?: return
        val vm = mViewModel ?: return
        val task = vm.editTask ?: return
        val bitmapWidth = task.outputWidth
        val bitmapHeight = task.outputHeight

        val matrix = Matrix().apply {
            reset()
            // draw center
            postTranslate(
                width / 2f - bitmapWidth / 2f,
                height / 2f - bitmapHeight / 2f
            )
            val scale = (width.toFloat() / bitmapWidth.toFloat()).coerceAtMost(
                height.toFloat() / bitmapHeight.toFloat()
            )
            postScale(scale, scale, width / 2f, height / 2f)
        }
        // The animation is started toward the new matrix before fitMatrix is updated, so resetPose
        // later animates to the same target.
        animateMatrix(matrix)
        fitMatrix.set(matrix)
    }

    fun resetPose() {
        // animateMatrix moves the crop matrix from where it is to fitMatrix.
        animateMatrix(fitMatrix)
    }

    /**
     * Canvas 출력. 가이드 표시 중이면 원본/보정 비교 화면을, 아니면 보정 이미지를 출력한다.
     * @param canvas
     */
    override fun drawContent(canvas: Canvas) {
        // Nothing is drawn without a view model.
        val globalMatrix = mViewModel?.isGuideShown ?: return
        if (globalMatrix) {
            drawComparison(canvas)
            return
        }
        val bitmapBase = mBitmapBase
        val fragment = mFragment as? FragmentLabsTemplate
        if (bitmapBase == null || fragment == null) return
        if (bitmapBase.isRecycled) return

        // Outside comparison mode, a running animation is stopped on the next frame.
        if (isAnimating()) {
            stopAnimation()
        }
        val matrix = mViewModel?.getCropMatrix() ?: return
        var save = canvas.save()
        canvas.concat(matrix)

        val task = mViewModel?.editTask
        val bitmapOutput = fragment.getPoseData()?.outputBitmap
        // The output is clipped to the task's output size, so only that area is drawn under the
        // crop matrix.
        if (task != null && bitmapOutput != null) {
            canvas.clipRect(0, 0, task.outputWidth, task.outputHeight)
            canvas.drawBitmap(bitmapOutput, 0f, 0f, null)
        } else {
            canvas.drawBitmap(bitmapBase, 0f, 0f, null)
        }
        canvas.restoreToCount(save)
    }

    override fun onInitialized() {}

    override fun onEmptySize() {
        super.onEmptySize()
        // Computed once; while it remains null for lack of a size or bitmap, later calls retry.
        if (baseBitmapMatrix != null) return
        baseBitmapMatrix = getBaseBitmapMatrix()
    }

    override fun resetFit() {
        updateFitMatrix()
    }
}
