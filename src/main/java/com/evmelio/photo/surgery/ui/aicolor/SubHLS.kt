/*
 * Drives the saturation, lightness and hue controls of the color-edit panel in AIColorFragment and
 * applies the result to the selected region. bindViews() must run once the fragment's root view
 * exists; it wires OK/Cancel and two seek bars whose positions are kept in satProgress and
 * lightProgress. While a bar is dragged only the value overlay changes. On release,
 * updateHlsColor() turns the progress into signed saturation and lightness deltas and hands them,
 * with the chosen hue, to the shared image processor. setMeanValues supplies the mean saturation
 * that scales the saturation delta, and setLsMode switches to a lightness/saturation-only path
 * with the hue group hidden.
 */
package com.evmelio.photo.surgery.ui.aicolor

import android.view.View
import android.widget.SeekBar
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.util.AppConfig

class SubHLS(val fragment: AIColorFragment) {

    private val tag    = " [ SubHLS ] "

    private var satSeekBar  : SeekBar?  = null
    private var lightSeekBar: SeekBar?  = null
    private val progressMid: Int            = 50
    private val progressCenter: Int         = 50
    /**
     * Progress 50 is the neutral point: both deltas are zero there, so the picture is unchanged
     * until a bar moves.
     */
    private var satProgress: Int            = progressCenter
    private var lightProgress: Int          = progressCenter

    /**
     * Region means supplied by setMeanValues; of these, only meanSat enters a computation in this
     * class.
     */
    private var meanHue: Int               = 50
    private var meanSat: Int               = 50
    private var meanLight: Int             = 50
    /**
     * When true, updates skip hue and the hue group is hidden.
     */
    private var lsMode: Boolean            = false

    fun onDestroyView() {
    }
    //================================================================================================
    //  Bind Views
    //================================================================================================
    private fun computeLightDelta(): Float {
        // Linear offset of 0.7 per step from the center: progress 80 gives (80 - 50) × 0.7 = 21,
        // and progress 20 gives -21.
        return (lightProgress - progressCenter) * (7.0f/10.0f)
    }

    // Raising scales toward 255 from the mean saturation, lowering scales toward 0.
    private fun computeSatDelta(): Float {
        var modSat = 0.0f
        // With meanSat 100, progress 75 gives (255 - 100) × 0.5 = 77.5 and progress 25 gives 100 ×
        // -0.5 = -50. Progress 50 takes the else branch and yields 0. Progress 100 adds exactly
        // 255 - meanSat, and progress 0 subtracts exactly meanSat.
        if (satProgress - progressCenter > 0) {
            modSat = (255 - meanSat) * ((satProgress - progressCenter) * 2.0f/ 100.0f)
        } else {
            modSat = meanSat * ((satProgress - progressCenter) * 2.0f / 100.0f)
        }
        return modSat
    }

