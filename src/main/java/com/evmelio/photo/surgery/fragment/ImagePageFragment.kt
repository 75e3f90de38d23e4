/*
 * Lists the activity-wide MediaSelectionStore's source items in a grid and turns a tap into
 * deliverResult with that item's type, uri and bucket. showItems and onItemTap are open, so a
 * subclass can list something else in the same RecyclerView and adapter. showGrid also lets a
 * subclass fill the grid again with a back tile. onDataChanged redraws only once the view exists.
 */
package com.evmelio.photo.surgery.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.GlideApp
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.adapter.RecyclerItemTouchListener

/**
 * The photos tab: every loaded image in a grid, newest first. A tap hands the photo on
 * (BasePickerFragment.deliverResult).
 */
open class ImagePageFragment : BasePickerFragment() {

    protected var listView: RecyclerView? = null
    protected var gridAdapter: GalleryAdapter2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken from the activity, so every page asking for this class sees the same items.
        model = ViewModelProvider(requireActivity()).get(MediaSelectionStore::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_gallery_page, container, false)
        val list = view.findViewById<RecyclerView>(R.id.fgp_list)
        gridAdapter = GalleryAdapter2(activity, requireContext(), null, GlideApp.with(this))
        list.addOnItemTouchListener(RecyclerItemTouchListener(context, list, object : RecyclerItemTouchListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                onItemTap(position)
            }

            override fun onItemLongClick(view: View, position: Int) {
            }
        }))
        listView = list
        showItems()
        return view
    }

    /** Shows what this page lists now. */
    protected open fun showItems() {
        showGrid(model?.sourceItems, false)
    }

    /**
     * Sets the layout manager and adapter each time, because a subclass may have put a linear list
     * and another adapter in their place.
     */
    protected fun showGrid(items: List<MediaStoreData>?, showBack: Boolean) {
        val adapter = gridAdapter ?: return
        adapter.showBack = showBack
        adapter.replaceItems(items)
        listView?.layoutManager = GridLayoutManager(context, GalleryAdapter2.SPAN_COUNT)
        listView?.adapter = adapter
    }

    protected open fun onItemTap(position: Int) {
        // A null item from getItem is ignored.
        val item = gridAdapter?.getItem(position) ?: return
        deliverResult(item.type.ordinal, item.uri, item.bucketName)
    }

    override fun onDataChanged(dataChanged: Boolean) {
        // listView is null until onCreateView, which shows the items itself.
        if (dataChanged && listView != null) showItems()
    }
}
