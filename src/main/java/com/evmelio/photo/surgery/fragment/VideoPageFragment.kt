package com.evmelio.photo.surgery.fragment

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The second tab: the albums, one row a bucket (MediaSelectionStore's unique items). A tap on an
 * album shows its photos behind a back tile; a tap on a photo hands it on.
 */
class VideoPageFragment : ImagePageFragment() {

    /** The album rows while they show; null while an album's photos show. */
    private var albums: List<MediaStoreData>? = null

    override fun showItems() {
        val items = ArrayList(model?.uniqueItems ?: return)
        albums = items
        listView?.layoutManager = LinearLayoutManager(context)
        listView?.adapter = DirectoryAdapter(requireContext(), items)
    }

    override fun onItemTap(position: Int) {
        val rows = albums
        when {
            rows != null -> openAlbum(rows[position].bucketName)
            position == 0 -> showItems()
            else -> super.onItemTap(position)
        }
    }

    private fun openAlbum(bucket: String) {
        val photos = model?.sourceItems?.filter { it.bucketName == bucket } ?: return
        albums = null
        // The back tile takes position 0; the first photo stands there only to keep the positions.
        showGrid(listOf(photos[0]) + photos, true)
    }
}
