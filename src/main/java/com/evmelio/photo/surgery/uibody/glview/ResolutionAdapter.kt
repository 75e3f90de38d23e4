/*
 * Lists sizes as "WxH" labels, for example 1920x1080, and relies on SelectableAdapter for
 * selection, clicks and listeners. Binding only sets the label text and does not mark the selected
 * row. The sizes list is held by reference, so any change to it needs a notify call before the
 * list redraws.
 */
package com.evmelio.photo.surgery.uibody.glview

import android.content.Context
import android.util.Size
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.uibody.BodyEditViewModel
import java.util.ArrayList

class ResolutionAdapter(
    model: BodyEditViewModel,
    context: Context,
    private val sizes: ArrayList<Size>
) : SelectableAdapter(model, context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_resolution, parent, false)
        return ItemHolder(v)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val tv = holder.itemView.findViewById<TextView>(R.id.resolutionlist_tv1)
        val size = sizes[position]
        tv.text = "${size.width}x${size.height}"
    }

    override fun getItemCount(): Int = sizes.size
}
