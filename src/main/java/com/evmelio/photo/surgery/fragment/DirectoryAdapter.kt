/*
 * Shows one row per media folder, each with a Glide-loaded thumbnail sized to the grid dimensions
 * and the folder's bucket name. Each row's view holder forwards taps to the adapter. The adapter
 * records the tapped row as selected, asks the RecyclerView to redraw both the old and the new
 * selected row, and then reports the tap to the registered OnDirectoryClickListener. Long presses
 * are reported without changing the selection. Until setOnDirectoryClickListener is called, taps
 * only update the selection.
 */
package com.evmelio.photo.surgery.fragment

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

class DirectoryAdapter(val mContext: Context, val mListFolder: List<MediaStoreData>) : RecyclerView.Adapter<DirectoryAdapter.DirectoryViewHolder>() {
    protected var listener: OnDirectoryClickListener? = null

    /**
     * -1 means no row is selected yet. It is replaced by the tapped row's binding position or by
     * selectDirectory.
     */
    protected var selectedPosition = -1

    inner class DirectoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { view -> handleItemClick(this@DirectoryAdapter, this, view) }

            itemView.setOnLongClickListener { view -> handleItemLongClick(this@DirectoryAdapter, this, view) }
        }

        private fun handleItemClick(adapter: DirectoryAdapter, holder: DirectoryViewHolder, view: View) {
            // The old position is kept so that the previously selected row is redrawn along with
            // the new one.
            val lastSelectedPosition = adapter.selectedPosition
            adapter.selectedPosition = holder.bindingAdapterPosition

            adapter.notifyItemChanged(lastSelectedPosition)
            adapter.notifyItemChanged(adapter.selectedPosition)

            // bindingAdapterPosition is NO_POSITION when the holder is no longer bound to an item,
            // and then the listener is not called.
            if (adapter.selectedPosition != RecyclerView.NO_POSITION) {
                adapter.listener?.onItemClick(adapter.selectedPosition, view)
            }
        }

        private fun handleItemLongClick(adapter: DirectoryAdapter, holder: DirectoryViewHolder, view: View): Boolean {
            // The position is passed as is, without the NO_POSITION check that taps get.
            adapter.listener?.onItemLongClick(holder.bindingAdapterPosition, view)
            // Returning true consumes the long press.
            return true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirectoryViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_gallery_directory, parent, false)

        return DirectoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: DirectoryViewHolder, position: Int) {
        val galleryTitleTextView = holder.itemView.findViewById<TextView>(R.id.gallery_list_tv)
        val galleryImageView = holder.itemView.findViewById<ImageView>(R.id.gallery_list_iv)

        val mediaStoreData = mListFolder[position]

        val width = mContext.resources.getDimensionPixelSize(R.dimen.gallery_grid_width)
        val height = mContext.resources.getDimensionPixelSize(R.dimen.gallery_grid_height)


        // The signature combines mime type, modification date and orientation. Glide reuses a
        // cached thumbnail for the same uri until one of these values changes.
        val mediaSignature = MediaStoreSignature(mediaStoreData.mimeType, mediaStoreData.dateModified, mediaStoreData.orientation)

        Glide.with(mContext).load(mediaStoreData.uri)
                .signature(mediaSignature).centerCrop()
                .override(width, height)
                .placeholder(R.drawable.placeholder)
                .into(galleryImageView)

        galleryTitleTextView.text = mediaStoreData.bucketName
    }

    fun setOnDirectoryClickListener(listener: OnDirectoryClickListener) {
        this.listener = listener
    }

    /**
     * Only the given row is redrawn here. The row that was selected before is not notified.
     */
    fun selectDirectory(position: Int) {
        selectedPosition = position
        notifyItemChanged(selectedPosition)
    }

    override fun getItemCount(): Int {
        return mListFolder.size
    }

    interface OnDirectoryClickListener {
        fun onItemClick(position: Int, view: View)

        fun onItemLongClick(position: Int, view: View)
    }
}
