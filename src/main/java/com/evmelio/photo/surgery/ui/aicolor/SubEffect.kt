/*
 * Runs the effect panel of the AI color editor. It lists effect and image items in a RecyclerView,
 * and also wires five intensity step buttons, an intensity seek bar, and ok, cancel and gallery
 * buttons. Choosing an item or a step stores selectedId and step, then processEffectApply builds
 * an effect bitmap on Dispatchers.Default from the surface view's base bitmap. Back on the main
 * thread, it hands that bitmap to the surface view and merges it into the draw bitmap through the
 * refine mask. Ids at or above SCENE_20 are decoded from raw resources, use the inverse merge and
 * take their intensity from the seek bar; lower ids are generated from the base bitmap with
 * parameters derived from step. Most entry points return early while the model's retouch mode is
 * enabled, and setupRecycler and bindListeners do nothing until fragment.rootView exists.
 */
package com.evmelio.photo.surgery.ui.aicolor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.cutpa.CutBackgrounds
import com.evmelio.photo.surgery.ui.adapter.RecyclerItemTouchListener
import com.evmelio.photo.surgery.ui.adapter.RecyclerLayoutHelper
import com.evmelio.photo.surgery.util.AppConfig
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the surface view, model and root view through the fragment on every call; only the
 * recycler and seek bar are cached here.
 */
class SubEffect(val fragment: AIColorFragment) {

    private val logTag = " [ SubEffect ] "

    /**
     * Effect id of the current item, matched against ColorItem.top; stays 0 until an item is
     * chosen.
     */
    private var selectedId = 0
    private val defaultStep = 3
    /**
     * Ranges over 1 to 5 through the step buttons and returns to 3 whenever a new effect is
     * selected.
     */
    private var step = defaultStep
    /**
     * The click handler indexes this list by adapter position, so it must keep the same order as
     * the list handed to the adapter.
     */
    private var listEffect = ArrayList<ColorItem>()
    private var recyclerView: RecyclerView? = null
    /**
     * Only a flag; updateStepButtons reads it to decide whether the seek bar is shown.
     */
    private var seekBarVisible = false
    /**
     * Null until bindListeners runs, so earlier progress writes through it are skipped.
     */
    private var seekBar: SeekBar? = null


