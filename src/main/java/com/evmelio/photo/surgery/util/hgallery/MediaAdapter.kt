/*
 * Binds a grid of media thumbnails and also acts as Glide's ListPreloader model and size provider.
 * One base bitmap request is built in init and cloned on every bind. The preload size stays
 * unknown until the first inflated item is measured just before its first draw. Items can be
 * replaced with updateItems, and position 0 can show a back icon instead of media.
 */
package com.evmelio.photo.surgery.util.hgallery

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
import com.evmelio.photo.surgery.GlideRequestBuilder
import com.evmelio.photo.surgery.GlideRequests
import com.evmelio.photo.surgery.R

class MediaAdapter(
    fragment: FragmentActivity?,
    context: Context,
    items: List<MediaStoreData>?,
    glideRequests: GlideRequests,
) : RecyclerView.Adapter<MediaAdapter.ImageViewHolder>(), ListPreloader.PreloadSizeProvider<MediaStoreData>,
    ListPreloader.PreloadModelProvider<MediaStoreData> {

    companion object {
        const val TAG = " [ AdapterGaller ] "
        const val COLUMN_COUNT = 4

        private fun displayWidth(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }
    }

    /**
     * Returns null when there is no list or the position is at or past its end.
     */
    fun getItem(position: Int): MediaStoreData? {
        return if (items != null && position < items!!.size)
            items!![position]
        else
            null
    }

    var fragment: FragmentActivity?
    var context: Context

    var items: List<MediaStoreData>?
    var thumbnailSize = 50
    var requestBuilder: GlideRequestBuilder<Bitmap>
    var selectedPosition = 0

    /**
     * Width and height of the first measured item view; it stays null until onPreDraw fills it and
     * is not updated after that.
     */
    private var imageSize: IntArray? = null

    private var hasBackItem = false
    fun setHasBackItem(hasBackItem: Boolean) {
        this.hasBackItem = hasBackItem
    }

    /**
     * Only replaces the list; the caller must notify the adapter so that rows are rebound.
     */
    fun updateItems(items: List<MediaStoreData>?) {
        this.items = items
    }

    /**
     * Builds a default Drawable request at thumbnailSize, using the same media signature as
     * binding.
     */
    override fun getPreloadRequestBuilder(item: MediaStoreData): RequestBuilder<Drawable>? {
        val option = MediaStoreSignature(item.mimeType, item.dateModified, item.orientation)
        val request: RequestBuilder<Drawable> =
            Glide.with(context)
                .load(item.uri)
                .signature(option)
                .override(thumbnailSize)
        return request

    }

    override fun getPreloadSize(item: MediaStoreData, position: Int, viewType: Int): IntArray? {
        return imageSize
    }

    /**
     * Each adapter position preloads exactly one item, the one at that position.
     */
    override fun getPreloadItems(position: Int): List<MediaStoreData> {
        return listOf(items!![position])
    }


    init {
        this.fragment = fragment
        this.context = context
        this.items = items
        // Stable ids depend on getItemId returning each row's rowId, which must be unique across
        // the list.
        setHasStableIds(true)
        selectedPosition = displayWidth(context)
        // Replaces the initial 50 with the grid width resource, so thumbnails are decoded as
        // squares of that many pixels.
        thumbnailSize = context.resources.getDimensionPixelSize(R.dimen.gallery_grid_width)
        requestBuilder = glideRequests.asBitmap()
            .centerCrop()
            .placeholder(R.drawable.placeholder)
            .override(thumbnailSize)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {

        if (items == null || items!!.isEmpty()) {
            return
        }
        val wd = context.resources.getDimensionPixelSize(R.dimen.gallery_grid_width)
        // With hasBackItem set, position 0 shows the back icon and items[0] is not drawn.
        if (hasBackItem && position == 0) {
            requestBuilder.clone()
                .load(R.drawable.icon90_directory_back)
                .into(holder.imageView)
        } else {
            val item = items!![position]
            val result = Size(wd, wd)
            val option = MediaStoreSignature(item.mimeType, item.dateModified, item.orientation)
            // clone() gives this bind its own copy of the shared builder, so the model and
            // signature set here do not carry over to later binds.
            requestBuilder.clone()
                .load(item.uri)
                .signature(option)
                .into(holder.imageView)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val b =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_hg_item, parent, false)

        // Measure the first laid-out item once to get the preload size
        if (imageSize == null) {
            // The listener removes itself on its first call and returns true so that frame still
            // draws. Only holders created while imageSize is null register one.
            b.getViewTreeObserver().addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (imageSize == null) {
                        imageSize = intArrayOf(b.width, b.height)
                    }
                    b.getViewTreeObserver().removeOnPreDrawListener(this)
                    return true
                }
            })
        }
        return ImageViewHolder(b)
    }



    override fun getItemCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    /**
     * With no list, every position gets id 0.
     */
    override fun getItemId(position: Int): Long {
        return (if (items == null) 0L else items!![position].rowId)
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }


    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: SquaredImageView = itemView.findViewById(R.id.fgi_iv)
    }
}
