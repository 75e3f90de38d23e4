/*
 * Shows a bitmap through a transform matrix, pans it with one finger and runs two timed animations
 * from the draw loop. bind stores the fragment, view model and bitmap, then calls onBitmapSet.
 * Size changes fit the bitmap to the view, either at once or through animateTo. Each onDraw first
 * advances the matrix move, or else the AnimationData timer, then calls drawContent. It
 * invalidates again while either one is active. Subclasses supply onBitmapSet, drawContent and
 * onAnimationStep.
 */
package com.evmelio.photo.surgery.uisr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.evmelio.photo.surgery.ui.MatrixAnimState
import kotlin.math.sqrt

abstract class BaseSurfaceView : View {
    var mFragment: BaseSRFragment? = null

    val TAG = "[ BaseSurfaceView ]"
    /**
     * Holds one of the MODE_ constants. ACTION_MOVE acts only in MODE_PENDING_DRAG or MODE_DRAG.
     */
    var mode = 0
    var start = PointF()
    var mid = PointF()
    /**
     * Finger spacing recorded when the second pointer goes down.
     */
    var oldDist = 1f

    var matrixBG = Matrix()
    /**
     * Snapshot of matrixBG. Dragging rebuilds matrixBG from it, and animateMatrix interpolates
     * away from it.
     */
    var matrixBGSaved = Matrix()

    internal var mAnimationData = AnimationData()
    internal var mMoveAnimation = MatrixAnimState()

    var mBitmapBase: Bitmap? = null
    var mViewModel: SRViewModel? = null

    /**
     * Wall-clock timer; startTime is 0 whenever it is stopped.
     */
    class AnimationData {
        private var startTime: Long = 0
        private var running: Boolean = false
        private var duration: Long = 400

        /**
         * Returns true only once per run, because stop clears running and later calls then return
         * false.
         */
        fun tryFinish() : Boolean {
            if(running && System.currentTimeMillis() - startTime > duration) {
                stop()
                return true
            }
            return false
        }

        val isRunning: Boolean
            get() = running
        val getDuration: Long
            get() = duration
        val getStartTime: Long
            get() = startTime
        /**
         * Started 100 ms ago with a 400 ms duration gives 0.25. The value is clamped to 0..1 and
         * is 1.0 when not running.
         */
        val progress: Double
            get() {
                if(!running) return 1.0
                var value = (System.currentTimeMillis() - startTime).toDouble() / duration
                if(value > 1.0) value = 1.0
                if(value < 0) value = 0.0
                return value
            }
        fun setRunning(value: Boolean) {
            running = value
        }
        fun setDuration(value: Long) {
            duration = value
        }
        fun setStartTime(value: Long) {
            startTime = value
        }
        fun start(durationMs: Long) {
            startTime = System.currentTimeMillis()
            running = true
            duration = durationMs
        }
        fun stop() {
            running = false
            startTime = 0
        }

    }

    open val isAnimating: Boolean
        get() = mAnimationData.isRunning

    /**
     * Called each frame from onDraw while animating, so the end is detected at the first frame
     * past the duration.
     */
    open fun checkAnimationEnd() {
        if(mAnimationData.tryFinish()) {
            onAnimationEnd()
        }
    }

    override fun onAnimationEnd() {
        super.onAnimationEnd()
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    )

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    open fun onPrepare() {
    }

    /**
     * A null model returns early and keeps the previous binding. A null bitmap is accepted.
     */
    open fun bind(fragment: BaseSRFragment, model: SRViewModel?, bitmap: Bitmap?) {
        if(model == null) {
            return
        }
        mFragment = fragment
        mViewModel = model
        mBitmapBase = bitmap
        onBitmapSet()
    }

    abstract fun onBitmapSet()

    protected fun redraw() {
        invalidate()
    }


    /**
     * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
     */
    protected open fun distanceBetween(x1: Float, y1: Float, x2: Float, y2: Float) : Float {
        return Math.sqrt(Math.pow(x1.toDouble() - x2, 2.0) + Math.pow(y1.toDouble() - y2, 2.0)).toFloat()
    }

    protected open fun distanceFromStart(event: MotionEvent): Float {
        val dx = start.x - event.x
        val dy = (start.y - event.y).toDouble()
        return Math.sqrt(dx * dx + dy * dy).toFloat()
    }