    // -----------------------------
    // 이펙트 적용
    // -----------------------------
    private fun processEffectApply() {
        // In retouch mode, or when any bitmap or the mask is missing, nothing is rendered and the
        // busy flag is never set.
        if (fragment.model.isRetouchEnabled) return
        val view = fragment.surfaceView as? SurfaceViewAIColor ?: return
        val bmpBase = view.mBitmapBase ?: return
        val draw = view.mBitmapDraw ?: return
        val mask = view.refineMask ?: return

        // Covers the whole base bitmap with left and top at 0, so the centre below is simply half
        // the size: a 1080x1920 base gives (540, 960).
        val activeArea = Rect(0, 0, bmpBase.width, bmpBase.height)

        // Paired with setBusy(false) in the main-thread block once the effect bitmap is ready.
        fragment.setBusy(true)

        // Captured before launching so a selection made while the job runs cannot change which
        // effect this job renders or how it is merged.
        val effectId = selectedId
        fragment.lifecycleScope.launch(Dispatchers.Default) {
            val bitmap =
                if (effectId >= CutBackgrounds.SCENE_20) {
                    // Scene images come from raw resources at their own size; they are not scaled
                    // to the base bitmap.
                    val resId = CutBackgrounds.getSceneRawRes(effectId)
                    BitmapFactory.decodeResource(fragment.resources, resId)
                } else {
                    val newBmp = Bitmap.createBitmap(
                        bmpBase.width,
                        bmpBase.height,
                        Bitmap.Config.ARGB_8888
                    )

                    // Read when the background job runs, not when it was launched.
                    val currentStep = step
                    val centerX = activeArea.left + (activeArea.right / 2)
                    val centerY = activeArea.top + (activeArea.bottom / 2)

                    when (effectId) {
                        CutBackgrounds.BG_GRAY -> {
                            AppConfig.processor.backgroundProcess(
                                bmpBase, newBmp, effectId, currentStep, 0,
                                centerX, centerY
                            )
                        }

                        CutBackgrounds.BG_RAINBOW -> {
                            // Step 1 gives alpha 110, step 3 gives 170 and step 5 gives 230; the
                            // clamp to 255 only matters for steps above 5.
                            var alpha = 80 + (currentStep * 30)
                            if (alpha > 255) alpha = 255
                            CutBackgrounds.drawCenteredOverlay(
                                fragment.resources, bmpBase, newBmp,
                                R.drawable.bgp_rainbow,
                                alpha,
                                activeArea
                            )
                        }

                        CutBackgrounds.BG_MOSAIC -> {
                            // Pixelation power grows by 15 per step, from 15 at step 1 to 75 at
                            // step 5.
                            var power = currentStep * 15
                            AppConfig.processor.backgroundProcess(
                                bmpBase, newBmp, effectId, power, 0,
                                centerX, centerY
                            )
                        }

                        CutBackgrounds.BG_BLUR -> {
                            // Gives odd powers 9, 17, 25, 33 and 41 for steps 1 to 5.
                            var power = (currentStep * 8) + 1
                            AppConfig.processor.backgroundProcess(
                                bmpBase, newBmp, effectId, power, 0,
                                centerX, centerY
                            )
                        }

                        CutBackgrounds.BG_LIGHT -> {
                            CutBackgrounds.drawFadedFrame(
                                fragment.resources, bmpBase, newBmp,
                                R.drawable.bge_light,
                                currentStep,
                                activeArea
                            )
                        }

                        CutBackgrounds.BG_HEART -> {
                            CutBackgrounds.drawSparkles(
                                fragment.resources, bmpBase, newBmp,
                                R.drawable.bgp_heart_icon,
                                currentStep,
                                activeArea
                            )
                        }

                        CutBackgrounds.BG_BUTTERFLY -> {
                            CutBackgrounds.drawSparkles(
                                fragment.resources, bmpBase, newBmp,
                                R.drawable.bgp_bufferfly_icon,
                                currentStep,
                                activeArea
                            )
                        }

                        CutBackgrounds.BG_STAR -> {
                            CutBackgrounds.drawSparkles(
                                fragment.resources, bmpBase, newBmp,
                                R.drawable.bgp_star_icon,
                                currentStep,
                                activeArea
                            )
                        }

                        CutBackgrounds.BG_BLURMORE -> {
                            // Radius stays fixed at 31 while depth runs from 2 to 6 as the step
                            // goes from 1 to 5.
                            val radius = 31
                            val depth = currentStep + 1
                            AppConfig.processor.backgroundProcess(
                                bmpBase, newBmp, effectId,
                                radius, depth, centerX, centerY
                            )
                        }

                        else -> {
                            // Any other generated effect receives the raw step with depth 0.
                            AppConfig.processor.backgroundProcess(
                                bmpBase, newBmp, effectId, currentStep, 0,
                                centerX, centerY
                            )
                        }
                    }
                    newBmp
                }


            // View and bitmap updates must happen on the main thread, after the background work
            // has finished.
            withContext(Dispatchers.Main) {
                fragment.setBusy(false)

                // Scenes are set with the flag true, the base is inverse-merged through the mask
                // into the draw bitmap, and the stored seek progress is reapplied as intensity.
                if (effectId >= CutBackgrounds.SCENE_20) {
                    view.setEffectImage(bitmap, true)
                    AppConfig.processor.AIColorInverseMergeAlpha(bmpBase, mask, draw)
                    seekBar?.progress = fragment.seekProgress
                    (fragment.surfaceView as? SurfaceViewAIColor)?.setIntensity(fragment.seekProgress)
                } else {
                    view.setEffectImage(bitmap, false)
                    // Generated effects are merged straight from the new bitmap through the mask
                    // into the draw bitmap.
                    AppConfig.processor.AIColorMergeAlpha(bitmap, mask, draw)
                }

                // Entering EffectImage mode is what later lets resetToBase undo the effect.
                fragment.changeEditMode(AIColorFragment.EditMode.EffectImage)

                view.invalidate()

                // Runs last, so the list scrolls only after a render completes.
                updateRecyclerPosition()

            }
        }
    }

