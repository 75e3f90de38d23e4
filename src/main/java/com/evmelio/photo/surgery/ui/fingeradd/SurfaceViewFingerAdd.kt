/*
 * Displays a photo region-editing surface with three edit modes, chosen by the owning
 * FragmentFingerAdd: SIZE places and resizes a rectangle on the image, SHAPE moves and scales a
 * shape inside that rectangle, and MESH_APPLY warps the rectangle's pixels with a grid mesh held
 * by the fragment's mGuideInfo. Drawing and touch handling both dispatch on the fragment's edit
 * mode. Everything is drawn in image coordinates under the view model's crop matrix, and touch
 * offsets are divided by that matrix's scale. The touch handlers share the inherited `mode` field:
 * 10 after a first finger goes down, 1 once it has moved more than 9 px, 4 while a second finger
 * is down, and 0 after any finger lifts. onInitialized must run first to set the maximum sizes and
 * paints, and resizeMeshBitmap must run before mesh-apply drawing or editing, because those steps
 * return early while the mesh bitmaps are null.
 */
package com.evmelio.photo.surgery.ui.fingeradd

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import com.velvitia.base.util.DensityUtil
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.BaseSurfaceView
import com.evmelio.photo.surgery.ui.fingeradd.FragmentFingerAdd.EditMode
import com.evmelio.photo.surgery.ui.util.MeshData
import com.evmelio.photo.surgery.util.DatabaseAdapter
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 메시 적용 편집용 SurfaceView
 */
class SurfaceViewFingerAdd : BaseSurfaceView {

    // 메시 적용 관련
    var mBitmapMesh: Bitmap? = null
    /**
     * Warped output of mBitmapMesh. It is a mutable copy that drawMeshApply renders into, and it
     * is shown when the guide is hidden.
     */
    var mBitmapMeshDraw: Bitmap? = null
    /**
     * Created in onInitialized with bitmap filtering on and anti-aliasing off; it stays null until
     * then.
     */
    var mPaintMesh: Paint? = null
    /**
     * Clip area for mesh redraws, in mesh-bitmap coordinates. Null means the whole bitmap is
     * redrawn.
     */
    var mRectDirty: Rect? = null

    // 가이드 도움말
    var mBitmapFEHelp: Bitmap? = null

    // 사이즈 관련
    val MIN_PROGRESS_PERCENT = 0.3f
    /**
     * Selection rectangle in image pixel coordinates, which is why it is drawn after the crop
     * matrix is concatenated. Only its right and bottom edges change when it is resized.
     */
    var mSizeRect: RectF = RectF(0F, 0F, 5F, 5F)
    /**
     * Copy of mSizeRect taken when a single-finger drag begins. Each move is applied to this copy,
     * so offsets do not add up over successive events.
     */
    var mSizeRectSaved: RectF = RectF(mSizeRect)
    /**
     * The longer side of mSizeRect, recorded when a second finger touches down; the pinch delta is
     * added to it.
     */
    var mSizeSaved = 5F
    /**
     * Corner hit-test result from the last ACTION_DOWN. A value of 0 makes the drag resize the
     * rectangle, and any other value moves it.
     */
    var mSizeHitTest = -1
    /**
     * Upper limit for either side of mSizeRect. onInitialized sets it to 90% of the image's
     * shorter side.
     */
    var mMaxSizeRadius = 10f
    var mPointCenter: PointF = PointF()
    var mPointCenterSaved: PointF = PointF()
    /**
     * Image-space position of the mesh bitmap's top-left corner, which is the rectangle's left/top
     * at the moment resizeMeshBitmap runs.
     */
    var mPointMeshStart: PointF = PointF()

    // 그리기 페인트
    var mPaintBase: Paint = Paint()
    /**
     * Dashed outline paint for the non-editable rectangle and shape in the SHAPE and MESH_APPLY
     * modes; it is configured in onInitialized.
     */
    val mPaintDashEffect: Paint = Paint()

    // 모양 관련
    var mShapeSize: Float = 5f
    /**
     * Shape size captured at the start of a pinch, used as the base for the pinch's distance
     * delta.
     */
    var mShapeSizeSaved = 5f
    /**
     * Largest shape size. onInitialized sets it to 60% of the image's shorter side, and
     * resetShapeState replaces it with the rectangle's shorter side.
     */
    var mMaxShapeSize: Float = 10f
    /**
     * Shape centre in image coordinates. It stays at (-1, -1) until resetShapeState places it at
     * the centre of the rectangle.
     */
    var mShapeCenter: PointF = PointF(-1F, -1F)
    var mShapeCenterSaved = PointF()

    // ==========================================
    //  생성자
    // ==========================================

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // ==========================================
    //  정리
    // ==========================================

    override fun clearBitmaps() {
        // Releases the three bitmaps this view owns before the base class releases its own.
        recycleBitmap(mBitmapMesh)
        recycleBitmap(mBitmapMeshDraw)
        recycleBitmap(mBitmapFEHelp)
        super.clearBitmaps()
    }

    // ==========================================
    //  Drawing
    // ==========================================

    override fun drawContent(canvas: Canvas) {
        // Nothing is drawn unless the owner fragment is a FragmentFingerAdd. The when covers every
        // EditMode, so each mode has exactly one drawing routine.
        val fragment = mFragment as? FragmentFingerAdd ?: return

        when (fragment.getEditMode()) {
            EditMode.SIZE -> drawSizeMode(canvas)
            EditMode.SHAPE -> drawShapeMode(canvas)
            EditMode.MESH_APPLY -> drawMeshApplyMode(canvas)
        }

    }

