package com.evmelio.photo.surgery.ui.templateadd

import android.graphics.Canvas
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evmelio.photo.surgery.ProcessN.FragmentReplaceRequest
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.BaseFragment
import com.evmelio.photo.surgery.ui.util.SurgeryGuideView
import com.evmelio.photo.surgery.util.FileUtil

/**
 * Draw your own guide: taps put guide points on the 640x800 guide canvas over the photo (edit mode 0 starts a line,
 * 1 adds a point, 2 a straight point, 3 picks a point to move with the pad); Next warps the photo by the guide
 * (mode 4), where the pad moves a picked point to where it should go. OK saves the guide and those points in the
 * local history (the template tool's My save); Cancel, or Back from the first step, returns to the template tool.
 */
class FragmentTemplateAdd : BaseFragment(), DragCallback {

    private val mGuide = SurgeryGuideView()
    private var mGuideModified = false

    fun getSurgeryGuide() = mGuide

    private fun surface() = surfaceView as? SurfaceViewTemplateAdd

    fun setGuideMode(mode: Int) {
        mGuide.setEditMode(mode)
        showUp(R.id.toolbox_templateadd, mode != 4)
        showUp(R.id.toolbox_templateadd_warp, mode == 4)
        applyGuideHit(false, false)
        surfaceView?.invalidate()
    }

    fun setGuideModified(modified: Boolean) {
        mGuideModified = modified
    }

    /** A point was picked (the pad shows, away from the point when it lies under the pad) or let go. */
    fun applyGuideHit(hit: Boolean, overlayActive: Boolean) {
        val pad = rootView?.findViewById<View>(R.id.templateadd_lin_pad) ?: return
        pad.visibility = if (hit) View.VISIBLE else View.GONE
        (pad.layoutParams as FrameLayout.LayoutParams).gravity =
            Gravity.BOTTOM or if (overlayActive) Gravity.START else Gravity.END
        pad.requestLayout()
    }

    override fun onDragMove(xLength: Float, yLength: Float) {
        surface()?.dragGuide(xLength, yLength)
        surfaceView?.invalidate()
    }

    override fun onDragEnd() {
        surface()?.endGuideDrag()
        surfaceView?.invalidate()
    }

    /** The working photo (the warp view's canvas) back to the photo, and the tool left for the template tool. */
    private fun leave(toolbox: Int) {
        mGuide.setEditMode(0)
        val base = surfaceView?.mBitmapBase
        val draw = surfaceView?.mBitmapDraw
        if (base != null && draw != null) Canvas(draw).drawBitmap(base, 0f, 0f, null)
        requestChangeToolBox(toolbox, FragmentReplaceRequest.Template)
    }

    private fun next() {
        if (!mGuideModified || surface()?.isGuideInBounds() != true || mGuide.meshOriginal == null) return
        setGuideMode(4)
    }

    /** The guide and its moved points (back on the guide canvas) go in the local history with the photo as thumbnail. */
    private fun save() {
        val base = surfaceView?.mBitmapBase ?: return
        val thumbPath = FileUtil.getCropFilePath(requireContext(), "ta_thumb_${System.currentTimeMillis()}.jpg")
        mGuide.saveToLocalHist(requireContext().applicationContext, thumbPath, base, SurgeryGuideView.CANVAS_WIDTH, SurgeryGuideView.CANVAS_HEIGHT)
        leave(R.id.toolbox_templateadd_warp)
    }

    /** The back key: from the warp back to drawing, from drawing back to the template tool. */
    override fun onBindViews() {
        if (mGuide.getEditMode() == 4) {
            mGuide.reset()
            setGuideMode(2)
        } else {
            leave(R.id.toolbox_templateadd)
        }
    }

    override fun onFirstShow() = Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mGuide.clearAll()
        val root = inflateLayout(
            inflater, container, R.layout.fragment_templateadd, R.id.surface_templateadd, R.id.toolbox_templateadd
        )
        val modes = mapOf(
            R.id.templateadd_btn_newline to 0, R.id.templateadd_btn_point to 1,
            R.id.templateadd_btn_straight to 2, R.id.templateadd_btn_move to 3
        )
        for ((id, mode) in modes) root.findViewById<View>(id).setOnClickListener { setGuideMode(mode) }
        root.findViewById<View>(R.id.templateadd_btn_delete).setOnClickListener {
            mGuide.removeSelectedPoint()
            applyGuideHit(false, false)
            surfaceView?.invalidate()
        }
        root.findViewById<View>(R.id.templateadd_btn_cancel).setOnClickListener { onBindViews() }
        root.findViewById<View>(R.id.templateadd_btn_next).setOnClickListener { next() }
        root.findViewById<View>(R.id.templateadd_btn_back).setOnClickListener { onBindViews() }
        root.findViewById<View>(R.id.templateadd_btn_ab).setOnTouchListener(BlockTouchListener(this))
        root.findViewById<View>(R.id.templateadd_btn_ok).setOnClickListener { save() }

        val pad = root.findViewById<TouchPadView>(R.id.templateadd_touchpad)
        pad.setCallbackOnDrag(this)
        pad.setTouchPadMode(TouchPadView.MODE_PAD)
        root.findViewById<View>(R.id.templateadd_btn_pad).setOnClickListener {
            pad.setTouchPadMode(if (pad.mode == TouchPadView.MODE_PAD) TouchPadView.MODE_ARROWS else TouchPadView.MODE_PAD)
            pad.invalidate()
        }
        setGuideMode(0)
        setBusy(false)
        return root
    }
}
