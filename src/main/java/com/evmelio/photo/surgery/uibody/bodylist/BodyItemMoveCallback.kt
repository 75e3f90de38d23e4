/*
 * Connects an ItemTouchHelper to BodyListAdapter so rows can be reordered by dragging. Each move
 * the helper reports goes straight to adapter.onItemMoved, which reorders the backing list.
 * Long-press drag can be switched on and off at runtime through isDragEnabled.
 */
package com.evmelio.photo.surgery.uibody.bodylist

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class BodyItemMoveCallback(private val adapter: BodyListAdapter) : ItemTouchHelper.Callback() {

    private val TAG = " [ ItemMoveCallback ] "

    // The interface to listen for item move events
    interface OnItemMoveListener {
        fun onItemMoved(fromPosition: Int, toPosition: Int)
    }

    private var isDragEnabled = true

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning true tells ItemTouchHelper the move was applied, so the dragged holder keeps
        // following the finger.
        adapter.onItemMoved(source.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Swiping is not handled
    }

    fun setDragEnabled(enabled: Boolean) {
        isDragEnabled = enabled
    }

    fun getDragEnabled(): Boolean {
        return isDragEnabled
    }

    fun setDragEnabledFlag(enabled: Boolean) {
        isDragEnabled = enabled
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Drag is allowed in all four directions, so the list works in vertical, horizontal or
        // grid layouts.
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT

        // Swipe flags are 0, so swipes are not enabled for any row.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0)
    }

    // Reports the drag flag to the touch helper
    override fun isLongPressDragEnabled(): Boolean {
        return isDragEnabled
    }
}