    /**
     * 크기 적용 모드 그리기
     */
    private fun drawSizeMode(canvas: Canvas) {
        val viewModel = mViewModel ?: return
        val bitmapBase = mBitmapBase ?: return

        // Saving and restoring around the matrix concat keeps the crop transform from leaking into
        // any later drawing on the same canvas.
        val saveCount = canvas.save()
        canvas.concat(viewModel.getCropMatrix())
        canvas.drawBitmap(bitmapBase, 0F, 0F, null)
        // Only the size mode passes handle = true, so the bottom-right resize dot appears only
        // while the rectangle can be resized.
        drawSizeRect(canvas, mPaintBase, true)
        canvas.restoreToCount(saveCount)
    }

    /**
     * 모양 수정 모드 그리기
     */
    private fun drawShapeMode(canvas: Canvas) {
        val bitmapBase = mBitmapBase ?: return
        val viewModel = mViewModel ?: return
        val fragment = mFragment as? FragmentFingerAdd ?: return

        val saveCount = canvas.save()
        canvas.concat(viewModel.getCropMatrix())
        canvas.drawBitmap(bitmapBase, 0F, 0F, null)
        // The rectangle is shown dashed here because it is fixed in this mode; only the shape,
        // drawn solid with mPaintBase, is being edited.
        drawSizeRect(canvas, mPaintDashEffect)
        // The shape edit mode's enum ordinal is the shape index that MeshData.drawShape expects.
        val shape = fragment.getShapeEditMode().ordinal
        MeshData.drawShape(shape, canvas, mShapeCenter.x, mShapeCenter.y, mShapeSize, mSizeRect, mPaintBase)
        canvas.restoreToCount(saveCount)

    }

    /**
     * 사각 영역을 그리는 함수
     */
    private fun drawSizeRect(canvas: Canvas, paint: Paint, handle: Boolean = false) {
        // The paint is copied so that changing its colour, width and alpha does not alter the
        // caller's shared paint.
        val paintBG = Paint(paint)
        paintBG.setColor(Color.BLACK)
        // A translucent black outline, half a pixel wider, is drawn first under the real stroke so
        // the white outline stays visible on light areas of the photo.
        paintBG.setStrokeWidth(paint.strokeWidth + 0.5f)
        paintBG.setAlpha(120)
        canvas.drawRect(mSizeRect, paintBG)
        canvas.drawRect(mSizeRect, paint)
        canvas.drawCircle(mSizeRect.centerX(), mSizeRect.centerY(), 2F, paint)
        if (handle) {
            // The larger dot marks the bottom-right corner, the only corner a resize drag moves.
            canvas.drawCircle(mSizeRect.right, mSizeRect.bottom, 3F, paint)
        }
    }


    /**
     * 메시 적용 모드 그리기
     */
    private fun drawMeshApplyMode(canvas: Canvas) {
        val viewModel = mViewModel ?: return
        val bitmapBase = mBitmapBase ?: return
        val fragment = mFragment as? FragmentFingerAdd ?: return

        val saveCount = canvas.save()
        canvas.concat(viewModel.getCropMatrix())
        // Layer order: photo first, then the mesh overlay at the rectangle's position, then the
        // dashed rectangle and shape on top.
        canvas.drawBitmap(bitmapBase, 0F, 0F, null)
        drawGuideOverlay(canvas)
        drawSizeRect(canvas, mPaintDashEffect)
        val shape = fragment.getShapeEditMode().ordinal
        MeshData.drawShape(shape, canvas, mShapeCenter.x, mShapeCenter.y, mShapeSize, mSizeRect, mPaintDashEffect)
        canvas.restoreToCount(saveCount)
    }

    private fun drawGuideOverlay(canvas: Canvas) {
        val fragment = mFragment as? FragmentFingerAdd ?: return
        val viewModel = mViewModel ?: return
        val bitmapMesh = mBitmapMesh ?: return
        val bitmapMeshDraw = mBitmapMeshDraw ?: return

        val saveCount = canvas.save()
        // The mesh bitmaps are in their own local coordinates, so translating by mPointMeshStart
        // places their origin on the rectangle's top-left corner in the image.
        canvas.translate(mPointMeshStart.x, mPointMeshStart.y)
        // When isGuideShown is true the unwarped copy is drawn; otherwise the warped result is
        // shown.
        if (viewModel.isGuideShown) {
            canvas.drawBitmap(bitmapMesh, 0F, 0F, null)
        } else {
            canvas.drawBitmap(bitmapMeshDraw, 0F, 0F, null)
        }

        // The guide is drawn centred on the mesh bitmap, with its width as the size, and receives
        // the current animation state and progress.
        fragment.mGuideInfo.draw(canvas, null, (bitmapMeshDraw.width / 2F).toInt(), (bitmapMeshDraw.height / 2F).toInt(), bitmapMeshDraw.width, isAnimating(), getAnimationPercent())
        canvas.restoreToCount(saveCount)
    }