    // -----------------------------
    // 스텝 선택
    // -----------------------------
    private fun selectStepButton(btnId: Int) {
        if (fragment.model.isRetouchEnabled) return
        // Maps each step button to 1 through 5; any other id is ignored.
        when (btnId) {
            R.id.aiceffect_linbtn_step1 -> setStep(1)
            R.id.aiceffect_linbtn_step2 -> setStep(2)
            R.id.aiceffect_linbtn_step3 -> setStep(3)
            R.id.aiceffect_linbtn_step4 -> setStep(4)
            R.id.aiceffect_linbtn_step5 -> setStep(5)
        }
    }

    // -----------------------------
    // 확인
    // -----------------------------
    private fun confirm() {
        if (fragment.model.isRetouchEnabled) return
        // Saving is left to the fragment; this panel keeps no result of its own.
        fragment.saveAndClose()
    }

    // -----------------------------
    // Inverse Merge
    // -----------------------------

    fun applyInverseMerge() {
        // Unlike most entry points here, this does not check retouch mode.
        val view = fragment.surfaceView as? SurfaceViewAIColor ?: return
        val base = view.mBitmapBase ?: return
        val draw = view.mBitmapDraw ?: return
        val mask = view.refineMask ?: return

        AppConfig.processor.AIColorInverseMergeAlpha(base, mask, draw)
        seekBar?.progress = fragment.seekProgress
        (fragment.surfaceView as? SurfaceViewAIColor)?.setIntensity(fragment.seekProgress)

        view.invalidate()

        (recyclerView?.adapter as AiColorAdapter?)?.setSelectedPosition(-1)
        // Position -1 clears the highlighted item, and the full refresh redraws every row without
        // it.
        recyclerView?.adapter?.notifyDataSetChanged()

    }

    // -----------------------------
    // Reset
    // -----------------------------
    fun resetToBase() {
        if (fragment.model.isRetouchEnabled) return
        // Acts only in EffectImage mode: it commits the refine, resets the mask, returns to Base
        // and clears editing; in any other mode nothing happens.
        when (fragment.mode) {
            AIColorFragment.EditMode.EffectImage -> {
                fragment.subMask?.commitRefine()
                (fragment.surfaceView as? SurfaceViewAIColor)?.resetMask()
                fragment.changeEditMode(AIColorFragment.EditMode.Base)
                fragment.setEditing(false)
            }
            else -> {}
        }
    }

    // -----------------------------
    // 이펙트 선택
    // -----------------------------
    fun onEffectSelected(effectId: Int) {
        if (fragment.model.isRetouchEnabled) return
        // Only scene ids use the seek bar; generated effects use the step buttons instead.
        if (effectId >= CutBackgrounds.SCENE_20) {
            // Goes through fragment.subEffect rather than this, so the flag is left unchanged if
            // that is null.
            fragment.subEffect?.setSeekBarVisible(true)
        } else {
            fragment.subEffect?.setSeekBarVisible(false)
        }
        // The order matters: updateStepButtons reads the flag and the reset step, and only then is
        // the effect rendered.
        setSelectedEffect(effectId)
        updateStepButtons()
        processEffectApply()
    }

    private fun setSelectedEffect(effectId: Int) {
        selectedId = effectId
        step = defaultStep
    }

