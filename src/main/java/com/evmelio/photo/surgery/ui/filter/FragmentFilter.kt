/*
 * Builds a list of colour-table and effect entries, shows it in a RecyclerView, and applies the
 * chosen entry to the image held by a SurfaceViewFilter. On creation the list is filled, bound to
 * the adapter, and then either preview JPEGs are rendered on a Dispatchers.Default coroutine or,
 * when the first item's file already exists, each style-1 item is pointed straight at its file. A
 * tap or a fling goes through applyFilterAt, which runs table or sketch processing off the main
 * thread and then returns to Main to clear the busy state and refresh the surface. The seek bar
 * stores its value in mProgress and asks the surface to redraw; OK commits the result and cancel
 * copies base to draw, and both then request the home toolbox.
 */
package com.evmelio.photo.surgery.ui.filter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.ProcessN
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.adapter.ItemData
import com.evmelio.photo.surgery.ui.BaseFragment
import com.evmelio.photo.surgery.ui.adapter.BaseItemAdapter
import com.evmelio.photo.surgery.ui.adapter.RecyclerItemTouchListener
import com.evmelio.photo.surgery.ui.adapter.RecyclerLayoutHelper
import com.evmelio.photo.surgery.ui.adapter.SurgeryItemAdapter
import com.evmelio.photo.surgery.util.AppConfig
import com.evmelio.photo.surgery.util.FileUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lut.LutFiller
import java.util.ArrayList

class FragmentFilter : BaseFragment() {

    var mRecyclerView: RecyclerView? = null
    var mSeekBar: SeekBar? = null

    /**
     * Single list shared by the adapter, fling, click, preview rendering and path refresh; an
     * item's index here is its adapter position.
     */
    var mListFilter: ArrayList<ItemData> = ArrayList()
    /**
     * Seek bar value set when a table filter is picked and when the view is created;
     * DEFAULT_SKETCH_PROGRESS is used for ids from 3000 up.
     */
    val DEFAULT_FILTER_PROGRESS: Int = 80
    val DEFAULT_SKETCH_PROGRESS: Int = 100

    /**
     * Updated only in the seek bar listener; setting the progress in applyFilterAt also reaches
     * that listener when the value actually changes.
     */
    var mProgress: Int = DEFAULT_FILTER_PROGRESS

    /**
     * Steps the selection one item per fling: negative velocityX moves forward. With 5 selected
     * and velocityX -300, item 6 is applied. A step past either end of mListFilter is dropped.
     */
    fun onFling(velocityX: Float, velocityY: Float) {
        val recycler = mRecyclerView ?: return
        val adapter = recycler.adapter ?: return
        // getSelectedPosition exists only on SurgeryItemAdapter, so any other adapter makes a
        // fling do nothing.
        if (adapter !is SurgeryItemAdapter) return

        val selected = adapter.getSelectedPosition()
        val newPos = if (velocityX < 0f) selected + 1 else selected - 1
        if (newPos < 0 || newPos >= mListFilter.size) return

        applyFilterAt(newPos)
    }

    /**
     * Appends one entry, so call order fixes its list position; the item with id 2, added after
     * Original, lands at index 1.
     */
    private fun addFilter(
        style: Int, id: Int, resId: Int, path: String,
        name: String,
        v: IntArray?, r: IntArray?, g: IntArray?, b: IntArray?
    ) {
        // All four tables are null for item 1.
        val item = ItemData()
        item.itemId = id
        item.style = style
        item.imageResId = resId
        item.imagePath = path
        item.label = name
        item.valueTable = v
        item.redTable = r
        item.greenTable = g
        item.blueTable = b
        mListFilter.add(item)
    }

    /**
     * Probes only the first item's file, previewPath + itemId + ".jpg" (id 1 gives
     * "<previewPath>1.jpg"). An empty list or a null preview path returns false, which sends
     * onCreateView down the path-refresh branch instead of rendering.
     */
    private fun isPreviewMissing(): Boolean {
        if (mListFilter.isEmpty()) return false
        val sample = mListFilter[0]
        val previewPath = model.getPreviewPath(requireContext()) ?: return false
        val file = previewPath + sample.itemId + ".jpg"
        return !FileUtil.fileExists(file)
    }

