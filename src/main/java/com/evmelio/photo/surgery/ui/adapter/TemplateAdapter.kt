/*
 * Binds TemplateItem entries to image-and-text rows, using the thumbnail resource when it is
 * positive and otherwise the item's path. The row matching the adapter's selection is marked
 * selected.
 */
package com.evmelio.photo.surgery.ui.adapter

import android.content.Context
import com.bumptech.glide.Glide
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.ViewModelMain

class TemplateAdapter(model: ViewModelMain,
                        mContext: Context,
                        layoutRes: Int,
                        mImageResId: Int,
                        mTextResId: Int,
                        mListTemplate: List<TemplateItem>) : BaseItemAdapter(model, mContext, layoutRes, mImageResId, mTextResId) {
    var items = mListTemplate

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        if (position in items.indices) {
            val itemBase = items[position]

            holder.textView.text = itemBase.label
            if (itemBase.thumbRes > 0)
                Glide.with(mContext).load(itemBase.thumbRes).into(holder.imageView)
            else if (itemBase.path.isNotEmpty()) {
                // The placeholder drawable shows in the row while the image at the path is still
                // loading.
                Glide.with(mContext).load(itemBase.path).placeholder(R.drawable.thumb_glambody).into(holder.imageView)
            }
        }

        holder.itemView.isSelected = getSelectedPosition() == position
        super.onBindViewHolder(holder, position)
    }

    /**
     * Out of range, a default TemplateItem is returned rather than an exception being thrown.
     */
    fun getItem(position: Int) = if (position in items.indices) items[position] else TemplateItem()
    override fun getItemCount() = items.size
}