    private fun setStep(newStep: Int) {
        // Rendering runs before the highlight refresh, but both use the new step.
        step = newStep
        processEffectApply()
        updateStepButtons()
    }

    // -----------------------------
    // 중앙 스크롤
    // -----------------------------
    private fun updateRecyclerPosition() {
        // Finds the first item whose top equals selectedId; with no match the list is not
        // scrolled.
        var effectPos = -1
        for (i in listEffect.indices) {
            if (listEffect[i].top == selectedId) {
                effectPos = i
                break
            }
        }

        if (effectPos >= 0) {
            val recycler = recyclerView ?: return
            val adapter = recycler.adapter ?: return
            // Scrolls only when the adapter is an AiColorAdapter, jumping to the row first and
            // then letting the helper adjust the position.
            if (adapter is AiColorAdapter) {
                recycler.scrollToPosition(effectPos)
                RecyclerLayoutHelper.scrollToAdapterPosition(recycler, effectPos, adapter)
            }
        }
    }

    private fun loadEffects() {
        // Rebuilds the list in fragment.colorItems order, keeping only Effect and Image kinds and
        // copying their fields through addItem.
        listEffect.clear()

        for (item in fragment.colorItems) {
            when (item.type) {
                AIColorFragment.ColorKind.Effect,
                AIColorFragment.ColorKind.Image -> {
                    AIColorFragment.addItem(
                        listEffect,
                        item.type,
                        item.left,
                        item.top,
                        item.hue,
                        item.light,
                        item.name,
                    )
                }
                else -> Unit
            }
        }
    }

    // -----------------------------
    // SeekBar / 버튼 visibility
    // -----------------------------
    fun isSeekBarVisible(): Boolean = seekBarVisible
    fun setSeekBarVisible(visible: Boolean) {
        seekBarVisible = visible
    }

    fun updateStepButtons() {
        val root = fragment.rootView ?: return
        // Textured backgrounds show the step box and hide the seek bar.
        if (CutBackgrounds.isTexturedBackground(selectedId)) {
            root.findViewById<View>(R.id.aiceffect_lin_intense_box).visibility = View.VISIBLE
            root.findViewById<View>(R.id.aiceffect_seek_bg).visibility = View.GONE

            val stepIds = intArrayOf(
                R.id.aiceffect_linbtn_step1,
                R.id.aiceffect_linbtn_step2,
                R.id.aiceffect_linbtn_step3,
                R.id.aiceffect_linbtn_step4,
                R.id.aiceffect_linbtn_step5
            )
            for (i in stepIds.indices) {
                // Highlights the button at index step - 1, so step 3 lights the third button and
                // the other four get the plain background.
                if (step - 1 == i) {
                    root.findViewById<View>(stepIds[i]).setBackgroundResource(R.drawable.selector_process_feu_select)
                } else {
                    root.findViewById<View>(stepIds[i]).setBackgroundResource(R.drawable.selector_process_feu)
                }
            }

        } else {
            // Otherwise the seek bar follows the flag; when hidden, the step box uses INVISIBLE so
            // it still keeps its layout space.
            if (isSeekBarVisible()) {
                root.findViewById<View>(R.id.aiceffect_seek_bg).visibility = View.VISIBLE
                root.findViewById<View>(R.id.aiceffect_lin_intense_box).visibility = View.GONE
            } else {
                root.findViewById<View>(R.id.aiceffect_lin_intense_box).visibility = View.INVISIBLE
                root.findViewById<View>(R.id.aiceffect_seek_bg).visibility = View.GONE
            }
        }
    }

