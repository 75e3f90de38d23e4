/*
 * Helpers for the filter strip and for images in the app's assets. setupFilterRecycler attaches an
 * EffectFilterAdapter and a listener to the container's recycler. prepareFilterList fills a list
 * with the filter numbers 0..count and checks that their thumbnails exist. selectFilterIndex turns
 * a filter number into a list position for the adapter, and scrollToPosition brings that row to
 * the centre. loadAssetBitmap decodes an asset, and the watermark loader picks the asset by device
 * language.
 */
package com.evmelio.photo.surgery.uibody.glview

import android.app.Activity
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.adapter.RecyclerLayoutHelper
import com.evmelio.photo.surgery.uibody.BodyEditViewModel
import com.evmelio.photo.surgery.util.FileUtil
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Locale

object FilterUtil {
    private const val TAG = " [ FilterUtil ] "
    fun getTag() = TAG

    /**
     * Only the child at the first visible position gets left and right insets of half the leftover
     * width, e.g. parent 1080 and item 200 give 440 on each side. The cast throws if the layout
     * manager is not a LinearLayoutManager.
     */
    class CenterItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val lm = parent.layoutManager as LinearLayoutManager
            val pos = parent.getChildAdapterPosition(view)
            if (pos == lm.findFirstVisibleItemPosition()) {
                val w = view.width
                val off = (parent.width - w) / 2
                outRect.left = off
                outRect.right = off
            }
        }
    }

    fun setupFilterRecycler(
        model: BodyEditViewModel,
        container: View?,
        activity: Activity,
        context: Context,
        items: List<Int>,
        listener: EffectFilterAdapter.FilterListener
    ): RecyclerView? {
        // Returns null when the container is null or lacks the recycler, so the caller must handle
        // a missing strip.
        val recycler = container?.findViewById<RecyclerView>(R.id.blfilter_recycler)
            ?: return null
        val adapter = EffectFilterAdapter(model, context, items)
        recycler.adapter = adapter
        adapter.setItemListener(listener)
        RecyclerLayoutHelper.applyCenteredLinearLayout(recycler, activity.windowManager, context)
        return recycler
    }

    fun loadAssetBitmap(context: Context, fileName: String?): Bitmap? {
        val assets: AssetManager = context.assets
        var istr: InputStream? = null
        try {
            // A null fileName throws here, because only IOException is caught.
            istr = assets.open(fileName!!)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // If open failed, use passes a null stream to decodeStream, which returns null; otherwise
        // the stream is closed after decoding.
        return istr.use { BitmapFactory.decodeStream(it) }
    }

    fun loadWatermarkBitmap(context: Context): Bitmap? {
        val lng: String = Locale.getDefault().language
        // Any language other than Japanese or Korean, including English, gets the English file;
        // "ko" maps to the file ending in "kr".
        val fileName: String = when (lng) {
            "en"  -> "bodyplasticen.jpg"
            "ja"  -> "bodyplasticja.jpg"
            "ko"  -> "bodyplastickr.jpg"
            else  -> "bodyplasticen.jpg"
        }
        StringBuilder().append(" getWatermarkBitmap lng : ").append(lng)
        return loadAssetBitmap(context, fileName)
    }

    // ── center the item at position if it is visible, else scroll to it ─────
    fun scrollToPosition(position: Int, recyclerView: RecyclerView) {
        val lm = recyclerView.layoutManager as LinearLayoutManager
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        if (position in first..last) {
            // The first child's width stands for every item's width. offset is the left edge at
            // which an item sits centred, and the scroll distance is the target's current left
            // edge minus it. For example, with recycler 1080 and item 200, offset is 440, and a
            // left edge of 700 scrolls by 260.
            val itemWidth = recyclerView.getChildAt(0).width
            val offset = (recyclerView.width / 2) - (itemWidth / 2)
            // Child indexes count from the first visible item, hence position - first.
            val half = recyclerView.getChildAt(position - first).left - offset
            recyclerView.smoothScrollBy(half, 0)
        } else {
            // The target is off screen, so this only brings it into view; it is not centred.
            recyclerView.smoothScrollToPosition(position)
        }
    }

    fun prepareFilterList(context: Context, filterPath: String?, filterCount: Int, items: ArrayList<Int>): Boolean {
        // With no filters, or with a list that already has count + 1 entries, the list is left as
        // is and no files are checked.
        if (filterCount <= 0)
            return true
        if (items.size == filterCount + 1)
            return true

        items.clear()
        items.add(0)   // no-filter placeholder index
        // For example, count 3 gives [0, 1, 2, 3], where 0 is the no-filter entry.
        repeat(filterCount) { items.add(it + 1) }

        val dir = filterPath ?: return true
        // Checks count + 1 thumbnails, dir0.jpg through dirN.jpg. The first missing one returns
        // false, but the list stays rebuilt.
        for (i in 0..filterCount) {
            if (!FileUtil.fileExists("$dir$i.jpg"))
                return false
        }
        return true
    }

    // ── programmatic filter-index setter ─────────────────────────────────────
    fun selectFilterIndex(rvFilter: RecyclerView?, items: List<Int>, index: Int) {
        // Does nothing if there is no recycler or its adapter is not an EffectFilterAdapter.
        val adapter = rvFilter?.adapter as? EffectFilterAdapter ?: return
        // index is a filter number, not a position: with items [0, 1, 2, 3], index 2 selects
        // position 2. An unknown number only redraws and leaves the selection as it was.
        val pos = items.indexOf(index)
        if (pos >= 0) adapter.selectAt(pos) else adapter.notifyDataSetChanged()
    }
}