    fun bindViews() {
        // Returns without binding anything if the fragment has no root view yet, so calling this
        // too early leaves the controls inert.
        val rootView = fragment.rootView ?: return

        rootView.findViewById<View>(R.id.aichls_linbtn_ok).setOnClickListener {
            onOkClick(it)
        }
        rootView.findViewById<View>(R.id.aichls_linbtn_cancel).setOnClickListener {
            onCancelClick(it)
        }

        rootView.findViewById<HueView>(R.id.aicolor_hue_view)?.apply {
            setFragment(fragment)
        }


        // The bar starts at the stored progress, so rebinding keeps the previous setting.
        satSeekBar = rootView.findViewById<SeekBar>(R.id.aicolor_seek_sat)?.apply {
            progress = satProgress
            setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                // Also fires for programmatic changes such as those from setColorValues. Only the
                // stored progress and the overlay text change here, with the delta truncated
                // toward zero; the image does not.
                override fun onProgressChanged(seekBar: SeekBar?, i: Int, fromUser: Boolean) {
                    satProgress = i
                    fragment.updateValueOverlay(computeSatDelta().toInt().toString(), 0)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    fragment.setValueOverlayVisible(true)
                    fragment.updateValueOverlay(computeSatDelta().toInt().toString(), 0)
                }
                // The costly recoloring runs once per drag, on release, and then the overlay is
                // hidden.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    updateHlsColor()
                    fragment.setValueOverlayVisible(false)
                }
            })
        }
        lightSeekBar = rootView.findViewById<SeekBar>(R.id.aicolor_seek_light)?.apply {
            progress = lightProgress
            setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, i: Int, fromUser: Boolean) {
                    lightProgress = i
                    fragment.updateValueOverlay(computeLightDelta().toInt().toString(), 0)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    fragment.setValueOverlayVisible(true)
                    fragment.updateValueOverlay(computeLightDelta().toInt().toString(), 0)
                }
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    updateHlsColor()
                    fragment.setValueOverlayVisible(false)
                }
            })
        }
    }

    //! --------------------------------------------------------------------------------------------------------------------------
    // Buttons
    //! --------------------------------------------------------------------------------------------------------------------------
    private fun onOkClick(view: View) {
        confirm()
    }

    private fun onCancelClick(view: View) {
        cancel()
    }

    private fun confirm() {
        // Ignored while the model is processing, so a tap cannot start a second edit mid-run.
        if(fragment.model.processing) return
        fragment.applyEdit()
    }

    /**
     * Ignored while processing. Otherwise it commits the mask refinement and leaves editing. It
     * returns to mask-type selection for the SkinFace region, and to the base mode for any other
     * region or when there is no subMask.
     */
    fun cancel() {
        if(fragment.model.processing) return

        fragment.subMask?.commitRefine()
        fragment.setEditing(false)
        if(fragment.subMask?.getMaskType() == SegmentRegion.SkinFace) {
            fragment.changeEditMode(AIColorFragment.EditMode.MaskTypeSelect)
        } else {
            fragment.changeEditMode(AIColorFragment.EditMode.Base)
        }
    }


    //================================================================================================
    //  HLS Seekable View handling
    //================================================================================================
    fun setColorValues(hue: Int, light: Int, sat: Int) {
        // Negative arguments leave that value unchanged; setColorValues(-1, 60, -1) moves only the
        // light bar.
        val rootView = fragment.rootView ?: return
        if(hue >= 0) {
            rootView.findViewById<HueView>(R.id.aicolor_hue_view).setUserHue(hue)
            // Redraws so the new hue is shown.
            rootView.findViewById<HueView>(R.id.aicolor_hue_view).invalidate()
        }
        if(light >= 0) {
            lightProgress = light
            // Setting progress also triggers onProgressChanged, which stores the same value and
            // refreshes the overlay text, but the image is not recolored until updateHlsColor
            // runs.
            lightSeekBar?.progress = light
        }
        if(sat >= 0) {
            satProgress = sat
            satSeekBar?.progress = sat
        }
    }

    /**
     * Only stores the values; nothing is recomputed until the next updateHlsColor.
     */
    fun setMeanValues(hue: Int, light: Int, sat: Int) {
        meanHue = hue
        meanLight = light
        meanSat = sat
        StringBuilder().apply {
            append(" ========>setMeanValue hue : $hue, light : $light, sat : $sat")
        }
    }

    fun setLsMode(enabled: Boolean) {
        // Stored before the root-view check, so the mode takes effect even if the views are not
        // yet available.
        lsMode = enabled
        
        val rootView = fragment.rootView ?: return
        val hueVisibility = if(enabled) View.GONE else View.VISIBLE
        rootView.findViewById<View>(R.id.aichls_lin_huegroup).visibility = hueVisibility
        // The saturation group stays visible in both modes; only the hue group is toggled.
        rootView.findViewById<View>(R.id.aichls_lin_satgroup).visibility = View.VISIBLE
    }

    /**
     * Does nothing unless the root view, a SurfaceViewAIColor surface, and its base, refine-mask
     * and draw bitmaps all exist.
     */
    fun updateHlsColor() {
        val rootView = fragment.rootView ?: return
        val surfaceView = fragment.surfaceView as? SurfaceViewAIColor ?: return
        val bitmapBase = surfaceView.mBitmapBase ?: return
        val refineMask = surfaceView.refineMask ?: return
        val bitmapDraw = surfaceView.mBitmapDraw ?: return
        val hue = rootView.findViewById<HueView>(R.id.aicolor_hue_view).userHue
        // Both deltas are recomputed from the current progress and truncated toward zero when
        // passed on, so 77.5 becomes 77 and -21.7 becomes -21.
        val modSat = computeSatDelta()
        val modLight = computeLightDelta()

        // The LS call omits the hue argument; the HLS call also passes the hue picked in the hue
        // view.
        if(lsMode) {
            AppConfig.processor.AIColorGetPartialRegionLS(bitmapBase, refineMask, bitmapDraw, modLight.toInt(), modSat.toInt(), 0)
        } else {
            AppConfig.processor.AIColorGetPartialRegionHLS(bitmapBase, refineMask, bitmapDraw, hue, modLight.toInt(), modSat.toInt(), 0)
        }

        // Invalidates so the surface redraws after processing.
        surfaceView.invalidate()

        StringBuilder().apply {
            append(" ======> updateHLSColor : $hue, modSat : $modSat, modLight : $modLight")
        }
    }

}