    // -----------------------------
    // RecyclerView
    // -----------------------------
    fun setupRecycler() {
        val root = fragment.rootView ?: return
        val model = fragment.model

        // Makes setup run once until releaseRecycler clears the field.
        if (recyclerView != null) return
        loadEffects()
        val rv = root.findViewById<RecyclerView?>(R.id.aiceffect_recycler)
        recyclerView = rv?.apply {
            adapter = AiColorAdapter(model, fragment.requireContext(), R.layout.list_item_aicolor, R.id.listaicolor_iv, R.id.listaicolor_tv, listEffect)
        }

        // The layout must contain aiceffect_recycler; if it does not, the !! here throws.
        RecyclerLayoutHelper.applyCenteredLinearLayout(
            recyclerView!!,
            fragment.requireActivity().windowManager,
            fragment.requireContext()
        )


        recyclerView?.addOnItemTouchListener(
            RecyclerItemTouchListener(
                fragment.requireContext(),
                recyclerView,
                object : RecyclerItemTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // The click position indexes listEffect directly, and the item's top is
                        // the effect id.
                        val item = listEffect[position]
                        onEffectSelected(item.top)
                    }

                    override fun onItemLongClick(view: View?, position: Int) {}
                })
        )
    }

    fun releaseRecycler() {
        // Detaches the adapter and layout manager and nulls the field, so a later setupRecycler
        // builds everything again.
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
    }

    // -----------------------------
    // 버튼 클릭
    // -----------------------------
    fun bindListeners() {
        val root = fragment.rootView ?: return

        root.findViewById<View>(R.id.aiceffect_linbtn_ok).setOnClickListener { onOkClick(it) }
        root.findViewById<View>(R.id.aiceffect_linbtn_cancel)
            .setOnClickListener { onCancelClick(it) }
        root.findViewById<View>(R.id.aiceffect_linbtn_gallery)
            .setOnClickListener { onGalleryClick(it) }

        // Step buttons
        root.findViewById<View>(R.id.aiceffect_linbtn_step1).setOnClickListener { onStep1Click(it) }
        root.findViewById<View>(R.id.aiceffect_linbtn_step2).setOnClickListener { onStep2Click(it) }
        root.findViewById<View>(R.id.aiceffect_linbtn_step3).setOnClickListener { onStep3Click(it) }
        root.findViewById<View>(R.id.aiceffect_linbtn_step4).setOnClickListener { onStep4Click(it) }
        root.findViewById<View>(R.id.aiceffect_linbtn_step5).setOnClickListener { onStep5Click(it) }


        // Uses the same view id whose visibility updateStepButtons toggles.
        seekBar = root.findViewById(R.id.aiceffect_seek_bg)

        // Starts from the fragment's stored progress, which is the same value later reapplied
        // after scene merges.
        seekBar?.progress = fragment.seekProgress

        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Applies intensity live and redraws, but never writes back to fragment.seekProgress.
            // Because fromUser is ignored, programmatic progress writes in this class also land
            // here whenever they change the value.
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                (fragment.surfaceView as? SurfaceViewAIColor)
                    ?.setIntensity(progress)

                (fragment.surfaceView as? SurfaceViewAIColor)
                    ?.invalidate()

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

    }

    private fun onOkClick(view: View) {
        confirm()
    }

    private fun onCancelClick(view: View) {
        resetToBase()
    }

    private fun onGalleryClick(view: View) {
        // Opening the gallery is blocked in retouch mode, just like the other edits.
        if (fragment.model.isRetouchEnabled) return
        fragment.openGallery()
    }

    private fun onStep1Click(view: View) {
        selectStepButton(R.id.aiceffect_linbtn_step1)
    }

    private fun onStep2Click(view: View) {
        selectStepButton(R.id.aiceffect_linbtn_step2)
    }

    private fun onStep3Click(view: View) {
        selectStepButton(R.id.aiceffect_linbtn_step3)
    }

    private fun onStep4Click(view: View) {
        selectStepButton(R.id.aiceffect_linbtn_step4)
    }

    private fun onStep5Click(view: View) {
        selectStepButton(R.id.aiceffect_linbtn_step5)
    }
}
