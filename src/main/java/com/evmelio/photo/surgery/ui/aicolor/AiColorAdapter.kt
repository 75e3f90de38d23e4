/*
 * Binds a list of ColorItem into BaseItemAdapter rows. Each row shows the item's name and either
 * an image loaded with Glide or, for Color kinds, a solid fill on the image view's background.
 * Each row's selected state follows BaseItemAdapter's selected position.
 */
package com.evmelio.photo.surgery.ui.aicolor

import android.content.Context
import android.graphics.drawable.GradientDrawable
import com.bumptech.glide.Glide
import com.evmelio.photo.surgery.ui.ViewModelMain
import com.evmelio.photo.surgery.ui.adapter.BaseItemAdapter

class AiColorAdapter (model: ViewModelMain,
                      context: Context,
                      layoutRes: Int,
                      imageResId: Int,
                      textResId: Int,
                      var items: List<ColorItem>
) : BaseItemAdapter(model, context, layoutRes, imageResId, textResId) {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        if (position >= 0 && position < items.size ) {
            val item = items[position]
            holder.textView.setText(item.name)

            // 0 and -1 both mean there is no image to load.
            if (item.left != 0 && item.left != -1) {
                Glide.with(mContext)
                    .load(item.left)
                    .into(holder.imageView)
            } else if (item.type == AIColorFragment.ColorKind.Color) {
                // Cancelling the Glide request keeps an earlier load from landing on this recycled
                // view; the background must be a GradientDrawable or the cast throws.
                Glide.with(mContext).clear(holder.imageView)
                val drawable = holder.imageView.getBackground() as GradientDrawable
                drawable.setColor(item.top)
            }
        }

        holder.itemView.setSelected(getSelectedPosition() == position)
        super.onBindViewHolder(holder, position)
    }

    fun getItemOrDefault(position: Int): ColorItem {
        // Out-of-range positions get a fresh blank Color item instead of throwing.
        return if (position >= 0 && position < items.size ) items[position] else ColorItem(1, AIColorFragment.ColorKind.Color, 0, 0, 0, 0, "")
    }

    fun selectItem(position : Int){
        setSelectedPositionQuietly(position)
    }
}
