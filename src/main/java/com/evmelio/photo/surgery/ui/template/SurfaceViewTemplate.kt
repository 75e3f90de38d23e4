package com.evmelio.photo.surgery.ui.template

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import com.evmelio.photo.surgery.ui.BaseSurfaceView
import com.evmelio.photo.surgery.ui.template.FragmentTemplate.Step
import com.evmelio.photo.surgery.ui.util.MeshData
import com.evmelio.photo.surgery.ui.util.SurgeryGuideView
import kotlin.math.min

/**
 * The template tool's view, following FragmentTemplate's step. GUIDE shows the partial guide (its drawing, or its
 * lines for a saved guide) on the 640x800 guide canvas fitted to the view, over the photo that the user moves to
 * fit it; APPLY warps the photo by the guide (SurgeryGuideView's triangle mesh, at the strength bar). MESH_GUIDE
 * shows the mesh template's shape, which a finger moves; MESH_APPLY warps its rect (MeshData). The warped photo is
 * drawn into the working photo (mBitmapDraw); OK also commits it to the base photo, leaving restores it.
 */
class SurfaceViewTemplate : BaseSurfaceView {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private val mPaintBase = Paint().apply { isFilterBitmap = true }
    private val mPaintShape = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private var mPaintShader: Paint? = null
    private var mBitmapGuide: Bitmap? = null
    /** The 640x800 guide canvas to the view. */
    private val mMatrixGuide = Matrix()

    private fun fragment(): FragmentTemplate? = getFragment()

    private fun mesh(): MeshData? = fragment()?.mListMeshData?.firstOrNull()

    override fun onInitialized() {
        val base = mBitmapBase ?: return
        // mesh vertices off the photo take mirrored pixels
        mPaintShader = Paint().apply {
            shader = BitmapShader(base, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR)
            isFilterBitmap = true
        }
    }

    override fun clearBitmaps() {
        recycleBitmap(mBitmapGuide)
        mBitmapGuide = null
        mesh()?.releaseBitmaps()
        mPaintShader?.shader = null
        super.clearBitmaps()
    }

    override fun drawContent(canvas: Canvas) {
        val base = mBitmapBase ?: return
        val draw = mBitmapDraw ?: return
        val fragment = fragment() ?: return
        val vm = mViewModel ?: return
        val step = fragment.mCurrentStep

        val saveCount = canvas.save()
        canvas.concat(vm.getCropMatrix())
        val warped = (step == Step.APPLY || step == Step.MESH_APPLY) && !vm.isGuideShown
        canvas.drawBitmap(if (warped) draw else base, 0f, 0f, mPaintBase)
        val mesh = mesh()
        if (step == Step.MESH_GUIDE && mesh != null) {
            canvas.concat(mesh.rotateMatrix)
            mesh.drawShapeOn(canvas, mPaintShape)
            mesh.drawDrawRect(canvas, mPaintShape)
        }
        canvas.restoreToCount(saveCount)

        if (step == Step.GUIDE) {
            canvas.save()
            canvas.concat(mMatrixGuide)
            val guide = mBitmapGuide
            if (guide != null) {
                canvas.drawBitmap(guide, null, RectF(0f, 0f, SurgeryGuideView.CANVAS_WIDTH.toFloat(), SurgeryGuideView.CANVAS_HEIGHT.toFloat()), mPaintBase)
            } else {
                fragment.mGuideInfo.drawGuidePoints(canvas)
            }
            canvas.restore()
        }
    }

    /** The strength bar moved (BaseFragment.refreshSurfaceView): APPLY redraws the warp. */
    override fun updateAnimation() {
        if (fragment()?.mCurrentStep == Step.APPLY) drawGuideWarp()
    }

    /** Draws the photo warped by the guide at the strength bar into the working photo. */
    private fun drawGuideWarp() {
        val base = mBitmapBase ?: return
        val draw = mBitmapDraw ?: return
        val fragment = fragment() ?: return
        val paint = mPaintShader ?: return
        val guide = fragment.mGuideInfo
        val canvas = Canvas(draw)
        canvas.drawBitmap(base, 0f, 0f, null)
        val vertices = guide.interpolateMesh(fragment.mProgress / 100.0) ?: return
        // the guide's rest mesh gives each vertex its photo pixel (texture coordinates)
        canvas.drawVertices(
            Canvas.VertexMode.TRIANGLES, vertices.size, vertices, 0, guide.meshOriginal, 0,
            null, 0, null, 0, 0, paint
        )
    }