    /**
     * Clearing first keeps a repeated onCreateView from duplicating entries. Ids 1 to 41 are all
     * style 1, so for these the index is id minus 1.
     */
    private fun populateFilters() {
        mListFilter.clear()
        // Id 1 is special-cased in createPreviewThumbs and applyFilterAt; it hides the seek bar
        // and marks the surface as unfiltered.
        addFilter(1, 1, 0, "", "Original", null, null, null, null)
        addFilter(1, 2, 0, "", "Peach", LutFiller.Peach.valueTable(), LutFiller.Peach.redTable(), LutFiller.Peach.greenTable(), LutFiller.Peach.blueTable())
        addFilter(1, 3, 0, "", "Peanuts", LutFiller.Peanuts.valueTable(), LutFiller.Peanuts.redTable(), LutFiller.Peanuts.greenTable(), LutFiller.Peanuts.blueTable())
        addFilter(1, 4, 0, "", "Lemon", LutFiller.Lemon.valueTable(), LutFiller.Lemon.redTable(), LutFiller.Lemon.greenTable(), LutFiller.Lemon.blueTable())
        addFilter(1, 5, 0, "", "Carolina", LutFiller.Carolina.valueTable(), LutFiller.Carolina.redTable(), LutFiller.Carolina.greenTable(), LutFiller.Carolina.blueTable())
        addFilter(1, 6, 0, "", "Aqua", LutFiller.Aqua.valueTable(), LutFiller.Aqua.redTable(), LutFiller.Aqua.greenTable(), LutFiller.Aqua.blueTable())
        addFilter(1, 7, 0, "", "ColdCity", LutFiller.ColdCity.valueTable(), LutFiller.ColdCity.redTable(), LutFiller.ColdCity.greenTable(), LutFiller.ColdCity.blueTable())
        addFilter(1, 8, 0, "", "Chili", LutFiller.Chili.valueTable(), LutFiller.Chili.redTable(), LutFiller.Chili.greenTable(), LutFiller.Chili.blueTable())
        addFilter(1, 9, 0, "", "Sunset", LutFiller.Sunset.valueTable(), LutFiller.Sunset.redTable(), LutFiller.Sunset.greenTable(), LutFiller.Sunset.blueTable())
        addFilter(1, 10, 0, "", "Columbine", LutFiller.Columbine.valueTable(), LutFiller.Columbine.redTable(), LutFiller.Columbine.greenTable(), LutFiller.Columbine.blueTable())
        addFilter(1, 11, 0, "", "Rose", LutFiller.Rose.valueTable(), LutFiller.Rose.redTable(), LutFiller.Rose.greenTable(), LutFiller.Rose.blueTable())
        addFilter(1, 12, 0, "", "Sand", LutFiller.Sand.valueTable(), LutFiller.Sand.redTable(), LutFiller.Sand.greenTable(), LutFiller.Sand.blueTable())
        addFilter(1, 13, 0, "", "ButterCream", LutFiller.ButterCream.valueTable(), LutFiller.ButterCream.redTable(), LutFiller.ButterCream.greenTable(), LutFiller.ButterCream.blueTable())
        addFilter(1, 14, 0, "", "Carnation", LutFiller.Carnation.valueTable(), LutFiller.Carnation.redTable(), LutFiller.Carnation.greenTable(), LutFiller.Carnation.blueTable())
        addFilter(1, 15, 0, "", "Vintage_O", LutFiller.VintageO.valueTable(), LutFiller.VintageO.redTable(), LutFiller.VintageO.greenTable(), LutFiller.VintageO.blueTable())
        addFilter(1, 16, 0, "", "Ruby", LutFiller.Ruby.valueTable(), LutFiller.Ruby.redTable(), LutFiller.Ruby.greenTable(), LutFiller.Ruby.blueTable())
        addFilter(1, 17, 0, "", "Skyblue", LutFiller.Skyblue.valueTable(), LutFiller.Skyblue.redTable(), LutFiller.Skyblue.greenTable(), LutFiller.Skyblue.blueTable())
        addFilter(1, 18, 0, "", "Forest", LutFiller.Forest.valueTable(), LutFiller.Forest.redTable(), LutFiller.Forest.greenTable(), LutFiller.Forest.blueTable())
        addFilter(1, 19, 0, "", "Evening", LutFiller.Evening.valueTable(), LutFiller.Evening.redTable(), LutFiller.Evening.greenTable(), LutFiller.Evening.blueTable())
        addFilter(1, 20, 0, "", "Lilac", LutFiller.Lilac.valueTable(), LutFiller.Lilac.redTable(), LutFiller.Lilac.greenTable(), LutFiller.Lilac.blueTable())
        addFilter(1, 21, 0, "", "BB", LutFiller.BB.valueTable(), LutFiller.BB.redTable(), LutFiller.BB.greenTable(), LutFiller.BB.blueTable())
        addFilter(1, 22, 0, "", "Pure", LutFiller.Pure.valueTable(), LutFiller.Pure.redTable(), LutFiller.Pure.greenTable(), LutFiller.Pure.blueTable())
        addFilter(1, 23, 0, "", "Beige", LutFiller.Beige.valueTable(), LutFiller.Beige.redTable(), LutFiller.Beige.greenTable(), LutFiller.Beige.blueTable())
        addFilter(1, 24, 0, "", "Raspberry", LutFiller.Raspberry.valueTable(), LutFiller.Raspberry.redTable(), LutFiller.Raspberry.greenTable(), LutFiller.Raspberry.blueTable())
        addFilter(1, 25, 0, "", "Honey", LutFiller.Honey.valueTable(), LutFiller.Honey.redTable(), LutFiller.Honey.greenTable(), LutFiller.Honey.blueTable())
        addFilter(1, 26, 0, "", "Vintage", LutFiller.Vintage.valueTable(), LutFiller.Vintage.redTable(), LutFiller.Vintage.greenTable(), LutFiller.Vintage.blueTable())
        addFilter(1, 27, 0, "", "Brighten", LutFiller.Brighten.valueTable(), LutFiller.Brighten.redTable(), LutFiller.Brighten.greenTable(), LutFiller.Brighten.blueTable())
        addFilter(1, 28, 0, "", "Lomo", LutFiller.Lomo.valueTable(), LutFiller.Lomo.redTable(), LutFiller.Lomo.greenTable(), LutFiller.Lomo.blueTable())
        addFilter(1, 29, 0, "", "Retro", LutFiller.Retro.valueTable(), LutFiller.Retro.redTable(), LutFiller.Retro.greenTable(), LutFiller.Retro.blueTable())
        addFilter(1, 30, 0, "", "Yellowpink", LutFiller.Yellowpink.valueTable(), LutFiller.Yellowpink.redTable(), LutFiller.Yellowpink.greenTable(), LutFiller.Yellowpink.blueTable())
        addFilter(1, 31, 0, "", "Vivid", LutFiller.Vivid.valueTable(), LutFiller.Vivid.redTable(), LutFiller.Vivid.greenTable(), LutFiller.Vivid.blueTable())
        addFilter(1, 32, 0, "", "Vivid2", LutFiller.Vivid2.valueTable(), LutFiller.Vivid2.redTable(), LutFiller.Vivid2.greenTable(), LutFiller.Vivid2.blueTable())
        addFilter(1, 33, 0, "", "Summer", LutFiller.Summer.valueTable(), LutFiller.Summer.redTable(), LutFiller.Summer.greenTable(), LutFiller.Summer.blueTable())
        addFilter(1, 34, 0, "", "Daylily", LutFiller.Daylily.valueTable(), LutFiller.Daylily.redTable(), LutFiller.Daylily.greenTable(), LutFiller.Daylily.blueTable())
        addFilter(1, 35, 0, "", "BubbleGum", LutFiller.BubbleGum.valueTable(), LutFiller.BubbleGum.redTable(), LutFiller.BubbleGum.greenTable(), LutFiller.BubbleGum.blueTable())
        addFilter(1, 36, 0, "", "Plum", LutFiller.Plum.valueTable(), LutFiller.Plum.redTable(), LutFiller.Plum.greenTable(), LutFiller.Plum.blueTable())
        addFilter(1, 37, 0, "", "Mustard", LutFiller.Mustard.valueTable(), LutFiller.Mustard.redTable(), LutFiller.Mustard.greenTable(), LutFiller.Mustard.blueTable())
        addFilter(1, 38, 0, "", "Lake", LutFiller.Lake.valueTable(), LutFiller.Lake.redTable(), LutFiller.Lake.greenTable(), LutFiller.Lake.blueTable())
        addFilter(1, 39, 0, "", "Autumnflower", LutFiller.Autumnflower.valueTable(), LutFiller.Autumnflower.redTable(), LutFiller.Autumnflower.greenTable(), LutFiller.Autumnflower.blueTable())
        addFilter(1, 40, 0, "", "Dayflower", LutFiller.Dayflower.valueTable(), LutFiller.Dayflower.redTable(), LutFiller.Dayflower.greenTable(), LutFiller.Dayflower.blueTable())
        addFilter(1, 41, 0, "", "Deepsea", LutFiller.Deepsea.valueTable(), LutFiller.Deepsea.redTable(), LutFiller.Deepsea.greenTable(), LutFiller.Deepsea.blueTable())

        // Runs after the 41 colour entries, so those keep indices 0 to 40. scrollToFilter searches
        // for style 2 entries and applyFilterAt treats ids from 3000 up as sketch effects.
        EffectBoxUtil.fillEffectList(mListFilter)
    }

