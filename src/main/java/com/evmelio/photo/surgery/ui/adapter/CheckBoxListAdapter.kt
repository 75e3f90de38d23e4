/*
 * Shows a list of SelectableItem entries as checkbox rows, setting each box's text and checked
 * state from its item. A click is passed to the registered CheckChangeListener with the box's new
 * state and the row position, unless the model's retouch flag is on, in which case the box is
 * flipped back and no listener is told.
 */
package com.evmelio.photo.surgery.ui.adapter

import android.content.Context
import android.widget.CheckBox
import com.evmelio.photo.surgery.ui.ViewModelMain

class CheckBoxListAdapter(model: ViewModelMain,
                        mContext: Context,
                        layoutRes: Int,
                        checkBoxResId: Int,
                        mListBase: List<SelectableItem>) : BaseCheckBoxAdapter(model, mContext, layoutRes, checkBoxResId) {
    interface CheckChangeListener {
        fun onCheckChanged(check: Boolean, position: Int) {}
    }

    var listener: CheckChangeListener? = null

    /**
     * The list can be replaced from outside; this adapter does not call any notify method when
     * that happens.
     */
    var items = mListBase

    fun setCheckBoxCallback(callbackCheckBox: CheckChangeListener) {
        listener = callbackCheckBox
    }

    override fun onBindViewHolder(holder: CheckBoxViewHolder, position: Int) {
        // A position outside the list skips the text and state, but the row still gets its click
        // handler below.
        if (position in items.indices) {
            val item = items[position]
            holder.checkBox.text = item.name
            holder.checkBox.isChecked = item.isSelected
        }

        holder.checkBox.setOnClickListener {
            if (it is CheckBox) {
                // while retouch is active the click is undone instead of reported
                if (model.isRetouchEnabled) {
                    // When the click handler runs, the box already holds its toggled state, so
                    // flipping it here brings back the state it had before the click.
                    it.isChecked = !it.isChecked
                } else
                    listener?.onCheckChanged(it.isChecked, position)
            }
        }

        super.onBindViewHolder(holder, position)
    }

    /**
     * Out of range, a fresh unselected item with id 0 and empty text is returned and not stored in
     * the list.
     */
    fun getItem(position: Int) = if (position in items.indices) items[position] else SelectableItem(0, "", false)

    override fun getItemCount(): Int = items.size
}
