/*
 * Base RecyclerView adapter whose rows are inflated from layoutRes and expose a CheckBox found by
 * checkBoxResId. It keeps one selected position, which selectAndRefresh changes. It also keeps a
 * cached item width and height, which each row writes once its first layout pass completes.
 * getItemWidth and getItemHeight read that cache, return 0 until some row has been laid out, and
 * can be overridden by subclasses.
 */
package com.evmelio.photo.surgery.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.ui.ViewModelMain

abstract class BaseCheckBoxAdapter(
    val model: ViewModelMain,
    val context: Context,
    val layoutRes: Int,
    val checkBoxResId: Int
) : RecyclerView.Adapter<BaseCheckBoxAdapter.CheckBoxViewHolder>() {
    class CheckBoxViewHolder(itemView: View, checkBoxResId: Int) : RecyclerView.ViewHolder(itemView) {
        var checkBox: CheckBox = itemView.findViewById(checkBoxResId)
    }

    val tag: String = "[ BaseCheckBoxAdapter ]"

    /**
     * Starts at -1, which matches no adapter position, so no row counts as selected until
     * selectAndRefresh is called.
     */
    var selectedPosition: Int = -1

    private var cachedWidth: Int = 0
    private var cachedHeight = 0

    fun selectAndRefresh(position: Int){
        selectedPosition = position
        // Rebinds every row so both the previously selected row and the new one redraw.
        notifyDataSetChanged()
    }

    fun setCachedWidth(width: Int) { cachedWidth = width }
    fun setCachedHeight(height: Int) { cachedHeight = height }

    fun getCachedWidth() : Int { return cachedWidth }
    fun getCachedHeight() : Int { return cachedHeight }

    open fun getItemWidth() : Int { return cachedWidth }
    open fun getItemHeight() : Int { return cachedHeight }

    override fun getItemCount(): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckBoxViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        val holder = CheckBoxViewHolder(view, checkBoxResId)
        val vto = view.viewTreeObserver
        if (vto.isAlive) {
            // Record the item size once the first layout pass is done
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes it fire once per row; all rows share the
                    // one cache, so the last row to finish its first layout sets the size.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    val width = view.width
                    val height = view.height
                    setCachedWidth(width)
                    setCachedHeight(height)
                }
            })
        }
        return holder
    }

    override fun onBindViewHolder(holder: CheckBoxViewHolder, position: Int) {

    }
}
