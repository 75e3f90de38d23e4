/*
 * Binds a list of MaskItem into BaseItemAdapter rows. Each row shows the item's name and, when it
 * has one, a Glide-loaded image, and its selected state follows the adapter's selected position.
 * setItems only swaps the list reference, so rows reflect the new list after the next notify or
 * rebind.
 */
package com.evmelio.photo.surgery.ui.aicolor

import android.content.Context
import com.bumptech.glide.Glide
import com.evmelio.photo.surgery.ui.ViewModelMain
import com.evmelio.photo.surgery.ui.adapter.BaseItemAdapter

class HairColorAdapter (model: ViewModelMain,
                        context: Context,
                        layoutRes: Int,
                        imageResId: Int,
                        textResId: Int,
                        private var items: List<MaskItem>
) : BaseItemAdapter(model, context, layoutRes, imageResId, textResId) {
    override fun getItemCount(): Int {
        return items.size
    }

    fun getItems(): List<MaskItem> {
        return items
    }

    fun setItems(items: List<MaskItem>) {
        this.items = items
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        if (position >= 0 && position < items.size ) {
            val item = items[position]
            holder.textView.text = item.name
            // Only positive values are loaded; otherwise the image view is left as it was.
            if (item.left > 0) {
                Glide.with(mContext)
                    .load(item.left)
                    .into(holder.imageView)
            }
        }
        holder.itemView.isSelected = getSelectedPosition() == position
        super.onBindViewHolder(holder, position)
    }

    fun getItemOrDefault(position: Int): MaskItem {
        // Out-of-range positions get a blank Hair item instead of throwing.
        return if (position >= 0 && position < items.size ) items[position] else MaskItem(1, SegmentRegion.Hair, -1, "", 0, 0, 0 , 100)
    }
}