    /**
     * Reads pointer indices 0 and 1, so the event must carry at least two pointers.
     */
    protected fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt(x * x + y * y.toDouble()).toFloat()
    }

    protected fun midpoint(point: PointF, event: MotionEvent) {
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point.set(x / 2, y / 2)
    }

    /**
     * acos of deltaX/newDist gives 0..π. Screen y grows downward, so when pointer 0 is above
     * pointer 1 the angle is kept; otherwise it becomes 2π minus it, covering 0..360 degrees.
     * Example: deltaX 0, deltaY -10, newDist 10 gives 90. newDist should equal spacing(event).
     */
    protected open fun rotationAngle(event: MotionEvent, newDist: Float): Float {
        var deltaX = event.getX(0) - event.getX(1)
        var deltaY = event.getY(0) - event.getY(1)
        val radians = Math.acos(deltaX.toDouble() / newDist).toFloat()
        return (if (-deltaY > 0) Math.toDegrees(radians.toDouble()) else Math.toDegrees(2 * Math.PI - radians.toDouble())).toFloat()
    }

    protected open fun verticalDelta(event: MotionEvent): Float {
        // Finger travel as a percent of view height, times 1.75. Height 1000 and a 200 px move
        // give 35.
        return 100 * (event.y - start.y) / height * 3.5f / 2
    }

    protected open fun horizontalDelta(event: MotionEvent): Float {
        return 100 * (event.x - start.x) / width * 3.5f / 2
    }

    // Returns the bound fragment only if it is of the requested type
    inline fun <reified T> getFragment(): T? {
        if (mFragment != null && mFragment is T) {
            return mFragment as T
        }
        return null
    }

    abstract fun drawContent(canvas: Canvas)

    /**
     * The base class ignores value.
     */
    open fun onRefresh(value: Int) {
        onAnimationStep()
        invalidate()
    }

    abstract fun onAnimationStep()


    /**
     * Returns true even without a model, so the view keeps receiving the gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if(mViewModel == null) return true
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mode = MODE_PENDING_DRAG
                start[event.x] = event.y
                matrixBGSaved.set(matrixBG)
            }
            // No ACTION_MOVE branch in this class handles MODE_ZOOM.
            MotionEvent.ACTION_POINTER_DOWN -> {
                oldDist = spacing(event)
                mode = MODE_ZOOM
            }
            MotionEvent.ACTION_POINTER_UP -> mode = MODE_NONE
            MotionEvent.ACTION_MOVE -> if (mode == MODE_PENDING_DRAG) {
                // Past a 10 px threshold, start and the snapshot are reset to the crossing point,
                // so panning begins there without a jump.
                if (distanceBetween(
                        start.x,
                        start.y,
                        event.x,
                        event.y
                    ) > 10f
                ) {
                    mode = MODE_DRAG
                    start.set(event.x, event.y)
                    matrixBGSaved.set(matrixBG)
                }
            } else if (mode == MODE_DRAG) {
                // Restoring the snapshot on each move keeps the translation absolute instead of
                // adding it up event after event.
                matrixBG.set(matrixBGSaved)
                matrixBG.postTranslate(event.x - start.x, event.y - start.y)
            }
            MotionEvent.ACTION_UP -> mode = MODE_NONE
        }
        invalidate()
        return true
    }

    open fun onFitChanged(fit: Boolean) {

    }

    /**
     * REPEAT tiling on both axes, with bitmap filtering on and anti-aliasing off.
     */
    fun setupBitmapShader(bmp: Bitmap, paintShader: Paint) {
        paintShader.shader = BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        paintShader.isFilterBitmap = true
        paintShader.isAntiAlias = false
    }


    open fun getAnimationPercent(): Double {
        return mAnimationData.progress
    }

    fun isBitmapInvalid(bitmap: Bitmap?): Boolean {
        if(bitmap == null) return true
        if(bitmap.isRecycled) {
            return true
        }
        return false
    }

    open fun onSizeReset() {

    }

    open fun fitToView() {
        fitMatrix(mViewModel?.shouldAnimate() ?: true)
    }

    // Centers the bitmap in the view and scales it to fit
    fun fitMatrix(animate: Boolean) {
        // A zero-sized view skips fitting; onSizeChanged calls it again once there is a real size.
        if(width == 0 || height == 0) return
        val bitmap = mBitmapBase ?: return

        val bmWidth = bitmap.width
        val bmHeight = bitmap.height
        val m = Matrix()
        m.reset()
        // The bitmap is centred first, then scaled about the view centre. A 1000x500 view and a
        // 2000x1000 bitmap give a translation of (-500,-250) and a scale of 0.5 about (500,250),
        // filling 0..1000 by 0..500.
        m.postTranslate(
            width.toFloat() / 2 - bmWidth.toFloat() / 2,
            height.toFloat() / 2 - bmHeight.toFloat() / 2
        )
        val scale = (width.toFloat() / bmWidth).coerceAtMost(height.toFloat() / bmHeight)
        m.postScale(scale, scale, width.toFloat() / 2, height.toFloat() / 2)
        // Without animation both matrices are set, so a later drag starts from the fitted state.
        if(animate) {
            animateTo(m)
        } else {
            matrixBG.set(m)
            matrixBGSaved.set(m)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Refits only on a real change to a nonzero size. onSizeReset runs only when the previous
        // size had a zero side, such as the first layout.
        if((oldw != w || oldh != h) && w != 0 && h != 0) {
            fitToView()
            if(oldw == 0 || oldh == 0) {
                onSizeReset()
            }
        }
    }

    open val isMoving: Boolean
        get() = if(mMoveAnimation == null) {
            false
        } else mMoveAnimation.startTime != 0L

    open fun animateTo(matrix: Matrix?) {
        // A running move is finished at once at its target, so the new move starts from there.
        if(isMoving) {
            matrixBG.set(mMoveAnimation.matrix)
            mMoveAnimation.reset()
        }
        matrixBGSaved.set(matrixBG)
        mMoveAnimation.startTime = System.currentTimeMillis()
        mMoveAnimation.matrix.set(matrix)
    }

    // Interpolates translation and scale from the saved matrix toward the target over 250 ms
    open fun animateMatrix() {
        // Elapsed ms. At 125 ms, a translation going from 0 to 100 is at 50. Entries other than
        // translation and scale keep the saved matrix values.
        val progress = System.currentTimeMillis() - mMoveAnimation.startTime
        if(progress > 250) {
            matrixBG.set(mMoveAnimation.matrix)
            mMoveAnimation.reset()
            return
        }
        val f1 = FloatArray(9)
        val f2 = FloatArray(9)
        matrixBGSaved.getValues(f1)
        mMoveAnimation.matrix.getValues(f2)
        f1[Matrix.MTRANS_X] += (f2[Matrix.MTRANS_X] - f1[Matrix.MTRANS_X]) * progress / 250
        f1[Matrix.MTRANS_Y] += (f2[Matrix.MTRANS_Y] - f1[Matrix.MTRANS_Y]) * progress / 250
        f1[Matrix.MSCALE_X] += (f2[Matrix.MSCALE_X] - f1[Matrix.MSCALE_X]) * progress / 250
        f1[Matrix.MSCALE_Y] += (f2[Matrix.MSCALE_Y] - f1[Matrix.MSCALE_Y]) * progress / 250

        matrixBG.setValues(f1)
    }

    open fun startAnimating(duration: Long) {
        mAnimationData.start(duration)
    }

    /**
     * onAnimationEnd fires only if a timer was actually running.
     */
    open fun cancelAnimation() {
        if(isAnimating) {
            mAnimationData.stop()
            onAnimationEnd()
        }
    }


    /**
     * The matrix move takes priority: while it runs, the AnimationData timer is neither checked
     * nor stepped.
     */
    final override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if(mViewModel == null) return
        var needsRefresh = false
        if(isMoving) {
            animateMatrix()
            needsRefresh = true
        } else if(isAnimating) {
            checkAnimationEnd()
            onAnimationStep()
            needsRefresh = true
        }
        drawContent(c)
        if(needsRefresh) {
            invalidate()
        }
    }

    /**
     * After this, isBitmapInvalid reports the bitmap as invalid.
     */
    fun recycleBitmap(bitmap: Bitmap?) {
        if(bitmap != null) {
            bitmap.recycle()
        }
    }

    companion object {
        const val MODE_NONE = 0
        const val MODE_DRAG = 1
        const val MODE_ROTATE = 2
        const val MODE_SCALE = 3
        const val MODE_ZOOM = 4
        // Touch is down but has not yet moved far enough to start a drag
        const val MODE_PENDING_DRAG = 10
    }
}
