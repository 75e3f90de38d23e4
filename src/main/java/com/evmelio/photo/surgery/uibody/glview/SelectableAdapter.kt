package com.evmelio.photo.surgery.uibody.glview

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.uibody.BodyEditViewModel

/**
 * Base adapter that manages single-selection state and fires click listeners.
 * Subclasses implement onCreateViewHolder and onBindViewHolder as usual.
 */
abstract class SelectableAdapter(
    val model: BodyEditViewModel,
    val context: Context
) : RecyclerView.Adapter<SelectableAdapter.ItemHolder>() {

    /**
     * Single selection held as a position. NO_POSITION means nothing is selected.
     */
    protected var selectedPosition: Int = RecyclerView.NO_POSITION
    protected var listener: SelectListener? = null

    interface SelectListener {
        fun onItemClick(position: Int, view: View)
        fun onItemLongClick(position: Int, view: View)
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { v ->
                val prev = selectedPosition
                // The old position is kept first, so notifyItemChanged() gets both the old and the new position.
                selectedPosition = bindingAdapterPosition
                notifyItemChanged(prev)
                notifyItemChanged(selectedPosition)
                if (selectedPosition != RecyclerView.NO_POSITION)
                    listener?.onItemClick(selectedPosition, v)
            }
            itemView.setOnLongClickListener { v ->
                listener?.onItemLongClick(bindingAdapterPosition, v)
                // Returning true consumes the long click.
                true
            }
        }
    }

    fun setItemListener(listener: SelectListener) {
        this.listener = listener
    }

    /**
     * This is a programmatic selection and never calls the listener.
     */
    fun selectAt(position: Int) {
        val prev = selectedPosition
        selectedPosition = position
        notifyItemChanged(prev)
        notifyItemChanged(selectedPosition)
    }
}
