/*
 * Drives the mask sub-panel of the AI colour screen, where the user picks a body or scene region,
 * tunes the mask with mean, dilate and blur sliders, and paints corrections by hand. A tap on a
 * region item runs segmentation on a background coroutine, subtracts neighbouring regions for hair
 * and background, refines the surface view's refineMask and moves the fragment to the next step.
 * Slider releases call refreshMask, which re-runs refinement from baseMask using the current
 * slider amounts. Slider positions are saved when the detail step opens and restored on cancel.
 * setupRecycler must run through bindViews before any item tap can be handled.
 */
package com.evmelio.photo.surgery.ui.aicolor

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.ProcessN
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.adapter.RecyclerItemTouchListener
import com.evmelio.photo.surgery.ui.adapter.RecyclerLayoutHelper
import com.evmelio.photo.surgery.util.AppConfig
import com.evmelio.photo.surgery.util.PrefsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All state lives in this helper, while every bitmap and mask it works on belongs to the
 * fragment's SurfaceViewAIColor, which is fetched afresh on each call.
 */
class SubMask(val fragment: AIColorFragment) {
    private val tag = " [ SubMask ] "

    /**
     * Only the state and the button highlights change here; the surface view presumably reads the
     * chosen tool through getEditMode.
     */
    enum class EditMode { DRAW, ERASE }

    private val defaultMean = 0
    private val minBrushSize = 6
    private val maxBrushSize = 200
    private val midBrushSize = 50
    private val minBlur = 6
    private val defaultBrushSize = 35

    private var maskRecycler: RecyclerView? = null
    private var meanSeek: SeekBar? = null
    private var dilateSeek: SeekBar? = null
    private var blurSeek: SeekBar? = null
    private var brushSeek: SeekBar? = null

    /**
     * Filled by loadMaskItems and handed to the adapter as its data, so list positions index
     * straight into it.
     */
    private var masks = ArrayList<MaskItem>()
    /**
     * These three hold raw slider positions, not the amounts passed to the processor; the
     * get...Amount and get...Radius helpers convert them.
     */
    private var meanValue: Int = 0
    private var dilateValue: Int = midBrushSize
    private var blurValue: Int = minBlur

    /**
     * Snapshot taken by saveValues when the detail step opens, so that cancelling in that step can
     * restore the sliders through resetValues.
     */
    private var savedMeanValue: Int = 0
    private var savedDilateValue: Int = midBrushSize
    private var savedBlurValue: Int = minBlur

    private var brushSize: Int = defaultBrushSize
    private var editMode: EditMode = EditMode.DRAW
    /**
     * Set by processMaskType as soon as a segmentation bitmap has been built, before the too-small
     * check, so it can name a region whose mask was then rejected.
     */
    private var maskType: SegmentRegion = SegmentRegion.Hair

    init {
        meanValue = defaultMean
        savedMeanValue = meanValue
    }

