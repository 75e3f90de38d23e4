/*
 * Shows a list of filter numbers as thumbnail-and-label rows and tracks one selected row.
 * onBindViewHolder builds each thumbnail path from the model's filter directory plus the number
 * and loads it with Glide. The selection is kept as an adapter position in selectedIndex, shared
 * by binding, the click handler in EffectHolder and selectAt. A tap moves the selection, redraws
 * the old and new rows and then reports to the listener. Clicks reach no one until setItemListener
 * has been called.
 */
package com.evmelio.photo.surgery.uibody.glview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.uibody.BodyEditViewModel

class EffectFilterAdapter(
    val model: BodyEditViewModel,
    val context: Context,
    var items: List<Int>
) : RecyclerView.Adapter<EffectFilterAdapter.EffectHolder>() {
    /**
     * Holds a position in items, not a filter number; NO_POSITION means no row is highlighted.
     * Assigning it directly redraws nothing, which is why selectAt also notifies.
     */
    var selectedIndex: Int = RecyclerView.NO_POSITION
    private var listener: FilterListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_effect_filter, parent, false)
        return EffectHolder(v)
    }

    override fun onBindViewHolder(holder: EffectHolder, position: Int) {
        val tv = holder.itemView.findViewById<TextView>(R.id.effect_listfilter_tv)
        val iv = holder.itemView.findViewById<ImageView>(R.id.effect_listfilter_iv)

        // If the position is outside items, the label and image keep whatever the recycled view
        // last showed, and only the selected state below is refreshed.
        if (position in items.indices) {
            // The directory string is joined straight to the number with no separator, so a prefix
            // of "/f/" and number 5 give "/f/5.jpg".
            val filterNames = model.getFilterDirectory(context)
            val fileName: String
            when (val num = items[position]) {
                -1 -> {
                    tv.text = "Default"
                    fileName = "${filterNames}0.jpg"
                }
                0 -> {
                    tv.text = "No Filter"
                    fileName = "${filterNames}0.jpg"
                }
                else -> {
                    // For example, 7 is labelled "#7" and loads "<directory>7.jpg".
                    tv.text = "#$num"
                    fileName = "$filterNames$num.jpg"
                }
            }
            Glide.with(context)
                .load(fileName)
                .into(iv)
        }
        // Set selected state
        holder.itemView.isSelected = (selectedIndex == position)
    }

    override fun getItemCount(): Int = items.size

    inner class EffectHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { v ->
                val prev = selectedIndex
                // The old index is kept before it is overwritten, so notifyItemChanged() gets both the old and the
                // new index.
                selectedIndex = bindingAdapterPosition
                // If bindingAdapterPosition was NO_POSITION, the selection is cleared and the
                // listener is skipped by the check below.
                notifyItemChanged(prev)
                notifyItemChanged(selectedIndex)
                if (selectedIndex != RecyclerView.NO_POSITION)
                    listener?.onItemClick(selectedIndex, v)
            }
            // A long press reports the position but leaves the selection unchanged.
            itemView.setOnLongClickListener { v ->
                listener?.onItemLongClick(bindingAdapterPosition, v)
                // Returning true consumes the long click.
                true
            }
        }
    }

    fun setItemListener(listener: FilterListener) {
        this.listener = listener
    }

    /**
     * Redraws every row because the previous index is not kept here; it does not call the listener
     * and does not bounds-check position.
     */
    fun selectAt(position: Int) {
        selectedIndex = position
        notifyDataSetChanged()
    }

    interface FilterListener {
        fun onItemClick(position: Int, view: View)
        fun onItemLongClick(position: Int, view: View)
    }
}
