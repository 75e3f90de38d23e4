/*
 * Binds a grid of media thumbnails and also supplies Glide's ListPreloader with preload models,
 * request builders and a preload size. Each bind clones one shared bitmap request built at
 * construction, which is center-cropped to the gallery_grid_width dimension and cached in memory
 * and on disk. A per-item MediaStoreSignature gives a changed file a new cache entry. The preload
 * size is unknown at first: the first created row view stores its laid-out width and height in
 * viewSize, and until then getPreloadSize returns null. The list can be swapped with replaceItems,
 * and when showBack is set, position 0 shows a back icon.
 */
package com.evmelio.photo.surgery.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.MediaStoreSignature
import com.evmelio.photo.surgery.GlideRequest
import com.evmelio.photo.surgery.GlideRequests
import com.evmelio.photo.surgery.R

class GalleryAdapter2(fragment: FragmentActivity?,
                      context: Context,
                      items: List<MediaStoreData>?,
                      glideRequests: GlideRequests) : RecyclerView.Adapter<GalleryAdapter2.GalleryItemViewHolder>(), ListPreloader.PreloadSizeProvider<MediaStoreData>, ListPreloader.PreloadModelProvider<MediaStoreData> {

    var screenWidth: Int
    var context: Context
    var fragment: FragmentActivity?
    var items: List<MediaStoreData>?
    private var viewSize: IntArray? = null
    /**
     * Holds 50 only until init replaces it with the gallery_grid_width dimension.
     */
    var thumbnailSize: Int = 50
    var thumbnailRequest: GlideRequest<Bitmap>

    /**
     * When true, position 0 shows the directory-back icon in place of items[0].
     */
    var showBack: Boolean = false

    init {
        this.context = context
        this.items = items
        this.fragment = fragment
        // The stable ids come from getItemId, which uses each item's rowId.
        setHasStableIds(true)

        screenWidth = getScreenWidth(context)
        thumbnailSize = context.resources.getDimensionPixelSize(R.dimen.gallery_grid_width)
        thumbnailRequest = glideRequests
                .asBitmap()
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .override(thumbnailSize)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
    }

    /**
     * Only swaps the reference and makes no notify call, so the RecyclerView learns of the change
     * only through its caller.
     */
    fun replaceItems(items: List<MediaStoreData>?) {
        this.items = items
    }

    fun getItem(i: Int): MediaStoreData? {
        // Returns null when there is no list or when the index is at or past its end.
        return if (items == null || i >= items!!.size) null else items!![i]
    }

    override fun getPreloadSize(item: MediaStoreData, adapterPosition: Int, itemPosition: Int): IntArray? {
        return viewSize
    }

    /**
     * Preload requests carry the item's MediaStoreSignature and the thumbnailSize override, but
     * they are not center-cropped.
     */
    override fun getPreloadRequestBuilder(item: MediaStoreData): RequestBuilder<Drawable>? {
        val mediaSignature = MediaStoreSignature(item.mimeType, item.dateModified, item.orientation)
        return Glide.with(context)
                .load(item.uri)
                .signature(mediaSignature)
                .override(thumbnailSize)
    }

    /**
     * Each adapter position maps to exactly one item to preload.
     */
    override fun getPreloadItems(position: Int): List<MediaStoreData> {
        return listOf(items!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_gallery_item, parent, false)

        // Measure the first laid-out item once to get the preload size
        if (viewSize == null) {
            // The listener runs just before the view's first draw, when it has its real size. It
            // then removes itself, so each view is measured once.
            view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Several views created before the first draw may each register a listener,
                    // and only the first one to fire stores its size.
                    if (viewSize == null) {
                        viewSize = intArrayOf(view.width, view.height)
                    }
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                    // Returning true lets the pending draw go ahead.
                    return true
                }
            })
        }
        return GalleryItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: GalleryItemViewHolder, position: Int) {

        // With an empty or null list, nothing is loaded and a recycled view keeps its previous
        // image.
        if (items == null || items!!.size == 0) return
        val GALLERY_GRID_WIDTH = context.resources.getDimensionPixelSize(R.dimen.gallery_grid_width)
        // back
        if (showBack && position == 0) {
            // clone() gives each load its own copy, so setting the model and signature leaves the
            // shared thumbnailRequest unchanged.
            thumbnailRequest.clone()
                    .load(R.drawable.icon96_directory_back)
                    .into(holder.imageView)

        } else {
            val mediaStoreData = items!![position]

            val mediaSignature = MediaStoreSignature(mediaStoreData.mimeType, mediaStoreData.dateModified, mediaStoreData.orientation)

            val viewSize = Size(GALLERY_GRID_WIDTH, GALLERY_GRID_WIDTH)

            thumbnailRequest.clone()
                    .load(mediaStoreData.uri)
                    .signature(mediaSignature)
                    .into(holder.imageView)
        }
    }

    override fun getItemCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    /**
     * Returns 0 when the list is null.
     */
    override fun getItemId(position: Int): Long = items?.get(position)?.rowId ?: 0

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    class GalleryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageView: SquaredImageView

        init {
            imageView = itemView.findViewById<SquaredImageView>(R.id.fgi_iv)
        }


    }

    companion object {

        const val TAG = " [ AdapterGaller ] "

        /**
         * Column count declared for the grid.
         */
        const val SPAN_COUNT = 4

        /**
         * Returns the display width in pixels from the context's resources.
         */
        private fun getScreenWidth(context: Context): Int {
            val displayMetrics = context.resources.displayMetrics
            return displayMetrics.widthPixels
        }
    }
}
