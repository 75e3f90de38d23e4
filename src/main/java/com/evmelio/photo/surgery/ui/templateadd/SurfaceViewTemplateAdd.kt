/*
 * Hosts the template-editing surface: it draws the base bitmap through the view model's crop
 * matrix and overlays the fragment's surgery guide through mMatrixGuide, or, in edit mode 4,
 * renders a textured triangle mesh into mBitmapDraw. When a gesture ends in mode 10, the release
 * point is mapped back through the inverse of the active matrix into guide coordinates. Edit modes
 * 0 to 2 then add guide points, and modes 3 and 4 hit-test the guide instead. mPaintBaseShader is
 * created only in onInitialized, and mode 4 drawing dereferences it.
 */
package com.evmelio.photo.surgery.ui.templateadd

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import com.velvitia.base.util.DensityUtil
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.BaseSurfaceView
import com.evmelio.photo.surgery.ui.util.SurgeryGuideView
import com.evmelio.photo.surgery.util.AppConfig
import kotlin.math.min

/**
 * Template editing surface view with guide drawing and visual transformations.
 */
class SurfaceViewTemplateAdd : BaseSurfaceView {
    /**
     * Created in onInitialized with filtering on and anti-aliasing off. Until then it is null, and
     * the bitmap draws in drawContent pass that null.
     */
    var mPaintBase: Paint? = null
    /**
     * Wraps mBitmapBase in a BitmapShader with MIRROR tiling, so mesh texture coordinates outside
     * the bitmap sample a reflected image.
     */
    var mPaintBaseShader: Paint? = null
    /**
     * Decoded on the first guide draw after AppConfig.configLoaded becomes true, then reused on
     * later frames.
     */
    var mBitmapGuideWarp: Bitmap? = null
    /**
     * Maps guide coordinates to view coordinates. The touch handlers invert it to go from view
     * space back to guide space.
     */
    var mMatrixGuide = Matrix()

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?) : super(context)

    override fun updateAnimation() {
        // Template surface does not animate.
    }

    /**
     * Applies a tap by edit mode: mode 0 starts a guide line and switches the fragment to guide
     * mode 2, mode 1 appends a point, and mode 2 adds a snapped point. Other modes add nothing,
     * but the guide is still flagged as modified.
     */
    private fun moveGuideTo(x: Float, y: Float) {
        val fragment = getFragment<FragmentTemplateAdd>() ?: return
        val matrix = Matrix()
        mMatrixGuide.invert(matrix)
        val mapped = floatArrayOf(x, y)
        matrix.mapPoints(mapped)

        when (fragment.getSurgeryGuide().getEditMode()) {
            0 -> {
                fragment.getSurgeryGuide().beginGuideLine(mapped[0], mapped[1])
                fragment.setGuideMode(2)
            }

            1 -> fragment.getSurgeryGuide().addGuidePoint(mapped[0], mapped[1])
            2 -> fragment.getSurgeryGuide().addSnappedPoint(mapped[0], mapped[1])
        }
        fragment.setGuideModified(true)
    }

    /**
     * Reports the hit state together with whether the touch fell inside a 170 by 130 dp box at the
     * view's bottom-right corner. Negative coordinates, as passed by resetGuide, skip the box test
     * and report false.
     */
    private fun updateGuideHit(value: Boolean, x: Float, y: Float) {
        val fragment = getFragment<FragmentTemplateAdd>() ?: return
        val overlayActive: Boolean = if (x >= 0f && y >= 0f) {
            val left = width - DensityUtil.dpToPx(fragment.getContext(), 170)
            val top = height - DensityUtil.dpToPx(fragment.getContext(), 130)
            Rect(left, top, width, height).contains(x.toInt(), y.toInt())
        } else {
            false
        }
        fragment.applyGuideHit(value, overlayActive)
    }

    /**
     * Hit-tests in the space of the active matrix: the crop matrix in edit mode 4, and
     * mMatrixGuide in every other mode.
     */
    private fun hitTestGuide(viewX: Float, viewY: Float): Boolean {
        val fragment = getFragment<FragmentTemplateAdd>() ?: return false
        val vm = mViewModel ?: return false

        val matrix = Matrix()
        val matrixGuideInv = when (fragment.getSurgeryGuide().getEditMode()) {
            0, 1, 2, 3 -> {
                mMatrixGuide.invert(matrix)
                mMatrixGuide
            }

            4 -> {
                vm.getCropMatrix().invert(matrix)
                vm.getCropMatrix()
            }

            else -> {
                mMatrixGuide.invert(matrix)
                mMatrixGuide
            }
        }

        val pts = floatArrayOf(viewX, viewY)
        matrix.mapPoints(pts)
        val values = FloatArray(9)
        matrixGuideInv.getValues(values)
        // Averages the forward matrix's X and Y scale entries, so the hit tolerance tracks zoom.
        // For example, entries of 2 and 1 give 1.5.
        val scale = (values[0] + values[4]) / 2f
        return fragment.getSurgeryGuide().hitTest(fragment.getContext(), pts[0], pts[1], scale)
    }

    // Fits the 640x800 guide area into the view, centered.
    private fun centerGuideMatrix() {
        // Skipped while the view has no size, since the scale would otherwise be zero.
        if (width == 0 || height == 0) return
        mMatrixGuide.reset()
        val guideWidth = SurgeryGuideView.CANVAS_WIDTH.toFloat()
        val guideHeight = SurgeryGuideView.CANVAS_HEIGHT.toFloat()
        val scale = min(width / guideWidth, height / guideHeight)
        // The guide is translated so its center sits on the view's center, then scaled about that
        // center. For a view twice the guide's width and height, dx and dy are half the guide size
        // and the scale is 2.
        val dx = width / 2f - guideWidth / 2f
        val dy = height / 2f - guideHeight / 2f
        mMatrixGuide.postTranslate(dx, dy)
        mMatrixGuide.postScale(scale, scale, width / 2f, height / 2f)
    }

    /**
     * Returns updateMeshSingle's result for the guide matrix, the crop matrix and the base
     * bitmap's size. It returns false when the fragment, base bitmap or view model is missing.
     */
    fun isGuideInBounds(): Boolean {
        val fragment = getFragment<FragmentTemplateAdd>() ?: return false
        val bitmap = mBitmapBase ?: return false
        val vm = mViewModel ?: return false
        return fragment.getSurgeryGuide().updateMeshSingle(mMatrixGuide, vm.getCropMatrix(), bitmap.width, bitmap.height)
    }

    private fun resetGuide() {
        val fragment = getFragment<FragmentTemplateAdd>() ?: return
        fragment.getSurgeryGuide().resetSelection()
        // The -1 coordinates force the overlay flag off.
        updateGuideHit(false, -1f, -1f)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val fragment = getFragment<FragmentTemplateAdd>() ?: return false
        val action = event.action and MotionEvent.ACTION_MASK
        // Only the release of a mode-10 gesture is handled here. The base class still receives
        // every event afterwards.
        if (action == MotionEvent.ACTION_UP && mode == 10) {
            when (fragment.getSurgeryGuide().getEditMode()) {
                0, 1, 2 -> {
                    // A release counts as a tap only if the finger moved less than 2% of the view
                    // width, for example under 21.6 px on a 1080 px view. The selection resets
                    // either way.
                    if (getDistanceFromStart(event) < width * 0.02f) {
                        moveGuideTo(event.x, event.y)
                    }
                    resetGuide()
                }

                3, 4 -> {
                    val hit = hitTestGuide(event.x, event.y)
                    if (hit) {
                        updateGuideHit(hit, event.x, event.y)
                    } else {
                        resetGuide()
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onEmptySize() {
        centerGuideMatrix()
    }

    fun dragGuide(screenX: Float, screenY: Float) {
        val fragment = getFragment<FragmentTemplateAdd>() ?: return
        val vm = mViewModel ?: return
        val matrix = Matrix()

        when (fragment.getSurgeryGuide().getEditMode()) {
            0, 1, 2, 3 -> mMatrixGuide.invert(matrix)
            4 -> vm.getCropMatrix().invert(matrix)
            else -> mMatrixGuide.invert(matrix)
        }

        // Mapping both the origin and the point, then subtracting, cancels translation. This turns
        // the screen delta into a guide-space delta that keeps only the matrix's scale and
        // rotation.
        val pts = floatArrayOf(0f, 0f, screenX, screenY)
        matrix.mapPoints(pts)
        val dx = pts[2] - pts[0]
        val dy = pts[3] - pts[1]
        fragment.getSurgeryGuide().onDrag(5, dx, dy)
        TAG
    }

    /**
     * Completes a drag by passing the same value 5 used in dragGuide to selectPointForEdit.
     */
    fun endGuideDrag() {
        val fragment = getFragment<FragmentTemplateAdd>() ?: return
        fragment.getSurgeryGuide().selectPointForEdit(5)
        TAG
    }

    /**
     * Outside mode 4, the crop matrix applies only to the base bitmap and is restored before the
     * guide is drawn under mMatrixGuide alone. In mode 4, the mesh is rendered into mBitmapDraw,
     * which is then drawn under the crop matrix.
     */
    override fun drawContent(canvas: Canvas) {
        val bitmap = mBitmapBase ?: return
        val drawBitmap = mBitmapDraw ?: return
        val fragment = getFragment<FragmentTemplateAdd>() ?: return
        val guide = fragment.getSurgeryGuide()
        val vm = mViewModel ?: return

        val saveId = canvas.save()
        canvas.concat(vm.getCropMatrix())

        if (guide.getEditMode() != 4) {
            canvas.drawBitmap(bitmap, 0f, 0f, mPaintBase)
            canvas.restoreToCount(saveId)

            val guideSave = canvas.save()
            canvas.concat(mMatrixGuide)
            guide.drawGuideOverlay(canvas)
            if (AppConfig.configLoaded) {
                if (mBitmapGuideWarp == null) {
                    mBitmapGuideWarp = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.guide_waist)
                }
                val warp = mBitmapGuideWarp
                if (warp != null) {
                    canvas.drawBitmap(warp, 0f, 0f, null)
                }
            }
            canvas.restoreToCount(guideSave)
        } else {
            val meshCanvas = Canvas(drawBitmap)
            val verts = if (vm.isGuideShown) {
                guide.meshOriginal
            } else {
                guide.buildMeshFromGuides()
            }
            // The guide's own vertices are the texture coordinates. The drawn positions come from
            // meshOriginal or buildMeshFromGuides() depending on isGuideShown.
            meshCanvas.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                verts.size,
                verts,
                0,
                guide.meshOriginal,
                0,
                null,
                0,
                null,
                0,
                0,
                mPaintBaseShader!!
            )
            // Triangle edges and handles are drawn over the textured mesh before mBitmapDraw is
            // composited.
            guide.drawTriangleMesh(verts, meshCanvas, -1)
            guide.drawHandles(meshCanvas)
            canvas.drawBitmap(mBitmapDraw!!, 0f, 0f, mPaintBase)
            canvas.restoreToCount(saveId)
        }
    }

    /**
     * Builds both paints from the current base bitmap and recenters the guide. Without a base
     * bitmap, it returns before changing either paint.
     */
    override fun onInitialized() {
        val bitmap = mBitmapBase ?: return
        val shader = BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR)
        mPaintBaseShader = null
        val shaderPaint = Paint().apply {
            setShader(shader)
            isAntiAlias = false
            isFilterBitmap = true
        }
        mPaintBaseShader = shaderPaint

        mPaintBase = Paint().apply {
            isFilterBitmap = true
            isAntiAlias = false
        }

        centerGuideMatrix()
    }

    override fun clearBitmaps() {
        super.clearBitmaps()
        // Detaches the shader from mPaintBaseShader, so that paint no longer holds the base
        // bitmap's shader.
        mPaintBaseShader?.shader = null
    }
}