    // ==========================================
    //  터치 이벤트
    // ==========================================

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When no FragmentFingerAdd is attached, the event is still reported as consumed.
        val fragment = mFragment as? FragmentFingerAdd ?: return true
        return when (fragment.getEditMode()) {
            EditMode.SIZE -> onSizeTouch(event)
            EditMode.SHAPE -> onShapeTouch(event)
            EditMode.MESH_APPLY -> onMeshApplyTouch(event)
        }
    }

    /**
     * 크기 적용 모드 터치
     */
    private fun onSizeTouch(event: MotionEvent): Boolean {
        val fragment = mFragment as? FragmentFingerAdd ?: return false
        val viewModel = mViewModel ?: return false
        // Any running animation is stopped as soon as the user touches, so it does not fight the
        // manual edit.
        if (isAnimating()) stopAnimation()

        // Masking the action removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match
        // whichever finger caused them.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mode = 10
                start[event.x] = event.y
                // The hit tolerance is 20 dp converted to pixels, and the crop matrix is passed so
                // the view-space touch can be compared with the image-space rectangle.
                mSizeHitTest = fragment.getMeshData().hitTestCorner(mSizeRect, event.x, event.y, viewModel.getCropMatrix(),  DensityUtil.dpToPx(fragment.requireContext(), 20))
                Log.d(TAG, "mSizeHitTest : $mSizeHitTest")
            }
            // Lifting any finger ends the gesture; a new drag has to begin with another
            // ACTION_DOWN.
            MotionEvent.ACTION_UP -> mode = 0
            MotionEvent.ACTION_POINTER_UP -> mode = 0


            MotionEvent.ACTION_POINTER_DOWN -> {
                oldDist = pointerDistance(event)
                mode = 4
                // The pinch acts on the longer side, the same value that setSizeRadiusProgress and
                // updateSizeProgressFromRect treat as the size.
                if (mSizeRect.width() > mSizeRect.height()) {
                    mSizeSaved = mSizeRect.width()
                } else {
                    mSizeSaved = mSizeRect.height()
                }
                calculateMidpoint(mid, event)
            }


            MotionEvent.ACTION_MOVE -> {
                if (mode == 10) {
                    // The first 9 view pixels of movement are ignored, so a tap does not nudge the
                    // rectangle. When the threshold is crossed, start is reset to the current
                    // point, so the jump is not applied.
                    if (distance(start.x, start.y, event.x, event.y) > 9F){
                        mode = 1
                        start[event.x] = event.y
                        mSizeRectSaved.set(mSizeRect)
                    }
                } else if (mode == 1) {
                    // The finger's movement in view pixels, as image units (mSizeRect's).
                    val scale = viewModel.getCropMatrix().mapRadius(1f)
                    val moveX = (event.x - start.x) / scale
                    val moveY = (event.y - start.y) / scale
                    if (mSizeHitTest == 0) {
                        // The left/top edges stay fixed and the saved right/bottom edges are
                        // shifted by the total drag. For example, a saved right of 500 and a drag
                        // of 30 image pixels gives a right edge of 530, before clamping.
                        mSizeRect.set(mSizeRect.left, mSizeRect.top, mSizeRectSaved.right + moveX, mSizeRectSaved.bottom + moveY)
                        clampSizeRect()
                        // Only a resize changes the size progress. A plain move keeps the size, so
                        // the fragment's progress stays the same.
                        updateSizeProgressFromRect()
                    } else {
                        // The saved origin plus the total drag is used, so the rectangle follows
                        // the finger without accumulating rounding drift.
                        mSizeRect.offsetTo(mSizeRectSaved.left + moveX, mSizeRectSaved.top + moveY)
                        clampSizeRect()
                    }
                } else if (mode == 4) {
                    // The change in finger spread, in view pixels, is turned into a progress value
                    // through the fragment instead of resizing the rectangle directly; the
                    // rectangle changes when the fragment reports the new progress back.
                    updateSizeProgressByDrag(pointerDistance(event) - oldDist)
                }
            }
        }
        // The view is redrawn after every event, including downs and ups that change nothing
        // visible.
        invalidate()
        return true
    }

    /**
     * 모양 수정 모드 터치
     */
    private fun onShapeTouch(event: MotionEvent): Boolean {
        val viewModel = mViewModel ?: return false
        if (isAnimating()) stopAnimation()

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mode = 10
                start[event.x] = event.y
            }
            MotionEvent.ACTION_UP -> mode = 0
            MotionEvent.ACTION_POINTER_UP -> mode = 0

            MotionEvent.ACTION_POINTER_DOWN -> {
                oldDist = pointerDistance(event)
                mode = 4
                mShapeSizeSaved = mShapeSize
                calculateMidpoint(mid, event)
            }

            MotionEvent.ACTION_MOVE -> {
                if (mode == 10) {
                    if (distance(start.x, start.y, event.x, event.y) > 9F) {
                        mode = 1
                        start[event.x] = event.y
                        // The shape centre is saved when the drag begins, so each move sets it
                        // from this base plus the total offset.
                        mShapeCenterSaved.set(mShapeCenter)

                    }
                } else if (mode == 1) {
                    val scale = viewModel.getCropMatrix().mapRadius(1f)
                    val moveX = (event.x - start.x) / scale
                    val moveY = (event.y - start.y) / scale
                    mShapeCenter.set(mShapeCenterSaved.x + moveX, mShapeCenterSaved.y + moveY)
                    // The shape centre can move anywhere inside the rectangle, edges included, but
                    // not outside it.
                    clampShapeCenter()
                } else if (mode == 4) {
                    // The pinch spread change is routed through the fragment's shape progress;
                    // setShapeSizeProgress applies it when the progress is sent back.
                    updateShapeSizeProgress(pointerDistance(event) - oldDist)
                }
            }
        }
        invalidate()
        return true
    }

    /**
     * 메시 적용 모드 터치
     */
    private fun onMeshApplyTouch(event: MotionEvent): Boolean {
        // In this mode a missing view model or fragment still consumes the event.
        val viewModel = mViewModel ?: return true
        val fragment = mFragment as? FragmentFingerAdd ?: return true

        if (isAnimating()) stopAnimation()
        // When handleTouch takes the event, any pending guide edit is committed and reset before
        // the redraw, so it is not left half-applied.
        if (handleTouch(event)) {
            if (fragment.mGuideInfo.hasEdit()) {
                fragment.mGuideInfo.saveSnapshot()
                fragment.mGuideInfo.resetState()
            }
            invalidate()
            return true
        }
        // While the fragment disables touch, the event goes to the base class's normal handling
        // instead of editing the mesh.
        if (fragment.isTouchDisabled()) return super.onTouchEvent(event)
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mode = 10
                start[event.x] = event.y
                viewModel.getInverseMatrix().set(viewModel.getCropMatrix())
                // With no edit in progress, the touch point becomes the new mesh point right away,
                // and the dirty rectangle follows it.
                if (!fragment.mGuideInfo.hasEdit()) {
                    moveMeshPoint(event.x, event.y)
                    updateMeshDirtyRect()
                }
            }
            MotionEvent.ACTION_UP -> {
                // A release that never passed the drag threshold counts as a tap: the mesh point
                // moves there. A release after a drag instead commits the edit as a snapshot and
                // refreshes the mesh output.
                if (mode == 10) {
                    moveMeshPoint(event.x, event.y)
                    updateMeshDirtyRect()
                } else {
                    fragment.mGuideInfo.saveSnapshot()
                    fragment.mGuideInfo.resetState()
                    updateAnimation()
                }
                mode = 0
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                oldDist = pointerDistance(event)
                mode = 4
                calculateMidpoint(mid, event)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                mode = 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == 10) {
                    if (distance(start.x, start.y, event.x, event.y) > 9F) {
                        mode = 1
                        // The drag direction is measured from the touch-down point to the point
                        // where the 9 px threshold was crossed, before start is moved to that
                        // point.
                        fragment.mGuideInfo.computeAngle(
                            start.x, start.y,
                            event.x, event.y
                        )
                        start[event.x] = event.y
                        viewModel.getInverseMatrix().set(viewModel.getCropMatrix())
                    }
                } else if (mode == 1) {
                    // Offsets are measured from the point where dragging began, so each event
                    // passes the total displacement and not an increment.
                    val xx = event.x - start.x
                    val yy = event.y - start.y
                    // 이동 거리를 줄이기 위해 사용하는 값
                    val microRatio = DensityUtil.dpToPx(fragment.requireContext(), 10) / 10f
                    val realX = xx / microRatio
                    val realY = yy / microRatio
                    // Guide modes 0, 1, 4 and 5 move the mesh by 70% of the scaled offset, while
                    // modes 2 and 3 use only the vertical offset as a strength. Other modes change
                    // nothing, but the mesh is still clamped and redrawn.
                    when (fragment.mGuideInfo.getMode()) {
                        0, 1 -> {
                            fragment.mGuideInfo.dragTo(realX * .7f, realY * .7f)
                        }
                        2, 3 -> {
                            fragment.mGuideInfo.applyStrength(realY)
                        }
                        4, 5 -> {
                            fragment.mGuideInfo.dragTo(realX * .7f, realY * .7f)
                        }
                    }
                    // The mesh is kept within the mesh bitmap's own bounds, (0, 0) to the
                    // rectangle's size, and the fragment is marked as changed before the clipped
                    // redraw.
                    fragment.mGuideInfo.clampMeshToRect(getMeshApplyRealRect())
                    fragment.setMeshChanged(true)
                    drawMeshApply(mRectDirty)
                }
            }
        }
        invalidate()
        return true
    }


    // ==========================================
    //  사각 영역, 재료 추가/수정 관련
    // ==========================================

    /**
     * 영역을 적절한 크기로 잡아 주는 로직
     */
    private fun clampSizeRect() {
        // The steps run in a fixed order: enforce the minimum size, then the maximum size, then
        // slide the rectangle back inside the image. The size steps move only right/bottom, and
        // the slide keeps the size. For example, with mMaxSizeRadius 720, a side is kept between
        // 216 and 720.
        val bitmapBase = mBitmapBase ?: return
        if (mSizeRect.width() < mMaxSizeRadius * MIN_PROGRESS_PERCENT) {
            mSizeRect.right = mSizeRect.left + mMaxSizeRadius * MIN_PROGRESS_PERCENT
        }
        if (mSizeRect.height() < mMaxSizeRadius * MIN_PROGRESS_PERCENT) {
            mSizeRect.bottom = mSizeRect.top + mMaxSizeRadius * MIN_PROGRESS_PERCENT
        }

        if (mSizeRect.width() > mMaxSizeRadius) {
            mSizeRect.right = mSizeRect.left + mMaxSizeRadius
        }
        if (mSizeRect.height() > mMaxSizeRadius) {
            mSizeRect.bottom = mSizeRect.top + mMaxSizeRadius
        }


        if (mSizeRect.left < 0f) {
            mSizeRect.offset(-mSizeRect.left, 0f)
        }
        if (mSizeRect.top < 0f) {
            mSizeRect.offset(0f, -mSizeRect.top)
        }
        // The rectangle is shifted left by the overhang, so its right edge ends exactly at the
        // image width. A rectangle wider than the image would still overhang on the left, but the
        // maximum size (90% of the shorter side) prevents that.
        if (mSizeRect.right >= bitmapBase.width) {
            mSizeRect.offset(-(mSizeRect.right - bitmapBase.width), 0f)
        }
        if (mSizeRect.bottom >= bitmapBase.height) {
            mSizeRect.offset(0f, -(mSizeRect.bottom - bitmapBase.height))
        }
    }

    /** 터치 좌표가 핸들(꼭짓점) 위에 있는지 판별 */
    private fun isPointInHandle(x: Float, y: Float): Boolean {
        val viewModel = mViewModel ?: return false
        val fragment = mFragment as? FragmentFingerAdd ?: return false

        val inverse = Matrix()
        viewModel.getCropMatrix().invert(inverse)
        val pts = floatArrayOf(x, y)
        inverse.mapPoints(pts)
        val touchLx = pts[0]
        val touchLy = pts[1]
        val handleArea = DensityUtil.dpToPx(fragment.requireContext(), 15).toFloat()

        val handleRect = RectF(
            mSizeRect.right - handleArea, mSizeRect.bottom - handleArea,
            mSizeRect.right + handleArea, mSizeRect.bottom + handleArea
        )
        return handleRect.contains(touchLx, touchLy)
    }


    /**
     * 모양 중심을 영역에 맞도록 이동하는 로직
     */
    private fun clampShapeCenter() {
        // Each coordinate is clamped on its own, so a centre outside a corner snaps to that
        // corner.
        if (mSizeRect.left > mShapeCenter.x) {
            mShapeCenter.x = mSizeRect.left
        }
        if (mSizeRect.right < mShapeCenter.x) {
            mShapeCenter.x = mSizeRect.right
        }
        if (mSizeRect.top > mShapeCenter.y) {
            mShapeCenter.y = mSizeRect.top
        }
        if (mSizeRect.bottom < mShapeCenter.y) {
            mShapeCenter.y = mSizeRect.bottom
        }
    }

    /**
     * 진행률에 따라 사각 영역의 크기를 비율을 유지하며 조정하는 로직
     */
    private fun setSizeRadiusProgress(progress: Int) {
        Log.d(TAG, "updateSizeRadius : $progress, sizeRect : ${mSizeRect.width()}, ${mSizeRect.height()}")
        // Only right and bottom move, then the rect is shifted back inside the image if needed. A
        // square rect takes the else branch with a rate of 1.
        var newRadius = progress * 0.01f
        // Progress 0–100 maps linearly to 30%–100% of mMaxSizeRadius. For example, progress 50
        // gives 0.5 × 0.7 + 0.3 = 0.65; with a 1000×800 image (maximum 720) the longer side
        // becomes 468.
        newRadius = newRadius * (1f - MIN_PROGRESS_PERCENT) + MIN_PROGRESS_PERCENT
        newRadius *= mMaxSizeRadius

        // RectF 좌표를 새 너비에 맞춰 재설정합니다.
        if (mSizeRect.width() > mSizeRect.height()) {
            // 너비가 더 크면 높이를 계산하여 비율을 유지합니다.
            val rate = mSizeRect.height() / mSizeRect.width()
            // A 400×200 rectangle has rate 0.5, so at newRadius 468 it becomes 468×234 and keeps
            // its aspect ratio.
            mSizeRect.right = mSizeRect.left + newRadius
            mSizeRect.bottom = mSizeRect.top + (newRadius * rate)
        } else {
            // 높이가 더 크거나 같으면 너비를 계산하여 비율을 유지합니다.
            val rate = mSizeRect.width() / mSizeRect.height()
            mSizeRect.right = mSizeRect.left + (rate * newRadius)
            mSizeRect.bottom = mSizeRect.top + newRadius
        }
        clampSizeRect()

    }

    /**
     * 드래그 거리에 의한 크기 진행률을 업데이트하는 로직
     */
    private fun updateSizeProgressByDrag(dist: Float) {
        val fragment = mFragment as? FragmentFingerAdd ?: return

        // The pinch delta is added to the saved longer side and then mapped back through the
        // 30%–100% range. For example, a saved side of 468 plus 72 gives 540; minus the 216
        // minimum that is 324, and 324 / 504 gives about 0.643, so progress 64.
        val radius = mSizeSaved + dist
        val modRadius = radius - mMaxSizeRadius * MIN_PROGRESS_PERCENT

        if (modRadius > 0) {
            val progress = modRadius / (mMaxSizeRadius * (1 - MIN_PROGRESS_PERCENT))
            // The result is clamped to 0–100 and truncated, not rounded.
            fragment.setSizeProgress((min(max(0F, progress), 1F) * 100).toInt())
        } else {
            fragment.setSizeProgress(0)
        }
    }

    /**
     * 사각 영역의 크기로 진행률을 설정하는 로직
     */
    private fun updateSizeProgressFromRect() {
        val fragment = mFragment as? FragmentFingerAdd ?: return

        // This reverses setSizeRadiusProgress on the longer side. A 468-pixel side with a maximum
        // of 720 gives 0.65 − 0.3 = 0.35, and 0.35 / 0.7 × 100 = 50. Because clampSizeRect keeps
        // the side between 30% and 100% of the maximum, the rounded value falls in 0–100.
        val sizeMax = max(mSizeRect.width(), mSizeRect.height())
        var progress = sizeMax / mMaxSizeRadius
        progress -= MIN_PROGRESS_PERCENT
        progress = progress / (1F - MIN_PROGRESS_PERCENT) * 100
        val roundProgress = progress.roundToInt()
        Log.d(TAG, "updateSizeProgress : $roundProgress")
        fragment.setSizeProgress(roundProgress)
    }


    /**
     * 진행률로 모양 크기를 설정하는 로직
     */
    private fun setShapeSizeProgress(progress: Int) {
        // Uses the same 30%–100% mapping as the rectangle size. With mMaxShapeSize 400, progress
        // 50 gives 0.65 × 400 = 260.
        val newSize = (progress * 0.01f * (1f - MIN_PROGRESS_PERCENT) + MIN_PROGRESS_PERCENT) * mMaxShapeSize
        mShapeSize = newSize
    }

    /**
     * 드래그 거리에 따라 진행률을 설정하는 로직
     */
    private fun updateShapeSizeProgress(dist: Float) {
        val fragment = mFragment as? FragmentFingerAdd ?: return

        // The pinch delta is added to the shape size saved at pinch start and mapped onto 0–100. A
        // zero or negative result above the 30% floor gives progress 0.
        val radius = mShapeSizeSaved + dist
        val modRadius = radius - mMaxShapeSize * MIN_PROGRESS_PERCENT
        Log.d(TAG, "updateSizeProgress radiusSaved ${mShapeSizeSaved}, modRadius : $modRadius")
        if (modRadius > 0) {
            val progress = modRadius / (mMaxShapeSize * (1 - MIN_PROGRESS_PERCENT))
            fragment.setShapeProgress((min(max(0F, progress), 1F) * 100).toInt())
        } else {
            fragment.setShapeProgress(0)
        }
    }

    // ==========================================
    //  메시 관련
    // ==========================================

    /**
     * 메시가 적용되는 실제 범위 계산
     */
    private fun getMeshApplyRealRect(): RectF {
        // The mesh bitmap starts at its own origin, so its bounds are the rectangle's size and not
        // its position in the image.
        return RectF(0F, 0F, mSizeRect.width(), mSizeRect.height())
    }

    /**
     * 사각 영역의 사진을 메시 비트맵으로 복사하고 가이드 정보를 초기화하는 작업
     */
    fun resizeMeshBitmap() {
        val fragment = mFragment as? FragmentFingerAdd ?: return
        val bitmapBase = mBitmapBase ?: return

        recycleBitmap(mBitmapMesh)
        // The bitmap is as large as the rectangle, truncated to whole pixels, and the rectangle's
        // pixels are copied into it by drawing the base image shifted by minus the rectangle's
        // top-left corner.
        mBitmapMesh = Bitmap.createBitmap(mSizeRect.width().toInt(), mSizeRect.height().toInt(),  Bitmap.Config.ARGB_8888)
        if (mBitmapMesh != null) {
            Canvas(mBitmapMesh!!).drawBitmap(bitmapBase, mSizeRect.left * -1, mSizeRect.top * -1, null)
            mPointMeshStart.set(mSizeRect.left, mSizeRect.top)
            recycleBitmap(mBitmapMeshDraw)
            // A mutable copy serves as the render target, while mBitmapMesh stays as the unwarped
            // source.
            mBitmapMeshDraw = mBitmapMesh!!.copy(Bitmap.Config.ARGB_8888, true)
        }
        // The guide's edits and selection are cleared, and its grid is rebuilt for the new bitmap
        // size, so old mesh points are not applied to a region of a different size.
        fragment.mGuideInfo.clearAll()
        fragment.mGuideInfo.resetSelection()
        fragment.mGuideInfo.initSmallMesh(mSizeRect.width().toInt(), mSizeRect.height().toInt())
    }

    /** 메시를 비트맵에 그리는 로직 */
    private fun drawMeshApply(rect: Rect? = null) {
        val bitmapMesh = mBitmapMesh ?: return
        val bitmapMeshDraw = mBitmapMeshDraw ?: return
        val fragment = mFragment as? FragmentFingerAdd ?: return
        val guideInfo = fragment.mGuideInfo

        val canvas = Canvas(bitmapMeshDraw)
        // A clip limits the redraw to the area around the touched point. Pixels outside the clip
        // keep their last rendered values.
        if (rect != null) canvas.clipRect(rect)


        // The source is always the unwarped mBitmapMesh, so each redraw starts from the original
        // pixels instead of warping an already warped result.
        canvas.drawBitmapMesh(bitmapMesh, guideInfo.gridCols, guideInfo.gridRows, fragment.mGuideInfo.getTargetMesh(), 0, null, 0, mPaintMesh)

        Log.d(TAG, "drawMeshApply")
    }

    /** 메시 중심 이동 */
    private fun moveMeshPoint(x: Float, y: Float) {
        val fragment = mFragment as? FragmentFingerAdd ?: return
        val viewModel = mViewModel ?: return
        val bitmap = mBitmapMesh ?: return

        // The view touch is mapped into image coordinates with the inverted crop matrix, then
        // shifted by mPointMeshStart into mesh-bitmap coordinates.
        val inverse = Matrix()
        viewModel.getCropMatrix().invert(inverse)

        val mappedPoint = floatArrayOf(x, y)
        inverse.mapPoints(mappedPoint)

        fragment.mGuideInfo.touchDown(mappedPoint[0] - mPointMeshStart.x, mappedPoint[1] - mPointMeshStart.y, bitmap.width, bitmap.height)
        // The touch point is passed along with the mesh bitmap's size, and commitTarget runs after
        // it on every call.
        fragment.mGuideInfo.commitTarget()
    }


    /**
     * 메시 정보를 저장하고 다시 읽어 검증한 뒤 삭제하는 로직
     */
    private fun saveMeshData(canvas: Canvas) {
        if (mBitmapBase == null) return

        val bitmapMesh = mBitmapMeshDraw ?: return
        val fragment = mFragment as? FragmentFingerAdd ?: return
        val guideInfo = fragment.mGuideInfo
        val meshData = MeshData(guideInfo.gridCols, guideInfo.gridRows, 
            bitmapMesh.width.toFloat(), bitmapMesh.height.toFloat(), fragment.mGuideInfo.targetMesh)
        meshData.setShapeParams(1, mSizeRect, fragment.getShapeEditMode().ordinal, mShapeCenter, mShapeSize)
        
        val start = System.nanoTime()
        
        val vertexLine = TextUtils.join(",", meshData.vertices.toList())
        val clipboard = fragment.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("test", vertexLine)
        clipboard.setPrimaryClip(clip)
                
        // 레퍼런스 데이터 삽입
        var adapter = DatabaseAdapter(fragment.requireActivity().applicationContext)
        adapter.open()
        adapter.insertMesh(guideInfo.gridCols, guideInfo.gridRows, 1, "", meshData.toParamString(), vertexLine)
        adapter.close()

        // 전체 데이터 쿼리
        val uid_list = ArrayList<Int>()
        adapter = DatabaseAdapter(fragment.requireActivity().applicationContext)
        adapter.open()
        val cur = adapter.queryRecentMesh()
        if (cur.count > 0) {
            cur.moveToFirst()
            while (!cur.isAfterLast) {
                uid_list.add(cur.getLong(0).toInt())
                cur.moveToNext()
            }
        } else {
            cur.close()
            adapter.close()
            return
        }
        cur.close()
        adapter.close()
        Log.d(TAG, "uid_list : ${uid_list.size}")

        // 삽입된 레코드를 쿼리하고 유효성을 검증한다.
        adapter = DatabaseAdapter(fragment.requireActivity().applicationContext)
        adapter.open()
        val c = adapter.queryMeshByUid(uid_list[0])
        if (c.count > 0) {
            c.moveToFirst()

            val row = c.getInt(1)
            val col = c.getInt(2)
            val category = c.getInt(3)
            val extraData = c.getString(4)
            val params = c.getString(5)
            val meshData = c.getString(6)
            val createdAt = c.getLong(7)
            val vertices = mutableListOf<Float>()
            meshData.split(",").forEach { v ->
                vertices.add(v.toFloat())
            }

            val meshData2 = MeshData(row, col, category, createdAt, extraData, vertices)
            Log.d(TAG, "extraData from DB : ${extraData}")
            meshData2.parseParams(params)

            meshData2.logMeshInfo()
        } else {
            c.close()
            adapter.close()
            return
        }
        c.close()
        adapter.close()

        // 테스트를 위해 데이터 삭제로직
        adapter = DatabaseAdapter(fragment.requireActivity().applicationContext)
        adapter.open()
        for (uid in uid_list) {
            adapter.deleteMeshByUid(uid)
        }
        adapter.close()

        Log.d(TAG, "time : ${(System.nanoTime() - start) / 1000000f}")
    }

    /** 메시 스케일 업데이트 */
    private fun updateMeshScale() {
        val fragment = mFragment as? FragmentFingerAdd ?: return
        val bitmap = mBitmapMesh ?: return

        // Progress 0–100 maps to a scale of 6%–100%. For example, progress 50 gives 50 × 0.94 + 6
        // = 53, so a scale of 0.53, and progress 0 gives 0.06. The clamps only matter for progress
        // values outside 0–100.
        var scaleRatio = fragment.getSizeProgress() * 0.94F + 100 * 0.06f
        scaleRatio *= 0.01F
        if (scaleRatio > 1f) {
            scaleRatio = 1f
        }
        if (scaleRatio < 0f) {
            scaleRatio = 0f
        }
        // The mesh size limit is half the mesh bitmap's shorter side, and the fragment's base mesh
        // size is scaled by the progress ratio.
        fragment.setMeshMaxSize(min(bitmap.width, bitmap.height) * .5f)
        fragment.setMeshSize(fragment.getBaseMeshSize() * scaleRatio)

        commitMeshScale()
    }

    /** 조정된 메시 크기를 가이드 반경에 반영 */
    private fun commitMeshScale() {
        val fragment = mFragment as? FragmentFingerAdd ?: return
        // The guide's radius takes the fragment's current mesh size, and updateMeshDirtyRect uses
        // that radius to size the redraw area.
        fragment.mGuideInfo.radius = fragment.getMeshSize()
    }

    /**
     * 화면에 꽉차도록 가이드라인 사각을 이동하고 크기를 조정하는 로직
     */
    private fun fitMeshToView() {
        val viewModel = mViewModel ?: return
        val matrix = Matrix()
        matrix.reset()
        // The rectangle's centre is first moved to the view's centre, and then the view is scaled
        // around that point.
        matrix.postTranslate(width / 2F - mSizeRect.centerX(), height / 2F - mSizeRect.centerY())

        val maxLength = Math.max(mSizeRect.width(), mSizeRect.height())
        // The scale is based on the diagonal of a square as wide as the rectangle's longer side.
        // For example, a 400-pixel side gives about 565.7; in a 1080×1920 view the scale is
        // min(1.909, 3.394), about 1.909.
        val r =  sqrt((maxLength * maxLength * 2).toDouble()).toFloat()
        val scale = (width / r).coerceAtMost(height / r)
        matrix.postScale(scale, scale, width / 2F, height / 2F)
        // Once the preview is ready the change animates. Before that, the matrix is set directly
        // on both the crop matrix and the view model's inverse matrix.
        if (viewModel.previewReady) {
            animateMatrix(matrix)
        } else {
            viewModel.getCropMatrix().set(matrix)
            viewModel.getInverseMatrix().set(matrix)
        }
        updateMeshScale()
    }

    // ==========================================
    //  animation
    // ==========================================

    override fun updateAnimation() {
        // Only the mesh-apply mode reacts, and it redraws the entire mesh bitmap, with no clip,
        // only when no animation is running.
        val fragment = mFragment as? FragmentFingerAdd ?: return
        when (fragment.getEditMode()) {
            EditMode.SIZE -> {
            }
            EditMode.SHAPE -> {
            }
            EditMode.MESH_APPLY -> {
                if (!isAnimating()) {
                    drawMeshApply(null)
                }
            }
        }
    }

    /**
     * 뷰가 새롭게 만들어 지면서 편집 관련 처리할 로직
     */
    override fun onInitialized() {
        val bitmapBase = mBitmapBase ?: return

        // With a 1000×800 image the maximum side is 720. The default progress then sizes the
        // rectangle, and it is centred on the image.
        mMaxSizeRadius = min(bitmapBase.width, bitmapBase.height).toFloat() * 0.9f
        setSizeRadiusProgress(FragmentFingerAdd.defaultProgress())
        mSizeRect.offsetTo(
            bitmapBase.width / 2f - mSizeRect.width() / 2f,
            bitmapBase.height / 2f - mSizeRect.height() / 2f
        )

        mPaintBase.color = Color.WHITE
        mPaintBase.alpha = 230
        mPaintBase.style = Paint.Style.STROKE
        mPaintBase.strokeWidth = 3F

        mPaintDashEffect.style = Paint.Style.STROKE
        mPaintDashEffect.pathEffect = DashPathEffect(floatArrayOf(5f, 10f), 0F)
        mPaintDashEffect.color = Color.WHITE
        mPaintDashEffect.alpha = 150
        mPaintDashEffect.strokeWidth = 2F

        // An initial shape-size limit; resetShapeState later replaces it with a limit taken from
        // the rectangle.
        mMaxShapeSize = Math.min(bitmapBase.width, bitmapBase.height) * 0.6F
        
        // Setup the Mesh Paint
        mPaintMesh = Paint().apply {
            isFilterBitmap = true
            isAntiAlias = false
        }
    }

    /** 크기 조정 */
    override fun onPositionChanged(progress: Int) {
        // The slider progress goes to the current mode: the rectangle size, the shape size, or, in
        // mesh mode, the mesh scale, which reads the fragment's own progress instead of this
        // argument.
        val fragment = mFragment as? FragmentFingerAdd ?: return
        when (fragment.getEditMode()) {
            EditMode.SIZE -> setSizeRadiusProgress(progress)
            EditMode.SHAPE -> setShapeSizeProgress(progress)
            EditMode.MESH_APPLY -> updateMeshScale()
        }
        invalidate()
    }

    /** 편집 모드에 맞는 도움말 아이콘 설정 */
    fun setMeshApplyEditMode(meshApplyEditMode: Int) {
        // The previous help icon is recycled before it is replaced. Modes 0, 1 and 4 get the move
        // icon, and modes 2 and 3 get the zoom icon.
        val fragment = mFragment as? FragmentFingerAdd ?: return
        recycleBitmap(mBitmapFEHelp)
        when (meshApplyEditMode) {
            0, 1 -> {
                mBitmapFEHelp = BitmapFactory.decodeResource(fragment.resources, R.drawable.icon40_fe_move_help_w)
            }
            2, 3 -> {
                mBitmapFEHelp = BitmapFactory.decodeResource(fragment.resources, R.drawable.icon40_fe_zoom_help_w)
            }
            4 -> {
                mBitmapFEHelp = BitmapFactory.decodeResource(fragment.resources, R.drawable.icon40_fe_move_help_w)
            }
        }
    }


    override fun onFitChanged(isNormal: Boolean) {
        super.onFitChanged(isNormal)
        val fragment = mFragment as? FragmentFingerAdd ?: return
        when(fragment.getEditMode()) {
            EditMode.SIZE -> {

            }
            EditMode.SHAPE -> {

            }
            EditMode.MESH_APPLY -> {
                // In mesh-apply mode a normal fit keeps the guide forced visible. Any other fit
                // hides it, refreshes the dirty area and starts an 800 ms animation.
                if (isNormal) {
                    fragment.mGuideInfo.forceVisible = true
                } else {
                    fragment.mGuideInfo.forceVisible = false
                    updateMeshDirtyRect()
                    startAnimation(800L)
                    invalidate()
                }
            }
        }
    }

    override fun resetFit() {
        val fragment = mFragment as? FragmentFingerAdd ?: return
        // The size mode uses the base class's fit, while the shape and mesh modes fit the view to
        // the selection rectangle.
        return when (fragment.getEditMode()) {
            EditMode.SIZE -> super.resetFit()
            EditMode.SHAPE -> fitMeshToView()
            EditMode.MESH_APPLY -> fitMeshToView()
        }
    }

    /**
     * 사각 영역을 기준으로 모양 상태를 초기화하는 로직
     */
    fun resetShapeState() {
        // The shape limit becomes the rectangle's shorter side and the centre moves to the
        // rectangle's centre, so the default shape starts inside the rectangle. The saved centre
        // is also set, so a drag starts from there.
        mMaxShapeSize = Math.min(mSizeRect.width(), mSizeRect.height())
        mShapeCenter.set(mSizeRect.centerX(), mSizeRect.centerY())
        mShapeCenterSaved.set(mShapeCenter)
        setShapeSizeProgress(FragmentFingerAdd.defaultProgress())
    }

    /**
     * 가이드 선택 지점 주변의 갱신 영역을 지정하는 로직
     */
    private fun updateMeshDirtyRect() {
        // With no active edit the dirty rectangle is cleared, so the next redraw covers the whole
        // bitmap. Otherwise it is a square 1.1 times the guide radius around the touch point. For
        // example, a point at (50, 60) with radius 40 gives (6, 16, 94, 104), clamped to the
        // bitmap bounds.
        val fragment = mFragment as? FragmentFingerAdd ?: return
        val bitmapMesh = mBitmapMesh ?: return

        val guideInfo = fragment.mGuideInfo
        if (!guideInfo.hasEdit()) {
            mRectDirty = null
            return
        }

        val gr = guideInfo.radius * 1.1f
        val tp = guideInfo.touchPoint
        mRectDirty = Rect()
        mRectDirty!!.left = (tp.x - gr).toInt()
        mRectDirty!!.top = (tp.y - gr).toInt()
        mRectDirty!!.right = (tp.x + gr).toInt()
        mRectDirty!!.bottom = (tp.y + gr).toInt()

        if (mRectDirty!!.left < 0) {
            mRectDirty!!.left = 0
        }
        if (mRectDirty!!.top < 0) {
            mRectDirty!!.top = 0
        }
        if (mRectDirty!!.right >= bitmapMesh.width) {
            mRectDirty!!.right = bitmapMesh.width
        }
        if (mRectDirty!!.bottom >= bitmapMesh.height) {
            mRectDirty!!.bottom = bitmapMesh.height
        }
    }
}