    /**
     * One preview bitmap is shared by every item in the loop and recycled only after the loop
     * ends. Items that are neither id 1 nor style 1 get no preview here.
     */
    private fun createPreviewThumbs() {
        val previewBmp = createPreviewBitmap() ?: return
        val previewPath = model.getPreviewPath(requireContext())

        lifecycleScope.launch(Dispatchers.Default) {
            for (i in mListFilter.indices) {
                val item = mListFilter[i]
                when {
                    // The original entry is rendered with all four tables passed as null.
                    item.itemId == 1 -> {
                        val p = AppConfig.processor
                        p.makeEffectFilterPreview(
                            previewBmp, previewPath, item.itemId,
                            null, null, null, null
                        )
                    }
                    item.style == 1 -> {
                        AppConfig.processor.makeEffectFilterPreview(
                            previewBmp, previewPath, item.itemId,
                            item.valueTable, item.redTable, item.greenTable, item.blueTable
                        )
                    }
                }
            }

            // Recycled before switching to Main, once the loop has made its last
            // makeEffectFilterPreview call.
            previewBmp.recycle()
            // The busy state clears only here when previews are generated, and the paths are
            // filled in once the files have been written.
            withContext(Dispatchers.Main) {
                setBusy(false)
                refreshFilterPaths()
            }
        }
    }

