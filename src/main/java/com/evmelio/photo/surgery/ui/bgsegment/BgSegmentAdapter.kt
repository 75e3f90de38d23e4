/*
 * Adapter that binds a list of segment items into the base item adapter's view holders, each shown
 * as a title plus an image loaded with Glide, with the item at the selected position marked as
 * selected before the base binding runs.
 */
package com.evmelio.photo.surgery.ui.bgsegment

import android.content.Context
import com.bumptech.glide.Glide
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.ViewModelMain
import com.evmelio.photo.surgery.ui.adapter.BaseItemAdapter

class BgSegmentAdapter(
    model: ViewModelMain,
    context: Context,
    itemStyle: Int,
    itemWidth: Int,
    itemHeight: Int,
    listBase: List<SegmentItem>,
) : BaseItemAdapter(model, context, itemStyle, itemWidth, itemHeight) {

    var items: List<SegmentItem> = listBase

    /**
     * Out-of-range positions return a blank item with an empty title and zero image and id, rather
     * than throwing.
     */
    fun getItem(position: Int): SegmentItem {
        if (position < 0 || position >= items.size) {
            return SegmentItem("", 0, 0)
        }
        return items[position]
    }

    /**
     * Linear scan that returns the first position whose id matches, or -1 when none matches or the
     * list is empty.
     */
    fun indexOfId(id: Int): Int {
        if (items.isEmpty()) return -1
        for (i in items.indices) {
            if (items[i].id == id) return i
        }
        return -1
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        if (position >= 0 && position < items.size) {
            val item = items[position]
            holder.textView.text = item.title
            // Non-positive resource values fall back to a transparent icon, which replaces
            // whatever image a recycled holder showed.
            if (item.imageRes > 0) {
                Glide.with(mContext).apply {
                    this.load(item.imageRes).into(holder.imageView)
                }
            } else {
                Glide.with(mContext)
                    .load(R.drawable.icon80_transparent)
                    .centerInside()
                    .into(holder.imageView)
            }
        }

        // 스타일 설정 및 바인딩
        holder.itemView.isSelected = getSelectedPosition() == position

        super.onBindViewHolder(holder, position)
    }

    class SegmentItem(
        val title: String,
        val imageRes: Int,
        val id: Int,
    )
}