    /**
     * Returns early without wiring anything if the fragment has no root view yet, and ends with
     * setupRecycler, which builds the list only once per release.
     */
    fun bindViews() {
        val root = fragment.getRootView() ?: return

        root.findViewById<View>(R.id.aicmask_linbtn_detail).setOnClickListener { openDetail() }
        root.findViewById<View>(R.id.aicmask_linbtn_edit).setOnClickListener { openEdit() }
        root.findViewById<View>(R.id.aicmask_linbtn_ok).setOnClickListener { confirmEdit() }
        // The cancel button is wired to onConfirmClick, which backs out of whichever step is
        // showing.
        root.findViewById<View>(R.id.aicmask_linbtn_cancel).setOnClickListener { onConfirmClick() }

        meanSeek = root.findViewById(R.id.aicmask_seek_mean)
        meanSeek?.progress = meanValue
        // While dragging, only the field and the value overlay change; the mask is recomputed
        // once, on release, so the refinement is not re-run for every progress step.
        meanSeek?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                meanValue = progress
                fragment.updateValueOverlay((getMeanAmount()).toString(), 0)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                fragment.setValueOverlayVisible(true)
                fragment.updateValueOverlay(getMeanAmount().toString(), 0)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                refreshMask(false)
                fragment.setValueOverlayVisible(false)
            }
        })

        dilateSeek = root.findViewById(R.id.aicmask_seek_dilate)
        dilateSeek?.progress = dilateValue
        // The overlay shows the signed dilate amount, not the raw slider position, so position 75
        // shows 12.
        dilateSeek?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                dilateValue = progress
                fragment.updateValueOverlay((getDilateAmount()).toString(), 0)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                fragment.setValueOverlayVisible(true)
                fragment.updateValueOverlay(getDilateAmount().toString(), 0)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                refreshMask(false)
                fragment.setValueOverlayVisible(false)
            }
        })

        blurSeek = root.findViewById(R.id.aicmask_seek_blur)
        blurSeek?.progress = blurValue
        blurSeek?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                blurValue = progress
                fragment.updateValueOverlay((getBlurRadius()).toString(), 0)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                fragment.setValueOverlayVisible(true)
                fragment.updateValueOverlay(getBlurRadius().toString(), 0)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                refreshMask(false)
                fragment.setValueOverlayVisible(false)
            }
        })

        root.findViewById<View>(R.id.aicmask_linbtn_edit_undo).setOnClickListener { undoEdit() }
        root.findViewById<View>(R.id.aicmask_linbtn_edit_draw).setOnClickListener { setEditMode(EditMode.DRAW) }
        root.findViewById<View>(R.id.aicmask_linbtn_edit_erase).setOnClickListener { setEditMode(EditMode.ERASE) }

        brushSeek = root.findViewById(R.id.aicmask_seek_brush_size)
        brushSeek?.progress = brushSize
        // Unlike the other sliders, the raw progress goes straight to the surface view, and
        // touches on the surface are blocked for the duration of the drag.
        brushSeek?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                brushSize = progress
                (fragment.getSurfaceView() as? SurfaceViewAIColor)?.setBrushSize(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                (fragment.getSurfaceView() as? SurfaceViewAIColor)?.setTouchBlocked(true)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                (fragment.getSurfaceView() as? SurfaceViewAIColor)?.setTouchBlocked(false)
            }
        })

        setupRecycler()
    }

    /**
     * Dropping the recycler lets a later bindViews build a new list and adapter, since
     * setupRecycler skips its work while maskRecycler is set.
     */
    fun release() {
        releaseRecycler()
    }

    /**
     * Backs out of the current step, and does nothing while retouch is enabled or the surface view
     * is missing. In type select it leaves the tool, in detail it restores the saved sliders, and
     * in edit it discards the painted paths; the last two then recompute the mask and return to
     * Base.
     */
    fun onConfirmClick() {
        if (fragment.getModel().isRetouchEnabled) return
        val sv = fragment.getSurfaceView() as? SurfaceViewAIColor ?: return
        when (fragment.getMode()) {
            AIColorFragment.EditMode.MaskTypeSelect -> {
                sv.clearSelection()
                // The dialog appears only when the fragment asks for confirmation and the user has
                // not yet chosen to suppress it. Both buttons leave to Home, and dismissing the
                // dialog stays put.
                if (fragment.isChangeConfirmNeeded()) {
                    val store = PrefsStore(fragment.requireActivity().applicationContext)
                    if (!store.getBoolean("aicmsg_notshow")) {
                        AlertDialog.Builder(fragment.requireContext(), R.style.AppCompatAlertDialogStyle).apply {
                            setMessage(R.string.aicmsg_change_img)
                            setPositiveButton(android.R.string.ok) { _, _ ->
                                fragment.requestChangeToolBox(R.id.toolbox_aicolor, ProcessN.FragmentReplaceRequest.Home)
                            }
                            setNegativeButton(R.string.aicmsg_donot_show) { _, _ ->
                                store.putBoolean("aicmsg_notshow", true)
                                fragment.requestChangeToolBox(R.id.toolbox_aicolor, ProcessN.FragmentReplaceRequest.Home)
                            }
                            setCancelable(true)
                            show()
                        }
                        // Returning here stops the unconditional Home request below, so leaving
                        // waits for the dialog's buttons.
                        return
                    }
                }
                fragment.requestChangeToolBox(R.id.toolbox_aicolor, ProcessN.FragmentReplaceRequest.Home)
            }
            AIColorFragment.EditMode.MaskDetail -> {
                // Revert slider values to the saved ones
                resetValues()
                refreshMask(true)
            }
            AIColorFragment.EditMode.MaskEdit -> {
                // Paths are cleared inside a beginEdit and endEdit pair, so the recomputed mask no
                // longer includes the painted strokes.
                sv.beginEdit()
                sv.resetPaths()
                refreshMask(true)
                sv.endEdit()
            }
            else -> {}
        }
    }

    /**
     * Recomputes refineMask from baseMask with the current slider amounts, then lets the surface
     * view finish the edit and sync its masks; refreshMask and nothing else here calls it.
     */
    fun commitRefine() {
        val sv = fragment.getSurfaceView() as? SurfaceViewAIColor ?: return
        refineMask()
        sv.finishEdit()
        sv.syncMasks()
    }

    /**
     * Also has side effects: entering detail snapshots the slider values and pushes them to the
     * seek bars, and entering edit resets the tool to draw. The selected-type panel stays hidden
     * in every mode.
     */
    fun updateVisibility() {
        val mode = fragment.getMode()
        val root = fragment.getRootView() ?: return

        var confirmBtnVis = View.VISIBLE
        var selectVis = View.GONE
        var selectedVis = View.GONE
        var detailVis = View.GONE
        var editVis = View.GONE
        var cancelIcon = R.drawable.icon40_cancel_w

        when (mode) {
            AIColorFragment.EditMode.MaskTypeSelect -> {
                confirmBtnVis = View.INVISIBLE
                selectVis = View.VISIBLE
                cancelIcon = R.drawable.icon_first_page_w
            }
            AIColorFragment.EditMode.MaskDetail -> {
                saveValues()
                detailVis = View.VISIBLE
            }
            AIColorFragment.EditMode.MaskEdit -> {
                setEditMode(EditMode.DRAW)
                editVis = View.VISIBLE
            }
            else -> {}
        }

        root.findViewById<ImageView>(R.id.aicmask_iv_cancel).setImageResource(cancelIcon)
        root.findViewById<View>(R.id.aicmask_linbtn_ok).visibility = confirmBtnVis
        root.findViewById<View>(R.id.aicmask_lin_type_select).visibility = selectVis
        root.findViewById<View>(R.id.aicmask_lin_type_selected).visibility = selectedVis
        root.findViewById<View>(R.id.aicmask_lin_detail).visibility = detailVis
        root.findViewById<View>(R.id.aicmask_lin_edit).visibility = editVis
    }

    /**
     * Hidden undo keeps its space as INVISIBLE, so the draw and erase buttons do not shift.
     */
    fun updateUndoVisibility() {
        val sv = fragment.getSurfaceView() as? SurfaceViewAIColor ?: return
        val root = fragment.getRootView() ?: return
        val visible = sv.canUndo()
        root.findViewById<View>(R.id.aicmask_linbtn_edit_undo).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun openDetail() {
        if (fragment.getModel().isRetouchEnabled) return
        fragment.changeEditMode(AIColorFragment.EditMode.MaskDetail)
    }

    private fun openEdit() {
        if (fragment.getModel().isRetouchEnabled) return
        fragment.changeEditMode(AIColorFragment.EditMode.MaskEdit)
    }

    /**
     * In detail the mask has already been refined on each slider release, so only the size check
     * remains. In edit the strokes are folded in first; on a mask under 1000 the step is kept and
     * endEdit still runs.
     */
    private fun confirmEdit() {
        if (fragment.getModel().isRetouchEnabled) return
        val sv = fragment.getSurfaceView() as? SurfaceViewAIColor ?: return
        when (fragment.getMode()) {
            AIColorFragment.EditMode.MaskDetail -> {
                checkMaskSum()
            }
            AIColorFragment.EditMode.MaskEdit -> {
                refineMask()
                sv.finishEdit()
                checkMaskSum()
                sv.endEdit()
            }
            else -> {}
        }
    }

    /**
     * Ignored while retouch is enabled, so the draw and erase highlights stay unchanged.
     */
    private fun setEditMode(mode: EditMode) {
        if (fragment.getModel().isRetouchEnabled) return
        editMode = mode
        updateEditButtons()
    }

    /**
     * Does nothing unless the surface view reports it can edit. Re-runs the slider refinement from
     * baseMask, syncs the masks and redraws, then rechecks whether undo should stay visible.
     */
    private fun undoEdit() {
        if (fragment.getModel().isRetouchEnabled) return
        val sv = fragment.getSurfaceView() as? SurfaceViewAIColor ?: return
        if (!sv.canEdit()) return
        refineMask()
        sv.syncMasks()
        (fragment.getSurfaceView() as? SurfaceViewAIColor)?.updateOverlay()
        (fragment.getSurfaceView() as? SurfaceViewAIColor)?.invalidate()
        updateUndoVisibility()
    }

    fun getEditMode(): EditMode = editMode

    /**
     * Items are loaded before the adapter is created because the adapter receives the masks list
     * itself.
     */
    private fun setupRecycler() {
        val root = fragment.getRootView() ?: return
        val model = fragment.getModel()
        if (maskRecycler != null) return

        loadMaskItems()

        maskRecycler = root.findViewById(R.id.aicmask_recycler)
        maskRecycler?.adapter = HairColorAdapter(
            model,
            fragment.requireContext(),
            R.layout.list_item_aicmask,
            R.id.listaicmask_iv,
            R.id.listaicmask_tv,
            masks
        )

        RecyclerLayoutHelper.applyCenteredLinearLayout(
            maskRecycler!!,
            fragment.requireActivity().windowManager,
            fragment.requireContext()
        )

        // Only plain taps act; a long press is ignored.
        maskRecycler?.addOnItemTouchListener(
            RecyclerItemTouchListener(
                fragment.requireContext(),
                maskRecycler!!,
                object : RecyclerItemTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        processMaskType(position)
                    }
                    override fun onItemLongClick(view: View?, position: Int) {}
                }
            )
        )
    }

    private fun releaseRecycler() {
        maskRecycler?.adapter = null
        maskRecycler?.layoutManager = null
        maskRecycler = null
    }

    /**
     * Reads the base bitmap, both masks and the segmentation input up front and returns silently
     * if any is missing, before the busy flag is set. Every path inside the coroutine clears busy
     * again.
     */
    private fun processMaskType(position: Int) {
        if (fragment.getModel().isRetouchEnabled) return
        val sv = fragment.getSurfaceView() as? SurfaceViewAIColor ?: return
        val bmpIn = sv.bitmapBase565 ?: return
        val baseMask = sv.baseMask ?: return
        val refineMaskSnapshot = sv.refineMask ?: return
        val buffer = fragment.maskInputBuffer ?: return
        val size = fragment.maskInputSize

        fragment.setBusy(true)

        // Segmentation and the subtract passes run on Dispatchers.Default; refinement and all UI
        // updates are switched back to Main.
        fragment.lifecycleScope.launch(Dispatchers.Default) {
            val item = masks[position]
            val maskBmp = MaskSegmenter.buildMaskBitmap(buffer, item.type)
            if (maskBmp == null) {
                withContext(Dispatchers.Main) {
                    fragment.setBusy(false)
                }
                return@launch
            }

            maskType = item.type

            // Writes the region's mask into baseMask, scaling from the segmentation size to the
            // base bitmap's width and height.
            AppConfig.processor.AIColorGetMaskFromBuffer(
                maskBmp, size.x, size.y, bmpIn.width, bmpIn.height,
                baseMask
            )
            maskBmp.recycle()

            // Hair subtracts the FaceSkinBG region with 12 and 60, and Background subtracts
            // FaceSkinClothes with 6 and 100, both writing back into baseMask. If that extra
            // bitmap cannot be built, the pass is skipped.
            if (item.type == SegmentRegion.Hair) {
                val bgBmp = MaskSegmenter.buildMaskBitmap(buffer, SegmentRegion.FaceSkinBG)
                if (bgBmp != null) {
                    AppConfig.processor.AIColorGetMaskFromBufferWithSubtract(
                        bgBmp, size.x, size.y, bmpIn.width, bmpIn.height,
                        baseMask, baseMask, minBlur * 2, minBrushSize * 10
                    )
                    bgBmp.recycle()
                }
            } else if (item.type == SegmentRegion.Background) {
                val skinClothesBmp = MaskSegmenter.buildMaskBitmap(buffer, SegmentRegion.FaceSkinClothes)
                if (skinClothesBmp != null) {
                    AppConfig.processor.AIColorGetMaskFromBufferWithSubtract(
                        skinClothesBmp, size.x, size.y, bmpIn.width, bmpIn.height,
                        baseMask, baseMask, minBlur, maxBrushSize / 2
                    )
                    skinClothesBmp.recycle()
                }
            }

            // The item's dilate, blur and mean presets (see loadMaskItems) go to AIColorRefineMask
            // and setSliderValues in that order.
            val defaultDilate = item.dilate
            var dilate = defaultDilate
            var blur = item.blur
            var mean = item.mean

            // Of the presets only Hair has a positive dilate, 30, so only Hair has its values
            // replaced from the colour statistics of the new base mask.
            if (defaultDilate > 0) {
                val hls = AppConfig.processor.AIColorGetHLSMean(bmpIn, baseMask)
                // When the third statistic is above 60, dilation is dropped and mean becomes 12.
                // Otherwise, say with a second value of 50, dilate becomes min(100, max(30, 42.5))
                // = 42, and mean becomes 14.
                if (hls[2] > 60) {
                    dilate = 0; blur = 0; mean = minBlur * 2
                } else {
                    dilate = minOf(100f, maxOf(defaultDilate.toFloat(), hls[1] * 0.85f)).toInt()
                    blur = 0; mean = minBlur * 2 + 2
                }
            }

            withContext(Dispatchers.Main) {
                // Slider fields are updated before refinement so that later slider releases start
                // from the values used here; the seek bars themselves are only moved by
                // saveValues.
                setSliderValues(dilate, blur, mean)
                AppConfig.processor.AIColorRefineMask(
                    bmpIn, baseMask, dilate, blur, mean, refineMaskSnapshot
                )
                // A refined mask summing under 1000 is rejected: the step stays on type select and
                // the too-small message shows.
                if (AppConfig.processor.AIColorSumMask(refineMaskSnapshot) < 1000) {
                    fragment.setBusy(false)
                    fragment.showTooSmallMask()
                } else {
                    sv.syncMasks()
                    val statsAfterMask = AppConfig.processor.AIColorGetHLSMean(bmpIn, refineMaskSnapshot)
                    fragment.getSubHls()?.setMeanValues(statsAfterMask[0], statsAfterMask[1], statsAfterMask[2])
                    fragment.setMaskIntensity(item.intensity)

                    // Skin-face goes straight to the Color step with preset colour values. Every
                    // other region goes to Base and redraws the result.
                    if (item.type == SegmentRegion.SkinFace) {
                        fragment.getSubHls()?.setLsMode(true)
                        fragment.getSubHls()?.setColorValues(0, 60, 50)
                        fragment.getSubHls()?.updateHlsColor()
                        fragment.changeEditMode(AIColorFragment.EditMode.Color)
                    } else {
                        fragment.changeEditMode(AIColorFragment.EditMode.Base)
                        fragment.refreshResult()
                    }
                    fragment.setBusy(false)
                }
            }
        }
    }

    /**
     * Highlights whichever of draw or erase matches editMode, then refreshes undo visibility.
     */
    private fun updateEditButtons() {
        val root = fragment.getRootView() ?: return
        val drawBgRes = if (editMode == EditMode.DRAW) R.drawable.selector_process_toolbtn_select else R.drawable.selector_process_toolbtn
        val eraseBgRes = if (editMode == EditMode.ERASE) R.drawable.selector_process_toolbtn_select else R.drawable.selector_process_toolbtn
        root.findViewById<View>(R.id.aicmask_linbtn_edit_draw).setBackgroundResource(drawBgRes)
        root.findViewById<View>(R.id.aicmask_linbtn_edit_erase).setBackgroundResource(eraseBgRes)
        updateUndoVisibility()
    }

    /**
     * Always refines from the untouched baseMask into refineMask, so repeated calls with the same
     * sliders give the same mask.
     */
    private fun refineMask() {
        val sv = fragment.getSurfaceView() as? SurfaceViewAIColor ?: return
        val bitmapBase565 = sv.bitmapBase565 ?: return
        val baseMask = sv.baseMask ?: return
        val refineMaskSnapshot = sv.refineMask ?: return

        val dilate = getDilateAmount()
        val blur = getBlurRadius()
        val mean = getMeanAmount()

        AppConfig.processor.AIColorRefineMask(
            bitmapBase565, baseMask, dilate, blur, mean, refineMaskSnapshot
        )
    }

    /**
     * Uses the same 1000 threshold as processMaskType; only a mask at or above it moves on to
     * Base.
     */
    private fun checkMaskSum() {
        val sv = fragment.getSurfaceView() as? SurfaceViewAIColor ?: return
        val refineMaskSnapshot = sv.refineMask ?: return
        val sum = AppConfig.processor.AIColorSumMask(refineMaskSnapshot)
        if (sum < 1000) {
            fragment.showTooSmallMask()
            return
        }
        fragment.changeEditMode(AIColorFragment.EditMode.Base)
    }

    fun getMaskType(): SegmentRegion = maskType

    /**
     * Skipped entirely while retouch is enabled. Slider releases pass false and stay in the
     * current step, while cancel passes true and returns to Base.
     */
    private fun refreshMask(needChangeStep: Boolean = false) {
        if (fragment.getModel().isRetouchEnabled) return
        commitRefine()
        (fragment.getSurfaceView() as? SurfaceViewAIColor)?.invalidate()
        if (needChangeStep) fragment.changeEditMode(AIColorFragment.EditMode.Base)
    }

    // Maps the 0..100 brush slider linearly onto minBrushSize..maxBrushSize
    fun computeBrushRadius(): Float {
        // The default brush of 35 gives 194 × 0.35 + 6 = 73.9.
        return (maxBrushSize - minBrushSize) * (brushSize / 100f) + minBrushSize
    }

    private fun getMeanAmount(): Int {
        return meanValue
    }

    // Maps the 0..100 slider onto -24..24
    private fun getDilateAmount(): Int {
        // Position 50 gives 0 and position 75 gives 12. Truncation moves toward zero, so position
        // 49 gives −0.48, which becomes 0.
        return ((dilateValue - 50f) * 2f / 100f * 24f).toInt()
    }

    /**
     * Halves the slider position with truncation, so the initial position of 6 gives 3 and
     * position 7 also gives 3.
     */
    private fun getBlurRadius(): Int {
        return (blurValue / 2f).toInt()
    }

    // Converts dilate, blur and mean amounts back to slider positions
    private fun setSliderValues(dilate: Int, blur: Int, mean: Int) {
        // Inverts the two conversions above: blur 3 becomes position 6, and dilate 42 from the
        // hair branch becomes (42 + 24) × 2.0833333 = 137.
        dilateValue = ((dilate + 24f) * 2.0833333f).toInt()
        blurValue = (blur * 2f).toInt()
        meanValue = mean
    }

    /**
     * Writing the seek bars fires their progress callbacks, which store the same values back into
     * the fields.
     */
    private fun saveValues() {
        dilateSeek?.progress = dilateValue
        blurSeek?.progress = blurValue
        meanSeek?.progress = meanValue
        savedMeanValue = meanValue
        savedDilateValue = dilateValue
        savedBlurValue = blurValue
    }

    /**
     * Fields are restored before the seek bars so that the callbacks those writes fire store the
     * saved values.
     */
    private fun resetValues() {
        meanValue = savedMeanValue
        dilateValue = savedDilateValue
        blurValue = savedBlurValue
        meanSeek?.progress = meanValue
        dilateSeek?.progress = dilateValue
        blurSeek?.progress = blurValue
    }

    /**
     * The list order fixes each item's position in the recycler, and with it which entry
     * processMaskType reads. The presets apply as given unless dilate is positive.
     */
    private fun loadMaskItems() {
        val res = fragment.resources
        masks.clear()

        // dilate, blur, mean, intensity
        var mask = SegmentRegion.Hair
        addMaskItem(res.getString(R.string.aicolor_hair), mask, R.drawable.icon_aic_hair_w, 30, 0, minBlur * 2, 70)

        mask = SegmentRegion.Clothes
        addMaskItem(res.getString(R.string.aicolor_clothes), mask, R.drawable.icon_aic_clothes_w, 0, -4, minBlur * 2, 50)

        mask = SegmentRegion.Background
        addMaskItem(res.getString(R.string.aicolor_background), mask, R.drawable.icon_aic_background_w, 0, 3, minBlur * 2 + 4, 100)

        mask = SegmentRegion.SkinFace
        addMaskItem(res.getString(R.string.aicolor_skinface), mask, R.drawable.icon_aic_skin_w, 0, -2, minBlur * 2, 50)

        mask = SegmentRegion.FullBody
        addMaskItem(res.getString(R.string.aicolor_fullbody), mask, R.drawable.icon_aic_fullbody_w, 0, -4, minBlur * 2 + 6, 70)

        mask = SegmentRegion.Skin
        addMaskItem(res.getString(R.string.aicolor_skin), mask, R.drawable.icon_aic_skin2_w, 0, -1, minBlur * 2, 50)

        mask = SegmentRegion.Face
        addMaskItem(res.getString(R.string.aicolor_face), mask, R.drawable.icon_aic_face_w, 0, 0, minBlur * 2, 50)

        mask = SegmentRegion.FaceHair
        addMaskItem(res.getString(R.string.aicolor_facehair), mask, R.drawable.icon_aic_facehair_w, 0, -8, minBlur * 2, 60)
    }

    private fun addMaskItem(name: String, type: SegmentRegion, iconRes: Int, dilate: Int, blur: Int, mean: Int, intensity: Int = 100) {
        // Indexes are one-based and follow insertion order, since they are taken from the list
        // size before each add.
        val index = masks.size + 1
        masks.add(MaskItem(
            index = index,
            type = type,
            left = iconRes,
            name = name,
            dilate = dilate,
            blur = blur,
            mean = mean,
            intensity = intensity
        ))
    }
}