    /**
     * Does nothing without a view. The adapter receives mListFilter itself, so the path changes
     * made in refreshFilterPaths appear after notifyDataSetChanged.
     */
    private fun setupRecycler(view: View?) {
        if (view == null) return

        mRecyclerView = view.findViewById(R.id.filter_recyc)
        if (mRecyclerView != null) {
            mRecyclerView!!.adapter = SurgeryItemAdapter(
                model,
                requireContext(),
                R.layout.list_item_effect_filter,
                R.id.effect_listfilter_iv,
                R.id.effect_listfilter_tv,
                mListFilter
            )
        }

        RecyclerLayoutHelper.applyCenteredLinearLayout(
            mRecyclerView!!,
            requireActivity().windowManager,
            requireContext()
        )

        mRecyclerView?.addOnItemTouchListener(
            RecyclerItemTouchListener(
                requireContext(),
                mRecyclerView!!,
                object : RecyclerItemTouchListener.OnItemClickListener {
                    // Taps outside the list range, or taps made while retouch is enabled, are
                    // ignored.
                    override fun onItemClick(view1: View?, position: Int) {
                        if (position < 0 || position >= mListFilter.size) return
                        if (model.isRetouchEnabled) return

                        applyFilterAt(position)
                    }

                    override fun onItemLongClick(view1: View?, position: Int) {}
                }
            )
        )
    }

    /**
     * Copies base to draw before leaving, so the surface's draw state matches its base when the
     * home toolbox returns.
     */
    private fun exitFilter() {
        (getSurfaceView() as? SurfaceViewFilter)?.copyBaseToDraw()
        requestChangeToolBox(R.id.toolbox_filter, ProcessN.FragmentReplaceRequest.Home)
    }

    /**
     * Ignores both buttons while retouch is enabled. OK calls commitFilter and
     * model.reset(context, true) without copyBaseToDraw; cancel goes through exitFilter.
     */
    private fun handleButton(id: Int) {
        if (model.isRetouchEnabled) return

        when (id) {
            R.id.filter_linbtn_cancel -> {
                exitFilter()
            }
            R.id.filter_linbtn_ok -> {
                (getSurfaceView() as? SurfaceViewFilter)?.commitFilter()
                model.reset(requireContext(), true)
                requestChangeToolBox(R.id.toolbox_filter, ProcessN.FragmentReplaceRequest.Home)
            }
        }
    }

