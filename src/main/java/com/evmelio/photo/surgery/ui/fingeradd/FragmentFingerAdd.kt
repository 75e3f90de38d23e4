/*
 * The fragment steps SurfaceViewFingerAdd through a three-step wizard. Next moves SIZE to SHAPE to
 * MESH_APPLY and then saves, and Back walks the same chain in reverse. The surface reads the step,
 * the shape mode, the guide, the mesh sizes and the bar through the public getters. It reports
 * back through setMeshChanged, setMeshMaxSize and setMeshSize. Only setEditMode assigns mEditMode:
 * it keeps the SIZE bar value, resets the surface state for the new step and switches the buttons.
 * save writes nothing until the surface has flagged a mesh change.
 */
package com.evmelio.photo.surgery.ui.fingeradd

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import com.evmelio.photo.surgery.ProcessN.FragmentReplaceRequest
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.BaseFragment
import com.evmelio.photo.surgery.ui.util.FingerGuide
import com.evmelio.photo.surgery.ui.util.MeshData
import com.evmelio.photo.surgery.util.DatabaseAdapter

/**
 * Finger mesh: SIZE sets the region (drag, corner drag, pinch or the bar), SHAPE puts a circle, rectangle or cross
 * in it, MESH_APPLY warps the region's mesh with finger drags (mGuideInfo, in the brush mode the Mode button picks;
 * the bar sets the brush size). OK saves the mesh (DatabaseAdapter.insertMesh) with its shape as thumbnail
 * fa_thumb_<uid>.jpg for the template tool's My save; Back steps back, from SIZE to the template tool.
 */
class FragmentFingerAdd : BaseFragment() {

    enum class EditMode { SIZE, SHAPE, MESH_APPLY }

    /**
     * The ordinal is passed to setShapeParams and also indexes the ar_fingeradd_shape labels, so
     * reordering these entries changes both.
     */
    enum class ShapeMode { CIRCLE, RECT, CROSS }

    val mGuideInfo = FingerGuide()
    private val mMeshData = MeshData()
    private var mEditMode = EditMode.SIZE
    private var mShapeMode = ShapeMode.CIRCLE
    /**
     * Cleared on entering MESH_APPLY and set by the surface through setMeshChanged; while false,
     * OK in MESH_APPLY does nothing at all.
     */
    private var mMeshChanged = false
    private var mMeshMaxSize = 0f
    private var mMeshSize = 0f
    /**
     * The bar value last used in SIZE. It is restored on returning to SIZE, since SHAPE and
     * MESH_APPLY reset the bar to 50.
     */
    private var mSizeModeProgress = defaultProgress()
    private var mSeekBar: SeekBar? = null

    fun getEditMode() = mEditMode

    fun getShapeEditMode() = mShapeMode

    fun getMeshData() = mMeshData

    fun isTouchDisabled() = model.processing

    fun setMeshChanged(changed: Boolean) {
        mMeshChanged = changed
    }

    /** The bar: the region's size in SIZE, the shape's in SHAPE, the brush's in MESH_APPLY (0-100). */
    fun setSizeProgress(progress: Int) {
        mSeekBar?.progress = progress
    }

    /**
     * Falls back to 50 while mSeekBar is still null, that is, before onCreateView has run.
     */
    fun getSizeProgress() = mSeekBar?.progress ?: defaultProgress()

    fun setShapeProgress(progress: Int) = setSizeProgress(progress)

    fun setMeshMaxSize(size: Float) {
        mMeshMaxSize = size
    }

    fun getBaseMeshSize() = mMeshMaxSize

    fun setMeshSize(size: Float) {
        mMeshSize = size
    }

    fun getMeshSize() = mMeshSize

    private fun surface() = surfaceView as? SurfaceViewFingerAdd

    private fun setEditMode(mode: EditMode) {
        val surface = surface() ?: return
        // This must read the bar before mEditMode changes. Only leaving SIZE stores it, so going
        // back from SHAPE to SIZE brings the region size back.
        if (mEditMode == EditMode.SIZE) mSizeModeProgress = getSizeProgress()
        mEditMode = mode
        when (mode) {
            EditMode.SIZE -> Unit
            EditMode.SHAPE -> surface.resetShapeState()
            EditMode.MESH_APPLY -> {
                // The mesh bitmap is resized first, then the flag is cleared. The fresh mesh
                // therefore counts as unchanged until the surface reports a drag.
                surface.resizeMeshBitmap()
                mMeshChanged = false
            }
        }
        // When the value differs, setting progress fires onProgressChanged, so the surface gets
        // the new step's value. For example, SIZE at 80 going to SHAPE sends 50, and coming back
        // sends 80.
        mSeekBar?.progress = if (mode == EditMode.SIZE) mSizeModeProgress else defaultProgress()
        surface.resetFit()
        rootView?.findViewById<View>(R.id.fingeradd_btn_shape)?.visibility =
            if (mode == EditMode.SHAPE) View.VISIBLE else View.GONE
        rootView?.findViewById<View>(R.id.fingeradd_btn_mode)?.visibility =
            if (mode == EditMode.MESH_APPLY) View.VISIBLE else View.GONE
        rootView?.findViewById<Button>(R.id.fingeradd_btn_next)
            ?.setText(if (mode == EditMode.MESH_APPLY) android.R.string.ok else R.string.template_next)
        surface.invalidate()
    }

