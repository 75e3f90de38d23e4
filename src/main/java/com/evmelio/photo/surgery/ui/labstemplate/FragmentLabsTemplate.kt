/*
 * onFirstShow runs pose detection on process.bitmap and builds the EditTask and its
 * PoseBitmapData. It then draws the guide image once and selects the head band; if the bitmaps
 * cannot be allocated, it shows a message and leaves. The task is held in model.editTask and the
 * bitmap data in poseData, which getPoseData exposes. Slider moves and preset picks change the
 * task's scales, then call updatePreview to re-render the swap state and refit the surface. apply
 * renders into process.bitmap and records the scales, and onDestroyView frees the bitmaps and the
 * task however the tool was left.
 */
package com.evmelio.photo.surgery.ui.labstemplate

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.ProcessN
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.BaseFragment
import com.evmelio.photo.surgery.ui.adapter.LabsTemplateAdapter
import com.evmelio.photo.surgery.ui.adapter.NamedFloatData
import com.evmelio.photo.surgery.ui.adapter.RecyclerItemTouchListener
import com.evmelio.photo.surgery.ui.util.EditTask
import com.evmelio.photo.surgery.ui.util.PoseBitmapData
import com.google.mlkit.vision.pose.PoseDetector

/**
 * The body-proportion tool. It finds the pose in the editor's photo and splits the body into bands (EditTask); the
 * slider scales the band picked in the list (0 to 100 gives 0.5 to 1.5 times its length, 50 keeps it). The guide
 * shows the bands over the figure, the surface the result. OK renders it at full size (labsResize) into the photo and
 * keeps the scales as a recent preset (model.settings), listed after the bands.
 */
class FragmentLabsTemplate : BaseFragment() {

    private var poseData: PoseBitmapData? = null
    /**
     * Used both as the task's rect index and, in onFirstShow, as a list position. The two agree
     * because bands come first in items, each with an id equal to its position.
     */
    private var band = EditTask.RECT_HEAD
    private lateinit var items: List<NamedFloatData>
    private lateinit var adapter: LabsTemplateAdapter
    private lateinit var seekBar: SeekBar

    fun getPoseData(): PoseBitmapData? = poseData

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflateLayout(inflater, container, R.layout.fragment_labs_template, R.id.labs_surface, R.id.labs_toolbox)
        val bands = resources.getStringArray(R.array.labs_bands).mapIndexed { i, name -> NamedFloatData(i, name, 0, FloatArray(0)) }
        val presets = model.settings.samples.mapIndexed { i, sample -> NamedFloatData(i, "${i + 1}", i + 1, sample.values) }
        // Bands carry index 0, presets i+1 and the header -2, which select ignores. The header is
        // added only when presets exist. For example, 3 bands and 2 presets give positions 0-2 for
        // bands, 3 for the header and 4-5 for presets "1" and "2".
        items = if (presets.isEmpty()) bands
        else bands + NamedFloatData(-2, getString(R.string.labs_presets), -2, FloatArray(0)) + presets
        adapter = LabsTemplateAdapter(model, requireContext(), R.layout.item_labs_template, R.id.labs_item_image, R.id.labs_item_text, items)

        val list = root.findViewById<RecyclerView>(R.id.labs_list)
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = adapter
        list.addOnItemTouchListener(RecyclerItemTouchListener(context, list, object : RecyclerItemTouchListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) = select(position)
            override fun onItemLongClick(view: View, position: Int) {}
        }))
        seekBar = root.findViewById(R.id.labs_seekbar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // select sets progress from code, and returning here keeps that from rewriting the
                // band's scale.
                if (!fromUser) return
                model.editTask?.setScaleByPercent(band, progress)
                updatePreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        root.findViewById<View>(R.id.labs_compare).setOnTouchListener(BlockTouchListener(this))
        root.findViewById<View>(R.id.labs_cancel).setOnClickListener { onBindViews() }
        root.findViewById<View>(R.id.labs_ok).setOnClickListener { apply() }
        return root
    }

    override fun onFirstShow() {
        val photo = process.bitmap
        val task = EditTask(PoseDetector().process(photo), photo.width, photo.height)
        val data = PoseBitmapData(task)
        // On failure this leaves before model.editTask is set. select and apply then stop at their
        // null checks.
        if (!data.allocateBitmaps()) {
            process.showMessage(R.string.labs_no_body)
            onBindViews()
            return
        }
        model.editTask = task
        poseData = data
        rootView.findViewById<ImageView>(R.id.labs_guide).setImageBitmap(drawGuides(photo, data))
        // The first selection both highlights the head band and loads its percent into the slider.
        select(band)
        updatePreview()
        setBusy(false)
    }

    /** A band: the slider is for it. A preset: its scales for all the bands. */
    private fun select(position: Int) {
        val task = model.editTask ?: return
        val item = items[position]
        // The header row has no scales and no band, so a tap on it changes nothing.
        if (item.index < 0) return
        if (item.index == 0) band = item.id
        else {
            // The preset's i-th value goes to the task's i-th rect, so a preset array must not be
            // longer than the rect list.
            item.data.forEachIndexed { i, scale -> task.getRects()[i].setScale(scale) }
            updatePreview()
        }
        adapter.setSelectedPosition(position)
        // After a preset pick, the slider shows the chosen band's percent from that preset.
        seekBar.progress = task.getRectPercent(band)
    }

    private fun updatePreview() {
        poseData?.updateSwapState(process.bitmap)
        (surfaceView as SurfaceViewLabsTemplate).updateFitMatrix()
        surfaceView.invalidate()
    }

    /** The figure's part of the photo (the task's clip rect) with the bands and each one's share of the body. */
    private fun drawGuides(photo: Bitmap, data: PoseBitmapData): Bitmap {
        val clip = data.pose.getClipRect()
        val guide = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(guide)
        // The negative offset moves the clip rect's top-left corner to the guide's origin.
        canvas.drawBitmap(photo, -clip.left.toFloat(), -clip.top.toFloat(), null)
        val line = Paint().apply { color = Color.WHITE; strokeWidth = 3f }
        // Text scales with the figure. For example, a clip 800 px tall gives 50 px text.
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = clip.height() / 16f }
        val stroke = Paint(text).apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 4f }
        data.drawFirstGuides(canvas, line, Paint().apply { color = 0x66FF4081 }, text, stroke)
        data.drawThirdGuides(canvas, line, Paint().apply { color = 0x6600E676 }, text, stroke)
        // The second guides are drawn last, so they sit on top of the first and third.
        data.drawSecondGuides(canvas, line, Paint().apply { color = 0x662979FF }, text, stroke)
        return guide
    }

    private fun apply() {
        val task = model.editTask ?: return
        // If there is no pose data, the tool stays open and the photo is unchanged.
        process.bitmap = poseData?.renderPose(process.bitmap) ?: return
        // Only a changed set of scales is stored as a preset, keyed by the current time.
        if (task.hasScaledRects()) model.settings.addData(System.currentTimeMillis(), 0, task.rectScales)
        onBindViews()
    }

    override fun onBindViews() {
        requestChangeToolBox(R.id.labs_toolbox, ProcessN.FragmentReplaceRequest.Home)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        poseData?.recycleBitmaps()
        poseData = null
        // This runs on every exit, OK or cancel, so the task and its bitmaps never outlive the
        // view.
        model.releaseEditTask()
    }
}