    /**
     * Needs the adapter and a source bitmap before it changes anything; if either is missing,
     * nothing happens. The surface label is set for every choice. Id 1 turns the filter off, a
     * table filter works on the surface's working bitmap, and a sketch effect works on the source
     * bitmap.
     */
    private fun applyFilterAt(position: Int) {
        val recycler = mRecyclerView ?: return
        val adapter = recycler.adapter ?: return

        // Read for every branch, but only the sketch branch passes baseBmp on.
        val baseBmp = getProcess().getSourceBitmap() ?: return
        val item = mListFilter[position]

        (getSurfaceView() as? SurfaceViewFilter)?.setCurrentFilterName(item.label)

        if (item.itemId == 1) {
            (getSurfaceView() as? SurfaceViewFilter)?.setFilterApplied(false)
            mSeekBar?.visibility = View.GONE
            (getSurfaceView() as? SurfaceViewFilter)?.invalidate()
        } else {
            // Ids from 3000 up are sketch effects
            val isSketch = item.itemId >= 3000

            if (!isSketch) {
                // The second setBusy argument is false here and true on the sketch path.
                setBusy(true, false)
                mSeekBar?.progress = DEFAULT_FILTER_PROGRESS
                mSeekBar?.visibility = View.VISIBLE

                (getSurfaceView() as? SurfaceViewFilter)?.setFilterApplied(true)

                val surface = (getSurfaceView() as? SurfaceViewFilter) ?: return
                // getWorkingBitmap(true) is passed to applyTable as both of its first two
                // arguments, along with this item's four tables.
                val bmp = surface.getWorkingBitmap(true) ?: return

                lifecycleScope.launch(Dispatchers.Default) {
                    val p = AppConfig.processor
                    p.applyTable(bmp, bmp, item.valueTable, item.redTable, item.greenTable, item.blueTable)
                    withContext(Dispatchers.Main) {
                        setBusy(false)
                        (getSurfaceView() as? SurfaceViewFilter)?.refreshFiltered()
                    }
                }
            } else {
                // The sketch path resets the seek bar to 100 instead of 80.
                setBusy(true, true)
                mSeekBar?.progress = DEFAULT_SKETCH_PROGRESS
                mSeekBar?.visibility = View.VISIBLE

                (getSurfaceView() as? SurfaceViewFilter)?.setFilterApplied(true)

                lifecycleScope.launch(Dispatchers.Default) {
                    // The effect index is the id minus 3000, so id 3002 gives 2. A null result
                    // only clears the busy state; the surface stays marked as filtered and keeps
                    // its buffer.
                    val sketched = EffectBoxUtil.applyEffect(requireContext(), item.itemId - 3000, model, baseBmp)
                    if (sketched == null) {
                        withContext(Dispatchers.Main) { setBusy(false) }
                        return@launch
                    }

                    withContext(Dispatchers.Main) {
                        setBusy(false)
                        (getSurfaceView() as? SurfaceViewFilter)?.setNewBitmapBuffer(sketched)
                        (getSurfaceView() as? SurfaceViewFilter)?.refreshFiltered()
                    }
                }
            }
        }

        // Runs right after the coroutine is launched, so the list scrolls and rebinds before
        // processing ends.
        RecyclerLayoutHelper.scrollToAdapterPosition(mRecyclerView!!, position, adapter as BaseItemAdapter)
        adapter.notifyDataSetChanged()
    }

    /**
     * For sketch, jumps to the first style 2 entry, or to 0 if none exists. For colour, a
     * selection past index 7 first jumps to 7 and then scrolls to 0; selected 12 gives
     * scrollToPosition(7) and then position 0.
     */
    private fun scrollToFilter(isSketch: Boolean) {
        if (model.isRetouchEnabled) return

        val recycler = mRecyclerView ?: return
        val adapter = recycler.adapter ?: return

        var position = 0

        if (isSketch) {
            for (i in mListFilter.indices) {
                if (mListFilter[i].style == 2) {
                    position = i
                    break
                }
            }
            recycler.scrollToPosition(position)
            RecyclerLayoutHelper.scrollToAdapterPosition(recycler, position, adapter as BaseItemAdapter)
        } else {
            // If the adapter is not a SurgeryItemAdapter, selected falls back to 0, which skips
            // the jump to 7.
            val selected = (adapter as? SurgeryItemAdapter)?.getSelectedPosition() ?: 0
            if (selected != -1 && selected >= 0) {
                if (selected > 7) {
                    recycler.scrollToPosition(7)
                }
            }
            RecyclerLayoutHelper.scrollToAdapterPosition(recycler, 0, adapter as BaseItemAdapter)
        }
    }

