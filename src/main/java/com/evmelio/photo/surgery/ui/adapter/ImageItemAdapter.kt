/*
 * Binds a list of RowItem entries to image-and-text rows, loading each image with Glide and
 * marking the row whose position matches the adapter's selection.
 */
package com.evmelio.photo.surgery.ui.adapter

import android.content.Context
import com.bumptech.glide.Glide
import com.evmelio.photo.surgery.ui.ViewModelMain

class ImageItemAdapter(model: ViewModelMain,
                        mContext: Context,
                        layoutRes: Int,
                        mImageResId: Int,
                        mTextResId: Int,
                        mListBase: List<RowItem>) : BaseItemAdapter(model, mContext, layoutRes, mImageResId, mTextResId) {
    var items = mListBase

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        if (position in items.indices) {
            val itemBase = items[position]

            holder.textView.text = itemBase.title
            // A positive resource id wins over the path; when the id is not positive and the path
            // is empty, no load is started for the row.
            if (itemBase.itemId > 0) {
                Glide.with(mContext).load(itemBase.itemId).into(holder.imageView)
            } else if (itemBase.mPath.isNotEmpty()) {
                Glide.with(mContext).load(itemBase.mPath).into(holder.imageView)
            }
        }

        // Rows are marked from the stored position on every bind, so a quiet selection change
        // shows only after a rebind.
        holder.itemView.isSelected = getSelectedPosition() == position
        super.onBindViewHolder(holder, position)
    }

    /**
     * Positions out of range get a default RowItem instead of an exception.
     */
    fun getItem(position: Int) = if (position in items.indices) items[position] else RowItem()
    override fun getItemCount() = items.size
}