    /** The warped mesh and the region's shape go in the mesh table; the shape drawing is its thumbnail. */
    private fun save() {
        val surface = surface() ?: return
        val bitmapMesh = surface.mBitmapMeshDraw ?: return
        // With no mesh bitmap or no change, OK returns silently and the tool stays open.
        if (!mMeshChanged) return
        // The mesh is sized to the surface's mesh bitmap, and its vertices come from the guide's
        // warped target mesh.
        val mesh = MeshData(
            mGuideInfo.gridCols, mGuideInfo.gridRows,
            bitmapMesh.width.toFloat(), bitmapMesh.height.toFloat(), mGuideInfo.targetMesh
        )
        mesh.setShapeParams(1, surface.mSizeRect, mShapeMode.ordinal, surface.mShapeCenter, surface.mShapeSize)
        val dba = DatabaseAdapter(requireContext().applicationContext).open()
        // The returned row id names the thumbnail file written below, so the insert must come
        // before the JPEG is saved.
        val uid = dba.insertMesh(
            mGuideInfo.gridCols, mGuideInfo.gridRows, 1, "", mesh.toParamString(),
            TextUtils.join(",", mesh.vertices.toList())
        )
        dba.close()
        mesh.saveShapeToJpg(MeshData.loadThumbnail(uid.toInt(), requireContext()))
        requestChangeToolBox(R.id.toolbox_fingeradd, FragmentReplaceRequest.Template)
    }

    /** The back key: one step back, from SIZE to the template tool. */
    override fun onBindViews() {
        when (mEditMode) {
            EditMode.SIZE -> requestChangeToolBox(R.id.toolbox_fingeradd, FragmentReplaceRequest.Template)
            EditMode.SHAPE -> setEditMode(EditMode.SIZE)
            EditMode.MESH_APPLY -> setEditMode(EditMode.SHAPE)
        }
    }

    override fun onFirstShow() = Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflateLayout(
            inflater, container, R.layout.fragment_fingeradd, R.id.surface_fingeradd, R.id.toolbox_fingeradd
        )
        // The guide starts in slide mode each time the view is made, and the Mode button's label
        // is read from it below.
        mGuideInfo.setMode(FingerGuide.MODE_SLIDE)
        mSeekBar = root.findViewById(R.id.fingeradd_seekbar)
        mSeekBar?.progress = defaultProgress()
        mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Every change is forwarded, whether from the user or from code, so setEditMode's
                // progress reset reaches the surface too.
                surfaceView?.onPositionChanged(progress)
            }

            // while the brush is sized its circle shows, and fades out after
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (mEditMode == EditMode.MESH_APPLY) surfaceView?.onFitChanged(true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (mEditMode == EditMode.MESH_APPLY) surfaceView?.onFitChanged(false)
            }
        })
        root.findViewById<View>(R.id.fingeradd_btn_back).setOnClickListener { onBindViews() }
        root.findViewById<View>(R.id.fingeradd_btn_next).setOnClickListener {
            when (mEditMode) {
                EditMode.SIZE -> setEditMode(EditMode.SHAPE)
                EditMode.SHAPE -> setEditMode(EditMode.MESH_APPLY)
                EditMode.MESH_APPLY -> save()
            }
        }
        val shapes = resources.getStringArray(R.array.ar_fingeradd_shape)
        val shapeButton = root.findViewById<Button>(R.id.fingeradd_btn_shape)
        shapeButton.text = shapes[mShapeMode.ordinal]
        shapeButton.setOnClickListener {
            // Cycles CIRCLE, RECT, CROSS and back to CIRCLE. Only a redraw is requested, because
            // the new mode lives in this fragment.
            mShapeMode = ShapeMode.values()[(mShapeMode.ordinal + 1) % ShapeMode.values().size]
            shapeButton.text = shapes[mShapeMode.ordinal]
            surfaceView?.invalidate()
        }
        val modes = resources.getStringArray(R.array.ar_fingeradd_mode)
        val modeButton = root.findViewById<Button>(R.id.fingeradd_btn_mode)
        modeButton.text = modes[mGuideInfo.getMode()]
        modeButton.setOnClickListener {
            // The guide mode number doubles as the label index and wraps at the array's length.
            // The surface is told the new mode right away.
            mGuideInfo.setMode((mGuideInfo.getMode() + 1) % modes.size)
            modeButton.text = modes[mGuideInfo.getMode()]
            surface()?.setMeshApplyEditMode(mGuideInfo.getMode())
        }
        // Nothing runs in the background when the tool opens, so the busy state is cleared as soon
        // as the view exists.
        setBusy(false)
        return root
    }

    companion object {
        /**
         * The bar's midpoint, used for each new step and before the bar exists.
         */
        fun defaultProgress() = 50
    }
}