    /**
     * Points each style-1 item at its generated file and clears imageResId; id 7 becomes
     * previewPath + "7.jpg". Other styles keep their image fields.
     */
    private fun refreshFilterPaths() {
        val previewPath = model.getPreviewPath(requireContext())
        for (i in mListFilter.indices) {
            val item = mListFilter[i]
            if (item.style == 1) {
                item.imageResId = 0
                item.imagePath = previewPath + item.itemId + ".jpg"
            }
        }
        mRecyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Center-crops the source into a square of AppConfig.BMP_SIZE. Returns null when the process
     * has no source bitmap.
     */
    fun createPreviewBitmap(): Bitmap? {
        val originalBmp = getProcess().getSourceBitmap() ?: return null

        val previewSize = AppConfig.BMP_SIZE
        val previewBmp = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888)

        val m = Matrix()
        // Moves the source's centre onto the square's centre before scaling.
        m.postTranslate(
            (previewBmp.width / 2.0f) - (originalBmp.width / 2.0f),
            (previewBmp.height / 2.0f) - (originalBmp.height / 2.0f)
        )

        // The larger ratio makes the shorter side fill the square. For a 200 square and an 800×400
        // source, the ratios are 0.25 and 0.5, so scale = 0.5.
        val scale = maxOf(
            previewBmp.width.toFloat() / originalBmp.width.toFloat(),
            previewBmp.height.toFloat() / originalBmp.height.toFloat()
        )

        // Scaling about the centre keeps the image centred. In the example, translate (-300, -100)
        // and then scale 0.5 place the source at x -100..300 and y 0..200, cropping 100 pixels
        // from each side.
        m.postScale(scale, scale, (previewBmp.width / 2).toFloat(), (previewBmp.height / 2).toFloat())

        val canvas = Canvas(previewBmp)
        canvas.save()
        canvas.concat(m)
        canvas.drawBitmap(originalBmp, 0f, 0f, null)
        // Restore undoes the concat, so the canvas matrix does not carry over.
        canvas.restore()

        return previewBmp
    }

    /**
     * Binding runs exitFilter, which copies base to draw and requests the home toolbox.
     */
    override fun onBindViews() {
        exitFilter()
    }

    override fun onFirstShow() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        // The order matters: controls are wired first, then the list is filled, then the recycler
        // is set up, and then the previews. setupRecycler hands mListFilter to the adapter, so the
        // list must be filled before it runs.
        val view = inflateLayout(inflater, container, R.layout.fragment_filter, R.id.surface_filter, R.id.toolbox_filter)

        if (view != null) {
            view.findViewById<View>(R.id.filter_linbtn_cancel).setOnClickListener { handleButton(R.id.filter_linbtn_cancel) }
            view.findViewById<View>(R.id.filter_tvbtn_sketch).setOnClickListener { scrollToFilter(true) }
            view.findViewById<View>(R.id.filter_tvbtn_color).setOnClickListener { scrollToFilter(false) }
            view.findViewById<View>(R.id.filter_linbtn_ok).setOnClickListener { handleButton(R.id.filter_linbtn_ok) }

            mSeekBar = view.findViewById(R.id.filter_seekbar)
            mSeekBar?.progress = DEFAULT_FILTER_PROGRESS
            mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progressValue: Int, fromUser: Boolean) {
                    // While retouch is enabled, changes are not stored in mProgress and the
                    // surface is not redrawn.
                    if (model.isRetouchEnabled) return
                    mProgress = progressValue
                    (getSurfaceView() as? SurfaceViewFilter)?.updateFilterStrength()
                    (getSurfaceView() as? SurfaceViewFilter)?.invalidate()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
            // Hidden until applyFilterAt picks a filter other than the original.
            mSeekBar?.visibility = View.GONE
        }

        populateFilters()
        setupRecycler(view)
        // preparePreview runs before isPreviewMissing checks for files under the preview path.
        model.preparePreview(requireContext())

        // When previews are missing, the busy state clears at the end of the preview coroutine;
        // otherwise it clears here at once.
        if (isPreviewMissing()) {
            createPreviewThumbs()
        } else {
            refreshFilterPaths()
            setBusy(false)
        }

        return view
    }
}
