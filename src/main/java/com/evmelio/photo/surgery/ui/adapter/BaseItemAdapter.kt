/*
 * Base RecyclerView adapter for rows that show an image and a text view, which subclasses fill by
 * overriding onBindViewHolder and getItemCount. It keeps the selected row's position and records
 * the measured size of inflated rows once their first layout has run. On its own it shows nothing,
 * because its count is 0 and its bind method is empty.
 */
package com.evmelio.photo.surgery.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.ui.ViewModelMain

abstract class BaseItemAdapter(val model: ViewModelMain,
                                        val mContext: Context,
                                        val layoutRes: Int,
                                        val imageResId: Int,
                                        val textResId: Int) : RecyclerView.Adapter<BaseItemAdapter.ItemViewHolder>() {

    val tag = "[ BaseAdapter ]"
    /**
     * Size of the most recently laid-out row; both stay 0 until a row has gone through its first
     * layout.
     */
    var width = 0
    var height = 0
    /**
     * -1 means that no row is selected.
     */
    private var selectedPosition = -1

    open fun getItemHeight() = height

    open fun getItemWidth() = width

    fun getSelectedPosition() = selectedPosition

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinds every row so that subclasses can redraw the selection highlight from the new
        // position.
        notifyDataSetChanged()
    }

    /**
     * No rebind is requested, so the highlight only changes when rows are next bound.
     */
    fun setSelectedPositionQuietly(position: Int) {
        selectedPosition = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        val viewHolder = ItemViewHolder(view, imageResId, textResId)

        val viewTreeObserver = view.viewTreeObserver
        if (viewTreeObserver.isAlive) {
            // The listener removes itself on its first call, so each inflated view reports its
            // size only once, and each new view overwrites width and height.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this);
                    width = view.width
                    height = view.height
                }
            })
        }

        return viewHolder
    }

    override fun getItemCount() = 0

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
    }

    /**
     * The layout given to the adapter must contain views with both ids, since the fields are
     * non-null and are looked up once here.
     */
    class ItemViewHolder(itemView: View, resIV: Int, resTV: Int) : RecyclerView.ViewHolder(itemView) {
        var imageView: ImageView = itemView.findViewById(resIV)
        var textView: TextView = itemView.findViewById(resTV)
    }
}
