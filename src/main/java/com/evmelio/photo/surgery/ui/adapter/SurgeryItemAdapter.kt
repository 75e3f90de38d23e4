/*
 * Binds ItemData entries to image-and-text rows. A positive resource id wins over a file path, and
 * path loads carry the model's cacheKey as their Glide signature. When an item has neither, the
 * image view is cleared.
 */
package com.evmelio.photo.surgery.ui.adapter

import android.content.Context
import com.bumptech.glide.Glide
import com.evmelio.photo.surgery.adapter.ItemData
import com.evmelio.photo.surgery.ui.ViewModelMain

class SurgeryItemAdapter(model: ViewModelMain,
                        mContext: Context,
                        layoutRes: Int,
                        mImageResId: Int,
                        mTextResId: Int,
                        mListBase: List<ItemData>) : BaseItemAdapter(model, mContext, layoutRes, mImageResId, mTextResId) {
    var items = mListBase

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        if (position in items.indices) {
            val itemBase = items[position]

            holder.textView.text = itemBase.label
            if (itemBase.imageResId > 0)
                Glide.with(mContext).load(itemBase.imageResId).into(holder.imageView)
            else if (itemBase.imagePath.isNotEmpty()) {
                // The signature ties the cached image to the current cacheKey, so after
                // ViewModelMain.reset renews the key, the same path is read again rather than
                // served from Glide's cache.
                Glide.with(mContext).load(itemBase.imagePath).signature(model.cacheKey).into(holder.imageView)
            }
            else Glide.with(mContext).clear(holder.imageView)
        }

        // super is not called here, which loses nothing because the base bind method is empty.
        holder.itemView.isSelected = getSelectedPosition() == position
    }

    /**
     * Positions out of range get a default ItemData.
     */
    fun getItem(position: Int) = if (position in items.indices) items[position] else ItemData()
    override fun getItemCount() = items.size
}
