/*
 * Shows media entries in a RecyclerView, each row a Glide-loaded thumbnail with its display name.
 * The adapter keeps the list it was given and tracks one selected position, which row clicks
 * update. It reports clicks and long presses through an optional listener set with setListener.
 */
package com.evmelio.photo.surgery.util.hgallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.MediaStoreSignature
import com.evmelio.photo.surgery.R

class GalleryAdapter(mContext: Context, mListFolder: List<MediaStoreData>)
    : RecyclerView.Adapter<GalleryAdapter.DirectoryViewHolder>() {

    val context: Context
    val items: List<MediaStoreData>
    protected var itemClickListener: OnItemClickListener? = null
    /**
     * -1 means nothing is selected yet; both selectPosition and row clicks update it.
     */
    protected var selectedPosition = -1

    fun setListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }

    /**
     * Only the newly selected row is refreshed here; unlike the click path, the previously
     * selected row is not rebound.
     */
    fun selectPosition(position: Int) {
        selectedPosition = position
        notifyItemChanged(position)
    }


    override fun onBindViewHolder(holder: DirectoryViewHolder, position: Int) {
        val gallery_list_tv = holder.itemView.findViewById<TextView>(R.id.gallery_list_tv)
        val gallery_list_iv = holder.itemView.findViewById<ImageView>(R.id.gallery_list_iv)
        val item: MediaStoreData = items[position]
        // Both sizes come from dimension resources, so every thumbnail is decoded at the same
        // fixed size whatever the row's measured size.
        val wd = context.resources.getDimensionPixelSize(R.dimen.gallery_grid_width)
        val hg = context.resources.getDimensionPixelSize(R.dimen.gallery_grid_height)
        // The signature adds MIME type, modification date and orientation to Glide's cache key, so
        // an edited or rotated file is reloaded rather than served from cache.
        val option = MediaStoreSignature(item.mimeType, item.dateModified, item.orientation)
        Glide.with(context)
            .load(item.uri)
            .signature(option)
            .centerCrop()
            .override(wd,hg)
            .placeholder(R.drawable.placeholder)
            .into(gallery_list_iv)
        gallery_list_tv.text = item.displayName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirectoryViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_hg_item_directory, parent,
                false)
        return DirectoryViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Handlers are attached once per holder, when it is created, and read adapterPosition at event
     * time, so they follow the row even after items move.
     */
    inner class DirectoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // The old selection is saved first so that both the old and the new rows are rebound.
            // The listener is skipped when adapterPosition is NO_POSITION.
            itemView.setOnClickListener { view ->
                val previous = this@GalleryAdapter.selectedPosition
                this@GalleryAdapter.selectedPosition = this.adapterPosition
                notifyItemChanged(previous)
                notifyItemChanged(this@GalleryAdapter.selectedPosition)
                if (this@GalleryAdapter.selectedPosition != RecyclerView.NO_POSITION) {
                    val onItemClickListener = this@GalleryAdapter.itemClickListener
                    onItemClickListener?.onItemClick(this@GalleryAdapter.selectedPosition, view)
                }
            }
            // Returning true consumes the long press, so the click listener does not also fire
            // on release.
            itemView.setOnLongClickListener { view ->
                this@GalleryAdapter.itemClickListener?.onItemLongClick(this.adapterPosition, view)
                true
            }

        }

    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, v: View)
        fun onItemLongClick(position: Int, v: View)
    }

    /**
     * The list reference is kept as given, so later changes to it appear only after the adapter is
     * notified.
     */
    init {
        context = mContext
        items = mListFolder
    }
}