    /** Draws the photo with the mesh template's rect warped at strength (0-100) into the working photo. */
    private fun drawMeshWarp(strength: Int) {
        val base = mBitmapBase ?: return
        val draw = mBitmapDraw ?: return
        val mesh = mesh() ?: return
        val canvas = Canvas(draw)
        canvas.drawBitmap(base, 0f, 0f, null)
        mesh.drawMesh(mPaintBase, strength / 100f)
        if (mesh.resultBitmap != null) mesh.drawResult(canvas)
    }

    /** The working photo back to the base photo. */
    private fun restoreDraw() {
        val base = mBitmapBase ?: return
        val draw = mBitmapDraw ?: return
        Canvas(draw).drawBitmap(base, 0f, 0f, null)
    }

    /** The working photo becomes the base photo. */
    private fun commitDraw() {
        val base = mBitmapBase ?: return
        val draw = mBitmapDraw ?: return
        Canvas(base).drawBitmap(draw, 0f, 0f, null)
    }

    /** Fits the 640x800 guide canvas into the view, centred. */
    private fun fitGuideMatrix() {
        mMatrixGuide.reset()
        val scale = min(width / SurgeryGuideView.CANVAS_WIDTH.toFloat(), height / SurgeryGuideView.CANVAS_HEIGHT.toFloat())
        mMatrixGuide.postTranslate((width - SurgeryGuideView.CANVAS_WIDTH) / 2f, (height - SurgeryGuideView.CANVAS_HEIGHT) / 2f)
        mMatrixGuide.postScale(scale, scale, width / 2f, height / 2f)
    }

    /** The partial guide's drawing; 0 for a saved guide, which shows its lines. */
    fun setGuideBitmapRes(res: Int) {
        recycleBitmap(mBitmapGuide)
        mBitmapGuide = if (res != 0) BitmapFactory.decodeResource(resources, res) else null
    }

    fun showGuide() {
        fitGuideMatrix()
        restoreDraw()
    }

    /** The guide's points, from the guide canvas through the view into the photo, make the mesh. */
    fun showApply() {
        val base = mBitmapBase ?: return
        val vm = mViewModel ?: return
        fragment()?.mGuideInfo?.updateMeshWithTransform(mMatrixGuide, vm.getCropMatrix(), base.width, base.height)
    }

    fun cancelEdit() = restoreDraw()

    fun applyPagEdit() {
        drawGuideWarp()
        commitDraw()
    }

    fun showMeshGuide() = restoreDraw()

    fun showMeshApply() {
        val mesh = mesh() ?: return
        val base = mBitmapBase ?: return
        mesh.createFlipVertices()
        mesh.setSourceBitmap(base)
        drawMeshWarp(fragment()?.mProgressMeshApply ?: 0)
    }

    fun cancelMeshEdit() {
        mesh()?.recycleResultBitmaps()
        restoreDraw()
    }

    fun applyMeshEdit() {
        drawMeshWarp(fragment()?.mProgressMeshApply ?: 0)
        commitDraw()
        mesh()?.releaseBitmaps()
    }

    /** MESH_GUIDE: the shape's size (0-100); MESH_APPLY: the warp's strength. */
    fun setMeshStrength(progress: Int) {
        val mesh = mesh() ?: return
        when (fragment()?.mCurrentStep) {
            Step.MESH_GUIDE -> mesh.resizeDrawRect(progress)
            Step.MESH_APPLY -> drawMeshWarp(progress)
            else -> return
        }
        invalidate()
    }

    fun flipMesh() {
        mesh()?.toggleFlip()
        invalidate()
    }

    fun resetToNormal() = restoreDraw()

    fun resetEdit() = restoreDraw()

    /** MESH_GUIDE: one finger moves the shape; otherwise (and two fingers) the photo pans and zooms. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val mesh = mesh()
        val vm = mViewModel
        if (fragment()?.mCurrentStep != Step.MESH_GUIDE || mesh == null || vm == null) return super.onTouchEvent(event)
        if (!handleTouch(event)) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    mode = MODE_DRAG
                    start.set(event.x, event.y)
                    mesh.saveState()
                }
                MotionEvent.ACTION_MOVE -> if (mode == MODE_DRAG) {
                    val scale = vm.getCropMatrix().mapRadius(1f)
                    mesh.moveDrawRect((event.x - start.x) / scale, (event.y - start.y) / scale)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mode = MODE_NONE
            }
        }
        invalidate()
        return true
    }
}
