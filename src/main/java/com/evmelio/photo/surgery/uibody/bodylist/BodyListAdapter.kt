/*
 * Shows BodyListItem rows in a RecyclerView, each with a label and an image loaded by Glide, and
 * handles taps and drag moves. isSelectable picks between two modes. When it is true, each row's
 * own isSelected flag is shown, so several rows can be marked. When it is false, only the row at
 * selectedPosition looks selected. Taps toggle the item flag and report to the
 * OnItemClickListener. Moves arrive from BodyItemMoveCallback through onItemMoved, which reorders
 * items in place.
 */
package com.evmelio.photo.surgery.uibody.bodylist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evmelio.photo.surgery.R
import java.util.Collections

class BodyListAdapter(val items: ArrayList<BodyListItem>, val context: Context)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BodyItemMoveCallback.OnItemMoveListener {

    private val TAG = " [ AdapterBodyList ] "

    /**
     * Last tapped row, or RecyclerView.NO_POSITION for none. It drives highlighting only when
     * isSelectable is false.
     */
    var selectedPosition = RecyclerView.NO_POSITION
    private var listener: BodyListAdapter.OnItemClickListener? = null

    var isSelectable: Boolean = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_bodylist, parent, false)
        return BodyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        holder.itemView.findViewById<TextView>(R.id.bodylist_tv).text = item.label
        
        val imageView: ImageView = holder.itemView.findViewById(R.id.bodylist_iv)
        // A non-empty file path takes precedence over the drawable id. With neither, no image load
        // is started.
        if (item.filePath.isNotEmpty()) {
            Glide.with(context).load(item.filePath).into(imageView)
        } else if (item.drawableId > 0) {
            Glide.with(context).load(item.drawableId).into(imageView)
        }
        // In multi-select mode the item's own flag decides; otherwise only the position match
        // does.
        holder.itemView.isSelected = if (isSelectable) item.isSelected else (selectedPosition == position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Both the single position and every per-item flag are reset. notifyDataSetChanged() is called only when clear is
     * true.
     */
    fun clearSelection(clear: Boolean) {
        selectedPosition = RecyclerView.NO_POSITION
        for (item in items) {
            item.setSelected(false)
        }
        if (clear) {
            notifyDataSetChanged()
        }
    }

    /**
     * Unlike clearSelection, this keeps selectedPosition and sends no notification, so the caller
     * must refresh the list for the change to appear.
     */
    fun setSelectableAndClear(selected: Boolean) {
        isSelectable = selected
        if (!selected) {
            for (item in items) {
                item.setSelected(false)
            }
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    inner class BodyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // The old position is saved before being overwritten, so in non-selectable mode
                // the previous row is passed to notifyItemChanged() as well.
                val previousPosition = selectedPosition
                selectedPosition = bindingAdapterPosition
                if (!isSelectable) notifyItemChanged(previousPosition)
                notifyItemChanged(selectedPosition)

                //toggle
                if (selectedPosition != RecyclerView.NO_POSITION) {
                    // The item flag is toggled in both modes, even though the non-selectable mode
                    // displays selectedPosition instead.
                    items[selectedPosition].setSelected(!(items[selectedPosition].isSelected))

                    listener?.onItemClick(selectedPosition, it)
                }
            }
        }
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // In single-select mode the highlight is dropped before the move, since selectedPosition
        // would otherwise point at whichever item now sits at that index.
        if (!isSelectable) {
            val temp = selectedPosition
            selectedPosition = RecyclerView.NO_POSITION
            notifyItemChanged(temp)
        }

        // Adjacent swaps slide one item through the list. Moving from 1 to 3 swaps (1,2) then
        // (2,3): the item ends at 3 and the old items at 2 and 3 shift up one. Moving from 3 to 1
        // swaps (3,2) then (2,1).
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(items, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(items, i, i - 1)
            }
        }
        // A single notifyItemMoved matches the net effect of the swaps, so the list animates the
        // move instead of rebinding everything.
        notifyItemMoved(fromPosition, toPosition)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, view: View)
        fun onItemLongClick(position: Int, view: View)
    }
}
