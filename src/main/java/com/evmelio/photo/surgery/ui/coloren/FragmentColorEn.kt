package com.evmelio.photo.surgery.ui.coloren

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import com.evmelio.photo.surgery.ProcessN
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.surface.ColorEnhanceHelper
import com.evmelio.photo.surgery.ui.BaseFragment
import com.evmelio.photo.surgery.util.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Colour enhance: a preset (HamProcessing.colorEnhance) is run on a copy of the photo, which SurfaceViewColorEn shows
 * over the photo at the strength [percent]; OK bakes it in, Cancel leaves the photo as it was.
 */
class FragmentColorEn : BaseFragment() {

    /** The strength of the enhanced layer, 0..100 (the seek bar). */
    var percent: Int = 50

    private fun surface(): SurfaceViewColorEn? = getSurfaceView() as? SurfaceViewColorEn

    /** Runs the preset on a copy of the committed photo and shows it at the current strength. */
    fun applyPreset(preset: Int) {
        val surface = surface() ?: return
        val buffer = surface.getBitmapBuffer() ?: return
        setBusy(true)
        // The sm_ presets take the skin mask, which the native makes at this path when it is absent.
        val skinPath = if (ColorEnhanceHelper.needsSkinMask(preset)) model.getSkinBasePath(requireContext()) ?: "" else ""
        lifecycleScope.launch(Dispatchers.Default) {
            AppConfig.processor.colorEnhance(buffer, preset, skinPath, 0, 0)
            withContext(Dispatchers.Main) {
                surface.drawBufferOnto()
                surface.invalidate()
                setBusy(false)
            }
        }
    }

    private fun commit() {
        surface()?.applyColorLayer()
        model.reset(requireContext(), true)
        requestChangeToolBox(R.id.toolbox_coloren, ProcessN.FragmentReplaceRequest.Home)
    }

    /** Cancel and the back key: the working photo is set back to the committed one. */
    override fun onBindViews() {
        surface()?.getBitmapBuffer()
        surface()?.drawBufferOnto()
        requestChangeToolBox(R.id.toolbox_coloren, ProcessN.FragmentReplaceRequest.Home)
    }

    /** Opening the tool applies warm at once. */
    override fun onFirstShow() {
        applyPreset(1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        val view = inflateLayout(inflater, container, R.layout.fragment_coloren, R.id.surface_coloren, R.id.toolbox_coloren)
        val presets = mapOf(
            R.id.coloren_linbtn_warm to 1, R.id.coloren_linbtn_cool to 2, R.id.coloren_linbtn_darken to 3,
            R.id.coloren_linbtn_sm_peanut to 4, R.id.coloren_linbtn_sm_lomo to 5, R.id.coloren_linbtn_sm_vintage to 6,
            R.id.coloren_linbtn_sm_bright to 7, R.id.coloren_linbtn_sm_candypop to 8,
            R.id.coloren_linbtn_c_clahe to 10, R.id.coloren_linbtn_c_scurve to 11
        )
        for ((id, preset) in presets) {
            view.findViewById<View>(id).setOnClickListener { if (!model.processing) applyPreset(preset) }
        }
        view.findViewById<View>(R.id.coloren_linbtn_cancel).setOnClickListener { if (!model.processing) onBindViews() }
        view.findViewById<View>(R.id.coloren_linbtn_ok).setOnClickListener { if (!model.processing) commit() }
        view.findViewById<View>(R.id.coloren_linbtn_ab).setOnTouchListener(BlockTouchListener(this))

        val seekBar = view.findViewById<SeekBar>(R.id.coloren_seekbar)
        seekBar.progress = percent
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                percent = progress
                surface()?.updatePaintAlpha()
                surface()?.invalidate()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        return view
    }
}
